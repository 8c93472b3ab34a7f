package p4t.smdg.modules.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.custom.CustomAutoCompleteTextView;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.preintro.LoadingManager;
import p4t.smdg.modules.user_space.UserSpaceManager;
import standin.Gate;
import standin.Platforms;
import standin.SmartFoxServer;
import standin.StandIns;

/**
 * A new user's way from the first screen into the user space, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** Runs the main looper until the condition holds (network and DB work run on other threads). */
    public static void waitFor(Callable<Boolean> pCondition) throws Exception {
        for (int i = 0; i < 1500 && !pCondition.call(); i++) {
            Thread.sleep(10);
            StartAppTest.idle();
        }
        assertTrue("waited in vain", pCondition.call());
    }

    /** A new user of that gender on the login screen. */
    public static SMActivity toLogin(int pGenderButton) throws Exception {
        SMActivity tmpActivity = StartAppTest.launch();
        tmpActivity.findViewById(pGenderButton).performClick();
        StartAppTest.waitForScreen(tmpActivity, "m_intro_ru");
        tmpActivity.findViewById(R.id.btnContinue).performClick();
        assertEquals("m_login", StartAppTest.waitForScreen(tmpActivity, "m_login"));
        return tmpActivity;
    }

    /** A new user who logs in with that VK account and reaches the screen given. */
    public static SMActivity loginVK(String pAccount, int pGenderButton, String pScreen) throws Exception {
        SMActivity tmpActivity = toLogin(pGenderButton);
        Platforms.signInAs("vk", pAccount);
        tmpActivity.findViewById(R.id.btnVkontakte).performClick();
        assertEquals(pScreen, StartAppTest.waitForScreen(tmpActivity, pScreen));
        settle();
        return tmpActivity;
    }

    /** As a user does, waits for the loader to fade out (and the app's request queues to drain meanwhile). */
    public static void settle() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoadingManager.zalipuhaUberiMenya();
            }
        });
    }

    /** Confirms the offered city and waits for the user space with its game view. */
    public static void confirmCityAndGoOnline(final SMActivity pActivity) throws Exception {
        final UserSpaceManager tmpEarlier = UserSpaceManager.getManager();
        pActivity.findViewById(R.id.btnThisCity).performClick();
        waitForUserSpace(tmpEarlier);
    }

    /** Waits until a user space newer than that one shows its game view, with the user online and no loader. */
    static void waitForUserSpace(final UserSpaceManager pEarlier) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSpaceManager.getManager() != pEarlier && UserSpaceManager.getManager().mCurrentView instanceof GameManager
                        && SmartFoxServer.isOnline(GeneralInfo.getInstance().getUserID()) && LoadingManager.zalipuhaUberiMenya();
            }
        });
    }

    /** A new user who logs in with that VK account, confirms the offered city and is online in the user space. */
    public static SMActivity online(String pAccount, int pGenderButton) throws Exception {
        SMActivity tmpActivity = loginVK(pAccount, pGenderButton, "m_city");
        confirmCityAndGoOnline(tmpActivity);
        return tmpActivity;
    }

    /** A new user who logs in with that Facebook account, gives a birthday, confirms the offered city and is online. */
    public static SMActivity onlineWithFacebook(String pAccount, int pGenderButton) throws Exception {
        SMActivity tmpActivity = toLogin(pGenderButton);
        Platforms.signInAs("fb", pAccount);
        tmpActivity.findViewById(R.id.btnFacebook).performClick();
        assertEquals("m_age", StartAppTest.waitForScreen(tmpActivity, "m_age"));
        settle();
        ((DatePicker) tmpActivity.findViewById(R.id.datePicker)).updateDate(1988, 3, 12);
        tmpActivity.findViewById(R.id.btnSend).performClick();
        assertEquals("m_city", StartAppTest.waitForScreen(tmpActivity, "m_city"));
        settle();
        confirmCityAndGoOnline(tmpActivity);
        return tmpActivity;
    }

    static SharedPreferences auth() {
        return GeneralInfo.getInstance().getAppContext().getSharedPreferences("sm_app_auth_data", Context.MODE_PRIVATE);
    }

    @Test
    public void genderIsStoredAndTheHiddenSwitchTurnsLogAndTestModeOn() throws Exception {
        SMActivity tmpActivity = StartAppTest.launch();
        View tmpWelcome = tmpActivity.findViewById(R.id.txtWelcome);
        try {
            for (int i = 1; i <= 12; i++) tmpWelcome.performClick();
            assertTrue(StartupVars.WRITE_LOG);
            assertFalse(StartupVars.TEST_BUILD);
            for (int i = 13; i <= 18; i++) tmpWelcome.performClick();
            assertTrue(StartupVars.TEST_BUILD);
            StartupVars.WRITE_LOG = StartupVars.TEST_BUILD = false;
            StartupVars.checkTestData();
            assertTrue(StartupVars.WRITE_LOG && StartupVars.TEST_BUILD);
        } finally {
            StartupVars.WRITE_LOG = StartupVars.TEST_BUILD = false;
        }
        tmpActivity.findViewById(R.id.btnFemale).performClick();
        assertEquals("m_intro_ru", StartAppTest.waitForScreen(tmpActivity, "m_intro_ru"));
        assertEquals(1, UserInfoManager.getInstance().getUserInfo().mGender);
    }

    @Test
    public void introShowsItsPicturesWhileScrollingAndLeadsOnOrBack() throws Exception {
        SMActivity tmpActivity = StartAppTest.launch();
        tmpActivity.findViewById(R.id.btnMale).performClick();
        StartAppTest.waitForScreen(tmpActivity, "m_intro_ru");
        View tmpLast = tmpActivity.findViewById(R.id.ivPresentation4);
        assertEquals(View.INVISIBLE, tmpLast.getVisibility());
        View tmpScroll = tmpActivity.findViewById(R.id.svPresentation);
        for (int y = 0; y <= tmpLast.getBottom(); y += 100) {
            tmpScroll.scrollTo(0, y);
            StartAppTest.idle();
        }
        assertEquals(View.VISIBLE, tmpLast.getVisibility());

        tmpActivity.onBackPressed();
        assertEquals("m_gender", StartAppTest.waitForScreen(tmpActivity, "m_gender"));
        tmpActivity.findViewById(R.id.btnMale).performClick();
        StartAppTest.waitForScreen(tmpActivity, "m_intro_ru");
        tmpActivity.findViewById(R.id.btnContinue).performClick();
        assertEquals("m_login", StartAppTest.waitForScreen(tmpActivity, "m_login"));
    }

    @Test
    public void vkLoginStoresTheSessionAndLoadsTheAppInfo() throws Exception {
        loginVK("1001", R.id.btnMale, "m_city");
        assertEquals(Platforms.VK_PREFIX + "1001", auth().getString("user_id", ""));
        assertEquals("0xC00000000000000L", auth().getString("general_info", ""));
        assertFalse(auth().getString("auth_key", "").isEmpty());
        assertEquals("Ivan", UserInfoManager.getInstance().getUserInfo().mUserName);
    }

    @Test
    public void theExchangeRefusesAnEmptyTokenAndTheLoginReportsIt() throws Exception {
        StartAppTest.launch();
        final AtomicInteger tmpOk = new AtomicInteger(), tmpErr = new AtomicInteger();
        VKAuthManager.getKeyFromOurServer("", new ITypedListener<String>() {
            @Override
            public void onCall(String pLocation) {
                tmpOk.incrementAndGet();
            }
        }, new IErrorListener() {
            @Override
            public void onError(Object... pArgs) {
                tmpErr.incrementAndGet();
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tmpErr.get() > 0;
            }
        });
        assertEquals(0, tmpOk.get());
    }

    @Test
    public void facebookLoginGoesThroughTheSameExchange() throws Exception {
        SMActivity tmpActivity = toLogin(R.id.btnFemale);
        Platforms.signInAs("fb", "2002");
        tmpActivity.findViewById(R.id.btnFacebook).performClick();
        // the Facebook birthday comes in a form the app doesn't read, so the age is asked
        assertEquals("m_age", StartAppTest.waitForScreen(tmpActivity, "m_age"));
        settle();
        assertEquals(Platforms.FB_PREFIX + "2002", auth().getString("user_id", ""));
        JSONObject tmpSaved = Gate.profile(Platforms.FB_PREFIX + "2002");
        assertEquals("Mary", tmpSaved.getString("name"));
        assertEquals("mary@mail.example", tmpSaved.getString("email"));
        assertEquals(1, tmpSaved.getInt("gender"));
    }

    @Test
    public void appInfoIsSavedLoadedAndAppliedAndASecondStartSkipsTheLogin() throws Exception {
        loginVK("1002", R.id.btnFemale, "m_city");
        String tmpId = Platforms.VK_PREFIX + "1002";
        JSONObject tmpSaved = Gate.profile(tmpId);
        assertEquals("Olga", tmpSaved.getString("name"));
        assertEquals("1994-7-3", tmpSaved.getString("birthday"));
        assertTrue(tmpSaved.getJSONObject("avatars").getString("ph_small").contains("vk1002"));
        UserInfo tmpMe = UserInfoManager.getInstance().getUserInfo();
        assertEquals(tmpId, tmpMe.mUserID);
        assertEquals("Moscow", tmpMe.mCity_name);
        assertEquals(0, GeneralInfo.getInstance().getVIPseconds());
        assertTrue(Math.abs(DateManager.getInstance().getDateGMT().getTime() - System.currentTimeMillis()) < 60000);

        SMActivity tmpSecond = StartAppTest.startAgain();
        assertFalse(LoadingManager.zalipuhaUberiMenya());
        assertEquals("m_city", StartAppTest.waitForScreen(tmpSecond, "m_city"));
        assertEquals("Olga", UserInfoManager.getInstance().getUserInfo().mUserName);
    }

    @Test
    public void aYoungUserGivesABirthdayAndGoesOnToTheCity() throws Exception {
        SMActivity tmpActivity = loginVK("1003", R.id.btnMale, "m_age");
        ((DatePicker) tmpActivity.findViewById(R.id.datePicker)).updateDate(1990, 2, 15);
        tmpActivity.findViewById(R.id.btnSend).performClick();
        assertEquals("m_city", StartAppTest.waitForScreen(tmpActivity, "m_city"));
        assertEquals("1990-3-15", Gate.profile(Platforms.VK_PREFIX + "1003").getString("birthday"));
    }

    @Test
    public void aCityFoundBySearchIsSavedAndAnEmptySearchSendsNothing() throws Exception {
        final SMActivity tmpActivity = loginVK("1004", R.id.btnMale, "m_city");
        tmpActivity.findViewById(R.id.btnWrongCity).performClick();
        final CustomAutoCompleteTextView tmpField = (CustomAutoCompleteTextView) tmpActivity.findViewById(R.id.mAutoCompleteCities);
        int tmpSearches = java.util.Collections.frequency(Gate.requests(), "proj.geo.searchCity");
        tmpField.setText("   ");
        for (int i = 0; i < 60; i++) StartAppTest.idle();
        assertEquals(tmpSearches, java.util.Collections.frequency(Gate.requests(), "proj.geo.searchCity"));

        tmpField.setText("Kaz");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tmpField.getAdapter() != null && tmpField.getAdapter().getCount() > 0;
            }
        });
        ListAdapter tmpList = tmpField.getAdapter();
        assertEquals(1, tmpList.getCount());
        assertFalse(tmpActivity.findViewById(R.id.btnSend).isEnabled());
        android.widget.ListView tmpDropDown = new android.widget.ListView(tmpActivity);
        tmpDropDown.setAdapter(tmpList);
        tmpField.getOnItemClickListener().onItemClick(tmpDropDown, null, 0, 0);
        assertTrue(tmpActivity.findViewById(R.id.btnSend).isEnabled());
        final UserSpaceManager tmpEarlier = UserSpaceManager.getManager();
        tmpActivity.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "3".equals(Gate.profile(Platforms.VK_PREFIX + "1004").optString("ci_id"));
            }
        });
        // the app goes on once the save is answered (an answer still on its way would reach the next test's app)
        waitForUserSpace(tmpEarlier);
    }

    @Test
    public void theConfirmedUserIsOnlineInTheUserSpace() throws Exception {
        SMActivity tmpActivity = loginVK("1005", R.id.btnFemale, "m_city");
        confirmCityAndGoOnline(tmpActivity);
        assertEquals("1", Gate.profile(Platforms.VK_PREFIX + "1005").optString("ci_id"));
        assertEquals("1", Gate.profile(Platforms.VK_PREFIX + "1005").optString("re_id"));
    }
}
