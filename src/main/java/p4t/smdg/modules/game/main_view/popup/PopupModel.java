/*
 * Turns server notifications about profile views and users coming online into on-screen popups,
 * and opens the matching profile when a popup is tapped. The constructor builds a PopupUI and
 * waits for its first UI_ADDED event. Only then does it wire the ON_CLICK handler and subscribe
 * one shared listener to the "popUpEvent" and "userOnline" server events. Each accepted event runs
 * a chain of asynchronous steps: load the user's info, fetch the medium photo as a bitmap, then
 * add a PopupObject to the UI. Every callback checks mIsDead first, so once stopAndDestruct has
 * run, late results are dropped and a late bitmap is recycled.
 */
package p4t.smdg.modules.game.main_view.popup;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.server.sf.event.SFEventsListener;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.profile.ProfileHeaderType;
import p4t.smdg.modules.profile.ProfileManager;

/**
 * stopAndDestruct is where the model unsubscribes from the server events and releases its UI.
 * getUI exposes the PopupUI for display.
 */
public class PopupModel implements IDestructible, ICanBeDisplayed
{
    private static final boolean POPUPS_TEST_ON = false;

    /**
     * Created in the constructor and set to null by stopAndDestruct. Callbacks reach it only after
     * checking mIsDead, and getUI returns null once the model is destroyed.
     */
    private PopupUI mPopupUI = null;

    public PopupModel()
    {
        // mIsDead is declared at the end of the class, but field initializers run before this
        // body, so it is false here. onPopUpEvent is likewise already assigned when the listener
        // below registers it.
        if (!mIsDead)
        {
            mPopupUI = new PopupUI();

            // Wiring waits for the UI's first UI_ADDED event. The listener removes itself first,
            // so the ON_CLICK handler and the server subscriptions are added only once even if the
            // event fires again.
            mPopupUI.addEvent("UI_ADDED", new IEventsListener()
            {
                public void invoke(Object... obj)
                {
                    if (!mIsDead)
                    {
                        mPopupUI.removeEvent("UI_ADDED", this);
                        // The click payload holds the popup's user id as a String in obj[0] and
                        // its popup type as an Integer in obj[1]. Both are read later, inside the
                        // connection callback, through the captured obj.
                        mPopupUI.addEvent("ON_CLICK", new IEventsListener()
                        {
                            public void invoke(Object... obj)
                            {
                                if (!mIsDead)
                                {
                                    // Nothing below runs unless NetworkManager invokes this
                                    // callback, so a tap has no further effect until it does.
                                    NetworkManager.getInstance().checkConnection(new IListener()
                                    {
                                        @Override
                                        public void onCall(Object... args)
                                        {
                                            if (!mIsDead)
                                            {
                                                // Every popup with this user id is removed before
                                                // the profile opens, not only the tapped one, so
                                                // repeated popups for the same user disappear
                                                // together.
                                                mPopupUI.removePopupAllWithSameID((String) obj[0]);
                                                int tmpPopupType = (Integer) obj[1];
                                                // Maps the popup type to a profile header: ONLINE
                                                // gives POPUP_ONLINE, VIEWS gives POPUP_VIEW, and
                                                // any other value keeps NAME. For example, tapping a
                                                // type 2 popup opens the profile with POPUP_VIEW.
                                                ProfileHeaderType tmpHeaderType = ProfileHeaderType.NAME;
                                                if (tmpPopupType == PopupType.ONLINE)
                                                {
                                                    tmpHeaderType = ProfileHeaderType.POPUP_ONLINE;
                                                } else if (tmpPopupType == PopupType.VIEWS)
                                                {
                                                    tmpHeaderType = ProfileHeaderType.POPUP_VIEW;
                                                }
                                                ProfileManager.showProfile((String) obj[0], tmpHeaderType);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // Both server events go to the same listener, which tells them apart by
                        // event name.
                        SFEventDispatcher.getInstance().addEvent("popUpEvent", onPopUpEvent);
                        SFEventDispatcher.getInstance().addEvent("userOnline", onPopUpEvent);
                    }
                }
            });
        }
    }

    @Override
    public ObjectUI getUI()
    {
        return mPopupUI;
    }

    /**
     * Shared handler for both server events. stopAndDestruct sets it to null after unsubscribing.
     */
    private SFEventsListener onPopUpEvent = new SFEventsListener()
    {
        @Override
        public void invoke(final Object... obj)
        {
            if (!mIsDead)
            {
                // The first dispatch argument is cast to SFTransObject. A userOnline event carries
                // the user id as the info object's string form. A popUpEvent carries the id in S
                // and the popup type under the info object's "type" key.
                SFTransObject tmpTransObject = (SFTransObject) obj[0];

                String tmpId;
                int tmpType;

                if (tmpTransObject.getEventName().equals("userOnline"))
                {
                    tmpId = tmpTransObject.getOInfoObjectAsString();
                    tmpType = PopupType.ONLINE;
                } else
                {
                    tmpId = tmpTransObject.getS();
                    tmpType = tmpTransObject.getOInfoObject().optInt("type");
                }

                // Only a non-empty id with type VIEWS (2) or ONLINE (4) makes a popup. For
                // example, a popUpEvent with type 3 is dropped here. A userOnline event always
                // passes the type test, because its type was set to ONLINE above.
                if (Strings.notNullOrZeroLen(tmpId) &&
                        (tmpType == PopupType.VIEWS ||
                                tmpType == PopupType.ONLINE))
                {
                    // Copies the type into a final local so the nested callbacks can hand it to
                    // the new PopupObject.
                    final int i = tmpType;
                    loadUserInfo(tmpId, new IListener()
                    {
                        public void onCall(Object... objUser)
                        {
                            if (!mIsDead)
                            {
                                // loadUserInfo calls back with no arguments when the server
                                // returns no user, so this check is what makes an unknown id
                                // produce no popup.
                                if (objUser != null && objUser.length > 0 && objUser[0] != null)
                                {
                                    final UserInfo tmpUserInfo = (UserInfo) objUser[0];

                                    // The download is tagged with this model's hashCode, so
                                    // stopAndDestruct can cancel every pending photo through
                                    // abortDownloads with the same key. The image is requested at
                                    // PopupUI.POPUP_ITEM_IMAGE_SIZE in both dimensions.
                                    NextPhotoManager.getInstance().getBitmap(PopupModel.this.hashCode(),
                                            tmpUserInfo.mPhoto_url_medium,
                                            PopupUI.POPUP_ITEM_IMAGE_SIZE,
                                            PopupUI.POPUP_ITEM_IMAGE_SIZE,
                                            false,
                                            new ITypedListener<Bitmap>()
                                            {
                                                @Override
                                                public void onCall(Bitmap bitmap)
                                                {
                                                    // A bitmap arriving after destruction has no popup
                                                    // to go into, so it is recycled here instead of
                                                    // being kept. A null bitmap while the model is alive
                                                    // simply produces no popup.
                                                    if (mIsDead)
                                                    {
                                                        BitmapManager.recycle(bitmap);
                                                    } else
                                                    {
                                                        if (bitmap != null)
                                                        {
                                                            mPopupUI.addPopup(new PopupObject(tmpUserInfo, i, bitmap));
                                                        }
                                                    }
                                                }
                                            },
                                            null);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /////////////////////////////////////////////////////
    // load user info
    /////////////////////////////////////////////////////
    private void loadUserInfo(final String userID, final IListener listener)
    {
        // Wraps the id in a one-element list for loadUsersInfoOurServers and reports back through
        // listener. The listener gets the first UserInfo when the result is non-empty, or onCall
        // with no arguments when the result is null or empty.
        if (!mIsDead)
        {
            List<String> tmpArray = new ArrayList<>(1);
            tmpArray.add(userID);

            UserInfoManager.getInstance().loadUsersInfoOurServers(tmpArray,
                    new ITypedListener<List<UserInfo>>()
                    {
                        @Override
                        public void onCall(List<UserInfo> usersArray)
                        {
                            // Neither branch runs after destruction or with a null listener, so in
                            // those cases the caller gets no call at all.
                            if (!mIsDead && listener != null)
                            {
                                if (usersArray != null && usersArray.size() > 0)
                                {
                                    listener.onCall(usersArray.get(0));
                                } else
                                {
                                    listener.onCall();
                                }
                            }
                        }
                    },
                    new IErrorListener()
                    {
                        @Override
                        public void onError(Object... err)
                        {
                            // On a load error the listener is never called. Only a warning naming
                            // the user id is sent through GeneralInfo, and only while the model is
                            // alive.
                            if (!mIsDead)
                            {
                                GeneralInfo.getInstance().sendWarning(new Exception("PopupModel :: user have wrong user (userID) :" + userID), false);
                            }
                        }
                    });
        }
    }

    /**
     * Counts the fake events runTest has dispatched. Its parity picks the event kind, and its
     * value decides when the loop stops.
     */
    private int textCnt = 0;

    // Test builds only: dispatches fake popup events at random intervals.
    private void runTest()
    {
        // Does nothing unless this is a test build and the model is still alive.
        if (!mIsDead && StartupVars.TEST_BUILD)
        {
            // Pool of user ids the fake events pick from. Every pick uses an index from
            // nextInt(150), which runs 0 to 149, so the array must keep at least 150 entries.
            long[] id_ar = new long[]
                    {
                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128586007433L,
                            1080863911329669676L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722559642936L,
                            936748722553020404L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722552561162L,
                            936748722552532455L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722532839115L,
                            936748722524124052L,
                            936748722514539358L,
                            1080863911490211687L,

                            936748722514539358L,
                            1080863911490211687L,
                            936748722514539358L,
                            1080863911490211687L,

                            1008906324376118934L,
                            864691128455423454L,
                            864691128586007433L,
                            1080863911329669676L,

                            864691128662917176L,
                    };
            // The no-argument Handler binds to the calling thread's Looper. runTest therefore has
            // to run on a thread that has one, and each fake event is dispatched on that thread.
            final Handler tmpHandler = new Handler();
            tmpHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mIsDead)
                    {
                        SFTransObject tmpSFTransObject = new SFTransObject();
                        // Even counts send a popUpEvent with the id in S and type VIEWS. Odd
                        // counts send a userOnline event with the id as the info string. The two
                        // paths through onPopUpEvent therefore alternate.
                        if (textCnt % 2 == 0)
                        {
                            tmpSFTransObject.setS(String.valueOf(id_ar[new Random().nextInt(150)]));
                            tmpSFTransObject.getOInfoObject().put("type", PopupType.VIEWS);
                            SFEventDispatcher.getInstance().dispatchEvent("popUpEvent", tmpSFTransObject);

                        } else
                        {
                            tmpSFTransObject.setOInfoObjectAsString(String.valueOf(id_ar[new Random().nextInt(150)]));
                            SFEventDispatcher.getInstance().dispatchEvent("userOnline", tmpSFTransObject);
                        }

                        // The check comes before the increment, so the runs at counts 0 through
                        // 149 reschedule and the run at 150 is the last. That makes 151 fake
                        // events in total, each 3000 to 5000 ms after the previous one.
                        if (textCnt < 150)
                        {
                            tmpHandler.postDelayed(this, randInt(3000, 5000));
                        }
                        textCnt++;
                    }
                }
            }, randInt(3000, 5000));
        }
    }

    /**
     * Returns a uniform int from min to max inclusive: nextInt(max - min + 1) gives 0 to max -
     * min, and min is then added. For randInt(3000, 5000) that is nextInt(2001) + 3000, so 3000 to
     * 5000. If min is greater than max, the bound is not positive and nextInt throws
     * IllegalArgumentException.
     */
    public int randInt(int min, int max)
    {
        int randomNum = new Random().nextInt((max - min) + 1) + min;
        return randomNum;
    }

    @Override
    public void stopAndDestruct()
    {
        // Later calls do nothing because of this guard. Setting mIsDead first means any callback
        // still in flight sees it and returns without touching mPopupUI.
        if (!mIsDead)
        {
            mIsDead = true;

            // Cancels the photo downloads that onPopUpEvent tagged with this model's hashCode.
            NextPhotoManager.getInstance().abortDownloads(hashCode());

            // Unsubscribes, by event name, from both server events that were subscribed once
            // UI_ADDED fired.
            SFEventDispatcher.getInstance().removeEvent("popUpEvent");
            SFEventDispatcher.getInstance().removeEvent("userOnline");

            if (mPopupUI != null)
            {
                // ON_CLICK is removed before the UI is destroyed. The reference is then cleared,
                // so getUI returns null from here on.
                mPopupUI.removeEvent("ON_CLICK");
                mPopupUI.stopAndDestruct();
                mPopupUI = null;
            }

            onPopUpEvent = null;
        }
    }

    /**
     * Declared last, but initialized before any constructor body runs. It is only ever set to
     * true, so a destroyed model stays inert.
     */
    private boolean mIsDead = false;
}
