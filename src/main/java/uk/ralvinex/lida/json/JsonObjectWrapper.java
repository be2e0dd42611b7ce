package uk.ralvinex.lida.json;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for read-only views over a JSON object; subclasses name the keys and reach the object
 * itself through the json field.
 */
public class JsonObjectWrapper {

    protected JSONObject json;

    public JsonObjectWrapper(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when the key is absent or JSON null; a value that is not a string is returned in its
     * JSON text form.
     */
    public String getString(String key) {
        // org.json gives the default for both an absent key and JSON null.
        return json.optString(key, null);
    }

    /**
     * The default when the key is absent or not a boolean ("true"/"false" strings are read too).
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /**
     * An absent or non-numeric key throws an org.json.JSONException.
     */
    public int getInt(String key) {
        return json.getInt(key);
    }

    /**
     * The elements of the array under the key, each in its string form. An absent key gives an
     * empty list, and a single value that is not an array gives a one-element list.
     */
    public ArrayList<String> getJsonArrayAsStrings(String key) {
        ArrayList<String> strings = new ArrayList<>();
        // json.get throws JSONException on an absent key, hence the check first.
        if (!json.has(key)) return strings;
        Object value = json.get(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Nested objects and arrays come out as JSON text, and JSON null as "null".
                strings.add(array.get(i).toString());
            }
        } else {
            strings.add(value.toString());
        }
        return strings;
    }

    /**
     * The object under the key as a map, each value in its string form; an absent key gives an
     * empty map.
     */
    public HashMap<String, String> getJsonStringHashMap(String key) {
        HashMap<String, String> map = new HashMap<>();
        if (!json.has(key)) return map;
        // A value that is present but not an object throws JSONException.
        JSONObject object = json.getJSONObject(key);
        for (String name : object.keySet()) {
            // Values that are not strings are kept in their JSON text form.
            map.put(name, object.get(name).toString());
        }
        return map;
    }
}
