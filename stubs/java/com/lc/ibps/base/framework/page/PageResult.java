// Stand-in for the host platform's paging result.
package com.lc.ibps.base.framework.page;

public record PageResult(boolean hasNextPage) {
    public boolean isHasNextPage() {
        return hasNextPage;
    }
}
