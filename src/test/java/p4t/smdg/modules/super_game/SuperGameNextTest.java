package p4t.smdg.modules.super_game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.user_space.UserSpaceManager;
import standin.GameRooms;
import standin.StandIns;

/**
 * Next in level 1 starts matchmaking again; in level 2, stones that match none of the partner's
 * end the game.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperGameNextTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    public static boolean superGameRuns() {
        return !((GameManager) UserSpaceManager.getManager().mCurrentView).canShowLike();
    }

    @Test
    public void nextFindsAnotherRoundAndUnmatchedStonesEndTheGame() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1004", R.id.btnMale);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return superGameRuns();
            }
        });
        tmpActivity.findViewById(R.id.btnNext).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !superGameRuns();
            }
        });

        SuperGameJobTest.toLevel2(tmpActivity);
        List<Object> tmpPartners = GameRooms.standInStones(me());
        int tmpPicked = 0;
        for (int i = 1; i <= 16; i++) {
            ImageView tmpCell = (ImageView) tmpActivity.findViewById(tmpActivity.getResources().getIdentifier("ivL2Stone" + i, "id", tmpActivity.getPackageName()));
            String tmpStone = tmpActivity.getResources().getResourceEntryName(shadowOf(tmpCell.getDrawable()).getCreatedFromResId());
            if (!tmpPartners.contains(Integer.parseInt(tmpStone.substring("stone".length())))) {
                tmpCell.performClick();
                tmpPicked++;
            }
        }
        assertEquals(8, tmpPicked);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog tmpAlert = ShadowAlertDialog.getLatestAlertDialog();
                return tmpAlert != null && tmpAlert.isShowing()
                        && SuperGameQuitTest.message(tmpAlert).equals("Your choices did not match. The game is over.");
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !superGameRuns();
            }
        });
    }
}
