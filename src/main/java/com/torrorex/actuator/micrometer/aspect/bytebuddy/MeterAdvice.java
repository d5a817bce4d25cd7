/*
 * Enter and exit advice that the agent inlines into annotated methods. When the sampler accepts
 * the call, enter opens a thread-local record under a fresh fingerprint and returns its EnterVo.
 * Exit takes that value and rebuilds a result entity from the method's annotation, arguments and
 * receiver. It marks any thrown exception, then closes the record.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import com.torrorex.actuator.common.SpelUtils;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.aspect.MeterResultEntity;
import com.torrorex.actuator.micrometer.aspect.MeterResultRecorder;

import java.lang.reflect.Method;

import net.bytebuddy.asm.Advice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在方法进入和出去的时候记录
 */
public class MeterAdvice {
    public static SpelUtils spelUtils = new SpelUtils();
    public static Logger logger = LoggerFactory.getLogger(LoggingUtils.class);

    @Advice.OnMethodEnter
    static EnterVo enter() {
        // 采样采不到，不构建上下文
        if (!MeterUtils.getSampler().isSampled()) {
            // A null return tells exit to skip all work, so unsampled calls leave no record open.
            return null;
        }
        EnterVo enterVo = new EnterVo();
        // 构建上下文，并存储到ThreadLocal中
        MeterResultRecorder.beginRecord(enterVo.getFingerprint());
        return enterVo;
    }

    /**
     * Exit runs on a normal return and also when an Exception is thrown; on a normal return t is
     * null.
     */
    @Advice.OnMethodExit(onThrowable = Exception.class)
    static void exit(
            @Advice.Enter EnterVo enterVo,
            @Advice.AllArguments Object[] args,
            @Advice.This Object self,
            @Advice.Origin Method method,
            @Advice.Thrown Throwable t) {

        if (enterVo == null) {
            return;
        }

        logger.debug("[MeterAdvice Time][{}.{}()]: {} ms", method.getDeclaringClass(), method.getName(), (System.currentTimeMillis() - enterVo.getStart()));

        MeterException an = method.getAnnotation(MeterException.class);
        // Reusing the start time and fingerprint from enter ties this entity to the record that
        // enter opened.
        MeterResultEntity meterResultEntity = new MeterResultEntity(enterVo.getStart(), enterVo.getFingerprint(), an);

        // 注解解析产生标签
        meterResultEntity.annotationTagsHandle(an, spelUtils, method, args, self);
        // 方法定义解析产生标签
        meterResultEntity.functionTagsHandle(method, an.overwrite(), an.withFunctionIntoTag());

        // 处理非业务异常情况
        if (t != null) {
            // 异常
            meterResultEntity.setException(true);
            // 需要记录
            meterResultEntity.setNeedRecordException(true);
            // 处理异常情况
            meterResultEntity.exceptionHandle(t);
        }

        // 结束并记录指标
        MeterResultRecorder.endRecord(an, meterResultEntity, logger, MeterUtils.METER_TYPE_ANNOTATION);
    }
}
