package uk.ralvinex.lida.json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Reads and writes JSON objects as UTF-8 files.
 */
public class JsonUtils {

    /**
     * A file that is not a JSON object throws an (unchecked) org.json.JSONException.
     */
    public static JSONObject readJsonFromFile(String filename) throws IOException {
        // A relative name is resolved against the working directory.
        return readJsonFromFile(new File(filename));
    }

    /**
     * The whole file is decoded as UTF-8; a malformed byte sequence fails with an IOException
     * instead of being replaced.
     */
    public static JSONObject readJsonFromFile(File file) throws IOException {
        return new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Writes the object pretty-printed (4-space indent), replacing any existing file.
     */
    public static void writeJsonToFile(String filename, JSONObject json) throws IOException {
        Files.writeString(Paths.get(filename), json.toString(4), StandardCharsets.UTF_8);
    }
}
