/**
 * <p>Layout values computed through GameCanvas.toFixed.</p>
 */
interface Constants {
    /**
     * ALIGN_HCENTER shifts the toFixed(3) result right by one, halving it and rounding down for
     * odd results.
     */
    public static final int ALIGN_LEFT = GameCanvas.toFixed(1),
                                ALIGN_HCENTER = GameCanvas.toFixed(3)>>1,
                                ALIGN_BOTTOM = GameCanvas.toFixed(
                    2);
}
