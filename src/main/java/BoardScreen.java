/*
 * Runs a timed matching round: sixteen tiles of four random faces sit on a turning carousel, and
 * the player presses keypad 1..4 to pick whichever of four dealt cards shows the current tile's
 * face. update advances a state machine (0 waits for key 8, 1..3 count down, 4 plays for a minute,
 * 5 shows the result and waits for key 8), and paint draws from the same fields, using the now
 * that update last set. A right pick uses up the card, highlights the tile, adds 100 and turns the
 * carousel to the next tile. When no unused card fits, one of five re-deals is spent. The round
 * ends when all sixteen tiles are matched, the re-deals run out or the minute is over; paint needs
 * loadImages and reset to have run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardScreen implements InputHandler
{

    /**
     * Re-deals allowed per round; a re-deal is only spent when no unused card fits the current
     * tile.
     */
    int totalCount;
    /**
     * Index in cells of the current tile, which is also the count matched so far, since tiles are
     * matched strictly in order 0..15; 16 means all are done.
     */
    int revealedCount;
    int usedCount;
    /**
     * The four dealt cards: [k][0] is the face on card k (0..3), and [k][1] is 1 once the card is
     * used up, 0 otherwise.
     */
    int[][] slots;
    /**
     * The sixteen tiles: [i][0] is the face 0..3, and [i][1] is 1 once matched, which makes paint
     * draw it from highlightedTiles.
     */
    int[][] cells;
    GameMidlet game;
    Image dialogImage;
    Image shadowImages[];
    Image background;
    Image wrongMark;
    Image tiles[];
    Image highlightedTiles[];
    Image cardImages[];
    /**
     * Card index 0..3 of the last pick; paint marks it while hideUntil lies ahead.
     */
    int selected;
    /**
     * End of the 500 ms in which the last pick, and the wrong mark if it failed, stays shown;
     * update takes no new pick before it.
     */
    long hideUntil;
    /**
     * Until this time the cards roll, each frame drawing random faces, and update takes no pick.
     */
    long flipTime;
    /**
     * End of the current countdown step in states 1..3, and of the minute of play in state 4.
     */
    long deadline;
    boolean solved;
    Sprite cursor;
    Sprite markers[];
    Sprite tileLabel;
    Sprite dealsLeftLabel;
    /**
     * Carousel rotation in 8.8. It is sent to revealedCount * 16, so each match turns the wheel by
     * one tile.
     */
    MovingPoint carouselAngle;
    /**
     * Only x is used: the small ring's centre in 8.8 (64 pixels after reset); its centre y is
     * fixed at 33 in paint.
     */
    MovingPoint ringCentre;
    boolean dismissed;
    int score;
    int state;
    long now;
    long lastUpdate;

    BoardScreen(GameMidlet midlet)
    {
        slots = new int[4][2];
        cells = new int[16][2];
        shadowImages = new Image[3];
        tiles = new Image[4];
        highlightedTiles = new Image[4];
        cardImages = new Image[4];
        markers = new Sprite[3];
        game = midlet;
    }

    final void paint(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);
        if (now > flipTime)
            g.drawImage(shadowImages[0], 64, 160, 33);
        else
            g.drawImage(shadowImages[1], 64, 161, 33);
        // i is the card row's bottom edge (anchor 36 is BOTTOM|LEFT), set on the shadow's top. j
        // centres four cards with three 3-pixel gaps; 28-pixel cards give (112 + 9) >> 1 = 60, so
        // j = 4.
        int i = 160 - shadowImages[0].getHeight();
        int j = 64 - ((cardImages[0].getWidth() << 2) + 9 >> 1);
        for (int k = 0; k < 4; k++)
        {
            if (now < flipTime)
                g.drawImage(cardImages[Math.abs(game.random.nextInt()) % 4], j, i, 36);
            else
            if (k == selected && hideUntil > now)
            {
                markers[2].draw(g, j + (cardImages[0].getWidth() >> 1), i - cardImages[0].getHeight(), k, 0, 33);
                // A right pick marks the card used at once, so solved keeps its face visible for
                // the 500 ms. A wrong pick on a used card shows no face.
                if (solved || slots[k][1] != 1)
                    g.drawImage(cardImages[slots[k][0]], j, i, 36);
            } else
            if (slots[k][1] == 1)
                markers[1].draw(g, j + (cardImages[0].getWidth() >> 1), i - cardImages[0].getHeight(), k, 0, 33);
            else
            {
                g.drawImage(cardImages[slots[k][0]], j, i, 36);
                markers[0].draw(g, j + (cardImages[0].getWidth() >> 1), i - cardImages[0].getHeight(), k, 0, 33);
            }

            j += cardImages[0].getWidth() + 3;
        }

        // tiles are placed on a ring; trigonometry results are fixed point
        for (int l = 9; l < 16; l++)
        {
            // Radius 5120 is 20 pixels in 8.8 around (ringCentre.x, 33). Since & binds after the
            // sums, the angle is (63 - 16 * l) & 0xff; tile 9 gives -81 & 0xff = 175.
            int i1 = (ringCentre.x >> 8) + (5120 * GameScreen2.cosine(0xff & 15 - (l << 4) + 48) >> 8 >> 8);
            int k1 = 33 + (5120 * GameScreen2.sine(0xff & 15 - (l << 4) + 48) >> 8 >> 8);
            if (cells[l][1] == 1)
                g.drawImage(highlightedTiles[cells[l][0]], i1, k1, 3);
            else
                g.drawImage(tiles[cells[l][0]], i1, k1, 3);
        }

        // Tiles 9..15 are drawn before 8 down to 0, so lower indices end on top where ring
        // neighbours overlap.
        for (int i2 = 8; i2 >= 0; i2--)
        {
            int j1 = (ringCentre.x >> 8) + (5120 * GameScreen2.cosine(0xff & 15 - (i2 << 4) + 48) >> 8 >> 8);
            int l1 = 33 + (5120 * GameScreen2.sine(0xff & 15 - (i2 << 4) + 48) >> 8 >> 8);
            if (cells[i2][1] == 1)
                g.drawImage(highlightedTiles[cells[i2][0]], j1, l1, 3);
            else
                g.drawImage(tiles[cells[i2][0]], j1, l1, 3);
        }

        // With the circle centred at y 48 and radius 50, this band lets only the lower arc, y 80
        // to 98, show.
        g.setClip(4, 80, 124, 34);
        for (int k2 = 0; k2 < 16; k2++)
        {
            // The carousel radius of 12800 is 50 pixels in 8.8, and carouselAngle is 8.8 as well. Each
            // index steps 16 angle units, so 16 tiles fill the 256-unit circle.
            int i3 = 64 + (12800 * GameScreen2.cosine(0xff & 15 - (k2 << 4) + 48 + (carouselAngle.x >> 8)) >> 8 >> 8);
            int j5 = 48 + (12800 * GameScreen2.sine(0xff & 15 - (k2 << 4) + 48 + (carouselAngle.x >> 8)) >> 8 >> 8);
            // Only a window is drawn: matched tiles more than seven behind and unmatched ones more
            // than seven ahead are skipped. With revealedCount 10, matched 3..9 and unmatched
            // 10..15 show.
            if (cells[k2][1] == 1)
            {
                if (revealedCount < k2 + 8)
                    g.drawImage(highlightedTiles[cells[k2][0]], i3, j5, 3);
            } else
            if (revealedCount + 8 > k2)
                g.drawImage(tiles[cells[k2][0]], i3, j5, 3);
        }

        // The current tile is drawn again over its neighbours with its marks; the guard keeps
        // cells[revealedCount] in range once all 16 are matched.
        if (revealedCount < 16)
        {
            // Once the carousel settles at revealedCount * 16, the angle is 63 - 16r + 16r = 63,
            // the spot where tile 0 starts.
            int j3 = 64 + (12800 * GameScreen2.cosine(0xff & 15 - (revealedCount << 4) + 48 + (carouselAngle.x >> 8)) >> 8 >> 8);
            int k5 = 48 + (12800 * GameScreen2.sine(0xff & 15 - (revealedCount << 4) + 48 + (carouselAngle.x >> 8)) >> 8 >> 8);
            if (cells[revealedCount][1] == 1)
                g.drawImage(highlightedTiles[cells[revealedCount][0]], j3, k5, 3);
            else
                g.drawImage(tiles[cells[revealedCount][0]], j3, k5, 3);
            // The wrong mark shows only for a failed pick, during its 500 ms.
            if (!solved && hideUntil > now)
                g.drawImage(wrongMark, j3, k5, 3);
            cursor.draw(g, j3, k5, cursor.frame, 0, 3);
            // The clip is reset before tileLabel so the label can extend above the carousel band.
            g.setClip(0, 0, 128, 160);
            tileLabel.draw(g, j3, k5 - (tiles[0].getHeight() >> 1), tileLabel.frame, 0, 33);
        }
        g.setClip(0, 0, 128, 160);
        // The frame is the re-deals left, 5 after reset down to 0.
        dealsLeftLabel.draw(g, 110, 48, totalCount - usedCount, 0, 3);
        game.font.draw(g, game.strings[142], 23, 73, 6);
        if(state <= 3)
            game.drawStatus(g, state);
        switch (state)
        {
        case 0:
            game.font.setText(game.strings[94], 110);
            // j and i are reused as the dialog's width and height: the image plus one small-font
            // line, with margins. The box is centred on (64, 80).
            j = 10 + dialogImage.getWidth() + 8;
            i = 10 + dialogImage.getHeight() + game.smallFont.lineHeight + 8;
            int j5 = 64 - (j >> 1);
            int i5 = 80 - (i >> 1);
            GameScreen4.drawRoundBox(g, j5, i5, j, i);
            GameScreen4.drawRoundBox(g, j5, i5, j, i);
            g.drawImage(dialogImage, j5 + (j >> 1), i5 + game.smallFont.lineHeight + 5 + 4, 17);
            game.smallFont.draw(g, game.strings[31], j5 + (j >> 1), i5 + 2 + 5, 17);
            break;
            
        case 4:
            // Whole seconds left, truncated, so 59999 ms still to go shows 59.
            game.font.draw(g, Integer.toString(Math.abs((int)((deadline - now) / 1000L))), 105, 73, 10);
            break;

        case 5:
            game.drawStatus(g, 0, score);
            break;
        }
    }

    final void loadImages()
    {
        background = GameMidlet.loadImage(240);
        dialogImage = GameMidlet.loadImage(241);
        // One shadow, drawn a pixel lower while the cards roll.
        shadowImages[0] = shadowImages[1] = GameMidlet.loadImage(242);
        wrongMark = GameMidlet.loadImage(243);
        // The four faces side by side: tiles above highlighted tiles in one sheet, cards in another.
        Image sheet = GameMidlet.loadImage(244);
        Image cards = GameMidlet.loadImage(245);
        Image labels = GameMidlet.loadImage(246);
        for (int i = 0; i < 4; i++)
        {
            // A face index selects the same column in every sheet: tiles are 16x16 with the plain
            // row at y 0 and the highlighted row at y 16, and cards are 28x36.
            tiles[i] = Image.createImage(sheet, i * 16, 0, 16, 16, 0);
            highlightedTiles[i] = Image.createImage(sheet, i * 16, 16, 16, 16, 0);
            cardImages[i] = Image.createImage(cards, i * 28, 0, 28, 36, 0);
        }
        // Card markers: key label, used card, selected card; one band each.
        for (int i = 0; i < 3; i++)
            markers[i] = new Sprite(Image.createImage(labels, 0, i * 8, 48, 8, 0), 210);
        cursor = new Sprite(247, 211);
        tileLabel = new Sprite(248, 212);
        dealsLeftLabel = new Sprite(249, 213);
    }

    final void reset()
    {
        carouselAngle = new MovingPoint(0, 0);
        ringCentre = new MovingPoint(64 << 8, 0);
        for (int i = 0; i < 16; i++)
        {
            // Faces are drawn independently, so repeats are common. After any deal, each face is
            // still on exactly one card.
            cells[i][0] = Math.abs(game.random.nextInt()) % 4;
            cells[i][1] = 0;
        }
        // Re-deals allowed, shown as totalCount - usedCount left (dealsLeftLabel frames 0..totalCount).
        totalCount = 5;
        // State 0 shows the intro dialog until key 8.
        usedCount = revealedCount = score = state = 0;
        deal();
    }

    // The four faces in a random order, so the current tile always has a card; they roll until flipTime.
    private void deal()
    {
        // Inside-out shuffle: card k takes the face held at a random j in 0..k, and j takes k, so
        // the four cards end holding 0..3 once each. With j == k the card simply gets k. Every
        // card is also marked unused.
        for (int k = 0; k < 4; k++)
        {
            int j = Math.abs(game.random.nextInt()) % (k + 1);
            slots[k][0] = slots[j][0];
            slots[j][0] = k;
            slots[k][1] = 0;
        }
        flipTime = now + 1000L;
    }

    final void update(int key, long time)
    {
        // now is stored for paint as well, so both use this frame's time.
        lastUpdate = now;
        now = time;
        // The carousel keeps turning in every state, including during the result.
        carouselAngle.step();
        switch (state)
        {
        case 0:
            if (key == 8)
            {
                state = 1;
                deadline = now + 1000L;
            }
            break;

        case 1:
        case 2:
        case 3:
            // The countdown steps take 1000, 1000 and 500 ms; play lasts a minute from a new deal.
            if (now > deadline)
            {
                // The next step's length is chosen before state is raised: leaving 1 gives 1000 ms
                // and leaving 2 gives 500. On reaching 4, it is replaced by the minute of play,
                // plus a fresh deal that costs no re-deal.
                deadline = now + (state == 1 ? 1000L : 500L);
                if (++state == 4)
                {
                    deadline = now + 60000L;
                    deal();
                }
            }
            break;

        case 4:
            boolean end = now >= deadline;
            // Nothing is decided while the cards roll or a pick is shown.
            if (!end && now >= flipTime && now >= hideUntil)
            {
                // k becomes the first unused card whose face matches the current tile, or 4 if
                // none does; the revealedCount guard keeps cells in range.
                int k = 0;
                while (revealedCount < 16 && k < 4 && (slots[k][1] == 1 || slots[k][0] != cells[revealedCount][0]))
                    k++;
                if (revealedCount == 16)
                    end = true;
                else
                if (k == 4)
                {
                    // No unused card fits the current tile: deal again while deals are left.
                    if (usedCount == totalCount)
                        end = true;
                    else
                    {
                        usedCount++;
                        deal();
                    }
                } else
                if (key >= 49 && key <= 52)
                {
                    // Keypad 1..4 picks a card; a right one is used up, its tile highlighted and the wheel turns on.
                    selected = key - 49;
                    hideUntil = now + 500L;
                    // Picking a used card always fails, even when its face matches.
                    solved = slots[selected][1] != 1 && slots[selected][0] == cells[revealedCount][0];
                    if (solved)
                    {
                        slots[selected][1] = cells[revealedCount][1] = 1;
                        score += 100;
                        revealedCount++;
                        carouselAngle.moveTo(revealedCount << 4, 0, 0, 256);
                    }
                }
            }
            if (end)
            {
                state = 5;
                // This runs once, because state leaves 4 here.
                game.showResult(0, score);
            }
            break;

        case 5:
            if (key == 8)
                game.nextScreen = game.levelSelectActive ? 4 : 2;
            break;
        }
    }
}
