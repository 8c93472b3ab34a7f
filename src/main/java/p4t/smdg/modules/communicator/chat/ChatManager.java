/*
 * Opens the chat screen for a user, starting either from a UserInfo already in hand or from a user
 * ID. The ID overload first looks the user up in the local cache. If that fails, it shows a
 * loading indicator while the user is loaded from the servers. It then hands the first result to
 * the UserInfo overload, which swaps the main view to a new ChatModel and hides the indicator.
 */
package p4t.smdg.modules.communicator.chat;

import java.util.List;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.preintro.LoadingManager;
import p4t.smdg.modules.user_space.UserSpaceManager;

public class ChatManager {

    /**
     * ID of the user whose chat counts as current; showChat does nothing for a user with this same
     * ID.
     */
    public static String mCurrentUserID = "";

    public static void showChat(UserInfo inUserInfo, Class caller) {
        if (!mCurrentUserID.equals(inUserInfo.mUserID)) {
            UserSpaceManager.getManager().changeMainView(new ChatModel(inUserInfo, caller));
            LoadingManager.hide(null);
        }
    }

    public static void showChat(final String inUserID, final Class caller) {

        // A null or empty ID is ignored.
        if (Strings.notNullOrZeroLen(inUserID)) {
            UserInfo tmpInfo = UserInfoManager.getInstance().getLocalUserInfo(inUserID);
            if (tmpInfo == null) {

                LoadingManager.show();
                UserInfoManager.getInstance().loadUsersInfoOurServers(inUserID, new ITypedListener<List<UserInfo>>() {
                    @Override
                    public void onCall(List<UserInfo> object) {
                        // Only the first returned user is used; a null or empty result, or an
                        // error, just hides the loading indicator.
                        if (object != null && object.size() > 0) {
                            showChat(object.get(0), caller);
                        } else {
                            LoadingManager.hide(null);
                        }
                    }
                }, new IErrorListener() {
                    @Override
                    public void onError(Object... args) {
                        LoadingManager.hide(null);
                    }
                });
            } else {
                showChat(tmpInfo, caller);
            }
        }
    }
}
