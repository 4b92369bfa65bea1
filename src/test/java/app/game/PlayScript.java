package app.game;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the activity and plays the steps of the script named by -Dscript
 * (or -Dsteps, steps split by ';'), printing what the screen shows after each step. Steps:
 * frames N, tap ID, touch X Y, play N (the human seat's turns for up to N frames), back, yes, no,
 * cancel, pause, resume.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScript {
    @Test
    public void play() throws Exception {
        String steps = System.getProperty("steps", "");
        if (System.getProperty("script") != null) steps = new String(Files.readAllBytes(Paths.get(System.getProperty("script"))));
        GameDriver d = new GameDriver();
        String shown = "";
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            shown += (dialog instanceof android.app.ProgressDialog ? " loading dialog" : " dialog") + (dialog.isShowing() ? " open" : " shown and closed");
        }
        System.out.println("== start:" + shown + "\n" + d.state());
        for (String step : steps.split("[;\n]")) {
            String[] w = step.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            switch (w[0]) {
                case "frames": d.frames(Integer.parseInt(w[1])); break;
                case "play": d.play(Integer.parseInt(w[1])); break;
                case "tap": d.tap(Integer.parseInt(w[1])); break;
                case "touch": d.touch(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                case "back": d.back(); break;
                case "yes": d.dialog(-1); break;
                case "no": d.dialog(-2); break;
                case "cancel": d.dialog(0); break;
                case "pause": d.controller.pause(); break;
                case "resume": d.controller.resume(); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("== " + step.trim() + (d.activity.isFinishing() ? " (the activity has finished)" : "") + "\n" + d.state());
        }
    }
}
