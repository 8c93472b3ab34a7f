package p4t.smdg.modules.user_space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.messages.MessagesListModel;
import p4t.smdg.modules.messages.SupportHelper;
import p4t.smdg.modules.profile.ProfileManager;
import standin.StandIns;

/**
 * The user space of a logged-in user: drawer, menu and toolbar. Its helpers serve the tests of the
 * other user-space jobs, each in a class of its own, so in a JVM of its own (the app keeps its state
 * in statics).
 */
@RunWith(RobolectricTestRunner.class)
public class UserSpaceJobsTest {
    public static final String ANNA = "0xC00000000000000L3001";
    public static final String ELENA = "0xC00000000000000L3002";

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    public static final AtomicBoolean PROFILE = new AtomicBoolean();

    /** Follows whether a profile is shown, by the events the profile sends. */
    public static void watchProfile() {
        for (final String tmpEvent : new String[]{ProfileManager.ON_PROFILE_SHOW, ProfileManager.ON_PROFILE_HIDE}) {
            GlobalEventDispatcher.getInstance().addEvent(tmpEvent, new IEventsListener() {
                @Override
                public void invoke(Object... pArgs) {
                    PROFILE.set(tmpEvent.equals(ProfileManager.ON_PROFILE_SHOW));
                }
            });
        }
    }

    public static String me() {
        return GeneralInfo.getInstance().getUserID();
    }

    public static void waitForView(final Class<?> pView) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pView.isInstance(UserSpaceManager.getManager().mCurrentView);
            }
        });
    }

    public static void waitForUnread(final int pCount) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MessageManager.getInstance().getMessagesCount() == pCount;
            }
        });
    }

    /** The stored messages' count, once the support's welcome message that a new user space adds is stored too. */
    public static int unreadWithWelcome() throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MessageManager.getInstance().readMessages(SupportHelper.getSupportUserId()) != null;
            }
        });
        return MessageManager.getInstance().getMessagesCount();
    }

    public static void waitForText(final SMActivity pActivity, final int pView, final String pText) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView tmpView = (TextView) pActivity.findViewById(pView);
                return tmpView != null && pText.equals(tmpView.getText().toString());
            }
        });
    }

    /** The visible texts of each row of a list, built by its adapter. */
    public static List<String> rows(SMActivity pActivity, int pList) {
        ListView tmpList = (ListView) pActivity.findViewById(pList);
        List<String> tmpRows = new ArrayList<String>();
        for (int i = 0; tmpList != null && tmpList.getAdapter() != null && i < tmpList.getAdapter().getCount(); i++) {
            tmpRows.add(String.join("|", StartAppTest.visibleTexts(tmpList.getAdapter().getView(i, null, tmpList), new ArrayList<String>())));
        }
        return tmpRows;
    }

    /** The view its adapter builds for the first row of a list that shows that text. */
    public static View row(SMActivity pActivity, int pList, String pText) {
        ListView tmpList = (ListView) pActivity.findViewById(pList);
        List<String> tmpRows = rows(pActivity, pList);
        for (int i = 0; i < tmpRows.size(); i++) {
            if (tmpRows.get(i).contains(pText)) return tmpList.getAdapter().getView(i, null, tmpList);
        }
        return null;
    }

    public static void waitForRow(final SMActivity pActivity, final int pList, final String pText) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.join("\n", rows(pActivity, pList)).contains(pText);
            }
        });
    }

    /** Types that text, a while after the last send as a user does, and sends it. */
    public static void send(SMActivity pActivity, String pText) {
        for (int i = 0; i < 30; i++) StartAppTest.idle();
        ((EditText) pActivity.findViewById(R.id.etInputMsg)).setText(pText);
        pActivity.findViewById(R.id.btnSendMsg).performClick();
        StartAppTest.idle();
    }

    public static void tap(View pView) {
        pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void drawerShowsTheUserAndTheMenuAndToolbarSwitchViews() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        tmpActivity.findViewById(R.id.flMenuIcon).performClick();
        StartAppTest.idle();
        assertTrue(((DrawerLayout) tmpActivity.findViewById(R.id.spMain)).isDrawerOpen(Gravity.START));
        assertEquals("Ivan", ((TextView) tmpActivity.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("36, Moscow", ((TextView) tmpActivity.findViewById(R.id.txtUserAgeCity)).getText().toString());

        final int tmpUnread = unreadWithWelcome();
        new Peer(ANNA).say(me(), "Hi Ivan", 2);
        waitForText(tmpActivity, R.id.txtMessagesCounter, String.valueOf(tmpUnread + 1));

        tmpActivity.findViewById(R.id.rlMessagesItem).performClick();
        waitForView(MessagesListModel.class);
        tmpActivity.findViewById(R.id.rlStartGameItem).performClick();
        waitForView(GameManager.class);
        tmpActivity.findViewById(R.id.flMenuIconMsg).performClick();
        waitForView(MessagesListModel.class);

        final AtomicInteger tmpPremium = new AtomicInteger();
        GlobalEventDispatcher.getInstance().addEvent("ON_PREMIUM_SHOW", new IEventsListener() {
            @Override
            public void invoke(Object... pArgs) {
                tmpPremium.incrementAndGet();
            }
        });
        tmpActivity.findViewById(R.id.rlCoinsItem).performClick();
        assertEquals(1, tmpPremium.get());
    }

}
