// Stand-in for the host platform's query operators: the one Sync2DifyServiceImpl uses.
package com.lc.ibps.api.base.query;

public enum QueryOP {
    EQUAL
}
