/*
 * Static string helpers for capitalising, locale-aware number checks, joining a list, MD5 hex
 * digests and choosing a noun form by count. The methods share no state and never call each other.
 */
package p4t.smdg.core.framework.utils.lang;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;

public class TextUtils {

    public static String makeFirstLetterCapital(final String line) {
        // Returns "" for null or when the trimmed string has length 0 or 1, so a single letter
        // such as "a" gives "". Otherwise only the first char is uppercased and the rest is kept
        // as is.
        return line != null && line.trim().length() > 1 ? Character.toUpperCase(line.charAt(0)) + line.substring(1) : "";
    }

    /**
     * Uses the default locale's NumberFormat. parse with a ParsePosition does not throw but stops
     * at the first char it cannot read, so "12a" leaves index 2 and gives false, and "" leaves
     * index 0 and gives true.
     */
    public static boolean isNumeric(final String str) {
        final NumberFormat formatter = NumberFormat.getInstance();

        final ParsePosition pos = new ParsePosition(0);

        formatter.parse(str, pos);

        return str.length() == pos.getIndex();
    }

    /**
     * Same check as the String overload, applied to o.toString().
     */
    public static boolean isNumeric(final Object o) {
        final NumberFormat formatter = NumberFormat.getInstance();

        final ParsePosition pos = new ParsePosition(0);

        formatter.parse(o.toString(), pos);

        return o.toString().length() == pos.getIndex();
    }

    /**
     * Склеивает элементы списка в строку, добавляя разделитель после каждого элемента.
     *
     * @param arr       - массив данных
     * @param delimeter - разделитель. необходимый для работы
     * @return - возвращаем строку с разделителями в виде аля : 23_52_664_5_
     */
    public static String splitArrayToString(final List<String> arr, final String delimeter) {
        StringBuilder sb = new StringBuilder();
        for (String str : arr) {
            // The delimiter follows every element, including the last, so ["a","b"] with "_" gives
            // "a_b_" and an empty list gives "".
            sb.append(str).append(delimeter);
        }
        String result = sb.toString();
        sb.setLength(0);
        return result;
    }

    //md5 хэширование строки.
    public static String md5hash(final String key) {
        String s = null;
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Callers get null when the MD5 algorithm is unavailable.
            return s;
        }

        // getBytes uses the platform default charset, so keys with non-ASCII characters depend on
        // that charset.
        hash.update(key.getBytes());

        final byte[] digest = hash.digest();
        final StringBuilder builder = new StringBuilder();
        // Each byte is written as two hex nibbles, high then low, so 0x0a becomes "0a". The
        // 16-byte digest therefore always gives 32 lowercase characters.
        for (final byte b : digest) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        s = builder.toString();
        return s;
    }

    /**
     * Выдает слово подходящее числу
     *
     * @param Value    Колличество
     * @param declOne  форма для 1
     * @param doclFix  форма для 2, 3, 4
     * @param declMens форма для 0, 5-20
     * @return подходящая форма слова
     */
    public static String getNumStrDeclension(int Value, String declOne, String doclFix, String declMens) {
        String st = declMens;
        int vl = Value;
        final String vN = String.valueOf(Value);
        // Only the last two digits matter for the teen check, e.g. 112 gives vl 12, while
        // two-digit values keep vl equal to Value.
        if (vN.length() > 2) {
            vl = Integer.parseInt(vN.substring(vN.length() - 2));
        }
        switch (vN.charAt(vN.length() - 1)) {
            case '1':
                st = declOne;
                break;
            case '2':
                st = doclFix;
                break;
            case '3':
                st = doclFix;
                break;
            case '4':
                st = doclFix;
                break;
        }
        // Values ending in 11 to 20 take declMens whatever the last digit. For example, 112 ends
        // in '2' yet gives declMens, while 21 keeps declOne.
        if (vl >= 11 && vl <= 20) {
            st = declMens;
        }
        return st;
    }
}
