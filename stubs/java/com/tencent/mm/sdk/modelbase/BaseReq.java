/*
 * Stand-in for the old WeChat SDK's request base type (billing, a plain stand-in, ANDROID.md decision 4).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
