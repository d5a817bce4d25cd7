/*
 * Records a manually raised MeterException as a Micrometer timer sample. Nothing is recorded when
 * the sampler declines or manual metering is disabled. Tags are built as alternating key/value
 * strings: an optional calling-function tag taken from the exception's stack, the manual meter
 * type, the environment, and then the exception's own tags. setMeterConfig must run before record,
 * and any error inside record is logged rather than thrown.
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

public class ManualMeterExceptionUtil {
    private static final Logger log = LoggerFactory.getLogger(ManualMeterExceptionUtil.class);

    /**
     * Shared static config set by setMeterConfig; while it is null, record fails at the enable
     * check and only logs.
     */
    private static MeterConfig meterConfig;

    static void setMeterConfig(MeterConfig meterConfig) {
        ManualMeterExceptionUtil.meterConfig = meterConfig;
    }

    public static void record(MeterException ex) {
        // A cost of zero sends this call down the zeroTimer path.
        record(0L, ex);
    }

    public static void record(long cost, MeterException e) {
        if (!MeterUtils.getSampler().isSampled()) {
            return;
        }

        try {
            if (meterConfig.getManualConfig() != null && !meterConfig.getManualConfig().isEnable()) {
                return;
            }

            List<String> resolverTag = Lists.newLinkedList();

            // 增加算法签名
            if (MeterUtils.getMeterConfig().isWithFunctionIntoTag() && e.getStackTrace().length > e.getStackIndex()) {
                // The length check keeps the index inside the stack; an index of 3 on a 3-frame
                // trace adds no function tag.
                resolverTag.add(MeterUtils.FUN_TAG_NAME);
                StackTraceElement traceElement = e.getStackTrace()[e.getStackIndex()];
                resolverTag.add(String.format("%s.%s", traceElement.getClassName(), traceElement.getMethodName()));
            }

            // 增加metric标示
            resolverTag.add(MeterUtils.METER_TYPE_TAG_NAME);
            resolverTag.add(MeterUtils.METER_TYPE_MANUAL);

            if (meterConfig != null && !StringUtils.isEmpty(meterConfig.getEnv())) {
                resolverTag.add(MeterUtils.ENV_TYPE_TAG_NAME);
                resolverTag.add(meterConfig.getEnv());
            }

            String name = e.getName() + MeterSuffixDefine.Exception;

            String description = e.getDescription() + MeterSuffixDefine.ExceptionDesc;

            if (e.getTags() != null) {
                resolverTag.addAll(Lists.newArrayList(e.getTags()));
            }
            String[] tags = new String[resolverTag.size()];
            Timer timer;
            // Only an exact zero cost uses zeroTimer; any other value, negative included, uses
            // timer, and both record the cost in milliseconds.
            if (0 == cost) {
                timer = MeterUtils.zeroTimer(name, description, resolverTag.toArray(tags));
            } else {
                timer = MeterUtils.timer(name, description, resolverTag.toArray(tags));
            }
            timer.record(cost, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // Failures are swallowed here, so metering problems never reach the caller.
            log.error("health meter inner error with manual", ex);
        }
    }
}
