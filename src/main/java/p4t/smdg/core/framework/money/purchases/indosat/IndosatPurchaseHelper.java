/*
 * Runs an SMS purchase as a singleton: startPurchase stores a pending record through
 * IndosatSmsProcessor, sends the purchase SMS shortly after, and starts a timer that polls the
 * server with the record's timestamp. Poll answers either reschedule the timer, resend the SMS up
 * to MAX_ATTEMPTS, report failure, or fetch the new VIP expiry, and each final outcome clears the
 * stored record. Transactions dispatched by IndosatTransactor through "PAYMENT_ADDED" take the
 * same success or fail path and stop the timer. The stored record survives restarts, so
 * construction resumes polling for it. Every step and callback checks mIsDead, which
 * stopAndDestruct sets so pending work stops.
 */
package p4t.smdg.core.framework.money.purchases.indosat;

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

public class IndosatPurchaseHelper extends AbstractPurchaseHelper implements ISingleton {
	/**
	 * Created in init and set to null in stopAndDestruct; it runs both the delayed SMS send and
	 * the polling task.
	 */
	private	  Handler 	 mHandler = null;
	protected int 		 mProductID;

	private static IndosatPurchaseHelper mInstance = null;
	// delay in seconds
	private static final long TIMER_DELAY = ((!StartupVars.TEST_BUILD && !StartupVars.WRITE_LOG) ? 60 * 20 : 60);

	/**
	 * Creating the instance runs init, so the first call also registers the listener and resumes
	 * any pending poll.
	 */
	public static IndosatPurchaseHelper getInstance(){
		if(mInstance == null){
			mInstance = new IndosatPurchaseHelper();
		}
		return mInstance;
	}

	private IndosatPurchaseHelper(){
		init();
	}

	/**
	 * Order matters: the handler must exist before getNewTransaction and checkSms post or cancel
	 * tasks on it.
	 */
	private void init(){
		if( !mIsDead ){
			Out._l("sm_sms :: IndosatPurchaseHelper :: init ");
			mHandler = new Handler();
			initMsgEvents();
			getNewTransaction();
			checkSms();
		}
	}

	private void initMsgEvents(){
		if( !mIsDead ){
			addPaymentsMessagesEvents();
			IndosatNotificator.cancelNotify();
		}
	}

	private void checkSms(){
		if( !mIsDead ){
			// The stored timestamp is in seconds, so the poll is timed from when the SMS was
			// saved, not from app start.
			IndosatSmsProcessor.Sms tmpSms = IndosatSmsProcessor.getSms();
			if(tmpSms != null){
				long tmpCurTs = System.currentTimeMillis() / 1000;
				long tmpSmsTs = tmpSms.mUniqueId;
				long tmpDelta = tmpCurTs - tmpSmsTs;

				// With TIMER_DELAY 1200, a record saved 300 s ago gives delta 300 and a poll in
				// 900 s, while one older than 1200 s polls at once.
				if(tmpDelta > TIMER_DELAY){
					runTimer(0);
				}
				else{
					// A negative delta, from a clock set back, polls immediately instead of
					// waiting longer than TIMER_DELAY.
					runTimer((tmpDelta > 0) ? (TIMER_DELAY - tmpDelta) : 0);
				}
			}
		}
	}

	private void addPaymentsMessagesEvents(){
		Out._l("sm_sms :: IndosatPurchaseHelper :: addPaymentsMessagesEvents ");
		if( !mIsDead ){
			IndosatTransactor.mDispatcher.addEvent("PAYMENT_ADDED", new IEventsListener() {
				@Override
				public void invoke(Object... args) {
					if( !mIsDead ){
						getNewTransaction();
					}
				}
			});
		}
	}

	private void getNewTransaction(){
		Out._l("sm_sms :: IndosatPurchaseHelper :: getNewTransaction ");
		if( !mIsDead ){
			// A dispatched transaction replaces polling; the timer is only restarted through later
			// purchase calls.
			stopTimer();
			IndosatTransactor.Transaction tmpTransaction = IndosatTransactor.getNewTransactionObject();
			if(tmpTransaction != null && !tmpTransaction.mProcessed){
				// Marking the transaction processed before acting keeps a repeated "PAYMENT_ADDED"
				// from handling it twice.
				IndosatTransactor.setTransactionAsProcessed(tmpTransaction.mUniqueId);
				Out._l("sm_sms :: IndosatPurchaseHelper :: getNewTransaction :: Transaction is " + tmpTransaction.toString());

				// Status 1 is taken as success; every other status reports failure and drops the
				// pending SMS record.
				if(tmpTransaction.mStatus == 1){
					requestVipSeconds(tmpTransaction.getDMY(), tmpTransaction.mHours);
				}
				else{
					IndosatNotificator.showFail(tmpTransaction.getDMY());
					IndosatSmsProcessor.removeSmsObject();
				}
			}
		}
	}

	private void requestVipSeconds(final String date, final int hours){
		Out._l("sm_sms :: IndosatPurchaseHelper :: requestVipSeconds ");
		if( !mIsDead ){
			NetworkManager.getInstance().checkConnectionSilent(new IListener() {
				@Override
				public void onCall(Object... net_args) {
					if( !mIsDead ){
						Out._l("sm_sms :: IndosatPurchaseHelper :: runTimer ");
						AmfInterface.getInstance().requestToServer("proj.utils.getVIP", new IListener() {
								@Override
								public void onCall(Object... args) {
									if( !mIsDead ){
										// The reply's first argument is parsed as JSON; a missing
										// vipExpire reads as 0, so no VIP update or OK dialog is
										// shown.
										JSONObject tmpJson = JSONObject.fromObject(args[0].toString());
										long tmpSeconds = tmpJson.optLong("vipExpire");
										if(tmpSeconds > 0){
											AnalyticsModule.sendYMStats("успешная_покупка_VIP");
											GeneralInfo.getInstance().setVIPseconds(tmpSeconds, false);
											IndosatNotificator.showOK(date, hours);
										}
										// The record is removed whether or not seconds came back,
										// which ends polling for this purchase.
										IndosatSmsProcessor.removeSmsObject();
									}
								}
							}, null, false);
					}
				}
			});
		}
	}

	public void runTimer(){
		if( !mIsDead ){
			runTimer(TIMER_DELAY);
		}
	}

	/**
	 * Stopping first keeps at most one polling task queued; the delay is in seconds and converted
	 * to milliseconds.
	 */
	public void runTimer(long delaySec){
		if( !mIsDead ){
			stopTimer();
			mHandler.postDelayed(mPaymentRequestTask, delaySec * 1000);
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this task exists when init
	 * posts it.
	 */
	private Runnable mPaymentRequestTask = new Runnable() {
		@Override
		public void run() {
			if( !mIsDead ){
				NetworkManager.getInstance().checkConnectionSilent(new IListener() {
					@Override
					public void onCall(Object... net_args) {
						if( !mIsDead ){
							Out._l("sm_sms :: IndosatPurchaseHelper :: runTimer ");
							requestOurServerForPaymentStatus();
						}
					}
				});
			}
		}
	};

	private void requestOurServerForPaymentStatus(){
		Out._l("sm_sms :: IndosatPurchaseHelper :: requestOurServerForPaymentStatus ");
		if( !mIsDead ){
			// Without a stored record nothing is sent and nothing is rescheduled, so polling ends.
			final IndosatSmsProcessor.Sms tmpSms = IndosatSmsProcessor.getSms();
			if(tmpSms != null){
				AmfInterface.getInstance().requestToServer("proj.sm.checkMTP", new IListener() {
					@Override
					public void onCall(Object... args) {
						if( !mIsDead ){
							Out._l("sm_sms :: IndosatPurchaseHelper :: onCall CHECK_MTP");
							try{
								int tmpResult = Integer.parseInt(args[0].toString());

								switch (tmpResult){
									case CheckMTPAnswers.PROCESSING:
										Out._l("sm_sms :: IndosatPurchaseHelper :: loadOfflineMessages on OK");
										// The payment is still in progress, so another poll is
										// scheduled after the full delay.
										runTimer();
										MessageManager.getInstance().loadOfflineMessages();
										break;

									case CheckMTPAnswers.FAIL:
										IndosatNotificator.showFail(Utils.getDateByTs(tmpSms.mUniqueId));
										IndosatSmsProcessor.removeSmsObject();
										break;

									case CheckMTPAnswers.SUCCESS:
										requestVipSeconds(Utils.getDateByTs(tmpSms.mUniqueId),
												IndosatPurchases.mProductMap.get(tmpSms.mProductId));
										break;

									case CheckMTPAnswers.UNKNOWN:
										// With MAX_ATTEMPTS 3, attempts 1 and 2 resend as attempts
										// 2 and 3, and attempt 3 ends in failure.
										int tmpLastSmsAttemptNum = tmpSms.mAttempt;
										if ( tmpLastSmsAttemptNum < IndosatSmsProcessor.MAX_ATTEMPTS ){
											// startPurchase saves a fresh record with a new
											// timestamp, which replaces this one.
											startPurchase(tmpSms.mProductId, ++tmpLastSmsAttemptNum);
										}
										else{
											IndosatSmsProcessor.removeSmsObject();
											String tmpDate = Utils.getDateByTs(tmpSms.mUniqueId);
											IndosatNotificator.showFail(tmpDate);
										}
										break;
								}
							}
							catch (Exception e){
								// A reply that is not an integer is reported and no new poll is
								// scheduled.
								GeneralInfo.getInstance().sendWarning(e, true);
							}
						}
					}
				}, new IErrorListener() {
					@Override
					public void onError(Object... args) {
						if( !mIsDead ){
							if(ArgsUtil.checkFirstElement(args)){
								Out._l("sm_sms :: IndosatPurchaseHelper :: error server msg = " +
										args[0].toString());
							}
							else {
								Out._l("sm_sms :: IndosatPurchaseHelper :: error ");
							}
							// Server or network errors keep the purchase pending and retry after
							// the full delay.
							runTimer(TIMER_DELAY);
						}
					}
				}, UserInfoManager.getInstance().getUserInfo().mUserID, tmpSms.mUniqueId);
			}
		}
	}

	private void stopTimer(){
		Out._l("sm_sms :: IndosatPurchaseHelper :: stopTimer ");
		// The handler is null after stopAndDestruct.
		if(mHandler != null) {
			mHandler.removeCallbacks(mPaymentRequestTask);
		}
	}

	@Override
	public void startPurchase(Object... objects) {
		if( !mIsDead ){
			Out._l("sm_sms :: ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~", true);
			// objects[0] must be an Integer product id; an optional objects[1] gives the attempt
			// number, otherwise it is 1.
			mProductID = (Integer) objects[0];

			int tmpAttempt = 1;
			if(objects.length > 1){
				tmpAttempt = (Integer)objects[1];
			}

			// This seconds timestamp identifies the record, goes into the SMS text and is sent
			// with each poll.
			long tmpUniqueId = System.currentTimeMillis() / 1000;
			Out._l("sm_sms :: IndosatPurchaseHelper :: startPurchase ts = " +
					tmpUniqueId);
			Out._l("sm_sms :: IndosatPurchaseHelper :: startPurchase tmpAttempt = " +
					tmpAttempt);

			// Only the first attempt opens the wait dialog, so automatic resends leave the open
			// one in place.
			if(tmpAttempt == 1){
				IndosatNotificator.showWaitForPaymentResultDialog();
			}

			// The SMS is sent only after the record is committed, so a poll always has a record to
			// match.
			if(IndosatSmsProcessor.saveSms(tmpUniqueId, mProductID, tmpAttempt)){
				final long tmpUniqueIdFinal = tmpUniqueId;
				final Runnable tmpSmsSend = new Runnable() {
					@Override
					public void run() {
						IndosatSmsProcessor.sendPurchaseSms(tmpUniqueIdFinal, mProductID);
						mHandler.removeCallbacks(this);
					}
				};
				// The send runs 100 ms later on the handler, after payments are hidden in this
				// call.
				mHandler.postDelayed(tmpSmsSend, 100);
				runTimer();
				BuyPremiumManager.hidePayments();
			}
			else{
				// On a failed save the user may retry with the same attempt number or close the
				// payment screen.
				final int tmpAttemptOnError = tmpAttempt;
				final long tmpTS = tmpUniqueId;
				IndosatNotificator.hideWaitForPaymentResultDialog();
				UI.showSystemAlert(Utils.getDateByTs(tmpTS), UI.getLangString(R.string.buy_error),
						UI.getLangString(R.string.try_again), UI.getLangString(R.string.close), new IListener() {
							@Override
							public void onCall(Object... args) {
								if( !mIsDead ){
									startPurchase(mProductID, tmpAttemptOnError);
								}
							}
						}, new IListener() {
							@Override
							public void onCall(Object... args) {
								if( !mIsDead ){
									BuyPremiumManager.hidePayments();
								}
							}
						});
			}
		}
	}

	@Override
	public void onPurchaseResult(Object... object) {}

	@Override
	public void showError() {}

	@Override
	public void setErrorListener(IErrorListener onErr) {}

	@Override
	public void stopAndDestruct() {
		Out._l("sm_sms :: IndosatPurchaseHelper :: stopAndDestruct ");
		if( !mIsDead ){
			// Setting the flag first makes callbacks still in flight return without acting.
			mIsDead=true;
			stopTimer();
			mPaymentRequestTask=null;
			IndosatTransactor.mDispatcher.removeEvent("PAYMENT_ADDED");
			if(mHandler !=null){
				// Passing null removes every queued runnable, including a pending SMS send.
				mHandler.removeCallbacksAndMessages(null);
				mHandler=null;
			}
			// The next getInstance builds a new helper with fresh state.
			mInstance = null;
		}
	}

	/**
	 * Integer codes read from the first argument of the "proj.sm.checkMTP" reply.
	 */
	static class CheckMTPAnswers{
		public static final int UNKNOWN = 0;
		public static final int PROCESSING = 1;
		public static final int SUCCESS = 2;
		public static final int FAIL = 3;
	}
}
