/*
 * Drives the one super game card through its slide animations. show makes the card visible, resets
 * it to the off-screen default X and slides it to the first-show X. switchToLikeState slides it to
 * the like X and sets the heart to LIKE, and hide slides it back to the default X and then hides
 * it. Each caller callback is posted to the card view's queue and skipped if the manager was
 * destroyed in the meantime.
 */
package p4t.smdg.modules.super_game;

import android.view.ViewGroup;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.userinfo.UserInfo;

public class SuperGameCardManager extends EventDispatcher {

    /**
     * These values go to setDuration, so they are animation lengths in milliseconds, not speeds.
     */
    public static final int SPEED_TO_SHOW = 500;
    public static final int SPEED_TO_HIDE = 500;

    private SuperGameCard mSuperGameCard = null;

    public SuperGameCardManager(ViewGroup cardsView){
        if (!mIsDead) {
            //Initializing right card instance
            mSuperGameCard = new SuperGameCard(cardsView.findViewById(R.id.super_game_item));
            mSuperGameCard.setDefaultPos();
        }
    }

    /**
     * Show right card
     */
    public void show(final IListener listener) {
        if (!mIsDead) {
            moveCardLeft(new IListener() {
                @Override
                public void onCall(Object... data) {
                    // The wrapper calls the caller's listener with no arguments and drops any data
                    // from the animation callback.
                    if (!mIsDead && listener != null) {
                        listener.onCall();
                    }
                }
            });
        }
    }

    /**
     * Hide right card
     */
    public void hide(IListener listener) {
        if (!mIsDead) {
            moveCardRight(listener);
        }
    }

    /**
     * Move right card right
     */
    private void moveCardRight(final IListener listener) {
        if (!mIsDead) {
            animate(mSuperGameCard.getDefaultPosX(), SPEED_TO_HIDE, new IListener() {
                @Override
                public void onCall(Object... data) {
                    if (!mIsDead) {
                        mSuperGameCard.hide();

                        // Posting defers the caller's callback to a later pass of the view's
                        // message queue, so it runs after the current animation callback returns.
                        mSuperGameCard.getView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsDead && listener != null) {
                                    listener.onCall();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Move right card left
     */
    private void moveCardLeft(final IListener listener) {
        if (!mIsDead) {
            // Resetting to the default X first makes every show start from the right edge,
            // wherever the card was left.
            mSuperGameCard.show();
            mSuperGameCard.setDefaultPos();

            animate(mSuperGameCard.getFirstShowX(), SPEED_TO_SHOW, new IListener() {
                @Override
                public void onCall(Object... data) {
                    if (!mIsDead) {
                        mSuperGameCard.getView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsDead && listener != null) {
                                    listener.onCall();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Move right card to the like position and set right heart state to LIKE
     * @param listener - callback when the animation is over
     */
    public void switchToLikeState(final IListener listener) {
        if (!mIsDead) {
            animate(mSuperGameCard.getLikeX(), SPEED_TO_SHOW, new IListener() {
                @Override
                public void onCall(Object... data) {
                    if (!mIsDead) {
                        mSuperGameCard.setLikeRightHeart();

                        mSuperGameCard.getView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsDead && listener != null) {
                                    listener.onCall();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Animate right card to passed X position
     */
    private void animate(int xPos, int speed, IListener listener) {
        if (!mIsDead) {
            // This manager is passed along with the view; stopAndDestruct later calls clearClass
            // with the same object.
            AnimationGlobal.animate(mSuperGameCard.getView(), this, listener).x(xPos).setDuration(speed);
        }
    }

    /**
     * Prepare new data for user
     */
    public void prepareData(final UserInfo userInfo, final IListener listener) {
        // Delegates to the card's updateData, which receives the listener; ignored after
        // destruction.
        if (!mIsDead) {
            mSuperGameCard.updateData(userInfo, listener);
        }
    }

    /**
     * Returns null once the manager is destroyed or when there is no card.
     */
    public UserInfo getCurrentCardUserInfo() {
        return !mIsDead && mSuperGameCard != null ? mSuperGameCard.getUserInfo() : null;
    }

    @Override
    public void stopAndDestruct() {
        // Order: mark the manager dead, clear AnimationGlobal entries for this manager, destroy
        // the card, then run the base dispatcher's teardown.
        if (!mIsDead) {
            mIsDead = true;

            AnimationGlobal.clearClass(this);

            if (mSuperGameCard != null) {
                mSuperGameCard.stopAndDestruct();
                mSuperGameCard = null;
            }

            super.stopAndDestruct();
        }
    }
}
