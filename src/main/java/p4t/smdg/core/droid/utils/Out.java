/*
 * Console logger: every _l and log overload ends in the five-argument _l, which prints one line
 * built from the tag, the milliseconds since the last line with that tag, the caller's simple
 * class name, the message and an optional value. Nothing prints unless StartupVars.WRITE_LOG is
 * set or GeneralInfo.getInstance().checkOurs() returns true, and the SHOW_LOGS flags can mute
 * listed tags. tsMap carries state between calls, keyed by tag. A separate static list collects
 * debug texts for later display.
 */
package p4t.smdg.core.droid.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.utils.Strings;

/******************************************************
 * Логгер
 *
 ******************************************************/

public class Out {

    private static final boolean INCLUDE_LINE_NUMBER = false;
    private static final boolean SHOW_TIME_DIFF = true;
    /**
     * When false, each SHOW_LOGS flag mutes its tag in the switch of the five-argument _l; all are
     * true, so no tag is muted.
     */
    private static final boolean SHOW_LOGS_PPUSERINFO = true;
    private static final boolean SHOW_LOGS_USERDATA = true;
    private static final boolean SHOW_LOGS_USERINFOMGR = true;
    private static final boolean SHOW_LOGS_AMF = true;
    private static final boolean SHOW_LOGS_SF = true;

    private static final boolean SHOW_LOGS_LEVEL1 = true;
    private static final boolean SHOW_LOGS_LEVEL2 = true;
    private static final boolean SHOW_LOGS_LEVEL3 = true;

    /**
     * Only ever appended to by addDebugData; nothing here removes entries.
     */
    private static List<String> tmpDebugData = new ArrayList<String>();
    /**
     * Time in ms of the last printed line per tag; created on the first five-argument _l call,
     * before the output check.
     */
    private static Map<String,Long> tsMap = null;

    /**
     * The exception itself becomes the label, so errorMessageToLog prints its toString, then the
     * stack trace follows and both message texts go to appendLog.
     */
    public static void err(Exception e) {
        if (StartupVars.WRITE_LOG || GeneralInfo.getInstance().checkOurs()) {
            errorMessageToLog(e, e.getMessage());
            e.printStackTrace();
            appendLog(e.getMessage());
            appendLog(e.getLocalizedMessage());
        }
    }

    public static void errorMessageToLog(Object object, String message) {
        if (StartupVars.WRITE_LOG || GeneralInfo.getInstance().checkOurs()) {
            StringBuilder sb_err = new StringBuilder();
            // object must be non-null; its toString, not its class name, is the label, e.g. an
            // IOException with message x gives " CLIENT (ERROR) $> (java.io.IOException: x) :x".
            String className = object.toString();
            sb_err.append(" CLIENT (ERROR) $> (");
            sb_err.append(className).append(") :");
            sb_err.append(message);
            System.out.println(sb_err);
            appendLog(sb_err.toString());
            sb_err.setLength(0);
        }
    }

    public static void appendLog(String text) {
    }

    public static void _l(Object o) {
        if (o == null) {
            // A null argument is printed as the text NULL instead of throwing.
            _l("", "", "", "NULL");
        } else {
            _l("", "", "", o.toString());
        }
    }

    /**
     * Unlike the one-argument form, o must be non-null; isFirst true makes the elapsed time for
     * the empty tag print as 0.
     */
    public static void _l(Object o, boolean isFirst) {
        _l("", "", "", o.toString(), isFirst);
    }

    /**
     * Prints a blank line, a banner "=tag= #################", then a line such as "=net=  :: Foo
     * :: start" for tag net, a Foo object and message start; obj must be non-null because getClass
     * runs outside the try, and any exception inside the try is swallowed.
     */
    public static void logEnterToFunction(Object obj, String tag, String message) {
        if (StartupVars.WRITE_LOG || GeneralInfo.getInstance().checkOurs()) {
            String className = obj.getClass().getSimpleName();
            try {
                WeakReference<StringBuilder> sb = new WeakReference<StringBuilder>(new StringBuilder());
                if (sb.get() != null) {
                    if (tag != null && tag.length() > 0) {
                        sb.get().append("=").append(tag).append("= ");
                    }
                    if (!className.equalsIgnoreCase("String") && className.length() > 0) {
                        sb.get().append(" :: ").append(className).append(" :: ");
                    }
                    if (message != null && message.length() > 0) {
                        sb.get().append(message);
                    }
                    System.out.println(" ");
                    System.out.println("=" + tag + "= #################");
                    System.out.println(sb.get().toString());
                }
                if (sb != null && sb.get() != null)
                    sb.get().setLength(0);
                sb.clear();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With three String arguments this overload is the most specific and wins over the
     * Object-taking ones, so the first string is the tag and the second the value.
     */
    public static void _l(String tag, String o, String messages) {
        _l("", tag, o, messages);
    }

    public static void _l(String tag, Object o, String messages) {
        _l("", tag, o, messages);
    }

    /**
     * The first argument is the object whose class name is printed; a String there, with a String
     * message, selects the String-first overloads instead and is taken as the tag.
     */
    public static void _l(Object obj, String tag, String messages) {
        _l(obj, tag, null, messages);
    }

    public static void _l(String tag, String messages) {
        _l("", tag, null, messages);
    }

    public static void _l(Object obj, String tag, Object o, String messages) {
        _l(obj, tag, o, messages, false);
    }

    public static void _l(Object obj, String tag, Object object, String messages, boolean firstStart) {
        if (tsMap == null) tsMap = new HashMap<String, Long>();
        if (StartupVars.WRITE_LOG || GeneralInfo.getInstance().checkOurs()) {
            // Switching on a null String throws NullPointerException outside the try, so callers
            // must pass a non-null tag; tags not listed always print.
            switch (tag) {
                case "sm_user_data":
                    if (!SHOW_LOGS_USERDATA) return;
                    break;
                case "sm_smartfox":
                    if (!SHOW_LOGS_SF) return;
                    break;
                case "sm_amf":
                    if (!SHOW_LOGS_AMF) return;
                    break;
                case "sm_level1":
                    if (!SHOW_LOGS_LEVEL1) return;
                    break;
                case "sm_level2":
                    if (!SHOW_LOGS_LEVEL2) return;
                    break;
                case "sm_level3":
                    if (!SHOW_LOGS_LEVEL3) return;
                    break;
                case "sm_ppuserinfo":
                    if (!SHOW_LOGS_PPUSERINFO) return;
                    break;
                case "sm_user_info_mgr":
                    if (!SHOW_LOGS_USERINFOMGR) return;
                    break;
            }
            try {
                int lineNumber = 0;
                StackTraceElement st[] = Thread.currentThread().getStackTrace();
                // Only appended to the line when INCLUDE_LINE_NUMBER is true.
                lineNumber = st[st.length - 1].getLineNumber();
                // A null obj throws here inside the try, and the line is silently dropped.
                String className = obj.getClass().getSimpleName();

                WeakReference<StringBuilder> sb = new WeakReference<StringBuilder>(new StringBuilder());
                if (sb.get() != null) {
                    if (tag != null && tag.length() > 0) {
                        sb.get().append("=").append(tag).append("= ");
                    }
                    if (INCLUDE_LINE_NUMBER)
                        sb.get().append("~ (l:").append(lineNumber).append(")");
                    if (SHOW_TIME_DIFF) {
                        long diff;
                        if (tsMap.get(tag) == null || firstStart) {
                            diff = 0;
                        } else {
                            diff = System.currentTimeMillis() - tsMap.get(tag);
                        }
                        tsMap.put(tag, System.currentTimeMillis());
                        sb.get().append(" t:(").append(diff).append(")");
                    }
                    // String objects, such as the "" the overloads pass, add no class name.
                    if (!className.equalsIgnoreCase("String") && className.length() > 0) {
                        sb.get().append(" :: ").append(className);
                        sb.get().append(" :: ");
                    }
                    if (messages != null && messages.length() > 0) {
                        sb.get().append(messages);
                    }
                    // E.g. tag net, obj "", message size and value 42 print "=net=  t:(0)size =
                    // 42".
                    if (object != null && object.toString().length() > 0) {
                        sb.get().append(" = ").append(object.toString());
                    }

                    System.out.println(sb.get().toString());
                    appendLog(sb.get().toString());

                    // An Exception passed as the value also gets its stack trace printed and its
                    // message texts forwarded.
                    if (object instanceof Exception) {
                        ((Exception)object).printStackTrace();
                        appendLog(((Exception)object).getMessage());
                        appendLog(((Exception)object).getLocalizedMessage());
                    }
                }
                if (sb != null && sb.get() != null)
                    sb.get().setLength(0);
                sb.clear();
            } catch (Exception e) {
            }
        }
    }

    public static void log(String str, String message) {
        _l("", str, "", message);
    }

    public static void log(String str, String value, String message) {
        _l("", str, value, message);
    }

    /*****************************************************************
     * Хранение необходимой временной дебаг информации для
     * удобной демонстрации ее пользователю
     *****************************************************************/

    public static void addDebugData(String text) {
        // Only texts that Strings.notNullOrZeroLen accepts are kept.
        if (Strings.notNullOrZeroLen(text))
            tmpDebugData.add(text);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can modify it.
     */
    public static List<String> getDebugData() {
        return tmpDebugData;
    }
}
