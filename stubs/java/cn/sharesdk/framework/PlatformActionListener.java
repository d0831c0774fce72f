/*
 * Stand-in for ShareSDK's action listener (sign-in and share, a plain stand-in):
 * action 8 = user info (sign-in), 9 = share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
