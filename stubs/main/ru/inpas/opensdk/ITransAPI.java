// Stand-in for the payment app SDK's (ru.inpas.opensdk) transaction API: only what BankActivity calls.
package ru.inpas.opensdk;

import android.content.Intent;

public interface ITransAPI {
    /** Starts the payment app for a result with the request; false when it cannot be started. */
    boolean doTrans(BaseRequest request);

    /** The payment app's answer as a TransResponse, or null when the result is not ours or has no data. */
    TransResponse onResult(int requestCode, int resultCode, Intent data);
}
