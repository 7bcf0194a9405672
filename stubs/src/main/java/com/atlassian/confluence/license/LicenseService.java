package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

/** Stand-in for the host's Confluence API (Confluence provides the real one): Confluence's installed licence. */
public interface LicenseService {
    ConfluenceLicense retrieve();
}
