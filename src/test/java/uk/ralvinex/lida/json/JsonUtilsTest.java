/*
 * Checks that a JSON object written to disk by JsonUtils and read back through JsonObjectWrapper
 * keeps its values, and pins how the wrapper's getters handle missing keys, defaults and a string
 * stored where a list is expected.
 */
package uk.ralvinex.lida.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonUtilsTest {

    /**
     * JUnit gives each test a new temporary directory and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void fileRoundTripReadThroughTheWrapper() throws IOException {
        JSONObject story = new JSONObject();
        story.put("file", "data.csv");
        story.put("hasHeaders", false);
        story.put("ActionCount", 2);
        story.put("SelectedFields", Arrays.asList("room", "price"));
        story.put("origin_tab", "1a");
        story.put("merged_categories", Map.of("a", "ab", "b", "ab"));
        Path file = dir.resolve("story.json");

        JsonUtils.writeJsonToFile(file.toString(), story);
        // The written file must span more than one line.
        assertTrue(Files.readString(file).contains("\n"));
        JsonObjectWrapper read = new JsonObjectWrapper(JsonUtils.readJsonFromFile(file.toFile()));

        assertEquals("data.csv", read.getString("file"));
        // A missing key reads as null rather than throwing.
        assertNull(read.getString("delimiter"));
        // The stored false wins over the default of true; the default is used only when the key is
        // absent.
        assertFalse(read.getBoolean("hasHeaders", true));
        assertTrue(read.getBoolean("absent", true));
        assertEquals(2, read.getInt("ActionCount"));
        assertEquals(Arrays.asList("room", "price"), read.getJsonArrayAsStrings("SelectedFields"));
        // A single string is read as a one-element list.
        assertEquals(Arrays.asList("1a"), read.getJsonArrayAsStrings("origin_tab"));
        // A missing array key gives an empty list, not null.
        assertTrue(read.getJsonArrayAsStrings("CategoricalFields").isEmpty());
        assertEquals(new HashMap<>(Map.of("a", "ab", "b", "ab")), read.getJsonStringHashMap("merged_categories"));
    }
}
