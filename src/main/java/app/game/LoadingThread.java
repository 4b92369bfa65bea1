package app.game;

/**
 * Started by handler code 8 while the loading dialog shows: loads the title's images, runs the
 * intro step of initGame (seats, chart and event records), enters the title and lets frames run
 * again, then sends code 11 to close the dialog.
 */
public class LoadingThread extends Thread {

    @Override
    public void run() {
        GameRenderer renderer = GameRenderer.game.renderer;
        // title (3), logo (4), footer strip (5), menu strip (9) and its highlight (10)
        for (int id : new int[] { GameRenderer.BMP_TITLE, GameRenderer.BMP_LOGO, GameRenderer.BMP_FOOTER, 9, 10 }) {
            GameRenderer.imageBank.getSprite(id);
        }
        renderer.introStep = renderer.STATE_INTRO;
        renderer.initGame();
        renderer.openMenu(0, true);
        GameRenderer.loadingAssets = false;
        renderer.handler.sendEmptyMessage(11);
    }
}
