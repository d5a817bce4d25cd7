/*
 * Carries the state of one metered call from its start to MeterResultRecorder: the start time, a
 * fingerprint, the meter name and description, and a flat tag list of alternating keys and values.
 * A caller creates it when the call begins, adds tags from the annotation (SpEL-resolved), the
 * method signature and any thrown exception, and sets the two exception flags. It then hands the
 * entity to the recorder, which reads these fields and appends its own tags to the same list. Tag
 * helpers log and swallow their own errors, so a bad tag setting drops tags rather than failing
 * the metered call.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.SpelUtils;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.util.StringUtils;

@Slf4j
@Getter
@Setter
public class MeterResultEntity {
    /**
     * Epoch milliseconds; the recorder subtracts it from System.currentTimeMillis(), so it must
     * come from that clock.
     */
    long start;
    /**
     * Compared against the thread-local fingerprints in RecordKeyThreadHolder to decide whether
     * this call is the one that records.
     */
    String fingerprint;
    String name;
    String description;
    /**
     * Flat key/value sequence, so entries must always be added in pairs.
     */
    List<String> tagList;
    /**
     * Selects the exception path in the recorder; needRecordException then both gates that path
     * and picks the exception name suffix.
     */
    boolean isException = false;
    boolean needRecordException = false;
    /**
     * Used only in the recorder's empty-name warning until a functionTagsHandle call replaces it.
     */
    private String fullFunction = "unknown function";

    public MeterResultEntity(long start, String name, String description) {
        this.start = start;
        // A fresh random fingerprint, so this entity matches the thread holder only if it is also
        // passed to beginRecord.
        this.fingerprint = UUID.randomUUID().toString();
        this.name = name;
        this.description = description;
        this.tagList = Lists.newLinkedList();
    }

    public MeterResultEntity(long start, String fingerprint, MeterException annotation) {
        this.start = start;
        // Takes a fingerprint from the caller so it can equal one already registered through
        // beginRecord.
        this.fingerprint = fingerprint;
        this.name = annotation.name();
        this.description = annotation.description();
        this.tagList = Lists.newLinkedList();
    }

    public MeterResultEntity(long start, MeterException annotation) {
        this.start = start;
        this.fingerprint = UUID.randomUUID().toString();
        this.name = annotation.name();
        this.description = annotation.description();
        this.tagList = Lists.newLinkedList();
    }

    /**
     * with annotation handle
     *
     * @param annotation
     */
    public void annotationTagsHandle(MeterException annotation, SpelUtils spelUtils, ProceedingJoinPoint jp) {
        List<String> annotationTagsList;
        try {
            // An odd tag count or a failing SpEL expression throws here, and the catch drops every
            // annotation tag, including the module pair.
            annotationTagsList = TagsSpelHandle.tagsResolver(annotation.tags(), spelUtils, jp);
            // The module pair is added even when module is the default empty string; unlike the
            // Method variant, no level pair is added.
            annotationTagsList.add(MeterUtils.MODULE_TAG_NAME);
            annotationTagsList.add(annotation.module());
        } catch (Exception e) {
            annotationTagsList = Lists.newArrayList();
            log.error("health meter inner error with aspect do tag sepl", e);
        }
        tagList.addAll(annotationTagsList);
    }


    /**
     * with annotation handle
     *
     * @param annotation
     */
    public void annotationTagsHandle(MeterException annotation, SpelUtils spelUtils, Method method, Object[] args, Object self) {
        List<String> annotationTagsList;
        try {
            annotationTagsList = TagsSpelHandle.tagsResolver(annotation.tags(), spelUtils, method, args, self);
            annotationTagsList.add(MeterUtils.MODULE_TAG_NAME);
            annotationTagsList.add(annotation.module());
            annotationTagsList.add(MeterUtils.LEVEL_TAG_NAME);
            // For example, exceptionLevel S4 adds the pair level key, "s4".
            annotationTagsList.add(annotation.exceptionLevel().name().toLowerCase());
        } catch (Exception e) {
            annotationTagsList = Lists.newArrayList();
            log.error("health meter inner error with aspect do tag sepl", e);
        }
        tagList.addAll(annotationTagsList);
    }


    /**
     * function and params handle
     */
    public void functionTagsHandle(ProceedingJoinPoint jp, boolean overwrite, boolean withFunctionIntoTag) {
        // Builds "declaring.Type.method" from the join point signature, e.g. "a.b.Service.pay";
        // overloads produce the same string.
        this.fullFunction = String.format("%s.%s", jp.getSignature().getDeclaringTypeName(), jp.getSignature().getName());
        List<String> functionTags = getFunctionTags(this.fullFunction, overwrite, withFunctionIntoTag);
        tagList.addAll(functionTags);
    }

    /**
     * function and params handle
     */
    public void functionTagsHandle(Method method, boolean overwrite, boolean withFunctionIntoTag) {
        this.fullFunction = String.format("%s.%s", method.getDeclaringClass().getName(), method.getName());
        List<String> functionTags = getFunctionTags(this.fullFunction, overwrite, withFunctionIntoTag);
        tagList.addAll(functionTags);
    }


    /**
     * runtime exception handle
     *
     * @param ex
     */
    public void exceptionHandle(Throwable ex) {
        // Only the library's own runtime MeterException type, not the annotation of the same
        // simple name, can change the name, description or tags; any other Throwable leaves the
        // entity as it is.
        if (ex instanceof com.torrorex.actuator.micrometer.exception.MeterException) {
            com.torrorex.actuator.micrometer.exception.MeterException meterEx =
                    (com.torrorex.actuator.micrometer.exception.MeterException) ex;
            if (meterEx.getName() != null) {
                this.name = meterEx.getName();
            }
            if (meterEx.getDescription() != null) {
                this.description = meterEx.getDescription();
            }
            if (meterEx.getTags() != null) {
                // Exception tags are appended as given, so they must already be key/value pairs.
                tagList.addAll(Arrays.asList(meterEx.getTags()));
            }
            // Unlike the annotation path, the module pair is added only when the module is
            // non-empty.
            if (!StringUtils.isEmpty(meterEx.getModule())) {
                tagList.add(MeterUtils.MODULE_TAG_NAME);
                tagList.add(meterEx.getModule());
            }
        }
    }

    private List<String> getFunctionTags(String fullFunction, boolean overwrite, boolean withFunctionIntoTag) {
        List<String> tagList = Lists.newArrayList();
        try {
            // A missing config throws here, is caught below, and makes the method return an empty
            // list, so no function tag is added.
            boolean isWithFunctionIntoTag = MeterUtils.getMeterConfig().isWithFunctionIntoTag();
            if (overwrite) {
                isWithFunctionIntoTag = withFunctionIntoTag;
            }
            // The function key is always emitted once config loads; the value is the empty string
            // when function tagging is off, e.g. global false and overwrite false gives [fun key,
            // ""].
            tagList.add(MeterUtils.FUN_TAG_NAME);
            if (isWithFunctionIntoTag) {
                tagList.add(fullFunction);
            } else {
                tagList.add("");
            }
        } catch (Exception e) {
            log.error("health meter inner error with aspect do function tag", e);
        }
        return tagList;
    }

}
