/*
 * Runs the signed-in user area. It builds a UserSpaceUI and waits for that UI to report
 * USER_SPACE_ADDED before it wires up the left menu, the handling of notification intents on app
 * resume, and the incoming-like checks, and it sends every resulting action to the parent
 * UserSpaceManager. One flag records whether a profile, input-question, wizard or premium window
 * sits over the main layout; global show and hide events set and clear it, and like prompts are
 * held back while it is set. Each callback first checks mIsDead, so a late asynchronous reply that
 * arrives after stopAndDestruct does nothing.
 */
package p4t.smdg.modules.user_space;

import android.content.Intent;

import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.ICanHelpToLikes;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.incoming_like.LikeManager;
import p4t.smdg.modules.messages.SupportHelper;
import p4t.smdg.modules.payments.BuyPremiumManager;
import p4t.smdg.modules.premium_timer.PremiumTimerManager;
import p4t.smdg.modules.user_space.leftmenu.LeftMenuModel;
import p4t.smdg.modules.user_space.leftmenu.LeftMenuUI;

public class UserSpaceModel extends EventDispatcher implements ICanBeDisplayed {
    private UserSpaceUI mUserSpaceUI = null;
    private UserSpaceManager mParentManager = null;

    /**
     * Shared by the four global "show" events registered in addEvents; setting the flag stops
     * tryToShowLike from opening a like over that window.
     */
    IEventsListener mShowOverMainLayoutEvent = new IEventsListener() {
        @Override
        public void invoke(Object... args) {
            if(!mIsDead)
                mIsOverMainLayoutWindowOnScreen = true;
        }
    };

    /**
     * Shared by the four "hide" events, so any one hide clears the flag, whatever number of show
     * events came before it.
     */
    IEventsListener mHideOverMainLayoutEvent = new IEventsListener() {
        @Override
        public void invoke(Object... args) {
            if(!mIsDead)
                mIsOverMainLayoutWindowOnScreen = false;
        }
    };

    private boolean mIsOverMainLayoutWindowOnScreen = false;

    /**
     * Acts on a notification carried by the launch intent: for "chat" it loads the user named by
     * userID and opens a chat with the first result, and for "messages" it opens the message list.
     * onUserSpaceAdded also calls it directly for the first launch.
     */
    private IEventsListener mOnAppResume = new IEventsListener() {
        @Override
        public void invoke(Object... args) {
            if(!mIsDead) {
                Intent tmpIntent = UI.getUIContext().getIntent();
                if(tmpIntent != null) {
                    String tmpNotifyType = tmpIntent.getStringExtra("notifyType");
                    if(Strings.notNullOrZeroLen(tmpNotifyType)) {
                        if(tmpNotifyType.equals("chat")) {
                            final String tmpUserID = tmpIntent.getStringExtra("userID");

                            // The extras are removed before the asynchronous load, so a later
                            // resume that sees the same intent does not open the chat a second
                            // time.
                            tmpIntent.removeExtra("notifyType");
                            tmpIntent.removeExtra("userID");

                            UserInfoManager.getInstance().loadUsersInfoOurServers(tmpUserID, new ITypedListener<List<UserInfo>>() {
                                @Override
                                public void onCall(List<UserInfo> pUsersInfoArray) {
                                    // An empty result list opens nothing, and only the first user
                                    // of a non-empty list is used.
                                    if(!mIsDead && pUsersInfoArray.size() > 0) {
                                        ChatManager.showChat(pUsersInfoArray.get(0), UserSpaceManager.class);
                                    }
                                }
                            }, new IErrorListener() {
                                @Override
                                public void onError(Object... args) {
                                    // On a load error no chat opens; the userID is reported as a
                                    // warning instead.
                                    if(!mIsDead)
                                        GeneralInfo.getInstance().sendWarning(new Exception("UserSpaceModel :: user have wrong user (userID) :" + tmpUserID), false);
                                }
                            });
                        } else if(tmpNotifyType.equals("messages")) {
                            // Only notifyType is removed in this branch, which is enough to stop
                            // the next resume from matching again.
                            tmpIntent.removeExtra("notifyType");
                            mParentManager.showMessagesList();
                        }
                    }
                }
            }
        }
    };

    private LeftMenuModel mLeftMenuModel = null;

    /**
     * Assigned only after the first hasLikes reply in checkLikesOnInit, so it stays null if that
     * reply never arrives, and stopAndDestruct then skips it.
     */
    private IEventsListener mNewLikesReadyEvent = null;

    /**
     * The constructor creates the UI and registers its listeners at once; the rest of the wiring
     * waits for USER_SPACE_ADDED, which UserSpaceUI dispatches once it is on stage.
     */
    public UserSpaceModel(UserSpaceManager pUserSpaceManager){
        mParentManager = pUserSpaceManager;
        mUserSpaceUI = new UserSpaceUI();
        addEvents();
    }

    @Override
    public UserSpaceUI getUI(){
        return mUserSpaceUI;
    }

    /**
     * Global listeners are later removed by reference in stopAndDestruct, so the same listener
     * fields registered here must be the ones passed to removeEvent.
     */
    public void addEvents(){
        if(!mIsDead) {
            mUserSpaceUI.addEvent("USER_SPACE_ADDED", new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead)
                        onUserSpaceAdded();
                }
            });

            mUserSpaceUI.addEvent(UserSpaceUI.SHOW_MESSAGES_CLICKED, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead) {
                        // When a game is the current view, the message list opens only after the
                        // game's confirmClose callback fires; if that callback never fires,
                        // nothing opens.
                        ICanBeDisplayed tmpCurrentView = mParentManager.mCurrentView;
                        if(tmpCurrentView != null && tmpCurrentView instanceof GameManager) {
                            ((GameManager) tmpCurrentView).confirmClose(new IListener() {
                                @Override
                                public void onCall(Object... args) {
                                    if (!mIsDead)
                                        mParentManager.showMessagesList();
                                }
                            });
                        } else {
                            mParentManager.showMessagesList();
                        }
                    }
                }
            });

            //EVENTS FOR HIDE OR SHOW WINDOWS AT THE MAIN LAYOUT
            GlobalEventDispatcher.getInstance().addEvent("ON_PROFILE_HIDE",   mHideOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().addEvent("ON_INPUT_QUESTION_HIDE",   mHideOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().addEvent("ON_WIZARD_HIDE",   mHideOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().addEvent("ON_PREMIUM_HIDE",   mHideOverMainLayoutEvent);

            GlobalEventDispatcher.getInstance().addEvent("ON_PROFILE_SHOW",   mShowOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().addEvent("ON_INPUT_QUESTION_SHOW",   mShowOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().addEvent("ON_WIZARD_SHOW",   mShowOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().addEvent("ON_PREMIUM_SHOW",   mShowOverMainLayoutEvent);
            //EVENTS FOR HIDE OR SHOW WINDOWS AT THE MAIN LAYOUT
        }
    }

    /**
     * Runs once the UI is on stage. It creates the left menu model, subscribes to app resume, and
     * then either handles a pending notification or starts the like checks, never both, before it
     * sets up the default support message and the subscription helper.
     */
    private void onUserSpaceAdded(){
        if(!mIsDead) {
            mLeftMenuModel = new LeftMenuModel(this);

            mLeftMenuModel.addEvent("START_GAME_CLICKED", new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead)
                        mParentManager.showGameView();
                }
            });

            mLeftMenuModel.addEvent("MENU_MESSAGES_CLICKED", new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead)
                        mParentManager.showMessagesList();
                }
            });

            mLeftMenuModel.addEvent("MENU_PREMIUM_CLICKED", new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if(!mIsDead) {
                        // If more than zero VIP seconds remain, the timer is shown; at zero or
                        // below, the payment screen is shown. The menu is closed in both cases.
                        if (GeneralInfo.getInstance().getVIPseconds() > 0)
                            PremiumTimerManager.showTimer();
                        else
                            BuyPremiumManager.showPayments();
                        closeLeftMenu();
                    }
                }
            });

            // Subscribed here, so notification intents delivered by later resumes are routed
            // through the same handler.
            AppStateManager.addEvent("APP_RESUMED", mOnAppResume);

            // Example: an intent with notifyType "chat" sets this to true, so checkLikesOnInit is
            // skipped and the chat opens instead of a like or the game view; any other notifyType
            // leaves it false.
            boolean tmpIsAlreadyDecidedWhatToDo = false;
            Intent tmpIntent = UI.getUIContext().getIntent();
            if (tmpIntent != null) {
                String tmpNotifyType = tmpIntent.getStringExtra("notifyType");
                if(Strings.notNullOrZeroLen(tmpNotifyType) && (tmpNotifyType.equals("chat") ||
                    tmpNotifyType.equals("messages"))) {
                    tmpIsAlreadyDecidedWhatToDo = true;
                    // Called with no arguments to reuse the resume handler, which removes the
                    // extras it acts on.
                    mOnAppResume.invoke();
                }
            }

            if(!tmpIsAlreadyDecidedWhatToDo) {
                checkLikesOnInit();
            }

            SupportHelper.createDefaultSupportMsg();

            SubscriptorHelper.initHelper();
        }
    }

    /**
     * The first reply either shows a like or falls back to the game view, and only then subscribes
     * to NEW_LIKES_READY, so later likes go through tryToShowLike as well.
     */
    private void checkLikesOnInit() {
        if(!mIsDead) {
            LikeManager.getInstance().hasLikes(new ITypedListener<Boolean>() {
                @Override
                public void onCall(Boolean flag) {
                    if (!mIsDead) {
                        tryToShowLike(flag);
                        mNewLikesReadyEvent = new IEventsListener() {
                            @Override
                            public void invoke(Object... args) {
                                // The Boolean payload is read only after
                                // ArgsUtil.checkFirstElement accepts args; otherwise the event is
                                // ignored.
                                if (!mIsDead && ArgsUtil.checkFirstElement(args)) {
                                    Boolean tmpHasLike = (Boolean) args[0];
                                    tryToShowLike(tmpHasLike);
                                }
                            }
                        };
                        LikeManager.getInstance().addEvent("NEW_LIKES_READY", mNewLikesReadyEvent);
                    }
                }
            });
        }
    }

    /**
     * A one-shot check that shows a like if one is pending; unlike checkLikesOnInit it adds no
     * NEW_LIKES_READY subscription.
     */
    public void checkLikesForShowing() {
        if(!mIsDead) {
            LikeManager.getInstance().hasLikes(new ITypedListener<Boolean>() {
                @Override
                public void onCall(Boolean flag) {
                    if (!mIsDead)
                        tryToShowLike(flag);
                }
            });
        }
    }


    /**
     * With false, the game view is shown. With true, a like is shown only when no overlay window
     * is on screen and, if the current view implements ICanHelpToLikes, only when its canShowLike
     * returns true. Example: true with the overlay flag set shows nothing at all.
     */
    private void tryToShowLike(boolean pIncomingLike) {
        if(!mIsDead) {
            if (pIncomingLike) {
                if (!mIsOverMainLayoutWindowOnScreen) {
                    ICanBeDisplayed tmpCurrentView = mParentManager.mCurrentView;
                    if (tmpCurrentView instanceof ICanHelpToLikes) {
                        if (((ICanHelpToLikes) tmpCurrentView).canShowLike()) {
                            mParentManager.showIncomingLike();
                        }
                    } else {
                        mParentManager.showIncomingLike();
                    }
                }
            } else {
                mParentManager.showGameView();
            }
        }
    }

    public void closeLeftMenu() {
        if(!mIsDead)
            mUserSpaceUI.closeLeftMenu();
    }

    public void changeMainView(ObjectUI pObjectUI){
        if(!mIsDead)
            mUserSpaceUI.changeMainView(pObjectUI);
    }

    public void addLeftMenu(LeftMenuUI pLeftMenuUI) {
        if(!mIsDead)
            mUserSpaceUI.replaceElementInObjectUI(R.id.rlMenu, pLeftMenuUI);
    }


    /**
     * The mIsDead check makes a second call do nothing. Cleanup order is the left menu, the UI,
     * the resume listener, the likes listener and the global listeners; the parent reference is
     * cleared last, before super.
     */
    @Override
    public void stopAndDestruct() {
        if(!mIsDead) {
            mIsDead = true;

            if (mLeftMenuModel != null) {
                mLeftMenuModel.removeEvent("START_GAME_CLICKED");
                mLeftMenuModel.removeEvent("MENU_MESSAGES_CLICKED");
                mLeftMenuModel.stopAndDestruct();
                mLeftMenuModel = null;
            }

            if(mUserSpaceUI != null) {
                mUserSpaceUI.removeEvent("USER_SPACE_ADDED");
                mUserSpaceUI.removeEvent(UserSpaceUI.SHOW_MESSAGES_CLICKED);
                mUserSpaceUI.stopAndDestruct();
                mUserSpaceUI = null;
            }

            if(mOnAppResume != null) {
                AppStateManager.removeEvent("APP_RESUMED", mOnAppResume);
                mOnAppResume = null;
            }

            // Present only if the first hasLikes reply has already arrived.
            if(mNewLikesReadyEvent != null) {
                LikeManager.getInstance().removeEvent("NEW_LIKES_READY", mNewLikesReadyEvent);
                mNewLikesReadyEvent = null;
            }

            GlobalEventDispatcher.getInstance().removeEvent("ON_PROFILE_HIDE", mHideOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().removeEvent("ON_INPUT_QUESTION_HIDE", mHideOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().removeEvent("ON_WIZARD_HIDE", mHideOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().removeEvent("ON_PREMIUM_HIDE", mHideOverMainLayoutEvent);

            mHideOverMainLayoutEvent = null;

            GlobalEventDispatcher.getInstance().removeEvent("ON_PROFILE_SHOW", mShowOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().removeEvent("ON_INPUT_QUESTION_SHOW", mShowOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().removeEvent("ON_WIZARD_SHOW", mShowOverMainLayoutEvent);
            GlobalEventDispatcher.getInstance().removeEvent("ON_PREMIUM_SHOW", mShowOverMainLayoutEvent);

            mShowOverMainLayoutEvent = null;

            // Cleared only after every listener that uses it has been unregistered.
            mParentManager = null;
            super.stopAndDestruct();
        }
    }
}
