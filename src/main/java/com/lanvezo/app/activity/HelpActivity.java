/*
 * Shows the activity_help layout under a top bar whose back button closes the screen.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {

    private final String TAG = HelpActivity.class.getSimpleName();


    private Context context;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        context = this;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void prepareTopbar() {
        // The back button reports the tapped view to MobileDispatcher.monitorListener and then
        // calls finish, returning to the previous screen.
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.help,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "", "onClick",
                                "onClick(Landroid/view/View;)V");
                        finish();
                    }
                });
    }

}
