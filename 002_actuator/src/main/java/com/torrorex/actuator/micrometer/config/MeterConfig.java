/*
 * Holds the settings that Spring Boot binds from properties under the yvan.meter prefix: tagging,
 * success counting, timer, environment, extra tags, sampling rate, and package, annotation and
 * manual sub-configs. Spring creates the object, fills it through the setters, and other code
 * reads it through the getters.
 */
package com.torrorex.actuator.micrometer.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * 指标采集配置
 *
 */
@ConfigurationProperties(prefix = "yvan.meter")
public class MeterConfig {

    /**
     * 是否带入父级函数
     */
    private boolean withFunctionIntoTag = true;

    /**
     * 定义成功的计算方式
     */
    private MeterSuccessWay meterSuccessWay = MeterSuccessWay.None;

    /**
     * 监控配置
     */
    @NestedConfigurationProperty
    private MeterTimerConfigProp timer = new MeterTimerConfigProp();

    /**
     * 环境配置
     */
    private String env;

    /**
     * 额外扩展的标签
     * <p>
     * 例如 cluster=west,region=aws-ap-
     */
    private String extTags;


    /**
     * 监控采样率
     */
    private double sampler = 1.0d;

    /**
     * 自动配置
     */
    @NestedConfigurationProperty
    private MeterPackageConfig packageConfig = new MeterPackageConfig();

    /**
     * 注解使用配置
     */
    @NestedConfigurationProperty
    private MeterAnnotationConfig annotationConfig = new MeterAnnotationConfig();


    /**
     * 手动配置
     */
    @NestedConfigurationProperty
    private MeterManualConfig manualConfig;


    /**
     * Defaults to true when the property is absent.
     */
    public boolean isWithFunctionIntoTag() {
        return withFunctionIntoTag;
    }

    /**
     * Defaults to MeterSuccessWay.None when not configured.
     */
    public MeterSuccessWay getMeterSuccessWay() {
        return meterSuccessWay;
    }

    /**
     * Starts as a new instance, so it is non-null unless a setter replaces it with null.
     */
    public MeterTimerConfigProp getTimer() {
        return timer;
    }

    /**
     * Null when no env property is set.
     */
    public String getEnv() {
        return env;
    }

    /**
     * Returned as the raw text, for example "cluster=west,region=x", and null when unset; nothing
     * here splits it into pairs.
     */
    public String getExtTags() {
        return extTags;
    }

    /**
     * Defaults to 1.0 when not configured.
     */
    public double getSampler() {
        return sampler;
    }

    public MeterPackageConfig getPackageConfig() {
        return packageConfig;
    }

    public MeterAnnotationConfig getAnnotationConfig() {
        return annotationConfig;
    }

    /**
     * Unlike the other nested configs this starts null, so callers get null unless a manual
     * section is configured.
     */
    public MeterManualConfig getManualConfig() {
        return manualConfig;
    }

    public void setWithFunctionIntoTag(boolean withFunctionIntoTag) {
        this.withFunctionIntoTag = withFunctionIntoTag;
    }

    public void setMeterSuccessWay(MeterSuccessWay meterSuccessWay) {
        this.meterSuccessWay = meterSuccessWay;
    }

    public void setTimer(MeterTimerConfigProp timer) {
        this.timer = timer;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setExtTags(String extTags) {
        this.extTags = extTags;
    }

    /**
     * Stored as given, with no range check in this class.
     */
    public void setSampler(double sampler) {
        this.sampler = sampler;
    }

    public void setPackageConfig(MeterPackageConfig packageConfig) {
        this.packageConfig = packageConfig;
    }

    public void setAnnotationConfig(MeterAnnotationConfig annotationConfig) {
        this.annotationConfig = annotationConfig;
    }

    public void setManualConfig(MeterManualConfig manualConfig) {
        this.manualConfig = manualConfig;
    }
}
