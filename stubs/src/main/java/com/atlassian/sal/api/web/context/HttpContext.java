package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): the current HTTP request. */
public interface HttpContext {
    HttpServletRequest getRequest();
}
