/**
 * Build-time switches derived from the debug setting.
 */
interface BuildFlags {
    /**
     * True exactly when Debug.enabled is false.
     */
    boolean notDebug = !Debug.enabled;
}
