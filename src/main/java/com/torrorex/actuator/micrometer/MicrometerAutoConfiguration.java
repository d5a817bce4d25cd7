/*
 * Spring auto-configuration that wires the metering beans, ordered after Consul discovery and
 * before Prometheus export auto-configuration. Its constructor pushes the bound MeterConfig and
 * the MeterRegistry into the static holders `MeterUtils` and `ManualMeterExceptionUtil`, which
 * other code reads later. Property-driven conditions choose between a `MeterAspect` bean and a
 * package-scoped pointcut advisor for exception metering, and a nested configuration does the same
 * for DBCP2 data source monitoring. It also supplies a system clock and a scrape-rate-limited
 * Prometheus endpoint when none is defined.
 */
package com.torrorex.actuator.micrometer;

import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;
import com.torrorex.actuator.micrometer.aspect.aspectj.Dbcp2DataSourceAspect;
import com.torrorex.actuator.micrometer.aspect.aspectj.Dbcp2DataSourceInterceptor;
import com.torrorex.actuator.micrometer.aspect.aspectj.MeterAspect;
import com.torrorex.actuator.micrometer.aspect.spring.MeterExceptionAdvice;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.task.Dbcp2MeterTask;
import com.torrorex.actuator.prometheus.LimitPrometheusScrapeEndpoint;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.prometheus.client.CollectorRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.export.prometheus.PrometheusMetricsExportAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * <p>
 * 初始化Micrometer相关Bean信息
 * </p>
 *
 **/
@Configuration
@AutoConfigureAfter(ConsulDiscoveryAutoConfiguration.class)
@AutoConfigureBefore(PrometheusMetricsExportAutoConfiguration.class)
@EnableConfigurationProperties({MeterConfig.class})
public class MicrometerAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MicrometerAutoConfiguration.class);

    // Declared static so Spring can create the clock without instantiating this configuration,
    // which means without running the constructor that fills `MeterUtils`.
    @Bean
    @ConditionalOnMissingBean
    public static Clock micrometerClock() {
        return Clock.SYSTEM;
    }

    /**
     * 注册异常监控切面
     *
     * @return MeterAspect
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "yvan.meter.annotation-config",name = "enable",havingValue = "true",matchIfMissing = true)
    @ConditionalOnExpression("#{'aspect'.equals(environment['yvan.meter.annotation-config.aop-way']) || environment['yvan.meter.annotation-config.aop-way'] == null}")
    public MeterAspect meterAspect() {
        // Created only when `annotation-config.enable` is true or absent and `aop-way` is either
        // `aspect` or unset; any other `aop-way` value leaves the aspect out.
        return new MeterAspect();
    }

    // Off unless `package-config.enable` is explicitly true. It reads the scan package from
    // `MeterUtils` rather than an injected bean, which works because this instance method only
    // runs after the constructor has stored the config.
    @Bean
    @ConditionalOnProperty(prefix = "yvan.meter.package-config",name = "enable",havingValue = "true",matchIfMissing = false)
    public AspectJExpressionPointcutAdvisor configurableMeterExceptionAdvice(){
        String base = MeterUtils.getMeterConfig().getPackageConfig().getAutoScanPackage();
        MeterExceptionAdvice meterExceptionAdvice = new MeterExceptionAdvice(base);
        AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();
        // The pointcut expression comes from the advice itself, so the advisor matches exactly the
        // methods under the package the advice was built with.
        advisor.setExpression(meterExceptionAdvice.getBaseMeterExceptionExecution());
        advisor.setAdvice(meterExceptionAdvice);
        return advisor;
    }

    /**
     * 限制抓取频率的Prometheus端点，替代默认端点
     */
    @Bean
    @ConditionalOnMissingBean
    public LimitPrometheusScrapeEndpoint prometheusEndpoint(CollectorRegistry collectorRegistry) {
        // Ordering before the Prometheus export auto-configuration means this endpoint bean is
        // defined first; `@ConditionalOnMissingBean` still lets an application supply its own.
        return new LimitPrometheusScrapeEndpoint(collectorRegistry);
    }

    /**
     * dbcp2连接池监控
     */
    @Configuration
    @ConditionalOnProperty(prefix = "yvan.meter.dbcp2-config", name = "enabled", havingValue = "true")
    @Import(Dbcp2MeterTask.class)
    static class Dbcp2MeterConfiguration {

        /**
         * The two beans in this nested configuration are mutually exclusive on
         * `package-config.enable`: absent or false gives this aspect, true gives the advisor
         * below, never both.
         */
        @Bean
        @ConditionalOnProperty(prefix = "yvan.meter.package-config", name = "enable", havingValue = "false", matchIfMissing = true)
        public Dbcp2DataSourceAspect dbcp2DataSourceAspect() {
            return new Dbcp2DataSourceAspect();
        }

        @Bean
        @ConditionalOnProperty(prefix = "yvan.meter.package-config", name = "enable", havingValue = "true")
        public AspectJExpressionPointcutAdvisor dbcp2DataSourceAdvisor(ApplicationContext context, MeterConfig meterConfig) {
            // The interceptor gets the context, the configured DBCP2 data source name and the same
            // scan package used by the exception advisor.
            Dbcp2DataSourceInterceptor interceptor = new Dbcp2DataSourceInterceptor(context,
                    meterConfig.getDbcp2Config().getDatasourceName(), meterConfig.getPackageConfig().getAutoScanPackage());
            AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();
            advisor.setExpression(interceptor.getBaseMeterExceptionExecution());
            advisor.setAdvice(interceptor);
            return advisor;
        }
    }

    // Both beans are optional, so null may reach the `MeterUtils` setters. Each value is stored
    // before any non-static bean method here runs.
    public MicrometerAutoConfiguration(@Autowired(required = false) MeterConfig meterConfig, @Value("${spring.profiles.active:}") String activeEnv,
                                       @Autowired(required = false) MeterRegistry meterRegistry){
        // An explicit `env` wins; otherwise it falls back to `spring.profiles.active`, which is an
        // empty string when that property is unset.
        if (meterConfig != null && meterConfig.getEnv() == null){
            meterConfig.setEnv(activeEnv);
        }
        MeterUtils.setMeterConfig(meterConfig);
        MeterUtils.setMeterRegistry(meterRegistry);
        // Called with the same config just stored, including the env fallback applied above.
        MeterUtils.createSampler(meterConfig);
        ManualMeterExceptionUtil.setMeterConfig(meterConfig);
    }

}
