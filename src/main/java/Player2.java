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
        return (x + canvas.scrollX) / 12 + 1;
    }

    public final int cellY()
    {
        return (y + canvas.scrollY) / 12;
    }

    public final void startMove(int i)
    {
        if(pendingMove != 0 || state != 1 && state != 2)
            return;
        facing = i != 1 ? 0 : 2;
        int j = i != 1 ? -12 : 12;
        int k = canvas.cellAt(cellX() + j / 12, cellY() + 2);
        if(k < canvas.groundTile || k > canvas.maxTile)
            return;
        // the camera keeps the hero where a level starts him, within the map
        int l = x + canvas.scrollX + j;
        int i1 = (canvas.mapWidthPx - canvas.screenWidth) + 24;
        nextScrollX = (l - canvas.centerX) + 16;
        if(i1 < -24)
            nextScrollX = canvas.scrollX;
        else
        if(nextScrollX < -24)
            nextScrollX = -24;
        else
        if(nextScrollX > i1)
            nextScrollX = i1;
        nextX = l - nextScrollX;
        nextY = y;
        nextScrollY = canvas.scrollY;
        pendingMove = i;
        walking = moving = true;
        state = 2;
    }

    public final void advance()
    {
        long l = System.currentTimeMillis();
        if(pendingMove != 0)
        {
            if(state != 1 && state != 2)
            {
                // another action took the hero over
                pendingMove = 0;
                walking = false;
            } else
            if(l - lastMoveTime >= 30L)
            {
                lastMoveTime = l;
                slide();
            }
            return;
        }
        if(l - lastMoveTime < 80L)
            return;
        lastMoveTime = l;
        if(state == 3 || state == 7)
        {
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
        int i = nextScrollX - canvas.scrollX;
        if(i != 0)
        {
            i = i <= 3 ? i >= -3 ? i : -3 : 3;
            canvas.scrollX += i;
            canvas.bgScroll += i <= 0 ? -1 : 1;
        }
        i = nextX - x;
        x += i <= 3 ? i >= -3 ? i : -3 : 3;
        slideCount++;
        slideIndex = (slideIndex + 1) % 6;
        frame = slideIndex;
        if(x == nextX && canvas.scrollX == nextScrollX)
        {
            pendingMove = 0;
            walking = false;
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
        int i = 0;
        if(state == 5 || state == 6 || state == 11 && lifting)
            i = frame * 4;
        else
        if(state == 7 || state == 11)
            i = (6 - frame) * 4;
        if(i >= 24)
            return;
        if(image != null)
            graphics.drawRegion(image, frame * 24, 0, 24, 24 - i, facing, x, y + i, 20);
        if(canvas.heldBlock >= 0)
            canvas.drawBlock(graphics, x, (y - 4) + i, i, canvas.blocks[canvas.heldBlock].type);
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
