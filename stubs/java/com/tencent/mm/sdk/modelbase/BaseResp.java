/*
 * Stand-in for the old WeChat SDK's answer base type (billing, a plain stand-in):
 * errCode 0 done, -1 error, -2 cancelled by the user.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public abstract int getType();
}
