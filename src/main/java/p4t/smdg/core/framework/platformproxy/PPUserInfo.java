/*
 * Copies profile fields from a social-network response into a UserInfo and reports whether the
 * result has a usable small avatar URL. The single static method updateInfo parses the response's
 * text form as JSON. It then runs one key-mapping branch, chosen by AuthManager.PLATFORM_PREFIX,
 * and afterwards a block of keys read on every platform. The blocks run in a fixed order, and a
 * later non-empty key overwrites what an earlier one wrote, so that order decides which source
 * wins. Fields whose key is absent or empty keep their previous values, so repeated calls merge
 * data into the same UserInfo.
 */
package p4t.smdg.core.framework.platformproxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sf.json.JSONObject;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.core.framework.utils.TranslitUtils;
import p4t.smdg.core.framework.utils.lang.TextUtils;
import p4t.smdg.modules.auth.AuthManager;

/**
 * Holds no state: callers pass in the UserInfo to fill, and it is changed in place.
 */
public class PPUserInfo {

    /**
     * @param userInfo класс для хранения данных
     * @param oInfoObj полученный от социальной сети объект с данными (getMe, getUserInfo)
     * @return true|false одержит ли класс минимально необходимый объем информации (как минимум, ссылку на аватарку)
     */
    public static boolean updateInfo(UserInfo userInfo, Object oInfoObj) {

        // With no response the UserInfo is left untouched and only the avatar test runs, so
        // passing null just re-checks an already filled object.
        if (oInfoObj == null) {
            return userInfo != null
                    && userInfo.mPhoto_url_small != null
                    && userInfo.mPhoto_url_small.trim().length() > 0;
        }

        // The response is read through its toString, so the argument's text form must be a JSON
        // object for parsing to succeed.
        JSONObject infoObj = JSONObject.fromObject(oInfoObj.toString());

        // A null userInfo still reaches this point after parsing and returns false here, since
        // there is nothing to fill.
        if (infoObj == null || userInfo == null) {
            return userInfo != null
                    && userInfo.mPhoto_url_small != null
                    && userInfo.mPhoto_url_small.trim().length() > 0;
        }

        // Only one platform branch runs per call, chosen by comparing the prefix string with each
        // case label; any other prefix skips straight to the common keys.
        switch (AuthManager.PLATFORM_PREFIX) {
            case "0xE00000000000000L":

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "email"))) {
                    userInfo.mEmail = SMJsonObject.optSafeString(infoObj, "email");
                }

                // uid is read before id, so when both are present id wins; the common user_id key
                // below overrides both.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "uid"))) {
                    userInfo.mUserID = SMJsonObject.optSafeString(infoObj, "uid");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "id"))) {
                    userInfo.mUserID = SMJsonObject.optSafeString(infoObj, "id");
                }

                // In this branch first_name gets its first letter capitalised, and it is later
                // transliterated along with the other names.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "first_name"))) {
                    userInfo.mUserName = TextUtils.makeFirstLetterCapital(SMJsonObject.optSafeString(infoObj, "first_name"));
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "last_name"))) {
                    userInfo.mLastName = SMJsonObject.optSafeString(infoObj, "last_name");
                }

                // Avatar keys apply in sequence: pic_small fills all four sizes as a fallback, pic
                // then replaces medium, big and huge, pic_big replaces big and huge, and
                // pic_square replaces only small. For example, with only pic_small and pic_big
                // present, small and medium hold pic_small while big and huge hold pic_big.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "pic_small"))) {
                    userInfo.mPhoto_url_small = SMJsonObject.optSafeString(infoObj, "pic_small");
                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "pic_small");
                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "pic_small");
                    userInfo.mPhoto_url_medium = SMJsonObject.optSafeString(infoObj, "pic_small");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "pic"))) {
                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "pic");
                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "pic");
                    userInfo.mPhoto_url_medium = SMJsonObject.optSafeString(infoObj, "pic");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "pic_big"))) {
                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "pic_big");
                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "pic_big");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "pic_square"))) {
                    userInfo.mPhoto_url_small = SMJsonObject.optSafeString(infoObj, "pic_square");
                }

                // male, ignoring case, maps to 2 and any other value maps to 1; when both sex and
                // gender are present, gender is applied last and wins.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "sex"))) {
                    userInfo.mGender = SMJsonObject.optSafeString(infoObj, "sex").equalsIgnoreCase("male") ? 2 : 1;
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "gender"))) {
                    userInfo.mGender = SMJsonObject.optSafeString(infoObj, "gender").equalsIgnoreCase("male") ? 2 : 1;
                }

                // A nested picture.data.url, when present, replaces all four avatar sizes with one
                // URL, overriding every pic key above.
                if (SMJsonObject.optSafeJsonObject(infoObj, "picture") != null) {

                    JSONObject tmpPicObj = SMJsonObject.optSafeJsonObject(infoObj, "picture");

                    if (SMJsonObject.optSafeJsonObject(tmpPicObj, "data") != null) {

                        JSONObject tmpDataObj = SMJsonObject.optSafeJsonObject(tmpPicObj, "data");

                        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(tmpDataObj, "url"))) {

                            final String tmpURL = SMJsonObject.optSafeString(tmpDataObj, "url");

                            userInfo.mPhoto_url_small = tmpURL;
                            userInfo.mPhoto_url_big = tmpURL;
                            userInfo.mPhoto_url_huge = tmpURL;
                            userInfo.mPhoto_url_medium = tmpURL;

                        }
                    }
                }

                // birthday_date is split on slashes as month/day[/year]. For example, 12/25/1990
                // gives month 12, day 25 and year 1990, while 12/25 leaves the stored year as it
                // was. A part that is not an integer makes Integer.parseInt throw
                // NumberFormatException, which this method does not catch.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "birthday_date"))) {

                    List<String> tmpBDArr = new ArrayList<String>(Arrays.asList(SMJsonObject.optSafeString(infoObj, "birthday_date").split("/")));

                    if (tmpBDArr.size() >= 2) {

                        userInfo.mBirthDay = Integer.parseInt(tmpBDArr.get(1));
                        userInfo.mBirthMonth = Integer.parseInt(tmpBDArr.get(0));

                        if (tmpBDArr.size() == 3) {
                            userInfo.mBirthYear = Integer.parseInt(tmpBDArr.get(2));
                        }

                        // Called only after day, month and the optional year are assigned, so it
                        // works from the values just parsed.
                        userInfo.ageZodiacCalc();
                    }
                }

                break;

            case "0xC00000000000000L": {

                // The profile link is rebuilt only here, by appending the id from this key to a
                // fixed address prefix.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "id"))) {
                    userInfo.mUserID = SMJsonObject.optSafeString(infoObj, "id");
                    userInfo.mUser_link = "http://vk.com/mId" + userInfo.mUserID;
                }

                // optInt yields 0 when sex is missing or not a number. Zero is treated as unknown,
                // so an existing gender is kept, and positive values are stored as given.
                int gender = infoObj.optInt("sex");
                if (gender > 0) {
                    userInfo.mGender = gender;
                }

                // photo and then photo_rec each fill all four sizes; photo_medium then replaces
                // medium, big and huge, and photo_big replaces big and huge. As a result, the last
                // of these keys present decides big and huge.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "photo"))) {
                    userInfo.mPhoto_url_small = SMJsonObject.optSafeString(infoObj, "photo");

                    userInfo.mPhoto_url_medium = SMJsonObject.optSafeString(infoObj, "photo");
                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "photo");
                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "photo");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "photo_rec"))) {
                    userInfo.mPhoto_url_small = SMJsonObject.optSafeString(infoObj, "photo_rec");

                    userInfo.mPhoto_url_medium = SMJsonObject.optSafeString(infoObj, "photo_rec");
                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "photo_rec");
                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "photo_rec");
                }


                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "photo_medium"))) {
                    userInfo.mPhoto_url_medium = SMJsonObject.optSafeString(infoObj, "photo_medium");

                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "photo_medium");
                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "photo_medium");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "photo_big"))) {
                    userInfo.mPhoto_url_big = SMJsonObject.optSafeString(infoObj, "photo_big");

                    userInfo.mPhoto_url_huge = SMJsonObject.optSafeString(infoObj, "photo_big");
                }

                // In this branch names are stored without capitalisation; transliteration still
                // applies below.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "first_name"))) {
                    userInfo.mUserName = SMJsonObject.optSafeString(infoObj, "first_name");
                }

                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "last_name"))) {
                    userInfo.mLastName = SMJsonObject.optSafeString(infoObj, "last_name");
                }

                // bdate uses dots in day.month[.year] order, the reverse of birthday_date. For
                // example, 5.3 gives day 5 and month 3 with the year untouched, and 5.3.1990 also
                // sets the year to 1990. The dot is escaped because split takes a regular
                // expression.
                String tmpDate = SMJsonObject.optSafeString(infoObj, "bdate");

                if (Strings.notNullOrZeroLen(tmpDate)) {

                    List<String> tmpBDArr = new ArrayList<String>(Arrays.asList(tmpDate.split("\\.")));

                    if (tmpBDArr.size() >= 2) {

                        userInfo.mBirthDay = Integer.parseInt(tmpBDArr.get(0));
                        userInfo.mBirthMonth = Integer.parseInt(tmpBDArr.get(1));

                        if (tmpBDArr.size() == 3) {
                            userInfo.mBirthYear = Integer.parseInt(tmpBDArr.get(2));
                        }

                        userInfo.ageZodiacCalc();
                    }
                }

                break;
            }
            default:
                break;
        }

        // common params
        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "user_id"))) {
            // Applied after either branch, so user_id overrides uid and id from the platform data.
            userInfo.mUserID = SMJsonObject.optSafeString(infoObj, "user_id");
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "name"))) {
            // name and surname override first_name and last_name from the branch; name is
            // capitalised before transliteration.
            userInfo.mUserName = TextUtils.makeFirstLetterCapital(SMJsonObject.optSafeString(infoObj, "name"));
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "surname"))) {
            userInfo.mLastName = SMJsonObject.optSafeString(infoObj, "surname");
        }

        // Transliteration runs after all name sources are merged, so it covers names set by either
        // branch as well as by name and surname; the target is the device's default locale
        // language.
        if (Strings.notNullOrZeroLen(userInfo.mUserName)) {
            userInfo.mUserName = TranslitUtils.transliterate(userInfo.mUserName, Locale.getDefault().getLanguage());
        }

        if (Strings.notNullOrZeroLen(userInfo.mLastName)) {
            userInfo.mLastName = TranslitUtils.transliterate(userInfo.mLastName, Locale.getDefault().getLanguage());
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "gender"))
                && TextUtils.isNumeric(SMJsonObject.optSafeString(infoObj, "gender"))) {
            // A numeric value replaces the gender set in the platform branch.
            userInfo.mGender = infoObj.optInt("gender");
        }

        // avatars is the last avatar source and replaces any size it supplies: ph_small sets
        // small, ph_medium sets medium, and ph_big sets both big and huge. Sizes it omits keep
        // their earlier values.
        final JSONObject avatars = infoObj.optJSONObject("avatars");
        if(avatars != null) {
            String tmpSmallAvatars = SMJsonObject.optSafeString(avatars, "ph_small");
            if(Strings.notNullOrZeroLen(tmpSmallAvatars)) {
                userInfo.mPhoto_url_small = tmpSmallAvatars;
            }

            String tmpMediumAvatars = SMJsonObject.optSafeString(avatars, "ph_medium");
            if(Strings.notNullOrZeroLen(tmpMediumAvatars)) {
                userInfo.mPhoto_url_medium = tmpMediumAvatars;
            }

            String tmpBigAvatars = SMJsonObject.optSafeString(avatars, "ph_big");
            if(Strings.notNullOrZeroLen(tmpBigAvatars)) {
                userInfo.mPhoto_url_huge = tmpBigAvatars;
                userInfo.mPhoto_url_big = tmpBigAvatars;
            }

        }

        // Coordinates, region, country and city identifiers are stored as the raw strings
        // received, with no numeric parsing.
        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "lat"))) {
            userInfo.mLatitude = SMJsonObject.optSafeString(infoObj, "lat");
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "lon"))) {
            userInfo.mLongitude = SMJsonObject.optSafeString(infoObj, "lon");
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "re_id")))
            userInfo.mRegion = SMJsonObject.optSafeString(infoObj, "re_id");

        // The comma-separated photos list is filtered in order: empty entries, nophoto in any
        // case, and repeats are dropped. For example, a,nophoto,a,,b becomes [a, b], and a list
        // holding only nophoto sets mPhotos_array to null rather than to an empty array.
        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "photos"))) {

            userInfo.mPhotos_array = SMJsonObject.optSafeString(infoObj, "photos").split(",");

            List<String> tmpList = new ArrayList<String>();

            if (userInfo.mPhotos_array != null && userInfo.mPhotos_array.length > 0) {

                for (String photo : userInfo.mPhotos_array) {

                    if (Strings.notNullOrZeroLen(photo) && !photo.equalsIgnoreCase("nophoto") && !tmpList.contains(photo)) {
                        tmpList.add(photo);
                    }
                }

            }

            if (tmpList.size() > 0) {
                String[] tmpStrArr = new String[tmpList.size()];

                userInfo.mPhotos_array = tmpList.toArray(tmpStrArr);

            } else
                userInfo.mPhotos_array = null;

        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "co_id"))) {
            userInfo.mCountry = SMJsonObject.optSafeString(infoObj, "co_id");
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "ci_id"))) {
            userInfo.mCity = SMJsonObject.optSafeString(infoObj, "ci_id");
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "co_name"))) {
            userInfo.mCountry_name = SMJsonObject.optSafeString(infoObj, "co_name");
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "ci_name"))) {
            // The city name uses the single-argument transliterate overload, while the names above
            // pass the default locale language.
            userInfo.mCity_name = TranslitUtils.transliterate(SMJsonObject.optSafeString(infoObj, "ci_name"));
        }

        // up_date, exp_points and vip_expire follow one pattern: a numeric string is parsed, and
        // anything TextUtils.isNumeric rejects is stored as 0. A numeric string too long for long,
        // or for int in the case of exp_points, makes the parse throw NumberFormatException.
        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "up_date"))) {

            String up_date = SMJsonObject.optSafeString(infoObj, "up_date");

            if (up_date.length() == 0) {
                up_date = "0";
            }

            userInfo.mRegDate = (TextUtils.isNumeric(up_date)) ? Long.parseLong(up_date) : 0;
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "exp_points"))) {

            String exp_points = SMJsonObject.optSafeString(infoObj, "exp_points");

            if (exp_points.length() == 0) {
                exp_points = "0";
            }

            userInfo.mBounty = (TextUtils.isNumeric(exp_points)) ? Integer.parseInt(exp_points) : 0;
        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "vip_expire"))) {

            String vip_expire = SMJsonObject.optSafeString(infoObj, "vip_expire");

            if (vip_expire.length() == 0) {
                vip_expire = "0";
            }

            userInfo.mVip_expire = (TextUtils.isNumeric(vip_expire)) ? Long.parseLong(vip_expire) : 0;
        }

        // birthday uses year-month-day and needs exactly three parts. For example, 1990-07-14 sets
        // all three fields, 0000-07-14 sets only month and day, and 07-14 is ignored. Because it
        // is read after the branch formats, it overrides the birth fields they set.
        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "birthday"))) {

            List<String> tmpBirthArr = new ArrayList<String>(Arrays.asList(SMJsonObject.optSafeString(infoObj, "birthday").split("-")));

            if (tmpBirthArr.size() == 3) {

                if (!tmpBirthArr.get(0).equals("0000")) {
                    userInfo.mBirthYear = Integer.parseInt(tmpBirthArr.get(0));
                    userInfo.mBirthMonth = Integer.parseInt(tmpBirthArr.get(1));
                    userInfo.mBirthDay = Integer.parseInt(tmpBirthArr.get(2));
                }
                else {
                    userInfo.mBirthMonth = Integer.parseInt(tmpBirthArr.get(1));
                    userInfo.mBirthDay = Integer.parseInt(tmpBirthArr.get(2));
                }

                userInfo.ageZodiacCalc();
            }

        }

        if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(infoObj, "qsn"))) {

            // The question text is logged before it is stored.
            Out._l("sm_qq :: PPUserInfo :: updateInfo q = " + SMJsonObject.optSafeString(infoObj, "qsn"));

            userInfo.mQuestion = SMJsonObject.optSafeString(infoObj, "qsn");
        }

        // True only when the small avatar URL holds a non-blank value after all updates, whichever
        // source set it.
        return userInfo != null
                && userInfo.mPhoto_url_small != null
                && userInfo.mPhoto_url_small.trim().length() > 0;

    }
}
