package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;
import data.GameData;
import engine.ButtonRegion;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {

	public static GirlishMj16 game;
	public static final int[] buttonIds = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
			51, 52, 53, 54};
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState input = new InputState();
	public static ScreenInfo canvas = new ScreenInfo();
	public static FrameTimer timer = new FrameTimer();
	public static SpriteLoader imageBank = new SpriteLoader();
	public static PanelDrawer panelDrawer = new PanelDrawer();
	public static AudioCue audio = new AudioCue();

	public int countdown;
	public int rowIndex;
	public int columnCount;
	public int frameCounter2;
	public int boardHeight2;
	public int dataState;
	public ProgressDialog loadingDialog;
	public int loadState;
	public Character activePlayer;
	public int level = 1;
	public int phase = 0;
	public boolean paused = false;
	public byte mode;
	public byte[] scratchBuffer;
	public boolean soundOn;
	public Random random;
	public int count;
	public boolean busy2;
	public boolean dirty;
	public int phase2;
	public int level2;
	public int scrollX;
	public int chapter;
	public int timer2;
	public Actor[] enemies;
	public int enemyCount;
	public Character[] units;
	public int[] colors;
	public Board board;
	public int[] dealCount;
	public int[] fanCount;
	public int combo;
	public int baseX;
	public int baseY;
	public int boardWidth;
	public MenuData background;
	public int betLimit;
	public int eventType;
	public int bonus;
	public int[] cardTypes;
	public int[] colors2;
	public int fanRow;
	public boolean dataReady;
	public int dialogIndex;
	public GirlishMj16 activity;
	public SceneManager dialogHost;
	public TextView statusText;
	public Paint paint;

	/**
	 * Clearing the sign bit keeps the result in 0..n-1 even when nextInt() is negative; n must be
	 * positive.
	 */
	public final int nextRandom(int n) {
		return (random.nextInt() & Integer.MAX_VALUE)%n;
	}

	/**
	 * Record layout is a header int, seven ints, then per-enemy and per-unit blocks; any reader
	 * must follow this exact field order. With no enemies and no units the record is 36 bytes.
	 * Errors are only printed, so a failed save leaves no record.
	 */
	public final void saveGame(int slot)
	{
		try
		{
			byte[] data = new byte[8192];
			int offset = 0;

			InputState.openRecord("save_73-" + slot);
			int i;
			// the first int is overwritten with the record length at the end
			InputState.writeInt(0, data, offset);
			offset += 4;
			InputState.writeInt(level2, data, offset);
			offset += 4;
			InputState.writeInt(scrollX, data, offset);
			offset += 4;
			InputState.writeInt(chapter, data, offset);
			offset += 4;
			InputState.writeInt(MahjongEngine.basePoints, data, offset);
			offset += 4;
			InputState.writeInt(MahjongEngine.pointMultiplier, data, offset);
			offset += 4;
			InputState.writeInt(MahjongEngine.roundCounter, data, offset);
			offset += 4;
			InputState.writeInt(timer2, data, offset);
			offset += 4;

			// timer2 sets how many enemy blocks follow; each block ends with a length-prefixed
			// values list.
			for (i = 0; i < timer2; i++)
			{
				Actor enemy = enemies[i];

				InputState.writeInt(enemy.flags, data, offset);
				offset += 4;
				InputState.writeInt(enemy.x, data, offset);
				offset += 4;
				InputState.writeInt(enemy.y, data, offset);
				offset += 4;

				InputState.writeInt(enemy.values.length, data, offset);
				offset += 4;

				for (int j = 0; j < enemy.values.length; j++) {
					InputState.writeInt(enemy.values[j], data, offset);
					offset += 4;
				}
			}

			InputState.writeInt(enemyCount, data, offset);
			offset += 4;

			for (i = 0; i < enemyCount; i++)
			{
				Character unit = units[i];
				InputState.writeInt(unit.actor.id, data, offset);
				offset += 4;
				InputState.writeInt(unit.actor.x, data, offset);
				offset += 4;
				InputState.writeInt(unit.actor.y, data, offset);
				offset += 4;
				InputState.writeInt(unit.actor.direction, data, offset);
				offset += 4;
				InputState.writeInt(unit.actor.action, data, offset);
				offset += 4;
				InputState.writeInt(unit.stats.level, data, offset);
				offset += 4;
				InputState.writeInt(unit.stats.points, data, offset);
				offset += 4;
			}

			// A record of 8192 bytes or more is never written.
			if( offset<8192 )
			{
				InputState.writeInt(offset, data, 0);
				InputState.writeRecord(offset, data);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Shows the saving panel for fanRow 50..59 and the board preview for the rest of 20..79 except
	 * 60 when dialogIndex is nonzero. Other cases in that range show the no-save panel. Outside
	 * it, the loading panel shows until dataReady.
	 */
	public final void drawDataStatus() {
		drawScrollingBackground();

		if ( fanRow >= 20 && fanRow < 80 )
		{
			if ( fanRow >= 50 && fanRow < 60 )
			{
				// Subtraction binds tighter than the shift, so this centres a 180-wide panel:
				// width 480 gives x 150.
				int x = ScreenInfo.width - 180 >> 1;
				int y = ScreenInfo.height - 60 >> 1;

				String s = "資料儲存中...";

				panelDrawer.drawPanel(x, y, 15, 5, 1, 0x10);
				canvas.drawString(s, ScreenInfo.width-ScreenInfo.textWidth(s)>>1, y + 20, 0xFFFFFF, 0);
				return;
			}

			if ( fanRow != 60 && dialogIndex != 0 )
			{
				if ( fanRow >= 20 )
				{
					drawScrollingBackground();

					Sprite sprite = imageBank.getSprite(75);
					canvas.drawSprite(sprite, 10, 15);

					// Values up to 9 are one digit and start further right than two-digit ones.
					if (level2 < 9)
					{
						drawNumber(40, 17, level2 + 1, 4, 0);
					}
					else
					{
						drawNumber(32, 17, level2 + 1, 4, 0);
					}

					sprite = imageBank.getSprite(135);
					canvas.drawSprite(sprite, 18, 40);

					sprite = imageBank.getSprite(133);
					canvas.drawFrame(sprite, MahjongEngine.roundCounter & 3, 15, 15, 24, 42);

					// draw order of the four seats
					int[] map = {2, 3, 1, 0};
					// map has four entries, so enemyCount must not exceed 4 here.
					for ( int i = 0 ; i < enemyCount ; i++ )
					{
						Character unit = units[map[i]];
						int x = GameData.baseX[map[i]];
						int y = GameData.baseY[map[i]];
						Actor actor = unit.actor;
						actor.anim.mode = 6;
						drawActor(
								actor,
								x,
								y,
								unit.stats.level,
								0, 3
								);
					}
				}
				return;
			}

			int x = ScreenInfo.width - 180 >> 1;
			int y = ScreenInfo.height - 60 >> 1;
			String s = "沒有存檔資料...";
			panelDrawer.drawPanel(x, y, 15, 5, 1, 0x10);
			canvas.drawString(s, ScreenInfo.width-ScreenInfo.textWidth(s)>>1, y + 20, 0xFFFFFF, 0);
			return;
		}

		if ( !dataReady )
		{
			int x = ScreenInfo.width - 180 >> 1;
			int y = ScreenInfo.height - 60 >> 1;
			String s = "資料讀取中...";
			panelDrawer.drawPanel(x, y, 15, 5, 1, 0x10);
			canvas.drawString(s, ScreenInfo.width-ScreenInfo.textWidth(s)>>1, y + 20, 0xFFFFFF, 0);
		}
	}

	public final void handleMenuInput() {
		int dst2=0;
		switch (betLimit) {
			case 20:

				if (input.isPressed(54)) {
					soundPlayer.playEffect(22);
					FrameTimer.start(100);
					betLimit = 90;
					break;
				}

				// Only the first seven buttons select entries; pressing the current one again
				// toggles it in the list.
				boolean find=false;
				for (int i=0;i<7;i++)
				{
					if ( input.isPressed(buttonIds[i])) {
						dst2=i;
						if (eventType != dst2)
						{
							soundPlayer.playEffect(21);
							eventType = dst2;
						}
						else
						{
							find=true;
						}
						break;
					}
				}

				if ( find )
				{
					// pressing a selected entry again removes it from the list
					for (int i=1;i<bonus;i++)
					{
						if ( cardTypes[i]==eventType+2 )
						{
							cardTypes[i] = 0;

							for ( int j = i ; j < bonus-1 ; j++ )
							{
								cardTypes[j]  = cardTypes[j+1];
							}

							bonus--;
							if (bonus<0)
								bonus=1;
							cardTypes[bonus]  = 0;
							return;
						}
					}

					soundPlayer.playEffect(22);
					cardTypes[bonus]=dst2+2;
					bonus++;
					// Slot 0 plus three picks fills the list and opens the two-button confirm
					// dialog centred at 288x144.
					if ( bonus>=4 )
					{
						int x = (ScreenInfo.width - 288 >> 1);
						int y = (ScreenInfo.height - 144 >> 1);
						ButtonRegion idx = new ButtonRegion();
						input.clearRegions();
						x += 24;
						y += 72;
						idx.reset();
						idx.flags = Integer.MIN_VALUE;
						idx.id = buttonIds[0];
						idx.left = x-10;
						idx.top = y-20;
						idx.width = 115;
						idx.height = 100;
						idx.style = 1;
						idx.nextId = buttonIds[1];
						idx.anchorX = x;
						idx.anchorY = y;
						input.addRegion(idx);
						x += 137;
						idx.reset();
						idx.flags = Integer.MIN_VALUE;
						idx.id = buttonIds[1];
						idx.left = x-10;
						idx.top = y-20;
						idx.width = 115;
						idx.height = 100;
						idx.style = 1;
						idx.nextId = buttonIds[3];
						idx.anchorX = x;
						idx.anchorY = y;
						input.addRegion(idx);
						betLimit = 30;
					}
				}

			break;

			case 30:

				if ( input.isPressed(buttonIds[0]) )
				{
					soundPlayer.playEffect( 22 );
					if (phase2==0)
					   betLimit = 100;
					else {
						level2=0;
						// cardTypes[0] is 1 after a reset, so scrollX is at least 1 and scrollX-1
						// indexes enemies.
						scrollX=cardTypes[0];
						for (int i=0;i<timer2;i++)
						{
							 // Every enemy gets bit 0 cleared and bit 1 set before the chosen one
							 // regains bit 0.
							 enemies[i].flags=(enemies[i].flags&~0x01)|0x00000002;
						}
						enemies[scrollX-1].flags |= 0x00000001;
						loadStage(cardTypes,0, false);
						units[0].actor.flags |= 0x00000001;

						FrameTimer.start(100);

						betLimit = 31;
					}
				}
				else if ( input.isPressed(buttonIds[1]) )
				{
					soundPlayer.playEffect( 21 );
					// Restores the reset state; state 32 rebuilds the menu buttons once the timer
					// ends.
					for( int i = 0 ; i < cardTypes.length ; i++ )
					{
						cardTypes[i] =  0;
					}
					cardTypes[0] = 1;
					bonus=1;
					FrameTimer.start(100);
					betLimit = 32;
				}

				break;
		}
	}

	/**
	 * Returns true only when state 100 completes, which also rewinds betLimit to 0 for the next
	 * run.
	 */
	public final boolean advanceGamePhase() {
		switch (betLimit) {
			case 0:
				SpriteLoader.clear();
				eventType=0;
				for( int i = 0 ; i < cardTypes.length ; i++ )
				{
					cardTypes[i] =  0;
				}
				cardTypes[0] = 1;
				bonus=1;

				soundPlayer.play(2, true, false);

				audio.start(12);

				betLimit = 10;
				return false;

			case 10:
				if ( audio.isDone() )
					betLimit = 20;
				break;

			case 31:
				if (FrameTimer.isRunning())
					break;
				input.clearRegions();

				betLimit = 100;
				break;

			case 32:
				if (FrameTimer.isRunning())
					break;

				addMenuButtons();

				betLimit = 20;
				break;

			case 80:
				if (FrameTimer.isRunning())
					break;
				input.clearRegions();

				betLimit = 100;
				break;

			// State 90 leaves betLimit unchanged here, so startStage must move the flow on.
			case 90:
				if (FrameTimer.isRunning())
					break;
				startStage(8, false);
				count = 0;
				break;

			case 100:
				updateState();
				count=30;
				betLimit = 0;
				SpriteLoader.clear();
				SpriteLoader.prepare();
				return true;
		}
		return false;
	}

	public final void onAppStateChanged(int app_state) {
		// The previous state is kept so music resumes only on a return from state 0.
		int state = this.level;
		this.level = app_state;

		switch (app_state) {
			case 3:
				break;

			case 2:
				if (state != 2) {
					if (state == 0) {
						if (soundPlayer.enabled) {
							soundPlayer.muted = false;
							try {
								soundPlayer.play(soundPlayer.currentTrack, soundPlayer.looping, true);
							} catch (Exception ex) {
								// resuming the music is optional
							}
						}
					}

					statusText.setVisibility( View.INVISIBLE );

					input.resume();
				}
				break;

			case 0:
				if (soundPlayer.enabled) {
					soundPlayer.muted = true;
					soundPlayer.pause();
				}
				break;
		}
	}

	public final void loadCharacterStats(Character unit, int param) {

		int t3[]=new int[16];
		int t2[]=new int[4];
		// each entry holds a weight and a row index into the stat table
		byte[][] array = unit.actor.statChoices;
		// Cumulative weights start at 1: weights 3 and 5 give bounds 4 and 9, keys 0..8, and keys
		// 0..3 pick the first entry. t2 has four slots, so at most four choices.
		int attr_sum=1;
		for ( int i = 0 ; i < array.length ; i++ )
		{
			t2[i] = array[i][0];
			attr_sum = attr_sum + t2[i];

			t2[i]	= attr_sum;
		}

		int attr_key = nextRandom(attr_sum);
		attr_sum = 0;

		// An empty choice list leaves attr_sum at 0, selecting row 0.
		for ( int i = 0 ; i < array.length ; i++ )
		{
			if( attr_key < t2[i] )
			{
				attr_sum =  array[i][1];
				break;
			}
		}


		// Adding 256 then masking reads the byte as unsigned, so -1 becomes 255.
		int count = GameData.statTable[GameData.statOffset+2]+256 & 0xFF;
		int offset = GameData.statOffset + 3;
		if ( count > 0 && attr_sum<=count )
		{

			// Rows are 16 bytes wide and the row index may not exceed the stored row count.
			int seed_offset = attr_sum<<4;

			t3[0]=GameData.statTable[offset+2+seed_offset+0]+256 & 0xFF;
			t3[1]=GameData.statTable[offset+2+seed_offset+1]+256 & 0xFF;
			t3[2]=GameData.statTable[offset+2+seed_offset+2]+256 & 0xFF;
			t3[3]=GameData.statTable[offset+2+seed_offset+3]+256 & 0xFF;
			t3[4]=GameData.statTable[offset+2+seed_offset+4]+256 & 0xFF;
			t3[5]=GameData.statTable[offset+2+seed_offset+5]+256 & 0xFF;
			// Entries 6..11 stay signed so they can hold negative modifiers.
			t3[6]=GameData.statTable[offset+2+seed_offset+6];
			t3[7]=GameData.statTable[offset+2+seed_offset+7];
			t3[8]=GameData.statTable[offset+2+seed_offset+8];
			t3[9]=GameData.statTable[offset+2+seed_offset+9];
			t3[10]=GameData.statTable[offset+2+seed_offset+10];
			t3[11]=GameData.statTable[offset+2+seed_offset+11];
			t3[12]=GameData.statTable[offset+2+seed_offset+12]+256 & 0xFF;
			t3[13]=GameData.statTable[offset+2+seed_offset+13]+256 & 0xFF;
		}
		else {
			return;
		}



		CharacterStats s = unit.stats;

		s.attack = t3[1];
		s.defense = t3[2];
		s.recovery = t3[3];
		s.ap = t3[4];
		s.hp = t3[5];
		s.critical = t3[6]+param;
		s.criticalGuard = t3[7]+param;
		s.accuracy = t3[8]+param;
		s.evasion = t3[9]+param;
		s.power = t3[10]+param;
		// param raises five stats but lowers wallDamage, which is clamped at 0.
		s.wallDamage = t3[11]-param;
		if ( s.wallDamage<=0 ) s.wallDamage=0;

	}


	public final void drawCharacterFrames() {
		Character unit = units[0];
		if (unit == null)
			return;

		Discard Cm = unit.discards;
		if (Cm == null)
			return;

		int lastX = unit.stepX;
		int lastY = unit.stepY;
		int gapX = unit.gapX;
		int gapY = unit.gapY;

		int x = unit.tileX;
		int y = unit.tileY;
		// Gaps between melds are doubled.
		gapX  = gapX << 1;
		gapY  = gapY << 1;
		// Each meld is three tiles stepped by stepX/stepY. Kinds 0 and 1 stack a fourth tile 10
		// pixels above the middle one, and kind 3 draws consecutive tile values.
		for( int i = 0 ; i < Cm.count ; i++ )
		{
			int ww=Cm.kinds[i];
			if( ww==0 )
			{
				for(int j=0;j<3;j++,x+=lastX,y+=lastY)
				{
					drawCard( Cm.tiles[i], x, y, 0, 2 );
					if ( j==1 )
						drawCard( Cm.tiles[i], x, y-10, 0, 0 );
				}
				x += gapX;
				y += gapY;
			}
			else if( ww==1 )
			{
				for(int j=0;j<3;j++,x+=lastX,y+=lastY)
				{
					drawCard( Cm.tiles[i], x, y, 0, 0 );
					if ( j==1 )
						drawCard( Cm.tiles[i], x, y-10, 0, 0 );
				}
				x += gapX;
				y += gapY;
			}
			else if( ww==2 )
			{
				for(int j=0;j<3;j++,x+=lastX,y+=lastY)
				{
					drawCard( Cm.tiles[i], x, y, 0, 0 );
				}
				x += gapX;
				y += gapY;
			}
			else if( ww==3 )
			{
				for(int j=0;j<3;j++,x+=lastX,y+=lastY)
				{
					drawCard( Cm.tiles[i]+j, x, y, 0, 0 );
				}
				x += gapX;
				y += gapY;
			}
		}

		// An extra gap after the last meld separates the touch area from it.
		if ( Cm.count > 0 )
		{
			x += gapX;
			y += gapY;
		}

		ButtonRegion idx = new ButtonRegion();
		input.clearRegions();
		addSideWidget();

		// touch area covering the screen from the last drawn tile onward
		idx.reset();
		idx.flags = Integer.MIN_VALUE;
		idx.id = 36;
		idx.left = ScreenInfo.offsetX+x;
		idx.top = ScreenInfo.offsetY+y-20;
		idx.width = ScreenInfo.width-x;
		idx.height = ScreenInfo.height-y+20;

		input.addRegion(idx);
	}


}
