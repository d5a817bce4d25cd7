/*
 * Holds the settings bound from properties under yvan.meter. These cover whether the fn tag
 * carries the full function name, how successful calls are treated, timer, environment and
 * extra-tag settings, and a sampling ratio, plus nested package, annotation, manual and dbcp2
 * sections. Most fields have defaults, so the settings work with no properties set. manualConfig
 * and dbcp2Config have no default and stay null unless their properties are present.
 */
package com.torrorex.actuator.micrometer.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Spring's relaxed binding maps camelCase fields to kebab-case keys, so dbcp2Config maps to
 * yvan.meter.dbcp2-config. These are the same keys AppEnvListener reads before this bean is bound.
 */
@ConfigurationProperties(prefix = "yvan.meter")
public class MeterConfig {
	// function信息是否全量展示在tag标签中
	private boolean withFunctionIntoTag = true;
	// 成功示例的处理方式
	private MeterSuccessWay meterSuccessWay = MeterSuccessWay.None;
	// timer配置
	@NestedConfigurationProperty
	private MeterTimerConfigProp timer = new MeterTimerConfigProp();
	// 项目环境
	private String env;
	// 扩展的tags
	private String extTags;
	/*采样比例0.0-1.0，包含*/
	private double sampler = 1.0;
	// 必要的包配置
	@NestedConfigurationProperty
	private MeterPackageConfig packageConfig = new MeterPackageConfig();
	// 注解配置
	@NestedConfigurationProperty
	private MeterAnnotationConfig annotationConfig = new MeterAnnotationConfig();
	// 手动定义的配置
	@NestedConfigurationProperty
	private MeterManualConfig manualConfig;
	// dbcp2连接配置
	@NestedConfigurationProperty
	private MeterDbcp2Config dbcp2Config;

	/**
	 * Defaults to true, so the fn tag carries the full function name unless this is turned off.
	 */
	public boolean isWithFunctionIntoTag() {
		return withFunctionIntoTag;
	}

	public MeterSuccessWay getMeterSuccessWay() {
		return meterSuccessWay;
	}

	public MeterTimerConfigProp getTimer() {
		return timer;
	}

	public String getEnv() {
		return env;
	}

	public String getExtTags() {
		return extTags;
	}

	/**
	 * Defaults to 1.0; the setter does not check the range.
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
	 * May return null, unlike the package and annotation sections, which start with default
	 * objects.
	 */
	public MeterManualConfig getManualConfig() {
		return manualConfig;
	}

	public MeterDbcp2Config getDbcp2Config() {
		return dbcp2Config;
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

	public void setDbcp2Config(MeterDbcp2Config dbcp2Config) {
		this.dbcp2Config = dbcp2Config;
	}
}
