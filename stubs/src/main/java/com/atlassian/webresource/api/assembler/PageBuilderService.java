package com.atlassian.webresource.api.assembler;

/** Stand-in for the host's web resource API (Jira/Confluence provide the real one): the current page's assembler. */
public interface PageBuilderService {
    WebResourceAssembler assembler();
}
