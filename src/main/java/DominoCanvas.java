/*
 * Runs a tile-and-domino puzzle game on a MIDP GameCanvas. The run thread shows a fading splash,
 * creates the GameScreen that owns menus, texts and music, and then loops: each tick polls input,
 * advances whichever scripted sequence is active (level intro, door unlocking, domino chain, exit
 * picking) and repaints, until state becomes 1. Level maps are read from resource files into
 * mapCells, one int per cell. cellAt, setCell, remapCells and the drawing code all search that
 * array linearly. Every camera move shifts player.x/y by the opposite amount, so the player keeps
 * its map position while scrollX/scrollY change. Fades use fadeAlpha/fadeDelta, which only
 * drawCurtain advances during paint; it sets transitionDone, and many sequences wait on that flag.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The fields at the end of the class hold all game state. The run thread and the platform's paint
 * and key callbacks share them, and only checkInteraction, bridgeIsFree and remapCells are
 * synchronized.
 */
public final class DominoCanvas extends GameCanvas
    implements Runnable
{

    /**
     * Runs the splash fade and then the main game loop on this thread. The loop only ends when
     * state is set to 1, after which the MIDlet is asked to destroy itself.
     */
    public final void run()
    {
        try
        {
            // fadeLevel steps 0, 15, ..., 255: eighteen repaints 60 ms apart, about 1.1 s. Paint
            // state 2 fills the screen with that gray and centres the splash image on it.
            fadeLevel = 0;
            do
            {
                if(fadeLevel > 255)
                    break;
                repaint();
                Thread.sleep(60L);
                fadeLevel += 15;
            } while(true);
            // The fully lit splash is held for one second, then faded back down with the same
            // 15-step until fadeLevel drops below 0.
            Thread.sleep(1000L);
            fadeLevel = 255;
            do
            {
                if(fadeLevel < 0)
                    break;
                repaint();
                Thread.sleep(60L);
                fadeLevel -= 15;
            } while(true);
        }
        catch(Exception _ex) { }
        // The splash images are released and garbage-collected before GameScreen allocates its own
        // resources.
        backgroundImage = null;
        overlayImage = null;
        System.gc();
        // Starts without a curtain. The value -1 for selectedDoor and selectedDigit means nothing
        // is chosen yet; keyPressed and keyReleased test for it on stage screen 15.
        transitionDone = true;
        state = 0;
        bgScroll = 0;
        fadeAlpha = 0;
        fadeDelta = 0;
        levelNumber = levelGroup = selectedDigit = selectedDoor = -1;
        leverA = leverB = leverC = 0;
        // GameScreen is given this canvas. State 3 routes paint to stage.paint, and repaint plus
        // serviceRepaints put one stage frame on screen before initGame runs.
        stage = new GameScreen(this);
        state = 3;
        repaint();
        serviceRepaints();
        stage.initGame();
        // One loop pass is one tick. State 5, set by hideNotify, skips all tick work until
        // showNotify restores the saved state.
        do
        {
            if(state == 1)
                break;
            // Any exception inside a tick is swallowed, so that tick's remaining work is skipped
            // and the loop carries on with the next one.
            try
            {
                if(state != 5)
                {
                    // Input is handled before any sequence logic, so a recorded key takes effect
                    // in the same tick.
                    handleInput();
                    // pendingMusic is set by showNotify. The track recorded by hideNotify restarts
                    // at the current slider volume and loop setting, and savedTrack is then
                    // cleared.
                    if(pendingMusic)
                    {
                        pendingMusic = false;
                        stage.playMusic(savedTrack, stage.sliderValue, stage.trackLoops);
                        savedTrack = "";
                    }
                    if(state == 3)
                    {
                        // Holding 0 on stage screen 15 for at least 3000 ms sets stage.cheater.
                        // keyPressed records the time only for KEY_NUM0 on that screen, and
                        // keyReleased zeroes it.
                        if(stage.screenState == 15 && heldKey == KEY_NUM0 && System.currentTimeMillis() - keyPressTime >= 3000L)
                            stage.cheater = true;
                        stage.tick();
                    } else
                    if(state == 4)
                    {
                        // The level title stays up for 2500 ms after the curtain has opened,
                        // because drawCurtain keeps resetting stateTime while showingMessage is
                        // set. After that, messageDone is raised.
                        if(showingMessage && System.currentTimeMillis() - stateTime > 2500L)
                        {
                            showingMessage = false;
                            messageDone = true;
                        } else
                        if(messageDone)
                        {
                            // messageDone is consumed once. Only the listed group/level pairs open
                            // a stage screen (for example group 0, level 3 opens 23); every other
                            // level does nothing here.
                            messageDone = false;
                            if(levelGroup == 0 && levelNumber == 0)
                                stage.setScreen((byte)20);
                            else
                            if(levelGroup == 0 && levelNumber == 1)
                                stage.setScreen((byte)21);
                            else
                            if(levelGroup == 0 && levelNumber == 2)
                                stage.setScreen((byte)22);
                            else
                            if(levelGroup == 0 && levelNumber == 3)
                                stage.setScreen((byte)23);
                            else
                            if(levelGroup == 0 && levelNumber == 5)
                                stage.setScreen((byte)24);
                            else
                            if(levelGroup == 0 && levelNumber == 6)
                                stage.setScreen((byte)25);
                            else
                            if(levelGroup == 1 && levelNumber == 5)
                                stage.setScreen((byte)26);
                        }
                        // The branches below exclude each other, so only one runs per tick, in
                        // this priority: map view panning, pending save, intro scripts, door
                        // opening, domino animation, exit picking.
                        if(mapVisible)
                        {
                            // In map view the direction keys set stepX/stepY to ±4 and keyReleased
                            // zeroes them, so the view pans by 4 px per tick while a key is held.
                            applyScroll();
                        } else
                        if(pendingSave && transitionDone)
                        {
                            pendingSave = false;
                            stage.setScreen((byte)17);
                            stage.showTitle = false;
                            stage.pendingAction = 1000;
                        } else
                        if(introMode)
                        {
                            // introMode covers two scripts: the village one (-2), which unlocks
                            // slot 1, and the walk-to-exit one used by groups -1 and -3.
                            if(levelGroup != -1 && levelGroup != -3)
                            {
                                if(levelGroup == -2)
                                {
                                    // State 14 shows player.frames one entry every 80 ms. When the
                                    // frames run out, the player goes idle at frame 0 and phase 0
                                    // starts the unlock script.
                                    if(player.state == 14)
                                    {
                                        if(System.currentTimeMillis() - stateTime > 80L)
                                        {
                                            if(phase < player.frames.length)
                                            {
                                                player.frame = player.frames[phase];
                                                phase++;
                                            } else
                                            {
                                                player.state = 1;
                                                player.frame = 0;
                                                phase = 0;
                                            }
                                            stateTime = System.currentTimeMillis();
                                        }
                                    } else
                                    if(player.state == 1)
                                    {
                                        // Slot cells pack column in the high byte and row in the
                                        // low byte. Adding topOffset/12 applies the same row shift
                                        // loadMap gave the map cells; for example, topOffset 64
                                        // adds 5 rows.
                                        int column = slotCells[1] >> 8 & 0xff;
                                        int row = (slotCells[1] & 0xff) + topOffset / 12;
                                        // scrollToCell returns false once the camera is within 12
                                        // px of the cell, so phase 0 repeats every tick until slot
                                        // 1 is centred.
                                        if(phase == 0 && !scrollToCell(column, row))
                                        {
                                            stateTime = System.currentTimeMillis();
                                            phase = 1;
                                        } else
                                        if(phase == 1)
                                        {
                                            if(System.currentTimeMillis() - stateTime > 500L)
                                            {
                                                // The curtain closes: fadeAlpha climbs from 0 in
                                                // steps of 16, and drawCurtain sets transitionDone
                                                // at 272.
                                                transitionDone = false;
                                                fadeAlpha = 0;
                                                fadeDelta = 16;
                                                phase = 2;
                                            }
                                        } else
                                        if(phase == 2 && transitionDone)
                                        {
                                            // While the screen is covered, the curtain is set to
                                            // reopen and the six cells at slot 1 are rewritten (a
                                            // 2×2 block plus two cells in the row above). These
                                            // are the same rewrites loadLevel reapplies for every
                                            // unlocked slot.
                                            transitionDone = false;
                                            fadeAlpha = 255;
                                            fadeDelta = -16;
                                            phase = 3;
                                            // State 1 makes drawCells stop drawing slot 1's
                                            // marker.
                                            slotStates[1] = 1;
                                            setCell(column, row, 77);
                                            setCell(column + 1, row, 77);
                                            setCell(column, row + 1, 77);
                                            setCell(column + 1, row + 1, 77);
                                            setCell(column, row - 1, 73);
                                            setCell(column + 1, row - 1, 74);
                                        } else
                                        if(phase == 3 && transitionDone)
                                        {
                                            stateTime = System.currentTimeMillis();
                                            phase = 4;
                                        } else
                                        if(phase == 4)
                                        {
                                            if(System.currentTimeMillis() - stateTime > 500L)
                                                phase = 5;
                                        } else
                                        if(phase == 5)
                                        {
                                            // The camera pans to door 4 the same way, then waits
                                            // 500 ms and hands control to stage screen 19.
                                            if(!scrollToCell(doorCells[4] >> 8 & 0xff, (doorCells[4] & 0xff) + topOffset / 12))
                                            {
                                                phase = 6;
                                                stateTime = System.currentTimeMillis();
                                            }
                                        } else
                                        if(phase == 6 && System.currentTimeMillis() - stateTime > 500L)
                                        {
                                            phase = 0;
                                            introMode = false;
                                            stage.setScreen((byte)19);
                                        }
                                    }
                                }
                            } else
                            {
                                // Screen coordinates are turned back into map pixels by adding the
                                // scroll. The cell checked is one column right of and two rows
                                // below the sprite's cell, under its feet. exitTile+1 is the
                                // middle of the three-tile exit that handleSelect also recognises.
                                int tile = cellAt((player.x + scrollX) / 12 + 1, (player.y + scrollY) / 12 + 2);
                                if(tile == exitTile + 1 && player.state != 14 && player.state != 5)
                                {
                                    dragging = false;
                                    player.slideCount = 0;
                                    player.state = 14;
                                    phase = player.frame = 0;
                                    stateTime = System.currentTimeMillis();
                                } else
                                if(player.state == 14)
                                {
                                    if(System.currentTimeMillis() - stateTime > 80L)
                                    {
                                        if(phase < player.frames.length)
                                            player.frame = player.frames[phase++];
                                        else
                                        {
                                            // After the frames, state 5 waits in the branch below
                                            // until player.frame reaches 6.
                                            player.state = 5;
                                            player.frame = 0;
                                        }
                                        stateTime = System.currentTimeMillis();
                                    }
                                } else
                                if(player.state != 5)
                                {
                                    // Until the exit is reached, the player is walked
                                    // automatically with startMove(1), the same call the RIGHT key
                                    // makes, and dragging is set as if a key were held.
                                    dragging = true;
                                    player.startMove(1);
                                } else
                                if(player.frame >= 6)
                                {
                                    // Cover pages turn on a 700 ms tick. pageIndex only advances
                                    // once phase passes 3, so the first page stays up for four
                                    // ticks (about 2.8 s) and each later page for one tick.
                                    if(showingCover && System.currentTimeMillis() - stateTime > 700L)
                                    {
                                        stage.textMode = true;
                                        stage.pagingMode = true;
                                        if(!stage.atLastPage)
                                        {
                                            phase++;
                                            if(phase > 3)
                                                stage.pageIndex++;
                                            stateTime = System.currentTimeMillis();
                                        } else
                                        if(phase > 0)
                                        {
                                            // At the last page, phase becomes -1. Then, still
                                            // behind the 700 ms gate, a further 1500 ms passes
                                            // before a closing curtain starts at phase -2.
                                            phase = -1;
                                            stateTime = System.currentTimeMillis();
                                        } else
                                        if(phase == -1 && System.currentTimeMillis() - stateTime > 1500L)
                                        {
                                            phase = -2;
                                            transitionDone = false;
                                            fadeAlpha = 0;
                                            fadeDelta = 16;
                                        } else
                                        if(phase == -2 && transitionDone)
                                        {
                                            // Once the screen is covered, the saved player and
                                            // camera position is restored. The saved level is
                                            // marked as none (-4), the group switches to the
                                            // village, screen 10 is pushed and screen 15 is set.
                                            player.x = savedPlayerX;
                                            player.y = savedPlayerY;
                                            scrollX = savedScrollX;
                                            scrollY = savedScrollY;
                                            phase = 0;
                                            stage.savedGroup = stage.savedNumber = -4;
                                            levelGroup = -2;
                                            levelNumber = 0;
                                            showingCover = false;
                                            introMode = false;
                                            stage.pushScreen((byte)10);
                                            stage.setScreen((byte)15);
                                        }
                                    } else
                                    if(System.currentTimeMillis() - stateTime > 500L)
                                        if(levelGroup == -3)
                                        {
                                            if(overlayImage == null)
                                            {
                                                // Runs only while no overlay is loaded. Setting
                                                // showingCover routes the following ticks into the
                                                // paging branch above, with its own music and the
                                                // cover image.
                                                showingCover = true;
                                                phase = 0;
                                                stage.playMusic("/cr", stage.sliderValue, true);
                                                try
                                                {
                                                    overlayImage = Image.createImage("/co.png");
                                                }
                                                catch(Exception _ex) { }
                                            }
                                        } else
                                        {
                                            // Group -1 moves to the village and replays state 14
                                            // there. introMode stays set because loadLevel does
                                            // not clear it, so the village intro script above
                                            // takes over; startLevel also skips pendingSave for
                                            // the same reason.
                                            levelGroup = -2;
                                            startLevel();
                                            player.state = 14;
                                            phase = player.frame = 0;
                                            player.facing = 0;
                                        }
                                } else
                                {
                                    // stateTime is reset on every tick until frame 6, so the 500
                                    // ms wait above counts from that frame.
                                    stateTime = System.currentTimeMillis();
                                }
                            }
                        } else
                        if(openingDoors)
                        {
                            // Door opening script. It runs after a group's tenth level, with
                            // selectedDoor set to that group. Phase 0 places the player on the
                            // group's slot cell and centres the camera on it horizontally. When
                            // the map is taller than the screen, it scrolls so that the map's
                            // bottom edge meets the screen's.
                            if(phase == 0)
                            {
                                int slot = slotOfGroup(selectedDoor);
                                int column = slotCells[slot] >> 8 & 0xff;
                                int row = (slotCells[slot] & 0xff) + topOffset / 12;
                                player.x = column * 12;
                                player.y = row * 12;
                                player.facing = 0;
                                int shiftX = centerX - player.x;
                                int shiftY = screenHeight < mapHeightPx ? screenHeight - mapHeightPx : 0;
                                scrollX = -shiftX;
                                scrollY = -shiftY;
                                player.x += shiftX;
                                player.y += shiftY;
                                // If the slot is already at state 2 there is nothing to play: the
                                // player goes idle and a save is requested.
                                if(slotStates[slot] == 2)
                                {
                                    player.state = 1;
                                    phase = player.frame = 0;
                                    openingDoors = false;
                                    pendingSave = true;
                                } else
                                {
                                    // Otherwise the player enters state 11 without lifting, and
                                    // phase 1 pans to the slot.
                                    player.lifting = false;
                                    player.state = 11;
                                    player.frame = 0;
                                    phase = 1;
                                }
                            } else
                            if(phase == 1)
                            {
                                int slot = slotOfGroup(selectedDoor);
                                int column = slotCells[slot] >> 8 & 0xff;
                                int row = (slotCells[slot] & 0xff) + topOffset / 12;
                                if(!scrollToCell(column, row))
                                {
                                    phase = 2;
                                    stateTime = System.currentTimeMillis();
                                }
                            } else
                            if(phase == 2)
                            {
                                // After a one-second pause the camera pans to door 4. Once it is
                                // centred, phase 3 starts with counter 1.
                                if(System.currentTimeMillis() - stateTime > 1000L)
                                {
                                    int column = doorCells[4] >> 8 & 0xff;
                                    int row = (doorCells[4] & 0xff) + topOffset / 12;
                                    if(!scrollToCell(column, row))
                                    {
                                        phase = 3;
                                        counter = 1;
                                    }
                                }
                            } else
                            if(phase == 3)
                            {
                                // Every 300 ms the slot state becomes counter % 2 + 1: counter 1
                                // gives 2, 2 gives 1, and so on up to 7, which gives 2. counter++
                                // > 6 is first true on that seventh change, so the blinking always
                                // ends at state 2. Door 4 skips unlocking another slot and goes to
                                // phase 9.
                                if(System.currentTimeMillis() - stateTime > 300L)
                                {
                                    int slot = slotOfGroup(selectedDoor);
                                    slotStates[slot] = (byte)(counter % 2 + 1);
                                    if(counter++ > 6)
                                        phase = selectedDoor != 4 ? 4 : 9;
                                    stateTime = System.currentTimeMillis();
                                }
                            } else
                            if(phase == 4)
                            {
                                // This is the next group's slot, found through the mapping. For
                                // example, selectedDoor 0 means group 1, which is slot 3.
                                int slot = slotOfGroup(selectedDoor + 1);
                                int column = slotCells[slot] >> 8 & 0xff;
                                int row = (slotCells[slot] & 0xff) + topOffset / 12;
                                if(!scrollToCell(column, row))
                                {
                                    stateTime = System.currentTimeMillis();
                                    phase = 5;
                                }
                            } else
                            if(phase == 5)
                            {
                                if(System.currentTimeMillis() - stateTime > 1000L)
                                {
                                    // The same close, rewrite and reopen steps as the village
                                    // intro, this time applied to the next group's slot.
                                    transitionDone = false;
                                    fadeAlpha = 0;
                                    fadeDelta = 16;
                                    phase = 6;
                                }
                            } else
                            if(phase == 6)
                            {
                                if(transitionDone)
                                {
                                    transitionDone = false;
                                    fadeAlpha = 255;
                                    fadeDelta = -16;
                                    phase = 7;
                                    int slot = slotOfGroup(selectedDoor + 1);
                                    int column = slotCells[slot] >> 8 & 0xff;
                                    int row = (slotCells[slot] & 0xff) + topOffset / 12;
                                    slotStates[slot] = 1;
                                    setCell(column, row, 77);
                                    setCell(column + 1, row, 77);
                                    setCell(column, row + 1, 77);
                                    setCell(column + 1, row + 1, 77);
                                    setCell(column, row - 1, 73);
                                    setCell(column + 1, row - 1, 74);
                                }
                            } else
                            if(phase == 7)
                            {
                                if(transitionDone)
                                {
                                    stateTime = System.currentTimeMillis();
                                    phase = 8;
                                }
                            } else
                            if(phase == 8)
                            {
                                if(System.currentTimeMillis() - stateTime > 500L)
                                {
                                    // The camera pans back to the selected slot; after that the
                                    // player goes idle and a save is requested.
                                    int slot = slotOfGroup(selectedDoor);
                                    int column = slotCells[slot] >> 8 & 0xff;
                                    int row = (slotCells[slot] & 0xff) + topOffset / 12;
                                    if(!scrollToCell(column, row))
                                    {
                                        player.state = 1;
                                        phase = player.frame = 0;
                                        openingDoors = false;
                                        pendingSave = true;
                                    }
                                }
                            } else
                            if(phase == 9)
                            {
                                if(System.currentTimeMillis() - stateTime > 1000L)
                                {
                                    // For door 4, after one second the curtain closes, and phase
                                    // 10 rewrites six cells in the two door columns, rows +1 to +3
                                    // below door 4. loadLevel repeats the same rewrite whenever
                                    // slotStates[4] is 2.
                                    transitionDone = false;
                                    fadeAlpha = 0;
                                    fadeDelta = 16;
                                    phase = 10;
                                }
                            } else
                            if(phase == 10)
                            {
                                if(transitionDone)
                                {
                                    transitionDone = false;
                                    fadeAlpha = 255;
                                    fadeDelta = -16;
                                    phase = 11;
                                    int column = doorCells[4] >> 8 & 0xff;
                                    int row = (doorCells[4] & 0xff) + topOffset / 12;
                                    setCell(column, row + 1, 75);
                                    setCell(column + 1, row + 1, 76);
                                    setCell(column, row + 2, 77);
                                    setCell(column + 1, row + 2, 77);
                                    setCell(column, row + 3, 77);
                                    setCell(column + 1, row + 3, 77);
                                }
                            } else
                            if(phase == 11)
                            {
                                if(transitionDone)
                                {
                                    phase = 12;
                                    stateTime = System.currentTimeMillis();
                                }
                            } else
                            if(phase == 12 && System.currentTimeMillis() - stateTime > 1000L)
                            {
                                int slot = slotOfGroup(selectedDoor);
                                int column = slotCells[slot] >> 8 & 0xff;
                                int row = (slotCells[slot] & 0xff) + topOffset / 12;
                                if(!scrollToCell(column, row))
                                {
                                    player.state = 1;
                                    phase = player.frame = 0;
                                    openingDoors = false;
                                    pendingSave = true;
                                }
                            }
                        } else
                        if(animating)
                        {
                            if(showingResult)
                            {
                                // Result display. Phase 0 pans back to the start block, with delay
                                // 0 so the simulation timer stays idle, and then waits 2500 ms.
                                if(phase == 0)
                                {
                                    delay = 0;
                                    if(!scrollToCell(startX, startY))
                                    {
                                        phase = 1;
                                        moveStartTime = System.currentTimeMillis();
                                    }
                                } else
                                if(phase >= 1 && System.currentTimeMillis() - moveStartTime > 2500L)
                                    if(player.state == 13)
                                    {
                                        // On failure (player state 13), the level images are
                                        // released and stage screen 18 opens.
                                        showingResult = false;
                                        animating = false;
                                        canSave = false;
                                        backgroundImage = null;
                                        sunImage = null;
                                        duneImage = null;
                                        tileImage = null;
                                        overlayImage = null;
                                        System.gc();
                                        stage.setScreen((byte)18);
                                    } else
                                    if(player.state == 12)
                                        if(phase == 1)
                                        {
                                            // On success (player state 12), the curtain closes and
                                            // the next level loads. After level index 9, the
                                            // tenth, the game goes to the village and plays this
                                            // group's door opening.
                                            phase = 2;
                                            fadeAlpha = 0;
                                            fadeDelta = 16;
                                            transitionDone = false;
                                        } else
                                        if(phase == 2 && transitionDone)
                                        {
                                            showingResult = false;
                                            animating = false;
                                            if(levelNumber < 9)
                                            {
                                                levelNumber++;
                                                startLevel();
                                            } else
                                            {
                                                selectedDoor = levelGroup;
                                                openingDoors = true;
                                                phase = 0;
                                                levelGroup = -2;
                                                startLevel();
                                            }
                                        }
                            } else
                            if(System.currentTimeMillis() - moveStartTime > delay)
                            {
                                updateBlocks();
                                moveStartTime = System.currentTimeMillis();
                            }
                        } else
                        if(picking)
                        {
                            // The pick arrow is loaded only once player.frame reaches 5. paint
                            // then draws it over the exit cell at cursorIndex.
                            if(arrowPending && player.frame == 5)
                            {
                                arrowPending = false;
                                try
                                {
                                    overlayImage = Image.createImage("/arr.png");
                                }
                                catch(Exception _ex) { }
                            } else
                            if(cursorMoved && !scrollToCell(cursorX, cursorY))
                            {
                                cursorMoved = false;
                                if(player.facing == 0)
                                    player.x = cursorX * 12 - 7 - scrollX;
                                else
                                    player.x = cursorX * 12 - 14 - scrollX;
                                player.y = cursorY * 12 - 24 - scrollY;
                            }
                        }
                    }
                    // painted is cleared before repainting and set again at the end of paint.
                    // serviceRepaints blocks until any pending paint has finished, so the next
                    // tick does not change state during a frame.
                    painted = false;
                    repaint();
                    serviceRepaints();
                    Thread.sleep(1L);
                    // The player advances after painting, except in map view, so it stays frozen
                    // while the view pans.
                    if(state == 4 && !mapVisible)
                        player.advance();
                }
            }
            catch(Exception _ex) { }
        } while(true);
        // Reached only when state is 1.
        midlet.notifyDestroyed();
    }

    /**
     * Draws the screen for the current state on the platform's paint call. In play (state 4) the
     * layers go back to front: sky, cells, blocks, player, the x mark, and the map-view eye icon.
     * On top comes either the curtain, the level title, or the pulsing indicator with the overlay.
     * Stage screens, text pages and the splash use their own branches.
     */
    public final void paint(Graphics graphics)
    {
        if(state == 4)
        {
            drawBackground(graphics);
            drawCells(graphics);
            drawBlocks(graphics);
            player.draw(graphics);
            // The x mark sits just above the sprite, 10 px right of player.x. Anchor 20 is
            // TOP|LEFT.
            if(xImage != null)
                graphics.drawRegion(xImage, 0, 0, xImage.getWidth(), xImage.getHeight(), 0, player.x + 10, (player.y - xImage.getHeight()), 20);
            if(eyeImage != null)
                graphics.drawRegion(eyeImage, 0, 0, eyeImage.getWidth(), eyeImage.getHeight(), 0, 2, screenHeight - eyeImage.getHeight() - 2, 20);
            // drawCurtain both draws the curtain and advances it, so fades progress once per
            // painted frame.
            if(!transitionDone)
            {
                drawCurtain(graphics);
            } else
            {
                if(showingMessage)
                {
                    drawLevelTitle(graphics);
                } else
                {
                    // A downward triangle, 12 px wide and 6 px tall, in the bottom-right corner,
                    // drawn in green at the current pulse level.
                    graphics.setColor(0, pulseLevel, 0);
                    graphics.fillTriangle(screenWidth, screenHeight - 6, screenWidth - 6, screenHeight, screenWidth - 12, screenHeight - 6);
                    if(overlayImage != null)
                    {
                        if(picking)
                        {
                            // exitCells packs row in the high byte and column in the low byte, the
                            // opposite of slotCells. A 16×21 region of the arrow is drawn 2 px
                            // left of the exit cell and 14 px above the row before it.
                            int row = exitCells[cursorIndex] >> 8 & 0xff;
                            int column = exitCells[cursorIndex] & 0xff;
                            graphics.drawRegion(overlayImage, 0, 0, 16, 21, 0, column * 12 - 2 - scrollX, (row - 1) * 12 - 14 - scrollY, 20);
                        } else
                        {
                            // Other overlays, such as showResult's images or the cover, use anchor
                            // 3 (HCENTER|VCENTER). While the cover shows, stage.texts[29] is drawn
                            // in a block of six font lines around centerY.
                            graphics.drawRegion(overlayImage, 0, 0, overlayImage.getWidth(), overlayImage.getHeight(), 0, centerX, centerY - overlayImage.getHeight() >> 1, 3);
                            if(showingCover)
                                stage.drawTextBlock(graphics, 2, centerY - stage.fontHeight * 3, stage.texts[29], centerY + stage.fontHeight * 3);
                        }
                    }
                    // About every 10 ms of painting, pulseLevel moves by 1. It climbs while
                    // brightening is false until it passes 198, then falls until it drops below
                    // 100, so the green swings between 99 and 199.
                    if(System.currentTimeMillis() - blinkTime > 10L)
                    {
                        if(brightening && pulseLevel < 100)
                            brightening = false;
                        else
                        if(!brightening && pulseLevel > 198)
                            brightening = true;
                        if(!brightening)
                            pulseLevel = (short)((pulseLevel + 1) % 200);
                        else
                            pulseLevel = (short)((pulseLevel - 1) % 200);
                        blinkTime = System.currentTimeMillis();
                    }
                }
            }
        } else
        if(state == 3)
        {
            stage.paint(graphics);
        } else
        if(state == 6 || state == 7)
        {
            // Text page: a box four font lines tall sits 4 px above the bottom and spans the
            // width, with the page image centred in the space above it.
            int boxHeight = stage.fontHeight * 4;
            int boxY = (screenHeight - boxHeight) - 4;
            int boxWidth = screenWidth - 1;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, centerX, boxY >> 1, 3);
            graphics.setColor(15106048);
            graphics.fillRect(1, boxY, boxWidth, boxHeight);
            graphics.setColor(16755782);
            graphics.drawLine(0, boxY, 0, boxY + boxHeight);
            graphics.drawLine(0, boxY, boxWidth, boxY);
            graphics.setColor(12544256);
            graphics.drawLine(0, boxY + boxHeight, boxWidth, boxY + boxHeight);
            graphics.drawLine(boxWidth, boxY, boxWidth, boxY + boxHeight);
            // The text is drawn 1 px lower unless the font is 15 px tall. The page's text index
            // comes from pageTexts, indexed by pageNumber 0 to 3.
            stage.drawTextBlock(graphics, 2, boxY + (stage.fontHeight != 15 ? 1 : 0), stage.texts[pageTexts[pageNumber]], screenHeight);
            if(!transitionDone)
                drawCurtain(graphics);
        } else
        if(state == 2)
        {
            // Splash: the clip is reset to the full screen and filled with the gray fadeLevel
            // before the centred splash image is drawn.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawRegion(overlayImage, 0, 0, overlayImage.getWidth(), overlayImage.getHeight(), 0, centerX, centerY, 3);
        }
        painted = true;
    }

    /**
     * Draws the curtain and advances it one step per call. Alternating 8-px bands grow from the
     * left and right edges to fadeAlpha × screenWidth / 256; for example, alpha 128 on a 176-px
     * screen gives 88 px. Closing runs from 0 to 272 in 17 draws, opening from 255 to -1 in 16
     * draws. When a fade ends, transitionDone is set, and a pending back-key restart stops the
     * music and opens stage screen 13.
     */
    private void drawCurtain(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        int width = (fadeAlpha * screenWidth) >> 8;
        // y also grows by 8 inside the loop, so each 16-px period has a left band at y and a right
        // band at y + 8.
        for(int y = 0; y < screenHeight; y += 8)
        {
            graphics.fillRect(0, y, width, 8);
            y += 8;
            graphics.fillRect(screenWidth - width, y, width, 8);
        }

        fadeAlpha += fadeDelta;
        // While the level title waits, its 2500 ms timer is held at zero until the curtain
        // finishes.
        if(showingMessage)
            stateTime = System.currentTimeMillis();
        if(fadeDelta == 16 && fadeAlpha >= 272 || fadeDelta == -16 && fadeAlpha <= 0)
        {
            transitionDone = true;
            if(pendingRestart)
            {
                pendingRestart = false;
                if(animating)
                    canSave = false;
                stage.stopMusic();
                stage.setScreen((byte)13);
            }
        }
    }

    /**
     * Builds the title "<texts[59]> group - level" from one-based numbers; for example, group 2,
     * level 4 shows "3 - 5". It is drawn in a box one font line tall, centred horizontally at a
     * quarter of the screen height, with the same three-colour edges as the text pages.
     */
    private void drawLevelTitle(Graphics graphics)
    {
        String title = (new StringBuffer()).append(stage.texts[59]).append(" ").append(Integer.toString(levelGroup + 1)).append(" - ").append(Integer.toString(levelNumber + 1)).toString();
        int width = stage.textWidth(title) + 2;
        int x = centerX - (width >> 1);
        int y = centerY >> 1;
        graphics.setColor(15106048);
        graphics.fillRect(x, y, width, stage.fontHeight);
        graphics.setColor(16755782);
        graphics.drawLine(x, y, x, y + stage.fontHeight);
        graphics.drawLine(x, y, x + width, y);
        graphics.setColor(12544256);
        graphics.drawLine(x, y + stage.fontHeight, x + width, y + stage.fontHeight);
        graphics.drawLine(x + width, y, x + width, y + stage.fontHeight);
        stage.drawTextBlock(graphics, x + 2, y, title, screenHeight);
    }

    /**
     * Called by the platform on each key press. Most keys are only recorded in heldKey/heldAction
     * for handleInput on the game thread. Page turns, dismissals and digit entry on stage screen
     * 15 are handled immediately here.
     */
    public final void keyPressed(int keyCode)
    {
        if(state == 3 && stage.screenState == 15)
        {
            if(stage.cheater)
            {
                if(selectedDoor == -1)
                {
                    // Digit entry: the first key must be 0 to 4 to choose a door and the second 0
                    // to 9 to choose a digit. Out-of-range keys reset the choice to -1 and are
                    // ignored. Subtracting KEY_NUM0 works because MIDP numbers KEY_NUM0 to
                    // KEY_NUM9 consecutively.
                    selectedDoor = (byte)(keyCode - KEY_NUM0);
                    if(selectedDoor < 0 || selectedDoor > 4)
                    {
                        selectedDoor = -1;
                        return;
                    }
                } else
                if(selectedDigit == -1)
                {
                    selectedDigit = (byte)(keyCode - KEY_NUM0);
                    if(selectedDigit < 0 || selectedDigit > 9)
                    {
                        selectedDigit = -1;
                        return;
                    }
                }
            } else
            {
                // Without the flag, only KEY_NUM0 is recorded on screen 15; run() turns a 3-second
                // hold of it into stage.cheater.
                if(keyCode == KEY_NUM0)
                {
                    heldKey = keyCode;
                    keyPressTime = System.currentTimeMillis();
                    return;
                }
                return;
            }
        } else
        {
            if(state == 6 || state == 7)
            {
                // On text pages any key turns the page. A press on the fourth page, index 3,
                // starts the level for the current group.
                if(pageNumber < 3)
                    pageNumber++;
                else
                    startLevel();
                return;
            }
            // Any key dismisses the x mark and frees its image.
            if(xImage != null)
            {
                xImage = null;
                System.gc();
            }
            // A key press cuts the level-title wait short; run() then reacts to messageDone.
            if(showingMessage)
            {
                showingMessage = false;
                messageDone = true;
                return;
            }
            if(introMode && pageNumber == 4)
            {
                introMode = false;
                state = 4;
                return;
            }
            // keyPressTime sets the 600 ms repeat delay in handleInput. Soft keys skip
            // getGameAction, which throws IllegalArgumentException for codes it does not accept;
            // in that case heldAction stays 0.
            keyPressTime = System.currentTimeMillis();
            heldAction = 0;
            if(keyCode != keyHome && keyCode != keyBack)
                try
                {
                    heldAction = getGameAction(keyCode);
                }
                catch(Exception _ex) { }
            heldKey = keyCode;
        }
    }

    /**
     * Called by the platform on each key release. It clears all key and repeat state and stops map
     * panning. In play, outside intros, it halts walking and returns a walking or idle player to
     * state 1, frame 6. On screen 15 the stage action fires here, on release, unless digit entry
     * is still incomplete.
     */
    public final void keyReleased(int keyCode)
    {
        keyPressTime = lastActionTime = heldKey = pendingKey = heldAction = 0;
        dragging = false;
        if(state == 4)
        {
            stepX = stepY = 0;
            if(!introMode)
            {
                player.slideCount = 0;
                player.walking = player.moving = false;
                if(player.state == 1 || player.state == 2)
                {
                    player.state = 1;
                    player.frame = 6;
                    player.lastMoveTime = System.currentTimeMillis();
                }
            }
        } else
        if(state == 3 && stage.screenState == 15)
        {
            if(stage.cheater && (selectedDoor == -1 || selectedDigit == -1))
                return;
            stage.stopMusic();
            stage.runAction();
        }
    }

    /**
     * Pauses the game: the state and current track are remembered and the music stops. Calls made
     * while already paused keep the first saved state.
     */
    public final void hideNotify()
    {
        if(state != 5)
        {
            savedState = state;
            state = 5;
            savedTrack = stage.currentTrack;
            stage.stopMusic();
        }
    }

    /**
     * Leaves the pause. The music is restarted on the game thread through pendingMusic, not here.
     */
    public final void showNotify()
    {
        if(state == 5)
        {
            pendingMusic = true;
            state = savedState;
        }
    }

    /**
     * Turns the recorded key into at most one action per call. After handling, pendingKey takes
     * heldKey's value unless the branch cleared it. From 600 ms after the press, pendingKey is fed
     * back as heldKey with dragging set and acted on at most every 150 ms. Holding RIGHT therefore
     * acts once, again at about 600 ms, then every 150 ms until release.
     */
    private final void handleInput()
    {
        if(pendingKey != 0 && System.currentTimeMillis() - keyPressTime > 600L)
        {
            dragging = true;
            heldKey = pendingKey;
        }
        if(heldKey != 0 && (!dragging || System.currentTimeMillis() - lastActionTime >= 150L))
        {
            // Select is keyHome or FIRE. In play, FIRE is ignored during fades, map view and every
            // scripted sequence.
            if(heldKey == keyHome || heldAction == FIRE)
            {
                if(state == 3)
                    stage.onSelect();
                else
                if(state == 4 && heldAction == FIRE && transitionDone && !mapVisible && !introMode && !openingDoors && !animating && !cursorMoved)
                {
                    // While picking, FIRE confirms the exit: a held block gives player state 6,
                    // frame 5, ready; otherwise state 7.
                    if(picking)
                    {
                        picking = false;
                        overlayImage = null;
                        System.gc();
                        if(heldBlock >= 0)
                        {
                            player.state = 6;
                            player.frame = 5;
                            player.ready = true;
                        } else
                        {
                            player.state = 7;
                            player.frame = 0;
                        }
                    } else
                    if(player.state != 5 && player.state != 6 && player.state != 7 && player.state != 8 && player.state != 11)
                    {
                        // Player states 5, 6, 7, 8 and 11 are busy and ignore FIRE. Otherwise
                        // handlePlayerMove acts on the player's cell, after setting the idle frame
                        // when empty-handed.
                        if(heldBlock == -1)
                        {
                            player.state = 1;
                            player.frame = 6;
                        }
                        handlePlayerMove();
                    }
                } else
                if(state == 4 && heldKey == keyHome && !showingMessage && !introMode && !openingDoors && !animating && !cursorMoved)
                {
                    // keyHome toggles map view. On entry, a state 14 walk is stopped, the eye icon
                    // shown in paint is loaded, and the player and camera positions are saved for
                    // restoreState.
                    if(mapVisible)
                    {
                        mapVisible = false;
                        restoreState();
                    } else
                    {
                        mapVisible = true;
                        try
                        {
                            if(player.state == 14)
                            {
                                player.walking = player.moving = false;
                                player.frame = 0;
                            }
                            eyeImage = Image.createImage("/eye.png");
                            savedPlayerX = player.x;
                            savedPlayerY = player.y;
                            savedScrollX = scrollX;
                            savedScrollY = scrollY;
                        }
                        catch(Exception _ex) { }
                    }
                }
                // Select is always cleared, so it never auto-repeats.
                pendingKey = 0;
                heldKey = 0;
            } else
            if(heldKey == keyBack)
            {
                // Back leaves map view and starts a closing curtain; pendingRestart makes
                // drawCurtain open stage screen 13 once the screen is covered. Further presses
                // during the fade add nothing.
                if(state == 3)
                    stage.onCancel();
                else
                {
                    if(mapVisible)
                    {
                        mapVisible = false;
                        restoreState();
                    }
                    if(!pendingRestart)
                    {
                        transitionDone = false;
                        fadeAlpha = 0;
                        fadeDelta = 16;
                        pendingMusic = false;
                        pendingRestart = true;
                    }
                }
                pendingKey = 0;
                heldKey = 0;
            } else
            if(heldKey == KEY_NUM2 || heldAction == UP)
            {
                // UP moves in menus and pans up in map view. While picking it moves the cursor; in
                // the village, outside state 11, it checks for a slot or door to enter.
                if(state == 3)
                    stage.moveUp();
                else
                if(mapVisible)
                    stepY = -4;
                else
                if(transitionDone && !introMode && !openingDoors && !animating && !cursorMoved)
                    if(picking)
                    {
                        moveCursor(UP);
                        pendingKey = 0;
                        heldKey = 0;
                    } else
                    if(state == 4 && levelGroup == -2)
                    {
                        if(player.state != 11)
                            checkInteraction();
                        pendingKey = 0;
                        heldKey = 0;
                    }
            } else
            if(heldKey == KEY_NUM8 || heldAction == DOWN)
            {
                // DOWN moves in menus and pans down in map view. In play it moves the cursor while
                // picking, otherwise handleSelect checks for an exit under the player. State 11
                // ignores it.
                if(state == 3)
                    stage.moveDown();
                else
                if(state == 4)
                {
                    if(mapVisible)
                        stepY = 4;
                    else
                    if(transitionDone && !introMode && !openingDoors && !animating && !cursorMoved)
                    {
                        if(player.state != 11)
                            if(picking)
                                moveCursor(DOWN);
                            else
                            if(!picking)
                            {
                                player.slideIndex = player.slideCount = 0;
                                handleSelect();
                            }
                        pendingKey = 0;
                        heldKey = 0;
                    }
                }
            } else
            if(heldKey == KEY_NUM4 || heldAction == LEFT)
            {
                // LEFT lowers the volume in menus and pans in map view. In play it starts walking
                // with startMove(2); heldKey is kept, so walking repeats while the key is held.
                if(state == 3)
                    stage.decreaseVolume();
                else
                if(mapVisible)
                    stepX = -4;
                else
                if(transitionDone && !introMode && !openingDoors && !animating && !cursorMoved && player.state != 11)
                    if(picking)
                    {
                        moveCursor(LEFT);
                        pendingKey = 0;
                        heldKey = 0;
                    } else
                    {
                        player.startMove(2);
                    }
            } else
            if(heldKey == KEY_NUM6 || heldAction == RIGHT)
                if(state == 3)
                    stage.increaseVolume();
                else
                if(mapVisible)
                    stepX = 4;
                else
                if(transitionDone && !introMode && !openingDoors && !animating && !cursorMoved && player.state != 11)
                {
                    if(picking)
                    {
                        moveCursor(RIGHT);
                        pendingKey = 0;
                        heldKey = 0;
                    } else
                    {
                        player.startMove(1);
                    }
                }
            // Common tail: the action time is recorded and the repeat is armed with whatever
            // heldKey still holds.
            lastActionTime = System.currentTimeMillis();
            pendingKey = heldKey;
            heldKey = 0;
        }
    }

    /**
     * Resets per-level state and builds the player and map for levelGroup/levelNumber. Groups -1,
     * -2 and -3 load fixed maps; other groups load "<group><number>.b". Returning to the level
     * that matches stage.savedGroup/savedNumber restores the saved positions and lever switches.
     */
    private void loadLevel()
    {
        topOffset = scrollY = scrollX = 0;
        picking = animating = showingCover = mapVisible = messageDone = showingMessage = flipped = false;
        heldBlock = -1;
        pulseLevel = 100;
        backgroundImage = duneImage = overlayImage = tileImage = sunImage = null;
        // The old player is dropped before System.gc() so it can be collected before the new one
        // is allocated.
        player = null;
        System.gc();
        player = new Player2(this);
        if(levelGroup == -1)
        {
            world = 1;
            loadMap("i.b");
            player.x = 12;
            // The player starts one cell in from the left and one row below the row of the first
            // cell in the map file.
            player.y = ((mapCells[0] >> 16 & 0xff) + 1) * 12;
            player.facing = 2;
            return;
        }
        if(levelGroup == -2)
        {
            world = 4;
            loadMap("v.b");
            // Village: levers and saved block positions are reset. loadMap has just replaced every
            // cell, so the rewrites for unlocked slots (state above 0), and for door 4 when slot 4
            // is at state 2, are applied again.
            leverA = leverB = leverC = 0;
            savedPositions = null;
            System.gc();
            for(int i = 0; i < 5; i++)
            {
                if(slotStates[i] <= 0)
                    continue;
                int column = slotCells[i] >> 8 & 0xff;
                int row = (slotCells[i] & 0xff) + topOffset / 12;
                setCell(column, row, 77);
                setCell(column + 1, row, 77);
                setCell(column, row + 1, 77);
                setCell(column + 1, row + 1, 77);
                setCell(column, row - 1, 73);
                setCell(column + 1, row - 1, 74);
            }

            if(slotStates[4] == 2)
            {
                int column = doorCells[4] >> 8 & 0xff;
                int row = (doorCells[4] & 0xff) + topOffset / 12;
                setCell(column, row + 1, 75);
                setCell(column + 1, row + 1, 76);
                setCell(column, row + 2, 77);
                setCell(column + 1, row + 2, 77);
                setCell(column, row + 3, 77);
                setCell(column + 1, row + 3, 77);
            }
            // The player starts two columns left of and one row above the first cell holding tile
            // 69. The camera is centred horizontally and aligned to the map bottom, as in the door
            // script.
            int start = indexOfCell(69);
            if(start >= 0)
            {
                int row = mapCells[start] >> 16 & 0xff;
                int column = mapCells[start] >> 8 & 0xff;
                player.x = (column - 2) * 12;
                player.y = (row - 1) * 12;
                player.facing = 2;
                int shiftX = centerX - player.x;
                int shiftY = screenHeight < mapHeightPx ? screenHeight - mapHeightPx : 0;
                scrollX = -shiftX;
                scrollY = -shiftY;
                player.x += shiftX;
                player.y += shiftY;
            }
        } else
        if(levelGroup == -3)
        {
            world = 2;
            loadMap("o.b");
            player.x = 12;
            player.y = ((mapCells[0] >> 16 & 0xff) + 1) * 12;
            player.facing = 2;
            introMode = true;
            return;
        } else
        {
            showingMessage = true;
            // Group 0 uses world 3, groups 1 and 2 world 1, and higher groups world 2. Group 2,
            // level 4 loads "24.b".
            world = levelGroup != 0 ? levelGroup < 3 ? (byte)1 : (byte)2 : (byte)3;
            loadMap((new StringBuffer()).append(Integer.toString(levelGroup)).append(Integer.toString(levelNumber)).append(".b").toString());
            // The player is placed two cells left of and one row above the start block. The camera
            // is then shifted so the player sits 16 px up and left of the screen centre.
            if(blockCount > 0)
            {
                player.x = startX * 12 - 24;
                player.y = startY * 12 - 12;
                player.facing = 2;
                int shiftX = (centerX - player.x) - 16;
                int shiftY = (centerY - player.y) - 16;
                scrollX = -shiftX;
                scrollY = -shiftY;
                player.x += shiftX;
                player.y += shiftY;
            }
        }
        // Returning to the saved level: each lever in state 1 replays remapCells with its code so
        // the switched tiles match. pendingLever is zeroed afterwards so no stale code remains,
        // then block positions are restored.
        if(levelGroup == stage.savedGroup && levelNumber == stage.savedNumber)
        {
            player.x = savedPlayerX;
            player.y = savedPlayerY;
            scrollX = savedScrollX;
            scrollY = savedScrollY;
            pendingLever = 0;
            if(world == 1 || world == 2)
            {
                if(leverA == 1)
                {
                    pendingLever = 91;
                    remapCells();
                }
                if(leverB == 1)
                {
                    pendingLever = 94;
                    remapCells();
                }
                if(leverC == 1)
                {
                    pendingLever = 97;
                    remapCells();
                }
                pendingLever = 0;
            }
            restoreBlockPositions();
        }
        // showResult and resumeGame clear canSave while a chain is running.
        canSave = true;
    }

    /**
     * Loads the level and opens it with a curtain. pendingSave makes the run loop open stage
     * screen 17 after the curtain, but only for numbered or village levels outside intros that
     * differ from the saved level. The village plays "/ls"; every other level plays "/ig".
     */
    public final void startLevel()
    {
        loadLevel();
        pendingSave = levelGroup != -1 && levelGroup != -3 && !introMode && (levelGroup != stage.savedGroup || levelNumber != stage.savedNumber);
        transitionDone = false;
        fadeAlpha = 255;
        fadeDelta = -16;
        stage.playMusic(levelGroup != -2 ? "/ig" : "/ls", stage.sliderValue, true);
        System.gc();
        stateTime = System.currentTimeMillis();
        state = 4;
    }

    /**
     * Returns to play without reloading: the curtain reopens, music restarts and lastMoveTime is
     * refreshed. A chain still in progress cannot be saved.
     */
    public final void resumeGame()
    {
        if(animating)
            canSave = false;
        transitionDone = false;
        fadeAlpha = 255;
        fadeDelta = -16;
        mapVisible = false;
        player.lastMoveTime = System.currentTimeMillis();
        stage.playMusic(levelGroup != -2 ? "/ig" : "/ls", stage.sliderValue, true);
        System.gc();
        if(player.state == 14)
        {
            player.walking = player.moving = false;
            player.frame = 0;
        }
        state = 4;
    }

    /**
     * Reloads the level and resumes it. Unlike startLevel, it leaves pendingSave and stateTime
     * unchanged.
     */
    public final void restartLevel()
    {
        loadLevel();
        resumeGame();
    }

    /**
     * Page screen state 6 with texts 48 to 51. With level -1, the key press on the last page makes
     * startLevel load the -1 map.
     */
    public final void showIntro()
    {
        try
        {
            backgroundImage = Image.createImage("/intro.png");
        }
        catch(Exception _ex) { }
        levelNumber = levelGroup = -1;
        introMode = true;
        pageNumber = 0;
        pageTexts = new byte[] {
            48, 49, 50, 51
        };
        transitionDone = false;
        fadeAlpha = 255;
        fadeDelta = -16;
        state = 6;
    }

    /**
     * Page screen state 7 with texts 52 to 55. The overlay is freed before the page image loads.
     */
    public final void showOutro()
    {
        overlayImage = null;
        System.gc();
        try
        {
            backgroundImage = Image.createImage("/outro.png");
        }
        catch(Exception _ex) { }
        pageTexts = new byte[] {
            52, 53, 54, 55
        };
        pageNumber = 0;
        transitionDone = false;
        fadeAlpha = 255;
        fadeDelta = -16;
        state = 7;
    }

    /**
     * Reads a map resource: a byte for the number of rows, a byte for the number of columns, a
     * short cell count and that many (row, column, tile) records, then a short block count and
     * that count plus one (row, column, type) records. The tile codes used in play are set per
     * world first. Read errors are swallowed, leaving whatever was read so far.
     */
    private final void loadMap(String name)
    {
        blockCount = cellCount = exitCount = 0;
        mapCells = null;
        blocks = null;
        exitCells = null;
        System.gc();
        // Worlds 1 and 2 share one set of tile codes and worlds 3 and 4 another. leverTile is only
        // assigned for worlds 1 and 2.
        if(world == 1 || world == 2)
        {
            groundTile = 8;
            minTile = 17;
            maxTile = 52;
            exitTile = 32;
            leverTile = 44;
            upperTileA = 136;
            upperTileB = 137;
            rightTile = 134;
            topTile = 135;
        } else
        if(world == 3 || world == 4)
        {
            groundTile = 2;
            minTile = 5;
            maxTile = 22;
            exitTile = 20;
            upperTileA = 46;
            upperTileB = 47;
            rightTile = 44;
            topTile = 45;
        }
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).toString()));
        try
        {
            // Size is stored in pixels, 12 per cell. A map shorter than the screen gets topOffset
            // so it sits at the bottom. For example, 12 rows on a 208-px screen is 144 px, offset
            // 64, and every row is shifted by 64 / 12 = 5.
            mapHeightPx = datainputstream.readByte() * 12;
            mapWidthPx = datainputstream.readByte() * 12;
            if(mapHeightPx < screenHeight)
                topOffset = screenHeight - mapHeightPx;
            cellCount = datainputstream.readShort();
            mapCells = new int[cellCount];
            // each cell is packed as row << 16 | column << 8 | tile; the top byte keeps a swapped-out tile
            for(int i = 0; i < cellCount; i++)
            {
                int row = datainputstream.readUnsignedByte() + topOffset / 12;
                int column = datainputstream.readUnsignedByte();
                int tile;
                // Cells holding exitTile are counted to size exitCells.
                if((tile = datainputstream.readUnsignedByte()) == exitTile)
                    exitCount++;
                mapCells[i] = (row & 0xff) << 16 | (column & 0xff) << 8 | tile & 0xff;
            }

            if(exitCount > 0)
            {
                exitCells = new int[exitCount];
                int exit = 0;
                // exitCells keeps map-file order, and moveCursor's searches rely on that order.
                for(int i = 0; i < cellCount; i++)
                    if((mapCells[i] & 0xff) == exitTile + 1)
                    {
                        int row = mapCells[i] >> 16 & 0xff;
                        int column = mapCells[i] >> 8 & 0xff;
                        exitCells[exit++] = row << 8 | column;
                    }

            }
            blockCount = datainputstream.readShort();
            if(blockCount > 0)
            {
                // The block section holds one more record than its stored count, so the count is
                // incremented before reading. Type 21 is the chain's first block and sets
                // startX/startY; type 15 becomes endBlock, which showResult checks.
                blockCount++;
                blocks = new Block[blockCount];
                for(int i = 0; i < blockCount; i++)
                {
                    int row = datainputstream.readUnsignedByte() + topOffset / 12;
                    int column = datainputstream.readUnsignedByte();
                    int type = datainputstream.readUnsignedByte();
                    blocks[i] = new Block(column, row, type);
                    if(type == 21)
                    {
                        activeBlock = i;
                        startX = column;
                        startY = row;
                    } else
                    if(type == 15)
                        endBlock = i;
                }

            }
        }
        catch(Exception _ex) { }
        // The stream is closed even after a read failure.
        try
        {
            datainputstream.close();
        }
        catch(Exception _ex) { }
    }

    /**
     * Loads the x mark that paint draws above the player, only if it is not already loaded;
     * keyPressed frees it on the next key.
     */
    private final void loadXImage()
    {
        if(xImage == null)
            try
            {
                xImage = Image.createImage("/x.png");
            }
            catch(Exception _ex) { }
    }

    /**
     * Loads the world's sky and dune images on first use, along with world 1's sun and world 2's
     * moon, then sizes the dunes from the camera. It tiles the sky, draws the sun or moon in
     * worlds 1 and 2, and draws the dune strip with horizontal wrap.
     */
    private final void drawBackground(Graphics graphics)
    {
        if(backgroundImage == null)
            try
            {
                if(world == 1)
                {
                    backgroundImage = Image.createImage("/dsky.png");
                    sunImage = Image.createImage("/sun.png");
                    duneImage = Image.createImage("/ddune.png");
                } else
                if(world == 2)
                {
                    backgroundImage = Image.createImage("/nsky.png");
                    sunImage = Image.createImage("/moon.png");
                    duneImage = Image.createImage("/ndune.png");
                } else
                {
                    backgroundImage = Image.createImage("/csky.png");
                    duneImage = Image.createImage("/cdune.png");
                }
                duneHeight = duneImage.getHeight();
                duneHalf = duneHeight >> 1;
                updateCameraY();
            }
            catch(Exception _ex) { }
        int duneImageHeight = duneImage.getHeight();
        int duneWidth = duneImage.getWidth();
        int skyWidth = backgroundImage.getWidth();
        int skyHeight = backgroundImage.getHeight();
        int skies;
        // skies starts as the smallest count of sky tiles that covers the screen width.
        for(skies = screenWidth / skyWidth; skies * skyWidth < screenWidth;)
            skies++;

        for(; skies-- >= 0;)
            graphics.drawRegion(backgroundImage, 0, 0, skyWidth, skyHeight, 0, skies * skyWidth, 0, 20);

        // applyScroll changes bgScroll by 1 per horizontal step; here it wraps into 0 to
        // duneWidth.
        if(bgScroll < 0)
            bgScroll = duneWidth;
        else
        if(bgScroll > duneWidth)
            bgScroll = 0;
        if(duneHeight > duneImageHeight)
            duneHeight = duneImageHeight;
        // The sun or moon sits 1/16 of the way down the screen with anchor 17 (TOP|HCENTER), using
        // regions of 40×37 and 48×47.
        int sunY = screenHeight >> 4;
        if(world == 1)
            graphics.drawRegion(sunImage, 0, 0, 40, 37, 0, centerX, sunY, 17);
        else
        if(world == 2)
            graphics.drawRegion(sunImage, 0, 0, 48, 47, 0, centerX, sunY, 17);
        // The dunes are drawn in two pieces to wrap. With a 176-px image and bgScroll 40, source
        // 40 to 175 goes at x 0 and source 0 to 39 follows at x 136.
        graphics.drawRegion(duneImage, bgScroll, 0, duneWidth - bgScroll, duneImageHeight, 0, 0, screenHeight - duneHeight, 20);
        if(bgScroll > 0)
            graphics.drawRegion(duneImage, 0, 0, bgScroll, duneImageHeight, 0, duneWidth - bgScroll, screenHeight - duneHeight, 20);
    }

    /**
     * Picks a 12×12 tile from a two-row sheet. Tiles below tileColumns come from the top row, the
     * rest from the second; with 80 columns, tile 83 is taken from (36, 12).
     */
    private final void drawTile(Graphics graphics, int x, int y, int tile)
    {
        int sourceX;
        int sourceY;
        if(tile < tileColumns)
        {
            sourceX = tile * 12;
            sourceY = 0;
        } else
        {
            sourceX = (tile - tileColumns) * 12;
            sourceY = 12;
        }
        graphics.drawRegion(tileImage, sourceX, sourceY, 12, 12, 0, x, y, 20);
    }

    /**
     * Loads the world's tile sheet on first use, then draws every cell in view at its map pixel
     * minus the scroll. Tiles 47 to 49 skip culling because in worlds 1 and 2 they also draw a
     * five-tile strip in the row below. Tiles from 243 up are not drawn themselves, and 243, 247
     * and 251 draw tile 71 instead.
     */
    private final void drawCells(Graphics graphics)
    {
        if(tileImage == null)
            try
            {
                if(world == 1)
                    tileImage = Image.createImage("/td.png");
                else
                if(world == 2)
                    tileImage = Image.createImage("/tn.png");
                else
                if(world == 3)
                    tileImage = Image.createImage("/tc.png");
                else
                if(world == 4)
                    tileImage = Image.createImage("/tv.png");
                tileColumns = tileImage.getWidth() / 12;
            }
            catch(Exception _ex) { }
        for(int i = 0; i < cellCount; i++)
        {
            // Column and row are read as signed bytes before scaling to pixels.
            int px = (byte)(mapCells[i] >> 8) * 12;
            int py = (byte)(mapCells[i] >> 16) * 12;
            int tile;
            if((tile = mapCells[i] & 0xff) < 47 || tile > 49)
                if(px <= (scrollX - 12) || px >= scrollX + screenWidth || py <= (scrollY - 12) || py >= scrollY + screenHeight)
                    continue;
            if(tile < 243)
                drawTile(graphics, px - scrollX, py - scrollY, tile);
            if(world == 1 || world == 2)
            {
                if(tile == 47)
                {
                    drawTile(graphics, px - scrollX, (py + 12) - scrollY, 79);
                    drawTile(graphics, (px + 12) - scrollX, (py + 12) - scrollY, 80);
                    drawTile(graphics, (px + 24) - scrollX, (py + 12) - scrollY, 80);
                    drawTile(graphics, (px + 36) - scrollX, (py + 12) - scrollY, 81);
                    drawTile(graphics, (px + 48) - scrollX, (py + 12) - scrollY, 69);
                } else
                if(tile == 48)
                {
                    drawTile(graphics, px - scrollX, (py + 12) - scrollY, 83);
                    drawTile(graphics, (px + 12) - scrollX, (py + 12) - scrollY, 84);
                    drawTile(graphics, (px + 24) - scrollX, (py + 12) - scrollY, 84);
                    drawTile(graphics, (px + 36) - scrollX, (py + 12) - scrollY, 85);
                    drawTile(graphics, (px + 48) - scrollX, (py + 12) - scrollY, 69);
                } else
                if(tile == 49)
                {
                    drawTile(graphics, px - scrollX, (py + 12) - scrollY, 87);
                    drawTile(graphics, (px + 12) - scrollX, (py + 12) - scrollY, 88);
                    drawTile(graphics, (px + 24) - scrollX, (py + 12) - scrollY, 88);
                    drawTile(graphics, (px + 36) - scrollX, (py + 12) - scrollY, 89);
                    drawTile(graphics, (px + 48) - scrollX, (py + 12) - scrollY, 69);
                } else
                if(tile == 243 || tile == 247 || tile == 251)
                {
                    drawTile(graphics, px - scrollX, py - scrollY, 71);
                }
            }
        }

        // Village slot markers are 9×9 icons at x 936 + slot × 9 on the tile sheet. State 0 draws
        // the icon at the slot, state 2 at the door with a per-slot nudge, and state 1 draws
        // nothing.
        if(world == 4)
        {
            for(int slot = 0; slot < 5; slot++)
            {
                int markX;
                int markY;
                if(slotStates[slot] == 0)
                {
                    markX = (slotCells[slot] >> 8 & 0xff) * 12 + 7;
                    markY = ((slotCells[slot] & 0xff) + topOffset / 12) * 12 + 4;
                } else
                {
                    if(slotStates[slot] != 2)
                        continue;
                    markX = (doorCells[slot] >> 8 & 0xff) * 12;
                    markY = ((doorCells[slot] & 0xff) + topOffset / 12) * 12 + 4;
                    if(slot == 0)
                    {
                        markX += 9;
                        markY += 2;
                    } else
                    if(slot == 1)
                    {
                        markX++;
                        markY += 14;
                    } else
                    if(slot == 2)
                    {
                        markX += 5;
                        markY += 2;
                    } else
                    if(slot == 3)
                    {
                        markX++;
                        markY += 14;
                    } else
                    if(slot == 4)
                    {
                        markX += 7;
                        markY -= 2;
                    }
                }
                graphics.drawRegion(tileImage, 936 + slot * 9, 0, 9, 9, 0, markX - scrollX, markY - scrollY, 20);
            }

        }
    }

    /**
     * Picks a 24×24 domino frame from a two-row sheet, using dominoColumns per row. cut removes
     * that many pixels from the bottom of the frame.
     */
    public final void drawBlock(Graphics graphics, int x, int y, int cut, int frame)
    {
        int sourceX;
        int sourceY;
        if(frame < dominoColumns)
        {
            sourceX = frame * 24;
            sourceY = 0;
        } else
        {
            sourceX = (frame - dominoColumns) * 24;
            sourceY = 24;
        }
        graphics.drawRegion(dominoImage, sourceX, sourceY, 24, 24 - cut, 0, x, y, 20);
    }

    /**
     * Loads the domino sheet on first use, then draws each block that is present, not carried and
     * not placed. Position is column × 12 plus the block's offset, 6 px above its row, culled to
     * the view.
     */
    private final void drawBlocks(Graphics graphics)
    {
        if(dominoImage == null)
            try
            {
                dominoImage = Image.createImage("/dom.png");
                dominoColumns = dominoImage.getWidth() / 24;
            }
            catch(Exception _ex) { }
        for(int i = 0; i < blockCount; i++)
        {
            if(blocks[i] == null || blocks[i].carried || blocks[i].placed)
                continue;
            int px = blocks[i].x * 12 + blocks[i].offset;
            int py = blocks[i].y * 12 - 6;
            if(px <= (scrollX - 24) || px >= scrollX + screenWidth || py <= (scrollY - 30) || py >= scrollY + screenHeight)
                continue;
            int lean = 0;
            int dir = blocks[i].dir;
            int type;
            // Types 25, 27, 30 and 41 never lean. Other types shift by dir: for example, dir 2
            // gives +5 px and frame type + 2. Dir -3 shifts -7 px but uses frame type + 3.
            if((type = blocks[i].type) != 25 && type != 27 && type != 30 && type != 41)
                if(dir == 1)
                    lean = 4;
                else
                if(dir == 2)
                    lean = 5;
                else
                if(dir == 3)
                    lean = 7;
                else
                if(dir == -1)
                    lean = -4;
                else
                if(dir == -2)
                    lean = -5;
                else
                if(dir == -3)
                {
                    lean = -7;
                    dir = 3;
                }
            drawBlock(graphics, (px + lean) - scrollX, py - scrollY, 0, type + dir);
        }

    }

    /**
     * FIRE in play. k is the tile two rows below the player's cell, under its feet. Depending on
     * that tile and the blocks present, it rejects with the x mark, pulls a lever, picks up, swaps
     * or puts down a block, or starts the chain.
     */
    private final void handlePlayerMove()
    {
        int column = player.cellX();
        int row = player.cellY() + 1;
        int k = cellAt(column, row + 1);
        // A held block cannot be put down on an exit tile or, in worlds 1 and 2, on a lever tile.
        if(heldBlock >= 0 && (k >= exitTile && k <= exitTile + 1 || (world == 1 || world == 2) && k >= leverTile && k <= leverTile + 2))
        {
            loadXImage();
            return;
        }
        // A lever only works in numbered levels outside world 3, with the player idle on one of
        // its three tiles. Each piece points to the same target cell: piece 0 adds one column,
        // piece 1 keeps it, piece 2 subtracts one. The target must hold 91, 94 or 97, and its
        // bridge must be free of blocks.
        if(levelGroup >= 0 && world != 3 && player.state == 1 && k >= leverTile && k <= leverTile + 2)
        {
            if(k == leverTile)
                targetX = column + 1;
            else
            if(k == leverTile + 1)
                targetX = column;
            else
                targetX = column - 1;
            targetY = row;
            pendingLever = cellAt(targetX, targetY);
            if(pendingLever != 91 && pendingLever != 94 && pendingLever != 97 || !bridgeIsFree())
            {
                pendingLever = 0;
                loadXImage();
                return;
            }
            if(pendingLever == 91)
            {
                if(leverA == 0)
                    leverA = 1;
                else
                    leverA = 0;
            } else
            if(pendingLever == 94)
            {
                if(leverB == 0)
                    leverB = 1;
                else
                    leverB = 0;
            } else
            if(pendingLever == 97)
                if(leverC == 0)
                    leverC = 1;
                else
                    leverC = 0;
            // The lever value flips between 0 and 1. The player is placed one cell beside the
            // target and enters state 8; remapCells is not called here.
            if(player.facing == 2)
                player.x = (targetX - 1) * 12 - scrollX - 10;
            else
                player.x = (targetX + 1) * 12 - scrollX - 10;
            player.state = 8;
            player.frame = 0;
            player.slideCount = player.slideIndex = 0;
            return;
        }
        // A block in the player's cell: the start block begins the chain if the player's hands are
        // empty. Types 9, 15 and 21 cannot be picked up. Any other block is swapped with the held
        // one, which is put down in the same cell.
        if((k = blockAt(column, row)) >= 0)
        {
            int type;
            if((type = blocks[k].type) == 21 && heldBlock < 0)
                startSolve();
            else
            if(type == 9 || type == 15 || type == 21)
                loadXImage();
            else
            {
                if(heldBlock >= 0)
                {
                    blocks[heldBlock].x = column;
                    blocks[heldBlock].y = row;
                    blocks[heldBlock].carried = false;
                }
                blocks[k].carried = true;
                heldBlock = k;
                player.state = 3;
                player.frame = 0;
                player.slideCount = player.slideIndex = 0;
            }
        } else
        if(heldBlock >= 0)
        {
            blocks[heldBlock].x = column;
            blocks[heldBlock].y = row;
            blocks[heldBlock].carried = false;
            heldBlock = -1;
            player.state = 3;
            player.frame = 0;
            player.slideCount = player.slideIndex = 0;
        } else
        {
            // Empty-handed with no block in the cell: a start block directly left or right also
            // starts the chain.
            int beside;
            if((beside = blockAt(column + 1, row)) < 0)
                beside = blockAt(column - 1, row);
            if(beside >= 0 && blocks[beside].type == 21)
                startSolve();
        }
    }

    /**
     * DOWN in play. If the tile under the player belongs to an exit triple (exitTile to exitTile +
     * 2), it enters exit picking. The cursor moves onto the middle tile and is matched to its
     * index in exitCells. The player is placed at the cursor and set to state 5 when empty-handed,
     * or state 6 when holding a block.
     */
    private final void handleSelect()
    {
        cursorX = player.cellX();
        cursorY = player.cellY() + 2;
        int tile = cellAt(cursorX, cursorY);
        if(tile < exitTile || tile > exitTile + 2)
            return;
        arrowPending = true;
        picking = true;
        if(tile == exitTile)
            cursorX++;
        else
        if(tile == exitTile + 2)
            cursorX--;
        for(int i = 0; i < exitCount; i++)
        {
            int row = exitCells[i] >> 8 & 0xff;
            int column = exitCells[i] & 0xff;
            if(row == cursorY && column == cursorX)
            {
                cursorIndex = i;
                break;
            }
        }

        if(player.facing == 0)
            player.x = cursorX * 12 - 7 - scrollX;
        else
            player.x = cursorX * 12 - 14 - scrollX;
        player.y = cursorY * 12 - 24 - scrollY;
        player.state = heldBlock < 0 ? 5 : 6;
        player.ready = false;
        player.frame = 0;
        player.slideCount = player.slideIndex = 0;
    }

    /**
     * UP in the village. Unless cheater is set, tile 77 must be in the player's cell or one beside
     * it. A slot cell in the player's row within one column starts that slot's group at level 0.
     * Two rows below a door cell, in its column or the one left when facing 0, starts group -3.
     * Both begin state 11 with lifting set.
     */
    private final synchronized void checkInteraction()
    {
        int column = player.cellX();
        int row = player.cellY();
        int tile;
        if((tile = cellAt(column, row)) != 77)
            tile = cellAt(column + 1, row);
        if(tile != 77)
            tile = cellAt(column - 1, row);
        if(tile == 77 || stage.cheater)
        {
            for(byte slot = 0; slot < 5; slot++)
            {
                int cellColumn = slotCells[slot] >> 8 & 0xff;
                int cellRow = (slotCells[slot] & 0xff) + topOffset / 12;
                if(cellRow == row && cellColumn >= column - 1 && cellColumn <= column + 1)
                {
                    levelGroup = groupOfSlot(slot);
                    levelNumber = 0;
                    player.lifting = true;
                    player.state = 11;
                    player.frame = 1;
                    return;
                }
                cellColumn = (doorCells[slot] >> 8 & 0xff) + (player.facing == 0 ? -1 : 0);
                cellRow = (doorCells[slot] & 0xff) + topOffset / 12 + 2;
                if(cellRow == row && cellColumn == column)
                {
                    levelGroup = -3;
                    levelNumber = 0;
                    player.lifting = true;
                    player.state = 11;
                    player.frame = 1;
                    return;
                }
            }

        }
    }

    /**
     * Maps lever code 91, 94 or 97 to bridge tile 47, 48 or 49. Returns false for any other code,
     * or if any block stands in the row above, within four columns of any cell holding that bridge
     * tile.
     */
    private final synchronized boolean bridgeIsFree()
    {
        int bridgeTile;
        if(pendingLever == 91)
            bridgeTile = 47;
        else
        if(pendingLever == 94)
            bridgeTile = 48;
        else
        if(pendingLever == 97)
            bridgeTile = 49;
        else
            return false;
        for(int i = 0; i < cellCount; i++)
        {
            if((mapCells[i] & 0xff) != bridgeTile)
                continue;
            int row = mapCells[i] >> 16 & 0xff;
            int column = mapCells[i] >> 8 & 0xff;
            for(int offset = 0; offset < 4; offset++)
                if(blockAt(column + offset, row - 1) >= 0)
                    return false;

        }

        return true;
    }

    /**
     * Toggles the cells tied to pendingLever between two parallel 11-entry tile tables. A normal
     * tile switches and stores itself in the cell's top byte. A switched tile goes back to its
     * stored tile, or to the table value when none was stored. For any other code the tables stay
     * null, the loop's exception is swallowed and no cell changes.
     */
    public final synchronized void remapCells()
    {
        int switchedTiles[] = null;
        int normalTiles[] = null;
        System.gc();
        try
        {
            if(pendingLever == 91)
            {
                normalTiles = new int[] {
                    3, 12, 35, 36, 37, 47, 50, 79, 80, 81, 
                    82
                };
                switchedTiles = new int[] {
                    53, 55, 54, 54, 54, 15, 6, 243, 244, 245, 
                    246
                };
            } else
            if(pendingLever == 94)
            {
                normalTiles = new int[] {
                    4, 13, 38, 39, 40, 48, 51, 83, 84, 85, 
                    86
                };
                switchedTiles = new int[] {
                    56, 58, 57, 57, 57, 16, 7, 247, 248, 249, 
                    250
                };
            } else
            if(pendingLever == 97)
            {
                normalTiles = new int[] {
                    5, 14, 41, 42, 43, 49, 52, 87, 88, 89, 
                    90
                };
                switchedTiles = new int[] {
                    59, 61, 60, 60, 60, 17, 8, 251, 252, 253, 
                    254
                };
            }
        }
        catch(Exception _ex) { }
        try
        {
            // inRun and runOffset carry across cells in array order. For example, after a cell
            // with tile 15 is restored to 47, the next three restored cells (say three 54s, whose
            // first table match is 35) become 35, 36 and 37.
            int runOffset = 0;
            int inRun = 0;
            for(int i = 0; i < cellCount; i++)
            {
                int newTile = 0;
                int tile = mapCells[i] & 0xff;
                int savedTile = mapCells[i] >> 24 & 0xff;
                for(int j = 0; j < 11; j++)
                {
                    if(normalTiles[j] == tile)
                    {
                        newTile = switchedTiles[j];
                        savedTile = tile;
                    } else
                    if(switchedTiles[j] == tile)
                    {
                        if(savedTile == 0)
                        {
                            newTile = normalTiles[j];
                            // cells following a 15/16/17 tile restore consecutive tiles
                            if(inRun != 0)
                            {
                                newTile += runOffset;
                                inRun = ++runOffset < 3 ? 1 : 0;
                            } else
                            if(tile == 15 || tile == 16 || tile == 17)
                            {
                                inRun = 1;
                                runOffset = 0;
                            }
                        } else
                        {
                            newTile = savedTile;
                        }
                    }
                    // Stops at the first table match, so a tile listed several times always uses
                    // its earliest index.
                    if(newTile > 0)
                    {
                        int row = mapCells[i] >> 16 & 0xff;
                        int col = mapCells[i] >> 8 & 0xff;
                        mapCells[i] = savedTile << 24 | row << 16 | col << 8 | newTile;
                        break;
                    }
                }
            }
        }
        catch(Exception _ex) { }
        System.gc();
    }

    /**
     * One step of the toppling chain while animating. The camera first pans toward the active
     * block. Then every moving block advances, and the active block's next move is chosen from its
     * neighbour in the direction of travel (left unless flipped) and the floor tile below. The
     * step ends in showResult, drawEntrance, a fall, a turn, or the chain passing to the
     * neighbour.
     */
    private final void updateBlocks()
    {
        int column = blocks[activeBlock].x;
        int row = blocks[activeBlock].y;
        delay = blocks[activeBlock].type != 25 ? 80 : 40;
        // If the block is more than centerX - 24 horizontally (64 px on a 176-px screen) or
        // centerY - 12 vertically from the centre, the step only scrolls and returns with delay 0.
        // The chain moves on only after the camera catches up, or when scrolling is blocked at the
        // map edge.
        if(scrollToBlock(column, row) && (Math.abs(diffX) > centerX - 24 || Math.abs(diffY) > centerY - 12))
        {
            delay = 0;
            return;
        }
        for(int i = 0; i < blockCount; i++)
        {
            if(!blocks[i].moving)
                continue;
            int step = !blocks[i].forward ? -1 : 1;
            int nextDir = blocks[i].dir + step;
            int limit = blocks[i].limit;
            // Types 27 and 30 always step, and type 25 is stepped further down instead. Any other
            // type steps unless its next dir would reach its limit while a block stands in the
            // next column that way.
            if(blocks[i].type == 27 || blocks[i].type == 30 || blocks[i].type != 25 && (nextDir != limit || blockAt(blocks[i].x + step, blocks[i].y) < 0))
                blocks[i].step();
        }

        int side = !flipped ? -1 : 1;
        int next;
        if((next = blockAt(column + side, row)) < 0 || blocks[activeBlock].turning)
        {
            // Turning blocks check the floor in their own column. Type 25, and non-turning blocks
            // moving forward, check the column ahead; backward blocks check their own.
            int floorColumn = blocks[activeBlock].type != 25 ? !blocks[activeBlock].turning ? column + (!blocks[activeBlock].forward ? 0 : side) : column : column + (!blocks[activeBlock].forward ? 0 : side);
            int floor;
            // A floor tile in (minTile, maxTile], for example 18 to 52 in worlds 1 and 2, lets
            // type 25 move on. Other types at their limit end the chain through an entrance (type
            // 30) or showResult. Turning and type 25 blocks then take one step.
            if((floor = cellAt(floorColumn, row + 1)) > minTile && floor <= maxTile)
            {
                if(blocks[activeBlock].type == 25)
                {
                    if(blocks[activeBlock].forward)
                        blocks[activeBlock].moveRight();
                    else
                        blocks[activeBlock].moveLeft();
                } else
                if(!blocks[activeBlock].turning && blocks[activeBlock].dir == blocks[activeBlock].limit)
                    if(blocks[activeBlock].type == 30)
                        drawEntrance(column, row);
                    else
                        showResult();
                if(blocks[activeBlock].turning || blocks[activeBlock].type == 25)
                {
                    blocks[activeBlock].turning = false;
                    blocks[activeBlock].step();
                }
            } else
            if(blocks[activeBlock].turning)
            {
                // Turning with no such floor, dir moves one step toward ±1. Once there, a floor
                // tile from 0 to minTile ends the turn; anything else, including -1 for a missing
                // cell, drops the block one row and advanceBlock checks what lies below.
                if(blocks[activeBlock].forward)
                {
                    if(blocks[activeBlock].dir < 0)
                        blocks[activeBlock].dir++;
                    if(blocks[activeBlock].dir >= -1)
                        if(floor >= 0 && floor <= minTile)
                        {
                            blocks[activeBlock].turning = false;
                            return;
                        } else
                        {
                            blocks[activeBlock].y++;
                            advanceBlock(column, row + 2);
                            return;
                        }
                } else
                {
                    if(blocks[activeBlock].dir > 0)
                        blocks[activeBlock].dir--;
                    if(blocks[activeBlock].dir <= 1)
                        if(floor >= 0 && floor <= minTile)
                        {
                            blocks[activeBlock].turning = false;
                            return;
                        } else
                        {
                            blocks[activeBlock].y++;
                            advanceBlock(column, row + 2);
                            return;
                        }
                }
            } else
            if(blocks[activeBlock].type == 25)
            {
                // Type 25 keeps moving while the floor is in 0 to maxTile or rightTile to
                // upperTileB; otherwise it drops one row.
                blocks[activeBlock].step();
                if(blocks[activeBlock].forward)
                {
                    if(floor >= 0 && floor <= maxTile || floor >= rightTile && floor <= upperTileB)
                        blocks[activeBlock].moveRight();
                    else
                    {
                        blocks[activeBlock].y++;
                        advanceBlock(column, row + 2);
                    }
                } else
                if(floor >= 0 && floor <= maxTile || floor >= rightTile && floor <= upperTileB)
                    blocks[activeBlock].moveLeft();
                else
                {
                    blocks[activeBlock].y++;
                    advanceBlock(column, row + 2);
                }
            } else
            if(blocks[activeBlock].type == 41 && blocks[activeBlock].dir == blocks[activeBlock].limit)
            {
                // Type 41, set by advanceBlock on a block that landed on another block, ends the
                // chain once it reaches its limit.
                blocks[activeBlock].placed = true;
                showResult();
            } else
            if(blocks[activeBlock].dir == blocks[activeBlock].limit)
            {
                if(blocks[activeBlock].type == 30)
                    drawEntrance(column, row);
                else
                if(blocks[activeBlock].type == 15)
                    showResult();
                else
                {
                    // Other types at their limit start turning: they drop one row and move one
                    // column in the travel direction, with dir 2 or -2.
                    blocks[activeBlock].turning = true;
                    blocks[activeBlock].y++;
                    if(!flipped)
                    {
                        blocks[activeBlock].moveLeft();
                        blocks[activeBlock].dir = 2;
                    } else
                    {
                        blocks[activeBlock].moveRight();
                        blocks[activeBlock].dir = -2;
                    }
                }
            }
        } else
        if(blocks[next].hits >= 8 || blocks[activeBlock].type == 15)
            showResult();
        else
        if(blocks[activeBlock].type == 30)
        {
            if(blocks[activeBlock].dir == blocks[activeBlock].limit)
                drawEntrance(column, row);
        } else
        {
            int partner;
            // Otherwise the neighbour becomes active and topples the same way. Type 27 reverses
            // the direction for the rest of the chain. Types 37 and 48, while hit fewer than 2
            // times, stop and hand the chain to another block of the same type.
            activeBlock = next;
            blocks[activeBlock].topple(flipped);
            if(blocks[activeBlock].type == 27)
            {
                blocks[activeBlock].dir = !flipped ? 1 : 2;
                flipped = !flipped;
                blocks[activeBlock].forward = flipped;
                return;
            }
            if((blocks[activeBlock].type == 37 || blocks[activeBlock].type == 48) && blocks[activeBlock].hits < 2 && (partner = findBlockOfType(activeBlock, blocks[activeBlock].type)) >= 0)
            {
                blocks[activeBlock].moving = false;
                activeBlock = partner;
                blocks[activeBlock].topple(flipped);
            }
        }
    }

    /**
     * Writes a 3×2 patch of cells in the two rows below a type-30 block: upperTileA/B in the first
     * column, 255 in the middle and rightTile/topTile in the third. The patch starts at the
     * block's column when flipped and one column left otherwise. setCell only changes cells
     * already in the map, and drawCells never draws 255.
     */
    private final void drawEntrance(int column, int row)
    {
        if(flipped)
        {
            setCell(column, row + 1, upperTileA);
            setCell(column, row + 2, upperTileB);
            setCell(column + 1, row + 1, 255);
            setCell(column + 1, row + 2, 255);
            setCell(column + 2, row + 1, rightTile);
            setCell(column + 2, row + 2, topTile);
        } else
        {
            setCell(column - 1, row + 1, upperTileA);
            setCell(column - 1, row + 2, upperTileB);
            setCell(column, row + 1, 255);
            setCell(column, row + 2, 255);
            setCell(column + 1, row + 1, rightTile);
            setCell(column + 1, row + 2, topTile);
        }
        // Once placed, blockAt and drawBlocks skip the block. The block beside it, at column - 1
        // when flipped and column + 1 otherwise, then becomes active and topples.
        blocks[activeBlock].placed = true;
        int next;
        if((next = blockAt(column - (flipped ? 1 : -1), row)) >= 0)
        {
            activeBlock = next;
            blocks[activeBlock].topple(flipped);
            blocks[activeBlock].turning = false;
        }
    }

    /**
     * Sets one scroll step of ±12 toward centring the cell, or 0 within 12 px, and applies it; the
     * return value tells whether anything moved. With centerX 88, scrollX 0 and column 20, diffX
     * is -152, so stepX is 12 and the view moves right. Callers repeat this each tick until it
     * returns false.
     */
    private final boolean scrollToCell(int column, int row)
    {
        diffX = (centerX + scrollX) - column * 12;
        diffY = ((centerY + scrollY) + topOffset) - row * 12;
        stepX = diffX <= 12 ? diffX >= -12 ? 0 : 12 : -12;
        stepY = diffY <= 12 ? diffY >= -12 ? 0 : 12 : -12;
        return applyScroll();
    }

    /**
     * Like scrollToCell but without topOffset. The horizontal step is 4 for type 25 blocks so the
     * camera keeps pace with them.
     */
    private final boolean scrollToBlock(int column, int row)
    {
        diffX = (centerX + scrollX) - column * 12;
        diffY = (centerY + scrollY) - row * 12;
        int step = blocks[activeBlock].type != 25 ? 12 : 4;
        stepX = diffX <= step ? diffX >= -step ? 0 : step : -step;
        stepY = diffY <= 12 ? diffY >= -12 ? 0 : 12 : -12;
        return applyScroll();
    }

    /**
     * Applies stepX/stepY within limits. X stays between -24 and mapWidthPx - screenWidth + 24; Y,
     * measured from topOffset, stays between -24 and mapHeightPx - screenHeight. The player moves
     * the opposite way to keep its map position, and the dunes follow by one pixel per horizontal
     * step.
     */
    private final boolean applyScroll()
    {
        boolean scrolled = false;
        if(stepX < 0 && scrollX + stepX > -24)
        {
            scrollX += stepX;
            player.x -= stepX;
            bgScroll--;
            scrolled = true;
        } else
        if(stepX > 0 && scrollX + stepX < (mapWidthPx - screenWidth) + 24)
        {
            scrollX += stepX;
            player.x -= stepX;
            bgScroll++;
            scrolled = true;
        }
        if(stepY < 0 && scrollY + stepY - topOffset > -24 || stepY > 0 && scrollY + stepY - topOffset < mapHeightPx - screenHeight)
        {
            scrollY += stepY;
            player.y -= stepY;
            updateCameraY();
            scrolled = true;
        }
        return scrolled;
    }

    /**
     * Sets the visible dune height as duneHalf plus a share of duneHalf proportional to the
     * vertical scroll. For example, with duneHalf 20, scrollY 60 and a scroll range of 120, the
     * height is 30. Maps shorter than the screen use topOffset in the ratio instead.
     */
    public final void updateCameraY()
    {
        if(topOffset == 0)
        {
            duneHeight = duneHalf + (duneHalf * scrollY) / (mapHeightPx - screenHeight);
        } else
        {
            duneHeight = duneHalf + (duneHalf * (scrollY + topOffset)) / (screenHeight - mapHeightPx);
        }
    }

    /**
     * Records the player, camera and block positions that loadLevel and the cover script restore
     * later.
     */
    public final void saveState()
    {
        savedPlayerX = player.x;
        savedPlayerY = player.y;
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        saveBlockPositions();
    }

    /**
     * Leaves map view: the eye icon is freed, and the saved player and camera positions and the
     * dune height are restored. lastMoveTime is refreshed.
     */
    private final void restoreState()
    {
        eyeImage = null;
        System.gc();
        player.lastMoveTime = System.currentTimeMillis();
        player.x = savedPlayerX;
        player.y = savedPlayerY;
        scrollX = savedScrollX;
        scrollY = savedScrollY;
        updateCameraY();
    }

    /**
     * Starts the chain: the level is saved, and the direction is taken from the player's facing.
     * The start block topples and the player is placed beside it in state 15. pendingSave is
     * handled before the animating branch in run, so stage screen 17 opens on the next tick, once
     * the curtain is open.
     */
    private final void startSolve()
    {
        saveState();
        flipped = player.facing == 2;
        blocks[activeBlock].topple(flipped);
        if(player.facing == 2)
            player.x = (startX - 1) * 12 - scrollX - 10;
        else
            player.x = (startX + 1) * 12 - scrollX - 10;
        player.state = 15;
        player.frame = 0;
        stage.playMusic("/dd", stage.sliderValue, true);
        delay = 80;
        moveStartTime = System.currentTimeMillis();
        showingResult = false;
        pendingSave = true;
        animating = true;
    }

    /**
     * Ends the chain and shows the result. Success needs the chain to stop on endBlock with every
     * block hit at least once; it resets the levers, plays "/su" and sets player state 12. Failure
     * plays "/fa" and sets state 13. run() then pans back and waits before acting on the player
     * state.
     */
    private final void showResult()
    {
        canSave = false;
        overlayImage = null;
        System.gc();
        showingResult = true;
        phase = 0;
        delay = 500;
        boolean success = activeBlock == endBlock;
        for(int i = 0; i < blockCount && success; i++)
            if(blocks[i].hits == 0)
                success = false;

        if(success)
        {
            leverA = leverB = leverC = 0;
            stage.playMusic("/su", stage.sliderValue, false);
            player.state = 12;
            player.frame = 0;
            try
            {
                overlayImage = Image.createImage("/suc.png");
            }
            catch(Exception _ex) { }
        } else
        {
            stage.playMusic("/fa", stage.sliderValue, false);
            player.state = 13;
            player.frame = 0;
            try
            {
                overlayImage = Image.createImage("/fail.png");
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * Checks after a block has dropped; row is the cell below its new position. Falling past the
     * map's bottom (or the screen plus topOffset for short maps) ends the chain. Landing on
     * another block turns the faller into type 41 with dir 0 and limit 4.
     */
    private final void advanceBlock(int column, int row)
    {
        int bottom = topOffset != 0 ? screenHeight + topOffset : mapHeightPx;
        if((row - 2) * 12 > bottom)
            showResult();
        else
        if(blockAt(column, row) >= 0)
        {
            blocks[activeBlock].turning = false;
            blocks[activeBlock].type = 41;
            blocks[activeBlock].dir = 0;
            blocks[activeBlock].limit = 4;
        }
    }

    /**
     * Returns the index of the block in that cell, or -1. Placed and carried blocks are ignored.
     */
    private final int blockAt(int column, int row)
    {
        for(int i = 0; i < blockCount; i++)
            if(!blocks[i].placed && !blocks[i].carried && row == blocks[i].y && column == blocks[i].x)
                return i;

        return -1;
    }

    /**
     * Returns the first block of the given type other than skip, or -1.
     */
    private final int findBlockOfType(int skip, int type)
    {
        for(int i = 0; i < blockCount; i++)
            if(i != skip && blocks[i].type == type)
                return i;

        return -1;
    }

    /**
     * Returns the index of the first cell holding the tile, or -1.
     */
    private int indexOfCell(int tile)
    {
        for(int i = 0; i < cellCount; i++)
            if((mapCells[i] & 0xff) == tile)
                return i;

        return -1;
    }

    /**
     * Returns the tile at a cell, or -1 if the map has no cell there; callers treat -1 as a
     * falling floor or as no match.
     */
    public final int cellAt(int column, int row)
    {
        for(int i = 0; i < cellCount; i++)
            if((mapCells[i] >> 16 & 0xff) == row && (mapCells[i] >> 8 & 0xff) == column)
                return mapCells[i] & 0xff;

        return -1;
    }

    /**
     * Replaces the tile of an existing cell, keeping its top byte. If the map has no cell there,
     * nothing happens.
     */
    public final void setCell(int column, int row, int tile)
    {
        for(int i = 0; i < cellCount; i++)
        {
            int cellRow = mapCells[i] >> 16 & 0xff;
            int cellColumn = mapCells[i] >> 8 & 0xff;
            if(cellRow == row && cellColumn == column)
            {
                int saved = mapCells[i] >> 24 & 0xff;
                mapCells[i] = saved << 24 | row << 16 | column << 8 | tile;
                return;
            }
        }

    }

    /**
     * Maps a slot index to its group: slot 0 to 3, 1 to 0 and 3 to 1, with 2 and 4 unchanged.
     * slotOfGroup is its inverse.
     */
    private static byte groupOfSlot(byte slot)
    {
        if(slot == 0)
            return 3;
        if(slot == 1)
            return 0;
        if(slot == 3)
            return 1;
        else
            return slot;
    }

    private static int slotOfGroup(int group)
    {
        if(group == 0)
            return 1;
        if(group == 1)
            return 3;
        if(group == 3)
            return 0;
        else
            return group;
    }

    /**
     * Packs each block as row << 8 | column in a char. Carried and placed flags are not stored.
     */
    private final void saveBlockPositions()
    {
        try
        {
            savedPositions = null;
            System.gc();
            if(blockCount > 0)
            {
                savedPositions = new char[blockCount];
                for(int i = 0; i < blockCount; i++)
                    savedPositions[i] = (char)((blocks[i].y & 0xff) << 8 | blocks[i].x & 0xff);

            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Writes the stored rows and columns back in block order. It assumes the same block count as
     * when they were saved.
     */
    private final void restoreBlockPositions()
    {
        try
        {
            if(savedPositions != null && savedPositions.length > 0)
            {
                for(int i = 0; i < blockCount; i++)
                {
                    blocks[i].y = savedPositions[i] >> 8 & 0xff;
                    blocks[i].x = savedPositions[i] & 0xff;
                }

            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Moves the exit cursor in exitCells order. Nothing happens before player.frame reaches 5.
     * LEFT and RIGHT take the nearest earlier or later exit on the same row. UP and DOWN take the
     * first row found earlier or later in the array, then the exit on that row with the closest
     * column. cursorMoved is raised only if the index changed.
     */
    private final void moveCursor(int action)
    {
        if(player.frame < 5)
            return;
        int fromColumn = exitCells[cursorIndex] & 0xff;
        int fromRow = exitCells[cursorIndex] >> 8 & 0xff;
        int previous = cursorIndex;
        if(action == LEFT)
        {
            for(int i = cursorIndex - 1; i >= 0; i--)
            {
                if((exitCells[i] >> 8 & 0xff) != fromRow)
                    continue;
                cursorIndex = i;
                break;
            }

        } else
        if(action == RIGHT)
        {
            for(int i = cursorIndex + 1; i < exitCount; i++)
            {
                if((exitCells[i] >> 8 & 0xff) != fromRow)
                    continue;
                cursorIndex = i;
                break;
            }

        } else
        if(action == UP)
        {
            for(int i = cursorIndex - 1; i >= 0; i--)
            {
                if((exitCells[i] >> 8 & 0xff) >= fromRow)
                    continue;
                // nearest exit by column on the first row above
                int row = exitCells[i] >> 8 & 0xff;
                int best = Math.abs((exitCells[i] & 0xff) - fromColumn);
                int nearest = i;
                for(int j = i - 1; j >= 0; j--)
                {
                    int dist;
                    if((exitCells[j] >> 8 & 0xff) == row && (dist = Math.abs((exitCells[j] & 0xff) - fromColumn)) < best)
                    {
                        best = dist;
                        nearest = j;
                    }
                }
                cursorIndex = nearest;
                break;
            }

        } else
        if(action == DOWN)
        {
            for(int i = cursorIndex + 1; i < exitCount; i++)
            {
                if((exitCells[i] >> 8 & 0xff) <= fromRow)
                    continue;
                // nearest exit by column on the first row below
                int row = exitCells[i] >> 8 & 0xff;
                int best = Math.abs((exitCells[i] & 0xff) - fromColumn);
                int nearest = i;
                for(int j = i + 1; j < exitCount; j++)
                {
                    int dist;
                    if((exitCells[j] >> 8 & 0xff) == row && (dist = Math.abs((exitCells[j] & 0xff) - fromColumn)) < best)
                    {
                        best = dist;
                        nearest = j;
                    }
                }
                cursorIndex = nearest;
                break;
            }

        }
        if(previous != cursorIndex)
        {
            cursorX = exitCells[cursorIndex] & 0xff;
            cursorY = exitCells[cursorIndex] >> 8 & 0xff;
            cursorMoved = true;
        }
    }

    /**
     * Creates the full-screen canvas, caches the screen size and centre, and loads the splash
     * image drawn in state 2. Soft-key codes come from the Key1/Key2 app properties. If either is
     * missing or not a number, parseInt throws and both fall back to -6 and -7.
     */
    public DominoCanvas(DominoStory dominostory)
    {
        super(false);
        setFullScreenMode(true);
        midlet = dominostory;
        screenWidth = getWidth();
        screenHeight = getHeight();
        flushGraphics(0, 0, screenWidth, screenHeight);
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        try
        {
            overlayImage = Image.createImage("/fdg.png");
        }
        catch(Exception _ex) { }
        try
        {
            keyHome = Integer.parseInt(dominostory.getAppProperty("Key1"));
            keyBack = Integer.parseInt(dominostory.getAppProperty("Key2"));
        }
        catch(Exception _ex)
        {
            keyHome = -6;
            keyBack = -7;
        }
    }

    /**
     * 1 ends the loop, 2 is the splash, 3 shows stage screens, 4 is play, 5 is paused, and 6 and 7
     * are the showIntro and showOutro pages.
     */
    public byte state = 2;
    public byte savedState;
    public DominoStory midlet;
    public GameScreen stage;
    private long keyPressTime;
    private int heldKey;
    private int heldAction;
    private int pendingKey;
    private long lastActionTime;
    public boolean dragging;
    private long stateTime;
    /**
     * Step counter shared by all the scripted sequences in run. Each sequence resets it to 0 when
     * it finishes; cover paging uses -1 and -2.
     */
    private int phase;
    private int counter;
    public boolean pendingRestart;
    /**
     * Curtain coverage in 1/256ths of the screen width; fadeDelta is +16 to close or -16 to open.
     */
    private int fadeAlpha;
    private int fadeDelta;
    private short fadeLevel;
    private int keyHome;
    private int keyBack;
    /**
     * -1, -2 (village) and -3 load fixed maps; 0 and above are numbered groups whose levelNumber
     * runs from 0 to 9.
     */
    public byte levelGroup;
    public byte levelNumber;
    public Player2 player;
    public Block blocks[];
    private long blinkTime;
    private long moveStartTime;
    public int delay;
    public boolean animating;
    public boolean flipped;
    public boolean picking;
    /**
     * cellCount entries, searched linearly.
     */
    private int mapCells[];
    private int cellCount;
    /**
     * row << 8 | column of each middle exit tile, in map order.
     */
    private int exitCells[];
    private int exitCount;
    private int cursorIndex;
    private int cursorX;
    private int cursorY;
    public int activeBlock;
    public int blockCount;
    public boolean canSave;
    private short pulseLevel;
    private boolean brightening;
    /**
     * row << 8 | column of each block, written by saveState.
     */
    public char savedPositions[];
    public int savedPlayerX;
    public int savedPlayerY;
    public int savedScrollX;
    public int savedScrollY;
    public int endBlock;
    public int heldBlock;
    private boolean pendingMusic;
    private String savedTrack;
    private int tileColumns;
    private int dominoColumns;
    public int mapWidthPx;
    public int mapHeightPx;
    /**
     * Pixels the map is pushed down when it is shorter than the screen; its multiple-of-12 part
     * shifts rows.
     */
    public int topOffset;
    private boolean mapVisible;
    private boolean showingResult;
    private boolean transitionDone;
    private boolean pendingSave;
    private boolean painted;
    public int centerX;
    public int centerY;
    public int bgScroll;
    public int duneHeight;
    public int duneHalf;
    public boolean showingMessage;
    public boolean messageDone;
    private Image overlayImage;
    private Image backgroundImage;
    private Image sunImage;
    private Image duneImage;
    private Image dominoImage;
    private Image tileImage;
    private Image eyeImage;
    private Image xImage;
    public int screenWidth;
    public int screenHeight;
    public boolean cursorMoved;
    public boolean arrowPending;
    private byte pageTexts[];
    public byte pageNumber;
    public byte world;
    public int stepX;
    public int stepY;
    public int diffX;
    public int diffY;
    public int scrollX;
    public int scrollY;
    public boolean introMode;
    public boolean showingCover;
    public boolean openingDoors;
    public int groundTile;
    public int minTile;
    public int maxTile;
    public int exitTile;
    public int leverTile;
    public int upperTileA;
    public int upperTileB;
    public int rightTile;
    public int topTile;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int pendingLever;
    public int leverA;
    public int leverB;
    public int leverC;
    /**
     * Per village slot: 0 draws the marker at the slot, 1 means the slot's cells are rewritten
     * with no marker, 2 draws the marker at its door.
     */
    public byte slotStates[] = {
        0, 0, 0, 0, 0
    };
    /**
     * Group whose door sequence runs; on screen 15 it also holds the first entered digit.
     */
    public byte selectedDoor;
    public byte selectedDigit;
    // column << 8 | row of each slot and door on the village map
    private final char slotCells[] = {
        '\u2D06', '\u0E0C', '\u0306', '\u220C', '\u1803'
    };
    /**
     * Door cells, packed like slotCells.
     */
    private final char doorCells[] = {
        '\u190A', '\u170A', '\u170A', '\u1A0A', '\u180A'
    };
}
