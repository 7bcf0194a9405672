package standin.host.core;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

/**
 * Stand-in host (not Jira or Confluence): the UPM's licence event registry; publish(event) fires a
 * licence event at the registered listeners.
 */
public class HostLicenseEventRegistry extends Listeners implements PluginLicenseEventRegistry {
}
