/*
 * Runs the card helper's pay, cancel and close-day calls end to end. A background thread makes the
 * call that native code would make, the helper starts BankActivity, and BankActivity starts the
 * payment app for a result whose request extras the test inspects. The test then posts the payment
 * app's answer and reads what the shadowed native callback recorded: operation, error message,
 * JSON response and error flag. Because the helper waits on work posted to the main looper, the
 * looper is idled while the native thread runs. setUp resets the helper singleton, the activity
 * instance and the recorded results so that tests do not see each other's state.
 */
package ru.quaralix.cbcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import ru.inpas.opensdk.TransAPIFactory;
import ru.quaralix.cbcorelemonbank.R;

/**
 * Card payment, cancel and close day: the test plays the native caller (a thread of its own)
 * and the payment app.
 */
@RunWith(RobolectricTestRunner.class)
public class BankOperationsTest {
    private Application app;
    private Thread nativeThread;
    private ActivityController<BankActivity> bank;

    @Before
    public void setUp() {
        // Clearing the singleton makes initHelper below build a fresh helper bound to this test's
        // application.
        ReflectionHelpers.setStaticField(LimonBankCardHelper.class, "m_instance", null);
        BankActivity.clearInstance();
        ShadowLimonBankCardHelperJavaNatives.results.clear();
        app = RuntimeEnvironment.getApplication();
        // The helper waits only about 2 s for BankActivity: load the activity classes beforehand.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(R.layout.activity_bank);
        LimonBankCardHelper.initHelper(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (nativeThread != null) {
            nativeThread.join(); // a failed test must not leave a caller that reports into the next one
        }
    }

    /** Runs the native call on its own thread and starts BankActivity as the system would. */
    private void start(Runnable nativeCall) throws Exception {
        nativeThread = new Thread(nativeCall);
        nativeThread.start();
        Intent start;
        // The native thread starts BankActivity at some point after it begins, so this polls until
        // an intent with a component shows up.
        while ((start = shadowOf(app).getNextStartedActivity()) == null || start.getComponent() == null) {
            Thread.sleep(5); // skips the payment app's requests, which the application records too
        }
        assertEquals(BankActivity.class.getName(), start.getComponent().getClassName());
        // Building the activity from the recorded intent gives it the extras the helper put there.
        bank = Robolectric.buildActivity(BankActivity.class, start).setup();
        while (nativeThread.isAlive()) { // STARTED reaches the helper, which then sends the operation
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs whatever the native thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As start, and returns the request the payment app gets. */
    private Intent call(Runnable nativeCall) throws Exception {
        start(nativeCall);
        // The payment request is started for result by BankActivity, so the answer can later be
        // delivered to it.
        ShadowActivity.IntentForResult request = shadowOf(bank.get()).getNextStartedActivityForResult();
        assertEquals(TransAPIFactory.ACTION, request.intent.getAction());
        return request.intent;
    }

    /** The payment app answers; returns what native code then receives. */
    private List<String> answer(Intent request, int rspCode, String rspMsg) {
        Intent data = new Intent().putExtra("rspCode", rspCode).putExtra("rspMsg", rspMsg);
        shadowOf(bank.get()).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // BankActivity finishes itself once it holds the payment app's result.
        assertTrue(bank.get().isFinishing());
        bank.pause().stop().destroy(); // as the system does after finish()
        // Each operation is reported exactly once. Removing the report leaves the list empty for a
        // second call in the same test.
        assertEquals(1, ShadowLimonBankCardHelperJavaNatives.results.size());
        return ShadowLimonBankCardHelperJavaNatives.results.remove(0);
    }

    /** The request as the payment app reads it: type amount originalAmount currency rrn authCode voucherNo operType. */
    private static String fields(Intent req) {
        // Missing extras show up as null or -1, so the string also shows which fields were left
        // unset.
        return req.getStringExtra("type") + " " + req.getLongExtra("amount", -1) + " " + req.getLongExtra("originalAmount", -1)
                + " " + req.getStringExtra("currency") + " " + req.getStringExtra("rrn") + " " + req.getStringExtra("authCode")
                + " " + req.getIntExtra("voucherNo", -1) + " " + req.getIntExtra("operType", -1);
    }

    @Test
    public void paymentReachesPaymentAppAndResultGoesToNative() throws Exception {
        Intent req = call(() -> LimonBankCardHelper.cardPay("12345"));
        // The amount string 12345 arrives as a long, the currency is 643, and the rrn and authCode
        // are not set.
        assertEquals("SALE 12345 0 643 null null 0 0", fields(req));
        assertEquals(Arrays.asList("pay", "", "{\"rspCode\":0,\"rspMsg\":\"Approved\"}", ""),
                answer(req, 0, "Approved"));

        // An error code from the payment app comes back as an error with its message.
        req = call(() -> LimonBankCardHelper.cardPay("500"));
        // A nonzero rspCode produces no JSON: native code gets the message as the error text and
        // the flag "1".
        assertEquals(Arrays.asList("pay", "Declined", "", "1"), answer(req, 5, "Declined"));
    }

    @Test
    public void refundAndCancelReachPaymentAppWithTheirFields() throws Exception {
        // The last argument picks the type: "1" gives a REFUND with voucherNo 0, and "0" gives a
        // CANCEL that carries voucher 17 and operType 1.
        Intent req = call(() -> LimonBankCardHelper.cardCancelPay("100", "250", "123456789012", "A1B2C3", "17", "1"));
        assertEquals("REFUND 100 250 643 123456789012 A1B2C3 0 0", fields(req)); // no voucher number
        assertEquals(Arrays.asList("cancel", "", "{\"rspCode\":0,\"rspMsg\":\"OK\"}", ""), answer(req, 0, "OK"));

        req = call(() -> LimonBankCardHelper.cardCancelPay("100", "250", "123456789012", "A1B2C3", "17", "0"));
        assertEquals("CANCEL 100 250 643 123456789012 A1B2C3 17 1", fields(req));
    }

    @Test
    public void closeDayAnsweredWithMinus59IsSuccess() throws Exception {
        Intent req = call(LimonBankCardHelper::doCloseDay);
        assertEquals("SETTLE", req.getStringExtra("type"));
        // The message slot carries the response message, not the JSON (chosen before the override).
        assertEquals(Arrays.asList("settle", "", "No operations", ""), answer(req, -59, "No operations"));
    }

    @Test
    public void paymentAppThatCannotBeStartedIsReportedAsError() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // helper reports this as error -1.
        shadowOf(app).checkActivities(true); // and no activity answers the payment app's action
        start(LimonBankCardHelper::doCloseDay);
        assertTrue(bank.get().isFinishing());
        // BankActivity finishes without sending any payment request, and exactly one error report
        // reaches native code.
        assertEquals(Arrays.asList(Arrays.asList("settle", "error -1", "", "1")), ShadowLimonBankCardHelperJavaNatives.results);
    }

    @Test
    public void bankActivityThatNeverStartsIsReportedAfterTheWait() throws Exception {
        // No BankActivity is ever built, so the call returns only after the helper's wait runs
        // out. The helper then reports its fixed creation-error message.
        nativeThread = new Thread(() -> LimonBankCardHelper.cardPay("1"));
        nativeThread.start();
        nativeThread.join();
        assertEquals(Arrays.asList(Arrays.asList("pay", "Ошибка при создании активности оплаты", "", "1")),
                ShadowLimonBankCardHelperJavaNatives.results);
    }
}
