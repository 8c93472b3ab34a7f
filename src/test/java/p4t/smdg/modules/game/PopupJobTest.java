package p4t.smdg.modules.game;

import static org.junit.Assert.assertTrue;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.view.View;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.modules.auth.OnboardingTest;
import standin.GameRooms;
import standin.StandIns;

/**
 * The pop-up bar of the game view: another user who viewed the user's profile shows up in it, and a
 * tap opens their profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupJobTest {
    static final int[] ITEMS = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6, R.id.iv7};

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    static View shownItem(SMActivity pActivity) {
        for (int tmpId : ITEMS) {
            View tmpItem = pActivity.findViewById(tmpId);
            if (tmpItem != null && tmpItem.isShown()) return tmpItem;
        }
        return null;
    }

    @Test
    public void aViewShowsAPopUpThatOpensTheViewersProfile() throws Exception {
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        watchProfile();
        // the pop-up bar comes with the game's first card
        SpeedDatingJobTest.card(tmpActivity);
        new Peer(ANNA).popUp(me(), 2, "seeYou");
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownItem(tmpActivity) != null && !AnimationGlobal.checkAnimationsProgress();
            }
        });
        shownItem(tmpActivity).performClick();
        waitForText(tmpActivity, R.id.txtUserCardHeader, "She looked at you");
        waitForText(tmpActivity, R.id.txtUserCardName, "Anna");
        assertTrue(PROFILE.get());
    }
}
