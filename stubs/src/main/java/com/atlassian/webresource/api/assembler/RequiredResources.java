package com.atlassian.webresource.api.assembler;

/** Stand-in for the host's web resource API (Jira/Confluence provide the real one): what the page requires. */
public interface RequiredResources {
    /** moduleCompleteKey is "pluginKey:webResourceKey". */
    RequiredResources requireWebResource(String moduleCompleteKey);

    RequiredResources requireContext(String context);
}
