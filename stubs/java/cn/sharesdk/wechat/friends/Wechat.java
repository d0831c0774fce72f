/*
 * Stand-in for ShareSDK's WeChat platform name (sign-in, a plain stand-in).
 */
package cn.sharesdk.wechat.friends;

public class Wechat {

    public static final String NAME = "Wechat";
}
