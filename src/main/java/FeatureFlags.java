/**
 * Declares one constant flag, enabled, fixed true because interface fields are static final.
 */
interface FeatureFlags {
    boolean enabled = true;
}
