/*
 * Collects what one metered method call will be recorded as: a start time, a fingerprint, a meter
 * name and description, and a flat tag list in which keys and values alternate, such as "mod" then
 * the module and "fn" then the function. A constructor sets the identity and creates an empty tag
 * list. The tag handlers then append pairs in whatever order they are called, so calling one twice
 * appends its pairs twice. Annotation tags come from SpEL resolution of the annotation's tags and
 * function tags come from the called method. After a failure, exceptionHandle can rename the meter
 * and add tags.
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

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Package: com.torrorex.actuator.micrometer.aspect
 * @Description: <实体>
 */

public class MeterResultEntity {
    private static final Logger log = LoggerFactory.getLogger(MeterResultEntity.class);

    /**
     * Kept exactly as the caller passes it; nothing in this class reads the clock.
     */
    long start;
    /**
     * A random UUID string unless the caller passes one in.
     */
    String fingerprint;
    String name;
    String description;
    List<String> tagList;
    /**
     * Both flags start false and change only through their setters.
     */
    boolean isException = false;
    boolean needRecordException = false;
    /**
     * Placeholder until a functionTagsHandle overload replaces it with "declaringType.method".
     */
    private String fullFunction = "unknown function";

    public MeterResultEntity(long start, String name, String description) {
        this.start = start;
        this.fingerprint = UUID.randomUUID().toString();
        this.name = name;
        this.description = description;
        this.tagList = Lists.newLinkedList();
    }

    /**
     * Takes the fingerprint from the caller instead of generating a fresh UUID as the other
     * constructors do.
     */
    public MeterResultEntity(long start, String fingerprint, MeterException an) {
        this.start = start;
        this.fingerprint = fingerprint;
        this.name = an.name();
        this.description = an.description();
        this.tagList = Lists.newLinkedList();
    }

    public MeterResultEntity(long start, MeterException an) {
        this.start = start;
        this.fingerprint = UUID.randomUUID().toString();
        this.name = an.name();
        this.description = an.description();
        this.tagList = Lists.newLinkedList();
    }

    /**
     * If SpEL resolution or the module pair fails, the whole annotation contribution is dropped,
     * "mod" pair included. The error is only logged, so the metered call is never interrupted.
     */
    public void annotationTagsHandle(MeterException an, SpelUtils spelUtils, ProceedingJoinPoint jp){
        List<String> annotationTagsList;
        try {
            annotationTagsList = TagsSpelHandle.tagsResolver(an.tags(), spelUtils, jp);
            commonAnnotationTagsFill(annotationTagsList, an);
        } catch (Exception ex){
            annotationTagsList = Lists.newArrayList();
            log.error("health meter inner error with aspect do tag sepl", ex);
        }

        this.tagList.addAll(annotationTagsList);
    }

    /**
     * Same as the join-point overload, but resolves SpEL against the reflected method, its
     * arguments and the target object.
     */
    public void annotationTagsHandle(MeterException an, SpelUtils spelUtils, Method method, Object[] args, Object self){
        List<String> annotationTagsList;
        try {
            annotationTagsList = TagsSpelHandle.tagsResolver(an.tags(), spelUtils, method, args, self);
            commonAnnotationTagsFill(annotationTagsList, an);
        } catch (Exception ex){
            annotationTagsList = Lists.newArrayList();
            log.error("health meter inner error with aspect do tag sepl", ex);
        }

        this.tagList.addAll(annotationTagsList);
    }

    public void functionTagsHandle(ProceedingJoinPoint jp, boolean overwrite, boolean withFunctionIntoTag){
        // For example, a method place declared in demo.OrderService gives
        // "demo.OrderService.place".
        fullFunction = String.format("%s.%s", jp.getSignature().getDeclaringTypeName(), jp.getSignature().getName());
        List<String> functionTags = getFunctionTags(fullFunction, overwrite, withFunctionIntoTag);
        this.tagList.addAll(functionTags);
    }

    public void functionTagsHandle(Method method, boolean overwrite, boolean withFunctionIntoTag){
        fullFunction = String.format("%s.%s", method.getDeclaringClass().getName(), method.getName());
        List<String> functionTags = getFunctionTags(fullFunction, overwrite, withFunctionIntoTag);
        this.tagList.addAll(functionTags);
    }

    /**
     * Only the exception package's MeterException changes anything; any other throwable leaves the
     * entity as it was. Non-null name and description replace the annotation's values, and extra
     * tags are appended unchanged. A "mod" pair for the exception's module is then added after
     * them, even when the annotation already added one.
     */
    public void exceptionHandle(Throwable ex){
        if (ex instanceof com.torrorex.actuator.micrometer.exception.MeterException){
            com.torrorex.actuator.micrometer.exception.MeterException meterEx =
                    (com.torrorex.actuator.micrometer.exception.MeterException) ex;
            if (meterEx.getName() != null) {
                this.name = meterEx.getName();
            }

            if (meterEx.getDescription() != null) {
                this.description = meterEx.getDescription();
            }

            if (meterEx.getTags() != null) {
                this.tagList.addAll(Arrays.asList(meterEx.getTags()));
            }

            this.tagList.add("mod");
            this.tagList.add(meterEx.getModule());
        }
    }

    /**
     * The global switch decides unless overwrite is true, in which case the caller's flag wins:
     * global on, overwrite true, withFunctionIntoTag false gives ["fn", ""]. The key is kept and
     * only the value is blanked, so the tag keys are the same either way. If reading the config
     * throws before "fn" is added, an empty list is returned.
     */
    private List<String> getFunctionTags(String fullFunction, boolean overwrite, boolean withFunctionIntoTag){
        List<String> tagList = Lists.newArrayList();
        try {
            // 全局开关
            boolean isWithFunctionIntoTag = MeterUtils.getMeterConfig().isWithFunctionIntoTag();
            if (overwrite) {
                isWithFunctionIntoTag = withFunctionIntoTag;
            }

            tagList.add("fn");
            if (isWithFunctionIntoTag){
                tagList.add(fullFunction);
            } else {
                tagList.add("");
            }
        } catch (Exception  ex){
            log.error("health meter inner error with aspect do function tag", ex);
        }

        return tagList;
    }

    /**
     * Appends to the resolver's list in place, so the module pair lands after the SpEL tags.
     */
    private void commonAnnotationTagsFill(List<String> annotationTagsList, MeterException an){
        annotationTagsList.add("mod");
        annotationTagsList.add(an.module());
    }

    public long getStart() {
        return start;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the live list, so changes made by the caller alter this entity's tags.
     */
    public List<String> getTagList() {
        return tagList;
    }

    public boolean isException() {
        return isException;
    }

    public boolean isNeedRecordException() {
        return needRecordException;
    }

    public String getFullFunction() {
        return fullFunction;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }

    public void setException(boolean isException) {
        this.isException = isException;
    }

    public void setNeedRecordException(boolean needRecordException) {
        this.needRecordException = needRecordException;
    }

    public void setFullFunction(String fullFunction) {
        this.fullFunction = fullFunction;
    }
}
