/*
 * Runs the SMS payment flow for VIP time through one shared helper instance. A purchase saves a
 * pending SMS record with MToucheSmsProcessor, sends the SMS after a short delay and schedules a
 * status check. That check runs on a Handler after TIMER_DELAY seconds and asks the server about
 * the payment by the record's unique id; the answer leads to granting VIP, resending the SMS,
 * showing a failure or polling again. Separately, each PAYMENT_ADDED event from MToucheTransactor
 * pulls the newest transaction and, if it is unhandled, requests VIP directly and cancels any
 * pending check. The saved record is the state both paths share, and it survives restarts, so init
 * resumes polling for it.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

import android.os.Handler;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.money.purchases.AbstractPurchaseHelper;
import p4t.smdg.core.framework.money.purchases.ISingleton;
import p4t.smdg.core.framework.money.purchases.Utils;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.modules.payments.BuyPremiumManager;

/**
 * Оплата через смс.

 Слушаем новые транзакции и по ним запрашиваем начисление vip на сервере.
 Для проверки статуса платежа по таймеру (20 минут) на наш сервер делаем запрос,
 с привязкой к уникальному ид смса.
 * */
public class MTouchePurchaseHelper extends AbstractPurchaseHelper implements ISingleton {

    /**
     * Delay in seconds between status checks: 60 in test or logging builds, otherwise 1200 (20
     * minutes). runTimer converts it to milliseconds.
     */
    private static final long TIMER_DELAY = StartupVars.TEST_BUILD || StartupVars.WRITE_LOG ? 60 : 1200;

    /**
     * Integer codes that the status request returns as its first callback argument;
     * requestOurServerForPaymentStatus parses that argument and switches on these values.
     */
    static class CheckMTPAnswers {
        public static final int UNKNOWN = 0;
        public static final int PROCESSING = 1;
        public static final int SUCCESS = 2;
        public static final int FAIL = 3;
    }

    /**
     * Product of the purchase in progress. The delayed send and the retry alert read this field
     * when they run, so a later startPurchase call changes the product they use.
     */
    protected int mProductID;
    private static MTouchePurchaseHelper mInstance;
    /**
     * Created in init with the no-argument constructor, so it posts to the looper of the thread
     * that first builds the instance; stopAndDestruct sets it to null.
     */
    private Handler mHandler = null;

    private MTouchePurchaseHelper() {
        init();
    }

    /**
     * Builds the instance lazily on the first call. It builds a new one after stopAndDestruct has
     * cleared it, which also reruns init.
     */
    public static MTouchePurchaseHelper getInstance() {
        if (mInstance == null) {
            mInstance = new MTouchePurchaseHelper();
        }
        return mInstance;
    }

    /**
     * Order matters here: getNewTransaction starts by cancelling the timer, so it must run before
     * checkSms, which may schedule a check for a saved SMS.
     */
    private void init() {
        if (mIsDead) return;
        Out._l("sm_sms :: MTouchePurchaseHelper :: init ");
        mHandler = new Handler();
        initMsgEvents();
        getNewTransaction();
        checkSms();
    }

    private void initMsgEvents() {
        if (mIsDead) return;
        addPaymentsMessagesEvents();
        MToucheNotificator.cancelNotify();
    }

    /**
     * Проверяет отправленные смски и  при крахе запроса на сервер,
     * делает это повторно через установленное время
     * */
    private void checkSms() {
        if (mIsDead) return;
        MToucheSmsProcessor.Sms tmpSms = MToucheSmsProcessor.getSms();
        if (tmpSms != null) {
            // Current time in epoch seconds, the same unit startPurchase uses for the SMS unique
            // id, so the difference is the age of the SMS in seconds.
            long tmpCurTs = System.currentTimeMillis() / 1000;
            long tmpSmsTs = tmpSms.mUniqueId;
            long tmpDelta = tmpCurTs - tmpSmsTs;
            //если больше таймера, то спрашиваем принудельно
            if (tmpDelta > TIMER_DELAY) {
                runTimer(0);
            } else { //иначе запускаем с оффестом, либо сразу если не больше нуля
                runTimer(tmpDelta > 0 ? TIMER_DELAY - tmpDelta : 0);
            }
        }
    }

    /**
     * Тут слушатель на новые платежи. При событии
     * извлекает новую транзакцию и обрабатывает ее
     * */
    private void addPaymentsMessagesEvents() {
        Out._l("sm_sms :: MTouchePurchaseHelper :: addPaymentsMessagesEvents ");
        if (mIsDead) return;
        // Registered under this event name; stopAndDestruct removes it by the same name.
        MToucheTransactor.mDispatcher.addEvent("PAYMENT_ADDED",
            new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (mIsDead) return;
                    getNewTransaction();
                }
            }
        );
    }

    private void getNewTransaction() {
        Out._l("sm_sms :: MTouchePurchaseHelper :: getNewTransaction ");
        if (mIsDead) return;
        // Any pending status check is cancelled first, even when no unhandled transaction is found
        // afterwards.
        stopTimer();
        MToucheTransactor.Transaction tmpTransaction
                                    = MToucheTransactor.getNewTransactionObject();
        if (tmpTransaction == null || tmpTransaction.mProcessed) {
            return;
        }

        // Marked before it is handled, so a repeated PAYMENT_ADDED event or a later init does not
        // grant or report the same transaction twice.
        MToucheTransactor.setTransactionAsProcessed(tmpTransaction.mUniqueId);

        Out._l("sm_sms :: MTouchePurchaseHelper :: getNewTransaction :: Transaction is "
                + tmpTransaction.toString());

        // Status 1 leads to the VIP request. Any other status shows a failure for the transaction
        // date and drops the saved SMS, so no further checks run for it.
        if (tmpTransaction.mStatus == 1) {
            requestVipSeconds(tmpTransaction.getDMY(), tmpTransaction.mHours);
        } else {
            MToucheNotificator.showFail(tmpTransaction.getDMY());
            MToucheSmsProcessor.removeSmsObject();
        }
    }

    private void requestVipSeconds(final String date, final int hours) {
        Out._l("sm_sms :: MTouchePurchaseHelper :: requestVipSeconds ");
        if (mIsDead) return;
        // The VIP request is sent only after the silent connection check calls back, and it is
        // passed no error listener.
        NetworkManager.getInstance().checkConnectionSilent(new IListener() {
            @Override
            public void onCall(Object... args) {
                if (mIsDead) return;
                Out._l("sm_sms :: MTouchePurchaseHelper :: runTimer ");

                AmfInterface.getInstance().requestToServer("proj.utils.getVIP",
                        new IListener() {
                            @Override
                            public void onCall(Object... args) {
                                if (mIsDead) return;
                                JSONObject tmpObj = JSONObject.fromObject(args[0].toString());
                                // optLong gives 0 when vipExpire is missing, so only a positive
                                // value updates the VIP seconds and shows the success
                                // notification.
                                long tmpSeconds = tmpObj.optLong("vipExpire");
                                if (tmpSeconds > 0) {
                                    AnalyticsModule.sendYMStats("успешная_покупка_VIP");
                                    GeneralInfo.getInstance().setVIPseconds(tmpSeconds, false);
                                    MToucheNotificator.showOK(date, hours);
                                }
                                // The saved SMS is removed whatever the response held, which ends
                                // polling for this purchase.
                                MToucheSmsProcessor.removeSmsObject();
                            }
                        },
                        null, false);
            }
        });
    }


    /**
     * Запускает таймер проверки платежа с задержкой по умлчанию
     * */
    public void runTimer() {
        if (mIsDead) return;
        // Called after a purchase starts and after a PROCESSING answer, always with the full
        // delay.
        runTimer(TIMER_DELAY);
    }

    /**
     * Запускает таймер проверки платежа
     * */
    public void runTimer(long delaySec) {
        if (mIsDead) return;
        // Cancelling first keeps at most one status check queued, since the same Runnable is
        // posted each time.
        stopTimer();
        // Converts seconds to milliseconds: the default 1200 becomes 1,200,000 ms.
        mHandler.postDelayed(mPaymentRequestTask, delaySec * 1000);
    }

    /**
     * Задача на проверку статуса транзакции нашим сервером
     * */
    private Runnable mPaymentRequestTask = new Runnable() {
        @Override
        public void run() {
            if (mIsDead) return;
            NetworkManager.getInstance().checkConnectionSilent(new IListener() {
                @Override
                public void onCall(Object... args) {
                    if (mIsDead) return;
                    Out._l("sm_sms :: MTouchePurchaseHelper :: runTimer ");
                    requestOurServerForPaymentStatus();
                }
            });
        }
    };

    /**
     * Осуществляет запрос на сервер о статусе платежа
     * по уникальному ид сохраненной смс
     * */
    private void requestOurServerForPaymentStatus() {
        Out._l("sm_sms :: MTouchePurchaseHelper :: requestOurServerForPaymentStatus ");
        if (mIsDead) return;
        // The saved record supplies the id. If the record is gone (for example, after a handled
        // transaction removed it), nothing is sent and no new check is scheduled.
        final MToucheSmsProcessor.Sms tmpSms = MToucheSmsProcessor.getSms();
        if (tmpSms == null) return;
        AmfInterface.getInstance().requestToServer(
            "proj.sm.checkMTP",
            new IListener() {
                @Override
                public void onCall(Object... args) {
                    if (mIsDead) return;
                    Out._l("sm_sms :: MTouchePurchaseHelper :: onCall CHECK_MTP");
                    try {
                        // If parsing or any branch throws, the exception is caught below and
                        // reported through sendWarning, and no further check is scheduled.
                        int tmpResult = Integer.parseInt(args[0].toString());
                        switch (tmpResult) {
                            case CheckMTPAnswers.FAIL:
                                MToucheNotificator.showFail(Utils.getDateByTs(tmpSms.mUniqueId));
                                MToucheSmsProcessor.removeSmsObject();
                                break;
                            case CheckMTPAnswers.SUCCESS:
                                // The hours come from mProductMap keyed by the saved product id;
                                // for example, product 23 gives 72.
                                requestVipSeconds(Utils.getDateByTs(tmpSms.mUniqueId),
                                        MTouchePurchases.mProductMap.get(tmpSms.mProductId).intValue());
                                break;
                            case CheckMTPAnswers.UNKNOWN:
                                // Resends while the attempt is below MAX_ATTEMPTS: attempt 1
                                // retries as 2, attempt 2 as 3, and at 3 the record is dropped and
                                // a failure is shown. startPurchase skips the wait dialog for any
                                // attempt above 1.
                                int tmpLastSmsAttemptNum = tmpSms.mAttempt;
                                if (tmpLastSmsAttemptNum < MToucheSmsProcessor.MAX_ATTEMPTS) {
                                    startPurchase(tmpSms.mProductId, ++tmpLastSmsAttemptNum);
                                } else {
                                    MToucheSmsProcessor.removeSmsObject();
                                    String tmpDate =
                                            Utils.getDateByTs(tmpSms.mUniqueId);
                                    MToucheNotificator.showFail(tmpDate);
                                }
                                break;
                            case CheckMTPAnswers.PROCESSING:
                                Out._l("sm_sms :: MTouchePurchaseHelper :: loadOfflineMessages on OK");
                                // The payment is still pending, so the check runs again after the
                                // full delay.
                                runTimer();
                                MessageManager.getInstance().loadOfflineMessages();
                                break;
                        }
                    } catch (Exception e) {
                        GeneralInfo.getInstance().sendWarning(e, true);
                    }
                }
            },
            new IErrorListener() {
                @Override
                public void onError(Object... args) {
                    if (mIsDead) return;
                    if (ArgsUtil.checkFirstElement(args)) {
                        Out._l("sm_sms :: MTouchePurchaseHelper :: error server msg = "
                                + args[0].toString());
                    } else {
                        Out._l("sm_sms :: MTouchePurchaseHelper :: error ");
                    }
                    /* запускаем проверку повторно через задержку таймера */
                    runTimer(TIMER_DELAY);
                }
            },
            UserInfoManager.getInstance().getUserInfo().mUserID,
            tmpSms.mUniqueId
        );
    }

    private void stopTimer() {
        Out._l("sm_sms :: MTouchePurchaseHelper :: stopTimer ");
        // Guarded because stopAndDestruct sets mHandler to null.
        if (mHandler != null) {
            mHandler.removeCallbacks(mPaymentRequestTask);
        }
    }

    @Override
    public void startPurchase(Object... obj) {
        if (mIsDead) return;
        Out._l("sm_sms :: ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
                true);
        // obj[0] is the product id, and the optional obj[1] is the attempt number, which defaults
        // to 1.
        mProductID = (int)obj[0];
        int tmpAttempt = 1;
        if (obj.length > 1) {
            tmpAttempt = (int)obj[1];
        }
        // Epoch seconds at purchase start serve as the SMS unique id, the key for the status
        // request and the timestamp that checkSms measures age from.
        final long tmpUniqueId = System.currentTimeMillis() / 1000;
        Out._l("sm_sms :: MTouchePurchaseHelper :: startPurchase ts = " + tmpUniqueId);
        Out._l("sm_sms :: MTouchePurchaseHelper :: startPurchase tmpAttempt = " + tmpAttempt);
        // Only the first attempt opens the wait dialog, so automatic resends do not reopen it.
        if (tmpAttempt == 1) {
            MToucheNotificator.showWaitForPaymentResultDialog();
        }
        // The SMS is sent only if the record was stored, so every sent SMS has a saved record to
        // poll for.
        if (MToucheSmsProcessor.saveSms(tmpUniqueId, mProductID, tmpAttempt)) {
            // The SMS is sent 100 ms later through the handler rather than inline.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MToucheSmsProcessor.sendPurchaseSms(tmpUniqueId, mProductID);
                    mHandler.removeCallbacks(this);
                }
            }, 100);
            // Starts the status check with the full delay.
            runTimer();
            BuyPremiumManager.hidePayments();
        } else {
            MToucheNotificator.hideWaitForPaymentResultDialog();
            //если error
            final int tmpAttemptOnError = tmpAttempt;
            UI.showSystemAlert(
                    Utils.getDateByTs(tmpUniqueId),
                    UI.getLangString(R.string.buy_error),
                    UI.getLangString(R.string.try_again),
                    UI.getLangString(R.string.close),
                    new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            if (mIsDead) return;
                            startPurchase(mProductID, tmpAttemptOnError);
                        }
                    },
                    new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            if (mIsDead) return;
                            BuyPremiumManager.hidePayments();
                        }
                    }
            );
        }
    }

    @Override
    public void onPurchaseResult(Object... object) {
        // не нужен
    }

    @Override
    public void setErrorListener(IErrorListener onErr) {
        // не нужен
    }

    @Override
    public void showError() {
        // не нужен
    }

    @Override
    public void stopAndDestruct() {
        Out._l("sm_sms :: MTouchePurchaseHelper :: stopAndDestruct ");
        if (mIsDead) return;
        // Set before the teardown so that callbacks still in flight return early.
        mIsDead = true;
        stopTimer();
        mPaymentRequestTask = null;
        // Removed by name so that further payment events no longer reach this instance.
        MToucheTransactor.mDispatcher.removeEvent("PAYMENT_ADDED");
        if (mHandler != null) {
            // Clears every queued message, including a pending delayed SMS send, not only the
            // status check.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // The next getInstance call builds a fresh helper and reruns init.
        mInstance = null;
    }
}
