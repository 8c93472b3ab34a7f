package p4t.smdg.modules.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.helpers.NotifySender;
import p4t.smdg.core.framework.CoreRulesTest;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.messages.HistoryManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.modules.auth.OnboardingTest;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * Speed dating in the game view: the cards of other users, Next, Like and a card's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedDatingJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** The names on the cards that show. */
    public static List<String> cardNames(View pView, List<String> pNames) {
        if (pView == null || !pView.isShown()) return pNames;
        if (pView.getId() == R.id.txtRightUserName && ((TextView) pView).getText().length() > 0) {
            pNames.add(((TextView) pView).getText().toString());
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            cardNames(((ViewGroup) pView).getChildAt(i), pNames);
        }
        return pNames;
    }

    /** The first view of an id that shows: a hidden card holds the same ids. */
    public static View shownView(View pView, int pId) {
        if (pView == null || !pView.isShown()) return null;
        if (pView.getId() == pId) return pView;
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            View tmpShown = shownView(((ViewGroup) pView).getChildAt(i), pId);
            if (tmpShown != null) return tmpShown;
        }
        return null;
    }

    /** The name on the card that shows, once it has settled (no animation runs) and the buttons under it work. */
    public static String card(final SMActivity pActivity) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View tmpNext = pActivity.findViewById(R.id.btnNext);
                return cardNames(pActivity.findViewById(R.id.flMainPlace), new ArrayList<String>()).size() == 1
                        && tmpNext.isEnabled() && tmpNext.getAlpha() == 1 && !AnimationGlobal.checkAnimationsProgress();
            }
        });
        return cardNames(pActivity.findViewById(R.id.flMainPlace), new ArrayList<String>()).get(0);
    }

    @Test
    public void nextShowsAnotherCardLikeSendsTheLikeAndTheCardOpensItsProfile() throws Exception {
        // no super game partner meanwhile
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        watchProfile();
        final String tmpFirst = card(tmpActivity);
        tmpActivity.findViewById(R.id.btnNext).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> tmpNames = cardNames(tmpActivity.findViewById(R.id.flMainPlace), new ArrayList<String>());
                return tmpNames.size() == 1 && !tmpNames.contains(tmpFirst);
            }
        });
        final String tmpSecond = card(tmpActivity);
        assertNotEquals(tmpFirst, tmpSecond);

        tmpActivity.findViewById(R.id.btnLike).performClick();
        final JSONArray tmpUsers = JSONArray.fromObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/users.json")), "UTF-8"));
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < tmpUsers.size(); i++) {
                    if (tmpUsers.getJSONObject(i).getString("name").equals(tmpSecond)
                            && Gate.liked(me(), tmpUsers.getJSONObject(i).getString("user_id"))) return true;
                }
                return false;
            }
        });

        String tmpThird = card(tmpActivity);
        shownView(tmpActivity.findViewById(R.id.flMainPlace), R.id.ivProfilePhotoBig).performClick();
        assertTrue(PROFILE.get());
        waitForText(tmpActivity, R.id.txtUserCardHeader, tmpThird);
    }

    @Test
    public void aLikeAnswersTheOnlyLikeOfThatUser() throws Exception {
        OnboardingTest.online("1004", R.id.btnMale);
        // a man, so the card liked in the other test of this JVM is never him
        final Peer tmpSergey = new Peer("0xC00000000000000L3003");
        MessageObject tmpLike = new MessageObject();
        tmpLike.mUserID = tmpSergey.mUserId;
        tmpLike.mType = 8;
        tmpLike.mMessage = "t";
        HistoryManager.addToHistory(tmpSergey.mUserId, tmpLike);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final AtomicReference<List<MessageObject>> tmpHistory = new AtomicReference<List<MessageObject>>();
                HistoryManager.getHistory(tmpSergey.mUserId, new ITypedListener<List<MessageObject>>() {
                    @Override
                    public void onCall(List<MessageObject> pHistory) {
                        tmpHistory.set(pHistory);
                    }
                });
                return CoreRulesTest.await(tmpHistory).size() == 1;
            }
        });
        NotifySender.sendLikeNotify(tmpSergey.mUserId);
        final JSONObject[] tmpAnswer = new JSONObject[1];
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tmpAnswer[0] != null || (tmpAnswer[0] = tmpSergey.poll("msg")) != null;
            }
        });
        assertEquals(24, tmpAnswer[0].getJSONObject("oInfoObject").getInt("type"));
    }
}
