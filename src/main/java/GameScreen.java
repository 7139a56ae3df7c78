/*
 * Runs a ball game screen. update drives a phase machine: a start prompt, a timed countdown,
 * serving, a rally and a result. paint draws a cached backdrop, the bars, the ball, four sprite
 * layers that share the lead sprite's position, a road strip, a tilt marker and the score. The
 * caller feeds update the pressed key code and the current time on each frame. initBackdrop must
 * run after random is set and before the first paint. Physics steps run at most once per update,
 * and only after elapsedTime passes nextTickTime.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  implements InputHandler  
{
  GameMidlet game;
	        
  /**
   * Four animation layers drawn stacked at the lead sprite's position; only leadSprite's position
   * and animation drive movement and game tests.
   */
  public Gauge leadSprite;
  public Gauge secondSprite;
  public Gauge thirdSprite;
  public Gauge fourthSprite;
	                  
  /**
   * Bars with x in 8.8 fixed point; special 1 marks a penalty bar that costs 200 points when hit,
   * 0 an ordinary bar that scores.
   */
  public Vector bars;
  /**
   * Blocks in plain pixel coordinates, used only when the backdrop cache is built.
   */
  private Vector backdropBlocks;
  /**
   * x, y, dx and dy are court position and speed per physics step; z is height above ground and vz
   * its vertical speed.
   */
  public MovingPoint ball;
	                  
  public TextRenderer font;
  public Random random;
	  	        
  public Sprite barSprite;
  public Image iconSheet;
  /**
   * Built on the first paint and never cleared here, so backdropBlocks changes after that are not
   * redrawn.
   */
  private Image backdropCache;
  public Image groundImage;
  public Image roadImage;
  public Image frameImage;
  public Image overlayImage;
	        
  public int score;
  /**
   * Consecutive top-wall returns since the last lost ball; it scales bar bonuses.
   */
  public int streak;
  public int level;
  /**
   * 0 ends the game on the first lost ball; 1 is the 60-second round with bars.
   */
  public int gameMode;
	        
  /**
   * Predicted 8.8 x where the player should stand, or -1 when nothing is targeted.
   */
  private int targetX;
  /**
   * 0 prompt, 1 to 3 countdown, 4 ready to serve, 5 ball tossed, 6 rally, 7 result.
   */
  public int phase;
  /**
   * Eased horizontal offset of the tilt marker; tiltSteps counts the easing frames left, and 0 or
   * -1 means idle.
   */
  public int smoothedTilt;
  public int tiltSteps;
  /**
   * Row height in pixels of the backdrop block lanes.
   */
  private int laneHeight;
  public int barSize;
  public int barHeight;
  public long elapsedTime;
  /**
   * Milliseconds spent in phases 4 to 6; mode 1 ends the round at 60000.
   */
  public long roundTime;
  public long nextTickTime;
	        
  /**
   * End of a countdown stage in phases 1 to 3; in phase 6 the close of a 250 ms swing window, and
   * -1 when none is open.
   */
  private long phaseDeadline;
  /**
   * Time given to the previous update; 0 before the first call, so the first frame adds no elapsed
   * time.
   */
  public long lastFrameTime;
                            
  public GameScreen(GameMidlet midlet, int mode)
  {
    game = midlet;
    gameMode = mode;
  }

  /**
   * Sets every layer to the same animation and loop count; the fourth layer uses the animation
   * number 11 lower.
   */
  public final void setLayerAnimation(int animation, int loops)
  {
    leadSprite.mode = 2;
    secondSprite.mode = 2;
    thirdSprite.mode = 2;
    fourthSprite.mode = 2;
    leadSprite.setAnimation(animation);
    secondSprite.setAnimation(animation);
    thirdSprite.setAnimation(animation);
    fourthSprite.setAnimation(animation - 11);
    leadSprite.loopsLeft = loops;
    secondSprite.loopsLeft = loops;
    thirdSprite.loopsLeft = loops;
    fourthSprite.loopsLeft = loops;
  }

  /**
   * Sends every current bar off toward y -1 over 800, then lays out a new row from left to right,
   * with each bar randomly placed inside its own gap.
   */
  public final void spawnObstacles()
  {
    int i;
    for(i = 0; i < bars.size(); i++)
    {
      MovingPoint movingpoint = (MovingPoint)bars.elementAt(i);
      movingpoint.moveTo(movingpoint.x >> 8, -1, 0, 800);
    }

    // Bar count is level/2 clamped to 1..4, and penalty bars number at most one fewer; e.g. level
    // 5 gives 2 bars and min(1, 1) = 1 penalty.
    int j = Math.max(Math.min(level / 2, 4), 1);
    int k = Math.min(j - 1, level / 4);
    // Even gap left by the bars across the 118-pixel field; with barSize 20 and 2 bars it is
    // (118-40)/3 = 26. It must be positive, since random % 0 throws ArithmeticException.
    int l = (118 - barSize * j) / (j + 1);
    i = 5 + l;
    for(int i1 = 0; i1 < j; i1++)
    {
      // x is the running edge plus 0 to l-1 pixels; abs keeps a negative remainder from shifting
      // the bar left.
      int j1 = i + Math.abs(random.nextInt() % l);
      MovingPoint movingpoint1 = new MovingPoint(j1 << 8, 0);
      movingpoint1.special = 0;
      // Each bar has a k*100/j percent chance of being a penalty, and k falls as penalties are
      // placed, so at most k appear.
      if(k > 0 && Math.abs(random.nextInt() % 100) <= (k * 100) / j)
      {
        movingpoint1.special = 1;
        k--;
      }
      // Bars start at y 0 and slide to barHeight over 400; moveTo is given pixel x here, while the
      // constructor got j1 << 8.
      movingpoint1.moveTo(j1, barHeight, 0, 400);
      bars.addElement(movingpoint1);
      // The next edge is this bar's right side; the loop stops once another bar would pass x 123.
      if((i = j1 + barSize) + barSize > 123)
        break;
    }

  }

  // Positions and speeds are kept in 8.8 fixed point.
  public final void update(int i, long l)
  {
    // The frame delta goes to elapsedTime, and to roundTime only in serve and rally phases, so the
    // countdown does not use up the round clock.
    if(lastFrameTime > 0L)
    {
      elapsedTime += l - lastFrameTime;
      if(phase >= 4 && phase < 7)
        roundTime += l - lastFrameTime;
    }
    lastFrameTime = l;
    // j is the ball's y distance from the hit line, which sits 24 pixels (6144) above the lead
    // sprite. k turns j into a sideways spin factor that is zero within 100 units; e.g. j 2199
    // gives 3.
    int j = ball.y - (leadSprite.position.y - 6144);
    int k = Math.abs(j) >= 100 ? j / 733 : 0;
    targetX = ball.x;
    // Projects where the ball will come down. An incoming ball uses its remaining distance to the
    // lead sprite; an outgoing one adds the trip up to the wall at 40 pixels (10240) and back.
    // That distance is scaled by dx/|dy|.
    if(ball.dy != 0)
    {
      int i1;
      if(ball.dy > 0)
        i1 = leadSprite.position.y - ball.y;
      else
        i1 = leadSprite.position.y - 10240 + (ball.y - 10240);
      targetX += (ball.dx * i1) / Math.abs(ball.dy);
    }
    switch(phase)
    {
      case 0:
        // Key 8 leaves the prompt and starts the first 1000 ms countdown stage.
        if(i == 8)
        {
          phase = 1;
          phaseDeadline = elapsedTime + 1000L;
        }
        break;

      case 1:
      case 2:
      case 3:
        // Countdown stages last 1000, 1000 and 500 ms; the checks fall through, so several stages
        // can pass in one long frame.
        if(phase == 1 && elapsedTime > phaseDeadline)
        {
          phaseDeadline = elapsedTime + 1000L;
          phase = 2;
        }
        if(phase == 2 && elapsedTime > phaseDeadline)
        {
          phaseDeadline = elapsedTime + 500L;
          phase = 3;
        }
        if(phase == 3 && elapsedTime > phaseDeadline)
        {
          phase = 4;
          phaseDeadline = -1L;
        }
        leadSprite.update(elapsedTime);
        secondSprite.update(elapsedTime);
        thirdSprite.update(elapsedTime);
        fourthSprite.update(elapsedTime);
        break;

      case 4:
      case 5:
        switch(i)
        {
          case 8:
          case 53:
            // A serve press needs the ball on the ground and the idle loop 11 showing; it tosses
            // the ball from 20 pixels right of the player with upward speed 400.
            if(phase == 4 && ball.z <= 0 && leadSprite.animation == 11)
            {
              ball.x = leadSprite.position.x + (20 << 8);
              ball.y = leadSprite.position.y - 6144;
              ball.z = (leadSprite.height >> 1) << 8;
              ball.vz = 400;
              setLayerAnimation(12, 1);
              phase = 5;
            } else
            if(phase == 5 && ball.z >= 600)
            {
              // On a second press, once the toss is at least 600 high, the ball is hit straight up
              // at dy -800 and the rally starts.
              ball.z = (leadSprite.height >> 1) << 8;
              ball.dx = 0;
              ball.dy = -800;
              ball.vz = 0;
              setLayerAnimation(13, 1);
              phase = 6;
            }
            break;
        }
        // In mode 1 the player walks toward the nearest ordinary bar's aim point, 26 pixels (6656)
        // left of the bar's centre; penalty bars are never chosen. In mode 0 targetX stays -1, so
        // the player stands still.
        targetX = -1;
        if(gameMode == 1)
        {
          for(int j1 = bars.size() - 1; j1 >= 0; j1--)
          {
            MovingPoint movingpoint = (MovingPoint)bars.elementAt(j1);
            int k1 = (movingpoint.x + (barSize >> 1 << 8)) - 8192;
            k1 += 1536;
            if((Math.abs(k1 - leadSprite.position.x) < Math.abs(leadSprite.position.x - targetX) || targetX < 0) && movingpoint.special == 0)
              targetX = k1;
            movingpoint.step();
          }

        }
        // Movement is capped at 500 (about 2 pixels) per tick and plays walk animation 14 going
        // right and 15 going left.
        if(elapsedTime > nextTickTime && targetX > 0)
        {
          if(leadSprite.mode == 0 && leadSprite.animation != 12)
            setLayerAnimation(11, -1);
          if(leadSprite.position.x < targetX)
          {
            leadSprite.position.x += Math.min(500, targetX - leadSprite.position.x);
            if(leadSprite.animation != 14)
              setLayerAnimation(14, 1);
          } else
          if(leadSprite.position.x > targetX)
          {
            leadSprite.position.x -= Math.min(500, leadSprite.position.x - targetX);
            if(leadSprite.animation != 15)
              setLayerAnimation(15, 1);
          }
        }
        if(gameMode == 1 && roundTime >= 60000L)
        {
          phase = 7;
          game.showResult(2, score);
        }
        // Gravity takes 34 from vz each tick; a toss that lands before being hit returns the
        // screen to the ready state.
        if(elapsedTime > nextTickTime)
        {
          ball.vz -= 34;
          ball.z += ball.vz;
          if(ball.z <= 0)
          {
            ball.z = 0;
            if(phase == 5)
            {
              phase = 4;
              setLayerAnimation(11, -1);
            }
          }
        }
        leadSprite.update(elapsedTime);
        secondSprite.update(elapsedTime);
        thirdSprite.update(elapsedTime);
        fourthSprite.update(elapsedTime);
        break;

      case 6:
        switch(i)
        {
          case 8:
          case 53:
            // A press opens a 250 ms swing window unless a swing animation, 16 or 17, is already
            // playing.
            if(leadSprite.animation != 17 && leadSprite.animation != 16)
              phaseDeadline = elapsedTime + 250L;
            break;
        }
        if(phaseDeadline > 0L)
        {
          if(elapsedTime >= phaseDeadline)
            phaseDeadline = -1L;
          // The hit zone is 4400 (about 17 pixels) either way of the hit line. A hit sends the
          // ball up with dx = ±k*80; the sign comes from which side of the player the ball is on,
          // and e.g. k 3 gives a size of 240.
          if(Math.abs(j) <= 4400)
          {
            phaseDeadline = -1L;
            ball.dy = -800;
            ball.vz = 300;
            if(ball.x < leadSprite.position.x)
            {
              setLayerAnimation(17, 1);
              ball.dx = -k * 80;
            } else
            {
              setLayerAnimation(16, 1);
              ball.dx = k * 80;
            }
          }
        }
        if(elapsedTime > nextTickTime)
        {
          ball.vz -= 34;
          ball.x += ball.dx;
          ball.z += ball.vz;
          // Inside the hit zone a falling ball moves at half its downward speed, so it stays
          // longer in reach.
          if(ball.dy > 0 && Math.abs(j) <= 4400)
            ball.y += ball.dy >> 1;
          else
            ball.y += ball.dy;
          // On landing the bounce keeps an upward speed of at least 600, and dx and dy each shift
          // 68 toward zero.
          if(ball.z <= 0)
          {
            ball.z = 0;
            ball.vz = Math.abs(ball.vz) - 68;
            ball.vz = Math.max(ball.vz, 600);
            if(ball.dy != 0)
              if(ball.dy > 0)
                ball.dy -= 68;
              else
                ball.dy += 68;
            if(ball.dx != 0)
              if(ball.dx > 0)
                ball.dx -= 68;
              else
                ball.dx += 68;
          }
          // Reaching the top wall at y 40 between x 5 and 123 scores 10, extends the streak and
          // turns dy downward. A dx of size 240 or more, and a rising vz, each lose 68.
          if(ball.y <= 10240 && ball.x >= (5 << 8) && ball.x <= (123 << 8))
          {
            streak++;
            score += 10;
            ball.y = 10240;
            ball.dy = -Math.min(ball.dy, 800);
            if(Math.abs(ball.dx) >= 240)
              if(ball.dx > 0)
                ball.dx -= 68;
              else
              if(ball.dx < 0)
                ball.dx += 68;
            if(ball.vz > 0)
              ball.vz -= 68;
            // Every bar spanning the ball's x is knocked off. An ordinary bar adds 50 per streak,
            // capped at 500 (streak 3 gives 150, streak 12 gives 500); a penalty bar takes 200.
            for(int k1 = 0; k1 < bars.size(); k1++)
            {
              MovingPoint movingpoint1 = (MovingPoint)bars.elementAt(k1);
              if(ball.x >= movingpoint1.x && ball.x <= movingpoint1.x + (barSize << 8))
              {
                switch(movingpoint1.special)
                {
                  case 0:
                    score += Math.min(50 * streak, 500);
                    break;

                  case 1:
                    score -= 200;
                    break;
                }
                movingpoint1.moveTo(movingpoint1.x >> 8, -1, 0, 800);
              }
            }

          }
          // Leaving by the sides, the top, or the bottom past 160 pixels outside the hit zone
          // loses the ball. Mode 0 then ends the game; mode 1 returns to serving and skips the
          // rest of this frame.
          if(ball.x <= 0 || ball.x > (128 << 8) || ball.y > (160 << 8) && Math.abs(j) > 4400 || ball.y <= 0)
          {
            streak = 0;
            ball.z = -1;
            ball.vz = -1;
            ball.y = leadSprite.position.y - 6144;
            if(gameMode == 0)
            {
              phase = 7;
              game.showResult(2, score);
            } else
            {
              phaseDeadline = -1L;
              phase = 4;
              setLayerAnimation(11, -1);
              return;
            }
          }
          if(gameMode == 1 && roundTime >= 60000L)
          {
            phase = 7;
            game.showResult(2, score);
          }
          // While idle or walking, the player stays put if targetX is within 48 pixels (12288) of
          // both points 26 pixels either side of it. Otherwise it steps, at most 500, so the
          // nearer of those points lands on targetX; position.dx holds the destination.
          if(leadSprite.animation == 11 || leadSprite.animation == 15 || leadSprite.animation == 14)
          {
            int k1 = leadSprite.position.x + 8192 - 1536;
            int i2 = leadSprite.position.x - 8192 + 1536;
            int l2 = Math.abs(targetX - k1);
            int i3 = Math.abs(targetX - i2);
            if(l2 <= 12288 && i3 <= 12288)
            {
              if(leadSprite.animation != 11)
                setLayerAnimation(11, -1);
            } else
            {
              leadSprite.position.dx = 0;
              if(l2 <= i3)
                leadSprite.position.dx = targetX - 8192 + 1536;
              else
                leadSprite.position.dx = targetX + 8192 - 1536;
              if(leadSprite.position.dx != 0)
              {
                int l3 = Math.max(Math.min(leadSprite.position.dx - leadSprite.position.x, 500), -500);
                leadSprite.position.x += l3;
                if(l3 > 0 && leadSprite.animation != 14)
                  setLayerAnimation(14, 1);
                else
                if(l3 < 0 && leadSprite.animation != 15)
                  setLayerAnimation(15, 1);
              } else
              if(leadSprite.animation != 11)
                setLayerAnimation(11, -1);
            }
          }
        }
        leadSprite.update(elapsedTime);
        secondSprite.update(elapsedTime);
        thirdSprite.update(elapsedTime);
        fourthSprite.update(elapsedTime);
        // Bars are walked backwards so a removal does not skip an element; once no ordinary bar
        // remains, level rises and a new row spawns.
        if(gameMode == 1)
        {
          int l1 = 0;
          for(int j2 = bars.size() - 1; j2 >= 0; j2--)
          {
            MovingPoint movingpoint2 = (MovingPoint)bars.elementAt(j2);
            movingpoint2.step();
            if(movingpoint2.special != 1)
              l1++;
            if(!movingpoint2.persistent && movingpoint2.y <= 0)
              bars.removeElementAt(j2);
          }

          if(l1 == 0)
          {
            level++;
            spawnObstacles();
          }
        }
        if(leadSprite.mode == 0)
          setLayerAnimation(11, -1);
        break;

      case 7:
        switch(i)
        {
          case 8:
          case 53:
            // Either confirm key asks the midlet for screen 4 or screen 2, depending on
            // levelSelectActive.
            if(game.levelSelectActive)
            {
              game.nextScreen = 4;
            } else
            {
              game.nextScreen = 2;
            }
        }
        break;
    }
		                                        
    // Physics steps run only once elapsedTime has passed nextTickTime; the next step then waits at
    // least 10 ms.
    if(elapsedTime > nextTickTime)
    {
			nextTickTime = elapsedTime + 10L;
    }
  }

  /**
   * Draws back to front: the cached backdrop, the bars, the ball and its shadow, the player
   * layers, road and ground, the tilt marker, then the score, the timer and any prompt or status.
   */
  public final void paint(Graphics g)
  {        
    int i = 0;
    int k = 0;
    int j1 = 0;
    int k1 = 0;
    int l1 = 0;
    int i2 = 0;
    // The backdrop is drawn once into a mutable image and kept as an immutable copy; building it
    // needs backdropBlocks from initBackdrop.
    if(backdropCache == null)
    {
      Image image = Image.createImage(128, 160);
      Graphics graphics = image.getGraphics();
      graphics.setColor(8962394);
      graphics.fillRect(0, 0, 128, 160);
      graphics.setColor(14958102);
      graphics.fillRect(5, 39, 118, 110);
      graphics.setColor(15658734);
      graphics.drawRect(13, 39, 102, 92);
      graphics.drawRect(14, 39, 102, 91);
      graphics.drawRect(29, 39, 70, 92);
      graphics.drawRect(30, 39, 70, 91);
      graphics.drawRect(29, 39, 70, 46);
      graphics.drawRect(30, 39, 70, 45);
      graphics.drawLine(63, 39, 63, 85);
      graphics.drawLine(64, 39, 64, 85);
      graphics.setColor(10702419);
      graphics.fillRect(5, 10, 118, 30);
      for(int j2 = 0; j2 < backdropBlocks.size(); j2++)
      {
        MovingPoint movingpoint = (MovingPoint)backdropBlocks.elementAt(j2);
        k = movingpoint.x;
        i2 = movingpoint.y;
        graphics.setColor(10900819);
        graphics.fillRect(k + 1, i2, 12, laneHeight - 1);
        graphics.setColor(9584968);
        graphics.fillRect(k, i2 + 1, 13, laneHeight - 2);
      }

      backdropCache = Image.createImage(image);
    }
    g.drawImage(backdropCache, 0, 0, 20);
    i = 10240;
    // Bars are clipped to the wall area above y 42.
    g.setClip(0, 0, 128, (i >> 8) + 2);
    if(gameMode == 1)
    {            
      for(int k2 = 0; k2 < bars.size(); k2++)
      {
        MovingPoint movingpoint2 = (MovingPoint)bars.elementAt(k2);
        k1 = barSize >> 1;
        i2 = barHeight >> 1;
        // Bar y is measured upward from 2 pixels below the wall line, so arriving bars slide up
        // from the wall as their y grows.
        k = 10240 - movingpoint2.y;
        k += 512;
        j1 = movingpoint2.x;
        j1 += k1 << 8;
        barSprite.draw(g, j1 >> 8, (k >> 8) + i2, movingpoint2.special, 0, 3);
      }

    }
		        
    g.setClip(0, 0, 128, 160);
    // The ball shows while tossed and during the rally; a ground shadow is drawn first, with the
    // ball raised above it by z.
    if(phase >= 6 || phase >= 4 && ball.z > 0)
    {
      g.setColor(0);
      g.fillArc((ball.x >> 8) - 3, (ball.y >> 8) - 3, 6, 6, 0, 360);
      g.setColor(1163454);
      g.fillArc((ball.x >> 8) - 3, ((ball.y >> 8) - 3) - (ball.z >> 8), 6, 6, 0, 360);
    }
            
    // All four layers are drawn at the lead sprite's position, so they move as one figure.
    leadSprite.draw(g, leadSprite.position.x >> 8, leadSprite.position.y >> 8, leadSprite.frame, leadSprite.animation, 33);
    secondSprite.draw(g, leadSprite.position.x >> 8, leadSprite.position.y >> 8, secondSprite.frame, secondSprite.animation, 33);
    thirdSprite.draw(g, leadSprite.position.x >> 8, leadSprite.position.y >> 8, thirdSprite.frame, thirdSprite.animation, 33);
    fourthSprite.draw(g, leadSprite.position.x >> 8, leadSprite.position.y >> 8, fourthSprite.frame, fourthSprite.animation, 33);
		        		        
    i = roadImage.getHeight();
    i2 = 0;
    j1 = leadSprite.position.y - 6144 - ball.y;
    k1 = 2;
    k1 = Math.max(1, k1);
    k1 = Math.min(k1, 0);
    l1 = 0;
    // Road tiles are half the road image wide: a left tile, repeated middle tiles, a tile ending
    // two tiles from the right edge, then a mirrored (transform 2) left half at the right edge.
    k1 = roadImage.getWidth() >> 1;
				        
    int l2 = k1;
    g.setClip(0, 0, l2, 160);
    g.drawImage(roadImage, 0, 160, 36);
				        
    for(int j3 = l2 + 0; j3 < 128 - (l2 << 1); j3 += l2)
    {
      g.setClip(j3, 0, l2, 160);
      g.drawImage(roadImage, j3 - l2, 160, 36);
    }
		        		        
    g.setClip(128 - (l2 << 1), 0, l2, 160);
    g.drawImage(roadImage, 128 - (l2 << 1) - l2, 160, 36);
    g.setClip(0, 0, 128, 160);
    g.drawRegion(roadImage, 0, 0, l2, roadImage.getHeight(), 2, 128, 160, 40);
    // The ground image is right-aligned at the centre and a mirrored copy is left-aligned there,
    // giving a symmetric pair.
    g.drawImage(groundImage, 64, 160, 40);
    g.drawRegion(groundImage, 0, 0, groundImage.getWidth(), groundImage.getHeight(), 2, 64, 160, 36);
    // Beyond the 4400 zone the marker offset spans 32 to 63 pixels, scaled over the distance from
    // the wall to the hit line. Inside the zone it is j1*32/4400, e.g. j1 2200 gives 16. It flips
    // when the target lies right of the player.
    k = leadSprite.position.y - 6144 - 10240;
    int i3 = 32 + ((Math.abs(j1) - 4400) * 31) / (k - 4400);
    if(j1 < 0)
      i3 = -i3;
    if(Math.abs(j1) < 4400)
      i3 = (j1 << 5) / 4400;
    if(targetX > leadSprite.position.x)
      i3 = -i3;
    // A jump of more than 32 starts a 10-frame ease; each frame closes 1/tiltSteps of the gap, and
    // the last frame snaps to the target. tiltSteps -1 then lets the next jump start a new ease.
    if(Math.abs(smoothedTilt - i3) > 32 && tiltSteps <= 0)
      tiltSteps = 10;
    else
    if(tiltSteps > 0)
    {
      smoothedTilt += (i3 - smoothedTilt) / tiltSteps;
      tiltSteps--;
      if(tiltSteps <= 0)
      {
        tiltSteps = -1;
        smoothedTilt = i3;
      }
    } else
    {
      smoothedTilt = i3;
    }
    // The marker is centred on x 63, clamped to 7..121, and drawn halfway up the road image's
    // height above the bottom.
    i3 = Math.max(Math.min(l1 + 63 + smoothedTilt, 121), 7);
    g.setColor(0);
    g.fillArc(i3 - 3, 160 - (i >> 1) - 3, 8, 8, 0, 360);
    g.setColor(1163454);
    g.fillArc(i3 - 3, 160 - (i >> 1) - 3, 6, 6, 0, 360);
		        
    g.drawImage(frameImage, 128, 0, 24);
    int j3 = score;		                
    font.draw(g, Integer.toString(j3), 124, 6, 10);
    if(gameMode == 1)
    {
      // Shows the remaining round time as seconds and hundredths, e.g. 42375 ms shows 42.37.
      j3 = Math.max((int)(60000L - roundTime), 0);
      int k3 = j3 / 1000;
      j3 = (j3 % 1000) / 10;
      g.drawImage(overlayImage, 0, 0, 20);
      font.draw(g, (new StringBuffer()).append(Integer.toString(k3)).append(".").append(Integer.toString(j3)).toString(), 43, 6, 3);
    }
		        		        		        
    // The prompt box is sized around the icon plus one text line and centred on (64, 80); paint
    // stops there.
    if(phase == 0)
    {
      game.font.setText(game.strings[96], 110);
      int boxWidth = iconSheet.getWidth() + 10 + 8;
      j3 = iconSheet.getHeight() + game.smallFont.lineHeight + 10 + 8;
      int boxX = 64 - (boxWidth >> 1);
      int boxY = 80 - (j3 >> 1);
      GameScreen4.drawRoundBox(g, boxX, boxY, boxWidth, j3);
      GameScreen4.drawRoundBox(g, boxX, boxY, boxWidth, j3);
      g.drawImage(iconSheet, boxX + (boxWidth >> 1), (boxY + game.smallFont.lineHeight) + 5 + 4, 17);
      game.smallFont.draw(g, game.strings[33], boxX + (boxWidth >> 1), 2 + boxY + 5, 17);
      return;
    }
    // The countdown phases and the result phase hand status drawing to the midlet.
    if(phase <= 3)
      game.drawStatus(g, phase);
    if(phase == 7)
      game.drawStatus(g, 2, score);
  }

  /**
   * Fills 6 lanes, 5 pixels tall from y 10, with 1 to 3 blocks each, each block randomly placed
   * inside its own 118/n slot so blocks never overlap. For example, 3 blocks give 39-pixel slots
   * and offsets 0 to 24.
   */
  final void initBackdrop()
  {
    backdropBlocks = new Vector();
    laneHeight = 5;
    for(int k = 0; k < 6; k++)
    {
      int l = 10 + laneHeight * k;
      int k1 = (Math.abs(random.nextInt()) % 3) + 1;
      for(int i1 = 0; i1 < k1; i1++)
      {
        int j1 = 118 / k1;
        int l1 = 5 + i1 * j1 + (Math.abs(random.nextInt()) % (j1 - 14));
        backdropBlocks.addElement(new MovingPoint(l1, l));
      }

    }

  }
	        
}
