package ACE;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A settings file in java.util.Properties format. Every getter takes the value to use when the key
 * is absent from the file.
 */
public class Settings
{
    private final Properties properties = new Properties();
    /**
     * When true, a key read while absent is stored with the default it was read with, so the next
     * save writes it to the file.
     */
    private final boolean addMissingKeys;
    private boolean changed = false;

    /**
     * Loads the file at the given path; a missing or unreadable file throws.
     *
     * @param   path            The properties file to read.
     * @param   addMissingKeys  Whether keys read while absent are added with their defaults, which
     *                          marks the settings as changed.
     * @throws  IOException     If the file cannot be read.
     */
    public Settings(String path, boolean addMissingKeys) throws IOException
    {
        this.addMissingKeys = addMissingKeys;
        try (InputStream in = new FileInputStream(path))
        {
            properties.load(in);
        }
    }

    /**
     * True once a value has been added or altered since loading or the last save.
     */
    public boolean isChanged()
    {
        return changed;
    }

    public String getString(String key, String defaultValue)
    {
        return getValue(key, defaultValue);
    }

    /**
     * Any value other than "true" (in any case) reads as false.
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        // Trimming makes "true " with a trailing space still read as true.
        return Boolean.parseBoolean(getValue(key, String.valueOf(defaultValue)).trim());
    }

    /**
     * A value that is not an integer throws a NumberFormatException.
     */
    public int getInt(String key, int defaultValue)
    {
        // Properties.load drops leading whitespace but keeps trailing whitespace, which parseInt
        // would reject; trimming removes it.
        return Integer.parseInt(getValue(key, String.valueOf(defaultValue)).trim());
    }

    /**
     * A value that is not a number throws a NumberFormatException.
     */
    public double getDouble(String key, double defaultValue)
    {
        return Double.parseDouble(getValue(key, String.valueOf(defaultValue)).trim());
    }

    /**
     * Setting the value a key already holds does not mark the settings as changed.
     */
    public void setString(String key, String value)
    {
        // The value must not be null: equals is called on it.
        if (!value.equals(properties.getProperty(key)))
        {
            properties.setProperty(key, value);
            changed = true;
        }
    }

    /**
     * Writes every key to the given path, replacing the file, and clears the changed flag. A
     * failed write is only printed (the settings then stay marked as changed): the program carries
     * on with the values it holds.
     *
     * @param   path        The properties file to write.
     */
    public void save(String path)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            // Properties is a hash table, so the keys are written in no particular order and not
            // in their order in the original file.
            properties.store(out, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Returning here skips clearing the flag, so a later save tries again.
            return;
        }
        changed = false;
    }

    private String getValue(String key, String defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null)
        {
            return value;
        }
        if (addMissingKeys)
        {
            // Defaults are stored as strings, e.g. getInt stores String.valueOf(defaultValue).
            properties.setProperty(key, defaultValue);
            changed = true;
        }
        return defaultValue;
    }
}
