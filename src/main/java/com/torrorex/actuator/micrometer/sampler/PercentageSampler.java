/*
 * Decides on each call whether to sample, accepting roughly the given fraction of calls. It uses a
 * fixed-seed Random, so the sequence of decisions repeats from run to run.
 */
package com.torrorex.actuator.micrometer.sampler;

import java.util.Random;

/**
 * 百分比采样
 *
 */
public class PercentageSampler {

    /**
     * 采样随机种子
     */
    private Random random;

    /**
     * 百分比
     */
    private double percentage;


    /**
     * 默认采样
     */
    private boolean allSampled = false;

    public PercentageSampler(double percentage) {
        random = new Random(100);
        this.percentage = percentage * 100;
        if (percentage == 1) {
            allSampled = true;
        }
    }

    /**
     * 是否采样
     */
    public boolean isSampled() {
        if (allSampled) {
            return true;
        }
        // The fraction is scaled to 0..100 and compared with a draw of 0..99, so 0.25 accepts
        // draws 0..24. An exact 1 skips the draw.
        if (random.nextInt(100) >= this.percentage) {
            return false;
        }
        return true;
    }

}
