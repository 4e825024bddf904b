/*
 * Turns loosely typed settings into Long, Integer or Boolean values, falling back to the caller's
 * default when a setting is absent or has another type.
 */
package com.syratec.jmx.remoting.http.client.impl;

import com.syratec.jmx.remoting.http.client.JmxClientProperties;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Reads a setting from the environment map, else from the system property
 * {@link JmxClientProperties#SYSTEM_PROPERTY_PREFIX} + key, else gives the default.
 * Values may be strings, numbers or booleans.
 */
@NoArgsConstructor(access=AccessLevel.PRIVATE)
class Utils {
    static Object getProperty(Map<String, ?> env, String key) {
        // A null map counts as empty, and a key mapped to null also falls through to the system
        // property.
        Object value = (env != null ? env.get(key) : null);
        if (value != null)
            return value;
        
        return System.getProperty(JmxClientProperties.SYSTEM_PROPERTY_PREFIX + key);
    }
    
    /**
     * Numbers are narrowed by longValue, so 2.9 gives 2. Strings are trimmed, so " 100 " gives
     * 100, but a non-numeric string throws NumberFormatException instead of giving the default.
     */
    static Long getLongProperty(Map<String, ?> env, String key, Long defaultValue) {
        Object value = getProperty(env, key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        
        if (value instanceof String)
            return Long.valueOf(((String) value).trim());
        
        return defaultValue;
    }
    
    static Integer getIntProperty(Map<String, ?> env, String key, Integer defaultValue) {
        // Goes through the long parsing, then intValue wraps anything beyond int range, so
        // 5000000000 becomes 705032704.
        Long value = getLongProperty(env, key, null);
        if (value != null)
            return value.intValue();
        
        return defaultValue;
    }
    
    static Boolean getBoolProperty(Map<String, ?> env, String key, Boolean defaultValue) {
        Object value = getProperty(env, key);
        if (value instanceof Boolean)
            return (Boolean) value;
        
        // Boolean.valueOf gives true only for "true" in any case, so "yes" gives false, not the
        // default.
        if (value instanceof String)
            return Boolean.valueOf(((String) value).trim());
        
        return defaultValue;
    }
}
