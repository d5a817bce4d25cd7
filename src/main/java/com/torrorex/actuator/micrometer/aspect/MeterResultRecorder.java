/*
 * Records a Micrometer timer for a metered call in two steps. beginRecord registers the call's
 * fingerprint in RecordKeyThreadHolder before the call runs, and endRecord, after it returns or
 * throws, decides whether this entity should record. A thrown call records only if the entity asks
 * for it and its fingerprint is the last one registered on the thread. With nested metered calls
 * that throw, only the innermost records, because recording clears both fingerprints and the outer
 * calls then see none. A successful call delegates the decision to MeterUtils with the global or
 * overriding success way. Every failure inside recording is logged and swallowed.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.torrorex.actuator.micrometer.MeterSuffixDefine;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class MeterResultRecorder {

    /**
     * step.1 pls invoke this method at invoke[process/join after/before]
     *
     * @param fingerprint
     */
    public static void beginRecord(String fingerprint) {
        // The first fingerprint stored on a thread stays as "first" until cleared; each later call
        // replaces only "last".
        RecordKeyThreadHolder.setFingerprint(fingerprint);
    }

    /**
     * step.2 pls invoke this method at invoke[returning/throwing]
     *
     * @param annotation
     * @param entity
     */
    public static void endRecord(MeterException annotation, MeterResultEntity entity, Logger log, String meterType) {
        // The annotation decides whether its own success way replaces the global one.
        record(annotation.overwrite(), annotation.meterSuccessWay(), entity, log, meterType);
    }

    /**
     * step.2 pls invoke this method at invoke[returning/throwing]
     *
     * @param entity
     */
    public static void endRecord(MeterResultEntity entity, Logger log, String meterType) {
        // overwrite is false, so the null success way is never read and the global config always
        // applies.
        record(false, null, entity, log, meterType);
    }


    /**
     * do result record
     *
     * @param overwrite
     * @param functionMeterSuccessWay
     * @param entity
     * @param log
     * @param meterType
     */
    private static void record(boolean overwrite, MeterSuccessWay functionMeterSuccessWay, MeterResultEntity entity, Logger log, String meterType) {
        try {
            long start = entity.getStart();
            boolean isException = entity.isException();
            boolean isNeedRecordException = entity.isNeedRecordException();
            String fingerprint = entity.getFingerprint();
            List<String> tagList = entity.getTagList();
            String name = entity.getName();
            String description = entity.getDescription();

            // Returns before any timer or clearing, so the thread's fingerprints stay set.
            if (StringUtils.isEmpty(name)) {
                log.warn("meter name can not be empty on function [{}]", entity.getFullFunction());
                return;
            }

            boolean needRecord = false;
            if (isException) {
                // Without a prior beginRecord with this fingerprint, lastFingerprintCheck returns
                // false and nothing is recorded.
                if (isNeedRecordException && RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
                    needRecord = true;
                }
            } else {
                // Global config is read first and, on the success path, a missing config throws
                // into the outer catch.
                MeterSuccessWay meterSuccessWay = MeterUtils.getMeterConfig().getMeterSuccessWay();
                if (overwrite) {
                    meterSuccessWay = functionMeterSuccessWay;
                }
                //in success way
                needRecord = MeterUtils.ifNeedRecordWhenSuccess(fingerprint, meterSuccessWay);
            }
            if (needRecord) {
                // Appended directly to the entity's own list, after the annotation, function and
                // exception tags.
                tagList.add(MeterUtils.METER_TYPE_TAG_NAME);
                tagList.add(meterType);
                // The env pair is added only when config exists and its env is non-empty.
                if (MeterUtils.getMeterConfig() != null && !StringUtils.isEmpty(MeterUtils.getMeterConfig().getEnv())) {
                    tagList.add(MeterUtils.ENV_TYPE_TAG_NAME);
                    tagList.add(MeterUtils.getMeterConfig().getEnv());
                }
                // Micrometer takes tags as a String array of alternating keys and values.
                String[] tags = new String[tagList.size()];
                tagList.toArray(tags);
                // The suffix follows needRecordException, not isException, so a success-path
                // record with that flag set still gets the exception name and description.
                if (isNeedRecordException) {
                    name = name + MeterSuffixDefine.Exception;
                    description = description + MeterSuffixDefine.ExceptionDesc;
                } else {
                    name = name + MeterSuffixDefine.SUCCESS;
                    description = description + MeterSuffixDefine.SuccessDesc;
                }
                // Elapsed wall-clock time, e.g. start 1000 and now 1250 records 250 ms.
                long cost = System.currentTimeMillis() - start;
                Timer timer = MeterUtils.timer(name, description, tags);
                timer.record(cost, TimeUnit.MILLISECONDS);
                // Reached only after a record, which resets both thread-locals so the next call on
                // the thread becomes "first" again.
                RecordKeyThreadHolder.clearFingerprint();
            }
        } catch (Exception e) {
            log.error("health meter recorder inner error with aspect", e);
        }
    }


}
