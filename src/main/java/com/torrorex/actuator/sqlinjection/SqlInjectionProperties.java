/*
 * Binds the SQL injection filter settings under yvan.sql-injection. The filter is off unless
 * enabled is set, and order is an Integer so that an unset order stays null.
 */
package com.torrorex.actuator.sqlinjection;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * sql注入防护配置
 */
@ConfigurationProperties(prefix = "yvan.sql-injection")
public class SqlInjectionProperties {
    // 是否开启
    private boolean enabled = false;
    // 检查的url，逗号分隔，未配置时检查全部
    private String sqlFilterUrl;
    // filter顺序
    private Integer order;
    // 不检查的路径白名单，逗号分隔
    private String allowedPaths;

    public boolean isEnabled() {
        return enabled;
    }

    public String getSqlFilterUrl() {
        return sqlFilterUrl;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * Returned as raw comma-separated text and not split here.
     */
    public String getAllowedPaths() {
        return allowedPaths;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSqlFilterUrl(String sqlFilterUrl) {
        this.sqlFilterUrl = sqlFilterUrl;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setAllowedPaths(String allowedPaths) {
        this.allowedPaths = allowedPaths;
    }
}
