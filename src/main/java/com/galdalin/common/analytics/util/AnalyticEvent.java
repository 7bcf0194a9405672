/*
 * Defines the vocabulary for analytics events: attribute names for event data maps, a top-level
 * Event enum and a finer SubEvent enum. Each constant carries the string sent as its name. Both
 * enums implement the interface, so either can be passed where an AnalyticEvent is expected, and
 * both see the attribute constants.
 */
package com.galdalin.common.analytics.util;

public interface AnalyticEvent {

    public static final String TYPE_ATTRIBUTE = "type";
    public static final String ERROR_ATTRIBUTE = "error";
    public static final String SETTINGS_ATTRIBUTE = "settings";
    public static final String MACRO_PARMS_ATTRIBUTE = "macroParams";
    public static final String MACRO_NAME_ATTRIBUTE = "macroName";

    /**
     * getEvent returns the wire string, which can differ from the constant name; for example,
     * GLOBALCONFIGERROR sends "global-config-error".
     */
    public enum Event implements AnalyticEvent {
        INSTALL("install"),
        UNINSTALL("uninstall"),
        MIGRATION("migration"),
        PROFILE("profile"),
        GLOBALCONFIG("globalconfig"),
        ERROR("error"),
        LICENSED("licensed"),
        MACRO("macro"),
        WORKFLOW("workflow"),
        SECUREDMACROS("securedmacros"),
        /**
         * The event strings follow no single case style: most are lower case, some are hyphenated,
         * and these two are capitalized.
         */
        SPIMIGRATION("SPI-migration"),
        CLOUDMIGRATION("Cloud-migration"),
        ENABLED("enabled"),
        GLOBALCONFIGERROR("global-config-error"),
        RENDERERROR("render-error"),
        DISABLED("disabled");

        private final String event;

        private Event(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }

    }
    /**
     * SubEvent has both bare forms and license-prefixed forms with distinct strings; for example,
     * ADDED sends "added" and LICENSEADDED sends "license-added".
     */
    public enum SubEvent implements AnalyticEvent {
        ADDED("added"),
        UPDATED("updated"),
        EXPIRED("expired"),
        REMOVED("removed"),
        CREATEISSUE("createissue"),
        CREATESUBTASK("createsubtask"),
        UPDATEISSUE("updateissue"),
        VALIDATOR("validator"),
        NEWMACRO("new-macro"),
        LICENSEADDED("license-added"),
        LICENSEUPDATED("license-updated"),
        LICENSEEXPIRED("license-expired"),
        LICENSEREMOVED("license-removed"),
        RENDERMACRO("render-macro");

        private final String event;

        private SubEvent(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }

    }



}
