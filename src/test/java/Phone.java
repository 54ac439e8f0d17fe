import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts the real MIDlet in MicroEmulator's headless runtime, as org.microemu.app.Headless does. */
public final class Phone {
    /**
     * Soft keys have no Canvas constant; these are the codes the tests send for them.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * How each shipped level (group * 10 + number) is solved: "x,y>x,y" moves the domino at
     * column x, map row y to another place, as the hero carries it; "L91" pulls lever 91 once.
     */
    public static final String[] SOLUTIONS = {
        "1,1>8,1", "1,1>8,1", "3,5>8,1", "4,1>11,4", "1,1>7,1",
        "1,1>7,1", "1,1>7,1", "2,1>8,1 1,1>7,1", "3,5>6,1 7,5>9,1", "6,1>13,4",
        "1,1>8,1 16,1>11,1", "4,1>9,1 3,1>16,3", "3,1>9,1 2,1>19,1", "4,1>12,5 2,1>7,5", "2,1>7,1 6,4>11,4",
        "17,1>8,1", "2,1>7,1 11,4>16,4", "L91 4,1>10,1 14,1>23,1", "9,4>8,1 2,1>14,4 3,1>20,5", "2,1>8,1",
        "3,1>8,1 2,1>14,3", "2,1>7,1 1,1>15,1", "3,1>12,6 2,1>8,1", "20,1>9,1", "2,1>8,4",
        "2,1>7,1", "2,1>7,1 3,1>10,1 5,3>14,2 7,3>17,2", "2,1>8,1", "L91 5,1>10,1 15,1>24,1", "3,1>7,5 2,1>12,6",
        "1,1>7,1 2,1>10,1 19,1>14,1", "3,1>8,1 2,1>18,3", "3,4>7,1", "L97 6,1>11,1 2,1>16,3", "2,1>7,1",
        "L91 33,1>10,1 15,1>26,1", "2,1>7,1", "3,1>8,1 2,1>14,5", "1,1>7,1 2,1>17,4", "L91 4,1>10,1",
        "2,1>7,1", "2,1>7,1 3,1>11,5", "1,1>7,1 2,1>10,1 3,3>16,3 5,3>18,3", "2,1>9,1 22,1>13,1", "3,1>5,4 2,1>12,4",
        "L91 4,1>9,1", "L97 5,1>12,1 7,1>19,1", "2,1>7,1", "1,1>7,1 2,1>10,1 1,3>19,3 3,3>21,3 5,3>23,3", "L91 4,5>9,1 6,5>21,5",
    };

    public final MemoryRecordStoreManager rms;
    public final DominoStory midlet;
    public final DominoCanvas canvas;
    private final Thread gameThread;

    private Phone(MemoryRecordStoreManager rms) {
        this.rms = rms;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources such as /man.png load through the running MIDlet's class.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<>();
        // The system class loader lets the casts to DominoStory and DominoCanvas below succeed.
        args.add("--usesystemclassloader");
        args.add("--propertiesjad");
        // The MIDlet's properties come from the built manifest, so the classes must be built
        // first.
        args.add("target/classes/META-INF/MANIFEST.MF");
        args.add("DominoStory");
        emulator.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(rms);
        // Threads alive now are skipped when looking for the game loop.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        emulator.initMIDlet(true);
        midlet = (DominoStory) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas is shown", () -> midlet.display != null && midlet.display.getCurrent() != null, 5000);
        canvas = (DominoCanvas) midlet.display.getCurrent();
        AtomicReference<Thread> loop = new AtomicReference<>();
        // The loop thread may not be inside DominoCanvas.run yet, so the search repeats for up to
        // 5 s.
        waitFor("the game loop", () -> {
            loop.set(gameLoop(before));
            return loop.get() != null;
        }, 5000);
        gameThread = loop.get();
    }

    private static Thread gameLoop(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(thread.getKey())) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("DominoCanvas") && frame.getMethodName().equals("run")) return thread.getKey();
            }
        }
        return null;
    }

    /** A phone with empty storage: the game's first run. */
    public static Phone firstRun() {
        return new Phone(new MemoryRecordStoreManager());
    }

    /** The same phone started again: what the game stored is still there. */
    public Phone restart() {
        stop();
        // The same record store manager, so stored records outlive the restart.
        return new Phone(rms);
    }

    public void stop() {
        // the loop may set its state again right after destroyApp: ask until it has ended
        for (int i = 0; i < 20 && !ended(); i++) {
            midlet.destroyApp(true);
            // The interrupt wakes the loop if it is sleeping.
            gameThread.interrupt();
            pause(200);
        }
        // Twenty tries 200 ms apart ask for about 4 s before this last 3 s wait.
        waitFor("the game loop ends", this::ended, 3000);
    }

    /** The game loop has ended (and with it the MIDlet, which calls notifyDestroyed last). */
    public boolean ended() {
        return !gameThread.isAlive();
    }

    /** The game's save record (RMS record 2): saved flag, level group, level number, ... */
    public byte[] savedGame() {
        for (int i = 0; ; i++) {
            try {
                // The store is opened without creating it: before the game saves, every read fails
                // and the eleventh failure ends the test.
                return rms.openRecordStore("fdgdominostory", false).getRecord(2);
            } catch (Exception e) {
                // the game may close the store while it is read: read again
                if (i == 10) throw new AssertionError(e);
                pause(20);
            }
        }
    }

    /** Runs an action on the display's thread, between two paints, and waits for it. */
    public void run(Runnable action) {
        AtomicBoolean done = new AtomicBoolean();
        // Called on the display thread itself, this would wait on its own queue and time out after
        // 3 s.
        midlet.display.callSerially(() -> {
            action.run();
            done.set(true);
        });
        waitFor("the display's thread", done::get, 3000);
    }

    /** Moves the dominoes and pulls the levers as the level's solution says. */
    public void solve(int level) {
        // Between two paints, so no frame shows a half-done solution.
        run(() -> {
            for (String move : SOLUTIONS[level].split(" ")) {
                if (move.startsWith("L")) {
                    // A lever is pulled as the game pulls one: the pending lever is set, then the
                    // cells are remapped, as at the end of the hero's state 8.
                    canvas.pendingLever = Integer.parseInt(move.substring(1));
                    canvas.remapCells();
                    continue;
                }
                String[] at = move.split("[,>]");
                // Solutions give map rows, while blocks count the topOffset rows too: with
                // topOffset 24, "1,1>8,1" moves the domino at y 3 to x 8, y 3.
                int shift = canvas.topOffset / 12;
                for (int i = 0; i < canvas.blockCount; i++) {
                    Block block = canvas.blocks[i];
                    // Only the first domino at the spot moves; a spot with none leaves the level
                    // unchanged.
                    if (block.x == Integer.parseInt(at[0]) && block.y == Integer.parseInt(at[1]) + shift) {
                        block.x = Integer.parseInt(at[2]);
                        block.y = Integer.parseInt(at[3]) + shift;
                        break;
                    }
                }
            }
        });
    }

    public int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Presses a key for a moment, as a thumb does: on the display's thread, as the phone delivers keys. */
    public void tap(int keyCode) {
        // Held 120 ms and followed by 40 ms, so the game sees a press and a release apart from the
        // next tap.
        press(keyCode);
        pause(120);
        release(keyCode);
        pause(40);
    }

    public void press(int keyCode) {
        run(() -> canvas.keyPressed(keyCode));
    }

    public void release(int keyCode) {
        // Not waited for: the release is queued, and tap's 40 ms pause follows it.
        midlet.display.callSerially(() -> canvas.keyReleased(keyCode));
    }

    public void tapGame(int gameAction) {
        tap(key(gameAction));
    }

    /** Taps until the game shows what the tap leads to (a menu ignores keys while it fades in). */
    public void tapUntil(int keyCode, String what, BooleanSupplier done) {
        // The check comes before each tap and is repeated for 2 s after it, so a slow screen gets
        // one tap, not many; all tapping stops after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + " (state " + canvas.state + ", screen " + canvas.stage.screenState + ")");
            }
            tap(keyCode);
            long wait = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < wait) pause(10);
        }
    }

    public boolean at(int screen) {
        // State 3 shows the menu screens; screenState tells which one.
        return canvas.state == 3 && canvas.stage.screenState == screen;
    }

    /** Waits for a menu, moves down to its n-th item (digit 8) and chooses it (left soft key). */
    public void choose(int screen, int n, String what, BooleanSupplier done) {
        waitFor("screen " + screen, () -> at(screen), 15000);
        // Half a second for the menu to fade in, since it ignores keys until then.
        pause(500);
        for (int i = 0; i < n; i++) tap(Canvas.KEY_NUM8);
        tapUntil(SOFT_LEFT, what, done);
    }

    /** From the first run's language menu (Deutsch, sound off) to the main menu. */
    public Phone toMainMenu() {
        // The language menu opens on Deutsch, so FIRE takes it; the right soft key then declines
        // sound.
        waitFor("the language menu", () -> canvas.stage != null && at(9), 10000);
        tapUntil(key(Canvas.FIRE), "the sound question", () -> at(1));
        tapUntil(SOFT_RIGHT, "the title", () -> at(15));
        tapUntil(key(Canvas.FIRE), "the main menu", () -> at(10));
        return this;
    }

    /** From the main menu through the intro to the saved village. */
    public Phone newGame() {
        tapUntil(key(Canvas.FIRE), "the intro pages", () -> canvas.state == 6);
        tapUntil(key(Canvas.FIRE), "the intro walk", () -> canvas.state == 4);
        waitFor("the village text", () -> at(19), 30000);
        tapUntil(SOFT_LEFT, "the village", () -> canvas.state == 4 && canvas.levelGroup == -2);
        return this;
    }

    /** Walks the hero cell by cell until it stands in column x. */
    public void walkTo(int x) {
        // A refused step leaves cellX unchanged, so a column out of reach fails after 61 taps.
        for (int n = 0; canvas.player.cellX() != x; n++) {
            if (n > 60) throw new AssertionError("the hero does not reach column " + x);
            int before = canvas.player.cellX();
            tap(before < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
            // The next tap waits for the slide to end, as startMove ignores a key while a step is
            // pending.
            waitFor("a step", () -> canvas.player.pendingMove == 0, 2000);
        }
    }

    /** Walks to column x and turns to face right (2) or left (0) there. */
    public void standAt(int x, int facing) {
        // The last step sets facing, so it is taken into x from the other side.
        walkTo(facing == 2 ? x - 1 : x + 1);
        walkTo(x);
    }

    public static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The condition is checked before the clock, so one already met returns at once, even
            // with 0 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            pause(10);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
