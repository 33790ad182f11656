package com.garbero.android.session;

/**
 * Represents various possible outcomes of a logging attempt.
 */
public enum LoginResult {
    /**
     * Successful login, continue as usual.
     */
    OK,

    /**
     * Logging is not allowed.
     */
    CANT_LOG,

    /**
     * Client version is too old, mandatory update is needed.
     */
    CANT_RUN,

    /**
     * Wrong credentials - username/password.
     */
    WRONG_CREDENTIALS,

    /**
     * Application id or version is wrong.
     */
    WRONG_APPLICATION,

    /**
     * Too many devices are already using the service.
     */
    TOO_MANY_DEVICES,

    /**
     * Application is not active.
     */
    APPLICATION_INACTIVE,

    /**
     * Offline mode entered.
     */
    OFFLINE;

    public boolean isOK() {
        // OFFLINE counts as OK, so an offline login is neither a failure nor restricted.
        return this == OK || this == OFFLINE;
    }

    public boolean isValidCredentials() {
        // Restricted results still prove the credentials valid.
        return this == OK || this == CANT_LOG || this == CANT_RUN;
    }

    public boolean isRestricted() {
        return this == CANT_LOG || this == CANT_RUN;
    }

    /**
     * Every result is exactly one of OK, restricted or failure; for example WRONG_APPLICATION is a
     * failure and CANT_LOG is restricted.
     */
    public boolean isFailure() {
        return !isOK() && !isRestricted();
    }
}
