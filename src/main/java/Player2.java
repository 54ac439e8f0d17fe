/*
 * Moves and animates the hero on a DominoCanvas; x and y are screen pixels, and adding the canvas
 * scroll gives map pixels, which cellX and cellY turn into 12-pixel cells. startMove plans a
 * one-cell step and a camera target. advance, called repeatedly, then slides hero and camera at
 * most 3 pixels per 30 ms tick until both arrive; otherwise it steps the current state's animation
 * frame every 80 ms. draw cuts rows off the sprite's bottom in sinking and rising states and
 * paints any held domino above the hero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2
{

    public Player2(DominoCanvas dominocanvas)
    {
        canvas = dominocanvas;
        try
        {
            image = Image.createImage("/man.png");
        }
        catch(Exception _ex) { }
    }

    public final int cellX()
    {
        // Example: x 84 with scrollX 120 gives 204 / 12 + 1 = 18.
        return (x + canvas.scrollX) / 12 + 1;
    }

    public final int cellY()
    {
        return (y + canvas.scrollY) / 12;
    }

    public final void startMove(int direction)
    {
        // A step is refused while another one is sliding, and unless the hero is standing (1) or
        // walking (2).
        if(pendingMove != 0 || state != 1 && state != 2)
            return;
        facing = direction != 1 ? 0 : 2;
        int step = direction != 1 ? -12 : 12;
        // The target column must have a tile within groundTile..maxTile two rows below the hero's
        // cellY, or the step is dropped.
        int tile = canvas.cellAt(cellX() + step / 12, cellY() + 2);
        if(tile < canvas.groundTile || tile > canvas.maxTile)
            return;
        // the camera keeps the hero where a level starts him, within the map
        int worldX = x + canvas.scrollX + step;
        int maxScroll = (canvas.mapWidthPx - canvas.screenWidth) + 24;
        // Example: worldX 300 and centerX 60 aim the scroll at 256; with maxScroll 200 it clamps
        // to 200, and nextX becomes 300 - 200 = 100.
        nextScrollX = (worldX - canvas.centerX) + 16;
        // When maxScroll is below -24 there is no range to clamp into, so the scroll stays where
        // it is.
        if(maxScroll < -24)
            nextScrollX = canvas.scrollX;
        else
        if(nextScrollX < -24)
            nextScrollX = -24;
        else
        if(nextScrollX > maxScroll)
            nextScrollX = maxScroll;
        nextX = worldX - nextScrollX;
        nextY = y;
        nextScrollY = canvas.scrollY;
        pendingMove = direction;
        walking = moving = true;
        state = 2;
    }

    public final void advance()
    {
        long now = System.currentTimeMillis();
        if(pendingMove != 0)
        {
            if(state != 1 && state != 2)
            {
                // another action took the hero over
                pendingMove = 0;
                walking = false;
            } else
            if(now - lastMoveTime >= 30L)
            {
                lastMoveTime = now;
                slide();
            }
            return;
        }
        if(now - lastMoveTime < 80L)
            return;
        lastMoveTime = now;
        if(state == 3 || state == 7)
        {
            // States 3 and 7 play once, up to frame 3 or 6, and then return to standing.
            if(++frame > (state != 3 ? 6 : 3))
                stand();
        } else
        if(state == 5 || state == 6 && !ready)
        {
            if(frame < (state != 5 ? 5 : 6))
                frame++;
        } else
        if(state == 6)
        {
            if(--frame < 0)
            {
                ready = false;
                stand();
            }
        } else
        if(state == 8)
        {
            if(++frame > 6)
            {
                // The map cells change only after the last frame of state 8 has shown.
                canvas.remapCells();
                stand();
            }
        } else
        if(state == 11)
        {
            if(frame < 6)
                frame++;
            else
            if(lifting)
            {
                lifting = false;
                if(canvas.levelGroup == -3)
                    canvas.showOutro();
                else
                    canvas.startLevel();
            }
        } else
        if(state == 12 || state == 13)
            frame = (frame + 1) % 7;
        else
        if(state == 15 && frame < 6)
            frame++;
    }

    private final void slide()
    {
        int delta = nextScrollX - canvas.scrollX;
        if(delta != 0)
        {
            // Each tick moves at most 3 pixels, so a 12-pixel step takes 4 ticks, about 120 ms.
            delta = delta <= 3 ? delta >= -3 ? delta : -3 : 3;
            canvas.scrollX += delta;
            canvas.bgScroll += delta <= 0 ? -1 : 1;
        }
        delta = nextX - x;
        x += delta <= 3 ? delta >= -3 ? delta : -3 : 3;
        slideCount++;
        slideIndex = (slideIndex + 1) % 6;
        frame = slideIndex;
        if(x == nextX && canvas.scrollX == nextScrollX)
        {
            pendingMove = 0;
            walking = false;
            // Only a cleared moving flag returns the hero to the standing pose here.
            if(!moving)
                stand();
        }
    }

    private final void stand()
    {
        state = 1;
        frame = 6;
    }

    public final void draw(Graphics graphics)
    {
        // rows cut off the bottom while the hero sinks into an exit or a door
        int cut = 0;
        // Example: state 5 at frame 3 cuts 12 rows, so the top 12 rows of the sprite are drawn 12
        // pixels lower.
        if(state == 5 || state == 6 || state == 11 && lifting)
            cut = frame * 4;
        else
        if(state == 7 || state == 11)
            cut = (6 - frame) * 4;
        if(cut >= 24)
            return;
        if(image != null)
            graphics.drawRegion(image, frame * 24, 0, 24, 24 - cut, facing, x, y + cut, 20);
        if(canvas.heldBlock >= 0)
            canvas.drawBlock(graphics, x, (y - 4) + cut, cut, canvas.blocks[canvas.heldBlock].type);
    }

    private DominoCanvas canvas;
    private Image image;
    public int x;
    public int y;
    public int state = 1;
    public int frame = 6;
    public byte frames[] = {
        6, 3, 4, 3, 6
    };
    public int facing;
    public int slideCount;
    public int slideIndex;
    public boolean walking;
    public boolean moving;
    public long lastMoveTime;
    public boolean lifting;
    public boolean ready;
    public int pendingMove;
    public int nextX;
    public int nextY;
    public int nextScrollX;
    public int nextScrollY;
}
