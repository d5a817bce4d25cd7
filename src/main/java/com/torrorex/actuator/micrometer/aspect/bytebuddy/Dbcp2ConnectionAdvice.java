/*
 * Byte Buddy advice: entry records System.nanoTime, and exit sends the elapsed nanoseconds to a
 * MeterUtils timer tagged with the intercepted method's name. Errors while recording are logged
 * and not rethrown.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import com.torrorex.actuator.micrometer.MeterUtils;

import java.util.concurrent.TimeUnit;

import net.bytebuddy.asm.Advice;

/**
 * 织入 DriverConnectionFactory.createConnection，记录DBCP2每次创建物理连接的耗时
 */
public class Dbcp2ConnectionAdvice {

    /**
     * dbcp2创建连接的指标名称
     */
    public static final String DBCP2_CREATE_CONNECTION_METER_NAME = "dbcp2-pool-info-create_connection";

    @Advice.OnMethodEnter
    static long enter() {
        return System.nanoTime();
    }

    @Advice.OnMethodExit
    static void exit(@Advice.Enter long start, @Advice.Origin("#m") String method) {
        // Catching here keeps a failure in metrics out of the connection-creating method.
        try {
            MeterUtils.timer(DBCP2_CREATE_CONNECTION_METER_NAME, "DBCP2 Create Connection", "method", method)
                    .record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
        } catch (Exception e) {
            LoggingUtils.error(Dbcp2ConnectionAdvice.class, "health meter inner error with dbcp2 connection", e);
        }
    }
}
