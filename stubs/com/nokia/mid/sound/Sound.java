// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
// device: this keeps the sound's data, gain and playing state and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
