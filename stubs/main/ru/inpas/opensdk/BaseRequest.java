// Stand-in for the payment app SDK's (ru.inpas.opensdk) request base: keeps the fields that the
// requests are given and writes them as extras of the intent for the payment app.
package ru.inpas.opensdk;

import android.content.Intent;

public abstract class BaseRequest {
    public static final String TYPE = "type", AMOUNT = "amount", ORIGINAL_AMOUNT = "originalAmount",
            CURRENCY = "currency", RRN = "rrn", AUTH_CODE = "authCode", VOUCHER_NO = "voucherNo",
            OPER_TYPE = "operType";

    private final String type;
    protected long amount;
    protected long originalAmount;
    protected String currency;
    protected String rrn;
    protected String authCode;
    protected int voucherNo;
    protected int operType;

    protected BaseRequest(String type) {
        this.type = type;
    }

    void fill(Intent intent) {
        intent.putExtra(TYPE, type);
        intent.putExtra(AMOUNT, amount);
        intent.putExtra(ORIGINAL_AMOUNT, originalAmount);
        intent.putExtra(CURRENCY, currency);
        intent.putExtra(RRN, rrn);
        intent.putExtra(AUTH_CODE, authCode);
        intent.putExtra(VOUCHER_NO, voucherNo);
        intent.putExtra(OPER_TYPE, operType);
    }
}
