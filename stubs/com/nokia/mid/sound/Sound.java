package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player of the Nokia UI API, which no registry serves. A desktop
 * has no such player, so the calls are accepted and play nothing.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    /**
     * Unlike the Nokia class, which plays this tone data, the stub never keeps it.
     */
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
