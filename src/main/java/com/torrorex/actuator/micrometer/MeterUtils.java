/*
 * Provides a static facade over one MeterRegistry that builds gauges, counters, timers and
 * long-task timers from a name, a description and a flat k/v tag array, appending configured
 * ext-tags to each. Every registration stores its Meter.Id in a map keyed by type, name and caller
 * tags. Gauge calls use that map to drop the previous gauge with the same key before
 * re-registering, and remove() uses it to drop any recorded meter. setMeterRegistry,
 * setMeterConfig and createSampler must fill the static fields before use. The class also decides
 * from MeterSuccessWay whether a successful call should be recorded.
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
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.lang.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

/**
 * 度量工具类
 * <p>
 * <p>
 * 本类中的各方法按照指标名称和全部tag创建指标。
 * gauge 方法在已经存在相同名称相同tag的指标时，会先清除原有的指标，再创建新指标。
 * </p>
 */
public class MeterUtils {

    public static final String FUN_TAG_NAME = "fn";

    /**
     * Values of the mt tag mark how a meter was produced; the manual exception path uses m.
     */
    public static final String METER_TYPE_TAG_NAME = "mt";
    public static final String METER_TYPE_ANNOTATION = "a";
    public static final String METER_TYPE_SCAN_PACKAGE = "s";
    public static final String METER_TYPE_MANUAL = "m";


    public static final String MODULE_TAG_NAME = "mod";
    public static final String LEVEL_TAG_NAME = "lvl";
    public static final String ENV_TYPE_TAG_NAME = "env";

    private static MeterRegistry meterRegistry;
    private static MeterConfig meterConfig;
    private static PercentageSampler sampler;
    /**
     * Keys come from getMeterKey, e.g. "TIMER|req|[a, b]", and hold the id of the latest meter
     * registered under them.
     */
    private static ConcurrentHashMap<String, Meter.Id> meterIdMap = new ConcurrentHashMap<>();

    public static MeterRegistry getMeterRegistry() {
        return meterRegistry;
    }

    public static MeterConfig getMeterConfig() {
        return meterConfig;
    }

    public static PercentageSampler getSampler() {
        return sampler;
    }

    public static void createSampler(MeterConfig config) {
        // A null config gives a percentage of 1.0.
        double percentage = 1.0d;
        if (null != config) {
            percentage = config.getSampler();
        }
        sampler = new PercentageSampler(percentage);
    }

    public static void setMeterRegistry(MeterRegistry meterRegistry) {
        MeterUtils.meterRegistry = meterRegistry;
    }

    public static void setMeterConfig(MeterConfig meterConfig) {
        if (null == meterConfig) {
            // A null config is replaced by a default one with a fresh timer section, so timer()
            // always has getTimer() to read.
            meterConfig = new MeterConfig();
            meterConfig.setTimer(new MeterTimerConfigProp());
        }
        MeterUtils.meterConfig = meterConfig;
    }

    /**
     * 仪表
     * <p>
     * Gauge.builder
     *
     * @param meterName   名称
     * @param description 描述
     * @param obj         对象
     * @param f           对象的value的function
     * @param tags        标签
     * @param <T>         监控的类型
     */
    public static <T> void gauge(String meterName, String description, @Nullable T obj, ToDoubleFunction<T> f,
                                 String... tags) {
        // Removing the earlier gauge first matters because the registry returns an existing gauge
        // for an equal id, which would keep reading the old object and function.
        cleanMeterByInfo(Meter.Type.GAUGE, meterName, tags);
        Gauge gauge = Gauge.builder(meterName, obj, f).tags(getTagsWithExt(tags)).description(description)
                .register(meterRegistry);
        recordMeterByMeterName(gauge, Meter.Type.GAUGE, meterName, tags);
    }

    /**
     * 仪表
     * <p>
     * Gauge.builder
     *
     * @param meterName   名称
     * @param description 描述
     * @param number      当前值
     * @param tags        标签 （标签顺序固定）
     * @param <T>         数值类型
     */
    public static <T extends Number> T gauge(String meterName, String description, @Nullable T number, String... tags) {
        cleanMeterByInfo(Meter.Type.GAUGE, meterName, tags);
        Gauge gauge = Gauge.builder(meterName, number, Number::doubleValue).tags(getTagsWithExt(tags))
                .description(description).register(meterRegistry);
        recordMeterByMeterName(gauge, Meter.Type.GAUGE, meterName, tags);
        // The same number is returned so the caller can keep mutating it while the gauge reads
        // doubleValue from it.
        return number;
    }

    /**
     * 仪表，返回初始值为0的数值对象
     * <p>
     * Gauge.builder
     *
     * @param meterName   名称
     * @param description 描述
     * @param tags        标签 （标签顺序固定）
     */
    public static AtomicDouble gauge(String meterName, String description, String... tags) {
        cleanMeterByInfo(Meter.Type.GAUGE, meterName, tags);
        // Starts at 0; the caller sets values later on the returned AtomicDouble.
        AtomicDouble number = new AtomicDouble(0d);
        Gauge gauge = Gauge.builder(meterName, number, Number::doubleValue).tags(getTagsWithExt(tags))
                .description(description).register(meterRegistry);
        recordMeterByMeterName(gauge, Meter.Type.GAUGE, meterName, tags);
        return number;
    }

    /**
     * 计数器
     *
     * @param meterName   指标名称
     * @param description 指标描述
     * @param tags        指标tag k1,v1, k2, v2... tag 顺序固定
     * @return 指标
     */
    public static Counter counter(String meterName, String description, String... tags) {
        // No cleanup here: an equal id returns the already registered counter, so repeated calls
        // add to one count.
        Counter counter = Counter.builder(meterName).tags(getTagsWithExt(tags)).description(description)
                .register(meterRegistry);
        recordMeterByMeterName(counter, Meter.Type.COUNTER, meterName, tags);
        return counter;
    }

    /**
     * 计数器
     *
     * @param meterName   指标名称
     * @param description 指标描述
     * @param tags        指标tag k1,v1, k2, v2...
     * @param amount      增量值 0+
     * @return 计数器
     */
    public static Counter counter(String meterName, String description, double amount, String... tags) {
        Counter counter = counter(meterName, description, tags);
        // Adds amount on every call, so calling twice with 1.0 leaves the shared counter 2.0
        // higher.
        counter.increment(amount);
        return counter;
    }


    /**
     * 计时器
     *
     * @param meterName   指标名称
     * @param description 指标描述
     * @param tags        指标tag k1,v1, k2, v2...
     * @return 计时器
     */
    public static Timer timer(String meterName, String description, String... tags) {
        // Histogram and percentile settings come from the timer config, so setMeterConfig must run
        // first.
        Timer timer = Timer.builder(meterName).tags(getTagsWithExt(tags)).description(description)
                .publishPercentileHistogram(meterConfig.getTimer().isPercentileHistogram())
                .publishPercentiles(meterConfig.getTimer().getPercentiles())
                .register(meterRegistry);
        recordMeterByMeterName(timer, Meter.Type.TIMER, meterName, tags);
        return timer;
    }

    /**
     * 计时器，用于记录0时间的执行数
     *
     * @param meterName   指标名称
     * @param description 指标描述
     * @param tags        指标tag k1,v1, k2, v2...
     * @return 计时器
     */
    public static Timer zeroTimer(String meterName, String description, String... tags) {
        // If timer() already registered an equal id, the registry returns that timer with its
        // original settings.
        Timer timer = Timer.builder(meterName).tags(getTagsWithExt(tags)).description(description)
                .publishPercentileHistogram(false)
                .register(meterRegistry);
        recordMeterByMeterName(timer, Meter.Type.TIMER, meterName, tags);
        return timer;
    }


    /**
     * 运行耗时统计
     *
     * @param meterName   指标名称
     * @param description 指标描述
     * @param tags        指标tag k1,v1, k2, v2...
     * @return 耗时统计
     */
    public static LongTaskTimer longTaskTimer(String meterName, String description, String... tags) {
        LongTaskTimer longTaskTimer = LongTaskTimer.builder(meterName).tags(getTagsWithExt(tags))
                .description(description).register(meterRegistry);
        recordMeterByMeterName(longTaskTimer, Meter.Type.LONG_TASK_TIMER, meterName, tags);
        return longTaskTimer;
    }

    public static void remove(Meter.Type type, String meterName, String... tags) {
        // Only meters registered through this class can be found, and the key uses the caller tags
        // without ext-tags.
        cleanMeterByInfo(type, meterName, tags);
    }

    private static String[] getTagsWithExt(String... tags) {
        if (null == tags) {
            // Null tags are treated as none, leaving only the ext-tags.
            tags = new String[]{};
        }
        List<String> tagList = Lists.newArrayList(tags);
        // An odd count is rejected, e.g. {"a","b","c"} throws before anything is registered.
        if (tagList.size() % 2 != 0) {
            throw new IllegalArgumentException("tags " + tagList.toString() + "is not with k/v");
        }

        if (null != meterConfig.getExtTags()) {
            // Ext-tags are a comma list of pairs, e.g. "app,demo" adds app=demo, while "app" alone
            // throws.
            String[] extTags = meterConfig.getExtTags().split(",");
            if (extTags.length % 2 != 0) {
                throw new IllegalArgumentException(
                        "yvan.meter.ext-tags " + meterConfig.getExtTags() + "is not with k/v");
            }
            tagList.addAll(Lists.newArrayList(extTags));
        }

        String[] tagsResult = new String[tagList.size()];
        return tagList.toArray(tagsResult);
    }


    public static boolean ifNeedRecordWhenSuccess(String fingerprint) {
        // Uses the configured strategy, so setMeterConfig must have run.
        return ifNeedRecordWhenSuccess(fingerprint, meterConfig.getMeterSuccessWay());
    }

    public static boolean ifNeedRecordWhenSuccess(String fingerprint, MeterSuccessWay meterSuccessWay) {
        boolean needRecord = false;
        // All always records; Parent and LastChild defer to RecordKeyThreadHolder's first- and
        // last-fingerprint checks; any other value gives false, and a null strategy throws
        // NullPointerException.
        switch (meterSuccessWay) {
            case All:
                needRecord = true;
                break;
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
            default:
                break;
        }

        return needRecord;

    }

    private static void recordMeterByMeterName(Meter meter, Meter.Type type, String meterName, String... tags) {
        String meterKey = getMeterKey(type, meterName, tags);
        // Overwrites any earlier id under the same key, so only the latest registration can be
        // removed.
        meterIdMap.put(meterKey, meter.getId());
    }

    private static void cleanMeterByInfo(Meter.Type type, String meterName, String... tags) {
        String meterKey = getMeterKey(type, meterName, tags);
        Meter.Id meterId = meterIdMap.get(meterKey);
        // An unknown key does nothing, and the map entry stays after removal.
        if (null != meterId) {
            meterRegistry.remove(meterId);
        }
    }

    private static String getMeterKey(Meter.Type type, String meterName, String... tags) {
        String tagsStr = "";
        // Null and empty tags differ: COUNTER "req" with null gives "COUNTER|req|", while an empty
        // array gives "COUNTER|req|[]".
        if (null != tags) {
            tagsStr = Arrays.toString(tags);
        }
        String meterKey = String.format("%s|%s|%s", type.name(), meterName, tagsStr);
        return meterKey;
    }
}
