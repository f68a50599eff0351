// Stand-in for the host platform's employee repository; PlatformConfig implements it.
package com.lc.ibps.org.party.repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

import java.util.List;

public interface PartyEmployeeRepository {
    List<PartyEmployeePo> query(QueryFilter filter);
}
