/**
 * A domino on the level's cell grid: its column, row and type, with the lean and hit counters that
 * drive its fall. topple aims the lean at +3 or -3 and counts a hit; each step then moves dir one
 * unit toward that target.
 */
public final class Block
{

    public Block(int column, int row, int type)
    {
        x = column;
        y = row;
        this.type = type;
        // a stopper counts as hit eight times: the chain ends on it
        if(type == 9)
            hits = 8;
    }

    public final void topple(boolean right)
    {
        forward = right;
        limit = right ? 3 : -3;
        moving = true;
        hits++;
    }

    public final void step()
    {
        // Type 25 ignores the target and flips dir between 0 and 1 on each step.
        if(type == 25)
            dir = dir != 0 ? 0 : 1;
        else
        if(dir < limit)
            dir++;
        else
        if(dir > limit)
            dir--;
    }

    public final void moveRight()
    {
        x++;
    }

    public final void moveLeft()
    {
        x--;
    }

    public int x;
    public int y;
    public int type;
    public int dir;
    public int limit;
    public int offset;
    public int hits;
    public boolean carried;
    public boolean placed;
    public boolean moving;
    public boolean forward;
    public boolean turning;
}
