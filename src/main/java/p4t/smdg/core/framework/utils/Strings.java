/*
 * Null-or-empty checks for strings; the two methods are exact negations of each other.
 */
package p4t.smdg.core.framework.utils;

public class Strings {

    public static boolean nullOrZeroLen(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean notNullOrZeroLen(String str) {
        return str != null && str.length() > 0;
    }
	
}
