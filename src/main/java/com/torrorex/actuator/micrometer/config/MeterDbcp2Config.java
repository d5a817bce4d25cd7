/*
 * Holds the dbcp2 monitoring settings: an on switch, a datasource name and a cron string, all off
 * or unset by default.
 */
package com.torrorex.actuator.micrometer.config;

public class MeterDbcp2Config {
    private boolean enable = false;

    private String datasourceName;

    private String cron;

    public MeterDbcp2Config() {

    }

    /**
     * The accessor pair names the property "enabled", not the field name, so the key is
     * yvan.meter.dbcp2-config.enabled.
     */
    public boolean isEnabled() {
        return enable;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public String getCron() {
        return cron;
    }

    public void setEnabled(boolean enable) {
        this.enable = enable;
    }

    public void setDatasourceName(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }
}
