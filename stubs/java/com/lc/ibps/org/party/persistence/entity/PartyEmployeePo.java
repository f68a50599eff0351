// Stand-in for the host platform's employee (row of ibps_party_employee).
package com.lc.ibps.org.party.persistence.entity;

public record PartyEmployeePo(String name, String email, String status) {
    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }
}
