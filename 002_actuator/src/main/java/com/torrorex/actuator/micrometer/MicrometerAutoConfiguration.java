package com.torrorex.actuator.micrometer;

import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;
import com.torrorex.actuator.micrometer.aspect.aspectj.MeterAspect;
import com.torrorex.actuator.micrometer.aspect.spring.MeterExceptionAdvice;
import com.torrorex.actuator.micrometer.config.MeterConfig;

import io.micrometer.core.instrument.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * 初始化Micrometer相关Bean信息
 * </p>
 *
 **/
@Configuration
@AutoConfigureAfter(ConsulDiscoveryAutoConfiguration.class)
@EnableConfigurationProperties({MeterConfig.class})
public class MicrometerAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MicrometerAutoConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    public Clock micrometerClock() {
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
        return new MeterAspect();
    }

    @Bean
    @ConditionalOnProperty(prefix = "yvan.meter.package-config",name = "enable",havingValue = "true",matchIfMissing = false)
    public AspectJExpressionPointcutAdvisor configurableMeterExceptionAdvice(){
        String base = MeterUtils.getMeterConfig().getPackageConfig().getAutoScanPackage();
        MeterExceptionAdvice meterExceptionAdvice = new MeterExceptionAdvice(base);
        AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();
        advisor.setExpression(meterExceptionAdvice.getBaseMeterExceptionExecution());
        advisor.setAdvice(meterExceptionAdvice);
        return advisor;
    }

    public MicrometerAutoConfiguration(@Autowired(required = false) MeterConfig meterConfig, @Value("${spring.profiles.active:}") String activeEnv){
        if (meterConfig != null && meterConfig.getEnv() == null){
            meterConfig.setEnv(activeEnv);
        }
        MeterUtils.setMeterConfig(meterConfig);
        MeterUtils.createSampler(meterConfig);
        ManualMeterExceptionUtil.setMeterConfig(meterConfig);
    }

}
