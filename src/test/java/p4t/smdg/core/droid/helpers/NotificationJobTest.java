package p4t.smdg.core.droid.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.communicator.chat.ChatModel;
import standin.StandIns;

/**
 * Messages that arrive while the app is in the background show a notification; a tap on it opens the
 * chat with the sender.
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
}
