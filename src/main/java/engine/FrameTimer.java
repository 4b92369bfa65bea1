/*
 * Keeps frame-clock state in statics and runs a one-shot countdown: start stores the current now
 * and a duration, and each later isRunning poll clears running once now is duration ms past the
 * start.
 */
package engine;

public final class FrameTimer {

    public static long    now;
    public static int     tick;
    public static long    lastTick;
    public static long    interval;
    public static int     frameCount;
    public static long    lastSecond;
    public static int     fps;
    // 0x1000000 = a tick happened this frame
    public static int     flags;
    public static boolean running;
    public static long    startTime;
    public static long    elapsed;
    public static long    pauseStart;
    public static long    pauseTotal;
    private static long   duration;

    // Starts a one-shot countdown of ms, measured in frame time.
    public static void start(int ms) {
        running = true;
        startTime = now;
        duration = ms;
    }

    /**
     * Elapsed is recomputed from now on each call, so the countdown only ends as the caller
     * advances now; a duration of zero ends on the first poll.
     */
    public static boolean isRunning() {
        elapsed = now - startTime;
        if (elapsed >= duration) {
            running = false;
        }
        return running;
    }
}
