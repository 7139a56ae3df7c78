/**
 * A sprite whose rows are numbered animations, played a set number of loops.
 */
final class Gauge extends Sprite
{
    int animation;
    /** Loops for the next animation set; -1 loops without end. */
    int loops;

    Gauge(int imageId, int dataId)
    {
        super(imageId, dataId);
        loops = -1;
    }

    /** Starts animation n from its first frame with the loops asked for, then loops again by default. */
    void setAnimation(int n)
    {
        animation = n;
        frame = 0;
        // The next setAnimation loops without end unless loops is set again before it, since the
        // requested count is used once and then reset.
        loopsLeft = loops;
        loops = -1;
    }

    /**
     * Hit test: whether the box at position, width by height pixels, meets the 8.8 rectangle (x, y, w,
     * h), edges included. The last argument is not used.
     */
    boolean overlaps(int x, int y, int w, int h, int any)
    {
        // Width and height are whole pixels, so they are shifted into 8.8 before the compare;
        // width 16 becomes 4096.
        return position.x <= x + w && x <= position.x + (width << 8) && position.y <= y + h && y <= position.y + (height << 8);
    }
}
