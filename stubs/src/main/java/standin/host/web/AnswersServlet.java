package standin.host.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the answers site's search (not the real site): answers
 * GET ...?queryString=labelText:{label} AND {words} with the questions of /standin/answers.json that
 * carry the label and contain every word (ignoring case) in title or body, the words marked with
 * the site's @@@hl@@@ ... @@@endhl@@@ highlight markers; a question without a body has no
 * bodyTextHighlights.
 */
public class AnswersServlet extends HttpServlet {
    private static final Pattern QUERY = Pattern.compile("labelText:(\\S*) AND(.*)", Pattern.DOTALL);
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    @SuppressWarnings("unchecked")
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String queryString = req.getParameter("queryString");
        Matcher query = QUERY.matcher(queryString == null ? "" : queryString);
        if (!query.matches()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "queryString must be labelText:<label> AND <text>");
            return;
        }
        String label = query.group(1);
        String[] words = query.group(2).trim().isEmpty() ? new String[0] : query.group(2).trim().split("\\s+");
        List<Map<String, Object>> questions;
        try (InputStream in = AnswersServlet.class.getResourceAsStream("/standin/answers.json")) {
            questions = JSON.readValue(in, List.class);
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> question : questions) {
            String title = (String) question.get("title");
            String body = question.get("body") == null ? "" : (String) question.get("body");
            if (((List<String>) question.get("labels")).contains(label) && containsAll(title + " " + body, words)) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("url", question.get("url"));
                result.put("title", highlight(title, words));
                if (question.get("body") != null) {
                    result.put("bodyTextHighlights", highlight(body, words));
                }
                if (question.get("acceptedAnswerId") != null) {
                    result.put("acceptedAnswerId", question.get("acceptedAnswerId"));
                }
                results.add(result);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        JSON.writeValue(resp.getOutputStream(), answer);
    }

    private static boolean containsAll(String value, String[] words) {
        for (String word : words) {
            if (!value.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private static String highlight(String value, String[] words) {
        if (words.length == 0) {
            return value;
        }
        StringBuilder any = new StringBuilder();
        for (String word : words) {
            any.append(any.length() == 0 ? "" : "|").append(Pattern.quote(word));
        }
        Matcher match = Pattern.compile(any.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value);
        StringBuffer marked = new StringBuffer();
        while (match.find()) {
            match.appendReplacement(marked, Matcher.quoteReplacement("@@@hl@@@" + match.group() + "@@@endhl@@@"));
        }
        return match.appendTail(marked).toString();
    }
}
