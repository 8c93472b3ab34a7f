/*
 * Holds one user's profile as public fields that a platform proxy fills from a raw object through
 * updateInfo, which also records the time of the fill. mergeInfo copies values from another
 * instance, skipping empty or zero ones, and then calls ageZodiacCalc. ageZodiacCalc derives the
 * age, a birth-date string, a sign index and a sign name from the birth day, month and year.
 * getVIPSecondsLeft counts mVip_expire down from the recorded time. toLog writes a summary of the
 * main fields to the log.
 */
package p4t.smdg.core.framework.userinfo;

import android.content.res.TypedArray;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import p4t.smdg.R;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.platformproxy.PPUserInfo;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.core.framework.utils.TranslitUtils;

@SuppressWarnings("UnusedDeclaration")
public class UserInfo
{
	/**
	 * Per-month day thresholds indexed by mBirthMonth - 1. A birth day on or after the entry moves
	 * the sign index to mBirthMonth % 12, and an earlier day keeps mBirthMonth - 1. For example,
	 * month 12 with day 23 reaches entry 22, so the index wraps to 0.
	 */
	private static final int [] SIGN_START = {21,21,21,21,21,22,23,24,24,24,23,22};

    public String mUserID      = null;
    public String mUserName    = null;
    public String mLastName    = null;
    public String mPhoto_url_small = null;
    public String mPhoto_url_medium = null;
    public String mPhoto_url_big = null;
    public String mPhoto_url_huge = null;
    public String[] mPhotos_array;
    /**
     * getGenderDeclension in UserInfoManager reads this field: 1 picks the female form, 2 the male
     * form, and any other value the unknown form.
     */
    public int mGender    = 0;
    public boolean mIsOnline = false;
    public int messagesFrom = 0;
    
    /**
     * Index from 0 to 11 into the zodiacSignArr resource, set by ageZodiacCalc; it stays 0 until a
     * birth day and month are both positive.
     */
    public int mZodiac = 0;
    public String mZodiacStr;
    /**
     * Written only when the birth year is also known, so without a year it keeps its earlier
     * value.
     */
    public int mAge  = 0;
    
    /**
     * Built unpadded by ageZodiacCalc; for example, month 3 and day 7 with no year give
     * "0000-3-7".
     */
    public String mBdate = null;
    public int mBirthDay = 0;
    public int mBirthMonth = 0;
    public int mBirthYear = 0;

    public long mRegDate = 0;

    public boolean isAppUser = false;

    public String mCity = null;
    public String mCountry = null;
    public String mCity_name = null;
    public String mCountry_name = null;
    public String mLatitude = null;
    public String mLongitude = null;
    public String mRegion = null;
    public String region_name = null;
	
	public String mUser_link = "";

    public int mBounty = 0;
    /**
     * getVIPSecondsLeft treats this as the seconds left at the last updateInfo. mergeInfo
     * overwrites it even with 0.
     */
    public long mVip_expire = 0;

    public String mEmail = null;

    public String mQuestion = null;

    // Local
    private long infoTimeStamp = -1;

    /**
     * Both constructors go through updateInfo, so the info timestamp is set as soon as the object
     * exists.
     */
    public UserInfo(Object infoObj)
    {
        updateInfo(infoObj);
    }

    /**
     * Passes null to the platform proxy, so any field filling is left to how PPUserInfo handles a
     * null source.
     */
    public UserInfo()
    {
        updateInfo(null);
    }

    /**
     * The proxy fills this object's fields first, and then the timestamp is taken, so the stamp
     * marks when the data arrived.
     */
    public void updateInfo(Object infoObj)
    {
        PPUserInfo.updateInfo(this, infoObj);

        // Stored as GMT milliseconds from DateManager; it is the base for the elapsed time in
        // getVIPSecondsLeft.
        infoTimeStamp = DateManager.getInstance().getDateGMT().getTime();
    }

    /**
     * Subtracts the whole seconds elapsed since the last updateInfo from mVip_expire. For example,
     * 3600 with 90500 ms elapsed gives 3600 - 90 = 3510. The result turns negative once the
     * elapsed time exceeds mVip_expire, and it is 0 while no stamp exists.
     */
    public long getVIPSecondsLeft()
    {
        long tmpSecondsLeft = 0;

        if (infoTimeStamp > -1)
        {
            long tmpDelta = DateManager.getInstance().getDateGMT().getTime() - infoTimeStamp;

            // A clock that moved backwards would give a negative delta, so it counts as no time
            // elapsed.
            if (tmpDelta >= 0)
            {
                tmpDelta /= 1000;
            }

            else
            {
                tmpDelta = 0;
            }

            tmpSecondsLeft = mVip_expire - tmpDelta;
        }

        return tmpSecondsLeft;
    }

    /**
     * Merges only usable values: strings must be non-empty, numbers positive, and arrays and email
     * non-null. Fields it never touches, such as mUserID, mLastName and mGender, keep their
     * current values. infoTimeStamp is not refreshed, so the merged mVip_expire is counted down
     * from this object's own last update. A null argument changes nothing.
     */
    public void mergeInfo(UserInfo infoObj)
    {
        if(infoObj != null)
        {
    		// Copied unconditionally, so a false value in the source clears this object's online
    		// flag.
    		mIsOnline = infoObj.mIsOnline;
            if (infoObj.mBirthDay > 0) mBirthDay = infoObj.mBirthDay;
            if (infoObj.mBirthMonth > 0) mBirthMonth = infoObj.mBirthMonth;
            if (infoObj.mBirthYear > 0) mBirthYear = infoObj.mBirthYear;
            if (infoObj.mEmail != null) mEmail = infoObj.mEmail;

            if (Strings.notNullOrZeroLen(infoObj.mPhoto_url_small)) mPhoto_url_small = infoObj.mPhoto_url_small;

            if (Strings.notNullOrZeroLen(infoObj.mPhoto_url_medium)) mPhoto_url_medium = infoObj.mPhoto_url_medium;

            if (Strings.notNullOrZeroLen(infoObj.mPhoto_url_big)) mPhoto_url_big = infoObj.mPhoto_url_big;

            if (Strings.notNullOrZeroLen(infoObj.mPhoto_url_huge)) mPhoto_url_huge = infoObj.mPhoto_url_huge;

            if (infoObj.mPhotos_array != null) mPhotos_array = infoObj.mPhotos_array;

            // Names are transliterated for the device's default language before being stored; raw
            // coordinates and IDs are copied as they are.
            if (Strings.notNullOrZeroLen(infoObj.mUserName)) mUserName = TranslitUtils.transliterate(infoObj.mUserName, Locale.getDefault().getLanguage());
            if (infoObj.mRegDate > 0) mRegDate = infoObj.mRegDate;
            if (Strings.notNullOrZeroLen(infoObj.mCity)) mCity = infoObj.mCity;
            if (Strings.notNullOrZeroLen(infoObj.mCountry)) mCountry = infoObj.mCountry;

            if (Strings.notNullOrZeroLen(infoObj.mCity_name)) mCity_name = TranslitUtils.transliterate(infoObj.mCity_name, Locale.getDefault().getLanguage());
            if (Strings.notNullOrZeroLen(infoObj.mCountry_name)) mCountry_name = TranslitUtils.transliterate(infoObj.mCountry_name, Locale.getDefault().getLanguage());

            if (Strings.notNullOrZeroLen(infoObj.mLatitude)) mLatitude = infoObj.mLatitude;
            if (Strings.notNullOrZeroLen(infoObj.mLongitude)) mLongitude = infoObj.mLongitude;

            if (Strings.notNullOrZeroLen(infoObj.mRegion)) mRegion = infoObj.mRegion;

            if (Strings.notNullOrZeroLen(infoObj.mQuestion))
            {
                mQuestion = infoObj.mQuestion;
                Out._l("sm_qq :: UserInfo :: mergeInfo qq = " + mQuestion);
            }

            // Unlike the fields above, these two always take the source's values, even when those
            // are 0.
            mBounty = infoObj.mBounty;
            mVip_expire = infoObj.mVip_expire;

            // Recomputed because the birth fields above may have changed.
            ageZodiacCalc();
        }
    }

    /**
     * Does nothing unless both the birth day and month are positive. A missing year still yields
     * mBdate and the sign, but leaves mAge untouched.
     */
    public void ageZodiacCalc()
    {
        if(mBirthDay > 0 && mBirthMonth > 0)
        {
	        if(mBirthYear > 0)
	        {
				Calendar tmpCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	            // Calendar.MONTH is 0-based, so adding 1 compares it with the 1-based mBirthMonth.
	            // For example, a current index of 4 and birth month 5 give 0, the same-month case,
	            // which is then decided by the day.
	            if((tmpCalendar.get(Calendar.MONTH) - mBirthMonth + 1) > 0)
	            {
	            	
	            	mAge = tmpCalendar.get(Calendar.YEAR) - mBirthYear;
	            }
	            else if((tmpCalendar.get(Calendar.MONTH) - mBirthMonth + 1) == 0)
	            {
	            	// A birthday on today's date already counts as reached.
	            	if(mBirthDay <= tmpCalendar.get(Calendar.DAY_OF_MONTH) )
	            	{
	            		mAge = tmpCalendar.get(Calendar.YEAR) - mBirthYear;
	            	}
	            	else
	            	{
	            		mAge = tmpCalendar.get(Calendar.YEAR) - mBirthYear - 1;
	            	}
	            	
	            }
	            else
	            {
	            	mAge = tmpCalendar.get(Calendar.YEAR) - mBirthYear - 1;
	            }
	            
	            mBdate = mBirthYear + "-" + mBirthMonth + "-" + mBirthDay;
	        }
	        else
	        {
	            mBdate = "0000-" + mBirthMonth + "-" + mBirthDay;
	        }

	        // mBirthMonth must lie in 1..12 here, since it indexes SIGN_START outside the try
	        // block.
	        mZodiac = mBirthDay < SIGN_START[mBirthMonth - 1] ? mBirthMonth - 1 : mBirthMonth % 12;

            try
            {
                // Any failure while reading the resource is logged, and mZodiacStr keeps its
                // previous value.
                TypedArray tmpArrZodiac = GeneralInfo.getInstance().getAppContext().getResources().obtainTypedArray(R.array.zodiacSignArr);
                mZodiacStr = tmpArrZodiac.getString(mZodiac);
                tmpArrZodiac.recycle();
            }
            catch (Exception e)
            {
                Out.err(e);
            }
        }
    }

    /**
     * Returns true only when a non-empty question was present. It sets the question to the empty
     * string rather than null, which a later mergeInfo with an empty question will not overwrite.
     */
    public boolean clearQuestion()
    {
        boolean z = false;

        if (Strings.notNullOrZeroLen(mQuestion))
        {
            Out._l("sm_qq :: UserInfo :: clearQuestion ");
            mQuestion = "";
            z = true;
        }

        return z;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    public String toLog()
    {
        return toLog("");
    }

    public String toLog(int postfix)
    {
        return toLog(Integer.toString(postfix));
    }

    /**
     * Joins the main fields as "name = value;" pairs, logs them under a tag that contains postfix,
     * and returns the joined text. Null strings are skipped for most fields.
     */
    public String toLog(String postfix)
    {
        StringBuilder tmpString = new StringBuilder();

        tmpString.append("mUserID = ");
        if (mUserID != null) tmpString.append(mUserID);
        tmpString.append(";");

        tmpString.append("mGender = ");
        tmpString.append(mGender);
        tmpString.append(";");

        tmpString.append("mBdate = ");
        if (mBdate != null) tmpString.append(mBdate);
        tmpString.append(";");

        tmpString.append("mAge = ");
        tmpString.append(mAge);
        tmpString.append(";");

        tmpString.append("mCity_name = ");
        // Appended without a null check, so a missing city or country name appears as the text
        // "null".
        tmpString.append(mCity_name);
        tmpString.append(";");

        tmpString.append("mCountry_name = ");
        tmpString.append(mCountry_name);
        tmpString.append(";");

        tmpString.append("mUserName = ");
        if (mUserName != null) tmpString.append(mUserName);
        tmpString.append(";");

        tmpString.append("mLastName = ");
        if (mLastName != null) tmpString.append(mLastName);
        tmpString.append(";");

        tmpString.append("mPhoto_url_big = ");
        if (mPhoto_url_big != null) tmpString.append(mPhoto_url_big);
        tmpString.append(";");

        tmpString.append("mPhoto_url_huge = ");
        if (mPhoto_url_huge != null) tmpString.append(mPhoto_url_huge);
        tmpString.append(";");

        tmpString.append("mPhoto_url_medium = ");
        if (mPhoto_url_medium != null) tmpString.append(mPhoto_url_medium);
        tmpString.append(";");

        tmpString.append("mPhoto_url_small = ");
        if (mPhoto_url_small != null) tmpString.append(mPhoto_url_small);
        tmpString.append(";");

        tmpString.append("mPhotos_array = ");
        if (mPhotos_array != null) tmpString.append(Arrays.toString(mPhotos_array));
        tmpString.append(".");

        String tmpLog = tmpString.toString();
        Out._l("sm_ui_" + postfix + ":: UserInfo { " + tmpLog + " }");

        tmpString.setLength(0);

        return tmpLog;
    }
}
