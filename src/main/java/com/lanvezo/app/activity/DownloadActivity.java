/*
 * Hosts two fragments in a ViewPager, downloading at position 0 and downloaded at 1, and keeps the
 * tab labels in step with the pager both ways: a tab click moves the pager, and a page change
 * reselects the tab. The fragments call back through DownloadedFragmentCallback to show one
 * confirm dialog at a time, a loading dialog, the right button's text and a deleting flag. While
 * that flag is set, the edit button ignores clicks. Each click listener first reports the click to
 * MobileDispatcher.
 */
package com.lanvezo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.fragments.download.DownloadedFragment;
import com.lanvezo.app.fragments.download.DownloadedFragmentCallback;
import com.lanvezo.app.fragments.download.Downloading2Fragment;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The download manager: a downloading tab and a downloaded tab; the top bar's right button
 * switches the visible tab's edit mode.
 */
public class DownloadActivity extends BaseActivity implements DownloadedFragmentCallback {

    private ViewPager pager;
    private TextView[] tabs;
    /**
     * Created along with the activity. After a restore, onAttachFragment replaces these with the
     * restored instances, so the fields point at the fragments the pager actually shows.
     */
    private Downloading2Fragment downloadingFragment = new Downloading2Fragment();
    private DownloadedFragment downloadedFragment = new DownloadedFragment();
    /**
     * The single confirm dialog currently open; null when none is.
     */
    private MessageDialog dialog;
    /**
     * Set by the fragments through setDeleting; while it is true the edit button does nothing.
     */
    private boolean deleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // The index order matches the pager positions, which selectTab and the click loop rely on.
        tabs = new TextView[]{(TextView) findViewById(R.id.tab_downloading),
                (TextView) findViewById(R.id.tab_downloaded)};
        pager = (ViewPager) findViewById(R.id.download_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the held instances; after a restore, FragmentPagerAdapter reuses its
                // fragments by tag and does not call getItem for them.
                return position == 0 ? downloadingFragment : downloadedFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of i, because the anonymous listener can capture only effectively final
            // locals.
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Object> list = new ArrayList<>();
                    list.add(v);
                    MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadActivity$3", "onClick",
                            "onClick(Landroid/view/View;)V");
                    pager.setCurrentItem(page);
                }
            });
        }
        // Marks the first tab at start, because ViewPager does not call onPageSelected for the
        // initial page.
        selectTab(0);
    }

    /** Tabs the fragment manager restored take the place of the new ones. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs during super.onCreate as the fragment manager restores fragments, after the field
        // initialisers have already built fresh ones.
        if (fragment instanceof Downloading2Fragment) {
            downloadingFragment = (Downloading2Fragment) fragment;
        } else if (fragment instanceof DownloadedFragment) {
            downloadedFragment = (DownloadedFragment) fragment;
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }

    @Override
    protected void prepareTopbar() {
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadActivity$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });
        setTopbarRightbtn(null, "编辑", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadActivity$5", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (deleting) {
                    return;
                }
                // The edit toggle goes to whichever tab is visible.
                if (pager.getCurrentItem() == 0) {
                    downloadingFragment.toggleEditMode();
                } else {
                    downloadedFragment.toggleEditMode();
                }
            }
        });
    }

    @Override
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void startPage(Intent intent, Class<?> cls) {
        intent.setClass(this, cls);
        startActivity(intent);
    }

    @Override
    public void setTitle(String title) {
        // This String overload of setTitle changes the right button's text, not the screen title,
        // so a fragment calling it relabels the edit button.
        btn_right.setText(title);
    }

    @Override
    public void showConfirmDialog(String msg, View contentView, String affirmText,
                                  View.OnClickListener affirmListener, String cancelText,
                                  View.OnClickListener cancelListener, boolean cancelable) {
        // Closes any open confirm dialog first, so only one is shown and the field keeps track of
        // it.
        dismissDialog();
        dialog = new MessageDialog(this);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setMessage(msg);
        dialog.setBodyView(contentView);
        dialog.setCancelable(cancelable);
        dialog.setPositiveButton(affirmText, affirmListener);
        // When cancelText is null, setNegativeButton gets 0 and no listener instead of a label.
        if (cancelText == null) {
            dialog.setNegativeButton(0, null);
        } else {
            dialog.setNegativeButton(cancelText, cancelListener);
        }
        dialog.show();
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            LoadingDialogHelper.showLoading(this, false);
        } else {
            LoadingDialogHelper.dismissLoading();
        }
    }

    @Override
    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, because a dialog still showing when its activity is
        // destroyed leaks its window.
        dismissDialog();
        super.onDestroy();
    }
}
