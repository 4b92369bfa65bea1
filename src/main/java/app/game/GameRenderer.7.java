package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.TextView;

import app.display.DisplaySettings;
import app.game.ActionResult;
import app.engine.InputState;
import app.engine.ScreenInfo;
import app.engine.SoundPlayer;
import app.engine.Sprite;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import java.util.Random;

// Per-frame update of the title menu, its dialogs and the in-game claim choices.
public final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Menu and choice buttons are found by index into this table. Ids run 29..54 without 43, so
     * index 14 is id 44.
     */
    public static final int[] buttonIds={29,30,31,32,33,34,35,36,37,38,39,
            40,41,42,44,45,46,47,48,49,
            50,51,52,53,54
    };
    public int bpm,bestScore;

    public int beatCount,sliderValue;
    public int currentVolume;

    public int hitTimer;

    public int savedBrightness;
    /**
     * Config bytes written by the volume dialog: byte 0 is the sound flag, byte 4 the music
     * volume.
     */
    public static byte[] saveData={1,(byte)255,3,0,0,0,0,0};
    public byte mode;

    public static GirlishMj16 game;
    public byte[] buffer;
    public byte[] scratchBuffer;

    public boolean soundOn,dirty,hasBonus;

    public int boardWidth,boardHeight;public int cellSize;
    public ProgressDialog loadingDialog;
    public int listIndex, listCount;

    /**
     * While set, the in-game branch is skipped. Page 10000 clears it.
     */
    public static boolean busy=false;
    public int count;

    public static SoundPlayer soundPlayer = new SoundPlayer();
    public boolean soundOn2;
    public boolean paused=false;

    public Sprite[] images;
    public int[][] frameOffsets;
    public int[] advances;
    public int[] baseline;
    public static InputState input=new InputState();
    public static ScreenInfo canvas=new ScreenInfo();
    public static SpriteBank imageBank=new SpriteBank();

    public int[] colWidths;
    public int[] tileStates;
    public int[] iconX;

    public Sprite bgm;
    public int frameCounter,frameCounter2;
    public int[] colOffsets;
    public int tileCount,columnCount;

    public static MusicPlayer panelDrawer=new MusicPlayer();
    public static AudioPlayer audio=new AudioPlayer();
    public int loadState,phase;
    public int baseX;
    public int animTick;
    public Random rnd;
    public String message;
    public int dialogTimer;

    public boolean finished,autoPlay2,finished2;
    public int phase2,level2;
    public int scrollX,chapter,level=1;
    public int timer2=0;

    public boolean busy2;
    public int cursorX,cursorY;
    public Seat[] seats;
    public int stepCount;
    public int activeCount;
    public Unit[] units;
    public HandLogic hand;
    public TurnState menu;
    public int roundCount;
    public int[] costs;
    public int helpPage;
    public int buttonCount;
    public int hintCount;
    public int bet;
    public Unit selectedUnit;

    /**
     * These fields hold the chi picker: choiceState is its phase and choiceRows holds three tiles
     * per option.
     */
    public int choiceState,choiceCount,choiceX,choiceY;
    public Unit choiceSprite;
    public int[][] choiceRows;
    /**
     * These fields hold the kan picker: gridRow is its phase and choiceRows2 holds four tiles per
     * option.
     */
    public int gridRow,choiceCount2,choiceX2,choiceY2;
    public Unit choiceSprite2;
    public int[][] choiceRows2;

    public int fanRow,fanCol;
    public boolean dataReady;
    public int dialogCount,dialogIndex;
    public boolean savedSoundOn;
    public int waitTimer;

    public GirlishMj16 activity;
    public GameHost host;
    public TextView statusText;
    public Paint paint;

    /**
     * One call per frame. It runs the title menu while autoPlay2 is set, and the in-game screen
     * selected by count otherwise.
     */
    public final void update(){
        // ltputidx stays -1 unless the selected button is clicked again. change is set only on
        // frames where a dialog closes, the board grows or a picker finishes.
        int ltputidx=-1;int change=0;
        panelDrawer.tick();

        if(autoPlay2){
            // Menu selection is ignored while one of the dialogs on pages 50, 60 or 70 is open.
            if(helpPage!=50&&helpPage!=60&&helpPage!=70){
                int confirmed=0;
                // a confirmed choice is held for a few frames before it is acted on
                if(bet>=80&&++costs[hintCount]>5){
                    costs[hintCount]=0;
                    bet=0;
                    confirmed=1;
                }else{
                    // A click on a button that is not selected only moves the selection (sound
                    // 23). Only a click on the button already selected confirms it (sound 24).
                    // Index j maps to buttonIds[j].
                    for(int j = 0; j < buttonCount; j++) {
                        if(input.isClicked(buttonIds[j])) {
                            if(hintCount == j) {
                                ltputidx = j;
                                break;
                            } else {
                                soundPlayer.playSound(23);
                                hintCount = j;
                                break;
                            }
                        }
                    }
                    if(ltputidx == hintCount) {
                        soundPlayer.playSound(24);
                        bet=80;
                    }
                }
                if(confirmed==1){
                    // With the bonus the menu has five entries, without it four, so the same index
                    // means a different action.
                    if(hasBonus){
                        switch(hintCount){
                            case 0:
                                checkNetwork(1);
                                phase2=0;
                                level2=0;
                                loadStage(null,0,true);
                                animTick=0;
                                helpPage=80;
                                break;
                            case 1:
                                checkNetwork(1);
                                phase2=1;
                                level2=0;
                                loadStage(null,0,true);
                                animTick=0;
                                helpPage=80;
                                break;
                            case 2:
                                // count is stored in fanCol before it is replaced by 300.
                                fanCol=count;
                                dataReady=false;
                                dialogIndex = 0;dialogCount = 0;
                                input.clearEntries();
                                fanRow = 0;
                                startStage(8,false);
                                count=300;
                                break;
                            case 3:
                                drawVolumeDialog();
                                helpPage = 60;
                                break;
                            case 4:
                                ActionResult b = new ActionResult();
                                input.clearEntries();
                                b.reset();b.reset();
                                b.value =-2147483648;
                                b.id = 30;
                                // The hit box reaches 20 pixels left of and above the drawn label.
                                // Example: with originX 0 it spans x 328 to 478.
                                b.left = 348 + ScreenInfo.originX - 20;
                                b.top = (ScreenInfo.originY + ScreenInfo.height - 45)
                                        - 20;
                                b.width = 150;
                                b.height = 70;
                                b.kind = 1;
                                b.size = 36;
                                b.x = 348 + ScreenInfo.originX;
                                b.y = ScreenInfo.originY + ScreenInfo.height - 45;

                                input.addEntry(b);
                                listIndex = 0;
                                helpPage=70;
                                break;
                        }
                    }else{
                        switch(hintCount){
                            case 0:
                                // The task is started only while the host is active.
                                if(host.active){
                                    new app.game.ActivityTaskA(host).start();
                                }
                                input.resetAll();
                                startStage(8,false);
                                break;
                            case 1:
                                if(host.active){
                                    new app.game.ActivityTaskA(host).start();
                                }
                                message = MusicPlayer.getText(6);
                                dialogTimer=20;
                                ScreenInfo.showMessage(420, message);
                                boardWidth = 0;
                                boardHeight = 0;
                                int b21 = ScreenInfo.width/12;
                                cellSize =  ScreenInfo.height/12;
                                ActionResult b = new ActionResult();
                                input.clearEntries();
                                b.reset();
                                b.value =-2147483648;
                                b.id = 29;
                                b.left = 348 + ScreenInfo.originX - 20;
                                b.top = (ScreenInfo.originY + ScreenInfo.height - 45)
                                        - 20;
                                b.width = 150;
                                b.height = 70;
                                b.kind = 1;
                                b.size = 36;
                                b.x = 348 + ScreenInfo.originX;
                                b.y = ScreenInfo.originY + ScreenInfo.height - 45;

                                input.addEntry(b);
                                hitTimer=0;
                                helpPage=50;
                                break;
                            case 2:
                                if(host.active){
                                    new app.game.ActivityTaskA(host).start();
                                }
                                drawVolumeDialog();
                                helpPage = 60;
                                break;
                            case 3:
                                if(host.active){
                                    new app.game.ActivityTaskB(host).start();
                                }
                                checkNetwork(0);
                                startStage(8,false);
                                count=0;
                                break;

                        }
                    }
                }
            }

            // The menu steps through pages: 10 → 11 → 15 → 20 builds and settles the title screen.
            // 50, 60 and 70 are dialogs, 80 → 81 → 85 starts a game, and 9999 → 10000 hands
            // control to the in-game branch.
            switch(helpPage){
                case 10:
                    bgm=imageBank.get(4);
                    // These are ceiling divisions into 8-pixel tiles. A 100-pixel-wide image gives
                    // 12 full columns, plus one for the 4-pixel remainder, so 13.
                    columnCount=bgm.getWidth()/8;
                    if(bgm.getWidth()%8!=0)columnCount++;
                    frameCounter=bgm.getHeight()/8;
                    if(bgm.getHeight()%8!=0)frameCounter++;
                    tileCount=columnCount*frameCounter;
                    loadState=0;
                    helpPage=11;
                    break;
                case 9999:
                    helpPage=10000;
                    break;
                // Clearing autoPlay2 makes the next frame take the in-game branch.
                case 10000:
                    busy=false;
                    autoPlay2=false;
                    break;
                case 11:
                    updateParticles();

                    // Tile-in animation: 0 scatters the tiles, 10 moves them back for eight
                    // frames, and 100 releases the arrays and goes to page 15. Phase 0 waits until
                    // image 4 is loaded, and rnd must be set by then.
                    switch(loadState){
                        case 0:
                            if(bgm!=null) {
                                iconX = new int[tileCount];
                                colOffsets = new int[tileCount];
                                colWidths = new int[tileCount];
                                tileStates = new int[tileCount];
                                int i = 0;
                                frameCounter2=8;
                                for (int y = 0; y < frameCounter; y++) {
                                    for (int x = 0; x < columnCount; x++, i++) {
                                        // Java's % keeps the sign of nextInt(), so each velocity
                                        // is in -15..15 and tiles fly in from either side.
                                        colWidths[i] = rnd.nextInt() % 16;
                                        tileStates[i] = rnd.nextInt() % 16;
                                        // Each tile starts at its grid cell minus eight steps of
                                        // its per-frame velocity, so after the eight frames of
                                        // loadState 10 it lands on the cell. Example: x=3,
                                        // velocity -5 gives 24+40=64, and 64 minus 8×5 is back at
                                        // 24.
                                        iconX[i] = x * 8 - colWidths[i] * frameCounter2;
                                        colOffsets[i] = y * 8 - tileStates[i] * frameCounter2;
                                    }
                                }

                                loadState=10;
                            }
                            break;
                        case 10:
                            // The counter drops before the move, so the tiles move on exactly
                            // eight frames and loadState 10 ends when it reaches 0.
                            frameCounter2--;
                            for(int i=0;i<tileCount;i++){
                                iconX[i]+=colWidths[i];
                                colOffsets[i]+=tileStates[i];
                            }
                            if(frameCounter2<=0){
                                // Indexes are row-major, so i%columnCount is the column and
                                // i/columnCount the row. Each tile is set to its exact cell before
                                // the arrays are dropped.
                                for (int i=0; i<tileCount;i++){
                                    iconX[i]=i%columnCount*8;
                                    colOffsets[i]=i/columnCount*8;
                                }
                                loadState=100;
                            }
                            break;
                        case 100:
                            iconX=null;
                            colOffsets=null;
                            colWidths=null;
                            tileStates=null;
                            frameCounter2=0;
                            helpPage = 15;
                            break;

                    }
                    break;
                case 15:
                    updateParticles();
                    if(isAllClear()){
                        helpPage = 20;
                    }
                    break;
                case 20:
                    // Without the bonus, the board grows by 4 per frame up to 17 wide and 18 high.
                    // initButtons runs only on frames where a dimension is still below its cap
                    // after growing. From 0 that is at 4, 8, 12 and 16; the fifth frame clamps to
                    // 17 and 18 without calling it.
                    if(!hasBonus){
                        boardWidth+=4;
                        if(boardWidth>=17){
                            boardWidth=17;
                        }else{
                            change=1;
                        }
                        boardHeight+=4;
                        if(boardHeight>=18){
                            boardHeight=18;
                        }else{
                            change=1;
                        }
                        if(change==1){
                            initButtons();
                        }
                    }
                    break;
                case 50:
                    // The info dialog moves 0 → 20, then waits on button 29, then 80 → 100, then
                    // the stage starts. Each phase change takes one frame.
                    switch(hitTimer){
                        case 0:
                            hitTimer=20;
                            break;
                        case 20:
                            if(input.isClicked(29)){
                                soundPlayer.playSound(22);
                                hitTimer = 80;
                            }
                            break;
                        case 80:
                            hitTimer=100;
                            break;
                        case 100:
                            input.resetAll();
                            startStage(8,false);
                            break;
                    }
                    break;
                case 60:
                    //volumeDialog
                    switch(listCount){
                        case 0:
                            listCount=20;
                            break;
                        case 20:
                            if(input.isClicked(29)){
                                soundPlayer.playSound(22);
                                InputState.open("cfg");
                                // Byte 0 of the 8-byte config holds the sound flag and byte 4 the
                                // music volume. All 8 bytes are written back.
                                saveData[0]=(byte)(soundOn?1:0);
                                saveData[4]=(mode);
                                Log.d("save v:","vol:"+saveData[4]);
                                InputState.write(8, saveData);
                                listCount = 90;
                            }else if(input.isClicked(30)){
                                soundPlayer.playSound(21);
                                listCount = 80;
                            }else{
                                if(input.isClicked(31)){
                                    SoundPlayer player = soundPlayer;
                                    player.playSound(21);
                                    soundOn=true;
                                    player.enabled=true;
                                    if(hasBonus){
                                        player.playMusic(0, true, false);
                                    }else{
                                        player.playMusic(1, true, false);
                                    }

                                }else if(input.isClicked(32)){
                                    //silent
                                    SoundPlayer player = soundPlayer;
                                    player.playSound(21);
                                    soundOn=false;
                                    player.stopMusic();
                                    player.enabled=false;

                                }
                                if(input.isHeld(33)){//slider
                                    // The slider's hit box is 230×60 with its top-left corner at
                                    // (bpm+80, bestScore+148). sliderValue is the touch offset
                                    // inside it, 0..229.
                                    int left=bpm+80;int top=178+bestScore-30;int sliderWidth=230;int sliderHeight=60;
                                    boolean b=(input.touchX>=left)&&(input.touchY>=top)&&(input.touchX<(left+sliderWidth))&&(input.touchY<(top+sliderHeight));
                                    if(b){
                                        sliderValue=input.touchX-left;
                                        ActionResult r = null;
                                        if(4<input.entryCount){
                                            r = input.entries[4];
                                        }
                                        // Entry 4 is the slider knob. Its hit box starts 30 pixels
                                        // left of the drawn x.
                                        r.left=(sliderValue+78+bpm)-30;
                                        r.x=sliderValue+78+bpm;
                                        // The stream volume is the slider offset divided by
                                        // beatCount, so beatCount must be nonzero. Example: offset
                                        // 229 with beatCount 15 gives volume 15.
                                        mode=(byte)(sliderValue/beatCount);
                                        GirlishMj16.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mode, 0);

                                    }
                                }
                            }
                            break;
                        case 80://back
                            // Back discards the dialog's changes. Sound, brightness and music
                            // volume are restored from savedSoundOn, savedBrightness and
                            // currentVolume.
                            soundOn=savedSoundOn;
                            if(!soundOn){
                                soundPlayer.stopMusic();
                                soundPlayer.enabled=false;
                            }else{
                                soundPlayer.enabled=true;
                                if(hasBonus){
                                    soundPlayer.playMusic(0, true, false);
                                }else{
                                    soundPlayer.playMusic(1, true, false);
                                }
                            }
                            DisplaySettings.brightness=savedBrightness;
                            mode = (byte)currentVolume;
                            GirlishMj16.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mode, 0);
                            listCount = 95;
                            break;
                        case 90://save
                            listCount = 100;
                            break;
                        case 95:
                            listCount = 100;
                            break;
                        case 100:
                            change=1;
                            break;
                    }
                    // change is local, so it is set only on the frame a dialog reaches 100. The
                    // buttons are then rebuilt and the menu returns to page 20.
                    if(change==1){
                        initButtons();
                        if(!hasBonus){
                            if(host.active){
                                new app.game.ActivityTaskC(host).start();
                            }
                        }
                        helpPage=20;
                    }
                    break;
                case 70:
                    switch(listIndex){
                        case 0:
                            listIndex=20;
                            break;
                        case 20:
                            if(input.isClicked(30)){
                                soundPlayer.playSound(21);
                                listIndex=80;
                            }
                            break;
                        case 80:
                            listIndex=100;
                            break;
                        case 100:
                            change=1;
                            break;
                    }
                    if(change==1){
                        initButtons();
                        helpPage=20;
                    }
                    break;
                // The game is set up only after audio cue 13 has finished and the sprites are
                // cleared.
                case 80:
                    audio.start(13);
                    helpPage=81;
                    break;
                case 81:
                    if(audio.isDone()){
                        clearSprites();

                        helpPage = 85;
                    }
                    break;
                case 85:
                    initGame();
                    loadStage(null,0,true);
                    // The stage starts only when busy2 is set. Otherwise page 85 runs again on the
                    // next frame.
                    if(busy2){
                        startStage(8,false);
                    }
                    break;
            }

        }
        else{
            // The in-game branch does nothing while busy is set or count is 0. count picks the
            // screen: 50 is play, 3000 is a wait, 25 is the menu.
            if(busy)return;
            if(count==0)return;
            panelDrawer.tick();
            switch(count){
                case 50://mj
                    // Button 54 leaves play for stage 1 whatever state the current unit is in.
                    if(input.isClicked(54)){
                        soundPlayer.playSound(28);

                        input.clearTouches();

                        startStage(1,false);
                        return;
                    }

                    // Only the unit at activeCount is driven, together with its stats and the
                    // shared turn state.
                    Unit unit = units[activeCount];
                    PieceStats s=unit.stats;
                    TurnState r=menu;
                    switch(unit.state){
                        case 10:
                            if(input.isClicked(54)){
                                soundPlayer.playSound(28);

                                input.clearTouches();
                                startStage(1,false);
                                return;
                            }
                            break;
                        case 40:
                            if(input.isHeld(36)){
                                int jk=s.cursor;
                                InputState db=input;
                                ActionResult rd;
                                if(1<db.entryCount){
                                    rd=db.entries[1];
                                }
                                else rd=null;
                                // While held, the cursor follows the touch across hand button
                                // entry 1, one tile per tileWidth, clamped to 0..handSize-1.
                                // Example: tileWidth 60 and an offset of 130 pick tile 2.
                                s.cursor=(int)((rd.touchX-rd.left)/unit.tileWidth);
                                if(s.cursor<0)s.cursor=0;
                                if(s.cursor>=s.handSize)s.cursor=s.handSize-1;
                                if(s.cursor!=jk){
                                    soundPlayer.playSound(25);
                                }
                            }
                            // Bit 14 of button 36's key flags commits the tile under the cursor.
                            // The unit moves to state 50 and the frame ends at once.
                            boolean b=(((input.keyFlags[36]&(1<<14))!=0));
                            if(b){

                                startAction(unit,s.tiles[s.cursor],true);
                                unit.state=50;
                                return;
                            }
                            break;
                        case 44:
                            // unit.choice comes from state 45: button 7+n gives choice n. Choice 5
                            // falls to default, which passes with action code 0.
                            switch(unit.choice){
                                case 0://chi
                                    // With one chi option the claim is made at once. With several,
                                    // a picker row is built instead and the unit waits in state
                                    // 46.
                                    if(s.chiCount==1){
                                        unit.index=0;
                                        int t=r.claim;
                                        hand.computeNextAction(r,6,s.chiOptions[0][2]);
                                        unit.state=30;
                                    }else{
                                        unit.index=0;
                                        int bi;
                                        for(bi=0;bi<16;bi++){
                                            if((r.claim&(1<<bi))!=0){
                                                if(++unit.index>=2)break;
                                            }
                                        }
                                        choiceSprite=unit;
                                        unit.index=0;
                                        choiceCount=s.chiCount;
                                        // The picker rows are 104 pixels each and centred.
                                        // Example: three options on an 800-wide screen start at
                                        // (800-312)/2 = 244.
                                        choiceX=(ScreenInfo.width-choiceCount*104)/2;
                                        choiceY=200;

                                        for(bi=0;bi<choiceCount;bi++){
                                            // Each chi row holds three consecutive tiles, starting
                                            // at chiOptions[bi][2].
                                            choiceRows[bi][0]=s.chiOptions[bi][2];
                                            choiceRows[bi][1]=s.chiOptions[bi][2]+1;
                                            choiceRows[bi][2]=s.chiOptions[bi][2]+2;
                                        }
                                        addIconRow(choiceCount,choiceX,choiceY);
                                        choiceState=0;
                                        unit.state=46;
                                    }

                                    break;
                                case 1:
                                    hand.computeNextAction(r,5,r.claim);
                                    unit.state=30;
                                    break;
                                case 2://pon kan
                                    if(s.kanCount==1){
                                        unit.index=0;
                                        hand.computeNextAction(r,4,s.kanTiles[0]);
                                        unit.state=30;
                                    }else{
                                        unit.index=0;
                                        HandLogic.lastIndexOfTile(s.kanTiles[0],s.tiles,s.handSize);
                                        HandLogic.lastIndexOfTile(s.kanTiles[unit.index],s.tiles,s.handSize);
                                        HandLogic.lastIndexOfTile(s.kanTiles[unit.index],s.tiles,s.handSize);
                                        HandLogic.lastIndexOfTile(s.kanTiles[unit.index],s.tiles,s.handSize);
                                        choiceSprite2=unit;
                                        unit.index=0;
                                        choiceCount2=s.kanCount;
                                        choiceX2=(ScreenInfo.width-choiceCount2*104)/2;
                                        choiceY2=200;

                                        for(int bi=0;bi<choiceCount2;bi++){
                                            // Each kan row repeats the same tile four times, so
                                            // every choiceRows2 row needs at least four slots.
                                            choiceRows2[bi][0]=s.kanTiles[bi];
                                            choiceRows2[bi][1]=s.kanTiles[bi];
                                            choiceRows2[bi][2]=s.kanTiles[bi];
                                            choiceRows2[bi][3]=s.kanTiles[bi];
                                        }
                                        addIconRow(choiceCount,choiceX,choiceY);
                                        choiceState=0;
                                        unit.state=47;
                                    }
                                    break;
                                case 3:
                                    // Flag bits 3 to 5 are cleared before updateTingFlags
                                    // recomputes the flags. Bit 21 afterwards decides whether icon
                                    // 4 is shown for this unit.
                                    s.flags&=~(1<<5);
                                    s.flags&=~(1<<4);
                                    s.flags&=~(1<<3);
                                    hand.updateTingFlags(s);
                                    if((s.flags&(1<<21))!=0){
                                        addUnitIcons(activeCount, 4);
                                    }
                                    unit.state=100;
                                    break;
                                case 4:
                                    hand.computeNextAction(r,1,r.claim);
                                    unit.state=30;
                                    break;
                                default:
                                    hand.computeNextAction(r,0,-1);
                                    s.flags&=~(1<<3);
                                    s.flags&=~(1<<4);
                                    s.flags&=~(1<<5);
                                    // If flag bit 19 is set after passing, status bit 2 is cleared
                                    // and the unit goes back to state 40 to choose its own tile.
                                    // Otherwise it waits in state 30.
                                    if((s.flags&(1<<19))!=0){
                                        r.status&=~(1<<2);
                                        drawCharacterFrames();
                                        unit.state=40;
                                    }else{
                                        unit.state=30;
                                    }
                                    break;
                            }
                            break;
                        case 45:
                            unit.choice=5;
                            for(int s2=0;s2<6;s2++){
                                if(input.isClicked(7+s2)){
                                    soundPlayer.playSound(21);

                                    unit.choice=s2;
                                    unit.state=44;
                                    break;
                                }
                            }
                            break;
                        case 46:
                            // Picker phases: 0 and 80 each pause one frame. 20 waits for a click
                            // on one of the first choiceCount buttons, and 100 acts on the pick.
                            switch(choiceState){
                                case 0:
                                    choiceState=20;
                                    break;
                                case 20:
                                    for(int x=0;x<choiceCount;x++){
                                        if(input.isClicked(buttonIds[x])){
                                            soundPlayer.playSound(21);

                                            choiceSprite.index=x;
                                            choiceState=80;
                                            break;
                                        }
                                    }
                                    break;
                                case 80:
                                    choiceState=100;
                                    break;
                                case 100:
                                    change=1;
                                    break;
                            }

                            if(change==1){
                                // choiceSprite was set to this unit, so the picked row is read
                                // back through unit.index.
                                hand.computeNextAction(r,6,s.chiOptions[unit.index][2]);
                                unit.state=30;
                            }
                            break;
                        case 47:
                            switch(gridRow){
                                case 0:
                                    gridRow=20;
                                    break;
                                case 20:
                                    for(int x=0;x<choiceCount2;x++){
                                        if(input.isClicked(buttonIds[x])){
                                            soundPlayer.playSound(21);

                                            choiceSprite2.index=x;
                                            gridRow=80;
                                            break;
                                        }
                                    }
                                    break;
                                case 80:
                                    gridRow=100;
                                    break;
                                case 100:
                                    change=1;
                                    break;
                            }

                            if(change==1){
                                // The kan picker works like the chi picker but steps through
                                // gridRow. The picked row selects the tile passed with action code
                                // 4.
                                hand.computeNextAction(r,4,s.kanTiles[unit.index]);
                                unit.state=30;
                            }
                            break;
                    }
                    break;
                case 3000:
                    if(baseX==20){
                        // wait until any entry, scanned from the last one down, reaches state 5
                        for(int id=127;id>=0;id--){
                            if(input.hasState(id,5)){
                                change=1;
                                break;
                            }
                        }
                        if(change==1){
                            // baseX 80 stops the scan on later frames.
                            baseX=80;
                        }
                    }
                    break;
                case 25:
                    handleMenuInput();
                    break;
            }
        }
    }

}
