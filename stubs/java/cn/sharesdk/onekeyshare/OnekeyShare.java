/*
 * Stand-in for ShareSDK's one-key share (share, a plain stand-in): show() completes
 * the share at once and keeps what was shared.
 * Test-only member: lastShare() = {platform, title, text, imageUrl, url} of the latest share, or null.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

    private static volatile String[] lastShare;

    private String title;
    private String text;
    private String imageUrl;
    private String url;
    private String platform;
    private boolean silent;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * The flag is stored but never read; in ShareSDK, silent sharing to a set platform skips the
     * share edit page.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void show(Context context) {
        lastShare = new String[]{platform, title, text, imageUrl, url};
    }

    /** Tests only. */
    public static String[] lastShare() {
        return lastShare;
    }
}
