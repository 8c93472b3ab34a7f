/*
 * Builds the VK OAuth authorize URL and the app's own redirect URL, and turns a redirect URL's
 * result into JSON. The redirect host is the test or production server, chosen by
 * StartupVars.TEST_BUILD. parseAppAuthUrl reads everything after "result=" as JSON and accepts it
 * only with a non-empty access_token and sig. The key constants name fields of that JSON.
 */
package p4t.smdg.modules.auth.vk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;

public class VKAuth {
	public static final String ACCESS_TOKEN		= "access_token";
	public static final String USER_ID			= "user_id";
	public static final String SIG				= "sig";
	public static final String EMAIL			= "email";
	public static final String EXPIRES_IN		= "expires_in";
	
	public static String getUrl(String api_id, String settings) {
		StringBuilder tmpStringBuilder = new StringBuilder();
		tmpStringBuilder.append("https://oauth.vk.com/authorize?client_id=");
		tmpStringBuilder.append(api_id);
		tmpStringBuilder.append("&display=mobile&scope=");
		tmpStringBuilder.append(settings);
		tmpStringBuilder.append("&redirect_uri=");
		if (StartupVars.TEST_BUILD) {
			tmpStringBuilder.append("http://test.server.example/");
			tmpStringBuilder.append("smtest");
		} else {
			tmpStringBuilder.append("http://prod.server.example");
		}
		tmpStringBuilder.append("/vk/oauth");
		tmpStringBuilder.append("/auth_vk.php");
		tmpStringBuilder.append("&response_type=code");
		String tmpUrl = tmpStringBuilder.toString();
		tmpStringBuilder.setLength(0);
		
		return tmpUrl;
	}
	
	/**
	 * Same host choice as the other overload, but it ends in "access_token=" so the caller appends
	 * the token value itself.
	 */
	public static String getUrl() {
		StringBuilder tmpStringBuilder = new StringBuilder();
		if (StartupVars.TEST_BUILD) {
			tmpStringBuilder.append("http://test.server.example/");
			tmpStringBuilder.append("smtest");
		} else {
			tmpStringBuilder.append("http://prod.server.example");
		}
		tmpStringBuilder.append("/vk/oauth");
		tmpStringBuilder.append("/auth_vk.php?access_token=");
		String tmpUrl = tmpStringBuilder.toString();
		tmpStringBuilder.setLength(0);
		
		return tmpUrl;
	}
	
	public static String getSettings() {
		String tmpSettings = "offline_access,email";
		return tmpSettings;
	}
	
	/**
	 * Returns the first capture group of the first match found anywhere in string, or null when
	 * nothing matches; the pattern needs at least one group or group(1) throws.
	 */
	public static String extractPattern(String string, String pattern) {
		Pattern tmpPattern = Pattern.compile(pattern);
		Matcher tmpMatcher = tmpPattern.matcher(string);
	    if (!tmpMatcher.find())
	      return null;
	    
	    return tmpMatcher.toMatchResult().group(1);
	}
	
	public static JSONObject parseAppAuthUrl(String url) throws Exception {
		
		// The greedy group runs to the end of the URL, so "...?result={...}" yields the whole JSON
		// text; without "result=" tmpResult is null.
		String tmpResult = extractPattern(url, "result=(.*)");
		JSONObject tmpJsonObject = JSONObject.fromObject(tmpResult);
		// A missing or empty access_token or sig throws, so callers only ever receive objects
		// holding both.
		if (Strings.nullOrZeroLen(SMJsonObject.optSafeString(tmpJsonObject, ACCESS_TOKEN)) || 
				Strings.nullOrZeroLen(SMJsonObject.optSafeString(tmpJsonObject, SIG)))
			throw new Exception("=vk= Failed to parse redirect auth app url");

		return tmpJsonObject;
	}
}
