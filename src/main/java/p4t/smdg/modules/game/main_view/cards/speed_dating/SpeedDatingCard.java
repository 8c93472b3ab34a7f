/*
 * One card in the speed dating stack, which adds a heart overlay to the base Card. The overlay is
 * looked up from the card view at construction, hidden again each time new user data is loaded,
 * and shown by showHeart after a like. Calls made after stopAndDestruct do nothing, since the
 * overlay reference is dropped there.
 */
package p4t.smdg.modules.game.main_view.cards.speed_dating;

import android.view.View;
import android.widget.FrameLayout;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.modules.game.main_view.cards.Card;

public class SpeedDatingCard extends Card implements IDestructible {
    private FrameLayout mHeart = null;

    public SpeedDatingCard(View mainView) {
        super(mainView);
        if (!mIsDead) {
            mHeart = (FrameLayout) mMainView.findViewById(R.id.flAvaHeart);
        }
    }

    @Override
    public void updateData(UserInfo userInfo, IListener afterUpdate) {
        super.updateData(userInfo, afterUpdate);
        if (!mIsDead) {
            hideHeart();
        }
    }

    public void showHeart() {
        if (!mIsDead) {
            mHeart.setVisibility(View.VISIBLE);
        }
    }

    public void hideHeart() {
        if (!mIsDead) {
            mHeart.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;
            mHeart = null;
            super.stopAndDestruct();
        }
    }
}
