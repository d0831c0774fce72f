/*
 * Stand-in for ShareSDK's QQ platform name (sign-in, a plain stand-in).
 */
package cn.sharesdk.tencent.qq;

public class QQ {

    public static final String NAME = "QQ";
}
