/**
 * Build-time switches derived from the debug setting.
 */
interface BuildFlags {
    /**
     * True exactly when FeatureFlags.enabled is false.
     */
    boolean notDebug = !FeatureFlags.enabled;
}
