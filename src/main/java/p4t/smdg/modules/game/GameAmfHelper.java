/*
 * Sends game requests to the server through the AmfInterface singleton, each method building a
 * JSONObject payload and passing success and error listeners. getGameInfo and getset hand the
 * caller's listeners straight through, while saveAgeData and saveCity wrap the caller's listener
 * in a callback of their own. saveCity is the only method that changes local state: after the
 * server reports success, it copies the chosen city into the user info held by UserInfoManager and
 * then notifies the caller.
 */
package p4t.smdg.modules.game;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.city.CityUI;

public class GameAmfHelper {

    /**
     * The payload is fixed: isPlanb is always false and inviteUID is always empty, and the device
     * locale is sent alongside it.
     */
    public static void getGameInfo(IListener onGameInfoLoaded, IErrorListener onGameInfoLoadErr) {
        JSONObject tmpData = new JSONObject();
        tmpData.put("isPlanb", false);
        tmpData.put("inviteUID", "");

        AmfInterface.getInstance().requestToServer("proj.sm.getGameInfo", onGameInfoLoaded, onGameInfoLoadErr,
                                                    null, tmpData, GeneralInfo.getInstance().getLocale());
    }

    /**
     * The caller's listener is invoked with no arguments, so whatever the server returned is
     * dropped, and a null listener is allowed. Errors go to a listener whose body is empty, so the
     * caller hears only of success.
     */
    public static void saveAgeData(JSONObject data, final IListener listener) {
        AmfInterface.getInstance().requestToServer("proj.tests.getset", new IListener() {
            @Override public void onCall(Object... o) {
                if (listener != null) {
                    listener.onCall();
                }
            }}, new IErrorListener() {
            @Override public void onError(Object... objects) {
            }}, 1, data);
    }

    public static void saveCity(final CityUI.CityObject city, final IListener listener) {

        // The city's fields are copied into final locals. The success callback, which may run
        // later, then uses the values as they were when saveCity was called, even if the
        // CityObject changes in the meantime.
        final String
                tmp_ci_id       = city.m_ci_id,
                tmp_co_id       = city.m_co_id,
                tmp_re_id       = city.m_re_id,
                tmp_name        = city.m_country_city_name,
                tmp_lat         = city.m_lat,
                tmp_lon         = city.m_lon;

        JSONObject
                tmpMyInfoToSave         = new JSONObject();

        // Only ids and coordinates are sent. The display name is not part of the payload and is
        // stored only locally once the save succeeds.
        tmpMyInfoToSave.put("ci_id", tmp_ci_id);
        tmpMyInfoToSave.put("co_id", tmp_co_id);
        tmpMyInfoToSave.put("lat", tmp_lat);
        tmpMyInfoToSave.put("lon", tmp_lon);
        tmpMyInfoToSave.put("re_id", tmp_re_id);


        IListener
            tmpOnSave = new IListener() {
                @Override
                public void onCall(Object... args) {

                    // Store the saved location in the local user info
                    UserInfo tmpUserInfo = UserInfoManager.getInstance().getUserInfo();
                    // The name is split on commas. The first part becomes the city name, and the
                    // remaining parts, each trimmed, are rejoined with ", " as the country name.
                    // For "Paris, Ile-de-France, France" this gives the city "Paris" and the
                    // country "Ile-de-France, France". tmp_name must be non-null, or this line
                    // throws.
                    String[] tmpCountryCity = tmp_name.split(",");
                    String
                            tmpCityName = tmpCountryCity[0],
                            tmpCountryName = "";
                    if(tmpCountryCity.length > 1) {
                        for(int i = 1; i < tmpCountryCity.length; i++)
                            tmpCountryName = tmpCountryName + (i > 1 ? ", " : "") + tmpCountryCity[i].trim();
                    }

                    tmpUserInfo.mCity = tmp_ci_id;
                    tmpUserInfo.mCountry = tmp_co_id;
                    tmpUserInfo.mLatitude = tmp_lat;
                    tmpUserInfo.mLongitude = tmp_lon;
                    tmpUserInfo.mRegion = tmp_re_id;

                    // An empty name leaves the stored name as it was, so a name without a comma
                    // keeps the previously stored country name.
                    if(tmpCountryName.trim().length() > 0)
                        tmpUserInfo.mCountry_name = tmpCountryName;
                    if(tmpCityName != null && tmpCityName.trim().length() > 0)
                        tmpUserInfo.mCity_name = tmpCityName;

                    UserInfoManager.getInstance().setUserInfo(tmpUserInfo);

                    // listener is called without a null check, so saveCity needs a non-null
                    // listener.
                    listener.onCall();

                }
            };
        IErrorListener
            tmpOnError = new IErrorListener() {
                @Override
                public void onError(Object... args) {

                }
            };

        AmfInterface.getInstance().requestToServer("proj.tests.getset",
                                                    tmpOnSave,
                                                    tmpOnError,
                                                    1,
                                                    tmpMyInfoToSave,
                                                    null,
                                                    new JSONArray().element(GeneralInfo.getInstance().getUserID()),
                                                    false,
                                                    false,
                                                    true);
    }

    public static void getset(   IListener onOurDataSave,
                                 IErrorListener onMyInfoLoadErr,
                                 JSONObject tmpMyInfoToSave,
                                 JSONArray uids) {
        // Uses the same remote method as saveCity, but sends the caller's payload and uid list and
        // appends the locale.
        AmfInterface.getInstance().requestToServer("proj.tests.getset",
                onOurDataSave,
                onMyInfoLoadErr,
                1,
                tmpMyInfoToSave,
                null,
                uids,
                false,
                true,
                true,
                GeneralInfo.getInstance().getLocale());
    }

}
