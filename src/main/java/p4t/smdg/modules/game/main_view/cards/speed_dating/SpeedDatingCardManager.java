/*
 * Runs the speed dating card stack. Two SpeedDatingCard views take turns: one shows the current
 * user while the other is filled with the next user from a queue that is fetched in batches from
 * UsersDataManager. showNext slides the current card out to the right and then waits for
 * DATA_PREPARED, which prepareNextCard raises once the back card holds data; showCard then drops
 * that card down from above. While users or card data are still loading, an animated dots label
 * shows progress, and it is cleared before DATA_PREPARED is raised. hide and show fade the current
 * card and set mHidden, which stops the preparation and animation chains at their next step.
 */
package p4t.smdg.modules.game.main_view.cards.speed_dating;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.helpers.NotifySender;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UsersDataManager;
import p4t.smdg.modules.game.main_view.cards.Card;

public class SpeedDatingCardManager extends EventDispatcher {
    /**
     * Raised when the card at index 0 of mSDArray holds the next user's data; showNext listens for
     * it once per advance.
     */
    public static final String DATA_PREPARED = "DATA_PREPARED";
    /**
     * Batch size requested from UsersDataManager each time the queue is empty.
     */
    private static final int LOW_SPEED_DATING_USERS_LIMIT_FOR_UPDATE = 2;
    /**
     * Passed to setDuration for the slide-down of the incoming card, and SPEED_TO_HIDE for the
     * slide-out.
     */
    public static final int SPEED_TO_SHOW = 150;
    public static final int SPEED_TO_HIDE = 150;
    /**
     * Queue of users not yet shown. It is static, so it is shared by every manager instance, and
     * stopAndDestruct clears it for all of them.
     */
    private static List<UserInfo> mSpeedDatingUsers = null;
    /**
     * Holds exactly two cards after construction; after showCard, index 1 is the card on show and
     * index 0 is the one filled next.
     */
    private List<SpeedDatingCard> mSDArray;
    private SpeedDatingCard mCurrentCard = null;
    /**
     * This flag and mUserCardPreparing are set while a batch loads or a card is filled, and
     * prepareNextCard returns early while either one is set.
     */
    private boolean mIsDataPreparing = false;
    private boolean mUserCardPreparing = false;
    private FragmentActivity mUIContext;
    /**
     * Dot count of the progress label, cycling through 1, 2, 3 and back to 1.
     */
    private int mProgressStep = 1;
    private TextView mLoadingProgress = null;
    private TextView mLoadingProgressDots = null;
    private Handler mHandler = null;
    /**
     * Non-null while the dots loop is scheduled; startProgress uses it to avoid starting a second
     * loop.
     */
    private Runnable mLoadingProgressTask = null;
    private static final int HIDE_SHOW_DURATION = 300;
    /**
     * Set by hide and cleared by show; the chained callbacks stop at their next step while it is
     * set.
     */
    private boolean mHidden = false;

    public SpeedDatingCardManager(View cardsView) {
        if (!mIsDead) {
            mHandler = new Handler();
            mSDArray = new ArrayList<>(2);
            mUIContext = UI.getUIContext();
            SpeedDatingCard tmpSdCard;
            tmpSdCard = new SpeedDatingCard(cardsView.findViewById(R.id.speed_date_item1));
            mSDArray.add(tmpSdCard);
            tmpSdCard = new SpeedDatingCard(cardsView.findViewById(R.id.speed_date_item2));
            mSDArray.add(tmpSdCard);
            mLoadingProgress = (TextView) cardsView.findViewById(R.id.txtLoading);
            mLoadingProgressDots = (TextView) cardsView.findViewById(R.id.txtLoadingDots);
            // mLoadingProgressTask is still null here, so only the label hiding takes effect.
            this.stopProgress();
        }
    }

    private void showCard(final IListener onReadyListener) {
        if (mIsDead) return;
        // Rotation example: [A, B] becomes [B, A], so A is the new current card and slides in from
        // index 1, while B at index 0 is free to take the next user.
        mCurrentCard = mSDArray.remove(0);
        mSDArray.add(mCurrentCard);
        this.showNextCardWithAnimation(mSDArray.get(0), mSDArray.get(1), onReadyListener);
    }

    private void showNextCardWithAnimation(final SpeedDatingCard pCardToHide, final SpeedDatingCard pCardToShow, final IListener onReadyListener) {
        if (mIsDead) return;
        this.moveCardDown(pCardToShow, SPEED_TO_SHOW, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;//dead after adding listener
                // Marking the index-0 card stale makes prepareNextCard load the next user into it
                // instead of raising DATA_PREPARED at once.
                pCardToHide.isUpdated = false;
                pCardToHide.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDead) {
                            //dead after adding listener
                            AnalyticsModule.sendYMStats("показано_карточек_БЗ");
                            // While hidden, the ready listener and the prefetch are skipped; show
                            // later resumes through showNext or fades the current card back in.
                            if (mHidden) return;
                            if (onReadyListener != null) {
                                onReadyListener.onCall();
                            }
                            // Prefetches the next user while the current card is on screen,
                            // without the progress label.
                            prepareNextCard(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * pNeedProgress is true only from showNext, so the dots appear while a user waits for the next
     * card and not during background prefetches.
     */
    private void prepareNextCard(boolean pNeedProgress) {
        if (mIsDead || mHidden) return;
        // A load already in flight calls back into prepareNextCard itself, so this call only adds
        // the progress label.
        if (mIsDataPreparing) {
            if (pNeedProgress) {
                startProgress();
            }
            return;
        }
        if (mUserCardPreparing) {
            if (pNeedProgress) {
                startProgress();
            }
            return;
        }
        // The back card already has data, for example from an earlier prefetch, so a waiting
        // showNext can proceed immediately.
        if (mSDArray.get(0).isUpdated) {
            dispatchEvent(DATA_PREPARED);
            return;
        }
        // With an empty queue, a batch is fetched and preparation retries from the completion
        // callback; that callback also runs after an empty batch or an exception, so the retry
        // then fetches again.
        if (mSpeedDatingUsers == null || mSpeedDatingUsers.size() <= 0) {
            mIsDataPreparing = true;
            if (pNeedProgress) {
                startProgress();
            }
            this.loadUsers(new IListener() {
                @Override
                public void onCall(final Object... args) {
                    if (mIsDead) return;
                    mIsDataPreparing = false;
                    prepareNextCard(false);
                }
            });
            return;
        }
        // Takes the head of the queue, so each queued user is given to a card once.
        final UserInfo tmpUserInfo = mSpeedDatingUsers.remove(0);
        mUserCardPreparing = true;
        mSDArray.get(0).updateData(tmpUserInfo, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;
                mUserCardPreparing = false;
                if (mHidden) return;
                // DATA_PREPARED is raised only after the progress label has been hidden on the UI
                // thread.
                stopProgress(new IListener() {
                    @Override
                    public void onCall(final Object... args) {
                        if (mIsDead) return;
                        dispatchEvent(DATA_PREPARED);
                    }
                });
            }
        });
    }

    /**
     * Does nothing while a loop is already running. Otherwise it resets the dots to one, runs the
     * first frame on the UI thread, and the frame then repeats itself every 350 ms through
     * mHandler.
     */
    public void startProgress() {
        if (mIsDead || mLoadingProgressTask != null) return;
        mProgressStep = 1;
        mLoadingProgressTask = new Runnable() {
            @Override
            public void run() {
                if (mIsDead) return;
                mLoadingProgress.setVisibility(View.VISIBLE);
                mLoadingProgressDots.setVisibility(View.VISIBLE);
                // Step 1 shows one dot, step 2 shows two and step 3 shows three; the increment
                // below turns 4 back into 1.
                if (mProgressStep == 1) {
                    mLoadingProgressDots.setText(".");
                } else if (mProgressStep == 2) {
                    mLoadingProgressDots.setText("..");
                } else if (mProgressStep == 3) {
                    mLoadingProgressDots.setText("...");
                }
                mProgressStep++;
                if (mProgressStep > 3) {
                    mProgressStep = 1;
                }
                // Reposting itself keeps the loop alive until stopProgress removes this callback
                // from mHandler.
                mHandler.postDelayed(this, 350);
            }
        };
        mUIContext.runOnUiThread(mLoadingProgressTask);
    }

    /**
     * Cancels the dots loop and hides both labels on the UI thread; when no loop is running, only
     * the hiding takes effect.
     */
    public void stopProgress() {
        if (mIsDead) return;
        if (mHandler != null && mLoadingProgressTask != null) {
            mHandler.removeCallbacks(mLoadingProgressTask);
            mLoadingProgressTask = null;
        }
        if (mUIContext != null) {
            mUIContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsDead) return;
                    mLoadingProgress.setVisibility(View.INVISIBLE);
                    mLoadingProgressDots.setVisibility(View.INVISIBLE);
                    mLoadingProgressDots.setText("");
                }
            });
        }
    }

    /**
     * Works like stopProgress(), then calls pListener from a second post to the dots view, so it
     * runs after the labels have been hidden.
     */
    public void stopProgress(final IListener pListener) {
        if (mIsDead) return;
        if (mHandler != null && mLoadingProgressTask != null) {
            mHandler.removeCallbacks(mLoadingProgressTask);
            mLoadingProgressTask = null;
        }
        if (mUIContext != null) {
            mUIContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsDead) return;
                    mLoadingProgress.setVisibility(View.INVISIBLE);
                    mLoadingProgressDots.setVisibility(View.INVISIBLE);
                    mLoadingProgressDots.setText("");
                    mLoadingProgressDots.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pListener != null) {
                                pListener.onCall();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Appends a fetched batch to the static queue and clears the received list. onCompleteListener
     * is called on success, on an empty batch and after an exception, but not when args or its
     * first element is null.
     */
    private void loadUsers(final IListener onCompleteListener) {
        if (mIsDead) return;
        UsersDataManager.getInstance().getSomeUsers(LOW_SPEED_DATING_USERS_LIMIT_FOR_UPDATE, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;
                try {
                    if (args == null || args[0] == null) return;
                    // args[0] must be a CopyOnWriteArrayList; any other type throws
                    // ClassCastException, which the catch below logs before calling the completion
                    // listener.
                    List<UserInfo> tmpUsersInfo = (CopyOnWriteArrayList<UserInfo>) args[0];
                    if (tmpUsersInfo.size() > 0) {
                        if (mSpeedDatingUsers == null) {
                            mSpeedDatingUsers = new ArrayList<>();
                        }
                        mSpeedDatingUsers.addAll(tmpUsersInfo);
                        tmpUsersInfo.clear();
                    } else {
                        Out._l("sm_ud SDCM :: ZERO UserInfoArr size !!! ");
                    }
                    if (onCompleteListener != null) {
                        onCompleteListener.onCall();
                    }
                } catch (Exception e) {
                    Out.err(e);
                    if (onCompleteListener != null) {
                        onCompleteListener.onCall();
                    }
                }
            }
        });
    }

    /**
     * Works in two phases. With a card on show, it slides that card out and calls itself again
     * when the animation ends; with no card on show, it waits for DATA_PREPARED and starts
     * preparation with the progress label.
     */
    public void showNext(final IListener onReadyListener) {
        if (mIsDead) return;
        if (mCurrentCard != null) {
            moveCardRight(mCurrentCard, SPEED_TO_HIDE, new IListener() {
                @Override
                public void onCall(final Object... args) {
                    if (mIsDead) return;//dead after adding listener
                    if (mHidden) return;
                    showNext(onReadyListener);
                }
            });
            // Cleared immediately, so a call made before the slide-out ends takes the waiting
            // branch.
            mCurrentCard = null;
        } else {
            // Removing earlier listeners first keeps a single waiter, so repeated calls do not
            // show several cards for one DATA_PREPARED.
            removeEvent(DATA_PREPARED);
            addEvent(DATA_PREPARED, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (mIsDead || mHidden) return;
                    // One-shot listener: it removes itself before showing, so a later prefetch's
                    // DATA_PREPARED does not advance the stack on its own.
                    removeEvent(DATA_PREPARED, this);
                    showCard(onReadyListener);
                }
            });
            this.prepareNextCard(true);
        }
    }

    /**
     * Returns the user of the card on show; mCurrentCard is null between the slide-out in showNext
     * and the next showCard.
     */
    public UserInfo getCurrentCardUserInfo() {
        return mCurrentCard.getUserInfo();
    }

    /**
     * Slides the card right by its layout width, then hides it and restores its x so it sits in
     * place for its next entry. Example: x 0 with width 300 animates to x 300, then x is set back
     * to 0.
     */
    private void moveCardRight(final Card pCardToHide, final int pSpeedToHide, final IListener pListener) {
        if (mIsDead) return;
        final float tmpX = pCardToHide.getView().getX();
        AnimationGlobal.animate(pCardToHide.getView(), this, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;// dead after adding listeners
                pCardToHide.hide();
                pCardToHide.getView().setX(tmpX);
                pCardToHide.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDead && pListener != null) {
                            pListener.onCall();
                        }
                    }
                });
            }
        }).x(pCardToHide.getView().getX() + pCardToHide.getView().getLayoutParams().width).setDuration(pSpeedToHide);
    }

    /**
     * Places the card one layout height above the top and animates y back to its recorded value.
     * Example: height 400 and y 20 start at y -400 and end at y 20.
     */
    private void moveCardDown(final Card cardToShow, final int speedToShow, final IListener listener) {
        if (mIsDead) return;
        final float tmpY = cardToShow.getView().getY();
        float yNew = 0 - cardToShow.getView().getLayoutParams().height;
        cardToShow.getView().setY(yNew);
        cardToShow.show();
        AnimationGlobal.animate(cardToShow.getView(), this, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;// dead after adding listeners
                cardToShow.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDead && listener != null) {
                            listener.onCall();
                        }
                    }
                });
            }
        }).y(tmpY).setDuration(speedToShow);
    }

    /**
     * Acts only after hide. It resumes through showNext if no card was on show, and otherwise
     * fades the current card back in.
     */
    public void show(IListener listener) {
        if (mIsDead || !mHidden) return;
        mHidden = false;
        if (mCurrentCard == null) {
            this.showNext(listener);
        } else {
            this.doShowCardWithAnimation(mCurrentCard, listener);
        }
    }

    private void doShowCardWithAnimation(final SpeedDatingCard card, final IListener onReadyListener) {
        if (mIsDead) return;
        // Made visible before the alpha animation to 1, because doHideCardWithAnimation left the
        // card hidden at alpha 0.
        card.show();
        AnimationGlobal.animate(card.getView(), this, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;   //dead after adding listener
                card.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDead && onReadyListener != null) {
                            onReadyListener.onCall();
                        }
                    }
                });
            }
        }).alpha(1).setDuration(HIDE_SHOW_DURATION);
    }

    /**
     * A second hide while already hidden calls the listener at once. Otherwise mHidden is set
     * immediately so that running chains stop, and the fade is handed to
     * AnimationGlobal.doAfterAnimations.
     */
    public void hide(final IListener listener) {
        if (mIsDead) return;
        if (mHidden) {
            if (listener != null) {
                listener.onCall();
            }
        } else {
            mHidden = true;
            AnimationGlobal.doAfterAnimations(new IListener() {
                @Override
                public void onCall(final Object... args) {
                    if (!mIsDead) {
                        //dead after adding listener
                        doHideGraphics(listener);
                    }
                }
            }, this);
        }
    }

    private void doHideGraphics(final IListener listener) {
        if (mIsDead) return;
        // When no card is visible, there is nothing to fade, so only the progress label is
        // cleared.
        if (mCurrentCard == null || !mCurrentCard.isVisible()) {
            this.stopProgress();
            if (listener != null) {
                listener.onCall();
            }
            return;
        }
        this.doHideCardWithAnimation(mCurrentCard, listener);
    }

    private void doHideCardWithAnimation(final SpeedDatingCard card, final IListener listener) {
        if (mIsDead) return;
        AnimationGlobal.animate(card.getView(), this, new IListener() {
            @Override
            public void onCall(final Object... args) {
                if (mIsDead) return;   //dead after adding listener
                // Hidden at the end of the fade, with alpha left at 0 until
                // doShowCardWithAnimation restores it.
                card.hide();
                card.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDead && listener != null) {
                            listener.onCall();
                        }
                    }
                });
            }
        }).alpha(0).setDuration(HIDE_SHOW_DURATION);
    }

    /**
     * Ignored unless a card is visible. It sends a like notification for that card's user, shows
     * the heart, and posts the analytics event and the listener call to the card view.
     */
    public void likeClick(final IListener listener) {
        if (mIsDead || mCurrentCard == null || !mCurrentCard.isVisible()) return;
        NotifySender.sendLikeNotify(mCurrentCard.getUserInfo().mUserID);
        SpeedDatingCard tmpCurrentCard = mCurrentCard;
        tmpCurrentCard.showHeart();
        mCurrentCard.getView().post(new Runnable() {
            @Override
            public void run() {
                if (!mIsDead) {
                    AnalyticsModule.sendYMStats("отправлено_лайков_через_БЗ");
                    if (listener != null) {
                        listener.onCall();
                    }
                }
            }
        });
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            // Set first, so callbacks still queued see the flag and return before touching the
            // fields nulled below.
            mIsDead = true;
            AnimationGlobal.clearClass(this);
            this.removeEvent(DATA_PREPARED);
            mCurrentCard = null;
            if (mHandler != null) {
                // Passing null removes every pending callback and message on this handler,
                // including the dots loop.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            mHidden = false;
            mIsDataPreparing = false;
            mLoadingProgress = null;
            mLoadingProgressDots = null;
            mLoadingProgressTask = null;
            mProgressStep = 1;
            if (mSDArray != null) {
                if (mSDArray.size() > 0 && mSDArray.get(0) != null) {
                    mSDArray.get(0).stopAndDestruct();
                }
                if (mSDArray.size() > 1 && mSDArray.get(1) != null) {
                    mSDArray.get(1).stopAndDestruct();
                }
                mSDArray.clear();
                mSDArray = null;
            }
            if (mSpeedDatingUsers != null) {
                // The queue is static, so clearing it here empties it for every other manager
                // instance as well.
                mSpeedDatingUsers.clear();
                mSpeedDatingUsers = null;
            }
            mUIContext = null;
            mUserCardPreparing = false;
            super.stopAndDestruct();
        }
    }
}
