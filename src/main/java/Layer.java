/**
 * Holds a layer's frame entries and maps a position, counted among visible entries only, to
 * another Layer taken from the owning FrameSet. refreshVisibility rebuilds frameVisible from
 * frameGrid and recounts visibleCount. A null grid row counts as visible. frameAt reads those
 * flags, so it only reflects the grid as of the last refresh. It returns null before frameVisible
 * exists.
 */
final class Layer
{

    Layer(FrameSet frameset)
    {
        currentIndex = -1;
        loaded = false;
        paused = false;
        frameSet = frameset;
    }

    final void refreshVisibility()
    {
        visibleCount = 0;
        if (frameVisible != null)
        {
            for (int i = 0; i < frameVisible.length; i++)
            {
                frameVisible[i] = frameGrid[i] != null ? FrameUtil.isVisible(frameGrid[i]) : true;
                if (frameVisible[i])
                {
                    visibleCount++;
                }
            }

        }
        releaseFrames();
    }

    final void releaseFrames()
    {
        FrameUtil.isVisible(frames);
    }

    final void loadFrames()
    {
        FrameUtil.load(frames);
    }

    final Layer frameAt(int index)
    {
        if (frameVisible == null)
        {
            return null;
        }
        // walk the entries, counting hidden ones, until the requested position is reached
        int skipped = 0;
        int idx = 0;
        do
        {
            if (!frameVisible[idx])
            {
                skipped++;
            }
            idx++;
        } while (idx < frameVisible.length && (idx - 1) - skipped < index);
        if (frameIds[idx - 1] < 0 || !frameVisible[idx - 1])
        {
            return null;
        } else
        {
            return frameSet.getLayer(frameIds[idx - 1]);
        }
    }

    int currentIndex;
    boolean loaded;
    boolean paused;
    boolean flagged;
    FrameUtil frames[];
    int frameIds[];
    FrameUtil frameGrid[][];
    boolean frameVisible[];
    int visibleCount;
    FrameSet frameSet;
}
