package standin.host.core;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

/** Stand-in host (not Jira or Confluence): knows the one installed plugin, from its descriptor. */
public class HostPluginAccessor implements PluginAccessor {
    private final Plugin plugin;

    public HostPluginAccessor(final String key, final String version) {
        final PluginInformation information = () -> version;
        plugin = new Plugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }
        };
    }

    /**
     * Any other key gives null, though the real accessor finds every installed plugin.
     */
    @Override
    public Plugin getPlugin(String key) {
        return plugin.getKey().equals(key) ? plugin : null;
    }
}
