/*
 * Wraps the map returned by a payment call and exposes its resultStatus and result entries as
 * strings.
 */
package com.obronia.gcceo.alipay;

import java.util.Map;

/**
 * <p>支付宝支付结果（PayTask.payV2的返回）
 */
public class PayResult {

    /** 结果码，9000为支付成功 */
    private String resultStatus;
    /** 同步返回需要验证的信息 */
    private String result;

    /**
     * A null map leaves both fields null, and a missing key also gives null from Map.get.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
