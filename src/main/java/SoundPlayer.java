import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio playback system using MIDP Player API with sound ID caching.
 * Supports MIDI, WAV, MP3, AMR, and ADPCM formats. Players are created
 * via Manager.createPlayer and cached in a Hashtable keyed by sound ID.
 */
public class SoundPlayer {

    public static boolean soundEnabled = true;
    public static boolean playbackEnabled = true;
    /** Player most recently started, or null. Volume changes are applied to it. */
    private static Player currentPlayer = null;
    /** Cache of Player objects, keyed by sound ID (as Integer). */
    private static Hashtable players = null;
    /** Volume level 0-100. */
    public static int volumeLevel = Main.soundVolume;

    public static void load(int soundId) {
        load(soundId, null, 0);
    }

    /**
     * Load and realize a sound player into the cache.
     * Releases any existing player for this ID first.
     *
     * @param soundId sound resource ID, or 0 for none
     * @param soundData optional in-memory audio data
     * @param typeCode format code of soundData; ignored when soundData is null
     */
    public static void load(int soundId, byte[] soundData, int typeCode) {
        if (soundId == 0) {
            return;
        }
        if (players == null) {
            players = new Hashtable();
        }
        Integer idKey = new Integer(soundId);
        if (players.get(idKey) != null) {}
        // Closes any player already cached for this ID, so the cache holds at most one player per
        // ID.
        release(soundId);
        // Returns null if the player could not be created. The realize call below then throws into
        // the empty catch, and the null check keeps the cache from storing it.
        Player player = createPlayer(soundId, soundData, typeCode);
        try {
            // Realize the player (prepare resources without starting playback)
            player.realize();
        } catch (Exception e) {
        }
        if (player != null) {
            players.put(idKey, player);
        }
        ResourceLoader.evictId(soundId);
    }

    /**
     * Create a Player object from resource stream or in-memory byte array.
     * The MIME type comes from typeCode, or from the top bits of soundId when soundData is null.
     */
    private static Player createPlayer(int soundId, byte[] soundData, int typeCode) {
        Player player = null;
        if (soundData == null) {
            // Extract type code from the top bits of the resource ID
            typeCode = soundId & 0x1f000000;
        }
        String mimeType;
        if (typeCode == 184549376) {
            mimeType = "audio/midi";     // MIDI
        } else if (typeCode == 167772160) {
            mimeType = "audio/mpeg";     // MP3
        } else if (typeCode == 301989888) {
            mimeType = "audio/amr";      // AMR
        } else if (typeCode == 268435456) {
            mimeType = "audio/adpcm";    // ADPCM
        } else {
            mimeType = "audio/x-wav";    // default: WAV
        }
        try {
            InputStream input;
            if (soundData == null) {
                input = ResourceLoader.openStream(soundId);
            } else {
                input = new ByteArrayInputStream(soundData);
            }
            player = Manager.createPlayer(input, mimeType);
            player.realize();
            VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
            if (volCtrl != null) {
                // New players start at the current global level. For example, after adjustVolume
                // raises 95 to 100, the next load uses 100.
                volCtrl.setLevel(volumeLevel);
            }
        } catch (Exception e) {
        }
        return player;
    }

    /** Start playback if sound is enabled and the ID is not 0. */
    public static void playSound(int soundId, boolean loop) {
        if (!soundEnabled || soundId == 0) {
            return;
        }
        startPlayer(soundId, loop);
    }

    /**
     * Stop this sound if it is playing, reload it, and start playback.
     * Supports loop mode (-1 = infinite) or single play (1).
     */
    public static void startPlayer(int soundId, boolean loop) {
        if (!soundEnabled || soundId == 0) {
            return;
        }
        // Every start closes the old player and builds a fresh one. That is why playback always
        // begins from a newly realized player.
        stopPlayer(soundId);
        load(soundId);
        Integer idKey = new Integer(soundId);
        // players is non-null here, because load with a nonzero ID creates the table.
        Player player = (Player) players.get(idKey);
        if (player == null) {
            // Fallback: try creating without cache
            player = createPlayer(soundId, null, 0);
        }
        // Set before starting so adjustVolume targets this player. If player is null, the calls
        // below throw into the empty catch.
        currentPlayer = player;
        try {
            if (loop) {
                player.setLoopCount(-1);  // infinite loop
            } else {
                player.setLoopCount(1);   // single play
            }
            player.prefetch();    // preload audio data
            player.setMediaTime(0);  // rewind to start
            player.start();
        } catch (Exception ex) {
        }
    }

    /** Adjust global volume by 10, clamped to [0, 100]. Applies to current player. */
    public static void adjustVolume(boolean increase) {
        if (increase) {
            volumeLevel += 10;
            if (volumeLevel > 100) {
                volumeLevel = 100;
            }
        } else {
            volumeLevel -= 10;
            if (volumeLevel < 0) {
                volumeLevel = 0;
            }
        }
        try {
            Player player = currentPlayer;
            if (player != null) {
                VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
                if (volCtrl != null) {
                    volCtrl.setLevel(volumeLevel);
                    System.out.println(new StringBuffer().append("volumeLevel2 ").append(volumeLevel).toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /** Stop all cached players. */
    public static void stopAll() {
        if (players == null) {
            return;
        }
        Enumeration keys = players.keys();
        while (keys.hasMoreElements()) {
            stopPlayer((Integer) keys.nextElement());
        }
    }

    /** Stop and release a specific player by ID if it is prefetched or started. */
    public static void stopPlayer(int soundId) {
        if (players == null) {
            return;
        }
        Integer idKey = new Integer(soundId);
        Player player = (Player) players.get(idKey);
        // Only prefetched or started players are stopped and released; realized ones stay cached.
        if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // Cleared so adjustVolume does not touch a closed player.
            if (currentPlayer == player) {
                currentPlayer = null;
            }
            release(soundId);
        }
    }

    /** Does nothing. */
    public static synchronized void sync(int soundId) {
    }

    /** Close and remove a specific player from the cache. */
    public static void release(int soundId) {
        if (soundId == 0 || players == null) {
            return;
        }
        Integer idKey = new Integer(soundId);
        Player oldPlayer = (Player) players.remove(idKey);
        if (oldPlayer != null) {
            oldPlayer.close();
        }
    }
}
