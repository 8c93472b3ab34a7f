/*
 * Listens for lists of payment messages, turns each "<status>_<uniqueId>" string into a
 * Transaction, and keeps a short list of them serialized in SharedPreferences. init registers the
 * listener that feeds processMsgs. The message with the highest unique id goes through
 * addNewTransaction, which saves, fires PAYMENT_ADDED and may show a notification. Older messages
 * from the same batch are merged quietly through addNewTransactions. Every read and write reloads
 * or rewrites the whole stored list through getTransactions and saveTransactions, and
 * stopAndDestruct unregisters the listener and stops the dispatcher.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.droid.utils.SerializeHelper;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.money.purchases.Utils;

public class MToucheTransactor {

    /**
     * A message must split on "_" into exactly this many tokens, the status and the unique id, or
     * it is ignored.
     */
    private static final int TOKENS_NUM  = 2;

    /**
     * Preference key under which the serialized transaction list is stored, inside the preferences
     * file named by MT_PAYMENTS_STORAGE.
     */
    public static final String MT_PAYMENTS = "MT_PAYMENTS";
    public static final String MT_PAYMENTS_STORAGE = "MT_PAYMENTS_STORAGE";

    /**
     * Event name fired on mDispatcher after a single new transaction has been saved; batch merges
     * do not fire it.
     */
    public static final String PAYMENT_ADDED = "PAYMENT_ADDED";

    /**
     * Shared static dispatcher that outside code subscribes to for PAYMENT_ADDED; stopAndDestruct
     * stops it.
     */
    public static final EventDispatcher mDispatcher = new EventDispatcher();

    /**
     * Must run before the message manager raises its payment event, or processMsgs is never
     * triggered; stopAndDestruct removes the same listener.
     */
    public static void init() {
        Out._l("sm_sms :: MToucheTransactor :: addEvent !");
        MessageManager.getInstance().addEvent("MSGMGR_PAYMENT_MESSAGES_LOADED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {

                Out._l("sm_sms :: MToucheTransactor :: invoked!");

                // The first event argument is cast to a string list here, outside processMsgs' try
                // block, so a wrong type throws in the listener.
                List<String> tmpMsg = (ArrayList<String>) obj[0];

                processMsgs(tmpMsg);

            }
        });
    }

    // each message has the form <status>_<uniqueId>
    public static void processMsgs(List<String> msgs) {

        // A null list or an unparsable number aborts the whole batch into the warning below; all
        // parsing happens before any save, so nothing is stored in that case.
        try {

            // An empty list does nothing.
            if(msgs.size() != 0) {

                Transaction tmpNewTransaction = null;

                if(msgs.size() == 1) {

                    Out._l("sm_sms :: MToucheTransactor :: processMsgs 1");

                    StringTokenizer tmpTokens = new StringTokenizer(msgs.get(0), "_");

                    // StringTokenizer skips empty tokens, so "1__1500" still gives two tokens:
                    // status 1 and id 1500.
                    if(tmpTokens.countTokens() == TOKENS_NUM) {

                        int tmpStatus = Integer.parseInt(tmpTokens.nextToken());
                        long tmpMsgUniqueId = Long.parseLong(tmpTokens.nextToken());

                        // Product 23 and hours 72 are fixed for every parsed transaction, and
                        // processed always starts false.
                        tmpNewTransaction = new Transaction(23, 72, tmpStatus, tmpMsgUniqueId, false);
                        Out._l("sm_sms :: MToucheTransactor :: processMsgs 1 :: transaction is " + tmpNewTransaction.toString());

                    }

                } else {

                    // Keyed by unique id, so entries sort ascending and a repeated id keeps only
                    // the last message carrying it.
                    TreeMap<Long, Transaction> tmpMap = new TreeMap<Long, Transaction>();

                    for(String msg : msgs ) {

                        StringTokenizer tmpTokens = new StringTokenizer(msg, "_");

                        if(tmpTokens.countTokens() == TOKENS_NUM) {

                            int tmpStatus = Integer.parseInt(tmpTokens.nextToken());
                            long tmpMsgUniqueId = Long.parseLong(tmpTokens.nextToken());

                            tmpMap.put(tmpMsgUniqueId, new Transaction(23, 72, tmpStatus, tmpMsgUniqueId, false));

                        }

                    }

                    if(tmpMap.size()>0) {

                        // The highest id becomes the new transaction: ids 100, 300, 200 make 300
                        // new, while 100 and 200 are merged without an event.
                        tmpNewTransaction = tmpMap.remove(tmpMap.lastKey());

                        // The older entries are stored first, so the newest one, added afterwards,
                        // ends up at index 0.
                        addNewTransactions(tmpMap);

                        tmpMap.clear();

                    }

                }

                if(tmpNewTransaction != null) {

                    // A transaction whose id is already stored is skipped, so a replayed message
                    // does not fire the event or notify again.
                    if(!checkTransactionByUniqueId(tmpNewTransaction.mUniqueId)) {

                        addNewTransaction(tmpNewTransaction);

                    }

                }

            }

        } catch (Exception e) {

            GeneralInfo.getInstance().sendWarning(e, true);

        }

    }

    private static void removePaymentsMessagesEvents() {

        MessageManager.getInstance().removeEvent("MSGMGR_PAYMENT_MESSAGES_LOADED");

    }

    /**
     * Prepends the transaction, trims, saves, then fires PAYMENT_ADDED; a notification is shown
     * only while the app is paused, and any status other than OK takes the failure path.
     */
    protected static void addNewTransaction(Transaction transaction) {

        Out._l("sm_sms :: MToucheTransactor :: addNewTransaction");

        List<Transaction> tmpTransactions = getTransactions();

        tmpTransactions.add(0, transaction);

        // With ten stored, adding makes eleven, and removing index 9 brings the list back to ten.
        if(tmpTransactions.size()>10) {
            tmpTransactions.remove(9);
        }

        saveTransactions(tmpTransactions);

        // Fired after the save, so listeners that call getTransactions already see the new entry.
        mDispatcher.dispatchEvent(PAYMENT_ADDED);

        if(AppStateManager.getAppIsPaused()) {
            if(transaction.mStatus == Transaction.Status.OK) {

                MToucheNotificator.notifyOk(transaction.getDMY(), transaction.mHours);

            } else {

                MToucheNotificator.notifyFail(transaction.getDMY());

            }

        }



    }

    /**
     * Walks the map in ascending id order and prepends each entry, so higher ids end nearer the
     * front; ids already in the stored list are skipped, one save covers the batch, and no event
     * is fired.
     */
    protected static void addNewTransactions(TreeMap<Long, Transaction> transactions) {

        Out._l("sm_sms :: MToucheTransactor :: addNewTransaction");

        List<Transaction> tmpTransactions = getTransactions();

        for(Map.Entry<Long, Transaction> entry : transactions.entrySet()) {

            if(!checkTransactionByUniqueId(tmpTransactions, entry.getKey())) {
                tmpTransactions.add(0, entry.getValue());
            }

            // Trimming is checked after every insert, so the list never grows beyond ten during
            // the loop.
            if(tmpTransactions.size()>10) {
                tmpTransactions.remove(9);
            }

        }

        saveTransactions(tmpTransactions);

    }

    /**
     * Marks the first stored transaction whose id matches and rewrites the whole list; returns
     * false and writes nothing when no id matches.
     */
    protected static boolean setTransactionAsProcessed(long ts) {

        Out._l("sm_sms :: MToucheTransactor :: setTransactionAsProcessed");

        List<Transaction> tmpTransactions = getTransactions();

        for(Transaction tmpTransaction : tmpTransactions) {

            if(tmpTransaction.mUniqueId == ts) {

                tmpTransaction.mProcessed = true;

                saveTransactions(tmpTransactions);

                return true;

            }

        }

        return false;
    }

    /**
     * Returns the head of the stored list, the most recently prepended transaction, or null when
     * nothing is stored.
     */
    public static Transaction getNewTransactionObject() {

        List<Transaction> tmpList = getTransactions();
        Transaction transaction = null;

        if(tmpList.size()>0) {
            transaction = tmpList.get(0);
        } else {
            Out._l("sm_sms :: MToucheTransactor :: getNewTransactionObject :: empty transactions list");
        }

        return transaction;
    }

    /**
     * Reloads the list from storage on every call; the overload below checks an in-memory list
     * instead, which the batch merge needs before it saves.
     */
    private static boolean checkTransactionByUniqueId(long ts) {

        List<Transaction> tmpList = getTransactions();

        for(Transaction tmpTransaction : tmpList) {
            if(tmpTransaction.mUniqueId == ts) {
                return true;
            }
        }

        return false;
    }

    private static boolean checkTransactionByUniqueId(List<Transaction> list, long ts) {

        for(Transaction tmpTransaction : list) {
            if(tmpTransaction.mUniqueId == ts) {
                return true;
            }
        }

        return false;
    }

    /**
     * Serializes the whole list under MT_PAYMENTS; if serialization throws, commit still runs with
     * nothing put, so the earlier stored value stays.
     */
    public static void saveTransactions(List<Transaction> transactions) {

        SharedPreferences tmpPrefs = GeneralInfo.getInstance().getAppContext().
                getSharedPreferences(MT_PAYMENTS_STORAGE, Context.MODE_PRIVATE);

        SharedPreferences.Editor tmpEditor = tmpPrefs.edit();

        try {
            tmpEditor.putString(MT_PAYMENTS, SerializeHelper.toString(transactions));
        } catch(Exception e) {

            GeneralInfo.getInstance().sendWarning(e, true);
        }
        tmpEditor.commit();
    }

    /**
     * Builds a new list from storage on each call; a missing key or a deserialization failure
     * yields an empty list that callers can add to.
     */
    protected static List<Transaction> getTransactions() {

        SharedPreferences tmpPrefs = GeneralInfo.getInstance().getAppContext().getSharedPreferences(MT_PAYMENTS_STORAGE, Context.MODE_PRIVATE);

        List<Transaction> tmpStringList;

        try {
            if(tmpPrefs.contains(MT_PAYMENTS)) {
                tmpStringList = (ArrayList<Transaction>) SerializeHelper.fromString(tmpPrefs.getString(MT_PAYMENTS, ""));
            } else {
                tmpStringList = new ArrayList<Transaction>();
            }

        } catch(Exception e) {
            GeneralInfo.getInstance().sendWarning(e, true);
            tmpStringList = new ArrayList<Transaction>();
        }

        return tmpStringList;
    }
    /**
     * Unregisters the payment message listener before stopping the shared dispatcher.
     */
    public static void stopAndDestruct() {

        removePaymentsMessagesEvents();

        if(mDispatcher!=null) {
            mDispatcher.stopAndDestruct();
        }

    }

    /**
     * The unique id also serves as the timestamp from which getDMY builds the transaction's date.
     */
    public static class Transaction {

        public int mProduct;
        public int mHours;
        public long mUniqueId;

        public int mStatus;
        public boolean mProcessed;

        public Transaction(int product, int hours, int status, long uniqueId, boolean processed) {

            mProduct = product;
            mHours = hours;

            mUniqueId = uniqueId;
            mStatus = status;
            mProcessed = processed;

        }

        public String getDMY() {
            return Utils.getDateByTs(mUniqueId);
        }

        @Override
        public String toString() {
            return "Product: " + mProduct + "; " +
                    "Hours: " + mHours + "; " +
                    "UniqueId: " + mUniqueId + "; " +
                    "Status: " + mStatus + "; " +
                    "Processed: " + mProcessed + "; " +
                    "DMY: " + getDMY();
        }

        /**
         * Only OK is ever compared against, so any status other than 1 is handled as a failure.
         */
        public static class Status {
            public static final int OK = 1;
            public static final int FAIL = 0;
        }
    }

}
