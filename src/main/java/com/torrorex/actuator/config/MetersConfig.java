/*
 * Holds three switches, bound from properties under the yvan-health prefix, that turn off
 * thread-pool, data-source and Redis meters. Each defaults to false, so all three meter groups
 * stay on unless configured otherwise. Equality, hashing and the text form are all built from the
 * three flags.
 */
package com.torrorex.actuator.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "yvan-health")
public class MetersConfig {


    private boolean disableThreadPoolMeters = false;
    private boolean disableDataSourceMeters = false;
    private boolean disableRedisMeters = false;



    public boolean isDisableThreadPoolMeters() {
        return this.disableThreadPoolMeters;
    }

    public boolean isDisableDataSourceMeters() {
        return this.disableDataSourceMeters;
    }

    public boolean isDisableRedisMeters() {
        return this.disableRedisMeters;
    }

    public void setDisableThreadPoolMeters(boolean disableThreadPoolMeters) {
        this.disableThreadPoolMeters = disableThreadPoolMeters;
    }

    public void setDisableDataSourceMeters(boolean disableDataSourceMeters) {
        this.disableDataSourceMeters = disableDataSourceMeters;
    }

    public void setDisableRedisMeters(boolean disableRedisMeters) {
        this.disableRedisMeters = disableRedisMeters;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MetersConfig)) return false;
        final MetersConfig other = (MetersConfig) o;
        // Asking the other side through canEqual keeps equals symmetric when a subclass narrows
        // what it accepts.
        if (!other.canEqual(this)) return false;
        if (this.isDisableThreadPoolMeters() != other.isDisableThreadPoolMeters()) return false;
        if (this.isDisableDataSourceMeters() != other.isDisableDataSourceMeters()) return false;
        if (this.isDisableRedisMeters() != other.isDisableRedisMeters()) return false;
        return true;
    }

    /**
     * A subclass can override this to refuse equality with plain MetersConfig instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MetersConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // A true flag adds 79 and a false one 97; with all three false the result is
        // ((1*59+97)*59+97)*59+97 = 548856.
        result = result * PRIME + (this.isDisableThreadPoolMeters() ? 79 : 97);
        result = result * PRIME + (this.isDisableDataSourceMeters() ? 79 : 97);
        result = result * PRIME + (this.isDisableRedisMeters() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        return "MetersConfig(disableThreadPoolMeters=" + this.isDisableThreadPoolMeters() + ", disableDataSourceMeters=" + this.isDisableDataSourceMeters() + ", disableRedisMeters=" + this.isDisableRedisMeters() + ")";
    }
}
