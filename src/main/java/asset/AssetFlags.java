/*
 * Mutable holder of an enabled flag and a forced flag; both are false until their setters are
 * called.
 */
package asset;

/**
 * A pair of boolean flags.
 */
public class AssetFlags {

    private boolean enabled;
    private boolean forced;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
