/*
 * Registers the beans a host application would have for the starter to find. These are one
 * ThreadPoolExecutor, four DataSource beans (DBCP2, Hikari, Druid, and a routing source over a
 * further Hikari pool), and Jedis and Lettuce Redis factories. @Primary on the DBCP2 source and
 * the Jedis factory picks them wherever a single DataSource or Redis factory is injected.
 */
package com.torrorex.example;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.DefaultLettucePool;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * The host: the beans a user of the starter would have.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ThreadPoolExecutor orderExecutor() {
        // The pool has two core threads and at most four, and extra threads are freed after 60
        // idle seconds. Because the LinkedBlockingQueue has no bound, ThreadPoolExecutor queues
        // tasks rather than start threads past the core two.
        return new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    @Bean
    @Primary
    public BasicDataSource dataSource() {
        BasicDataSource dataSource = new BasicDataSource();
        // Each pool gets its own named H2 memory database (dbcp2, hikari, druid, route), so no two
        // share data.
        dataSource.setUrl("jdbc:h2:mem:dbcp2");
        return dataSource;
    }

    @Bean
    public HikariDataSource hikariDataSource() {
        return hikari("jdbc:h2:mem:hikari");
    }

    /**
     * Spring calls Druid's init() once the bean is built, so the pool starts with the context
     * instead of on first use.
     */
    @Bean(initMethod = "init")
    public DruidDataSource druidDataSource() {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setName("druid");
        dataSource.setUrl("jdbc:h2:mem:druid");
        return dataSource;
    }

    @Bean
    public DataSource routingDataSource() {
        // hikari() is called directly here, so this pool is no bean of its own. With one map
        // entry, "route" is also the default target.
        return new RoutingDataSource(Collections.singletonMap("route", hikari("jdbc:h2:mem:route")));
    }

    @Bean
    @Primary
    public JedisConnectionFactory jedisConnectionFactory() {
        return new JedisConnectionFactory(new RedisStandaloneConfiguration(), JedisClientConfiguration.builder().usePooling().build());
    }

    @Bean
    @SuppressWarnings("deprecation")
    public LettuceConnectionFactory lettuceConnectionFactory() {
        DefaultLettucePool pool = new DefaultLettucePool();
        // The pool is not a bean, so Spring never initialises it; afterPropertiesSet has to run
        // before the factory receives it.
        pool.afterPropertiesSet();
        return new LettuceConnectionFactory(pool);
    }

    private static HikariDataSource hikari(String url) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        return new HikariDataSource(config);
    }
}
