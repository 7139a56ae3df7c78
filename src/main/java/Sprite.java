import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sheet: frames side by side, one horizontal band of the image per row (variant or
 * animation). Frame data come from /sprites.txt: width height frames rows, then optionally per frame
 * the source x, y, w, h and the y and x offset inside the width by height box.
 */
public class Sprite
{
    Image image;
    private int dataId;
    /** Per frame: [0] source x, [1] source y, [2] width, [3] height, [4] y offset, [5] x offset. */
    int frameInfo[][];
    int frameCount;
    int rowCount;
    int width;
    int height;
    int frame;
    int frames;
    MovingPoint position;
    int type;
    int state;
    long nextTime;
    int points;
    int flags;
    /** Milliseconds per frame. */
    int frameTime;
    /** 1 plays the animation once. */
    int loopMode;
    /** Loops still to play; -1 loops without end, 0 has finished. */
    int loopsLeft;
    /** 0 stopped; any other value plays. */
    int mode;
    /** Time of the next frame change. */
    long expireTime;

    Sprite(int imageId, int dataId)
    {
        this(GameMidlet.loadImage(imageId), dataId);
    }

    Sprite(int imageId, int dataId, int palette[])
    {
        this(GameMidlet.loadImage(imageId, palette), dataId);
    }

    Sprite(Image image, int dataId)
    {
        this.image = image;
        this.dataId = dataId;
        int data[] = (int[]) GameMidlet.readTable("/sprites.txt").get(new Integer(dataId));
        width = data[0];
        height = data[1];
        frameCount = data[2];
        rowCount = data[3];
        // Indexed [field][frame], the transpose of the per-frame order in the file.
        frameInfo = new int[6][frameCount];
        for (int f = 0; f < frameCount; f++)
            for (int r = 0; r < 6; r++)
                if (data.length > 4)
                    frameInfo[r][f] = data[4 + f * 6 + r];
                else
                    frameInfo[r][f] = r == 0 ? f * width : r == 2 ? width : r == 3 ? height : 0;
        frameTime = 100;
        loopsLeft = -1;
        // Starts playing; update stops the sprite only by setting mode 0.
        mode = 2;
    }

    Sprite copy()
    {
        return new Sprite(image, dataId);
    }

    /** Draws frame f of row r with its box placed at (x, y) by a Graphics anchor. */
    void draw(Graphics g, int x, int y, int f, int r, int anchor)
    {
        // Any index lands inside the sheet: frame -5 of 4 frames draws frame 1.
        f = Math.abs(f) % frameCount;
        r = Math.abs(r) % rowCount;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        // Each row is an equal band of the image height, added to the frame's own source y.
        g.drawRegion(image, frameInfo[0][f], frameInfo[1][f] + r * (image.getHeight() / rowCount), frameInfo[2][f], frameInfo[3][f], 0,
            x + frameInfo[5][f], y + frameInfo[4][f], Graphics.TOP | Graphics.LEFT);
    }

    /** Moves to the next frame once frameTime has passed; a finished play stops the sprite. */
    void update(long now)
    {
        // Stopped, finished, zero frame time or not yet due all leave the frame as it is.
        if (mode == 0 || loopsLeft == 0 || frameTime <= 0 || now < expireTime)
            return;
        // Measured from now rather than the old expiry, so a late update skips missed frames
        // instead of catching up.
        expireTime = now + frameTime;
        if (++frame < frameCount)
            return;
        frame = 0;
        // loopMode 1 ends after one pass; a positive count runs down to 0 and ends, while -1 never
        // does. An ended sprite holds its last frame.
        if (loopMode == 1 || loopsLeft > 0 && --loopsLeft == 0)
        {
            frame = frameCount - 1;
            loopsLeft = 0;
            mode = 0;
        }
    }
}
