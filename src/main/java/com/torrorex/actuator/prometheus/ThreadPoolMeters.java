/*
 * Registers metrics for each ThreadPoolExecutor bean once at startup through CommandLineRunner.
 * The constructor collects the pools, and run applies a one-shot flag and a disable switch.
 * doMeters then passes each pool to MetersManager under a generated name.
 */
package com.torrorex.actuator.prometheus;

import com.torrorex.actuator.config.MetersConfig;
import com.torrorex.actuator.micrometer.MetersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 线程池指标监控
 *
 */
@Configuration
@EnableConfigurationProperties(MetersConfig.class)
public class ThreadPoolMeters implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ThreadPoolMeters.class);

    /**
     * 线程池集合
     */
    private final List<ThreadPoolExecutor> list = new ArrayList<>();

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
     * Only beans exposed as ThreadPoolExecutor are picked up, and the provider is read once here.
     */
    public ThreadPoolMeters(ObjectProvider<ThreadPoolExecutor> objectProvider, MetersConfig metersConfig) {
        for (ThreadPoolExecutor threadPoolExecutor : objectProvider) {
            this.list.add(threadPoolExecutor);
        }

        this.metersConfig = metersConfig;
    }

    /**
     * Synchronized one-shot guard. Because initialized is set before the disable check, a disabled
     * first run also blocks every later run.
     */
    @Override
    public synchronized void run(String... args) {
        if (this.initialized) {
            // 已被初始化，直接返回
            return;
        }
        this.initialized = true;

        // 当组件关闭的情况下直接返回
        if (this.metersConfig.isDisableThreadPoolMeters()) {
            return;
        }
        try {
            doMeters();
        } catch (Exception e) {
            log.info("监控线程池异常", e);
        }
        log.info("End <----- ThreadPoolMeters");
    }

    protected void doMeters() {
        for (ThreadPoolExecutor threadPoolExecutor : this.list) {
            String name = "thread_" + count.incrementAndGet();
            MetersManager.threadPoolMeters(name, threadPoolExecutor);
            // Pools are named thread_1, thread_2 and so on in bean order. The log line prints the
            // counter and the executor's toString, not the registered name.
            log.info("[{}]开始监控线程池：{}", count.get(), threadPoolExecutor);
        }
    }
}
