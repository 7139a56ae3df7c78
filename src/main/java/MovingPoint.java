/**
 * A point in 8.8 fixed point with an optional move towards a target given in whole pixels.
 */
public final class MovingPoint
{
    public int x;
    public int y;
    public int z;
    public int dx;
    public int dy;
    public int vz;
    public int velocity;
    /** Rate of the current move: 8.8 units per step in mode 0, steps left in mode 2. */
    public int speed;
    public int startX;
    public int startY;
    public int special;
    public int kind;
    /** True while a move is under way. */
    public boolean moving;
    public boolean persistent;
    private int targetX;
    private int targetY;
    private int mode;

    public MovingPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts a move to the pixel position (px, py). Mode 0 moves rate 8.8 units per step along the
     * longer axis; mode 2 arrives in rate steps, at once when rate is 0.
     */
    public final void moveTo(int px, int py, int mode, int rate)
    {
        // Stored in 8.8 so each step compares directly with x and y; pixel 3 becomes 768.
        targetX = px << 8;
        targetY = py << 8;
        this.mode = mode;
        speed = rate;
        moving = true;
        // With mode 2 and no steps, this step sees speed <= 1 and jumps straight to the target.
        if (mode == 2 && rate <= 0)
            step();
    }

    /** Advances the move by one step and clears moving on arrival. */
    public final void step()
    {
        if (!moving)
            return;
        int ddx = targetX - x;
        int ddy = targetY - y;
        int length = Math.max(Math.abs(ddx), Math.abs(ddy));
        // Mode 2 arrives with one step left; mode 0 arrives once the longer gap fits in one step,
        // so it never overshoots.
        if (mode == 2 ? speed <= 1 : length <= speed)
        {
            x = targetX;
            y = targetY;
            moving = false;
            return;
        }
        if (mode == 2)
        {
            // Each step moves the remaining gap divided by the steps left: a 300 gap over 3 steps
            // moves 100, then 100, then jumps.
            x += ddx / speed;
            y += ddy / speed;
            speed--;
        } else
        {
            // The long product keeps ddx * speed from overflowing int; the longer axis moves
            // exactly speed.
            x += (int) ((long) ddx * speed / length);
            y += (int) ((long) ddy * speed / length);
        }
    }
}
