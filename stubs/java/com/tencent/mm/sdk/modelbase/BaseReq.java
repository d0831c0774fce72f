/*
 * Stand-in for the old WeChat SDK's request base type (billing, a plain stand-in).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
