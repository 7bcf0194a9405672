/*
 * Exposes a GET REST resource that searches a remote answers site for questions labelled with a
 * plugin key and returns them as a JSON list. The search method URL-encodes its inputs and fetches
 * results through the host's request factory. Each result with a url and title becomes a
 * QuestionsEntity, with highlight markers turned into bold tags. Fetch and parse errors are
 * printed and give an empty list with status 200, not an error response.
 */
package com.norsabex.general.rest;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

@Scanned
@Path("/norsabex-communicator")
public class AnswersEndPoint {
    /**
     * Supplied by the host as an imported component and set once through the injected constructor.
     */
    @ComponentImport
    private final RequestFactory requestFactory;
    // The system property answers.base.url points the search at another answers site.
    private static final String ANSWERS_BASE_URL = System.getProperty("answers.base.url", "https://answers.example/wiki/rest/searchv3/1.0/search?");

    @Inject
    public AnswersEndPoint( final RequestFactory reqFactory) {
        this.requestFactory=reqFactory;
    }

    @Produces("application/json")
    @Path("/search")
    @GET
    public Response search(@QueryParam("key") String pluginKey,@QueryParam("search") String search) {
        try {

            // A null key skips encoding and later enters the query as the text "null".
            if (pluginKey != null) {
                pluginKey= URLEncoder.encode(pluginKey,"UTF-8");
            }
            // If encoding throws, for example when search is null, the stack trace is printed and
            // the raw values are used unchanged.
            search= URLEncoder.encode(search,"UTF-8");

        } catch (Exception  e) {
            e.printStackTrace();
        }
        List<QuestionsEntity> questionsEntityList=new ArrayList<QuestionsEntity>();
        try {

           // Builds queryString=labelText:<key> AND <search>, with the colon as %3A and spaces as
           // plus signs. For example, key my.plugin and search sso give
           // labelText%3Amy.plugin+AND+sso. The base URL already ends with "?", so no separator is
           // added.
           String json=requestFactory.createRequest(Request.MethodType.GET,ANSWERS_BASE_URL+"queryString=labelText%3A"+pluginKey+"+AND+"+search+"&startIndex=0&where=conf_all").execute();
            ObjectMapper objectMapper=new ObjectMapper();
            JsonNode rootNode=objectMapper.readTree(json);
           Iterator<JsonNode> questions=rootNode.get("results").getElements();
            while (questions.hasNext()){
                JsonNode questionNode=questions.next();
                // Results without a url or title are skipped; one without highlights gets none.
                if(questionNode.has("url") && questionNode.has("title")){
                    QuestionsEntity questionsEntity= new QuestionsEntity();
                    questionsEntity.setTitle(decode(questionNode.get("title").getTextValue()));
                    // path returns a missing node instead of null, so getTextValue yields null and
                    // decode passes null through.
                    questionsEntity.setHighlight(decode(questionNode.path("bodyTextHighlights").getTextValue()));
                    questionsEntity.setUrl(questionNode.get("url").getTextValue());
                    // The mere presence of acceptedAnswerId, whatever its value, marks the
                    // question as accepted.
                    if(questionNode.has("acceptedAnswerId")){
                        questionsEntity.setAccepted(true);
                    }else {
                        questionsEntity.setAccepted(false);
                    }
                    questionsEntityList.add(questionsEntity);
                }


            }

        } catch (ResponseException responseException) {
            responseException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

         return Response.ok(questionsEntityList).build();
    }

    // Turns the search service's highlight markers into bold tags
    private String decode(String text){
        // For example, "use @@@hl@@@sso@@@endhl@@@" becomes "use <b>sso</b>"; the end marker is
        // replaced separately, so unpaired markers are converted independently.
        text= StringUtils.replace(text,"@@@hl@@@","<b>");
        text= StringUtils.replace(text,"@@@endhl@@@","</b>");
        return  text;
    }

}
