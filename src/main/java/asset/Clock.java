package asset;

/**
 * The time, in milliseconds since the epoch.
 */
public class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }
}
