/*
 * Stand-in for the WeChat SDK's PayResp, WeChat's answer to a payment request (a billing service that
 * can't be had here). Only the members the app uses.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
}
