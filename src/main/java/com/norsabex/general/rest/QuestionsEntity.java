/*
 * A mutable JSON bean for one search result with title, highlight, url and accepted flag; each
 * field is public and also has a getter and setter that Jackson can use.
 */
package com.norsabex.general.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class QuestionsEntity
{
    public String title;
    // May be null; the search test expects a JSON null here for some results.
    public String highlight;
    public String url;
    // A primitive, so an entity whose flag is never set carries false, not null.
    public boolean accepted;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getHighlight()
    {
        return highlight;
    }

    public void setHighlight(String highlight)
    {
        this.highlight = highlight;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void setAccepted(boolean accepted)
    {
        this.accepted = accepted;
    }
}
