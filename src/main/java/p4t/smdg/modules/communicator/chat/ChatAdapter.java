/*
 * Builds the chat list rows for a conversation between the signed-in user and one partner. getView
 * uses a right-side layout for the user's own messages and a left-side one for the partner's, and
 * reuses a recycled row only when its holder class matches that side. It then sets the time and a
 * text that depends on the message type. Partner messages are shown in full only when the viewer
 * or the partner has VIP seconds left, the partner is support, or the type is 8 or 24; otherwise a
 * locked notice is shown that opens the payments screen when tapped. stopAndDestruct marks the
 * adapter dead, after which rows render blank.
 */
package p4t.smdg.modules.communicator.chat;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.messages.SupportHelper;
import p4t.smdg.modules.payments.BuyPremiumManager;

public class ChatAdapter extends ArrayAdapter<MessageObject> implements IDestructible {

    private UserInfo mPartnerInfo;
    private UserInfo mMyInfo;
    /**
     * Set once by stopAndDestruct; getView and the click listeners check it, so the user infos are
     * not touched after they have been nulled.
     */
    private boolean mIsDead;

    public ChatAdapter(ArrayList<MessageObject> data, UserInfo partnerInfo) {
        // The incoming list is copied, so clear() in stopAndDestruct empties only the adapter's
        // copy and leaves the caller's list untouched.
        super(GeneralInfo.getInstance().getAppContext(), android.R.id.text1, R.id.txtUserName, new ArrayList<MessageObject>(data));
        mPartnerInfo = null;
        mMyInfo = null;
        mIsDead = false;
        mMyInfo = UserInfoManager.getInstance().getUserInfo();
        mPartnerInfo = partnerInfo;
    }

    /**
     * Escapes HTML special characters before text is spliced into Html.fromHtml markup, so a name
     * such as "A<b>" shows literally instead of turning bold; a null input becomes the four
     * letters null through String.valueOf.
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Caches the message and time TextViews of an inflated row in the row's tag, so findViewById
     * runs once per inflation instead of once per bind.
     */
    public static interface IViewHolder {
        public TextView getMessageView();

        public void setMessageView(TextView message);

        public TextView getTimeView();

        public void setTimeView(TextView time);
    }

    /**
     * Behaves the same as ViewHolderRight; the class itself marks a row as inflated from the
     * partner layout, and getView checks this before reusing the row.
     */
    private static class ViewHolderLeft implements IViewHolder {
        private TextView mTextView;
        private TextView mTimeView;

        @Override
        public TextView getMessageView() {
            return mTextView;
        }

        @Override
        public void setMessageView(TextView message) {
            mTextView = message;
        }

        @Override
        public TextView getTimeView() {
            return mTimeView;
        }

        @Override
        public void setTimeView(TextView time) {
            mTimeView = time;
        }
    }

    /**
     * Marks a row as inflated from the user's own layout.
     */
    private static class ViewHolderRight implements IViewHolder {
        private TextView mTextView;
        private TextView mTimeView;

        @Override
        public TextView getMessageView() {
            return mTextView;
        }

        @Override
        public void setMessageView(TextView message) {
            mTextView = message;
        }

        @Override
        public TextView getTimeView() {
            return mTimeView;
        }

        @Override
        public void setTimeView(TextView time) {
            mTimeView = time;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView = null;

        if (mIsDead) {
            // Once the adapter is destroyed a plain empty view is returned, because mMyInfo and
            // mPartnerInfo are null by then.
            returnView = new View(getContext());
        } else {
            IViewHolder tmpHolder = null;
            Context tmpContext = UI.getUIContext();
            MessageObject tmpMessageObject = getItem(position);

            // Ownership is decided by user ID equality: a message whose mUserID equals the
            // signed-in user's goes right, and any other goes left.
            boolean tmpIsMe = mMyInfo.mUserID.equals(tmpMessageObject.mUserID);

            // Own messages use the right-side layout, partner messages the left-side one
            if (convertView == null || (tmpIsMe && (convertView.getTag() instanceof ViewHolderLeft)) || (!tmpIsMe && (convertView.getTag() instanceof ViewHolderRight))) {
                // A row is inflated afresh when there is none to recycle or when the recycled
                // row's holder belongs to the other side; for example, an own message handed a row
                // tagged ViewHolderLeft gets a new m_chat_item_me row.
                if (tmpIsMe) {
                    tmpHolder = new ViewHolderRight();
                    convertView = UI.getLayoutInflater().inflate(R.layout.m_chat_item_me, null);
                } else {
                    tmpHolder = new ViewHolderLeft();
                    convertView = UI.getLayoutInflater().inflate(R.layout.m_chat_item_player, null);
                }
                tmpHolder.setMessageView((TextView) convertView.findViewById(R.id.tvMessageText));
                tmpHolder.setTimeView((TextView) convertView.findViewById(R.id.tvMessageTime));
                convertView.setTag(tmpHolder);
            } else {
                // A recycled row carries the holder that was attached to it when it was inflated.
                tmpHolder = (IViewHolder) convertView.getTag();
            }
            // The message time is passed through DateManager's time zone conversion and shown
            // without seconds.
            tmpHolder.getTimeView().setText(DateManager.getInstance().getTimeStringNoSeconds(DateManager.getInstance().getDateByTimeZone(tmpMessageObject.mMsgTime)));

            if (tmpIsMe) {
                // Own messages of type 23 hold JSON; only the answer field is shown, escaped and
                // colored.
                if (tmpMessageObject.mType == 23) {
                    JSONObject tmpJsonObject = JSONObject.fromObject(tmpMessageObject.mMessage);
                    tmpHolder.getMessageView().setText(Html.fromHtml("<font color='#0099cc'>" + htmlText(SMJsonObject.optSafeString(tmpJsonObject, "answer")) + "</font>"));
                    tmpJsonObject.clear();
                } else if (tmpMessageObject.mType == 8 || tmpMessageObject.mType == 24) {
                    tmpHolder.getMessageView().setText(tmpContext.getString(R.string.i_like_you));
                } else {
                    tmpHolder.getMessageView().setText(tmpMessageObject.mMessage);
                }
            } else {
                // Any one of these conditions unlocks the partner's text: the viewer has VIP
                // seconds, the partner has VIP seconds, the partner is a support account, or the
                // type is 8 or 24.
                if ((GeneralInfo.getInstance().getVIPseconds() > 0) || (mPartnerInfo.getVIPSecondsLeft() > 0) || (SupportHelper.checkIsSupport(mPartnerInfo.mUserID)) || (tmpMessageObject.mType == 8) || (tmpMessageObject.mType == 24)) {
                    // Types 2 and 12 prefer the translated text and fall back to the original when
                    // the translation is null or empty.
                    if ((tmpMessageObject.mType == 2) || (tmpMessageObject.mType == 12)) {
                        if (Strings.notNullOrZeroLen(tmpMessageObject.mTranslatedMessage)) {
                            tmpHolder.getMessageView().setText(tmpMessageObject.mTranslatedMessage);
                        } else {
                            tmpHolder.getMessageView().setText(tmpMessageObject.mMessage);
                        }
                    } else if (tmpMessageObject.mType == 22) {
                        // The leading &#x200e; is a left-to-right mark, so the partner's name
                        // doesn't flip the direction of the line.
                        tmpHolder.getMessageView().setText(Html.fromHtml("<i>&#x200e;" + htmlText(mPartnerInfo.mUserName) + tmpContext.getString(R.string.important_question) + "</i>" + "<br>" + "<font color='#0099cc'>" + htmlText(Strings.notNullOrZeroLen(tmpMessageObject.mTranslatedMessage) ? tmpMessageObject.mTranslatedMessage : tmpMessageObject.mMessage) + "</font>"));
                    } else if (tmpMessageObject.mType == 8 || tmpMessageObject.mType == 24) {

                        tmpHolder.getMessageView().setText(tmpContext.getString(R.string.i_like_you));


                    } else if (tmpMessageObject.mType == 23) {

                        // The JSON is read from the translated message when present and from the
                        // original otherwise, so the question and answer appear in translation if
                        // one exists.
                        JSONObject tmpAnswerObject = JSONObject.fromObject(Strings.notNullOrZeroLen(tmpMessageObject.mTranslatedMessage) ? tmpMessageObject.mTranslatedMessage : tmpMessageObject.mMessage);
                        String tmpQuestion = htmlText(SMJsonObject.optSafeString(tmpAnswerObject, "question"));
                        String tmpAnswer = htmlText(SMJsonObject.optSafeString(tmpAnswerObject, "answer"));
                        tmpHolder.getMessageView().setText(Html.fromHtml(UI.getUIContext().getString(R.string.question) + ":<br><cite>" + tmpQuestion + "</cite><br><font color='#0099cc'>" + UI.getUIContext().getString(R.string.answer) + ":<br>" + tmpAnswer + "</font>"));
                        tmpAnswerObject.clear();
                    }
                } else {
                    // Content is locked for non-VIP users; tapping it opens the payments screen
                    if ((tmpMessageObject.mType == 2) || (tmpMessageObject.mType == 22) || (tmpMessageObject.mType == 23)) {
                        // Types 2, 22 and 23 share one locked notice that names the partner.
                        tmpHolder.getMessageView().setText(Html.fromHtml(tmpContext.getString(R.string.chat_vip_locked_private_msg_1) + "<br>" + tmpContext.getString(R.string.chat_vip_locked_private_msg_2) + htmlText(mPartnerInfo.mUserName) + ".<br><font color='#0099cc'><u>" + tmpContext.getString(R.string.chat_vip_locked_private_msg_3) + "</u></font>"));
                    } else if (tmpMessageObject.mType == 12) {

                        String tmpText = htmlText(mPartnerInfo.mUserName) + " ";
                        // A gender value of 2 selects chat_vip_locked_msg_2 as the phrase after
                        // the partner's name, and any other value selects chat_vip_locked_msg_1.
                        if (mPartnerInfo.mGender == 2) {
                            tmpText += tmpContext.getString(R.string.chat_vip_locked_msg_2);
                        } else {
                            tmpText += tmpContext.getString(R.string.chat_vip_locked_msg_1);
                        }

                        tmpHolder.getMessageView().setText(Html.fromHtml(tmpText + tmpContext.getString(R.string.chat_vip_locked_msg_3) + "<br><font color='#0099cc'><u>" + tmpContext.getString(R.string.chat_vip_locked_msg_4) + "</u></font>"));
                    } else {
                        // Types other than 2, 12, 22 and 23 have no locked text; a warning is
                        // reported and no text is set here.
                        GeneralInfo.getInstance().sendWarning(new Exception("Unknown message type in chat"), true);
                    }
                    tmpHolder.getMessageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mIsDead check stops a tap on a row that is still on screen after
                            // destruction from opening payments.
                            if (!mIsDead) {
                                BuyPremiumManager.showPayments();
                            }
                        }
                    });
                }
            }
            returnView = convertView;
        }
        return returnView;
    }

    @Override
    public void stopAndDestruct() {
        // The guard makes repeated calls do nothing after the first.
        if (!mIsDead) {
            mIsDead = true;
            mPartnerInfo = null;
            mMyInfo = null;
            // clear() empties the adapter's copied list, so the list shows no rows.
            clear();
        }
    }
}
