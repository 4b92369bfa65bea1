package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import assets.AssetPath;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import engine.ButtonRegion;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.Sprite;
import java.util.Random;
import util.Geometry;

public final class GameRenderer implements GLSurfaceView.Renderer {

	public static GirlishMj16 game;

	/**
	 * Key codes are handed to regions by index. 43 is skipped, so index 14 maps to 44.
	 */
	public static final int[] buttonIds = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
		51, 52, 53, 54};

	public static InputState input = new InputState();
	public static ScreenInfo canvas = new ScreenInfo();
	public static SpriteLoader imageBank = new SpriteLoader();
	public static AssetPath animator = new AssetPath();
	public static MatchState panelDrawer = new MatchState();

	public static byte[] eventFlags = new byte[32];

	public static int[] chartIdsA = {0, 0, 0, 0, 0};

	public static int[] chartIdsB = {0, 0, 0, 0, 0};

	/**
	 * Seven menu slots: four on the row at y 54 and three at y 134, 88 px apart.
	 */
	public static final int[] slotX = {48, 136, 224, 312, 48, 136, 224};
	public static final int[] slotY = {54, 54, 54, 54, 134, 134, 134};

	static final int CHART_FIXED_LEN = 2048;

	static final int EVENT_RECLEN = 64;

	static final int BMP_TITLE = 3;
	static final int BMP_TITLEBAR = 4;
	static final int BMP_BACKGROUND = 5;
	static final int BMP_BUTTON = 120;
	static final int BMP_GLOW = 121;
	static final int BMP_BANNER = 130;
	static final int BMP_CHEER = 136;
	static final int BMP_PEACH = 20;
	static final int BMP_BULLET = 22;
	static final int BMP_POINT = 26;
	static final int BMP_POINT_FRM_W = 20;
	static final int BMP_POINT_FRM_H = 14;
	static final int BMP_FONT = 11;
	static final int BMP_NEJIBUST_BASE = 51;

	private static final int HINT_CONFIG = 50;

	public int dialogTimer;
	public int subState;
	public int tileCount;
	public int columnCount;
	public int rowCount;

	public int[] iconX;

	public int[] colOffsets;

	public int[] colWidths;

	public ProgressDialog loadingDialog;

	public int frameCounter2;

	public Character activePlayer;

	public int selectedNo;

	public int gameMode = 1;
	public int step = 0;
	public boolean initialized = false;

	public byte mode;

	public byte[] buffer;

	public byte[] workBuffer;

	public boolean dirty;

	public Random random;

	public boolean busy2;
	public boolean soundOn;
	public boolean finished;
	public boolean finished2;
	public int point;
	public int scoreCreate;
	public Actor[] enemies;
	public int enemyCount;
	public int point2;
	public Character[] units;
	public int introStep;
	public EventScript eventScript;
	public Sprite logoImage;
	public int logoState;
	public int hitTimer;
	public DialogBox gameOverNode;
	public int loadState;
	public int[] bets;
	public boolean hasBonus;
	public int helpPage;
	public int boardWidth;
	public int boardHeight;
	public int buttonCount;
	public int hintCount;
	public String message;
	public Sprite[] frames;
	public int[][] frameOffsets;
	public int[] advances;
	public int[] cursorOffsets;
	public DialogBox background2;
	public int panelX;
	public int panelY;
	public int cursorY;
	public boolean paused;

	public GirlishMj16 host;
	public Controller controller;
	public TextView statusText;
	public Paint paint;

	final int MENU_POINT_Y_STEP = 42;

	final int STATE_INTRO = 3;

	public static void saveChartData() {
		byte[] buf = new byte[CHART_FIXED_LEN];
		InputState.openRecord("chart_49");
		int ofs = 0;
		for (int i = 0; i < chartIdsA.length; i++) {
			InputState.putInt(chartIdsA[i], buf, ofs);
			ofs += 4;
		}
		for (int i = 0; i < chartIdsB.length; i++) {
			InputState.putInt(chartIdsB[i], buf, ofs);
			ofs += 4;
		}
		// With five ids per array, ofs is 40, so only the first 40 bytes of the 2048-byte buffer
		// are written.
		if (ofs < CHART_FIXED_LEN) InputState.writeRecord(ofs, buf);
	}

	public static void addTitleWidgets() {
		ButtonRegion ds = new ButtonRegion();
		// Regions are cleared first, so this replaces every existing hit area.
		input.clearRegions();
		ds.reset();
		ds.tag = Integer.MIN_VALUE;
		ds.keyCode = 29;
		ds.x = Geometry.sum(ScreenInfo.originX, ScreenInfo.screenWidth, -110, -20);
		ds.y = Geometry.sum(ScreenInfo.originY, ScreenInfo.screenHeight, -45, -20);
		ds.width = 130;
		ds.height = 70;
		ds.linkMode = 1;
		ds.altKeyCode = 30;
		ds.touchX = ScreenInfo.screenWidth - 110;
		ds.touchY = ScreenInfo.screenHeight - 45;
		input.addRegion(ds);
	}

	public static void addSideWidget() {
		// Unlike the other builders, this one does not clear regions, so it appends to the set
		// built last.
		ButtonRegion ds = new ButtonRegion();
		ds.reset();
		ds.tag = Integer.MIN_VALUE;
		ds.keyCode = 54;
		ds.x = ScreenInfo.originX + ScreenInfo.screenWidth - 80;
		ds.y = ScreenInfo.originY + 0;
		ds.width = 80;
		ds.height = 60;
		ds.linkMode = 1;
		ds.altKeyCode = 50;
		ds.touchX = ScreenInfo.originX + ScreenInfo.screenWidth - 70;
		ds.touchY = ScreenInfo.originY + 5;
		input.addRegion(ds);
	}

	public static void addIconRow(int count, int xBase, int yBase) {
		ButtonRegion rds = new ButtonRegion();
		input.clearRegions();
		for (int i = 0; i < count; i++) {
			rds.reset();
			rds.tag = Integer.MIN_VALUE;
			rds.keyCode = buttonIds[i];
			// Buttons are 84 px wide on a 104-px pitch, leaving 20-px gaps; button 2 starts at
			// originX + xBase + 208. count must not exceed the 25 entries of buttonIds.
			rds.x = i * 104 + (ScreenInfo.originX + xBase);
			rds.y = ScreenInfo.originY + yBase;
			rds.width = 84;
			rds.height = 60;
			input.addRegion(rds);
		}
	}

	public static void addMenuButtons() {
		ButtonRegion ds = new ButtonRegion();
		input.clearRegions();
		for (int i = 0; i < 7; i++) {
			ds.reset();
			ds.tag = Integer.MIN_VALUE;
			ds.keyCode = buttonIds[i];
			// Each hit box extends 10 px left and up from its slot, so slot 0 covers x 38..99 and
			// y 44..115. These positions are not shifted by originX.
			ds.x = slotX[i] - 10;
			ds.y = slotY[i] - 10;
			ds.width = 62;
			ds.height = 72;
			input.addRegion(ds);
		}
		ds.reset();
		ds.tag = Integer.MIN_VALUE;
		ds.keyCode = 54;
		int left = ScreenInfo.originX + 348;
		ds.x = left - 20;
		int top = ScreenInfo.originY + ScreenInfo.screenHeight - 45;
		ds.y = top - 20;
		ds.width = 150;
		ds.height = 70;
		ds.linkMode = 1;
		ds.altKeyCode = 36;
		ds.touchX = left;
		ds.touchY = top;
		input.addRegion(ds);
	}

	public static void drawNode(DialogBox dd, int xBase, int yBase) {
		if (dd == null) return;
		DialogBox parent = dd.prt;
		// Ancestors are drawn first, each shifted by its anchor, so a parent always lies under its
		// child.
		if (parent != null) drawNode(parent, parent.anchorX + xBase, parent.anchorY + yBase);

		int imageId = dd.imageId;
		// ids above 1000 refer to a character sheet loaded from /pak/<id>.chr
		if (imageId > 1000) {
			SpriteLoader loader = GameRenderer.imageBank;
			imageId -= 1000;
			byte frame = dd.frame;
			int x = xBase + dd.posX;
			int y = yBase + dd.posY;
			int flags = dd.flags;
			CharacterSheet sheet;
			// Sheets are cached in SpriteLoader.sheets and parsed only on first use. If the
			// resource is missing, the slot stays null, nothing is drawn and the load is tried
			// again on the next call.
			if (imageId > 0) {
				CharacterSheet[] sheets = SpriteLoader.sheets;
				sheet = sheets[imageId];
				if (sheet == null) {
					String path = SpriteLoader.pathBuilder.delete(0, 16).append("/pak/").append(imageId).append(".chr").toString();
					byte[] data = InputState.loadResource(path);
					if (data != null) {
						sheet = new CharacterSheet();
						sheets[imageId] = sheet;
						// chip table: 4 shorts per chip starting at offset 11
						sheet.chips = new short[(sheet.chipCount = data[10]) * 4];
						for (int n = 0; n < sheet.chipCount; n++) {
							int dst = n * 4;
							int src = n * 8 + 11;
							sheet.chips[dst] = InputState.readShort(src, data);
							sheet.chips[dst + 1] = InputState.readShort(src + 2, data);
							sheet.chips[dst + 2] = InputState.readShort(src + 4, data);
							sheet.chips[dst + 3] = InputState.readShort(src + 6, data);
						}
						int ofs = sheet.chipCount * 8 + 11;
						byte b = data[ofs];
						if (b <= 0) {
							data[ofs] = b;
						}
						// Adding 256 and masking reads the byte as unsigned, so the frame count is
						// 0..255.
						int frameCount = data[ofs] + 256 & 0xff;
						sheet.frameCount = frameCount;
						int pos = ofs + 1;
						sheet.frameChips = new short[frameCount][];
						sheet.frameX = new short[frameCount][];
						sheet.frameY = new short[frameCount][];
						// each frame: count byte, then (chip, x, y) shorts per entry
						for (int f = 0; f < sheet.frameCount; f++) {
							byte cnt = data[pos++];
							short[] chipIds = sheet.frameChips[f] = new short[cnt];
							short[] xs = sheet.frameX[f] = new short[cnt];
							short[] ys = sheet.frameY[f] = new short[cnt];
							for (int c = 0; c < cnt; c++) {
								chipIds[c] = InputState.readShort(pos, data);
								xs[c] = InputState.readShort(pos + 2, data);
								ys[c] = InputState.readShort(pos + 4, data);
								pos += 6;
							}
						}
						// embedded image data follows the frame table
						short len = InputState.readShort(pos, data);
						pos += 2;
						byte[] img = new byte[len];
						System.arraycopy(data, pos, img, 0, len);
						(sheet.image = new Sprite(img, 0, len)).getWidth();
						sheet.image.getHeight();
					} else {
						sheet = null;
					}
				}
			} else {
				sheet = null;
			}
			if (sheet != null) {
				short[] chips = sheet.chips;
				short[] chipIds = sheet.frameChips[frame];
				short[] xs = sheet.frameX[frame];
				short[] ys = sheet.frameY[frame];
				for (int n = 0; n < chipIds.length; n++) {
					int chipId = InputState.toUnsigned(chipIds[n]);
					if (chipId >= 128) {
						// ids from 128 up are separate images
						short dx = xs[n];
						short dy = ys[n];
						// Chip 128 maps to sprite 512, chip 129 to sprite 513, and so on.
						chipId += 384;
						Sprite spr = loader.get(chipId);
						// Flag 1 mirrors horizontally, so the offset is reflected about x: a 20-px
						// sprite at dx 5 lands at x - 25.
						if (flags == 1) {
							int ox = -(spr.getWidth() + dx);
							loader.screen.drawRegionEx(spr, 0, 0, spr.getWidth(), spr.getHeight(), x + ox, y + dy, flags);
						} else if (flags != 0) {
							loader.screen.drawRegionEx(spr, 0, 0, spr.getWidth(), spr.getHeight(), x + dx, y + dy, flags);
						} else {
							loader.screen.drawImage(spr, dx + x, dy + y);
						}
					} else {
						int idx = InputState.toUnsigned(chipIds[n]) << 2;
						// The index is the chip number times 4, so chip 2 reads chips[8..11]. Chip
						// 0 gives index 0 and is never drawn.
						if (idx > 0) {
							short sx = chips[idx];
							short sy = chips[idx + 1];
							int sw = InputState.toUnsigned(chips[idx + 2]);
							idx += 3;
							int sh = InputState.toUnsigned(chips[idx]);
							int ox = xs[n];
							short dy = ys[n];
							if (flags == 1) {
								ox = -(ox + sw);
							}
							loader.screen.drawRegionEx(sheet.image, sx, sy, sw, sh, x + ox, y + dy, flags);
						}
					}
				}
			}
			return;
		}
		// Bit 0x1000 requests scaling; drawScreen sets the same bit through drawFlags 4096.
		if ((dd.flags & 0x1000) != 0) {
			canvas.setScale(dd.scaleX, dd.scaleY);
		}
		SpriteLoader loader = GameRenderer.imageBank;
		short id = dd.imageId;
		// The result of get is discarded; the draw reads SpriteLoader.images[id] directly.
		loader.get(id);
		loader.screen.drawRegionEx(SpriteLoader.images[id], dd.srcX, dd.srcY, dd.srcW, dd.srcH, xBase + dd.posX, yBase + dd.posY, dd.flags);
	}

	public static void drawDirectionArrow(int x, int y, int arrowId) {
		Sprite arrowSpr = imageBank.get(BMP_BULLET);
		if (arrowSpr == null) return;
		// off >> 2 is 0 for ticks 0..3 and 1 for ticks 4..7, so the arrow bobs one pixel every
		// four ticks. arrowId 3 moves right, 2 left, 1 down and anything else up.
		int off = FrameTimer.tick & 0x07;
		if (arrowId == 3) {
			canvas.drawFrame(arrowSpr, arrowId, 28, 26, x + (off >> 2), y);
		} else if (arrowId == 2) {
			canvas.drawFrame(arrowSpr, arrowId, 28, 26, x - (off >> 2), y);
		} else if (arrowId == 1) {
			canvas.drawFrame(arrowSpr, arrowId, 28, 26, x, y + (off >> 2));
		} else {
			canvas.drawFrame(arrowSpr, arrowId, 28, 26, x, y - (off >> 2));
		}
	}

	public static void drawScrollingBackground() {
		Sprite backgroundSpr = imageBank.get(BMP_PEACH);
		if (backgroundSpr == null) return;
		// Copies step by width - 2 and overlap by 2 px, and screenWidth / step + 2 copies are
		// drawn. A 66-px image on a 480-px screen steps 64 and draws nine copies up to x 512. The
		// image must be wider than 2 px.
		int repeatCount = (backgroundSpr.getWidth() - 2);
		int repeatCountX = (ScreenInfo.screenWidth / repeatCount) + 1;
		for (int y = repeatCountX, x = 0; y >= 0; y--, x += repeatCount) {
			canvas.drawImage(backgroundSpr, x, 0);
		}
	}

	/** 数値を描画する。flags: 1=符号表示, 2=右寄せ, 4=別色の数字。 */
	public static void drawNumber(int x, int y, int number, int font, int flags) {
		int[] digits = new int[10];
		int[] sizeX = {
			12,
			12,
			11,
			8,
			12
		};
		int[] sizeY = {
			14,
			14,
			13,
			9,
			14
		};
		int drawn = 0;
		int sign;
		if (number < 0) {
			number = -number;
			sign = -1;
		} else {
			sign = 0;
		}

		int count = 0;
		// Digits are stored least significant first. Ten slots hold any int, and zero still yields
		// one digit.
		for (int i = 0; i < 10; i++) {
			int d = number % 10;
			digits[count] = d;
			if ((flags & 4) != 0) {
				d += 10;
				digits[count] = d;
			}
			number /= 10;
			count++;
			if (number == 0) {
				break;
			}
		}

		Sprite _img = imageBank.get(font + BMP_FONT);
		// font indexes both size tables, so it must be 0..4; its image is BMP_FONT + font.
		int x2 = sizeX[font];
		int y2 = sizeY[font];

		// With flag 2, x is the right edge. 123 in font 3 (8 px) at x 100 puts digits at 92, 84
		// and 76, and any sign at 68.
		if ((flags & 2) != 0) {
			int ox = x - x2;
			while (drawn < count) {
				canvas.drawFrame(_img, digits[drawn], x2, y2, ox, y);
				drawn++;
				ox -= x2;
			}

			if (sign < 0) {
				canvas.drawFrame(_img, 12, x2, y2, ox, y);
			} else if ((flags & 1) != 0) {
				canvas.drawFrame(_img, 11, x2, y2, ox, y);
			}
		} else {
			if (sign < 0) {
				canvas.drawFrame(_img, 12, x2, y2, x, y);
				x += x2;
			} else if ((flags & 1) != 0) {
				canvas.drawFrame(_img, 11, x2, y2, x, y);
				x += x2;
			}

			for (int i = count - 1; i >= 0; i--) {
				canvas.drawFrame(_img, digits[i], x2, y2, drawn * x2 + x, y);
				drawn++;
			}
		}
	}

	public static void drawActor(Actor act, int x, int y, int templatePaletteNo, int scrNo, int routeNo) {
		if (act == null) return;

		// Bit 1 of routeNo selects the info view, drawn with the body's own flags. Otherwise scrNo
		// (0..3) picks a facing flag and offset, and the body's flags are restored after drawing.
		int showInfo = routeNo & 0x02;
		if (showInfo != 0) {
			AssetPath.prepare(act.body);
			drawNode(act.body, x, y);
		} else {
			AssetPath.prepare(act.body);
			DialogBox body = act.body;
			int oldFlg = body.flags;

			// 向きごとの描画フラグ
			int[] rassFilters = {
				0x00000000,
				0x00800000,
				0x00400000,
				0x00200000,
			};
			body.flags = rassFilters[scrNo];
			drawNode(body, x, y);
			act.body.flags = oldFlg;

			Sprite shapeSpr = imageBank.get(BMP_NEJIBUST_BASE);
			int fx = x + (new int[]{28, 32, 0, -4})[scrNo];
			int fy = y + (new int[]{38, 6, 0, 32})[scrNo];
			int sFlg = rassFilters[scrNo];

			if (shapeSpr != null) {
				// The shape is a 14-px cell chosen by templatePaletteNo.
				canvas.drawRegionEx(shapeSpr, templatePaletteNo * 14, 0, 14, 14, fx, fy, sFlg);
			}
		}

		if (showInfo != 0) {
			if (templatePaletteNo >= 0) {
				Sprite racIcon = imageBank.get(BMP_BANNER);
				canvas.drawFrame(racIcon, templatePaletteNo, 12, 12, x + 65, y + 26);
			}

			if ((routeNo & 0x0004) != 0) {
				Sprite subImg = imageBank.get(BMP_CHEER);
				canvas.drawImage(subImg, x + 5, y + 26);
			}

			// Palette 4 shows altValue instead of value.
			if (templatePaletteNo == 4) {
				drawNumber(x + 70, y + 56, act.altValue, 3, 2);
			} else {
				drawNumber(x + 70, y + 56, act.value, 3, 2);
			}
		}
	}

	/** メニューのカーソルを描画する。 */
	public static void drawCursor(int x, int y) {
		Sprite _imgCursor = imageBank.get(BMP_POINT);
		if (_imgCursor == null) return;
		// The compound assignment writes the masked value back, so every call also wraps the
		// shared FrameTimer.tick into 0..7, and drawDirectionArrow and other readers see that
		// value.
		int cursor2 = FrameTimer.tick &= 0x07;
		canvas.drawFrame(_imgCursor, (cursor2 >> 2), BMP_POINT_FRM_W, BMP_POINT_FRM_H, x - 18, y);
	}

	public final void initGame() {
		if (busy2) {
			SpriteLoader.releaseImages();
			SpriteLoader.releaseSheets();
			clearSprites();
			panelDrawer.reset();
			return;
		}

		if (introStep == STATE_INTRO) {
			SpriteLoader.releaseImages();
			clearSprites();
			panelDrawer.reset();
			for (int j = 0; j < units.length; j++) units[j] = new Character();

			// Clears indices 31 down to 0, so enemies needs at least 32 slots.
			for (int j = 31; j >= 0; j--) enemies[j] = null;

			scoreCreate = 0;

			byte[] data = new byte[CHART_FIXED_LEN];
			if (InputState.openRecord("chart_49")) {
				InputState.readRecord(CHART_FIXED_LEN, data);
				// A first int of zero or less leaves both id arrays unchanged, so a stored
				// chartIdsA[0] of 0 also discards chartIdsB.
				if (InputState.getInt(0, data) > 0) {
					int ofs = 0;
					for (int j = 0; j < chartIdsA.length; j++) {
						chartIdsA[j] = InputState.getInt(ofs, data);
						ofs += 4;
					}
					for (int j = 0; j < chartIdsB.length; j++) {
						chartIdsB[j] = InputState.getInt(ofs, data);
						ofs += 4;
					}
				}
			}
			try {
				byte[] rec = new byte[EVENT_RECLEN];
				if (InputState.openRecord("event_49-0")) {
					InputState.readRecord(EVENT_RECLEN, rec);
					// Copies min(32, 64) = 32 bytes. Any exception is swallowed, and flags not yet
					// copied keep their previous values.
					for (int j = 0, ofs = 0; j < eventFlags.length && ofs < EVENT_RECLEN; j++, ofs++) eventFlags[j] = rec[ofs];
				}
			} catch (Exception e) {
			}
			eventScript = null;
			// Setting busy2 makes the next call release images, sheets and sprites and return
			// without reloading.
			busy2 = true;
			return;
		}
	}

	public final void drawScreen() {
		int page = helpPage;
		if (page == 10000) return;

		if (page == HINT_CONFIG) {
			if (message != null) {
				drawScrollingBackground();
				canvas.drawText(message, 21, 420, 0, dialogTimer, 32, 12);
			}
		} else if (page == 60) {
			if (hasBonus) {
				Sprite _imgTitle = imageBank.get(BMP_TITLE);
				canvas.drawImage(_imgTitle, 0, 0);
				Sprite _imgBar = imageBank.get(BMP_TITLEBAR);
				canvas.drawImage(_imgBar, 190, 215);
				drawMenuOptions();
			} else {
				drawGameScreen();
			}
			Sprite iface = imageBank.get(BMP_BUTTON);
			int sx = panelX;
			int sy = panelY;
			canvas.drawImage(iface, sx, sy);
			Sprite glow = imageBank.get(BMP_GLOW);
			// The glow marks the sound setting: at +146 when on and +266 when off.
			if (soundOn) {
				canvas.drawImage(glow, sx + 146, sy + 98);
			} else {
				canvas.drawImage(glow, sx + 266, sy + 98);
			}
		} else if (page == 70) {
			Sprite _imgBack = imageBank.get(110);
			canvas.drawImage(_imgBack, 0, 0);
		} else if ((page < 80 || page >= 90) && page >= 10 && page <= 20) {
			if (hasBonus) {
				Sprite _imgTitle = imageBank.get(BMP_TITLE);
				if (_imgTitle != null) {
					// The shift applies after the subtraction, so this centres the image:
					// (screenWidth - width) / 2.
					int sx = ScreenInfo.screenWidth - _imgTitle.getWidth() >> 1;
					int sy = ScreenInfo.screenHeight - _imgTitle.getHeight() >> 1;
					canvas.drawImage(_imgTitle, sx, sy);
				}
				int p = helpPage;
				if (p >= 11 && p <= 15) {
					imageBank.get(BMP_TITLEBAR);
					Sprite _imgLogo = logoImage;
					if (_imgLogo != null && logoState > 0) {
						if (frameCounter2 <= 0) {
							canvas.drawImage(_imgLogo, 190, 215);
						} else {
							// 8x8 のタイルごとにずらして描画
							for (int i = 0; i < tileCount; i++) {
								canvas.drawRegion(logoImage,
									i % columnCount * 8,
									i / columnCount * 8,
									8,
									8,
									190 + iconX[i],
									215 + colOffsets[i]);
							}
						}
					}
				} else if (p >= 20) {
					Sprite _imgBoard = imageBank.get(BMP_TITLEBAR);
					canvas.drawImage(_imgBoard, 190, 215);
					drawMenuOptions();
				}

				Sprite _imgHead = imageBank.get(BMP_BACKGROUND);
				if (_imgHead != null) {
					canvas.drawImage(_imgHead, 20, 290);
				}
				drawSprites();
			} else {
				canvas.setAlpha(200);
				canvas.fillRect(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight, 0);
				canvas.setAlpha(255);
				Sprite _imgFrame = imageBank.get(105);
				// The board is measured in 12-px cells; a 20-cell board on a 320-px screen starts
				// at y 40.
				int top = ScreenInfo.screenHeight - boardHeight * 12 >> 1;
				int frameW = _imgFrame.getWidth();
				int w = boardWidth;
				int startX = (w * 12 - frameW >> 1) + 10;
				int startY = top + 24;
				panelDrawer.drawPanel(10, top, w, boardHeight, 1, 16);
				// Menu items are drawn only when the board is at least 17 by 18 cells.
				if (boardWidth >= 17 && boardHeight >= 18) {
					// Item i reads the 27-px strip at row i*27 of image 105 and sits 42 px below
					// the previous item.
					for (int i = 0; i < buttonCount; i++, startY += MENU_POINT_Y_STEP) {
						if (i == hintCount) {
							// 選択中の項目は拡大して描画
							canvas.drawFlags = 4096;
							canvas.setScale(1.1f, 1.1f);
							canvas.drawRegion(_imgFrame, 0, i * 27, 113, 27, startX, startY);
							// Reset so later draws are not scaled.
							canvas.drawFlags = 0;
							drawCursor(startX - 2, startY);
						} else {
							canvas.drawRegion(_imgFrame, 0, i * 27, 113, 27, startX, startY);
						}
					}
				}
			}
		}
	}
}
