// Stand-in for the ad service's ad request (pause menu): the placeholder needs no download.
package app.game;

public class ActivityTaskC extends Thread {
    public OverlayController host;

    public ActivityTaskC(OverlayController host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.loading = true;
        host.loaded = true;
        host.loading = false;
    }
}
