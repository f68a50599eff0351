/*
 * Read-only holder for the dify connection settings: a base URL, the request paths for login,
 * email invite, activation check, password reset, settings and activation, an interface language,
 * a login email and password, and a JDBC driver class, URL and credentials.
 */
package com.lc.ibps.dify.service;

/**
 * The dify settings kept as JSON in the platform variable with alias "dify". Jackson fills the
 * fields through their getters.
 */
public class DifyPo {
    /**
     * No setters or constructor exist, so values arrive only by reflection during deserialization;
     * a key absent from the JSON leaves its field null.
     */
    private String baseUrl;
    private String loginUri;
    private String inviteEmailUri;
    private String checkUri;
    private String resetPasswordUri;
    private String settingUri;
    private String activateUri;
    private String language;
    /**
     * Login pair; the test that corrupts password in the stored JSON expects saving a new employee
     * to throw BaseException and create no account.
     */
    private String email;
    private String password;
    private String driverClass;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLoginUri() {
        return loginUri;
    }

    public String getInviteEmailUri() {
        return inviteEmailUri;
    }

    public String getCheckUri() {
        return checkUri;
    }

    public String getResetPasswordUri() {
        return resetPasswordUri;
    }

    public String getSettingUri() {
        return settingUri;
    }

    public String getActivateUri() {
        return activateUri;
    }

    public String getLanguage() {
        return language;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }
}
