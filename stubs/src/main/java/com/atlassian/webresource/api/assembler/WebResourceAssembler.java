package com.atlassian.webresource.api.assembler;

/** Stand-in for the host's web resource API (Jira/Confluence provide the real one). */
public interface WebResourceAssembler {
    RequiredResources resources();
}
