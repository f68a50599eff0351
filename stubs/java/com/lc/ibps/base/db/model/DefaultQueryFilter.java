// Stand-in for the host platform's query filter: keeps the page it is given so that a repository
// can apply it.
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

public class DefaultQueryFilter implements QueryFilter {
    private DefaultPage page;

    @Override
    public void setPage(DefaultPage page) {
        this.page = page;
    }

    public DefaultPage getPage() {
        return page;
    }
}
