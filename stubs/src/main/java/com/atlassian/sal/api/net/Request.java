package com.atlassian.sal.api.net;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): an outgoing HTTP request. */
public interface Request {
    enum MethodType {
        GET
    }

    /** Read timeout in milliseconds. */
    Request setSoTimeout(int milliseconds);

    Request setConnectionTimeout(int milliseconds);

    /** The response body; non-2xx answers and I/O failures throw. */
    String execute() throws ResponseException;
}
