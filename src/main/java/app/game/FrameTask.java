package app.game;

import java.util.TimerTask;

/** The 34 ms frame clock: asks the activity's GLSurfaceView (render mode WHEN_DIRTY) for a frame. */
public class FrameTask extends TimerTask {
    public GameRenderer renderer;

    public FrameTask(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.activity.view.requestRender();
    }
}
