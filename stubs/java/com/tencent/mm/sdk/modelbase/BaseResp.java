/*
 * Stand-in for the WeChat SDK's BaseResp, the answer of WeChat (a billing service that can't be had here)
 * to a request. Only the members the app uses.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_COMM = -1;
    }

    public int errCode;
    public String errStr;
}
