package standin.host.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Stand-in host (not Jira or Confluence): global plugin settings kept in a properties file in the
 * data folder, so they last across restarts. Values are Strings; a put of null removes the key.
 */
public class HostSettings implements PluginSettingsFactory, PluginSettings {
    private final File file;
    private final Properties values = new Properties();

    public HostSettings(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public synchronized Object get(String key) {
        return values.getProperty(key);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        // Only Strings are kept here, and any other value throws; SAL's PluginSettings also stores
        // a List<String>, a Map<String, String> or Properties.
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException("Only String values are kept: " + key);
        }
        Object previous = value == null ? values.remove(key) : values.setProperty(key, (String) value);
        try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            values.store(out, "Stand-in host plugin settings");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return previous;
    }
}
