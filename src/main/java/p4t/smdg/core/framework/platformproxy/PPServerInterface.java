/*
 * Builds request objects for the platform APIs without sending them. sendRequest adds per-platform
 * parameters to the caller's list, sorts them by name, and encodes them both as a URL query string
 * and as name-value pairs, then wraps everything in an ApiRequestBufferObject. sendFQLRequest and
 * sendBatchRequest wrap a raw query string instead. The static fields set by init supply the
 * default base URL, app id, viewer id and secret used by sendRequest and makeSig.
 */
package p4t.smdg.core.framework.platformproxy;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.server.api.ApiInterface;
import p4t.smdg.core.framework.server.api.ApiRequestBufferObject;
import p4t.smdg.core.framework.utils.lang.TextUtils;
import p4t.smdg.modules.auth.AuthManager;

public class PPServerInterface {

	/**
	 * Base URL used by sendRequest whenever its apiURL argument is an empty string.
	 */
	public static String API_URL;
	public static String VIEWER_ID;
	public static String APP_ID;
    public static String SECRET;

	private static final String FQL_URL = "https://api.facebook.com/method/fql.query";
	private static final String FQL_MULTI_URL = "https://api.facebook.com/method/fql.multiquery";

	/**
	 * Must be called before sendRequest or makeSig, since both read these static fields.
	 */
	public static void init(String api_url, String viewer_id, String app_id, String secret) {

		API_URL = api_url;
		VIEWER_ID = viewer_id;
		APP_ID = app_id;
        SECRET = secret;
	}

	/**
	 * The args list is changed in place: parameters are added, it is sorted and finally cleared,
	 * so the caller's list is empty afterwards. A null apiURL, a null name or value, or any other
	 * exception is logged and returns null.
	 */
	public static ApiRequestBufferObject sendRequest(String requestName, List<PPObject> args, IListener callbackListener, IErrorListener errFunc, String apiURL) {

        Out.log("sm_vk", "PPserverInterface :: sendRequest");

        try {

            if(args==null) {
                args = new ArrayList<PPObject>(10);
            }

            switch (AuthManager.PLATFORM_PREFIX) {

                // Of the objects built here, only pp_v and pp_userid are added to args; the access
                // token is appended later, after sorting.
                case "0xC00000000000000L" : {

                    PPObject pp_api_id = new PPObject();
                    pp_api_id.pn = "api_id"; pp_api_id.pv = APP_ID;

                    PPObject pp_v = new PPObject();
                    pp_v.pn = "v";
                    pp_v.pv = "5.2";

                    PPObject pp_json = new PPObject();
                    pp_json.pn = "format"; pp_json.pv = "JSON";

                    PPObject pp_clearCache = new PPObject();
                    pp_clearCache.pn = "clearCache"; pp_clearCache.pv = "" + Math.random();

                    PPObject pp_method = new PPObject();
                    pp_method.pn = "method"; pp_method.pv = requestName;

                    PPObject pp_test_mode = new PPObject();
                    pp_test_mode.pn = "test_mode"; pp_test_mode.pv = "0";

                    PPObject pp_userid = new PPObject();
                    pp_userid.pn = "user_id"; pp_userid.pv = GeneralInfo.getInstance().getPlatformUserID();

                    args.add(pp_v);

                    args.add(pp_userid);

                }
                break;

                // Adds the format, a fresh random value on each call, and the access token, all
                // sorted together with the caller's parameters.
                case "0xE00000000000000L" : {

                    PPObject pp_json = new PPObject();
                    pp_json.pn = "format"; pp_json.pv = "JSON";

                    PPObject pp_rand = new PPObject();
                    pp_rand.pn = "rand"; pp_rand.pv = "" + Math.random();

                    PPObject pp_access = new PPObject();
                    pp_access.pn = "access_token"; pp_access.pv = AuthManager.ACCESS_TOKEN;

                    args.add(pp_json);
                    args.add(pp_rand);
                    args.add(pp_access);
                }
                break;

            }

            // Sorts by name so the query lists parameters alphabetically; a null pn makes the
            // comparator throw, which ends in the null return.
            Collections.sort(args, new PnComparator());

            Out.log("sm_vk", "PPserverInterface :: sendRequest 3");

            // tmpAndSymbol is empty before the first parameter and "&" afterwards, so b=2, a=1
            // becomes "?a=1&b=2".
            String params; String tmpAndSymbol = "";

            List<NameValuePair> url_vars = new ArrayList<NameValuePair>(args.size());;
            StringBuilder sb_params = new StringBuilder("?");

            String pn, pv;

            for(int i=0; i < args.size(); i++) {

                PPObject pp = args.get(i);

                pn = pp.pn; pv = pp.pv;

                Out.log("sm_vk", pn, "PPserverInterface :: pn");
                // the access token is not written to the log
                Out.log("sm_vk", "access_token".equals(pn) ? "***" : pv, "PPserverInterface :: pv");

                // Only the value is URL-encoded as UTF-8; the name is appended as it stands.
                sb_params.append(tmpAndSymbol).append(pn).append("=").append(URLEncoder.encode(pv, "utf-8"));
                tmpAndSymbol = "&";

                // The pair list keeps the unencoded value, unlike the query string.
                url_vars.add(new BasicNameValuePair(pn, pv));
            }

            Out.log("sm_vk", "PPserverInterface :: sendRequest 3-1");

            ApiRequestBufferObject object = null;

            params = sb_params.toString();

            Out.log("sm_vk", "PPserverInterface :: sendRequest 4");

            switch (AuthManager.PLATFORM_PREFIX) {

                case "0xC00000000000000L" : {

                    // The token is appended after the sorted parameters, so it is always last:
                    // "?user_id=..&v=5.2&access_token=..".
                    String token = AuthManager.ACCESS_TOKEN;
                    String urlRequest = (apiURL.equalsIgnoreCase("")?API_URL:apiURL) + requestName;

                    // tmpAndSymbol is still empty here if args ended up empty, so the token then
                    // follows "?" directly.
                    sb_params.append(tmpAndSymbol).append("access_token=").append(URLEncoder.encode(token, "utf-8"));
                    params = sb_params.toString();
                    url_vars.add(new BasicNameValuePair("access_token", token));

                    Out._l(PPServerInterface.class, "server", urlRequest, "VKONTAKTE REQUEST");

                    object = new ApiRequestBufferObject(
                            urlRequest, url_vars, params, ApiInterface.RequestType.HTTP,
                            ApiInterface.RequestMethod.GET, callbackListener,
                            errFunc);

                }
                break;

                case "0xE00000000000000L" : {

                    // No extra parameter is appended here; the access token was already sorted in
                    // with the others.
                    String urlRequest = (apiURL.equalsIgnoreCase("")?API_URL:apiURL) + requestName;

                    Out._l(PPServerInterface.class, "sm_api", urlRequest, "FACEBOOK REQUEST");

                    object = new ApiRequestBufferObject(urlRequest, url_vars, params, ApiInterface.RequestType.HTTP,
                            ApiInterface.RequestMethod.GET, callbackListener, errFunc);

                }
                break;
            }

			// Clearing the StringBuilder does not touch params, which already holds its own
			// String.
			args.clear();
			sb_params.setLength(0);

			// Null when the prefix matches neither case.
			return object;

		} catch (Exception e) {
            Out.err(e);
			return null;
		}

	}

	/**
	 * Only wraps the query with the FQL request type; no URL or parameters are built.
	 */
	public static ApiRequestBufferObject sendFQLRequest(String query, IListener okFunc, IErrorListener errFunc) {

        Out._l("PPServerInterface", "sm_fb", query, "sendFQLReqest :: query");

        ApiRequestBufferObject bufferObject = new ApiRequestBufferObject(
                query, ApiInterface.RequestType.FQL, okFunc, errFunc);

        return bufferObject;

	}

    /**
     * Builds exactly the same object as sendFQLRequest, also typed as FQL.
     */
    public static ApiRequestBufferObject sendBatchRequest(String query, IListener okFunc, IErrorListener errFunc) {

        ApiRequestBufferObject bufferObject = new ApiRequestBufferObject(
                query, ApiInterface.RequestType.FQL, okFunc, errFunc);

        return bufferObject;

    }

    /**
     * For prefix 0xC00000000000000L it joins VIEWER_ID, each name=value with no separator, then
     * SECRET, and hashes the result with TextUtils.md5hash: viewer "7", [a=1, b=2], secret "s"
     * hashes "7a=1b=2s". List order changes the hash, and other prefixes hash an empty builder.
     */
    private static String makeSig(List<PPObject> arr) {

        StringBuilder sb = new StringBuilder();

        switch (AuthManager.PLATFORM_PREFIX) {

            case "0xC00000000000000L": {

                sb.append(VIEWER_ID);

                for (int i=0; i<arr.size(); i++) {
                    sb.append(arr.get(i).pn).append("=").append(arr.get(i).pv);
                }

                sb.append(SECRET);

            }
            break;

            default : {
                break;
            }

        }

        String sig = sb.toString(); sb.setLength(0);

        return TextUtils.md5hash(sig);

    }

    /**
     * Orders parameters by name with String.compareTo, which is case-sensitive, so uppercase names
     * sort before lowercase ones.
     */
    public static class PnComparator implements Comparator<PPObject> {

        @Override
        public int compare(PPObject o1, PPObject o2) {
            return o1.pn.compareTo(o2.pn);
        }

    };

}
