/*
 * Reacts to Spring Boot's environment-prepared event to decide whether to start bytecode
 * enhancement for meter annotations. Annotation mode stays on unless its enable property reads
 * false. Only when the aop-way property selects bytecode are the comma-separated include and
 * ignore package lists read and passed to the Agent singleton's install.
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
        // 判断当前环境是否开启了注解模式
        ConfigurableEnvironment environment = event.getEnvironment();
        if (environment == null) {
            return;
        }
        String annotationConfigStr = environment.getProperty("yvan.meter.annotation-config.enable");
        // Only an explicit "false", in any case, turns it off; a missing property leaves
        // annotation mode on.
        if (annotationConfigStr != null && "false".equals(annotationConfigStr.toLowerCase())) {
            return;
        }

        // 检查是否需要使用字节码增强
        String aopWayConfigStr = environment.getProperty("yvan.meter.annotation-config.aop-way");
        // Only the enum text is lowercased, not the property, so "bytecode" can match while
        // "Bytecode" cannot.
        if (AopWay.Bytecode.toString().toLowerCase().equals(aopWayConfigStr)) {
            // 根据配置获取要扫描的包地址
            List<String> packagePrefixList = getPackageListByProp(environment, "yvan.meter.annotation-config.byte-buddy.package-prefix");
            // 根据配置获取要忽略的包地址
            List<String> ignorePackagePrefixList = getPackageListByProp(environment, "yvan.meter.annotation-config.byte-buddy.ignore-package-prefix");
            // 开启探针
            Agent.getInstance().install(packagePrefixList, ignorePackagePrefixList);
        }
    }

    /**
     * Returns an empty list when the property is absent or empty, so install always receives
     * non-null lists.
     */
    private List<String> getPackageListByProp(Environment environment, String propName) {
        String packagePrefixConfigStr = environment.getProperty(propName);
        List<String> packagePrefixList = Lists.newLinkedList();
        if (!StringUtils.isEmpty(packagePrefixConfigStr)) {
            String[] packagePrefixStrArray = packagePrefixConfigStr.split(",");
            for (String packPrefix : packagePrefixStrArray) {
                // Trimming makes "com.a, com.b" yield "com.a" and "com.b".
                String item = packPrefix.trim();
                packagePrefixList.add(item);
            }
        }
        return packagePrefixList;
    }
}
