package p4t.smdg.modules.user_space;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.messages.MessageManager;

/**
 * Top toolbar of the user space: the menu icon opens the drawer, the messages icon shows the
 * unread-message counter and asks the parent for the messages list.
 */
public class ToolBarUI extends ObjectUI {
    private UserSpaceUI mParentUI = null;
    private View mMenuIcon = null;
    private View mMenuIconMsg = null;
    private TextView mTxtMsgTotal = null;

    private IEventsListener mOnMsgLenChanged = new IEventsListener() {
        @Override
        public void invoke(Object... args) {
            if(!mIsDead) {
                int tmpLenMsg = MessageManager.getInstance().getMessagesCount();
                // Same display as the left menu: 150 shows "99+".
                setMsgTotal(tmpLenMsg < 100 ? Integer.toString(tmpLenMsg) : "99+");
            }
        }
    };

    public ToolBarUI(UserSpaceUI pParentUI) {
        super(R.layout.m_top_toolbar);
        mParentUI = pParentUI;

        if(!mIsDead) {
            addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if(!mIsDead)
                        onAddedToStage();
                }
            });
        }
    }

    private void onAddedToStage() {
        if(!mIsDead) {
            mMenuIcon = mMainView.findViewById(R.id.flMenuIcon);
            mMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer belongs to the parent's layout, which has no open method.
                    if(!mIsDead)
                        ((DrawerLayout) mParentUI.getView().findViewById(R.id.spMain)).openDrawer(Gravity.START);
                }
            });

            mMenuIconMsg = mMainView.findViewById(R.id.flMenuIconMsg);
            mMenuIconMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!mIsDead)
                        mParentUI.iconMessagesClicked();
                }
            });

            // A debug button: shown only in a test build.
            mMainView.findViewById(R.id.btnAddTestMsg).setVisibility(StartupVars.TEST_BUILD ? View.VISIBLE : View.GONE);

            mTxtMsgTotal = (TextView) mMainView.findViewById(R.id.txtMsgTotal);

            MessageManager.getInstance().addEvent(MessageManager.MSGMGR_MESSAGE_ADDED, mOnMsgLenChanged);
            MessageManager.getInstance().addEvent(MessageManager.MSGMGR_MESSAGE_REMOVED, mOnMsgLenChanged);
            MessageManager.getInstance().addEvent(MessageManager.MSGMGR_MESSAGES_LOADED, mOnMsgLenChanged);

            // Seeds the counter for messages present before the listeners were attached. At zero
            // the layout's initial text stays.
            if(MessageManager.getInstance().getMessagesCount() > 0)
                mOnMsgLenChanged.invoke();
        }
    }

    /**
     * Posted through runOnUI, since message events need not come on the UI thread.
     */
    private void setMsgTotal(final String pValue) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if(!mIsDead)
                    mTxtMsgTotal.setText(pValue);
            }
        });
    }

    @Override
    public void stopAndDestruct() {
        if(!mIsDead) {
            mIsDead = true;

            MessageManager.getInstance().removeEvent(MessageManager.MSGMGR_MESSAGE_ADDED, mOnMsgLenChanged);
            MessageManager.getInstance().removeEvent(MessageManager.MSGMGR_MESSAGE_REMOVED, mOnMsgLenChanged);
            MessageManager.getInstance().removeEvent(MessageManager.MSGMGR_MESSAGES_LOADED, mOnMsgLenChanged);
            mOnMsgLenChanged = null;

            if(mMenuIcon != null) {
                mMenuIcon.setOnClickListener(null);
                mMenuIcon = null;
            }

            if(mMenuIconMsg != null) {
                mMenuIconMsg.setOnClickListener(null);
                mMenuIconMsg = null;
            }

            mTxtMsgTotal = null;
            mParentUI = null;

            super.stopAndDestruct();
        }
    }
}
