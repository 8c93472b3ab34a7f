package p4t.smdg.modules.super_game;

import static org.junit.Assert.assertFalse;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.communicator.chat.ChatModel;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.game.SpeedDatingJobTest;
import p4t.smdg.modules.super_game.level3.Level3ImagePairLoader;
import p4t.smdg.modules.user_space.UserSpaceManager;
import p4t.smdg.modules.wizard.WizardJobTest;
import standin.StandIns;

/**
 * The super game against the stand-in partner: a mutual like in level 1, stones in level 2,
 * pictures in level 3, then the score screen, whose "be closer" opens the chat with the partner.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperGameJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    public static void waitForShown(final SMActivity pActivity, final int pView) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View tmpView = pActivity.findViewById(pView);
                return tmpView != null && tmpView.isShown();
            }
        });
    }

    /** From the game view: a mutual like in level 1 leads to the stones of level 2. */
    public static void toLevel2(final SMActivity tmpActivity) throws Exception {
        // level 1: the partner's card replaces the speed-dating one and the round starts
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((GameManager) UserSpaceManager.getManager().mCurrentView).canShowLike()
                        && SpeedDatingJobTest.cardNames(tmpActivity.findViewById(R.id.flMainPlace), new ArrayList<String>()).contains("Anna");
            }
        });
        tmpActivity.findViewById(R.id.btnLike).performClick();
        waitForShown(tmpActivity, R.id.ivL2Stone1);
    }

    @Test
    public void aMutualLikeLeadsThroughTheThreeLevelsToTheScoreAndTheChat() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1006", R.id.btnMale);
        toLevel2(tmpActivity);
        // level 2: its one-time wizard closes on Back; then pick eight stones
        WizardJobTest.waitForWizard(tmpActivity, true);
        tmpActivity.onBackPressed();
        WizardJobTest.waitForWizard(tmpActivity, false);
        for (int i = 1; i <= 8; i++) {
            tmpActivity.findViewById(tmpActivity.getResources().getIdentifier("ivL2Stone" + i, "id", tmpActivity.getPackageName())).performClick();
        }

        // level 3: a picture of each pair, once the pair has loaded, until the pictures or the lives run out
        for (int i = 0; i < 3 && tmpActivity.findViewById(R.id.btnBeCloser) == null; i++) {
            final Intent[] tmpLoad = new Intent[1];
            OnboardingTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    tmpLoad[0] = tmpLoad[0] != null ? tmpLoad[0] : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                    return tmpActivity.findViewById(R.id.btnBeCloser) != null || tmpLoad[0] != null;
                }
            });
            if (tmpLoad[0] == null) break;
            // the system runs the service that loads the pair
            Robolectric.buildIntentService(Level3ImagePairLoader.LoadImagePairService.class, tmpLoad[0]).create().handleIntent();
            OnboardingTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    View tmpLeft = tmpActivity.findViewById(R.id.ivImageLeft);
                    return tmpLeft != null && tmpLeft.isShown();
                }
            });
            for (int j = 0; j < 50; j++) StartAppTest.idle();
            tmpActivity.findViewById(R.id.ivImageLeft).performClick();
        }

        // the score: the stand-in partner scored only the mutual like, so the crown is the user's
        waitForShown(tmpActivity, R.id.btnBeCloser);
        waitForShown(tmpActivity, R.id.ivMyCrown);
        assertFalse(tmpActivity.findViewById(R.id.ivPartnerCrown).isShown());
        tmpActivity.findViewById(R.id.btnBeCloser).performClick();
        waitForView(ChatModel.class);
        waitForText(tmpActivity, R.id.txtUserCardName, "Anna");
        tmpActivity.onBackPressed();
        waitForView(GameManager.class);
    }
}
