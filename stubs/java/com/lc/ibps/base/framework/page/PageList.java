// Stand-in for the host platform's page of query results.
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.List;

public class PageList<T> extends ArrayList<T> {
    private final PageResult pageResult;

    public PageList(List<T> rows, PageResult pageResult) {
        super(rows);
        this.pageResult = pageResult;
    }

    public PageResult getPageResult() {
        return pageResult;
    }
}
