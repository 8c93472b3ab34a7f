package p4t.smdg.core.droid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.modules.super_game.SuperGameQuitTest;

/**
 * The start after a crash: the relaunch carries WERE_CRASH, and the app_error alert shows once, not
 * again when the activity is made anew from the same intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashRestartJobTest {

    @Test
    public void theCrashAlertShowsOnceAfterTheRelaunch() {
        ShadowChoreographer.setPaused(true);
        Intent tmpRelaunch = new Intent(RuntimeEnvironment.getApplication(), SMActivity.class).putExtra(RestartHandler.WERE_CRASH, true);
        ActivityController<SMActivity> tmpController = Robolectric.buildActivity(SMActivity.class, tmpRelaunch).create().start().resume().visible();
        StartAppTest.idle();
        AlertDialog tmpAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something went wrong. The app will restart.", SuperGameQuitTest.message(tmpAlert));
        tmpAlert.dismiss();

        // made anew (say, on a rotation) from the intent the activity holds
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(SMActivity.class, tmpController.get().getIntent()).create().start().resume().visible();
        StartAppTest.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
