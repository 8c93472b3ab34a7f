// Stand-in for the VK and Facebook side of a sign-in (not reachable here): the accounts live in
// stubs/data/accounts.json. The SDK stand-ins hand the app a new token; the login exchange of the
// game server (/vk/oauth/auth_vk.php, /fb/oauth/auth_fb.php) binds it to the account that signs in
// (signInAs, else the accounts in turn), registers the game user (platform prefix + account id) with
// a new auth key, and redirects to a Location carrying result=<json>. The APIs answer VK users.get
// and Facebook graph <id> and <id>/picture for known tokens.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class Platforms {
    public static final String VK_PREFIX = "0xC00000000000000L";
    public static final String FB_PREFIX = "0xE00000000000000L";

    private static JSONObject sAccounts;
    private static final Map<String, Integer> sNext = new HashMap<String, Integer>();
    private static final Map<String, String> sSignInAs = new HashMap<String, String>();
    /** token -> platform + ":" + account id */
    private static final Map<String, String> sTokens = new HashMap<String, String>();

    private Platforms() {
    }

    static void load() throws IOException {
        sAccounts = JSONObject.fromObject(StandIns.readData("accounts.json"));
    }

    /** The account of that platform ("vk" or "fb") that the next sign-in there uses. */
    public static synchronized void signInAs(String pPlatform, String pAccountId) {
        sSignInAs.put(pPlatform, pAccountId);
    }

    private static synchronized JSONObject account(String pPlatform, String pId) {
        JSONArray tmpAccounts = sAccounts.getJSONArray(pPlatform);
        for (int i = 0; i < tmpAccounts.size(); i++)
            if (tmpAccounts.getJSONObject(i).getString("id").equals(pId)) return tmpAccounts.getJSONObject(i);
        return null;
    }

    private static synchronized String bind(String pPlatform, String pToken) {
        String tmpBound = sTokens.get(pToken);
        if (tmpBound != null) return tmpBound.substring(3);
        String tmpId = sSignInAs.remove(pPlatform);
        if (tmpId == null) {
            JSONArray tmpAccounts = sAccounts.getJSONArray(pPlatform);
            int tmpNext = sNext.containsKey(pPlatform) ? sNext.get(pPlatform) : 0;
            sNext.put(pPlatform, tmpNext + 1);
            tmpId = tmpAccounts.getJSONObject(tmpNext % tmpAccounts.size()).getString("id");
        }
        sTokens.put(pToken, pPlatform + ":" + tmpId);
        return tmpId;
    }

    static void exchange(HttpExchange pExchange, String pPlatform) throws IOException {
        String tmpToken = StandIns.query(pExchange).get("access_token");
        String tmpBase = "http://" + pExchange.getRequestHeaders().getFirst("Host") + "/" + pPlatform + "/oauth/done?";
        if (tmpToken == null || tmpToken.isEmpty()) {
            pExchange.getResponseHeaders().set("Location", tmpBase + "error=invalid_token");
        } else {
            String tmpUserId = (pPlatform.equals("vk") ? VK_PREFIX : FB_PREFIX) + bind(pPlatform, tmpToken);
            String tmpKey = UUID.randomUUID().toString().replace("-", "");
            Gate.register(tmpUserId, tmpKey);
            JSONObject tmpResult = new JSONObject();
            tmpResult.put("user_id", tmpUserId);
            tmpResult.put(pPlatform.equals("vk") ? "sig" : "auth_key", tmpKey);
            tmpResult.put("access_token", tmpToken);
            tmpResult.put("expires_in", "0");
            pExchange.getResponseHeaders().set("Location", tmpBase + "result=" + URLEncoder.encode(tmpResult.toString(), "UTF-8"));
        }
        pExchange.sendResponseHeaders(302, -1);
        pExchange.close();
    }

    /** Photo URL of a platform account, by size. */
    static String photo(String pPlatform, String pId, String pSize) {
        return StandIns.PHOTO_URL + pPlatform + pId + "_" + pSize + ".png";
    }

    static void api(HttpExchange pExchange) throws IOException {
        Map<String, String> tmpQuery = StandIns.query(pExchange);
        String tmpPath = pExchange.getRequestURI().getPath();
        String tmpHost = pExchange.getRequestHeaders().getFirst("Host");
        if (tmpHost.startsWith("api.vk.com") && tmpPath.equals("/method/users.get")) {
            String tmpFields = "," + tmpQuery.get("fields") + ",";
            JSONArray tmpUsers = new JSONArray();
            for (String tmpId : tmpQuery.get("uids").split(",")) {
                JSONObject tmpAccount = account("vk", tmpId.trim());
                if (tmpAccount == null) continue;
                JSONObject tmpUser = new JSONObject();
                tmpUser.put("id", tmpAccount.get("id"));
                tmpUser.put("first_name", tmpAccount.get("first_name"));
                tmpUser.put("last_name", tmpAccount.get("last_name"));
                for (String tmpKey : new String[]{"sex", "bdate"})
                    if (tmpFields.contains("," + tmpKey + ",")) tmpUser.put(tmpKey, tmpAccount.get(tmpKey));
                for (String tmpKey : new String[]{"photo", "photo_rec", "photo_medium", "photo_big"})
                    if (tmpFields.contains("," + tmpKey + ",")) tmpUser.put(tmpKey, photo("vk", tmpId.trim(), tmpKey));
                tmpUsers.add(tmpUser);
            }
            JSONObject tmpAnswer = new JSONObject();
            tmpAnswer.put("response", tmpUsers);
            StandIns.reply(pExchange, 200, tmpAnswer.toString());
            return;
        }
        String tmpBound = tmpQuery.get("access_token") == null ? null : sTokens.get(tmpQuery.get("access_token"));
        String[] tmpParts = tmpPath.split("/");
        JSONObject tmpAccount = tmpParts.length > 2 ? account("fb", tmpParts[2]) : null;
        if (!tmpHost.startsWith("graph.facebook.com") || tmpAccount == null || tmpBound == null || !tmpBound.startsWith("fb:")) {
            StandIns.reply(pExchange, 400, "{\"error\":{\"message\":\"unknown request or token\"}}");
            return;
        }
        JSONObject tmpAnswer = new JSONObject();
        if (tmpParts.length > 3 && tmpParts[3].equals("picture")) {
            JSONObject tmpData = new JSONObject();
            tmpData.put("url", photo("fb", tmpParts[2], tmpQuery.get("type")));
            tmpAnswer.put("data", tmpData);
        } else {
            String tmpFields = tmpQuery.containsKey("fields") ? "," + tmpQuery.get("fields") + "," : ",id,first_name,last_name,";
            for (String tmpKey : new String[]{"id", "first_name", "last_name", "gender", "birthday", "email"})
                if (tmpFields.contains("," + tmpKey + ",")) tmpAnswer.put(tmpKey, tmpAccount.get(tmpKey));
        }
        StandIns.reply(pExchange, 200, tmpAnswer.toString());
    }
}
