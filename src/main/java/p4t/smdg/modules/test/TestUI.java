/*
 * Holds test helpers for the SMS payment flow plus a small screen with two buttons. The screen
 * follows the ObjectUI lifecycle: the constructor waits for ON_ADDED_TO_STAGE, init finds and
 * labels the buttons, and stopAndDestruct clears their listeners and the back action for this
 * class. The static helpers reset stored payment state, build sample transactions, replay an
 * incoming SMS on delayed handlers, and fill a message id template before sending a GET in an
 * AsyncTask. The static tmpMsgId is shared: testPaymentSms1 sets it and testPaymentSms2 reads it.
 */
package p4t.smdg.modules.test;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheNotificator;
import p4t.smdg.core.framework.money.purchases.m_touche.MTouchePurchaseHelper;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheSmsProcessor;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheTransactor;

public class TestUI extends ObjectUI implements ICanBeDisplayed {

    private Button mBtnMale = null;
    private Button mBtnFeMale = null;


    public TestUI() {
        super(R.layout.m_test);
        if (!this.mIsDead) {
            this.addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (!mIsDead) {
                        onAddedToStage();
                    }
                }
            });
        }
    }

    @Override
    public ObjectUI getUI() {
        // The screen is its own displayable, so getUI hands back this.
        return this;
    }

    private void onAddedToStage() {
        if (!this.mIsDead) {
            this.init();
        }
    }

    private void init() {
        if (!mIsDead) {

            this.mBtnMale = (Button) this.mMainView.findViewById(R.id.btnTest1);
            this.mBtnFeMale = (Button) this.mMainView.findViewById(R.id.btnTest2);
            this.mBtnMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {

                    }
                }
            });
            this.mBtnFeMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {

                    }
                }
            });
            // Labels are set in code, overriding whatever text the layout gives the buttons.
            this.mBtnMale.setText("Send sms server emulation");
            this.mBtnFeMale.setText("Get server answer");
        }
    }

    /**
     * Resets payment state in four steps: stored transactions are replaced by an empty list, the
     * saved SMS object is removed, VIP seconds are set to zero, and the payment notification is
     * cancelled.
     */
    public static void testClearPaymentsData() {
        MToucheTransactor.saveTransactions(new ArrayList<MToucheTransactor.Transaction>());
        MToucheSmsProcessor.removeSmsObject();
        GeneralInfo.getInstance().setVIPseconds(0, false);
        MToucheNotificator.cancelNotify();
    }

    /**
     * Builds three sample transactions without saving them; the caller decides what to do with the
     * list.
     */
    public static List<MToucheTransactor.Transaction> addMultipleTransactions() {
        List<MToucheTransactor.Transaction> tmpList = new ArrayList<MToucheTransactor.Transaction>();
        tmpList.add(new MToucheTransactor.Transaction(23, 72, 0, 100006, false));
        tmpList.add(new MToucheTransactor.Transaction(23, 72, 1, 100002, false));
        tmpList.add(new MToucheTransactor.Transaction(23, 72, 1, 100008, false));
        return tmpList;
    }

    public void testStartPurchase() {
        this.testClearPaymentsData();
        MTouchePurchaseHelper.getInstance().startPurchase(1, 1, 10000001);
    }

    /**
     * Replays an incoming payment SMS. Transactions are emptied, the purchase helper instance is
     * fetched and an SMS record is saved. The message is processed after 3000 ms and the
     * notification is cancelled after 5000 ms, both timed from this call. new Handler() binds to
     * the calling thread's Looper, so the caller needs one, as the main thread has.
     */
    public static void testPaymentIncomingMsgs(){
        MToucheTransactor.saveTransactions(new ArrayList<MToucheTransactor.Transaction>());
        MTouchePurchaseHelper.getInstance();
        MToucheSmsProcessor.saveSms(10000001, 1, 1);
        final List<String> tmpList = new ArrayList<String>();
        // The message joins the first number and the id with an underscore, giving "1_10000001",
        // matching the values passed to saveSms.
        final String tmpMsg1 = 1 + "_" + 10000001;
        tmpList.add(tmpMsg1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MToucheTransactor.processMsgs(tmpList);
            }
        }, 3000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MToucheNotificator.cancelNotify();
            }
        }, 5000);
    }

    private static String DEF_tmpMsgId = "902xxxxxxx5C22C7yyyyyyy999302511";

    /**
     * Set by testPaymentSms1 and read by testPaymentSms2; it holds its initial value until the
     * first one runs.
     */
    private static String tmpMsgId = "";

    /**
     * Builds seven characters, each from nextInt(6) added to 'a', so only 'a' to 'f'; for example,
     * draws 0, 5, 2 start the string "afc". A new Random is made on each call.
     */
    public static String randChar(){
        Random tmpRandom = new Random();
        StringBuilder tmpBuilder = new StringBuilder();
        char c;
        for (int i = 0; i < 7; i++) {
            c = (char) (tmpRandom.nextInt(6)  + 'a');
            tmpBuilder.append(c);
        }
        String tmpStr = tmpBuilder.toString();
        Out._l("sm_sms :: TestUI :: randChar RAND = " + tmpStr);
        return tmpStr;
    }

    public static void testPaymentSms1(final String ts) {
        tmpMsgId = DEF_tmpMsgId;
        Out._l("sm_sms :: testPaymentSms1 UNIQUE_ID = " + ts);
        // Each seven-letter placeholder is swapped for seven random uppercase letters from A to F,
        // so the id keeps its length; the two calls draw independently.
        tmpMsgId = tmpMsgId.replace("xxxxxxx", randChar().toUpperCase());
        tmpMsgId = tmpMsgId.replace("yyyyyyy", randChar().toUpperCase());

        Out._l("sm_sms :: testPaymentSms1 tmpMsgId = " + tmpMsgId);
        String tmpUrl = "";
        tmpUrl = tmpUrl.replace("ZzZ", tmpMsgId);
        tmpUrl = tmpUrl.replace("zTSx", ts);
        tmpUrl = tmpUrl.replace("xUSERIDx", GeneralInfo.getInstance().getUserID());

        Out._l("sm_sms :: testPaymentSms1 tmpUrl = " + tmpUrl);

        // The request runs off the main thread, with tmpUrl passed in as params[0].
        AsyncTask tmpA = new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String[] params) {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(params[0]));
                    StatusLine statusLine = response.getStatusLine();
                    // Only a 200 response body is read and logged. Any other status closes the
                    // content stream and raises an IOException carrying the reason phrase, which
                    // the catch below only prints.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        String responseString = out.toString();
                        Out._l("sm_sms :: testPaymentSms1 responseString = " + responseString);

                        out.close();

                    } else {
                        //Closes the connection.
                        response.getEntity().getContent().close();
                        throw new IOException(statusLine.getReasonPhrase());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        tmpA.execute(tmpUrl);
    }

    /**
     * Waits delay milliseconds on the main handler, then runs a connection check, passing a
     * callback that logs a line.
     */
    public static void testPaymentSms2(final long delay) {
        AsyncTask tmpA = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    String tmpUrl = "";
                    tmpUrl = tmpUrl.replace("ZzZ", tmpMsgId);
                    Out._l("sm_sms :: testPaymentSms2 tmpMsgId = " + tmpMsgId);
                    Out._l("sm_sms :: ProfileUI :: onCall tmpUrl = " + tmpUrl);
                }catch (Exception lExp){
                    lExp.printStackTrace();
                }
                return null;
            }
        };
        GeneralInfo.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkManager.getInstance().checkConnection(new IListener() {
                    @Override
                    public void onCall(Object... args) {
                        Out._l("sm_sms :: MToucheUIListCreator :: testPaymentSms2() ");
                    }
                })) {
                }
            }
        }, delay);
    }

    @Override
    public void stopAndDestruct() {
        // Guarded so that repeated calls do nothing; the back action for TestUI is cleared before
        // the buttons lose their listeners.
        if (!this.mIsDead) {
            this.mIsDead = true;
            BackStackManager.clearBackAction(TestUI.class);
            if (this.mBtnMale != null) {
                this.mBtnMale.setOnClickListener(null);
                this.mBtnMale = null;
            }
            if (this.mBtnFeMale != null) {
                this.mBtnFeMale.setOnClickListener(null);
                this.mBtnFeMale = null;
            }
            super.stopAndDestruct();
        }
    }

}
