/*
 * Declares the game's OpenGL renderer, a GLSurfaceView.Renderer whose callbacks Android invokes on
 * the GL thread to draw frames.
 */
package app.game;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import anim.AssetPath;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import graphics.ButtonRegion;
import graphics.FontRenderer;
import graphics.FrameClock;
import graphics.InputState;
import graphics.ScreenInfo;
import graphics.SoundPlayer;
import graphics.Sprite;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer{

	/**
	 * Static, so every renderer instance shares one game reference; it stays null until something
	 * assigns it.
	 */
	public static GirlishMj16 game; //遊戲主程式
	/**
	 * Final and set to null, so it can never hold an array.
	 */
	private static final int[] buttonIdsUnused = null;
}
