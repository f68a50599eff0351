// Stand-in for the host platform's query filter: keeps the page and the filters it is given so
// that a repository can apply them (QueryOP has only EQUAL).
package com.lc.ibps.base.db.model;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

import java.util.List;

public class DefaultQueryFilter implements QueryFilter {
    public record Filter(String name, Object realValue) {
    }

    private DefaultPage page;
    private final List<Filter> filters = Lists.newArrayList();

    @Override
    public void setPage(DefaultPage page) {
        this.page = page;
    }

    @Override
    public void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op) {
        filters.add(new Filter(name, realValue));
    }

    public DefaultPage getPage() {
        return page;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
