/*
 * Gives the test classes one running host plus plain HTTP helpers. startHost makes a fresh
 * temporary data folder, and restartHost boots StandInHost on it at the fixed PORT, registering
 * LICENSE as the licence manager only when asked to. stopHost runs after each test class. Every
 * request goes through send, which adds Basic credentials and reads the body from either the
 * normal or the error stream into a Reply. LICENSE and its licence are shared static state:
 * restartHost resets the licence to valid, and tests may swap it while the host runs.
 */
package com.norsabex.groupadmin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;

import standin.host.StandInHost;

/**
 * Starts the stand-in host for the product under test (system property atlassian.product) with the
 * test directory, and calls it over HTTP. Test code alone hands in a licensed licence manager.
 */
public abstract class HostTestSupport {
    /**
     * Defaults to "jira" when the property is unset; any other value counts as Confluence, both
     * here for PLUGIN_KEY and in isJira.
     */
    protected static final String PRODUCT = System.getProperty("atlassian.product", "jira");
    protected static final String PLUGIN_KEY = "jira".equals(PRODUCT) ? Constants.JIRA_PLUGIN_KEY : Constants.CONFLUENCE_PLUGIN_KEY;
    protected static final String REST = "/rest/delegated-groups/1.0";
    /** One port for every host of the run: the plugin reads its outside-server settings once. */
    protected static final int PORT = freePort();
    protected static final TestLicenseManager LICENSE = new TestLicenseManager();

    protected static StandInHost host;
    protected static File dataDir;

    static {
        System.setProperty("keen.base.url", "http://localhost:" + PORT + "/standin/keen");
        System.setProperty("answers.base.url", "http://localhost:" + PORT + "/standin/answers/search?");
    }

    /** Starts a host on a new data folder; licensed hands in the test licence manager, valid. */
    protected static void startHost(boolean licensed) throws Exception {
        // A new folder per startHost; restartHost reuses it, so data written by one host is read
        // by the next.
        dataDir = Files.createTempDirectory("standin-test").toFile();
        restartHost(licensed);
    }

    /** Starts a host on the current data folder. */
    protected static void restartHost(boolean licensed) throws Exception {
        // Reset on every start so that a licence swapped by an earlier test, in this class or
        // another, does not carry over into the new host.
        LICENSE.license = new TestLicense(null);
        host = new StandInHost(PRODUCT, dataDir, PORT, HostTestSupport.class.getResource("/test-directory.json"));
        // Without the flag nothing is registered, and the host keeps whatever licence manager it
        // has on its own; when there is a registration, it is made before start().
        if (licensed) {
            host.with(PluginLicenseManager.class, LICENSE);
        }
        host.start();
    }

    @AfterClass
    public static void stopHost() {
        // Setting host to null makes a second call a no-op and lets the next class start cleanly.
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    protected static boolean isJira() {
        return "jira".equals(PRODUCT);
    }

    /** Reads as the named user (null: anonymous). */
    protected static Reply get(String path, String user) throws IOException {
        return call("GET", path, user, null, false);
    }

    /** Sends a JSON body; browser sends a browser's User-Agent. */
    protected static Reply call(String method, String path, String user, String json, boolean browser) throws IOException {
        return send(method, path, user, "application/json", json, browser);
    }

    /** Posts an HTML form's fields, URL-encoded. */
    protected static Reply form(String path, String user, String fields) throws IOException {
        return send("POST", path, user, "application/x-www-form-urlencoded", fields, true);
    }

    private static Reply send(String method, String path, String user, String type, String body, boolean browser) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        connection.setRequestMethod(method);
        // Only this header differs between the two modes; form always claims to be a browser.
        connection.setRequestProperty("User-Agent", browser ? "Mozilla/5.0" : "api-client/1.0");
        if (user != null) {
            // The password sent is the user name itself; a null user sends no header, so the call
            // is anonymous.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        // GET callers pass null, so no body and no Content-Type are sent.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request. For status 400 and above getInputStream would throw,
        // so the error stream is read instead, and it may be null when there is no body. A 204
        // yields an empty body "".
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream; with an 8192-byte buffer, read
            // does not return 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                received.write(buffer, 0, n);
            }
            in.close();
        }
        // Decoding only after all bytes are in keeps multi-byte UTF-8 characters intact when they
        // straddle two reads.
        return new Reply(status, new String(received.toByteArray(), StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws IOException {
        // A missing file reads as an empty string instead of failing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port; the socket is closed on return so the host can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A status and body. */
    protected static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            // Used as the assertion message, so a failure shows both the status and the body.
            return status + " " + body;
        }
    }

    /** The licence manager test code hands in: its licence is valid, invalid with an error, or none. */
    protected static final class TestLicenseManager implements PluginLicenseManager {
        /**
         * Written by the test thread and read by the host's request threads, hence volatile; null
         * makes getLicense report none.
         */
        volatile PluginLicense license;

        @Override
        public Option<PluginLicense> getLicense() {
            return license == null ? Option.<PluginLicense>none() : Option.some(license);
        }

        @Override
        public String getPluginKey() {
            return PLUGIN_KEY;
        }
    }

    /** A commercial licence, valid unless it has an error. */
    protected static final class TestLicense implements PluginLicense {
        private final LicenseError error;

        protected TestLicense(LicenseError error) {
            this.error = error;
        }

        /**
         * Only the error varies; every other answer describes the same commercial, non-evaluation
         * licence.
         */
        public boolean isValid() {
            return error == null;
        }

        public Option<LicenseError> getError() {
            return error == null ? Option.<LicenseError>none() : Option.some(error);
        }

        public LicenseType getLicenseType() {
            return LicenseType.COMMERCIAL;
        }

        public Option<String> getSupportEntitlementNumber() {
            return Option.some("SEN-TEST");
        }

        public boolean isDataCenter() {
            return false;
        }

        public boolean isUnlimitedEdition() {
            return false;
        }

        public boolean isEvaluation() {
            return false;
        }

        public boolean isSubscription() {
            return false;
        }

        public boolean isMaintenanceExpired() {
            return false;
        }
    }
}
