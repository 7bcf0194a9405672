/*
 * On an administrator's GET, rebuilds the delegation data from the rows returned by
 * getAllDelegatedGroups and shows what it did as an HTML table inside a Velocity template. The
 * rebuild first removes the delegation of every listed group. It then re-adds each group and
 * attaches its user owner and group owner when these are not blank. The per-row copying matches
 * the upgrade task, but this version adds the removal step and the visible table and runs on
 * request rather than during a plugin upgrade.
 */
package com.norsabex.groupadmin.servlets;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.norsabex.groupadmin.ao.Delegation;
import com.norsabex.groupadmin.ao.DelegationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDelegatedGroup extends HttpServlet {

    private static final long serialVersionUID = -9019919668940135048L;
    private final UserManager userManager;
    private static final Logger logger = LoggerFactory.getLogger(UpdateDelegatedGroup.class);
    private final TemplateRenderer templateRenderer;
    private final DelegationService delegationService;

    public UpdateDelegatedGroup(UserManager userManager, TemplateRenderer templateRenderer,
                                DelegationService delegationService) {
        this.userManager = userManager;
        this.delegationService = delegationService;
        this.templateRenderer = templateRenderer;
    }

    @HtmlSafe
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Anonymous and non-admin requests both get 404, as on the configuration page.
        if (userManager.getRemoteUser() == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        Map<String, Object> context = new HashMap<String, Object>();
        // The rebuild runs on every GET, so each repeated request removes and re-adds everything
        // again. The returned string is already-escaped table markup for the template to print.
        context.put("uiLog", doUpdateDelegatedGroup());

        templateRenderer.render("/templates/updateDelegationGroup.vm", context, resp.getWriter());
    }

    private String doUpdateDelegatedGroup() {
        // Raises the com.norsabex log4j logger to INFO so the per-record info lines are written.
        // The setLevel(null) at the end lets it inherit its parent's level again.
        LogManager.getLogger( "com.norsabex" ).setLevel(Level.INFO);

        // The list is read once, before anything is removed, and both loops below work from this
        // same list.
        List<Delegation> delegationObjs = delegationService.getAllDelegatedGroups();
        //deleting all delegatedGroupMap
        for(Delegation delegation: delegationObjs){
            // Every removal finishes before any group is re-added in the next loop.
            delegationService.removeGroupDelegation(delegation.getGroupObj());
        }

        int count=0;
        String userKey;
        String groupOwnerName;
        // Each cell value is HTML-escaped before it is appended because the string is returned as
        // markup. Blank owners produce an empty cell, so every row keeps three columns.
        StringBuilder uiLog = new StringBuilder("<table border=1><tr><th>Delegated Group</th><th>UserKey</th><th>GroupKey</th></tr>");
        for(Delegation delegation: delegationObjs) {
            String delegatedGroup=delegation.getGroupObj();
            uiLog.append("<tr><td>"+StringEscapeUtils.escapeHtml4(delegatedGroup)+"</td>");
            logger.info("Removed delegated group and it's owners from delegated group table : " + delegatedGroup);
            delegationService.addGroupDelegation(delegatedGroup);
            logger.info("Added group into delegated group table : " + delegatedGroup +"</br>\n");
            userKey= delegation.getUserKey();
            groupOwnerName=delegation.getGroupKey();
            // For example, a row with user key "u1" and a blank group key calls addUserOwner only
            // and leaves the third cell empty.
            if(StringUtils.isNotBlank(userKey)){
                uiLog.append("<td>"+StringEscapeUtils.escapeHtml4(userKey)+"</td>");
                delegationService.addUserOwner(delegatedGroup,userKey);
            }else{
                uiLog.append("<td></td>");
            }
            if(StringUtils.isNotBlank(groupOwnerName)){
                uiLog.append("<td>"+StringEscapeUtils.escapeHtml4(groupOwnerName)+"</td>");
                delegationService.addGroupOwner(delegatedGroup,groupOwnerName);
            }else{
                uiLog.append("<td></td>");
            }
            // The counter only numbers rows for the log.
            count++;
            logger.info("Migrated record : " + count );
            uiLog.append("</tr>");
        }
        LogManager.getLogger( "com.norsabex" ).setLevel(null);
        uiLog.append("</table>");
        return uiLog.toString();
    }
}
