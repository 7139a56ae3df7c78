/*
 * Runs a timed minigame on a 128×160 screen in which clouds and bombs scroll upward past a player
 * sprite that steers sideways, scoring for each bomb it touches while a time gauge drains.
 * loadImages must run before reset, because reset reads the cloud and background images and sets
 * up the player that loadImages creates. update advances the state machine using elapsedTime,
 * which it accumulates from the now values passed in, and paint draws from the same fields.
 * Positions are fixed point with 8 fractional bits, so x >> 8 gives pixels.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3 implements InputHandler {
   private Gauge player;
   private Sprite ticker;
   private Image titleImage;
   private Image backgroundImage;
   private Image waveImage;
   private Image coinImage;
   private Image topBarImage;
   private Image gaugeImage;
   private Image tileImage;
   private Image bottomImage;
   private Image[] cloudImages;
   private Image[] bombImages;
   private TextRenderer font;
   private Vector drops;
   private Vector clouds;
   private Random random;
   private GameMidlet midlet;
   private MovingPoint tileOffset;
   private MovingPoint wavePos;
   /**
    * Gauge units, not milliseconds: reset sets 60000 * 250 / 1000 = 15000, and update drains
    * timeLeft by delta * speed / 1000, so the gauge empties in 60 s at speed 250 and in 30 s at
    * 500.
    */
   private int maxTime;
   private int timeLeft;
   /**
    * Cycles 0..3: slots 0-2 each spawn a bomb and slot 3 spawns nothing, leaving a gap after each
    * group of three.
    */
   private int spawnIndex;
   /**
    * Counts consecutive hits; a bomb that reaches its target untouched resets it, and comboCount /
    * 5 picks the bomb type.
    */
   private int comboCount;
   private int speed;
   public int score;
   private int state;
   private int cameraX;
   private int lane;
   private int difficulty;
   /**
    * The elapsedTime at which a timed state may advance; -1 in states 5 and 6 means it is armed
    * only once the player has stopped moving.
    */
   private long stateDeadline;
   private long nextDropTime;
   private long elapsedTime;
   private long pressureTime;
   /**
    * -1 after reset, so the first update adds no elapsed time.
    */
   public long lastTime;
   private long lastDifficultyTime;
   /**
    * Direction in which the second and third bombs of a group step away from the first lane.
    */
   private boolean spawnRight;

   public GameScreen3(GameMidlet midlet) {
      this.midlet = midlet;
   }

   public final void reset() {
      this.drops = new Vector();
      this.clouds = new Vector();
      this.random = new Random(System.currentTimeMillis());
      this.clouds.removeAllElements();

      // clouds in four layers, each layer moves at its own speed;
      // positions are fixed point with 8 fractional bits
      for(int layer = 3; layer >= 0; --layer) {
         // Layers 3, 2, 1, 0 get 3, 2, 2, 2 clouds, nine in all, and the layer number is also the
         // cloud image index, spaced evenly down the screen (e.g. y 0, 53, 106 for layer 3).
         int count = Math.max(layer, 2);

         for(int j = 0; j < count; ++j) {
            int kind = layer % 4;
            int y = j * 160 / count;
            // The >>> 1 keeps the random value non-negative, so % 4 gives 0..3 and x is 25, 46, 67
            // or 89.
            int x = 25 + (this.random.nextInt() >>> 1) % 4 * 128 / 6;
            MovingPoint cloud;
            (cloud = new MovingPoint(x << 8, y << 8)).kind = kind;
            // Each cloud heads for just above the top edge; this starting speed (450 for kind 0
            // down to 150 for kind 3) is replaced every frame in update.
            cloud.moveTo(x, -this.cloudImages[kind].getHeight(), 0, 50 + 100 * (4 - kind));
            this.clouds.addElement(cloud);
         }
      }

      this.player.expireTime = -1L;
      this.player.position = new MovingPoint(64 << 8, 40 << 8);
      this.player.mode = 2;
      this.player.setAnimation(6);
      this.state = 0;
      this.elapsedTime = 0L;
      this.lastTime = -1L;
      this.speed = 250;
      this.maxTime = 60000 * this.speed / 1000;
      this.timeLeft = this.maxTime;
      this.spawnIndex = 0;
      this.comboCount = 0;
      this.score = 0;
      this.difficulty = 0;
      this.lastDifficultyTime = 0L;
      // Equal to timeLeft, so the first bomb spawns on the first play frame.
      this.nextDropTime = this.timeLeft;
      this.tileOffset = new MovingPoint(0, this.backgroundImage.getHeight() << 8);
      this.wavePos = new MovingPoint(64 << 8, 0);
      this.cameraX = 64 << 8;
   }

   public final void loadImages() {
      this.player = new Gauge(215, 194);
      this.player.frameTime = 250;
      this.font = this.midlet.font;

      this.bombImages = new Image[3];
      this.bombImages[0] = GameMidlet.loadImage(216);
      for (int i = 0; i < 2; i++) {
         this.bombImages[i + 1] = GameMidlet.loadImage(216, midlet.getPalette(i + 106));
      }
      this.cloudImages = new Image[4];
      for (int i = 0; i < 4; i++) {
         this.cloudImages[i] = GameMidlet.loadImage(i + 217);
      }
      this.ticker = new Sprite(257, 234);
      this.ticker.frameTime = 100;
      this.coinImage = GameMidlet.loadImage(224);
      this.midlet.cursorSprite = new Sprite(258, 235);
      this.backgroundImage = GameMidlet.loadImage(221);
      this.waveImage = GameMidlet.loadImage(222);
      this.topBarImage = GameMidlet.loadImage(231);
      this.gaugeImage = GameMidlet.loadImage(232);
      this.tileImage = GameMidlet.loadImage(234);
      this.bottomImage = GameMidlet.loadImage(233);
      this.titleImage = GameMidlet.loadImage(291);
   }

   public final void update(int key, int keys, long now) {
      // Skipped on the first call after reset, so a stale timestamp never yields a huge delta.
      if (this.lastTime > 0L) {
         int delta = (int)(now - this.lastTime);
         this.elapsedTime += delta;
         // The gauge drains only from play through the landing states; e.g. a 50 ms frame at speed
         // 250 removes 12 units.
         if (this.state >= 4 && this.state < 9) {
            this.timeLeft -= delta * this.speed / 1000;
            this.timeLeft = Math.max(this.timeLeft, 0);
            this.pressureTime += delta;
         }
      }

      this.lastTime = now;

      // 0: wait for start, 1-3: countdown, 4: play, 5-7: finish sequence, 9: result
      switch (this.state) {
         case 0:
         if(key==8) { // Fire button
            this.state = 1;
            // States 1 and 2 each last just over 1000 ms and state 3 just over 500 ms, since the
            // tests are strict.
            this.stateDeadline = this.elapsedTime+1000;
         }
         break;
         case 1:
         if(this.elapsedTime > this.stateDeadline) {
            this.stateDeadline = this.elapsedTime+1000;
            this.state = 2;
         }
         break;
         
         case 2:
         if(this.elapsedTime > this.stateDeadline) {
            this.stateDeadline = this.elapsedTime+500;
            this.state = 3;
         }
         break;
         case 3:
         if (this.elapsedTime > this.stateDeadline) {
            this.state = 4;
         }
         break;
         case 4: {
            // True only while a sideways key is held; it stops speed from decaying toward its
            // floor this frame.
            boolean steering = false;
      
            if (keys != 0) {
               if ((keys & 32) != 0 || (keys & 4096) != 0) {
                  // Fire while timeLeft is above 5% of maxTime (750 of 15000) starts a turn;
                  // inside that window it ends the run.
                  if (this.timeLeft > this.maxTime * 5 / 100 || this.timeLeft < this.maxTime * 5 / 100 - this.maxTime * 5 / 100) {
                     // turning
                     if (this.player.position.velocity != 0 && this.player.animation != 8 && this.player.animation != 7) {
                        // Only when already moving and no turn is playing: velocity jumps to ±800
                        // in the current direction, twice the steering cap, and speed drops to
                        // 166, slowing both gauge and scroll; mode 1 keeps the animation block
                        // below from replacing the turn.
                        this.player.loops = 1;
                        this.player.mode = 1;
                        if (this.player.position.velocity > 0) {
                           this.speed = 166;
                           this.player.setAnimation(8);
                           this.player.position.velocity = 800;
                        } else {
                           this.speed = 166;
                           this.player.setAnimation(7);
                           this.player.position.velocity = -800;
                        }
                     }
                  } else {
                     // finish window reached
                     this.speed = 250;
                     // Moves the centred player so its top edge sits at the bottom of the screen
                     // over 500; state 5 waits for this move to finish.
                     this.player.position.moveTo(this.player.position.x >> 8, 160 + (this.player.height >> 1), 0, 500);
                     this.state = 5;
                     this.stateDeadline = -1L;
                     return;
                  }
               } else if ((keys & 2048) != 0 || (keys & 8) != 0) {
                  steering = true;
                  // Each held frame changes velocity by 40 (40/256 px per frame) up to ±400 and
                  // raises speed by 20 up to 500.
                  this.player.position.velocity = Math.max(this.player.position.velocity -= 40, -400);
                  this.speed = Math.min(this.speed + 20, 500);
               } else if ((keys & 8192) != 0 || (keys & 16) != 0) {
                  steering = true;
                  this.player.position.velocity = Math.min(this.player.position.velocity += 40, 400);
                  this.speed = Math.min(this.speed + 20, 500);
               }
            }
      
            // Every 4000 ms of the now clock, the speed floor rises by 100; only reset lowers
            // difficulty.
            if (now - this.lastDifficultyTime >= 4000L) {
               this.lastDifficultyTime = now;
               this.difficulty += 100;
            }
      
            if (!steering) {
               // Speed falls 20 per frame to 250 + difficulty; once difficulty exceeds 250 that
               // floor is above the steering cap of 500, so holding a sideways key then pulls
               // speed down to 500.
               this.speed = Math.max(this.speed - 20, 250 + this.difficulty);
            }
      
            this.ticker.update(now);
            // Friction shrinks the magnitude by 10 per frame toward zero: 400 stops after 40
            // frames, a turn at 800 after 80.
            if (Math.abs(this.player.position.velocity) > 0) {
               int slowed = Math.max(Math.abs(this.player.position.velocity) - 10, 0);
               if (this.player.position.velocity > 0) {
                  this.player.position.velocity = slowed;
               } else if (this.player.position.velocity < 0) {
                  this.player.position.velocity = -slowed;
               }
            }
      
            // Clamped to the screen width in fixed point, 0..32768.
            this.player.position.x += this.player.position.velocity;
            this.player.position.x = Math.max(0, this.player.position.x);
            this.player.position.x = Math.min(128 << 8, this.player.position.x);
            // Unless a turn is playing, the animation follows the sign of velocity: 6 at rest, 5
            // positive, 4 negative.
            if (this.player.mode != 1) {
               this.player.mode = 2;
               if (this.player.position.velocity == 0 && this.player.animation != 6) {
                  this.player.setAnimation(6);
               } else if (this.player.position.velocity > 0 && this.player.animation != 5) {
                  this.player.setAnimation(5);
               } else if (this.player.position.velocity < 0 && this.player.animation != 4) {
                  this.player.setAnimation(4);
               }
            }
      
            // a group of up to three bombs falls along neighbouring lanes
            if (this.timeLeft <= this.nextDropTime && 100 * this.timeLeft / this.maxTime > 10) {
               // comboCount 0-4 gives type 0, 5-9 type 1, 10 or more type 2; the type selects the
               // image and the 200/400/600 score in updateDrops.
               int bombType = Math.min(this.comboCount / 5, 2);
               if (this.spawnIndex < 3) {
                  Sprite bomb;
                  (bomb = new Sprite(this.bombImages[bombType], 195)).frameTime = 200;
                  bomb.type = bombType;
                  // Bombs start just below the bottom edge and rise to just above the top.
                  int startY = 160 + bomb.width;
                  int laneX;
                  if (this.spawnIndex == 0) {
                     // The first bomb picks lane 0..7 at 16 px spacing; lanes 0-2 make the group
                     // step right, the others left, wrapping modulo 8.
                     this.lane = Math.abs(this.random.nextInt() % 8);
                     laneX = 128 * this.lane / 8 << 8;
                     this.spawnRight = false;
                     if (this.lane < 3) {
                        this.spawnRight = true;
                     }
                  } else {
                     if (this.spawnRight) {
                        this.lane++;
                        this.lane %= 8;
                     } else {
                        this.lane--;
                        if (this.lane < 0) {
                           this.lane = 7;
                        }
                     }
                     laneX = 128 * this.lane / 8 << 8;
                  }
                  // Clamps to 21..107 px: start lane 1 gives x 21, 32, 48; start lane 7 gives 107,
                  // 96, 80.
                  laneX = Math.min(laneX, 107 << 8);
                  laneX = Math.max(laneX, 21 << 8);
                  bomb.position = new MovingPoint(laneX, startY << 8);
                  bomb.position.moveTo(laneX >> 8, -bomb.height, 0, this.speed);
                  this.drops.addElement(bomb);
                  if (this.spawnIndex == 0) {
                     this.cameraX = laneX;
                  }
               }
      
               // Slot 3 only advances the counter, so every fourth spawn tick is empty.
               if (++this.spawnIndex > 3) {
                  this.spawnIndex = 0;
               }
      
               this.nextDropTime = this.timeLeft - 750;
            }
      
            this.updateDrops();
      
            if (this.timeLeft <= 0 && this.drops.size() == 0) {
               // time ran out without reaching the finish: the score is lost
               this.speed = 250;
               this.player.position.moveTo(64, 160, 0, 500);
               this.state = 7;
               this.score = 0;
               this.stateDeadline = -1L;
            }
      
            break;
         }
         case 5:
         this.player.position.step();
         this.player.update(this.elapsedTime);
         this.updateDrops();
         
         // While the move runs nothing else happens; on arrival a 1000 ms pause is armed once, and
         // after it the player switches to animation 2 and moves to (64, 80).
         if(this.player.position.moving) {
            break;
         } else if(this.stateDeadline > 0L && this.elapsedTime > this.stateDeadline) {
            this.player.setAnimation(2);
            this.player.frame = 1;
            this.player.mode = 0;
            this.state = 6;
            this.stateDeadline = -1L;
            this.player.position.moveTo(64, 80, 0, 400);
         } else {
            if(this.stateDeadline < 0L) {
               this.stateDeadline = this.elapsedTime + 1000L;
            }
         }
         break;
         case 6:
         this.player.position.step();
         this.updateDrops();
         // Same wait pattern as state 5, with a 2000 ms pause before the move down to y 160.
         if(this.player.position.moving) {
            break;
         } else if(this.stateDeadline > 0L && this.elapsedTime > this.stateDeadline) {
            this.player.position.moveTo(64, 160, 0, 400);
            this.state = 7;
         } else {
            if(this.stateDeadline < 0L) {
               this.stateDeadline = this.elapsedTime + 2000L;
            }
         }
         break;
         case 7:
         this.player.position.step();
         this.updateDrops();
         // Ends when the player's box meets a full-width strip at y 160 + height / 2, then hands
         // the score to midlet.showResult.
         int groundY = 160 + (this.player.height >> 1);
         if (this.player.overlaps(0, groundY << 8, 128 << 8, 1, -1)) {
            this.state = 9;
            this.midlet.showResult(4, this.score);
         }
         break;
         case 9:
         // Fire sets the next screen, 4 when level select is active and otherwise 2.
         if((keys & 32) != 0 || (keys & 4096) != 0) {
            if(this.midlet.levelSelectActive) {
               this.midlet.nextScreen = 4;
            } else {
               this.midlet.nextScreen = 2;
            }
         }
         break;
      }

      // scroll the clouds while the player is above the ground
      if (this.state != 9) {
         // During play the clouds always move; in the landing states they stop once the player's
         // bottom edge reaches y 160, which is also when the ground in paint stops rising.
         if (Math.max(160 - ((this.player.position.y >> 8) + (this.player.height >> 1)), 0) > 0 || this.state < 7) {
            for (int i = this.clouds.size() - 1; i >= 0; --i) {
               // Cloud speed is speed / 6 times (5 - kind): at speed 250 the base is 41, giving
               // 205 for kind 0 and 82 for kind 3, so lower kinds drift faster.
               int baseSpeed = this.speed / 6;
               
               MovingPoint cloud;
               (cloud = (MovingPoint)this.clouds.elementAt(i)).speed = baseSpeed + (4 - cloud.kind) * baseSpeed;
               cloud.step();
               // A cloud that reached the top respawns below the bottom edge at x 0, 25, 51, 76 or
               // 102, but only up to state 6, so the sky empties on the final descent.
               if(!cloud.moving && this.state <= 6) {
                  int x = (this.random.nextInt() >>> 1) % 5 * 128 / 5;
                  cloud.x = x << 8;
                  cloud.y = 160 + this.cloudImages[cloud.kind].getHeight() << 8;
                  cloud.moveTo(x, -this.cloudImages[cloud.kind].getHeight(), 0, baseSpeed + (4 - cloud.kind) * baseSpeed);
               }
            }
         }
      
         this.player.update(this.elapsedTime);

      }
      
    }

   /**
    * Walks backwards so removeElementAt(i) shifts no entry still to be visited; coins appended
    * during the walk lie past i and are first stepped on the next call.
    */
   private void updateDrops() {
      for(int i = this.drops.size() - 1; i >= 0; --i) {
         Sprite drop = (Sprite)this.drops.elementAt(i);
         boolean hit = false;
         drop.update(this.elapsedTime);
         // Every drop, coins included, is re-paced to the current speed each frame.
         drop.position.speed = this.speed;
         drop.position.step();
         if (drop.type <= 2) {
            // Tests one point, the drop position shifted by half the player's size, against the
            // player's box.
            int hitX = drop.position.x + ((this.player.width >> 1) << 8);
            int hitY = drop.position.y + ((this.player.height >> 1) << 8);
            hit = this.player.overlaps(hitX, hitY, 1, 1, -1);
         }

         // A bomb that reaches its target breaks the combo; this runs before a hit stops the bomb,
         // so a hit is not counted as a miss.
         if (drop.type <= 2 && !drop.position.moving) {
            this.comboCount = 0;
         }

         Sprite coin;
         if (hit) {
            ++this.comboCount;
            this.score += 200 * (drop.type + 1);
            // Stopping the bomb makes the removal test below drop it in this same pass.
            drop.position.moving = false;
            (coin = new Sprite(this.coinImage, 197)).type = 3;
            coin.position = new MovingPoint(drop.position.x, drop.position.y);
            coin.position.moveTo(coin.position.x >> 8, -drop.height, 0, this.speed);
            coin.frameTime = 200;
            coin.expireTime = this.elapsedTime + coin.frameTime;
            coin.loopsLeft = 1;
            coin.loopMode = 1;
            this.drops.addElement(coin);
         }

         // Bombs are removed once stopped, coins once loopsLeft reaches 0, whether or not they
         // still move.
         if (drop.type <= 2 && !drop.position.moving || drop.type == 3
                 && drop.loopsLeft == 0) {
            this.drops.removeElementAt(i);
         }
      }

   }

   /**
    * Draws back to front: sky and clouds, the ground in the landing states, drops, player, then
    * the gauge, score and state overlays.
    */
   public final void paint(Graphics graphics) {
      int backgroundHeight = this.backgroundImage.getHeight();
      graphics.setColor(1151738);
      graphics.fillRect(0, 0, 128, 160);
      GameMidlet.fillGradient(graphics, 0, 40, 128, 120, 1151738, 16777215);

      for(int i = 0; i < this.clouds.size(); ++i) {
         MovingPoint cloud;
         graphics.drawImage(this.cloudImages[(cloud = (MovingPoint)this.clouds.elementAt(i)).kind], cloud.x >> 8, cloud.y >> 8, 6);
      }

      if (this.state >= 7) {
         // The ground sits at 160 - backgroundHeight plus the gap between the player's bottom edge
         // and the screen bottom, so it rises into view as the player descends and stops when the
         // gap reaches 0.
         int groundY = 160 - backgroundHeight + Math.max(160 - ((this.player.position.y >> 8) + (this.player.height >> 1)), 0);
         int gradientTop = groundY - 80 + (80 - backgroundHeight);
         GameMidlet.fillGradient(graphics, 0, gradientTop, 128, 160 - gradientTop, 10382121, 15114827);
         graphics.drawImage(this.waveImage, this.wavePos.x >> 8, groundY, 36);

         for(int tileX = this.tileOffset.x >> 8; tileX < 128; tileX += this.backgroundImage.getWidth()*3) {
            graphics.drawImage(this.backgroundImage, tileX, groundY, 6);
         }
      }

      for(int i = 0; i < this.drops.size(); ++i) {
         Sprite drop = (Sprite)this.drops.elementAt(i);
         drop.draw(graphics, drop.position.x >> 8, drop.position.y >> 8, drop.frame,   0, 3);
      }

      this.player.draw(graphics, this.player.position.x >> 8, this.player.position.y >> 8, this.player.frame,this.player.animation, 3);
      graphics.drawImage(this.topBarImage, 0, 0, 20);

      // time gauge; the marked band at the bottom is the finish window
      int barHeight = 80 - this.topBarImage.getHeight();
      int filled = barHeight * this.timeLeft / this.maxTime;
      graphics.setColor(65280);
      // The band spans the bottom 5% of the bar, matching the timeLeft ≤ 5% window in which fire
      // ends the run.
      graphics.fillRect(0, this.topBarImage.getHeight() + (this.gaugeImage.getHeight() >> 1) + barHeight * 95 / 100, this.tileImage.getWidth(), barHeight * 5 / 100);
      graphics.setColor(0);
      int lineY = this.topBarImage.getHeight() + (this.gaugeImage.getHeight() >> 1) + barHeight * 95 / 100 + (barHeight * 5 / 100 >> 1);
      graphics.drawRect(-1, this.topBarImage.getHeight() + (this.gaugeImage.getHeight() >> 1) + barHeight * 95 / 100, this.tileImage.getWidth(), barHeight * 5 / 100);
      graphics.drawLine(0, lineY, this.tileImage.getWidth() - 1, lineY);
      // Clips the tile column to the bar; the full-screen clip is restored before the bottom cap
      // is drawn.
      graphics.setClip(0, this.topBarImage.getHeight(), this.tileImage.getWidth(), barHeight);

      for(int tileY = 0; tileY <= barHeight; tileY += this.tileImage.getHeight()) {
         graphics.drawImage(this.tileImage, 0, this.topBarImage.getHeight() + tileY, 20);
      }

      graphics.setClip(0, 0, 128, 160);
      graphics.drawImage(this.bottomImage, 0, this.topBarImage.getHeight() + barHeight, 20);
      // The marker is vertically centred on the fill level: at the bar top with full time, at its
      // bottom at zero.
      graphics.drawImage(this.gaugeImage, 0, this.topBarImage.getHeight() + barHeight - filled, 6);
      
      
      // Score drawn right-aligned at the top-right corner.
      this.font.draw(graphics, Integer.toString(this.score), 128, 2, 24);

      if (this.state == 4) {
         // The prompt shows only in the finish window, when fire ends the run instead of turning.
         if (this.timeLeft <= this.maxTime * 5 / 100 && this.timeLeft >= this.maxTime * 5 / 100 - this.maxTime * 5 / 100) {
            for(int row = this.ticker.rowCount - 1; row >= 0; --row) {
               this.ticker.draw(graphics, 64, 160 - this.midlet.softKeyBar.height, this.ticker.frame, row, 3);
            }
         }
      }

      if (this.state == 0) {
         this.midlet.font.setText(this.midlet.strings[98], 110);
         int boxWidth = this.titleImage.getWidth() + 10 + 8;
         int boxHeight = this.titleImage.getHeight() + this.midlet.smallFont.lineHeight + 10 + 8;
         int boxX = 64 - (boxWidth >> 1);
         int boxY = 80 - (boxHeight >> 1);
         GameScreen4.drawRoundBox(graphics, boxX, boxY, boxWidth, boxHeight);
         GameScreen4.drawRoundBox(graphics, boxX, boxY, boxWidth, boxHeight);
         graphics.drawImage(this.titleImage, boxX + (boxWidth >> 1), boxY + this.midlet.smallFont.lineHeight + 5 + 4, 17);
        
        
         this.midlet.smallFont.draw(graphics, this.midlet.strings[35],boxX + (boxWidth >> 1), boxY + 2 + 5, 17);
         
      } else if (this.state <= 3) {
         // States 1-3 show the countdown through midlet.drawStatus; state 9 shows the result with
         // the score.
         this.midlet.drawStatus(graphics, this.state);
      } else if (this.state == 9) {
         this.midlet.drawStatus(graphics, 4, this.score);
      }

   }
}
