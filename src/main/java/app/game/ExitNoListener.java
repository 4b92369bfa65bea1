package app.game;

import android.content.DialogInterface;

/** "No" of the exit dialog: closes it and the game goes on. */
public class ExitNoListener implements DialogInterface.OnClickListener {

    public ExitNoListener(GameRenderer renderer) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
