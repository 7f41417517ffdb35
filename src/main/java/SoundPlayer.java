/**
 * Wraps one Nokia Sound, loaded from a WAV resource or from tone bytes, and plays it on demand.
 * The static enabled flag and current sound are shared by every instance, so play first stops
 * whichever sound any instance started last. Disabling sound or toggling the flag stops that sound
 * too.
 */
public class SoundPlayer {
    private static boolean enabled = true;
    private static com.nokia.mid.sound.Sound current = null;
    private String resourceName = "";
    private com.nokia.mid.sound.Sound sound = null;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void toggle() {
        enabled = !enabled;
        stopCurrent();
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            stopCurrent();
        }
    }

    public static void stopCurrent() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    public SoundPlayer() {
    }

    public SoundPlayer(String name) {
        loadFromResource(name);
    }

    public SoundPlayer(String name, byte[] bytes) {
        loadFromBytes(name, bytes);
        if (sound != null) sound.setGain(255);
    }

    public void loadFromResource(String name) {
        try {
            java.io.InputStream is = getClass().getResourceAsStream(name);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(5000);
            byte[] buffer = new byte[512];
            // Copies the stream in 512-byte chunks until read returns 0 or -1. A missing resource
            // makes getResourceAsStream return null; the exception that follows, like any other
            // here, is swallowed and leaves sound as it was, so play does nothing if no sound was
            // ever loaded.
            for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            byte[] data = bytes.toByteArray();
            resourceName = name;
            sound = new com.nokia.mid.sound.Sound(data, com.nokia.mid.sound.Sound.FORMAT_WAV);
        } catch (Exception e) {
        }
    }

    public void loadFromBytes(String name, byte[] data) {
        try {
            resourceName = name;
            sound = new com.nokia.mid.sound.Sound(data, com.nokia.mid.sound.Sound.FORMAT_TONE);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    public void unload() {
        sound = null;
    }

    public void play() {
        stopCurrent();
        if (sound != null) {
            if (enabled) {
                sound.play(1);
                current = sound;
            } else {
                current = null;
            }
        }
    }
}
