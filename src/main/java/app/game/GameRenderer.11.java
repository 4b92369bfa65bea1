package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import anim.AnimationUpdater;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import data.StageData;
import engine.ButtonRegion;
import engine.Canvas2D;
import engine.InputState;
import engine.SoundPlayer;
import engine.Sprite;
import java.util.Random;
import layout.Layout;
import settings.DisplaySettings;

/**
 * Touch ids 30–35 (indices 1–6) are the bet buttons: buildMenu registers them in pairs per row and
 * drawSelectionScreen tests the same pairs as 30+2i and 31+2i.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
	public static GirlishMj16 mainActivity;
	public static final int[] BUTTON_IDS = {
		29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54
	};
	public static boolean adRequested = false;
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState input = new InputState();
	public static Canvas2D canvas = new Canvas2D();
	public static SpriteCache sprites = new SpriteCache();
	public static AnimationUpdater animationUpdater = new AnimationUpdater();
	public static FrameDrawer frameDrawer = new FrameDrawer();
	public static final int[] AVATAR_X = { 48, 136, 224, 312, 48, 136, 224 };
	public static final int[] AVATAR_Y = { 54, 54, 54, 54, 134, 134, 134 };
	public static int bgmTrack = 138;
	public static long adStartTime = 0L;
	public int cursorX;
	public int currentStage;
	public int cursorBase;
	public int boardHeight2;
	public int[] scratchValues;
	public int[] extraValues;
	public ProgressDialog loadingDialog;
	public int frameCounter;
	public Seat currentSeat;
	public int level = 1;
	public int phase = 0;
	public boolean initialized = false;
	public byte status;
	public byte[] saveData;
	public byte[] tempData;
	public boolean dirty;
	public Random rand;
	public int tick;
	public boolean soundOn;
	public boolean autoPlay2;
	public boolean running;
	public int phase2;
	public int level2;
	public int roundCount;
	public Avatar[] avatars;
	public int activeCount;
	public Seat[] seats;
	public int activeCount2;
	public Effect[] effects2;
	public Animation[] buttonAnims;
	public int[] costs;
	public int fontSize;
	public int[] words;
	public int[] fanCount;
	public int handIndex;
	public int roundIndex;
	public int buttonCount;
	public int[] bets;
	public boolean hasBonus;
	public int helpPage;
	public int boxLeft;
	public int boxWidth;
	public int cardLength;
	public int menuItemCount;
	public int hintCount;
	public int stage;
	public int betLimit;
	public int eventType;
	public int bonus;
	public int[] cardTypes;
	public Sprite[][] tileSprites;
	public Sprite[] tileBackSprites;
	public int[][] tileSrcX;
	public int[] tileWidths;
	public int[] tileHeights;
	public int[] tileOffsetX;
	public int[] tileOffsetY;
	public int battleStep;
	public boolean autoPlay;
	public boolean canPong;
	public int waitFrames;
	public String[] messages;
	public int listCount;
	public boolean isMusicOn;
	public int savedBrightness;
	public int currentVolume;
	public int sliderValue;
	public int beatCount;
	public int bpm;
	public int bestScore;
	public int dialogState;
	public int adEnabled;
	public int adState;
	public boolean adShown;
	public boolean idleTimeout;
	public int adRetryCount;
	public GirlishMj16 activity;
	public AdBanner adBanner;
	public TextView statusText;
	public Paint paint;

	public final void updateParticles() {
	    int aC = this.activeCount2;
	    if (aC <= 0) {
	        return;
	    }

	    Effect[] eArr = this.effects2;
	    for (int i = aC - 1; i >= 0; i--) {
	        Effect eff = eArr[i];
	        int life = eff.life - 1;
	        eff.life = life;

	        if (life >= 0) {
	            short flags = eff.flags;
	            if ((flags & 2) != 0) {
	                // With flag 2, velocity is in 1/1024 px per frame. A velocity of 2048 moves 2
	                // px.
	                int bx = eff.velocityX += 0;
	                int cx = eff.velocityY += 0;
	                eff.x += bx >> 10;
	                eff.y += cx >> 10;

	                // Flag 4 snaps the effect onto its target on its last moving frame, so shift
	                // rounding cannot leave it short.
	                if (life == 0 && (flags & 4) != 0) {
	                    eff.x = eff.targetX;
	                    eff.y = eff.targetY;
	                }
	            } else {
	                int bx = eff.velocityX += 0;
	                int cx = eff.velocityY += 0;
	                // Without flag 2, velocity is in 1/8 px per frame. A velocity of 16 moves 2
	                // px.
	                eff.x += bx >> 3;
	                eff.y += cx >> 3;
	            }
	        } else {
	            // After life runs out, delay counts down to -1 and then stops.
	            int delay = eff.delay;
	            if (delay >= 0) {
	                delay--;
	                eff.delay = delay;
	            }
	        }

	        if ((eff.flags & 0x100) != 0) {
	            Avatar owner = eff.owner;
	            // A flag 0x100 effect is ended as soon as its owner lacks flag 0x20000. Clearing
	            // bit 1 lets the removal pass below drop it this frame.
	            if (owner != null && (owner.flags & 0x20000) == 0) {
	                Effect target = effects2[i];
	                target.delay = -1;
	                target.life = -1;
	                target.flags &= ~1;
	            }
	        }
	    }

	    // Remove finished, non-persistent effects and close the gaps, restarting after each removal
	    if (this.activeCount2 > 0) {
	        boolean removedAny = true;
	        while (removedAny) {
	            removedAny = false;

	            // After a removal, i is set to 0 so the loop's i-- ends this scan. The while loop
	            // then rescans from the new end, and stops on a scan with no removal.
	            for (int i = this.activeCount2 - 1; i >= 0; i--) {
	                Effect[] list = this.effects2;
	                Effect e = list[i];
	                if (e.life < 0 && e.delay <= 0) {
	                    short flags = e.flags;
	                    if ((flags & 1) == 0) {
	                        e.attachment = null;
	                        e.owner = null;
	                        list[i] = null;

	                        int last;
	                        // Shifts every later effect down one slot, keeping their order. The
	                        // old last slot is left null and the count drops by one.
	                        while (true) {
	                            last = this.activeCount2 - 1;
	                            if (i >= last) {
	                                break;
	                            }
	                            Effect[] shifted = this.effects2;
	                            int next = i + 1;
	                            shifted[i] = shifted[next];
	                            shifted[next] = null;
	                            i = next;
	                        }

	                        this.activeCount2 = last;
	                        i = 0;
	                        removedAny = true;
	                    }
	                }
	            }
	        }
	    }
	}

	public final void drawCard(int cardIndex, int drawX, int drawY, int seatIdx, int layoutMode) {
	    // Only card indices 1–48 are drawn; anything else draws nothing.
	    if (cardIndex > 0 && cardIndex <= 48) {
	        int[][] srcTable = this.tileSrcX;
	        // Each seat has two table rows, picked by the low bit of layoutMode. Seat 1 in mode 3
	        // uses row 3.
	        int seatIdx2 = (seatIdx << 1) + (layoutMode & 1);

	        int[] srcColumns = srcTable[seatIdx2];
	        int tileWidth = this.tileWidths[seatIdx2];
	        int tileHeight = this.tileHeights[seatIdx2];
	        int offsetX = this.tileOffsetX[seatIdx2];
	        int offsetY = this.tileOffsetY[seatIdx2];

	        int x = drawX + offsetX;
	        int y = drawY + offsetY;

	        // Modes 2 and 3 both draw the tile back; they differ only in the table row above.
	        if (layoutMode == 3) {
	            Sprite sp = this.tileBackSprites[seatIdx2];
	            canvas.drawImage(sp, x, y);
	            return;
	        }

	        if (layoutMode == 2) {
	            Sprite sp = this.tileBackSprites[seatIdx2];
	            canvas.drawImage(sp, x, y);
	            return;
	        }

	        // The tens digit picks the sprite sheet and the ones digit, 1-based, picks the column.
	        // Card 23 uses sheet 2, srcColumns[2].
	        Sprite sp = this.tileSprites[seatIdx2][cardIndex / 10];
	        canvas.drawRegion(sp, srcColumns[cardIndex % 10 - 1], 0, tileWidth, tileHeight, x, y);
	    }
	}

	public final void drawSelectionScreen() {
		// buildMenu sets buttonCount to 0, so nothing is drawn here until it is raised elsewhere.
		if (buttonCount <= 0) {
			return;
		}

		drawScrollingBackground();

		Sprite sp = (this.phase2 == 0) ? sprites.get(63) : sprites.get(64);
		canvas.drawImage(sp, 0, 6);

		int tmpX = 300;
		for (int i2 = 1; i2 < bonus; i2++) {
			// cardTypes holds 1-based avatar numbers. Entries 1 to bonus-1 are shown, 55 px apart
			// on top and 65 px apart at the bottom.
			Animation d = avatars[this.cardTypes[i2] - 1].portrait;
			d.action = 13;
			AnimationUpdater.update(d);
			drawNode(d, tmpX, 0);
			tmpX += 55;
		}

		int i3 = Canvas2D.screenHeight - 10;
		tmpX = 60;
		for (int i2 = 1; i2 < bonus; i2++) {
			Animation d = avatars[this.cardTypes[i2] - 1].portrait;
			d.action = 14;
			AnimationUpdater.update(d);
			drawNode(d, tmpX, i3);
			tmpX += 65;
		}

		int[] tmpY = { 0, 0, 0, 0 };
		int[] tmpW = { 0, 0, 0, 0 };

		sp = sprites.get(31);
		Sprite sp2 = sprites.get(32);
		int rowY = 60;

		for (int i4 = 0; i4 < 3; i4++) {
			tmpY[i4] = 11;
			tmpW[i4] = rowY + 2;
			canvas.drawRegion(sp, 0, i4 * 33, 245, 33, 15, rowY);
			drawNumber(215, rowY + 10, bets[i4], 2, 2);

			int frame = i4 * 2;
			if (input.isPressed(frame + 30)) {
				// Flag 4096 applies only to this one scaled draw. It is reset at once so later
				// draws are unscaled.
				canvas.drawFlags = 4096;
				canvas.setScale(1.2F, 1.2F);
				canvas.drawFrame(sp2, frame, 23, 23, 78, rowY + 5);
				canvas.drawFlags = 0;
			} else if (input.isPressed(frame + 31)) {
				canvas.drawFlags = 4096;
				canvas.setScale(1.2F, 1.2F);
				canvas.drawFrame(sp2, frame + 1, 23, 23, 230, rowY + 5);
				canvas.drawFlags = 0;
			}

			rowY += 60;
		}

		int buttonX = Canvas2D.screenWidth - 110;
		int buttonY = Canvas2D.screenHeight - 45;
		tmpY[3] = buttonX;
		tmpW[3] = buttonY;
		AnimationUpdater.update(buttonAnims[0]);
		drawNode(buttonAnims[0], buttonX, buttonY);
	}

	/**
	 * Shows the ad banner when a network connection is available, otherwise hides it.
	 */
	public final void checkNetwork(int n1) {
		AdBanner banner = adBanner;
		// The banner height is read before the network check so the canvas can reserve it when the
		// banner shows.
		adState = banner.bannerHeight;
		// n1 == 0 always hides the banner, whatever the network state.
		if (n1 != 0) {
			ConnectivityManager ms = (ConnectivityManager) banner.activity.getSystemService("connectivity");
			NetworkInfo ni = ms.getActiveNetworkInfo();
			if (ni != null && ni.isConnected() && ni.isAvailable()) {
				// Showing the banner restarts its retry count and start time.
				adShown = false;
				idleTimeout = false;
				adRetryCount = 0;
				adEnabled = 1;
				adStartTime = System.currentTimeMillis();
				canvas.setBannerHeight(adState);
				adBanner.show();
				return;
			}
		}
		canvas.setBannerHeight(0);
		adBanner.hide();
		adEnabled = 0;
	}

	/**
	 * Loads the bets for the current level and registers the menu's touch buttons.
	 */
	public final void buildMenu() {
		// level2 must index StageData.BETS, and each entry needs at least three bets.
		int[] cfg = StageData.BETS[level2];
		bets[0] = cfg[0];
		bets[1] = cfg[1];
		bets[2] = cfg[2];

		ButtonRegion touchBtn = new ButtonRegion();
		input.clear();
		// The same ButtonRegion is reset and refilled for every button registered.
		touchBtn.reset();
		touchBtn.flags = Integer.MIN_VALUE;
		touchBtn.id = 29;
		touchBtn.x = Layout.anchor(Canvas2D.originX, Canvas2D.screenWidth, -110, -20);
		touchBtn.y = Layout.anchor(Canvas2D.originY, Canvas2D.screenHeight, -45, -20);
		touchBtn.width = 130;
		touchBtn.height = 70;
		input.add(touchBtn);

		if (this.phase2 == 1) {
			for (int idx = 0; idx < 3; ++idx) {
				touchBtn.reset();
				touchBtn.flags = Integer.MIN_VALUE;
				int idIndex = idx * 2 + 1;
				touchBtn.id = BUTTON_IDS[idIndex];
				touchBtn.x = 15;
				// Rows start at y 48, 108 and 168: 12 px above the bet strips drawn at 60, 120 and
				// 180.
				int stripY = touchBtn.y = idx * 60 + 60 - 12;
				touchBtn.width = 135;
				touchBtn.height = 60;
				input.add(touchBtn);

				touchBtn.reset();
				touchBtn.flags = Integer.MIN_VALUE;
				touchBtn.id = BUTTON_IDS[idIndex + 1];
				touchBtn.x = 150;
				touchBtn.y = stripY;
				touchBtn.width = 135;
				touchBtn.height = 60;
				input.add(touchBtn);
			}
		}

		Animation button = buttonAnims[0];
		button.mode = 1;
		button.action = 30;
		this.buttonCount = 0;
	}

	/**
	 * Initialises a new stage; stage type 8 only clears the sprites.
	 */
	public final void startStage(int param, boolean whichBoss) {
		for (int i = 0; i < 10; ++i) {
			costs[i] = 0;
		}
		hintCount = 0;
		AnimationUpdater.reset(buttonAnims[0]);
		stage = 0;
		frameDrawer.reset();
		// Stage type 8 keeps only the resets above and sets helpPage 9999 without touching menu or
		// ad state.
		if (param == 8) {
			clearSprites();
			helpPage = 9999;
			return;
		}
		hasBonus = whichBoss;
		autoPlay2 = true;
		if (whichBoss) {
			soundPlayer.play(0, true, false);
			helpPage = 10;
			if (dirty) {
				// One more menu item is offered when dirty is set.
				menuItemCount = 5;
			} else {
				menuItemCount = 4;
			}
			initButtons();
		} else {
			AdBanner banner = adBanner;
			if (banner.enabled) {
				new AdLoadThread(banner).start();
			}
			// Set even when the banner is disabled and no load thread starts.
			adRequested = true;
			helpPage = 20;
			menuItemCount = 4;
		}
		hintCount = 0;
		boxLeft = 0;
		boxWidth = 0;
		cardLength = 18;
	}

	public final void drawCards() {
		drawScrollingBackground();

		if (this.phase2 == 0) {
			return;
		}

		Sprite sp = sprites.get(62);
		canvas.drawImage(sp, 0, 6);

		sp = sprites.get(73);
		if (sp != null) {
			int headerX = Canvas2D.screenWidth - sp.getWidth();
			canvas.drawImage(sp, headerX, 22);
			Animation d = avatars[eventType + 1].portrait;
			d.action = 12;
			AnimationUpdater.update(d);
			drawNode(d, headerX + 50, 28);
		}

		Sprite ing = sprites.get(77);
		int[] tmpX = AVATAR_X;
		int[] tmpY = AVATAR_Y;

		for (int col = 0; col < 7; ++col) {
			Animation d = avatars[col + 1].portrait;
			d.action = 0;
			AnimationUpdater.update(d);
			int x = tmpX[col];
			int y = tmpY[col];
			drawNode(d, x, y);

			for (int k2 = 1; k2 < 7; ++k2) {
				// A value v in cardTypes names avatars[v-1], so avatar col+1 is picked when the
				// value is col+2.
				if (cardTypes[k2] == col + 2) {
					canvas.drawRegion(ing, 46, 0, 46, 56, x - 2, y - 2);
				}
			}

			if (col == eventType) {
				canvas.drawRegion(ing, 0, 0, 46, 56, x - 2, y - 2);
				Animation selected = avatars[eventType + 1].portrait;
				selected.action = 15;
				AnimationUpdater.update(selected);
				drawNode(selected, 365, Canvas2D.screenHeight);
			}

			for (int k2 = 1; k2 < 7; ++k2) {
				if (cardTypes[k2] == col + 2) {
					int numberX = x + 4;
					int numberY = y - 5;
					// Drawn as two glyphs 12 px apart: 0, then the slot k2.
					drawNumber(numberX, numberY, 0, 0, 0);
					drawNumber(numberX + 12, numberY, k2, 0, 0);
				}
			}
		}

		sp = sprites.get(71);
		int rowY = 205;
		int[] panelX = { -55, 55, -55 };
		int[] panelY = { 13, 13, 13 };

		for (int rowIdx = 0; rowIdx < 3; ++rowIdx) {
			canvas.drawRegion(sp, 0, rowIdx * 26, 200, 26, 0, rowY);
			int cardVal = this.cardTypes[rowIdx + 1];

			if (cardVal >= 2) {
				Animation d = avatars[cardVal - 1].portrait;
				d.action = 12;
				AnimationUpdater.update(d);
				int portraitY = rowY + 21;
				drawNode(d, 118, portraitY);

				int nextCardVal = this.cardTypes[rowIdx + 1];
				d = avatars[nextCardVal - 1].portrait;
				d.action = 14;
				AnimationUpdater.update(d);
				drawNode(d, panelX[rowIdx] + 118, portraitY + panelY[rowIdx]);
			}

			rowY += 36;
		}

		int limit = this.betLimit;
		// The centred 288×144 box appears only while betLimit is 30–34.
		if (limit >= 30 && limit < 35) {
			// Shift binds looser than minus: (width - 288) / 2 centres the box.
			int boxX = Canvas2D.screenWidth - 288 >> 1;
			int boxY = Canvas2D.screenHeight - 144 >> 1;
			frameDrawer.draw(boxX, boxY, 24, 12, 1, 16);
			sp = sprites.get(98);
			canvas.drawImage(sp, boxX + (288 - sp.getWidth() >> 1), boxY + 16);
		}
	}

	/**
	 * Resets the game and switches to the given battle step.
	 */
	public final void enterMode(int param, boolean whichBoss) {
		resetGame();
		this.autoPlay = whichBoss;
		soundPlayer.stopAll();

		for (int i2 = 0; i2 < 4; ++i2) {
			Avatar p3 = seats[i2].avatar;
			if (p3 != null) {
				// Every occupied seat's pose is set to action 6 before the new step begins.
				p3.pose.action = 6;
			}
		}

		this.canPong = false;
		if (param == 1) {
			this.canPong = true;
		}

		input.clear();
		// battleStep is set last, after the touch buttons are cleared.
		battleStep = param;
	}

	public final void drawMenuOptions() {
		int[] yPos = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// Without dirty, items are taken from sprite rows in this order. With dirty, they are
		// taken in plain order. Both tables cap menuItemCount at 10.
		int[] yNeg = { 0, 5, 3, 4, 0, 2, 6, 7, 8, 9 };
		Sprite sp;
		int i2;

		if (this.dirty) {
			for (i2 = 0; i2 < menuItemCount; ++i2) {
				if (hintCount == i2) {
					Sprite ing = sprites.get(10);
					// The highlight fades and grows with costs[hintCount]. A value of 1 gives
					// alpha 155 at scale 1.1; 2 gives alpha 55 at scale 1.2.
					canvas.setAlpha(255 - costs[hintCount] * 100);
					float scale = costs[hintCount] * 0.1F + 1.0F;
					canvas.drawScaled(ing, yPos[hintCount] * 31, i2 * 50 + 42, scale, scale);
					canvas.setAlpha(255);
				} else {
					sp = sprites.get(9);
					canvas.drawRegion(sp, 0, yPos[i2] * 31, 162, 31, 20, i2 * 50 + 42);
				}
			}
			return;
		}

		for (i2 = 0; i2 < this.menuItemCount; ++i2) {
			if (hintCount == i2) {
				sp = sprites.get(10);
				canvas.setAlpha(255 - this.costs[hintCount] * 100);
				float scale = this.costs[hintCount] * 0.1F + 1.0F;
				canvas.drawScaled(sp, yNeg[this.hintCount] * 31, i2 * 50 + 42, scale, scale);
				canvas.setAlpha(255);
				continue;
			}
			sp = sprites.get(9);
			canvas.drawRegion(sp, 0, yNeg[i2] * 31, 162, 31, 20, i2 * 50 + 42);
		}
	}

	public final void setupLayout(int param) {
		bgmTrack = 138;
		fontSize = param;
		// Size 10 puts the 14 offset on cursorX; any other size puts it on boardHeight2.
		if (param == 10) {
			cursorBase = 0;
			boardHeight2 = 0;
			cursorX = 14;
			currentStage = 14;
		} else {
			cursorBase = 0;
			boardHeight2 = 14;
			cursorX = 0;
			currentStage = 14;
		}
		for (int i = 0; i < 4; ++i) {
			seats[i].avatar.pose.action = 0;
		}

		for (int i = 0; i < 16; ++i) {
			// Sixteen slots 17 px apart, centred in a 238 px strip. On a 480 px screen left is
			// 121, so slot 0 gets 113 and 129.
			int left = Canvas2D.screenWidth - 238 >> 1;
			int offset = i * 17;
			fanCount[i] = left - 8 + offset;
			words[i] = left + 8 + offset;
		}
		input.clear();
		activeCount = MahjongEngine.activeSeat;
	}

	/**
	 * Registers the touch buttons of the settings/volume dialog.
	 */
	public final void drawVolumeDialog() {
		listCount = 0;
		isMusicOn = soundOn;
		savedBrightness = DisplaySettings.brightness;

		// Stream 3 is AudioManager.STREAM_MUSIC.
		currentVolume = GirlishMj16.audioManager.getStreamVolume(3);
		int maxVol = GirlishMj16.audioManager.getStreamMaxVolume(3);
		// Each volume step moves the knob 231/max px. With max 15 that is 15 px, so volume 10
		// gives 150.
		int step = beatCount = 231 / maxVol;
		int volume = currentVolume;
		if (volume >= maxVol) {
			// At full volume the knob is clamped to the 230 px track end, which step × max can
			// fall short of (15 × 15 = 225).
			sliderValue = 230;
		} else {
			sliderValue = volume * step;
		}

		Sprite sp = sprites.get(120);
		// The dialog is centred on sprite 120, and every button below is placed relative to it.
		this.bpm = (Canvas2D.screenWidth - sp.getWidth()) / 2;
		this.bestScore = (Canvas2D.screenHeight - sp.getHeight()) / 2;

		ButtonRegion touchBtn = new ButtonRegion();
		input.clear();
		int dialogX = this.bpm;
		int dialogY = this.bestScore;

		touchBtn.reset();
		touchBtn.flags = Integer.MIN_VALUE;
		touchBtn.id = 29;
		int okX = dialogX + 35;
		touchBtn.x = okX - 20;
		int buttonY = dialogY + 228;
		int buttonTop = touchBtn.y = buttonY - 15;
		touchBtn.width = 150;
		touchBtn.height = 70;
		touchBtn.mode = 1;
		touchBtn.size = 30;
		touchBtn.centerX = okX;
		touchBtn.centerY = buttonY;
		input.add(touchBtn);

		touchBtn.reset();
		touchBtn.flags = Integer.MIN_VALUE;
		touchBtn.id = 30;
		int stripY = Layout.anchor(dialogX, 402, -103, -35);
		touchBtn.x = stripY - 20;
		touchBtn.y = buttonTop;
		touchBtn.width = 150;
		touchBtn.height = 70;
		touchBtn.mode = 1;
		touchBtn.size = 32;
		touchBtn.centerX = stripY;
		touchBtn.centerY = buttonY;
		input.add(touchBtn);

		touchBtn.reset();
		touchBtn.flags = Integer.MIN_VALUE;
		touchBtn.id = 31;
		touchBtn.x = dialogX + 115;
		int toggleY = touchBtn.y = dialogY + 85;
		touchBtn.width = 115;
		touchBtn.height = 50;
		input.add(touchBtn);

		touchBtn.reset();
		touchBtn.flags = Integer.MIN_VALUE;
		touchBtn.id = 32;
		// Buttons 31 and 32 share one row, 115 px apart.
		touchBtn.x = dialogX + 230;
		touchBtn.y = toggleY;
		touchBtn.width = 115;
		touchBtn.height = 50;
		input.add(touchBtn);

		// Slider knob follows the current volume
		touchBtn.reset();
		touchBtn.flags = Integer.MIN_VALUE;
		touchBtn.id = 33;
		// The knob's 60×60 hit box is centred on the slider position, 78 px into the dialog.
		int knobX = dialogX + 78 + sliderValue;
		touchBtn.x = knobX - 30;
		int knobY = dialogY + 178;
		touchBtn.y = knobY - 30;
		touchBtn.width = 60;
		touchBtn.height = 60;
		touchBtn.mode = 1;
		touchBtn.size = 60;
		touchBtn.centerX = knobX;
		touchBtn.centerY = knobY;
		input.add(touchBtn);
	}

}
