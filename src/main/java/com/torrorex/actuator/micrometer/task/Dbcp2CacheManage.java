/*
 * Keeps integer values per data source in Guava caches that drop entries 20 seconds after writing
 * and hold at most two each; putCacheValue creates a source's cache on first write, and
 * getCacheValue reads it back.
 */
package com.torrorex.actuator.micrometer.task;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Dbcp2CacheManage {
    private static final String UNDER_LINE="_";
    // one short-lived cache per data source, keyed by "<dataSource>_<key>"
    private static Map<String, Cache<String,AtomicInteger>> cacheMap=new ConcurrentHashMap<>();

    /**
     * Returns null both before any write for this source and once the entry has expired or been
     * evicted.
     */
    public  static Integer getCacheValue(String dataSource,String key){
        String cacheKey=dataSource+UNDER_LINE+key;
        Cache<String,AtomicInteger> cache=cacheMap.get(dataSource);
        if(cache==null){
            return null;
        }

        AtomicInteger atomicInteger=cache.getIfPresent(cacheKey);
        return atomicInteger==null?null:atomicInteger.intValue();
    }


    public static void putCacheValue(String dataSource,String key,Integer value){
        String cacheKey=dataSource+UNDER_LINE+key;
        // computeIfAbsent builds the cache once per source, even under concurrent first writes; a
        // third distinct key may evict an earlier one.
        Cache<String,AtomicInteger> cache=cacheMap.computeIfAbsent(dataSource,
                name -> CacheBuilder.newBuilder().maximumSize(2).expireAfterWrite(20, TimeUnit.SECONDS).build());
        // Unboxing means a null value throws NullPointerException here.
        cache.put(cacheKey,new AtomicInteger(value));
    }
}
