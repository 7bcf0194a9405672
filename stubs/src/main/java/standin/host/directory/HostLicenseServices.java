package standin.host.directory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in host (not Jira or Confluence): the host product's own licence and version, from the
 * directory file's "hostLicense", seen through Jira's licence service and application properties,
 * Confluence's licence service, UPM's host licence information and SAL's licence handler.
 * Jira gets one licence per entry of "applications" (e.g. "jira-software" -> "JIRA Software").
 */
public final class HostLicenseServices
        implements JiraLicenseService, LicenseService, HostLicenseInformation, LicenseHandler, ApplicationProperties {
    private final String serverId;
    private final String version;
    private final LicenseType licenseType;
    private final String sen;
    private final int maxUsers;
    private final int licenseVersion;
    private final boolean dataCenter;
    private final boolean evaluation;
    private final String edition;
    private final List<LicenseDetails> licenses = new ArrayList<>();

    public HostLicenseServices(JSONObject hostLicense) {
        serverId = hostLicense.optString("serverId", null);
        version = hostLicense.getString("version");
        licenseType = LicenseType.valueOf(hostLicense.getString("licenseType"));
        sen = hostLicense.optString("sen", null);
        maxUsers = hostLicense.getInt("maxUsers");
        licenseVersion = hostLicense.optInt("licenseVersion", 2);
        dataCenter = hostLicense.optBoolean("dataCenter", false);
        evaluation = hostLicense.optBoolean("evaluation", false);
        edition = hostLicense.optString("edition", null);
        JSONObject applications = hostLicense.optJSONObject("applications");
        if (applications != null) {
            for (String key : new java.util.TreeSet<>(applications.keySet())) {
                licenses.add(new Details(ApplicationKey.valueOf(key), applications.getInt(key)));
            }
        }
    }

    /** One Jira licence for one application. */
    private final class Details implements LicenseDetails, LicensedApplications, JiraLicense {
        private final ApplicationKey key;
        private final int userLimit;

        Details(ApplicationKey key, int userLimit) {
            this.key = key;
            this.userLimit = userLimit;
        }

        @Override
        public String getApplicationDescription() {
            StringBuilder description = new StringBuilder();
            for (String word : key.value().split("-")) {
                description.append(description.length() == 0 ? "" : " ").append(word.equals("jira") ? "JIRA"
                        : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
            }
            return description.toString();
        }

        @Override
        public LicenseType getLicenseType() {
            return licenseType;
        }

        @Override
        public String getSupportEntitlementNumber() {
            return sen;
        }

        @Override
        public JiraLicense getJiraLicense() {
            return this;
        }

        @Override
        public int getMaximumNumberOfUsers() {
            return userLimit;
        }

        @Override
        public LicensedApplications getLicensedApplications() {
            return this;
        }

        @Override
        public Set<ApplicationKey> getKeys() {
            // Each licence here covers exactly one application key and gives 0 for any other key,
            // whereas one Jira licence can cover several applications.
            return Collections.singleton(key);
        }

        @Override
        public int getUserLimit(ApplicationKey applicationKey) {
            return key.equals(applicationKey) ? userLimit : 0;
        }
    }

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        return Collections.unmodifiableList(licenses);
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public String getString(String key) {
        // Only the "jira.version" key has a value here and every other key gives null, whereas
        // Jira's application properties answer many more keys.
        return "jira.version".equals(key) ? version : null;
    }

    @Override
    public ConfluenceLicense retrieve() {
        return new ConfluenceLicense() {
            @Override
            public LicenseType getLicenseType() {
                return licenseType;
            }

            @Override
            public int getLicenseVersion() {
                return licenseVersion;
            }

            @Override
            public int getMaximumNumberOfUsers() {
                return maxUsers;
            }
        };
    }

    @Override
    public boolean isDataCenter() {
        return dataCenter;
    }

    @Override
    public boolean isEvaluation() {
        return evaluation;
    }

    @Override
    public Option<String> getEdition() {
        return edition == null ? Option.<String>none() : Option.some(edition);
    }
}
