import javax.microedition.lcdui.Graphics;

/**
 * Plays frame sequences of a Sprite tileset with frame timing, repeat counting and transforms.
 */

final class Animation {
    int x, y;
    private int transform;
    private Sprite tileset;
    private int sequence, frameIndex, frameTime, repeatsLeft;
    private boolean finished;

    /**
     * Frame times in the tileset count in units of 1000 / 25 = 40 ms.
     */
    private static int frameUnit = 1000 / 25;
    private int paletteIndex;

    private static int NO_SEQUENCE = -1;

    Animation() {
        reset();
    }

    /**
     * Creates and initializes the animator instance for the given set of tile sequences.
     */
    Animation(Sprite set, int px, int py) {
        reset();
        x = px;
        y = py;
        setSequence(set);
    }

    /**
     * Resets fields to default values.
     */
    private void reset() {
        x = 0;
        y = 0;
        sequence = NO_SEQUENCE;
        frameIndex = 0;
        tileset = null;
        transform = 0;
        frameTime = 0;
        repeatsLeft = 1;

        paletteIndex = -1;
        finished = true;
    }

    /**
     * Sets the animator location in the logical pixel coordinate system.
     */
    final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /**
     * Retrieves the current tileset instance from the animator.
     */
    final Sprite getTileset() {
        return tileset;
    }

    /**
     * Sets the tileset instance for the animator.
     */
    final void setSequence(Sprite set) {
        tileset = set;
        setSequence(NO_SEQUENCE, -1);
    }


    /**
     * Enables animation of a sequence from the start.
     */
    final void play(int seq, int repeats, boolean flag) {
        // Clearing the sequence first forces a restart even if seq is already playing.
        setSequence(NO_SEQUENCE, 1);
        setSequence(seq, repeats);
    }

    /**
     * Starts animation of a sequence from its first frame if it differs from the current
     * sequence or the current animation has finished.
     */
    final void setSequence(int seq, int repeats) {
        // A sequence that is still running is not restarted when it is requested again.
        if (!finished && (seq == sequence)) return;
        sequence = seq;
        setFrame(0);
        // Stores repeats minus one. With repeats 1 the sequence plays once, while repeats of 0 or
        // less leave a negative value that makes it loop forever.
        repeatsLeft = repeats - 1;
        finished = false;
    }

    /**
     * Retrieves the current sequence.
     */
    final int getSequence() {
        return sequence;
    }

    /**
     * Sets the given sequence frame number.
     */
    final int setFrame(int fi) {
        if (sequence < 0) return -1;

        int count = getFrameCount();
        // Wraps by subtracting the count: frame 7 of a 3-frame sequence becomes 1.
        for (; fi > count; fi -= count)
            ;
        frameIndex = fi;
        frameTime = 0;
        return fi;
    }

    /**
     * Retrieves the current frame tile index.
     */
    final int getFrameTile() {
        if ((tileset != null) && (sequence != NO_SEQUENCE)) {
            return tileset.getTile(sequence, frameIndex);
        }
        return -1;
    }

    /**
     * Sets the transformation state.
     */
    final void setTransform(int t) {
        // Swaps the codes 1 and 2, 4 and 5, and 6 and 7. Codes 0 and 3 pass through unchanged. Any
        // other value keeps the previous transform.
        switch (t) {
            case 0: {
                transform = 0;
            }
            break;

            case 1: {
                transform = 2;
            }
            break;

            case 2: {
                transform = 1;
            }
            break;

            case 3: {
                transform = 3;
            }
            break;

            case 4: {
                transform = 5;
            }
            break;

            case 5: {
                transform = 4;
            }
            break;

            case 6: {
                transform = 7;
            }
            break;

            case 7: {
                transform = 6;
            }
            break;
        }
    }

    /**
     * Returns the count of the animated frames.
     */
    final int getFrameCount() {
        return (sequence >= 0) ? tileset.getSequenceLength(sequence) : -1;
    }

    /**
     * Retrieves the current frame duration.
     */
    private int getFrameDuration() {
        if (sequence >= 0) {
            return tileset.getFrameTime(sequence, frameIndex) * frameUnit;
        }
        return 0;
    }

    /**
     * Returns the current state of animation.
     * @return true if animation stopped, false otherwise
     */
    final boolean isFinished() {
        if (sequence < 0) return true;
        // A looping animation never reports that it has finished.
        if (repeatsLeft < 0) return false;
        return finished;
    }

    /**
     * Draws the animation frame on the default canvas graphics.
     */
    final void drawDefault() {
        draw(GameCanvas.canvasGraphics);
    }

    final void draw(Graphics g) {
        if (sequence < 0) return;

        // Swaps the palette on the tileset only for this paint, then restores it for other
        // animators that share the tileset.
        if (paletteIndex != -1) {
            int palIndex = tileset.getPaletteIndex();
            tileset.setPaletteIndex(paletteIndex);
            tileset.paint(g, sequence, frameIndex, x, y, transform, 0, 0); 
            tileset.setPaletteIndex(palIndex);
        } else
            tileset.paint(g, sequence, frameIndex, x, y, transform, 0, 0);
    }

    /**
     * Moves animation forward according to the elapsed time.
     * @param mcs time to advance the animation by
     */
    final void advance(int mcs) {
        // Once the animation has finished, or when there is no sequence, time is no longer
        // counted.
        if (finished || (sequence < 0)) {
            return;
        }
        int duration;

        if ((duration = getFrameDuration()) == 0) return;

        // Catches up over several frames when enough time has built up. A frame with zero duration
        // stops stepping so the loop cannot spin forever.
        while (frameTime >= duration) {
            frameTime -= duration;

            if (frameIndex < (tileset.getSequenceLength(sequence) - 1)) {
                frameIndex++;
            } else {
                // When no repeats are left the animation stops on its last frame. A negative count
                // never reaches 0, so it keeps looping.
                if (repeatsLeft == 0) {
                    finished = true;
                    break;
                }
                if (repeatsLeft > 0) repeatsLeft--;
                frameIndex = 0;
            }

            if ((duration = getFrameDuration()) == 0) break;
        }

        // Time is added after stepping, so this call's time only moves frames on the next call.
        frameTime += mcs;
    }
}
