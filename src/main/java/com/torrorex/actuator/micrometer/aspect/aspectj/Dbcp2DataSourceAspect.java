/*
 * Samples DBCP2 connection-pool occupancy around each no-argument DataSource method call and
 * publishes it as a tagged timer. Both advices pass the join point and a "before" or "after" label
 * to one shared helper. That helper reads the idle, active and maximum connection counts from the
 * context's DataSource bean and records a zero-length timing whose tags carry those counts. It
 * catches any exception, so a failed lookup or cast leaves the advised call unaffected.
 */
package com.torrorex.actuator.micrometer.aspect.aspectj;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.MeterUtils;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class Dbcp2DataSourceAspect {

    private static final Logger log = LoggerFactory.getLogger(Dbcp2DataSourceAspect.class);

    private static final String DBCP2_POOL_METER_NAME = "dbcp2-pool-info";

    @Resource
    private ApplicationContext applicationContext;

    /**
     * Matches only no-argument methods, so getConnection() is sampled but getConnection(user,
     * password) is not.
     */
    @Pointcut("execution(* javax.sql.DataSource.*())")
    public void serviceAspect() {
    }

    @Before("serviceAspect()")
    public void doBefore(JoinPoint joinPoint) {
        printDataSourcePool(joinPoint, "before");
    }

    @After("serviceAspect()")
    public void doAfter(JoinPoint joinPoint) {
        printDataSourcePool(joinPoint, "after");
    }

    private void printDataSourcePool(JoinPoint joinPoint, String action) {
        try {
            if (joinPoint != null) {
                String method = joinPoint.getSignature().getName();
                // The bean is looked up on every call, and the cast assumes the single DataSource
                // bean is a DBCP2 BasicDataSource.
                BasicDataSource basicDataSource = (BasicDataSource) applicationContext.getBean(DataSource.class);
                int numIdle = basicDataSource.getNumIdle();
                int numActive = basicDataSource.getNumActive();
                int maxTotal = basicDataSource.getMaxTotal();
                // Tags alternate key then value in insertion order, e.g. numIdle, "3", numActive,
                // "2", maxTotal, "8", method, getConnection, action, before.
                List<String> resolverTag = Lists.newLinkedList();
                //可用连接池大小
                resolverTag.add("numIdle");
                resolverTag.add(numIdle + "");
                //当前已获得的连接池大小
                resolverTag.add("numActive");
                resolverTag.add(numActive + "");
                //最大连接池大小
                resolverTag.add("maxTotal");
                resolverTag.add(maxTotal + "");
                resolverTag.add("method");
                resolverTag.add(method);
                //调用前或调用后
                resolverTag.add("action");
                resolverTag.add(action);
                String[] tags = new String[resolverTag.size()];
                Timer timer = MeterUtils.timer(DBCP2_POOL_METER_NAME, "DBCP2 Pool", resolverTag.toArray(tags));
                // A zero duration means each sample only adds to the count recorded under its
                // current tag values.
                timer.record(0, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
        }
    }
}
