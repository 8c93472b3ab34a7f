/*
 * Controller for the left menu: it creates a LeftMenuUI, hands it to the parent UserSpaceModel,
 * and waits for LEFT_MENU_UI_ADDED before filling in the user's profile data and wiring events.
 * The start game, messages and premium clicks are passed to proxyEvent with this model as target,
 * while the empty item triggers copyToClipboard. One listener, subscribed to three MessageManager
 * events, keeps the message counter in step. stopAndDestruct undoes this wiring, and each step
 * checks the inherited mIsDead flag so nothing runs after disposal.
 */
package p4t.smdg.modules.user_space.leftmenu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.user_space.UserSpaceModel;

public class LeftMenuModel extends EventDispatcher
{
    /**
     * Owned by this model: created in the constructor and disposed in stopAndDestruct.
     */
    private LeftMenuUI mLeftMenuUI      = null;
    private UserSpaceModel mParentManager       = null;

    //****************************************************************************************
    public LeftMenuModel(UserSpaceModel usm)
    {
        mParentManager = usm;
        // The UI is built and attached only when the inherited mIsDead flag is clear; the parent
        // reference is stored either way.
        if (mIsDead == false)
        {
            mLeftMenuUI = new LeftMenuUI();
            // The listener is registered before addLeftMenu so the LEFT_MENU_UI_ADDED dispatch
            // cannot be missed if it fires during that call; profile data and event wiring wait
            // for it because they need the UI's views.
            mLeftMenuUI.addEvent(LeftMenuUI.LEFT_MENU_UI_ADDED, new IEventsListener() {
                @Override
                public void invoke(Object... params) {
                    if (mIsDead == false) {
                        setPersonalInfo();
                        addEvents();
                    }
                }
            });

            mParentManager.addLeftMenu(mLeftMenuUI);
        }
    }

    //****************************************************************************************
    private IEventsListener mOnMsgLenChanged    = new IEventsListener() {
        @Override
        public void invoke(Object... obj) {
            if (mIsDead == false) {
                // Reads the current total rather than any event payload, so an added, removed or
                // loaded event all give the same result.
                int tmpLenMsg = MessageManager.getInstance().getMessagesCount();
                // The counter is capped at two digits: 42 shows "42", 99 shows "99", and 100 or
                // more shows "99+".
                String count = tmpLenMsg < 100 ? Integer.toString(tmpLenMsg) : "99+";
                mLeftMenuUI.setMsgLenValue(count);
            }
        }
    };

    //****************************************************************************************
    // Copies the collected debug output to the clipboard (only when checkOurs() allows it)
    public void copyToClipboard()
    {
        // After disposal, or for a null or empty debug list, the clipboard is left untouched.
        if (mIsDead == false && GeneralInfo.getInstance().checkOurs() == true)
        {
            List<String> tmpClipData = Out.getDebugData();
            if (tmpClipData != null && tmpClipData.size() > 0)
            {
                StringBuilder tmpBuilder = new StringBuilder();
                // Every entry is followed by " | ", so ["a", "b"] becomes "a | b | " with a
                // trailing separator.
                for (String txt : tmpClipData)
                    tmpBuilder.append(txt).append(" | ");

                ClipboardManager tmpClipboard = (ClipboardManager) UI.getUIContext().getSystemService(UI.getUIContext().CLIPBOARD_SERVICE);
                ClipData tmpClip = ClipData.newPlainText("simple text", tmpBuilder.toString());
                tmpClipboard.setPrimaryClip(tmpClip);
                tmpBuilder.setLength(0);
            }
        }
    }

    //****************************************************************************************
    private void setPersonalInfo()
    {
        if (mIsDead == false) {
            // All four values come from the same UserInfoManager user info object and are handed
            // to the UI, which applies them through runOnUI.
            mLeftMenuUI.setPersonalInfo(UserInfoManager.getInstance().getUserInfo().mUserName,
                    UserInfoManager.getInstance().getUserInfo().mPhoto_url_medium,
                    UserInfoManager.getInstance().getUserInfo().mCity_name,
                    UserInfoManager.getInstance().getUserInfo().mAge);
        }
    }

    //****************************************************************************************
    private void addEvents()
    {
        if (mIsDead == false)
        {
            // Counter subscriptions come first; then three click events go to proxyEvent with this
            // model as target, and the empty item gets a local listener that calls
            // copyToClipboard.
            addGlobalEvents();
            mLeftMenuUI.proxyEvent(LeftMenuUI.START_GAME_CLICKED, this);
            mLeftMenuUI.proxyEvent(LeftMenuUI.MENU_MESSAGES_CLICKED, this);
            mLeftMenuUI.proxyEvent(LeftMenuUI.MENU_PREMIUM_CLICKED, this);
            mLeftMenuUI.addEvent(LeftMenuUI.MENU_EMPTY_CLICKED, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    LeftMenuModel.this.copyToClipboard();
                }
            });
        }
    }

    //****************************************************************************************
    private void addGlobalEvents()
    {
        if (mIsDead == false)
        {
            MessageManager.getInstance().addEvent("MSGMGR_MESSAGE_ADDED", mOnMsgLenChanged);
            MessageManager.getInstance().addEvent("MSGMGR_MESSAGE_REMOVED", mOnMsgLenChanged);
            MessageManager.getInstance().addEvent("MSGMGR_MESSAGES_LOADED", mOnMsgLenChanged);

            // Seeds the counter once at start; with zero messages the counter text is not set here
            // and waits for a MessageManager event.
            if (MessageManager.getInstance().getMessagesCount() > 0)
                mOnMsgLenChanged.invoke();
        }
    }

    //****************************************************************************************
    private void removeEvents()
    {
        // Has no mIsDead guard because it runs from stopAndDestruct after the flag is already set.
        mLeftMenuUI.removeEvent(LeftMenuUI.START_GAME_CLICKED);
        mLeftMenuUI.removeEvent(LeftMenuUI.MENU_MESSAGES_CLICKED);
        mLeftMenuUI.removeEvent(LeftMenuUI.MENU_PREMIUM_CLICKED);
        mLeftMenuUI.removeEvent(LeftMenuUI.MENU_EMPTY_CLICKED);

        // Must run while mOnMsgLenChanged still holds the instance that was subscribed, which is
        // why stopAndDestruct nulls it only afterwards.
        MessageManager.getInstance().removeEvent("MSGMGR_MESSAGE_ADDED", mOnMsgLenChanged);
        MessageManager.getInstance().removeEvent("MSGMGR_MESSAGE_REMOVED", mOnMsgLenChanged);
        MessageManager.getInstance().removeEvent("MSGMGR_MESSAGES_LOADED", mOnMsgLenChanged);
    }

    //----------------------- [ IDisposable ] -------------------------------------------------------
    @Override
    public void stopAndDestruct()
    {
        if (mIsDead == false)
        {
            // Raised first so the early return blocks a second disposal and any listener still
            // fired sees the model as dead.
            mIsDead = true;

            removeEvents();

            if (mLeftMenuUI != null)
            {
                mLeftMenuUI.stopAndDestruct();
                mLeftMenuUI = null;
            }

            mOnMsgLenChanged    = null;
            mParentManager      = null;

            // Parent disposal runs last, after this class has released its own listeners and
            // references.
            super.stopAndDestruct();
        }
    }
}
