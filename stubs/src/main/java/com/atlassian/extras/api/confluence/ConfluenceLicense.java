package com.atlassian.extras.api.confluence;

import com.atlassian.extras.api.LicenseType;

/** Stand-in for the host's licence API (Confluence provides the real one): Confluence's licence. */
public interface ConfluenceLicense {
    LicenseType getLicenseType();

    /** The version of the licence format. */
    int getLicenseVersion();

    /** The licensed number of users; -1 for unlimited. */
    int getMaximumNumberOfUsers();
}
