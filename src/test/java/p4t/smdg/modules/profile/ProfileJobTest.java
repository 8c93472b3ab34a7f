package p4t.smdg.modules.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.messages.MessagesListModel;
import standin.Gate;
import standin.StandIns;

/**
 * Another user's profile: what it shows, the pop-up it sends, and a like from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {
    private static final String SOFIA = "0xC00000000000000L3006";

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void profileShowsTheUserAndALikeReachesThem() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1007", R.id.btnMale);
        watchProfile();
        Peer tmpAnna = new Peer(ANNA);
        ChatManager.showChat(ANNA, MessagesListModel.class);
        waitForText(tmpActivity, R.id.txtUserCardName, "Anna");
        tmpActivity.findViewById(R.id.userInfoBar).performClick();
        waitForText(tmpActivity, R.id.txtUserCardHeader, "Anna");
        assertEquals("Anna", ((TextView) tmpActivity.findViewById(R.id.txtUserCardHeader)).getText().toString());
        assertEquals("31 years", ((TextView) tmpActivity.findViewById(R.id.txtUserCardAge)).getText().toString());
        assertEquals("Moscow", ((TextView) tmpActivity.findViewById(R.id.txtUserCardCity)).getText().toString());
        assertEquals("Taurus", ((TextView) tmpActivity.findViewById(R.id.txtUserCardZodiac)).getText().toString());
        waitForText(tmpActivity, R.id.txtPhotoCounter, "1/3");
        ((ViewPager) tmpActivity.findViewById(R.id.vpGallery)).setCurrentItem(1, false);
        waitForText(tmpActivity, R.id.txtPhotoCounter, "2/3");
        assertEquals("seeYou", tmpAnna.next("popUpEvent").getJSONObject("oInfoObject").getString("subtype"));

        tmpActivity.findViewById(R.id.btnYes).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PROFILE.get() && Gate.liked(me(), ANNA);
            }
        });
        assertEquals(8, tmpAnna.next("msg").getJSONObject("oInfoObject").getInt("type"));
    }

    @Test
    public void everyPhotoShowsAfterSwipingToTheLastAndBack() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        watchProfile();
        ChatManager.showChat(SOFIA, MessagesListModel.class);
        waitForText(tmpActivity, R.id.txtUserCardName, "Sofia");
        tmpActivity.findViewById(R.id.userInfoBar).performClick();
        waitForText(tmpActivity, R.id.txtPhotoCounter, "1/7");
        final ViewPager tmpPager = (ViewPager) tmpActivity.findViewById(R.id.vpGallery);
        // the main photo and six more, a page a swipe: on to the last (the pager lets the first go,
        // it keeps five on a side), back to the first (made anew), and on to the second
        for (final int tmpPage : new int[]{1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0, 1}) {
            tmpPager.setCurrentItem(tmpPage, false);
            waitForText(tmpActivity, R.id.txtPhotoCounter, (tmpPage + 1) + "/7");
            OnboardingTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // the page in view, and its picture
                    for (int i = 0; i < tmpPager.getChildCount(); i++) {
                        View tmpView = tmpPager.getChildAt(i);
                        ImageView tmpPhoto = (ImageView) tmpView.findViewById(R.id.ivAvaPhoto);
                        if (tmpView.getLeft() == tmpPager.getScrollX() && tmpPhoto.isShown() && tmpPhoto.getDrawable() != null) return true;
                    }
                    return false;
                }
            });
        }
        // the app lives on, with the profile open
        assertTrue(PROFILE.get() && !tmpActivity.isFinishing());
    }

}
