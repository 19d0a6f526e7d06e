/*
 * Static entry points that run card pay, cancel and settlement by launching BankActivity. Each one
 * waits for the activity's STARTED broadcast and then sends it the operation request as a
 * broadcast. A receiver created in initHelper takes the activity's RESULT broadcasts and forwards
 * them to the native sendOperationResult. initHelper must be called first, because it creates the
 * single instance and stores the context used for launching and broadcasting. testM1Card is a
 * separate check that opens the Mifare reader, waits for a card and tries a list of keys.
 */
package ru.quaralix.cbcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.List;

import ru.quaralix.common.GhLogger;

public class LimonBankCardHelper {
    /**
     * Created only by initHelper. The static entry points use it without a null check, so calling
     * them before initHelper throws NullPointerException.
     */
    private static LimonBankCardHelper m_instance;
    private BroadcastReceiver serviceIntentReceiver = null;
    private String amountSummStr_;
    /**
     * volatile because the receiver sets it on the main thread while startBankActivity polls it on
     * the caller's thread.
     */
    private volatile boolean bankActivityStarted = false;
    Context ctx_ = null;

    private void createReceiver(Context ctx)
    {
        GhLogger.log("GH_LOGGER", "createReceiver");
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("ru.quaralix.cashboxtouch.bankactivity.STARTED" );
        theFilter.addAction("ru.quaralix.cashboxtouch.bankactivity.RESULT" );
        serviceIntentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentName = intent.getAction();
                GhLogger.log("lbc", "LimonBankCardHelper receive broadcast: " + intentName);
                if (intentName.equals("ru.quaralix.cashboxtouch.bankactivity.STARTED")) {
                    GhLogger.log("lbc","");
                    bankActivityStarted = true;
                }
                else if (intentName.equals("ru.quaralix.cashboxtouch.bankactivity.RESULT")) { // result from bank activity
                    // A RESULT that lacks any of the three extras is dropped, and the native side
                    // gets nothing for that operation.
                    if (intent.hasExtra("isError") && intent.hasExtra("message") && intent.hasExtra("operation") ) {
                        String opName = intent.getStringExtra("operation");
                        String message = intent.getStringExtra("message");
                        String isError = intent.getStringExtra("isError");
                        GhLogger.log("lbc", String.format("result: %s, %s, \n%s", opName, isError, message));
                        // Errors pass the text in the emessage slot with isError "1". Successes
                        // pass it in the message slot with an empty isError.
                        if (isError.length()>0) {
                            LimonBankCardHelperJavaNatives.sendOperationResult( opName, message, "", "1");
                        } else {
                            LimonBankCardHelperJavaNatives.sendOperationResult(opName, "", message, "");
                        }
                    }
                }
            }
        };
        // Not exported on Android 13 and later, so only this app's broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(serviceIntentReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(serviceIntentReceiver, theFilter);
        }
        GhLogger.log("lbc", "LimonBankCardHelper: BROADCAST_RECEIVER_REGISTERED");
    }

    /**
     * Clears the flag before launching so a STARTED from an earlier instance is not counted. It
     * then polls up to 20 times at 100 ms, about 2 seconds. On timeout it reports the error to
     * native code under opName and returns false, so the caller sends no request. The receiver
     * runs on the main thread, so this wait can only end early when called from another thread.
     */
    private boolean startBankActivity(String opName) {
        bankActivityStarted = false;
        Intent srvIntent = new Intent( ctx_, BankActivity.class);
        // NEW_TASK is required when the context is not an Activity.
        srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx_.startActivity(srvIntent);
        int counter = 20;
        while (!bankActivityStarted) {
            GhLogger.log("lbc","wait activity instance" );
            try {
                // An interrupted sleep skips the decrement, which stretches the wait by one more
                // round.
                Thread.sleep(100 );
                --counter;
            }
            catch (Exception e) {
            }
            if ( counter == 0) {
                LimonBankCardHelperJavaNatives.sendOperationResult(opName, "Ошибка при создании активности оплаты", "", "1");
                GhLogger.log("lbc","startBankActivity not found activity");
                return false;
            }
        }
        GhLogger.log("lbc","activity create OK" );
        if ( !bankActivityStarted ) {
            GhLogger.log("lbc", "startBankActivity error");
        }
        return bankActivityStarted;
    }

    private void cardPay_p(String summStr){
        GhLogger.log("lbc", "cardPay_p detected ");
        amountSummStr_ = summStr;
        if ( startBankActivity("pay")) {
            Intent intent = new Intent();
            intent.setAction("ru.quaralix.cashboxtouch.limonbankcardhelper.PAY");
            intent.putExtra("summStr", amountSummStr_);
            if (ctx_ != null) {
                intent.setPackage(ctx_.getPackageName());
                ctx_.sendBroadcast(intent);
            }
        }
    }
    public static void cardPay(String summStr) {
        GhLogger.log("lbc", "cardPay detected " + summStr);
        m_instance.cardPay_p( summStr );
    }

    private void cardCancelPay_p(String summStr, String originalSummStr, String rrn, String authCode, String checkNo, String refundType) {

        // The extra names must match the six that BankActivity requires, or the cancel is silently
        // ignored.
        if ( startBankActivity("cancel")) {
            Intent intent = new Intent();
            intent.setAction("ru.quaralix.cashboxtouch.limonbankcardhelper.CANCEL");
            intent.putExtra("summStr", summStr);
            intent.putExtra("originalSummStr", originalSummStr);
            intent.putExtra("rrn", rrn);
            intent.putExtra("authCode", authCode);
            intent.putExtra("checkNo", checkNo);
            intent.putExtra("refundType", refundType);
            if (ctx_ != null) {
                intent.setPackage(ctx_.getPackageName());
                ctx_.sendBroadcast(intent);
            }
        }
    }

    public static void cardCancelPay(String summStr, String originalSummStr, String rrn, String authCode, String checkNo, String refundType) {
        GhLogger.log("lbc", "cardCancelPay detected");
        m_instance.cardCancelPay_p( summStr,  originalSummStr, rrn, authCode, checkNo, refundType);
    }

    public static void doCloseDay() {
        GhLogger.log("lbc", String.format("doCloseDay detected"));
        m_instance.doCloseDay_p();
    }

    private void doCloseDay_p() {
        GhLogger.log("lbc", String.format("doCloseDay_p detected"));
        if ( startBankActivity("settle")) {
            Intent intent = new Intent();
            intent.setAction("ru.quaralix.cashboxtouch.limonbankcardhelper.SETTLE");
            if (ctx_ != null) {
                intent.setPackage(ctx_.getPackageName());
                ctx_.sendBroadcast(intent);
            }
        }
    }

    /**
     * Needs no initHelper. The reader comes straight from the given context.
     */
    public static void testM1Card( Context ctx ){

        GhLogger.log("lbankm1", "testM1Card detected");
        PosMifareCardReader cardReader = PosCardReaderManager.getDefault(ctx).getMifareCardReader();

        if (cardReader == null) {
            GhLogger.log("lbankm1","testM1Card cardReader null");
            return;
        }

        // When open fails the method returns without calling close.
        int ret = cardReader.open();
        if (ret != 0) {
            GhLogger.log("lbankm1", String.format("testM1Card cardReader open error: %d", ret));
            return;
        }
        boolean detected = false;
        // Polls detect up to 20 times, 100 ms apart, which is about 2 seconds.
        for (int cnt = 0; cnt<20; ++cnt ){
            if ( cardReader.detect() == 0 ){
                detected = true;
                break;
            }
            PosUtils.delayms(100);
        }

        if ( !detected ) {
            GhLogger.log("lbankm1","testM1Card card not detected");
        }
        else {
            PosCardReaderInfo info = cardReader.getCardReaderInfo();
            GhLogger.log("lbankm1","testM1Card detected" + (info != null ? info.toString() : "null"));

            // A null reader info maps to -1 and takes the default branch.
            switch (info != null ? info.mCardType : -1) {
                // Only Classic and Plus cards take the key check; any other type skips auth.
                case PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC:
                case PosMifareCardReader.CARD_TYPE_MIFARE_PLUS: {
                    GhLogger.log("lbankm1", String.format("testM1Card card type m1 classic or plus"));
                    List<String> pwdList = new ArrayList<String>();
                    pwdList.add("YOUR_MIFARE_KEY_1");
                    pwdList.add("YOUR_MIFARE_KEY_2");
                    // Tries the keys in list order with key type B and stops at the first one that
                    // returns 0. If all keys fail, the failures are only logged.
                    for( int i=0; i<pwdList.size(); ++i ) {
                        ret = cardReader.auth(PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_B, 0x20,
                                PosUtils.hexStringToBytes(pwdList.get(i)), null);
                        if (ret == 0) {
                            GhLogger.log("lbankm1", String.format("testM1Card card auth OK key #%d", i));
                            break;
                        }
                        else
                        {
                            GhLogger.log("lbankm1", String.format("testM1Card card auth ERROR key #%d", i));
                        }
                    }
                break;
                }
                default: {
                    GhLogger.log("lbankm1", String.format("testM1Card card type other"));
                    break;
                }
            }

            // The card is only removed when one was detected, but close below runs in both cases.
            cardReader.removeCard();
        }
        ret = cardReader.close();
        GhLogger.log("lbankm1", String.format("testM1Card cardReader close resilt: %d", ret));
    }

    public static void initHelper( Context ctx ){
        GhLogger.log("lbc", "init helper requested");
        // Later calls are ignored, including any new context they pass.
        if ( m_instance == null ){
            GhLogger.log("lbc", "helper created-----------------------------------------------------");
            m_instance = new LimonBankCardHelper();
            m_instance.createObjects( ctx );
        }
    }

    private void createObjects( Context ctx ){
        GhLogger.log("lbc", "createObjects requested");

        ctx_ = ctx;
        createReceiver(ctx_);
    }
}
