package p4t.smdg.modules.super_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.SpeedDatingJobTest;
import standin.GameRooms;
import standin.StandIns;

/**
 * Leaving a running super game: Back asks first; a long pause stops the game, and the return tells
 * the user so; a later short pause stops nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperGameQuitTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    public static String message(AlertDialog pDialog) {
        return ((TextView) pDialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The user leaves the app for that long and comes back. */
    static void pause(Duration pFor) {
        StartAppTest.sController.pause();
        shadowOf(Looper.getMainLooper()).idleFor(pFor);
        StartAppTest.sController.resume();
        StartAppTest.idle();
    }

    @Test
    public void pausesStopTheGameOnlyWhenLongAndBackAsksToQuit() throws Exception {
        // no partner while the user is away: a long pause ends the matchmaking, the return starts it again
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        final SMActivity tmpActivity = OnboardingTest.online("1007", R.id.btnMale);
        SpeedDatingJobTest.card(tmpActivity);
        GameRooms.sPartnerWait = 3000;
        pause(Duration.ofSeconds(11));
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SuperGameNextTest.superGameRuns();
            }
        });
        // in the round a short pause stops nothing
        pause(Duration.ofSeconds(2));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(SuperGameNextTest.superGameRuns());

        SuperGameJobTest.toLevel2(tmpActivity);
        tmpActivity.onBackPressed();
        AlertDialog tmpQuit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit the game?", message(tmpQuit));
        tmpQuit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartAppTest.idle();
        assertTrue(tmpActivity.findViewById(R.id.ivL2Stone1).isShown());

        // a long pause in level 2 stops the game, and the return says so
        pause(Duration.ofSeconds(11));
        AlertDialog tmpStopped = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tmpStopped.isShowing());
        assertEquals("The game was stopped.", message(tmpStopped));
    }
}
