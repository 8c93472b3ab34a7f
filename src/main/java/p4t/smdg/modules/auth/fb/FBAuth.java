/*
 * Builds the OAuth dialog address and the server callback address, choosing the host by
 * StartupVars.TEST_BUILD, and turns a decoded redirect address that carries a result= JSON payload
 * into a JSONObject. getUrl(String, String) and getSettings() feed the login page load, while
 * parseAppAuthUrl uses extractPattern and the key constants to pull out and check that payload.
 */
package p4t.smdg.modules.auth.fb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;

/**Ведаю работу с url и json, связаными с авторизацией в fb*/
public class FBAuth {

  public final static String FB_AUTH_KEY = "auth_key";

  public final static String USER_ID = "user_id";

  public final static String ACCESS_TOKEN = "access_token";

  public final static String EXPIRES_IN = "expires_in";

  /**
   * Joins the app id and the comma-separated permission list into the dialog query without
   * URL-encoding them; response_type asks for both a code and a token, with %20 as the encoded
   * space between them.
   */
  public static String getUrl(String api_id, String settings){
    StringBuilder tmpStringBuilder = new StringBuilder();
    tmpStringBuilder.append("https://www.facebook.com/dialog/oauth?client_id=");
    tmpStringBuilder.append(api_id);
    tmpStringBuilder.append("&display=touch&scope=");
    tmpStringBuilder.append(settings);
    tmpStringBuilder.append("&redirect_uri=");

    // The test build adds an extra path segment under the test host before the shared callback
    // path.
    if (StartupVars.TEST_BUILD){
      tmpStringBuilder.append("http://labs.service.example");
      tmpStringBuilder.append("/smtest");
    }
    else {
      tmpStringBuilder.append("http://web.service.example");
    }

    tmpStringBuilder.append("/fb/oauth");
    tmpStringBuilder.append("/auth_fb.php&response_type=code%20token");

    String tmpUrl = tmpStringBuilder.toString();
    tmpStringBuilder.setLength(0);
    Out._l("", "sm_fb", tmpUrl, "Auth :: getUrl() :: url");
    return tmpUrl;
  }

  /**
   * Returns the callback script address ending in access_token= with no value, ready for a token
   * to be appended.
   */
  public static String getUrl() {
    StringBuilder tmpStringBuilder = new StringBuilder();

    if (StartupVars.TEST_BUILD) {
      tmpStringBuilder.append("http://labs.service.example/");
      tmpStringBuilder.append("smtest");
    } else {
      tmpStringBuilder.append("http://web.service.example");
    }

    tmpStringBuilder.append("/fb/oauth");
    tmpStringBuilder.append("/auth_fb.php?access_token=");

    String tmpUrl = tmpStringBuilder.toString();
    tmpStringBuilder.setLength(0);
    return tmpUrl;
  }

  public static String getSettings(){
    return "email,user_birthday,user_photos,public_profile";
  }

  /**
   * Returns capture group 1 of the first match anywhere in the string, or null when nothing
   * matches, so the pattern needs at least one group. Example: for "x?result={a}" and
   * "result=(.*)" it returns "{a}", everything after result= up to the end of that line.
   */
  public static String extractPattern(String string, String pattern) {
    Pattern tmpPattern =null;
    Matcher tmpMatcher=null;
    tmpPattern = Pattern.compile(pattern);
    tmpMatcher = tmpPattern.matcher(string);
    return !tmpMatcher.find()?null:tmpMatcher.toMatchResult().group(1);
  }

  public static JSONObject parseAppAuthUrl(String url) throws Exception{
    String tmpResult = FBAuth.extractPattern(url, "result=(.*)");
    JSONObject tmpJsonObject = JSONObject.fromObject(tmpResult);

    // Only access_token and auth_key must be present and non-empty; user_id and expires_in are
    // passed on unchecked.
    if(Strings.nullOrZeroLen(SMJsonObject.optSafeString(tmpJsonObject, FBAuth.ACCESS_TOKEN)) ||

       Strings.nullOrZeroLen(SMJsonObject.optSafeString(tmpJsonObject, FB_AUTH_KEY))){

      throw new Exception("FB Failed to parse redirect auth app url "+url);
    }
    return tmpJsonObject;
  }
}
