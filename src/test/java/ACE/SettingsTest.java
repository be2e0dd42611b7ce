/*
 * Tests a Settings store read from a properties file. When its second constructor argument is
 * true, a getter asked for an absent key records the default and marks the settings as changed, so
 * a later save writes that key. When it is false, the default is only returned.
 */
package ACE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest
{
    @TempDir
    Path dir;

    @Test
    void missingKeysAreAddedWithTheirDefaultsAndSurviveASave() throws IOException
    {
        Path file = dir.resolve("ACEConfig.properties");
        Files.writeString(file, "barChartCategoryGap=5\nbarChartVerticalGridLinesVisible=true\n");
        // The file already holds both keys read next, so reading them returns the stored 5 and
        // true, not the defaults, and nothing is marked changed.
        Settings settings = new Settings(file.toString(), true);

        assertEquals(5, settings.getInt("barChartCategoryGap", 2));
        assertTrue(settings.getBoolean("barChartVerticalGridLinesVisible", false));
        assertFalse(settings.isChanged());

        // splitPaneDividerDefaultPosition is absent, so 0.2 is returned and, because missing keys
        // are added, isChanged turns true.
        assertEquals(0.2, settings.getDouble("splitPaneDividerDefaultPosition", 0.2));
        assertTrue(settings.isChanged());
        settings.setString("csvPath", "/data");
        settings.save(file.toString());
        assertFalse(settings.isChanged());

        // The reload does not add missing keys, and its defaults (0.9, home, 2) differ from the
        // expected values, so 0.2, /data and 5 can only come from what save wrote.
        Settings reloaded = new Settings(file.toString(), false);
        assertEquals(0.2, reloaded.getDouble("splitPaneDividerDefaultPosition", 0.9));
        assertEquals("/data", reloaded.getString("csvPath", "home"));
        assertEquals(5, reloaded.getInt("barChartCategoryGap", 2));
    }

    @Test
    void withoutAddingMissingKeysADefaultIsOnlyReturned() throws IOException
    {
        Path file = dir.resolve("dynamicProps.properties");
        Files.writeString(file, "");
        Settings settings = new Settings(file.toString(), false);

        assertEquals("Calibri", settings.getString("overallAppFont", "Calibri"));
        assertFalse(settings.isChanged());
        // Nothing was stored by the first read, so a second read with another default returns
        // Arial rather than Calibri.
        assertEquals("Arial", settings.getString("overallAppFont", "Arial"));
    }
}
