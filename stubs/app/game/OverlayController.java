// Stand-in for the ad service's banner host: a plain "AD" placeholder view, no network.
package app.game;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OverlayController {
    public boolean  active       = true;
    public int      bannerHeight = 50;
    public Activity activity;
    public boolean  initialized, loading, loaded, visible;
    public int      showCount;
    public TextView banner;

    public OverlayController(Activity activity) {
        this.activity = activity;
    }

    // GL thread: the view work goes to the UI thread through the renderer's handler (codes 6/7).
    public void show() {
        GameRenderer.game.renderer.handler.sendEmptyMessage(6);
    }

    public void hide() {
        GameRenderer.game.renderer.handler.sendEmptyMessage(7);
    }

    // UI thread: shows the banner, building it at the bottom on first use.
    public void showBanner() {
        if (banner == null) {
            banner = new TextView(activity);
            banner.setText("AD");
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.rgb(255, 200, 0));
            banner.setTextColor(Color.BLACK);
            activity.addContentView(banner, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight, Gravity.BOTTOM));
            initialized = true;
            loaded = true;
        }
        banner.setVisibility(View.VISIBLE);
        visible = true;
        showCount++;
    }

    // UI thread: hides the banner.
    public void hideBanner() {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
        visible = false;
    }
}
