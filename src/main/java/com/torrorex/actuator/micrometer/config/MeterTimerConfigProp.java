/*
 * Carries timer settings: a histogram flag, off by default, and a comma-separated percentile
 * string that is parsed into a fresh double array on each read.
 */
package com.torrorex.actuator.micrometer.config;

import org.springframework.util.StringUtils;

public class MeterTimerConfigProp {
    private boolean percentileHistogram = false;
    private String percentiles = "0.99,0.95,0.75,0.50";

    /**
     * 分位值构造
     */
    public double[] getPercentiles() {
        // A null or empty string yields null rather than an empty array, so callers must handle
        // null.
        if (StringUtils.isEmpty(this.percentiles)) {
            return null;
        }
        String[] percentilesStrList = this.percentiles.trim().split(",");
        double[] result = new double[percentilesStrList.length];
        for (int i = 0; i < percentilesStrList.length; i++) {
            // The default string yields {0.99, 0.95, 0.75, 0.50}. A non-numeric piece, or an empty
            // one from ",,", throws NumberFormatException.
            result[i] = Double.valueOf(percentilesStrList[i]);
        }
        return result;
    }

    public boolean isPercentileHistogram() {
        return this.percentileHistogram;
    }

    public void setPercentileHistogram(boolean percentileHistogram) {
        this.percentileHistogram = percentileHistogram;
    }

    public void setPercentiles(String percentiles) {
        this.percentiles = percentiles;
    }
}
