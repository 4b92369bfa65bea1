// Stand-in for the ad service's task run when the pause menu is left: without a network it has nothing to do.
package app.game;

public class ActivityTaskA extends Thread {

    public ActivityTaskA(OverlayController host) {
    }
}
