package app.game;

import engine.ScreenInfo;

/**
 * Screen fader: start(12) fades in, start(13) fades out. Nothing draws it, so a fade is a timed
 * state of `fadeFrames` frames, counted by isDone(), which the updaters poll once a frame.
 */
public class AudioPlayer {
    public static ScreenInfo   screen;
    public static SpriteLoader spriteBank;
    public int                 fadeFrames;
    private int                remaining;

    public void start(int type) {
        remaining = fadeFrames;
    }

    public boolean isDone() {
        return remaining <= 0 || --remaining <= 0;
    }
}
