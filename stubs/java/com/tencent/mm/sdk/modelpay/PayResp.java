/*
 * Stand-in for the old WeChat SDK's payment answer (billing, a plain stand-in):
 * answer type 5.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return 5;
    }
}
