/*
 * Converts objects to JSON text and back with json-io's JsonWriter and JsonReader; text from
 * toString is the input fromString expects, and fromString returns a plain Object that callers
 * must cast.
 */
package p4t.smdg.core.droid.utils;

import java.io.IOException;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

/*****************************************************************
 * Помощник в сериализации & придавания нормального вида этому всему
 *
 *****************************************************************/


public class SerializeHelper {

    public static Object fromString(String json) throws IOException, ClassNotFoundException {
        Object result = JsonReader.jsonToJava(json);
        return result;
    }

    public static String toString(Object obj) throws IOException {
        return JsonWriter.objectToJson(obj);
    }

}
