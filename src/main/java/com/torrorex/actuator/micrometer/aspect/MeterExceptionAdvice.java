/*
 * Intercepts methods in the configured packages, times each call and records a Micrometer Timer.
 * By default the timer is named after the declaring class, and its description is the method's
 * generic signature. An exception of the MeterException type instead supplies the name,
 * description and extra tags. On failure, a record is made only for that exception type and only
 * when RecordKeyThreadHolder.lastFingerprintCheck accepts this call's fingerprint. On success,
 * MeterUtils.ifNeedRecordWhenSuccess decides. The constructor also builds an AspectJ pointcut
 * expression covering the configured packages.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.MeterSuffixDefine;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.exception.MeterException;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常拦截的消息处理器
 *
 */
public class MeterExceptionAdvice implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(MeterExceptionAdvice.class);

    /**
     * The pointcut expression is built once in the constructor from the comma-separated package
     * list.
     */
    private final String baseMeterExceptionExecution;

    public MeterExceptionAdvice(String baseMeterExceptionPackage) {
        this.baseMeterExceptionExecution = baseMeterExceptionExecutionInit(baseMeterExceptionPackage);
    }

    /**
     * For the input "com.a,com.b" this yields "execution(* com.a..*.*(..)) || execution(*
     * com.b..*.*(..))". Each entry is used exactly as written, without trimming.
     */
    private String baseMeterExceptionExecutionInit(String baseMeterExceptionExecution) {
        String baseFormat = "execution(* %s..*.*(..))";
        String orSpec = " || ";
        StringBuilder result = new StringBuilder();
        String[] baseMeterExceptionExecutionList = baseMeterExceptionExecution.split(",");
        for (String pack : baseMeterExceptionExecutionList) {
            String item = String.format(baseFormat, pack) + orSpec;
            result.append(item);
        }
        // Drops the trailing " || " left after the last package.
        return result.substring(0, result.length() - orSpec.length());
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        long start = System.currentTimeMillis();
        String fingerprint = UUID.randomUUID().toString();
        String name = invocation.getMethod().getDeclaringClass().getName();
        String description = invocation.getMethod().toGenericString();
        List<String> resolverTag = Lists.newLinkedList();

        boolean isMeterException = false;
        boolean isException = false;

        RecordKeyThreadHolder.setFingerprint(fingerprint);
        Object result;
        try {
            result = invocation.proceed();
            isException = false;
        } catch (MeterException ex) {
            isMeterException = true;
            isException = true;
            name = ex.getName();
            description = ex.getDescription();
            if (ex.getTags() != null) {
                resolverTag.addAll(Lists.newArrayList(ex.getTags()));
            }
            throw ex;
        } catch (Throwable ex) {
            isException = true;
            throw ex;
        } finally {
            try {
                boolean needRecord = false;
                //记录
                if (isException) {
                    if (isMeterException && RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
                        needRecord = true;
                    }
                } else {
                    needRecord = MeterUtils.ifNeedRecordWhenSuccess(fingerprint);
                }
                if (needRecord) {
                    long cost = System.currentTimeMillis() - start;
                    // When enabled, adds a function tag whose value is "Class.method", for example
                    // "com.x.OrderService.create".
                    if (MeterUtils.getMeterConfig().isWithFunctionIntoTag()) {
                        resolverTag.add(MeterUtils.FUN_TAG_NAME);
                        resolverTag.add(String.format("%s.%s", invocation.getMethod().getDeclaringClass().getName(), invocation.getMethod().getName()));
                    }
                    resolverTag.add(MeterUtils.METER_TYPE_TAG_NAME);
                    resolverTag.add(MeterUtils.METER_TYPE_SCAN_PACKAGE);
                    // The array is sized exactly so that toArray fills it in place rather than
                    // allocating a new one.
                    String[] tags = new String[resolverTag.size()];
                    if (isException) {
                        name = name + MeterSuffixDefine.Exception;
                        description = description + MeterSuffixDefine.ExceptionDesc;
                    } else {
                        name = name + MeterSuffixDefine.SUCCESS;
                        description = description + MeterSuffixDefine.SuccessDesc;
                    }
                    Timer timer = MeterUtils.timer(name, description, resolverTag.toArray(tags));
                    timer.record(cost, TimeUnit.MILLISECONDS);
                    // The fingerprint is cleared only when a record was written.
                    RecordKeyThreadHolder.clearFingerprint();
                }
            } catch (Exception ex) {
                log.error("health meter inner error with exception advice", ex);
            }
        }
        return result;
    }

    /**
     * Exposes the built expression so it can be used as a pointcut outside this class.
     */
    public String getBaseMeterExceptionExecution() {
        return baseMeterExceptionExecution;
    }
}
