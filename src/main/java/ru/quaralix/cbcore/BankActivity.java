/*
 * An Activity that runs one card operation through the payment SDK's ITransAPI and reports the
 * outcome by broadcast. onCreate stores the instance in a static field, creates the API and
 * announces STARTED. While the activity is resumed, a receiver takes PAY, CANCEL and SETTLE
 * requests, builds the matching SDK request and hands it to doTran. The outcome arrives in
 * onActivityResult, which broadcasts RESULT with isError, message and operation and then finishes
 * the activity. opCode_ and opResult_ carry the current operation from its start to that result,
 * and every broadcast is limited to the app's own package.
 */
package ru.quaralix.cbcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;

import ru.quaralix.cbcorelemonbank.R;
import ru.quaralix.common.GhLogger;
import ru.inpas.opensdk.BaseRequest;
import ru.inpas.opensdk.CancelMsg;
import ru.inpas.opensdk.ITransAPI;
import ru.inpas.opensdk.RefundMsg;
import ru.inpas.opensdk.SaleMsg;
import ru.inpas.opensdk.SettleMsg;
import ru.inpas.opensdk.TransAPIFactory;
import ru.inpas.opensdk.TransResponse;

public class BankActivity extends Activity {

    /**
     * Set in onCreate and read by the receiver to reach the running activity. clearInstance only
     * nulls it.
     */
    private static BankActivity m_instance = null;
    public static final int LOAD_PARAM_REQUEST_CODE = 57038;

    public static BankActivity getInstance() {
        return m_instance;
    }
    public static void clearInstance() { m_instance = null; }

    private ITransAPI api;
    private String currency_ = "643"; // RUB
    private final String PAY_OP = "pay";
    private final String CANCEL_OP = "cancel";
    private final String SETTLE_OP = "settle";
    /**
     * Written when an operation starts and read in onActivityResult. If startPayment finds no api,
     * opResult_ keeps its previous value.
     */
    private String opCode_ = "";
    private boolean opResult_ = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        GhLogger.log("lbc","BankActivity onCreate");

        super.onCreate(savedInstanceState);
        m_instance = this;
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bank);
        api = TransAPIFactory.createTransAPI(this);
        Intent intent = new Intent();
        intent.setAction("ru.quaralix.cashboxtouch.bankactivity.STARTED");
        // Limiting the broadcast to this package means only the app's own receivers get STARTED.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("ru.quaralix.cashboxtouch.limonbankcardhelper.PAY" );
        theFilter.addAction("ru.quaralix.cashboxtouch.limonbankcardhelper.CANCEL" );
        theFilter.addAction("ru.quaralix.cashboxtouch.limonbankcardhelper.SETTLE" );
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // send it operation requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceIntentReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceIntentReceiver, theFilter);
        }
        GhLogger.log("lbc", "BankActivity: BROADCAST_RECEIVER_REGISTERED");
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so requests are only
        // accepted while the activity is in the foreground.
        unregisterReceiver(serviceIntentReceiver);
        GhLogger.log("lbc", "BankActivity: BROADCAST_RECEIVER_UNREGISTERED");
    }

    private BroadcastReceiver serviceIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            GhLogger.log("lbc", "BancActivity receive broadcast: " + intentName);
            // A PAY broadcast without summStr is ignored. A CANCEL broadcast is ignored unless all
            // six extras are present, and no RESULT is sent for either.
            if ( intentName.equals("ru.quaralix.cashboxtouch.limonbankcardhelper.PAY") ){
                if ( intent.hasExtra("summStr")) {
                    String summStr = intent.getStringExtra("summStr");
                    m_instance.startPayment(summStr);
                }
            }
            else if ( intentName.equals("ru.quaralix.cashboxtouch.limonbankcardhelper.CANCEL") ){
                if ( intent.hasExtra("summStr") && intent.hasExtra("originalSummStr")
                        && intent.hasExtra("rrn") && intent.hasExtra("authCode") && intent.hasExtra("checkNo") && intent.hasExtra("refundType")) {
                    String summStr = intent.getStringExtra("summStr");
                    m_instance.startCancelPay(summStr,
                            intent.getStringExtra("originalSummStr"),
                            intent.getStringExtra("rrn"),
                            intent.getStringExtra("authCode"),
                            intent.getStringExtra("checkNo"),
                            intent.getStringExtra("refundType"));
                }
            }
            else if ( intentName.equals("ru.quaralix.cashboxtouch.limonbankcardhelper.SETTLE") ){
                m_instance.startSettle();
            }
        }
    };

    /**
     * Returns 0 for null, non-numeric or overflowing text. For example, "1250" gives 1250 and
     * "12.50" gives 0. The value is passed on unchanged as the SDK amount.
     */
    private long parseAmount(String summStr){

        long amount = 0;
        try {
            amount = Long.parseLong( summStr );
        }
        catch( Exception e ){}
        return amount;
    }
    /**
     * Same fallback as parseAmount, so a checkNo of "abc" becomes voucher number 0.
     */
    private int parseInt(String text) {

        int res = 0;
        try {
            res = Integer.parseInt( text );
        }
        catch( Exception e ){}
        return res;
    }

    private void startPayment(String summStr){

        opCode_ = PAY_OP;
        if (api != null) {
            long amount = parseAmount(summStr);
            SaleMsg.Request req = new SaleMsg.Request();
            req.setAmount(amount);
            req.setCurrencyCode(currency_);
            opResult_ = doTran(req);
            GhLogger.log("lbc",  "pay result: " + (opResult_ ? "OK" : "ERROR"));
        }
    }

    private void startCancelPay( String summStr, String originalSummStr,
                                 String rrn, String authCode, String checkNoStr, String refundType){

        GhLogger.log("lbc", String.format("BankActivity: startCancelPay %s %s %s %s %s %s",
                summStr, originalSummStr,
                rrn, authCode, checkNoStr, refundType));

        opCode_ = CANCEL_OP;
        long amount = parseAmount(summStr);
        long originalAmount = parseAmount(originalSummStr);
        int checkNo = parseInt(checkNoStr);
        // A refundType of exactly "1" sends a refund keyed by the original RRN and auth code. Any
        // other value sends a cancel that also carries the parsed voucher number and oper type 1.
        if ( refundType.equals("1") ){ // refund
            RefundMsg.Request req = new RefundMsg.Request();
            req.setAmount(amount);
            req.setOrgAmount(originalAmount);
            req.setCurrency(currency_);
            req.setOrgRefNo(rrn);
            req.setAuthCode(authCode);
            opResult_ = doTran(req);
        }
        else {
            CancelMsg.Request req = new CancelMsg.Request();
            req.setVoucherNo(checkNo);
            req.setAmount(amount);
            req.setOriginalAmount(originalAmount);
            req.setCurrency(currency_);
            req.setOperType(1);

            req.setOrgRefNo(rrn);
            req.setAuthCode(authCode);
            opResult_ = doTran(req);
        }
    }

    /**
     * Settlement sends a request with no fields set.
     */
    private void startSettle(){
        opCode_ = SETTLE_OP;
        SettleMsg.Request req = new SettleMsg.Request();
        opResult_ = doTran(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GhLogger.log("lbc", String.format("BankActivity onActivityResult %d %d", requestCode, resultCode));
        // api.onResult turns the returned activity result into the SDK response. The cast assumes
        // that response is a TransResponse.
        TransResponse resp = (TransResponse) api.onResult(requestCode, resultCode, data);
        Gson gson = new Gson();
        String json = gson.toJson(resp);
        boolean isOk = false;
        // Success needs all three: the request was accepted, a response exists and its code is 0.
        if ( opResult_ && resp != null && resp.getRspCode() == 0) {
            isOk = true;
        }
        try {
            GhLogger.log( "lbc", "opResult==" + (opResult_?"1":"0") + " " + (resp == null ? "NO_RESP" : "respCode == " + String.format("%d", resp.getRspCode())) + "\n" + (json != null ? json : "json == null"));
        }
        catch( Exception e ){
            GhLogger.log("lbc", "Error create log line 216: " + e.toString());
        }
        // The message is the full response JSON on success, the SDK's rspMsg on a failed response
        // and "error -1" when there is no response. For example, code 5 gives rspMsg.
        String emessage = isOk ? json : (resp != null ? resp.getRspMsg() : "error -1");
        if ( resp != null ){
            // This override comes after emessage is chosen, so a -59 response is reported as
            // success but its message is rspMsg rather than the JSON.
            if ( resp.getRspCode() == -59 )
            {
                // Сверка итогов
                GhLogger.log("lbc", String.format("BankActivity onActivityResult ставлю успешный результат для сверки итогов без операций"));
                isOk = true;
            }
            GhLogger.log("lbc", String.format("BankActivity onActivityResult TransResponse getRspCode %d", resp.getRspCode()));
        }
        else{
            GhLogger.log("lbc",  String.format("BankActivity onActivityResult TransResponse == null"));
        }

        Intent intent = new Intent();
        intent.setAction("ru.quaralix.cashboxtouch.bankactivity.RESULT");
        // An empty isError means success. The helper's receiver tests only its length.
        intent.putExtra("isError",  isOk ? "" : "1");
        intent.putExtra("message", emessage);
        intent.putExtra("operation", opCode_ );
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Each activity instance serves exactly one operation. The next operation launches a new
        // one.
        finish();
    }

    /**
     * Returns true when the SDK accepts the request, and the result then comes through
     * onActivityResult. On rejection this method reports the error and finishes the activity
     * itself, and callers store the false in opResult_.
     */
    private boolean doTran(BaseRequest req) {
        GhLogger.log("lbc", "doTran: detected");
        if ( !api.doTrans(req) ) {
            GhLogger.log("lbc", "doTran: error");
            // No activity result follows a rejected request, so the error is reported here.
            Intent intent = new Intent();
            intent.setAction("ru.quaralix.cashboxtouch.bankactivity.RESULT");
            intent.putExtra("isError", "1");
            intent.putExtra("message", "error -1");
            intent.putExtra("operation", opCode_ );
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
            return false;
        }
        GhLogger.log("lbc", "doTran: ok");
        return true;
    }
}
