package standin.host.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the vendor's getting-started content server (not the real one): GET .../{name}
 * answers the classpath file /standin/getting-started/{name}, or 404.
 */
public class GettingStartedContentServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        InputStream in = name.isEmpty() || name.contains("/") || name.contains("..") ? null
                : GettingStartedContentServlet.class.getResourceAsStream("/standin/getting-started/" + name);
        if (in == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/html");
        resp.setCharacterEncoding("UTF-8");
        try (InputStream content = in; OutputStream out = resp.getOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = content.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
