/*
 * Identifies the two support accounts, picks the one matching the current user's gender, and on
 * first run adds a default support greeting to MessageManager. The first-run state is a boolean
 * kept in the private "mm_first_run" SharedPreferences file, so the greeting is added once per
 * install.
 */
package p4t.smdg.modules.messages;

import android.content.Context;
import android.content.SharedPreferences;

import p4t.smdg.R;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

public class SupportHelper
{
    public static final String SUPPORT_USERID_FEMALE = "1008906324376118934";
    public static final String SUPPORT_USERID_MALE = "1008906324406808735";
    
    public static boolean checkIsSupport(String userID)
    {
        // Compares ignoring case against both support ids; userID must not be null because the
        // method is called on it.
        return userID.equalsIgnoreCase(SUPPORT_USERID_FEMALE) || userID.equalsIgnoreCase(SUPPORT_USERID_MALE);
    }
    
    public static String getSupportUserId()
    {
        // A gender of 1 gives the male support id; any other value, including an unset 0, gives
        // the female one.
        return (UserInfoManager.getInstance().getUserInfo().mGender == 1) ? SUPPORT_USERID_MALE : SUPPORT_USERID_FEMALE;
    }
    
    public static void createDefaultSupportMsg()
    {
        Context tmpAppContext = GeneralInfo.getInstance().getAppContext();
        SharedPreferences tmpPrefs = tmpAppContext.getSharedPreferences("mm_first_run", Context.MODE_PRIVATE);
        // Defaults to true when the key is absent, so a fresh install takes this branch on its
        // first call.
        boolean tmpIsFirstRun = tmpPrefs.getBoolean("key_is_first", true);
        
        if(tmpIsFirstRun)
        {
            SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
            tmpEditor.putBoolean("key_is_first", false);
            // The flag is committed synchronously before the message is built, so later calls skip
            // the greeting even if adding it fails.
            tmpEditor.commit();
            
            MessageObject tmpMessageObject = new MessageObject();
            tmpMessageObject.mUserID = getSupportUserId();
            tmpMessageObject.mMsgTime = 1;
            tmpMessageObject.mType = 2;
            
            tmpMessageObject.mMessage = tmpAppContext.getString(R.string.support_def_msg);
            // The original and translated text are both set to the same localized greeting.
            tmpMessageObject.mTranslatedMessage = tmpAppContext.getString(R.string.support_def_msg);
            
            MessageManager.getInstance().addMessageAsIs(tmpMessageObject);
        }
    }
}
