package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;
import java.util.Random;
import sound.SoundPlayer;

/**
 * Renderer that also holds the table state for a mahjong hand. The sound player and frame timer
 * are static, so every instance shares them.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static GirlishMj16 mainActivity;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static FrameTimer frameTimer = new FrameTimer();
    public int selectedIndex;
    public int scrollOffset;
    public ProgressDialog progressDialog;
    public int touchX;
    public int touchY;
    public int screenWidth;
    public int screenHeight;
    public int level = 1;
    public int phase = 0;
    public boolean paused = false;
    public byte selectedLevel;
    public byte[] saveData;
    public byte[] loadBuffer;
    public Random random;
    public int timer;
    public boolean soundEnabled;
    public boolean audioInitialized;
    public boolean cursorVisible;
    public boolean volumeDialogVisible;
    public int selectedItem;
    public int imageCount;
    public int volumeDragIndex;
    public int cursorX;
    public int cursorY;
    public Actor[] actors;
    public int playerCount;
    public int currentSeat;
    public Player[] players;
    public MahjongEngine engine;
    public ActionResult menu;
    public int[] delayTable;
    public int delayIndex;
    public int[] effectTimers;
    public int effectCount;
    public Sprite[] sprites;
    public int spriteCount;
    public Stage stage;
    public int stageIndex;
    public int[] offsetX;
    public int offsetCount;
    public Sprite cursorSprite;
    public int[][] layoutTable;
    public int[] nameColors;
    public int[] offsetY;
    public int[] slotValues;
    public int viewWidth;
    public int viewHeight;
    public GirlishMj16 activity;
    public MessageBar messageBar;
    public TextView statusText;
    public Paint paint;

    /**
     * Advances the turn state machine of the seat that currently has the turn:
     * dealing, flower replacement, the first draw, claims, discards and the end of a hand.
     */
    public final void updateTurn() {
        ActionResult action = menu;
        Player player = players[currentSeat];
        Actor actor = player.actor;
        DiscardState hand = player.discard;
        // First pass over every seat's actor before the state switch. A pending 0x20000 flag is
        // cleared on the first frame-timer tick. Otherwise, while the current seat's actor has
        // flag 1, each other actor counts down its timer and shows a random name message (6 or 7).
        for (int i = 0; i < playerCount; i++) {
            Actor other = players[i].actor;
            int flags = other.flags;
            if ((0x20000 & flags) != 0) {
                if ((frameTimer.flags & 0x1000000) != 0) {
                    other.anim.frame = 0;
                    other.flags = ~0x20000 & flags;
                    // Only the first actor with a pending 0x20000 flag is handled per call. Any
                    // others wait for later frames.
                    break;
                }
            } else if ((player.actor.flags & 1) != 0 && (0x1000000 & frameTimer.flags) != 0 && --other.timer <= 0) {
                other.timer = other.interval;
                showUnitName(i, nextRandom(2) + 6);
            }
        }
        switch (player.state) {
            case 0: {
                player.state = 10;
            }
            break;
            case 10: {
                if (updateStateMachine()) {
                    player.state = 20;
                }
            }
            break;
            case 20: {
                MahjongEngine eng = engine;
                int dealt = MahjongEngine.dealCount;
                int seats = eng.seatCount;
                int dealing = 1;
                // Dealing runs seats * 4 passes of four tiles, so each seat gets 16 tiles. With 4
                // seats that is 16 passes and 64 tiles.
                if (dealt < seats * 4) {
                    int seat;
                    if (seats == 2) {
                        // The seat starts at the dealer and moves one place per pass. The mask
                        // wraps it round a two-seat table.
                        seat = (MahjongEngine.dealerSeat + dealt) & 1;
                        MahjongEngine.activeSeat = seat;
                    } else {
                        // With 1 as the dealer, pass 5 goes to (1 + 5) & 3 = seat 2.
                        seat = (MahjongEngine.dealerSeat + dealt) & 3;
                        MahjongEngine.activeSeat = seat;
                    }
                    // 0x4000000 marks a seat that has been dealt to during this deal. It is
                    // cleared for every seat once the deal is over.
                    MahjongEngine.hands[seat].flags |= 0x4000000;
                    MahjongEngine.dealCount = dealt + 1;
                    for (int n = 0; n < 4; n++) {
                        DiscardState dealtHand = MahjongEngine.hands[seat];
                        // The tile always comes from wall[wallIndex], so draws follow wall order.
                        // wallHead and wallMarks only track which wall position is shown as taken.
                        dealtHand.tiles[dealtHand.tileCount++] = MahjongEngine.wall[MahjongEngine.wallIndex++];
                        MahjongEngine.wallRemaining--;
                        byte[] marks = MahjongEngine.wallMarks;
                        int head = MahjongEngine.wallHead;
                        int next = head + 1;
                        MahjongEngine.wallHead = next;
                        marks[head] &= ~1;
                        // The wall has 144 positions, and the head wraps back to 0 after 143.
                        if (next >= 144) {
                            next -= 144;
                            MahjongEngine.wallHead = next;
                        }
                    }
                } else {
                    for (int n = 0; n < eng.seatCount; n++) {
                        MahjongEngine.hands[n].flags &= 0xfbffffff;
                    }
                    dealing = 0;
                }
                // The deal finishes on the seat without the 0x4000000 flag. Every player then
                // moves on to state 21 together.
                if (dealing == 0 && (hand.flags & 0x4000000) == 0) {
                    currentSeat = MahjongEngine.activeSeat;
                    for (int n = 0; n < playerCount; n++) {
                        players[n].state = 21;
                    }
                    break;
                }
                // Before 12 tiles are held, the player goes back to state 10 between passes.
                if (hand.tileCount < 12) {
                    player.state = 10;
                }
                currentSeat = MahjongEngine.activeSeat;
            }
            break;
            case 21: {
                MahjongEngine eng = engine;
                MahjongEngine.activeSeat = (MahjongEngine.activeSeat + 1) % eng.seatCount;
                currentSeat = MahjongEngine.activeSeat;
                player.state = 22;
            }
            break;
            // State 22 is a barrier: nothing happens until every player has reached at least state
            // 22.
            case 22: {
                for (int n = 0; n < playerCount; n++) {
                    if (players[n].state < 22) {
                        return;
                    }
                }
                // Without 0x800000 on this hand, only the active seat moves on, and the barrier is
                // checked again on the next call.
                if ((hand.flags & 0x800000) == 0) {
                    MahjongEngine eng = engine;
                    MahjongEngine.activeSeat = (MahjongEngine.activeSeat + 1) % eng.seatCount;
                    currentSeat = MahjongEngine.activeSeat;
                    return;
                }
                MahjongEngine eng = engine;
                int seat = currentSeat = MahjongEngine.activeSeat;
                int dealer = MahjongEngine.dealerSeat;
                // Only the dealer draws one extra tile here, giving 17 tiles against 16 for the
                // others. 0xc8000 is the same flag set as after a normal draw.
                if (seat == dealer) {
                    MahjongEngine.hands[dealer].flags |= 0xc8000;
                    for (int n = 0; n < eng.seatCount; n++) {
                        MahjongEngine.hands[n].flags &= 0xfbffffff;
                    }
                    // This loop runs exactly once and draws the dealer's single extra tile.
                    for (int n = 0; n < 1; n++) {
                        DiscardState dealerHand = MahjongEngine.hands[MahjongEngine.dealerSeat];
                        dealerHand.tiles[dealerHand.tileCount++] = MahjongEngine.wall[MahjongEngine.wallIndex++];
                        MahjongEngine.wallRemaining--;
                        byte[] marks = MahjongEngine.wallMarks;
                        int head = MahjongEngine.wallHead;
                        int next = head + 1;
                        MahjongEngine.wallHead = next;
                        marks[head] &= ~1;
                        if (next >= 144) {
                            next -= 144;
                            MahjongEngine.wallHead = next;
                        }
                    }
                }
                for (int n = 0; n < playerCount; n++) {
                    players[n].state = 23;
                }
            }
            break;
            case 23: {
                soundPlayer.playEffect(6);
                DiscardState active = MahjongEngine.hands[MahjongEngine.activeSeat];
                // Flowers (41-48) are set aside and replaced from the tail of the wall.
                for (int n = 0; n < active.tileCount; n++) {
                    byte[] tiles = active.tiles;
                    byte tile = tiles[n];
                    if (tile >= 41 && tile <= 48) {
                        MahjongEngine.tileCounts[tile]--;
                        active.flowers[active.flowerCount++] = tile;
                        tiles[n] = MahjongEngine.wall[MahjongEngine.wallIndex++];
                        MahjongEngine.wallRemaining--;
                        int tail = MahjongEngine.wallTail;
                        // Tail positions are taken in a zigzag. An odd tail steps back 3 and an
                        // even tail steps forward 1. For example 5 goes to 2 and 2 goes to 3,
                        // while 1 goes to -2, which wraps to 142.
                        if ((tail & 1) != 0) {
                            MahjongEngine.wallMarks[tail] &= ~1;
                            tail -= 3;
                            MahjongEngine.wallTail = tail;
                            if (tail < 0) {
                                tail += 144;
                                MahjongEngine.wallTail = tail;
                            }
                        } else {
                            byte[] marks = MahjongEngine.wallMarks;
                            MahjongEngine.wallTail = tail + 1;
                            marks[tail] &= ~1;
                        }
                    }
                    byte[] flowers = active.flowers;
                    // The flower list is sorted after every tile, not only after a replacement, so
                    // it is always in order when the loop ends.
                    MahjongEngine.sortTiles(active.flowerCount, flowers);
                }
                // A replacement tile can itself be a flower. In that case state 23 runs again on
                // the next call, and the seat does not advance until the hand holds no flowers.
                boolean hasFlower = false;
                for (int n = 0; n < active.tileCount; n++) {
                    byte tile = active.tiles[n];
                    if (tile >= 41 && tile <= 48) {
                        hasFlower = true;
                    }
                }
                if (hasFlower) {
                    break;
                }
                MahjongEngine eng = engine;
                MahjongEngine.activeSeat = (MahjongEngine.activeSeat + 1) % eng.seatCount;
                currentSeat = MahjongEngine.activeSeat;
                player.state = 24;
            }
            break;
            case 24: {
                // Same barrier as state 22: wait until every player has reached state 24.
                for (int n = 0; n < playerCount; n++) {
                    if (players[n].state < 24) {
                        return;
                    }
                }
                engine.scoreAllCandidates(-2);
                if ((hand.flags & 0x800000) != 0) {
                    soundPlayer.playTrack(1, true, false);
                    player.state = 25;
                    break;
                }
                engine.buildActionMenu(action, -1, 0);
                actor.timer = actor.interval;
                player.state = 30;
            }
            break;
            case 25: {
                // State 25 waits until the hand shows 0xc8000, the flags set when a tile is drawn.
                if ((hand.flags & 0xc8000) != 0) {
                    MahjongEngine eng = engine;
                    byte[] kinds = new byte[20];
                    int[] counts = new int[20];
                    int[] indices = new int[20];
                    int result;
                    check: {
                        // When rule 3 is on, a hand with at least 9 distinct kinds from the
                        // terminal and honor set ends the hand with no win. That set is 1, 9, 11,
                        // 19, 21, 29 and 31-37, which is 13 kinds in all.
                        if (eng.rules[3].enabled) {
                            for (int seat = 0; seat < eng.seatCount; seat++) {
                                DiscardState seatHand = MahjongEngine.hands[seat];
                                int kindCount = MahjongEngine.countTileKinds(seatHand.tiles, seatHand.tileCount, kinds, counts);
                                int terminals = 0;
                                for (int n = 0; n < kindCount; n++) {
                                    byte kind = kinds[n];
                                    if (kind == 1 || kind == 9 || kind == 11 || kind == 19
                                            || kind == 21 || kind == 29 || kind >= 31 && kind <= 37) {
                                        terminals++;
                                    }
                                }
                                if (terminals >= 9) {
                                    MahjongEngine.gameEnded = 1;
                                    MahjongEngine.resultPending = 1;
                                    // A result of 0 leads to resetScene(1) and state 200 below. A
                                    // result of 1 goes on to the action menu.
                                    result = 0;
                                    break check;
                                }
                            }
                        }
                        int seat = 0;
                        // This runs only after the loop below has checked every seat for 8
                        // flowers. Any seat with 8 flowers wins outright with win type 5, and
                        // target seat 4 means no single seat pays.
                        search: while (true) {
                            if (seat >= eng.seatCount) {
                                for (int holder = 0; holder < eng.seatCount; holder++) {
                                    // Next a seat holding 7 flowers wins with win type 4 against a
                                    // seat that holds the remaining single flower.
                                    if (MahjongEngine.hands[holder].flowerCount == 7) {
                                        for (int other = 0; other < eng.seatCount; other++) {
                                            DiscardState[] hands = MahjongEngine.hands;
                                            if (hands[other].flowerCount == 1) {
                                                DiscardState winner = hands[holder];
                                                winner.winType = 4;
                                                winner.targetSeat = other;
                                                winner.flags |= 0x2041;
                                                // Both flower wins skip the sort and the wait and
                                                // win search below.
                                                break search;
                                            }
                                        }
                                    }
                                }
                                eng.sortHands();
                                for (int n = 0; n < eng.seatCount; n++) {
                                    DiscardState[] hands = MahjongEngine.hands;
                                    DiscardState seatHand = hands[n];
                                    int groups = MahjongEngine.groupTiles(seatHand.tiles, seatHand.tileCount, kinds, counts, indices);
                                    MahjongEngine.resetSeat(n);
                                    // Waits and wins are searched only for hands flagged 0x800000.
                                    // Every seat is still reset and evaluated.
                                    if ((hands[n].flags & 0x800000) != 0) {
                                        MahjongEngine.findWaits(n, 0, 0);
                                        MahjongEngine.findWins(n, 0, kinds, counts, groups);
                                    }
                                }
                                for (int n = 0; n < eng.seatCount; n++) {
                                    eng.evaluateSeat(n);
                                }
                                break;
                            }
                            DiscardState seatHand = MahjongEngine.hands[seat];
                            if (seatHand.flowerCount == 8) {
                                seatHand.winType = 5;
                                seatHand.targetSeat = 4;
                                seatHand.flags |= 0x2041;
                                break;
                            }
                            seat++;
                        }
                        result = 1;
                    }
                    if (result == 1) {
                        engine.buildActionMenu(action, -1, 0);
                        actor.timer = actor.interval;
                        player.state = 30;
                        break;
                    }
                    resetScene(1);
                    player.state = 200;
                }
            }
            break;
            case 30: {
                int type = action.type;
                // Type 13 with option 64 ends the hand when the wall is empty. Otherwise it plays
                // the character frames. Without option 64 it opens the per-player menu.
                if (type == 13) {
                    hand.drawnIndex = hand.tileCount - 1;
                    if (action.option == 64) {
                        if (MahjongEngine.wallRemaining <= 0) {
                            resetScene(1);
                            player.state = 200;
                            return;
                        }
                        drawCharacterFrames();
                        player.state = 40;
                    } else {
                        buildMenu(player);
                        player.state = 45;
                    }
                } else if (action.option == 64) {
                    drawCharacterFrames();
                    player.state = 40;
                } else {
                    if (type == 1) {
                        // Type 1 draws from the head of the wall and type 2 from the tail. Both
                        // set gameEnded and resultPending when the wall is empty and then end the
                        // hand.
                        engine.swapWallTile();
                        MahjongEngine eng = engine;
                        DiscardState[] hands = MahjongEngine.hands;
                        DiscardState drawer = hands[MahjongEngine.activeSeat];
                        int remaining = MahjongEngine.wallRemaining;
                        boolean drawn;
                        if (remaining <= 0) {
                            MahjongEngine.gameEnded = 1;
                            MahjongEngine.resultPending = 1;
                            drawn = false;
                        } else {
                            byte tile = MahjongEngine.wall[MahjongEngine.wallIndex++];
                            MahjongEngine.wallRemaining = remaining - 1;
                            byte[] marks = MahjongEngine.wallMarks;
                            int head = MahjongEngine.wallHead;
                            int next = head + 1;
                            MahjongEngine.wallHead = next;
                            marks[head] &= ~1;
                            if (next >= 144) {
                                MahjongEngine.wallHead = next - 144;
                            }
                            drawer.tiles[drawer.tileCount++] = tile;
                            MahjongEngine.recordDraw();
                            // Every draw sets 0xc8000. When 0x200000 is already set, the tile is
                            // also kept as lastDrawn with 0x4000.
                            int flags = drawer.flags | 0xc8000;
                            drawer.flags = flags;
                            if ((flags & 0x200000) != 0) {
                                drawer.flags = flags | 0x4000;
                                drawer.lastDrawn = tile;
                            }
                            // Hands are sorted before the wait and win search, and that search
                            // reads the shared kind, count and index buffers.
                            eng.sortHands();
                            // A drawn flower skips the win search. It sets 0x4000 and clears
                            // 0x100000 so that it is handled as a flower.
                            if (tile >= 41 && tile <= 48) {
                                drawer.flags = (drawer.flags | 0x4000) & ~0x100000;
                                drawer.lastDrawn = tile;
                            } else {
                                MahjongEngine.findWaits(MahjongEngine.activeSeat, 0, 0);
                                byte[] kinds = MahjongEngine.kindBuffer;
                                int[] counts = MahjongEngine.countBuffer;
                                int[] indices = MahjongEngine.indexBuffer;
                                DiscardState current = hands[MahjongEngine.activeSeat];
                                int groups = MahjongEngine.groupTiles(current.tiles, current.tileCount, kinds, counts, indices);
                                MahjongEngine.resetSeat(MahjongEngine.activeSeat);
                                MahjongEngine.findWins(MahjongEngine.activeSeat, 0, kinds, counts, groups);
                            }
                            eng.evaluateSeat(MahjongEngine.activeSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            resetScene(1);
                            player.state = 200;
                            return;
                        }
                    } else if (type == 2) {
                        engine.swapWallTile();
                        MahjongEngine eng = engine;
                        DiscardState[] hands = MahjongEngine.hands;
                        DiscardState drawer = hands[MahjongEngine.activeSeat];
                        int remaining = MahjongEngine.wallRemaining;
                        boolean drawn;
                        if (remaining <= 0) {
                            MahjongEngine.gameEnded = 1;
                            MahjongEngine.resultPending = 1;
                            drawn = false;
                        } else {
                            byte tile = MahjongEngine.wall[MahjongEngine.wallIndex++];
                            MahjongEngine.wallRemaining = remaining - 1;
                            int tail = MahjongEngine.wallTail;
                            if ((tail & 1) != 0) {
                                MahjongEngine.wallMarks[tail] &= ~1;
                                int next = tail - 3;
                                MahjongEngine.wallTail = next;
                                if (next < 0) {
                                    MahjongEngine.wallTail = next + 144;
                                }
                            } else {
                                byte[] marks = MahjongEngine.wallMarks;
                                MahjongEngine.wallTail = tail + 1;
                                marks[tail] &= ~1;
                            }
                            drawer.tiles[drawer.tileCount++] = tile;
                            MahjongEngine.recordDraw();
                            int flags = drawer.flags | 0xc8000;
                            drawer.flags = flags;
                            if ((flags & 0x200000) != 0) {
                                drawer.flags = flags | 0x4000;
                                drawer.lastDrawn = tile;
                            }
                            eng.sortHands();
                            if (tile >= 41 && tile <= 48) {
                                drawer.flags = (drawer.flags | 0x4000) & ~0x100000;
                                drawer.lastDrawn = tile;
                            } else {
                                // In rule mode 3 a tail draw skips findWaits. In other modes it
                                // calls findWaits with 1 as the last argument, where a head draw
                                // passes 0.
                                if (MahjongEngine.ruleMode != 3) {
                                    MahjongEngine.findWaits(MahjongEngine.activeSeat, 0, 1);
                                }
                                byte[] kinds = MahjongEngine.kindBuffer;
                                int[] counts = MahjongEngine.countBuffer;
                                int[] indices = MahjongEngine.indexBuffer;
                                DiscardState current = hands[MahjongEngine.activeSeat];
                                int groups = MahjongEngine.groupTiles(current.tiles, current.tileCount, kinds, counts, indices);
                                MahjongEngine.resetSeat(MahjongEngine.activeSeat);
                                MahjongEngine.findWins(MahjongEngine.activeSeat, 0, kinds, counts, groups);
                            }
                            eng.evaluateSeat(MahjongEngine.activeSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            resetScene(1);
                            player.state = 200;
                            return;
                        }
                    } else if (type == 3) {
                        MahjongEngine eng = engine;
                        // claimMask has one bit per seat. Every seat that has flag 1 and its bit
                        // set wins, so several seats can win on the same discard.
                        int claimMask = action.param;
                        boolean claimed = false;
                        boolean stackTaken = false;
                        int sourceSeat = 0;
                        for (int seat = 0; seat < eng.seatCount; seat++) {
                            DiscardState[] hands = MahjongEngine.hands;
                            DiscardState winner = hands[seat];
                            int flags = winner.flags;
                            if ((flags & 1) != 0 && (1 << seat & claimMask) != 0) {
                                winner.flags = flags | 0x1000000;
                                int target = winner.targetSeat;
                                // Target seat 4 means the win is taken from all other seats, so
                                // each of them is flagged 0x2000000 as a payer.
                                if (target == 4) {
                                    for (int other = 0; other < eng.seatCount; other++) {
                                        if (other != seat) {
                                            MahjongEngine.hands[other].flags |= 0x2000000;
                                        }
                                    }
                                } else {
                                    hands[target].flags |= 0x2000000;
                                    sourceSeat = target;
                                }
                                switch (winner.winType) {
                                    case 0: {
                                        winner.flags |= 0x40000;
                                        if (winner.targetSeat != 4) {
                                            byte tile;
                                            // The discard pile is popped only for the first
                                            // winner. Later winners read the same slot and get the
                                            // same tile.
                                            if (stackTaken) {
                                                tile = MahjongEngine.discardPile[MahjongEngine.discardTop];
                                            } else {
                                                tile = MahjongEngine.discardPile[--MahjongEngine.discardTop];
                                                stackTaken = true;
                                            }
                                            winner.tiles[winner.tileCount++] = tile;
                                        }
                                    }
                                    break;
                                    case 1: {
                                        winner.flags |= 0x40000;
                                        DiscardState source = MahjongEngine.hands[sourceSeat];
                                        // sourceSeat is the target of the latest winner handled
                                        // with a single target.
                                        winner.tiles[winner.tileCount++] = source.discards[source.discardCount - 1];
                                    }
                                    break;
                                    case 2: {
                                        winner.flags |= 0x40000;
                                    }
                                    break;
                                    case 3: {
                                        // Win type 3 empties the concealed tiles and removes the
                                        // first meld whose type is 2 or higher. It shifts the
                                        // later melds down by one.
                                        winner.flags &= ~0x40000;
                                        winner.tileCount = 0;
                                        for (int n = 0; n < winner.meldCount; n++) {
                                            if (winner.meldTypes[n] >= 2) {
                                                for (int m = n + 1; m < winner.meldCount; m++) {
                                                    winner.meldTiles[m - 1] = winner.meldTiles[m];
                                                    winner.meldTypes[m - 1] = winner.meldTypes[m];
                                                }
                                                winner.meldCount--;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                    case 4: {
                                        winner.flags |= 0x40000;
                                        // The hand becomes the 7 flowers plus the source seat's
                                        // single flower, 8 tiles with no melds.
                                        for (int n = 0; n < 7; n++) {
                                            winner.tiles[n] = winner.flowers[n];
                                        }
                                        winner.tiles[7] = MahjongEngine.hands[sourceSeat].flowers[0];
                                        winner.tileCount = 8;
                                        winner.meldCount = 0;
                                    }
                                    break;
                                    case 5: {
                                        winner.flags &= ~0x40000;
                                        for (int n = 0; n < 8; n++) {
                                            winner.tiles[n] = winner.flowers[n];
                                        }
                                        winner.tileCount = 8;
                                        winner.meldCount = 0;
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                claimed = true;
                            }
                        }
                        if (claimed) {
                            eng.rescoreAfterRon();
                            // The lowest-numbered winning seat becomes the current seat.
                            for (int n = 0; n < playerCount; n++) {
                                if ((players[n].discard.flags & 0x1000000) != 0) {
                                    currentSeat = n;
                                    break;
                                }
                            }
                            int seat = currentSeat;
                            Player winnerPlayer = players[seat];
                            DiscardState winnerHand = winnerPlayer.discard;
                            // Seat 0 winning uses different messages and picks a random name from
                            // seats 1-3 when every other seat pays.
                            if (seat == 0) {
                                int target = winnerHand.targetSeat;
                                if (target == 4) {
                                    showUnitName(nextRandom(3) + 1, 11);
                                } else {
                                    showUnitName(target, 8);
                                    selectPiece(winnerPlayer, winnerHand.winTile, 50);
                                }
                            } else if (winnerHand.targetSeat == 4) {
                                showUnitName(seat, 5);
                            } else {
                                showUnitName(seat, 4);
                                selectPiece(winnerPlayer, winnerHand.winTile, 50);
                            }
                            resetScene(0);
                            addUnitIcons(currentSeat, 5);
                            winnerPlayer.state = 200;
                            return;
                        }
                    } else {
                        if (type == 5) {
                            MahjongEngine eng = engine;
                            int tile = action.param;
                            for (int n = 0; n < eng.seatCount && (MahjongEngine.hands[n].flags & 0x200000) == 0; n++) {
                            }
                            DiscardState discarder = MahjongEngine.hands[MahjongEngine.activeSeat];
                            boolean discarded = eng.discard(tile);
                            if (discarded) {
                                int flags = discarder.flags;
                                if ((0x100000 & flags) != 0 && (flags & 0x200000) == 0) {
                                    Rule[] rules = eng.rules;
                                    boolean earlyRule = rules[9].enabled;
                                    if (earlyRule || rules[10].enabled) {
                                        discarder.flags = 0x200000 | flags;
                                        // Rule 9 only applies while the discard pile holds at most
                                        // 9 tiles and no seat has any discards, exposed melds or
                                        // concealed melds.
                                        if (earlyRule && MahjongEngine.discardTop <= 9) {
                                            int melds = 0;
                                            int seats;
                                            for (int n = 0; n < (seats = eng.seatCount); n++) {
                                                DiscardState seatHand = MahjongEngine.hands[n];
                                                melds += seatHand.discardCount + seatHand.exposedCount + seatHand.concealedCount;
                                            }
                                            if (melds == 0) {
                                                discarder.earlyWinType = 1;
                                                // With 4 seats, earlyWinType becomes 2 only when
                                                // discardTop is 5 or less.
                                                if (MahjongEngine.discardTop <= seats + 1) {
                                                    discarder.earlyWinType = 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!discarded) {
                                resetScene(1);
                                player.state = 200;
                                return;
                            }
                            // This checks the current seat's hand, which may differ from the
                            // discarder. It shows the icon for action.seat.
                            if ((hand.flags & 0x200000) != 0) {
                                addUnitIcons(action.seat, 4);
                            }
                            startAction(player, action.param, false);
                            player.state = 50;
                            return;
                        }
                        if (type == 6) {
                            // A failed claim ends the hand, while a failed meld declaration under
                            // type 8 only goes back to state 100.
                            if (!engine.claimDiscard(action.param)) {
                                resetScene(1);
                                player.state = 200;
                                return;
                            }
                            int from = action.seat;
                            if (from != 0) {
                                showUnitName(from, 3);
                            }
                            DiscardState claimer = player.discard;
                            // The piece highlight appears only when the newest meld's type is
                            // above 0.
                            if (claimer.meldTypes[claimer.meldCount - 1] > 0) {
                                selectPiece(player, action.param, 100);
                            }
                            addUnitIcons(action.seat, 3);
                            player.state = 60;
                            return;
                        }
                        if (type == 7) {
                            engine.claimSet();
                            int from = action.seat;
                            if (from != 0) {
                                showUnitName(from, 2);
                            } else {
                                showUnitName(action.fromSeat, 10);
                            }
                            selectPiece(player, action.param, 100);
                            addUnitIcons(action.seat, 2);
                            player.state = 60;
                            return;
                        }
                        if (type == 8) {
                            if (!engine.declareMeld(action.param)) {
                                player.state = 100;
                                return;
                            }
                            int from = action.seat;
                            if (from != 0) {
                                showUnitName(from, 1);
                            } else {
                                showUnitName(action.fromSeat, 9);
                            }
                            selectPiece(player, hand.winTile, 100);
                            addUnitIcons(action.seat, 1);
                            player.state = 60;
                            return;
                        }
                        if (type == 0) {
                            startAction(player, action.param, true);
                            player.state = 50;
                            return;
                        }
                    }
                    // Any other action type goes straight back to state 100.
                    player.state = 100;
                }
            }
            break;
            case 50: {
                if (updateAction()) {
                    PlayerStats stats = player.stats;
                    // When stats are disabled, flag 4 without 0x200000 opens the menu with option
                    // 4. When stats are enabled, the same condition lets the engine stage the
                    // discard based on a random roll.
                    if (!stats.enabled) {
                        int flags = hand.flags;
                        if ((flags & 0x200000) == 0 && (flags & 4) != 0) {
                            action.option = 4;
                            buildMenu(player);
                            player.state = 45;
                            return;
                        }
                    } else {
                        int flags = hand.flags;
                        // The roll uses <=, so a roll equal to chance also passes.
                        if ((flags & 0x200000) == 0 && (flags & 4) != 0 && stats.chance > 0 && nextRandom(100) <= player.stats.chance) {
                            engine.stageDiscardSafe(hand);
                            if ((hand.flags & 0x200000) != 0) {
                                addUnitIcons(currentSeat, 4);
                            }
                        }
                    }
                    player.state = 100;
                }
            }
            break;
            case 60: {
                if (updateAction()) {
                    player.state = 100;
                }
            }
            break;
            case 100: {
                engine.buildActionMenu(action, -1, 0);
                player.state = 30;
                // The turn moves to the seat named by the new menu, and that seat's player also
                // enters state 30.
                int seat = currentSeat = action.seat;
                players[seat].state = 30;
            }
            break;
            case 200: {
                if (updateAction()) {
                    // timer is set only after the ending action has finished.
                    timer = 100;
                }
            }
            break;
            default:
                break;
        }
    }
}
