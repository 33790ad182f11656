package com.garbero.android.util;

/**
 * The class containing constants used by Garbero protocol.
 */
public final class Protocol {
    /**
     * The keys and values common to data exchanged with server.
     */
    private static class HC {
        /**
         * Bootstrap data.
         */
        public static final String BOOTSTRAP                 = "bootstrap";
        /**
         * The link.
         */
        public static final String LINK                      = "link";
        /**
         * URL of update if application is outdated.
         */
        public static final String UPDATE                    = "update";
        /**
         * The changelog.
         */
        public static final String CHANGELOG                 = "changelog";
        /**
         * The version code of the currently running application.
         */
        public static final String CURRENT_VERSION           = "current_version";
        /**
         * The version code of library used by the application.
         */
        public static final String LIBRARY_VERSION           = "library_version";
        /**
         * The level of logging requested by the server.
         */
        public static final String LOG_LEVEL                 = "logging_level";
        /**
         * The flag specifying whether to log emulator.
         */
        public static final String LOG_EMULATOR              = "log_emulator";
        /**
         * The mode of instance.
         */
        public static final String MODE                      = "mode";
        /**
         * The application version sent to the server.
         */
        public static final String APP_VERSION               = "application_version";
        /**
         * The application key sent to the server.
         */
        public static final String APP_KEY                   = "application_key";
        /**
         * The initial configuration.
         */
        public static final String CONFIGURATION             = "configuration";
        /**
         * The level of permissions.
         */
        public static final String PERMISSIONS               = "permissions";
        /**
         * QA mode.
         */
        public static final String MODE_QA                   = "QA_MODE";
        /**
         * Market mode.
         */
        public static final String MODE_MARKET               = "MARKET_MODE";
        /**
         * Silent mode.
         */
        public static final String MODE_SILENT               = "SILENT_MODE";
        /**
         * Full permissions.
         */
        public static final String PERM_FULL                 = "FULL";
        /**
         * No permissions.
         */
        public static final String PERM_NONE                 = "NONE";
        /**
         * Permission level: do not log.
         */
        public static final String PERM_DONT_LOG             = "DONT_LOG";
        /**
         * The set of condition filters.
         */
        public static final String CONDITION_FILTER          = "condition_filter";
    }

    /**
     * The constants used for sending initial configuration to server.
     */
    public static final class IC extends HC {
        /**
         * The name of the user.
         */
        public static final String NAME      = "name";
        /**
         * The email of the user
         */
        public static final String EMAIL     = "email";
        /**
         * These values are keys in the exchanged data and only the string value appears there, so
         * a constant can be renamed but its value must stay as the other side expects.
         */
        public static final String AVATAR    = "avatar";
        public static final String USERS     = "users";

        /**
         * The private constructor means IC exists only for its constants. Because IC extends HC,
         * shared keys such as MODE or APP_KEY are also reachable as IC.MODE. HC is private, so
         * other code sees them only through IC and LC.
         */
        private IC() {
            // This runs HC's default constructor. HC holds no state, so it does nothing more.
            super();
        }
    }

    /**
     * The constants used for sending login configuration to server.
     */
    public static final class LC extends HC {
        /**
         * The login of user for Garbero backend.
         */
        public static final String EMAIL     = "email";
        /**
         * The password of user for Garbero backend.
         */
        public static final String PASSWORD  = "password";
        /**
         * The application platform id.
         */
        public static final String APP_PLATFORM_ID = "app_platform_id";

        public static final String INITIAL_CONDITION = "initial_condition";

        /**
         * This key is plural, while MC.TEST_CYCLE is "ut_test_cycle_id"; they are separate keys.
         */
        public static final String UT_TEST_CYCLES = "ut_test_cycles";

        /**
         * Like IC, LC adds its keys to those of HC. Its EMAIL has the same value as IC.EMAIL, and
         * in login data it holds the login.
         */
        private LC() {
            super();
        }
    }

    /**
     * The constants used for sending messages to server.
     */
    public static final class MC {
        /**
         * The group of the message.
         */
        public static final String GROUP    = "group";
        /**
         * The type of the message.
         */
        public static final String TYPE     = "type";
        /**
         * The level (severity) of the message.
         */
        public static final String LEVEL    = "level";
        /**
         * The message text.
         */
        public static final String MESSAGE  = "message";
        /**
         * The messages.
         */
        public static final String MESSAGES = "messages";
        /**
         * The tag used to label the topic of given message.
         */
        public static final String TAG      = "tag";
        /**
         * The data for message.
         */
        public static final String DATA     = "data";
        /**
         * The set of parameters describing the state of the system.
         */
        public static final String DEBUG_INFO = "debug_info";
        /**
         * Keys without doc comments follow the same rule: the string is what is exchanged.
         * TEST_CYCLE's value differs from its name, so match received data against the value, not
         * the name.
         */
        public static final String NUM_ATTACHMENTS = "num_attachments";
        public static final String ISSUE_ID = "issue_id";
        public static final String UPLOAD_URLS = "upload_urls";
        public static final String OVERLAY_URLS = "overlay_urls";
        public static final String TEST_CYCLE = "ut_test_cycle_id";

        /**
         * These attachment kinds are values, not keys.
         */
        public static final String ATTACHMENT_SCREENSHOT = "screenshot";
        public static final String ATTACHMENT_OVERLAY = "overlay";

        /**
         * The group specifier for issues.
         */
        public static final String GROUP_ISSUE     = "ISSUE";
        /**
         * The group specifier for log messages.
         */
        public static final String GROUP_LOG       = "LOG";
        /**
         * The group specifier for condition messages.
         */
        public static final String GROUP_CONDITION = "CONDITION";
        /**
         * The group specifiers.
         */
        public static final String[] GROUPS = {GROUP_ISSUE, GROUP_LOG, GROUP_CONDITION};

        /**
         * The type for assertion.
         */
        public static final String TYPE_ASSERT  = "ASSERT";
        /**
         * The type for crash log.
         */
        public static final String TYPE_CRASH   = "CRASH";
        /**
         * The type for method call.
         */
        public static final String TYPE_METHOD  = "METHOD";
        /**
         * The type for debug message.
         */
        public static final String TYPE_DEBUG   = "DEBUG";
        /**
         * The type for problem messages.
         */
        public static final String TYPE_PROBLEM = "PROBLEM";
        /**
         * The message types.
         */
        public static final String[] TYPES = {TYPE_ASSERT, TYPE_CRASH, TYPE_PROBLEM};

        /**
         * Fatal level.
         */
        public static final String LEVEL_FATAL   = "FATAL";
        /**
         * Error level.
         */
        public static final String LEVEL_ERROR   = "ERROR";
        /**
         * Warning level.
         */
        public static final String LEVEL_WARNING = "WARNING";
        /**
         * Info level.
         */
        public static final String LEVEL_INFO    = "INFO";
        /**
         * Verbose level.
         */
        public static final String LEVEL_VERBOSE = "VERBOSE";
        /**
         * The array of levels (ordered from highest to lowest).
         */
        public static final String[] LEVELS = { LEVEL_FATAL, LEVEL_ERROR, LEVEL_WARNING, LEVEL_INFO, LEVEL_VERBOSE };

        /**
         * LEVELS runs from FATAL at index 0 to VERBOSE at index 4, so an index from Common.indexOf
         * ranks severity: a lower index means more severe. Lookups in GROUPS, TYPES and LEVELS
         * through Common.indexOf use equals, so case matters.
         */
        private MC() {
        }
    }

    /**
     * The constants common to all servers' responses.
     */
    public static final class SC {
        /**
         * The server response: OK.
         */
        public static final String OK                   = "OK";
        /**
         * The server response: bad request.
         */
        public static final String BAD_REQUEST          = "BAD_REQUEST";
        /**
         * The server response: too many devices.
         */
        public static final String TOO_MANY_DEVICES     = "TOO_MANY_DEVICES";
        /**
         * The server response: bad credentials.
         */
        public static final String BAD_CREDENTIALS      = "BAD_CREDENTIALS";
        /**
         * The server response: bad application key.
         */
        public static final String BAD_APPLICATION      = "BAD_APPLICATION";
        /**
         * The server repsonse: bad mode.
         */
        public static final String BAD_MODE             = "BAD_MODE";
        /**
         * The server repsonse: bad library.
         */
        public static final String BAD_LIBRARY          = "BAD_LIBRARY";
        /**
         * The server response: bad timestamp.
         */
        public static final String BAD_TIMESTAMP        = "BAD_TIMESTAMP";
        /**
         * The server response: bad session key.
         */
        public static final String BAD_SESSION          = "BAD_SESSION";
        /**
         * The server response: bad condition.
         */
        public static final String BAD_CONDITION        = "BAD_CONDITION";
        /**
         * The server response: bad environment.
         */
        public static final String BAD_ENVIRONMENT      = "BAD_ENVIRONMENT";
        /**
         * The server response: internal error.
         */
        public static final String INTERNAL_ERROR       = "INTERNAL_ERROR";
        /**
         * The server response: application inactive.
         */
        public static final String APPLICATION_INACTIVE = "APPLICATION_INACTIVE";

        /**
         * Status values are plain strings, so any comparison with equals is case-sensitive: "ok"
         * differs from OK.
         */
        private SC() {
        }
    }

    /**
     * The constants for condition configuration.
     */
    public static final class CC {
        /**
         * The status of condition.
         */
        public static final String STATUS      = "status";
        /**
         * The name of condition.
         */
        public static final String NAME        = "name";
        /**
         * The current session key.
         */
        public static final String SESSION_KEY = "session_key";
        /**
         * The time stamp.
         */
        public static final String TIMESTAMP   = "timestamp";
        /**
         * The number of condition.
         */
        public static final String NUMBER      = "number";

        /**
         * CC is a namespace of keys. NAME shares the value "name" with IC.NAME but belongs to
         * different data.
         */
        private CC() {
        }
    }

    /**
     * Protocol is never instantiated; its nested classes hold all the constants.
     */
    private Protocol() {
    }
}
