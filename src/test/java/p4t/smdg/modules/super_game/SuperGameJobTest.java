package p4t.smdg.modules.super_game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import p4t.smdg.R;
import p4t.smdg.RegionDecoderDefaults;
import p4t.smdg.SMActivity;
import p4t.smdg.core.framework.animation.AnimationGlobal;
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
 * picture pairs in level 3 (their halves cut with RegionDecoderDefaults), then the score screen,
 * whose "be closer" opens the chat with the partner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegionDecoderDefaults.class)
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

    private static Bitmap bitmap(ImageView pView) {
        return pView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) pView.getDrawable()).getBitmap() : null;
    }

    /** The lives the bar shows. */
    private static int lives(SMActivity pActivity) {
        int tmpLives = 0;
        for (int i = 1; i <= 8; i++) {
            View tmpLife = pActivity.findViewById(pActivity.getResources().getIdentifier("ivLives_" + i, "id", pActivity.getPackageName()));
            if (tmpLife.isShown() && tmpLife.getAlpha() > 0) tmpLives++;
        }
        return tmpLives;
    }

    /** The score the counter shows. */
    private static int score(SMActivity pActivity) {
        return Integer.parseInt(((TextView) pActivity.findViewById(R.id.txtScorerCounter)).getText().toString());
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

        // level 3: each pair shows both halves; the stand-in partner picks picture 1 (the pair's left
        // half, shown on either side), so picking it raises the score and picking the other costs a life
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
            List<Intent> tmpSent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Bundle tmpPair = tmpSent.get(tmpSent.size() - 1).getBundleExtra("data");
            final Bitmap tmpFirst = tmpPair.getParcelable("left_bitmap");
            final Bitmap tmpSecond = tmpPair.getParcelable("right_bitmap");
            final ImageView tmpLeft = (ImageView) tmpActivity.findViewById(R.id.ivImageLeft);
            final ImageView tmpRight = (ImageView) tmpActivity.findViewById(R.id.ivImageRight);
            OnboardingTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return tmpLeft.isShown() && tmpLeft.isClickable() && !AnimationGlobal.checkAnimationsProgress()
                            && (bitmap(tmpLeft) == tmpFirst && bitmap(tmpRight) == tmpSecond || bitmap(tmpLeft) == tmpSecond && bitmap(tmpRight) == tmpFirst);
                }
            });
            final int tmpScore = score(tmpActivity);
            final int tmpLives = lives(tmpActivity);
            final boolean tmpMatch = i != 1;
            (bitmap(tmpLeft) == tmpFirst == tmpMatch ? tmpLeft : tmpRight).performClick();
            OnboardingTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean tmpRaised = score(tmpActivity) > tmpScore;
                    return tmpMatch ? tmpRaised && lives(tmpActivity) == tmpLives : !tmpRaised && lives(tmpActivity) == tmpLives - 1;
                }
            });
        }

        // the score: the stand-in partner scored only the mutual like, so the crown is the user's
        waitForShown(tmpActivity, R.id.btnBeCloser);
        waitForShown(tmpActivity, R.id.ivMyCrown);
        assertFalse(tmpActivity.findViewById(R.id.ivPartnerCrown).isShown());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tmpActivity.findViewById(R.id.btnBeCloser).performClick();
        waitForView(ChatModel.class);
        waitForText(tmpActivity, R.id.txtUserCardName, "Anna");
        tmpActivity.onBackPressed();
        waitForView(GameManager.class);
    }
}
