// Stand-in for the host platform's page request: page number from 1 and page size.
package com.lc.ibps.base.db.mybatis.domain;

public record DefaultPage(int page, int limit) {
}
