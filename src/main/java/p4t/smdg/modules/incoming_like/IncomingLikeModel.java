/*
 * Builds an IncomingLikeUI for the next pending like from LikeManager and reacts to its events.
 * The UI's added event is dispatched again from this model under the same name. Like and next
 * clicks both remove the shown user's like through LikeManager, and once that completes they load
 * the next pending like into the same UI. stopAndDestruct tears the UI down together with the
 * model.
 */
package p4t.smdg.modules.incoming_like;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfo;

public class IncomingLikeModel extends EventDispatcher implements ICanBeDisplayed, IDestructible
{
    /**
     * The UI dispatches these names as string literals, so these values must stay equal to those
     * literals or the listeners below never fire.
     */
    public static final String INCOMING_LIKE_UI_ADDED = "INCOMING_LIKE_UI_ADDED";
    public static final String LIKE_BTN_CLICKED = "LIKE_BTN_CLICKED";
    public static final String NEXT_BTN_CLICKED = "NEXT_BTN_CLICKED";
    private IncomingLikeUI mIncomingLikeUI = null;

    public IncomingLikeModel()
    {
        init();
    }

    public void init()
    {
        if(!mIsDead)
        {
            // Takes the next pending like at construction time. The UI object is created here, but
            // its views are set up only when it reaches the stage.
            mIncomingLikeUI = new IncomingLikeUI(LikeManager.getInstance().nextUserInfoLike());
            addEvents();
        }
    }

    @Override
    public ObjectUI getUI()
    {
        return mIncomingLikeUI;
    }

    private void addEvents()
    {
        if(!mIsDead)
        {
            mIncomingLikeUI.addEvent(INCOMING_LIKE_UI_ADDED, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(mIsDead)return;
                    dispatchEvent(INCOMING_LIKE_UI_ADDED);
                }
            });

            mIncomingLikeUI.addEvent(LIKE_BTN_CLICKED, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(mIsDead)return;
                    // Removal goes through a callback, and the next user is fetched only inside
                    // it, after LikeManager calls back. When nextUserInfoLike returns null, the UI
                    // is left unchanged and still shows the removed user.
                    LikeManager.getInstance().removeLike(mIncomingLikeUI.getUserInfo().mUserID, new IListener()
                    {
                        @Override
                        public void onCall(Object... args)
                        {
                            if(mIsDead)return;
                            UserInfo tmpInfo = LikeManager.getInstance().nextUserInfoLike();
                            if(tmpInfo != null)
                            {
                                // setUserInfo only swaps the reference, and updateData is what
                                // reloads the photos and the name line.
                                mIncomingLikeUI.setUserInfo(tmpInfo);
                                mIncomingLikeUI.updateData();
                            }
                        }
                    });
                }
            });
            mIncomingLikeUI.addEvent(NEXT_BTN_CLICKED, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(mIsDead)return;
                    // Same removal and reload as the like handler. The two differ only in the
                    // event they listen to.
                    LikeManager.getInstance().removeLike(mIncomingLikeUI.getUserInfo().mUserID, new IListener()
                    {
                        @Override
                        public void onCall(Object... args)
                        {
                            if(mIsDead)return;
                            UserInfo tmpInfo = LikeManager.getInstance().nextUserInfoLike();
                            if(tmpInfo != null)
                            {
                                mIncomingLikeUI.setUserInfo(tmpInfo);
                                mIncomingLikeUI.updateData();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            mIsDead = true;
            // The UI is destroyed before the dispatcher's own teardown in super.
            if(mIncomingLikeUI != null)
            {
                mIncomingLikeUI.stopAndDestruct();
                mIncomingLikeUI = null;
            }
            super.stopAndDestruct();
        }
    }
}
