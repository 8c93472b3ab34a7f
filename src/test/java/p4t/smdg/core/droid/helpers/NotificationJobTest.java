package p4t.smdg.core.droid.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.droid.scheduler.MessagesService;
import p4t.smdg.core.droid.scheduler.OnAlarmReceiver;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.communicator.chat.ChatModel;
import p4t.smdg.modules.messages.MessagesListModel;
import standin.StandIns;

/**
 * Messages that arrive while the app is in the background show a notification; a tap on it opens the
 * chat with the sender, or the messages list when the background check brought messages of several.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** The chat notification once it is about that user. */
    static Notification chatNotification(final String pUserId) throws Exception {
        final NotificationManager tmpManager = (NotificationManager) GeneralInfo.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification tmpNotification = shadowOf(tmpManager).getNotification(SystemNotifyDisplayer.NOTIFICATION_CHAT_ID);
                return tmpNotification != null
                        && pUserId.equals(shadowOf(tmpNotification.contentIntent).getSavedIntent().getStringExtra("userID"));
            }
        });
        return shadowOf(tmpManager).getNotification(SystemNotifyDisplayer.NOTIFICATION_CHAT_ID);
    }

    /** The user taps the notification: the system hands its intent to the running activity. */
    static void tap(Notification pNotification) {
        Intent tmpIntent = shadowOf(pNotification.contentIntent).getSavedIntent();
        StartAppTest.sController.newIntent(tmpIntent);
        StartAppTest.sController.resume();
        StartAppTest.idle();
    }

    @Test
    public void aMessageInTheBackgroundNotifiesAndATapOpensTheChat() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        StartAppTest.sController.pause();
        new Peer(ANNA).say(me(), "Hi Ivan", 2);
        Notification tmpNotification = chatNotification(ANNA);
        assertEquals("Attention", shadowOf(tmpNotification).getContentTitle().toString());
        assertEquals("chat", shadowOf(tmpNotification.contentIntent).getSavedIntent().getStringExtra("notifyType"));

        tap(tmpNotification);
        waitForView(ChatModel.class);
        waitForText(tmpActivity, R.id.txtUserCardName, "Anna");
    }

    /** Another user's message to one who is away: it waits on the gate, as the app's sender leaves it there. */
    static void leaveMessage(Peer pFrom, String pTo, String pText) throws Exception {
        pFrom.gate("proj.notify.addOM/" + URLEncoder.encode(pTo, "UTF-8") + "/" + URLEncoder.encode("\"" + pText + "\"", "UTF-8") + "/\"2\"/true/ru_RU");
    }

    @Test
    public void theBackgroundCheckLoadsMessagesOfSeveralUsersAndTheirTapOpensTheList() throws Exception {
        OnboardingTest.online("1002", R.id.btnFemale);
        StartAppTest.sController.pause();
        leaveMessage(new Peer("0xC00000000000000L3003"), me(), "Hello");
        leaveMessage(new Peer("0xC00000000000000L3007"), me(), "Hi there");

        // the alarm's check, while the app is away
        Application tmpApp = RuntimeEnvironment.getApplication();
        new OnAlarmReceiver().onReceive(tmpApp, new Intent());
        Robolectric.buildService(MessagesService.class, shadowOf(tmpApp).getNextStartedService()).create().startCommand(0, 1);
        final NotificationManager tmpManager = (NotificationManager) tmpApp.getSystemService(Context.NOTIFICATION_SERVICE);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification tmpNotification = shadowOf(tmpManager).getNotification(SystemNotifyDisplayer.NOTIFICATION_CHAT_ID);
                return tmpNotification != null
                        && "messages".equals(shadowOf(tmpNotification.contentIntent).getSavedIntent().getStringExtra("notifyType"));
            }
        });
        tap(shadowOf(tmpManager).getNotification(SystemNotifyDisplayer.NOTIFICATION_CHAT_ID));
        waitForView(MessagesListModel.class);
    }
}
