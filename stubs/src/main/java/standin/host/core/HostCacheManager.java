package standin.host.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

/**
 * Stand-in host (not Jira or Confluence): named in-memory caches; a loader fills misses and
 * expire-after-access drops entries not read or written for that long.
 */
public class HostCacheManager implements CacheManager {
    private final Map<String, HostCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        return getCache(name, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // Only expire-after-access is read from the settings; maxEntries and expireAfterWrite,
        // which atlassian-cache applies, have no effect here.
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new HostCache<>(loader,
                settings == null ? null : settings.getExpireAfterAccess()));
    }

    static class HostCache<K, V> implements Cache<K, V> {
        private final CacheLoader<K, V> loader;
        private final Long expireAfterAccess;
        private final Map<K, V> values = new LinkedHashMap<>();
        private final Map<K, Long> accessed = new LinkedHashMap<>();

        HostCache(CacheLoader<K, V> loader, Long expireAfterAccess) {
            this.loader = loader;
            this.expireAfterAccess = expireAfterAccess;
        }

        @Override
        public synchronized V get(K key) {
            long now = System.currentTimeMillis();
            Long last = accessed.get(key);
            if (last != null && expireAfterAccess != null && now - last >= expireAfterAccess) {
                remove(key);
            }
            V value = values.get(key);
            if (value == null && loader != null) {
                value = loader.load(key);
            }
            if (value != null) {
                values.put(key, value);
                accessed.put(key, now);
            }
            return value;
        }

        @Override
        public synchronized void put(K key, V value) {
            values.put(key, value);
            accessed.put(key, System.currentTimeMillis());
        }

        @Override
        public synchronized void remove(K key) {
            values.remove(key);
            accessed.remove(key);
        }

        @Override
        public synchronized void removeAll() {
            values.clear();
            accessed.clear();
        }
    }
}
