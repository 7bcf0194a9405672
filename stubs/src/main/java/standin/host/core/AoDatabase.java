package standin.host.core;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

/**
 * Stand-in host (not Jira or Confluence): ActiveObjects over an H2 file database in the data folder,
 * with Atlassian's table and column naming, and transactions around it.
 */
public class AoDatabase implements ActiveObjects, TransactionTemplate {
    private static final ThreadLocal<Boolean> IN_TRANSACTION = new ThreadLocal<>();

    private final String url;
    private final String tablePrefix;
    private final EntityManager entityManager;

    public AoDatabase(File dir, String pluginKey) {
        url = "jdbc:h2:file:" + new File(dir, "db").getAbsolutePath() + ";DB_CLOSE_DELAY=-1";
        tablePrefix = tablePrefix(pluginKey);
        entityManager = EntityManagerBuilder.url(url).username("sa").password("").schema("PUBLIC").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> tablePrefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .sequenceNameConverter(new AtlassianSequenceNameConverter())
                .triggerNameConverter(new AtlassianTriggerNameConverter())
                .indexNameConverter(new AtlassianIndexNameConverter())
                .uniqueNameConverter(new AtlassianUniqueNameConverter())
                .build();
    }

    /** "AO_" + the last 6 upper-case hex digits of the MD5 of the plugin key + "_". */
    static String tablePrefix(String pluginKey) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, md5)).toUpperCase();
            return "AO_" + hex.substring(hex.length() - 6) + "_";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String tablePrefix() {
        return tablePrefix;
    }

    @SuppressWarnings("unchecked")
    public void migrate(List<Class<?>> entities) throws SQLException {
        entityManager.migrate(entities.toArray(new Class[0]));
    }

    /** Disposes the entity manager and shuts the database down, releasing its file. */
    public void close() throws SQLException {
        entityManager.getProvider().dispose();
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }

    @Override
    public <T> T execute(final TransactionCallback<T> action) {
        if (IN_TRANSACTION.get() != null) {
            return action.doInTransaction();
        }
        IN_TRANSACTION.set(Boolean.TRUE);
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return action.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            IN_TRANSACTION.remove();
        }
    }

    /**
     * ActiveObjects also offers create with DBParam values, or a map, that set the new row's
     * columns in the INSERT; only this no-argument form is given here.
     */
    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        try {
            return entityManager.create(type);
        } catch (SQLException e) {
            // The SQLException is wrapped in an IllegalStateException here and in the other
            // methods, while the ActiveObjects plugin wraps it in its own runtime
            // ActiveObjectsSqlException, so code catching that type sees nothing here.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
