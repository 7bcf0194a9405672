package standin.host.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;

/**
 * Stand-in host (not Jira or Confluence): outgoing HTTP requests made with HttpURLConnection.
 */
public class HttpRequests implements RequestFactory {
    @Override
    public Request createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    static class HttpRequest implements Request {
        private final Request.MethodType methodType;
        private final String url;
        private int readTimeout;
        private int connectTimeout;

        HttpRequest(Request.MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public Request setSoTimeout(int milliseconds) {
            readTimeout = milliseconds;
            return this;
        }

        @Override
        public Request setConnectionTimeout(int milliseconds) {
            connectTimeout = milliseconds;
            return this;
        }

        @Override
        public String execute() throws ResponseException {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(methodType.name());
                // Unset timeouts stay 0, which HttpURLConnection takes as no timeout at all, while
                // the hosts' request factories apply default timeouts.
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    throw new ResponseException(methodType + " " + url + " answered " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    // The body is always decoded as UTF-8 here, ignoring any charset the
                    // response's Content-Type names.
                    return new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (IOException | ClassCastException | IllegalArgumentException e) {
                throw new ResponseException(methodType + " " + url + " failed: " + e, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
