package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import assets.AssetPath;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import data.GameData;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Capacity of effects. addSprite ignores new effects once activeCount2 reaches it.
     */
    private static final int MAX_EFFECTS = 256;
    public static GirlishMj16 game;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState input = new InputState();
    public static ScreenInfo canvas = new ScreenInfo();
    public static SpriteBank imageBank = new SpriteBank();
    public static AssetPath animator = new AssetPath();
    public static MusicPlayer panelDrawer = new MusicPlayer();
    /**
     * Order matches the button rows in sheet 41 and touch ids 7 to 12.
     */
    public static final int[] bitMasks = {32, 16, 8, 4, 1, 65535};
    public static int bgmTrack = 138;
    public int combo;
    public int[] columnOffsets;
    public int[] rowOffsets;
    public ProgressDialog loadingDialog;
    public Character activePlayer;
    public int phase = 1;
    public int phase2 = 0;
    public boolean paused = false;
    public byte mode;
    public byte[] buffer;
    public byte[] scratchBuffer;
    public boolean dirty;
    public Random random;
    public int count;
    public boolean soundOn;
    public boolean finished;
    public boolean busy;
    public boolean finished2;
    public int scrollX;
    public int baseY;
    public int timer2;
    public int countdown;
    public int enemyCount;
    public int level;
    public Character[] units;
    public MahjongEngine hand;
    public ActionResult menu;
    public int[] discards;
    public int discardCount;
    public int[] workTiles;
    public int activeCount2;
    public Effect[] effects;
    public AnimState[] sprites;
    public int selectionX;
    public int selectionY;
    public AnimState background2;
    public int selectionIndex;
    public int[][] tileTable;
    public int[] tileWidths;
    public int[] tileHeights;
    public int[] tileOffsets;
    public int labelCount;
    public String[] labels;
    public int choiceState;
    public int choiceCount;
    public int choiceX;
    public int choiceY;
    public Character choiceSprite;
    public int[][] choiceRows;
    public int gridRow;
    public int choiceCount2;
    public int choiceX2;
    public int choiceY2;
    public Character choiceSprite2;
    public int[][] choiceRows2;
    public GirlishMj16 activity;
    public GameView view;
    public TextView statusText;
    public Paint paint;

    public final void addSprite(Effect effect) {
        if(this.activeCount2 >= MAX_EFFECTS)
            return;
        Effect selfRef;
        // Effects flagged 0x1000 are pushed to the front of the list
        if((effect.flags & 4096) != 0) {
            // Shifting from the top down drops slot 255. While fewer than 256 entries exist, that
            // slot is past activeCount2 and already empty.
            for(int index = MAX_EFFECTS - 1; index >= 1; index--)
                this.effects[index] = this.effects[index - 1];

            this.effects[0] = effect;
            this.activeCount2++;
            return;
        }
        // An actor gets at most one queued effect
        for(int index = MAX_EFFECTS - 1; index >= 0; index--) {
            selfRef = this.effects[index];
            if(selfRef != null && selfRef.actor == effect.actor && selfRef.actor != null)
                return;
        }

        // Appends at activeCount2, which keeps the filled slots contiguous from index 0.
        this.effects[this.activeCount2] = effect;
        this.activeCount2++;
    }

    /**
     * Draws nothing until finished2 is set.
     */
    public final void drawSprites() {
        if(!this.finished2)
            return;

        // Walks from the last entry back to index 0, so effects pushed to the front are drawn last
        // and end up on top of everything else.
        for(int index = this.activeCount2 - 1; index >= 0; index--) {
            Effect effect = this.effects[index];
            if(effect == null)
                continue;

            int renderX = 0 + effect.x;
            int renderY = 0 + effect.y;
            if(effect.actor != null) {
                // The last drawActor argument is 0 with flag 8, 5 for the skipFlag seat, and 1
                // otherwise.
                if((effect.flags & 8) != 0) {
                    drawActor(effect.actor, renderX, renderY, effect.variant, 0, 0);
                } else if(effect.seat == MahjongEngine.skipFlag) {
                    drawActor(effect.actor, renderX, renderY, effect.variant, 0, 5);
                } else {
                    drawActor(effect.actor, renderX, renderY, effect.variant, 0, 1);
                }
                continue;
            }

            if(effect.tile > 0) {
                drawCard(effect.tile, renderX, renderY, effect.seat, effect.style);
            } else {
                // The node is prepared each time before it is drawn.
                AssetPath.prepare(effect.anim);
                drawNode(effect.anim, renderX, renderY);
            }
        }
    }

    /**
     * unitIndex must be 0 to 3, because every per-seat array here has four entries.
     */
    public final void addUnitIcons(int unitIndex, int side) {
        Effect sourceEffect = new Effect();
        Effect destEffect = new Effect();
        AnimState srcState = new AnimState();
        AnimState dstState = new AnimState();
        int[] startX = {0, ScreenInfo.width, -100, -100};
        int[] destXPerSide = {ScreenInfo.width / 2, ScreenInfo.width - (ScreenInfo.width / 4), ScreenInfo.width / 2, ScreenInfo.width / 4};
        int srcX, srcY;

        // With bit 1 clear, the icon sits 90 px above the bottom edge on the unit's column and a
        // sliding line is added. With bit 1 set, the icon sits at the seat.
        if((units[unitIndex].actor.flags & 1) == 0) {
            soundPlayer.play(side + 35);
            srcX = destXPerSide[unitIndex] - 80;
            srcY = ScreenInfo.height - 90;
        } else {
            soundPlayer.play(side + 30);
            srcX = GameData.seatX[unitIndex];
            srcY = GameData.seatY[unitIndex];
        }

        if((1 & units[unitIndex].actor.flags) == 0) {
            Effect lineEffect = new Effect();
            lineEffect.flags = 6;
            AnimState lineAnim = new AnimState();
            lineEffect.anim = lineAnim;
            lineEffect.anim.group = units[unitIndex].actor.baseAnim.group;
            lineEffect.anim.frame = 21;
            lineEffect.frames = 2;
            lineEffect.interval = 12;
            lineEffect.x = startX[unitIndex];
            lineEffect.y = ScreenInfo.height;
            lineEffect.targetX = destXPerSide[unitIndex];
            lineEffect.targetY = ScreenInfo.height;
            // The shift applies to the difference, giving a fixed-point value with 10 fraction
            // bits, and each step covers half of it. From x -100 to 120 the distance is 220 px,
            // which is 225280 in fixed point and 112640 (110 px) per step.
            lineEffect.velocityX = (lineEffect.targetX - lineEffect.x << 10) / 2;
            lineEffect.velocityY = (lineEffect.targetY - lineEffect.y << 10) / 2;
            addSprite(lineEffect);
        }

        srcState.group = 2;
        srcState.frame = 0;
        sourceEffect.frames = 6;
        sourceEffect.x = srcX;
        sourceEffect.y = srcY;
        sourceEffect.velocityY = -8;
        sourceEffect.anim = srcState;
        // Flag 4096 sends the icon to the front of the list. The dest icon is added second, lands
        // at index 0, and is drawn above the source icon.
        sourceEffect.flags = 4096;
        addSprite(sourceEffect);

        dstState.group = 2;
        dstState.frame = side;
        destEffect.frames = 6;
        destEffect.x = srcX;
        destEffect.y = srcY;
        destEffect.velocityY = -8;
        destEffect.anim = dstState;
        destEffect.flags = 4096;
        addSprite(destEffect);

        // drawHud uses bgmTrack as the HUD background image id, so side 5 switches that background
        // to image 139.
        if(side == 5)
            bgmTrack = 139;
    }

    public final void showUnitName(int unitIndex, int msgOffset) {
        if(unitIndex < 0)
            return;
        if(units[unitIndex] == null)
            return;

        // Each character owns a block of 20 strings starting at id 512. characterId 3 with
        // msgOffset 5 gives 40 + 512 + 5 = 557.
        int strId = (units[unitIndex].actor.characterId - 1) * 20 + 512 + msgOffset;
        String text = MusicPlayer.getText(strId);
        if(text == null)
            return;

        int startX = GameData.seatX[unitIndex];
        // startY is 0 for every seat.
        int startY = new int[]{0, 0, 0, 0}[unitIndex];
        int textWidth = ScreenInfo.textWidth(text) + 36;

        if(unitIndex == 1)
            startX -= 12;

        if(unitIndex == 2) {
            if(textWidth >= ScreenInfo.width) {
                // Seat 2 clamps the panel to the screen width, rounded down to a multiple of 12.
                textWidth = ScreenInfo.width / 12 * 12;
            }
        } else if(textWidth + GameData.seatX[3] >= ScreenInfo.width) {
            // Other seats lose seatX[3] px when the panel would reach the right edge.
            textWidth -= GameData.seatX[3];
        }

        // Rounds up to whole 12 px cells. A 100 px width gives 9 cells, or 108 px.
        int lineCount = textWidth / 12;
        if(textWidth % 12 != 0)
            lineCount++;

        // Seat 1's panel grows leftward from the seat. At 9 cells it moves 96 px left.
        if(unitIndex == 1)
            startX -= (lineCount - 1) * 12;

        int visibleChars = lineCount * 12;

        int[] flags = {64, 32, 64, 16};
        panelDrawer.cache = null;
        panelDrawer.text = text;
        panelDrawer.flags = flags[unitIndex];
        if((panelDrawer.flags & 256) != 0)
            panelDrawer.style = 3;
        else if((panelDrawer.flags & 512) != 0)
            panelDrawer.style = 6;
        else
            panelDrawer.style = 1;
        panelDrawer.font = 21;
        panelDrawer.columns = visibleChars / 12;
        if(visibleChars % 12 != 0)
            panelDrawer.columns++;
        panelDrawer.rows = 4;
        panelDrawer.width = (short) (panelDrawer.columns * 12);
        panelDrawer.height = 48;
        panelDrawer.lineLength = panelDrawer.columns;
        // Every value in flags above falls within 0x70, so columns restarts at 0 here while
        // lineLength keeps the full count.
        if((panelDrawer.flags & 112) != 0)
            panelDrawer.columns = 0;
        panelDrawer.duration = 1500;
        panelDrawer.startTime = FrameTimer.now;
        panelDrawer.lastTime = FrameTimer.now;
        panelDrawer.x = startX;
        panelDrawer.y = startY;
        // Defaults apply only when both values are zero, so a set origin survives.
        if(panelDrawer.originX == 0 && panelDrawer.originY == 0) {
            panelDrawer.originX = MusicPlayer.defaultOriginX[0];
            panelDrawer.originY = MusicPlayer.defaultOriginY[0];
        }
        if(panelDrawer.charWidth == 0 && panelDrawer.charHeight == 0) {
            panelDrawer.charWidth = 10;
            panelDrawer.charHeight = 12;
        }
        panelDrawer.scrollX = 0;
        panelDrawer.scrollY = 0;
        panelDrawer.cursorX = panelDrawer.originX;

        // Reset all unit animations
        for(int unitIdx = 0; unitIdx < enemyCount; unitIdx++) {
            Actor actor = units[unitIdx].actor;
            actor.anim.frame = 0;
            actor.flags &= ~131072;
            for(int effIdx = activeCount2 - 1; effIdx >= 0; effIdx--) {
                Effect eff = effects[effIdx];
                if(eff.actor == actor) {
                    eff.flags = 0;
                    eff.frames = 0;
                }
            }
        }

        Actor actor = units[unitIndex].actor;
        actor.anim.frame = 2;
        // Bit 0x20000 marks the unit whose name is shown. The loop above cleared it on every other
        // unit.
        actor.flags |= 131072;

        Effect overlay = new Effect();
        overlay.flags = 263;
        overlay.anim = new AnimState();
        overlay.seat = (byte) unitIndex;
        overlay.variant = (byte) units[unitIndex].portrait.frame;
        overlay.actor = actor;
        actor.anim.frame = 2;
        overlay.frames = 4;
        overlay.x = GameData.entryX[unitIndex];
        overlay.y = GameData.entryY[unitIndex];
        overlay.targetX = GameData.seatX[unitIndex];
        overlay.targetY = GameData.seatY[unitIndex] - 5;
        // Uses the same fixed point as the line effect, but moves a quarter of the distance per
        // step.
        overlay.velocityX = (overlay.targetX - overlay.x << 10) / 4;
        overlay.velocityY = (overlay.targetY - overlay.y << 10) / 4;
        addSprite(overlay);
    }

    public final void clearSprites() {
        for(int i = MAX_EFFECTS - 1; i >= 0; i--) {
            if(this.effects[i] != null) {
                // Drops each effect's anim and actor references before emptying its slot.
                this.effects[i].anim = null;
                this.effects[i].actor = null;
            }
            this.effects[i] = null;
        }
        // Must be reset along with the slots, since addSprite appends at activeCount2.
        this.activeCount2 = 0;
    }

    public final void drawHud() {
        Sprite hudBg = imageBank.get(bgmTrack);
        canvas.draw(hudBg, 0, 0);
        // Centres the 94 px frame. A 480 px screen gives 193.
        int panelX = ScreenInfo.width - 94 >> 1;
        Sprite hudPersonFrame = imageBank.get(134);
        canvas.draw(hudPersonFrame, panelX, 76);
        Sprite counterFrames = imageBank.get(133);
        canvas.drawFrame(counterFrames, MahjongEngine.frameCounter & 3, 15, 15, panelX + 4, 78);
        // The remaining tile count appears once the state reaches 25.
        if(units[level].state >= 25) {
            panelX += 73;
            drawNumber(panelX, 80, MahjongEngine.remainingTiles, 3, 0);
        }
        for(int seat = 0; seat < enemyCount; seat++) {
            Character character = units[seat];
            int actorX = GameData.seatX[seat];
            int actorY = GameData.seatY[seat];
            drawActor(character.actor, actorX, actorY, character.portrait.frame, seat, 0);
        }

        // Discard pool, 16 tiles per row
        int cellWidth = this.tileWidths[8] - 1;
        int cellHeight = tileHeights[8] - 10;
        int poolX = (ScreenInfo.width - cellWidth * 16) / 2;
        for(int index = 0; index < discardCount; index++) {
            drawCard(discards[index], index % 16 * cellWidth + poolX, index / 16 * cellHeight + 98, 4, 0);
        }

        // Each player's flowers, melds and hand, starting after the human seat
        for(int order = 1; order < enemyCount + 1; order++) {
            // The + binds tighter than &, so this is order & 3. With four players the seats come
            // out as 1, 2, 3, 0, and seat 0 is drawn last.
            int seat = order + 4 & 3;
            Character character = units[seat];
            PlayerHand seatHand = character.hand;
            int tilesX = character.tilesX;
            int tilesY = character.tilesY;
            int markerX = character.markerX;
            int markerY = character.markerY;
            int flowerX = character.flowerX;
            int flowerY = character.flowerY;
            int stepX = character.stepX;
            int stepY = character.stepY;
            // Gaps are doubled here, and the drawn-tile gap below doubles them again, giving four
            // times the character's gap.
            int gapX = character.gapX << 1;
            int gapY = character.gapY << 1;
            if(character.state > 0) {
                if((seatHand.flags & 0x200000) != 0) {
                    // Image 131 for even seats, 132 for odd.
                    Sprite marker = imageBank.get((seat & 1) + 131);
                    canvas.draw(marker, markerX, markerY);
                }
                if(seat == 0) {
                    for(int index = 0; index < seatHand.flowerCount; index++) {
                        drawCard(seatHand.flowers[index], flowerX, flowerY, 2, 0);
                        flowerX += 17;
                    }
                } else if(seat == 1) {
                    int remaining = seatHand.flowerCount;
                    if(remaining > 0) {
                        // Seat 1 draws its flowers from the last one back. It starts count steps
                        // before flowerY, so the last tile drawn sits one step short of flowerY.
                        int rowY = flowerY - remaining * stepY;
                        remaining--;
                        while(remaining >= 0) {
                            drawCard(seatHand.flowers[remaining], flowerX, rowY, seat, 0);
                            remaining--;
                            flowerX += stepX;
                            rowY += stepY;
                        }
                    }
                } else {
                    for(int index = 0; index < seatHand.flowerCount; index++) {
                        drawCard(seatHand.flowers[index], flowerX, flowerY, seat, 0);
                        flowerX += stepX;
                        flowerY += stepY;
                    }
                }

                int meldY;
                if(seat == 1 && seatHand.meldCount > 0) {
                    // Seat 1 puts its melds past the end of its hand, one extra step plus 6 px
                    // beyond the last tile, and walks them in reverse.
                    meldY = (seatHand.tileCount + 1) * stepY + 6 + tilesY;
                } else {
                    meldY = tilesY;
                }
                for(int meld = 0; meld < seatHand.meldCount; meld++) {
                    int slot;
                    if(seat == 1) {
                        slot = seatHand.meldCount - meld - 1;
                    } else {
                        slot = meld;
                    }
                    int meldType = seatHand.meldTypes[slot];
                    if(meldType == 0) {
                        // Three tiles in style 2, with a fourth stacked on the middle one and
                        // lifted 10 px for seat 0 or 7 px otherwise.
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot], tilesX, meldY, seat, 2);
                            if(part == 1) {
                                int lift;
                                if(seat == 0) {
                                    lift = 10;
                                } else {
                                    lift = 7;
                                }
                                if(seat == 0) {
                                    drawCard(seatHand.meldTiles[slot], tilesX, meldY - lift, seat, 0);
                                } else {
                                    drawCard(seatHand.meldTiles[slot], tilesX, meldY - lift, seat, 2);
                                }
                            }
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    } else if(meldType == 1) {
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot], tilesX, meldY, seat, 0);
                            if(part == 1) {
                                int lift = seat == 0 ? 11 : 7;
                                drawCard(seatHand.meldTiles[slot], tilesX, meldY - lift, seat, 0);
                            }
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    } else if(meldType == 2) {
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot], tilesX, meldY, seat, 0);
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    } else if(meldType == 3) {
                        // Runs: consecutive tiles
                        for(int part = 0; part < 3; part++) {
                            // Tile ids are consecutive, so the meld is drawn as base, base + 1,
                            // base + 2.
                            drawCard(seatHand.meldTiles[slot] + part, tilesX, meldY, seat, 0);
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    }
                }
                if(seatHand.meldCount > 0) {
                    tilesX += gapX;
                    meldY += gapY;
                }
                // Other seats lay out their hand after their melds. Seat 1 keeps tilesY because
                // its melds sit past the hand.
                if(seat != 1) {
                    tilesY = meldY;
                }

                if((seatHand.flags & 0x28) != 0) {
                    int remaining = seatHand.tileCount;
                    while(remaining > 0) {
                        int index;
                        if(seat == 1) {
                            index = remaining - 1;
                        } else {
                            index = seatHand.tileCount - remaining;
                        }
                        // highlightMask holds one bit per hand index, so only indices 0 to 31 can
                        // be lifted.
                        if(character.state >= 44 && (seatHand.claimCount > 0 || seatHand.choiceCount > 1) && (menu.highlightMask & 1 << index) != 0) {
                            drawCard(seatHand.tiles[index], tilesX, tilesY - 8, seat, character.tileStyle);
                        } else {
                            drawCard(seatHand.tiles[index], tilesX, tilesY, seat, character.tileStyle);
                        }
                        remaining--;
                        tilesX += stepX;
                        tilesY += stepY;
                    }
                } else {
                    int remaining = seatHand.tileCount;
                    while(remaining > 0) {
                        int index = seat == 1 ? remaining - 1 : seatHand.tileCount - remaining;
                        // The drawn tile stands apart from the rest of the hand
                        if(index >= seatHand.tileCount - 1 && (seatHand.flags & 0x40000) != 0) {
                            tilesX += gapX << 1;
                            tilesY += gapY << 1;
                        }
                        if(character.state == 40 && seatHand.selectedIndex == index) {
                            byte tile = seatHand.tiles[index];
                            int liftedY = tilesY - 8;
                            drawCard(tile, tilesX, liftedY, seat, character.tileStyle);
                            if(input.isTouched(36)) {
                                AnimState cursor = sprites[0];
                                cursor.group = 1;
                                cursor.frame = 40;
                                AssetPath.prepare(cursor);
                                drawNode(sprites[0], tilesX + 20, liftedY);
                                // drawFlags 4096 is set only around this draw, so only the extra
                                // copy uses the 1.2 by 1.1 scale.
                                canvas.drawFlags = 4096;
                                canvas.setScale(1.2F, 1.1F);
                                // The offset -21 + 20 places the enlarged copy 1 px left of the
                                // lifted tile and 49 px above it.
                                drawCard(seatHand.tiles[index], tilesX - 21 + 20, liftedY - 49, seat, character.tileStyle);
                                canvas.drawFlags = 0;
                            }
                        } else {
                            drawCard(seatHand.tiles[index], tilesX, tilesY, seat, character.tileStyle);
                        }
                        remaining--;
                        tilesX += stepX;
                        tilesY += stepY;
                    }
                }
            }
        }

        switch(units[level].state) {
            case 0:
            case 10:
            case 20:
                drawPlacedTiles();
                break;
            case 44:
            case 45:
            {
                // Action buttons slide in from the right edge
                int buttonBaseX = ScreenInfo.width - 90;
                int[] masks = bitMasks;
                ActionResult result = menu;
                // combo is the slide offset. It shrinks by 20 px each frame until the buttons rest
                // at width - 90.
                if((combo -= 20) <= 0) {
                    combo = 0;
                }
                int buttonX = buttonBaseX + combo;
                int shown = 0;
                // The last mask, 65535, matches any of the low 16 action bits.
                for(int index = 0; index < 6; index++) {
                    if((result.actions & masks[index]) != 0) {
                        shown++;
                    }
                }
                Sprite buttons = imageBank.get(41);
                // Buttons stack so the last one ends at y 250. Three buttons start at 130.
                int buttonY = 250 - shown * 40;
                for(int index = 0; index < 6; index++) {
                    if((result.actions & masks[index]) != 0) {
                        if(input.isTouched(index + 7)) {
                            canvas.drawFlags = 4096;
                            canvas.setScale(1.2F, 1.2F);
                            // Button index selects row index * 40 of sheet 41 and touch id index +
                            // 7.
                            canvas.drawRegion(buttons, 0, index * 40, 97, 40, buttonX, buttonY);
                            canvas.drawFlags = 0;
                        } else {
                            canvas.drawRegion(buttons, 0, index * 40, 97, 40, buttonX, buttonY);
                        }
                        buttonY += 40;
                    }
                }
                break;
            }
            case 46:
            {
                Sprite card = imageBank.get(29);
                int x = choiceX;
                int y = choiceY;
                for(int choice = 0; choice < choiceCount; choice++) {
                    if(choiceState >= 80 && choiceSprite.selection == choice) {
                        canvas.drawFlags = 4096;
                        canvas.setScale(1.2F, 1.2F);
                        canvas.draw(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            // Offsets scale by 1.2 along with the card. 9 px becomes 10.8, and the
                            // 24 px step becomes 28.8.
                            drawCard(choiceRows[choice][part], (int) ((part * 24 + 6) * 1.2F + x), (int) (y + 10.8F), 0, 0);
                        }
                        canvas.drawFlags = 0;
                    } else {
                        canvas.draw(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            drawCard(choiceRows[choice][part], part * 24 + (x + 6), y + 9, 0, 0);
                        }
                    }
                    x += 104;
                }
                break;
            }
            case 47:
            {
                Sprite card = imageBank.get(29);
                int x = choiceX2;
                int y = choiceY2;
                for(int choice = 0; choice < choiceCount2; choice++) {
                    // The highlight threshold here is gridRow, not choiceState as in state 46.
                    if(gridRow >= 80 && choiceSprite2.selection == choice) {
                        canvas.drawFlags = 4096;
                        canvas.setScale(1.2F, 1.2F);
                        canvas.draw(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            int tile = choiceRows2[choice][part];
                            int tileX = (int) ((part * 24 + 6) * 1.2F + x);
                            float rowY = y;
                            drawCard(tile, tileX, (int) (rowY + 10.8F), 0, 2);
                            if(part == 1) {
                                // Unscaled, the middle tile's copy sits 10 px higher. Scaled, that
                                // is 12 px, so y + 10.8 - 12 = y - 1.2.
                                drawCard(choiceRows2[choice][part], tileX, (int) (rowY - 1.2F), 0, 0);
                            }
                        }
                        canvas.drawFlags = 0;
                    } else {
                        canvas.draw(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            int tile = choiceRows2[choice][part];
                            int tileX = part * 24 + (x + 6);
                            int tileY = y + 9;
                            drawCard(tile, tileX, tileY, 0, 2);
                            if(part == 1) {
                                drawCard(choiceRows2[choice][part], tileX, tileY - 10, 0, 0);
                            }
                        }
                    }
                    x += 104;
                }
                break;
            }
            default:
                break;
        }
    }
}
