import javax.microedition.lcdui.Graphics;

/**
 * A sim: its saved look and name, and while loaded its recoloured parts and animation.
 */
final class BoardCell
{
    /** Image, frame data and first palette of each outfit style; the colour adds to the palette. */
    private static final int OUTFITS[][] = { { 158, 161, 0 }, { 158, 161, 108 }, { 157, 160, 8 }, { 159, 162, 16 }, { 157, 160, 24 }, { 157, 160, 32 } };
    private static final int SHOES[][] = { { 154, 157, 56 }, { 162, 165, 60 } };
    /**
     * Same layout as SHOES. Styles 2 and 3 exist only here, so they need variant set.
     */
    private static final int VARIANT_SHOES[][] = { { 154, 157, 56 }, { 164, 167, 64 }, { 164, 167, 116 }, { 164, 167, 101 } };

    boolean used;
    boolean loaded;
    int skin;
    int hairColor;
    int eyeColor;
    int outfitColor;
    int shoeColor;
    int outfitStyle;
    int shoeStyle;
    int hairStyle;
    int eyeStyle;
    boolean variant;
    String name = "";
    MovingPoint position = new MovingPoint(0, 0);
    Gauge animation;
    private Sprite parts[];

    BoardCell()
    {
        outfitStyle = 2;
    }

    /** Builds the parts in the sim's colours, drawn in the editor's order. */
    void load(GameMidlet game)
    {
        int shoes[] = variant ? VARIANT_SHOES[shoeStyle] : SHOES[shoeStyle];
        int outfit[] = OUTFITS[outfitStyle];
        parts = new Sprite[5];
        parts[0] = new Sprite(150, 153, game.getPalette(68 + skin));
        parts[1] = new Sprite(shoes[0], shoes[1], game.getPalette(shoes[2] + shoeColor));
        parts[2] = new Sprite(outfit[0], outfit[1], game.getPalette(outfit[2] + outfitColor));
        parts[3] = new Sprite(151, 154, game.getPalette(40 + hairColor));
        parts[4] = new Sprite(153, 156, game.getPalette(48 + eyeColor));
        // With variant set, hair and eye frames come from the second half of the part's frames:
        // with 8 frames, hairStyle 1 gives frame 5.
        parts[3].frame = variant ? hairStyle + (parts[3].frameCount >> 1) : hairStyle;
        parts[4].frame = variant ? eyeStyle + (parts[4].frameCount >> 1) : eyeStyle;
        animation = new Gauge(150, 170);
        loaded = true;
    }

    void unload()
    {
        parts = null;
        loaded = false;
    }

    void reset()
    {
        // A fresh sim supplies the defaults, so reset stays in step with the constructor and gets
        // a position of its own.
        BoardCell blank = new BoardCell();
        used = false;
        skin = hairColor = eyeColor = outfitColor = shoeColor = 0;
        outfitStyle = blank.outfitStyle;
        shoeStyle = hairStyle = eyeStyle = 0;
        variant = false;
        name = blank.name;
        position = blank.position;
        unload();
    }

    /** Plays animation anim: 19 once, the others without end. The direction d is not used. */
    void setAnimDir(int anim, int d)
    {
        animation.loops = anim == 19 ? 1 : -1;
        animation.mode = 2;
        animation.setAnimation(anim);
    }

    void update(long now)
    {
        // animation exists only after load; the position moves either way.
        if (loaded)
            animation.update(now);
        position.step();
    }

    void draw(Graphics g, int x, int y, int anchor)
    {
        // parts is null until load, so an unloaded sim draws nothing.
        if (!loaded)
            return;
        for (int i = 0; i < parts.length; i++)
            parts[i].draw(g, x, y, parts[i].frame, animation.animation, anchor);
    }
}
