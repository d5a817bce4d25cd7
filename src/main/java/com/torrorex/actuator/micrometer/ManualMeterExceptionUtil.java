/*
 * Records a failure as one sample on a Micrometer timer. The method first checks the sampler and
 * the manual-config switch, then builds a flat key/value tag list: an optional fn frame, mt=m, an
 * optional env, mod and then the caller's own tags. It suffixes the name and description and picks
 * a histogram-free timer when cost is 0. Before recording can succeed, the static config here and
 * the MeterUtils registry, config and sampler must already be set. Exceptions inside the try are
 * logged, not rethrown.
 */
package com.torrorex.actuator.micrometer;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.exception.MeterException;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 本类提供手动记录异常指标的公共方法。
 * manual-config 的 enable 为 false 时，不做记录。
 *
 */
public class ManualMeterExceptionUtil {

    private static final Logger log = LoggerFactory.getLogger(ManualMeterExceptionUtil.class);

    /**
     * Read for the manual-config switch and the env tag, while the fn-tag decision reads the
     * MeterUtils config instead.
     */
    private static MeterConfig meterConfig;

    static void setMeterConfig(MeterConfig meterConfig) {
        ManualMeterExceptionUtil.meterConfig = meterConfig;
    }

    public static void record(MeterException ex) {
        // A cost of 0 sends the sample through zeroTimer.
        record(0, ex);
    }

    /**
     * 记录手动异常指标。
     * <p>
     * 参数中，MeterException中的
     * stackIndex：用于取调用位置的堆栈下标；开启函数tag且堆栈深度足够时，以该位置的类名.方法名作为fn标签，否则不加fn标签。
     * name：指标名称，记录时追加 ".ept" 后缀。
     * description：指标描述，记录时追加 "[e-desc]" 后缀。
     * tags：自定义tag，需要成对 key,value。
     *
     * @param cost 耗时（毫秒），为0时使用不带直方图的计时器
     * @param ex   异常记录
     */
    public static void record(long cost, MeterException ex) {
        // Sits outside the try, so an unsampled call skips all tag building and registry work.
        if (!MeterUtils.getSampler().isSampled()) {
            return;
        }
        try {

            // A missing manual config counts as enabled; only an explicit enable=false skips
            // recording.
            if (null != meterConfig.getManualConfig() && !meterConfig.getManualConfig().isEnable()) {
                return;
            }

            // Every add below comes as a key followed by its value, so the list stays an even k/v
            // sequence that MeterUtils accepts.
            List<String> resolverTag = Lists.newLinkedList();
            if (MeterUtils.getMeterConfig().isWithFunctionIntoTag()) {
                // Trace length must exceed the index, e.g. a 3-frame trace with stackIndex 3 adds
                // no fn pair at all.
                if (ex.getStackTrace().length > ex.getStackIndex()) {
                    resolverTag.add(MeterUtils.FUN_TAG_NAME);
                    StackTraceElement st = ex.getStackTrace()[ex.getStackIndex()];
                    resolverTag.add(String.format("%s.%s", st.getClassName(), st.getMethodName()));
                }
            }

            resolverTag.add(MeterUtils.METER_TYPE_TAG_NAME);
            resolverTag.add(MeterUtils.METER_TYPE_MANUAL);

            if (meterConfig != null && !StringUtils.isEmpty(meterConfig.getEnv())) {
                resolverTag.add(MeterUtils.ENV_TYPE_TAG_NAME);
                resolverTag.add(meterConfig.getEnv());
            }

            resolverTag.add(MeterUtils.MODULE_TAG_NAME);
            // A null module becomes the literal string "null" so the mod pair is never left
            // without a value.
            resolverTag.add(ex.getModule() == null ? "null" : ex.getModule());

            String name = ex.getName() + MeterSuffixDefine.Exception;
            String description = ex.getDescription() + MeterSuffixDefine.ExceptionDesc;

            if (null != ex.getTags()) {
                resolverTag.addAll(Lists.newArrayList(ex.getTags()));
            }

            String[] tags = new String[resolverTag.size()];

            Timer timer;
            if (0 == cost) {
                timer = MeterUtils.zeroTimer(name, description, resolverTag.toArray(tags));
            } else {
                timer = MeterUtils.timer(name, description, resolverTag.toArray(tags));
            }

            // With cost 0 the timer still counts one event at zero duration.
            timer.record(cost, TimeUnit.MILLISECONDS);
        } catch (Exception ex2) {
            log.error("health meter inner error with manual", ex2);
        }
    }

}
