/*
 * A JSON bean describing one page of a paged list: the total item count, the current page and the
 * first and last page numbers of the page-link window.
 */
package com.norsabex.groupadmin.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class PagerEntity
{
    // The window of page links runs from startPage to endPage; an endPage of -1 means no window.
    public int totalSize;
    // One-based: in the groups test, page 4 at twenty per page begins with the 61st item.
    public int page;
    public int startPage;
    // The window stays within the page count: with 130 items at twenty per page (7 pages), page 7
    // gets window 3 to 7.
    public int endPage;

    public int getTotalSize()
    {
        return totalSize;
    }

    public void setTotalSize(int totalSize)
    {
        this.totalSize = totalSize;
    }

    public int getPage()
    {
        return page;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public int getStartPage()
    {
        return startPage;
    }

    public void setStartPage(int startPage)
    {
        this.startPage = startPage;
    }

    public int getEndPage()
    {
        return endPage;
    }

    public void setEndPage(int endPage)
    {
        this.endPage = endPage;
    }
}
