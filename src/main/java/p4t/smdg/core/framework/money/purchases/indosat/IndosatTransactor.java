/*
 * Keeps a short history of payment results in SharedPreferences and reacts to payment messages
 * delivered by MessageManager. After init subscribes to the messages-loaded event, processMsgs
 * parses each "status_uniqueId" string into a Transaction. It stores the older results silently
 * and passes the newest one to addNewTransaction, which saves it, fires PAYMENT_ADDED on
 * mDispatcher and posts a system notification if the app is paused. The stored list is the only
 * shared state: every read deserializes a fresh copy through getTransactions, and every change
 * must be written back with saveTransactions. Entries are kept newest first and capped at ten.
 */
package p4t.smdg.core.framework.money.purchases.indosat;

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

public class IndosatTransactor {
    public static final String PAYMENT_ADDED = "PAYMENT_ADDED";

    /**
     * Shared dispatcher on which PAYMENT_ADDED is fired each time addNewTransaction stores a
     * result; stopAndDestruct shuts it down.
     */
    public static final EventDispatcher mDispatcher = new EventDispatcher();
    /**
     * IS_PAYMENTS is the preferences key holding the serialized list, and IS_PAYMENTS_STORAGE
     * names the preferences file it lives in.
     */
    public static final String IS_PAYMENTS = "IS_PAYMENTS";
    public static final String IS_PAYMENTS_STORAGE = "IS_PAYMENTS_STORAGE";

    /**
     * A payment message must split on underscores into exactly this many tokens: the status first,
     * then the unique id.
     */
    private static final int TOKENS_NUM = 2;

    //  Структурка для хранения информации по транзакциям
    public static class Transaction {
        public int mProduct;
        public int mHours;
        /**
         * Identifies the payment message for duplicate checks and also serves as the timestamp
         * that getDMY turns into a date.
         */
        public long mUniqueId;
        /**
         * Compared only with Status.OK; any other value is treated as a failure when notifying.
         */
        public int mStatus;
        /**
         * Starts false for parsed messages and is set to true only through
         * setTransactionAsProcessed.
         */
        public boolean mProcessed;

        public Transaction(int aProduct, int aHours, int aStatus, long uniqueId, boolean aProcessed) {
            mProduct = aProduct;
            mHours = aHours;
            mUniqueId = uniqueId;
            mStatus = aStatus;
            mProcessed = aProcessed;
        }

        public String getDMY() {
            return Utils.getDateByTs(mUniqueId);
        }

        public static class Status {
            public static final int OK = 1;
            public static final int FAIL = 0;
        }

        @Override
        public String toString() {
            return "Product: " + mProduct + "; Hours: " + mHours + "; UniqueId: " + mUniqueId + "; Status: " + mStatus + "; Processed: " + mProcessed + "; DMY: " + getDMY();
        }
    }

    //  Метод для инициализации - подписка на события
    public static void init() {
        Out._l("sm_sms :: IndosatTransactor :: addEvent !");
        // Subscribes by event name; removePaymentsMessagesEvents removes the subscription by that
        // same name.
        MessageManager.getInstance().addEvent("MSGMGR_PAYMENT_MESSAGES_LOADED", new IEventsListener() {
            @Override
            public void invoke(Object... param) {
                Out._l("sm_sms :: IndosatTransactor :: invoked!");
                // The event must carry the message list as its first parameter; any other type
                // fails this cast and the exception escapes the callback.
                final List<String> tmpMsgs = (ArrayList<String>) param[0];
                processMsgs(tmpMsgs);
            }
        });
    }

    //  Метод для разбора пришедших сообщений
    public static void processMsgs(List<String> msgs) {
        Transaction tmpNewTransaction = null;
        try {

            // An empty list leaves storage untouched.
            if (!(msgs.size() == 0)) {
                if (msgs.size() == 1) {
                    Out._l("sm_sms :: IndosatTransactor :: processMsgs 1");
                    final String tmpMsg = msgs.get(0);
                    // StringTokenizer skips empty tokens, so "1__500" still yields two tokens,
                    // while "1_500_x" yields three and is ignored.
                    final StringTokenizer tmpTokens = new StringTokenizer(tmpMsg, "_");
                    if (tmpTokens.countTokens() == TOKENS_NUM) {
                        // A non-numeric token throws here and the outer catch reports it, so
                        // nothing from this call is stored.
                        final int tmpStatus = Integer.parseInt(tmpTokens.nextToken());
                        final long tmpMsgUniqueId = Long.parseLong(tmpTokens.nextToken());
                        // Product and hours are the same fixed values for every parsed message,
                        // and each transaction starts unprocessed.
                        tmpNewTransaction = new Transaction(23, 72, tmpStatus, tmpMsgUniqueId, false);
                        Out._l("sm_sms :: IndosatTransactor :: processMsgs 1" + " :: transaction is " + tmpNewTransaction.toString());
                    }
                } else {

                    // Sorted by unique id, so a repeated id keeps only the last message with that
                    // id, and lastKey is the highest id.
                    final TreeMap<Long, Transaction> tmpMap = new TreeMap<Long, Transaction>();

                    for (String msg : msgs) {
                        final StringTokenizer tmpTokens = new StringTokenizer(msg, "_");
                        if (tmpTokens.countTokens() == TOKENS_NUM) {
                            final int tmpStatus = Integer.parseInt(tmpTokens.nextToken());
                            final long tmpMsgUniqueId = Long.parseLong(tmpTokens.nextToken());
                            // Key - уникальный id сообщения
                            tmpMap.put(tmpMsgUniqueId, new Transaction(23, 72, tmpStatus, tmpMsgUniqueId, false));
                        }
                    }
                    if (tmpMap.size() > 0) {
                        // The highest id is pulled out to go through addNewTransaction with its
                        // event and notification, while the rest are stored silently first so the
                        // newest ends up on top. For example, ids 100, 200 and 300 give the stored
                        // order 300, 200, 100.
                        tmpNewTransaction = tmpMap.remove(tmpMap.lastKey());
                        addNewTransactions(tmpMap);
                        tmpMap.clear();
                    }
                }

                // Skips a result whose id is already stored, so reloading the same messages
                // neither duplicates it nor fires PAYMENT_ADDED again.
                if (tmpNewTransaction != null && !checkTransactionByUniqueId(tmpNewTransaction.mUniqueId)) {
                    addNewTransaction(tmpNewTransaction);
                }
            }

        } catch (Exception e) {
            // Reports any parse or storage failure instead of letting it escape the event
            // callback.
            GeneralInfo.getInstance().sendWarning(e, true);
        }
    }
    //  Удаляем связанные с обработчиком сообщений события
    private static void removePaymentsMessagesEvents() {
        MessageManager.getInstance().removeEvent("MSGMGR_PAYMENT_MESSAGES_LOADED");
    }

    //  Добавляем еще одну транзакцию в начало коллекции
    protected static void addNewTransaction(final Transaction aTransaction) {
        Out._l("sm_sms :: IndosatTransactor :: addNewTransaction");

        // getTransactions returns a fresh deserialized copy, so the change persists only through
        // saveTransactions below.
        final List<Transaction> tmpTransactions = getTransactions();

        tmpTransactions.add(0, aTransaction);

        // With eleven entries, removing index 9 brings the list back to ten.
        if (tmpTransactions.size() > 10) {
            tmpTransactions.remove(9);
        }

        saveTransactions(tmpTransactions);

        // Fired after saving, so listeners that read getTransactions see the new entry.
        mDispatcher.dispatchEvent(PAYMENT_ADDED);

        //показ системного уведомления, если приложение уже закрыто
        if (AppStateManager.getAppIsPaused()) {
            // Any status other than OK produces the failure notification.
            if (aTransaction.mStatus == Transaction.Status.OK) {
                IndosatNotificator.notifyOk(aTransaction.getDMY(), aTransaction.mHours);
            } else {
                IndosatNotificator.notifyFail(aTransaction.getDMY());
            }
        }
    }

    /**
     * Stores a batch in ascending id order, inserting each entry at index 0, so higher ids end up
     * nearer the top; no event or notification is sent. The duplicate check scans the working
     * list, so ids already stored or added earlier in the loop are skipped, and the ten-entry cap
     * is applied after each entry.
     */
    protected static void addNewTransactions(TreeMap<Long, Transaction> aTransactions) {
        Out._l("sm_sms :: IndosatTransactor :: addNewTransaction");

        final List<Transaction> tmpTransactions = getTransactions();

        for (Map.Entry<Long, Transaction> entry : aTransactions.entrySet()) {
            if (!checkTransactionByUniqueId(tmpTransactions, entry.getKey())) {
                tmpTransactions.add(0, entry.getValue());
            }
            if (tmpTransactions.size() > 10) {
                tmpTransactions.remove(9);
            }
        }

        saveTransactions(tmpTransactions);
    }

    //  Отмечаем транзакцию как обработанную
    protected static boolean setTransactionAsProcessed(long aTransactionUniqueId) {
        Out._l("sm_sms :: IndosatTransactor :: setTransactionAsProcessed");
        final List<Transaction> tmpTransactions = getTransactions();
        // Only the first entry with a matching id is marked: the whole list is then saved and true
        // returned at once, while false means no stored entry has that id.
        for(Transaction tmpTransaction: tmpTransactions){
            if(tmpTransaction.mUniqueId == aTransactionUniqueId){
                tmpTransaction.mProcessed = true;
                saveTransactions(tmpTransactions);
                return true;
            }
        }
        return false;
    }

    //  Получаем самую верхнюю транзакцию (insctance)
    public static Transaction getNewTransactionObject() {
        final List<Transaction> tmpList = getTransactions();
        Transaction tmpTransaction = null;

        // Entries are inserted at index 0, so the head is the most recently added one; the method
        // returns null when nothing is stored.
        if (tmpList.size() > 0) {
            tmpTransaction = tmpList.get(0);
        } else {
            Out._l("sm_sms :: IndosatTransactor :: getNewTransactionObject :: empty transactions list");
        }

        return tmpTransaction;
    }

    //  Ищем транзакцию по уникальному идентификатору
    private static boolean checkTransactionByUniqueId(long aTransactionUniqueId) {
        // Reads the stored list anew on every call; addNewTransactions uses the overload below to
        // check against its working copy instead.
        final List<Transaction> tmpList = getTransactions();
        for (Transaction tmpTransaction : tmpList) {
            if (tmpTransaction.mUniqueId == aTransactionUniqueId) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkTransactionByUniqueId(final List<Transaction> tmpTransactions, long aTransactionUniqueId) {
        for (Transaction tmpTransaction : tmpTransactions) {
            if (tmpTransaction.mUniqueId == aTransactionUniqueId) {
                return true;
            }
        }
        return false;
    }

    //  Метод для сохранения транзакий в настройках
    public static void saveTransactions(final List<Transaction> aTransactions) {
        // Mode 0 is private mode, and getTransactions reads the same file and key.
        final SharedPreferences tmpAppPrefs = GeneralInfo.getInstance().getAppContext().getSharedPreferences(IS_PAYMENTS_STORAGE, 0);
        final SharedPreferences.Editor tmpEditor = tmpAppPrefs.edit();

        try {
            tmpEditor.putString(IS_PAYMENTS, SerializeHelper.toString(aTransactions));
        } catch (Exception ex) {
            // If serialization fails the editor has no pending change, so the commit below leaves
            // the previously stored list in place.
            GeneralInfo.getInstance().sendWarning(ex, true);
        }

        // commit writes synchronously, and its result is not checked.
        tmpEditor.commit();
    }

    //  Получить коллекцию транзакций из настроек (^^^ методу выше)
    @SuppressWarnings("unchecked")
    protected static List<Transaction> getTransactions() {
        final SharedPreferences tmpAppPrefs = GeneralInfo.getInstance().getAppContext().getSharedPreferences(IS_PAYMENTS_STORAGE, 0);

        List<Transaction> tmpPayments;
        try {

            // A missing key means nothing has been stored yet and yields an empty list.
            if (tmpAppPrefs.contains(IS_PAYMENTS)) {
                String serializedString = tmpAppPrefs.getString(IS_PAYMENTS, "");
                tmpPayments = (ArrayList<Transaction>) SerializeHelper.fromString(serializedString);
            } else {
                tmpPayments = new ArrayList<Transaction>();
            }
        } catch (Exception ex) {
            // A failed read also yields an empty list, and the next save then replaces the stored
            // data with whatever that list holds.
            GeneralInfo.getInstance().sendWarning(ex, true);
            tmpPayments = new ArrayList<Transaction>();
        }

        return tmpPayments;
    }

    //  Очистка обработчика
    public static void stopAndDestruct() {
        // Removes the message subscription made by init, then stops the dispatcher.
        removePaymentsMessagesEvents();

        if (mDispatcher != null) {
            mDispatcher.stopAndDestruct();
        }
    }

}
