package com.atlassian.spring.container;

/** Stand-in for the host's Confluence API (Confluence provides the real one): static access to Confluence's components by name, filled by the host. */
public final class ContainerManager {
    /** Finds a host component by name; the host hands one in at start. */
    public interface Container {
        Object getComponent(String name);
    }

    private static volatile Container container;

    private ContainerManager() {
    }

    public static void setContainer(Container componentContainer) {
        container = componentContainer;
    }

    /** The component with this name, e.g. "pluginAccessor", "licenseService", "mailServerManager"; null if none. */
    public static Object getComponent(String name) {
        if (container == null) {
            throw new IllegalStateException("ContainerManager has not been initialised");
        }
        return container.getComponent(name);
    }
}
