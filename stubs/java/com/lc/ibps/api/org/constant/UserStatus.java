// Stand-in for the host platform's employee statuses: the one Sync2DifyServiceImpl uses.
package com.lc.ibps.api.org.constant;

public enum UserStatus {
    ACTIVED("actived");

    private final String value;

    UserStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
