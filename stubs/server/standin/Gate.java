// Stand-in for the game's JSON gate (<host>/<fb|vk>/flashservices/json.php, not reachable here).
// A request is a POST whose body is the request name and its arguments, each after a "/": numbers in
// double quotes, null as null, anything else URL-encoded. The caller is the cookie's cred=<user id>,<auth
// key>, which must match a login. Users it knows at the start are in stubs/data/users.json, cities in
// stubs/data/cities.json; users who log in are added (Platforms).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class Gate {
    private static final Map<String, JSONObject> sProfiles = new HashMap<String, JSONObject>();
    private static final Map<String, String> sKeys = new HashMap<String, String>();
    private static JSONArray sCities;
    private static JSONArray sUsers;
    /** The version on offer (stubs/data/version.json). */
    public static JSONObject sVersion;
    private static final List<String> sRequests = new ArrayList<String>();
    /** VIP days each service (19 token, 20 gold, 21 platinum) gives. */
    private static final Map<Integer, Integer> SERVICE_DAYS = Map.of(19, 1, 20, 7, 21, 30);

    /**
     * Whether a store purchase (its original JSON) was paid. Nothing is: only a test may give a check
     * that accepts some.
     */
    public static java.util.function.Predicate<JSONObject> sPaid = null;

    /** user -> the offline messages waiting for them */
    private static final Map<String, JSONArray> sOffline = new HashMap<String, JSONArray>();
    /** "<asking user>/<asked user>": the pairs whose question was asked or viewed */
    private static final List<String> sQuestionPairs = new ArrayList<String>();
    /** "<liking user>/<liked user>" */
    private static final List<String> sLikes = new ArrayList<String>();

    private Gate() {
    }

    static void load() throws IOException {
        JSONArray tmpUsers = sUsers = JSONArray.fromObject(StandIns.readData("users.json"));
        for (int i = 0; i < tmpUsers.size(); i++)
            sProfiles.put(tmpUsers.getJSONObject(i).getString("user_id"), tmpUsers.getJSONObject(i));
        sCities = JSONArray.fromObject(StandIns.readData("cities.json"));
        sVersion = JSONObject.fromObject(StandIns.readData("version.json"));
    }

    /** A login: the user gets this auth key, and a profile if new. */
    public static synchronized void register(String pUserId, String pKey) {
        sKeys.put(pUserId, pKey);
        if (!sProfiles.containsKey(pUserId)) {
            JSONObject tmpProfile = new JSONObject();
            tmpProfile.put("user_id", pUserId);
            sProfiles.put(pUserId, tmpProfile);
        }
    }

    static synchronized boolean checkKey(String pUserId, String pKey) {
        return pKey != null && pKey.equals(sKeys.get(pUserId));
    }

    /** Set by a test alone: a subscription paid outside the app (an operator's SMS billing) gives VIP until then. */
    public static synchronized void paidUntil(String pUserId, long pUntilSeconds) {
        sProfiles.get(pUserId).put("vip_until", pUntilSeconds);
    }

    /** A copy of a user's profile as the gate stores it, or null. */
    public static synchronized JSONObject profile(String pUserId) {
        JSONObject tmpProfile = sProfiles.get(pUserId);
        return tmpProfile == null ? null : JSONObject.fromObject(tmpProfile);
    }

    /** The first user of the data file of that gender (1 female, 2 male), or null. */
    static synchronized String firstOfGender(int pGender) {
        for (int i = 0; i < sUsers.size(); i++) {
            if (sUsers.getJSONObject(i).optInt("gender") == pGender) return sUsers.getJSONObject(i).getString("user_id");
        }
        return null;
    }

    /** Whether that user has liked the other. */
    public static synchronized boolean liked(String pUser, String pOther) {
        return sLikes.contains(pUser + "/" + pOther);
    }

    /** The names of the requests answered so far, oldest first. */
    public static synchronized List<String> requests() {
        return new ArrayList<String>(sRequests);
    }

    static List<String> args(String pBody) throws IOException {
        List<String> tmpArgs = new ArrayList<String>();
        for (String tmpPart : pBody.split("/", -1)) {
            if (tmpPart.equals("null")) tmpArgs.add(null);
            else if (tmpPart.length() >= 2 && tmpPart.startsWith("\"") && tmpPart.endsWith("\""))
                tmpArgs.add(tmpPart.substring(1, tmpPart.length() - 1));
            else tmpArgs.add(URLDecoder.decode(tmpPart, "UTF-8"));
        }
        return tmpArgs;
    }

    static void handle(HttpExchange pExchange, String pBody) throws IOException {
        String tmpCred = null;
        String tmpCookie = pExchange.getRequestHeaders().getFirst("Cookie");
        for (String tmpPart : tmpCookie == null ? new String[0] : tmpCookie.split(";"))
            if (tmpPart.trim().startsWith("cred=")) tmpCred = tmpPart.trim().substring(5);
        String tmpUser = tmpCred == null ? "" : tmpCred.substring(0, Math.max(0, tmpCred.lastIndexOf(',')));
        if (tmpCred == null || !checkKey(tmpUser, tmpCred.substring(tmpCred.lastIndexOf(',') + 1))) {
            StandIns.reply(pExchange, 403, "not logged in");
            return;
        }
        List<String> tmpArgs = args(pBody);
        String tmpName = tmpArgs.remove(0);
        String tmpAnswer;
        synchronized (Gate.class) {
            sRequests.add(tmpName);
            tmpAnswer = answer(tmpName, tmpUser, tmpArgs);
        }
        if (tmpAnswer == null) StandIns.reply(pExchange, 404, "unknown request " + tmpName);
        else StandIns.reply(pExchange, 200, tmpAnswer);
    }

    private static String answer(String pName, String pUser, List<String> pArgs) {
        JSONObject tmpMe = sProfiles.get(pUser);
        switch (pName) {
            case "proj.tests.getset":
                return getset(tmpMe, pArgs);
            case "proj.sm.getGameInfo":
                return gameInfo(tmpMe).toString();
            case "proj.geo.searchCity":
                return searchCity(pArgs.get(0), pArgs.size() > 1 ? pArgs.get(1) : null).toString();
            case "proj.notify.addOM": {
                JSONObject tmpMessage = new JSONObject();
                tmpMessage.put("sUID", pUser);
                // the text comes JSON-quoted
                tmpMessage.put("msg", JSONArray.fromObject("[" + pArgs.get(1) + "]").getString(0));
                tmpMessage.put("sUTC", System.currentTimeMillis() / 1000);
                tmpMessage.put("type", Integer.parseInt(pArgs.get(2)));
                tmpMessage.put("lang", pArgs.size() > 4 ? pArgs.get(4) : "");
                if (!sOffline.containsKey(pArgs.get(0))) sOffline.put(pArgs.get(0), new JSONArray());
                sOffline.get(pArgs.get(0)).add(tmpMessage);
                return "true";
            }
            case "proj.notify.getOM": {
                JSONArray tmpMessages = sOffline.remove(pUser);
                return (tmpMessages == null ? new JSONArray() : tmpMessages).toString();
            }
            case "proj.sm.getFaceMeterUsers":
                return faceMeterUsers(pUser, JSONObject.fromObject(pArgs.get(0)));
            case "proj.top100.setPair":
                return "true";
            case "proj.sm.buyService": {
                JSONObject tmpAnswer = new JSONObject();
                boolean tmpPaid = sPaid != null && sPaid.test(JSONObject.fromObject(pArgs.get(1)))
                        && SERVICE_DAYS.containsKey(Integer.parseInt(pArgs.get(0)));
                if (tmpPaid) {
                    long tmpNow = System.currentTimeMillis() / 1000;
                    tmpMe.put("vip_until", Math.max(tmpNow, tmpMe.optLong("vip_until")) + SERVICE_DAYS.get(Integer.parseInt(pArgs.get(0))) * 86400L);
                    tmpAnswer.put("secondsLeft", tmpMe.getLong("vip_until") - tmpNow);
                }
                tmpAnswer.put("OK", tmpPaid);
                return tmpAnswer.toString();
            }
            case "proj.utils.getVIP":
                return json("vipExpire", Math.max(0, tmpMe.optLong("vip_until") - System.currentTimeMillis() / 1000)).toString();
            case "proj.mobile.connectMSISDN":
                // no SMS code was ever paid for
                return json("secondsLeft", 0).toString();
            case "proj.sm.checkMTP":
                // 3: the payment failed, as no SMS payment ever arrives here
                return "3";
            case "proj.mobile.getVersionInd":
                return sVersion.toString();
            case "proj.messages.sendMsg":
                return "true";
            case "proj.messages.setLike":
                sLikes.add(pUser + "/" + pArgs.get(0));
                return "true";
            case "proj.sm.qsnCheck":
                return String.valueOf(sQuestionPairs.contains(pArgs.get(0) + "/" + pArgs.get(1)));
            case "proj.sm.qsnAsked":
                sQuestionPairs.add(pUser + "/" + pArgs.get(0));
                return "true";
            case "proj.sm.qsnViewed":
                sQuestionPairs.add(pArgs.get(0) + "/" + pUser);
                return "true";
            default:
                return null;
        }
    }

    /** getset: 1, the caller's fields to save or null, null, the ids to load (a JSON array) or anything else, flags. */
    private static String getset(JSONObject pMe, List<String> pArgs) {
        if (pArgs.size() > 1 && pArgs.get(1) != null) {
            JSONObject tmpSave = JSONObject.fromObject(pArgs.get(1));
            for (Object tmpKey : tmpSave.keySet()) {
                if (!"user_id".equals(tmpKey)) pMe.put(tmpKey, tmpSave.get(tmpKey));
            }
            pMe.put("up_date", System.currentTimeMillis() / 1000);
        }
        JSONObject tmpAnswer = new JSONObject();
        tmpAnswer.put("status", "OK");
        if (pArgs.size() > 3 && pArgs.get(3) != null && pArgs.get(3).startsWith("[")) {
            JSONObject tmpFriends = new JSONObject();
            JSONArray tmpIds = JSONArray.fromObject(pArgs.get(3));
            for (int i = 0; i < tmpIds.size(); i++) {
                JSONObject tmpProfile = sProfiles.get(tmpIds.getString(i));
                if (tmpProfile != null && tmpProfile.has("name")) tmpFriends.put(tmpIds.getString(i), tmpProfile);
            }
            tmpAnswer.put("uFriends", tmpFriends);
        }
        return tmpAnswer.toString();
    }

    private static JSONObject gameInfo(JSONObject pMe) {
        JSONObject tmpInfo = new JSONObject();
        tmpInfo.put("vipExpire", pMe.optLong("vip_until") > System.currentTimeMillis() / 1000
                ? pMe.optLong("vip_until") - System.currentTimeMillis() / 1000 : 0);
        tmpInfo.put("utc", System.currentTimeMillis() / 1000);
        // a user who never saved a city is offered the first city of the file to confirm
        JSONObject tmpCity = sCities.getJSONObject(0);
        for (int i = 0; i < sCities.size(); i++)
            if (sCities.getJSONObject(i).getString("ci_id").equals(pMe.optString("ci_id"))) tmpCity = sCities.getJSONObject(i);
        JSONObject tmpLocation = new JSONObject();
        for (String tmpKey : new String[]{"ci_id", "co_id", "re_id", "lat", "lon", "co_name"})
            tmpLocation.put(tmpKey, tmpCity.get(tmpKey));
        tmpLocation.put("ci_name", tmpCity.get("name_en"));
        tmpLocation.put("needConfirm", !pMe.has("ci_id"));
        tmpInfo.put("location", tmpLocation);
        if (pMe.has("avatars")) tmpInfo.put("avatars", pMe.get("avatars"));
        if (pMe.has("photos")) tmpInfo.put("photos", pMe.get("photos"));
        return tmpInfo;
    }

    /**
     * Up to 10 users of the gender asked for (lf_gender), in the country, city and age range if given,
     * paged by registration (up_date) around the window [update_low, update_high] the caller has seen:
     * those registered before it, newest first, or else those registered after it; or null when none.
     */
    private static String faceMeterUsers(String pCaller, JSONObject pSearch) {
        List<JSONObject> tmpOlder = new ArrayList<JSONObject>();
        List<JSONObject> tmpNewer = new ArrayList<JSONObject>();
        int tmpYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        for (JSONObject tmpUser : sProfiles.values()) {
            int tmpAge = tmpYear - Integer.parseInt(tmpUser.optString("birthday", "0000").substring(0, 4));
            long tmpDate = tmpUser.optLong("up_date");
            if (tmpUser.optString("user_id").equals(pCaller) || tmpDate <= 0 || !tmpUser.has("name")
                    || tmpUser.optInt("gender") != pSearch.optInt("lf_gender")
                    || (pSearch.has("country") && !pSearch.optString("country").equals(tmpUser.optString("co_id")))
                    || (pSearch.has("city") && !pSearch.optString("city").equals(tmpUser.optString("ci_id")))
                    || (pSearch.has("age_from") && tmpAge < pSearch.optInt("age_from"))
                    || (pSearch.has("age_to") && tmpAge > pSearch.optInt("age_to"))) continue;
            if (!pSearch.has("update_low") || tmpDate < pSearch.optLong("update_low")) tmpOlder.add(tmpUser);
            else if (pSearch.has("update_high") && tmpDate > pSearch.optLong("update_high")) tmpNewer.add(tmpUser);
        }
        tmpOlder.sort((a, b) -> Long.compare(b.optLong("up_date"), a.optLong("up_date")));
        tmpNewer.sort((a, b) -> Long.compare(a.optLong("up_date"), b.optLong("up_date")));
        List<JSONObject> tmpFound = tmpOlder.isEmpty() ? tmpNewer : tmpOlder;
        if (tmpFound.isEmpty()) return "null";
        JSONArray tmpData = new JSONArray();
        JSONObject tmpFriends = new JSONObject();
        for (JSONObject tmpUser : tmpFound.subList(0, Math.min(10, tmpFound.size()))) {
            tmpData.add(json("user_id", tmpUser.getString("user_id")));
            tmpFriends.put(tmpUser.getString("user_id"), tmpUser);
        }
        JSONObject tmpAnswer = json("data", tmpData);
        tmpAnswer.put("uFriends", tmpFriends);
        return tmpAnswer.toString();
    }

    static JSONObject json(String pKey, Object pValue) {
        JSONObject tmpObject = new JSONObject();
        tmpObject.put(pKey, pValue);
        return tmpObject;
    }

    /** Cities whose name in either language starts with the text, in the country if one is given. */
    private static JSONArray searchCity(String pText, String pCountry) {
        JSONArray tmpFound = new JSONArray();
        String tmpText = pText == null ? "" : pText.trim().toLowerCase();
        for (int i = 0; i < sCities.size() && !tmpText.isEmpty(); i++) {
            JSONObject tmpCity = sCities.getJSONObject(i);
            if ((pCountry == null || pCountry.isEmpty() || pCountry.equals(tmpCity.getString("co_id")))
                    && (tmpCity.getString("name_ru").toLowerCase().startsWith(tmpText)
                    || tmpCity.getString("name_en").toLowerCase().startsWith(tmpText)))
                tmpFound.add(tmpCity);
        }
        return tmpFound;
    }
}
