package standin.host.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;

import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): creates the plugin's components and other module
 * classes by constructor injection, by type, from the host's services and the other components.
 */
public class Container {
    private static final Logger log = LoggerFactory.getLogger(Container.class);

    private final HostContext ctx;
    /** Declared component: its key, class and the types it is registered under. */
    private final Map<String, Class<?>> classes = new LinkedHashMap<>();
    private final Map<String, List<Class<?>>> types = new LinkedHashMap<>();
    private final Map<String, Object> created = new LinkedHashMap<>();
    private final Set<String> creating = new HashSet<>();

    public Container(HostContext ctx) {
        this.ctx = ctx;
        for (Element component : ctx.modules("component")) {
            String key = component.getAttribute("key");
            Class<?> cls = load(component.getAttribute("class"));
            List<Class<?>> registered = new ArrayList<>();
            for (Element type : HostContext.children(component, "interface")) {
                registered.add(load(type.getTextContent().trim()));
            }
            registered.add(cls);
            classes.put(key, cls);
            types.put(key, registered);
        }
    }

    public static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Container.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class not found: " + name, e);
        }
    }

    /** Creates every declared component that is not created yet. */
    public void createAll() {
        for (String key : classes.keySet()) {
            component(key);
        }
    }

    /** The created components, in creation order. */
    public List<Object> components() {
        return new ArrayList<>(created.values());
    }

    /** The plugin component of this type (created on demand), or null. */
    public <T> T find(Class<T> type) {
        String key = keyFor(type);
        return key == null ? null : type.cast(component(key));
    }

    private String keyFor(Class<?> type) {
        // The first registered component whose types match is taken. Spring's autowiring by type
        // instead fails when more than one candidate matches and none is primary.
        for (Map.Entry<String, List<Class<?>>> entry : types.entrySet()) {
            if (entry.getValue().contains(type)) {
                return entry.getKey();
            }
        }
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            if (type.isAssignableFrom(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private Object component(String key) {
        Object component = created.get(key);
        if (component != null) {
            return component;
        }
        if (!creating.add(key)) {
            throw new IllegalStateException("Dependency cycle through component " + key);
        }
        try {
            component = instantiate(classes.get(key));
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Component " + key + " failed to start", e);
        } finally {
            creating.remove(key);
        }
        created.put(key, component);
        log.info("Loaded module {} ({})", key, component.getClass().getName());
        return component;
    }

    /** Creates an object through its public constructor (the one with most parameters), injected by type. */
    public <T> T instantiate(Class<T> cls) {
        // Only the public constructor with the most parameters is tried, and a parameter that
        // cannot be resolved ends creation. Spring's constructor autowiring falls back to the next
        // constructor that can be satisfied.
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : cls.getConstructors()) {
            if (chosen == null || constructor.getParameterCount() > chosen.getParameterCount()) {
                chosen = constructor;
            }
        }
        if (chosen == null || Modifier.isAbstract(cls.getModifiers())) {
            throw new IllegalStateException("No public constructor to create " + cls.getName());
        }
        Class<?>[] parameters = chosen.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = resolve(parameters[i], cls);
        }
        try {
            return cls.cast(chosen.newInstance(arguments));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Creating " + cls.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Creating " + cls.getName() + " failed", e);
        }
    }

    private Object resolve(Class<?> type, Class<?> forClass) {
        Object value = find(type);
        if (value == null) {
            value = ctx.get(type);
        }
        if (value == null) {
            throw new IllegalStateException("No host service or plugin component of type " + type.getName()
                    + " for " + forClass.getName());
        }
        return value;
    }

    /** Destroys the components in reverse creation order. */
    public void destroyAll() {
        List<Map.Entry<String, Object>> entries = new ArrayList<>(created.entrySet());
        Collections.reverse(entries);
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getValue() instanceof DisposableBean) {
                try {
                    ((DisposableBean) entry.getValue()).destroy();
                } catch (Exception e) {
                    log.error("Destroying component " + entry.getKey() + " failed", e);
                }
            }
        }
        created.clear();
    }
}
