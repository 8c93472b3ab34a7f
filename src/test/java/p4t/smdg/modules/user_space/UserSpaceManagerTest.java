package p4t.smdg.modules.user_space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.StartAppTest;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.MainViewManager;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.messages.MessagesListModel;

/**
 * The hub after login switches the main view, tells the overlays, and keeps a running game.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSpaceManagerTest {

    /** A signed-in user, as the login and the app info loader leave it, with the hub started. */
    private UserSpaceManager startHub() throws Exception {
        StartAppTest.launch();
        UserInfo tmpMe = new UserInfo();
        tmpMe.mGender = 2;
        tmpMe.mPhoto_url_medium = "http://localhost/me.png";
        UserInfoManager.getInstance().setUserInfo(tmpMe);
        GeneralInfo.getInstance().setUserID("0xE00000000000000L1");
        UserSpaceManager tmpManager = new UserSpaceManager();
        tmpManager.start();
        // with no incoming likes the hub opens the game first
        for (int i = 0; i < 500 && !(tmpManager.mCurrentView instanceof GameManager); i++) {
            Thread.sleep(10);
            StartAppTest.idle();
        }
        return tmpManager;
    }

    @Test
    public void switchesTheMainViewAndKeepsARunningGame() throws Exception {
        final AtomicInteger tmpTold = new AtomicInteger();
        MainViewManager.addEvent(new IEventsListener() {
            @Override
            public void invoke(Object... pArgs) {
                tmpTold.incrementAndGet();
            }
        });
        UserSpaceManager tmpManager = startHub();
        assertSame(tmpManager, UserSpaceManager.getManager());
        ICanBeDisplayed tmpGame = tmpManager.mCurrentView;
        assertTrue(tmpGame instanceof GameManager);
        int tmpToldBefore = tmpTold.get();

        tmpManager.showGameView();
        StartAppTest.idle();
        assertSame("a second showGameView keeps the running game", tmpGame, tmpManager.mCurrentView);
        assertEquals(tmpToldBefore, tmpTold.get());

        tmpManager.showMessagesList();
        StartAppTest.idle();
        assertTrue(tmpManager.mCurrentView instanceof MessagesListModel);
        assertEquals("the overlays are told", tmpToldBefore + 1, tmpTold.get());

        tmpManager.showGameView();
        StartAppTest.idle();
        assertTrue(tmpManager.mCurrentView instanceof GameManager);
        assertTrue(tmpManager.mCurrentView != tmpGame);
    }
}
