/*
 * Reads, clears and lists the JVM's host-lookup cache by reflecting into a private static field of
 * InetAddress and the holder object it points to. getCacheMap is the one way in. Both clearing
 * methods and the display copy start from its result, and a null from it, when the expected fields
 * are absent on the running JVM, becomes false or null for the caller. Clearing acts on the live
 * map, not on a copy.
 */
package com.torrorex.actuator.common;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;

public class DnsUtils {

    /**
     * 清空dns缓存
     *
     * @return 清空是否成功
     */
    public static boolean cleanCacheAll() {
        boolean success = true;
        Map cacheMap = getCacheMap();
        if (cacheMap != null) {
            // Empties the live map held inside InetAddress, so every cached host is dropped at
            // once.
            cacheMap.clear();
        } else {
            success = false;
        }
        return success;
    }

    /**
     * 清空某个域名的dns缓存
     *
     * @return 清空是否成功
     */
    public static boolean cleanCache(String host) {
        boolean success = true;
        Map cacheMap = getCacheMap();
        if (cacheMap != null) {
            // Removes only the entry whose key equals the given host string; a host that is not
            // cached still yields true.
            cacheMap.remove(host);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * @return map cached address cache map
     */
    public static Map getCacheMap() {
        Map cacheMap = null;
        Class clazz = InetAddress.class;
        try {
            //获取addressCache属性
            Field cacheField = clazz.getDeclaredField("addressCache");
            //设置addressCache属性可读
            cacheField.setAccessible(true);
            //获取inetAddress.addressCache属性的值
            Object obj = cacheField.get(clazz);
            // The field is static, so the argument passed to get is ignored; obj is the cache
            // holder whose own declared fields are read next.
            Class cacheClazz = obj.getClass();
            //获取 InetAddressCache.cache的类型
            Field cachePolicyField = cacheClazz.getDeclaredField("type");
            //获取 InetAddressCache.cache属性
            Field cacheMapField = cacheClazz.getDeclaredField("cache");
            //设置cachePolicy属性可写

            cachePolicyField.setAccessible(true);
            //设置cache属性可写
            cacheMapField.setAccessible(true);
            //获取InetAddressCache.cache属性的缓存值
            cacheMap = (Map) cacheMapField.get(obj);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // A missing field means this JVM lays out the cache differently; null tells every
            // caller to report failure.
            cacheMap = null;
        }
        return cacheMap;
    }


    public static Map<String, String[]> getCacheMapToDisplay(Map cacheMap) {
        if (cacheMap == null) {
            return null;
        }
        Map<String, String[]> copy = Maps.newHashMap();
        for (Object entryObj : cacheMap.entrySet()) {
            Map.Entry<String, Object> entry = (Map.Entry) entryObj;

            // Each cache value keeps its addresses in a private field; a value without that field,
            // or any reflection error, gives null here.
            InetAddress[] addresses = (InetAddress[]) getValueByPropName(entry.getValue(), "addresses");
            String[] addresseStrs = null;

            if (addresses != null && addresses.length > 0) {
                addresseStrs = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) {
                    addresseStrs[i] = addresses[i].toString();
                }
            }

            // Hosts with no readable addresses still appear, mapped to null; the others hold
            // InetAddress.toString values in host-name/literal form.
            copy.put(entry.getKey(), addresseStrs);
        }
        return copy;
    }

    private static Object getValueByPropName(Object object, String propName) {
        try {
            Field field = object.getClass().getDeclaredField(propName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }

}
