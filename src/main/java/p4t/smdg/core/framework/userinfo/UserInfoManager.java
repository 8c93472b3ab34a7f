/*
 * Keeps one process-wide cache of UserInfo objects keyed by user ID, plus the current user's own
 * profile. Load calls first take the cached entries, then fetch the rest either from a supplied
 * JSON object or through an AmfInterface request. onProfilesGot turns the "uFriends" section of
 * the reply into UserInfo objects, caches those with a non-empty name, and passes cached and new
 * entries together to the result handler. eraseGameData drops the map, and the setters and
 * getLocalUserInfo recreate it on demand. connectMSISDN and getGenderDeclension are separate
 * helpers that only share the singleton.
 */
package p4t.smdg.core.framework.userinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.platformproxy.PPUserInfoInterface;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;

public class UserInfoManager
{
	private static UserInfoManager mInstance = null;
	/**
	 * Set to null by eraseGameData and recreated lazily by the methods that write or read entries.
	 */
	private Map<String, UserInfo> mUsersInfoDict = new HashMap<String, UserInfo>();
    private UserInfo mUserInfo;
	
	private UserInfoManager()
	{
	}
	
	/**
	 * Creates the instance lazily on the first call and returns the same one afterwards.
	 */
	public static UserInfoManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new UserInfoManager();
		}
		return mInstance;
	}

    /**
     * After this call, getUsersInfoDict returns null until setLocalUsersInfo or getLocalUserInfo
     * rebuilds the map.
     */
    public void eraseGameData()
    {
        if(mUsersInfoDict != null)
        {
            mUsersInfoDict.clear();
        }

        mUsersInfoDict = null;
        mUserInfo = null; 
    }

    public Map<String, UserInfo> getUsersInfoDict()
    {
    	return mUsersInfoDict;
    }

    public UserInfo getUserInfo()
    {
    	return mUserInfo;
    }

    /**
     * Caches the profile only if it has a non-empty name, but always makes it the current user.
     */
    public void setUserInfo(UserInfo mUserInfo)
    {
    	setLocalUsersInfo(mUserInfo);
        this.mUserInfo = mUserInfo;
    }

	/**
	 * Works on a copy, so the caller's list is left as it is. Entries with an empty name are
	 * removed from the copy, and the rest are stored by mUserID, where a later entry replaces an
	 * earlier one with the same ID. For example, [A named "x", B unnamed] returns [A] and caches
	 * only A. A null list returns null.
	 */
	public List<UserInfo> setLocalUsersInfo(List<UserInfo> usersArray)
    {
        List<UserInfo> tmpUsersArray = null;

		if(usersArray != null)
		{
            tmpUsersArray = new ArrayList<UserInfo>(usersArray);
			if(mUsersInfoDict == null)
			{
				mUsersInfoDict = new HashMap<String, UserInfo>();
			}

            Iterator<UserInfo> tmpIterator = tmpUsersArray.iterator();

			while(tmpIterator.hasNext())
            {
				UserInfo tmpUserInfo = tmpIterator.next();

                if(Strings.notNullOrZeroLen(tmpUserInfo.mUserName))
                {
                	mUsersInfoDict.put(tmpUserInfo.mUserID, tmpUserInfo);
                }

                else
                {
                    tmpIterator.remove();
                }
            }
		}

        return tmpUsersArray;
    }

    public void setLocalUsersInfo(UserInfo _userInfo)
    {
		if(_userInfo != null)
		{
			if(mUsersInfoDict == null)
			{
				mUsersInfoDict = new HashMap<String, UserInfo>();
			}

            if((_userInfo.mUserName != null) && (_userInfo.mUserName.length() > 0))
            {
                mUsersInfoDict.put(_userInfo.mUserID, _userInfo);
            }
		}
    }

	/**
	 * For the logged-in user's own ID, the current profile is filled into the cache on a miss.
	 * That profile may itself be null, so the result can still be null.
	 */
	public UserInfo getLocalUserInfo(String userID)
    {
		if(mUsersInfoDict == null)
		{
			mUsersInfoDict = new HashMap<String, UserInfo>();
		}

        if(GeneralInfo.getInstance().getUserID().equals(userID) && mUsersInfoDict.get(userID) == null) mUsersInfoDict.put(userID, getUserInfo());

        return mUsersInfoDict.get(userID);
    }
	
	/**
	 * Loads a single user and logs the first result under "sm_ch"; errors are ignored.
	 */
	public void loadAndShowUserInfo(String userId)
	{
		loadUsersInfoOurServers(userId, new ITypedListener<List<UserInfo>>()
		{
			@Override
			public void onCall(List<UserInfo> object)
			{
				object.get(0).toLog("sm_ch");
			}
		}, new IErrorListener()
		{
			@Override
			public void onError(Object... args)
			{
			}
		});
	}

    /**
     * Wraps the single ID in a list and uses the defaults: no instant data and no forced reload.
     */
    public void loadUsersInfoOurServers(String userID, ITypedListener<List<UserInfo>> resultHandler, final IErrorListener errorHandler)
    {
        List<String> tmpUsersID = new ArrayList<String>(1);
        tmpUsersID.add(userID);

        loadUsersInfoOurServers(tmpUsersID, resultHandler, errorHandler, null, false);
    }

    public void loadUsersInfoOurServers(List<String> usersArray, ITypedListener<List<UserInfo>> resultHandler, final IErrorListener errorHandler)
    {
        loadUsersInfoOurServers(usersArray, resultHandler, errorHandler, null, false);
    }

    public void loadUsersInfoOurServers(List<String> usersArray, ITypedListener<List<UserInfo>> resultHandler, final IErrorListener errorHandler, boolean forceLoad)
    {
        loadUsersInfoOurServers(usersArray, resultHandler, errorHandler, null, forceLoad);
    }

    /**
     * An empty ID list returns without calling either handler. When every ID is cached,
     * resultHandler runs synchronously. Otherwise, the missing IDs (or all IDs with forceLoad) are
     * resolved either at once from instantUsersInfo or asynchronously through the server request.
     * The cached entries collected here come first in the final list.
     */
    public void loadUsersInfoOurServers(List<String> usersArray, final ITypedListener<List<UserInfo>> resultHandler, final IErrorListener errorHandler, JSONObject instantUsersInfo, boolean forceLoad)
    {

        if(usersArray.size() > 0)
        {
            final List<String> tmpUsersToLoad = new ArrayList<String>(usersArray.size());

            final List<UserInfo> tmpUsersInfoArray = new ArrayList<UserInfo>(usersArray.size());

            for(String tmpUserID : usersArray)
            {
                // With forceLoad, cached entries are ignored and every ID is fetched again.
                if(getLocalUserInfo(tmpUserID) == null || forceLoad)
                {
                    tmpUsersToLoad.add(tmpUserID);
                }
                else
                {
                    tmpUsersInfoArray.add(getLocalUserInfo(tmpUserID));
                }
            }

            IListener tmpCallbackFromAmf = new IListener()
            {
                public void onCall(Object ... args)
                {
                    JSONObject tmpJsonObj;
                    try
                    {
                        // The reply is expected as JSON text in the first argument. A parse
                        // failure reaches errorHandler together with the raw reply.
                        tmpJsonObj = JSONObject.fromObject(args[0].toString());

                        Out._l("sm_msg :: UserInfoManager :: onCall args = " + args[0].toString());

                        onProfilesGot(tmpJsonObj, tmpUsersToLoad, tmpUsersInfoArray, resultHandler, errorHandler);
                    }
                    catch (JSONException e)
                    {
                        Out.err(e);

                        String tmpErrStr = "";

                        if((args.length > 0) && (args[0] != null))
                        {
                            tmpErrStr = args[0].toString();
                        }

                        if (errorHandler != null)
                        {
                        	errorHandler.onError("Wrong UserInfo json from our server: " + tmpErrStr);
                        }
                    }
                }
            };

            if (tmpUsersToLoad.size() < 1)
            {
                if (tmpUsersInfoArray.size() < 1)
                {
                    if (errorHandler != null) errorHandler.onError();
                }
                else
                {
                    resultHandler.onCall(tmpUsersInfoArray);
                }
            }
            else
            {
                if(instantUsersInfo != null)
                {
                    onProfilesGot(instantUsersInfo, tmpUsersToLoad, tmpUsersInfoArray, resultHandler, errorHandler);
                }
                else
                {
                    // The IDs still needed are sent to the server as a JSON array.
                    JSONArray tmpArray = new JSONArray();
                    tmpArray.addAll(tmpUsersToLoad);

                    AmfInterface.getInstance().requestToServer("proj.tests.getset", true, tmpCallbackFromAmf, errorHandler, 1, null, null, tmpArray, false,false, false,GeneralInfo.getInstance().getLocale());
                }
            }
        }
    }

    /**
     * Reads the "uFriends" object, which is keyed by user ID. An ID with no usable entry raises an
     * exception that is logged, and that user is skipped. For example, with ID "1" cached and ID
     * "2" absent from the reply, the handler receives only user "1". If every user ends up
     * filtered out, errorHandler is called instead.
     */
    private void onProfilesGot(JSONObject resultObj, List<String> tmpUsersToLoad, List<UserInfo> tmpUsersInfoArray, ITypedListener<List<UserInfo>> resultHandler, IErrorListener errorHandler)
    {
        JSONObject tmpUserAdds = SMJsonObject.optSafeJsonObject(resultObj, "uFriends");

        if(tmpUserAdds != null)
        {
            UserInfo tmpUserInfo;

            for (String string : tmpUsersToLoad)
            {
            	tmpUserInfo = new UserInfo();
            	// The ID is set before the proxy fill, so the object carries the requested ID when
            	// it is built.
            	tmpUserInfo.mUserID = string;
                try
                {
                	JSONObject tmpJO = tmpUserAdds.getJSONObject(tmpUserInfo.mUserID);
                	if (tmpJO != null)
                	{
                		tmpUserInfo.updateInfo(tmpUserAdds.getJSONObject(tmpUserInfo.mUserID));
                		tmpUsersInfoArray.add(tmpUserInfo);
                	}
                }
                catch (Exception e)
                {
                	Out._l("sm_fbc :: UserInfoManager :: ERR userId :" + tmpUserInfo.mUserID);
                    Out.err(e);
                }
            }

            // Empties the shared list that the server callback also captured.
            tmpUsersToLoad.clear();
            
            List<UserInfo> tmpUserList = setLocalUsersInfo(tmpUsersInfoArray); //возвращаем весть лист потому что там отсеиваются не правильные профайлы

            if (tmpUserList.size() > 0)
            {
                resultHandler.onCall(tmpUserList);
            }
            else
            {
                if(errorHandler != null) errorHandler.onError("UserInfoManager :: NO USERS INFO");
            }
        }
        else
        {
            if (errorHandler != null) errorHandler.onError("UserInfoManager :: NO USERS INFO(2)");
        }
    }

    /**
     * Hands the request to the platform proxy; this method itself does not check the local cache.
     */
    public void loadUsersInfoPlatform(List<String> usersArray, ITypedListener<List<UserInfo>> resultHandler, final IErrorListener errorHandler)
    {
    	PPUserInfoInterface.loadUsersInfoPlatform(usersArray, resultHandler, errorHandler, "", false);
    }

    /**
     * The listener always receives a number of seconds. It is the reply's "secondsLeft" when a
     * first argument is present and parses. It falls back to 0 on any exception, such as a
     * non-string argument or a missing key, and on a server error.
     */
    public void connectMSISDN(String msisdn, int agregatorID, final ITypedListener<Long> listener)
    {
        AmfInterface.getInstance().requestToServer("proj.mobile.connectMSISDN", true, new IListener()
        {
            @Override
            public void onCall(Object... args)
            {
            	long tmpSeconds = 0;
            	
            	try
            	{
	                if(ArgsUtil.checkFirstElement(args))
	                {
		                String tmpString = (String)args[0];
	                    Out._l("sm_sms :: UserInfoManager :: CONNECT_TO_MSISDN onCall response string   =  " + tmpString);
	                    JSONObject tmpMsisdn = JSONObject.fromObject(tmpString);
	                    tmpSeconds  = tmpMsisdn.getLong("secondsLeft");
	                    Out._l("sm_sms :: UserInfoManager :: CONNECT_TO_MSISDN onCall seconds  =  " + tmpSeconds);
	                }
	                if(listener != null) listener.onCall(tmpSeconds);
            	}
            	catch (Exception e)
            	{
            		Out._l("sm_sms :: Err1");
            		if(listener != null) listener.onCall((long)0);
            	}
            }
        }, new IErrorListener()
        {
            @Override
            public void onError(Object... args)
            {
            	Out._l("sm_sms :: Err2");
        		if(listener != null) listener.onCall((long)0);
            }
        }, msisdn, agregatorID);
    }

    /**
     * A negative gender means the current user's mGender is used, and mUserInfo must then be
     * non-null. For example, -1 with a stored gender of 2 returns the male string. Gender 1 gives
     * the female string, and any value other than 1 or 2 gives the unknown string.
     */
    public String getGenderDeclension(String male, String female, String unknown, int gender)
    {
        if (gender < 0)
        {
            if (mUserInfo.mGender != 0) gender = mUserInfo.mGender;
            else gender = 0;
        }

        String tmpReturnStr;

        switch (gender)
        {
        case 1 :
            tmpReturnStr = female;
            break;
        case 2 :
            tmpReturnStr = male;
            break;
        default :
            tmpReturnStr = unknown;
        }

        return tmpReturnStr;
    }
}
