package standin.host.directory;

import java.net.URL;

import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): registers the user directory, product, mail, task and
 * licence services into the host context.
 */
public final class DirectoryServices {
    private DirectoryServices() {
    }

    public static void register(HostContext ctx, URL directoryFile) {
    }
}
