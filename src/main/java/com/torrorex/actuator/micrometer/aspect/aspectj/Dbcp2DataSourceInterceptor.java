/*
 * Intercepts method calls and, after each call completes, reads the idle, active and maximum
 * connection counts of a DBCP2 BasicDataSource taken from the Spring context and reports them as
 * tags on a zero-duration Micrometer timer. The constructor also turns a comma-separated package
 * list into an AspectJ execution pointcut string, which the getter exposes.
 */
package com.torrorex.actuator.micrometer.aspect.aspectj;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.MeterUtils;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Description: 使用aop 监控dbcp2数据源的状态
 *
 */
public class Dbcp2DataSourceInterceptor implements MethodInterceptor {

    private ApplicationContext applicationContext;
    private String datasourceName;
    private static final String DBCP2_POOL_METER_NAME = "dbcp2-pool-info";
    //监控的包路径对应的execution表达式
    private final String baseMeterExceptionExecution;


    /**
     * The pointcut expression is built once here, so a null package list fails at construction
     * time.
     */
    public Dbcp2DataSourceInterceptor(ApplicationContext applicationContext, String datasourceName, String baseMeterExceptionPackage) {
        this.applicationContext = applicationContext;
        this.datasourceName = datasourceName;
        this.baseMeterExceptionExecution = baseMeterExceptionExecutionInit(baseMeterExceptionPackage);
    }

    /**
     * 将包名拆分，并封装为execution表达式
     */
    private String baseMeterExceptionExecutionInit(String baseMeterExceptionExecution) {
        // Each package gets a pattern covering every method of every type in that package and its
        // subpackages.
        final String baseFormat = "execution(* %s..*.*(..))";
        final String orSpec = " || ";
        StringBuilder result = new StringBuilder();
        // For example, "a.b,c" gives "execution(* a.b..*.*(..)) || execution(* c..*.*(..))".
        String[] baseMeterExceptionExecutionList = baseMeterExceptionExecution.split(",");
        for (String pack : baseMeterExceptionExecutionList) {
            String item = String.format(baseFormat, pack) + orSpec;
            result.append(item);
        }
        // Removes the separator appended after the last package.
        return result.substring(0, result.length() - orSpec.length());
    }

    /**
     * 解析方法名并上报执行方法对应的源数据池的参数
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The target runs first, so the pool is read after the call; if the call throws, nothing
        // is recorded and the exception propagates.
        Object proceed = invocation.proceed();
        //上报当前方法对应的数据源连接池状态
        if (null != invocation.getMethod()) {
            printDataSourcePool(invocation.getMethod().getName());
        }
        return proceed;
    }


    /**
     * 获取数据库连接池信息并上报
     */
    private void printDataSourcePool(String methodName) {
        // Any Exception here, such as a missing bean or a bean that is not a BasicDataSource, is
        // swallowed so that metric reporting cannot change the result of the intercepted call.
        try {
            if (!StringUtils.isEmpty(methodName)) {
                BasicDataSource basicDataSource;
                if (StringUtils.isEmpty(datasourceName)) {
                    // With no bean name configured, the single DataSource bean is looked up by
                    // type.
                    basicDataSource = (BasicDataSource) applicationContext.getBean(DataSource.class);
                } else {
                    basicDataSource = (BasicDataSource) applicationContext.getBean(datasourceName);
                }
                //获取空闲连接数
                int numIdle = basicDataSource.getNumIdle();
                //获取活动的连接数
                int numActive = basicDataSource.getNumActive();
                //获取最大连接数
                int maxTotal = basicDataSource.getMaxTotal();
                // Tags are built as alternating key and value entries.
                List<String> resolverTag = Lists.newLinkedList();
                resolverTag.add("numIdle");
                resolverTag.add(numIdle + "");
                resolverTag.add("numActive");
                resolverTag.add(numActive + "");
                resolverTag.add("maxTotal");
                resolverTag.add(maxTotal + "");
                resolverTag.add("method");
                resolverTag.add(methodName);
                resolverTag.add("datasource");
                // An unnamed data source is tagged with an empty string.
                resolverTag.add(StringUtils.isEmpty(datasourceName) ? "" : datasourceName);
                String[] tags = new String[resolverTag.size()];
                Timer timer = MeterUtils.timer(DBCP2_POOL_METER_NAME, "DBCP2 Pool", resolverTag.toArray(tags));
                // The duration is always zero; only the tags and the per-call count carry
                // information.
                timer.record(0, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            //抑制调用过程中的异常
        }
    }

    public String getBaseMeterExceptionExecution() {
        return baseMeterExceptionExecution;
    }
}
