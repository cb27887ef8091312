package arc.mf.client.util;

/**
 * A yes or no answer that may be turned around.
 */
public enum Fuzzy {
    YES, NO;

    public boolean yes() {
        return this == YES;
    }

    public Fuzzy negative() {
        return this == YES ? NO : YES;
    }
}
