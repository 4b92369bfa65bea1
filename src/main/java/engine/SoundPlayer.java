package engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

// Effects (SoundPool) and music (MediaPlayer) from the class path's /snd/<id>.ogg.
public final class SoundPlayer {

    public boolean      enabled;
    // true while the app is paused
    public boolean      muted;
    public int          currentTrack;
    public boolean      looping;
    private Context     context;
    private int[]       table;
    private int[]       soundIds;
    private SoundPool   pool;
    private MediaPlayer music;

    // table[id] is the file of sound id, or -1 when it has none.
    public void load(Context c, int[] table) {
        context = c;
        this.table = table;
        soundIds = new int[table.length];
        pool = new SoundPool.Builder().setMaxStreams(4).build();
        for (int i = 0; i < table.length; i++) {
            String path = file(i);
            if (path != null) {
                soundIds[i] = pool.load(path, 1);
            }
        }
    }

    public void playSound(int id) {
        if (enabled && !muted && soundIds[id] != 0) {
            pool.play(soundIds[id], 1, 1, 0, 0, 1);
        }
    }

    // resume: carry on with the paused player if it holds this track.
    public void play(int track, boolean loop, boolean resume) {
        if (resume && music != null && track == currentTrack) {
            music.start();
            return;
        }
        stopMusic();
        currentTrack = track;
        looping = loop;
        String path = enabled ? file(track) : null;
        if (path == null) {
            return;
        }
        try {
            music = new MediaPlayer();
            music.setDataSource(path);
            music.setLooping(loop);
            music.prepare();
            music.start();
        } catch (IOException | RuntimeException e) {
            // a track the player cannot open stays silent
            stopMusic();
        }
    }

    public void stopMusic() {
        if (music != null) {
            music.release();
            music = null;
        }
    }

    public void pause() {
        if (music != null) {
            music.pause();
        }
    }

    public void reset() {
        stopMusic();
        muted = false;
    }

    // The sound's copy in the cache dir (MediaPlayer and SoundPool read files), or null.
    private String file(int id) {
        byte[] data = table[id] < 0 ? null : InputState.loadResource("/snd/" + table[id] + ".ogg");
        if (data == null) {
            return null;
        }
        File f = new File(context.getCacheDir(), "snd" + table[id] + ".ogg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return f.getPath();
    }
}
