/*
 * Method interceptor that measures each call it wraps, for methods found by package scanning
 * rather than by annotation. It builds a result entity named after the declaring class, with the
 * generic method signature as its description, and adds tags from the method signature. It opens a
 * thread-local record and closes it in finally under the package-scan meter type. The constructor
 * also turns a comma-separated package list into an AspectJ pointcut expression, returned by
 * getBaseMeterExceptionExecution.
 */
package com.torrorex.actuator.micrometer.aspect.spring;

import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.aspect.MeterResultEntity;
import com.torrorex.actuator.micrometer.aspect.MeterResultRecorder;
import com.torrorex.actuator.micrometer.exception.MeterException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * METER advice
 */
public class MeterExceptionAdvice implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(MeterExceptionAdvice.class);
    private final String baseMeterExceptionExecution;

    public MeterExceptionAdvice(String baseMeterExceptionPackage) {
        this.baseMeterExceptionExecution = baseMeterExceptionExecutionInit(baseMeterExceptionPackage);
    }

    private String baseMeterExceptionExecutionInit(String baseMeterExceptionExecution) {
        // Each package becomes an execution expression covering its subpackages, and the
        // expressions are joined with or. For example, "a.b,c.d" gives "execution(* a.b..*.*(..))
        // || execution(* c.d..*.*(..))". Entries are not trimmed, and the final separator is cut
        // off before returning.
        String baseFormat = "execution(* %s..*.*(..))";
        String orSpec = " || ";
        StringBuilder result = new StringBuilder();
        String[] baseMeterExceptionExecutionList = baseMeterExceptionExecution.split(",");
        for (String pack : baseMeterExceptionExecutionList) {
            String item = String.format(baseFormat, pack) + orSpec;
            result.append(item);
        }
        return result.substring(0, result.length() - orSpec.length());
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // 采样采不到
        if (!MeterUtils.getSampler().isSampled()) {
            return invocation.proceed();
        }

        // 开始时间
        long start = System.currentTimeMillis();
        String name = invocation.getMethod().getDeclaringClass().getName();
        String description = invocation.getMethod().toGenericString();
        MeterResultEntity meterResultEntity = new MeterResultEntity(start, name, description);

        // 方法定义解析产生标签
        meterResultEntity.functionTagsHandle(invocation.getMethod(), false, true);

        // 构建上下文，并存储到ThreadLocal中
        MeterResultRecorder.beginRecord(meterResultEntity.getFingerprint());

        // 尝试调用方法
        Object result;
        // Only the project's MeterException type is flagged for exception recording and passed to
        // exceptionHandle. Any other Throwable is only marked as failed. Both are rethrown
        // unchanged.
        try {
            result = invocation.proceed();
            // 没有异常也算成功了
            meterResultEntity.setException(false);
        } catch (MeterException ex) {
            // 异常
            meterResultEntity.setException(true);
            // 需要记录
            meterResultEntity.setNeedRecordException(true);
            // 处理异常情况
            meterResultEntity.exceptionHandle(ex);

            throw ex;
        } catch (Throwable ex) {
            // 异常
            meterResultEntity.setException(true);

            throw ex;
        } finally {
            // 结束并记录指标
            MeterResultRecorder.endRecord(meterResultEntity, log, MeterUtils.METER_TYPE_SCAN_PACKAGE);
        }

        return result;
    }

    public String getBaseMeterExceptionExecution() {
        return baseMeterExceptionExecution;
    }
}
