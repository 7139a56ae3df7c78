/*
 * Runs a sorting race: a queue of runners of two to four colour kinds walks right past a gate, and
 * as each one reaches it the player presses 3, 1, 7 or 9 to name its kind. reset builds the queue
 * and speed for the current level from GameTables.levelSettings. update moves the queue and judges
 * the runner at slots[progress], while paint draws the scene, score and progress from the same
 * fields. Stages run 0 (intro, wait for key 8), 1..3 (countdown), 4 (level banner), 5 (play) and 6
 * (result). A level whose right sorts reach targetCount resets into the next level; otherwise the
 * race ends. loadImages must run before reset, which reads runnerSprite, spacing and waterTile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen
    implements InputHandler
{

    public GameMidlet game;
    /**
     * Index in slots of the next runner to judge, 0..slotCount; reaching slotCount ends the level.
     */
    public int progress;
    /**
     * Maps kind 0..3 to a colour row of runnerSprite. It is reshuffled on each reset, and the
     * legend and the queue both go through it, so each kind keeps one colour within a level.
     */
    public int shuffledOrder[];
    public int slotCount;
    public int targetCount;
    /**
     * Zero-based; drawn as level + 1.
     */
    public int level;
    /**
     * Rate passed to runnerPos.moveTo for each step. It comes from the table up to level 4 and
     * grows in reset after that.
     */
    public int speed;
    public int score;
    public boolean paused;
    public int stage;
    /**
     * One entry per runner: [0] is the kind, [1] the state (0 waiting, 1 sorted right, 2 wrong or
     * missed; paint also draws 3 and 4), and [2] the x offset in pixels from the queue position.
     */
    public int slots[][];
    /**
     * Runners sorted right in this level, compared with targetCount when the last one is judged.
     */
    public int finishedCount;
    public int pendingCount;
    /**
     * Gap in pixels between queue positions, and the length of each step the queue takes.
     */
    public int spacing;
    public Image dialogImage;
    public Image background;
    public Image shade;
    public Image strip;
    public Image header;
    public Image ground;
    public Image progressBar;
    public Image legend;
    public Image waveTile;
    public Image waterTile;
    public Sprite tickerSprite;
    public Sprite runnerSprite;
    public Sprite finishSprite;
    public Gauge bridgeLayer;
    public Gauge midLayer;
    public Gauge upperLayer;
    public Gauge foreLayer;
    public MovingPoint waveOffset;
    /**
     * Only x is used: the whole queue's position in 8.8. Runner i is drawn at slots[i][2] plus
     * runnerPos.x >> 8.
     */
    public MovingPoint runnerPos;
    /**
     * Holds pixels directly, not 8.8, since paint uses gatePos.x without a shift.
     */
    public MovingPoint gatePos;
    public MovingPoint tickerPos;
    public MovingPoint waterOffset;
    public long now;
    public long frameTime;
    /**
     * End of the current countdown step or of the level banner; paint also hides the ticker until
     * it passes.
     */
    public long showUntil;
    public long raceStart;
    public TextRenderer textRenderer;

    public RaceScreen(GameMidlet midlet)
    {
        game = midlet;
    }

    public final void reset()
    {
        // Each position is swapped with a random index 0..3, so the result always holds each of
        // the four rows once.
        shuffledOrder = new int[4];
        for (int i = 0; i < 4; i++)
            shuffledOrder[i] = i;

        for (int j = 0; j < 4; j++)
        {
            int k = shuffledOrder[j];
            int i1 = Math.abs(game.random.nextInt() % 4);
            shuffledOrder[j] = shuffledOrder[i1];
            shuffledOrder[i1] = k;
        }

        progress = 0;
        slotCount = GameTables.levelSettings[Math.min(level, 4)][0];
        targetCount = GameTables.levelSettings[Math.min(level, 4)][1];
        // From level 5 onward, speed grows 25% on each reset, for example 150 becomes 187 and
        // then 233. Integer division truncates, so reset must not run before speed holds a base
        // value.
        if (level >= 5)
        {
            speed = (speed * 125) / 100;
        } else
        {
            speed = GameTables.levelSettings[level][2];
        }
        // Runner l starts left of the screen, one width plus l spacings back, so runner 0 enters
        // first. Kinds come from 0..variety - 1, so level 0 uses two kinds.
        slots = new int[slotCount][];
        for (int l = 0; l < slots.length; l++)
        {
            slots[l] = new int[3];
            slots[l][0] = Math.abs(game.random.nextInt() % GameTables.levelSettings[Math.min(level, 4)][3]);
            slots[l][1] = 0;
            slots[l][2] = -runnerSprite.width - l * spacing;
        }

        // 0x4000 is 64 << 8, so this water tile is centred at 64 plus its width in pixels.
        waterOffset = new MovingPoint(0x4000 + (waterTile.getWidth() << 8), 0);
        runnerPos = new MovingPoint(0, 0);
        // The queue starts its first step of one spacing at once.
        runnerPos.moveTo(spacing, 0, 0, speed);
        finishedCount = 0;
        paused = false;
        // The level banner shows first and gives way to play once update finds showUntil passed.
        stage = 4;
    }

    public final void paint(Graphics g)
    {
        for(int i = 0; i < 128; i += background.getWidth())
            g.drawImage(background, i, 0, 20);
        // All four gate layers share one anchor: a quarter runner width left of gatePos.x, and
        // 7/10 of the bridge layer's height above the background's bottom edge.
        bridgeLayer.draw(g, gatePos.x - (runnerSprite.width >> 2), background.getHeight() - (7 * bridgeLayer.height) / 10, bridgeLayer.frame, bridgeLayer.animation, 17);
        midLayer.draw(g, gatePos.x - (runnerSprite.width >> 2), background.getHeight() - (7 * bridgeLayer.height) / 10, 0, 1, 17);
        upperLayer.draw(g, gatePos.x - (runnerSprite.width >> 2), background.getHeight() - (7 * bridgeLayer.height) / 10, 0, 1, 17);
        foreLayer.draw(g, gatePos.x - (runnerSprite.width >> 2), background.getHeight() - (7 * bridgeLayer.height) / 10, bridgeLayer.frame, 0, 17);                
        GameMidlet.drawImage(g, shade, 0, 160, 36);
        if (frameTime > showUntil)
            tickerSprite.draw(g, gatePos.x - (runnerSprite.width >> 2), tickerPos.y >> 8, tickerSprite.frame, 0, 3);
        g.drawImage(header, 0, 2, 20);
        textRenderer.draw(g, (new StringBuffer()).append(game.strings[48]).append(Integer.toString(level + 1)).toString(), header.getWidth() >> 1, 2 + (header.getHeight() >> 1), 3);
        // Anchor 24 is TOP|RIGHT, so the same header image sits flush with the right edge under
        // the score.
        g.drawImage(header, 128, 2, 24);
        int i2 = score;
        textRenderer.draw(g, (new StringBuffer()).append(game.strings[49]).append(Integer.toString(i2)).toString(), 128 - (header.getWidth() >> 1), 2 + (header.getHeight() >> 1), 3);
        g.drawImage(ground, 0, 160, 36);
        // The bar is clipped to progress / slotCount of its width; a 60-pixel bar at progress 5 of
        // 10 shows 30 pixels. The table's smallest slotCount is 10.
        g.setClip(0, 160 - ground.getHeight(), (progress * progressBar.getWidth()) / slotCount, ground.getHeight());
        g.drawImage(progressBar, 0, 160, 36);
        g.setClip(0, 0, 128, 160);
        textRenderer.draw(g, (new StringBuffer()).append(Integer.toString(finishedCount)).append("/").append(Integer.toString(targetCount)).toString(), progressBar.getWidth() + 2, 160 - (ground.getHeight() >> 1), 6);
        // The legend is centred on the background's height; j is its top edge.
        int j = (background.getHeight() >> 1) - (legend.getHeight() >> 1);
        GameMidlet.drawImage(g, legend, 0, j, 20);
        // The strip under the legend is half width for three kinds, full width for four, and not
        // drawn for two.
        int k = GameTables.levelSettings[Math.min(level, 4)][3];
        if (GameTables.levelSettings[Math.min(level, 4)][3] >= 3)
        {
            int l = k <= 3 ? strip.getWidth() >> 1 : strip.getWidth();
            g.drawRegion(strip, 0, 0, l, strip.getHeight(), 0, 0, j + legend.getHeight(), 36);
        }
        // Legend runner i stands at the pair offsets[2i], offsets[2i + 1], drawn in its shuffled
        // colour row.
        for (int i1 = 0; i1 < k; i1++)
            runnerSprite.draw(g, 0 + GameTables.offsets[i1 << 1], j + GameTables.offsets[(i1 << 1) + 1], 0, shuffledOrder[i1], 33);

        // Wave tiles start one width left of 0 and shift right by waveOffset, which stays below
        // one tile width, so the row leaves no gap at the left edge.
        for (int j1 = -waveTile.getWidth(); j1 < 160; j1 += waveTile.getWidth())
            g.drawImage(waveTile, j1 + (waveOffset.x >> 8), background.getHeight(), 20);

        // State picks frame and row: 0 is still frame 0, 1 animates in the kind's colour, 2
        // animates in row 4, and 3 and 4 hold frame 2 in the kind's row or row 4.
        for (int k1 = 0; k1 < slots.length; k1++)
            if (slots[k1][1] == 0)
                runnerSprite.draw(g, slots[k1][2] + (runnerPos.x >> 8), background.getHeight() + waveTile.getHeight(), 0, shuffledOrder[slots[k1][0]], 36);
            else
            if (slots[k1][1] == 1)
                runnerSprite.draw(g, slots[k1][2] + (runnerPos.x >> 8), background.getHeight() + waveTile.getHeight(), runnerSprite.frame, shuffledOrder[slots[k1][0]], 36);
            else
            if (slots[k1][1] == 2)
                runnerSprite.draw(g, slots[k1][2] + (runnerPos.x >> 8), background.getHeight() + waveTile.getHeight(), runnerSprite.frame, 4, 36);
            else
            if (slots[k1][1] == 3)
                runnerSprite.draw(g, slots[k1][2] + (runnerPos.x >> 8), background.getHeight() + waveTile.getHeight(), 2, shuffledOrder[slots[k1][0]], 36);
            else
            if (slots[k1][1] == 4)
                runnerSprite.draw(g, slots[k1][2] + (runnerPos.x >> 8), background.getHeight() + waveTile.getHeight(), 2, 4, 36);

        finishSprite.draw(g, gatePos.x - (runnerSprite.width >> 1), background.getHeight(), finishSprite.frame, 0, 3);
        // Both water tiles are drawn after the runners, so they cover them where they overlap.
        g.drawImage(waterTile, waterOffset.x >> 8, background.getHeight(), 17);
        g.drawImage(waterTile, gatePos.x, background.getHeight(), 17);
        if(stage <= 3)
            game.drawStatus(g, stage);
        switch (stage)
        {
        case 0:
            game.font.setText(game.strings[95], 110);
            j = 10 + dialogImage.getWidth() + 8;
            i2 = 10 + dialogImage.getHeight() + game.smallFont.lineHeight + 8;
            int l1 = 64 - (j >> 1);
            int i3 = 80 - (i2 >> 1);
            GameScreen4.drawRoundBox(g, l1, i3, j, i2);
            GameScreen4.drawRoundBox(g, l1, i3, j, i2);
            g.drawImage(dialogImage, l1 + (j >> 1), i3 + game.smallFont.lineHeight + 5 + 4, 17);
            game.smallFont.draw(g, game.strings[32], l1 + (j >> 1), i3 + 2 + 5, 17);
            break;

        case 4:
            g.setColor(0);
            // The banner is a black box two text lines tall, centred on (64, 80), and filled one
            // pixel in.
            g.fillRect(32, 80 - textRenderer.lineHeight, 64, textRenderer.lineHeight << 1);
            g.setColor(9069416);
            g.fillRect(33, 80 - textRenderer.lineHeight + 1, 62, (textRenderer.lineHeight << 1) - 2);
            textRenderer.draw(g, (new StringBuffer()).append(game.strings[48]).append(Integer.toString(level + 1)).toString(), 64, 80, 3);
            break;

        case 6:
            game.drawStatus(g, 1, score);
            break;
        }
    }

    public final void loadImages()
    {
        dialogImage = GameMidlet.loadImage(250);
        background = GameMidlet.loadImage(251);
        shade = GameMidlet.loadImage(252);
        strip = GameMidlet.loadImage(253);
        header = GameMidlet.loadImage(254);
        ground = GameMidlet.loadImage(255);
        progressBar = GameMidlet.loadImage(256);
        legend = GameMidlet.loadImage(259);
        waveTile = GameMidlet.loadImage(260);
        waterTile = GameMidlet.loadImage(261);
        // The runner sheet has a colour row per kind and row 4 for a wrongly sorted runner; the
        // gate's parts share one sheet.
        runnerSprite = new Sprite(262, 202);
        tickerSprite = new Sprite(263, 203);
        finishSprite = new Sprite(263, 204);
        bridgeLayer = new Gauge(263, 205);
        midLayer = new Gauge(263, 206);
        upperLayer = new Gauge(263, 207);
        foreLayer = new Gauge(263, 208);
        textRenderer = game.font;
        // The gate stands in the middle, where its water tile meets the one at 64 + width.
        gatePos = new MovingPoint(64, 0);
        // The ticker shows in the gate, above the runners.
        tickerPos = new MovingPoint(0, 80 << 8);
        waveOffset = new MovingPoint(0, 0);
        // Runners walk half a width apart, so one is at the gate at a time.
        spacing = runnerSprite.width * 3 / 2;
    }

    public final void update(int key, long time)
    {
        frameTime = time;
        // Sprites animate by time in every stage; only bridgeLayer's frame is advanced, and
        // foreLayer reuses it.
        runnerSprite.update(time);
        tickerSprite.update(time);
        finishSprite.update(time);
        bridgeLayer.update(time);
        switch (stage)
        {
        case 0:
            if (key == 8)
            {
                stage = 1;
                showUntil = time + 1000;
            }
            break;

        case 1:
        case 2:
        case 3:
            // The countdown steps take 1000, 1000 and 500 ms, then the level banner shows for 1000 ms.
            if (time > showUntil)
            {
                showUntil = time + (stage == 2 ? 500 : 1000);
                stage++;
            }
            break;

        case 4:
            if (time > showUntil)
                stage = 5;
            break;

        case 5:
            // The queue moves on one spacing after another at the rate speed; the waves drift with it.
            runnerPos.step();
            // When a step ends, the next starts from the current pixel position, so the queue
            // never stops during play.
            if (!runnerPos.moving)
                runnerPos.moveTo((runnerPos.x >> 8) + spacing, 0, 0, speed);
            // waveOffset is runnerPos.x modulo one wave tile in 8.8, so the waves move with the
            // runners and wrap every tile width.
            waveOffset.x = runnerPos.x % (waveTile.getWidth() << 8);
            // The next runner to sort is slots[progress]. It is at the gate while its box holds the
            // gate's middle, gatePos.x - width / 2, and missed once past it. Keys 3, 1, 7 and 9 sort
            // it as kind 0..3, laid out like the legend.
            int x = slots[progress][2] + (runnerPos.x >> 8) - gatePos.x + (runnerSprite.width >> 1);
            // indexOf reads key as a character code, so '3' (51) gives 0, '1' 1, '7' 2, '9' 3, and
            // any other key -1.
            int kind = "3179".indexOf(key);
            // A runner is judged once missed, or when a sort key is pressed while it is at the
            // gate. A press before it arrives is ignored.
            if (x > 0 || kind >= 0 && x >= -runnerSprite.width)
            {
                // Right sets the runner going in its colour and scores 100 (all runners of levels 1-3
                // make 4500 and of 1-4 7000, two thresholds of GameTables.rewards[1]); wrong or missed
                // turns it to colour 4.
                if (kind == slots[progress][0] && x <= 0)
                {
                    slots[progress][1] = 1;
                    finishedCount++;
                    score += 100;
                } else
                {
                    slots[progress][1] = 2;
                }
                // After the last runner, reaching the target starts the next level, else the race ends.
                if (++progress == slotCount)
                    if (finishedCount >= targetCount)
                    {
                        level++;
                        // reset puts stage back to 4 and keeps the score, so the banner shows for
                        // 1000 ms before play resumes.
                        reset();
                        showUntil = time + 1000;
                    } else
                    {
                        stage = 6;
                        game.showResult(1, score);
                    }
            }
            break;

        case 6:
            if (key == 8)
                game.nextScreen = game.levelSelectActive ? 4 : 2;
            break;
        }
    }
}
