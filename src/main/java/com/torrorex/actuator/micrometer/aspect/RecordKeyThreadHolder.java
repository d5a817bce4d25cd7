/*
 * Keeps two per-thread fingerprints: the first one registered since the last clear and the most
 * recent one. The recorder uses them to match a finishing call against the registered calls. Both
 * are reset together, and only by clearFingerprint.
 */
package com.torrorex.actuator.micrometer.aspect;

public class RecordKeyThreadHolder {

    private static ThreadLocal<String> lastFingerprint = new ThreadLocal<>();
    /**
     * Set only when "last" is empty, so it marks the outermost registered call.
     */
    private static ThreadLocal<String> firstFingerprint = new ThreadLocal<>();

    /**
     * last fingerprint
     *
     * @param checkFingerprint
     * @return
     */
    public static boolean lastFingerprintCheck(String checkFingerprint) {
        String current = lastFingerprint.get();
        // Returns false when nothing is registered on this thread, including after a clear.
        if (current == null) {
            return false;
        }
        return current.equals(checkFingerprint);
    }

    /**
     * first fingerprint check
     *
     * @param checkFingerprint
     * @return
     */
    public static boolean firstFingerprintCheck(String checkFingerprint) {
        String current = firstFingerprint.get();
        if (current == null) {
            return false;
        }
        return current.equals(checkFingerprint);
    }

    /**
     * last one beat first
     *
     * @param fingerprint
     */
    public static void setFingerprint(String fingerprint) {
        // Null "last" means no call is registered, so this fingerprint also becomes "first".
        if (lastFingerprint.get() == null) {
            firstFingerprint.set(fingerprint);
        }
        lastFingerprint.set(fingerprint);
    }

    public static void clearFingerprint() {
        // Setting null rather than calling remove leaves both ThreadLocal entries on the thread
        // with null values.
        firstFingerprint.set(null);
        lastFingerprint.set(null);
    }
}
