package standin.host.directory;

import java.net.URL;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;

import standin.host.Authenticator;
import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): loads the user directory file and registers the user,
 * group, product, licence, mail and task services into the host context, for both products; fills
 * Jira's ComponentAccessor (by type) and Confluence's ContainerManager (by name) with lazy look-ups
 * in the context.
 */
public final class DirectoryServices {
    private DirectoryServices() {
    }

    public static void register(HostContext ctx, URL directoryFile) {
        UserDirectory directory = UserDirectory.load(directoryFile);
        ctx.register(UserDirectory.class, directory);
        ctx.register(Authenticator.class, (name, password) -> {
            DirectoryUser user = directory.user(name);
            return user != null && user.isActive() && user.hasPassword(password);
        });
        ctx.register(UserManager.class, new SalUserManager(directory));
        CrowdServices crowd = new CrowdServices(directory);
        ctx.register(CrowdService.class, crowd);
        ctx.register(CrowdDirectoryService.class, crowd);

        JiraUserServices jira = new JiraUserServices(ctx, directory);
        ctx.register(com.atlassian.jira.security.groups.GroupManager.class, jira);
        ctx.register(com.atlassian.jira.user.util.UserManager.class, jira);
        ctx.register(AvatarService.class, jira);
        ctx.register(GroupPickerSearchService.class, jira);
        ConfluenceUserServices confluence = new ConfluenceUserServices(ctx, directory);
        ctx.register(UserAccessor.class, confluence);
        ctx.register(com.atlassian.user.GroupManager.class, confluence);

        HostLicenseServices licences = new HostLicenseServices(directory.hostLicense());
        ctx.register(JiraLicenseService.class, licences);
        ctx.register(ApplicationProperties.class, licences);
        ctx.register(LicenseService.class, licences);
        ctx.register(HostLicenseInformation.class, licences);
        ctx.register(LicenseHandler.class, licences);
        ctx.register(PluginLicenseManager.class, new UnlicensedPluginLicenseManager(ctx.pluginKey));

        ctx.register(MailServerManager.class, new OutboxMailServer(ctx.dataDir));
        ctx.register(MultiQueueTaskManager.class, new RunNowTaskManager());

        ComponentAccessor.initialiseWorker(ctx::get);
        ContainerManager.setContainer(name -> byName(ctx, name));
    }

    /** The service one of whose interfaces is named like the bean name, e.g. "licenseService" -> LicenseService; or null. */
    private static Object byName(HostContext ctx, String name) {
        // Confluence's container resolves a registered Spring bean name, but here the name is
        // compared with each interface declared directly on a service's class or superclasses,
        // with its first letter lower-cased. Interfaces those interfaces extend are not checked,
        // and the first match in the context's order wins.
        for (Object service : ctx.services()) {
            for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
                for (Class<?> api : type.getInterfaces()) {
                    String simpleName = api.getSimpleName();
                    if ((Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1)).equals(name)) {
                        return service;
                    }
                }
            }
        }
        return null;
    }
}
