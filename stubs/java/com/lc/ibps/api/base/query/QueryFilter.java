// Stand-in for the host platform's query filter: the members Sync2DifyServiceImpl calls.
package com.lc.ibps.api.base.query;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

public interface QueryFilter {
    void setPage(DefaultPage page);
}
