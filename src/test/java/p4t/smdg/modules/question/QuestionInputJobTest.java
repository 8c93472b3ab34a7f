package p4t.smdg.modules.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.super_game.SuperGameJobTest;
import p4t.smdg.modules.user_space.UserSpaceManager;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * A woman without a question is asked for one in the game view; a short one is refused, a saved one
 * gets its question mark.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionInputJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** A woman online with that VK account, asked for her question. */
    static SMActivity askedForAQuestion(String pAccount) throws Exception {
        // no super game partner meanwhile, and no update offer over the question
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        Gate.sVersion.put("ver", 1);
        SMActivity tmpActivity = OnboardingTest.online(pAccount, R.id.btnFemale);
        SuperGameJobTest.waitForShown(tmpActivity, R.id.etQuestionInput);
        return tmpActivity;
    }

    @Test
    public void aShortQuestionIsRefusedAndASavedOneGetsItsQuestionMark() throws Exception {
        final SMActivity tmpActivity = askedForAQuestion("1005");
        EditText tmpInput = (EditText) tmpActivity.findViewById(R.id.etQuestionInput);
        tmpInput.setText("Cats?");
        StartAppTest.idle();
        tmpActivity.findViewById(R.id.btnSaveQuestion).performClick();
        assertEquals("Please type at least 10 characters.", ShadowToast.getTextOfLatestToast());

        tmpInput.setText("Do you like to travel");
        StartAppTest.idle();
        tmpActivity.findViewById(R.id.btnSaveQuestion).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Do you like to travel?".equals(Gate.profile(me()).optString("qsn"))
                        && tmpActivity.findViewById(R.id.etQuestionInput) == null;
            }
        });
        assertEquals("Do you like to travel?", UserInfoManager.getInstance().getUserInfo().mQuestion);
    }

    @Test
    public void aQuestionSavedWhileTheOverlayClosesIsKeptAndItsProgressGoes() throws Exception {
        SMActivity tmpActivity = askedForAQuestion("1002");
        ((EditText) tmpActivity.findViewById(R.id.etQuestionInput)).setText("Where shall we meet");
        StartAppTest.idle();
        tmpActivity.findViewById(R.id.btnSaveQuestion).performClick();
        Dialog tmpProgress = ShadowDialog.getLatestDialog();
        assertTrue(tmpProgress instanceof ProgressDialog && tmpProgress.isShowing());
        // a messages notification opens the list while the save is on its way
        UserSpaceManager.getManager().showMessagesList();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Where shall we meet?".equals(UserInfoManager.getInstance().getUserInfo().mQuestion);
            }
        });
        assertEquals("Where shall we meet?", Gate.profile(me()).optString("qsn"));
        assertFalse(tmpProgress.isShowing());
    }
}
