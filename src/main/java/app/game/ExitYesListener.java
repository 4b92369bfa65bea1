package app.game;

import android.content.DialogInterface;

/** "Yes" of the exit dialog: leaves the game. */
public class ExitYesListener implements DialogInterface.OnClickListener {
    public GameRenderer renderer;

    public ExitYesListener(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        renderer.activity.finish();
    }
}
