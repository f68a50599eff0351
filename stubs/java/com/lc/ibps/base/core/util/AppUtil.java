// Stand-in for the host platform's AppUtil: properties from the Spring Environment (system
// properties and environment variables).
package com.lc.ibps.base.core.util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AppUtil {
    private static Environment environment;

    @Autowired
    public void setEnvironment(Environment environment) {
        AppUtil.environment = environment;
    }

    public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
        return environment.getProperty(key, type, defaultValue);
    }
}
