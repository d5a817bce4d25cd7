/*
 * Samples the idle and active connection counts of DBCP2 pools on a cron schedule and publishes
 * the lowest idle count and the highest active count seen between gauge reads. configureTasks
 * registers one trigger task, and each run resolves the configured data source bean names and
 * checks every pool. Per-pool low and high marks live in two concurrent maps of AtomicInteger
 * keyed by bean name. A run updates a mark only when the new sample passes the stored value, and
 * the gauge function hands the mark out and zeroes it so the next window starts fresh.
 */
package com.torrorex.actuator.micrometer.task;

import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.config.MeterDbcp2Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * @desc DBCP2连接池微计情况监测
 */
@Component
@EnableScheduling
@ConditionalOnProperty(prefix = "yvan.meter.dbcp2-config", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(value = MeterConfig.class)
public class Dbcp2MeterTask implements SchedulingConfigurer {
    private static final Logger log = LoggerFactory.getLogger(Dbcp2MeterTask.class);

    /**
     * The context is used to look up pool beans by name on every run, so the pools are resolved at
     * sampling time rather than injected.
     */
    @Resource
    private ApplicationContext applicationContext;
    /**
     * 默认的cron表达式，每隔5秒钟执行一次
     */
    private static final String DEFAULT_CRON = "0/5 * * * * ? ";
    /**
     * dbcp2连接池监控指标名称格式
     */
    private static final String DBCP2_POOL_METER_NAME = "%s-dbcp2-pool-info-%s";
    /**
     * 字符逗号
     */
    private static final String COMMA = ",";
    /**
     * 最大活动连接数标签
     */
    private static final String MAX_ACTIVE_METRIC_NAME = "max_active";
    /**
     * 最小空闲连接数标签
     */
    private static final String MIN_IDLE_METRIC_NAME = "min_idle";
    /**
     * 数据源默认的beanName
     */
    private static final String DEFAULT_DATABASE_BEAN_NAME = "dataSource";
    /**
     * 各数据源下一个周期的最大活动连接数
     */
    private Map<String, AtomicInteger> maxActive = new ConcurrentHashMap<>();
    /**
     * 各数据源下一个周期的最小空闲连接数
     */
    private Map<String, AtomicInteger> minIdle = new ConcurrentHashMap<>();

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // The config object is fetched once here and captured by both lambdas, but its cron is
        // read again each time the next run time is computed, so the schedule follows whatever
        // getCron returns at that moment.
        MeterDbcp2Config dbcp2Config = MeterUtils.getMeterConfig().getDbcp2Config();

        taskRegistrar.addTriggerTask(() -> process(dbcp2Config), triggerContext -> {
            // A null or empty cron falls back to a run every five seconds.
            String cron = StringUtils.isEmpty(dbcp2Config.getCron()) ? DEFAULT_CRON : dbcp2Config.getCron();
            return new CronTrigger(cron).nextExecutionTime(triggerContext);
        });
    }

    private void process(MeterDbcp2Config dbcp2Config) {
        // With no configured name, only the bean "dataSource" is checked; otherwise "ds1,ds2"
        // gives two names, each used exactly as written, with no trimming.
        String[] datasourceNames = StringUtils.isEmpty(dbcp2Config.getDatasourceName()) ? new String[]{DEFAULT_DATABASE_BEAN_NAME} : dbcp2Config.getDatasourceName().split(COMMA);

        for (String datasourceName : datasourceNames) {
            printDataSourcePool(datasourceName);
        }
    }

    /**
     * 输出DbcpDataSource连接池信息详情
     *
     * @param datasourceName
     */
    private void printDataSourcePool(String datasourceName) {
        // Any failure, such as no bean by that name or a bean that is not a BasicDataSource, is
        // caught below, so one bad name only skips that pool and the loop goes on with the rest.
        try {
            BasicDataSource basicDataSource = (BasicDataSource) applicationContext.getBean(datasourceName);
            // Marks are created at 0 the first time a name is seen and kept across runs; 0 means
            // no value has been held since the last gauge read.
            AtomicInteger poolMinIdle = minIdle.computeIfAbsent(datasourceName, name -> new AtomicInteger(0));
            AtomicInteger poolMaxActive = maxActive.computeIfAbsent(datasourceName, name -> new AtomicInteger(0));

            int numIdle = basicDataSource.getNumIdle();

            // A zero mark always takes the new reading, so after a read resets it the next sample
            // starts the window. Example: mark 3 and idle 1 gives 1; mark 3 and idle 5 keeps 3.
            if (numIdle < poolMinIdle.intValue() || poolMinIdle.intValue() == 0) {
                //记录日志
                log.info("{},当前最小空闲连接数:{}", datasourceName, numIdle);
                 //把检测到的最小空闲连接更新
                poolMinIdle.set(numIdle);
                //读取后把下一个监测连接池最小空闲连接数重置为0
                MeterUtils.gauge(
                        String.format(DBCP2_POOL_METER_NAME, datasourceName, MIN_IDLE_METRIC_NAME),
                        MIN_IDLE_METRIC_NAME,
                        poolMinIdle,
                        minIdle -> {
                            // Reading returns the current low and zeroes it, so each read reports
                            // the low since the previous read.
                            int num = minIdle.intValue();
                            minIdle.set(0);
                            return num;
                        },
                        "datasourceName", datasourceName);
            }

            int numActive = basicDataSource.getNumActive();

            // Only a strict rise is stored: mark 4 and active 6 gives 6, while mark 0 with no
            // active connections records and registers nothing.
            if (numActive > poolMaxActive.intValue()) {
                //记录最大活跃连接
                log.info("{},当前最大活动的连接数:{}", datasourceName, numActive);
                //把检测到的最大活跃连接更新
                poolMaxActive.set(numActive);
                //读取后把下一个监测连接池最大活跃连接数重置为0
                MeterUtils.gauge(
                        String.format(DBCP2_POOL_METER_NAME, datasourceName, MAX_ACTIVE_METRIC_NAME),
                        MAX_ACTIVE_METRIC_NAME,
                        poolMaxActive,
                        maxActive -> {
                            // This uses the same read-and-reset as the idle gauge, so each read
                            // reports the peak since the previous read.
                            int num = maxActive.intValue();
                            maxActive.set(0);
                            return num;
                        },
                        "datasourceName", datasourceName);
            }
        } catch (Exception e) {
            // Only the exception text is logged, without a stack trace.
            log.warn("{},读取DBCP2连接池信息失败:{}", datasourceName, e.toString());
            return;
        }
    }
}
