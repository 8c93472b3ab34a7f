package p4t.smdg.modules.user_space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import static org.junit.Assert.assertNotNull;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.CoreRulesTest;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.modules.communicator.chat.ChatModel;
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

    /** A signed-in user, as the login and the app info loader leave it. */
    private void signIn() throws Exception {
        StartAppTest.launch();
        UserInfo tmpMe = new UserInfo();
        tmpMe.mGender = 2;
        tmpMe.mPhoto_url_small = tmpMe.mPhoto_url_medium = tmpMe.mPhoto_url_big = "http://localhost/me.png";
        UserInfoManager.getInstance().setUserInfo(tmpMe);
        GeneralInfo.getInstance().setUserID("0xE00000000000000L1");
    }

    private UserSpaceManager startHub() throws Exception {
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
        signIn();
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

    @Test
    public void messagesListShowsAContactAndOpensItsChat() throws Exception {
        signIn();
        UserInfo tmpPeer = new UserInfo();
        tmpPeer.mUserID = "0xE00000000000000L2";
        tmpPeer.mUserName = "Anna";
        tmpPeer.mPhoto_url_small = tmpPeer.mPhoto_url_medium = tmpPeer.mPhoto_url_big = "http://localhost/anna.png";
        UserInfoManager.getInstance().setLocalUsersInfo(tmpPeer);
        MessageManager.getInstance().init();
        MessageManager.getInstance().saveToLocalContacts(tmpPeer.mUserID, System.currentTimeMillis(), true);
        // a chat of an earlier session: saving reads the stored contacts first, so it lands a little later
        boolean tmpSaved = false;
        for (int i = 0; i < 50 && !tmpSaved; i++) {
            final AtomicReference<Map<String, Long>> tmpContacts = new AtomicReference<>();
            MessageManager.getInstance().readLocalContacts(new ITypedListener<Map<String, Long>>() {
                @Override
                public void onCall(Map<String, Long> pContacts) {
                    tmpContacts.set(pContacts);
                }
            });
            tmpSaved = CoreRulesTest.await(tmpContacts).containsKey(tmpPeer.mUserID);
        }
        assertTrue(tmpSaved);

        UserSpaceManager tmpManager = startHub();
        tmpManager.showMessagesList();
        View tmpRow = null;
        for (int i = 0; i < 500 && tmpRow == null; i++) {
            Thread.sleep(10);
            StartAppTest.idle();
            ListView tmpList = (ListView) UI.getUIContext().findViewById(R.id.lvMessages);
            ListAdapter tmpAdapter = tmpList == null ? null : tmpList.getAdapter();
            for (int j = 0; tmpAdapter != null && j < tmpAdapter.getCount(); j++) {
                View tmpView = tmpAdapter.getView(j, null, tmpList);
                TextView tmpName = (TextView) tmpView.findViewById(R.id.txtUserName);
                if (tmpName != null && "Anna".contentEquals(tmpName.getText())) tmpRow = tmpView;
            }
        }
        assertNotNull("a row for the contact", tmpRow);
        tmpRow.findViewById(R.id.rlMessagesItem).performClick();
        StartAppTest.idle();
        assertTrue(String.valueOf(tmpManager.mCurrentView), tmpManager.mCurrentView instanceof ChatModel);
    }
}
