/*
 * Times and counts calls to methods that carry the meter annotations, using AspectJ advice. When
 * the annotation is enabled and the sampler accepts the call, the around advice builds a result
 * entity from the start time and the annotation. It adds tags from the annotation's expressions
 * and from the method signature, then opens a thread-local record keyed by the entity's
 * fingerprint. It runs the method and closes the record in finally. The before advice adds one to
 * a counter on each call, with tags resolved from the annotation.
 */
package com.torrorex.actuator.micrometer.aspect.aspectj;

import com.torrorex.actuator.common.SpelUtils;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterCount;
import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.aspect.MeterResultEntity;
import com.torrorex.actuator.micrometer.aspect.MeterResultRecorder;
import com.torrorex.actuator.micrometer.aspect.TagsSpelHandle;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * aop
 */
@Aspect
public class MeterAspect {
    private static final Logger log = LoggerFactory.getLogger(MeterAspect.class);
    /**
     * One expression evaluator is shared by both advice methods to resolve tag expressions.
     */
    private SpelUtils spelUtils = new SpelUtils();

    /**
     * 解析当前的签名，获取其中的 @MeterException 注解，解析上面的属性
     *
     * @param jp ProceedingJoinPoint
     * @param an MeterException
     * @return Object
     * @throws Throwable 异常
     */
    @Around("@annotation(an)")
    public Object aroundWithMeterException(ProceedingJoinPoint jp, MeterException an) throws Throwable {
        // 是否禁用
        if (!an.enable()) {
            return jp.proceed();
        }

        // 采样采不到
        if (!MeterUtils.getSampler().isSampled()) {
            return jp.proceed();
        }

        // 开始时间
        long start = System.currentTimeMillis();
        MeterResultEntity meterResultEntity = new MeterResultEntity(start, an);

        // 注解解析产生标签
        meterResultEntity.annotationTagsHandle(an, spelUtils, jp);
        // 方法定义解析产生标签
        meterResultEntity.functionTagsHandle(jp, an.overwrite(), an.withFunctionIntoTag());

        // 构建上下文，并存储到ThreadLocal中
        MeterResultRecorder.beginRecord(meterResultEntity.getFingerprint());

        // 尝试调用方法
        Object result;
        // Any Throwable, checked or not, is marked as failed and to be recorded, then rethrown
        // unchanged so the caller sees the original exception. endRecord in finally runs on both
        // paths, so the record opened above is always closed.
        try {
            result = jp.proceed();

            // 未发生异常
            meterResultEntity.setException(false);
        } catch (Throwable ex) {
            // 记录异常信息
            meterResultEntity.exceptionHandle(ex);
            meterResultEntity.setException(true);
            // 需要记录异常
            meterResultEntity.setNeedRecordException(true);

            throw ex;
        } finally {
            // 结束并记录指标
            MeterResultRecorder.endRecord(an, meterResultEntity, log, MeterUtils.METER_TYPE_ANNOTATION);
        }

        return result;
    }

    /**
     * 解析当前的签名，获取其中的 @MeterCount 注解，每次调用计数一次
     *
     * @param jp JoinPoint
     * @param an MeterCount
     */
    @Before("@annotation(an)")
    public void beforeWithMeterCount(JoinPoint jp, MeterCount an) {
        // Failures while resolving tags or incrementing the counter are logged and swallowed, so
        // metering errors never stop the annotated method from running.
        try {
            List<String> tagList = TagsSpelHandle.tagsResolver(an.tags(), spelUtils, jp);
            MeterUtils.counter(an.name(), an.description(), 1, tagList.toArray(new String[0]));
        } catch (Exception ex) {
            log.error("health meter inner error with aspect do count", ex);
        }
    }
}
