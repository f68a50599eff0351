// Stand-in for the host platform's variable (row of ibps_common_vars).
package com.lc.ibps.common.system.persistence.entity;

public record VarsPo(String value) {
    public String getValue() {
        return value;
    }
}
