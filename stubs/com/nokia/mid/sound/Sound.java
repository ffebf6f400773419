// Stand-in for the phone's Nokia sound device: a plain stand-in that plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int format) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }
}
