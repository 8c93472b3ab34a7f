/*
 * Draws the lives strip of the game screen: up to eight life icons named ivLives_1 to ivLives_8,
 * plus two tappable avatars, the current user on the left and the partner on the right. When the
 * view is added to the stage it fires LIVES_BAR_ADDED, and LivesBarModel answers that by calling
 * initAvatars. Life changes are handed to runOnUI and only reveal or fade icons. The coordinate
 * and size getters report positions relative to the rlDirectChildOfScrollablePlace container.
 * Nearly every method checks the dead flag, and stopAndDestruct sets it before releasing listeners
 * and animations.
 */
package p4t.smdg.modules.super_game.lives_bar;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.profile.ProfileManager;
import p4t.smdg.modules.super_game.ViewSize;
import p4t.smdg.modules.super_game.level2.Coords;

public class LiveBarUI extends ObjectUI {

    /**
     * Fired each time the bar's view is added to the stage; LivesBarModel listens for it to fill
     * in the avatars.
     */
    public static final String LIVES_BAR_ADDED = "LIVES_BAR_ADDED";

    /**
     * Kept so stopAndDestruct can detach their click listeners; both stay null until initAvatars
     * runs.
     */
    private ImageView mLeftPlayer = null;
    private ImageView mRightPlayer = null;

    public LiveBarUI() {
        super(R.layout.m_lives_bar);

        // The stage event is turned into LIVES_BAR_ADDED, so listeners hear it only while the bar
        // is alive.
        addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... args) {
                if (!mIsDead) {
                    onAddedToStage();
                }
            }
        });
    }

    public void onAddedToStage() {
        dispatchEvent(LIVES_BAR_ADDED);
    }

    /**
     * Needs the layout inflated first. Binds the left avatar to the signed-in user from
     * UserInfoManager and the right one to the given player, and each avatar opens that user's
     * profile on tap. Image loads are keyed by this object's hashCode.
     */
    protected void initAvatars(final UserInfo player) {
        if (!mIsDead) {
            mLeftPlayer = (ImageView) mMainView.findViewById(R.id.ivMyPerson);

            mLeftPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks can arrive after destruction, so the flag is checked again. The user
                    // id is read when the click happens, not when the listener is bound.
                    if (!mIsDead) {
                        ProfileManager.showProfile(UserInfoManager.getInstance().getUserInfo().mUserID);
                    }
                }
            });

            UI.loadBitmapToImageView(this.hashCode(), mLeftPlayer, UserInfoManager.getInstance().getUserInfo().mPhoto_url_medium, true);

            mRightPlayer = (ImageView) mMainView.findViewById(R.id.ivRightPlayer);

            mRightPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {
                        ProfileManager.showProfile(player.mUserID);
                    }
                }
            });

            UI.loadBitmapToImageView(this.hashCode(), mRightPlayer, player.mPhoto_url_medium);
        }
    }

    /**
     * Reveals icons 1 through lives and leaves icons above that count as they are. For lives = 3,
     * ivLives_1 to ivLives_3 become VISIBLE and ivLives_4 to ivLives_8 are not touched.
     */
    public void setLives(final int lives) {
        if (!mIsDead) {
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the bar may be destroyed between scheduling this
                    // runnable and running it.
                    if (!mIsDead) {
                        StringBuilder tmpSB = null;
                        for (int i = 1; i <= 8; i ++) {
                            tmpSB = new StringBuilder("ivLives_");
                            tmpSB.append(i);
                            // Ids are resolved by name at run time, so the layout must hold views
                            // named ivLives_1 through ivLives_8.
                            int tmpViewId = mContext.getResources().getIdentifier(tmpSB.toString(), "id", mContext.getPackageName());
                            ImageView tmpView = (ImageView) mMainView.findViewById(tmpViewId);

                            if (i <= lives) {
                                tmpView.setVisibility(View.VISIBLE);
                            }
                        }

                        tmpSB.setLength(0);
                    }
                }
            });
        }
    }

    /**
     * lifePosNum is the 1-based slot to show, and values above 8 are ignored, so addLife(9) does
     * nothing. clearAnimation drops any view animation still attached to the icon.
     */
    public void addLife(final int lifePosNum) {
        if (!mIsDead) {
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDead) {
                        if (lifePosNum <= 8) {
                            StringBuilder tmpSB = new StringBuilder("ivLives_");
                            tmpSB.append(lifePosNum);
                            int tmpViewId = mContext.getResources().getIdentifier(tmpSB.toString(), "id", mContext.getPackageName());
                            ImageView tmpView = (ImageView) mMainView.findViewById(tmpViewId);
                            tmpView.setVisibility(View.VISIBLE);
                            tmpView.clearAnimation();

                            tmpSB.setLength(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * lives is the 1-based slot to fade, not the count that remains: LivesBarModel passes its
     * count before decrementing, so with 3 lives slot 3 fades. The icon is animated to alpha 0
     * with a duration of 200, with this bar as the animation owner. The listener may be null and
     * runs after the animation callback.
     */
    public void removeLife(final int lives, final IListener listener) {
        if (!mIsDead) {
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDead) {
                        if (lives <= 8) {
                            StringBuilder tmpSB = new StringBuilder("ivLives_");
                            tmpSB.append(lives);
                            int tmpViewId = mContext.getResources().getIdentifier(tmpSB.toString(), "id", mContext.getPackageName());
                            final ImageView tmpView = (ImageView) mMainView.findViewById(tmpViewId);

                            AnimationGlobal.animate(tmpView, LiveBarUI.this, new IListener() {
                                @Override
                                public void onCall(Object... args) {
                                    if (!mIsDead) {
                                        // The listener is queued through View.post instead of
                                        // being called straight from the animation callback. The
                                        // flag is checked both before posting and again when the
                                        // runnable runs.
                                        tmpView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!mIsDead) {
                                                    if (listener != null) {
                                                        listener.onCall();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }).alpha(0).setDuration(200);

                            tmpSB.setLength(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the field set by initAvatars, whereas the left-hand getter looks up its view again.
     */
    protected Coords getRightPlayerCoords() {
        return mIsDead ? null : getCoords(mRightPlayer);
    }

    public Coords getLeftPlayerCoords() {
        return mIsDead ? null : getCoords(mMainView.findViewById(R.id.ivMyPerson));
    }

    /**
     * Returns eight entries in slot order, with index 0 for ivLives_1, or null once the bar is
     * destroyed.
     */
    public List<Coords> getLivesCoords() {
        List<Coords> tmpCoordsList = null;

        if (!mIsDead) {
            tmpCoordsList = new ArrayList<>(8);

            for (int i = 1; i <= 8; i ++) {
                int tmpViewId = mContext.getResources().getIdentifier("ivLives_" + i, "id", mContext.getPackageName());
                tmpCoordsList.add(getCoords(mMainView.findViewById(tmpViewId)));
            }
        }

        return tmpCoordsList;
    }

    /**
     * Adds up getLeft and getTop along the parent chain until it reaches a view whose parent is
     * rlDirectChildOfScrollablePlace, giving the position inside that container. Example: an icon
     * at left 12 inside a row at left 40, whose parent is that container, yields mLeft = 52.
     */
    private Coords getCoords(View myView) {
        Coords    tmpCoords    = null;

        if (!mIsDead) {
            if (((View)myView.getParent()).getId() == R.id.rlDirectChildOfScrollablePlace) {
                tmpCoords       = new Coords();
                tmpCoords.mLeft = myView.getLeft();
                tmpCoords.mTop  = myView.getTop();
            } else {
                tmpCoords       = getCoords(((View) myView.getParent()));
                tmpCoords.mLeft += myView.getLeft();
                tmpCoords.mTop  += myView.getTop();
            }
        }

        return tmpCoords;
    }

    /**
     * ivLives_1 is measured as the size of every life icon. Android reports width and height as 0
     * until layout has run.
     */
    protected ViewSize getLiveSize() {
        return mIsDead ? null : new ViewSize(mMainView.findViewById(R.id.ivLives_1).getWidth(), mMainView.findViewById(R.id.ivLives_1).getHeight());
    }

    /**
     * The flag is set first so queued runnables and late clicks bail out.
     * AnimationGlobal.clearClass receives the same owner that removeLife passes to animate, and
     * the click listeners are detached before the base teardown.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;
            AnimationGlobal.clearClass(this);

            if (mLeftPlayer != null) {
                mLeftPlayer.setOnClickListener(null);
                mLeftPlayer = null;
            }

            if (mRightPlayer != null) {
                mRightPlayer.setOnClickListener(null);
                mRightPlayer = null;
            }

            super.stopAndDestruct();
        }
    }

}
