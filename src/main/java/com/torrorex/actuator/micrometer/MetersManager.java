/*
 * Registers Micrometer gauges that read live pool statistics from a thread pool, a Hikari or Druid
 * JDBC data source, or a Lettuce or Jedis Redis connection factory. Each public `*Meters` method
 * builds a small fixed set of gauges, tags each with the caller's alias, registers them in the
 * registry returned by `getMeterRegistry()`, and returns them so the caller can later pass their
 * ids to `remove`. Every gauge lambda reads its captured pool object on each scrape, so reported
 * values are current rather than a snapshot from registration time. The Redis variants reach the
 * underlying commons-pool objects through reflection on private fields.
 */
package com.torrorex.actuator.micrometer;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.SneakyThrows;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.DefaultLettucePool;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePool;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

import redis.clients.util.Pool;

/**
 * <p>
 * 流量指标管理注册
 * </p>
 *
 */
public class MetersManager {

    private static final Logger log = LoggerFactory.getLogger(MetersManager.class);

    /** 线程池相关指标名称前缀 */
    private static final String Thread_Pool = "thread.pool.";
    /** 线程池核心线程数 */
    public static final String Thread_Pool_CoreSize = Thread_Pool + "core.size";
    /** 线程池历史最大线程数量 */
    public static final String Thread_Pool_LargestSize = Thread_Pool + "largest.size";
    /** 线程池最大(并发)数量 */
    public static final String Thread_Pool_MaxSize = Thread_Pool + "max.size";
    /** 线程池正在活动的线程数量 */
    public static final String Thread_Pool_ActiveSize = Thread_Pool + "active.size";
    /** 线程池线程总数量 */
    public static final String Thread_Pool_ThreadCount = Thread_Pool + "thread.count";
    /** 当前任务队列中积压任务的总数 */
    public static final String Thread_Pool_QueueSize = Thread_Pool + "queue.size";
    /** 标签：线程池别名 */
    public static final String Tag_Thread_Pool_Name = "name";

    /** jdbc连接池相关指标名称前缀 */
    private static final String Jdbc_Datasource = "jdbc.datasource.";
    /** jdbc-空闲连接数量 */
    public static final String Jdbc_Datasource_IdleConnections = Jdbc_Datasource + "idle.connections";
    /** jdbc-活跃/使用中连接数量 */
    public static final String Jdbc_Datasource_ActiveConnections = Jdbc_Datasource + "active.connections";
    /** jdbc-连接总数量 */
    public static final String Jdbc_Datasource_TotalConnections = Jdbc_Datasource + "total.connections";
    /** jdbc-等待连接的线程数量 */
    public static final String Jdbc_Datasource_ThreadsAwaitingConnection = Jdbc_Datasource + "threads.awaiting.connection";
    /** 标签：数据源别名 */
    public static final String Tag_Jdbc_Datasource_Name = "name";
    /** 标签：jdbcUrl */
    public static final String Tag_Jdbc_Datasource_Url = "url";

    /**
     * 获取当前服务流量监控媒介注册器
     * @return MeterRegistry
     */
    public static MeterRegistry getMeterRegistry() {
        // Every gauge in this class registers into whatever registry this returns, so it must be
        // available before any `*Meters` call; MicrometerAutoConfiguration's constructor hands its
        // injected registry to `MeterUtils.setMeterRegistry`.
        return MeterUtils.getMeterRegistry();
    }

    /**
     * 移除当前服务的流量监控指标数据
     *
     * @param id meter-id
     * @return meter
     */
    public static Meter remove(Meter.Id id) {
        // Takes an id such as `gauge.getId()` from a list returned by the methods below; the
        // registry returns null when no meter with that id is registered.
        return getMeterRegistry().remove(id);
    }

    /**
     * 注册一下线程池指标监控
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    public static List<Gauge> threadPoolMeters(String name, ThreadPoolExecutor threadPoolExecutor){
        // Builds six gauges in a fixed order (core, largest, max, active, thread count, queue),
        // all sharing the same `name` tag. Micrometer identifies a meter by name plus tags, so a
        // second call with the same alias yields the already registered gauges rather than gauges
        // bound to the new executor.
        List<Gauge> gauges = new ArrayList<>(6);
        gauges.add(threadPoolCoreSize(name, threadPoolExecutor));
        gauges.add(threadPoolLargestSize(name, threadPoolExecutor));
        gauges.add(threadPoolMaxSize(name, threadPoolExecutor));
        gauges.add(threadPoolActiveSize(name, threadPoolExecutor));
        gauges.add(threadPoolThreadCount(name, threadPoolExecutor));
        gauges.add(threadPoolQueueSize(name, threadPoolExecutor));
        return gauges;
    }

    /**
     * 线程池核心线程数
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    protected static Gauge threadPoolCoreSize(String name, ThreadPoolExecutor threadPoolExecutor) {
        // The executor is both the gauge's state object and captured by the lambda, which reads it
        // directly on every scrape, so later `setCorePoolSize` changes show up without
        // re-registering.
        return Gauge.builder(Thread_Pool_CoreSize, threadPoolExecutor, value -> threadPoolExecutor.getCorePoolSize())
                .tag(Tag_Thread_Pool_Name,name)
                .description("核心线程数")
                .register(getMeterRegistry());
    }

    /**
     * 线程池历史最大线程数量
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    protected static Gauge threadPoolLargestSize(String name, ThreadPoolExecutor threadPoolExecutor) {
        // Reports the high-water mark of pool threads since the executor was created, so it never
        // goes down even after idle threads are reclaimed.
        return Gauge.builder(Thread_Pool_LargestSize, threadPoolExecutor, value -> threadPoolExecutor.getLargestPoolSize())
                .tag(Tag_Thread_Pool_Name,name)
                .description("历史峰值线程数")
                .register(getMeterRegistry());
    }

    /**
     * 线程池最大(并发)数量
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    protected static Gauge threadPoolMaxSize(String name, ThreadPoolExecutor threadPoolExecutor) {
        return Gauge.builder(Thread_Pool_MaxSize, threadPoolExecutor, value -> threadPoolExecutor.getMaximumPoolSize())
                .tag(Tag_Thread_Pool_Name,name)
                .description("最大线程数(线程池线程容量)")
                .register(getMeterRegistry());
    }

    /**
     * 线程池正在活动的线程数量
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    protected static Gauge threadPoolActiveSize(String name, ThreadPoolExecutor threadPoolExecutor) {
        // Counts threads currently running a task, which is at most the thread count reported by
        // the next gauge.
        return Gauge.builder(Thread_Pool_ActiveSize, threadPoolExecutor, value -> threadPoolExecutor.getActiveCount())
                .tag(Tag_Thread_Pool_Name,name)
                .description("当前活跃线程数")
                .register(getMeterRegistry());
    }

    /**
     * 线程池线程总数量
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    protected static Gauge threadPoolThreadCount(String name, ThreadPoolExecutor threadPoolExecutor) {
        return Gauge.builder(Thread_Pool_ThreadCount, threadPoolExecutor, value -> threadPoolExecutor.getPoolSize())
                .tag(Tag_Thread_Pool_Name,name)
                .description("当前线程池中运行的线程总数(包括核心线程和非核心线程)")
                .register(getMeterRegistry());
    }

    /**
     * 当前任务队列中积压任务的总数
     * @param name 线程池别名
     * @param threadPoolExecutor 线程池实例
     * @return 增加的监控指标
     */
    protected static Gauge threadPoolQueueSize(String name, ThreadPoolExecutor threadPoolExecutor) {
        // Measures tasks waiting in the work queue, not tasks already running; with an unbounded
        // queue this number is the backlog that grows once all threads are busy.
        return Gauge.builder(Thread_Pool_QueueSize, threadPoolExecutor, value -> threadPoolExecutor.getQueue().size())
                .tag(Tag_Thread_Pool_Name,name)
                .description("当前任务队列中积压任务的总数")
                .register(getMeterRegistry());
    }

    /**
     * 注册一下累数据源指标监控
     * @param name 数据源别名
     * @param hikariDataSource 数据源实例
     * @return 增加的监控指标
     */
    public static List<Gauge> datasourceMeters(String name, HikariDataSource hikariDataSource){
        // The pool MXBean is fetched once here and shared by all four gauges, which read it on
        // each scrape instead of calling the data source again.
        HikariPoolMXBean hikariPoolMxBean = hikariDataSource.getHikariPoolMXBean();
        List<Gauge> gauges = new ArrayList<>(4);
        gauges.add(jdbcDatasourceIdleConnections(name, hikariDataSource, hikariPoolMxBean));
        gauges.add(jdbcDatasourceActiveConnections(name, hikariDataSource, hikariPoolMxBean));
        gauges.add(jdbcDatasourceTotalConnections(name, hikariDataSource, hikariPoolMxBean));
        gauges.add(jdbcDatasourceThreadsAwaitingConnection(name, hikariDataSource, hikariPoolMxBean));
        return gauges;
    }

    /**
     * 当前空闲连接的数目
     * @param name 数据源别名
     * @param hikariDataSource 数据源实例
     * @param hikariPoolMxBean hikariPoolMxBean
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceIdleConnections(String name, HikariDataSource hikariDataSource, HikariPoolMXBean hikariPoolMxBean) {
        // The JDBC URL is read once at registration as a tag value, so the pair of name and url
        // tags tells pools apart; changing the URL afterwards does not update the tag.
        return Gauge.builder(Jdbc_Datasource_IdleConnections, hikariPoolMxBean, value -> hikariPoolMxBean.getIdleConnections())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,hikariDataSource.getJdbcUrl())
                .description("当前空闲连接的数目")
                .register(getMeterRegistry());
    }

    /**
     * 当前活动的连接数
     * @param name 数据源别名
     * @param hikariDataSource 数据源实例
     * @param hikariPoolMxBean hikariPoolMxBean
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceActiveConnections(String name, HikariDataSource hikariDataSource, HikariPoolMXBean hikariPoolMxBean) {
        return Gauge.builder(Jdbc_Datasource_ActiveConnections, hikariPoolMxBean, value -> hikariPoolMxBean.getActiveConnections())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,hikariDataSource.getJdbcUrl())
                .description("当前活动的连接数")
                .register(getMeterRegistry());
    }

    /**
     * 获取池中当前连接的总数
     * @param name 数据源别名
     * @param hikariDataSource 数据源实例
     * @param hikariPoolMxBean hikariPoolMxBean
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceTotalConnections(String name, HikariDataSource hikariDataSource, HikariPoolMXBean hikariPoolMxBean) {
        return Gauge.builder(Jdbc_Datasource_TotalConnections, hikariPoolMxBean, value -> hikariPoolMxBean.getTotalConnections())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,hikariDataSource.getJdbcUrl())
                .description("获取池中当前连接的总数")
                .register(getMeterRegistry());
    }

    /**
     * 等待池连接的线程数
     * @param name 数据源别名
     * @param hikariDataSource 数据源实例
     * @param hikariPoolMxBean hikariPoolMxBean
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceThreadsAwaitingConnection(String name, HikariDataSource hikariDataSource, HikariPoolMXBean hikariPoolMxBean) {
        return Gauge.builder(Jdbc_Datasource_ThreadsAwaitingConnection, hikariPoolMxBean, value -> hikariPoolMxBean.getThreadsAwaitingConnection())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,hikariDataSource.getJdbcUrl())
                .description("等待池连接的线程数")
                .register(getMeterRegistry());
    }

    /**
     * 注册一下累数据源指标监控
     * @param name 数据源别名
     * @param druidDataSource 数据源实例
     * @return 增加的监控指标
     */
    public static List<Gauge> datasourceMeters(String name, DruidDataSource druidDataSource){
        // Druid overload that emits the same metric names and the same name and url tags as the
        // Hikari version, so both pool types share one set of series.
        List<Gauge> gauges = new ArrayList<>(4);
        gauges.add(jdbcDatasourceIdleConnections(name, druidDataSource));
        gauges.add(jdbcDatasourceActiveConnections(name, druidDataSource));
        gauges.add(jdbcDatasourceTotalConnections(name, druidDataSource));
        gauges.add(jdbcDatasourceThreadsAwaitingConnection(name, druidDataSource));
        return gauges;
    }

    /**
     * 当前空闲连接的数目
     * @param name 数据源别名
     * @param druidDataSource 数据源实例
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceIdleConnections(String name, DruidDataSource druidDataSource) {
        // Druid's pooling count, meaning connections sitting in the pool not lent out, is used as
        // the idle figure.
        return Gauge.builder(Jdbc_Datasource_IdleConnections, druidDataSource, value -> druidDataSource.getPoolingCount())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,druidDataSource.getUrl())
                .description("当前空闲连接的数目")
                .register(getMeterRegistry());
    }

    /**
     * 当前活动的连接数
     * @param name 数据源别名
     * @param druidDataSource 数据源实例
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceActiveConnections(String name, DruidDataSource druidDataSource) {
        return Gauge.builder(Jdbc_Datasource_ActiveConnections, druidDataSource, value -> druidDataSource.getActiveCount())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,druidDataSource.getUrl())
                .description("当前活动的连接数")
                .register(getMeterRegistry());
    }

    /**
     * 获取池中当前连接的总数
     * @param name 数据源别名
     * @param druidDataSource 数据源实例
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceTotalConnections(String name, DruidDataSource druidDataSource) {
        // Druid exposes no single total here, so it is derived as idle plus active: 3 pooled and 5
        // borrowed connections report 8.
        return Gauge.builder(Jdbc_Datasource_TotalConnections, druidDataSource, value -> druidDataSource.getPoolingCount() + druidDataSource.getActiveCount())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,druidDataSource.getUrl())
                .description("获取池中当前连接的总数")
                .register(getMeterRegistry());
    }

    /**
     * 等待池连接的线程数
     * @param name 数据源别名
     * @param druidDataSource 数据源实例
     * @return 增加的监控指标
     */
    protected static Gauge jdbcDatasourceThreadsAwaitingConnection(String name, DruidDataSource druidDataSource) {
        // Reports threads currently blocked waiting for Druid to hand out a connection.
        return Gauge.builder(Jdbc_Datasource_ThreadsAwaitingConnection, druidDataSource, value -> druidDataSource.getWaitThreadCount())
                .tag(Tag_Jdbc_Datasource_Name,name)
                .tag(Tag_Jdbc_Datasource_Url,druidDataSource.getUrl())
                .description("等待池连接的线程数")
                .register(getMeterRegistry());
    }

    /**
     * @param name 数据源别名
     * @param lettuceConnectionFactory 数据源实例
     * @return 增加的监控指标
     */
    @SneakyThrows
    public static List<Gauge> lettuceMeters(String name, LettuceConnectionFactory lettuceConnectionFactory) {
        // Reads the factory's private `pool` field by reflection; `instanceof` is false for null,
        // so a factory without a pool falls through to the cluster check below.
        Object pool = getField(LettuceConnectionFactory.class,"pool",lettuceConnectionFactory);
        if (pool instanceof LettucePool){
            LettucePool lettucePool = (LettucePool)pool;
            // Reads the commons-pool object behind the Lettuce pool, and only a
            // `GenericObjectPool` gets gauges, registered with an empty type tag because there is
            // no cluster class.
            Object internalPool = getField(DefaultLettucePool.class,"internalPool",lettucePool);
            if (internalPool instanceof GenericObjectPool){
                GenericObjectPool<?> genericObjectPool = (GenericObjectPool<?>)internalPool;
                return lettuceMeters(name,null,genericObjectPool);
            }
        }

        // Fallback path: the pooling connection provider is matched by its fully qualified class
        // name and loaded with `Class.forName`, so that class is never referenced directly in this
        // code.
        Object connectionProvider = getField(LettuceConnectionFactory.class,"connectionProvider",lettuceConnectionFactory);
        String clusterPoolName = "org.springframework.data.redis.connection.lettuce.LettucePoolingConnectionProvider";
        if (connectionProvider != null && clusterPoolName.equals(connectionProvider.getClass().getName())){
            Object pools = getField(Class.forName(clusterPoolName),"pools",connectionProvider);
            if (pools instanceof Map){
                // Each map entry pairs a connection class with its own pool, and each entry gets
                // its own four gauges tagged with that class name as `type`; a map with two
                // entries yields eight gauges.
                Map<Class<?>,GenericObjectPool<?>> poolMap = (Map<Class<?>,GenericObjectPool<?>>)pools;
                List<Gauge> gauges = new ArrayList<>();
                poolMap.forEach((clusterClass,genericObjectPool) -> {
                    gauges.addAll(lettuceMeters(name,clusterClass.getName(),genericObjectPool));
                });
                return gauges;
            }
        }
        // Reached when neither the legacy pool nor the pooling provider yields a pool; the
        // returned list is immutable, unlike the other results.
        return Collections.emptyList();
    }

    @SneakyThrows
    protected static Object getField(Class<?> targetClass, String fieldName, Object connectionFactory){
        Field fieldPool = targetClass.getDeclaredField(fieldName);
        fieldPool.setAccessible(true);
        return ReflectionUtils.getField(fieldPool,connectionFactory);
    }

    protected static List<Gauge> lettuceMeters(String name,String clusterName,GenericObjectPool<?> genericObjectPool) {
        // A null or blank cluster name becomes an empty string, so the `type` tag always has a
        // non-null value and standalone and cluster series share one tag set.
        clusterName = StringUtils.hasText(clusterName) ? clusterName : "";
        List<Gauge> gauges = new ArrayList<>();
        Gauge gauge = Gauge.builder("lettuce.idle.connections", genericObjectPool, value -> genericObjectPool.getNumIdle())
                .tag("name",name)
                .tag("type",clusterName)
                .description("当前空闲连接的数目")
                .register(getMeterRegistry());
        gauges.add(gauge);
        // Borrowed connections currently in use, read from the same pool instance as the idle
        // gauge.
        gauge = Gauge.builder("lettuce.active.connections", genericObjectPool, value -> genericObjectPool.getNumActive())
                .tag("name",name)
                .tag("type",clusterName)
                .description("当前活动的连接数")
                .register(getMeterRegistry());
        gauges.add(gauge);
        // Total is derived as idle plus active: 2 idle and 4 borrowed connections report 6.
        gauge = Gauge.builder("lettuce.total.connections", genericObjectPool, value -> genericObjectPool.getNumIdle() + genericObjectPool.getNumActive())
                .tag("name",name)
                .tag("type",clusterName)
                .description("获取池中当前连接的总数")
                .register(getMeterRegistry());
        gauges.add(gauge);
        // Number of threads blocked in the pool's borrow call waiting for a connection.
        gauge = Gauge.builder("lettuce.threads.awaiting.connections", genericObjectPool, value -> genericObjectPool.getNumWaiters())
                .tag("name",name)
                .tag("type",clusterName)
                .description("等待池连接的线程数")
                .register(getMeterRegistry());
        gauges.add(gauge);
        return gauges;
    }


    /**
     * @param name 数据源别名
     * @param jedisConnectionFactory 数据源实例
     * @return 增加的监控指标
     */
    public static List<Gauge> jedisMeters(String name, JedisConnectionFactory jedisConnectionFactory) {
        // Starts empty and stays empty when the factory's `pool` field holds no Jedis `Pool` (for
        // example when it is null), so callers always get a mutable list.
        List<Gauge> gauges = new ArrayList<>();
        Object pool = getField(JedisConnectionFactory.class,"pool",jedisConnectionFactory);
        if (pool instanceof Pool){
            Pool<?> redisPool = (Pool<?>)pool;
            Gauge gauge = Gauge.builder("jedis.idle.connections", redisPool, value -> redisPool.getNumIdle())
                    .tag("name",name)
                    .description("当前空闲连接的数目")
                    .register(getMeterRegistry());
            gauges.add(gauge);
            gauge = Gauge.builder("jedis.active.connections", redisPool, value -> redisPool.getNumActive())
                    .tag("name",name)
                    .description("当前活动的连接数")
                    .register(getMeterRegistry());
            gauges.add(gauge);
            // Same idle plus active derivation as the Lettuce total; unlike Lettuce, Jedis gauges
            // carry only the `name` tag.
            gauge = Gauge.builder("jedis.total.connections", redisPool, value -> redisPool.getNumIdle() + redisPool.getNumActive())
                    .tag("name",name)
                    .description("获取池中当前连接的总数")
                    .register(getMeterRegistry());
            gauges.add(gauge);
            gauge = Gauge.builder("jedis.threads.awaiting.connections", redisPool, value -> redisPool.getNumWaiters())
                    .tag("name",name)
                    .description("等待池连接的线程数")
                    .register(getMeterRegistry());
            gauges.add(gauge);
        }
        return gauges;
    }

}
