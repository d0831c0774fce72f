/*
 * Stand-in for the old WeChat SDK's version constants (billing, a plain stand-in):
 * the first WeChat API level that can pay.
 */
package com.tencent.mm.sdk.constants;

public final class Build {

    public static final int PAY_SUPPORTED_SDK_INT = 0x21020001;

    private Build() {
    }
}
