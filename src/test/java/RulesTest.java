/*
 * Checks the game's rules, each test on a fresh first-run phone brought to the main menu and
 * stopped afterwards. play loads a level directly through restartLevel on the display's thread,
 * skipping the village, then dismisses its title and any tutorial. The tests then walk, carry,
 * push and pull levers by keys and check the hero's state, the held domino and the map cells.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: the chain, the moves the game refuses, the levers, the shipped levels. */
public class RulesTest {
    private Phone phone;
    private DominoCanvas c;

    @Before
    public void start() {
        phone = Phone.firstRun().toMainMenu();
        c = phone.canvas;
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Loads a level as Retry does (group * 10 + number), its title and tutorial dismissed. */
    private void play(int level) {
        phone.run(() -> {
            // Example: 32 gives group 3, number 2.
            c.levelGroup = (byte) (level / 10);
            c.levelNumber = (byte) (level % 10);
            c.restartLevel();
        });
        phone.tapUntil(Canvas.KEY_NUM0, "the level title", () -> !c.showingMessage);
        // Example: levels 0 to 3 show tutorial screens 20 to 23, levels 5 and 6 show 24 and 25,
        // level 15 shows 26, and any other level none.
        int tutorial = level == 15 ? 26 : level <= 6 && level != 4 ? (level < 4 ? 20 + level : 19 + level) : 0;
        if (tutorial > 0) {
            Phone.waitFor("the tutorial", () -> phone.at(tutorial), 5000);
            phone.tapUntil(Phone.SOFT_LEFT, "play", () -> c.state == 4);
        }
    }

    private void pushAndWait() {
        phone.tapUntil(phone.key(Canvas.FIRE), "the chain runs", () -> c.animating);
        Phone.waitFor("the chain's end", () -> c.player.state == 12 || c.player.state == 13, 20000);
    }

    private void pickUp() {
        phone.tapUntil(phone.key(Canvas.FIRE), "a domino picked up", () -> c.heldBlock >= 0);
        Phone.waitFor("the hero stands", () -> c.player.state == 1, 3000);
    }

    private void fireRefused() {
        int held = c.heldBlock;
        phone.tapGame(Canvas.FIRE);
        // After 300 ms the same domino must still be held and flagged as carried.
        Phone.pause(300);
        assertEquals("still carried", held, c.heldBlock);
        assertTrue(c.blocks[held].carried);
    }

    @Test
    public void everyShippedLevelIsSolvedByItsOwnRules() {
        for (int level = 0; level < 50; level++) {
            // play reloads each level, so one level's moves never carry into the next.
            play(level);
            phone.solve(level);
            pushAndWait();
            assertEquals("level " + level / 10 + "-" + level % 10, 12, c.player.state);
        }
    }

    @Test
    public void chainEndsInFailureOnAStopper() {
        play(32);
        int end = -1;
        // The end domino is the one of type 15.
        for (int i = 0; i < c.blockCount; i++) if (c.blocks[i].type == 15) end = i;
        phone.run(() -> {
            // the domino beside the end domino fills the reverser's place, next to the stopper
            c.blocks[1].x = 7;
        });
        pushAndWait();
        assertEquals(13, c.player.state);
        assertEquals("the chain ends beside the stopper", 7, c.blocks[c.activeBlock].x);
        assertEquals("the end domino still stands", 0, c.blocks[end].hits);
    }

    @Test
    public void carriedDominoCannotGoOnStartEndStopperExitOrLever() {
        play(3);
        // The hero takes the domino at column 4; FIRE must not drop it at columns 6 and 2, nor at
        // 4 and 12 on the lower floor.
        phone.walkTo(4);
        pickUp();
        phone.walkTo(6);
        fireRefused();
        phone.walkTo(2);
        fireRefused();
        phone.tapUntil(phone.key(Canvas.DOWN), "into the exit", () -> c.picking);
        Phone.waitFor("the arrow", () -> c.player.frame >= 5, 3000);
        int upper = c.player.cellY();
        phone.tap(Canvas.KEY_NUM8);
        Phone.waitFor("the lower exit", () -> !c.cursorMoved && c.player.cellY() > upper, 3000);
        phone.tapUntil(phone.key(Canvas.FIRE), "out with the domino", () -> !c.picking);
        Phone.waitFor("the hero stands", () -> c.player.state == 1, 3000);
        assertTrue(c.heldBlock >= 0);
        phone.walkTo(4);
        fireRefused();
        phone.walkTo(12);
        fireRefused();
        // Level 15's lever is at column 2, where the next test pulls it.
        play(15);
        phone.walkTo(6);
        pickUp();
        phone.walkTo(2);
        fireRefused();
    }

    @Test
    public void heroWalksOnFloorOnlyAndLeversSwitchBridgesBack() {
        play(15);
        // Map row 2 moved down by topOffset, as solve shifts its rows.
        int row = 2 + c.topOffset / 12;
        phone.walkTo(1);
        // Column 1 is the floor's left end, so the step left is refused.
        phone.tap(Canvas.KEY_NUM4);
        Phone.pause(300);
        assertEquals("the floor ends", 1, c.player.cellX());
        phone.walkTo(2);
        phone.tapUntil(phone.key(Canvas.FIRE), "the lever pulled", () -> c.player.state == 8);
        // The first pull puts bridge tile 35 at column 12; the second puts back 54, the gap.
        Phone.waitFor("the bridge", () -> c.cellAt(12, row) == 35 && c.player.state == 1, 3000);
        phone.walkTo(15);
        phone.walkTo(2);
        phone.tapUntil(phone.key(Canvas.FIRE), "the lever pulled", () -> c.player.state == 8);
        Phone.waitFor("the gap again", () -> c.cellAt(12, row) == 54 && c.player.state == 1, 3000);
        phone.tapGame(Canvas.RIGHT);
        phone.walkTo(10);
        // With the gap back there is no floor two rows below column 11, so startMove drops the
        // step and the hero stays at 10.
        phone.tap(Canvas.KEY_NUM6);
        Phone.pause(300);
        assertEquals("no floor over the gap", 10, c.player.cellX());
    }
}
