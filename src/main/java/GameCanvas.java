/*
 * Runs one round of a side-scrolling brawler. update advances the player, camera, enemy wave and
 * pause menu by one tick, and render then draws that state, so each frame needs update before
 * render. Enemies live in parallel arrays indexed by slot. spawnWave fills them when the column at
 * the view's right edge carries a nonzero tile flag, updateEnemies steps each slot through a
 * numbered state machine, checkAttacks or triggerHits damages them, and drawEnemies draws them in
 * depth order around the player. Fields such as stage, introFrames, menuState, menuIndex and
 * inMenu are static, so they outlive any single instance. update returns false when the death
 * animation ends or exit is chosen from the pause menu; reaching the map's last column instead
 * walks the player off and loads the next stage.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类 - 处理主游戏循环、渲染和输入
 */
public class GameCanvas {
   int width;
   int height;
   KeyState keys;
   /**
    * Current stage. It indexes stageBonus, rowBase, rowMax and rowMin directly, and levelNames as
    * stage - 1. Each advance wraps 5 back to 1, so after the first advance it stays in 1..4.
    */
   public static int stage;
   boolean loaded;
   /**
    * Counts rendered frames of the stage intro up to 30. render shows the level name until then,
    * and update ignores the right soft key pause until it is reached.
    */
   public static int introFrames;
   private int frame;
   int playerY;
   int animStep;
   /**
    * Ticks of invulnerability after a hit. Unit attacks deal damage only while it is zero and then
    * set it to 20. A falling-object hit sets it to 80 without checking it. drawPlayer hides the
    * player on even values, so the player blinks.
    */
   int flashTimer;
   boolean facingLeft;
   /**
    * Set to 100 only in the constructor. resetRound leaves it alone, so health carries from one
    * stage into the next.
    */
   int health;
   int timeLeft = 200;
   Sprite effectSprite;
   Sprite playerSprite;
   Sprite heartSprite;
   Sprite shotSprite;
   Sprite shadowSprite;
   Sprite hudSprite;
   TileMap tileMap;
   /**
    * Per-unit-type tables, indexed by the type taken from a wave's spawn code. A unit starts with
    * twice maxHp. damage is what one of its attacks takes from health and also sets its stun
    * length, speed is its step per tick, and unitCounts is how many units a wave of that type
    * spawns.
    */
   int[] maxHp;
   int[] damage;
   int[] speed;
   int[] unitCounts;
   boolean[] isShooter;
   int[] shootCooldown;
   boolean idle;
   boolean mirrored;
   /**
    * World x of the view's left edge. Every world x is drawn at x - scrollX. Falling objects (type
    * 7) are the exception: they keep screen x.
    */
   int scrollX;
   /**
    * Scroll amount for the current tick, clamped to 0..STEP_SIZE.
    */
   int pending;
   /**
    * Ticks left before a new attack may start.
    */
   int cooldown;
   boolean deathShown;
   int[][] spawnRanges;
   /**
    * Slots in use for the current wave. aliveCount drops as units are removed, and the wave ends
    * when it reaches zero.
    */
   private int unitCount;
   private int aliveCount;
   /**
    * Parallel per-slot unit arrays with 12 slots. The largest wave the tables allow is exactly 12:
    * a code naming type 7 in both nibbles spawns 6 units, doubled.
    */
   private int[] unitX;
   private int[] unitY;
   /**
    * 0 inactive, 1 entry delay or stun countdown (drawn blinking), 2 chasing, 3 attack wind-up, 4
    * death effect, 5 recovery after an attack, 6 knocked back, 7 dropped heart pickup.
    */
   private int[] unitState;
   private int[] unitTimer;
   private boolean[] unitFacingLeft;
   /**
    * 0 reads its type from leftType, 1 from rightType.
    */
   private int[] unitSide;
   private int[] unitHealth;
   /**
    * Holds a different quantity per state. Type 6 uses it as its patrol direction (±1), type 7 as
    * its fall offset, state 6 as the knockback countdown and state 7 as the pickup lifetime.
    */
   private int[] unitVelocity;
   /**
    * Slot indices sorted by ascending unitY, so units higher on the screen are drawn first and
    * lower ones overlap them.
    */
   private int[] drawOrder;
   /**
    * Per-stage values indexed by stage. A unit spawns at rowBase - 20. Below depth rowMax,
    * isWalkable always reads tile row 4. A tile id must be under rowMin to be walkable.
    */
   private int[] rowBase;
   private int[] rowMax;
   private int[] rowMin;
   private boolean needsRedraw;
   int currentType;
   int currentRight;
   public boolean cheatsEnabled;
   public static int menuState;
   public static int menuIndex;
   int playerState;
   public boolean inHelp;
   public boolean inSettings;
   public static boolean soundOn = true;
   Font fontLarge;
   TextResources textRes;
   TextResources layout;
   /**
    * Live projectiles as int[6] entries, created when an attack resolves in the blinkState set and
    * moved and aged by render.
    */
   private Vector popups;
   private Random random;
   boolean waveActive;
   boolean inAltMode;
   int[] stageBonus;
   int bonus;
   boolean roundWon;
   int endTimer;
   Image[] images;
   MainCanvas host;
   /**
    * A world row y is drawn at screen y + BASE_Y - 40, i.e. y + 80.
    */
   private static final int BASE_Y = 120;
   private static final int STATE_IDLE = 0;
   private static final int STATE_ATTACK = 1;
   private static final int STATE_DYING = 2;
   private static final int STATE_HIT = 3;
   private static final int MODE_COUNT = 4;
   boolean starting;
   boolean ending;
   /**
    * Both the length of the walk cycle (animStep runs 0..7) and the most the camera scrolls in one
    * tick.
    */
   private static final int STEP_SIZE = 8;
   /**
    * Ticks of attack wind-up before the hit resolves.
    */
   private static final int ANIM_STEP = 4;
   private static final int MOVE_STEP = 2;
   private static final int SHOOT_FRAMES = 7;
   private static final int ATTACK_FRAMES = 6;
   /**
    * Cooldown loaded after each attack. Because the decrement follows the check in the idle step,
    * it blocks four idle ticks before the next attack can start.
    */
   private static final int HIT_DELAY = 4;
   int playerX;
   byte helpOffset;
   private static final int HUD_TOP = 20;
   public Sprite unitSprite;
   private int leftType;
   private int rightType;
   public static Image cachedImage;
   boolean canAct;
   boolean rendering;
   int hitCount;
   static boolean inMenu;

   /**
    * Fixed tables are filled here once. Only sprites and per-round state are rebuilt later.
    * loadSprites must run before any update, because movePlayer and the draw code read
    * playerSprite.cellWidth.
    */
   public GameCanvas(int startStage, int spriteSet, int width, int height, KeyState keys, TextResources textRes, boolean inAltMode, Image[] images, MainCanvas host) {
      inMenu = false;
      this.cheatsEnabled = false;
      this.needsRedraw = false;
      this.frame = 0;
      this.loaded = false;
      this.introFrames = 0;
      this.animStep = 0;
      this.flashTimer = 0;
      this.mirrored = false;
      this.facingLeft = false;
      // Indexed by stage. resetRound copies the entry into bonus.
      this.stageBonus = new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.maxHp = new int[] {0, 16, 24, 4, 8, 12, 4, 1, 0, 0, 0};
      this.damage = new int[] {0, 3, 4, 1, 1, 2, 2, 4, 0, 0, 0};
      this.speed = new int[] {0, 2, 4, 4, 6, 5, 7, 1, 0, 0, 0};
      this.unitCounts = new int[] {0, 2, 2, 5, 2, 2, 4, 6, 0, 0, 0};
      this.isShooter = new boolean[] {false, true, true, false, true, true, false, false, false, false};
      this.shootCooldown = new int[] {0, 22, 18, 0, 14, 5, 0, 0, 0, 0, 0};
      this.spawnRanges = new int[][] {{200, 400}, {65, 27}, {127, 28}, {143, 75}, {125, 137}, {53, 95}};
      this.unitCount = 0;
      this.aliveCount = 0;
      this.unitX = new int[12];
      this.unitY = new int[12];
      this.unitState = new int[12];
      this.unitTimer = new int[12];
      this.unitFacingLeft = new boolean[12];
      this.unitSide = new int[12];
      this.unitHealth = new int[12];
      this.unitVelocity = new int[12];
      this.drawOrder = new int[12];
      this.rowBase = new int[] {0, 42, 27, 29, 35, 21, 29};
      this.rowMax = new int[] {0, 49, 49, 49, 49, 49, 33};
      this.rowMin = new int[] {0, 16, 14, 21, 17, 38, 34};
      this.leftType = 0;
      this.rightType = 0;
      this.waveActive = false;
      this.bonus = 0;
      this.roundWon = false;
      this.endTimer = 0;
      this.starting = false;
      this.ending = false;
      this.currentType = -1;
      this.currentRight = -1;
      this.pending = 0;
      this.deathShown = false;
      this.helpOffset = 0;
      this.canAct = true;
      this.rendering = false;
      this.hitCount = 0;
      this.width = width;
      this.height = height;
      this.textRes = textRes;
      this.keys = keys;
      this.stage = startStage;
      this.inAltMode = inAltMode;
      this.images = images;
      this.host = host;
      this.inHelp = false;
      this.inSettings = false;
      this.layout = new TextResources(width, height);
      this.layout.rowHeight = 8;
      this.layout.labelHeight = 9;
      this.layout.digitSpacing = 6;
      this.layout.digitWidth = 9;
      this.popups = new Vector();
      this.random = new Random();
      this.loadSprites(spriteSet);
      this.health = 100;
      this.heartSprite = new Sprite(MainCanvas.IMG_BONUS_HEART, 1, 1, true);
      this.shadowSprite = new Sprite(MainCanvas.IMG_SHADOW, 1, 1, true);
      this.effectSprite = new Sprite(MainCanvas.IMG_A, 6, 1, true);
      this.loaded = false;
      this.introFrames = 0;
      // Builds the first stage's map and starts the walk-in.
      this.resetRound();
   }

   /**
    * Puts the round into its walk-in start: no units, the timer at 6000 ticks (shown as 600), the
    * player off-screen at x -30, the camera at 0, and a new tile map for the current stage. Every
    * caller that changes stage first sets currentType to -1, so the next wave reloads unitSprite,
    * which is cleared here.
    */
   void resetRound() {
      this.unitCount = 0;
      this.aliveCount = 0;
      this.unitSprite = null;
      this.timeLeft = 6000;
      this.playerX = -30;
      this.playerY = 13;
      this.popups.removeAllElements();
      this.starting = true;
      this.scrollX = 0;
      this.bonus = this.stageBonus[this.stage];
      // The old map is released and a collection requested before the new map is built, so both
      // need not be held at once.
      this.tileMap = null;
      System.gc();
      this.tileMap = new TileMap(5, 5, 0, this.stage, 24, 24, 0, null, null);

      for(int i = 0; i < 12; ++i) {
         this.unitState[i] = STATE_IDLE;
      }

      MenuScreen.exitRequested = false;
   }

   /**
    * blinkState picks one of two player sprite sets. Only the blinkState set loads shotSprite, and
    * render uses shotSprite only when blinkState is set, so the two checks must stay in step.
    */
   void loadSprites(int spriteSet) {
      // Releasing the old sheet before loading the next lets its memory be reclaimed first.
      this.playerSprite = null;
      System.gc();
      if (!MenuScreen.blinkState) {
         this.playerSprite = new Sprite(MainCanvas.IMG_P2, 7, 1, true);
         this.hudSprite = new Sprite(MainCanvas.IMG_ROLE1, 1, 1, true);
      } else {
         this.playerSprite = new Sprite(MainCanvas.IMG_P1, 7, 1, true);
         this.shotSprite = new Sprite(MainCanvas.IMG_P3, 1, 1, true);
         this.hudSprite = new Sprite(MainCanvas.IMG_ROLE2, 1, 1, true);
      }

   }

   /**
    * Reloads unitSprite only when the left unit type changes. Types 6 and 3 have their own sheets.
    * Type 7 gets no sheet and leaves unitSprite null, which is why the draw and chase code check
    * unitSprite for null.
    */
   void setSpriteSet(int type, int variant) {
      if (this.currentType != type) {
         this.currentType = type;
         this.unitSprite = null;
         cachedImage = null;
         System.gc();
         if (type == 6) {
            this.unitSprite = new Sprite(MainCanvas.IMG_E6, 4, 1, true);
         } else {
            if (type != 7) {
               if (type == 3) {
                  this.unitSprite = new Sprite(MainCanvas.IMG_E5, 6, 1, true);
               } else {
                  this.unitSprite = new Sprite(MainCanvas.IMG_E2, 6, 1, true);
               }
            }

            this.needsRedraw = true;
         }
      }

   }

   /**
    * Advances one tick. The two menu states return early, so nothing in the round moves while
    * paused. Otherwise the timer, pause keys and cheats run, then either the play step or the
    * scripted walk-in and walk-out.
    */
   public boolean update() {
      // menuState 0 is a plain pause. Only the right soft key leaves it.
      if (inMenu && menuState == 0) {
         if (keys.softKeyRightHeld) {
            keys.softKeyRightHeld = false;
            inMenu = false;
            canAct = true;
            host.sleep(50);
         }
         return true;
      }

      // Pause menu. Each handler clears the key flag it acts on, so later checks in the same tick
      // cannot react to the same press. For example, the left soft key in help is consumed here
      // and never reaches the menuIndex actions below.
      if (inMenu && menuState == 1) {
         if (keys.softKeyRightHeld && !inHelp && !inSettings) {
            keys.softKeyRightHeld = false;
            inMenu = false;
            canAct = true;
            host.sleep(50);
            menuState = 0;
            menuIndex = 0;
         }

         if (keys.softKeyLeftHeld && inHelp && !inSettings) {
            keys.softKeyLeftHeld = false;
         }

         // helpOffset runs from 0 to 15. render draws helpTexts[offset] through helpTexts[offset
         // + 8], so helpTexts needs at least 24 entries.
         if (keys.rightHeld && inHelp && !inSettings && helpOffset <= 14) {
            ++helpOffset;
            keys.rightHeld = false;
         }

         if (keys.leftHeld && inHelp && !inSettings && helpOffset > 0) {
            --helpOffset;
            keys.leftHeld = false;
         }

         if (keys.softKeyRightHeld && inHelp && !inSettings) {
            keys.softKeyRightHeld = false;
            inHelp = !inHelp;
            menuIndex = 0;
         }

         // In settings the right soft key flips inAltMode, which render shows as one of two
         // labels.
         if (keys.softKeyRightHeld && !inHelp && inSettings) {
            keys.softKeyRightHeld = false;
            inAltMode = !inAltMode;
            menuIndex = 0;
         }

         if (keys.softKeyLeftHeld && !inHelp && inSettings) {
            keys.softKeyLeftHeld = false;
            inSettings = !inSettings;
            menuIndex = 0;
         }

         // On the main pause list the left soft key acts on menuIndex: 0 resumes, 1 opens help, 2
         // requests exit and ends the round with false, 3 exits the MIDlet.
         if (keys.softKeyLeftHeld && menuIndex == 0) {
            keys.softKeyLeftHeld = false;
            inMenu = false;
            canAct = true;
            host.sleep(50);
            menuState = 0;
            menuIndex = 0;
         }

         if (keys.softKeyLeftHeld && menuIndex == 1) {
            keys.softKeyLeftHeld = false;
            inHelp = true;
            menuIndex = 0;
         }

         if (keys.softKeyLeftHeld && menuIndex == 2) {
            keys.softKeyLeftHeld = false;
            MenuScreen.exitRequested = true;
            MainCanvas.instance.repaint();
            menuState = 0;
            menuIndex = 0;
            return false;
         }

         if (keys.softKeyLeftHeld && menuIndex == 3) {
            MainCanvas.instance.midlet.exit();
         }

         return true;
      }

      // One tick off a 6000-tick clock. At zero, health is forced to 0, and this same tick's state
      // switch moves the player to dying.
      --this.timeLeft;
      if (this.timeLeft < 0) {
         this.timeLeft = 0;
      }

      if (this.timeLeft == 0) {
         this.health = 0;
      }

      this.needsRedraw = true;
      int dx = 0;
      int dy = 0;
      // The right soft key pauses only after the intro. The left soft key opens the menu at any
      // time.
      if (this.keys.softKeyRightHeld) {
         this.keys.softKeyRightHeld = false;
         if (this.introFrames >= 30) {
            inMenu = true;
         }
      }

      if (this.keys.softKeyLeftHeld) {
         inMenu = true;
         menuState = 1;
         this.keys.softKeyLeftHeld = false;
      }

      // While cheatsEnabled is set, holding 9 skips to the next stage and holding 7 sets health to
      // 22. Both keys also move the player in the idle case.
      if (this.keys.digitHeld[9] && this.cheatsEnabled) {
         this.keys.softKeyLeftHeld = false;
         this.currentType = -1;
         this.currentRight = -1;
         ++stage;
         if (stage == 5) {
            stage = 1;
         }

         this.introFrames = 0;
         this.resetRound();
      }

      if (this.keys.digitHeld[7] && this.cheatsEnabled) {
         this.health = 22;
      }

      if (!this.starting && !this.ending) {
         this.roundWon = false;
         if (this.waveActive) {
            this.updateEnemies();
         }

         // Map column at the view's right edge. Example: scrollX 100, tileWidth 24, viewCols 8
         // gives 100 / 24 + 8 - 1 = 11.
         int col = this.scrollX / this.tileMap.tileWidth + this.tileMap.viewCols - 1;
         if (col >= this.tileMap.mapWidth - 1) {
            this.ending = true;
            this.roundWon = true;
         }

         // A nonzero flag starts a wave. Clearing it first keeps the same column from spawning
         // again while the camera rests on it. The wave is centred 24 px past the column's left
         // edge.
         byte spawnCode = this.tileMap.tileFlags[col];
         if (spawnCode != 0) {
            this.tileMap.tileFlags[col] = 0;
            this.spawnWave(spawnCode, col * this.tileMap.tileWidth + 24);
         }

         if (this.flashTimer > 0) {
            --this.flashTimer;
         }

         boolean moved = false;
         // STATE_ATTACK is the wind-up of an attack, and STATE_DYING the death animation.
         switch(this.playerState) {
         case STATE_IDLE:
            if (this.health <= 0) {
               this.playerState = STATE_DYING;
               this.animStep = 0;
            }

            this.pending = 0;
            // Left/right and 2/8 change dy (depth, 4 per tick), while up/down and the 1-4-7 and
            // 3-6-9 digit columns change dx (7 per tick). When opposite keys are held, the later
            // check wins.
            if (this.keys.digitHeld[2] || this.keys.leftHeld) {
               dy = -4;
            }

            if (this.keys.digitHeld[8] || this.keys.rightHeld) {
               dy = 4;
            }

            if (this.keys.digitHeld[1] || this.keys.digitHeld[4] || this.keys.digitHeld[7] || this.keys.upHeld) {
               dx = -7;
               this.mirrored = false;
            }

            if (this.keys.digitHeld[3] || this.keys.digitHeld[6] || this.keys.digitHeld[9] || this.keys.downHeld) {
               dx = 7;
               this.mirrored = false;
            }

            // mirrored makes movePlayer invert the facing taken from dx, so digits 1 and 3 move
            // the player while it faces the other way.
            if (this.keys.digitHeld[1] || this.keys.digitHeld[3]) {
               this.mirrored = true;
            }

            if (dx == 0 && dy == 0 || this.roundWon) {
               this.animStep = 0;
            }

            // An attack starts only after the cooldown has run out and never after the round is
            // won.
            if ((this.keys.digitHeld[5] || this.keys.fireHeld) && this.cooldown == 0 && !this.roundWon) {
               this.playerState = STATE_ATTACK;
               this.animStep = 0;
            }

            if (this.cooldown > 0) {
               --this.cooldown;
            }

            // movePlayer reports whether a step was asked for, not whether it succeeded. The walk
            // cycle therefore keeps running against a wall, and idle means no input.
            if (!this.roundWon) {
               moved = this.movePlayer(dx, dy);
               if (moved) {
                  this.animStep = (this.animStep + 1) % STEP_SIZE;
                  this.idle = false;
               } else {
                  this.idle = true;
               }
            }

            // The camera follows once the player is more than 52 px into the view, by at most
            // STEP_SIZE px per tick, and holds still during a wave. Example: playerX - scrollX =
            // 70 gives 18, capped to 8. The strip scrolls by twice that.
            this.pending = this.playerX - this.scrollX - 52;
            if (this.pending < 0 || this.waveActive) {
               this.pending = 0;
            }

            if (this.pending > STEP_SIZE) {
               this.pending = STEP_SIZE;
            }

            scrollX += pending;

            if (this.tileMap != null) {
               this.tileMap.scrollByX(this.pending);
               this.tileMap.scrollStrip(this.pending << 1);
            }
            break;
         case STATE_ATTACK:
            if (this.health <= 0) {
               this.playerState = STATE_DYING;
               this.animStep = 0;
            }

            // animStep counts 1..4. On reaching ANIM_STEP the attack resolves: a melee check in
            // one sprite set, or a projectile plus triggerHits in the blinkState set.
            ++this.animStep;
            if (this.animStep == ANIM_STEP) {
               this.playerState = STATE_IDLE;
               this.cooldown = HIT_DELAY;
               this.animStep = 0;
               if (!MenuScreen.blinkState) {
                  this.checkAttacks();
               } else {
                  // popup entry: x, y, 17, 2, direction flag, age
                  int[] entry = new int[] {0, 0, 0, 0, 0, 0};
                  // entry[4] is 1 when facing right. render moves the entry 30 px per frame that
                  // way and drops it after 11 frames.
                  entry[0] = this.playerX;
                  entry[1] = this.playerY;
                  entry[2] = 17;
                  entry[3] = MOVE_STEP;
                  if (!this.facingLeft) {
                     entry[4] = 1;
                  } else {
                     entry[4] = 0;
                  }

                  this.popups.addElement(entry);
                  this.triggerHits();
               }
            }
            break;
         // Returning false after 36 ticks ends the round and skips the sort below.
         case STATE_DYING:
            this.needsRedraw = false;
            // drawPlayer shows death effect frame animStep / 6, so 36 ticks cover six frames of
            // six ticks each.
            ++this.animStep;
            if (this.animStep == 36) {
               return false;
            }
         }

         // Sorting every play tick keeps drawOrder in depth order, which drawEnemies needs to slot
         // the player in between units.
         this.sortDrawOrder();
         return true;
      } else {
         // Scripted walk: the player moves right 7 px per tick facing right, whatever the input.
         // From x -30, nine ticks reach 33 and end the walk-in.
         this.facingLeft = false;
         this.playerX += 7;
         this.animStep = (this.animStep + 1) % STEP_SIZE;
         if (this.starting && this.playerX > 30) {
            this.starting = false;
            this.roundWon = false;
         }

         if (this.ending) {
            this.currentType = -1;
            this.currentRight = -1;
            // endTimer is 0 outside an ending, so the first ending tick loads 22. The stage
            // advances when it counts back to 0, 23 ticks after ending began.
            if (this.endTimer == 0) {
               this.endTimer = 22;
            } else {
               --this.endTimer;
            }

            if (this.endTimer == 0) {
               this.roundWon = false;
               ++stage;
               if (stage == 5) {
                  stage = 1;
               }

               this.introFrames = 0;
               this.resetRound();
               this.ending = false;
            }
         }

         return true;
      }
   }

   /**
    * Steps each slot of the wave one tick. A unit's type comes from leftType or rightType by side.
    * Types below 6 walk on tiles, type 6 patrols horizontally, and type 7 is a falling object in
    * screen coordinates. When the last unit is removed the wave ends, which lets the camera follow
    * again.
    */
   void updateEnemies() {
      for(int i = 0; i < this.unitCount; ++i) {
         int unitType = this.rightType;
         if (this.unitSide[i] == 0) {
            unitType = this.leftType;
         }

         boolean done = true;
         int moveX = 0;
         int moveY = 0;
         int speedX = this.speed[unitType];
         int speedY = this.speed[unitType];
         int dx;
         switch(this.unitState[i]) {
         // States 1 and 5 count unitTimer down, then switch to chasing. Type 6 aims its patrol at
         // the player here. Type 7 re-rolls its screen position and sets its fall offset to
         // -height.
         case 1:
         case 5:
            --this.unitTimer[i];
            if (this.unitTimer[i] == 0) {
               this.unitState[i] = 2;
            }

            if (unitType == 6) {
               if (this.unitX[i] > this.playerX) {
                  this.unitVelocity[i] = -1;
               } else {
                  this.unitVelocity[i] = 1;
               }
            }

            if (unitType == 7) {
               this.unitVelocity[i] = -this.height;
               int range = this.width - 20;
               // abs of nextInt % range gives 0..range - 1, so x lands in 10..width - 11 and y in
               // 6..41.
               this.unitX[i] = 10 + Math.abs(this.random.nextInt() % range);
               this.unitY[i] = 6 + Math.abs(this.random.nextInt() % 36);
            }
            break;
         case 2:
         case 6:
         case 7:
            dx = this.unitX[i] - this.playerX;
            int dy = this.unitY[i] - this.playerY;
            // Knockback: the unit steps straight away from the player with no depth change until
            // its counter reaches 0, then resumes chasing.
            if (this.unitState[i] == 6) {
               --this.unitVelocity[i];
               if (this.unitVelocity[i] <= 0) {
                  this.unitState[i] = 2;
               }

               done = false;
               if (dx > 0) {
                  moveX = speedX;
               } else {
                  moveX = -speedX;
               }

               moveY = 0;
               this.unitFacingLeft[i] = !this.unitFacingLeft[i];
            } else {
               // Horizontal reach is half the unit sprite's width. Vertical reach is one step of
               // the unit's speed. With no sheet, as in a type 7 wave, units do not close in across.
               if (this.unitSprite != null && dx > this.unitSprite.cellWidth >> 1) {
                  done = false;
                  moveX = -speedX;
               }

               if (this.unitSprite != null && dx < -this.unitSprite.cellWidth >> 1) {
                  done = false;
                  moveX = speedX;
               }

               // Vertical reach is one speed step, so a unit stops closing in once within speed px
               // of the player's depth.
               if (dy > speedY) {
                  done = false;
                  moveY = -speedY;
               }

               if (dy < -speedY) {
                  done = false;
                  moveY = speedY;
               }

               // A heart does not move. It is removed when its counter from 45 runs out, or in any
               // tick the reach tests above leave done false. Only the second way adds one to
               // health.
               if (this.unitState[i] == 7) {
                  --this.unitVelocity[i];
                  if (this.unitVelocity[i] <= 0 || !done) {
                     this.unitState[i] = 0;
                     --this.aliveCount;
                     if (!done) {
                        ++this.health;
                     }
                  }

                  done = false;
                  moveX = 0;
                  moveY = 0;
               }
            }

            // Faces the player: facingLeft when the unit is to the player's right. A knocked-back
            // unit is flipped to face away.
            this.unitFacingLeft[i] = false;
            if (dx > 0) {
               this.unitFacingLeft[i] = true;
            }

            if (this.unitState[i] == 6) {
               this.unitFacingLeft[i] = !this.unitFacingLeft[i];
            }

            boolean canMove = false;
            int playerH;
            int unitH;
            // Tile walkers try x and y separately, so a unit blocked on one axis can still slide
            // along the other. A chaser that cannot move on either axis and is more than 20 px
            // outside the view is sent to the death state.
            if (unitType < 6) {
               if (moveX != 0 && this.isWalkable(this.unitX[i] + moveX, this.unitY[i])) {
                  this.unitX[i] += moveX;
                  canMove = true;
               }

               if (moveY != 0 && this.isWalkable(this.unitX[i], this.unitY[i] + moveY)) {
                  this.unitY[i] += moveY;
                  canMove = true;
               }

               if (!canMove && this.unitState[i] == 2 && (this.unitX[i] < this.scrollX - 20 || this.unitX[i] > this.scrollX + this.width + 20)) {
                  this.unitTimer[i] = 0;
                  this.unitState[i] = 4;
               }
            } else {
               // Type 6 steps speed px in its direction. On an unwalkable tile it turns around,
               // with a 1 in 16 chance of dying instead of carrying on. It is also removed once 70
               // px outside the view.
               if (unitType == 6) {
                  if (this.isWalkable(this.unitX[i] + speedX * this.unitVelocity[i], this.unitY[i])) {
                     this.unitX[i] += speedX * this.unitVelocity[i];
                  } else {
                     this.unitVelocity[i] = -this.unitVelocity[i];
                     if ((this.random.nextInt() & 15) == 0) {
                        this.unitTimer[i] = 0;
                        this.unitState[i] = 4;
                     }
                  }

                  this.unitFacingLeft[i] = true;
                  if (this.unitVelocity[i] > 0) {
                     this.unitFacingLeft[i] = false;
                  }

                  if (this.unitX[i] < -70 + this.scrollX || this.unitX[i] > this.width + this.scrollX + 70) {
                     this.unitTimer[i] = 0;
                     this.unitState[i] = 4;
                  }
               }

               // The fall offset rises 8 per tick from -height. With height 208 it passes 0 on the
               // 27th tick, which removes the object.
               if (unitType == 7) {
                  this.unitVelocity[i] += 8;
                  if (this.unitVelocity[i] > 0) {
                     --this.aliveCount;
                     this.unitState[i] = 0;
                  }

                  // The object can only hit in the tick when offset + height/2 lands in its own
                  // row's 8 px band. With height 208 that is the 13th tick, offset -104. It then
                  // hits if within 18 px across and unitY is 3 to 15 px below playerY.
                  playerH = this.unitY[i] + BASE_Y + this.unitVelocity[i] + (this.height >> 1);
                  unitH = (this.unitY[i] + BASE_Y) / 8;
                  if (playerH / 8 == unitH) {
                     int bdx = Math.abs(this.unitX[i] - (this.playerX - this.scrollX));
                     int bdy = Math.abs(playerH - this.playerY - BASE_Y - 7 - MOVE_STEP);
                     if (bdx < 18 && bdy < 7) {
                        this.health -= this.damage[7];
                        this.flashTimer = 80;
                     }

                     playerH += 8;
                  }
               }
            }

            // unitTimer advances only while moving, and drawEnemies reads it for walk frames.
            if (moveX != 0 || moveY != 0) {
               ++this.unitTimer[i];
            }

            // A tile walker within reach starts an attack with a 1 in 4 chance per tick.
            if (done && (this.random.nextInt() & 3) == 0 && unitType < 6) {
               this.unitState[i] = 3;
               this.unitTimer[i] = 0;
            }
            break;
         // The attack lands on the fourth tick and does nothing while the player is invulnerable.
         // The unit then recovers for 4 ticks in state 5.
         case 3:
            ++this.unitTimer[i];
            if (this.unitTimer[i] == 4) {
               if (this.flashTimer == 0) {
                  if (this.unitSide[i] == 0) {
                     this.health -= this.damage[this.leftType];
                  } else {
                     this.health -= this.damage[this.rightType];
                  }

                  this.flashTimer = 20;
               }

               this.unitState[i] = 5;
               this.unitTimer[i] = 4;
            }
            break;
         // Six ticks of death effect (frames 0..5 in drawEnemies). After that, a tile walker
         // becomes a heart when abs(nextInt % 100) is 21 or less, 22 of 100 values. The heart is
         // pushed 20 px away from the player and clamped to 5 px inside the view.
         case 4:
            ++this.unitTimer[i];
            if (this.unitTimer[i] == 6) {
               if (Math.abs(this.random.nextInt() % 100) <= 21 && unitType != 7 && unitType != 6) {
                  this.unitState[i] = 7;
                  this.unitVelocity[i] = 45;
                  if (this.unitX[i] > this.playerX) {
                     this.unitX[i] += 20;
                  } else {
                     this.unitX[i] -= 20;
                  }

                  if (this.unitX[i] - this.scrollX < 5) {
                     this.unitX[i] = this.scrollX + 5;
                  }

                  if (this.unitX[i] - this.scrollX > this.width - 5) {
                     this.unitX[i] = this.width + this.scrollX - 5;
                  }
               } else {
                  this.unitState[i] = 0;
                  --this.aliveCount;
               }
            }
         }
      }

      // Last unit gone: the wave ends and the camera is nudged one pixel.
      if (this.aliveCount == 0 && this.waveActive) {
         this.waveActive = false;
         this.unitCount = 0;
         ++this.scrollX;
         this.tileMap.scrollByX(1);
      }

   }

   /**
    * Projectile hit. Every active unit on the side the player faces takes 2, with no distance
    * limit, and hitCount counts each hit. Types 6 and 7 cannot be hit, nor can hearts. A unit at 0
    * or below starts dying, a surviving shooter is knocked back for shootCooldown ticks, and
    * others are stunned for damage + 20 ticks. Example: type 1 starts at 32 and needs 16 hits.
    */
   void triggerHits() {
      for(int i = 0; i < this.unitCount; ++i) {
         boolean immune = false;
         int unitType = this.leftType;
         if (this.unitSide[i] == 1) {
            unitType = this.rightType;
         }

         if (this.unitSide[i] == 0 && (this.leftType == 6 || this.leftType == 7)) {
            immune = true;
         }

         if (this.unitSide[i] == 1 && (this.rightType == 6 || this.rightType == 7)) {
            immune = true;
         }

         if (!immune && this.unitState[i] != 0 && this.unitState[i] != 7) {
            int dx = this.playerX - this.unitX[i];
            if (this.facingLeft && dx >= 0 || !this.facingLeft && dx <= 0) {
               ++this.hitCount;
               this.unitHealth[i] -= 2;
               if (this.unitHealth[i] <= 0) {
                  this.unitTimer[i] = 0;
                  this.unitState[i] = 4;
               } else if (this.isShooter[unitType]) {
                  this.unitState[i] = 6;
                  this.unitVelocity[i] = this.shootCooldown[unitType];
               } else {
                  this.unitTimer[i] = this.damage[unitType] + 20;
                  this.unitState[i] = 1;
               }
            }
         }
      }

   }

   /**
    * Melee hit with the same reactions as triggerHits, but 8 damage and only within one player
    * cell width on the facing side, counting a unit at the player's own x. Example: type 3 starts
    * at 8 and dies to one hit, type 2 at 48 needs six.
    */
   void checkAttacks() {
      for(int i = 0; i < this.unitCount; ++i) {
         boolean immune = false;
         int unitType = this.leftType;
         if (this.unitSide[i] == 1) {
            unitType = this.rightType;
         }

         if (this.unitSide[i] == 0 && (this.leftType == 6 || this.leftType == 7)) {
            immune = true;
         }

         if (this.unitSide[i] == 1 && (this.rightType == 6 || this.rightType == 7)) {
            immune = true;
         }

         if (!immune && this.unitState[i] != 0 && this.unitState[i] != 7) {
            int dx = this.playerX - this.unitX[i];
            if (this.facingLeft && dx >= 0 && dx < this.playerSprite.cellWidth || !this.facingLeft && dx <= 0 && dx > -this.playerSprite.cellWidth) {
               this.unitHealth[i] -= 8;
               if (this.unitHealth[i] <= 0) {
                  this.unitTimer[i] = 0;
                  this.unitState[i] = 4;
               } else if (this.isShooter[unitType]) {
                  this.unitState[i] = 6;
                  this.unitVelocity[i] = this.shootCooldown[unitType];
               } else {
                  this.unitTimer[i] = this.damage[unitType] + 20;
                  this.unitState[i] = 1;
               }
            }
         }
      }

   }

   /**
    * Fills the next slot with an entry delay of 1 + 12 × slot index plus -9..9, 4 more on side 1,
    * and at least 1. Example: slot 2 on side 1 gets 20..38 ticks. While the delay runs the unit
    * blinks in state 1, so a wave appears one unit at a time.
    */
   void spawnUnit(int startX, int startY, int side) {
      this.unitSide[this.unitCount] = side;
      this.unitState[this.unitCount] = 1;
      this.unitTimer[this.unitCount] = 1 + 12 * this.unitCount + this.random.nextInt() % 10;
      if (side == 1) {
         this.unitTimer[this.unitCount] += 4;
      }

      if (this.unitTimer[this.unitCount] < 1) {
         this.unitTimer[this.unitCount] = 1;
      }

      this.unitX[this.unitCount] = startX;
      this.unitY[this.unitCount] = startY - 20;
      if (side == 0) {
         this.unitHealth[this.unitCount] = this.maxHp[this.leftType] * 2;
      } else {
         this.unitHealth[this.unitCount] = this.maxHp[this.rightType] * 2;
      }

      ++this.unitCount;
      ++this.aliveCount;
   }

   // low nibble of the code: left unit type, high nibble: right unit type
   void spawnWave(byte code, int centerX) {
      boolean zigzag = false;
      int dirFlag = 1;
      this.unitCount = 0;
      this.aliveCount = 0;
      int left = code & 15;
      int right = code >> 4;
      int multiplier = 1;
      // The same type in both nibbles becomes one side with double the count.
      if (left == right) {
         right = 0;
         multiplier = 2;
      }

      // More than two units makes units alternate between the two entry points.
      if ((this.unitCounts[left] + this.unitCounts[right]) * multiplier > 2) {
         zigzag = true;
      }

      this.leftType = left;
      this.rightType = right;
      this.setSpriteSet(left, right);
      int offsetX = 0;
      int count = 0;

      int spawnY;
      int i;
      // dirFlag flips before each unit, starting from 1, so the first unit spawns at centerX and
      // the next at width + 2 tiles + 24 px further left, and so on. Example: width 176 and
      // tileWidth 24 give an offset of -248, left of the view.
      for(i = 0; i < this.unitCounts[left] * multiplier; ++i) {
         if (zigzag) {
            offsetX = 0;
            dirFlag = dirFlag == 0 ? 1 : 0;
            if (dirFlag != 0) {
               offsetX = -this.width - (this.tileMap.tileWidth << 1) - 24;
            }
         }

         spawnY = this.rowBase[stage];
         // Type 6 instead takes a random depth, 0..66 on the left side and 1..35 on the right,
         // nudged 30 px toward its own entry side.
         if (left == 6) {
            spawnY = Math.abs(this.random.nextInt() % 67);
            if (dirFlag != 0) {
               offsetX -= 30;
            } else {
               offsetX += 30;
            }
         }

         this.spawnUnit(centerX + offsetX, spawnY, 0);
         // Stores the identity order. sortDrawOrder puts it in depth order on the next tick.
         this.drawOrder[count] = count++;
      }

      if (right != 0) {
         for(i = 0; i < this.unitCounts[right]; ++i) {
            if (zigzag) {
               offsetX = 0;
               dirFlag = dirFlag == 0 ? 1 : 0;
               if (dirFlag != 0) {
                  offsetX = -this.width - (this.tileMap.tileWidth << 1) - 24;
               }
            }

            spawnY = this.rowBase[stage];
            if (right == 6) {
               spawnY = 18 + this.random.nextInt() % 18;
               if (dirFlag != 0) {
                  offsetX -= 30;
               } else {
                  offsetX += 30;
               }
            }

            this.spawnUnit(centerX + offsetX, spawnY, 1);
            this.drawOrder[count] = count++;
         }
      }

      // count equals the units just spawned, so these agree with what spawnUnit counted.
      this.waveActive = true;
      this.unitCount = count;
      this.aliveCount = count;
   }

   /**
    * Reads tile row 3 for depth up to 17 and row 4 below that, in the column under worldX. A tile
    * id under rowMin[stage] is walkable and negative depth never is. Example: stage 1, depth 30
    * gives row 4, walkable if the tile is below 16.
    */
   boolean isWalkable(int worldX, int worldY) {
      if (worldY < 0) {
         return false;
      } else {
         int col = worldX / this.tileMap.tileWidth;
         int rowIndex = 3;
         if (worldY <= 17) {
            rowIndex = 3;
         }

         if (worldY > 17) {
            rowIndex = 4;
         }

         if (worldY > this.rowMax[stage]) {
            rowIndex = 4;
         }

         int tileId = this.tileMap.tileData[col + rowIndex * this.tileMap.rowStride];
         return tileId < this.rowMin[stage];
      }
   }

   /**
    * Each axis is checked against bounds: depth must stay in 0..44 and x more than half a sprite
    * width inside the view, and a failing axis keeps its old value. The combined position must
    * then be walkable or neither axis moves.
    */
   boolean movePlayer(int dx, int dy) {
      if (this.mirrored) {
         if (dx < 0) {
            this.facingLeft = false;
         }

         if (dx > 0) {
            this.facingLeft = true;
         }
      } else {
         if (dx < 0) {
            this.facingLeft = true;
         }

         if (dx > 0) {
            this.facingLeft = false;
         }
      }

      int newX = this.playerX + dx;
      int newY = this.playerY + dy;
      boolean moved = false;
      if (dy != 0) {
         if (newY >= 0 && newY < 45) {
            moved = true;
         } else {
            newY = this.playerY;
         }
      }

      if (dx != 0) {
         if (newX > this.scrollX + (this.playerSprite.cellWidth >> 1) && newX < this.scrollX + this.width - (this.playerSprite.cellWidth >> 1)) {
            moved = true;
         } else {
            newX = this.playerX;
         }
      }

      if (moved) {
         if (this.isWalkable(newX, newY)) {
            this.playerY = newY;
            this.playerX = newX;
         }
      }

      return dx != 0 || dy != 0;
   }

   /**
    * Bubble sort by unitY, repeating passes until one makes no swap. Units at equal depth keep
    * their order.
    */
   void sortDrawOrder() {
      boolean sorted = false;

      while(!sorted) {
         sorted = true;

         for(int k = 0; k < this.unitCount - 1; ++k) {
            int first = this.drawOrder[k];
            int second = this.drawOrder[k + 1];
            if (this.unitY[first] > this.unitY[second]) {
               sorted = false;
               this.drawOrder[k] = second;
               this.drawOrder[k + 1] = first;
            }
         }
      }

   }

   void drawEnemies(Graphics g) {
      // The player's shadow goes first so units and the player cover it.
      int cursorDrawX = this.playerX - this.scrollX - (this.shadowSprite.cellWidth >> 1);
      int cursorDrawY = 0 + this.playerY + BASE_Y - 40 - 2;
      this.shadowSprite.drawAt(g, cursorDrawX, cursorDrawY);
      if (this.aliveCount == 0) {
         this.drawPlayer(g);
      } else {
         int frameIdx = 0;
         boolean playerDrawn = false;

         for(int k = 0; k < this.unitCount; ++k) {
            boolean draw = true;
            int i = this.drawOrder[k];
            // The player is drawn just before the first unit at the same or greater depth, so
            // nearer units overlap it.
            if (!playerDrawn && this.unitY[i] >= this.playerY) {
               this.drawPlayer(g);
               playerDrawn = true;
            }

            int unitType = this.leftType;
            if (this.unitSide[i] == 1) {
               unitType = this.rightType;
            }

            if (unitType == 7) {
               if (this.unitState[i] == 2) {
                  int mod = -(this.unitVelocity[i] * 7 + 6) / this.height + 1;
                  if (this.unitSide[i] == 0 && this.unitSprite != null) {
                     mod = (this.unitSprite.columns << 1) - mod;
                  }

                  mod -= 7;
                  if (mod > 3) {
                     mod = 5 - mod;
                  }

                  if (mod < 0) {
                     mod = 7;
                  }

                  if (this.unitSide[i] == 0 && this.unitSprite != null) {
                     this.unitSprite.drawCentered(g, this.unitX[i], this.unitY[i] + BASE_Y - 40, mod);
                  }
               }
            } else {
               switch(this.unitState[i]) {
               case 0:
                  draw = false;
                  frameIdx = 10;
                  break;
               case 1:
               case 5:
                  // During the entry delay or a stun the unit is hidden on even timer values and
                  // so blinks. Recovery in state 5 is always drawn.
                  if ((this.unitTimer[i] & 1) == 0 && this.unitState[i] == 1) {
                     draw = false;
                  }

                  if (this.unitFacingLeft[i]) {
                     frameIdx = 3;
                  } else {
                     frameIdx = 8;
                  }
                  break;
               // Knocked-back units fall through to the walk frames, hidden whenever bit 1 of the
               // timer is 0.
               case 6:
                  if ((this.unitTimer[i] >> 1 & 1) == 0) {
                     draw = false;
                  }
               case 2: {
                  // Walk frames 0..3 facing right and 11..8 facing left, changing every two moving
                  // ticks.
                  int animFrame = (this.unitTimer[i] >> 1) % 4;
                  if (this.unitFacingLeft[i]) {
                     frameIdx = 11 - animFrame;
                  } else {
                     frameIdx = animFrame;
                  }
                  break;
               }
               case 3:
                  if (this.unitFacingLeft[i]) {
                     frameIdx = 7 - (this.unitTimer[i] >> 1) % 2;
                  } else {
                     frameIdx = 4 + (this.unitTimer[i] >> 1) % 2;
                  }
                  break;
               case 4:
                  // The death effect replaces the unit, showing frame unitTimer (0..5) above its
                  // position.
                  frameIdx = this.unitTimer[i];
                  this.effectSprite.drawStateSprite(g, this.unitX[i] - this.scrollX - 10, this.unitY[i] + BASE_Y + 0 - 40 - this.effectSprite.cellHeight - 10, frameIdx);
                  draw = false;
                  break;
               default:
                  break;
               }

               if (draw) {
                  int unitDrawX = this.unitX[i] - this.scrollX;
                  int unitDrawY = this.unitY[i] + BASE_Y - 40;
                  this.shadowSprite.drawAt(g, unitDrawX - (this.shadowSprite.cellWidth >> 1), unitDrawY - (this.shadowSprite.cellHeight >> 1));
                  // Type 6 uses frames 0..3 facing right and 4..7 facing left, taken from the
                  // timer.
                  if (unitType == 6) {
                     if (!this.unitFacingLeft[i]) {
                        frameIdx = this.unitTimer[i] >> 1 & 3;
                     } else {
                        frameIdx = 4 + (this.unitTimer[i] >> 1 & 3);
                     }
                  }

                  // Hearts are drawn on either side. Other units are drawn only on side 0 and only
                  // when a sheet is loaded.
                  if (this.unitState[i] == 7) {
                     this.heartSprite.drawAt(g, unitDrawX - (this.heartSprite.cellWidth >> 1), unitDrawY - this.heartSprite.cellHeight);
                  } else if (this.unitSide[i] == 0 && this.unitSprite != null) {
                     this.unitSprite.drawFrameAt(g, unitDrawX - (this.unitSprite.cellWidth >> 1), unitDrawY - this.unitSprite.cellHeight, frameIdx);
                  }
               }
            }
         }

         if (!playerDrawn) {
            this.drawPlayer(g);
         }

      }
   }

   /**
    * Player frames: idle is 0 or 7. Walking cycles 4,1,2,3 facing right and 8,11,10,9 facing left,
    * from animStep / 2. The wind-up uses 5-6 or 12-13, and death draws only the effect.
    */
   void drawPlayer(Graphics g) {
      // blink while invulnerable after a hit
      if (this.flashTimer > 0 && (this.flashTimer & 1) == 0) {
         return;
      }

      int playerFrame = 0;
      boolean drawSprite = true;
      int drawPX = this.playerX - this.scrollX - (this.playerSprite.cellWidth >> 1);
      int drawPY = 0 + this.playerY + BASE_Y - 40 - this.playerSprite.cellHeight;
      switch(this.playerState) {
      case STATE_IDLE:
         int anim = this.animStep >> 1;
         if (this.facingLeft) {
            if (this.idle) {
               playerFrame = 7;
            } else {
               playerFrame = 12 - anim;
               if (playerFrame == 12) {
                  playerFrame = 8;
               }
            }
         } else if (this.idle) {
            playerFrame = 0;
         } else {
            playerFrame = anim;
            if (playerFrame == 0) {
               playerFrame = 4;
            }
         }
         break;
      case STATE_ATTACK:
         if (this.facingLeft) {
            playerFrame = 12 + (this.animStep >> 1);
         } else {
            playerFrame = 5 + (this.animStep >> 1);
         }
         break;
      case STATE_DYING:
         playerFrame = this.animStep / 6;
         if (playerFrame < 6) {
            this.effectSprite.drawStateSprite(g, drawPX + 12, drawPY + 28, playerFrame);
         }

         // Drawing the effect hides the player sprite for the whole death.
         this.deathShown = true;
         drawSprite = false;
      }

      if (drawSprite) {
         this.playerSprite.drawStateSprite(g, drawPX, drawPY, playerFrame);
      }

   }

   /**
    * Draws only when update has flagged a change. Later items cover earlier ones: map, HUD, units
    * and player by depth, bottom strip, timer and banner, then menu layers, projectiles and the
    * intro overlay.
    */
   public void render(Graphics g) { 
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)); 
      if (this.needsRedraw) { 
         this.rendering = true; 
         // The game thread may drop or replace the map meanwhile, so it is read once.
         TileMap map = this.tileMap;
         if (map != null) { 
            map.paintViewport(g, 0, 0);
         } 
          
         this.hudSprite.drawAt(g, 0, 0); 
         g.setColor(16711680); 
         g.drawString(String.valueOf(this.health), 47, 7, Graphics.TOP | Graphics.LEFT); 
         this.drawEnemies(g); 
          
         if (map != null) {
            map.drawStrip(g, 0, this.height - 16, 8);
         }
          
         // Health can drop below 0 from a hit, so it is clamped here.
         if (this.health < 0) {
               this.health = 0;
         }
          
         g.setColor(255, 255, 255);
         // The 6000-tick clock is shown in tenths, starting at 600.
         g.drawString(String.valueOf(this.timeLeft / 10), 53, 110, 0);
         if (this.roundWon) {
            // The win banner shows for two frames and hides for two.
            int blinkResult = this.frame >> 1;
            if ((blinkResult & 1) == 0) {
                  g.setColor(16777215);
                  g.drawString("\u80dc \u5229", 64, 64, Graphics.TOP | Graphics.HCENTER);
            }  
         }
          
         if (inMenu && menuState == 0) { 
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.width, 0);
            g.setColor(16777215);
            g.drawString(this.textRes.pauseLabels[0], 140, 180, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(this.textRes.pauseLabels[2], 64, 50, Graphics.TOP | Graphics.HCENTER);
         } else if (inMenu && menuState == 1 && !inSettings && !inHelp) { 
            this.fillBackground(g);
            g.setColor(16777215);
            g.drawString(this.textRes.menuItems[8], 0, 190, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.textRes.menuItems[9], 176, 190, Graphics.TOP | Graphics.RIGHT);
            
            // The entry at menuIndex is drawn in red and the rest in white.
            for(int i = 0; i < this.textRes.pauseMenuItems.length; ++i) {
               if (menuIndex == i) {
                  g.setColor(16711680);
                  g.drawString(this.textRes.pauseMenuItems[menuIndex], 64, 20 + menuIndex * 20, Graphics.TOP | Graphics.HCENTER);
               } else {
                  g.setColor(16777215);
                  g.drawString(this.textRes.pauseMenuItems[i], 64, 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
               }
            }
         } else if (inMenu && menuState == 1 && inSettings) {
            this.fillBackground(g);
            g.setColor(16777215);
            g.drawString(this.textRes.menuItems[8], 0, 190, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.textRes.menuItems[10], 176, 190, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16777215);
            g.drawString(this.textRes.menuItems[5], 88, 45, Graphics.TOP | Graphics.HCENTER);
            if (this.inAltMode) {
                g.setColor(16777215);
                g.drawString(this.textRes.menuItems[6], 88, 68, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(16777215);
                g.drawString(this.textRes.menuItems[7], 88, 68, Graphics.TOP | Graphics.HCENTER);
            }
         } else if (inMenu && menuState == 1 && inHelp) { 
            this.fillBackground(g);
            g.setColor(16777215);
            g.drawString(this.textRes.menuItems[8], 0, 190, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.textRes.menuItems[9], 176, 190, Graphics.TOP | Graphics.RIGHT);
            
            for(int i = this.helpOffset; i < 9 + this.helpOffset; ++i) {
               g.setColor(16777215);
               g.drawString(this.textRes.helpTexts[i], 64, 15 + i * 15 - this.helpOffset * 16, Graphics.TOP | Graphics.HCENTER);
            }
         } else if (!inMenu) { 
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.width, 0);
            g.setColor(16777215);
            g.drawString(this.textRes.pauseLabels[1], 0, 180, Graphics.TOP | Graphics.LEFT);
         }  
          
         if (this.popups.size() != 0 && MenuScreen.blinkState) {
            for(int i = 0; i < this.popups.size(); ++i) {
               // Projectiles move here, 30 px per rendered frame, not per tick. Frame 0 faces
               // right and 7 left. The age rises each frame, and after the eleventh the entry is
               // removed, with i-- keeping the loop on the next entry.
               if (((int[])this.popups.elementAt(i))[4] == 1) {
                  ((int[])this.popups.elementAt(i))[0] += 30;
                  this.shotSprite.drawFrameAt(g, ((int[])this.popups.elementAt(i))[0] - this.scrollX - (this.shadowSprite.cellWidth >> 1), ((int[])this.popups.elementAt(i))[1] + BASE_Y - 25 - 40, 0);
               } else {
                  ((int[])this.popups.elementAt(i))[0] -= 30;
                  this.shotSprite.drawFrameAt(g, ((int[])this.popups.elementAt(i))[0] - this.scrollX - (this.shadowSprite.cellWidth >> 1), ((int[])this.popups.elementAt(i))[1] + BASE_Y - 25 - 40, 7);
               }

               this.shadowSprite.drawAt(g, this.playerX - this.scrollX - (this.shadowSprite.cellWidth >> 1), 0 + this.playerY + BASE_Y - 40 - 2);
               ((int[])this.popups.elementAt(i))[5]++;
               if (((int[])this.popups.elementAt(i))[5] > 10) {
                  this.popups.removeElementAt(i--);
               }
            }
         } 
          
         // Only rendered frames count toward the intro, so its length depends on how often render
         // runs.
         if (introFrames < 30) { 
            this.drawOverlay(g);
            g.setColor(16777215);
            g.drawString(this.textRes.levelNames[stage - 1], 88, 180, Graphics.TOP | Graphics.HCENTER);
            ++introFrames;
         } 
          
         this.rendering = false; 
         ++this.frame; 
      }
   }

   /**
    * Only anchor and manipulation are passed on to DirectGraphics.drawImage.
    */
   public void drawScaledImage(DirectGraphics g, Image img, int x, int y, int mode, int dummy, int anchor, int manipulation) { 
      g.drawImage(img, x, y, anchor, manipulation); 
   }

   /**
    * Fills a fixed 176 × 208 area, whatever width and height are.
    */
   public void fillBackground(Graphics g) { 
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
   }

   public void drawOverlay(Graphics g) { 
   }
}
