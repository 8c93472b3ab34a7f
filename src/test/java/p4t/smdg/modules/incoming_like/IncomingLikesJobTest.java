package p4t.smdg.modules.incoming_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.widget.TextView;

import java.util.concurrent.Callable;

import net.sf.json.JSONArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.game.SpeedDatingJobTest;
import p4t.smdg.modules.user_space.UserSpaceManager;
import standin.GameRooms;
import standin.StandIns;

/**
 * Likes from other users show on the incoming-like screen one after another; after the last one
 * the game view returns.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingLikesJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** The liker shown once the screen shows one of those names. */
    static String waitForLiker(final SMActivity pActivity, final String... pNames) throws Exception {
        final String[] tmpShown = new String[1];
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView tmpName = (TextView) pActivity.findViewById(R.id.txtNameAndAge);
                for (String tmpLiker : pNames) {
                    if (tmpName != null && tmpName.isShown() && tmpName.getText().toString().startsWith(tmpLiker + ",")) tmpShown[0] = tmpLiker;
                }
                return tmpShown[0] != null;
            }
        });
        return tmpShown[0];
    }

    @Test
    public void likesShowOneByOneAndTheGameReturnsAfterTheLast() throws Exception {
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        SpeedDatingJobTest.card(tmpActivity);
        new Peer("0xC00000000000000L3004").say(me(), "t", 8);
        new Peer("0xC00000000000000L3005").say(me(), "t", 8);

        waitForView(IncomingLikeModel.class);
        String tmpFirst = waitForLiker(tmpActivity, "Maria", "Daria");
        tmpActivity.findViewById(R.id.flLikeButton).performClick();
        waitForLiker(tmpActivity, tmpFirst.equals("Maria") ? "Daria" : "Maria");
        tmpActivity.findViewById(R.id.flNextButton).performClick();
        waitForView(GameManager.class);
        // the likers' ids are never shown
        assertFalse("a liker's id showed", ShadowToast.showedToast("0xC00000000000000L3004") || ShadowToast.showedToast("0xC00000000000000L3005"));

        // once any liker's profile still loading has come, no like is left: none comes back on the screen, none is held or stored
        final Object[] tmpLeft = new Object[2];
        LikeManager.getInstance().hasLikes(new ITypedListener<Boolean>() {
            @Override
            public void onCall(Boolean pHasLikes) {
                tmpLeft[0] = pHasLikes;
                LocalDataManager.read(LikeManager.LikesMeta.mTableName, "SELECT _id FROM likes_table", new ITypedListener<JSONArray>() {
                    @Override
                    public void onCall(JSONArray pRows) {
                        tmpLeft[1] = pRows != null ? pRows : new JSONArray();
                    }
                });
            }
        });
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tmpLeft[1] != null;
            }
        });
        assertTrue("a like came back", UserSpaceManager.getManager().mCurrentView instanceof GameManager);
        assertEquals(false, tmpLeft[0]);
        assertEquals(0, ((JSONArray) tmpLeft[1]).size());
    }
}
