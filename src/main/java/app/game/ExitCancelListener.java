package app.game;

import android.content.DialogInterface;

/** Cancelling the exit dialog (back key): closes it and the game goes on. */
public class ExitCancelListener implements DialogInterface.OnCancelListener {

    public ExitCancelListener(GameRenderer renderer) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
