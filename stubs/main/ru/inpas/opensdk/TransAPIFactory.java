// Stand-in for the payment app SDK's (ru.inpas.opensdk) API factory: the API it makes talks to the
// payment app through startActivityForResult and reads its answer from the returned intent.
package ru.inpas.opensdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class TransAPIFactory {
    /** The action the payment app answers. */
    public static final String ACTION = "ru.inpas.opensdk.TRANS";
    private static final int REQUEST_CODE = 0x1a5;

    public static ITransAPI createTransAPI(final Activity activity) {
        return new ITransAPI() {
            @Override
            public boolean doTrans(BaseRequest request) {
                Intent intent = new Intent(ACTION);
                request.fill(intent);
                try {
                    activity.startActivityForResult(intent, REQUEST_CODE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public TransResponse onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != REQUEST_CODE || data == null) {
                    return null;
                }
                return new TransResponse(data.getIntExtra(TransResponse.RSP_CODE, -1),
                        data.getStringExtra(TransResponse.RSP_MSG));
            }
        };
    }
}
