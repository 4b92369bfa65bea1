package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import anim.AssetPath;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import data.GameData;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import java.util.Random;

/**
 * Renders the game screen and drives the deal and discard animations.
 */

public final class GameRenderer implements GLSurfaceView.Renderer
{

	public static GirlishMj16 game;

	public static SoundPlayer soundPlayer = new SoundPlayer();          // Sound player.
	public static ScreenInfo canvas = new ScreenInfo();                 // Screen drawing.
	public static SpriteBank imageBank = new SpriteBank();              // Image bank.
	public static AssetPath animator = new AssetPath();                 // Image animator.
	public static MusicPlayer panelDrawer = new MusicPlayer();          // Panel back drawer.

	private static final int PHASE1 = 0;

	public int lowerStart;
	public int lowerEnd;
	public int upperStart;
	public int upperEnd;
	public int[] colOffsets;
	public ProgressDialog progressDialog;
	public int frameCounter;
	public Character activePlayer;
	public int frameCounter2;
	public int level = 1;
	public boolean dirty = false;
	public byte mode;
	public byte[] buffer;
	public byte[] backupBuffer;
	public boolean soundOn;
	public Random random;
	public int ticks;
	public boolean paused;
	public boolean loaded;
	public int phase2;
	public int level2;
	public int cursorX;
	public Actor[] actors;
	public int playerCount;
	public int currentPlayer;
	public Character[] units;
	public GameLogic logic;
	public GameState gameState;
	public int[] discardPile;
	public int discardCount;
	public int[] resultValues;
	public int handSize;
	public Tile[] effects;
	public DialogBox[] dialogButtons;
	public int dealState;
	public int[] lowerWallX;
	public int[] upperWallX;
	public int offsetX;
	public int offsetY;
	public int activeCount;
	public DialogBox backgroundNode;

	public Sprite[][] frames;
	public Sprite[] images;
	public int[][] frameOffsets;
	public int[] advances;
	public int[] baseline;
	public int[] shiftX;
	public int[] shiftY;

	public int actionValue;
	public int actionTile;
	public int battleStep;
	public boolean autoPlay;
	public boolean canPong;
	public DialogBox gameOverNode;
	public BoardView boardView;

	public TextView statusText;
	public Paint paint;

	public final void drawScene() {
		if (this.battleStep <= 0) {
			return;
		}

		// From step 40 only the HUD, wall and results are drawn. Results appear from step 45 once
		// sprites are clear, or unconditionally from step 80.
		if (this.battleStep >= 40) {
			drawHud();
			drawPlacedTiles();
			if (this.battleStep >= 45 && (this.battleStep >= 80 || isAllClear())) {
				int[] iArr = {212, 242, 272};
				int[] iArr2 = {164, 195, 169};
				this.gameOverNode.kind = 3;
				for (int i = 0; i < 3; i++) {
					this.gameOverNode.value = this.resultValues[i];
					animator.update(this.gameOverNode);
					drawNode(this.gameOverNode, iArr[i], iArr2[i]);
				}
				return;
			}
			return;
		} else if (this.canPong) {
			return;
		}

		drawScrollingBackground();

		if (this.phase2 == PHASE1) {
			Sprite sprite = imageBank.getSprite(63);
			canvas.draw(sprite, 0, 6);
			sprite = imageBank.getSprite(75);
			canvas.draw(sprite, 400, 10);
			// Values up to 9 are one digit; two-digit levels start 8 px further left to keep the
			// same right edge.
			if (this.level2 < 9) {
				drawNumber(430, 12, this.level2 + 1, 4, 0);
			} else {
				drawNumber(422, 12, this.level2 + 1, 4, 0);
			}
		} else {
			Sprite sprite = imageBank.getSprite(64);
			canvas.draw(sprite, 0, 6);
		}

		Sprite sprite2 = imageBank.getSprite(135);
		canvas.draw(sprite2, 408, 35);
		sprite2 = imageBank.getSprite(133);
		// Cycles through four frames on the animation tick.
		canvas.drawFrame(sprite2, GameLogic.animationTick & 3, 15, 15, 414, 37);
		// Players are drawn in seat order 2, 3, 1, 0.
		int[] iArr =  {2, 3, 1, 0};
		for (int i = 0; i < this.playerCount; i++) {
			Character character = this.units[iArr[i]];
			int i2 = GameData.seatX[iArr[i]];
			int i3 = GameData.seatY[iArr[i]];
			if (this.autoPlay) {
				// A wind index of -1 is passed while autoPlay is on.
				drawActor(character.actor, i2, i3, -1, 0, 3);
			} else {
				drawActor(character.actor, i2, i3, character.profile.windIndex, 0, 3);
			}
		}

		if (this.battleStep >= 11 && this.battleStep < 25 && this.autoPlay) {
			sprite2 = imageBank.getSprite(130);
			for (int i2 = 0; i2 < 4; i2++) {
				canvas.drawFrame(sprite2, i2, 12, 12, i2 * 16 + 210, 105);
			}
		}

		if (this.battleStep >= 15 && this.autoPlay) {
			int[] iArr2 = {212, 242, 272};
			int[] iArr3 = {164, 195, 169};
			this.gameOverNode.kind = 3;
			for (int i2 = 0; i2 < 3; i2++) {
				this.gameOverNode.value = this.resultValues[i2];
				animator.update(this.gameOverNode);
				drawNode(this.gameOverNode, iArr2[i2], iArr3[i2]);
			}
		}

		if ((this.battleStep >= 25 || !this.autoPlay) && isAllClear()) {
			sprite2 = imageBank.getSprite(130);
			for (int i2 = 0; i2 < 4; i2++) {
				canvas.drawFrame(sprite2, this.units[i2].profile.windIndex, 12, 12, GameData.seatX[i2] + 65, GameData.seatY[i2] + 26);
			}
			if (this.battleStep >= 25) {
				sprite2 = imageBank.getSprite(136);
				canvas.draw(sprite2, GameData.seatX[GameLogic.dealerSeat] + 5, GameData.seatY[GameLogic.dealerSeat] + 26);
			}
		}
		// Centered panel with its two buttons.
		if (this.battleStep < 35 || this.battleStep > 36) {
			return;
		}
		// Centres the 288x144 panel; on a 480-wide screen the left edge is (480 - 288) >> 1 = 96.
		int i = (ScreenInfo.width - 288) >> 1;
		int i3 = (ScreenInfo.height - 144) >> 1;
		panelDrawer.drawPanel(i, i3, 24, 12, 1, 16);
		sprite2 = imageBank.getSprite(96);
		canvas.draw(sprite2, ((288 - sprite2.getWidth()) >> 1) + i, i3 + 16);
		animator.update(dialogButtons[0]);
		drawNode(dialogButtons[0], i + 24, i3 + 72);
		animator.update(dialogButtons[1]);
		drawNode(dialogButtons[1], i + 24 + 137, i3 + 72);
	}

	public final void loadFrames() {
		int i2;
		int i;
		for (i = 0; i < 5; i++) {
			frames[0][i] = imageBank.getSprite(149 + i);
		}
		for (i = 0; i < 5; i++) {
			frames[1][i] = imageBank.getSprite(154 + i);
		}
		for (i = 0; i < 5; i++) {
			frames[2][i] = imageBank.getSprite(159 + i);
		}
		for (i = 0; i < 5; i++) {
			frames[3][i] = imageBank.getSprite(164);
		}
		for (i = 0; i < 5; i++) {
			frames[4][i] = imageBank.getSprite(169 + i);
		}
		for (i = 0; i < 5; i++) {
			frames[5][i] = imageBank.getSprite(174);
		}
		for (i = 0; i < 5; i++) {
			frames[6][i] = imageBank.getSprite(179 + i);
		}
		for (i = 0; i < 5; i++) {
			frames[7][i] = imageBank.getSprite(184);
		}
		for (i = 0; i < 5; i++) {
			frames[8][i] = imageBank.getSprite(189 + i);
		}
		for (i = 0; i < 5; i++) {
			frames[9][i] = imageBank.getSprite(174);
		}

		images[0] = imageBank.getSprite(209);
		images[1] = imageBank.getSprite(174);
		images[2] = imageBank.getSprite(210);
		images[3] = imageBank.getSprite(164);
		images[4] = imageBank.getSprite(211);
		images[5] = imageBank.getSprite(174);
		images[6] = imageBank.getSprite(212);
		images[7] = imageBank.getSprite(184);
		images[8] = imageBank.getSprite(211);
		images[9] = imageBank.getSprite(174);

		// Rows 0 to 9 of frameOffsets need at least 10 entries each, and frames needs 10 rows of
		// 5.
		for (i2 = 0; i2 < 10; i2++) {
			frameOffsets[0][i2] = 24*i2;
			frameOffsets[1][i2] = 24*i2;
			frameOffsets[2][i2] = 24*i2;
			frameOffsets[3][i2] = 0;
		}
		advances[0] = 24;
		baseline[0] = 40;
		advances[1] = 24;
		baseline[1] = 40;
		advances[2] = 24;
		baseline[2] = 24;
		advances[3] = 12;
		baseline[3] = 33;

		for (i2 = 0; i2 < 10; i2++) {
			frameOffsets[4][i2] = 17*i2;
			frameOffsets[5][i2] = 17*i2;
			frameOffsets[6][i2] = 24*i2;
			frameOffsets[7][i2] = 0;
			frameOffsets[8][i2] = 17*i2;
			frameOffsets[9][i2] = 17*i2;
		}
		advances[4] = 17;
		baseline[4] = 35;
		advances[5] = 17;
		baseline[5] = 35;
		advances[6] = 24;
		baseline[6] = 24;
		advances[7] = 12;
		baseline[7] = 33;
		advances[8] = 17;
		baseline[8] = 35;
		advances[9] = 17;
		baseline[9] = 35;

		// Sets 2 and 3 are shifted left by one advance.
		shiftX[2] = -advances[2];
		shiftY[2] = 0;
		shiftX[3] = -advances[3];
		shiftY[3] = 0;
	}

	public final boolean updateStateMachine() {
		switch (this.dealState) {
			// Opens the wall by one column per call until lowerStart reaches 0. It then clamps
			// both ends and parks in state 100, which always reports done.
			case 10:
				this.upperEnd++;
				this.lowerStart--;
				soundPlayer.play(25);
				if (this.lowerStart <= 0) {
					this.lowerStart = 0;
					this.upperEnd = 14;
					this.dealState = 100;
				}
				break;
			case 20:
				Character character = this.units[this.currentPlayer];
				Discard discard = character.discard;
				int tileX;
				if (GameLogic.dealerSeat == 1) {
					// Each deal consumes two wall columns, four tiles. With dealer seat 1, the
					// upper wall is used up to index 14 and then dealing moves to the lower wall.
					if (this.upperStart >= 14) {
						tileX = this.lowerWallX[this.lowerStart];
						this.upperStart = 14;
						this.lowerStart += 2;
					} else {
						tileX = this.upperWallX[this.upperStart];
						this.upperStart += 2;
					}
				} else if (this.lowerEnd <= 0) {
					this.upperEnd -= 2;
					tileX = this.upperWallX[this.upperStart];
				} else {
					this.lowerEnd -= 2;
					tileX = this.lowerWallX[this.lowerStart];
				}
				int index = 0;
				// Each deal moves four tiles as a 2x2 block. Bit 0 of index picks the column 17 px
				// apart, and bit 1 picks the stacked layer 7 px apart.
				while (index < 4) {
					Tile motion = new Tile();
					motion.type = 2;
					motion.owner = (byte) this.currentPlayer;
					motion.layer = (byte) 2;
					motion.face = (byte) 1;
					motion.x = tileX + ((index & 1) * 17);
					// The source row matches the wall rows drawn by drawPlacedTiles: upper at
					// 103/110 and lower at 167/174. The dice total and the dealer seat choose
					// which row is drawn from.
					if (GameLogic.dealerSeat == 1) {
						if (GameLogic.diceTotal >= 6) {
							motion.y = 167 + ((index >> 1) * 7);
						} else {
							motion.y = 103 + ((index >> 1) * 7);
						}
					} else if (GameLogic.diceTotal >= 6) {
						motion.y = 103 + ((index >> 1) * 7);
					} else {
						motion.y = 167 + ((index >> 1) * 7);
					}
					motion.steps = (byte) 5;
					motion.targetX = character.baseX + ((discard.count + index) * character.stepX);
					motion.targetY = character.baseY + ((discard.count + index) * character.stepY);
					// Velocities are fixed point with 10 fraction bits, spread over the step
					// count. A target 100 px to the right over 5 steps gives (100 << 10) / 5 =
					// 20480, which is 20 px per step.
					motion.velocityX = (((motion.targetX - motion.x) << 10) / 5);
					motion.velocityY = (((motion.targetY - motion.y) << 10) / 5);
					addSprite(motion);
					index++;
				}
				soundPlayer.play(26);
				this.dealState = 25;
				break;
			// States 20 and 25 alternate, so while dealing, true is returned on every second call,
			// once per dealt block.
			case 25:
				this.dealState = 20;
				return true;
			case 100:
				return true;
			default:
				break;
		}
		return false;
	}

	public final void drawPlacedTiles() {
		if (this.dealState <= 0) {
			return;
		}

		int i = this.upperStart;
		while (i < this.upperEnd) {
			// Indices outside the wall array are skipped rather than drawn. Each column is drawn
			// as two stacked tiles 7 px apart.
			if (i >= 0 && i < this.upperWallX.length) {
				int tileX = this.upperWallX[i];
				drawCard(1, tileX, 110, 2, 2);
				drawCard(1, tileX, 103, 2, 2);
			}
			i++;
		}
		i = this.lowerStart;
		while (i < this.lowerEnd) {
			if (i >= 0 && i < this.lowerWallX.length) {
				int tileX = this.lowerWallX[i];
				drawCard(1, tileX, 174, 2, 2);
				drawCard(1, tileX, 167, 2, 2);
			}
			i++;
		}
	}

	public final void selectPiece(Character player, int piece, int action) {
		int[] selectedPiecesList  = this.discardPile;
		this.actionValue = action;
		this.actionTile = piece;
		this.activePlayer = player;
		int count = this.discardCount;
		// A tile is popped only when the pile is non-empty and its top equals piece. A mismatch
		// ends the action at once, and an empty pile leaves the count unchanged.
		if (count >= 0 && count <= selectedPiecesList.length && --count >= 0) {
			if (piece != selectedPiecesList[count]) {
				this.actionValue = 100;
				return;
			}
			this.discardCount = count;
		}
	}

	public final boolean updateAction() {
		Character player = this.activePlayer;
		switch (this.actionValue) {
			case 0:
				break;
			case 10:
				// Faces above 37 are not animated and end the action directly.
				if (this.actionTile <= 37) {
					Tile p = new Tile();
					Discard discard = player.discard;
					p.type = 6;
					p.owner = (byte) this.currentPlayer;
					p.layer = (byte) 0;
					p.face = (byte) this.actionTile;
					p.steps = 4;
					p.x = player.baseX + (((discard.rows * player.stepX) * 3) + (discard.visibleCount * player.stepX));
					p.y = player.baseY + (((discard.rows * player.stepY) * 3) + (discard.visibleCount * player.stepY));
					if (this.currentPlayer == 1) {
						p.y = player.baseY;
					}
					// The discard pile is a grid of 16 tiles per row, 17 px wide and 35 px tall,
					// centred in 272 px. For discardCount 18 that is column 2, row 1: x = left +
					// 34, y = 133.
					p.targetX = (((ScreenInfo.width - 272) / 2) + 0) + ((this.discardCount % 16) * 17);
					p.targetY = 98 + ((this.discardCount / 16) * 35);
					p.velocityX = (((p.targetX - p.x) << 10) / 4);
					p.velocityY = (((p.targetY - p.y) << 10) / 4);
					addSprite(p);
					soundPlayer.play(26);
					this.actionValue = 20;
					return false;
				}
				this.actionValue = 100;
				return false;
			case 20:
				// The tile is pushed onto the pile only after every moving sprite has finished.
				if (isAllClear()) {
					this.discardPile[this.discardCount] = this.actionTile;
					this.discardCount++;
					this.actionValue = 100;
				}
				return false;
			case 50:
				Tile motion = new Tile();
				Discard discard = player.discard;
				motion.type = 2;
				motion.owner = (byte) this.currentPlayer;
				motion.layer = (byte) 0;
				motion.face = (byte) this.actionTile;
				motion.steps = (byte) 3;
				// Uses the same grid slot formula as the discard animation in case 10, so the tile
				// leaves from where it was placed.
				motion.x = (((ScreenInfo.width - 272) / 2) + 0) + ((this.discardCount % 16) * 17);
				motion.y = 98 + ((this.discardCount / 16) * 35);
				motion.targetX = player.baseX + (((discard.rows * player.stepX) * 3) + (discard.count * player.stepX));
				motion.targetY = player.baseY + (((discard.rows * player.stepY) * 3) + (discard.count * player.stepY));
				motion.velocityX = (((motion.targetX - motion.x) << 10) / 3);
				motion.velocityY = (((motion.targetY - motion.y) << 10) / 3);
				addSprite(motion);
				this.actionValue = 55;
				return false;
			case 55:
				if (isAllClear()) {
					this.actionValue = 100;
				}
				return false;
			// State 100 falls through to restore the actor's default frame and hide the player's
			// last hand tile.
			case 100:
				break;
			default:
				return false;
		}
		if (player == null) {
			return true;
		}
		Actor actor = player.actor;
		actor.frame = actor.defaultFrame;
		player.discard.visibleCount = player.discard.count - 1;
		return true;
	}

	public final void startAction(Character player, int piece, boolean validate) {
		this.actionValue = 10;
		this.actionTile = piece;
		this.activePlayer = player;
		// When validate is false the logic check is skipped; a rejected piece ends the action
		// without animating.
		if (validate && !this.logic.doAction(piece)) {
			this.actionValue = 100;
		}
	}

	public final void resetGame() {
		this.actionValue = 0;
		this.actionTile = 0;
		this.resultValues[0] = 0;
		this.resultValues[1] = 0;
		this.resultValues[2] = 0;
		// Must run before the loop, which reads GameLogic.players and playerProfiles.
		this.logic.copyPlayers();
		for (int i = 0; i < this.playerCount; i++) {
			this.units[i].discard = GameLogic.players[i];
			this.units[i].profile = GameLogic.playerProfiles[i];
			this.units[i].state = 0;
			this.units[i].waitTimer = 0;
			this.units[i].animFrame = 0;
			// Facings are set for indices 0 to 3 on every pass, so units must hold four entries
			// whatever playerCount is.
			this.units[0].facing = 1;
			this.units[1].facing = 1;
			this.units[2].facing = 3;
			this.units[3].facing = 1;
			this.units[i].actor.animation.index = 0;
			this.units[i].baseX = GameData.baseX[i];
			this.units[i].baseY = GameData.baseY[i];
			this.units[i].handX = GameData.handX[i];
			this.units[i].handY = GameData.handY[i];
			this.units[i].meldX = GameData.meldX[i];
			this.units[i].meldY = GameData.meldY[i];
			this.units[i].stepX = GameData.stepX[i];
			this.units[i].stepY = GameData.stepY[i];
			this.units[i].meldStepX = GameData.meldStepX[i];
			this.units[i].meldStepY = GameData.meldStepY[i];
		}
		this.discardCount = 0;
		for (int i = 0; i < this.discardPile.length; i++) {
			this.discardPile[i] = 0;
		}
	}
}
