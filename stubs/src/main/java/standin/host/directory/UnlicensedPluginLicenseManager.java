package standin.host.directory;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in host (not UPM): the plugin licence manager, which always answers that the plugin has no
 * licence. Only test code may hand the host another one (StandInHost.with).
 */
public final class UnlicensedPluginLicenseManager implements PluginLicenseManager {
    private final String pluginKey;

    public UnlicensedPluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}
