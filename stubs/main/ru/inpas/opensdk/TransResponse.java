// Stand-in for the payment app SDK's (ru.inpas.opensdk) transaction response: the response code and
// message that the payment app returned; plain fields, so Gson can write it.
package ru.inpas.opensdk;

public class TransResponse {
    /** Extras of the payment app's result intent. */
    public static final String RSP_CODE = "rspCode", RSP_MSG = "rspMsg";

    private final int rspCode;
    private final String rspMsg;

    TransResponse(int rspCode, String rspMsg) {
        this.rspCode = rspCode;
        this.rspMsg = rspMsg;
    }

    public int getRspCode() {
        return rspCode;
    }

    public String getRspMsg() {
        return rspMsg;
    }
}
