/*
 * Registers connection-factory metrics for Lettuce and Jedis beans once at startup via
 * CommandLineRunner. Beans are collected in the constructor, and run checks the one-shot flag and
 * the Redis disable switch. doMeters then passes each factory to MetersManager under a generated
 * name. Exceptions from registration are caught and logged in run.
 */
package com.torrorex.actuator.prometheus;

import com.torrorex.actuator.config.MetersConfig;
import com.torrorex.actuator.micrometer.MetersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * redis指标监控
 *
 */
@Configuration
@EnableConfigurationProperties(MetersConfig.class)
public class RedisMeters implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(RedisMeters.class);
    /**
     * Lettuce数据源集合
     */
    private final List<LettuceConnectionFactory> lettuceList = new ArrayList<>();

    /**
     * Jedis数据源集合
     */
    private final List<JedisConnectionFactory> jedisList = new ArrayList<>();

    /**
     * 监控计数
     */
    private final AtomicInteger count = new AtomicInteger(0);

    /**
     * 是否初始化
     */
    protected boolean initialized = false;

    protected MetersConfig metersConfig;

    /**
     * Both providers are drained at construction, so a client type with no beans just leaves its
     * list empty.
     */
    public RedisMeters(ObjectProvider<LettuceConnectionFactory> lettuceObjectProvider, ObjectProvider<JedisConnectionFactory> jedisObjectProvider, MetersConfig metersConfig) {
        for (LettuceConnectionFactory lettuceConnectionFactory : lettuceObjectProvider) {
            this.lettuceList.add(lettuceConnectionFactory);
        }
        for (JedisConnectionFactory jedisConnectionFactory : jedisObjectProvider) {
            this.jedisList.add(jedisConnectionFactory);
        }

        this.metersConfig = metersConfig;
    }

    /**
     * The initialized flag is set before the disable check, so later calls do nothing even when
     * the first one was disabled. Synchronization keeps two concurrent calls from both passing the
     * check.
     */
    @Override
    public synchronized void run(String... args) {
        if (this.initialized) {
            // 已被初始化，直接返回
            return;
        }
        this.initialized = true;

        // 当组件关闭的情况下直接返回
        if (this.metersConfig.isDisableRedisMeters()) {
            return;
        }
        try {
            doMeters();
        } catch (Exception e) {
            log.info("监控Redis连接池异常", e);
        }
        log.info("End <----- RedisMeters");
    }

    protected void doMeters() {
        for (LettuceConnectionFactory lettuceConnectionFactory : this.lettuceList) {
            // Lettuce and Jedis share one counter. With two Lettuce factories and one Jedis
            // factory, the names are lettuce_1, lettuce_2 and jedis_3.
            String name = "lettuce_" + count.incrementAndGet();
            MetersManager.lettuceMeters(name, lettuceConnectionFactory);
            log.info("开始监控Lettuce连接池：{}", name);
        }

        // An exception from any factory ends the rest of the registration, including every Jedis
        // factory, because the only catch is in run.
        for (JedisConnectionFactory jedisConnectionFactory : this.jedisList) {
            String name = "jedis_" + count.incrementAndGet();
            MetersManager.jedisMeters(name, jedisConnectionFactory);
            log.info("开始监控Jedis连接池：{}", name);
        }
    }
}
