/*
 * Runs one stage of a scrolling shooter on a 128-pixel-wide screen. All ships, shots, beams and
 * pickups live in a fixed table of int rows, and particle bursts, timed spawners and a one-box
 * dialogue script read from a loaded byte resource each have their own pool. Each tick,
 * updateFrame either advances only the dialogue (while transition is 1) or runs, in this order,
 * input, player state, cleanup of freed slots, per-kind object updates, scrolling, particles,
 * collisions and the end-of-stage timers. drawFrame paints the same state, or the pause menu
 * instead. Subclasses supply setup, tick and teardown, and are expected to call resetStage and
 * init before any updates so that the player row and the group markers are ready.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameStage {
   public StarTrek starTrek;
   public GameLoop game;
   public Scene scene;
   public Random random;
   public byte stageId;
   public int time;
   public int maxHealth;
   public int maxShield;
   public int lastSpawnTime;
   /**
    * Alias of objects[0], set by resetStage; every player access goes through this same row, so it
    * must not be replaced without also replacing objects[0].
    */
   int[] player;
   public byte mode;
   public boolean paused;
   public int loadProgress;
   public byte exitCode;
   /**
    * 1 while the dialogue box owns the frame: updateFrame then only runs updateState. It is set to
    * 1 by applyDamage and back to 0 by updateState phases 4 and 5 and by resetStage.
    */
   public byte transition;
   public byte scriptStep;
   public byte menuSelection;
   /**
    * Scroll speeds are in hundredths of a pixel per tick; updateCamera, updateDrifter and
    * updatePickup divide them by 100, so any remainder below 100 is dropped each tick.
    */
   public int scrollSpeedX;
   public int scrollSpeedY;
   public byte stepX;
   public byte stepY;
   protected int stepTicks;
   /**
    * Pool of 30 object rows, slot 0 being the player. Columns as used here: 0 kind, 1 type (row of
    * Assets.stats), 2 state (0 free, 1 active, 2 dying, 4 freed at the next cleanupObjects), 3/4
    * position, 5/6 velocity or direction in hundredths, 7 radius, 9 health, 10 shield, 13 team, 14
    * beam length, 15 owner slot, 17 timer, 18 last attacker, 19 speed, 20/21 sprite base and
    * frame, 22–24 animation countdown, frame count and delay, 25 draw layer, 26–30 AI state, path,
    * waypoint and timers, 31 linked shot, 32 target, 33/34 wander goal, 35 behaviour, 36
    * invulnerability mode.
    */
   public int[][] objects;
   /**
    * Ticks before the player's shield regenerates: applyDamage sets 40 when the player is hit, and
    * updatePlayerState counts it down and then restores 8 shield points per tick.
    */
   public byte cooldown;
   public byte bombCount;
   public int lastBombTime;
   public int lastSpecialTime;
   /**
    * Scratch result of measureHit and measureContact: [0] hit distance or -1 for no hit, [1]/[2]
    * contact point, [3]/[4] push vector, [5] scale or beam width.
    */
   public int[] hit;
   public boolean playerActive;
   public int completeTime;
   public int gameOverTime;
   /**
    * Particle rows: [0] 1 while in use, [1]/[2] position, [3]/[4] per-step velocity, [5] number of
    * steps to live, [6] steps taken so far.
    */
   public int[][] particles;
   /**
    * Each row lists up to 18 particle indices and ends with -1 when shorter; a row whose [0] is -1
    * is a free group.
    */
   public byte[][] groups;
   /**
    * Must always equal the number of particles whose [0] is 0; spawnGroup subtracts and
    * updateGroup adds back the same counts.
    */
   public int freeParticles;
   protected int[] waveTimes;
   protected byte[] waveIds;
   /**
    * Spawner rows: [0] type, [1]/[2] interval and its jitter, [3]–[6] position and jitters,
    * [7]–[10] velocity and jitters, [11] 1 while active, [12] time of next spawn, [13] end time.
    */
   protected int[][] spawns;
   protected byte waveIndex;
   /**
    * Wave times in waveTimes are offsets from this base, compared against time in trySpawn.
    */
   protected int waveBase;
   public final String[] characterNames;
   public byte selected;
   public int dataPos;
   public byte[] data;
   /**
    * The dialogue box row: [0] offset of the row's header in data, or -1 when empty; [1] box x;
    * [2] a value that phase 3 adds slideStep to; [3] speaker, used both as sprite frame and as
    * index into characterNames; [4] text length; [5] characters revealed so far.
    */
   public int[][] rows;
   /**
    * Remaining wait, in the units of elapsed, before phase 2 reads the next script command.
    */
   public long phaseTime;
   public int slideStep;
   public long phaseDuration;
   public byte speed;
   /**
    * Dialogue state machine: 0 start from offset 0, 1 revealing text, 2 waiting, 3 sliding, 4
    * handed back to gameplay, 5 closing, 6 done.
    */
   public byte phase;
   public boolean dying;
   public boolean finished;
   /**
    * Best beam hit found so far in the current collision pass, in the same layout as hit.
    */
   int[] bestHit;
   /**
    * Group started by the latest areaDamage, or -1; updateGroups resets it once that group has
    * finished.
    */
   public byte targetGroup;
   /**
    * hitFlash and shieldFlash are set to 10 by applyDamage when the player loses health or shield,
    * and updatePlayerState counts them down by one per tick.
    */
   public int hitFlash;
   public int shieldFlash;
   /**
    * Waypoint tables: pathX[p] and pathY[p] hold the coordinates of path p and must have equal
    * lengths; paths are chosen by trySpawn and followed by runEnemyAi.
    */
   public static short[][] pathX;
   public static byte[] dirX;
   public static byte[] dirY;
   public static short[][] pathY;
   /**
    * Per path, the waypoint index after which an enemy stops to aim and fire; runEnemyAi also
    * raises its random special-shot chance when this entry is -10.
    */
   public static byte[] fireIndex;
   /**
    * Static scratch for stepAlongPath, shared by every instance of the class.
    */
   public static int stepDirX;
   public static int stepDirY;

   public abstract void setup(boolean restart) throws Exception;

   public abstract void tick(long elapsed);

   public abstract void teardown(boolean full);

   /**
    * Phase 6 is reached only through updateState phase 5 or the quit branch of handleInput.
    */
   protected final boolean isFinished() {
      if(this.phase == 6) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Marks row 0 empty (-1) so that drawRows skips it until readRow fills it again, and puts the
    * box back at x 0.
    */
   protected final void resetFirstRow() {
      this.rows[0][0] = -1;
      this.rows[0][1] = 0;
      this.rows[0][2] = 43;
      this.rows[0][3] = 0;
      this.rows[0][4] = 0;
      this.rows[0][5] = 0;
   }

   /**
    * A script record is one speaker byte, one length byte, then that many text bytes; the byte
    * after the text is a command that updateState reads. For bytes [2, 5, five text bytes, cmd] at
    * dataPos 0, the row gets speaker 2, offset 0 and length 5, and dataPos becomes 7, pointing at
    * cmd. The result is always false.
    */
   protected final boolean readRow() {
      int pos = this.dataPos;
      byte speaker = this.data[pos];
      ++pos;
      byte length = this.data[pos];
      this.rows[this.selected][3] = speaker;
      this.rows[this.selected][0] = this.dataPos;
      this.rows[this.selected][5] = 0;
      this.rows[this.selected][4] = length;
      this.dataPos += length + 2;
      return false;
   }

   /**
    * Any value modulo 1 is 0, so with the single dialogue row this always returns 0.
    */
   public final byte nextRow() {
      return (byte)((this.selected + 1) % 1);
   }

   /**
    * Reveals speed characters per call and returns false once the whole text is shown: with length
    * 10 and speed 4 the count goes 4, 8, then 12 clamped to 10, so the third call returns false.
    */
   protected final boolean scrollRow(long elapsed) {
      int length = this.rows[this.selected][4];
      this.rows[this.selected][5] += this.speed;
      if(this.rows[this.selected][5] >= length) {
         this.rows[this.selected][5] = length;
         return false;
      } else {
         return true;
      }
   }

   /**
    * The byte is sign-extended, so a stored 0xFF reads as -1, which updateState treats as the end
    * of the script.
    */
   protected final int readByte() {
      byte value = this.data[this.dataPos];
      ++this.dataPos;
      return value;
   }

   protected final void loadData(String name) throws Exception {
      this.data = ResourcePack.loadEntry(name);
   }

   protected final void clearData() {
      this.data = null;
   }

   /**
    * Stages 0..3 pick the normal or alternate file. Stage 5 loads GO.dat and ignores alternate.
    * Other values keep the current data. The next updateState or restartPhase reads from offset 0.
    */
   public final void loadStage(byte stage, boolean alternate) throws Exception {
      switch(stage) {
      case 0:
         if(alternate) {
            this.loadData("C1a.dat");
         } else {
            this.loadData("C1.dat");
         }
         break;
      case 1:
         if(alternate) {
            this.loadData("C2a.dat");
         } else {
            this.loadData("C2.dat");
         }
         break;
      case 2:
         if(alternate) {
            this.loadData("C3a.dat");
         } else {
            this.loadData("C3.dat");
         }
         break;
      case 3:
         if(alternate) {
            this.loadData("C4a.dat");
         } else {
            this.loadData("C4.dat");
         }
         break;
      case 5:
         this.loadData("GO.dat");
      }

      // Resets the cursor and sets phase 0, so the next updateState call starts the script over.
      this.selected = 0;
      this.speed = 4;
      this.phaseTime = 0L;
      this.dataPos = 0;
      this.phase = 0;
   }

   /**
    * Does what updateState phase 0 does except that dataPos is kept, so the box shows the next
    * record after the command that last ended, continuing the script instead of restarting it.
    * applyDamage uses this to open the next block mid-stage.
    */
   public final void restartPhase() {
      this.resetFirstRow();
      this.selected = 0;
      this.speed = 4;
      this.phaseTime = 0L;
      this.readRow();
      this.phase = 1;
   }

   /**
    * Advances the dialogue once per call; it runs instead of gameplay while transition is 1 and
    * alongside it while the game-over text is playing.
    */
   public final void updateState(long elapsed) {
      switch(this.phase) {
      case 0:
         this.resetFirstRow();
         this.selected = 0;
         this.speed = 4;
         this.phaseTime = 0L;
         this.dataPos = 0;
         this.readRow();
         this.phase = 1;
         break;
      case 1:
         // When the text is fully revealed, the wait in phase 2 starts at phaseDuration (1000).
         if(!this.scrollRow(elapsed)) {
            this.phase = 2;
            this.phaseTime = this.phaseDuration;
         } else if(this.speed == 4) {
            while(this.starTrek.hasQueuedKeys()) {
               if(this.starTrek.isCurrentPressed()) {
                  if(this.speed == 4) {
                     this.speed = 12;
                  }

                  this.starTrek.reset();
               }

               this.starTrek.removeKey();
            }
         }

         // Removes one more queued key after the loop, whether or not the loop ran.
         this.starTrek.removeKey();
         break;
      case 2:
         // Restores the normal reveal rate so the next line starts at 4 even if the previous one
         // was sped up.
         this.speed = 4;
         this.phaseTime -= elapsed;

         while(this.starTrek.hasQueuedKeys()) {
            if(this.starTrek.isCurrentPressed()) {
               // A key press skips the rest of the wait by forcing the countdown below zero.
               this.phaseTime = -1L;
               this.starTrek.reset();
            }

            this.starTrek.removeKey();
         }

         if(this.phaseTime < 0L) {
            this.phaseTime = 0L;
            // Commands: -1 closes the dialogue, 1 opens the next row, 4 hands control back to
            // gameplay and leaves dataPos after the command for a later restartPhase, and anything
            // else reads the next record into the same box.
            switch(this.readByte()) {
            case -1:
               this.phase = 5;
               break;
            case 1:
               // With one row, nextRow is 0 and readRow has just stored a non-negative offset
               // there, so this test sees the current row.
               if(this.rows[this.nextRow()][0] == -1) {
                  this.phase = 3;
                  this.slideStep = 0;
                  break;
               }

               this.selected = this.nextRow();
               this.readRow();
               this.phase = 1;
               break;
            case 4:
               this.phase = 4;
               break;
            default:
               this.phase = 1;
               this.readRow();
            }
         }
         break;
      case 3:
         // slideStep halves each tick and the phase ends at 0: from 8 it adds 8, 4, 2 and 1 over
         // four ticks (15 in all). Starting from 0, as set above, it ends on the first call.
         this.rows[this.selected][2] += this.slideStep;
         this.slideStep /= 2;
         if(this.slideStep == 0) {
            this.selected = this.nextRow();
            this.readRow();
            this.phase = 1;
         }
         break;
      case 4:
         // Phase stays 4, so the box stays idle until restartPhase moves it on.
         this.transition = 0;
         break;
      case 5:
         // Drops the script bytes; drawRows and the data access in readRow must not run after this
         // until loadStage loads new data.
         this.clearData();
         this.phase = 6;
         this.transition = 0;
      }

   }

   /**
    * The box height grows 8 pixels per newline in the revealed text and is centred in a 128-pixel
    * height: with two newlines the height is 61 and y is (128 - 61) >> 1 = 33, since the shift
    * binds after the subtraction.
    */
   public final void drawRows(Graphics g) {
      if(this.phase != 6 && this.phase != 5) {
         for(int row = 0; row < 1; ++row) {
            if(this.rows[row][0] != -1) {
               int textStart = this.rows[row][0] + 2;
               int textEnd = textStart + this.rows[row][5];
               int boxHeight = 45 + this.countNewlines(this.data, textStart, textEnd) * 8;
               int boxX = this.rows[row][1];
               int boxY = 128 - boxHeight >> 1;
               g.setColor(0);
               g.drawRect(boxX, boxY, 127, boxHeight);
               // The selected row is filled in one colour and any other row in another; with one
               // row the selected colour is used.
               if(row == this.selected) {
                  g.setColor(15790320);
               } else {
                  g.setColor(4218976);
               }

               // A one-pixel outline is drawn first, and the fill is inset by one pixel inside it.
               ++boxX;
               ++boxY;
               --boxHeight;
               g.fillRect(boxX, boxY, 126, boxHeight);
               this.scene.drawSpriteFrame(g, this.rows[row][3], boxX + 20, boxY);
               if(this.data != null && this.data.length != 0) {
                  this.scene.drawText(g, boxX + 6, boxY + 35, this.data, textStart, textEnd, null, false);
                  g.setColor(0);
                  g.drawLine(boxX + 20, boxY + 26, boxX + 86, boxY + 26);
                  // The speaker value must be 0–3 to index characterNames; the name is drawn
                  // centred below the portrait.
                  this.scene.drawText(g, boxX + 50, boxY + 10, null, 0, this.characterNames[this.rows[row][3]].toCharArray().length, this.characterNames[this.rows[row][3]].toCharArray(), true);
               }
            }
         }

      }
   }

   /**
    * Frees every object slot except 0, rebuilds the player row and clears the stage flags; the
    * loop bound 30 must match the size of objects.
    */
   public final void resetStage() {
      for(int index = 1; index < 30; ++index) {
         this.objects[index][2] = 0;
      }

      this.player = this.objects[0];
      this.player[2] = 1;
      this.player[0] = 0;
      this.player[13] = 0;
      this.player[1] = 0;
      this.player[20] = 0;
      this.player[21] = 0;
      this.player[31] = -1;
      this.player[3] = 64;
      this.player[4] = 104;
      this.player[7] = 5;
      this.player[25] = 2;
      // Difficulty 0 gives 125 health and 125 shield, any other value 110, and the start values
      // become the maxima used for healing and the HUD bars.
      if(this.game.difficulty == 0) {
         this.player[9] = 125;
         this.maxHealth = this.player[9];
         this.player[10] = 125;
         this.maxShield = this.player[10];
      } else {
         this.player[9] = 110;
         this.maxHealth = this.player[9];
         this.player[10] = 110;
         this.maxShield = this.player[10];
      }

      this.time = 0;
      this.dying = false;
      this.finished = false;
      this.scrollSpeedX = 0;
      this.scrollSpeedY = 0;
      this.stepX = 0;
      this.stepY = 0;
      this.scene.velocityX = 0;
      this.scene.velocityY = 0;
      this.scene.offsetX = 0;
      this.scene.offsetY = 0;
      this.scene.tileImages = null;
      this.cooldown = 0;
      this.playerActive = true;
      // A fresh start (not continuing, not selected, not requested) resets bombs to 5 and score to
      // 0 and saves them; otherwise the saved bombs and score are brought back. Only the fresh
      // start writes savedHealth.
      if(!this.game.continuing && !this.game.stageSelected && !this.game.stageRequested) {
         this.bombCount = 5;
         this.game.score = 0;
         this.game.savedBombs = this.bombCount;
         this.game.savedScore = this.game.score;
         this.game.savedHealth = this.player[9];
      } else {
         this.bombCount = this.game.savedBombs;
         this.game.score = this.game.savedScore;
         this.game.stageRequested = false;
      }

      this.game.saveAvailable = true;
      this.game.stageChoice = this.stageId;
      this.gameOverTime = -1;
      this.completeTime = -1;

      // A failure to save records is printed and the stage still starts.
      try {
         this.starTrek.saveRecords();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.transition = 0;
      this.scriptStep = 0;
      this.game.returnToTitle = false;
      this.game.continuing = false;
      this.game.gameOver = false;
      this.game.stageSelected = false;
      this.game.continuePrompt = false;
      this.paused = false;
      this.starTrek.reset();
   }

   /**
    * Marks the 5 particle groups free (group[0] = -1), which spawnGroup and updateGroups rely on.
    */
   public final void init() {
      for(int group = 0; group < 5; ++group) {
         this.groups[group][0] = -1;
      }

   }

   /**
    * The menu cursor goes back to Resume only when leaving the pause menu, so reopening it starts
    * at the first item.
    */
   public final void togglePause(boolean fromGame) {
      if(this.paused) {
         this.menuSelection = 0;
      }

      this.starTrek.reset();
      this.paused = !this.paused;
   }

   /**
    * Starts at 1 because slot 0 belongs to the player; -1 means all 29 other slots are taken.
    */
   public final int findFreeSlot() {
      for(int index = 1; index < this.objects.length; ++index) {
         if(this.objects[index][2] == 0) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Only active kind 0 or 1 objects on team 2 inside the padded screen box (x -15 to 142, y -15
    * to 128) are candidates; among equal distances the lower slot wins. Returns -1 when there is
    * none.
    */
   public final int findNearestEnemy(int x, int y) {
      int nearest = -1;
      int nearestDist = -1;

      for(int index = 1; index < this.objects.length; ++index) {
         int[] obj;
         if((obj = this.objects[index])[2] == 1 && obj[13] == 2 && (obj[0] == 1 || obj[0] == 0) && obj[3] >= -15 && obj[4] >= -15 && obj[3] < 143 && obj[4] < 129) {
            int dx = obj[3] - x;
            int dy = obj[4] - y;
            int dist = Assets.sqrt(dx * dx + dy * dy);
            if(nearest == -1 || dist < nearestDist) {
               nearest = index;
               nearestDist = dist;
            }
         }
      }

      return nearest;
   }

   /**
    * Creates a projectile for the owner slot. Owner 0 gives team 0, and any other owner gives team
    * 2. A player kind-3 shot with no target aims at the nearest enemy. The direction is stored at
    * length 100: dx 30, dy -40 at distance 50 gives (60,-80). With no target, or one on the shooter,
    * it points straight up. Returns the slot, or -1.
    */
   public final int spawnObject(int owner, int target, int kind, int damage, int x, int y, int life, int speed) {
      // Projectiles use type -1, so allocObject gives them 10 health, no shield and radius 8
      // before the fields below are set.
      int slot;
      if((slot = this.allocObject(kind, -1, owner == 0?0:2, x, y)) != -1) {
         int[] obj = this.objects[slot];
         if(target == -1 && owner == 0 && kind == 3) {
            target = this.findNearestEnemy(x, y);
         }

         // Beams (kind 2) pick sprite 0 for the player, 1 or 2 for enemies by owner behaviour;
         // kind 3 and 4 differ in sprite, frame count and radius.
         switch(kind) {
         case 2:
            if(owner == 0) {
               obj[20] = 0;
            } else if(this.objects[owner][35] != 1 && this.objects[owner][35] != 2) {
               obj[20] = 1;
            } else {
               obj[20] = 2;
            }

            obj[23] = 1;
            obj[25] = 1;
            obj[7] = 2;
            break;
         case 3:
            if(owner == 0) {
               obj[20] = 4;
            } else {
               obj[20] = 6;
            }

            obj[23] = 2;
            obj[7] = 2;
            break;
         case 4:
            obj[20] = 3;
            obj[23] = 1;
            obj[7] = 1;
         }

         obj[2] = 1;
         obj[0] = kind;
         obj[1] = 0;
         obj[3] = x;
         obj[4] = y;
         obj[12] = damage;
         obj[15] = owner;
         obj[19] = speed;
         obj[32] = target;
         obj[18] = -1;
         // Starting beam length: 272 for the player, which is also the cap in updateBeam; 10 for
         // enemy beams, which then grow by their speed each tick.
         if(kind == 2) {
            if(owner == 0) {
               obj[14] = 272;
            } else {
               obj[14] = 10;
            }
         } else {
            obj[14] = 0;
         }

         int dx;
         int dy;
         if(target != -1) {
            int targetX = this.objects[target][3];
            int targetY = this.objects[target][4];
            dx = targetX - obj[3];
            dy = targetY - obj[4];
         } else {
            dx = 0;
            dy = -100;
         }

         int dist = Assets.sqrt(dx * dx + dy * dy);
         if(dist == 0) {
            dy = -100;
            dist = 100;
         }

         // The direction keeps length 100 so that movers can multiply by a speed and divide by
         // 100.
         obj[5] = dx * 100 / dist;
         obj[6] = dy * 100 / dist;
         obj[17] = life;
      }

      return slot;
   }

   /**
    * Runs the per-kind update for every slot that is neither free nor waiting for cleanup, after
    * stepping its animation.
    */
   public final void updateObjects(long elapsed) {
      int count = this.objects.length;

      for(int index = 0; index < count; ++index) {
         if(this.objects[index][2] != 0 && this.objects[index][2] != 4) {
            int[] obj = this.objects[index];
            // The player row also moves by its velocity here, in addition to the move in
            // updatePlayerState.
            if(index == 0) {
               obj[3] += this.objects[index][5];
               obj[4] += this.objects[index][6];
            }

            // Multi-frame objects advance one frame every obj[24] ticks. A dying object set up by
            // applyDamage (countdown 3, delay 3, 2 frames) moves to frame 1 after 3 ticks and
            // wraps after 6, at which point it scores and is marked for cleanup.
            if(obj[23] > 1) {
               --obj[22];
               if(obj[22] <= 0) {
                  obj[22] = obj[24];
                  ++obj[21];
                  if(obj[21] >= obj[23]) {
                     obj[21] = 0;
                     // the death animation has finished: award points and free the slot
                     if(obj[2] == 2) {
                        if(obj[0] == 1 || obj[0] == 0) {
                           switch(obj[1]) {
                           case 1:
                           case 2:
                              this.game.score += 1000;
                              break;
                           case 3:
                           case 4:
                              this.game.score += 500;
                              break;
                           case 5:
                           case 6:
                              this.game.score += 750;
                              break;
                           case 8:
                              this.game.score += 3750;
                              break;
                           case 9:
                              this.game.score += 6250;
                           }
                        }

                        obj[2] = 4;
                     }
                  }
               }
            }

            // Kind 0 rows go to updateEnemy, kind 1 to updateDrifter, kind 2 to updateBeam, kinds
            // 3 and 4 to updateBullet and kind 5 to updatePickup.
            switch(this.objects[index][0]) {
            case 0:
               this.updateEnemy(index);
               break;
            case 1:
               this.updateDrifter(index);
               break;
            case 2:
               this.updateBeam(index);
               break;
            case 3:
            case 4:
               this.updateBullet(index);
               break;
            case 5:
               this.updatePickup(index);
            }
         }
      }

   }

   /**
    * Counts down the bullet's life, ends it when life runs out, it leaves the padded screen box or
    * its target is no longer active, and otherwise moves it straight or homes it.
    */
   public final void updateBullet(int index) {
      int[] bullet = this.objects[index];
      --bullet[17];
      boolean expired = false;
      if(bullet[17] < 0) {
         expired = true;
      } else if(bullet[3] >= -15 && bullet[4] >= -15 && bullet[3] < 143 && bullet[4] < 129) {
         if(bullet[32] != -1 && this.objects[bullet[32]][2] != 1) {
            expired = true;
         }
      } else {
         expired = true;
      }

      if(expired) {
         // Kind 3 shots burst into 9 particles on expiry (distance 10, speed 2, so 5 steps).
         if(bullet[0] == 3) {
            this.spawnGroup(bullet[3], bullet[4], 9, 10, 2);
         }

         bullet[2] = 4;
         int owner = bullet[15];
         // The owner's shot link is cleared only when it still points to this bullet, since the
         // owner may have fired again since.
         if(this.objects[owner][31] == index) {
            this.objects[owner][31] = -1;
         }

      } else if(bullet[0] == 4 || bullet[32] == -1) {
         int speed = bullet[19];
         bullet[3] += bullet[5] * speed / 100;
         bullet[4] += bullet[6] * speed / 100;
      } else if(bullet[32] != -1) {
         int[] target = this.objects[bullet[32]];
         int dx = target[3] - bullet[3];
         int dy = target[4] - bullet[4];
         int dist;
         if((dist = Assets.sqrt(dx * dx + dy * dy)) == 0) {
            return;
         }

         int wantX = dx * 100 / dist;
         int wantY = dy * 100 / dist;
         // Homing turns each direction component by at most 30 per tick for player shots and 7 for
         // others. A player shot heading (0,-100) that wants (100,0) becomes (30,-70), and at
         // speed 8 it moves (2,-5) after integer division.
         int turn = bullet[15] == 0?30:7;
         if(wantX > bullet[5]) {
            bullet[5] += Math.min(turn, wantX - bullet[5]);
         } else {
            bullet[5] -= Math.min(turn, bullet[5] - wantX);
         }

         if(wantY > bullet[6]) {
            bullet[6] += Math.min(turn, wantY - bullet[6]);
         } else {
            bullet[6] -= Math.min(turn, bullet[6] - wantY);
         }

         bullet[3] += bullet[5] * bullet[19] / 100;
         bullet[4] += bullet[6] * bullet[19] / 100;
      }

   }

   /**
    * A beam stays anchored to its owner's position, lives while its timer is positive and its
    * owner is inside 0–127 by 0–113, and follows its target: the player's beam snaps onto it while
    * enemy beams turn slowly.
    */
   public final void updateBeam(int index) {
      int[] beam;
      (beam = this.objects[index])[17]--;
      beam[3] = this.objects[beam[15]][3];
      beam[4] = this.objects[beam[15]][4];
      if(beam[17] > 0 && beam[3] >= 0 && beam[4] >= 0 && beam[3] < 128 && beam[4] < 114) {
         if(beam[15] != 0) {
            beam[14] += beam[19];
         }

         beam[14] = Math.min(beam[14], 272);
         int[] target;
         if(beam[32] != -1) {
            target = this.objects[beam[32]];
         } else {
            target = null;
         }

         if(target != null && target[2] == 1) {
            int dx = target[3] - beam[3];
            int dy = target[4] - beam[4];
            int dist;
            if((dist = Assets.sqrt(dx * dx + dy * dy)) == 0) {
               return;
            }

            int wantX = dx * 100 / dist;
            int wantY = dy * 100 / dist;
            // The player's beam points straight at the target and its length becomes the exact
            // distance, so it ends on the target.
            if(beam[15] == 0) {
               beam[5] = wantX;
               beam[6] = wantY;
               beam[14] = dist;
            } else {
               // Enemy beams turn by at most 2 per component per tick, so a moving player can slip
               // out from under them.
               if(wantX > beam[5]) {
                  beam[5] += Math.min(2, wantX - beam[5]);
               } else {
                  beam[5] -= Math.min(2, beam[5] - wantX);
               }

               if(wantY > beam[6]) {
                  beam[6] += Math.min(2, wantY - beam[6]);
               } else {
                  beam[6] -= Math.min(2, beam[6] - wantY);
               }
            }
         } else {
            // An inactive or missing target is forgotten so the beam keeps its current heading.
            beam[32] = -1;
         }
      } else {
         // On expiry the owner's shot link is cleared so the owner may fire again.
         beam[2] = 4;
         this.objects[beam[15]][31] = -1;
      }

   }

   /**
    * Handles the pause menu: -7 toggles pause, -6, -5 and 53 activate the highlighted item, and -2
    * and -1 move the cursor through the three items with wraparound.
    */
   public final void handleInput() {
      switch(this.starTrek.currentKey()) {
      case -7:
         this.togglePause(false);
         break;
      case -6:
      case -5:
      case 53:
         switch(this.menuSelection) {
         case 0:
            this.togglePause(false);
            break;
         case 1:
            this.game.soundEnabled = !this.game.soundEnabled;
            break;
         case 2:
            this.togglePause(false);
            // When the game's phase is 4, Quit closes the resource pack, ends the dialogue and
            // sends the game to phase 9 with returnToTitle set; otherwise it only sets exitCode 2
            // for the caller to act on.
            if(this.game.phase == 4) {
               try {
                  ResourcePack.close();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               GameLoop.ticker.refreshing = false;
               this.clearData();
               this.phase = 6;
               this.game.phase = 9;
               this.game.returnToTitle = true;
               this.togglePause(false);
            } else {
               this.exitCode = 2;
            }
         }
         break;
      case -2:
         ++this.menuSelection;
         if(this.menuSelection > 2) {
            this.menuSelection = 0;
         }
         break;
      case -1:
         --this.menuSelection;
         if(this.menuSelection < 0) {
            this.menuSelection = 2;
         }
      }

   }

   /**
    * Button bit 1024 fires a beam (life 10, speed 6) only while the player has no linked shot, so
    * at most one player beam exists. Bit 2048 launches a homing kind 3 shot that costs a bomb and
    * needs more than 500 time units since the last one.
    */
   public final void handleFire(long elapsed) {
      int damage = Assets.stats[0][2];
      if(this.starTrek.justPressed(1024)) {
         if(this.objects[0][31] == -1) {
            this.objects[0][31] = this.spawnObject(0, -1, 2, damage, this.player[3], this.player[4], 10, 6);
            this.game.playSound(0);
         }
      } else if(this.starTrek.justPressed(2048) && this.bombCount > 0 && this.time > this.lastBombTime + 500) {
         this.spawnObject(0, -1, 3, Assets.stats[0][3], this.player[3], this.player[4], 80, 8);
         this.lastBombTime = this.time;
         --this.bombCount;
      }

   }

   /**
    * In relative mode the deltas add to the velocity, which is clamped to ±5 per axis: a velocity
    * of 4 plus 2 becomes 5.
    */
   public final void moveShip(boolean absolute, int dx, int dy) {
      if(absolute) {
         this.player[3] = dx;
         this.player[4] = dy;
         this.player[5] = 0;
         this.player[6] = 0;
      } else {
         this.player[5] += dx;
         this.player[6] += dy;
         this.player[5] = Math.min(this.player[5], 5);
         this.player[5] = Math.max(this.player[5], -5);
         this.player[6] = Math.min(this.player[6], 5);
         this.player[6] = Math.max(this.player[6], -5);
      }

   }

   /**
    * Removes a drifter once it leaves x -40 to 168 or goes below y 154. Otherwise it scrolls with
    * the stage: type 4 at the full vertical scroll speed and others at half, so at scrollSpeedY
    * 300 others move 1 pixel and type 4 moves 3.
    */
   public final void updateDrifter(int index) {
      int[] obj;
      if((obj = this.objects[index])[3] >= -40 && obj[3] <= 168 && obj[3] >= -320 && obj[4] <= 154) {
         obj[3] -= this.scrollSpeedX / 100;
         if(obj[1] != 4) {
            obj[4] -= this.scrollSpeedY / 2 / 100;
         } else {
            obj[4] -= this.scrollSpeedY / 100;
         }

         if(obj[1] == 3 || obj[1] == 4) {
            obj[29]--;
            if(obj[29] <= 0) {
               this.fireAt(4, obj, index, 50, 5);
               // nextInt() % 20 can be negative, so the next shot comes 11 to 49 ticks later.
               obj[29] = 30 + this.random.nextInt() % 20;
               return;
            }
         } else if(obj[1] == 5 || obj[1] == 6) {
            obj[3] += obj[5];
            obj[4] += obj[6];
            return;
         }

      } else {
         obj[2] = 4;
      }
   }

   /**
    * Knockback velocity decays by 1 per tick toward 0 on both axes, for the player slot as well as
    * enemies.
    */
   public final void updateEnemy(int index) {
      int[] enemy;
      if((enemy = this.objects[index])[5] > 0) {
         --enemy[5];
      } else if(enemy[5] < 0) {
         ++enemy[5];
      }

      if(enemy[6] > 0) {
         --enemy[6];
      } else if(enemy[6] < 0) {
         ++enemy[6];
      }

      // For enemies that are alive and not behaviour 5, obj[17] delays shield regeneration
      // (applyDamage sets 200) and then 8 shield per tick is restored up to the type's maximum.
      if(index > 0 && enemy[2] != 2 && enemy[35] != 5) {
         --enemy[17];
         if(enemy[17] <= 0) {
            enemy[17] = 0;
            enemy[10] = Math.min(enemy[10] + 8, Assets.stats[enemy[1]][1]);
         }

         if(enemy[35] == 0) {
            this.runEnemyAi(enemy, index);
         } else if(enemy[35] == 1 || enemy[35] == 2) {
            this.updateWanderer(enemy, index);
         }
      } else if(enemy[2] == 2 && enemy[31] != -1 && this.objects[enemy[31]][0] == 2) {
         int shot = enemy[31];
         this.objects[shot][2] = 4;
         enemy[31] = -1;
      }

   }

   /**
    * Draws layers 0, 1 and 2 in turn, so objects on layer 2 (the allocObject default) appear above
    * layer 0 ones such as type 4 drifters.
    */
   public final void drawObjects(Graphics g) {
      int count = this.objects.length;

      for(int layer = 0; layer < 3; ++layer) {
         for(int index = 0; index < count; ++index) {
            int[] obj;
            if((obj = this.objects[index])[25] == layer && obj[2] != 0 && obj[2] != 4) {
               int shieldLevel;
               switch(this.objects[index][0]) {
               case 0:
                  // the player blinks while invulnerable
                  if(obj[36] != 1 || index != 0 || (obj[17] & 1) == 1) {
                     this.scene.drawSprite(g, obj[20], obj[21], obj[3], obj[4]);
                     if(obj[1] >= 7) {
                        // shieldLevel scales the remaining shield to 0–255, so half of the maximum
                        // gives 127, and the ring shifts from the red channel to the green channel
                        // as the shield grows; an empty shield draws no ring.
                        if((shieldLevel = obj[10] * 255 / Assets.stats[obj[1]][1]) > 0) {
                           g.setColor((255 - shieldLevel << 16) + (shieldLevel << 8) + 50);
                           g.drawArc(obj[3] - 25, obj[4] - 25, 50, 50, 0, 360);
                        }

                        if(obj[35] == 5) {
                           this.drawBrackets(g, index);
                        }
                     }
                  }
                  break;
               case 1:
                  if(obj[1] == 6) {
                     this.scene.drawWobble(g, obj[3], obj[4]);
                  }

                  this.scene.drawSprite(g, obj[20], obj[21], obj[3], obj[4]);
                  break;
               case 2:
                  this.drawBeam(g, index);
                  break;
               case 3:
               case 4:
               case 5:
                  this.scene.drawIcon(g, obj[20] + obj[21], obj[3], obj[4]);
               }
            }
         }
      }

   }

   /**
    * obj[29] in 0–120 sets the bracket colour from green at 0 to red at 120; -1 hides the
    * brackets.
    */
   public final void drawBrackets(Graphics g, int index) {
      int[] obj;
      if((obj = this.objects[index])[29] != -1) {
         int red = obj[29] * 255 / 120;
         g.setColor((red << 16) + ((120 - obj[29]) * 255 / 120 << 8) + 0);
         // corner brackets of a 50x50 box around the object
         g.drawLine(obj[3] - 25 + 10, obj[4] - 25, obj[3] - 25, obj[4] - 25);
         g.drawLine(obj[3] - 25, obj[4] + 10 - 25, obj[3] - 25, obj[4] - 25);
         g.drawLine(obj[3] + 25 - 10, obj[4] - 25, obj[3] + 25, obj[4] - 25);
         g.drawLine(obj[3] + 25, obj[4] + 10 - 25, obj[3] + 25, obj[4] - 25);
         g.drawLine(obj[3] - 25 + 10, obj[4] + 25, obj[3] - 25, obj[4] + 25);
         g.drawLine(obj[3] - 25, obj[4] - 10 + 25, obj[3] - 25, obj[4] + 25);
         g.drawLine(obj[3] + 25 - 10, obj[4] + 25, obj[3] + 25, obj[4] + 25);
         g.drawLine(obj[3] + 25, obj[4] - 10 + 25, obj[3] + 25, obj[4] + 25);
      }
   }

   /**
    * Ignored once either end timer has started. Otherwise shield absorbs non-collision damage
    * before health, and a kill sets up the death animation, scoring, a possible pickup and a
    * particle burst.
    */
   public final void applyDamage(int[] obj, int damage, boolean collision) {
      if(this.completeTime <= 0 && this.gameOverTime <= 0) {
         // A behaviour-5 object in mode 2 takes no damage: a hit instead opens the next dialogue
         // block through restartPhase, hands the frame to the dialogue and cancels the player's
         // beam.
         if(obj[36] == 2 && obj[35] == 5) {
            obj[36] = 0;
            this.restartPhase();
            this.starTrek.reset();
            this.transition = 1;
            int shot;
            if((shot = this.objects[0][31]) != -1) {
               this.objects[shot][2] = 4;
               this.objects[0][31] = -1;
            }

         } else {
            // Mode 1 is invulnerability and skips all damage; only the player becomes
            // invulnerable, for 10 ticks, and only from a collision.
            if(obj[36] != 1) {
               if(obj[1] == 0) {
                  if(collision) {
                     obj[36] = 1;
                     obj[17] = 10;
                  }

                  this.cooldown = 40;
               } else {
                  obj[17] = 200;
               }

               // Collision damage bypasses the shield. For example, shield 30 and a 50-point shot
               // leave shield 0 and take 20 from health.
               if(damage > 0 && obj[10] > 0 && !collision) {
                  int absorbed = Math.min(obj[10], damage);
                  damage -= absorbed;
                  obj[10] -= absorbed;
                  if(obj[1] == 0) {
                     this.shieldFlash = 10;
                  }
               }

               if(damage > 0) {
                  obj[9] -= damage;
                  if(obj[1] == 0) {
                     this.hitFlash = 10;
                  }
               }
            }

            if(obj[9] <= 0) {
               // A mode-2 object is held at 1 health, so it cannot die while its dialogue trigger
               // is armed.
               if(obj[36] == 2) {
                  obj[9] = 1;
               } else {
                  obj[9] = 0;
                  // The player's death only starts the game-over timer; other objects score here
                  // when their last attacker was slot 0.
                  if(obj[1] == 0 && this.gameOverTime == -1) {
                     this.gameOverTime = this.time;
                  } else if(obj[18] == 0) {
                     this.game.playSound(1);
                     switch(obj[1]) {
                     case 1:
                     case 2:
                        this.game.score += 400;
                        break;
                     case 8:
                        this.game.score += 750;
                        break;
                     case 9:
                        this.game.score += 1250;
                     }
                  }

                  obj[2] = 2;
                  obj[17] = 1;
                  // stats column 9 is the drop chance in percent; the absolute value keeps the
                  // roll in 0–99.
                  if(Math.abs(this.random.nextInt() % 100) < Assets.stats[obj[1]][9]) {
                     this.spawnPickup(obj[3], obj[4]);
                  }

                  // Death animation: sprite 2, two frames, three ticks each; updateObjects frees
                  // the slot when it wraps.
                  obj[20] = 2;
                  obj[21] = 0;
                  obj[22] = 3;
                  obj[24] = 3;
                  obj[23] = 2;
                  if(obj[1] == 0) {
                     this.spawnGroup(obj[3], obj[4], 18, 50, 10);
                  } else {
                     this.spawnGroup(obj[3], obj[4], 9, 20, 5);
                  }

               }
            }
         }
      }
   }

   /**
    * Each side damages the other by the other's stats column 4, except that types 5 and 6 take no
    * contact damage and type 0 deals none; the collision flag is set when the receiver is type 0.
    */
   public final void applyContactDamage(int[] first, int[] second) {
      if(second[1] != 5 && second[1] != 6 && first[1] != 0) {
         this.applyDamage(second, Assets.stats[first[1]][4], second[1] == 0);
      }

      if(first[1] != 5 && first[1] != 6 && second[1] != 0) {
         this.applyDamage(first, Assets.stats[second[1]][4], first[1] == 0);
      }

   }

   /**
    * Turns the hundredths scroll speed into whole pixels: 250 becomes 2, and the remainder is
    * dropped each tick.
    */
   public final void updateCamera(long elapsed, boolean force) {
      this.stepX = (byte)(this.scrollSpeedX / 100);
      this.stepY = (byte)(this.scrollSpeedY / 100);
      this.scene.setVelocity(this.stepX, this.stepY);
      this.scene.scroll(elapsed);
   }

   /**
    * Three items 16 pixels apart starting at y 50; the highlighted one is drawn in white.
    */
   public final void drawMenu(Graphics g) {
      this.scene.fillBackground(g, 2236962);
      g.setFont(Assets.menuFont);
      int y = 50;
      g.setColor(7578367);
      g.fillRect(20, 45, 88, 54);

      for(int item = 0; item < 3; ++item) {
         if(item == this.menuSelection) {
            g.setColor(16777215);
         } else {
            g.setColor(0);
         }

         switch(item) {
         case 0:
            g.drawString("Resume", 64, y, Graphics.TOP | Graphics.HCENTER);
            break;
         case 1:
            g.drawString((new StringBuffer()).append("Sound ").append(this.game.soundEnabled?"(ON)":"(OFF)").toString(), 64, y, Graphics.TOP | Graphics.HCENTER);
            break;
         case 2:
            g.drawString("Quit", 64, y, Graphics.TOP | Graphics.HCENTER);
         }

         y += 16;
      }

   }

   /**
    * The beam runs from 6 to obj[14] units along its hundredths direction: direction (60,-80) with
    * length 50 starts at offset (3,-4) and ends at (30,-40). Its colours fade as the remaining
    * life in obj[17] drops.
    */
   public final void drawBeam(Graphics g, int index) {
      int[] beam = this.objects[index];
      g.setColor(15649792);
      int x = beam[3];
      int y = beam[4];
      int startX = x + beam[5] * 6 / 100;
      int startY = y + beam[6] * 6 / 100;
      int endX = x + beam[5] * beam[14] / 100;
      int endY = y + beam[6] * beam[14] / 100;
      if(beam[15] != 0) {
         if(beam[17] >= 6) {
            this.drawShadedLine(g, startX, startY, endX, endY, 5863126, 12179199, 0);
         } else if(beam[17] >= 3) {
            this.drawShadedLine(g, startX, startY, endX, endY, 4810422, 7968486, 0);
         } else if(beam[17] >= 0) {
            this.drawShadedLine(g, startX, startY, endX, endY, 3757734, 6915798, 0);
         } else {
            g.setColor(5863110);
            g.drawLine(startX, startY, endX, endY);
         }
      } else if(beam[17] >= 4) {
         this.drawShadedLine(g, startX, startY, endX, endY, 11563088, 16758425, 0);
      } else if(beam[17] >= 2) {
         this.drawShadedLine(g, startX, startY, endX, endY, 10510400, 16160377, 0);
      } else if(beam[17] >= 0) {
         this.drawShadedLine(g, startX, startY, endX, endY, 8405024, 14055001, 0);
      } else {
         g.setColor(10510400);
         g.drawLine(startX, startY, endX, endY);
      }

      this.scene.drawIcon(g, beam[20] + beam[21], startX, startY);
      this.scene.drawIcon(g, beam[20] + beam[21], endX, endY);
   }

   public final void drawShadedLine(Graphics g, int x1, int y1, int x2, int y2, int outerColor, int innerColor, int unused) {
      // bit mask of the neighbouring offsets drawn in the outer colour
      int mask;
      if(x1 == x2) {
         mask = 16842832;
      } else if(x1 < x2) {
         if(y1 == y2) {
            mask = 1052932;
         } else if(y1 < y2) {
            mask = 6341576;
         } else {
            mask = 396878;
         }
      } else if(y1 == y2) {
         mask = 1052932;
      } else if(y1 < y2) {
         mask = 34342802;
      } else {
         mask = 12607646;
      }

      // Bits 2, 4 and 8 draw copies one pixel up (left, centre, right), 16 and 64 one pixel left
      // and right, and 128, 256 and 512 one pixel down; the inner colour is drawn last at the
      // centre so it stays on top.
      g.setColor(outerColor);
      if((mask & 2) == 2) {
         g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
      }

      if((mask & 4) == 4) {
         g.drawLine(x1, y1 - 1, x2, y2 - 1);
      }

      if((mask & 8) == 8) {
         g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
      }

      if((mask & 16) == 16) {
         g.drawLine(x1 - 1, y1, x2 - 1, y2);
      }

      if((mask & 64) == 64) {
         g.drawLine(x1 + 1, y1, x2 + 1, y2);
      }

      if((mask & 128) == 128) {
         g.drawLine(x1 - 1, y1 + 1, x2 - 1, y2 + 1);
      }

      if((mask & 256) == 256) {
         g.drawLine(x1, y1 + 1, x2, y2 + 1);
      }

      if((mask & 512) == 512) {
         g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
      }

      g.setColor(innerColor);
      g.drawLine(x1, y1, x2, y2);
   }

   /**
    * For each active object, finds what it touches and applies pushes, damage, pickups and beam
    * locks. Only kind 0 and 1 rows can be targets, and every accepted pair needs one side on team
    * 0.
    */
   public final void updateCollisions() {
      if(this.exitCode == 3) {
         this.playerActive = false;
      }

      int count = this.objects.length;

      for(int index = 0; index < count; ++index) {
         int[] obj;
         if((obj = this.objects[index])[2] == 1 && (index != 0 || this.playerActive)) {
            int first;
            // Shots, beams and pickups scan from slot 0, but ships scan only later slots so each
            // ship pair is tested once; pickups stop at slot 1 and so only meet the player.
            if(obj[0] != 0 && obj[0] != 1) {
               first = 0;
            } else {
               first = index + 1;
            }

            int last;
            if(obj[0] == 5) {
               last = 1;
            } else {
               last = count;
            }

            int bestTarget = -1;
            this.hit[0] = -1;
            this.bestHit[0] = -1;

            for(int other = first; other < last; ++other) {
               int[] target;
               // Also rejected: same-team pairs (except for pickups), drifter against drifter, the
               // player when inactive, and the player against type 4 drifters.
               if((target = this.objects[other])[2] == 1 && (target[0] == 0 || target[0] == 1) && (obj[13] != target[13] || obj[0] == 5) && (target[0] != 1 || obj[0] != 1) && (other != 0 || this.playerActive) && index != other && (obj[13] == 0 || target[13] == 0) && (index != 0 || target[0] != 1 || target[1] != 4)) {
                  switch(obj[0]) {
                  case 0:
                  case 1:
                  case 3:
                  case 4:
                  case 5:
                     this.hit[0] = -1;
                     this.measureHit(target, obj);
                     break;
                  case 2:
                     this.measureContact(target, obj);
                     // For beams only the nearest hit along the beam is kept, so a beam damages
                     // one object per tick.
                     if(this.takeBestHit(this.bestHit, obj[14])) {
                        bestTarget = other;
                     }
                  }

                  if(obj[0] != 2 && this.hit[0] != -1) {
                     // The target is pushed by half the contact vector unless it is type 5 or 6 or
                     // the source is a pickup.
                     if(target[1] != 5 && target[1] != 6 && obj[0] != 5) {
                        target[3] += this.hit[3] >> 1;
                        target[4] += this.hit[4] >> 1;
                     }

                     switch(obj[0]) {
                     case 0:
                     case 1:
                        if(obj[1] != 5 && obj[1] != 6) {
                           obj[3] -= this.hit[3];
                           obj[4] -= this.hit[4];
                        }

                        this.applyContactDamage(target, obj);
                        break;
                     case 3:
                        obj[2] = 4;
                        this.objects[obj[15]][31] = -1;
                        target[18] = this.objects[index][15];
                        // A kind 3 shot explodes: the hit target is credited to the shot's owner
                        // and everything near it takes area damage.
                        this.areaDamage(target[3], target[4], obj[12], index, this.hit[3], this.hit[4]);
                        break;
                     case 4:
                        obj[2] = 4;
                        this.objects[obj[15]][31] = -1;
                        target[18] = this.objects[index][15];
                        this.applyDamage(target, Assets.stats[target[1]][2], false);
                        break;
                     case 5:
                        if(obj[21] == 0) {
                           // Variant 0 heals half the maximum health, capped (62 for a maximum of
                           // 125), and refills the shield; variant 1 gives two bombs, capped at 5.
                           // The pickup is freed at once rather than through state 4.
                           this.player[9] += this.maxHealth >> 1;
                           this.player[9] = Math.min(this.player[9], this.maxHealth);
                           this.player[10] = this.maxShield;
                        } else {
                           this.bombCount = (byte)Math.min(this.bombCount + 2, 5);
                        }

                        obj[2] = 0;
                     }
                  }
               }
            }

            if(obj[0] == 2) {
               if(bestTarget != -1) {
                  int[] target;
                  (target = this.objects[bestTarget])[18] = obj[15];
                  this.applyDamage(target, obj[12], false);
                  // Team 1 targets are hit but neither pushed nor locked onto; others are pushed
                  // by 3% of the hit vector only on the first tick of a new lock, and never when
                  // the target is the player.
                  if(target[13] != 1) {
                     if(obj[18] != bestTarget && bestTarget != 0) {
                        target[3] += this.bestHit[3] * 3 / 100;
                        target[4] += this.bestHit[4] * 3 / 100;
                     }

                     obj[32] = bestTarget;
                  } else {
                     obj[32] = -1;
                  }

                  // The beam is cut to 5 past the hit distance so it ends at the target.
                  obj[14] = this.bestHit[0] + 5;
                  if(target[1] == 8 || target[1] == 9) {
                     this.game.score += 50;
                  }

                  obj[18] = bestTarget;
               } else {
                  // When a lock is lost the beam springs back to its full 272 length.
                  if(obj[18] != -1) {
                     obj[14] = 272;
                  }

                  obj[18] = -1;
               }
            }
         }
      }

   }

   /**
    * Copies hit into best when hit is a hit and is closer than best, or best is still empty;
    * returns whether it did.
    */
   public final boolean takeBestHit(int[] best, int range) {
      boolean better = false;
      if(best[0] < 0 && this.hit[0] >= 0) {
         better = true;
      } else if(this.hit[0] >= 0 && this.hit[0] < best[0]) {
         better = true;
      }

      if(better) {
         best[0] = this.hit[0];
         best[1] = this.hit[1];
         best[2] = this.hit[2];
         best[3] = this.hit[3];
         best[4] = this.hit[4];
         best[5] = this.hit[5];
         return true;
      } else {
         return false;
      }
   }

   /**
    * Box test first, then a distance test against the sum of radii. On overlap the push points
    * from source to target with length about the source radius: source radius 8, distance 10 and
    * dx 6 give scale 80 and push x 6 * 80 / 100 = 4.
    */
   public final void measureHit(int[] target, int[] source) {
      int dx = target[3] - source[3];
      int dy = target[4] - source[4];
      if(Math.abs(dx) <= target[7] + source[7] && Math.abs(dy) <= target[7] + source[7]) {
         int dist;
         if((dist = Assets.sqrt((dx * dx + dy * dy) * 10000) / 100) <= target[7] + source[7]) {
            int reach = source[7] * 100;
            int scale;
            if(dist == 0) {
               scale = 1;
            } else {
               scale = reach / dist;
            }

            this.hit[0] = dist;
            this.hit[5] = scale / 100;
            this.hit[3] = dx * scale / 100;
            this.hit[4] = dy * scale / 100;
            this.hit[1] = source[3] + this.hit[3];
            this.hit[2] = source[4] + this.hit[4];
         } else {
            this.hit[0] = -1;
         }
      } else {
         this.hit[0] = -1;
      }

   }

   /**
    * Treats the beam as a segment from its origin along its hundredths direction for obj[14]
    * units. The hit distance is the projection minus the root of the squared perpendicular offset
    * plus the squared radius: beam (0,-100) from (50,100) against a radius-8 target at (50,60)
    * projects 40, has offset 0 and hits at 32.
    */
   public final void measureContact(int[] target, int[] beam) {
      if(target[3] >= -15 && target[4] >= -15 && target[3] < 143 && target[4] < 129) {
         int radius = target[7];
         int beamDirX = beam[5];
         int beamDirY = beam[6];
         int dx = target[3] - beam[3];
         int dy = target[4] - beam[4];
         int dot = beamDirX * dx + beamDirY * dy;
         int along = dot / 100;
         this.hit[0] = -1;
         if(along >= 0 && along < beam[14] + radius) {
            int radiusSquared = radius * radius;
            int beamSquared = beam[7] * beam[7];
            int projX = beam[5] * dot / 10000;
            int projY = beam[6] * dot / 10000;
            int offX = dx - projX;
            int offY = dy - projY;
            int offSquared;
            int hitDist;
            if((offSquared = offX * offX + offY * offY) < radiusSquared + beamSquared && (hitDist = along - Assets.sqrt(offSquared + radius * radius)) < beam[14]) {
               int hitX = beam[3] + beam[5] * hitDist / 100;
               int hitY = beam[4] + beam[6] * hitDist / 100;
               int pushX = target[3] - hitX;
               int pushY = target[4] - hitY;
               this.hit[0] = hitDist;
               this.hit[1] = hitX;
               this.hit[2] = hitY;
               // The push is the target's offset from the hit point in hundredths of its radius.
               this.hit[3] = pushX * 100 / radius;
               this.hit[4] = pushY * 100 / radius;
               this.hit[5] = beam[7];
            }
         }
      }

   }

   /**
    * Needs count free particles and a free group, else returns -1 and spawns nothing. Particles
    * are spread evenly round the sine table, and each lives distance / speed steps: distance 50 at
    * speed 10 gives 5 steps. count must not exceed 18, the group row length.
    */
   public final byte spawnGroup(int x, int y, int count, int distance, int speed) {
      if(this.freeParticles < count) {
         return -1;
      } else {
         byte group = -1;

         for(byte slot = 0; slot < 5; ++slot) {
            if(this.groups[slot][0] == -1) {
               group = slot;
               break;
            }
         }

         if(group == -1) {
            return -1;
         } else {
            int filled = 0;
            int step = Assets.sinTable.length / count;

            for(int index = 0; index < 36 && filled < count; ++index) {
               if(this.particles[index][0] == 0) {
                  int[] particle = this.particles[index];
                  this.groups[group][filled] = (byte)index;
                  int angle = filled * step;
                  particle[0] = 1;
                  particle[1] = x;
                  particle[2] = y;
                  particle[4] = Assets.sinTable[angle] * speed / 100;
                  particle[3] = Assets.cosTable[angle] * speed / 100;
                  particle[6] = 0;
                  particle[5] = distance / speed;
                  ++filled;
               }
            }

            // A full group of 18 has no terminator; readers stop at 18.
            if(count < 18) {
               this.groups[group][count] = -1;
            }

            this.freeParticles -= count;
            return group;
         }
      }
   }

   /**
    * Moves each particle that still has steps left; when none moved this tick, releases every
    * particle and the group itself.
    */
   public final void updateGroup(byte[] group) {
      int moving = 0;
      byte particle;

      for(int slot = 0; slot < 18 && (particle = group[slot]) != -1; ++slot) {
         if(this.particles[particle][6] < this.particles[particle][5]) {
            ++moving;
            this.particles[particle][1] += this.particles[particle][3];
            this.particles[particle][2] += this.particles[particle][4];
            this.particles[particle][6]++;
         }
      }

      if(moving == 0) {
         for(int slot = 0; slot < 18 && (particle = group[slot]) != -1; ++slot) {
            this.particles[particle][0] = 0;
            ++moving;
         }

         group[0] = -1;
         this.freeParticles += moving;
      }

   }

   public final void chooseGroup(int x, int y) {
      this.targetGroup = this.spawnGroup(x, y, 18, 50, 10);
   }

   /**
    * Area damage centred on (x,y): full damage within distance 5 (squared below 25) and half
    * within 50 (squared below 2500), so damage 30 deals 30 at distance 3 and 15 at distance 20.
    * Only on-screen ships of a team other than the source's are hit.
    */
   public final void areaDamage(int x, int y, int damage, int source, int pushX, int pushY) {
      this.chooseGroup(x, y);
      int count = this.objects.length;

      for(int index = 0; index < count; ++index) {
         int[] obj;
         if(index != source && (obj = this.objects[index])[2] == 1 && (obj[0] == 0 || obj[0] == 1) && obj[3] >= 0 && obj[4] >= 0 && obj[3] < 128 && obj[4] < 114 && obj[13] != this.objects[source][13]) {
            int dx = x - obj[3];
            int dy = y - obj[4];
            int distSquared;
            if((distSquared = dx * dx + dy * dy) < 2500) {
               if(distSquared < 25) {
                  this.applyDamage(obj, damage, false);
               } else {
                  this.applyDamage(obj, damage >> 1, false);
               }

               // Every hit object is pushed except drifters of type 5 or 6.
               if(obj[0] != 1 || obj[1] != 6 && obj[1] != 5) {
                  obj[3] += pushX;
                  obj[4] += pushY;
               }

               obj[18] = source;
            }
         }
      }

   }

   /**
    * Game over: 300 units after the death the game-over script loads and plays; when it ends the
    * timer restarts, and 1500 later exitCode becomes 4. Level complete: 1500 units after
    * completeTime the progress is saved and exitCode becomes 3.
    */
   public final void updateEndState() {
      if(this.gameOverTime != -1) {
         if(!this.finished && this.time > this.gameOverTime + 300) {
            try {
               // loadStage sets phase 0, so updateState, which runs while dying is set, starts
               // this script from offset 0; a load failure is ignored.
               this.loadStage((byte)5, true);
            } catch (Exception e) {
            }

            this.resetFirstRow();
            this.finished = true;
            this.dying = true;
         } else {
            if(this.dying && this.isFinished()) {
               this.dying = false;
               this.gameOverTime = this.time;
               return;
            }

            if(!this.dying && this.finished && this.time > this.gameOverTime + 1500) {
               this.exitCode = 4;
               this.dying = false;
               System.gc();
            }
         }
      } else if(this.completeTime != -1) {
         if(this.time > this.completeTime + 1500) {
            this.game.savedScore = this.game.score;
            this.game.savedHealth = this.player[9];
            this.game.savedBombs = this.bombCount;
            // The next stage's id is stored for the caller to start.
            this.game.stageChoice = (byte)(this.stageId + 1);
            this.exitCode = 3;
            this.dying = false;
            System.gc();
         }
      }

   }

   /**
    * Drains the key queue, pausing on key -6, then moves and fires only while the player is not
    * dying.
    */
   public final void updatePlayer(long elapsed) {
      this.starTrek.updateFlags();

      while(this.starTrek.hasQueuedKeys()) {
         if(this.starTrek.isCurrentPressed()) {
            switch(this.starTrek.currentKey()) {
            case -6:
               this.togglePause(true);
            }
         }

         this.starTrek.removeKey();
      }

      // playerActive is reassigned here every tick, and updateCollisions reads it.
      if(this.playerActive = this.player[2] != 2) {
         this.movePlayer(elapsed);
         this.handleFire(elapsed);
      }

   }

   public final void updateGroups() {
      for(int group = 0; group < 5; ++group) {
         if(this.groups[group][0] != -1) {
            this.updateGroup(this.groups[group]);
         }
      }

      // Forgets targetGroup once its group has been released.
      if(this.targetGroup != -1) {
         if(this.groups[this.targetGroup][0] == -1) {
            this.targetGroup = -1;
         }

      }
   }

   /**
    * Only particles that still have steps left are drawn, so a finished particle disappears before
    * its group is released.
    */
   public final void drawGroups(Graphics g) {
      for(int group = 0; group < 5; ++group) {
         if(this.groups[group][0] != -1) {
            byte particle;
            for(int slot = 0; slot < 18 && (particle = this.groups[group][slot]) != -1; ++slot) {
               if(this.particles[particle][6] < this.particles[particle][5]) {
                  this.scene.drawRandomSprite(g, this.particles[particle][1], this.particles[particle][2]);
               }
            }
         }
      }

   }

   /**
    * Pickups start with random ±1 drift, variant 0 or 1 in obj[21] and a life of 120 ticks; team 0
    * lets them meet the player in updateCollisions.
    */
   public final int spawnPickup(int x, int y) {
      int slot;
      if((slot = this.allocObject(5, -1, 0, x, y)) != -1) {
         int[] obj;
         (obj = this.objects[slot])[5] = Math.abs(this.random.nextInt() % 2) == 0?-1:1;
         obj[6] = Math.abs(this.random.nextInt() % 2) == 0?1:-1;
         obj[21] = Math.abs(this.random.nextInt() % 2);
         obj[20] = 8;
         obj[17] = 120;
         obj[23] = 1;
      }

      return slot;
   }

   public final void updatePickup(int index) {
      // Bobs between y 57 and 114 and disappears only when at or below 114 with its life used up.
      if(this.objects[index][4] >= 114 && this.objects[index][17] <= 0) {
         this.objects[index][2] = 4;
      } else {
         if(this.objects[index][4] <= 57) {
            this.objects[index][6] = 2;
         } else if(this.objects[index][4] >= 114) {
            this.objects[index][6] = -2;
         }

         --this.objects[index][17];
         // obj[21] also selects the effect in updateCollisions and the icon drawn, so a pickup
         // alternates between heal and bombs every 40 ticks.
         if(this.objects[index][17] % 40 == 0) {
            this.objects[index][21] = (this.objects[index][21] + 1) % 2;
         }

         if(this.objects[index][17] % 20 == 0) {
            this.objects[index][5] = this.objects[index][5] > 0?-1:1;
         }

         this.objects[index][3] -= this.stepX;
         this.objects[index][3] += this.objects[index][5];
         this.objects[index][4] += this.objects[index][6];
      }
   }

   /**
    * Diagonal bits 16, 32, 64 and 128 take precedence; otherwise one vertical bit (1 or 2) and one
    * horizontal bit (4 or 8) can combine. No movement once the game-over timer is set.
    */
   public final void movePlayer(long elapsed) {
      if(this.gameOverTime != -1) {
         return;
      }

      if(this.starTrek.isPressed(16)) {
         this.moveShip(false, -2, -2);
      } else if(this.starTrek.isPressed(32)) {
         this.moveShip(false, 2, -2);
      } else if(this.starTrek.isPressed(64)) {
         this.moveShip(false, -2, 2);
      } else if(this.starTrek.isPressed(128)) {
         this.moveShip(false, 2, 2);
      } else {
         if(this.starTrek.isPressed(1)) {
            this.moveShip(false, 0, -2);
         } else if(this.starTrek.isPressed(2)) {
            this.moveShip(false, 0, 2);
         }

         if(this.starTrek.isPressed(4)) {
            this.moveShip(false, -2, 0);
         } else if(this.starTrek.isPressed(8)) {
            this.moveShip(false, 2, 0);
         }

      }
   }

   /**
    * Claims the first free slot and resets the common columns. Columns it does not touch (such as
    * 12, 14, 15, 30, 32–35) keep the previous occupant's values unless the caller sets them.
    */
   public final int allocObject(int kind, int type, int team, int x, int y) {
      int slot;
      if((slot = this.findFreeSlot()) == -1) {
         return slot;
      } else {
         int[] obj;
         (obj = this.objects[slot])[0] = kind;
         obj[1] = type;
         obj[13] = team;
         obj[3] = x;
         obj[4] = y;
         // Difficulty 0 cuts stats health to four fifths: 50 becomes 40. Negative types
         // (projectiles) get 10 health and no shield.
         if(type >= 0) {
            obj[9] = Assets.stats[type][0];
            obj[10] = Assets.stats[type][1];
            obj[20] = Assets.stats[type][10];
            if(this.game.difficulty == 0) {
               obj[9] = (obj[9] << 2) / 5;
            }
         } else {
            obj[9] = 10;
            obj[10] = 0;
            obj[20] = 0;
         }

         obj[2] = 1;
         obj[36] = 0;
         // Radius 8 for negative types and types 0 and 3–6; radius 10 for types 1, 2 and 7 or
         // more.
         if(type != 1 && type != 2 && type < 7) {
            obj[7] = 8;
         } else {
            obj[7] = 10;
         }

         obj[5] = 0;
         obj[6] = 0;
         obj[17] = 0;
         obj[11] = 0;
         obj[19] = 3;
         obj[21] = 0;
         obj[23] = 1;
         obj[24] = 5;
         obj[25] = 2;
         obj[27] = 0;
         obj[28] = 0;
         obj[29] = 0;
         obj[26] = 0;
         obj[31] = -1;
         obj[18] = -1;
         return slot;
      }
   }

   public final void drawFrame(Graphics g) {
      if(this.paused) {
         this.drawMenu(g);
      } else {
         this.scene.drawMap(g);
         this.drawObjects(g);
         this.drawGroups(g);
         // Health and shield are drawn as bars scaled to 50: 62 of 125 health gives 24.
         this.scene.drawHud(g, this.player[9] * 50 / this.maxHealth, this.player[10] * 50 / this.maxShield, this.bombCount, this.game.score);
         this.drawMessages(g);
         if(this.transition == 1 || this.dying) {
            this.drawRows(g);
         }

      }
   }

   public final void drawMessages(Graphics g) {
      g.setFont(Assets.titleFont);
      g.setColor(16777215);
      if(this.completeTime >= 0) {
         g.setFont(Assets.titleFont);
         g.setColor(16777215);
         g.drawString("LEVEL COMPLETE!", 9, 47, 0);
         g.setFont(Assets.textFont);
         g.drawString((new StringBuffer()).append("Score: ").append(this.game.score).toString(), 64, 104, Graphics.HCENTER | Graphics.BASELINE);
      } else if(this.gameOverTime >= 0 && !this.dying && this.finished) {
         g.setFont(Assets.titleFont);
         g.setColor(16777215);
         g.drawString("GAME OVER!", 34, 47, 0);
      }

   }

   /**
    * Order matters: cleanupObjects runs before updates, so slots marked 4 during the previous tick
    * stay unclaimable until now and links to them cannot land on a new occupant mid-tick.
    */
   public final void updateFrame(long elapsed) {
      if(this.transition == 1) {
         this.updateState(elapsed);
      } else {
         // The running time is kept as an int, so elapsed is truncated into it.
         this.time = (int)(this.time + elapsed);
         if(this.gameOverTime == -1) {
            this.updatePlayer(elapsed);
         }

         this.updatePlayerState(elapsed);
         this.cleanupObjects();
         this.updateObjects(elapsed);
         this.updateCamera(elapsed, false);
         this.updateGroups();
         this.updateCollisions();
         this.updateEndState();
         if(this.dying) {
            this.updateState(elapsed);
         }

      }
   }

   /**
    * Frees each slot marked 4 and also frees its linked shot, so a removed ship takes its beam or
    * shot with it.
    */
   public final void cleanupObjects() {
      for(int index = 0; index < this.objects.length; ++index) {
         if(this.objects[index][2] == 4) {
            int shot;
            if((shot = this.objects[index][31]) != -1) {
               this.objects[shot][2] = 0;
            }

            this.objects[index][2] = 0;
         }
      }

   }

   /**
    * Counts down the player's flash, invulnerability and shield-regeneration timers, applies and
    * decays velocity, and clamps the position. The clamp to x 10–118 and y 10–91 runs even after
    * game over.
    */
   public final void updatePlayerState(long elapsed) {
      if(this.gameOverTime == -1) {
         if(this.hitFlash > 0) {
            --this.hitFlash;
         }

         if(this.shieldFlash > 0) {
            --this.shieldFlash;
         }

         if(this.player[36] == 1) {
            this.player[17]--;
            if(this.player[17] <= 0) {
               this.player[36] = 0;
            }
         }

         // A freed player slot is brought back active with 100 health and 100 shield.
         if(this.player[2] == 0 || this.player[2] == 4) {
            this.player[2] = 1;
            this.player[9] = 100;
            this.player[10] = 100;
         }

         --this.cooldown;
         if(this.cooldown <= 0) {
            this.cooldown = 0;
            this.player[10] = Math.min(this.player[10] + 8, this.maxShield);
         }

         this.player[3] += this.player[5];
         this.player[4] += this.player[6];
         // Frame 2 for x velocity above 1, frame 0 below -1, frame 1 otherwise.
         if(this.player[5] > 1) {
            this.player[21] = 2;
         } else if(this.player[5] < -1) {
            this.player[21] = 0;
         } else {
            this.player[21] = 1;
         }

         if(this.player[5] > 0) {
            --this.player[5];
         } else if(this.player[5] < 0) {
            ++this.player[5];
         }

         if(this.player[6] > 0) {
            --this.player[6];
         } else if(this.player[6] < 0) {
            ++this.player[6];
         }
      }

      this.player[3] = Math.min(this.player[3], 118);
      this.player[3] = Math.max(this.player[3], 10);
      this.player[4] = Math.min(this.player[4], 91);
      this.player[4] = Math.max(this.player[4], 10);
   }

   /**
    * Path enemy: obj[26] 0 follows the path, 1 holds and faces the player, 2 keeps a beam on the
    * player. A hold lasts 90 ticks: aiming until 70, the beam from 70 to 20, aiming again until 0,
    * then back to the path at speed 3.
    */
   public final void runEnemyAi(int[] enemy, int index) {
      --enemy[30];
      int waypoint = enemy[28];
      int path = enemy[27];
      // A special shot can fire only 5000 units after the last one from any enemy, and only with
      // no linked shot: 1% chance per tick, 5% on paths whose fireIndex is -10.
      if(this.lastSpecialTime + 5000 < this.time && enemy[31] == -1) {
         int chance = fireIndex[path] == -10?5:1;
         if(Math.abs(this.random.nextInt() % 100) < chance) {
            this.fireAt(3, enemy, index, 40, 5);
            this.lastSpecialTime = this.time;
         }
      }

      switch(enemy[26]) {
      case 0:
         boolean moving = true;
         // Arrival needs an exact match with the waypoint. Past the last waypoint the enemy is
         // removed, and leaving the fireIndex waypoint starts the hold.
         if(enemy[3] == pathX[path][waypoint] && enemy[4] == pathY[path][waypoint]) {
            ++enemy[28];
            ++waypoint;
            if(waypoint >= pathX[path].length) {
               enemy[2] = 4;
               moving = false;
            } else if(waypoint - 1 == fireIndex[path]) {
               enemy[30] = 90;
               enemy[26] = 1;
               moving = false;
            } else {
               enemy[21] = this.directionOf(pathX[path][waypoint] - enemy[3], pathY[path][waypoint] - enemy[4]);
            }
         }

         if(moving) {
            stepAlongPath(enemy);
         }
         break;
      case 1:
         if(enemy[30] <= 0) {
            enemy[26] = 0;
            enemy[21] = this.directionOf(pathX[path][waypoint] - enemy[3], pathY[path][waypoint] - enemy[4]);
            enemy[19] = 3;
         } else if(enemy[30] > 20 && enemy[30] <= 70) {
            enemy[26] = 2;
            this.fireAt(2, enemy, index, 50, 8);
         } else {
            enemy[21] = this.directionOf(this.player[3] - enemy[3], this.player[4] - enemy[4]);
         }
         break;
      case 2:
         if(enemy[30] <= 20) {
            this.clearShot(enemy, index);
            enemy[26] = 1;
         } else {
            enemy[21] = this.directionOf(this.player[3] - enemy[3], this.player[4] - enemy[4]);
         }
      }

   }

   /**
    * Maps a vector to eight directions, 0 up and then clockwise, as indexed by dirX and dirY. An
    * axis dominates when it is over three times the other: (10,-2) gives 2 because 10 / 3 = 3 > 2,
    * while (5,-5) gives 1.
    */
   public final int directionOf(int dx, int dy) {
      if(dx >= 0 && dy < 0) {
         if(Math.abs(dy) / 3 > Math.abs(dx)) {
            return 0;
         } else {
            return Math.abs(dx) / 3 > Math.abs(dy)?2:1;
         }
      } else if(dx < 0 && dy < 0) {
         if(Math.abs(dy) / 3 > Math.abs(dx)) {
            return 0;
         } else {
            return Math.abs(dx) / 3 > Math.abs(dy)?6:7;
         }
      } else if(dx < 0 && dy >= 0) {
         if(Math.abs(dy) / 3 > Math.abs(dx)) {
            return 4;
         } else {
            return Math.abs(dx) / 3 > Math.abs(dy)?6:5;
         }
      } else if(dx >= 0 && dy >= 0) {
         if(Math.abs(dy) / 3 > Math.abs(dx)) {
            return 4;
         } else {
            return Math.abs(dx) / 3 > Math.abs(dy)?2:3;
         }
      } else {
         return 2;
      }
   }

   public final void clearShot(int[] enemy, int index) {
      int shot;
      if((shot = enemy[31]) != -1) {
         enemy[31] = -1;
         this.objects[shot][2] = 4;
      }

   }

   /**
    * Beams (kind 2) fire only when the shooter has no linked shot and stands inside 0–128 by
    * 0–114. Other kinds always fire and overwrite the link. All of them aim at slot 0.
    */
   public final void fireAt(int kind, int[] shooter, int owner, int life, int speed) {
      if(kind == 2) {
         if(shooter[31] != -1) {
            return;
         }

         int x = shooter[3];
         int y = shooter[4];
         if(x >= 0 && x <= 128 && y >= 0 && y <= 114) {
            shooter[26] = 2;
            shooter[31] = this.spawnObject(owner, 0, 2, Assets.stats[shooter[1]][2], shooter[3], shooter[4], life, speed);
         }
      } else {
         int type = shooter[1];
         int damage;
         if(kind == 3) {
            // Kind 3 is the special shot, using stats column 3 for damage and resetting the shared
            // special timer; kind 4 uses column 2.
            this.lastSpecialTime = this.time;
            damage = Assets.stats[type][3];
         } else {
            damage = Assets.stats[type][2];
         }

         shooter[31] = this.spawnObject(owner, 0, kind, damage, shooter[3], shooter[4], life, speed);
      }

   }

   // Bresenham steps toward the current waypoint of the object's path
   private static final void stepAlongPath(int[] obj) {
      // Moves up to obj[19] pixels along the major axis and stops early on reaching the target
      // coordinate. From (-10,-10) toward (10,0) at speed 3, x dominates, the error starts at 0
      // and the object moves (3,2).
      int steps = obj[19];
      int startX = obj[3];
      int startY = obj[4];
      int x = startX;
      int y = startY;
      short targetX = pathX[obj[27]][obj[28]];
      short targetY = pathY[obj[27]][obj[28]];
      int dy = targetY - y;
      int dx = targetX - x;
      if(dy < 0) {
         dy = -dy;
         stepDirY = -1;
      } else {
         stepDirY = 1;
      }

      if(dx < 0) {
         dx = -dx;
         stepDirX = -1;
      } else {
         stepDirX = 1;
      }

      int twoDy = dy << 1;
      int twoDx;
      if((twoDx = dx << 1) > twoDy) {
         int error = twoDy - (twoDx >> 1);

         for(int step = 0; step < steps && x != targetX; ++step) {
            if(error >= 0) {
               y += stepDirY;
               error -= twoDx;
            }

            x += stepDirX;
            error += twoDy;
         }

         stepDirX = x - obj[3];
         stepDirY = y - obj[4];
      } else {
         int error = twoDx - (twoDy >> 1);

         for(int step = 0; step < steps && y != targetY; ++step) {
            if(error >= 0) {
               x += stepDirX;
               error -= twoDy;
            }

            y += stepDirY;
            error += twoDx;
         }

         stepDirX = x - startX;
         stepDirY = y - startY;
      }

      obj[3] += stepDirX;
      obj[4] += stepDirY;
   }

   /**
    * -1 in any argument matches any value; only active slots count, and the bound 30 must match
    * the size of objects.
    */
   public final int countObjects(int kind, int type, int team) {
      int count = 0;

      for(int index = 0; index < 30; ++index) {
         if(this.objects[index][2] == 1 && (kind == -1 || this.objects[index][0] == kind) && (type == -1 || this.objects[index][1] == type) && (team == -1 || this.objects[index][13] == team)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns -3 when the waves are exhausted, -1 when the next wave is not yet due or no slot is
    * free, -2 when minInterval has not passed since the last spawn, or else the new slot. A wave
    * spawn takes its path from waveIds and moves to the next wave.
    */
   public final int trySpawn(boolean fromWave, int baseType, int team, int typeRange, int path, int behaviour, int minInterval) {
      if(fromWave) {
         if(this.waveIndex >= this.waveTimes.length || this.waveTimes[this.waveIndex] == -1) {
            return -3;
         }

         if(this.waveTimes[this.waveIndex] + this.waveBase >= this.time) {
            return -1;
         }
      }

      if(this.lastSpawnTime != -1 && this.time < this.lastSpawnTime + minInterval) {
         return -2;
      } else {
         int range = Math.max(typeRange, 1);
         int slot;
         // The type is baseType plus 0 to typeRange - 1: base 3 with range 2 gives 3 or 4.
         if((slot = this.allocObject(0, baseType + Math.abs(this.random.nextInt() % range), team, 0, 0)) != -1) {
            this.lastSpawnTime = this.time;
            this.objects[slot][35] = behaviour;
            if(fromWave) {
               path = this.waveIds[this.waveIndex];
               ++this.waveIndex;
            }

            this.objects[slot][27] = path;
            // The enemy starts on the first waypoint of its path, overriding the 0,0 passed to
            // allocObject.
            this.objects[slot][3] = pathX[path][0];
            this.objects[slot][4] = pathY[path][0];
         }

         return slot;
      }
   }

   /**
    * Drifters join team 1, except types 3 and 4, which join team 2 (so homing player shots can
    * target them), get a first shot in 10 to 49 ticks, and for type 4 a place on the bottom draw
    * layer.
    */
   public final int spawnEnemy(int type, int x, int y, int velocityX, int velocityY) {
      int slot;
      if((slot = this.allocObject(1, type, 1, x, y)) != -1) {
         int[] obj;
         (obj = this.objects[slot])[5] = velocityX;
         obj[6] = velocityY;
         obj[7] = 5;
         obj[23] = Assets.stats[type][8];
         if(type == 3 || type == 4) {
            obj[29] = 10 + Math.abs(this.random.nextInt() % 40);
            obj[13] = 2;
            if(type == 4) {
               obj[25] = 0;
            }
         }
      }

      return slot;
   }

   /**
    * Behaviour 1 chases and shoots at the player; behaviour 2 turns toward a random point near the
    * top and flies there, then switches back to 1 once above y 14.
    */
   public final void updateWanderer(int[] enemy, int index) {
      int speed = Assets.stats[enemy[1]][5];
      if(enemy[35] == 1) {
         int dx = this.player[3] - enemy[3];
         int dy = this.player[4] - enemy[4];
         // The chase ends when the player is less than 25 below the enemy or the enemy is below y
         // 57; the new goal is x 0–127, y 0–13, and any beam is dropped.
         if(dy < 25 || enemy[4] > 57) {
            enemy[33] = Math.abs(this.random.nextInt() % 128);
            enemy[34] = Math.abs(this.random.nextInt() % 14);
            int shot;
            if((shot = enemy[31]) != -1 && this.objects[shot][0] == 2) {
               this.objects[shot][2] = 0;
               enemy[31] = -1;
            }

            enemy[35] = 2;
         } else {
            int direction = this.directionOf(dx, dy);
            int dist;
            if((dist = Assets.sqrt(dx * dx + dy * dy)) == 0) {
               return;
            }

            int moveX = dx * 100 / dist;
            int moveY = dy * 100 / dist;
            enemy[21] = direction;
            enemy[3] += speed * moveX / 100;
            enemy[4] += speed * moveY / 100;
            // Fires only when fully on screen and without a linked shot; 2 rolls in 10 give a
            // special shot, the rest a short beam.
            if(enemy[3] >= enemy[7] && enemy[3] < 128 - enemy[7] && enemy[4] >= enemy[7] && enemy[4] < 114 - enemy[7] && enemy[31] == -1) {
               if(Math.abs(this.random.nextInt() % 10) <= 1) {
                  this.fireAt(3, enemy, index, 40, 5);
               } else {
                  this.fireAt(2, enemy, index, 15, 7);
               }
            }
         }
      } else {
         int dx = enemy[33] - enemy[3];
         int dy = enemy[34] - enemy[4];
         if(enemy[4] < 14) {
            enemy[29] = 0;
            enemy[35] = 1;
         } else {
            int direction = this.directionOf(dx, dy);
            // Turns one step every 4 ticks the short way round: facing 1 and wanting 6 goes 0, 7,
            // 6.
            if(enemy[29] <= 0 && direction != enemy[21]) {
               enemy[29] = 3;
               if(direction > enemy[21]) {
                  if(direction - enemy[21] <= 4) {
                     ++enemy[21];
                  } else {
                     --enemy[21];
                     if(enemy[21] < 0) {
                        enemy[21] += 8;
                     }
                  }
               } else if(enemy[21] - direction <= 4) {
                  --enemy[21];
               } else {
                  enemy[21] = (enemy[21] + 1) % 8;
               }
            } else {
               --enemy[29];
            }

            enemy[3] += dirX[enemy[21]] * speed;
            enemy[4] += dirY[enemy[21]] * speed;
         }
      }
   }

   /**
    * Takes the first inactive of the 6 spawner rows and does nothing when all are busy. The first
    * spawn is due at once and the spawner stops after duration.
    */
   public final void queueSpawn(int type, int duration, int interval, int intervalJitter, int x, int y, int xJitter, int yJitter, int velocityX, int velocityY, int velocityXJitter, int velocityYJitter) {
      int free = -1;

      for(int slot = 0; slot < 6; ++slot) {
         if(this.spawns[slot][11] == 0) {
            free = slot;
            break;
         }
      }

      if(free != -1) {
         int[] spawn;
         (spawn = this.spawns[free])[11] = 1;
         spawn[0] = type;
         spawn[1] = interval;
         spawn[2] = intervalJitter;
         spawn[3] = x;
         spawn[4] = y;
         spawn[5] = xJitter;
         spawn[6] = yJitter;
         spawn[7] = velocityX;
         spawn[8] = velocityY;
         spawn[9] = velocityXJitter;
         spawn[10] = velocityYJitter;
         spawn[13] = this.time + duration;
         spawn[12] = this.time;
      }
   }

   /**
    * Returns false when at least one spawner expired during this call, true otherwise.
    */
   public final boolean processQueue() {
      boolean done = true;

      for(int slot = 0; slot < 6; ++slot) {
         if(this.spawns[slot][11] == 1 && !this.dispatchSpawn(this.spawns[slot])) {
            done = false;
         }
      }

      return done;
   }

   /**
    * Jitter j adds a value from -j to j, since nextInt() % (j + 1) can be negative: x 64 with
    * jitter 10 lands in 54–74. Returns false only on expiry, when the row is also freed.
    */
   public final boolean dispatchSpawn(int[] spawn) {
      if(this.time >= spawn[13]) {
         spawn[11] = 0;
         return false;
      } else if(this.time < spawn[12]) {
         return true;
      } else {
         int x = spawn[3] + this.random.nextInt() % (spawn[5] + 1);
         int y = spawn[4] + this.random.nextInt() % (spawn[6] + 1);
         int velocityX = spawn[7] + this.random.nextInt() % (spawn[9] + 1);
         int velocityY = spawn[8] + this.random.nextInt() % (spawn[10] + 1);
         this.spawnEnemy(spawn[0], x, y, velocityX, velocityY);
         spawn[12] = this.time + spawn[1] + this.random.nextInt() % (spawn[2] + 1);
         return true;
      }
   }

   /**
    * Clear means no active team 1 or 2 objects (when checkEnemies is set) and no active spawner
    * (when checkQueue is set). scriptStep is a byte counting clear results; only resetStage zeroes
    * it.
    */
   public final boolean checkLevelClear(boolean checkEnemies, boolean checkQueue) {
      boolean clear = true;
      if(checkEnemies && this.countObjects(-1, -1, 1) + this.countObjects(-1, -1, 2) > 0) {
         clear = false;
      }

      if(clear && checkQueue) {
         for(int slot = 0; slot < 6; ++slot) {
            if(this.spawns[slot][11] == 1) {
               clear = false;
               break;
            }
         }
      }

      if(clear) {
         ++this.scriptStep;
      }

      return clear;
   }

   public final void clearQueue() {
      for(int slot = 0; slot < 6; ++slot) {
         this.spawns[slot][11] = 0;
      }

   }

   /**
    * Counts newlines in text[start..end] with end included, so end must be a valid index.
    */
   public final int countNewlines(byte[] text, int start, int end) {
      int count = 0;

      for(int pos = start; pos <= end; ++pos) {
         if(text[pos] == 10) {
            ++count;
         }
      }

      return count;
   }

   static {
      // Twelve paths; each pathX row has the same length as its pathY row, and fireIndex has one
      // entry per path.
      pathX = new short[][]{{-10, 10, 30, 50, 100, 135}, {-10, 10, 50, 90, 110, 135}, {-10, 0, 42, 73, 126, 186}, {-10, 42, 72, 72, 72}, {-10, 42, 42, 42, -10}, {138, 126, 84, 42, 0, -10}, {138, 126, 84, 42, 0, -10}, {138, 84, 54, 24, -10}, {-10, 14, 28, 42, 70, 98, 138}, {138, 98, 70, 42, 28, 14, -10}, {-10, 28, 56, 84, 98, 112, 138}, {138, 114, 100, 120, 80, 40, -10}};
      // dirX and dirY give the unit step for each of the eight directions from directionOf, 0 up
      // and clockwise.
      dirX = new byte[]{0, 1, 1, 1, 0, -1, -1, -1};
      dirY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1};
      pathY = new short[][]{{-10, 0, 43, 43, 0, -10}, {138, 128, 43, 43, 128, 138}, {49, 49, 43, 70, 98, 138}, {-10, 35, 70, 105, 138}, {114, 108, 73, 40, -10}, {-10, 0, 43, 43, 0, -10}, {138, 128, 43, 43, 128, 138}, {13, 13, 43, 73, 73}, {20, 20, 20, 20, 20, 20, 20}, {30, 30, 30, 30, 30, 30, 30}, {70, 70, 70, 70, 70, 70, 70}, {60, 60, 60, 60, 60, 60, 60}};
      fireIndex = new byte[]{2, 2, 3, 2, 2, 2, 3, 2, 2, 2, 3, 3};
      byte[] offsets = new byte[]{0, -20, 20, -40, 40, -60, 60};
      byte[] offsetsCopy = new byte[]{0, -20, 20, -40, 40, -60, 60};
   }

   /**
    * Pool sizes here bind hard-coded loops elsewhere. There are 30 objects (resetStage,
    * countObjects), 36 particles and 5 groups of 18 (spawnGroup, updateGroups), 6 spawners, and 1
    * dialogue row (nextRow, drawRows).
    */
   public GameStage() {
      // -1 means no spawn yet, so trySpawn's interval check is skipped for the first enemy.
      this.lastSpawnTime = -1;
      this.paused = false;
      this.exitCode = 0;
      this.objects = new int[30][37];
      this.hit = new int[6];
      this.playerActive = false;
      this.completeTime = -1;
      this.gameOverTime = -1;
      this.particles = new int[36][7];
      this.groups = new byte[5][18];
      // Must match the particle pool size so that spawnGroup's free count is right.
      this.freeParticles = 36;
      this.spawns = new int[6][14];
      this.characterNames = new String[]{"Kirk", "McCoy", "Romulan", "Spock"};
      this.data = null;
      this.rows = new int[1][6];
      this.phaseDuration = 1000L;
      this.speed = 4;
      this.dying = false;
      this.finished = false;
      this.bestHit = new int[6];
      this.targetGroup = -1;
   }
}
