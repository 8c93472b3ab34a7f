/*
 * Transliterates Cyrillic text into Latin letters using one of two lazily built static lookup
 * tables, an English-style one and a German-style one, chosen by language code. Both tables are
 * filled on the first call and kept; clear() empties and drops them, and the next call rebuilds
 * them. Input is cut into single UTF-16 characters, and at each position a two-character key is
 * tried before a one-character key. Characters with no entry are copied unchanged. For a listed
 * set of language codes the input is returned untouched.
 */
package p4t.smdg.core.framework.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TranslitUtils
{

    /**
     * English-style table; each value is a String, or a two-element String[] for the letter e,
     * whose spelling depends on the character before it.
     */
    private static Map<String, Object> tr_en;
    /**
     * German-style table; every value is a plain String.
     */
    private static Map<String, Object> tr_de;

    /**
     * Uses the language part of the JVM default locale, e.g. "de" picks the German table.
     */
    public static String transliterate(String input)
    {
        return transliterate(input, Locale.getDefault().getLanguage());
    }

    /**
     * language must be non-null because equalsIgnoreCase is called on it; input must be non-null
     * unless its language is one of the listed codes, where it is returned before any use.
     */
    public static String transliterate(String input, String language)
    {
        // Built once and kept between calls; it is null again only after clear().
        if (tr_en == null)
        {
            tr_en = new HashMap<>();
            // Cyrillic
            tr_en.put("\u0490", "G");
            tr_en.put("\u0401", "YO");
            tr_en.put("\u0404", "E");
            tr_en.put("\u0407", "YI");
            tr_en.put("\u0456", "i");
            tr_en.put("\u0491", "g");
            tr_en.put("\u0451", "yo");
            tr_en.put("\u2116", "#");
            tr_en.put("\u0454", "e");
            tr_en.put("\u0457", "yi");
            tr_en.put("\u0410", "A");
            tr_en.put("\u0411", "B");
            tr_en.put("\u0412", "V");
            tr_en.put("\u0413", "G");
            tr_en.put("\u0414", "D");
            // Index 0 is used after a consonant, index 1 at the start of the text or after a
            // vowel; the choice is made in the loop below.
            tr_en.put("\u0415", new String[] { "E", "Ye" });
            tr_en.put("\u0416", "ZH");
            tr_en.put("\u0417", "Z");
            tr_en.put("\u0418", "I");
            tr_en.put("\u0419", "Y");
            tr_en.put("\u041A", "K");
            tr_en.put("\u041B", "L");
            tr_en.put("\u041C", "M");
            tr_en.put("\u041D", "N");
            tr_en.put("\u041E", "O");
            tr_en.put("\u041F", "P");
            tr_en.put("\u0420", "R");
            tr_en.put("\u0421", "S");
            tr_en.put("\u0422", "T");
            tr_en.put("\u0423", "U");
            tr_en.put("\u0424", "F");
            tr_en.put("\u0425", "KH");
            tr_en.put("\u0426", "TS");
            tr_en.put("\u0427", "CH");
            tr_en.put("\u0428", "SH");
            tr_en.put("\u0429", "SCH");
            tr_en.put("\u042A", "'");
            tr_en.put("\u042B", "Y");
            tr_en.put("\u042C", "");
            tr_en.put("\u042D", "E");
            tr_en.put("\u042E", "YU");
            tr_en.put("\u042F", "YA");

            tr_en.put("-", "-");

            tr_en.put("\u0430", "a");
            tr_en.put("\u0431", "b");
            tr_en.put("\u0432", "v");
            tr_en.put("\u0433", "g");
            tr_en.put("\u0434", "d");
            tr_en.put("\u0435", new String[] { "e", "ye" });
            tr_en.put("\u0436", "zh");
            tr_en.put("\u0437", "z");
            tr_en.put("\u0438", "i");
            tr_en.put("\u0439", "y");
            tr_en.put("\u043A", "k");
            tr_en.put("\u043B", "l");
            tr_en.put("\u043C", "m");
            tr_en.put("\u043D", "n");
            tr_en.put("\u043E", "o");
            tr_en.put("\u043F", "p");
            tr_en.put("\u0440", "r");
            tr_en.put("\u0441", "s");
            tr_en.put("\u0442", "t");
            tr_en.put("\u0443", "u");
            tr_en.put("\u0444", "f");
            tr_en.put("\u0445", "kh");
            tr_en.put("\u0446", "ts");
            tr_en.put("\u0447", "ch");
            tr_en.put("\u0448", "sh");
            tr_en.put("\u0449", "sch");
            tr_en.put("\u044A", "'");
            tr_en.put("\u044B", "y");
            tr_en.put("\u044C", "");
            tr_en.put("\u044D", "e");
            tr_en.put("\u044E", "yu");
            tr_en.put("\u044F", "ya");

            tr_en.put("\u0438\u0439", "y");
            tr_en.put("\u044B\u0439", "y");
            tr_en.put("\u0418\u0419", "Y");
            tr_en.put("\u042B\u0419", "Y");
            tr_en.put("\u0418\u0439", "y");
            tr_en.put("\u042B\u0439", "y");
            tr_en.put("\u0438\u0419", "y");
            tr_en.put("\u044B\u0419", "y");
        }

        // Filled independently of tr_en, so each table is built the first time it is found
        // missing.
        if (tr_de == null) {
            tr_de = new HashMap<>();

            // Cyrillic
            tr_de.put("\u0490", "G");
            tr_de.put("\u0401", "YO");
            tr_de.put("\u0404", "E");
            tr_de.put("\u0407", "YI");
            tr_de.put("\u0456", "i");
            tr_de.put("\u0491", "g");
            tr_de.put("\u0451", "yo");
            tr_de.put("\u2116", "#");
            tr_de.put("\u0454", "e");
            tr_de.put("\u0457", "yi");
            tr_de.put("\u0410", "A");
            tr_de.put("\u0411", "B");
            tr_de.put("\u0412", "W");
            tr_de.put("\u0413", "G");
            tr_de.put("\u0414", "D");
            tr_de.put("\u0415", "E");
            tr_de.put("\u0416", "SCH");
            tr_de.put("\u0417", "S");
            tr_de.put("\u0418", "I");
            tr_de.put("\u0419", "I");
            tr_de.put("\u041A", "K");
            tr_de.put("\u041B", "L");
            tr_de.put("\u041C", "M");
            tr_de.put("\u041D", "N");
            tr_de.put("\u041E", "O");
            tr_de.put("\u041F", "P");
            tr_de.put("\u0420", "R");
            tr_de.put("\u0421", "S");
            tr_de.put("\u0422", "T");
            tr_de.put("\u0423", "U");
            tr_de.put("\u0424", "F");
            tr_de.put("\u0425", "CH");
            tr_de.put("\u0426", "Z");
            tr_de.put("\u0427", "TSCH");
            tr_de.put("\u0428", "SCH");
            tr_de.put("\u0429", "SCHTSCH");
            tr_de.put("\u042A", "");
            tr_de.put("\u042B", "Y");
            tr_de.put("\u042C", "");
            tr_de.put("\u042D", "E");
            tr_de.put("\u042E", "YU");
            tr_de.put("\u042F", "JA");

            tr_de.put("\u0430", "a");
            tr_de.put("\u0431", "b");
            tr_de.put("\u0432", "w");
            tr_de.put("\u0433", "g");
            tr_de.put("\u0434", "d");
            tr_de.put("\u0435", "e");
            tr_de.put("\u0436", "sch");
            tr_de.put("\u0437", "s");
            tr_de.put("\u0438", "i");
            tr_de.put("\u0439", "i");
            tr_de.put("\u043A", "k");
            tr_de.put("\u043B", "l");
            tr_de.put("\u043C", "m");
            tr_de.put("\u043D", "n");
            tr_de.put("\u043E", "o");
            tr_de.put("\u043F", "p");
            tr_de.put("\u0440", "r");
            tr_de.put("\u0441", "s");
            tr_de.put("\u0442", "t");
            tr_de.put("\u0443", "u");
            tr_de.put("\u0444", "f");
            tr_de.put("\u0445", "ch");
            tr_de.put("\u0446", "z");
            tr_de.put("\u0447", "tsch");
            tr_de.put("\u0448", "sch");
            tr_de.put("\u0449", "schtsch");
            tr_de.put("\u044A", "");
            tr_de.put("\u044B", "y");
            tr_de.put("\u044C", "");
            tr_de.put("\u044D", "e");
            tr_de.put("\u044E", "yu");
            tr_de.put("\u044F", "ja");

            tr_de.put("\u0438\u0439", "i");
            tr_de.put("\u044B\u0439", "y");
            tr_de.put("\u0418\u0419", "I");
            tr_de.put("\u042B\u0419", "Y");
            tr_de.put("\u0418\u0439", "i");
            tr_de.put("\u042B\u0439", "y");
            tr_de.put("\u0438\u0419", "i");
            tr_de.put("\u044B\u0419", "y");

            tr_en.put("-", "-");
        }


        // Lower-case letters treated as vowels for the e rule; the soft sign is included, so an e
        // after it also takes the "ye" form.
        String[] vowels_ru = {"\u0430", "\u0435", "\u0451", "\u0438", "\u043E", "\u0443", "\u044B",  "\u044D",  "\u044E",  "\u044F", "\u044C"};

        // These codes skip transliteration and get the same input object back.
        if (language.equalsIgnoreCase("ru") ||
            language.equalsIgnoreCase("ua") ||
            language.equalsIgnoreCase("kz") ||
            language.equalsIgnoreCase("by") ||
            language.equalsIgnoreCase("uk") ||
            language.equalsIgnoreCase("kk") ||
            language.equalsIgnoreCase("be"))
        {
            return input;
        }

        // Any language other than "de", including an empty code, falls back to the English table.
        Map<String, Object> trTbl = language.equalsIgnoreCase("de") ? tr_de : tr_en; 

        if (trTbl != null)
        {
            StringBuilder messageBuffer = new StringBuilder();

            // The lookahead splits before every position except the start, giving one UTF-16
            // character per element with no leading empty string; an empty input gives a single
            // empty element, which has no entry and is appended as is, so the result is empty.
            String tmpArr[] = input.split("(?!^)");

            for (int i = 0; i < tmpArr.length; i++)
            {
                String name = "";
                Object value;

                // Elements from split are never null, so this only checks that a next character
                // exists for a pair lookup.
                if (i < tmpArr.length - 1 && tmpArr[i + 1] != null)
                {
                    if (trTbl.get(tmpArr[i]+tmpArr[i+1]) !=null)
                    {
                        name = tmpArr[i]+tmpArr[i+1];
                        value = trTbl.get(name);
                        // Skips the second character of the matched pair so it is not translated
                        // again.
                        i++;
                    }
                    else
                    {
                        if (trTbl.get(tmpArr[i])!=null)
                        {
                            name = tmpArr[i];
                            value = trTbl.get(name);
                        }
                        else
                        {
                            name = "";
                            // Unmapped characters such as Latin letters, digits or spaces are
                            // copied through unchanged.
                            value = tmpArr[i];
                        }
                    }
                }
                else
                {
                    if (trTbl.get(tmpArr[i])!=null)
                    {
                        name = tmpArr[i];
                        value = trTbl.get(name);
                    }
                    else
                    {
                        name = "";
                        value = tmpArr[i];
                    }
                }

                // Only the English table holds array values, and only for upper- and lower-case e.
                if (value instanceof String[])
                {
                    // Matches both cases of e, since the name is lower-cased first; the upper-case
                    // entry still supplies its own capitalised strings.
                    if (name.toLowerCase().equalsIgnoreCase("\u0435"))
                    {
                        boolean contains = false;
                        try
                        {
                            // At i == 0 this index is -1 and throws, which the catch turns into
                            // contains = false; the test is case-insensitive because the neighbour
                            // is lower-cased and the vowel list is lower case. The neighbour is
                            // the raw previous character even if it was consumed as part of a
                            // pair.
                            String ru_char = tmpArr[i - 1].toLowerCase();

                            for (String tmpChar : vowels_ru)
                            {
                                if (tmpChar.equals(ru_char)) contains = true;
                            }
                        }
                        catch (Exception e)
                        {
                            contains = false;
                        }

                        // after a consonant use the short form, at word start or after a vowel the "ye" form
                        if (i != 0 && (tmpArr[i - 1]==null || contains==false))
                        {
                            messageBuffer.append(((String[]) value)[0]);
                        }
                        else
                        {
                            messageBuffer.append(((String[]) value)[1]);
                        }
                    }
                    else
                    {
                        messageBuffer.append(((String[]) value).toString());
                    }
                }
                else
                {
                    // append(Object) writes the mapped string, which is empty for the soft sign in
                    // both tables and for the hard sign in the German one, so those letters simply
                    // vanish.
                    messageBuffer.append(value);
                }
            }

            // The local input is replaced so the single return below serves both the translated
            // and the untouched paths.
            input = messageBuffer.toString();
        }

        return input;
    }

    /**
     * Empties and nulls both tables; the next transliterate call rebuilds them from scratch.
     */
    public static void clear() {
        if (tr_de!=null) {
            tr_de.clear();
            tr_de=null;
        }

        if (tr_en!=null) {
            tr_en.clear();
            tr_en=null;
        }

    }
}
