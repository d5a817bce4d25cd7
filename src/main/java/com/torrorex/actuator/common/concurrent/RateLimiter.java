/*
 * Decides at once whether a call may pass, without blocking. It keeps a stored-permit balance that
 * refills with elapsed System.nanoTime, plus a next-free timestamp that moves into the future when
 * a permit is borrowed. tryAcquire is synchronized, so both fields always change together.
 */
package com.torrorex.actuator.common.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * 不等待的限流器
 * <p>
 * 每秒产生 permitsPerSecond 个许可，最多积攒 seconds 秒的许可（创建时已积满）；
 * 许可用完后还可预支下一个许可。
 * 例如 create(0.2, 15)：一开始连续4次通过，第5次被拒绝，之后每5秒再通过1次。
 */
public class RateLimiter {

    /**
     * 产生一个许可的间隔（纳秒）
     */
    private final double intervalNanos;

    /**
     * 最多积攒的许可数
     */
    private final double maxPermits;

    /**
     * 当前积攒的许可数
     */
    private double storedPermits;

    /**
     * 下一次可以获取许可的时间（纳秒）
     */
    private long nextFreeNanos;

    private RateLimiter(double permitsPerSecond, int seconds) {
        // Nanoseconds per permit, e.g. 0.2 permits per second gives 5e9 ns.
        this.intervalNanos = TimeUnit.SECONDS.toNanos(1) / permitsPerSecond;
        // create(0.2, 15) stores 3.0 permits, and the borrowed one makes the fourth pass.
        this.maxPermits = permitsPerSecond * seconds;
        this.storedPermits = maxPermits;
        this.nextFreeNanos = System.nanoTime();
    }

    public static RateLimiter create(double permitsPerSecond, int seconds) {
        return new RateLimiter(permitsPerSecond, seconds);
    }

    /**
     * 尝试获取一个许可，不等待
     *
     * @return 是否获取到
     */
    public synchronized boolean tryAcquire() {
        long now = System.nanoTime();
        if (now > nextFreeNanos) {
            // Refill counts time from nextFreeNanos, not from the last call, and is capped at
            // maxPermits.
            storedPermits = Math.min(maxPermits, storedPermits + (now - nextFreeNanos) / intervalNanos);
            nextFreeNanos = now;
        }
        // Only true after a borrow has pushed nextFreeNanos past now.
        if (nextFreeNanos > now) {
            return false;
        }
        // Takes up to one stored permit and borrows the missing fraction by moving nextFreeNanos
        // ahead. Trace with 0.2/s: after three calls the store is 0, the fourth call moves
        // nextFreeNanos 5 s ahead, and calls within those 5 s are refused.
        double fromStored = Math.min(1, storedPermits);
        storedPermits -= fromStored;
        nextFreeNanos += (long) ((1 - fromStored) * intervalNanos);
        return true;
    }
}
