import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound bank. Each clip is one record of a pack, read with the game's pack reader; the
 * record's header byte gives its format (0 wav, 1 midi, 2 amr). A play request builds a new
 * Player from the clip's bytes, because a player that reached its end may be closed by the
 * platform. A channel holds one playing clip; starting another clip on it stops the first.
 */
final class SoundManager implements PlayerListener {

    /** Every caller plays on channel 0. */
    private static final int CHANNELS = 1;

    /** Master volume 0..100; saved by the game as byte 3 of its settings record. */
    static int level = 100;

    private static byte[][] clipData;
    private static String[] clipTypes;

    private static Player[] players = new Player[CHANNELS];
    private static boolean[] looping = new boolean[CHANNELS];
    private static boolean[] ended = new boolean[CHANNELS];
    private static int[] volumes = new int[CHANNELS];

    /** Receives the end-of-media events of the players. */
    private static final SoundManager listener = new SoundManager();

    private SoundManager() {
    }

    static void initSound(int clipCount) {
        clipData = new byte[clipCount][];
        clipTypes = new String[clipCount];
    }

    /**
     * Reads clip record clip from the sound pack the loader opened (step 150 opens "/0"); the
     * name the caller passes is not opened. The game's only call passes keep = true; the bytes
     * are always kept until release.
     */
    static void load(String pack, int clip, boolean keep) {
        clipData[clip] = GameCore.getBlockBytes(clip);
        // selectSection leaves the record's header byte, less the compression bit, in angleScale.
        int format = GameCore.angleScale;
        if (format == 0) {
            clipTypes[clip] = "audio/x-wav";
        } else if (format == 1) {
            clipTypes[clip] = "audio/midi";
        } else if (format == 2) {
            clipTypes[clip] = "audio/amr";
        }
    }

    static void release(int clip) {
        clipData[clip] = null;
        clipTypes[clip] = null;
    }

    static boolean isLoaded(int clip) {
        return clipData[clip] != null;
    }

    /**
     * Plays clip on channel at volume percent of the master level. loop 0 repeats until stopped,
     * 1 plays once. The last argument is 0 in every call and is not used. Returns false when the
     * clip is not loaded or the platform cannot play it.
     */
    static boolean play(int channel, int clip, int loop, int volume, int unused) {
        stop(channel);
        if (clipData[clip] == null) {
            return false;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(clipData[clip]), clipTypes[clip]);
            // A format the platform does not play gives no player.
            if (p == null) {
                return false;
            }
            p.addPlayerListener(listener);
            p.realize();
            // Playing once is the player's default; a loop count is set only to repeat.
            if (loop == 0) {
                p.setLoopCount(-1);
            }
            volumes[channel] = volume;
            applyVolume(p, volume);
            looping[channel] = loop == 0;
            ended[channel] = false;
            players[channel] = p;
            p.start();
            return true;
        } catch (Exception e) {
            if (p != null && players[channel] != p) {
                p.close();
            }
            return false;
        }
    }

    /** Plays a script's clip once on channel 0 at full volume. */
    static boolean playClip(int clip) {
        return play(0, clip, 1, 100, 0);
    }

    static boolean isPlaying(int channel) {
        return players[channel] != null && !ended[channel];
    }

    static void stop(int channel) {
        Player p = players[channel];
        if (p != null) {
            players[channel] = null;
            p.close();
        }
    }

    /** Stops every channel; the game replays what it needs when it is shown again. */
    static void pause() {
        for (int i = 0; i < CHANNELS; i++) {
            stop(i);
        }
    }

    /** Called once a frame: frees the players of clips that have played to their end. */
    static void update() {
        for (int i = 0; i < CHANNELS; i++) {
            if (players[i] != null && ended[i]) {
                stop(i);
            }
        }
    }

    static void setVolume(int volume) {
        level = volume;
        for (int i = 0; i < CHANNELS; i++) {
            if (players[i] != null) {
                applyVolume(players[i], volumes[i]);
            }
        }
    }

    private static void applyVolume(Player p, int volume) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        // Some players offer no volume control.
        if (control != null) {
            control.setLevel(level * volume / 100);
        }
    }

    /**
     * A clip that reached its end is marked here and closed by update, off the platform's event
     * thread. A repeating clip reports each pass, so its end marks nothing.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            for (int i = 0; i < CHANNELS; i++) {
                if (players[i] == player && !looping[i]) {
                    ended[i] = true;
                }
            }
        }
    }
}
