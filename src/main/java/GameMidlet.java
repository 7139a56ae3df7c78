import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: loads the resources, runs the loop, reads the keys and joins the menus, the
 * world and the minigames by gameState (2 world, 4 menus, 6..11 minigames).
 */
final class GameMidlet extends MusicCanvas implements Runnable
{
    /**
     * Images are cached by id for the life of the application and never dropped.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Each table is parsed once per resource name and kept.
     */
    private static Hashtable tables = new Hashtable();

    GameApp midlet;
    boolean running;
    Random random;
    SaveData settings;
    BoardCell player;
    String strings[];
    TextRenderer font;
    TextRenderer smallFont;
    TextRenderer textFont;
    TextRenderer textHighlightFont;
    TextRenderer menuHighlightFont;
    Sprite softKeyBar;
    Sprite cursorSprite;
    Gauge loadingGauge;
    GameScreen4 menu;
    int gameState;
    int transition;
    int nextScreen;
    boolean levelSelectActive;
    int leftSoftKey;
    int rightSoftKey;
    int controlMode;
    int returnState;
    int loadState;
    int subLevel;
    boolean restartLevel;
    boolean editingInGame;
    int progress;
    /** Raw code of this frame's key press, 0 for none. */
    int keyCode;
    int prevKeyCode;
    /** This frame's key press: the game action where the key has one, else the raw code. */
    int pendingKey;
    /** Held keys: up 2, down 4, left 8, right 16, fire 32, keypad digit d 1 << (d + 7). */
    int heldKeys;
    /**
     * Characters of each keypad digit, indexed by the digit; each list ends with the digit itself.
     */
    char keyChars[][] = { { ' ', '0' }, { '.', ',', '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' },
        { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };
    int promoCount;
    String promoGames[][];
    boolean promoLinks;
    boolean promoInfo;
    private int loadingStep;
    /** Clock of the minigames: it runs only while one is played, so a pause is not counted. */
    private long playClock;
    private long lastFrame;
    /** Until when the backlight was last lit; 0 once it is left to the phone, -1 before the start. */
    private long backlightUntil = -1;
    private int screenState;
    private GameScreen gameScreen;
    private BoardScreen boardScreen;
    private RaceScreen raceScreen;
    private GameScreen3 gameScreen3;
    private GameScreen2 gameScreen2;
    /** The level whose minigame is played from the world, null when it came from the list. */
    private Placement currentLevel;
    int currentMap;
    Vector mapObjects = new Vector();
    /** Tiles of the current map by row and column: 0 ground, 1 blocked. */
    byte mapData[][];
    Vector placements = new Vector();
    Placement currentPlacement;
    boolean cameraLocked;
    boolean teleported;
    MovingPoint camera = new MovingPoint(0, 0);
    int cameraX;
    int cameraY;
    int maxCameraX;
    int maxCameraY;
    int mapWidth;
    int mapHeight;
    int worldWidth;
    int worldHeight;
    Vector markers = new Vector();
    /** Markers walked onto, each {map, x, y}. */
    Vector clearedMarkers = new Vector();
    boolean showMarkers;
    boolean extraTab;
    Placement levels[];
    Placement quests[];
    Vector questOrder = new Vector();
    int itemCounts[];
    int itemData[][][];
    int itemNameIds[];
    Sprite itemIcons;
    Sprite bonusIcons;
    int itemsFound;
    int itemsTotal;
    int secretsFound;
    int levelsCleared;
    int bonusesFound;

    GameMidlet(GameApp midlet)
    {
        this.midlet = midlet;
        running = true;
        random = new Random();
        font = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
        smallFont = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0x000000);
        textFont = font;
        textHighlightFont = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFF00);
        menuHighlightFont = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFF00);
        softKeyBar = new Sprite(296, 296);
        settings = new SaveData(this);
        boolean saved = settings.load();
        // Without saved settings the language is pt.
        setLanguage(saved ? settings.language : "pt");
        // Counts Promo-1, Promo-2 and so on up to the first missing one; a gap ends the list.
        for (promoCount = 0; midlet.getAppProperty("Promo-" + (promoCount + 1)) != null; promoCount++)
            ;
        promoGames = new String[promoCount][];
        for (int i = 0; i < promoCount; i++)
            promoGames[i] = split(midlet.getAppProperty("Promo-" + (i + 1)));
        promoLinks = "true".equals(midlet.getAppProperty("Promo-Links"));
        promoInfo = "true".equals(midlet.getAppProperty("Promo-Info"));
        menu = new GameScreen4(this);
        menu.font = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFFFF);
        menu.loadResources();
        gameState = 4;
        if (saved)
        {
            // The language is known: the intro starts at once.
            leftSoftKey = -1;
            rightSoftKey = -1;
            menu.row = 8;
            menu.col = -1;
        } else
        {
            menu.startMenu(26, 5, 1, 17);
            rightSoftKey = -1;
        }
    }

    /** Splits "link1,link2,code" into three strings; an empty link is null. */
    private static String[] split(String value)
    {
        String parts[] = new String[3];
        int start = 0;
        for (int i = 0; i < 3; i++)
        {
            int end = value.indexOf(',', start);
            if (end < 0)
                end = value.length();
            // With fewer than two commas, start passes the end and the missing parts come out
            // null: "a,b" gives {a, b, null}. Text after a third comma is ignored.
            String part = start <= value.length() ? value.substring(start, end).trim() : "";
            parts[i] = part.length() > 0 ? part : null;
            start = end + 1;
        }
        return parts;
    }

    public void run()
    {
        lastFrame = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            synchronized (this)
            {
                // Only the logic runs under the canvas lock; drawing follows outside it.
                tick(now);
            }
            draw(getGraphics());
            flushGraphics();
            long spent = System.currentTimeMillis() - now;
            try
            {
                // Aims at one frame per 40 ms: a 30 ms frame sleeps 10 ms, and even a late frame
                // sleeps 5 ms.
                Thread.sleep(Math.max(5L, 40L - spent));
            } catch (InterruptedException e)
            {
            }
        }
        stopTrack();
        midlet.notifyDestroyed();
    }

    /** One frame of game logic with this frame's key. */
    synchronized void tick(long now)
    {
        int key = pendingKey;
        if (gameState >= 6 && gameState <= 11)
            playClock += Math.min(now - lastFrame, 200L);
        lastFrame = now;
        // Backlight 1 keeps the light on, renewed before it runs out; 0 and 2 leave it to the phone.
        if (settings.backlight == 1 ? now > backlightUntil : backlightUntil != 0)
        {
            // Mode 1 lights for 10 s and renews after 8 s, so the light never lapses. The other
            // modes send one 0 call, and backlightUntil 0 stops further calls. The initial -1
            // makes the first frame act in every mode.
            GameApp.display.flashBacklight(settings.backlight == 1 ? 10000 : 0);
            backlightUntil = settings.backlight == 1 ? now + 8000 : 0;
        }
        if (gameState == 4)
            menu.handleKey(key, now);
        else if (gameState == 2)
            tickWorld(key, now);
        else if (gameState >= 6 && gameState <= 11)
            tickLevel(key);
        // Clearing the key here means each press is handled in one frame only.
        pendingKey = 0;
        keyCode = 0;
    }

    /** Runs the minigame of gameState: opens it, passes the keys, pauses it and leaves it. */
    private void tickLevel(int key)
    {
        if (gameState == 8)
        {
            // The screen of this mode is not part of the game: the player stays in the list.
            gameState = 4;
            levelSelectActive = false;
            return;
        }
        // screenState names the minigame that is built: a changed gameState builds the new one,
        // the same one carries on.
        if (gameState != screenState)
            startLevel(gameState);
        if (restartLevel)
        {
            // A level prepared when the player quit it gets its music when it is entered.
            restartLevel = false;
            playLevelMusic(gameState);
        }
        leftSoftKey = -1;
        rightSoftKey = 6;
        // Leaving by key -7 keeps screenState and the screen, so coming back to this gameState
        // resumes without a rebuild.
        if (key == -7)
        {
            menu.startMenu(9, 5, 0, 31 + resultIndex(gameState));
            gameState = 4;
            return;
        }
        switch (gameState)
        {
        case 6:
            gameScreen.update(key, playClock);
            break;

        case 7:
            boardScreen.update(key, playClock);
            break;

        case 9:
            raceScreen.update(key, playClock);
            break;

        case 10:
            gameScreen3.update(key, heldKeys, playClock);
            break;

        case 11:
            gameScreen2.update(key, heldKeys, playClock);
            break;
        }
        if (nextScreen != 0)
        {
            stopTrack();
            gameState = nextScreen;
            nextScreen = 0;
            // screenState 0 makes the next entry build the minigame anew.
            screenState = 0;
            dropScreens();
            levelSelectActive = false;
            currentLevel = null;
            if (gameState == 2)
                transition = 3;
            if (gameState == 4)
            {
                // The menu's saved soft keys come back with it.
                leftSoftKey = menu.savedLeftSoftKey;
                rightSoftKey = menu.savedRightSoftKey;
            }
        }
    }

    /** The result and title index k of a minigame state: its title is string 31 + k. */
    static int resultIndex(int state)
    {
        switch (state)
        {
        case 7:
            return 0;
        case 9:
            return 1;
        case 6:
            return 2;
        case 8:
            return 3;
        case 10:
            return 4;
        default:
            return 5;
        }
    }

    /**
     * Builds, loads and resets the minigame of a state and plays its music; a level prepared when
     * the player quits it stays silent.
     */
    void startLevel(int state)
    {
        screenState = state;
        dropScreens();
        switch (state)
        {
        case 6:
            gameScreen = new GameScreen(this, 1);
            gameScreen.font = font;
            gameScreen.random = random;
            gameScreen.leadSprite = new Gauge(225, 198);
            gameScreen.secondSprite = new Gauge(226, 198);
            gameScreen.thirdSprite = new Gauge(227, 198);
            gameScreen.fourthSprite = new Gauge(228, 198);
            // Positions are in 1/256 pixels: this is (64, 140) in pixels.
            gameScreen.leadSprite.position = new MovingPoint(64 << 8, 140 << 8);
            gameScreen.setLayerAnimation(11, -1);
            gameScreen.bars = new Vector();
            gameScreen.ball = new MovingPoint(0, 0);
            gameScreen.barSprite = new Sprite(223, 199);
            gameScreen.iconSheet = loadImage(283);
            gameScreen.groundImage = loadImage(285);
            gameScreen.roadImage = loadImage(286);
            gameScreen.frameImage = loadImage(288);
            gameScreen.overlayImage = loadImage(289);
            gameScreen.barSize = gameScreen.barSprite.width;
            gameScreen.barHeight = gameScreen.barSprite.height;
            gameScreen.initBackdrop();
            gameScreen.spawnObstacles();
            break;

        case 7:
            boardScreen = new BoardScreen(this);
            boardScreen.loadImages();
            boardScreen.reset();
            break;

        case 9:
            raceScreen = new RaceScreen(this);
            raceScreen.loadImages();
            raceScreen.reset();
            raceScreen.stage = 0;
            break;

        case 10:
            gameScreen3 = new GameScreen3(this);
            gameScreen3.loadImages();
            gameScreen3.reset();
            break;

        case 11:
            // From the list currentLevel is null, giving mode 0 at level 0; a world level with
            // specials uses mode 2.
            if (currentLevel != null && currentLevel.specialCount > 0)
                gameScreen2 = new GameScreen2(this, 2, currentLevel.gameLevel, currentLevel.specialCount);
            else
                gameScreen2 = new GameScreen2(this, 0, currentLevel == null ? 0 : currentLevel.gameLevel);
            gameScreen2.loadImages();
            gameScreen2.initLevel();
            break;
        }
        // With restartLevel the music is stopped here; tickLevel plays it when the level is
        // entered and clears the flag.
        if (restartLevel)
            stopTrack();
        else
            playLevelMusic(state);
    }

    private void dropScreens()
    {
        gameScreen = null;
        boardScreen = null;
        raceScreen = null;
        gameScreen3 = null;
        gameScreen2 = null;
    }

    /** Records a finished minigame: the mode's best score and the stars its thresholds give. */
    void showResult(int k, int score)
    {
        // Only the best score is kept.
        settings.scores[k] = Math.max(settings.scores[k], score);
        settings.save();
        if (currentLevel != null)
        {
            // Stars never drop, and only a level entered from the world keeps them.
            currentLevel.stars = Math.max(currentLevel.stars, starsFor(k, score));
            saveWorld();
        }
    }

    void draw(Graphics g)
    {
        // The screen is fixed at 128 by 160.
        g.setClip(0, 0, 128, 160);
        if (gameState == 4)
            menu.paint(g);
        else if (gameState == 2 && transition < 0)
            drawWorld(g);
        else if (gameState == 6 && gameScreen != null)
            gameScreen.paint(g);
        else if (gameState == 7 && boardScreen != null)
            boardScreen.paint(g);
        else if (gameState == 9 && raceScreen != null)
            raceScreen.paint(g);
        else if (gameState == 10 && gameScreen3 != null)
            gameScreen3.paint(g);
        else if (gameState == 11 && gameScreen2 != null)
            gameScreen2.paint(g);
        if (font.text != null)
        {
            // The help text a minigame's intro handed over this frame, two lines at a time, moving
            // on a line every 1.5 s.
            char text[] = font.text.toCharArray();
            int lines = font.textHeight(text) / font.lineHeight;
            int top = 160 - softKeyBar.height - 2 * font.lineHeight - 12;
            GameScreen4.drawRoundBox(g, 4, top, -120, 2 * font.lineHeight + 12);
            g.clipRect(4, top + 6, 120, 2 * font.lineHeight);
            font.draw(g, text, 64, top + 6 - (int) (System.currentTimeMillis() / 1500 % lines) * font.lineHeight, Graphics.TOP | Graphics.HCENTER);
            // Cleared after drawing, so the text shows only while it is handed over each frame.
            font.text = null;
        }
        // Undoes the narrowed clip so the soft keys draw in full.
        g.setClip(0, 0, 128, 160);
        if (leftSoftKey >= 0)
            softKeyBar.draw(g, 0, 160, leftSoftKey, 0, Graphics.BOTTOM | Graphics.LEFT);
        if (rightSoftKey >= 0)
            softKeyBar.draw(g, 128, 160, rightSoftKey, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Advances and shows the loading bar between loads that hold up the loop. */
    void updateLoading()
    {
        // The bar grows 3 pixels a call and restarts every 32 calls: at most 31 * 3 = 93 of the 96
        // pixels inside the frame.
        loadingStep = (loadingStep + 1) % 32;
        Graphics g = getGraphics();
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(14, 150, 100, 6);
        g.setColor(0xFFFF00);
        g.fillRect(16, 152, loadingStep * 3, 2);
        flushGraphics();
    }

    /** The countdown of a minigame: 3, 2 and 1 in phases 1 to 3; phase 0 shows nothing. */
    void drawStatus(Graphics g, int phase)
    {
        if (phase < 1 || phase > 3)
            return;
        GameScreen4.drawRoundBox(g, 44, 60, -40, 40);
        // Phase 1 shows 3, phase 3 shows 1.
        smallFont.draw(g, Integer.toString(4 - phase), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }

    /** The result panel of minigame k: its title, the value and the stars that value earns. */
    void drawStatus(Graphics g, int k, int value)
    {
        GameScreen4.drawRoundBox(g, 14, 50, 100, 60);
        smallFont.draw(g, strings[31 + k], 64, 58, Graphics.TOP | Graphics.HCENTER);
        font.draw(g, Integer.toString(value), 64, 58 + smallFont.lineHeight, Graphics.TOP | Graphics.HCENTER);
        int stars = starsFor(k, value);
        g.setColor(0xFFFF00);
        for (int i = 0; i < 3; i++)
            if (i < stars)
                g.fillRect(42 + i * 16, 96, 12, 8);
            else
                g.drawRect(42 + i * 16, 96, 11, 7);
    }

    /** Stars for a result: one for each threshold of GameTables.rewards[k] reached. */
    static int starsFor(int k, int value)
    {
        int stars = 0;
        for (int i = 0; i < 3; i++)
            if (value >= GameTables.rewards[k][i])
                stars++;
        return stars;
    }

    protected void keyPressed(int code)
    {
        int action = gameAction(code);
        keyCode = code;
        // A later press in the same frame replaces the earlier one.
        pendingKey = action != 0 ? action : code;
        heldKeys |= keyBit(action, code);
    }

    protected void keyReleased(int code)
    {
        heldKeys &= ~keyBit(gameAction(code), code);
    }

    /** The key's game action when it is up, left, right, down or fire, else 0. */
    private int gameAction(int code)
    {
        int action = 0;
        try
        {
            // getGameAction throws for a code that is no key; that counts as no action.
            action = getGameAction(code);
        } catch (Exception e)
        {
        }
        // Other actions become 0, so keys with them arrive as raw codes.
        return action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE ? action : 0;
    }

    /** The heldKeys bit of a key: up 2, down 4, left 8, right 16, fire 32, digit d 1 << (d + 7). */
    static int keyBit(int action, int code)
    {
        // Digits are checked first. A digit key that also has a game action sets its digit bit,
        // never a direction bit, so holding it does not walk in the world, though pendingKey still
        // gets its action.
        if (code >= KEY_NUM0 && code <= KEY_NUM9)
            return 1 << (code - KEY_NUM0 + 7);
        switch (action)
        {
        case UP:
            return 2;
        case DOWN:
            return 4;
        case LEFT:
            return 8;
        case RIGHT:
            return 16;
        case FIRE:
            return 32;
        }
        return 0;
    }

    void setLanguage(String code)
    {
        settings.language = code;
        Vector lines = readLines("/" + code + ".txt");
        strings = new String[lines.size()];
        for (int i = 0; i < strings.length; i++)
        {
            // A written "\n" stands for a line break.
            String s = (String) lines.elementAt(i);
            // Each pass turns the first two-character "\n" into one line break, and the rescan
            // stops once none is left.
            for (int at = s.indexOf("\\n"); at >= 0; at = s.indexOf("\\n"))
                s = s.substring(0, at) + "\n" + s.substring(at + 2);
            strings[i] = s;
        }
    }

    boolean hasPromoMenu()
    {
        return promoCount > 0;
    }

    void playMusic(int track, boolean loop)
    {
        if (settings.music == 1)
            playTrack(track, loop);
    }

    /** Music of a minigame state; mode 36 (state 11) plays without music. */
    void playLevelMusic(int state)
    {
        if (state != 11)
            playMusic(245, true);
    }

    /** A sound effect, felt too when vibration is on (stopping its track stops the vibration). */
    void playSfx(int id)
    {
        playMusic(id, false);
        if (settings.vibration)
            vibrate(200);
    }

    /** An interruption stops the music and remembers the looping track or the world track. */
    protected void hideNotify()
    {
        restoreTrack();
    }

    protected void showNotify()
    {
        if (settings.music == 1 && pendingTrack > 0)
            playTrack(pendingTrack, pendingTrack != 244);
    }

    void vibrate(int ms)
    {
        GameApp.display.vibrate(ms);
    }

    int[] getPalette(int id)
    {
        // null for an id the table lacks.
        return (int[]) readTable("/palettes.txt").get(new Integer(id));
    }

    BoardCell createPlayer()
    {
        return new BoardCell();
    }

    static Image loadImage(int id)
    {
        Integer key = new Integer(id);
        Image image = (Image) imageCache.get(key);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/" + id + ".png");
            } catch (Exception e)
            {
                // A failed load is not cached; the exception names the id.
                throw new RuntimeException("image " + id);
            }
            imageCache.put(key, image);
        }
        return image;
    }

    /** The image with each colour of the palette's (from, to) pairs replaced. */
    static Image loadImage(int id, int palette[])
    {
        Image image = loadImage(id);
        if (palette == null)
            return image;
        int w = image.getWidth();
        int h = image.getHeight();
        int rgb[] = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            for (int p = 0; p + 1 < palette.length; p += 2)
                if ((rgb[i] & 0xFFFFFF) == palette[p] && (rgb[i] >>> 24) != 0)
                {
                    rgb[i] = rgb[i] & 0xFF000000 | palette[p + 1];
                    break;
                }
        // A new image on every call; the recoloured result is not cached.
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Reads a table resource once: each line is an id and its numbers, decimal or #RRGGBB; lines
     * starting with '#' and a space are comments.
     */
    static Hashtable readTable(String name)
    {
        Hashtable table = (Hashtable) tables.get(name);
        if (table == null)
        {
            table = new Hashtable();
            Vector lines = readLines(name);
            for (int i = 0; i < lines.size(); i++)
            {
                String line = ((String) lines.elementAt(i)).trim();
                // Only '#' followed by a space marks a comment; "#FF0000 1" is a row with a hex
                // id.
                if (line.length() == 0 || line.startsWith("# "))
                    continue;
                int n[] = numbers(line);
                int row[] = new int[n.length - 1];
                System.arraycopy(n, 1, row, 0, row.length);
                // A repeated id replaces the earlier row.
                table.put(new Integer(n[0]), row);
            }
            tables.put(name, table);
        }
        return table;
    }

    /** Sets up the world at its start values, then puts back the saved progress. */
    void initGame()
    {
        Hashtable table = readTable("/levels.txt");
        levels = new Placement[table.size()];
        for (int i = 0; i < levels.length; i++)
        {
            // Levels are read by ids 1 to the table's size, so their ids must run without gaps.
            int row[] = (int[]) table.get(new Integer(i + 1));
            levels[i] = new Placement();
            levels[i].nameId = row[0];
            levels[i].gameState = row[1];
            levels[i].hidden = row[2] != 0;
            levels[i].discovered = row[3] != 0;
            // Columns 5 and 6 are optional and default to 0.
            levels[i].gameLevel = row.length > 4 ? row[4] : 0;
            levels[i].specialCount = row.length > 5 ? row[5] : 0;
        }
        table = readTable("/quests.txt");
        quests = new Placement[table.size()];
        questOrder.removeAllElements();
        for (int i = 0; i < quests.length; i++)
        {
            // Quests are read by ids 0 to size - 1, so their ids must run without gaps.
            int row[] = (int[]) table.get(new Integer(i));
            quests[i] = new Placement();
            quests[i].nameId = row[0];
            quests[i].active = row[1] != 0;
            questOrder.addElement(new Integer(i));
        }
        extraTab = quests.length > 0;
        itemCounts = new int[24];
        itemNameIds = new int[51];
        itemData = new int[12][1][2];
        table = readTable("/items.txt");
        // Slots 12 to 23 come from item ids 12 to 23; itemNameIds is indexed from 0 by slot - 12.
        for (int slot = 12; slot < itemCounts.length; slot++)
        {
            int row[] = (int[]) table.get(new Integer(slot));
            itemCounts[slot] = row[0];
            itemNameIds[slot - 12] = row[1];
        }
        itemIcons = new Sprite(282, 200);
        bonusIcons = new Sprite(290, 201);
        loadMap(318, 270, 272, 271, null, 2, 0);
        // loadMap clears mapObjects, so the world map's markers move to markers and mapObjects
        // gets a new vector; later loadMap calls then cannot empty them.
        markers = mapObjects;
        mapObjects = new Vector();
        worldWidth = mapWidth;
        worldHeight = mapHeight;
        showMarkers = true;
        int saved[] = settings.world;
        // Save layout: one int per level, stars << 1 | discovered (7 is 3 stars, discovered), then
        // a {map, x, y} triple per cleared marker.
        for (int i = 0; i < levels.length && i < saved.length; i++)
        {
            // OR keeps a level that starts discovered discovered, whatever the save holds.
            levels[i].discovered |= (saved[i] & 1) != 0;
            levels[i].stars = saved[i] >> 1;
        }
        // i + 2 < length drops a trailing partial triple.
        for (int i = levels.length; i + 2 < saved.length; i += 3)
            clearedMarkers.addElement(new int[] { saved[i], saved[i + 1], saved[i + 2] });
    }

    /** Drops the world, its maps and its progress in memory. */
    void clearGame()
    {
        levels = null;
        quests = null;
        currentMap = 0;
        mapData = null;
        mapObjects.removeAllElements();
        placements.removeAllElements();
        markers = new Vector();
        clearedMarkers.removeAllElements();
        currentLevel = null;
    }

    /** Stores the world progress in the settings: each level's stars and discovery, the markers. */
    private void saveWorld()
    {
        // The layout initGame reads: one int per level, then a {map, x, y} triple per cleared
        // marker.
        int saved[] = new int[levels.length + 3 * clearedMarkers.size()];
        for (int i = 0; i < levels.length; i++)
            saved[i] = levels[i].stars << 1 | (levels[i].discovered ? 1 : 0);
        for (int i = 0; i < clearedMarkers.size(); i++)
            System.arraycopy(clearedMarkers.elementAt(i), 0, saved, levels.length + 3 * i, 3);
        settings.world = saved;
        settings.save();
    }

    /**
     * Loads map map from /map<map>.txt: its size in 8-pixel tiles, a line of tiles per row ('#'
     * blocks), then "P x y type [map index]" places, "M x y type" markers and "S x y", the start.
     * The other arguments name the map's parts in the original resources and are not used.
     */
    void loadMap(int map, int tiles, int layer, int objects, int palette[], int layers, int start)
    {
        Vector lines = readLines("/map" + map + ".txt");
        // The first line holds the width and height in tiles.
        int size[] = numbers((String) lines.elementAt(0));
        mapWidth = size[0];
        mapHeight = size[1];
        mapData = new byte[mapHeight][mapWidth];
        for (int y = 0; y < mapHeight; y++)
        {
            String row = (String) lines.elementAt(1 + y);
            for (int x = 0; x < mapWidth; x++)
                mapData[y][x] = (byte) (x < row.length() && row.charAt(x) == '#' ? 1 : 0);
        }
        placements.removeAllElements();
        mapObjects.removeAllElements();
        for (int i = 1 + mapHeight; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            if (line.length() == 0)
                continue;
            // The type letter is dropped before the numbers are read.
            int n[] = numbers(line.substring(1));
            if (line.charAt(0) == 'S')
            {
                // Without a player the start is ignored.
                if (player != null)
                    player.position = new MovingPoint(n[0] << 8, n[1] << 8);
                continue;
            }
            Placement place = new Placement();
            place.x = n[0];
            place.y = n[1];
            place.type = n[2];
            // Five numbers make a link, stored as {map, 0, index}.
            if (n.length > 4)
                place.links.addElement(new short[] { (short) n[3], 0, (short) n[4] });
            (line.charAt(0) == 'M' ? mapObjects : placements).addElement(place);
        }
        currentMap = map;
        // The camera may move up to the map's pixel size less the 128 by 160 screen: 30 tiles wide
        // gives 240 - 128 = 112, and a smaller map gives 0.
        maxCameraX = Math.max(0, (mapWidth << 3) - 128);
        maxCameraY = Math.max(0, (mapHeight << 3) - 160);
    }

    /** The place of level levelId on the current map. */
    Placement findPlacement(int levelId)
    {
        for (int i = 0; i < placements.size(); i++)
        {
            Placement place = (Placement) placements.elementAt(i);
            if (place.type == levelId)
                return place;
        }
        return null;
    }

    /** Centres the camera on the player, clamped to the map's edges. */
    void updateView()
    {
        if (cameraLocked)
            return;
        // Positions hold 1/256 pixels; >> 8 gives pixels.
        cameraX = Math.min(Math.max((player.position.x >> 8) - 64, 0), maxCameraX);
        cameraY = Math.min(Math.max((player.position.y >> 8) - 106, 0), maxCameraY);
        camera.x = cameraX << 8;
        camera.y = cameraY << 8;
    }

    void returnTo(int state)
    {
        gameState = state;
    }

    void leaveEditor()
    {
        player.load(this);
        editingInGame = false;
    }

    /** The world's frame: entering it, walking, places, links, markers and its keys. */
    private void tickWorld(int key, long now)
    {
        // No level is played while the world runs, also after one was quit from its pause menu.
        currentLevel = null;
        if (transition >= 0)
        {
            // Transition 0 or 1, or a world not yet set up, starts at map 114, whose S line places
            // the sim.
            if (transition <= 1 || levels == null)
            {
                // A new or continued game starts at the first map's start.
                if (levels == null)
                    initGame();
                loadMap(114, 114, 117, 116, null, 2, 0);
                settings.playerName = player.name;
                settings.save();
            }
            // Returning from a minigame (3) keeps a loaded sim and its animation.
            if (transition != 3 || !player.loaded)
            {
                player.load(this);
                player.setAnimDir(21, -1);
            }
            editingInGame = false;
            transition = -1;
            updateView();
            // The world track plays once, not looping.
            playMusic(244, false);
        }
        leftSoftKey = 5;
        rightSoftKey = 6;
        // Soft keys and keys without a direction or fire action arrive as raw codes, which these
        // cases test.
        switch (key)
        {
        case -6:
            menu.row = 10;
            menu.col = -1;
            menu.tabIdx = 0;
            menu.inPanel = false;
            menu.popupIdx = -1;
            menu.listIdx = -1;
            menu.inventoryCount = 0;
            // Counts slots that hold items and whose icon frame is not -1.
            for (int slot = 12; slot < itemCounts.length; slot++)
                if (itemCounts[slot] > 0 && ItemTable.iconFrames[slot - 12] != -1)
                    menu.inventoryCount++;
            menu.bonusCount = settings.bonusStats.length;
            returnState = 2;
            gameState = 4;
            return;
        case -7:
            menu.startMenu(8, 6, 0, 7);
            gameState = 4;
            return;
        case KEY_NUM7:
            countStats();
            menu.selectedCell = player;
            menu.showHelp(0);
            leftSoftKey = -1;
            rightSoftKey = -1;
            gameState = 4;
            return;
        case KEY_NUM9:
            editingInGame = true;
            menu.selectedCell = player;
            menu.row = 6;
            menu.col = -1;
            menu.state = 16;
            menu.saveSelection();
            menu.loadAllSprites();
            menu.setMode(0, false);
            gameState = 4;
            return;
        }
        // 2 pixels per frame; right wins over left and down over up when both are held.
        int dx = (heldKeys & 16) != 0 ? 2 : (heldKeys & 8) != 0 ? -2 : 0;
        int dy = (heldKeys & 4) != 0 ? 2 : (heldKeys & 2) != 0 ? -2 : 0;
        int x = (player.position.x >> 8) + dx;
        int y = (player.position.y >> 8) + dy;
        // Bounds are checked before the tile lookup so the index stays inside mapData. Only the
        // target pixel is tested, and a blocked diagonal step stops both axes.
        if ((dx != 0 || dy != 0) && x >= 0 && y >= 0 && x < mapWidth << 3 && y < mapHeight << 3 && mapData[y >> 3][x >> 3] == 0)
        {
            player.position.x = x << 8;
            player.position.y = y << 8;
        }
        // 5 walking right or straight down, 7 for any other move, 21 standing. It is set only on a
        // change, so the animation is not restarted every frame.
        int walk = dx > 0 || dx == 0 && dy > 0 ? 5 : dx != 0 || dy != 0 ? 7 : 21;
        if (walk != player.animation.animation)
            player.setAnimDir(walk, -1);
        player.update(now);
        updateView();
        Placement place = null;
        // The last near place in the vector wins.
        for (int i = 0; i < placements.size(); i++)
        {
            Placement p = (Placement) placements.elementAt(i);
            if (isNear(p))
                place = p;
        }
        // teleported is cleared only once the player stands on no place, so arriving on a link's
        // target does not send the player straight back.
        if (place == null)
            teleported = false;
        currentPlacement = place;
        if (place != null && !teleported && place.links.size() > 0)
        {
            // A link takes the player to its place, on the other map where it leads there.
            short link[] = (short[]) place.links.elementAt(0);
            if (link[0] != currentMap)
                loadMap(link[0], 0, 0, 0, null, 2, 0);
            // link[2] is the 1-based index of the target in the placements of the map just loaded;
            // its sign is ignored.
            Placement target = (Placement) placements.elementAt(Math.abs(link[2]) - 1);
            player.position.x = target.x << 8;
            player.position.y = target.y << 8;
            teleported = true;
            currentPlacement = target;
            updateView();
        } else if (place != null && place.type > 0 && key == FIRE)
        {
            currentLevel = levels[place.type - 1];
            // Discovery is saved on entry, before any result.
            currentLevel.discovered = true;
            saveWorld();
            levelSelectActive = false;
            gameState = currentLevel.gameState;
            startLevel(gameState);
        }
        for (int i = 0; i < mapObjects.size(); i++)
        {
            Placement marker = (Placement) mapObjects.elementAt(i);
            // A marker is recorded once per map and position, and each new one is saved at once.
            if (isNear(marker) && !isCleared(marker))
            {
                clearedMarkers.addElement(new int[] { currentMap, marker.x, marker.y });
                saveWorld();
            }
        }
    }

    /** Whether the player stands on the place: within 8 pixels on both axes. */
    private boolean isNear(Placement place)
    {
        return Math.abs(place.x - (player.position.x >> 8)) < 8 && Math.abs(place.y - (player.position.y >> 8)) < 8;
    }

    private boolean isCleared(Placement marker)
    {
        for (int j = 0; j < clearedMarkers.size(); j++)
        {
            int entry[] = (int[]) clearedMarkers.elementAt(j);
            if (entry[0] == currentMap && entry[1] == marker.x && entry[2] == marker.y)
                return true;
        }
        return false;
    }

    /** Fills the statistics the panel of row 5 shows. */
    private void countStats()
    {
        itemsFound = 0;
        itemsTotal = itemCounts.length - 12;
        for (int slot = 12; slot < itemCounts.length; slot++)
            if (itemCounts[slot] > 0)
                itemsFound++;
        // Counts the cleared markers of all maps.
        secretsFound = clearedMarkers.size();
        levelsCleared = 0;
        for (int i = 0; i < levels.length; i++)
            if (levels[i].stars > 0)
                levelsCleared++;
        bonusesFound = 0;
        for (int i = 0; i < settings.bonusStats.length; i++)
            if (settings.bonusStats[i][0] > 0)
                bonusesFound++;
    }

    /** The map around the player: tiles, places, markers and the sim. */
    private void drawWorld(Graphics g)
    {
        Image tiles = loadImage(currentMap);
        // + binds tighter than >>, so this is (cameraY + 160) >> 3 and the partly shown tile at
        // the far edge is drawn too.
        for (int y = cameraY >> 3; y <= cameraY + 160 >> 3 && y < mapHeight; y++)
            for (int x = cameraX >> 3; x <= cameraX + 128 >> 3 && x < mapWidth; x++)
                g.drawRegion(tiles, mapData[y][x] << 3, 0, 8, 8, 0, (x << 3) - cameraX, (y << 3) - cameraY, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < placements.size(); i++)
        {
            Placement p = (Placement) placements.elementAt(i);
            // Blue for a link place, gold for a discovered level, dark gold otherwise.
            g.setColor(p.type == 0 ? 0x4040FF : levels[p.type - 1].discovered ? 0xFFD000 : 0xC08000);
            g.fillRect(p.x - cameraX - 6, p.y - cameraY - 4, 12, 8);
        }
        g.setColor(0xFF0000);
        for (int i = 0; i < mapObjects.size(); i++)
        {
            Placement marker = (Placement) mapObjects.elementAt(i);
            if (!isCleared(marker))
                g.fillRect(marker.x - cameraX - 2, marker.y - cameraY - 2, 5, 5);
        }
        player.draw(g, (player.position.x >> 8) - cameraX, (player.position.y >> 8) - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** The lines of a text resource. */
    static Vector readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = GameMidlet.class.getResourceAsStream(name);
            StringBuffer line = new StringBuffer();
            // Each byte becomes one char, with no multi-byte decoding. '\r' is dropped and a line
            // is stored only at '\n', so a last line without a closing newline is not kept.
            for (int c = in.read(); c != -1; c = in.read())
                if (c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r')
                    line.append((char) c);
            in.close();
        } catch (Exception e)
        {
            // A missing resource or a read error stops with the resource name.
            throw new RuntimeException(name);
        }
        return lines;
    }

    /** The numbers of a line, separated by spaces: decimal, or #RRGGBB. */
    static int[] numbers(String line)
    {
        Vector found = new Vector();
        int from = 0;
        line = line.trim();
        while (from < line.length())
        {
            int to = line.indexOf(' ', from);
            if (to < 0)
                to = line.length();
            String word = line.substring(from, to);
            // Empty words from repeated spaces are skipped: "3  #FF00 -1" gives {3, 65280, -1}.
            // Any other word throws NumberFormatException.
            if (word.length() > 0)
                found.addElement(new Integer(word.charAt(0) == '#' ? Integer.parseInt(word.substring(1), 16) : Integer.parseInt(word)));
            from = to + 1;
        }
        int n[] = new int[found.size()];
        for (int i = 0; i < n.length; i++)
            n[i] = ((Integer) found.elementAt(i)).intValue();
        return n;
    }

    /** Vertical gradient from rgbFrom at the top to rgbTo at the bottom. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int rgbFrom, int rgbTo)
    {
        for (int i = 0; i < h; i++)
        {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8)
            {
                int a = rgbFrom >> shift & 0xFF;
                int b = rgbTo >> shift & 0xFF;
                // + binds tighter than <<, so the blended channel is shifted into place. Red,
                // green and blue are blended and alpha is dropped. With h = 3 from 0x000000 to
                // 0x0000FF the rows get blue 0, 127 and 255, and max(h - 1, 1) keeps h = 1 from
                // dividing by zero.
                c |= a + (b - a) * i / Math.max(h - 1, 1) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }
}
