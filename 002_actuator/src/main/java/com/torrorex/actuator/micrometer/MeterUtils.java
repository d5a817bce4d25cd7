/*
 * Holds one process-wide MeterRegistry, MeterConfig and PercentageSampler in static fields, and
 * builds Micrometer gauges, counters, timers and long-task timers against that registry. Every
 * builder passes its tags through getTagsWithExt, which appends the key/value pairs from the
 * configured ext tags. setMeterConfig and setMeterRegistry must run before any meter is built,
 * because tag merging and timer options read meterConfig and registration uses meterRegistry.
 * ifNeedRecordWhenSuccess decides, per call fingerprint, whether a successful call should be
 * recorded, using the configured MeterSuccessWay and checks in RecordKeyThreadHolder.
 */
package com.torrorex.actuator.micrometer;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AtomicDouble;
import com.torrorex.actuator.micrometer.aspect.RecordKeyThreadHolder;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;
import com.torrorex.actuator.micrometer.config.MeterTimerConfigProp;
import com.torrorex.actuator.micrometer.sampler.PercentageSampler;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.lang.Nullable;

import java.util.List;
import java.util.function.ToDoubleFunction;

public class MeterUtils {
    public static final String FUN_TAG_NAME = "fn";
    public static final String METER_TYPE_TAG_NAME = "mt";
    public static final String METER_TYPE_ANNOTATION = "a";
    public static final String METER_TYPE_SCAN_PACKAGE = "s";
    public static final String METER_TYPE_MANUAL = "m";

    public static final String MODULE_TAG_NAME = "mod";
    public static final String LEVEL_TAG_NAME = "lvl";
    public static final String ENV_TYPE_TAG_NAME = "env";

    /**
     * Shared by every caller in the JVM and null until the matching setter or createSampler runs.
     */
    private static MeterRegistry meterRegistry;
    private static MeterConfig meterConfig;
    private static PercentageSampler sampler;

    public static MeterRegistry getMeterRegistry() {
        return meterRegistry;
    }

    public static MeterConfig getMeterConfig() {
        return meterConfig;
    }

    public static PercentageSampler getSampler() {
        return sampler;
    }

    /**
     * A null config gives a sampler with percentage 1.0; otherwise the configured sampler value is
     * used as is.
     */
    public static void createSampler(MeterConfig config) {
        double percentage = 1.0;
        if (config != null) {
            percentage = config.getSampler();
        }
        MeterUtils.sampler = new PercentageSampler(percentage);
    }

    public static void setMeterRegistry(MeterRegistry meterRegistry) {
        MeterUtils.meterRegistry = meterRegistry;
    }

    /**
     * A null argument is replaced by a new MeterConfig with a default MeterTimerConfigProp, so
     * timer() can still read getTimer() afterwards.
     */
    public static void setMeterConfig(MeterConfig meterConfig) {
        if (meterConfig == null) {
            meterConfig = new MeterConfig();
            meterConfig.setTimer(new MeterTimerConfigProp());
        }
        MeterUtils.meterConfig = meterConfig;
    }

    public static <T> void gauge(String meterName, String description, @Nullable T obj, ToDoubleFunction<T> f, String... tags) {
        if (tags == null) {
            tags = new String[0];
        }
        Gauge.builder(meterName, obj, f)
                .tags(getTagsWithExt(tags))
                .description(description)
                .register(meterRegistry);
    }

    /**
     * The same number is returned because a Micrometer gauge holds only a weak reference to its
     * object by default, so the caller must keep a strong reference for the gauge to keep
     * reporting.
     */
    public static <T extends Number> T gauge(String meterName, String description, @Nullable T number, String... tags) {
        Gauge.builder(meterName, number, Number::doubleValue)
                .tags(getTagsWithExt(tags))
                .description(description)
                .register(meterRegistry);
        return number;
    }

    /**
     * Starts at 0 and is returned so the caller can later change the gauge's value with set().
     */
    public static AtomicDouble gauge(String meterName, String description, String... tags) {
        AtomicDouble number = new AtomicDouble(0D);
        Gauge.builder(meterName, number, Number::doubleValue)
                .tags(getTagsWithExt(tags))
                .description(description)
                .register(meterRegistry);
        return number;
    }

    public static Counter counter(String schemeName, String description, String... tags) {
        return Counter.builder(schemeName)
                .tags(getTagsWithExt(tags))
                .description(description)
                .register(meterRegistry);
    }

    /**
     * Percentile histogram and percentile values come from the timer section of meterConfig, so
     * the config must be set before this is called.
     */
    public static Timer timer(String schemeName, String description, String... tags) {
        return Timer.builder(schemeName)
                .tags(getTagsWithExt(tags))
                .description(description)
                .publishPercentileHistogram(meterConfig.getTimer().isPercentileHistogram())
                .publishPercentiles(meterConfig.getTimer().getPercentiles())
                .register(meterRegistry);
    }

    /**
     * Unlike timer(), this ignores the configured timer options: no histogram and no percentiles
     * are published.
     */
    public static Timer zeroTimer(String schemeName, String description, String... tags) {
        return Timer.builder(schemeName)
                .tags(getTagsWithExt(tags))
                .description(description)
                .publishPercentileHistogram(false)
                .register(meterRegistry);
    }

    public static LongTaskTimer longTaskTimer(String schemeName, String description, String... tags) {
        return LongTaskTimer.builder(schemeName)
                .tags(getTagsWithExt(tags))
                .description(description)
                .register(meterRegistry);
    }

    /**
     * Merges the caller's tags with the ext tags from config, for example tags ["a","1"] with ext
     * tags "env,prod" give ["a","1","env","prod"]. The ext tags are split on commas only and are
     * not trimmed.
     */
    private static String[] getTagsWithExt(String... tags) {
        if (tags == null) {
            tags = new String[0];
        }

        List<String> tagList = Lists.newArrayList(tags);
        // Tags are flat key/value pairs, so an odd count cannot be paired and is rejected before
        // anything is registered.
        if (tagList.size() % 2 != 0) {
            throw new IllegalArgumentException("tags " + tagList.toString() + "is not with k/v");
        }

        if (meterConfig.getExtTags() != null) {
            String[] extTags = meterConfig.getExtTags().split(",");
            // The same pairing rule applies to the configured ext tags. An odd count fails every
            // meter registration until the config changes.
            if (extTags.length % 2 != 0) {
                throw new IllegalArgumentException("yvan.meter.ext-tags " + meterConfig.getExtTags() + "is not with k/v");
            }
            tagList.addAll(Lists.newArrayList(extTags));
        }

        String[] tagsResult = new String[tagList.size()];
        return tagList.toArray(tagsResult);
    }

    public static boolean ifNeedRecordWhenSuccess(String fingerprint) {
        // Uses the MeterSuccessWay from the current config.
        return ifNeedRecordWhenSuccess(fingerprint, meterConfig.getMeterSuccessWay());
    }

    public static boolean ifNeedRecordWhenSuccess(String fingerprint, MeterSuccessWay meterSuccessWay) {
        boolean needRecord = false;
        // A null success way makes this switch throw a NullPointerException.
        switch (meterSuccessWay) {
            case All:
                needRecord = true;
                break;
            // Parent records only when RecordKeyThreadHolder.firstFingerprintCheck accepts this
            // fingerprint; LastChild uses lastFingerprintCheck instead.
            case Parent:
                if (RecordKeyThreadHolder.firstFingerprintCheck(fingerprint)) {
                    needRecord = true;
                }
                break;
            case LastChild:
                if (RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
                    needRecord = true;
                }
                break;
            // Any other success way never records.
            default:
                needRecord = false;
                break;
        }
        return needRecord;
    }
}
