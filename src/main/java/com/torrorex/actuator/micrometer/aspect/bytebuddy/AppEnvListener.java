/*
 * Runs once Spring Boot has prepared the environment, before the application context and any bound
 * configuration beans exist, so it reads the meter properties straight from the Environment. When
 * the AOP way is the bytecode mode and annotations are not turned off, it installs the annotation
 * bytecode agent with its package filters. Separately, it installs the dbcp2 connection agent when
 * that is enabled.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.config.AopWay;

import java.util.List;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public class AppEnvListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {
    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        ConfigurableEnvironment environment = event.getEnvironment();
        if (environment == null) {
            return;
        }

        String annotationConfigStr = environment.getProperty("yvan.meter.annotation-config.enable");
        // 明确关闭了注解配置时不安装注解代理，dbcp2监控另行判断
        boolean annotationDisabled = annotationConfigStr != null && "false".equals(annotationConfigStr.toLowerCase());

        String aopWayConfigStr = environment.getProperty("yvan.meter.annotation-config.aop-way");

        // The disable check ignores case, but the aop-way value must be written in lower case,
        // because only the enum name is lowercased before the comparison. A missing value never
        // matches.
        if (!annotationDisabled && AopWay.Bytecode.toString().toLowerCase().equals(aopWayConfigStr)) {
            List<String> packagePrefixList = this.getPackageListByProp(environment, "yvan.meter.annotation-config.byte-buddy.package-prefix");
            List<String> ignorePackagePrefixList = this.getPackageListByProp(environment, "yvan.meter.annotation-config.byte-buddy.ignore-package-prefix");

            Agent.getInstance().install(packagePrefixList, ignorePackagePrefixList);
        }

        // Exact match: only the lower-case string "true" enables the dbcp2 agent.
        String enabled = environment.getProperty("yvan.meter.dbcp2-config.enabled");
        if ("true".equals(enabled)) {
            Dbcp2ConnectionAgent.getInstance().install();
        }
    }

    /**
     * Splits a comma-separated property and trims each part, so "a.b, c.d" gives ["a.b", "c.d"]. A
     * missing or empty value gives an empty list. Trailing empty parts are dropped by split, but
     * an inner empty part, as in "a,,b", stays as "".
     */
    private List<String> getPackageListByProp(Environment environment, String propName) {
        String packagePrefixConfigStr = environment.getProperty(propName);
        List<String> packagePrefixList =  Lists.newLinkedList();

        if (!StringUtils.isEmpty(packagePrefixConfigStr)) {
            String[] packagePrefixStrArray = packagePrefixConfigStr.split(",");

            for (String packPrefix : packagePrefixStrArray) {
                String item = packPrefix.trim();
                packagePrefixList.add(item);
            }
        }
        return packagePrefixList;
    }
}
