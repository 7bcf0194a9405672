package standin.host.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the Keen analytics server (not Keen): takes the event posts of the Keen Java client,
 * POST .../3.0/projects/{project}/events/{collection} with one event and POST
 * .../3.0/projects/{project}/events with {collection: [events]}, and appends each event as one JSON
 * line {"projectId", "collection", "event"} to the file.
 */
public class KeenServlet extends HttpServlet {
    private static final Pattern PATH = Pattern.compile("/3\\.0/projects/([^/]+)/events(?:/([^/]+))?");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File events;

    public KeenServlet(File events) {
        this.events = events;
    }

    /**
     * No write key is checked and every event is stored and reported as a success, whereas real
     * Keen refuses event posts without a valid write key.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Matcher path = PATH.matcher(req.getPathInfo() == null ? "" : req.getPathInfo());
        Map<String, Object> body;
        try {
            body = JSON.readValue(req.getInputStream(), Map.class);
        } catch (IOException e) {
            body = null;
        }
        if (!path.matches() || body == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String projectId = path.group(1);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.group(2) != null) {
            append(projectId, path.group(2), Collections.singletonList(body));
            answer.put("created", true);
            resp.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            for (Map.Entry<String, Object> collection : body.entrySet()) {
                List<Object> events = (List<Object>) collection.getValue();
                append(projectId, collection.getKey(), events);
                List<Object> results = new ArrayList<>();
                for (int i = 0; i < events.size(); i++) {
                    results.add(Collections.singletonMap("success", true));
                }
                answer.put(collection.getKey(), results);
            }
        }
        resp.setContentType("application/json");
        JSON.writeValue(resp.getOutputStream(), answer);
    }

    private synchronized void append(String projectId, String collection, List<Object> eventList) throws IOException {
        events.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(events, true), StandardCharsets.UTF_8)) {
            for (Object event : eventList) {
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("projectId", projectId);
                line.put("collection", collection);
                line.put("event", event);
                out.write(JSON.writeValueAsString(line) + "\n");
            }
        }
    }
}
