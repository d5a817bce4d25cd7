/*
 * Reaches into InetAddress's private address cache by reflection so that callers can clear it
 * whole or per host, or turn it into host-to-address strings. getCacheMap is the shared entry
 * point: the two cleaning methods act on the live map it returns, and getCacheMapToDisplay takes
 * that same map as its argument. When the expected private fields are missing, the result is null
 * or false rather than an exception.
 */
package com.torrorex.actuator.common;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;

public class DnsUtils {


    public static boolean cleanCacheAll() {
        boolean success = false;
        Map map = getCacheMap();
        if (map != null) {
            map.clear();
            success = true;
        }
        return success;
    }

    /**
     * Returns true whenever the cache map was reachable, even if host had no entry to remove.
     */
    public static boolean cleanCache(String host) {
        boolean success = false;
        Map map = getCacheMap();
        if (map != null) {
            map.remove(host);
            success = true;
        }
        return success;
    }

    public static Map getCacheMap() {
        Map map;
        Class<InetAddress> klass = InetAddress.class;
        try {
            Field acf = klass.getDeclaredField("addressCache");
            acf.setAccessible(true);
            // The field is static, so the object passed to get is ignored.
            Object addressCache = acf.get(klass);
            Class cacheKlass = addressCache.getClass();
            Field cf = cacheKlass.getDeclaredField("type");
            Field f = cacheKlass.getDeclaredField("cache");
            cf.setAccessible(true);
            f.setAccessible(true);
            // The live map is returned, not a copy, so changes made through it alter the JVM's own
            // lookups.
            map = (Map) f.get(addressCache);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            map = null;
        }
        return map;
    }

    public static Map<String, String[]> getCacheMapToDisplay(Map map) {
        Map<String, String[]> copy = Maps.newHashMap();
        for (Object o : map.entrySet()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) o;
            // Each cache entry's addresses field is read reflectively; an entry without that
            // field, or with an empty array, maps to null.
            InetAddress[] adds = (InetAddress[]) getValueByPropName(entry.getValue(), "addresses");
            String[] addresses = null;
            if (null != adds && adds.length > 0) {
                addresses = new String[adds.length];
                for (int i = 0; i < adds.length; i++) {
                    // InetAddress.toString joins the host name and the address literal with a
                    // slash.
                    addresses[i] = adds[i].toString();
                }
            }
            copy.put(entry.getKey(), addresses);
        }
        return copy;
    }

    private static Object getValueByPropName(Object object, String propName) {
        Object value;
        try {
            Field f = object.getClass().getDeclaredField(propName);
            f.setAccessible(true);
            value = f.get(object);
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

}
