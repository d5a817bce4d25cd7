/*
 * Times every method carrying the MeterException annotation and records the elapsed milliseconds
 * as a Micrometer Timer whose name and description come from the annotation and get a success or
 * exception suffix. Tags are resolved from the annotation's SpEL expressions by TagsSpelHandle. If
 * the call throws the exception type of the same simple name, its name, description and tags are
 * used instead. A per-call fingerprint is set in RecordKeyThreadHolder before proceeding and
 * cleared only after a record is written. Whether to record is decided by lastFingerprintCheck on
 * failure and by MeterUtils.ifNeedRecordWhenSuccess on success.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.SpelUtils;
import com.torrorex.actuator.micrometer.MeterSuffixDefine;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterException;

import io.micrometer.core.instrument.Timer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class MeterAspect {

    private static final Logger log = LoggerFactory.getLogger(MeterAspect.class);

    /**
     * One SpelUtils instance serves every advised call and is handed to TagsSpelHandle for tag
     * resolution.
     */
    private SpelUtils spelUtils = new SpelUtils();

    @Around("@annotation(an)")
    public Object aroundWithMeterException(ProceedingJoinPoint jp, MeterException an) throws Throwable {
        long start = System.currentTimeMillis();
        // A random id for this invocation, so the thread holder can tell this call apart from
        // nested advised calls on the same thread.
        String fingerprint = UUID.randomUUID().toString();
        String name = an.name();
        String description = an.description();
        List<String> tagList;
        // A failure while resolving tags must not stop the business call, so it falls back to an
        // empty mutable list that later steps can still add to.
        try {
            tagList = TagsSpelHandle.tagsResolver(an.tags(), spelUtils, jp);
        } catch (Exception ex) {
            tagList = Lists.newArrayList();
            log.error("health meter inner error with aspect do tag sepl", ex);
        }

        boolean isException = false;
        RecordKeyThreadHolder.setFingerprint(fingerprint);
        Object result;
        try {
            result = jp.proceed();
            isException = false;
        } catch (Throwable ex) {
            // The exception type of the same simple name carries its own metric identity, which
            // replaces the annotation's name and description; its tags are appended after the
            // resolved ones.
            if (ex instanceof com.torrorex.actuator.micrometer.exception.MeterException) {
                com.torrorex.actuator.micrometer.exception.MeterException meterEx =
                        (com.torrorex.actuator.micrometer.exception.MeterException) ex;
                name = meterEx.getName();
                description = meterEx.getDescription();
                if (meterEx.getTags() != null) {
                    tagList.addAll(Arrays.asList(meterEx.getTags()));
                }
            }
            isException = true;
            // The original throwable is rethrown unchanged; recording happens in the finally
            // block.
            throw ex;
        } finally {
            // All metric work is wrapped so that an error here is only logged and never replaces
            // the result or the thrown exception.
            try {
                boolean needRecord = false;
                if (isException) {
                    if (RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
                        needRecord = true;
                    }
                } else {
                    needRecord = MeterUtils.ifNeedRecordWhenSuccess(fingerprint);
                }
                if (needRecord) {
                    // Tags are a flat key, value sequence, so the type tag is added as a key
                    // followed by its value.
                    tagList.add(MeterUtils.METER_TYPE_TAG_NAME);
                    tagList.add(MeterUtils.METER_TYPE_ANNOTATION);
                    String[] tags = new String[tagList.size()];
                    tagList.toArray(tags);
                    if (isException) {
                        name = name + MeterSuffixDefine.Exception;
                        description = description + MeterSuffixDefine.ExceptionDesc;
                    } else {
                        name = name + MeterSuffixDefine.SUCCESS;
                        description = description + MeterSuffixDefine.SuccessDesc;
                    }
                    // Because start was taken before tag resolution, the recorded cost also
                    // includes the SpEL evaluation time.
                    long cost = System.currentTimeMillis() - start;
                    Timer timer = MeterUtils.timer(name, description, tags);
                    timer.record(cost, TimeUnit.MILLISECONDS);
                    RecordKeyThreadHolder.clearFingerprint();
                }
            } catch (Exception ex) {
                log.error("health meter inner error with aspect", ex);
            }
        }
        return result;
    }
}
