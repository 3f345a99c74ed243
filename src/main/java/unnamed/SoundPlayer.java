package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the alert tones: a resource ("/sound_msg0.mp3") or a file URL, at volume 0..10.
 */
public final class SoundPlayer {
    private static SoundPlayer instance;

    /**
     * The Player started last, or null once stopped or after playing failed.
     */
    private Player player;

    private SoundPlayer() {
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public static void stopAll() {
        getInstance().stop();
    }

    /** Manager's content types; MicroEmulator 2.0.4's names none, though its createPlayer plays these of play(). */
    public static String[] getSupportedAudioTypes() {
        String[] types = Manager.getSupportedContentTypes(null);
        // The fallback lists three of the types contentType can return.
        return types.length > 0 ? types : new String[] {"audio/mpeg", "audio/x-wav", "audio/midi"};
    }

    public final synchronized void play(String file, byte volume) {
        stop();
        // Stopping comes first, so a null file or a volume of zero or less just silences the
        // current tone.
        if (file == null || volume <= 0) {
            return;
        }
        InputStream in = null;
        try {
            if (file.startsWith("file://")) {
                FileConnection fc = (FileConnection) Connector.open(file, Connector.READ);
                try {
                    in = fc.openInputStream();
                } finally {
                    // Under the Generic Connection Framework the open stream keeps the connection
                    // alive until the stream itself is closed.
                    fc.close();
                }
            } else {
                in = SoundPlayer.class.getResourceAsStream(file);
            }
            if (in == null) {
                return;
            }
            this.player = Manager.createPlayer(in, contentType(file));
            this.player.realize();
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                // Volume 0..10 maps onto the 0..100 level scale: 7 gives 70.
                control.setLevel(volume * 10);
            }
            this.player.start();
        } catch (Exception e) {
            IoUtils.closeInput(in);
            stop();
        }
    }

    public final synchronized void stop() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Exception e) {
            }
            this.player = null;
        }
    }

    private static String contentType(String file) {
        // Matching ignores case, and an unknown extension falls back to audio/mpeg: "/Alert.WAV"
        // gives audio/x-wav.
        String name = file.toLowerCase();
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        } else if (name.endsWith(".amr")) {
            return "audio/amr";
        }
        return "audio/mpeg";
    }
}
