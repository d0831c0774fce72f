/*
 * Translates its own intent extras into the ones PlayerActivity reads, then runs PlayerActivity's
 * start-up and switches to full screen.
 */
package com.lanvezo.app.panorama;

import android.content.Intent;
import android.os.Bundle;

import com.lanvezo.app.panorama.vr.VrScreenHelper;
import com.lanvezo.player.PlayerActivity;

/**
 * Plays a VR programme full screen through PlayerActivity. Its extras are "vid" and "flag" (1 live,
 * 2 on-demand), which are the reverse of PlayerActivity's flag.
 */
public class VrPlayerActivity extends PlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The extras are rewritten before super.onCreate runs. vid is copied to pid. Flag 1
        // becomes 2, 2 becomes 1, and a missing or other value becomes -1.
        int flag = intent.getIntExtra("flag", -1);
        intent.putExtra("pid", intent.getStringExtra("vid"));
        intent.putExtra("flag", flag == 1 ? 2 : flag == 2 ? 1 : -1);
        super.onCreate(savedInstanceState);
        VrScreenHelper.setFullScreen(this, true);
    }
}
