/*
 * Plays the game through a Phone, one test per job: menus, options, saving, the village, levels,
 * cheats and pausing. Each test starts the MIDlet in the emulator, sends key taps on the display's
 * thread and polls canvas fields until the expected screen or state shows, within a time limit. A
 * menu screen is matched by canvas.state 3 plus a screen number, play by state 4; the hero's state
 * 1 is standing, 11 going through a door, 12 and 13 the chain's success and failure. restart keeps
 * the record store, so the saving tests start the game twice.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** One test for each job the game offers, played through its keys. */
public class JobsTest {
    private Phone phone;

    @After
    public void stop() {
        // A test that ended the MIDlet itself needs no stop, and a null phone means the start
        // failed.
        if (phone != null && !phone.ended()) phone.stop();
    }

    /** The village's first level: UP at slot 1, title and tutorial dismissed. */
    private void enterFirstLevel() {
        phone.walkTo(15);
        phone.tapUntil(phone.key(Canvas.UP), "the door", () -> phone.canvas.player.state == 11);
        Phone.waitFor("the level title", () -> phone.canvas.levelGroup == 0 && phone.canvas.showingMessage, 10000);
        dismissTitleAndTutorial();
        // Byte 1 of the save is the level group: -2 in the village and 0 here, so this waits for
        // the level's own save.
        Phone.waitFor("the level is saved", () -> phone.canvas.state == 4 && phone.savedGame()[1] == 0, 10000);
    }

    private void dismissTitleAndTutorial() {
        // Digit 0 dismisses the title; screen 20 is the first level's tutorial, which the left
        // soft key closes.
        phone.tapUntil(Canvas.KEY_NUM0, "the title dismissed", () -> !phone.canvas.showingMessage);
        Phone.waitFor("the tutorial", () -> phone.at(20), 5000);
        phone.tapUntil(Phone.SOFT_LEFT, "play", () -> phone.canvas.state == 4);
    }

    private void carry(int from, int to) {
        phone.walkTo(from);
        phone.tapUntil(phone.key(Canvas.FIRE), "a domino picked up", () -> phone.canvas.heldBlock >= 0);
        // Player2.startMove ignores steps unless the hero stands or walks, so the pick-up
        // animation must end before walking on.
        Phone.waitFor("the hero stands", () -> phone.canvas.player.state == 1, 3000);
        phone.walkTo(to);
        phone.tapUntil(phone.key(Canvas.FIRE), "the domino put down", () -> phone.canvas.heldBlock < 0);
        Phone.waitFor("the hero stands", () -> phone.canvas.player.state == 1, 3000);
    }

    private void push() {
        // Stepping from column 3 into 4 leaves the hero facing right, toward the row.
        phone.standAt(4, 2);
        phone.tapUntil(phone.key(Canvas.FIRE), "the chain runs", () -> phone.canvas.animating);
        Phone.waitFor("the chain's end", () -> phone.canvas.player.state == 12 || phone.canvas.player.state == 13, 15000);
    }

    @Test
    public void startShowsLanguageSoundTitleAndMenuThenLoadsOnLaterRuns() {
        phone = Phone.firstRun().toMainMenu();
        phone = phone.restart();
        // Sound was left off on the first run, so the sound question, screen 1, is skipped.
        Phone.waitFor("the title on a later run, sound off", () -> phone.at(15), 10000);
        // The loading screen 16 may pass between two polls, so reaching the menu counts as well.
        phone.tapUntil(phone.key(Canvas.FIRE), "loading", () -> phone.at(16) || phone.at(10));
        Phone.waitFor("the main menu", () -> phone.at(10), 10000);
    }

    @Test
    public void chosenLanguageIsUsedAndKeptOnTheNextStart() {
        phone = Phone.firstRun();
        // Item 1 of the language menu, screen 9, is English; texts[11] is the Play label.
        phone.choose(9, 1, "English", () -> phone.at(1));
        assertEquals("\u00a7Play", phone.canvas.stage.texts[11]);
        phone.tapUntil(Phone.SOFT_RIGHT, "the title", () -> phone.at(15));
        phone = phone.restart();
        Phone.waitFor("the title", () -> phone.at(15), 10000);
        assertEquals("\u00a7Play", phone.canvas.stage.texts[11]);
        phone.tapUntil(phone.key(Canvas.FIRE), "the main menu", () -> phone.at(10));
        phone.choose(10, 1, "options", () -> phone.at(11));
        phone.choose(11, 2, "the language menu", () -> phone.at(9));
        // The new language applies at once: the options screen already holds the Italian label.
        phone.choose(9, 3, "Italiano", () -> phone.at(11));
        assertEquals("\u00a7Gioca", phone.canvas.stage.texts[11]);
    }

    @Test
    public void optionsSwitchSoundSetVolumeAndAreKept() {
        phone = Phone.firstRun().toMainMenu();
        phone.choose(10, 1, "options", () -> phone.at(11));
        // the volume first, while sound is off: the preview's player would hold up the game loop
        phone.tap(Canvas.KEY_NUM8);
        // Taps past either end leave the slider at 5 or 1.
        for (int i = 0; i < 3; i++) phone.tap(Canvas.KEY_NUM6);
        assertEquals("the volume stops at 5", 5, phone.canvas.stage.sliderValue);
        for (int i = 0; i < 5; i++) phone.tap(Canvas.KEY_NUM4);
        assertEquals("the volume stops at 1", 1, phone.canvas.stage.sliderValue);
        // Digit 2 moves back up to the sound switch, which FIRE toggles.
        phone.tap(Canvas.KEY_NUM2);
        phone.tapUntil(phone.key(Canvas.FIRE), "sound on", () -> phone.canvas.stage.soundOn == 1);
        phone.tapUntil(Phone.SOFT_RIGHT, "back to the main menu", () -> phone.at(10));
        phone = phone.restart();
        // With sound on, a restart asks the sound question again, and the stored volume 1 comes
        // back.
        Phone.waitFor("the sound question, as sound is on", () -> phone.at(1), 10000);
        assertEquals(1, phone.canvas.stage.sliderValue);
    }

    @Test
    public void resetAllowsANewGameAgain() {
        phone = Phone.firstRun().toMainMenu().newGame();
        assertTrue(phone.canvas.stage.hasSavedGame);
        phone.tapUntil(Phone.SOFT_RIGHT, "the pause menu", () -> phone.at(13));
        // Pause item 5 leads to the confirm screen 14, where the left soft key agrees.
        phone.choose(13, 5, "back to the main menu?", () -> phone.at(14));
        phone.tapUntil(Phone.SOFT_LEFT, "the main menu", () -> phone.at(10));
        phone.choose(10, 1, "options", () -> phone.at(11));
        // Options item 3 is reset, confirmed on screen 2.
        phone.choose(11, 3, "reset?", () -> phone.at(2));
        phone.tapUntil(Phone.SOFT_LEFT, "options", () -> phone.at(11));
        assertFalse(phone.canvas.stage.hasSavedGame);
        // Reset closes slot 1 again and clears the save's first byte, the saved flag.
        assertEquals(0, phone.canvas.slotStates[1]);
        assertEquals("no saved game", 0, phone.savedGame()[0]);
    }

    @Test
    public void helpAndAboutPageTheirTexts() {
        phone = Phone.firstRun().toMainMenu();
        phone.choose(10, 2, "help", () -> phone.at(12));
        phone.choose(12, 2, "the dominoes", () -> phone.at(7));
        phone.tapUntil(phone.key(Canvas.DOWN), "the next page", () -> phone.canvas.stage.pageIndex > 0);
        // Digit 2 goes back to page 0, so the loop starts there.
        phone.tap(Canvas.KEY_NUM2);
        assertEquals(0, phone.canvas.stage.pageIndex);
        // each tap of an arrow pages once: the game loop loses none of them
        for (int i = 0; i < 250; i++) {
            // The page is read before the tap, so a tap the loop drops leaves it unchanged and
            // fails the one-second wait.
            int page = phone.canvas.stage.pageIndex;
            phone.tapGame(page == 0 ? Canvas.DOWN : Canvas.UP);
            Phone.waitFor("tap " + i + " pages", () -> phone.canvas.stage.pageIndex != page, 1000);
        }
        phone.tapUntil(Phone.SOFT_RIGHT, "help", () -> phone.at(12));
        phone.tapUntil(Phone.SOFT_RIGHT, "the main menu", () -> phone.at(10));
        phone.choose(10, 3, "about", () -> phone.at(5));
        // texts[29] is the about text, which carries the version.
        assertTrue(phone.canvas.stage.texts[29].contains("1.0.0"));
    }

    @Test
    public void newGameWalksThroughTheIntroToTheSavedVillage() {
        phone = Phone.firstRun().toMainMenu().newGame();
        assertEquals("slot 1 is open", 1, phone.canvas.slotStates[1]);
        assertEquals("the game is saved in the village", -2, phone.savedGame()[1]);
    }

    @Test
    public void villageExitsLeadBetweenFloorsAndSlotOneOpensItsLevels() {
        phone = Phone.firstRun().toMainMenu().newGame();
        DominoCanvas c = phone.canvas;
        assertEquals(15, c.player.cellY());
        // Digit 2 picks the exit above and digit 8 the one below; rows 15, 9 and 6 are the bottom,
        // middle and top floors.
        takeExit(31, Canvas.KEY_NUM2);
        assertEquals("the middle floor", 9, c.player.cellY());
        takeExit(18, Canvas.KEY_NUM2);
        assertEquals("the top floor", 6, c.player.cellY());
        takeExit(18, Canvas.KEY_NUM8);
        takeExit(18, Canvas.KEY_NUM8);
        assertEquals("the bottom floor", 15, c.player.cellY());
        enterFirstLevel();
        assertEquals(0, c.levelNumber);
    }

    @Test
    public void levelFailsWithAGapThenRetriedAndSolvedLeadsToTheNextLevel() {
        phone = Phone.firstRun().toMainMenu().newGame();
        enterFirstLevel();
        push();
        // Pushed as the level starts, the row still has its gap.
        assertEquals("a gap in the row fails", 13, phone.canvas.player.state);
        // Item 0 of screen 18 retries, so no move down comes first.
        phone.choose(18, 0, "the level again", () -> !phone.at(18));
        dismissTitleAndTutorial();
        // This is SOLUTIONS[0]: the domino at column 1 goes to column 8 and closes the gap.
        carry(1, 8);
        push();
        assertEquals("the whole row falls, the end domino last", 12, phone.canvas.player.state);
        // Success loads level 1 without any key.
        Phone.waitFor("the next level", () -> phone.canvas.levelNumber == 1 && phone.canvas.state == 4, 15000);
    }

    @Test
    public void mapViewScrollsTheLevelAndReturns() {
        phone = Phone.firstRun().toMainMenu().newGame();
        enterFirstLevel();
        DominoCanvas c = phone.canvas;
        int scroll = c.scrollX, world = c.player.x + c.scrollX;
        // The left soft key opens the map view; holding RIGHT scrolls it while the hero keeps his
        // map position.
        phone.tap(Phone.SOFT_LEFT);
        phone.press(phone.key(Canvas.RIGHT));
        Phone.waitFor("the map scrolls", () -> c.scrollX > scroll, 3000);
        phone.release(phone.key(Canvas.RIGHT));
        assertEquals("the hero stays where he stood", world, c.player.x + c.scrollX);
        phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor("the view returns", () -> c.scrollX == scroll, 3000);
        // A step afterwards shows that play takes keys again.
        phone.walkTo(3);
    }

    @Test
    public void pauseMenuContinuesTheLevel() {
        phone = Phone.firstRun().toMainMenu().newGame();
        enterFirstLevel();
        phone.tapUntil(Phone.SOFT_RIGHT, "the pause menu", () -> phone.at(13));
        // FIRE chooses the pause menu's first item, which continues the level.
        phone.tapUntil(phone.key(Canvas.FIRE), "the level", () -> phone.canvas.state == 4);
        phone.walkTo(2);
    }

    @Test
    public void savedLevelContinuesWhereTheHeroStood() {
        phone = Phone.firstRun().toMainMenu().newGame();
        enterFirstLevel();
        // The moved domino and the hero's column 6 are what the save must keep.
        carry(1, 8);
        phone.walkTo(6);
        phone.tapUntil(Phone.SOFT_RIGHT, "the pause menu", () -> phone.at(13));
        phone.choose(13, 5, "back to the main menu?", () -> phone.at(14));
        phone.tapUntil(Phone.SOFT_LEFT, "the main menu", () -> phone.at(10));
        phone = phone.restart();
        Phone.waitFor("the title", () -> phone.at(15), 10000);
        phone.tapUntil(phone.key(Canvas.FIRE), "the main menu", () -> phone.at(10));
        // On a later run the main menu's first item continues the saved level.
        phone.tapUntil(phone.key(Canvas.FIRE), "the saved level", () -> phone.canvas.state == 4 && phone.canvas.levelGroup == 0);
        DominoCanvas c = phone.canvas;
        assertEquals(6, c.player.cellX());
        assertEquals("the domino stays where it was put", 8, c.blocks[0].x);
    }

    /** A saved game, started again: on the title 0 held for 3 s, then the door and level digits, then Play. */
    private DominoCanvas cheatTo(int door, int level) {
        phone = Phone.firstRun().toMainMenu().newGame();
        phone = phone.restart();
        DominoCanvas c = phone.canvas;
        Phone.waitFor("the title", () -> phone.at(15), 10000);
        phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("CHEATER!", () -> c.stage.cheater, 6000);
        phone.release(Canvas.KEY_NUM0);
        // Digit key codes follow each other from KEY_NUM0, so adding a digit gives that digit's
        // key.
        phone.tap(Canvas.KEY_NUM0 + door);
        phone.tap(Canvas.KEY_NUM0 + level);
        Phone.waitFor("the main menu", () -> phone.at(10), 10000);
        // The main menu's first item then starts the level the digits chose.
        phone.tapUntil(phone.key(Canvas.FIRE), "the chosen level", () -> c.state == 4 && c.showingMessage);
        return c;
    }

    @Test
    public void cheatChoosesTheLevelThatPlayStartsAndAGroupsLastLevelOpensTheNextDoor() {
        DominoCanvas c = cheatTo(1, 9);
        assertEquals(1, c.levelGroup);
        assertEquals(9, c.levelNumber);
        phone.tapUntil(Canvas.KEY_NUM0, "the level title dismissed", () -> !c.showingMessage);
        // Index 19 is group 1's level 9, as SOLUTIONS counts group * 10 + number.
        phone.solve(19);
        phone.tapUntil(phone.key(Canvas.FIRE), "the chain runs", () -> c.animating);
        Phone.waitFor("the village shows the doors", () -> c.openingDoors, 20000);
        phone.tapUntil(Phone.SOFT_RIGHT, "the pause menu", () -> phone.at(13));
        // Exit goes through pause item 6 and its confirm screen 8.
        phone.choose(13, 6, "really exit?", () -> phone.at(8));
        phone.tapUntil(Phone.SOFT_LEFT, "the end", phone::ended);
        assertEquals("left during the doors' scene, the pushed level stays saved", 1, phone.savedGame()[1]);
        phone = phone.restart();
        DominoCanvas d = phone.canvas;
        Phone.waitFor("the title", () -> phone.at(15), 10000);
        phone.tapUntil(phone.key(Canvas.FIRE), "the main menu", () -> phone.at(10));
        phone.tapUntil(phone.key(Canvas.FIRE), "the saved level", () -> d.state == 4 && d.levelGroup == 1);
        phone.tapUntil(Canvas.KEY_NUM0, "the level title dismissed", () -> !d.showingMessage);
        // No solve call follows the restart: the push works on the level as the game loaded it.
        phone.tapUntil(phone.key(Canvas.FIRE), "the chain runs again", () -> d.animating);
        // The wait is long because the doors' scene plays before the village is saved.
        Phone.waitFor("the group 2 door open, the village saved", () -> phone.savedGame()[5] == 1 && d.state == 4, 60000);
        assertEquals("group 1's door is done", 2, d.slotStates[3]);
        assertEquals(2, phone.savedGame()[6]);
    }

    private void takeExit(int column, int key) {
        DominoCanvas c = phone.canvas;
        phone.walkTo(column);
        // DOWN on an exit starts picking; frame 5 or more means the sinking animation has reached
        // the arrow.
        phone.tapUntil(phone.key(Canvas.DOWN), "into the exit", () -> c.picking);
        Phone.waitFor("the arrow over the exit", () -> c.player.frame >= 5, 3000);
        // The row is read before the digit, so the wait ends only at another exit.
        int row = c.player.cellY();
        phone.tap(key);
        Phone.waitFor("another exit", () -> !c.cursorMoved && c.player.cellY() != row, 3000);
        // FIRE leaves at the chosen exit, and the hero must stand again before the next walk.
        phone.tapUntil(phone.key(Canvas.FIRE), "out of the exit", () -> !c.picking);
        Phone.waitFor("the hero stands", () -> c.player.state == 1, 3000);
    }

    @Test
    public void lastLevelOpensTheMainDoorWhichLeadsThroughTheEndingToTheTitle() {
        DominoCanvas c = cheatTo(4, 9);
        phone.tapUntil(Canvas.KEY_NUM0, "the level title dismissed", () -> !c.showingMessage);
        // Index 49 is the last shipped level, group 4's level 9.
        phone.solve(49);
        phone.tapUntil(phone.key(Canvas.FIRE), "the chain runs", () -> c.animating);
        // Byte 7 reaching 2 marks the main door open.
        Phone.waitFor("the main door open, the village saved", () -> phone.savedGame()[7] == 2 && c.state == 4, 40000);
        // Two exits down reach the bottom floor, where column 24 holds the main door.
        takeExit(18, Canvas.KEY_NUM8);
        takeExit(18, Canvas.KEY_NUM8);
        phone.walkTo(24);
        phone.tapUntil(phone.key(Canvas.UP), "the main door", () -> c.player.state == 11);
        Phone.waitFor("the outro pages", () -> c.state == 7, 5000);
        // FIRE leaves the outro pages, state 7, for the outro walk in group -3.
        phone.tapUntil(phone.key(Canvas.FIRE), "the outro walk", () -> c.state == 4 && c.levelGroup == -3);
        Phone.waitFor("the cover, the about text, then the title", () -> phone.at(15), 60000);
        // The cover is no longer shown once the title is back.
        assertFalse(c.showingCover);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() {
        phone = Phone.firstRun().toMainMenu();
        phone.choose(10, 4, "really exit?", () -> phone.at(8));
        phone.tapUntil(Phone.SOFT_LEFT, "the end", phone::ended);
    }

    @Test
    public void hiddenGamePausesAndShownGameGoesOn() {
        phone = Phone.firstRun().toMainMenu().newGame();
        DominoCanvas c = phone.canvas;
        // hideNotify and showNotify run on the display's thread, as the phone would call them.
        phone.midlet.display.callSerially(() -> c.hideNotify());
        Phone.waitFor("paused", () -> c.state == 5, 3000);
        phone.tap(Canvas.KEY_NUM4);
        Phone.pause(300);
        // Column 19 is where the village starts the hero, so any step would have moved him.
        assertEquals("no step while hidden", 19, c.player.cellX());
        phone.midlet.display.callSerially(() -> c.showNotify());
        Phone.waitFor("playing again", () -> c.state == 4, 3000);
        // A step after showNotify shows that keys work again.
        phone.walkTo(18);
    }
}
