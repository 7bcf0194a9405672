/*
 * Shows a getting-started page to administrators only, rendering a Velocity template with the
 * product name, its marketplace id and the request's context path. Anyone else, including
 * anonymous users, gets 404.
 */
package com.norsabex.groupadmin.servlets;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.norsabex.groupadmin.product.ProductService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class GettingStartedServlet extends HttpServlet {

    private static final long serialVersionUID = 3775888253622251060L;

    private final TemplateRenderer templateRenderer;
    private final ProductService productService;
    private final UserManager userManager;

    public GettingStartedServlet(final UserManager userManager, ProductService productService, TemplateRenderer templateRenderer) {
        this.userManager = userManager;
        this.productService = productService;
        this.templateRenderer = templateRenderer;
    }

    @Override
    @HtmlSafe
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        if (userManager.getRemoteUser() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            Map<String, Object> context = new HashMap<>();
            // The application type is lower-cased and then capitalized, so a value of "JIRA"
            // reaches the template as "Jira".
            context.put("applicationType", StringUtils.capitalize(productService.getApplicationType().toLowerCase()));
            context.put("marketplaceAppId", productService.getMarketplaceAppId());
            context.put("contextPath", req.getContextPath());
            // Rendering writes straight to the response writer without setting a content type
            // here.
            templateRenderer.render("/templates/getStarted.vm", context, resp.getWriter());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
