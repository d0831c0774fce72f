/*
 * Stand-in for ShareSDK's WeChat platform name (sign-in, a plain stand-in, ANDROID.md decision 4).
 */
package cn.sharesdk.wechat.friends;

public class Wechat {

    public static final String NAME = "Wechat";
}
