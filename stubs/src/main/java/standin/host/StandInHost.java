package standin.host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import standin.host.core.AoDatabase;
import standin.host.core.Container;
import standin.host.core.HostCacheManager;
import standin.host.core.HostEventPublisher;
import standin.host.core.HostLicenseEventRegistry;
import standin.host.core.HostPluginAccessor;
import standin.host.core.HostSettings;
import standin.host.core.WebServer;
import standin.host.directory.DirectoryServices;
import standin.host.web.WebServices;

/**
 * Stand-in host (not Jira or Confluence): loads the plugin from its atlassian-plugin.xml, gives it
 * the host's services, creates its modules and serves it over HTTP on localhost.
 */
public class StandInHost {
    private static final Logger log = LoggerFactory.getLogger(StandInHost.class);

    private final String product;
    private final File dataDir;
    private final int requestedPort;
    private final URL directoryFile;
    private final Map<Class<?>, Object> replacements = new LinkedHashMap<>();
    private HostContext ctx;
    private WebServer web;
    private AoDatabase database;
    private Container container;

    public StandInHost(String product, File dataDir, int port, URL directoryFile) {
        this.product = product;
        this.dataDir = dataDir;
        this.requestedPort = port;
        this.directoryFile = directoryFile;
    }

    /** Replaces a host service; call before start. */
    public <T> StandInHost with(Class<T> type, T service) {
        replacements.put(type, service);
        return this;
    }

    public synchronized StandInHost start() throws Exception {
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IllegalStateException("Cannot create data folder " + dataDir);
        }
        ctx = new HostContext(product, dataDir, readDescriptor());
        web = new WebServer(ctx, requestedPort);
        ctx.baseUrl = "http://localhost:" + web.port();
        try {
            DirectoryServices.register(ctx, directoryFile);
            WebServices.register(ctx);
            HostSettings settings = new HostSettings(new File(dataDir, "plugin-settings.properties"));
            ctx.register(PluginSettingsFactory.class, settings);
            database = new AoDatabase(new File(dataDir, "db"), ctx.pluginKey);
            ctx.register(ActiveObjects.class, database);
            ctx.register(TransactionTemplate.class, database);
            ctx.register(CacheManager.class, new HostCacheManager());
            ctx.register(EventPublisher.class, new HostEventPublisher());
            ctx.register(PluginLicenseEventRegistry.class, new HostLicenseEventRegistry());
            ctx.register(PluginAccessor.class, new HostPluginAccessor(ctx.pluginKey, ctx.pluginVersion));
            for (Map.Entry<Class<?>, Object> replacement : replacements.entrySet()) {
                replace(replacement.getKey(), replacement.getValue());
            }
            for (Element imported : ctx.modules("component-import")) {
                String type = imported.getAttribute("interface");
                // An imported interface with no registered service only logs a warning here, and
                // start goes on; in Jira or Confluence the plugin would not be enabled while a
                // service it imports is missing.
                if (ctx.get(Container.load(type)) == null) {
                    log.warn("Component import {} ({}): the host has no such service", imported.getAttribute("key"), type);
                }
            }
            migrate();
            container = new Container(ctx);
            container.createAll();
            runUpgradeTasks(settings.createGlobalSettings());
            web.mount(container, WebServices.outsideServers(ctx));
            web.start();
            log.info("Stand-in {} serving {} {} at {}", product, ctx.pluginKey, ctx.pluginVersion, ctx.baseUrl);
            ctx.get(EventPublisher.class).publish(
                    new PluginEnabledEvent(ctx.get(PluginAccessor.class).getPlugin(ctx.pluginKey)));
        } catch (Exception | Error e) {
            stop();
            throw e;
        }
        return this;
    }

    private <T> void replace(Class<T> type, Object service) {
        ctx.register(type, type.cast(service));
    }

    private Element readDescriptor() throws Exception {
        try (InputStream in = StandInHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    private void migrate() throws Exception {
        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : ctx.modules("ao")) {
            for (Element entity : HostContext.children(ao, "entity")) {
                entities.add(Container.load(entity.getTextContent().trim()));
            }
        }
        database.migrate(entities);
        log.info("Migrated AO entities {} with table prefix {}", entities, database.tablePrefix());
    }

    /** Runs the upgrade tasks above the stored build number, in build order, and stores the number reached. */
    private void runUpgradeTasks(PluginSettings settings) throws Exception {
        String key = ctx.pluginKey + ":build";
        Object stored = settings.get(key);
        int build = stored == null ? 0 : Integer.parseInt((String) stored);
        List<PluginUpgradeTask> tasks = new ArrayList<>();
        for (Object component : container.components()) {
            if (component instanceof PluginUpgradeTask) {
                tasks.add((PluginUpgradeTask) component);
            }
        }
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (task.getBuildNumber() <= build) {
                log.info("Upgrade task {} ({}) skipped: build {} already reached", task.getBuildNumber(),
                        task.getShortDescription(), build);
                continue;
            }
            log.info("Running upgrade task {} ({})", task.getBuildNumber(), task.getShortDescription());
            Collection<Message> errors = task.doUpgrade();
            if (errors != null && !errors.isEmpty()) {
                log.error("Upgrade task {} failed: {}; build stays {}", task.getBuildNumber(), errors, build);
                return;
            }
            build = task.getBuildNumber();
            settings.put(key, String.valueOf(build));
        }
    }

    /** Destroys the plugin's components, stops the server and closes the database. */
    public synchronized void stop() {
        if (container != null) {
            destroyAndAwaitThreads(container);
            container = null;
        }
        if (web != null) {
            try {
                web.stop();
            } catch (Exception e) {
                log.error("Stopping the server failed", e);
            }
            web = null;
        }
        if (database != null) {
            try {
                database.close();
            } catch (Exception e) {
                log.error("Closing the database failed", e);
            }
            database = null;
            log.info("Stand-in {} stopped", product);
        }
    }

    /**
     * Destroys the components on a thread of a group of its own, then waits, 30 s at most, until the
     * threads started in that group have ended, such as the Keen client's publish thread, which ends
     * once its post is answered: so what the components post while destroyed reaches the
     * outside-server stand-ins before the server stops.
     */
    private static void destroyAndAwaitThreads(Container container) {
        ThreadGroup group = new ThreadGroup("plugin-destroy");
        new Thread(group, container::destroyAll, "plugin-destroy").start();
        long deadline = System.currentTimeMillis() + 30_000;
        Thread[] threads = new Thread[1];
        try {
            while (group.enumerate(threads) > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    log.warn("Threads the plugin started while destroyed still run: {}", threads[0].getName());
                    return;
                }
                threads[0].join(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return web.port();
    }

    /** A plugin component or host service of this type, or null. */
    public <T> T component(Class<T> type) {
        T found = container == null ? null : container.find(type);
        return found != null ? found : ctx.get(type);
    }

    public HostContext context() {
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        String product = args.length > 0 ? args[0] : "jira";
        int port = Integer.getInteger("standin.port", "confluence".equals(product) ? 1990 : 2990);
        File data = new File(System.getProperty("standin.data", "standin-data/" + product));
        String directory = System.getProperty("standin.directory");
        URL directoryFile = directory != null ? new File(directory).toURI().toURL()
                : StandInHost.class.getResource("/standin/directory.json");
        final StandInHost host = new StandInHost(product, data, port, directoryFile);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.start().web.join();
    }
}
