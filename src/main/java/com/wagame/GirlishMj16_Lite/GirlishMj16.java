package com.wagame.GirlishMj16_Lite;

import android.app.Activity;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.game.GameRenderer;
import app.game.OverlayController;

/** The activity: hosts the GL view with the game's renderer and the ad banner host. */
public class GirlishMj16 extends Activity {
    public static GirlishMj16  instance;
    public static AudioManager audioManager;
    public OverlayController   adHost;
    public GLSurfaceView       view;
    public GameRenderer        renderer;
    // surface size in px, written by onSurfaceChanged
    public int                 surfaceWidth = 480, surfaceHeight = 320;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        adHost = new OverlayController(this);
        view = new GLSurfaceView(this);
        renderer = new GameRenderer(this);
        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setContentView(view);
        // frames wait until the LoadingThread of code 8 has loaded and entered the title
        GameRenderer.loadingAssets = true;
        renderer.handler.sendEmptyMessage(8);
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderer.onAppStateChanged(0);
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        // the first resume leaves state 1 alone: onSurfaceCreated moves it to 2 and starts the frame clock
        if (renderer.appState == 0) {
            renderer.onAppStateChanged(2);
        }
    }

    @Override
    public void onBackPressed() {
        renderer.handler.sendEmptyMessage(1);
    }
}
