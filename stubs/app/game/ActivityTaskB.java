// Stand-in for the ad service's task run on quitting to the title: the banner's show count starts over.
package app.game;

public class ActivityTaskB extends Thread {
    public OverlayController host;

    public ActivityTaskB(OverlayController host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.showCount = 0;
    }
}
