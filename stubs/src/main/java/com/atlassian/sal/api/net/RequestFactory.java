package com.atlassian.sal.api.net;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): creates outgoing HTTP requests. */
public interface RequestFactory {
    Request createRequest(Request.MethodType methodType, String url);
}
