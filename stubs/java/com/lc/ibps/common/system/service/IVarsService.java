// Stand-in for the host platform's variable service; PlatformConfig implements it.
package com.lc.ibps.common.system.service;

import com.lc.ibps.common.system.persistence.entity.VarsPo;

public interface IVarsService {
    VarsPo getByAlias(String alias);
}
