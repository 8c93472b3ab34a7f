/*
 * Holds the key names for a request's status code and reason, plus numeric codes for interrupted
 * reads and timeouts.
 */
package p4t.smdg.core.framework.server;

public class RequestError {
    public final static String STATUS_CODE = "status_code";

    public final static String REASON = "reason";

    public static class ERROR_CODES {


        public final static int INTERRUPTED_READ = 9000;

        public final static int TIMEOUT = 9001;
    }
}
