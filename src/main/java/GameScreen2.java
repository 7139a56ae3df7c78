/*
 * Runs a cast-and-reel minigame on a 128 by 160 screen. A bait sits on a post on the bank, is
 * aimed along it, and is cast up a field taller than the screen by a timed power gauge. Creatures
 * wander the field and may approach, bite, be hooked and reeled in, or break the line and be
 * carried off. loadImages must run before initLevel. After that, each frame calls update(int, int,
 * long), which runs the phase machine and then the creature step update(int), and then paint. All
 * three share phase, gameTime and positions in 1/256 pixel. Spawning reads the bonus table in
 * game.settings, and landing a catch writes to it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one round's state. MovingPoint coordinates are in 1/256 pixel, so 20480 is 80 pixels.
 * Times are milliseconds of gameTime, which advances only inside update(int, int, long).
 */
public final class GameScreen2 implements InputHandler
{
    GameMidlet game;
    Vector sprites;
    private Image titleImage;
    Image background;
    private Image hudIcon;
    private Image clockIcon;
    Image groundImage;
    private Image gaugeImage;
    private Image warningIcon;
    private Image gaugeMarker;
    private TextRenderer font;
    /**
     * Drawn in place of the bait whenever its flags are non-zero; loadImages sets them to 0.
     */
    Sprite specialSprite;
    Sprite markerSprite;
    private Sprite panelSprite;
    /**
     * The bait. Its position.z is the height above the water in 1/256 pixel: positive on the post
     * and in flight, 0 once landed. Creatures only approach or bite while z is 0 or less.
     */
    Sprite player;
    /**
     * The creature hooked in phase 9; it is also the subject of the catch panel in phase 12.
     */
    Sprite focusSprite;
    private Sprite progressBar;
    Sprite cursor;
    private Sprite specialTemplate;
    private Sprite[] enemyTypes;
    /**
     * Specials still to be landed in mode 2. Also adds to the number of creatures spawned at
     * start. total keeps the starting value for the "landed / total" text.
     */
    int remaining;
    private int total;
    /**
     * Catches landed this round per creature type, indexed 0 to 11.
     */
    int[] hitCounts;
    /**
     * Milliseconds of strain that break the line. Also the scale for the line colour and the
     * strain bar.
     */
    int breakTime;
    int level;
    /**
     * Background scroll period in ms per tile; the sign picks the direction and 0 means still.
     * Also decides which screen edges new creatures may enter from.
     */
    int scrollX;
    int scrollY;
    /**
     * y of the bank in field pixels. When drawing, screenOffset is added to every field y; it runs
     * from 0 (top of field) to 160 - groundY (bank at the bottom of the screen).
     */
    int groundY;
    int screenOffset;
    int gameMode;
    int phase;
    /**
     * Gauge value from 0 to 1500, set in phase 6 and used as cast distance and meter height.
     */
    int power;
    int score;
    /**
     * Size of the last catch; points is the score it earned. Both are shown in the catch panel.
     */
    int catchSize;
    int points;
    int lineHeight;
    /**
     * In phase 9, pulling strains the line only while this is true; it flips at commandTime.
     */
    boolean warning;
    boolean paused;
    /**
     * Deadline of the current countdown step and of the wait after a break. Also the start time of
     * the power gauge.
     */
    long lastEventTime;
    private long nextSpawnTime;
    long commandTime;
    /**
     * Strain accumulated in phase 9, kept between 0 and breakTime.
     */
    long elapsed;
    /**
     * End of the current bite window, -1 when no bite is running. While it is positive,
     * approaching creatures fall back to idle, so only one bite runs at a time.
     */
    long effectUntil;
    long spawnInterval;
    long stunUntil;
    long gameTime;
    long timeSpent;
    String message;
    Random random;
    /**
     * Position of the post. Only x changes, kept between 16 and 112 pixels.
     */
    MovingPoint railPosition;
    boolean started;
    private long lastTime;

    /**
     * The mode argument is not stored: this form always runs mode 2, with count specials to land.
     * count also adds to the creatures spawned by initLevel.
     */
    public GameScreen2(GameMidlet midlet, int mode, int level, int count)
    {
        game = midlet;
        gameMode = 2;
        this.level = level;
        remaining = count;
        total = count;
    }

    /**
     * Leaves remaining and total at 0, so initLevel spawns three creatures and spawnEnemy never
     * forces a special.
     */
    public GameScreen2(GameMidlet midlet, int mode, int level)
    {
        game = midlet;
        gameMode = mode;
        this.level = level;
    }

    /**
     * Resets the round. It must follow loadImages, because it writes player fields and spawnEnemy
     * reads the templates and images. Level 0 scrolls the background vertically with a 20 s
     * period, levels 1 to 3 horizontally, and any other level stays still.
     */
    public final void initLevel()
    {
        sprites = new Vector();
        random = new Random(System.currentTimeMillis());
        started = false;
        gameTime = 0L;
        timeSpent = 0L;
        stunUntil = -1L;
        effectUntil = -1L;
        elapsed = 0L;
        nextSpawnTime = -1L;
        lastEventTime = -1L;
        score = 0;
        phase = 0;
        spawnInterval = 500L;
        hitCounts = new int[12];
        for(int i = 0; i < 12; i++)
            hitCounts[i] = 0;

        groundY = 300;
        screenOffset = 0;
        scrollX = 0;
        scrollY = 0;
        switch(level)
        {
        case 0:
            scrollY = 20000;
            break;

        case 1:
            scrollX = 20000;
            break;

        case 2:
        case 3:
            scrollX = 20000;
            break;
        }
        breakTime = 800;
        // The post starts at the middle of the bank.
        railPosition = new MovingPoint(64 << 8, groundY << 8);
        // The bait starts at field y 0 with z 1. The positive z keeps creatures from approaching
        // until phase 7 lands it.
        player.frame = 0;
        player.position.y = 0 << 8;
        player.position.z = 1;
        // Three creatures plus one per special still to land. With initial true they appear
        // anywhere inside the field.
        for(int j = 0; j < 3 + remaining; j++)
            spawnEnemy(true);

        game.stopTrack();
    }

    /**
     * Builds one creature and appends it to sprites in state 0. With initial set it is placed
     * inside the field. Otherwise it starts just beyond one screen edge, and update(int) walks it
     * in.
     */
    private void spawnEnemy(boolean initial)
    {
        int type = 0;
        // roll is 0 to 999 and is checked against running sums of the weights. For example,
        // weights 600, 300 and 100 with roll 750 pick the second pair, since 600 < 750 <= 900. If
        // no sum reaches roll, type stays 0.
        int roll = Math.abs(random.nextInt()) % 1000;
        int cumulative = 0;
        // each spawn table row holds (type, weight) pairs
        for(int j = 0; j < spawnTable[level].length >> 1; j++)
        {
            cumulative += spawnTable[level][(j << 1) + 1];
            if(roll <= cumulative)
            {
                type = spawnTable[level][j << 1];
                // Type 9 is kept only while bonus slots 0 to 8 each hold a best size above 0 and
                // slot 9 has no catches yet. Otherwise the creature becomes type 4.
                if(type == 9)
                {
                    boolean allCollected = true;
                    for(int slot = 0; slot < 10; slot++)
                    {
                        if(slot == 9)
                            continue;
                        if(game.settings.bonusStats[slot][0] <= 0)
                        {
                            allCollected = false;
                            break;
                        }
                    }

                    if(!allCollected || game.settings.bonusStats[9][1] > 0)
                        type = 4;
                }
                break;
            }
        }

        // Mode 2 tops up specials. While fewer are on the field than remain to land, the new
        // creature is type 10, or type 11 when roll <= 30 (31 of 1000 rolls).
        if(gameMode == 2)
        {
            int specialCount = 0;
            for(int n = 0; n < sprites.size(); n++)
            {
                Sprite other = (Sprite)sprites.elementAt(n);
                if(isSpecialType(other.type))
                    specialCount++;
            }

            if(specialCount < remaining)
            {
                type = 10;
                if(roll <= 30)
                    type = 11;
            }
        }
        // typeKinds maps the type to one of the three enemyTypes templates, whose size bounds the
        // placement.
        int kind = typeKinds[type][0];
        int width = enemyTypes[kind].width;
        int height = enemyTypes[kind].height;
        // The vertical range is the area above the bank, less two creature heights and the bait
        // height. top skips the HUD row in mode 0. Kind 2 outside mode 2 is kept to the upper
        // half.
        int fieldHeight = groundY - (height << 1) - player.height;
        int top = 2;
        if(gameMode == 0)
            top += hudIcon.getHeight();
        if(kind == 2 && gameMode != 2)
            fieldHeight >>= 1;
        int spawnHeight = fieldHeight - top - groundImage.getHeight();
        int spawnY = 0;
        int spawnX = 0;
        Sprite sprite = null;
        if(isSpecialType(type))
            sprite = specialTemplate.copy();
        else
            sprite = enemyTypes[kind].copy();
        sprite.points = 200;
        if(isSpecialType(type))
            sprite.points = 1000;
        sprite.type = type;
        sprite.frame = Math.abs(random.nextInt()) % 4;
        if(isSpecialType(type))
            sprite.frame = 0;
        // randomX falls in [width, 128 - width) and randomY in [0, top + spawnHeight). A zero
        // range here would throw ArithmeticException.
        int randomX = width + Math.abs(random.nextInt()) % (128 - (width << 1));
        int randomY = Math.abs(random.nextInt()) % (top + spawnHeight);
        if(!initial)
        {
            // pick the screen edge the enemy enters from
            int side = Math.abs(random.nextInt()) % 4;
            // Side 3 is always blocked, as is the edge the scroll runs against. scrollX cannot be
            // both above and below 0, so side 0 or 2 is always open and the loop ends. frame =
            // side makes the creature face into the field, matching update's moves (0 right, 1
            // down, 2 left).
            for(boolean blocked = true; blocked;)
            {
                switch(side)
                {
                case 0:
                    blocked = scrollX > 0;
                    spawnX = -width;
                    spawnY = randomY;
                    break;

                case 1:
                    blocked = scrollY > 0;
                    spawnX = randomX;
                    spawnY = -height;
                    break;

                case 2:
                    blocked = scrollX < 0;
                    spawnX = 128 + width;
                    spawnY = randomY;
                    break;

                case 3:
                    blocked = true;
                    break;
                }
                if(blocked)
                {
                    side++;
                    if(side >= 4)
                        side = 0;
                } else
                {
                    sprite.frame = side;
                }
            }

        } else
        {
            spawnX = randomX;
            spawnY = randomY;
        }
        sprite.state = 0;
        sprite.position = new MovingPoint(spawnX << 8, spawnY << 8);
        // The first decision comes 2.5 to 6.5 s from now, in whole seconds.
        sprite.nextTime = gameTime + 2500L + 1000 * Math.abs(random.nextInt() % 5);
        if(isSpecialType(type))
        {
            // Specials spread only along the axis parallel to their entry edge: x for top entries,
            // y for side entries, both when initial. This leaves the off-screen coordinate
            // unchanged.
            boolean spreadX;
            if(!initial && (initial || sprite.frame != 1 && sprite.frame != 3))
                spreadX = false;
            else
                spreadX = true;
            boolean spreadY;
            if(!initial && (initial || sprite.frame != 2 && sprite.frame != 0))
                spreadY = false;
            else
                spreadY = true;
            int posX = sprite.position.x >> 8;
            int posY = sprite.position.y >> 8;
            // move away from sprites that are too close, restarting the scan after each move
            int tries = 10;
            int idx = 0;
            while(idx < sprites.size() && tries > 0)
            {
                Sprite other = (Sprite)sprites.elementAt(idx);
                int otherX = other.position.x >> 8;
                int otherY = other.position.y >> 8;
                // Within 5 pixels of another creature on that axis, the special steps 5 to 14
                // pixels away. If that would come too near the edge, it jumps shift + 10 the other
                // way. Example: posX 60, other at 62, shift 8, width 10 gives 52 > 12, so posX
                // becomes 52. After 10 moves the last position stands.
                if(spreadX && posX >= otherX - 5 && posX <= otherX + 5)
                {
                    int shift = Math.abs(random.nextInt() % 10) + 5;
                    if(posX <= otherX)
                    {
                        if(posX - shift > 2 + sprite.width)
                            posX -= shift;
                        else
                            posX += shift + 10;
                    } else
                    if(posX + shift < 126 - sprite.width)
                        posX += shift;
                    else
                        posX -= shift + 10;
                    idx = 0;
                    tries--;
                    continue;
                }
                if(spreadY && posY >= otherY - 5 && posY <= otherY + 5)
                {
                    int shift = Math.abs(random.nextInt() % 10) + 5;
                    if(posY <= otherY)
                    {
                        if(posY - shift > 2 + sprite.height)
                            posY -= shift;
                        else
                            posY += shift + 10;
                    } else
                    if(posY + shift < spawnHeight + 2 + sprite.height)
                        posY += shift;
                    else
                        posY -= shift + 10;
                    idx = 0;
                    tries--;
                    continue;
                }
                idx++;
            }

            sprite.position = new MovingPoint(posX << 8, posY << 8);
        }
        sprites.addElement(sprite);
    }

    /**
     * Level 2 uses palette 140 and every other level 139. Only the creature, bait, marker and
     * special images take it. The HUD icons load only in mode 0, and paint and spawnEnemy read
     * them only in that mode.
     */
    public final void loadImages()
    {
        int palette[];
        if(level == 2)
            palette = game.getPalette(140);
        else
            palette = game.getPalette(139);
        background = GameMidlet.loadImage(269, palette);
        font = game.font;
        player = new Sprite(268, 240, palette);
        player.points = 400;
        // The bait starts at the middle of the bank until initLevel moves it.
        player.position = new MovingPoint(64 << 8, groundY << 8);
        markerSprite = new Sprite(281, 248, palette);
        markerSprite.points = 200;
        progressBar = new Sprite(279, 246);
        gaugeImage = GameMidlet.loadImage(277);
        gaugeMarker = GameMidlet.loadImage(275);
        warningIcon = GameMidlet.loadImage(280);
        groundImage = GameMidlet.loadImage(276);
        cursor = new Sprite(278, 247);
        cursor.points = 200;
        specialSprite = new Sprite(274, 245, palette);
        specialSprite.points = 200;
        specialSprite.flags = 0;
        panelSprite = new Sprite(273, 244);
        enemyTypes = new Sprite[3];
        for(int i = 0; i < 3; i++)
            enemyTypes[i] = new Sprite(i + 270, i + 241, palette);

        specialTemplate = new Sprite(306, 266, palette);
        if(gameMode == 0)
        {
            hudIcon = GameMidlet.loadImage(230);
            clockIcon = GameMidlet.loadImage(229);
        }
        game.cursorSprite = new Sprite(258, 235);
        titleImage = GameMidlet.loadImage(284);
    }

    /**
     * Makes one step for each creature: 0 entering, 1 idle, 2 approaching, 3 biting, 4 fleeing, 5
     * carried off, 6 hooked. Steps are per call, not scaled by time: 60 is about 0.23 pixel and
     * 120 about 0.47. dist is the Manhattan distance in 1/256 pixel, so 2560 is 10 pixels, 10240
     * is 40 and 20480 is 80.
     */
    public final void update(int keys)
    {
        for(int idx = 0; idx < sprites.size(); idx++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(idx);
            int distX = Math.abs(sprite.position.x - player.position.x);
            int distY = Math.abs(sprite.position.y - player.position.y);
            int dist = distX + distY;
            // Velocities are cleared on every call, so a creature moves only where its state sets
            // them. State 6 has no case and stays where phase 9 puts it.
            sprite.position.dx = 0;
            sprite.position.dy = 0;
            switch(sprite.state)
            {
            case 0:
                // Pushes the creature inward on each axis until it lies fully inside x
                // width..128-width and y height..groundY-height, then switches it to idle.
                if(sprite.position.x < sprite.width << 8)
                {
                    sprite.position.dx = 60;
                    sprite.frame = 0;
                } else
                if(sprite.position.x > (128 - sprite.width) << 8)
                {
                    sprite.position.dx = -60;
                    sprite.frame = 2;
                }
                if(sprite.position.y < sprite.height << 8)
                {
                    sprite.position.dy = 60;
                    sprite.frame = 1;
                } else
                if(sprite.position.y > (groundY - sprite.height) << 8)
                {
                    sprite.position.dy = -60;
                    sprite.frame = 3;
                }
                if(sprite.position.x >= sprite.width << 8 && sprite.position.x <= (128 - sprite.width) << 8 && sprite.position.y >= sprite.height << 8 && sprite.position.y <= (groundY - sprite.height) << 8)
                    sprite.state = 1;
                break;

            case 1:
                // Idle creatures ignore the bait while it is airborne or during hook and break.
                if(player.position.z > 0 || phase == 9 || phase == 10)
                    break;
                // Pulling within 40 pixels scares a creature off; specials never flee this way.
                if(dist < 10240 && (keys & 4) != 0 && !isSpecialType(sprite.type))
                    sprite.state = 4;
                else
                if(gameTime > sprite.nextTime)
                {
                    sprite.nextTime = gameTime + 2500L + 1000 * Math.abs(random.nextInt() % 5);
                    // Within 80 pixels the creature starts to approach. Otherwise a non-special
                    // turns on 26 of 100 rolls.
                    if(dist < 20480)
                        sprite.state = 2;
                    else
                    if(!isSpecialType(sprite.type))
                    {
                        if(Math.abs(random.nextInt() % 100) <= 25)
                            sprite.frame = Math.abs(random.nextInt() % 4);
                    } else
                    {
                        sprite.frame = 0;
                    }
                }
                break;

            case 2:
                if(player.position.z <= 0 && phase != 9 && phase != 10 && effectUntil <= 0L)
                {
                    // A negative effectUntil means no bite is running. Phase 8 is excluded so a
                    // bait being reeled cannot be bitten. The bite opens a 1 s window.
                    if(dist < 2560 && effectUntil < 0L && phase != 8)
                    {
                        game.playSfx(100);
                        effectUntil = gameTime + 1000L;
                        player.points = 100;
                        sprite.state = 3;
                        sprite.frame = 1;
                    } else
                    if(dist < 10240 && (keys & 4) != 0 && !isSpecialType(sprite.type))
                        sprite.state = 4;
                    else
                    if(!isSpecialType(sprite.type))
                    {
                        // Each step is at most 60 or the remaining distance, so the creature stops
                        // on the bait without overshooting. It moves vertically only when distY is
                        // at least twice distX: distX 1000 with distY 2500 moves on both axes,
                        // while distY 1500 moves only horizontally.
                        if(sprite.position.x > player.position.x)
                        {
                            sprite.frame = 2;
                            sprite.position.dx = -Math.min(60, distX);
                        } else
                        if(sprite.position.x < player.position.x)
                        {
                            sprite.frame = 0;
                            sprite.position.dx = Math.min(60, distX);
                        }
                        if(distY >= distX << 1)
                        {
                            if(sprite.position.y > player.position.y)
                            {
                                sprite.frame = 3;
                                sprite.position.dy = -Math.min(60, distY);
                            } else
                            if(sprite.position.y < player.position.y)
                            {
                                sprite.frame = 1;
                                sprite.position.dy = Math.min(60, distY);
                            }
                        }
                    }
                } else
                {
                    sprite.state = 1;
                }
                break;

            case 3:
                // While the bait is back at the post or being reeled, the biter stays put until
                // its window ends, then flees.
                if(phase == 5 || phase == 8)
                {
                    if(gameTime > effectUntil)
                    {
                        player.points = 400;
                        effectUntil = -1L;
                        sprite.state = 4;
                    }
                    break;
                }
                // Otherwise the biter rides the bait, half a bait height above it.
                sprite.position.x = player.position.x;
                sprite.position.y = player.position.y - (player.height >> 1 << 8);
                sprite.frame = 1;
                // Pulling inside the window hooks the creature. Warning is off, strain is 0, the
                // first warning flip comes 1 to 2.5 s later, and nearby creatures scatter.
                if((keys & 4) != 0)
                {
                    focusSprite = sprite;
                    effectUntil = -1L;
                    commandTime = gameTime + 1000L + 500 * Math.abs(random.nextInt() % 4);
                    warning = false;
                    elapsed = 0L;
                    sprite.state = 6;
                    phase = 9;
                    alertEnemiesNear(player.position.x, player.position.y);
                    break;
                }
                // A missed window ends the bite, and the creature flees.
                if(gameTime > effectUntil)
                {
                    player.points = 400;
                    effectUntil = -1L;
                    sprite.state = 4;
                }
                break;

            case 4:
                // Flees at 120 away from the bait, horizontally first, and vertically only when x
                // is equal. Beyond 80 pixels it goes back to idle.
                if(dist < 20480)
                {
                    if(sprite.position.x > player.position.x)
                    {
                        sprite.position.dx = 120;
                        sprite.frame = 0;
                    } else
                    if(sprite.position.x < player.position.x)
                    {
                        sprite.frame = 2;
                        sprite.position.dx = -120;
                    } else
                    if(sprite.position.y > player.position.y)
                    {
                        sprite.frame = 1;
                        sprite.position.dy = 120;
                    } else
                    if(sprite.position.y < player.position.y)
                    {
                        sprite.frame = 3;
                        sprite.position.dy = -120;
                    }
                } else
                {
                    sprite.state = 1;
                }
                break;

            case 5:
                // Rises until update(int, int, long) removes it above the field top.
                sprite.frame = 3;
                sprite.position.dy = -120;
                break;
            }
            sprite.position.x += sprite.position.dx;
            sprite.position.y += sprite.position.dy;
        }

        // Adds at most one creature per 10 s while fewer than six exist. nextSpawnTime starts at
        // -1, so the first chance comes at once.
        if(sprites.size() < 6 && gameTime > nextSpawnTime)
        {
            nextSpawnTime = gameTime + 10000L;
            spawnEnemy(false);
        }
    }

    /**
     * Creatures in states 0 to 2 within 40 pixels (Manhattan) switch to fleeing. Specials and
     * creatures biting, hooked, fleeing or carried off are left alone.
     */
    public final void alertEnemiesNear(int x, int y)
    {
        for(int idx = 0; idx < sprites.size(); idx++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(idx);
            if(sprite.state <= 2 && !isSpecialType(sprite.type))
            {
                int dist = Math.abs(sprite.position.x - x) + Math.abs(sprite.position.y - y);
                if(dist < 10240)
                    sprite.state = 4;
            }
        }

    }

    /**
     * Draws back to front: background, creatures, bait, line, post, then phase overlays, the HUD
     * and the intro box. Each field y gets screenOffset added.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, 128, 160);
        int offsetY = 0;
        int offsetX = 0;
        int periodY = Math.abs(scrollY);
        if(periodY > 0)
        {
            // Offset is the fraction of the period that has passed times the tile height. With
            // period 20000, gameTime 5000 and tile 40 this gives 10. A positive scrollY flips it
            // to 30, so the tiles move the other way.
            offsetY = (int)((gameTime % periodY * background.getHeight()) / periodY);
            if(scrollY > 0)
                offsetY = background.getHeight() - offsetY;
        }
        int periodX = Math.abs(scrollX);
        if(periodX > 0)
        {
            // The horizontal scroll also uses the background height as its tile step.
            offsetX = (int)(background.getHeight() - ((gameTime % periodX * background.getHeight()) / periodX));
            if(scrollX > 0)
                offsetX = background.getHeight() - offsetX;
        }
        for(int tileY = screenOffset - offsetY; tileY < 160; tileY += background.getHeight())
        {
            // Rows more than one tile above the screen are skipped.
            if(tileY < -background.getHeight())
                continue;
            for(int tileX = -offsetX; tileX < 128; tileX += background.getHeight())
                graphics.drawImage(background, tileX, tileY, 20);

        }

        for(int idx = 0; idx < sprites.size(); idx++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(idx);
            int anchor = 2;
            // Specials always draw frame 0. In states 6 and 3 they pass flag 16 instead of 2 with
            // the horizontal-centre flag 1.
            if(isSpecialType(sprite.type))
            {
                sprite.frame = 0;
                if(sprite.state == 6 || sprite.state == 3)
                    anchor = 16;
            }
            sprite.draw(graphics, sprite.position.x >> 8, (sprite.position.y >> 8) + screenOffset, sprite.frames, sprite.frame, 1 | anchor);
            // A carried-off creature is drawn with the marker and bait frame 2 above it.
            if(sprite.state == 5)
            {
                markerSprite.draw(graphics, sprite.position.x >> 8, (sprite.position.y >> 8) - (sprite.height >> 1) + screenOffset, markerSprite.frames, markerSprite.frame, 17);
                player.draw(graphics, sprite.position.x >> 8, (sprite.position.y >> 8) - (sprite.height >> 1) + screenOffset, player.frames, 2, 3);
            }
        }

        if(specialSprite.flags != 0)
            specialSprite.draw(graphics, player.position.x >> 8, (player.position.y >> 8) - (player.position.z >> 8) + screenOffset, specialSprite.frames, 0, 3);
        else
        if(phase > 6 && phase <= 9)
        {
            // While in flight, the bait gets a black disc half its width across at its field
            // point, plus a line to the post x. The bait itself is drawn raised by z.
            if(player.position.z > 1)
            {
                graphics.setColor(0);
                int radius = player.width >> 1;
                graphics.fillArc((player.position.x >> 8) - (radius >> 1), (player.position.y >> 8) - (radius >> 1) + screenOffset, radius, radius, 0, 360);
                graphics.drawLine(player.position.x >> 8, (player.position.y >> 8) + screenOffset, railPosition.x >> 8, groundY - player.height);
            }
            player.draw(graphics, player.position.x >> 8, (player.position.y >> 8) - (player.position.z >> 8) + screenOffset, player.frames, player.frame, 3);
        }
        if(phase <= 9 && phase >= 5)
        {
            // Fades from white to red as elapsed reaches breakTime, e.g. 400 of 800 gives
            // shade 127.
            int shade = (int)(255L - (255L * elapsed) / breakTime);
            graphics.setColor(0xff0000 | shade << 8 | shade);
            graphics.drawLine(player.position.x >> 8, (player.position.y >> 8) - (player.position.z >> 8) + screenOffset, railPosition.x >> 8, groundY - groundImage.getHeight() + screenOffset);
            graphics.drawLine(railPosition.x >> 8, groundY - groundImage.getHeight() + screenOffset, railPosition.x >> 8, groundY + screenOffset);
        }
        // Anchor 33 is HCENTER | BOTTOM, so the post stands on the bank at the post x. The cursor
        // sits 5 pixels to the left.
        graphics.drawImage(groundImage, railPosition.x >> 8, groundY + screenOffset, 33);
        cursor.draw(graphics, (railPosition.x >> 8) - 5, groundY + screenOffset, cursor.frames, 0, 33);
        // The icon blinks 250 ms on and 250 ms off. It sits left of the bait, or on the right when
        // it would come within 4 pixels of the left edge.
        if((effectUntil > 0L || phase == 9 && warning) && (gameTime / 250L) % 2L == 0L)
        {
            int iconX = (player.position.x >> 8) - (player.width >> 1) - 2 - warningIcon.getWidth();
            if(iconX <= 4)
                iconX = (player.position.x >> 8) + (player.width >> 1) + 2;
            graphics.drawImage(warningIcon, iconX, (player.position.y >> 8) + screenOffset, 3);
        }
        if(phase == 9)
        {
            // Draws index 1 over the whole bar, then index 0 clipped to a right-hand strip filled
            // width wide. For a width of 60 and elapsed 400 of 800, the strip runs from x 30.
            progressBar.draw(graphics, 0, 160, 1, 0, 36);
            int filled = (int)((elapsed * progressBar.width) / breakTime);
            graphics.setClip(progressBar.width - filled, 160 - progressBar.height, filled, progressBar.height);
            progressBar.draw(graphics, 0, 160, 0, 0, 36);
            graphics.setClip(0, 0, 128, 160);
            int top = 2;
            if(gameMode == 0)
                top += hudIcon.getHeight();
            // The gauge hangs at the right edge, and the marker descends with the hooked
            // creature's depth. A creature at postTop puts it at the gauge's full height.
            int markerOffset = (gaugeImage.getHeight() * (focusSprite.position.y >> 8)) / (groundY - groundImage.getHeight());
            graphics.drawImage(gaugeImage, 126, top + 2, 24);
            graphics.drawImage(gaugeMarker, 126 - (gaugeImage.getWidth() >> 1), top + 2 + markerOffset, 3);
        }
        // && binds first, so the meter shows in phase 6, or in phase 7 while the bait is airborne.
        // The yellow fill is clipped to power * 70 / 1500 pixels: 750 gives 35.
        if(phase == 6 || phase == 7 && player.position.z > 0)
        {
            for(int band = 0; band < 5; band++)
            {
                graphics.setColor(frameColors[band]);
                graphics.fillRoundRect(2 + band, 78 + band, 18 - (band << 1), 80 - (band << 1), 12, 12);
            }

            int powerHeight = (power * 70) / 1500;
            graphics.setClip(2, 153 - powerHeight, 18, powerHeight);
            graphics.setColor(0xffff00);
            graphics.fillRoundRect(7, 83, 8, 70, 4, 4);
            graphics.setClip(0, 0, 128, 160);
        }
        if(phase == 12)
        {
            int iconHeight = panelSprite.height;
            // The panel holds the icon, two text lines and 14 pixels of padding, centred on y 80.
            int boxHeight = iconHeight + (lineHeight << 1) + 4 + 10;
            int boxTop = 80 - (boxHeight >> 1);
            GameScreen4.drawRoundBox(graphics, 5, boxTop, 118, boxHeight);
            int extra = 0;
            // Without a counter line below, the text and icon shift down half a line to stay
            // centred.
            if(gameMode != 2 && isSpecialType(focusSprite.type))
                extra = lineHeight >> 1;
            game.font.draw(graphics, message, 64, boxTop + 5 + 2 + extra, 17);
            panelSprite.draw(graphics, 64, boxTop + (boxHeight >> 1) + extra, focusSprite.type, 0, 3);
            if(gameMode == 2 && isSpecialType(focusSprite.type))
            {
                game.font.draw(graphics, (new StringBuffer()).append(Integer.toString(total - remaining)).append(" / ").append(Integer.toString(total)).toString(), 64, boxTop + (boxHeight >> 1) + (iconHeight >> 1) + 2, 17);
            } else
            {
                if(!isSpecialType(focusSprite.type))
                {
                    String s = (new StringBuffer()).append(Integer.toString(catchSize)).append(game.strings[93]).toString();
                    if(gameMode == 0)
                        s = (new StringBuffer()).append(s).append("  ").append(Integer.toString(points)).append(game.strings[92]).toString();
                    game.font.draw(graphics, s, 64, boxTop + (boxHeight >> 1) + (iconHeight >> 1) + 2, 17);
                }
            }
        } else
        if(phase == 13)
            game.drawStatus(graphics, 5, score);
        // Mode 0 HUD. Anchor 24 is TOP | RIGHT, so the score ends at x 124. Time left shows as
        // seconds.tenths: timeSpent 123456 leaves 176544 ms, shown as "176.5".
        if(gameMode == 0)
        {
            graphics.drawImage(hudIcon, 128, 0, 24);
            String scoreText = Integer.toString(score);
            font.draw(graphics, scoreText, 124, 0, 24);
            int remainingMs = (int)(300000L - timeSpent);
            int seconds = remainingMs / 1000;
            int tenths = (remainingMs % 1000) / 100;
            graphics.drawImage(clockIcon, 0, 0, 20);
            font.draw(graphics, (new StringBuffer()).append(Integer.toString(seconds)).append(".").append(Integer.toString(tenths)).toString(), 26, 0, 20);
        }
        // Intro and countdown status is drawn for phases 0 to 3.
        if(phase <= 3)
            game.drawStatus(graphics, phase);
        if(phase == 0)
        {
            game.font.setText(game.strings[99], 110);
            // The intro box wraps the title image and one small-font line with padding, centred on
            // (64, 80).
            int innerWidth = 10 + titleImage.getWidth();
            int widthPadding = 8;
            int boxWidth = widthPadding + innerWidth;
            int innerHeight = game.smallFont.lineHeight + 10 + titleImage.getHeight();
            int heightPadding = 8;
            int boxHeight = heightPadding + innerHeight;
            int boxLeft = 64 - (boxWidth >> 1);
            int boxTop = 80 - (boxHeight >> 1);
            GameScreen4.drawRoundBox(graphics, boxLeft, boxTop, boxWidth, boxHeight);
            GameScreen4.drawRoundBox(graphics, boxLeft, boxTop, boxWidth, boxHeight);
            graphics.drawImage(titleImage, boxLeft + (boxWidth >> 1), boxTop + game.smallFont.lineHeight + 5 + 4, 17);
            game.smallFont.draw(graphics, game.strings[36], boxLeft + (boxWidth >> 1), boxTop + 2 + 5, 17);
        }
    }

    /**
     * Specials (types 10 and 11) use specialTemplate, are worth 1000, never wander or flee from a
     * pull, and count toward remaining in mode 2.
     */
    static boolean isSpecialType(int type)
    {
        if(type == 10 || type == 11)
            return true;
        else
            return false;
    }

    /**
     * Direction from 'from' to 'to' on a 256-step circle: 0 is +x, 64 is +y (down the screen), 128
     * is -x and 192 is up. Coincident points give 0.
     */
    static int computeAngle(MovingPoint from, MovingPoint to)
    {
        int x1 = from.x;
        int y1 = from.y;
        int x2 = to.x;
        int y2 = to.y;
        int deltaX = Math.abs(x1 - x2);
        if(deltaX == 0)
        {
            if(y2 > y1)
                return 64;
            if(y2 < y1)
                return 192;
            else
                return 0;
        }
        int deltaY = Math.abs(y1 - y2);
        // Slope in 1/256: deltaX 400 with deltaY 100 gives 64.
        int ratio = (deltaY << 8) / deltaX;
        int best = 0;
        int bestDiff = 0x7fffffff;
        int absRatio = Math.abs(ratio);
        // closest match in the first-quadrant slope table
        for(int n = 0; n < 64; n++)
        {
            // The scan stops at the first entry whose difference is not smaller than the best so
            // far.
            int diff = Math.abs(absRatio - angleTable[n]);
            if(diff >= bestDiff)
                break;
            bestDiff = diff;
            best = n;
        }

        // Folds the first-quadrant index into the right quadrant. With best 10: upper right gives
        // 246, upper left 138, lower left 118, and lower right stays 10.
        int angle = best;
        if(x2 >= x1 && y2 <= y1)
            angle = 256 - angle;
        else
        if(x2 < x1 && y2 <= y1)
            angle += 128;
        else
        if(x2 < x1 && y2 > y1)
            angle = 128 - angle;
        return angle & 0xff;
    }

    static int sine(int angle)
    {
        // The mask wraps any angle, negatives too, into 0 to 255.
        return sineTable[angle & 0xff];
    }

    static int cosine(int angle)
    {
        // Cosine is sine of a quarter turn (64) minus the angle.
        return sineTable[(64 - angle) & 0xff];
    }

    /**
     * One frame at minigame time "time" (ms): the player phases, the clocks and the view, then the
     * creatures. Phases: 0 intro, 1..3 countdown, 4 view down to the post, 5 aim, 6 power, 7 cast
     * and wait for a bite, 8 reel in, 9 hooked, 10 line broken, 12 catch popup, 13 result.
     */
    public final void update(int key, int keys, long time)
    {
        // started: a previous frame's time is known, so the clocks can advance.
        long dt = started ? time - lastTime : 0L;
        started = true;
        lastTime = time;
        gameTime += dt;
        // bait aliases player.position, so moveTo, step and field writes move the bait itself.
        MovingPoint bait = player.position;
        // Field y of the post's top, where the bait rests.
        int postTop = groundY - groundImage.getHeight();
        // Pull is key bit 4. update(int) reads the same bits this frame.
        boolean pull = (keys & 4) != 0;
        switch(phase)
        {
        case 0:
            // Fire leaves the intro, and the first countdown step ends 1000 ms later.
            if(key == 8)
            {
                phase = 1;
                lastEventTime = gameTime + 1000L;
            }
            break;

        // The countdown steps take 1000, 1000 and 500 ms.
        case 1:
        case 2:
        case 3:
            if(gameTime > lastEventTime)
            {
                phase++;
                lastEventTime = gameTime + (phase == 3 ? 500L : 1000L);
            }
            break;

        // The view scrolls down to the post, where a new bait waits on top.
        case 4:
            // Scrolls 125 pixels per second (dt 40 gives 5) until clamped at 160 - groundY, -140
            // with groundY 300.
            screenOffset = Math.max(screenOffset - (int)dt / 8, 160 - groundY);
            if(screenOffset == 160 - groundY)
            {
                // The new bait rests on the post with z 1, so creatures ignore it.
                bait.x = railPosition.x;
                bait.y = postTop << 8;
                bait.z = 1;
                elapsed = 0L;
                phase = 5;
            }
            break;

        // Left and right move the post along the bank; fire starts the power gauge.
        case 5:
            // Moves one pixel per call, clamped to 16..112.
            railPosition.x = Math.max(16 << 8, Math.min(112 << 8, railPosition.x + ((keys & 16) != 0 ? 256 : 0) - ((keys & 8) != 0 ? 256 : 0)));
            bait.x = railPosition.x;
            if(key == 8)
            {
                phase = 6;
                // The gauge cycle starts from now.
                lastEventTime = gameTime;
            }
            break;

        // Power rises and falls through 0..1500 every 2 seconds; fire casts straight up the
        // field, full power to 16 pixels from its top.
        case 6:
            // At t = 1400 the triangle gives 600, scaled by 3/2 to 900. The peak of 1500 comes at
            // t = 1000.
            power = (int)((gameTime - lastEventTime) % 2000L);
            power = (power < 1000 ? power : 2000 - power) * 3 >> 1;
            if(key == 8)
            {
                // Target y falls from postTop at power 0 to 16 at 1500. If postTop were 280, power
                // 750 would give 280 - 132 = 148.
                bait.moveTo(railPosition.x >> 8, postTop - power * (postTop - 16) / 1500, 2, 24);
                phase = 7;
            }
            break;

        // The bait flies 24 steps on an arc of z and lands with z 0, where creatures may bite;
        // fire reels it in.
        case 7:
            if(bait.moving)
            {
                bait.step();
                // Arc height is (24 - speed) * speed * 64. At speed 12 this gives 9216, or 36
                // pixels. max(1, ...) keeps the bait airborne until the move ends, and z drops to
                // 0 on landing.
                bait.z = bait.moving ? Math.max(1, (24 - bait.speed) * bait.speed << 6) : 0;
            } else
            if(key == 8)
                phase = 8;
            break;

        case 8:
            // The post is re-targeted every frame. When the bait arrives, phase 4 resets the view
            // and the bait.
            bait.moveTo(railPosition.x >> 8, postTop, 0, 512);
            bait.step();
            if(!bait.moving)
                phase = 4;
            break;

        // Holding down reels the hooked creature in. The warning switches on and off at
        // commandTime; pulling while it is on strains the line, resting lets it recover.
        case 9:
            if(gameTime > commandTime)
            {
                warning = !warning;
                // The next flip comes 1 to 2.5 s later.
                commandTime = gameTime + 1000L + 500 * Math.abs(random.nextInt() % 4);
            }
            if(pull)
            {
                // Pulling draws the bait toward the post, and the hooked creature follows it
                // below.
                bait.moveTo(railPosition.x >> 8, postTop, 0, 256);
                bait.step();
            }
            // With dt 50, a pull while warning raises strain from 300 to 350 (capped at
            // breakTime). Any other frame lowers it to 250 (floor 0).
            elapsed = pull && warning ? Math.min(elapsed + dt, breakTime) : Math.max(elapsed - dt, 0L);
            focusSprite.position.x = bait.x;
            focusSprite.position.y = bait.y - (player.height >> 1 << 8);
            if(elapsed >= breakTime)
            {
                // The line breaks: the creature rises away with the bait.
                focusSprite.state = 5;
                phase = 10;
                lastEventTime = gameTime + 2000L;
            } else
            if(pull && !bait.moving)
            {
                // Landed at the post: a size in units of string 93, the same in points; the
                // bonus table keeps each type's best size and catch count (saved as bytes).
                int type = focusSprite.type;
                sprites.removeElement(focusSprite);
                catchSize = 5 + Math.abs(random.nextInt() % 46);
                points = catchSize;
                score += points;
                hitCounts[type]++;
                if(gameMode == 2 && isSpecialType(type))
                    remaining--;
                int stat[] = game.settings.bonusStats[type];
                stat[0] = Math.max(stat[0], catchSize);
                stat[1] = Math.min(stat[1] + 1, 127);
                game.settings.save();
                message = game.strings[36];
                // Line height is captured for the panel layout in paint.
                lineHeight = game.font.lineHeight;
                phase = 12;
            }
            break;

        case 10:
            // After 2 s a new bait is set up at the post.
            if(gameTime > lastEventTime)
                phase = 4;
            break;

        // In mode 2 closing the panel of the last special to collect ends the round.
        case 12:
            if(key == 8 && gameMode == 2 && remaining == 0)
            {
                phase = 13;
                game.showResult(5, score);
            } else
            if(key == 8)
                phase = 4;
            break;

        case 13:
            if(key == 8)
                game.nextScreen = game.levelSelectActive ? 4 : 2;
            break;
        }
        // Mode 0 ends after five minutes of play.
        if(gameMode == 0 && phase >= 4 && phase <= 12 && (timeSpent += dt) >= 300000L)
        {
            // timeSpent is added inside the condition, so it counts only in mode 0 phases 4 to 12.
            // The clamp makes the HUD read 0.0.
            timeSpent = 300000L;
            phase = 13;
            game.showResult(5, score);
        }
        // The view follows the bait, within the field.
        if(phase >= 7 && phase <= 9)
            screenOffset = Math.max(160 - groundY, Math.min(0, 80 - (bait.y >> 8)));
        // A creature carried off the top of the field is gone.
        for(int i = sprites.size() - 1; i >= 0; i--)
        {
            Sprite sprite = (Sprite)sprites.elementAt(i);
            if(sprite.state == 5 && sprite.position.y < -sprite.height << 8)
                sprites.removeElementAt(i);
        }

        // Creatures freeze during the panel and result. They run after the phase logic, so they
        // see this frame's bait and pull.
        if(phase < 12)
            update(keys);
    }
}
