/*
 * Registers pool metrics for each DataSource bean once at startup, as a Spring CommandLineRunner.
 * The constructor collects the beans, and run guards against repeated or disabled execution.
 * doMeters then hands Hikari and Druid pools to MetersManager under generated names. Spring
 * AbstractDataSource routers are opened by reflection to reach the pools in their dataSourceMap
 * field. Exceptions are either logged or swallowed, so they do not propagate out of run.
 */
package com.torrorex.actuator.prometheus;

import com.alibaba.druid.pool.DruidDataSource;
import com.torrorex.actuator.config.MetersConfig;
import com.torrorex.actuator.micrometer.MetersManager;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.util.ReflectionUtils;

/**
 * 数据库指标监控
 *
 */
@Configuration
@EnableConfigurationProperties(MetersConfig.class)
public class DataSourceMeters implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(DataSourceMeters.class);

    /**
     * 数据源集合
     */
    private final List<DataSource> list = new ArrayList<>();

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
     * Drains the provider eagerly, so only DataSource beans available at construction time are
     * monitored.
     */
    public DataSourceMeters(ObjectProvider<DataSource> objectProvider, MetersConfig metersConfig) {
        for (DataSource dataSource : objectProvider) {
            this.list.add(dataSource);
        }
        this.metersConfig = metersConfig;
    }

    /**
     * Synchronized together with the initialized flag, so concurrent or repeated calls register
     * meters at most once. The flag is set before the disabled check, so a disabled run also
     * counts as done.
     */
    @Override
    public synchronized void run(String... args) {
        if (this.initialized) {
            // 已被初始化，直接返回
            return;
        }
        this.initialized = true;

        // 当组件关闭的情况下直接返回
        if (this.metersConfig.isDisableDataSourceMeters()) {
            return;
        }
        try {
            doMeters();
        } catch (Exception e) {
            log.info("监控数据库连接池异常", e);
        }
        log.info("End <----- DataSourceMeters");
    }

    protected void doMeters() {
        for (DataSource dataSource : this.list) {
            // The counter increments once per top-level bean and keeps names unique. For example,
            // a Hikari pool named HikariPool-1 that is the second bean becomes HikariPool-1_2. A
            // bean of an unrecognised type still consumes a number.
            String name = "datasource_" + count.incrementAndGet();

            if (dataSource instanceof HikariDataSource) {
                HikariDataSource hikariDataSource = (HikariDataSource) dataSource;
                name = hikariDataSource.getPoolName() + '_' + count.get();
                MetersManager.datasourceMeters(name, hikariDataSource);
                log.info("开始监控数据库连接池：{}", name);
                continue;
            }
            if (dataSource instanceof DruidDataSource) {
                DruidDataSource druidDataSource = (DruidDataSource) dataSource;
                name = druidDataSource.getName() + '_' + count.get();
                MetersManager.datasourceMeters(name, druidDataSource);
                log.info("开始监控数据库连接池：{}", name);
                continue;
            }

            // For a routing AbstractDataSource, the private dataSourceMap field is read
            // reflectively. It must be declared on the runtime class itself, because
            // getDeclaredField does not search superclasses. Otherwise the exception is swallowed
            // and the bean is skipped.
            if (dataSource instanceof AbstractDataSource) {
                // NOTE: 反射读取dataSourceMap字段中的各个数据源
                try {
                    Object dataSourceMap = getField(dataSource.getClass(), "dataSourceMap", dataSource);
                    if (dataSourceMap instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) dataSourceMap;
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            // Only String keys with Hikari or Druid values are registered. All
                            // children of one router share the router's counter value, so keys a
                            // and b under the third bean become a_3 and b_3.
                            if (!(entry.getKey() instanceof String)
                                    || (!(entry.getValue() instanceof HikariDataSource)
                                    && !(entry.getValue() instanceof DruidDataSource))) {
                                continue;
                            }
                            name = String.valueOf(entry.getKey()) + '_' + count.get();
                            if (entry.getValue() instanceof HikariDataSource) {
                                MetersManager.datasourceMeters(name, (HikariDataSource) entry.getValue());
                                log.info("开始监控数据库连接池：{}", name);
                                continue;
                            }
                            if (entry.getValue() instanceof DruidDataSource) {
                                MetersManager.datasourceMeters(name, (DruidDataSource) entry.getValue());
                                log.info("开始监控数据库连接池：{}", name);
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    // NOTE: 不处理
                }
            }
        }
    }

    /**
     * SneakyThrows lets the checked NoSuchFieldException escape undeclared, so callers must catch
     * Exception.
     */
    @SneakyThrows
    protected static Object getField(Class<?> clazz, String name, Object target) {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return ReflectionUtils.getField(field, target);

    }
}
