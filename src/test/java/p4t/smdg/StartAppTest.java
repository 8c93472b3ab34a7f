package p4t.smdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.ui.BaseFragment;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.server.api.ApiInterface;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.modules.auth.AuthManager;
import p4t.smdg.modules.preintro.LoadingManager;
import standin.StandIns;

/**
 * The app as a new user starts it. `start` is the README's start command: it starts the stand-in
 * servers beside the app and prints the screen that shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Starts the app as a new user in a new process. An earlier test's app stays in statics, while the
     * main looper drops its messages between tests: so log it out, drop its pause and resume listeners
     * (the dropped connection's would connect again, logged out), its loader and connection, and the
     * request and picture queues whose drain loops lost their messages.
     */
    public static SMActivity launch() throws Exception {
        new AuthManager().stopAndDestruct();
        GlobalEventDispatcher.getInstance().removeEvent(AppStateManager.APP_PAUSED);
        GlobalEventDispatcher.getInstance().removeEvent(AppStateManager.APP_RESUMED);
        LoadingManager.forceHide();
        for (Class<?> tmpSingleton : new Class<?>[]{SFInterface.class, AmfInterface.class, ApiInterface.class, NextPhotoManager.class}) {
            for (Field tmpField : tmpSingleton.getDeclaredFields()) {
                if (tmpField.getType() == tmpSingleton) {
                    tmpField.setAccessible(true);
                    if (tmpField.get(null) instanceof SFInterface) ((SFInterface) tmpField.get(null)).stop();
                    tmpField.set(null, null);
                }
            }
        }
        return startAgain();
    }

    /** The lifecycle of the activity the last start made (to pause and resume it). */
    public static ActivityController<SMActivity> sController;

    /** Starts the app again, keeping what it stored. */
    public static SMActivity startAgain() {
        // frames only when a test moves the clock: the intro's arrow blinks endlessly
        ShadowChoreographer.setPaused(true);
        sController = Robolectric.buildActivity(SMActivity.class).setup();
        SMActivity tmpActivity = sController.get();
        idle();
        return tmpActivity;
    }

    /** Runs the main looper for one frame: with the Choreographer paused, frames need the clock to move. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until that screen shows (DB work runs on background threads). */
    public static String waitForScreen(SMActivity pActivity, String pScreen) throws InterruptedException {
        for (int i = 0; i < 500 && !pScreen.equals(screen(pActivity)); i++) {
            Thread.sleep(10);
            idle();
        }
        return screen(pActivity);
    }

    /** The layout name of the screen in the main place. */
    static String screen(SMActivity pActivity) {
        Fragment tmpFragment = pActivity.getSupportFragmentManager().findFragmentById(R.id.flMainLayout);
        int tmpLayout = tmpFragment == null ? 0 : ((BaseFragment) tmpFragment).fragmentXMLID;
        return tmpLayout == 0 ? "none" : pActivity.getResources().getResourceEntryName(tmpLayout);
    }

    public static List<String> visibleTexts(View pView, List<String> pTexts) {
        if (pView.getVisibility() != View.VISIBLE) return pTexts;
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
            pTexts.add(((TextView) pView).getText().toString());
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                visibleTexts(((ViewGroup) pView).getChildAt(i), pTexts);
            }
        }
        return pTexts;
    }

    static String describe(SMActivity pActivity) {
        String tmpScreen = screen(pActivity);
        System.out.println("Screen: " + tmpScreen);
        for (String tmpText : visibleTexts(pActivity.findViewById(R.id.flMainLayout), new ArrayList<String>())) {
            System.out.println("  " + tmpText);
        }
        return tmpScreen;
    }

    @Test
    public void start() throws Exception {
        StandIns.start();
        assertEquals("m_gender", describe(launch()));
    }

    @Test
    public void newUserGoesFromGenderThroughIntroToLogin() throws Exception {
        SMActivity tmpActivity = launch();
        tmpActivity.findViewById(R.id.btnMale).performClick();
        assertEquals("m_intro_ru", waitForScreen(tmpActivity, "m_intro_ru"));
        tmpActivity.findViewById(R.id.btnContinue).performClick();
        assertEquals("m_login", waitForScreen(tmpActivity, "m_login"));
        assertTrue(tmpActivity.findViewById(R.id.btnVkontakte).isShown());
        assertTrue(tmpActivity.findViewById(R.id.btnFacebook).isShown());
    }

    @Test
    public void aGooglePlayBuildMakesNoShortcut() throws Exception {
        launch();
        for (android.content.Intent tmpBroadcast : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(!"com.android.launcher.action.INSTALL_SHORTCUT".equals(tmpBroadcast.getAction()));
        }
    }
}
