/*
 * Drives the front end around a game canvas: title, language and option menus, yes/no prompts,
 * scrollable help pages, and the loading and saving banners. It also keeps settings and one saved
 * game in a record store, draws text from a bitmap font, and plays MIDI music. Screens are chained
 * through a four-slot stack. A confirmed choice starts a shrinking box animation, and when that
 * ends, paint calls runAction, which either opens the next stacked screen or hands control back to
 * the canvas. Loading and saving run in tick only after paint has drawn their banner once, so the
 * banner is on screen while the record store works.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Reads and writes canvas fields such as state, levelGroup, levelNumber, slotStates, the three
 * lever values and savedPositions directly. Any change to their meaning on the canvas side must be
 * matched in the save layout and in the menu actions below.
 */
public final class GameScreen {

    /**
     * Language code that loadLanguage maps to a string resource. It is stored as byte 3 of
     * settings record 1 and is overwritten from that record on every start except a first run. The
     * starting value 1 falls into loadLanguage's default branch.
     */
    private byte language = 1;
    /**
     * Horizontal reach of the arrows drawn beside a selected volume slider; loadFont sets it to 8
     * for fonts shorter than 16 pixels and to 10 otherwise.
     */
    private byte arrowWidth = 10;
    private byte textOffset = 1; // vertical text offset: 1 for height=16, 0 otherwise

    // settings
    public byte sliderValue = 3;
    /**
     * Music is allowed only while this is 1, since playMusic returns at once otherwise. It is
     * flipped by menu action 10 and set to 1 or 0 by the two answers of prompt screen 1.
     */
    public byte soundOn;
    public byte effectsOn;

    private Player musicPlayer;
    public String currentTrack;
    public boolean trackLoops;

    public boolean hasSavedGame;

    public boolean showTitle;
    public boolean cheater;

    // Navigation stack
    private byte[] menuStack = new byte[4];
    /**
     * Index of the top of menuStack, where -1 means empty. A push onto a full stack is dropped,
     * and popScreen returns 0 on an empty stack, which runAction reads as "no screen left".
     */
    private byte stackTop = -1;

    // Animation
    private boolean fadeOut;
    /**
     * False while the box animation of the current screen is running; onSelect and onCancel ignore
     * input until paint sets it back to true.
     */
    private boolean animDone;
    /**
     * Counts from 18 down to 0, one step per frame at least 10 ms apart, and selects the fadeTable
     * entry used by scaleByFade.
     */
    private byte animStep;
    private long lastFrameTime = 0L;

    private DominoCanvas gameCanvas;

    /**
     * Id of the shown screen, as handled by setScreen: 1, 2, 8 and 14 are yes/no prompts; 3 to 7
     * and 19 are single text pages; 9 to 13 and 18 are menus; 15 to 17 are one-line banners; 20 to
     * 26 are text pages with block icons; 0 means no menu screen.
     */
    public byte screenState;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int selectedIndex;
    private int scrollOffset;
    private int itemCount;
    private int visibleItems;
    /**
     * Action that runAction performs once the screen stack is empty; 0 means none. Menu items set
     * 11, 24, 25 or 60, and backing out of the text pages sets 24.
     */
    public int pendingAction;
    /**
     * Number of leading lines that drawTextBlock skips in paging mode; moveUp and moveDown change
     * it by one line at a time.
     */
    public int pageIndex;
    private String[] itemLabels;
    private String rightLabel;
    private String leftLabel;
    /**
     * Action id of each menu row. The same id is used as the index into texts for that row's
     * label, so an action and its label string share a number.
     */
    private byte[] itemActions;
    private int halfWidth;
    private int centerY;
    private int bottomBarY;

    public boolean exiting;
    public boolean exitConfirmed;
    public boolean painted;
    /**
     * Set by the paged draw: it becomes true only when the whole text, after the skipped lines,
     * fitted above the bottom bar. moveDown refuses to scroll further while it is true.
     */
    public boolean atLastPage;
    /**
     * True only around the body draw in drawPagedText, so that label and banner draws neither skip
     * lines nor touch atLastPage.
     */
    public boolean pagingMode;
    public boolean textMode;

    /**
     * Set by setScreen(17) and cleared by tick after saveGame has run.
     */
    private boolean savePending;
    /**
     * Set by setScreen(16) and cleared by tick after loadGame has run.
     */
    private boolean loadPending;
    private boolean initialized;

    /**
     * Level group remembered for the saved game, paired with savedNumber; -4 in both means nothing
     * is remembered.
     */
    public byte savedGroup;
    public byte savedNumber;

    private char[] fontChars;
    /**
     * Right edge of each glyph inside the font image. A glyph's width is its entry minus the
     * previous entry, or the entry itself for the first glyph.
     */
    private short[] glyphX;
    public byte fontHeight;
    public String[] texts;
    private Image fontImage;
    private Image flagsImage;
    private Image titleImage;

    /**
     * Nineteen scale factors in 256ths, rising from 0 to full size; scaleByFade picks one
     * according to animStep and the animation direction.
     */
    private final short[] fadeTable = new short[] {
        0,0,1,3,5,8,12,17,23,31,41,53,70,91,118,153,198,256,256
    };

    /**
     * The font is loaded first because every layout value below depends on fontHeight. For a
     * 240x320 screen with a 16-pixel font: halfWidth is 120, bottomBarY is 320-16+2=306, centerY
     * is 153+2=155, and visibleItems is 306/20=15 rows.
     */
    public GameScreen(DominoCanvas canvas) {
        gameCanvas = canvas;
        savedGroup = -4;
        savedNumber = -4;
        loadFont("/font.dsc");

        halfWidth = gameCanvas.screenWidth >> 1;
        bottomBarY = gameCanvas.screenHeight - fontHeight + 2;
        centerY = (bottomBarY >> 1) + 2;
        visibleItems = bottomBarY / (fontHeight + 4);

        showTitle = true;
        cheater = false;
        initialized = false;
        soundOn = 1;
        effectsOn = 0;
    }

    /**
     * Picks the first screens. The screen stored in screenState is opened directly, and the
     * stacked ones follow in last-in-first-out order as each screen closes.
     */
    public final void initGame() {
        if (initSaveStore()) {
            // On a first run the chain is language menu 9, then sound prompt 1, then title 15,
            // then main menu 10. No loading screen is included, because record 2 was just written
            // empty.
            pushScreen((byte) 10);
            pushScreen((byte) 15);
            pushScreen((byte) 1);
            screenState = 9;
        } else {
            // Settings record layout: sound, effects, slider value, language. It is the same four
            // bytes that initSaveStore and saveSettings write.
            byte[] settings = readRecord(1);
            soundOn = settings[0];
            effectsOn = settings[1];
            sliderValue = settings[2];
            language = settings[3];

            // With music enabled the chain is sound prompt 1, title 15, loading 16, main menu 10.
            // Otherwise the prompt is skipped and the title opens first.
            if (soundOn == 1) {
                pushScreen((byte) 10);
                pushScreen((byte) 16);
                pushScreen((byte) 15);
                screenState = 1;
            } else {
                pushScreen((byte) 10);
                pushScreen((byte) 16);
                screenState = 15;
            }
        }

        // setScreen reads texts, so strings must be loaded before it. Setting initialized first
        // also stops paint from drawing the LOADING box over the title.
        loadLanguage();
        initialized = true;
        setScreen(screenState);
    }

    /**
     * Returns true when the store did not hold exactly two records (new, empty, unreadable or
     * damaged). In that case it is rebuilt with settings record 1 and an empty progress record 2.
     * Any exception during the rebuild is swallowed and the method still reports a first run.
     */
    private boolean initSaveStore() {
        boolean firstrun = false;
        try {
            RecordStore store = null;
            int records = -1;
            try {
                store = RecordStore.openRecordStore("fdgdominostory", true);
                records = store.getNumRecords();
            } catch (Exception e) {
            }
            // A record count of -1 means opening failed, so store may be null. Any count other
            // than 0 causes the old store to be deleted and reopened before the two records are
            // added.
            if (records != 2) {
                firstrun = true;
                if (records != 0) {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    RecordStore.deleteRecordStore("fdgdominostory");
                    store = RecordStore.openRecordStore("fdgdominostory", true);
                }
                // The buffer is reused: its first four bytes hold the settings record, and then
                // all 27 bytes are written as record 2.
                byte[] buf = new byte[27];
                buf[0] = soundOn;
                buf[1] = effectsOn;
                buf[2] = sliderValue;
                buf[3] = language;
                store.addRecord(buf, 0, 4);
                buf[0] = 0;
                buf[1] = 0;
                buf[2] = 0;
                buf[3] = 0;
                buf[4] = 0;
                buf[5] = 0;
                buf[6] = 0;
                buf[7] = 0;
                buf[24] = 0;
                buf[25] = 0;
                buf[26] = 0;
                // Record 2 starts as all zeros. loadGame reads its first byte 0 as "no saved
                // game".
                store.addRecord(buf, 0, 27);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return firstrun;
    }

    /**
     * Reads record 1 (settings) or record 2 (progress). On any failure it deletes the whole store
     * and returns null, so the next initSaveStore finds a count other than 2 and treats the start
     * as a first run.
     */
    private static byte[] readRecord(int id) {
        byte[] resultData = null;
        try {
            RecordStore store = RecordStore.openRecordStore("fdgdominostory", false);
            resultData = store.getRecord(id);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("fdgdominostory");
            } catch (Exception e2) {
            }
        }
        return resultData;
    }

    /**
     * Overwrites record 1 or 2 with data. As in readRecord, any failure deletes the whole store.
     */
    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("fdgdominostory", false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("fdgdominostory");
            } catch (Exception e2) {
            }
        }
    }

    private void saveSettings() {
        byte[] buf = new byte[4];
        buf[0] = soundOn;
        buf[1] = effectsOn;
        buf[2] = sliderValue;
        buf[3] = language;
        writeRecord(1, buf);
    }

    /**
     * Clears progress both in record 2, with 27 zero bytes, and in the canvas. Level group and
     * number become -1, the five slots and three levers become 0, and saved positions are dropped.
     */
    private void resetProgress() {
        writeRecord(2, new byte[27]);
        gameCanvas.levelGroup = gameCanvas.levelNumber = -1;
        gameCanvas.slotStates[0] = 0;
        gameCanvas.slotStates[1] = 0;
        gameCanvas.slotStates[2] = 0;
        gameCanvas.slotStates[3] = 0;
        gameCanvas.slotStates[4] = 0;
        gameCanvas.leverC = gameCanvas.leverB = gameCanvas.leverA = 0;
        gameCanvas.savedPositions = null;
        System.gc();
        hasSavedGame = false;
        savedNumber = -4;
        savedGroup = -4;
    }

    /**
     * Does nothing unless the canvas allows saving and no doors are opening.
     */
    private void saveGame() {
        if (!gameCanvas.canSave || gameCanvas.openingDoors) return;

        // A move still in progress is completed first, so the stored player and scroll position is
        // the destination and not a point partway through the move.
        if (gameCanvas.player.pendingMove != 0) {
            gameCanvas.player.x = gameCanvas.player.nextX;
            gameCanvas.player.y = gameCanvas.player.nextY;
            gameCanvas.scrollX = gameCanvas.player.nextScrollX;
            gameCanvas.scrollY = gameCanvas.player.nextScrollY;
            gameCanvas.player.pendingMove = 0;
        }

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Record 2 layout: a has-save flag, group, number, five slot bytes, seven ints (player
            // x, player y, scroll x, scroll y, leverA, leverB, leverC), a block count, then that
            // many chars. That is 40 bytes plus 2 per block. The flag is 1 only when slotStates[1]
            // is nonzero.
            dos.writeByte((gameCanvas.slotStates[1] == 0) ? 0 : 1);
            dos.writeByte(gameCanvas.levelGroup);
            dos.writeByte(gameCanvas.levelNumber);
            dos.writeByte(gameCanvas.slotStates[0]);
            dos.writeByte(gameCanvas.slotStates[1]);
            dos.writeByte(gameCanvas.slotStates[2]);
            dos.writeByte(gameCanvas.slotStates[3]);
            dos.writeByte(gameCanvas.slotStates[4]);
            dos.writeInt(gameCanvas.player.x);
            dos.writeInt(gameCanvas.player.y);
            dos.writeInt(gameCanvas.scrollX);
            dos.writeInt(gameCanvas.scrollY);
            dos.writeInt(gameCanvas.leverA);
            dos.writeInt(gameCanvas.leverB);
            dos.writeInt(gameCanvas.leverC);

            // saveState runs before blockCount and savedPositions are read. A failure in this step
            // is swallowed, so the record is still written with whatever was already in the
            // stream.
            try {
                gameCanvas.saveState();
                int sz = gameCanvas.blockCount;
                dos.writeInt(sz);
                if (sz > 0) {
                    for (int i = 0; i < sz; i++) {
                        dos.writeChar(gameCanvas.savedPositions[i]);
                    }
                }
            } catch (Exception e) {
            }

            writeRecord(2, baos.toByteArray());
        } catch (Exception e) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e2) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Reads record 2 in the order saveGame writes it. The player and scroll values go into the
     * canvas's saved* fields, not its live position. Any read failure is swallowed and leaves the
     * fields reset just before the try.
     */
    private void loadGame() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        savedNumber = -4;
        savedGroup = -4;
        // Levers and remembered level are reset before reading, so a missing or short record
        // leaves -4 and 0 and not stale values.
        gameCanvas.leverC = gameCanvas.leverB = gameCanvas.leverA = 0;

        try {
            byte[] data = readRecord(2);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            hasSavedGame = dis.readByte() != 0;
            if (hasSavedGame) {
                savedGroup = dis.readByte();
                savedNumber = dis.readByte();
                gameCanvas.slotStates[0] = dis.readByte();
                gameCanvas.slotStates[1] = dis.readByte();
                gameCanvas.slotStates[2] = dis.readByte();
                gameCanvas.slotStates[3] = dis.readByte();
                gameCanvas.slotStates[4] = dis.readByte();
                gameCanvas.savedPlayerX = dis.readInt();
                gameCanvas.savedPlayerY = dis.readInt();
                gameCanvas.savedScrollX = dis.readInt();
                gameCanvas.savedScrollY = dis.readInt();
                gameCanvas.leverA = dis.readInt();
                gameCanvas.leverB = dis.readInt();
                gameCanvas.leverC = dis.readInt();
                int sz = dis.readInt();
                if (sz > 0) {
                    gameCanvas.savedPositions = new char[sz];
                    for (int j = 0; j < sz; j++) {
                        gameCanvas.savedPositions[j] = dis.readChar();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e2) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception e2) {
                }
            }
        }

        // Cheat mode ignores the save and starts at the canvas's selected door and digit.
        if (cheater) {
            gameCanvas.levelGroup = gameCanvas.selectedDoor;
            gameCanvas.levelNumber = gameCanvas.selectedDigit;
        } else {
            if (!hasSavedGame) return;
            // A saved group of -3 is not resumed: it is replaced by group -2, number 0, and the
            // remembered level is cleared.
            if (savedGroup == -3) {
                savedNumber = -4;
                savedGroup = -4;
                gameCanvas.levelGroup = -2;
                gameCanvas.levelNumber = 0;
            } else {
                gameCanvas.levelGroup = savedGroup;
                gameCanvas.levelNumber = savedNumber;
            }
        }
    }

    /**
     * Starts a MIDI resource named res plus ".mid" (for example "/ig" opens "/ig.mid"). volume
     * runs 1 to 5. A loop count of -1 repeats forever.
     */
    public final void playMusic(String res, int volume, boolean loop) {
        if (soundOn != 1 || res == null || res.length() <= 0) return;
        // The check compares references, not contents, so only the identical string object that is
        // already playing is skipped.
        if (res == currentTrack) return;
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(
                getClass().getResourceAsStream(new StringBuffer().append(res).append(".mid").toString()),
                "audio/midi"
            );
            musicPlayer.setLoopCount(loop ? -1 : 1);
            musicPlayer.realize();
            try {
                VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                if (vc != null) {
                    // Slider values 1 to 5 become volume levels 20 to 100. A player without a
                    // volume control still starts at its default level.
                    vc.setLevel(volume * 20);
                }
            } catch (Exception e) {
            }
            musicPlayer.prefetch();
            musicPlayer.start();
            currentTrack = res;
            trackLoops = loop;
        } catch (Exception e) {
        }
    }

    /**
     * Clearing currentTrack lets the next playMusic call start any track again, including the one
     * just stopped.
     */
    public final void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            } catch (Exception e) {
            }
            musicPlayer = null;
        }
        currentTrack = "";
    }

    /**
     * Pushes a screen to open after the current one. A fifth push is silently dropped.
     */
    public final void pushScreen(byte screen) {
        if (stackTop < 3) {
            menuStack[++stackTop] = screen;
        }
    }

    private final byte popScreen() {
        return (stackTop >= 0) ? menuStack[stackTop--] : (byte) 0;
    }

    /**
     * Lays out a screen and starts its growing box animation. It sets canvas state 3, resets
     * paging, scrolling and selection, then branches by id. The banner screens 15 to 17 return
     * early with the animation already marked done.
     */
    public final void setScreen(byte screenId) {
        gameCanvas.state = 3;
        screenState = screenId;
        pagingMode = false;
        textMode = false;
        exiting = false;
        pageIndex = 0;
        menuWidth = 0;
        scrollOffset = 0;
        selectedIndex = 0;

        if (screenState >= 9 && screenState != 14 && screenState != 19) {
            if (screenState < 20 || screenState > 26) {
                // Banner screens are sized around one string: half its width plus 3 pixels of
                // padding on each side.
                if (screenState == 15) {
                    menuWidth = (textWidth(texts[47]) >> 1) + 3;
                    menuX = halfWidth - menuWidth;
                    animDone = true;
                    fadeOut = true;
                    showTitle = true;
                    return;
                } else if (screenState == 16) {
                    menuWidth = (textWidth(texts[56]) >> 1) + 3;
                    menuX = halfWidth - menuWidth;
                    animDone = true;
                    fadeOut = true;
                    painted = false;
                    // painted is cleared so tick waits until paint has drawn the loading banner at
                    // least once.
                    loadPending = true;
                    return;
                } else if (screenState == 17) {
                    menuWidth = (textWidth(texts[57]) >> 1) + 3;
                    menuX = halfWidth - menuWidth;
                    animDone = true;
                    fadeOut = true;
                    painted = false;
                    savePending = true;
                    return;
                } else {
                    rightLabel = null;
                    showTitle = true;

                    // Menu screens: each branch picks the action list, and the widest label sets
                    // the half-width of the box.
                    if (screenState == 10) {
                        itemActions = new byte[] { 11, 12, 27, 14, 15 };
                        menuWidth = textWidth(texts[15]) >> 1;
                    } else if (screenState == 13) {
                        itemActions = new byte[] { 24, 25, 12, 27, 14, 26, 15 };
                        menuWidth = textWidth(texts[14]) >> 1;
                    } else if (screenState == 11) {
                        itemActions = new byte[] { 10, 21, 22, 23 };
                        rightLabel = texts[16];
                        menuWidth = (textWidth(texts[23]) >> 1) + 1;
                    } else if (screenState == 12) {
                        itemActions = new byte[] { 13, 17, 18, 19 };
                        rightLabel = texts[16];
                        menuWidth = textWidth(texts[13]) >> 1;
                    } else if (screenState == 9) {
                        try {
                            flagsImage = Image.createImage("/flags.png");
                        } catch (Exception e) {
                        }
                        itemActions = new byte[] { 1, 0, 2, 3 };
                        menuWidth = (flagsImage.getWidth() + textWidth(texts[3]) + 8) >> 1;
                    } else if (screenState == 18) {
                        itemActions = new byte[] { 60, 25, 61 };
                        menuWidth = textWidth(texts[60]) >> 1;
                    }

                    // The half-width never drops below 56 pixels for small fonts or 70 otherwise,
                    // so short menus keep a fixed box size.
                    menuWidth = Math.max(menuWidth, (fontHeight < 16) ? 56 : 70);
                    // When the options menu is opened from menu 13 (13 is on top of the stack),
                    // its last item, action 23, is left out.
                    itemCount = (screenState == 11 && stackTop >= 0 && menuStack[stackTop] == 13)
                        ? itemActions.length - 1 : itemActions.length;
                    itemLabels = new String[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        itemLabels[i] = texts[itemActions[i]];
                    }
                    menuX = halfWidth - menuWidth;
                    // Centres the visible rows on centerY. Example: 5 items with a 16-pixel font
                    // give 5*20/2=50, so menuY is 155-50=105. A list longer than visibleItems is
                    // centred as a full page.
                    menuY = centerY - ((((itemCount >= visibleItems) ? visibleItems : itemCount) * (fontHeight + 4)) >> 1);
                    leftLabel = texts[7];
                }
            } else {
                // Text pages 20 to 26 start at the top-left corner, hide the title and offer only
                // a back label on the right.
                menuX = 2;
                pageIndex = 0;
                menuY = 0;
                itemLabels = new String[1];
                rightLabel = texts[7];
                textMode = true;
                showTitle = false;

                if (screenState == 20) {
                    // Each section begins with a section sign, which centres its line, then a
                    // superscript one and two digits naming a block that drawTextBlock draws, for
                    // example block 21, then the text.
                    itemLabels[0] = new StringBuffer().append("\u00a7\u00b921").append(texts[39]).toString();
                    itemLabels[0] = new StringBuffer().append(itemLabels[0]).append("\n\n\u00a7\u00b902").append(texts[37]).toString();
                    itemLabels[0] = new StringBuffer().append(itemLabels[0]).append("\n\n\u00a7\u00b915").append(texts[40]).toString();
                    itemLabels[0] = wrapText(itemLabels[0], gameCanvas.screenWidth - 10).toString();
                } else if (screenState == 21) {
                    itemLabels[0] = new StringBuffer().append("\u00a7\u00b925").append(texts[41]).toString();
                    itemLabels[0] = wrapText(itemLabels[0], gameCanvas.screenWidth - 10).toString();
                } else if (screenState == 22) {
                    itemLabels[0] = wrapText(texts[62], gameCanvas.screenWidth - 10).toString();
                } else if (screenState == 23) {
                    itemLabels[0] = new StringBuffer().append("\u00a7\u00b909").append(texts[38]).toString();
                    itemLabels[0] = new StringBuffer().append(itemLabels[0]).append("\n\n\u00a7\u00b927").append(texts[42]).toString();
                    itemLabels[0] = wrapText(itemLabels[0], gameCanvas.screenWidth - 10).toString();
                } else if (screenState == 24) {
                    itemLabels[0] = new StringBuffer().append("\u00a7\u00b937").append(texts[44]).toString();
                    itemLabels[0] = wrapText(itemLabels[0], gameCanvas.screenWidth - 10).toString();
                } else if (screenState == 25) {
                    itemLabels[0] = new StringBuffer().append("\u00a7\u00b930").append(texts[43]).toString();
                    itemLabels[0] = wrapText(itemLabels[0], gameCanvas.screenWidth - 10).toString();
                } else if (screenState == 26) {
                    itemLabels[0] = wrapText(texts[45], gameCanvas.screenWidth - 10).toString();
                }
            }
        } else {
            // Prompts and single text pages. Prompts 1, 2, 8 and 14 sit one font height above
            // centre with left and right answer labels; the rest are full-page text with only a
            // right label.
            menuX = 2;
            pageIndex = 0;
            menuY = 0;
            itemLabels = new String[1];
            leftLabel = null;
            rightLabel = texts[16];
            showTitle = true;

            if (screenState == 1) {
                menuX = 0;
                menuY = centerY - fontHeight;
                itemLabels[0] = texts[28];
                leftLabel = texts[8];
                rightLabel = texts[9];
            } else if (screenState == 2) {
                menuX = 0;
                menuY = centerY - fontHeight;
                itemLabels[0] = texts[31];
                leftLabel = texts[8];
                rightLabel = texts[9];
            } else if (screenState == 8) {
                menuX = 0;
                menuY = centerY - fontHeight;
                itemLabels[0] = texts[36];
                leftLabel = texts[8];
                rightLabel = texts[9];
            } else if (screenState == 14) {
                menuX = 0;
                menuY = centerY - fontHeight;
                itemLabels[0] = texts[46];
                leftLabel = texts[8];
                rightLabel = texts[9];
            } else if (screenState == 5) {
                itemLabels[0] = texts[29];
                textMode = true;
            } else if (screenState == 3) {
                itemLabels[0] = texts[32];
                textMode = true;
            } else if (screenState == 6) {
                itemLabels[0] = texts[33];
                textMode = true;
            } else if (screenState == 7) {
                itemLabels[0] = texts[34];
                textMode = true;
            } else if (screenState == 4) {
                itemLabels[0] = texts[35];
                textMode = true;
            } else if (screenState == 19) {
                rightLabel = texts[7];
                itemLabels[0] = texts[58];
                textMode = true;
                showTitle = false;
            }
        }

        // Starts the growing animation from zero size. paint counts animStep down to 0 and then
        // sets animDone.
        animStep = 18;
        fadeOut = true;
        animDone = false;
    }

    /**
     * Called from paint when a closing animation has finished, and directly from onCancel and
     * tick. It either opens the next stacked screen or leaves the menu and performs pendingAction.
     */
    public final void runAction() {
        itemLabels = null;
        itemActions = null;
        rightLabel = null;
        leftLabel = null;
        System.gc();

        // Any stacked screen takes priority; pendingAction stays set until the stack is empty.
        byte prevScreen = popScreen();
        if (prevScreen > 0) {
            setScreen(prevScreen);
            return;
        }

        // After the exit prompt has been confirmed and the save has run, canvas state 1 is set and
        // pendingAction is not consulted.
        if (exitConfirmed) {
            screenState = 0;
            gameCanvas.state = 1;
            return;
        }

        // Leaving the menu drops the large images so that the canvas can reuse their memory.
        screenState = 0;
        flagsImage = null;
        titleImage = null;
        System.gc();

        if (pendingAction == 11) {
            // Continue: a loaded save starts its level, and otherwise the intro is shown.
            if (hasSavedGame) {
                gameCanvas.startLevel();
            } else {
                gameCanvas.showIntro();
            }
        } else if (pendingAction == 25) {
            savedNumber = -4;
            savedGroup = -4;
            gameCanvas.leverC = gameCanvas.leverB = gameCanvas.leverA = 0;
            gameCanvas.savedPositions = null;
            System.gc();
            if (gameCanvas.levelGroup == -3) {
                gameCanvas.levelGroup = -2;
                gameCanvas.levelNumber = 0;
                gameCanvas.introMode = false;
            }
            gameCanvas.startLevel();
        } else if (pendingAction == 24) {
            gameCanvas.resumeGame();
        } else if (pendingAction == 60) {
            // The current level is remembered before restarting, but only when its group is 0 or
            // above.
            if (gameCanvas.levelGroup >= 0) {
                savedGroup = gameCanvas.levelGroup;
                savedNumber = gameCanvas.levelNumber;
            }
            gameCanvas.restartLevel();
        } else if (pendingAction == 1000) {
            // State 4 is set, and saving is disabled when the canvas is in the middle of an
            // animation.
            if (gameCanvas.animating) {
                gameCanvas.canSave = false;
            }
            gameCanvas.state = 4;
        }
    }

    /**
     * Starts the shrinking animation: with fadeOut false, scaleByFade goes from full size down to
     * 0. drawMenu and drawPagedText call runAction once it ends.
     */
    private void beginTransition() {
        exiting = true;
        animStep = 18;
        animDone = false;
        fadeOut = false;
    }

    /**
     * Confirms the current screen. Input is ignored while an animation runs. Most branches end in
     * beginTransition, so the choice takes effect when the box has shrunk. Toggles and unknown
     * actions return early and keep the screen open.
     */
    public final void onSelect() {
        if (!animDone) return;

        if (screenState == 1) {
            soundOn = 1;
            saveSettings();
        } else if (screenState == 9) {
            // The language items' actions are language codes, so choosing one reloads strings and
            // settings only when the code actually changes.
            if (language != itemActions[selectedIndex]) {
                language = itemActions[selectedIndex];
                loadLanguage();
                saveSettings();
            }
        } else if (screenState == 2) {
            resetProgress();
        } else if (screenState == 8) {
            // Confirmed exit: the stack is replaced by the saving screen, and exitConfirmed makes
            // runAction return to canvas state 1 after the save.
            stackTop = -1;
            pushScreen((byte) 17);
            exitConfirmed = true;
        } else if (screenState == 14) {
            // Confirmed leave from the pause menu: the game is saved and then the main menu opens.
            // Group -3 is reset to -2/0, and a normal level is remembered as the saved one.
            stackTop = -1;
            pushScreen((byte) 10);
            pushScreen((byte) 17);
            if (gameCanvas.levelGroup == -3) {
                savedNumber = -4;
                savedGroup = -4;
                gameCanvas.levelGroup = -2;
                gameCanvas.levelNumber = 0;
                gameCanvas.introMode = false;
            } else if (gameCanvas.levelGroup >= 0) {
                savedGroup = gameCanvas.levelGroup;
                savedNumber = gameCanvas.levelNumber;
            }
        } else if (screenState == 19 || (screenState >= 20 && screenState <= 26)) {
            onCancel();
            return;
        } else if (screenState == 15) {
            // nothing to choose here; just leave the screen
        } else {
            // Menu actions: most push the current screen and then a sub-screen, so backing out of
            // the sub-screen returns here.
            byte action = (itemActions != null) ? itemActions[selectedIndex] : 0;

            if (action == 15) {
                pushScreen(screenState);
                pushScreen((byte) 8);
            } else if (action == 26) {
                pushScreen(screenState);
                pushScreen((byte) 14);
            } else if (action == 11 || action == 24 || action == 25 || action == 60) {
                pendingAction = action;
            } else if (action == 61) {
                savedNumber = -4;
                savedGroup = -4;
                gameCanvas.leverC = gameCanvas.leverB = gameCanvas.leverA = 0;
                gameCanvas.savedPositions = null;
                System.gc();
                gameCanvas.levelGroup = -2;
                gameCanvas.levelNumber = 0;
                pendingAction = 11;
            } else if (action == 12) {
                pushScreen(screenState);
                pushScreen((byte) 11);
            } else if (action == 27) {
                pushScreen(screenState);
                pushScreen((byte) 12);
            } else if (action == 10) {
                // Toggles flip in place without a transition; drawMenu shows the new state on the
                // next frame.
                soundOn = (byte) ((soundOn == 1) ? 0 : 1);
                return;
            } else if (action == 20) {
                effectsOn = (byte) ((effectsOn == 1) ? 0 : 1);
                return;
            } else if (action == 22) {
                pushScreen(screenState);
                pushScreen((byte) 9);
            } else if (action == 23) {
                pushScreen(screenState);
                pushScreen((byte) 2);
            } else if (action == 14) {
                pushScreen(screenState);
                pushScreen((byte) 5);
            } else if (action == 13) {
                pushScreen(screenState);
                pushScreen((byte) 3);
            } else if (action == 17) {
                pushScreen(screenState);
                pushScreen((byte) 6);
            } else if (action == 18) {
                pushScreen(screenState);
                pushScreen((byte) 7);
            } else if (action == 19) {
                pushScreen(screenState);
                pushScreen((byte) 4);
            } else {
                return;
            }
        }
        beginTransition();
    }

    /**
     * Backs out of the current screen. The top-level menus 9, 10, 13 and 18 ignore it. Other
     * screens clear any pending action and confirmation and shrink, so runAction reopens the
     * stacked screen underneath.
     */
    public final void onCancel() {
        if (!animDone) return;

        if (screenState == 1) {
            soundOn = 0;
            saveSettings();
        } else if (screenState == 11) {
            // Leaving options stores the settings and stops the slider's preview music.
            saveSettings();
            stopMusic();
        } else if (screenState == 9 || screenState == 10 || screenState == 13 || screenState == 18) {
            return;
        } else if (screenState == 19) {
            // Leaving page 19 saves first: 17 is pushed and runAction opens the saving screen at
            // once. After the save, pendingAction 24 resumes the game.
            pushScreen((byte) 17);
            showTitle = false;
            hasSavedGame = true;
            pendingAction = 24;
            runAction();
            return;
        } else if (screenState >= 20 && screenState <= 26) {
            // Text pages 20 to 26 close without animation and resume the game, unless a screen is
            // still stacked.
            showTitle = false;
            pendingAction = 24;
            runAction();
            return;
        }

        exitConfirmed = false;
        pendingAction = 0;
        beginTransition();
    }

    /**
     * In text mode this scrolls up one line. In menus it moves the selection up, wrapping to the
     * end. Example with 7 items and 5 visible rows: from 0 it goes to 6, which is at or beyond
     * 0+5, so scrollOffset becomes 6-5+1=2.
     */
    public final void moveUp() {
        if (textMode) {
            if (pageIndex > 0) {
                pageIndex--;
            }
        } else {
            selectedIndex = (selectedIndex > 0) ? selectedIndex - 1 : itemCount - 1;
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            } else if (selectedIndex >= scrollOffset + visibleItems) {
                scrollOffset = (selectedIndex - visibleItems) + 1;
            }
            updateSound();
        }
    }

    /**
     * In text mode this scrolls down one line unless the last draw reached the end of the text. In
     * menus it moves the selection down and wraps to the first item.
     */
    public final void moveDown() {
        if (textMode) {
            if (!atLastPage) {
                pageIndex++;
            }
        } else {
            selectedIndex = (selectedIndex < itemCount - 1) ? selectedIndex + 1 : 0;
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            } else if (selectedIndex >= scrollOffset + visibleItems) {
                scrollOffset = (selectedIndex - visibleItems) + 1;
            }
            updateSound();
        }
    }

    public final void decreaseVolume() {
        // Only the slider row (action 21) responds, and the value stays within 1 to 5.
        if (itemActions != null && itemActions[selectedIndex] == 21 && sliderValue > 1) {
            sliderValue--;
            updateSound();
        }
    }

    public final void increaseVolume() {
        if (itemActions != null && itemActions[selectedIndex] == 21 && sliderValue < 5) {
            sliderValue++;
            updateSound();
        }
    }

    /**
     * On the options screen, music previews at the slider volume while the slider row is selected
     * and stops on any other row.
     */
    private final void updateSound() {
        if (screenState == 11) {
            if (itemActions == null || itemActions[selectedIndex] != 21) {
                stopMusic();
            } else {
                playMusic("/ig", sliderValue, true);
                // Clearing currentTrack makes the next call with the same string start a new
                // player, so each slider change is heard at the new level.
                currentTrack = "";
            }
        }
    }

    /**
     * Runs a pending load or save only after paint has drawn its banner, then continues with
     * runAction. Load is checked first; with neither pending it does nothing.
     */
    public final void tick() {
        if (!painted) return;
        if (loadPending) {
            loadGame();
            loadPending = false;
        } else if (savePending) {
            saveGame();
            savePending = false;
        } else {
            return;
        }
        runAction();
    }

    /**
     * Draws the current screen each frame and advances the animation. It also calls runAction
     * indirectly, through drawMenu and drawPagedText, when a closing animation ends. For the load
     * and save banners it sets painted, which tick waits for.
     */
    public final void paint(Graphics g) {
        if (showTitle) {
            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }
            }
            g.drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, 0, 0, 20);
            // Before initGame finishes, a fixed LOADING box is drawn over the title, with the
            // animation forced to done so it appears at full size.
            if (!initialized) {
                String loadingText = "LOADING...";
                int hw = (textWidth(loadingText) >> 1) + 3;
                int x = halfWidth - hw;
                animDone = true;
                fadeOut = true;
                drawHighlight(g, (centerY - (fontHeight >> 1)) - 2, hw, fontHeight, false);
                drawTextBlock(g, x + 3, ((centerY - (fontHeight >> 1)) - 2) + textOffset, loadingText, centerY + (fontHeight << 1));
            }
        }

        if (screenState < 9 || screenState == 14 || screenState == 19) {
            if (itemLabels == null || itemLabels[0] == null) {
                // no content
            } else {
                drawPagedText(g);
            }
        } else if (screenState >= 20 && screenState <= 26) {
            if (itemLabels == null || itemLabels[0] == null) {
                // no content
            } else {
                drawPagedText(g);
            }
        } else if (screenState == 15) {
            drawHighlight(g, gameCanvas.screenHeight - fontHeight - 4, menuWidth, fontHeight, false);
            drawTextBlock(g, menuX + 3, ((gameCanvas.screenHeight - fontHeight) - 4) + textOffset,
                cheater ? "\u00a7CHEATER!" : texts[47], bottomBarY);
        } else if (screenState == 16 || screenState == 17) {
            // handled below
        } else {
            drawMenu(g);
        }

        long now;
        // One animation step per frame, at most one every 10 ms. The frame after animStep reaches
        // 0 sets animDone, so a full animation takes 19 such steps.
        if (!animDone && (now = System.currentTimeMillis()) - lastFrameTime >= 10L) {
            if (animStep > 0) {
                animStep--;
                lastFrameTime = now;
            } else {
                animDone = true;
            }
        }

        // The banner is drawn on top of the screen, and painted tells tick that it is now visible.
        if (loadPending) {
            int y = (centerY - (fontHeight >> 1)) - 2;
            drawHighlight(g, y, menuWidth, fontHeight, false);
            drawTextBlock(g, menuX + 3, y + textOffset, texts[56], bottomBarY);
        } else if (savePending) {
            int y = (centerY - (fontHeight >> 1)) - 2;
            drawHighlight(g, y, menuWidth, fontHeight, false);
            drawTextBlock(g, menuX + 3, y + textOffset, texts[57], bottomBarY);
        } else {
            return;
        }
        painted = true;
    }

    /**
     * String resource layout: a short count, then for each string a short length followed by that
     * many shorts, each taken as one char.
     */
    private final void loadStrings(String path) {
        DataInputStream dis = null;
        texts = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            int count = dis.readShort();
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = "";
                int len = dis.readShort();
                for (int j = 0; j < len; j++) {
                    texts[i] = new StringBuffer().append(texts[i]).append((char) dis.readShort()).toString();
                }
            }
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e2) {
                }
            }
        }

        // The MIDlet version property is inserted after the first colon of string 29, if that
        // colon is not the first character.
        int idx = texts[29].indexOf(":");
        if (idx > 0) {
            texts[29] = new StringBuffer()
                .append(texts[29].substring(0, idx + 1)).append(" ")
                .append(gameCanvas.midlet.getAppProperty("MIDlet-Version"))
                .append(texts[29].substring(idx + 1)).toString();
        }

        // Wraps to the screen width minus 10, matching the text-page widths used in setScreen.
        texts[28] = wrapText(texts[28], gameCanvas.screenWidth - 10).toString();
        texts[29] = wrapText(texts[29], gameCanvas.screenWidth - 10).toString();
        texts[31] = wrapText(texts[31], gameCanvas.screenWidth - 10).toString();
        texts[32] = wrapText(texts[32], gameCanvas.screenWidth - 10).toString();
        texts[33] = wrapText(texts[33], gameCanvas.screenWidth - 10).toString();
        texts[34] = wrapText(texts[34], gameCanvas.screenWidth - 10).toString();
        texts[35] = wrapText(texts[35], gameCanvas.screenWidth - 10).toString();
        texts[36] = wrapText(texts[36], gameCanvas.screenWidth - 10).toString();
        texts[46] = wrapText(texts[46], gameCanvas.screenWidth - 10).toString();
        texts[48] = wrapText(texts[48], gameCanvas.screenWidth - 10).toString();
        texts[49] = wrapText(texts[49], gameCanvas.screenWidth - 10).toString();
        texts[50] = wrapText(texts[50], gameCanvas.screenWidth - 10).toString();
        texts[51] = wrapText(texts[51], gameCanvas.screenWidth - 10).toString();
        texts[58] = wrapText(texts[58], gameCanvas.screenWidth - 10).toString();
        texts[52] = wrapText(texts[52], gameCanvas.screenWidth - 10).toString();
        texts[53] = wrapText(texts[53], gameCanvas.screenWidth - 10).toString();
        texts[54] = wrapText(texts[54], gameCanvas.screenWidth - 10).toString();
        texts[55] = wrapText(texts[55], gameCanvas.screenWidth - 10).toString();
        texts[45] = wrapText(texts[45], gameCanvas.screenWidth - 10).toString();
        texts[62] = wrapText(texts[62], gameCanvas.screenWidth - 10).toString();

        // String 34 gets strings 37 to 44 appended with blank lines, then is wrapped again.
        // Existing line breaks reset the width count, so only the appended parts change.
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[37]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[38]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[39]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[40]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[41]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[42]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[43]).toString();
        texts[34] = new StringBuffer().append(texts[34]).append("\n\n").append(texts[44]).toString();
        texts[34] = wrapText(texts[34], gameCanvas.screenWidth - 10).toString();
    }

    /**
     * Codes 0 and 2 to 6 each pick their own resource; any other code, including 1, falls back to
     * the last path.
     */
    private final void loadLanguage() {
        String path;
        if (language == 0) {
            path = "/txt.en";
        } else if (language == 2) {
            path = "/txt.fr";
        } else if (language == 3) {
            path = "/txt.it";
        } else if (language == 4) {
            path = "/txt.es";
        } else if (language == 5) {
            path = "/lang.pt";
        } else if (language == 6) {
            path = "/txt.cz";
        } else {
            path = "/txt.de";
        }
        loadStrings(path);
    }

    /**
     * Font descriptor layout: an unsigned byte glyph count, a byte height, then that many shorts
     * of glyph right edges, then the same number of shorts of chars. The image holds all glyphs
     * side by side in one row.
     */
    private final void loadFont(String path) {
        DataInputStream dis = null;
        try {
            fontImage = Image.createImage("/font.png");
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            int count = dis.readUnsignedByte();
            fontHeight = dis.readByte();
            fontChars = new char[count];
            glyphX = new short[count];
            arrowWidth = (byte) ((fontHeight < 16) ? 8 : 10);
            textOffset = (byte) ((fontHeight == 16) ? 1 : 0);
            for (int i = 0; i < count; i++) {
                glyphX[i] = dis.readShort();
            }
            for (int i = 0; i < count; i++) {
                fontChars[i] = (char) dis.readShort();
            }
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Draws the visible window of rows starting at scrollOffset, one box per row, 4 pixels apart
     * vertically. Labels are drawn only when the animation has finished and the screen is not
     * closing.
     */
    private final void drawMenu(Graphics g) {
        int y = menuY;
        for (int i = scrollOffset; i < itemCount && i - scrollOffset < visibleItems; i++) {
            drawHighlight(g, y, menuWidth, fontHeight, i == selectedIndex);

            if (!exiting && animDone) {
                // Flag rows are 11 pixels apart in the flags image, and 12 pixels are drawn per
                // row; fonts other than 11 pixels are shifted down by 2.
                if (screenState == 9) {
                    if (fontHeight == 11) {
                        g.drawRegion(flagsImage, 0, i * 11, flagsImage.getWidth(), 12, 0, menuX + 2, y, 20);
                    } else {
                        g.drawRegion(flagsImage, 0, i * 11, flagsImage.getWidth(), 12, 0, menuX + 2, y + 2, 20);
                    }
                    drawTextBlock(g, menuX + flagsImage.getWidth() + 8, y + textOffset, itemLabels[i], bottomBarY);
                } else if (screenState == 11) {
                    if (itemActions[i] == 10) {
                        drawIndicator(g, menuX, y, soundOn);
                    } else if (itemActions[i] == 20) {
                        drawIndicator(g, menuX, y, effectsOn);
                    } else if (itemActions[i] == 21) {
                        // Five bars, bar k being k*barHeight tall and 4 pixels to the right of the
                        // one before. Example: a 16-pixel font gives barHeight 14/5=2, so the
                        // tallest bar is 10 pixels. Bars up to sliderValue are green.
                        int barHeight = (fontHeight - 2) / 5;
                        for (int bar = 1; bar < 6; bar++) {
                            if (bar > sliderValue) {
                                g.setColor(12544256);
                            } else {
                                g.setColor(0, 128, 0);
                            }
                            g.fillRect(menuX + 2 + (bar << 2), y + fontHeight - bar * barHeight - 1, 3, bar * barHeight);
                        }
                        if (i == selectedIndex) {
                            g.setColor(12544256);
                            if (sliderValue > 1) {
                                // Left and right arrows are shown only on the selected slider, and
                                // only when the value can still move in that direction.
                                g.fillTriangle(menuX - 2, y, menuX - arrowWidth, y + (fontHeight >> 1), menuX - 2, y + fontHeight);
                            }
                            if (sliderValue < 5) {
                                g.fillTriangle(
                                    (menuX + (menuWidth << 1)) + 2, y,
                                    (menuX + (menuWidth << 1)) + arrowWidth, y + (fontHeight >> 1),
                                    (menuX + (menuWidth << 1)) + 2, y + fontHeight
                                );
                            }
                        }
                    }
                    drawTextBlock(g, menuX + 3, y + textOffset, itemLabels[i], bottomBarY);
                } else {
                    drawTextBlock(g, menuX + 3, y + textOffset, itemLabels[i], bottomBarY);
                }
            }
            y += fontHeight + 4;
        }

        // Once a closing animation has finished, the bottom bar is not drawn; runAction switches
        // screens instead.
        if (animDone) {
            if (!exiting) {
                g.setColor(15106048);
                g.fillRect(0, bottomBarY, gameCanvas.screenWidth, fontHeight - 2);
                drawTextBlock(g, 2, (bottomBarY - 2) + textOffset, leftLabel, bottomBarY);
                if (rightLabel != null) {
                    drawTextBlock(g, gameCanvas.screenWidth - textWidth(rightLabel) - 2,
                        (bottomBarY - 2) + textOffset, rightLabel, bottomBarY);
                }
            } else {
                runAction();
            }
        }
    }

    /**
     * Draws a full-height box and, when settled, the paged text with the bottom bar. A closing
     * animation that has finished calls runAction, as in drawMenu.
     */
    private final void drawPagedText(Graphics g) {
        drawHighlight(g, 0, halfWidth, bottomBarY - 1, false);

        if (animDone) {
            if (!exiting) {
                pagingMode = true;
                drawTextBlock(g, menuX, menuY, itemLabels[0], bottomBarY);
                pagingMode = false;
                g.setColor(15106048);
                g.fillRect(0, bottomBarY, gameCanvas.screenWidth, fontHeight - 2);
                if (leftLabel != null) {
                    drawTextBlock(g, 2, (bottomBarY - 2) + textOffset, leftLabel, bottomBarY);
                }
                if (rightLabel != null) {
                    drawTextBlock(g, gameCanvas.screenWidth - textWidth(rightLabel) - 2,
                        (bottomBarY - 2) + textOffset, rightLabel, bottomBarY);
                }

                // The up arrow is bright only when lines are skipped, and the down arrow is bright
                // only when more text remains. This relies on atLastPage having just been set by
                // the body draw above.
                if (textMode) {
                    if (pageIndex > 0) {
                        g.setColor(16755782);
                    } else {
                        g.setColor(12544256);
                    }
                    g.fillTriangle(halfWidth + 2, gameCanvas.screenHeight - (fontHeight >> 2),
                        halfWidth - 4, bottomBarY + (fontHeight >> 2) - 1,
                        halfWidth - 11, gameCanvas.screenHeight - (fontHeight >> 2));

                    if (atLastPage) {
                        g.setColor(12544256);
                    } else {
                        g.setColor(16755782);
                    }
                    g.fillTriangle(halfWidth - 2, bottomBarY + (fontHeight >> 2),
                        halfWidth + 5, gameCanvas.screenHeight - (fontHeight >> 2),
                        halfWidth + 11, bottomBarY + (fontHeight >> 2));
                }
            } else {
                runAction();
            }
        }
    }

    /**
     * Draws text from (xStart, yStart) glyph by glyph. A newline moves down one font height, a
     * section sign centres the rest of the line, and a superscript one draws a block. In paging
     * mode, lines before pageIndex are skipped. Returns the x of the last centred line, or xStart
     * if it stopped at yLimit.
     */
    public final int drawTextBlock(Graphics g, int xStart, int yStart, String text, int yLimit) {
        int lineX = xStart;
        int x = xStart;
        int pageLines = 0;
        int len = text.length();
        if (pagingMode) {
            atLastPage = false;
        }

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                // In paging mode a newline counts as a skipped line until pageIndex lines are
                // passed. Example with pageIndex 2: the first two newlines and the text before
                // them produce nothing.
                if (!pagingMode || pageLines++ >= pageIndex) {
                    x = xStart;
                    // Drawing stops before a line that would reach the last font height above
                    // yLimit. Example: a 16-pixel font with yLimit 306 stops at y 290, and
                    // atLastPage then stays false.
                    if ((yStart += fontHeight) >= yLimit - fontHeight) {
                        return x;
                    }
                }
            } else if (!pagingMode || pageLines >= pageIndex) {
                if (ch == '\u00a7') {
                    // centre the rest of the line
                    x = halfWidth - (measureUntil(text, i + 1, '\n') >> 1);
                    if (--x < xStart) {
                        x = xStart;
                    }
                    lineX = x;
                } else if (ch == '\u00b9') {
                    // The two digits after the marker are read as a decimal number, so "21" gives
                    // 2*10+1=21. i then advances by three, plus the loop's own step.
                    int value = ((text.charAt(i + 1) - 48) * 10) + (text.charAt(i + 2) - 48);
                    gameCanvas.drawBlock(g, -2, yStart, 0, value);
                    i += 3;
                } else {
                    x += drawGlyph(g, x, yStart, ch);
                }
            }
        }

        if (pagingMode) {
            atLastPage = true;
        }
        return lineX;
    }

    /**
     * Returns the advance width of ch, drawing it only when g is non-null, which lets measuring
     * code pass null. A space advances 4 pixels, a character missing from the font advances 0, and
     * any other glyph advances its width plus 1. Example: right edges {5, 9, 16} give the second
     * glyph x 5 to 9, width 4 and an advance of 5.
     */
    private final int drawGlyph(Graphics g, int x, int y, char ch) {
        if (ch == ' ') {
            return 4;
        }
        for (int i = 0; i < fontChars.length; i++) {
            if (fontChars[i] == ch) {
                int endX = glyphX[i];
                int w = (i > 0) ? endX - glyphX[i - 1] : endX;
                int startX = endX - w;
                if (g != null) {
                    g.drawRegion(fontImage, startX, 0, w, fontHeight, 0, x, y, 20);
                }
                return w + 1;
            }
        }
        return 0;
    }

    /**
     * Inserts line breaks so that no line reaches maxWidth. The break replaces the last space, or
     * goes after the last '.', ',', '-' or ':', or falls at the current character. A line that
     * started with a section sign gets another one after the break, so its continuation stays
     * centred.
     */
    private final StringBuffer wrapText(String text, int maxWidth) {
        StringBuffer sb = new StringBuffer(text);
        int len = sb.length();
        int curWidth = 0;
        int spaceIdx = -1;
        int breakIdx = -1;
        boolean hasTag = false;

        for (int i = 0; i < len; i++) {
            char ch = sb.charAt(i);
            // A section sign or newline starts a fresh line for measuring; only the section sign
            // marks the line as centred.
            if (ch == '\u00a7') {
                curWidth = 0;
                spaceIdx = -1;
                breakIdx = -1;
                hasTag = true;
            } else if (ch == '\n') {
                curWidth = 0;
                spaceIdx = -1;
                breakIdx = -1;
                hasTag = false;
            } else {
                curWidth += drawGlyph(null, 0, 0, ch);
                if (ch == ' ') {
                    spaceIdx = i;
                } else if (ch == '.' || ch == ',' || ch == '-' || ch == ':') {
                    breakIdx = i + 1;
                }
            }

            // The line is full; after the break all counters reset so measuring starts again on
            // the new line.
            if (curWidth >= maxWidth) {
                if (spaceIdx >= 0) {
                    sb.setCharAt(spaceIdx, '\n');
                    i = spaceIdx + 1;
                    if (hasTag) {
                        sb.insert(i--, '\u00a7');
                        len++;
                    }
                } else if (breakIdx >= 0) {
                    // When the break point already holds a newline, nothing is inserted and the
                    // counters simply reset.
                    if (sb.charAt(breakIdx) != '\n') {
                        sb.insert(breakIdx, '\n');
                        i = breakIdx + 1;
                        if (hasTag) {
                            sb.insert(i++, '\u00a7');
                            len++;
                        }
                        len++;
                    }
                } else {
                    sb.insert(i++, '\n');
                    if (hasTag) {
                        sb.insert(i++, '\u00a7');
                        len++;
                    }
                    len++;
                }
                hasTag = false;
                curWidth = 0;
                spaceIdx = -1;
                breakIdx = -1;
            }
        }

        return sb;
    }

    /**
     * Width of text from start up to the stop character, ignoring section signs and newlines. A
     * superscript one is skipped together with the characters after it, the same way drawTextBlock
     * skips them.
     */
    private final int measureUntil(String text, int start, char stop) {
        int width = 0;
        int len = text.length();
        for (int i = start; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == stop) break;
            if (ch == '\u00b9') {
                i += 3;
            } else if (ch != '\u00a7' && ch != '\n') {
                width += drawGlyph(null, 0, 0, ch);
            }
        }
        return width;
    }

    /**
     * Width of the whole string, ignoring section signs and newlines. It is used for labels and
     * the widths of boxes.
     */
    public final int textWidth(String text) {
        int width = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch != '\u00a7' && ch != '\n') {
                width += drawGlyph(null, 0, 0, ch);
            }
        }
        return width;
    }

    /**
     * Scales value by the current animation step. With fadeOut true the size grows: animStep 18
     * uses entry 0 (zero) and animStep 0 uses 256 (full size). With fadeOut false it shrinks.
     * Example: height 16 at animStep 12 while shrinking gives 16*70>>8=4.
     */
    private int scaleByFade(int value) {
        if (fadeOut) {
            return (fadeTable[18 - animStep] * value) >> 8;
        }
        return (fadeTable[animStep] * value) >> 8;
    }

    /**
     * Draws a horizontally centred box with a bevelled border. Its half-width, top and height are
     * all scaled by the animation, so it grows from the top of the screen. At full scale its left
     * edge equals halfWidth minus hw, which is where menuX places the text.
     */
    private final void drawHighlight(Graphics g, int y, int hw, int h, boolean selected) {
        int scaledH = scaleByFade(h);
        // Boxes scaled below one pixel high are skipped, which hides everything at the first frame
        // of an animation.
        if (scaledH < 1) return;

        int scaledY = scaleByFade(y);
        int scaledHW = scaleByFade(hw);
        int x = halfWidth - scaledHW;
        int w = (scaledHW << 1) - 1;

        if (selected) {
            g.setColor(16755782);
        } else {
            g.setColor(15106048);
        }
        g.fillRect(x, scaledY, w, scaledH);

        // On menu and text screens after start-up, the bottom bar band is also drawn at the same
        // animated scale.
        if (screenState != 15 && screenState != 16 && screenState != 17 && initialized) {
            if (selected) {
                g.setColor(15106048);
            }
            g.fillRect(x, scaleByFade(bottomBarY), w, scaleByFade(fontHeight - 2));
        }

        // The top and left edges are light and the bottom and right edges dark; a selected box
        // swaps the top and left edges to dark.
        if (selected) {
            g.setColor(12544256);
        } else {
            g.setColor(16755782);
        }
        g.drawLine(x, scaledY, x, scaledY + scaledH);
        g.drawLine(x, scaledY, x + w, scaledY);
        g.setColor(12544256);
        g.drawLine(x, scaledY + scaledH, x + w, scaledY + scaledH);
        g.drawLine(x + w, scaledY, x + w, scaledY + scaledH);
    }

    /**
     * Draws an on/off square for a toggle row: green when on, the dark colour when off. Its size
     * is three quarters of the font height, so a 16-pixel font gives a 12x10 box.
     */
    private final void drawIndicator(Graphics g, int x, int y, int on) {
        int size = fontHeight - (fontHeight >> 2);
        if (on == 0) {
            g.setColor(12544256);
        } else {
            g.setColor(0, 128, 0);
        }
        g.fillRect(x + 6, y + 3, size, size - 2);
    }
}
