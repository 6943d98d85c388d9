/*
 * Runs one level of a scrolling shooter: it keeps every game object in fixed pools of int arrays
 * (player ship, enemies, torpedo-pool objects, phasers, shots, beams, debris pickups and particle
 * swarms) and moves, collides, damages and draws them. A subclass supplies loading, the frame
 * update and which layers to draw, and combines the public update methods here with
 * checkCollisions and drawFrame. Slots are reused rather than freed: a state or active field of 0
 * marks a free entry, and objects refer to each other only by pool index. A byte-coded dialog
 * script, level sounds loaded one per call, wave and group spawning, and the level-end and
 * game-over banners share the run_time clock and the hudValues array.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameLevel {
   /**
    * Input source: key state is polled from it, key events are drained from it, and reset() is
    * called on it after a key press has been handled.
    */
   public StarTrek game;
   /**
    * Cross-level state: score, lives, options, the saved score, health and ammo checkpoint, and
    * the resume, retry and transition flags that startLevel reads and clears.
    */
   public GameLoop player;
   public GameRenderer renderer;
   /**
    * Shared generator; nextInt() % n yields values from -(n-1) to n-1, so most random offsets in
    * this class are symmetric around zero.
    */
   public Random random;
   public SoundManager soundPlayer;
   public int levelIndex;
   /**
    * Level clock compared against timestamps such as lastTorpedoTime + 500, levelDoneTime + 2000
    * and the wave delays; within this class it is only reset, by startLevel.
    */
   public int run_time;
   public int frameCount;
   /**
    * Step of the loadLevelSounds state machine: 0 allocates players, 10 loads one sound per call,
    * 20 and 100 finish.
    */
   public int loadState;
   public boolean finished = false;
   public boolean menuOpen = false;
   /**
    * Values set here: 2 when Quit is chosen outside screen 4, 3 two seconds after the level is
    * completed, 4 two seconds after the game-over banner settles; checkCollisions treats 3 as the
    * ship no longer being hittable.
    */
   public int nextState = 0;
   /**
    * drawFrame shows the dialog box while this is 1; updatePhase drops it to 0 when the script
    * halts or ends.
    */
   public int showDialog;
   public int stepState;
   /**
    * Counter that processKeys moves from 0 to 1 and damageEntity from 2 to 3; at 3 any fatal hit,
    * not only one on the player, opens the game-over dialog.
    */
   public int m_cheat;
   /**
    * Highlighted pause-menu entry, 0 Resume, 1 Sound, 2 Game Tips, 3 Quit; it wraps in processMenu
    * and returns to 0 when the menu closes.
    */
   public int menuAction = 0;
   /**
    * Scroll steering in hundredths: updateWorld and updateFreeControls divide by 100, so 250
    * scrolls 2 pixels per frame.
    */
   public int steerX;
   public int steerY;
   public int scrollX;
   public int scrollY;
   public int m_starfield = -1;
   /**
    * Frames left before the ship's shield recharges; damageEntity sets 40 after a shield hit and
    * updateShip counts it down.
    */
   public int m_shipRegenSpeed = 0;
   /**
    * Weapon energy from 0 to 40: updateShip adds 5 per frame and canFire spends 40 per phaser
    * shot, so an empty store refills in 8 frames.
    */
   public int energy = 0;
   /**
    * Counts down once per processKeys call; firing needs a value below 0, so the 6 set after a
    * phaser shot blocks the next 7 frames.
    */
   public int fireCooldown = 0;
   /**
    * Torpedo count, held at most 6 by startLevel and the ammo pickup.
    */
   public int spare_ammo = 0;
   /**
    * run_time of the last player torpedo; a new one needs run_time to exceed it by more than 500.
    */
   public int lastTorpedoTime = 0;
   public int waveCounter = 0;
   /**
    * Player ship in the shared 30-int entity layout (see initObject): [1] type 0, [2] state,
    * [3],[4] position, [5],[6] velocity clamped to -5..5, [9] hull, [10] shield, [12] frame, [13]
    * state timer, [28],[29] cloak state and counter. startLevel allocates it anew.
    */
   public int[] starship;
   /**
    * Enemy pool in the entity layout; [2] 0 marks a free slot, 1 active, 2 dying, 3 and 4
    * finished, 5 blinking after a hit; [26] links to a groups row and [24] to a waves row.
    */
   public int[][] enemies;
   /**
    * Pool for objects of types 5 to 11; it shares the entity layout and its [2] states, and types
    * 9 and 10 are left out of most collision tests.
    */
   public int[][] torpedoes;
   /**
    * Four pickups: [0] variant (0 repairs, 1 gives ammo), [1],[2] velocity, [3],[4] position, [5]
    * active, [6] sway timer, [7] radius, [8] variant timer, [9] bounces left.
    */
   public int[][] debris = new int[4][10];
   /**
    * Static, so shared by every level instance: per row [0] path, [2] 1 while in use, [3] member
    * count, [4] enemy kind, [5] members spawned, [7] last spawn time, [8] a random value from 1 to
    * 3.
    */
   static int[][] waves;
   /**
    * For each waves row, the enemies slots of its members in spawn order.
    */
   static int[][] waveMembers;
   /**
    * Flips on each frame a normal enemy beam touches the ship, so such beams push the ship only
    * every second frame.
    */
   private boolean pushToggle = false;
   /**
    * Player projectiles, 12 ints: [0] type (1 is the homing torpedo), [1] active, [2],[3]
    * position, [4],[5] direction scaled so a unit vector is 100, [6] speed, [7] radius, [8]
    * damage, [9] homing, [10] target enemy, [11] lifetime in frames.
    */
   public int[][] phasers;
   /**
    * Player beams, 13 ints: [0] type, [1] active, [2],[3] origin, [4] width, [5] damage, [6],[7]
    * direction scaled to 100, [8] length, [9] frames left, [10] locked enemy or -1, [11] owner.
    */
   public int[][] playerBeams;
   /**
    * Enemy projectiles in the same layout as phasers.
    */
   public int[][] shots;
   /**
    * Enemy beams in the player-beam layout; [0] holds a kind in the low byte and a style in the
    * high byte, [10] is 0 while the beam rests on the ship, and [11] is the owning enemy slot.
    */
   public int[][] enemyBeams;
   /**
    * Scratch entity that lets testCollision treat a point projectile as a circle; only [3] to [7]
    * are filled.
    */
   private int[] probe = new int[30];
   /**
    * Result of testCollision: [0] distance or -1 for no contact, [1],[2] contact point, [3],[4]
    * push vector, [5] scale.
    */
   public int[] hitInfo = new int[6];
   /**
    * Set when the player was rammed and consumed by the next damageEntity call on the player,
    * which then hits the hull directly.
    */
   public boolean playerHit = false;
   /**
    * Result of testBeam in the hitInfo layout, with [0] the entry distance along the beam or -1.
    */
   public int[] beamHit = new int[6];
   /**
    * Grouped-enemy rows, 15 ints: [0] enemy slot, [1] start time or -1 when free, [2] end time or
    * -1, [3] timer slot, [4] state (4 hidden, 5 finished), [6],[7],[10] state data, [11] 1 if
    * killable, [12] start plus 2000, [13] target-ring timer 0 to 120 or -1, [14] behavior.
    */
   public int[][] groups;
   public boolean[] controls = {true, true, false, false, false, false};
   public boolean shipAlive = false;
   public boolean aimMode = false;
   public int levelDoneTime = -1;
   public int gameOverTime = -1;
   public boolean gameover = false;
   public boolean levelCompleted = false;
   /**
    * 36 particles: [0] in use, [1],[2] position, [3],[4] velocity, [5] lifetime in frames, [6]
    * age.
    */
   public int[][] particles = new int[36][7];
   /**
    * Five swarms, each a list of up to 18 particle indices ended by -1; [0] equal to -1 marks a
    * free swarm.
    */
   public byte[][] swarms = new byte[5][18];
   /**
    * Particles not owned by a swarm; spawnSwarm refuses a burst larger than this.
    */
   public int freeParticles = 36;
   /**
    * Banner animation state shared by updateLevelState and drawLevelBanner: [0] GAME text x, [2]
    * its step, [3] bar width or height, [4] slide offset, [5] text colour, [6] level-end counter.
    */
   public int[] hudValues = new int[7];
   /**
    * Per-wave delays added to waveStartTime; startWave walks through them in order.
    */
   protected int[] waveDelays;
   /**
    * Path numbers handed to new waves in rotation.
    */
   protected int[] waveTypes;
   protected int waveIndex = 0;
   private int waveTypeIndex = 0;
   private int waveSize = 0;
   private int waveKind = 1;
   private int lastSpawnTime = 0;
   private int wavePath = 0;
   private int spawnInterval = 0;
   protected int waveStartTime = 0;
   private int[] spawned;
   private int[] wave;
   /**
    * run_time at which each timer slot was released by a finished group, -1 until then.
    */
   protected int[] slotFreeTimes;
   /**
    * Pixel offset added by tileAt before dividing by 16.
    */
   public int tileOffset = 0;
   public int hudOffset;
   public boolean bumpOnHit = false;
   protected int killCount = 0;
   protected int activeCount = 0;
   /**
    * Animated map cells: [0] tile set, [1] frame, [2] map index, [3] time of the last change,
    * [4],[5] pixel position in the map.
    */
   protected int[][] scrollTiles;
   /**
    * Tile numbers of each animated set's frames; tileTimings holds the matching per-frame
    * durations.
    */
   protected int[][] tileSets;
   protected int[][] tileTimings;
   /**
    * Number of level sounds allocated by loadLevelSounds; player slots 0 to soundCount-1.
    */
   public int soundCount;
   public int loadIndex;
   /**
    * Rotating counter into the sound cycles, wrapped at 10.
    */
   public int soundCycle = 0;
   public int counter_len = 0;
   public int last_sound = 0;
   /**
    * Level-sound gate: queueSound drops a level sound whose delay exceeds this; updateFrame resets
    * it to 10 when nothing plays.
    */
   public int m_sound_time_out = 0;
   /**
    * Player slot of the queued sound, which is its position in the level or global id list.
    */
   public int m_soundIndex = 0;
   public boolean soundQueued = false;
   public boolean level_sounds = false;
   /**
    * Indexed by the speaker byte of a dialog record.
    */
   public static final String[] speakerNames = {"Chekov", "Kirk", "Klingon", "McCoy", "Romulan", "Scotty", "Spock", "Sulu",
         "Uhura"};
   public int selected = 0;
   /**
    * Byte offset into message of the next record or control byte.
    */
   public int readPos = 0;
   // messages
   public byte[] message = null;
   /**
    * The single dialog box: [0] record offset or -1 when empty, [1],[2] position, [3] speaker, [4]
    * text length, [5] characters revealed.
    */
   public int[][] buttons = new int[1][6];
   /**
    * Countdown in the unit of elapsed while a finished line waits; waitTime starts it at 1000.
    */
   public long timer = 0L;
   public int blinkTicks = 0;
   public long waitTime = 1000L;
   /**
    * Characters revealed per update: 4, raised to 12 by a key press while a line types.
    */
   public int textSpeed = 4;
   /**
    * Dialog phase: 0 start, 1 typing, 2 waiting after a line, 3 box transition, 4 halted, 5 ended,
    * 6 unloaded (what isDone tests).
    */
   public int dialogState = 0;
   /**
    * Swarm started by the last explosion; while it lives, clearBurst removes every enemy shot.
    */
   public int activeSwarm = -1;
   public boolean showMessage = false;
   /**
    * Objects under test in the checkCollisions loops.
    */
   private int[] curEnemy;
   private int[] curTorpedo;
   private int[] curPhaser;
   private int[] curBeam;
   private int[] curShot;
   private int[] curEnemyBeam;
   /**
    * Frames the hull or shield hit indicator stays on; damageEntity sets 10 and updateShip counts
    * down.
    */
   public int hullFlash = 0;
   public int shieldFlash = 0;
   /**
    * Counts level-end banner frames; drawEntities lifts the leaving ship 15 pixels per step and
    * lengthens its trails with it.
    */
   public int scrollStep = 0;
   /**
    * Frames the ship waits at the exit before the banner starts; startLevel sets 40.
    */
   public int exitDelay = 10;
   /**
    * Offsets for up to seven scattered spawnGroup members, alternating sides at growing distance.
    */
   private static final int[] spreadX = {0, -20, 20, -40, 40, -60, 60};
   private static final int[] spreadY = {0, -20, 20, -40, 40, -60, 60};

   public abstract void loadStep(boolean init) throws Exception;
   public abstract void update(long elapsed);
   /**
    * drawFrame asks this for layers 1 to 5 to choose the optional passes and whether torpedoes are
    * drawn below or above the entities.
    */
   public abstract boolean isLayerDrawn(int layer);
   public abstract void unload(boolean keepShared);

   /**
    * True once updatePhase has unloaded the dialog (state 6); updateLevelState waits for it before
    * starting the game-over banner.
    */
   protected final boolean isDone() {
      boolean retVal = false;
      if (this.dialogState == 6) {
        retVal = true;
      }
      return retVal;
  }

  /**
   * Empties the dialog box: [0] set to -1 makes drawButtons skip it and makes updatePhase go to
   * state 3 when a control byte asks for the next box; the box sits at y 84.
   */
  protected final void waitMenu() {
    this.buttons[0][0] = -1;
    this.buttons[0][1] = 0;
    this.buttons[0][2] = 84;
    this.buttons[0][3] = 0;
    this.buttons[0][4] = 0;
    this.buttons[0][5] = 0;
  }

  // reads the speaker and the text length of the next line
  protected final boolean readButton() {
    // Record layout: speaker byte, length byte, then length text bytes, both header bytes masked
    // to 0..255. Afterwards readPos points at the control byte after the text, so a record at
    // offset 10 with length 20 leaves readPos at 32.
    int pos = this.readPos;
    int speaker = this.message[pos] & 0xff;
    pos++;
    int length = this.message[pos] & 0xff;
    this.buttons[this.selected][3] = speaker;
    this.buttons[this.selected][0] = this.readPos;
    this.buttons[this.selected][5] = 0;
    this.buttons[this.selected][4] = length;
    this.readPos += length + 2;
    return false;
  }

  /**
   * With one box, (selected + 1) % 1 is 0 for any selected, so this always names box 0.
   */
  public final int nextIndex() {
    return (this.selected + 1) % 1;
  }

  /**
   * Reveals textSpeed more characters and returns false once the whole line is shown: a
   * 30-character line at speed 4 reaches 32 on the eighth call, is clamped to 30 and ends typing.
   */
  protected final boolean advanceText(long elapsed) {
    int len = this.buttons[this.selected][4];
    this.buttons[this.selected][5] += this.textSpeed;
    if (this.buttons[this.selected][5] >= len) {
      this.buttons[this.selected][5] = len;
      return false;
    }
    return true;
  }

  /**
   * Returns the signed byte, so 0xFF reads as -1, the end marker in updatePhase.
   */
  protected final int readByte() {
    byte val = this.message[this.readPos];
    this.readPos++;
    return val;
  }

  /**
   * Loads the whole script into message together with sprite 11; unloadDialog releases both.
   */
  protected final void loadDialog(String resource) throws Exception {
   this.message = ResourceArchive.loadBytes(resource);
   renderer.loadSprite(11);
  }

  protected final void unloadDialog() {
    renderer.unloadSprite(11);
    this.message = null;
  }

  /**
   * Runs one step per call so sound loading can spread over frames; finished makes later calls
   * return at once. With 3 sounds it takes 6 calls: allocate, three loads, state 20, state 100.
   */
  public final void loadLevelSounds() {
    if (this.finished) {
      return;
    }
    try {
      switch (this.loadState) {
         case 0:
            loadIndex = 0;
            soundCount = GameData.levelSounds[this.levelIndex].length;
            this.soundPlayer.allocatePlayers(soundCount, true);
            // Marks nothing as playing, so queueSound does not apply its delay gate right after
            // loading.
            SoundManager.soundActive = false;
            this.loadState = 10;
            break;
         case 10:
            try {
              loadLevelSound(loadIndex);
            } catch (Exception ex) {
              // a sound that fails to load is skipped
            }
            loadIndex++;
            if (loadIndex >= soundCount) {
               this.loadState = 20;
            }
            break;
         case 20:
            this.loadState = 100;
            break;
         case 100:
            this.finished = true;
            this.loadState = 0;
            break;
         default:
            break;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Picks the script for level 0 to 4, the "a" file when clean is true, or the game-over script
   * for 6; other levels keep the current message. Setting dialogState 0 makes updatePhase read
   * from byte 0 again.
   */
  public final void loadLevelText(int level, boolean clean) throws Exception {
    switch (level) {
      case 0:
      if(clean){ loadDialog("C1a.dat"); }else{loadDialog("C1.dat");}
         break;
      case 1:
      if(clean){ loadDialog("C2a.dat"); }else{loadDialog("C2.dat");}
         break;
      case 2:
      if(clean){ loadDialog("C3a.dat"); }else{loadDialog("C3.dat");}
         break;
      case 3:
      if(clean){ loadDialog("C4a.dat"); }else{loadDialog("C4.dat");}
         break;
      case 4:
      if(clean){ loadDialog("C5a.dat"); }else{loadDialog("C5.dat");}
          break;
      case 6:
       loadDialog("GO.dat");
         break;
      default:
         // no intro
         break;
    }

    this.selected = 0;
    this.textSpeed = 4;
    timer = 0;
    this.dialogState = 0;
  }

  /**
   * Starts the next box at the current readPos instead of rewinding, unlike updatePhase state 0,
   * so a script halted in state 4 continues with its next record.
   */
  public final void resetLevel() {
    this.waitMenu();
    this.selected = 0;
    this.textSpeed = 4;
    this.timer = 0;
    this.readButton();
    this.dialogState = 1;
  }

  /**
   * Advances the dialog one step per frame; the control byte after each line decides what follows.
   */
  public final void updatePhase(long elapsed) {
    switch (dialogState) {
         case 0:
            this.waitMenu();
            this.selected = 0;
            this.textSpeed = 4;
            this.timer = 0;
            // Rewinds so the script is read from its first record.
            readPos = 0;
            this.readButton();
            dialogState = 1;
            return;

         case 1: // reading text
            // Key presses while a line types switch to the faster speed; the loop drains every
            // pending event.
            if (!this.advanceText(elapsed)) {
               dialogState = 2;
               timer = waitTime;
            } else if (textSpeed == 4) {
               while (this.game.hasKeyEvent()) {
                  if (this.game.isKeyDownEvent()) {
                     if (this.textSpeed == 4) {
                        this.textSpeed = 12;
                     }
                     this.game.reset();
                  }
                  this.game.nextKeyEvent();
               }
            }
            this.game.nextKeyEvent();
            return;
         case 2: // waiting
            textSpeed = 4;
            // The countdown runs even while paused; the pause only keeps keys and the control byte
            // from being read.
            timer -= elapsed;

            if (renderer.paused) { return; }

            // Scroll mode 2 skips the wait entirely.
            if (renderer.scrollMode == 2) {
              timer = -1;
            }

            while (this.game.hasKeyEvent()) {
               if (this.game.isKeyDownEvent()) {
                  timer = -1;
                  this.game.reset();
               }
               this.game.nextKeyEvent();
            }

            // After the wait the control byte decides: -1 ends the script, 1 opens the next box, 4
            // halts until resetLevel, anything else reads the next record into the same box.
            if (timer < 0) {
               timer = 0;
               switch (this.readByte()) {
                  case -1: // end of the text
                     this.dialogState = 5;
                     return;
                  case 1: // next button
                     if (this.buttons[this.nextIndex()][0] == -1) {
                        this.dialogState = 3;
                        this.blinkTicks = 0;
                        return;
                     }
                     this.selected = this.nextIndex();
                     this.readButton();
                     this.dialogState = 1;
                     return;
                  case 4: // stop reading text
                     this.dialogState = 4;
                     return;
                  default:
                     this.dialogState = 1;
                     this.readButton();
                     return;
               }
            }
            break;
         case 3:
            // blinkTicks is 0 on entry from state 2, so the first pass moves the box by nothing
            // and reads the next record at once.
            this.buttons[this.selected][2] += this.blinkTicks;
            this.blinkTicks = this.blinkTicks / 2;
            if (this.blinkTicks == 0) {
               this.selected = this.nextIndex();
               this.readButton();
               this.dialogState = 1;
               return;
            }
            break;
         // Halts reading with the dialog hidden; resetLevel continues from readPos.
         case 4:
            showDialog = 0;
            return;
         // Releases the script and marks the dialog done for isDone.
         case 5:
            this.unloadDialog();
            this.dialogState = 6;
            showDialog = 0;
            break;
         default:
            break;
      }
  }

  /**
   * Draws the box as a 175x39 border, a light fill when selected, the portrait and the revealed
   * text, with the speaker name under a rule at the bottom left.
   */
  public final void drawButtons(Graphics g) {
    // Nothing to draw before the first record is read or after the script ended.
    if ((dialogState == 6) || (dialogState == 5) || (dialogState == 0)) {
      return;
    }
    for (int h = 0; h < 1; h++) {
      if (this.buttons[h][0] == -1) {
        continue;
      }
      int x = this.buttons[h][1];
      int y = this.buttons[h][2];
      // draw border
      g.setColor(0);
      g.drawRect(x, y, 175, 39);
      if (h == this.selected) {
        g.setColor(0xf0f0f0);
      } else {
        g.setColor(0x406060);
      }
      x++;
      y++;
      g.fillRect(x, y, 174, 38);

      // draw face
      renderer.drawPortrait(g, this.buttons[h][3], x, y);

      // Text starts 2 bytes after the record offset, past the speaker and length bytes, and shows
      // only the [5] characters revealed so far.
      int startText = this.buttons[h][0] + 2;
      int lastText = startText + this.buttons[h][5];
      if ((message != null) && (message.length != 0)) {
        renderer.drawText(g, x + 30, y + 2, message, startText, lastText, null, false);

        // draw name
        g.setColor(0);
        g.drawLine(x + 2, y + 38 - 12, x + 36, y + 38 - 12);
        renderer.drawText(g, x + 2, y + 38 - 8, null, 0, speakerNames[this.buttons[h][3]].toCharArray().length,
              speakerNames[this.buttons[h][3]].toCharArray(), true);
      }
    }
  }

  /**
   * Resets scroll, renderer, ship, banner values and game flags for a fresh attempt, and either
   * starts a new game or restores the saved score, ammo and health when resuming, retrying or
   * keeping progress.
   */
  public final void startLevel() {
    run_time = 0;
    this.scrollStep = 0;
    this.exitDelay = 40;
    this.steerX = 0;
    this.steerY = 0;
    this.scrollX = 0;
    this.scrollY = 0;
    renderer.scrollMode = 0;
    renderer.flashTimer = 0;
    renderer.damageFlash = 0;
    renderer.worldX = 0;
    renderer.worldY = 0;
    renderer.effectActive = false;
    renderer.thrustLevel = 20;
    this.m_shipRegenSpeed = 0;
    this.energy = 0;
    shipAlive = true;
    // A fresh array: every field, hull [9] included, is 0 until set.
    starship = new int[30];
    clearSwarms();
    this.hudValues[2] = 1;
    this.hudValues[0] = 88;
    this.hudValues[1] = 227;
    this.hudValues[3] = 0;
    this.hudValues[4] = 0;
    this.hudValues[5] = 0x333333;
    this.hudValues[6] = 0;
    // A plain start gives 6 torpedoes and score 0 and saves them as the checkpoint; any of the
    // three flags restores the checkpoint instead.
    if (!player.resumeRequested && !player.retryRequested && !player.keepProgress) {
      spare_ammo = 6;
      player.score = 0;
      player.savedAmmo = spare_ammo;
      player.savedScore = player.score;
      player.savedHealth = starship[9];
    } else {
      spare_ammo = player.savedAmmo;
      player.score = player.savedScore;
      starship[9] = player.savedHealth;
      player.keepProgress = false;
    }
    this.aimMode = false;
    this.gameover = false;
    this.levelCompleted = false;
    player.gameActive = true;
    player.currentLevel = levelIndex;
    this.gameOverTime = -1;
    this.levelDoneTime = -1;
    this.activeSwarm = -1;
    this.killCount = 0;
    renderer.speedLevel = 8;
    this.showDialog = 0;
    this.stepState = 0;
    player.returnToMenu = false;
    player.resumeRequested = false;
    player.gameOverFlag = false;
    player.retryRequested = false;
    player.transitionPending = false;
    menuOpen = false;
    game.reset();
  }

  /**
   * Flips the pause menu; closing it also returns the highlight to Resume.
   */
  public final void toggleMenu(boolean initMenu) {
    if (menuOpen) {
      this.menuAction = 0;
    }
    game.reset();
    menuOpen = !menuOpen;
  }

  /**
   * Places the ship at (88, 187) with radius 10 and full hull and shield, rearms the debris timers
   * and, when enemyCount is positive, allocates a new enemy pool of free slots; with 0 or less the
   * old pool stays.
   */
  public final void resetObjects(int enemyCount) {
   starship[1] = 0;
   starship[2] = 0;
   starship[3] = 88;
   starship[4] = 187;
   starship[5] = 0;
   starship[6] = 0;
   starship[7] = 10;
   starship[9] = 100;
   starship[10] = 100;

   for (int i = 0; i < debris.length; i++) {
      debris[i][5] = 0;
      debris[i][6] = 300;
      debris[i][7] = 5;
      debris[i][8] = 2000;
   }

   if (enemyCount > 0) {
      enemies = new int[enemyCount][30];
      for (int i = 0; i < enemyCount; i++) {
         initObject(enemies[i], 0, 0, -1, 0, 0);
      }
   }
  }

  /**
   * Allocates len free torpedo-pool slots; with len 0 or less the old pool stays.
   */
  public final void init_player_missiles(int len) {
    if (len > 0) {
      torpedoes = new int[len][30];
      for (int i = 0; i < len; i++) {
         initObject(torpedoes[i], 0, 0, -1, 0, 0);
      }
    }
  }

  /**
   * Full hull and shield, no recharge delay, empty energy store.
   */
  public final void resetShip() {
   starship[9] = 100;
   starship[10] = 100;
   m_shipRegenSpeed = 0;
   energy = 0;
  }

  /**
   * Fills the shared 30-int entity layout from GameData.entityStats row type: [9] health from
   * column 0, [10] shield from column 1, [8] from column 4, [19] from column 6. init is the state
   * [2] (1 active), backRef goes to [14] and x, y to [3], [4]; the links [23] beam, [25] score
   * marker and [26] group start at -1.
   */
  public final void initObject(int[] obj, int type, int init, int backRef, int x, int y) {
   obj[0] = 0;
   obj[1] = type;
   obj[2] = init; // state
   obj[3] = x;
   obj[4] = y;
   obj[5] = 0;
   obj[6] = 0;
   obj[7] = 8; // collision radius
   obj[8] = GameData.entityStats[type][4];
   obj[9] = GameData.entityStats[type][0]; // health
   obj[10] = GameData.entityStats[type][1]; // shield
   obj[11] = 0;
   obj[12] = 4;
   obj[13] = 0;
   obj[14] = backRef;
   obj[15] = 0;
   obj[16] = 0;
   obj[17] = 1;
   obj[18] = 0;
   obj[19] = GameData.entityStats[type][6];
   obj[20] = 1;
   // Evaluates to 100: any int % 1 is 0, and the * applies to that remainder.
   obj[21] = 100 + random.nextInt() % 1 * 1000;
   obj[22] = 2;
   obj[23] = -1;
   obj[24] = 0;
   obj[25] = -1;
   obj[26] = -1; // group slot
   obj[27] = 0;
   obj[28] = 0; // cloak state
   obj[29] = 0; // cloak counter
  }

  public final void releaseEntities() {
    starship = null;
    enemies = null;
    torpedoes = null;
  }

  /**
   * Sets the six controls flags; the first two are set true on every call.
   */
  public final void addControls(boolean drawShot, boolean drawEnemy, boolean drawMissile, boolean drawParticles) {
   this.controls[0] = true;
   this.controls[1] = true;
   this.controls[2] = drawShot;
   this.controls[3] = drawEnemy;
   this.controls[4] = drawMissile;
   this.controls[5] = drawParticles;
  }

  /**
   * Activates up to count free torpedo-pool slots (state 0) with a kind, position and velocity,
   * stopping early when the pool runs out. type picks the kind: 1 gives 6 to 8, 2 gives 7 or 8, 3
   * gives 8, 4 gives 11, 10 gives 5, 20 and 21 give 6 or 7.
   */
  public final void spawnGroup(int count, int type, boolean scatter, int centerX, int centerY, boolean hasTarget, int targetX, int targetY) {
    int len = this.torpedoes.length;
    int found = 0;
    int idx = 0;
    for (int i = 0; (found < count) && (i < len); i++) {
      int[] torp = this.torpedoes[i];
      if (torp[2] != 0) {
        continue;
      }
      torp[2] = 1;
      torp[25] = -1;
      // Scattered types 20 and 21 line up left-right or top-bottom around the centre via spreadX
      // and spreadY, so at most seven may be requested; other types stack on the centre.
      if (scatter) {
        switch (type) {
          case 20:
            torp[3] = centerX + spreadX[idx] + (this.random.nextInt() % 5);
            torp[4] = centerY + (this.random.nextInt() % 4) * 3;
            idx++;
            break;
          case 21:
            torp[3] = centerX + (this.random.nextInt() % 6);
            torp[4] = centerY + spreadY[idx] + (this.random.nextInt() % 5);
            idx++;
            break;
          default:
            torp[3] = centerX;
            torp[4] = centerY;
            break;
        }
      } else {
        // Unscattered spawns pick x = 88 + k*10 for k from -9 to 9, so -2 to 178. Inside 0..176
        // they start just above the screen; the two edge values start at the side at a y from 8 to
        // 188.
        torp[3] = 88 + random.nextInt() % 10 * 10;
        if ((torp[3] >= 0) && (torp[3] <= 176)) {
          torp[4] = -20 + random.nextInt() % 10;
        } else {
          torp[4] = 98 + random.nextInt() % 10 * 10;
        }
      }
      switch (type) {
        case 1:
          torp[1] = 6 + Math.abs(random.nextInt() % 3);
          break;
        case 2:
          torp[1] = 7 + Math.abs(random.nextInt() % 2);
          break;
        case 3:
          torp[1] = 8;
          break;
        case 4:
          torp[1] = 11;
          break;
        case 10:
          torp[1] = 5;
          break;
        case 20:
          torp[1] = 6 + Math.abs(random.nextInt() % 2);
          break;
        case 21:
          torp[1] = 6 + Math.abs(random.nextInt() % 2);
          break;
        default:
          break;
      }

      // Velocity by kind: 5 crosses horizontally at 16 with a 1450 timer; 6, 7, 8 and 11 take the
      // target vector when hasTarget, else small random drifts (6 from -1 to 1, 7 and 8 from -1 to
      // 3, 11 falling at 3 to 7). Each also gets its radius [7] and health [9].
      switch (torp[1]) {
        case 5:
          // Starting right of the ship it moves left (-16), otherwise right.
          torp[5] = torp[3] > this.starship[3] ? -16 : 16;
          torp[6] = 0;
          torp[7] = 5;
          torp[13] = 1450;
          torp[9] = GameData.entityStats[torp[1]][0];
          break;
        case 6:
          torp[5] = hasTarget ? targetX : (this.random.nextInt() % 2);
          torp[6] = hasTarget ? targetY : (this.random.nextInt() % 2);
          torp[7] = 12;
          torp[9] = GameData.entityStats[torp[1]][0];
          break;
        case 7:
          torp[5] = hasTarget ? targetX : (1 + (this.random.nextInt() % 3));
          torp[6] = hasTarget ? targetY : (1 + (this.random.nextInt() % 3));
          torp[7] = 8;
          torp[9] = GameData.entityStats[torp[1]][0];
          break;
        case 8:
          torp[5] = hasTarget ? targetX : (1 + (this.random.nextInt() % 3));
          torp[6] = hasTarget ? targetY : (1 + (this.random.nextInt() % 3));
          torp[7] = 5;
          torp[9] = GameData.entityStats[torp[1]][0];
          break;
        case 11:
          torp[5] = 0;
          torp[5] = hasTarget ? targetX : 0;
          torp[6] = hasTarget ? targetY : (5 + (this.random.nextInt() % 3));
          torp[7] = 8;
          torp[9] = GameData.entityStats[torp[1]][0];
          break;
        default:
          break;
      }

      // Shield 0, so damageEntity takes every hit from health, and frame 0.
      torp[10] = 0;
      torp[12] = 0;
      found++;
    }
  }

  /**
   * First free slot or -1; callers must handle -1.
   */
  public final int findFreeEnemy() {
   for (int i = 0; i < enemies.length; i++) {
      if (enemies[i][2] == 0) {
         return i;
      }
   }
    return -1;
  }

  public final int findFreeTorpedo() {
   for (int i = 0; i < torpedoes.length; i++) {
      if (torpedoes[i][2] == 0) {
         return i;
      }
   }
    return -1;
  }

  /**
   * Allocates the four projectile and beam pools; enemy beams get as many slots as enemy shots.
   * Phasers start at speed 3 and radius 4, shots at speed 1 and radius 2, beams at width 2; the
   * spawn methods overwrite most of this.
   */
  public final void allocGeneric(int num_phasers, int num_player_beams, int num_shots) {
    this.phasers = new int[num_phasers][12];
    playerBeams = new int[num_player_beams][13];
    shots = new int[num_shots][12];
    enemyBeams = new int[num_shots][13];
    for (int i = 0; i < num_phasers; i++) {
      phasers[i][0] = 0; // type
      phasers[i][1] = 0; // active
      phasers[i][2] = 0; // x
      phasers[i][3] = 0; // y
      phasers[i][4] = 0;
      phasers[i][5] = 0;
      phasers[i][6] = 3;
      phasers[i][7] = 4;
    }
    for (int i = 0; i < num_player_beams; i++) {
      playerBeams[i][0] = 0; // type
      playerBeams[i][1] = 0; // active
      playerBeams[i][2] = 0; // x
      playerBeams[i][3] = 0; // y
      playerBeams[i][4] = 2;
      playerBeams[i][6] = 0;
      playerBeams[i][7] = 0;
      playerBeams[i][8] = 0;
      playerBeams[i][9] = 0;
    }
    for (int i = 0; i < num_shots; i++) {
      shots[i][0] = 0; // type
      shots[i][1] = 0; // active
      shots[i][2] = 0; // x
      shots[i][3] = 0; // y
      shots[i][4] = 0;
      shots[i][5] = 0;
      shots[i][6] = 1;
      shots[i][7] = 2;
    }
    for (int i = 0; i < num_shots; i++) {
      enemyBeams[i][0] = 0; // type
      enemyBeams[i][1] = 0; // active
      enemyBeams[i][2] = 0; // x
      enemyBeams[i][3] = 0; // y
      enemyBeams[i][4] = 2;
      enemyBeams[i][6] = 0;
      enemyBeams[i][7] = 0;
      enemyBeams[i][8] = 0;
      enemyBeams[i][9] = 0;
    }
  }

  /**
   * Fires into the first inactive phaser (player) or shot (enemy) slot and returns its index, or
   * -1 when the pool is full. Type 1 is a torpedo: it records the nearest enemy, turns its
   * direction into a 100-scaled unit vector and lives 55 frames; other types keep dx, dy.
   */
  public final int spawnTorpedo(boolean playerShot, int type, int damage, int x, int y, int dx, int dy, int speed, boolean homing) {
    int[][] p_kind;
    if (playerShot) {
      p_kind = this.phasers;
      queueSound(6, false);
    } else {
      p_kind = this.shots;
    }
    int len = p_kind.length;
    int target = -1;
    if (type == 1) {
      target = findNearestEnemy(x, y);
    }
    for (int i = 0; i < len; i++) {
      if (p_kind[i][1] != 0) {
        continue;
      }
      p_kind[i][1] = 1;
      p_kind[i][0] = type;
      p_kind[i][2] = x;
      p_kind[i][3] = y;
      p_kind[i][4] = dx;
      p_kind[i][5] = dy;
      p_kind[i][6] = speed;
      p_kind[i][9] = homing ? 1 : 0;
      p_kind[i][10] = target;
      p_kind[i][8] = damage;
      if (type == 1) {
        int tx;
        int ty;
        // A homing torpedo heads for its target, or 200 pixels straight above the ship when no
        // enemy qualifies; a non-homing one heads for the ship. From (88,150) to an enemy at
        // (88,50): dex 0, dey -100, dis 100, direction (0,-100).
        if (p_kind[i][9] == 1) {
          tx = target != -1 ? enemies[target][3] : starship[3];
          ty = target != -1 ? enemies[target][4] : starship[4] - 200;
        } else {
          tx = starship[3];
          ty = starship[4];
        }
        int dex = tx - p_kind[i][2];
        int dey = ty - p_kind[i][3];
        // At least 1, so a shot starting on its target does not divide by zero.
        int dis = Math.max(1, GameData.sqrt(dex * dex + dey * dey));
        p_kind[i][4] = dex * 100 / dis;
        p_kind[i][5] = dey * 100 / dis;
        p_kind[i][11] = 55; // lifetime
      } else {
        p_kind[i][11] = 0;
      }
      return i;
    }
    return -1;
  }

  /**
   * Fires an aimed projectile from (x1,y1) at (x2,y2) with a random error below xOffset and
   * yOffset per axis, speed 8 and a direction scaled to 100. Both offsets must be nonzero, since %
   * 0 throws, and a zero distance after the error would divide by zero.
   */
  public final int spawnProjectile(boolean playerShot, int type, int damage, int x1, int y1, int x2, int y2, int xOffset, int yOffset) {
    int[][] p_kind;
    if (playerShot) {
      p_kind = this.phasers;
    } else {
      p_kind = this.shots;
      counter_len = GameData.soundCycles[3].length;
      last_sound = GameData.soundCycles[3][soundCycle % counter_len];
      soundCycle++;
      if (soundCycle >= 10) {
        soundCycle = 0;
      }
    }
    int len = p_kind.length;
    for (int i = 0; (i < len); i++) {
      if (p_kind[i][1] != 0) {
        continue;
      }
      p_kind[i][1] = 1;
      p_kind[i][0] = type;
      p_kind[i][2] = x1;
      p_kind[i][3] = y1;
      p_kind[i][8] = damage;
      p_kind[i][6] = 8;
      int dx = x2 + this.random.nextInt() % xOffset - x1;
      int dy = y2 + this.random.nextInt() % yOffset - y1;
      int dis = GameData.sqrt(dx * dx + dy * dy);
      dx = (dx * 100) / dis;
      dy = (dy * 100) / dis;
      p_kind[i][4] = dx;
      p_kind[i][5] = dy;
      return i;
    }
    return -1;
  }

  /**
   * Starts a beam in the first free slot and returns its index or -1. Player beams span 272 pixels
   * for 10 frames and play the next sound of cycle 1; enemy beams start at 10 pixels (20 for style
   * 0x100), grow in updateEnemyBeams, last for column 9 of the owner's stats and are 3 wide for
   * style 0xa00.
   */
  public final int spawnBeam(boolean playerBeam, int owner, int type, int damage, int x, int y, boolean persist, int dx, int dy) {
    int[][] p_kind = playerBeam ? this.playerBeams : this.enemyBeams;
    int len = p_kind.length;
    for (int i = 0; (i < len); i++) {
      if (p_kind[i][1] != 0) {
        continue;
      }
      if (playerBeam) {
         p_kind[i][1] = 1;
         p_kind[i][0] = type;
         p_kind[i][2] = x;
         p_kind[i][3] = y;
         p_kind[i][5] = damage;
         p_kind[i][8] = 272; // beam length
         p_kind[i][9] = 10; // timer
         p_kind[i][10] = -1; // target
         p_kind[i][11] = -1; // owner
         // soundCycle % length picks the entry; with three entries counters 0 to 9 give
         // 0,1,2,0,1,2,0,1,2,0, and the wrap to 0 at 10 starts again at entry 0.
         counter_len = GameData.soundCycles[1].length;
         last_sound = GameData.soundCycles[1][soundCycle % counter_len];
         queueSound(last_sound, false);
         soundCycle++;
         if (soundCycle >= 10) {
            soundCycle = 0;
         }
      } else {
          p_kind[i][1] = 1;
          p_kind[i][0] = type;
          p_kind[i][2] = x;
          p_kind[i][3] = y;
          p_kind[i][5] = damage;
          p_kind[i][8] = 10; // beam length
          p_kind[i][9] = GameData.entityStats[enemies[owner][1]][9]; // timer
          p_kind[i][10] = -1;
          p_kind[i][11] = owner;
          int kind = type & 0xff00;
          if (kind == 0xa00) {
              p_kind[i][4] = 3; // beam width
          } else {
              p_kind[i][4] = 2;
          }
          if (kind == 0x100) {
            p_kind[i][8] = 20;
          }
      }
      // persist takes dx, dy as an already scaled direction (the player passes 0,-100); otherwise
      // they are scaled to length 100: dx 3, dy 4 gives dis sqrt(250000) = 500 and direction (60,
      // 80).
      if (persist) {
        p_kind[i][6] = dx;
        p_kind[i][7] = dy;
      } else {
        int dis = GameData.sqrt((dx * dx + dy * dy) * 10000);
        p_kind[i][6] = (dx * 10000) / dis;
        p_kind[i][7] = (dy * 10000) / dis;
      }
      return i;
    }
    return -1;
  }

  /**
   * Queues the next level sound from cycle 2 and advances the shared counter.
   */
  public final void playBeamSound() {
    counter_len = GameData.soundCycles[2].length;
    last_sound = GameData.soundCycles[2][soundCycle % counter_len];
    queueSound(last_sound, true);
    soundCycle++;
    if (soundCycle >= 10) {
      soundCycle = 0;
    }
  }

  /**
   * Negative indices, the "no beam" value of [23], are ignored.
   */
  public final void releaseBeam(boolean playerBeam, int index) {
    if (index < 0) {
      return;
    }
    int[][] p_kind = playerBeam ? this.playerBeams : this.enemyBeams;
    p_kind[index][1] = 0;
  }

  public final void clearGeneric() {
    this.phasers = null;
    playerBeams = null;
    shots = null;
    enemyBeams = null;
  }

  /**
   * Moves phasers and shots, then keeps player and enemy beams attached to their ships and counts
   * their frames.
   */
  public final void updatePools(long elapsed, boolean translate) {
    updateParts(elapsed, this.phasers, translate);
    updateParts(elapsed, this.shots, translate);
    updateHoming(elapsed, playerBeams, starship);
    updateEnemyBeams(elapsed, enemyBeams);
  }

  /**
   * With translate the world scroll is applied to every slot, active or not, with y at half rate;
   * active type 1 shots steer via moveShot, others fly straight.
   */
  public final void updateParts(long elapsed, int[][] p_kind, boolean translate) {
    int len = p_kind.length;
    int xx = 0;
    int yy = 0;
    if (translate) {
      xx = this.scrollX;
      yy = this.scrollY >> 1;
    }
    for (int i = 0; (i < len); i++) {
      p_kind[i][2] -= xx;
      p_kind[i][3] -= yy;
      if (p_kind[i][1] != 1) {
        continue;
      }
      if (p_kind[i][0] == 1) {
        moveShot(p_kind[i]);
      } else {
        moveEntity(p_kind[i]);
      }
    }
  }

  /**
   * Adds direction * speed / 100 per call and frees the slot once it leaves the 176x197 play area;
   * direction (0,-100) at speed 8 moves 8 pixels up.
   */
  public final void moveEntity(int[] item) {
    int speed = item[6];
    item[2] += item[4] * speed / 100;
    item[3] += item[5] * speed / 100;
    if ((item[2] < 0) || (item[2] >= 176) || (item[3] < 0) || (item[3] >= 197)) {
      item[1] = 0;
    }
  }

  /**
   * Moves a type 1 torpedo: its radius [7] alternates 4 and 5, which drawLines also uses to pick
   * the frame. It bursts and is freed when its lifetime ends, when it leaves a 50-pixel margin
   * around the screen, or when its target has finished (state 4).
   */
  public final void moveShot(int[] item) {
    if (item[7] == 5) {
      item[7] = 4;
    } else {
      item[7] = 5;
    }

    item[11]--;
    if ((item[11] > 0) && (item[2] >= -50) && (item[3] >= -50) && (item[2] < 226) && (item[3] < 247)) {
      // State 4 means the target has finished, so the torpedo explodes where it is.
      if ((item[10] != -1) && (this.enemies[item[10]][2] == 4)) {
        spawnSwarm(item[2], item[3], 9, 20, 2);
        item[1] = 0;
        return;
      }
      if (item[10] != -1) {
        int tx = item[9] == 1 ? enemies[item[10]][3] : this.starship[3];
        int ty = item[9] == 1 ? enemies[item[10]][4] : this.starship[4];
        int dex = tx - item[2];
        int dey = ty - item[3];
        int dis = GameData.sqrt(dex * dex + dey * dey);
        // Sitting exactly on the target, the torpedo neither turns nor moves this frame.
        if (dis == 0) {
          return;
        }
        // Each axis of the direction moves toward the target direction by at most turn units of
        // 100 per frame: 30 for homing torpedoes, 7 for those aimed at the ship. Direction
        // (0,-100) with target direction (60,-80) becomes (30,-80).
        dex = dex * 100 / dis;
        dey = dey * 100 / dis;
        // homing turn rate
        int turn = item[9] == 1 ? 30 : 7;
        if (dex > item[4]) {
          item[4] += Math.min(turn, dex - item[4]);
        } else {
          item[4] -= Math.min(turn, item[4] - dex);
        }
        if (dey > item[5]) {
          item[5] += Math.min(turn, dey - item[5]);
        } else {
          item[5] -= Math.min(turn, item[5] - dey);
        }
      }
      item[2] += (item[4] * item[6] / 100);
      item[3] += (item[5] * item[6] / 100);
      return;
    }
    spawnSwarm(item[2], item[3], 9, 20, 2);
    item[1] = 0;
  }

  /**
   * Index of the closest enemy that is active, not cloaked ([28] 1) and not in a hidden group
   * (state 4), or -1; on equal distances the lower index wins.
   */
  public final int findNearestEnemy(int sx, int sy) {
    int k = -1;
    int best = -1;
    for (int i = 0; i < enemies.length; i++) {
      int sl;
      if (enemies[i][2] == 1 && enemies[i][28] != 1 && ((sl = enemies[i][26]) < 0 || groups[sl][4] != 4)) {
        int dx = enemies[i][3] - sx;
        int dy = enemies[i][4] - sy;
        int dis = GameData.sqrt(dx * dx + dy * dy);
        if ((k == -1) || (dis < best)) {
          k = i;
          best = dis;
        }
      }
    }
    return k;
  }

  /**
   * Each active player beam loses a frame of [9], is freed below 1 and otherwise follows the ship.
   * A kind 1 beam locked onto an enemy re-aims at it and takes the distance as its length; if that
   * enemy is no longer active or has cloaked, the lock is dropped.
   */
  public final void updateHoming(long elapsed, int[][] p_kind, int[] ship) {
    int len = p_kind.length;
    for (int i = 0; (i < len); i++) {
      if (p_kind[i][1] != 1) {
        continue;
      }
      p_kind[i][9]--;
      if (p_kind[i][9] < 1) {
        p_kind[i][1] = 0;
        continue;
      }
      p_kind[i][2] = ship[3];
      p_kind[i][3] = ship[4];
      int kind = p_kind[i][0] & 0xff;
      int idBacklink;
      if (kind != 0 && kind == 1 && (idBacklink = p_kind[i][10]) != -1) {
        int[] enemy = this.enemies[idBacklink];
        if ((enemy[2] == 1) && (enemy[28] != 1)) {
          int dex = enemy[3] - p_kind[i][2];
          int dey = enemy[4] - p_kind[i][3];
          int dis = Math.max(1, GameData.sqrt(dex * dex + dey * dey));
          p_kind[i][6] = dex * 100 / dis;
          p_kind[i][7] = dey * 100 / dis;
          p_kind[i][8] = dis;
        } else {
          p_kind[i][10] = -1;
        }
      }
    }
  }

  /**
   * Each active enemy beam counts down [9], is freed below 0, follows its owner and grows by style
   * (0x0 +16, 0x100 +20, 0x200 +30, 0xa00 +20 per frame) up to 272. A style 0x100 beam goes 20,
   * 40, ... and is capped at 272 on its thirteenth frame.
   */
  public final void updateEnemyBeams(long elapsed, int[][] p_kind) {
    int len = p_kind.length;
    for (int i = 0; (i < len); i++) {
      if (p_kind[i][1] != 1) {
        continue;
      }
      p_kind[i][9]--;
      if (p_kind[i][9] < 0) {
        p_kind[i][1] = 0;
        continue;
      }
      int owner = p_kind[i][11];
      p_kind[i][2] = this.enemies[owner][3];
      p_kind[i][3] = this.enemies[owner][4];
      int kind = p_kind[i][0] & 0xff;
      int style = p_kind[i][0] & 0xff00;
      switch (style) {
        case 0x0:
          p_kind[i][8] = p_kind[i][8] + 16;
          break;
        case 0x100:
          p_kind[i][8] = p_kind[i][8] + 20;
          break;
        case 0x200:
          p_kind[i][8] = p_kind[i][8] + 30;
          break;
        case 0xa00:
          p_kind[i][8] = p_kind[i][8] + 20;
          break;
        default:
          break;
      }
      if (p_kind[i][8] > 272) {
        p_kind[i][8] = 272;
      }

      // Style 0xa00 throws four sparks at the beam tip; their directions depend on whether the
      // owner is below the top edge and whether the width [4] is positive.
      if (style == 0xa00) {
        int x = p_kind[i][2] + p_kind[i][6] * p_kind[i][8] / 100;
        int y = p_kind[i][3] + p_kind[i][7] * p_kind[i][8] / 100;
        if (p_kind[i][3] > 0) {
          if (p_kind[i][4] > 0) {
            renderer.spawnSpark(x, y, 1, 4);
            renderer.spawnSpark(x, y, 2, 4);
            renderer.spawnSpark(x + 3, y + 1, 1, 4);
            renderer.spawnSpark(x + 2, y - 1, 2, 4);
          } else {
            renderer.spawnSpark(x, y, 2, 4);
            renderer.spawnSpark(x, y, 3, 4);
            renderer.spawnSpark(x + 3, y + 1, 1, 4);
            renderer.spawnSpark(x + 2, y - 1, 2, 4);
          }
        } else if (p_kind[i][4] > 0) {
          renderer.spawnSpark(x, y, 1, 4);
          renderer.spawnSpark(x, y, 4, 4);
          renderer.spawnSpark(x + 3, y + 1, 1, 4);
          renderer.spawnSpark(x + 2, y - 1, 2, 4);
        } else {
          renderer.spawnSpark(x, y, 3, 4);
          renderer.spawnSpark(x, y, 4, 4);
          renderer.spawnSpark(x + 3, y + 1, 1, 4);
          renderer.spawnSpark(x + 2, y - 1, 2, 4);
        }
      }
      if (kind == 1) {
        // turn the beam slowly toward the ship
        int dex = this.starship[3] - p_kind[i][2];
        int dey = this.starship[4] - p_kind[i][3];
        int dis = GameData.sqrt(dex * dex + dey * dey);
        if (dis == 0) {
          return;
        }
        // Up to 2 units of 100 per frame per axis, so turning from -100 to 100 on one axis takes
        // 100 frames.
        dex = dex * 100 / dis;
        dey = dey * 100 / dis;
        if (dex > p_kind[i][6]) {
          p_kind[i][6] += Math.min(2, dex - p_kind[i][6]);
        } else {
          p_kind[i][6] -= Math.min(2, p_kind[i][6] - dex);
        }
        if (dey > p_kind[i][7]) {
          p_kind[i][7] += Math.min(2, dey - p_kind[i][7]);
        } else {
          p_kind[i][7] -= Math.min(2, p_kind[i][7] - dey);
        }
      }
    }
  }

  /**
   * Handles one key code while the pause menu is open: -7 closes it, -6, -5 and 53 activate the
   * highlighted entry, -2 and -1 move the highlight with wrap-around over the four entries.
   */
  public final void processMenu() {
    switch (game.getKeyCode()) {
      case -7:
        toggleMenu(false);
        return;
      case -6:
      case -5:
      case 53:
        switch (menuAction) {
          case 0:
            this.toggleMenu(false);
            break;
          // Sound and Game Tips toggle player options and leave the menu open.
          case 1:
            player.soundOn = !player.soundOn;
            break;
          case 2:
            player.tipsOn = !player.tipsOn;
            break;
          case 3:
            toggleMenu(false);
            // From screen 4 Quit tears the level down here, marking the dialog done and switching
            // to screen 8; elsewhere it only sets nextState 2 for the caller.
            if (player.screenId == 4) {
              try {
                ResourceArchive.release();
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              GameLoop.menu.visible = false;
              this.unloadDialog();
              this.dialogState = 6;
              player.screenId = 8;
              player.returnToMenu = true;
              toggleMenu(false);
              break;
            }
            nextState = 2;
            break;
          default:
            break;
        }
        return;
      case -2:
        menuAction = menuAction + 1;
        if (menuAction > 3) {
          menuAction = 0;
        }
        break;
      case -1:
        menuAction = menuAction - 1;
        if (menuAction < 0) {
          menuAction = 3;
          return;
        }
        break;
      default:
        break;
    }
  }

  // key arguments are bit masks of the game canvas key state
  public final void processInput(long elapsed) {
    // No steering while the level-exit sequence runs, nor while key 1 is held.
    if (this.levelDoneTime > 0 && !this.levelCompleted) {
      return;
    }
    if (game.isKeyDown(1)) {
      return;
    }
    // Each held direction adds to the velocity, 3 sideways instead of 2 in scroll mode 1; with the
    // -5..5 clamp and the friction in updateShip, holding a direction keeps the speed near the
    // clamp.
    if (game.isKeyDown(2)) {
      setShipVelocity(false, 0, -2);
    } else if (game.isKeyDown(4)) {
      setShipVelocity(false, 0, 2);
    }
    if (game.isKeyDown(8)) {
      setShipVelocity(false, (renderer.scrollMode == 1) ? -3 : -2, 0);
    } else if (game.isKeyDown(16)) {
      setShipVelocity(false, (renderer.scrollMode == 1) ? 3 : 2, 0);
    }
    if (game.isKeyDown(2048)) {
      setShipVelocity(false, (renderer.scrollMode == 1) ? -3 : -2, -2);
    } else if (game.isKeyDown(4096)) {
      setShipVelocity(false, (renderer.scrollMode == 1) ? 3 : 2, -2);
    }
    if (game.isKeyDown(8192)) {
      setShipVelocity(false, (renderer.scrollMode == 1) ? -3 : -2, 2);
      return;
    }
    if (game.isKeyDown(16384)) {
      setShipVelocity(false, (renderer.scrollMode == 1) ? 3 : 2, 2);
    }
  }

  /**
   * With consume false this only tests. A cloaked ship cannot fire; otherwise the cooldown must be
   * below 0 and a shot needs 40 energy, any shortfall taken from the shield if it is strictly
   * larger. Energy 25, shield 60: 15 is missing, so energy drops to 0 and shield to 45.
   */
  public final boolean canFire(boolean consume) {
    if (starship[28] == 1) {
      return false;
    }
    if (this.fireCooldown < 0) {
      if (this.energy >= 40) {
        if (consume) {
          this.energy -= 40;
        }
        return true;
      }
      // the missing energy is drained from the shield
      int missing = 40 - this.energy;
      if (starship[10] > missing) {
        if (consume) {
          this.energy = 0;
          starship[10] -= missing;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Handles the fire keys and the menu key for one frame; skipped while the level is ending.
   */
  public final void processKeys(long elapsed) {
    if (levelDoneTime > 0) {
      return;
    }
    int x = this.starship[3];
    int y = this.starship[4];
    int damage = GameData.entityStats[0][2];

    this.fireCooldown--;
    // Mask 128 fires the phaser beam straight up after decloaking the ship; its damage is column 2
    // of the player's stats.
    if (game.isKeyPressed(128)) {
      setShipState(this.starship, false);
      this.m_starfield = run_time + 1000;
      if (hasProtectedGroup() && this.stepState == 6 && m_cheat == 0) {
        m_cheat++;
      }
      if (canFire(true)) {
        this.fireCooldown = 6;
        spawnBeam(true, 0, 1, damage, x, y, true, 0, -100);
      }
    } else if (game.isKeyPressed(256)) {
      // Mask 256 launches a homing torpedo at speed 9 with column 3 damage, at most once per 500
      // of run_time; with no torpedoes left it plays sound 2 instead.
      if ((this.spare_ammo > 0) && (run_time > this.lastTorpedoTime + 500)) {
        // On this path the press is spent without firing when the counter steps from 0 to 1.
        if (hasProtectedGroup() && this.stepState == 6 && m_cheat == 0) {
          m_cheat++;
          return;
        }
        setShipState(this.starship, false);
        this.m_starfield = run_time + 1000;
        if (spawnTorpedo(true, 1, GameData.entityStats[0][3], x, y, 0, -1, 9, true) != -1) {
          this.lastTorpedoTime = run_time;
          this.spare_ammo--;
        }
      } else if (this.spare_ammo <= 0) {
        queueSound(2, false);
      }
    }
    // Drains queued key events; only -6 acts, opening the pause menu.
    while (game.hasKeyEvent()) {
      if (game.isKeyDownEvent()) {
        switch (game.getKeyCode()) {
          case -6:
            this.toggleMenu(true);
            break;
          default:
            break;
        }
      }
      game.nextKeyEvent();
    }
  }

  /**
   * overWrite places the ship at (dx, dy) and stops it; otherwise the arguments are added to the
   * velocity and each axis is clamped to -5..5.
   */
  public final void setShipVelocity(boolean overWrite, int dx, int dy) {
    if (overWrite) {
      this.starship[3] = dx;
      this.starship[4] = dy;
      this.starship[5] = 0;
      this.starship[6] = 0;
    } else {
      this.starship[5] += dx;
      this.starship[6] += dy;
      this.starship[5] = Math.min(this.starship[5], 5);
      this.starship[5] = Math.max(this.starship[5], -5);
      this.starship[6] = Math.min(this.starship[6], 5);
      this.starship[6] = Math.max(this.starship[6], -5);
    }
  }

  /**
   * One frame of ship logic: hit indicators count down, a destroyed ship (4) does nothing, a dying
   * one (2) plays its death steps, a blinking one (5) counts [13] down to active, and a new one
   * (0) becomes active with full hull and shield.
   */
  public final void updateShip(long elapsed) {
    if (hullFlash > 0) {
      hullFlash--;
    }
    if (shieldFlash > 0) {
      shieldFlash--;
    }
    if (starship[2] == 4) {
      return;
    }
    if (starship[2] == 2) {
      updateEnemyState(starship);
      return;
    }
    if (starship[2] == 5) {
      starship[13]--;
      if (starship[13] <= 0) {
        starship[2] = 1;
      }
    } else if (starship[2] == 0) {
      starship[2] = 1;
      starship[9] = 100;
      starship[10] = 100;
    }

    updateShipState(starship);
    // Only an uncloaked ship recharges its shield, 3 per frame once the 40-frame delay from
    // damageEntity has run out, and smokes with five bursts while the hull is below 50.
    if (starship[28] != 1) {
      m_shipRegenSpeed--;
      if (m_shipRegenSpeed <= 0) {
        m_shipRegenSpeed = 0;
        starship[10] = Math.min(starship[10] + 3, 100);
      }
      if (starship[9] < 50) {
         renderer.spawnBurst(starship[3] + (random.nextInt() % 8), starship[4] + (random.nextInt() % 8));
         renderer.spawnBurst(starship[3] + (random.nextInt() % 7), starship[4] + (random.nextInt() % 7));
         renderer.spawnBurst(starship[3] + (random.nextInt() % 6), starship[4] + (random.nextInt() % 6));
         renderer.spawnBurst(starship[3] + (random.nextInt() % 5), starship[4] + (random.nextInt() % 5));
         renderer.spawnBurst(starship[3] + (random.nextInt() % 4), starship[4] + (random.nextInt() % 4));
      }
    }

    energy += 5;
    if (energy > 40) {
      energy = 40;
    }
    starship[3] += starship[5];
    starship[4] += starship[6];
    // Frame 2 for rightward speed above 1, 0 for leftward below -1, 1 otherwise; friction then
    // removes 1 per axis per frame, so speed 5 stops after 5 frames.
    if (starship[5] > 1) {
      starship[12] = 2;
    } else if (starship[5] < -1) {
      starship[12] = 0;
    } else {
      starship[12] = 1;
    }
    if (starship[5] > 0) {
      starship[5] = Math.max(0, starship[5] - 1);
    } else if (starship[5] < 0) {
      starship[5] = Math.min(0, starship[5] + 1);
    }
    if (starship[6] > 0) {
      starship[6] = Math.max(0, starship[6] - 1);
    } else if (starship[6] < 0) {
      starship[6] = Math.min(0, starship[6] + 1);
    }

    // Keeps the ship inside x 10..166 and y 10..171.
    starship[3] = Math.min(starship[3], 166);
    starship[3] = Math.max(starship[3], 10);
    starship[4] = Math.min(starship[4], 171);
    starship[4] = Math.max(starship[4], 10);
  }

  /**
   * Active enemies move by their velocity with friction 1 per frame; type 3 loses half its
   * velocity first, and type 4 alternates between frames 0 and 1 every 21 frames. Uncloaked ones
   * regain 8 shield per frame, up to their stat, once [11] (200 after a hit) runs out. Dying
   * enemies play their death steps and score once.
   */
  public final void updateEnemies(long elapsed) {
    for (int k = 0; k < enemies.length; k++) {
      if (this.enemies[k][2] == 1) {
        int[] ship = this.enemies[k];
        updateShipState(ship);
        if (ship[1] == 3) {
          ship[5] /= 2;
          ship[6] /= 2;
        }
        if (ship[1] == 4) {
          if (ship[13] < 0) {
            ship[12] = (ship[12] + 1) % 2;
            ship[13] = 20;
          }
          ship[13]--;
        }
        ship[3] += ship[5];
        ship[4] += ship[6];
        if (ship[5] > 0) {
          ship[5]--;
        } else if (ship[5] < 0) {
          ship[5]++;
        }
        if (ship[6] > 0) {
          ship[6]--;
        } else if (ship[6] < 0) {
          ship[6]++;
        }
        if (this.enemies[k][28] != 1) {
          ship[11]--;
          if (ship[11] <= 0) {
            ship[11] = 0;
            ship[10] = Math.min(ship[10] + 8, GameData.entityStats[ship[1]][1]);
          }
        }
      } else if (enemies[k][2] == 2) {
        updateEnemyState(this.enemies[k]);
        // [25] is 0 only when the last damage came from the player (checkCollisions sets 0, enemy
        // explosions pass -1), so only player kills add score.
        if (enemies[k][25] == 0) {
          // The kill scores once, not on every frame of the death animation.
          enemies[k][25] = -1;
          switch (enemies[k][1]) {
            case 1:
            case 2:
            case 7:
              player.score += 400;
              break;
            case 3:
            case 4:
            case 8:
              player.score += 100;
              break;
            case 14:
              player.score += 750;
              break;
            case 15:
              player.score += 1250;
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Moves every torpedo-pool object by type; leaving the area -40..216 by -40..237 frees it,
   * except types 9 and 10, which leave only past y 217. Dying objects (state 2) play their death
   * steps and score once, and blinking types 9 and 10 (state 5) count [13] down back to active.
   */
  public final void updateTorpedoes(long elapsed) {
    int len = this.torpedoes.length;
    for (int j = 0; j < len; j++) {
      int[] torp = torpedoes[j];
      if (torp[2] == 1) {
        if (((torp[3] < -40) || (torp[3] > 216) || (torp[4] < -40) || (torp[4] > 237))
              && (torp[1] != 9) && (torp[1] != 10)) {
          torp[2] = 0;
        }

        switch (torp[1]) {
          // Type 5 runs three phases driven by [13], reduced by elapsed: it glides sideways while
          // its speed decays by 1, then jitters until [13] is clamped to exactly 300, then aims
          // and launches.
          case 5:
            torp[3] -= this.scrollX;
            if ((torp[13] >= 650) && (torp[5] != 0)) {
              torp[13] = (int) (torp[13] - elapsed);
              torp[3] += torp[5] / 3;
              if (torp[5] > 0) {
                torp[5]--;
                break;
              }
              if (torp[5] < 0) {
                torp[5]++;
              }
              break;
            }
            if (torp[13] > 300) {
              torp[13] = (int) (torp[13] - elapsed);
              if (torp[13] <= 300) {
                torp[13] = 300;
              }
              torp[3] += random.nextInt() % 4;
              torp[4] += random.nextInt() % 4;
              torp[12]++;
              if (torp[12] >= 2) {
                torp[12] = 0;
              }
              break;
            }
            // Only at exactly 300 does it aim; steerTowardTarget stores a direction scaled to 400.
            if (torp[13] == 300) {
              steerTowardTarget(torp);
            }
            torp[13] = (int) (torp[13] - elapsed);
            // Until [13] passes 0 it backs off at half the direction per 100, then charges at four
            // times: aimed straight down (0, 400), it first moves up 2 per frame, then down 16.
            if (torp[13] > 0) {
              torp[3] -= (torp[5] >> 1) / 100;
              torp[4] -= (torp[6] >> 1) / 100;
            } else {
              torp[3] += (torp[5] << 2) / 100;
              torp[4] += (torp[6] << 2) / 100;
            }
            torp[12]++;
            // 0 becomes 2 and 2 becomes 0, so the drawn frame alternates between those two.
            torp[12] = torp[12] == 1 ? 2 : 0;
            break;
          case 6:
          case 7:
          case 8:
          case 11:
            torp[3] += (torp[5] - this.scrollX);
            torp[4] += (torp[6] - this.scrollY);
            torp[13]--;
            if (torp[13] <= 0) {
              // The animation steps faster as dx + dy grows: every 16 frames at 0, every 4 at 12
              // or more, over 3 frames.
              torp[13] = 16 - Math.min(torp[5] + torp[6], 12);
              torp[12]++;
              if (torp[12] >= 3) {
                torp[12] = 0;
              }
            }
            // outside the free lane the object crashes into the scenery
            if ((renderer.scrollMode == 1) || (renderer.scrollMode == 2)) {
              // tileAt(x, 0) is the map column under the object; columns up to 3 or from 12 are
              // scenery, and touching them deals the object its own health. x 40 with offset 0
              // gives column 2.
              int tile = this.tileAt(torp[3], 0);
              if ((tile <= 3) || (tile >= 12)) {
                this.damageEntity(torp, torp[9]);
              }
            }
            break;
          case 9:
          case 10:
            torp[3] -= this.scrollX;
            torp[4] -= this.scrollY;
            if (torp[4] > 217) {
              torp[2] = 0;
            }
            break;
          default:
            break;
        }
      } else if (torp[2] == 2) {
        updateEnemyState(torp);
        if (torp[25] == 0) {
          torp[25] = -1;
          switch (torp[1]) {
            case 5:
              player.score += 100;
              break;
            case 7:
              player.score += 400;
              break;
            case 8:
              player.score += 100;
              break;
            default:
              break;
          }
        }
      } else if (torp[2] == 5) {
        switch (torp[1]) {
          case 9:
          case 10:
            if (torp[2] == 5) {
              torp[13]--;
              if (torp[13] <= 0) {
                torp[2] = 1;
              }
            }
            torp[3] -= this.scrollX;
            torp[4] -= this.scrollY;
            if (torp[4] > 217) {
              torp[2] = 0;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Draws torpedo-pool objects; dying types 6 to 10 also drift with the scroll here, since
   * updateTorpedoes does not move state 2 objects.
   */
  public final void drawTorpedoes(Graphics g) {
    if (this.torpedoes == null) {
      return;
    }
    int len = this.torpedoes.length;
    for (int j = 0; j < len; j++) {
      int[] torp = torpedoes[j];
      if ((torp[2] != 1) && (torp[2] != 5)) {
        if (torp[2] == 2) {
          torp[4] -= this.scrollY;
          torp[3] -= this.scrollX;
          switch (torp[1]) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
              renderer.drawPickup(g, GameData.entityStats[torp[1]][10], torp[12], torp[3], torp[4]);
              break;
            default:
              break;
          }
        }
      } else {
        switch (torp[1]) {
          case 5:
            renderer.drawIcon(g, GameData.entityStats[torp[1]][10], torp[12], torp[3], torp[4]);
            break;
          case 6:
          case 7:
          case 8:
            renderer.drawIcon(g, GameData.entityStats[torp[1]][10], torp[12], torp[3], torp[4]);
            break;
          case 9:
            drawShip(g, torp, false);
            break;
          case 10:
            drawShip(g, torp, true);
            break;
          case 11:
            renderer.drawIcon(g, GameData.entityStats[torp[1]][10], torp[12], torp[3], torp[4]);
            renderer.drawFloatingEffects(g, torp[3], torp[4]);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A blinking ship (state 5) appears only on odd [13] values; the frame is [12]/2, and shield
   * adds an overlay three frames on. Smoke puffs grow with damage measured against column 0 of
   * stats row 9: below 75% health 3, below 50% 5, below 25% 7.
   */
  public final void drawShip(Graphics g, int[] ship, boolean shield) {
    if ((ship[2] != 5) || ((ship[13] & 1) == 1)) {
      int frame = ship[12] >> 1;
      renderer.drawIcon(g, GameData.entityStats[ship[1]][10], frame, ship[3], ship[4]);
      if (shield) {
        renderer.drawIcon(g, GameData.entityStats[ship[1]][10], frame + 3, ship[3], ship[4]);
      }
    }
    int count = 0;
    int life = ship[9] * 100 / GameData.entityStats[9][0];
    if (life < 25) {
      count = 7;
    } else if (life < 50) {
      count = 5;
    } else if (life < 75) {
      count = 3;
    }
    // smoke of a damaged ship
    for (int r = 0; r < count; r++) {
      renderer.drawIcon(g, 9, Math.abs(random.nextInt() % 3), ship[3] + (random.nextInt() % 5),
            ship[4] - 6 + (random.nextInt() % 5));
    }
  }

  /**
   * Steps a death animation once per call by type, then drops the object's enemy-beam link. After
   * damageEntity sets frame 0 and timer 1, types 1 and 2 show frame 3 on the second call and
   * finish (state 3) on the fifth; 3 and 4 do the same but free the slot; 5 to 7 free at once; 8
   * runs to frame 3 then frees; 9, 10 and 12 to 15 step frames every 5 calls and finish past frame
   * 3, counting a kill; the player (0) turns destroyed (4) at once.
   */
  public final void updateEnemyState(int[] obj) {
    switch (obj[1]) {
      case 0:
        obj[2] = 4;
        break;
      case 1:
      case 2:
        obj[13]--;
        if (obj[13] < 0) {
          obj[13] = 2;
          if (obj[12] == 0) {
            obj[12] = 3;
            break;
          }
          obj[2] = 3;
        }
        break;
      case 3:
      case 4:
        obj[13]--;
        if (obj[13] < 0) {
          obj[13] = 2;
          if (obj[12] == 0) {
            obj[12] = 3;
            break;
          }
          obj[2] = 0;
        }
        break;
      case 5:
        obj[2] = 0;
        break;
      case 6:
      case 7:
        obj[2] = 0;
        break;
      case 8:
        obj[13]--;
        if (obj[13] < 0) {
          obj[13] = 2;
          obj[12]++;
          if (obj[12] > 2) {
            obj[2] = 0;
          }
        }
        break;
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
      case 15:
        obj[13]--;
        if (obj[13] < 0) {
          obj[13] = 4;
          obj[12]++;
          if (obj[12] > 3) {
            obj[2] = 3;
            this.killCount++;
          }
        }
        break;
      default:
        break;
    }
    clearTargetLink(obj);
  }

  /**
   * Releases the enemy beam whose index is stored in [23] and clears the link.
   */
  public final void clearTargetLink(int[] item) {
    this.releaseBeam(false, item[23]);
    item[23] = -1;
  }

  /**
   * Applies damage to any entity and decides death, effects and the game-over dialog. Hits on the
   * player light the shield indicator, or the hull one when the shield is empty or the player was
   * rammed. Damage goes through the shield first, except a ram, which hits the hull (a quarter of
   * it while cloaked).
   */
  public final void damageEntity(int[] ship, int damage) {
    // set when the player was rammed
    int bumped = 0;
    if ((ship[1] == 0) && playerHit) {
      bumped = 1;
      playerHit = false;
    }

    // The ram flag taken above stays consumed even when this returns early.
    if ((ship[1] == 0) && (GameData.invincible || (ship[2] == 5))) {
      return;
    }
    if (ship[1] == 0) {
      if (bumped != 0) {
        hullFlash = 10;
      } else if (ship[10] > 0) {
        shieldFlash = 10;
      } else {
        hullFlash = 10;
      }
    }
    // Enemies other than types 14 and 15 are processed in every case; the player and types 14 and
    // 15 only while the level is neither ending nor lost.
    if (((ship[1] != 0) && (ship[1] != 14) && (ship[1] != 15))
          || ((this.levelDoneTime <= 0) && !gameover && (this.gameOverTime <= 0))) {
      // Blinking targets take nothing, and cloaked enemies take nothing, while a cloaked player
      // still does.
      if ((ship[2] != 5) && ((ship[28] != 1) || ((ship[1] == 0) && (ship[28] == 1)))) {
        if ((bumped != 0) && (ship[1] == 0)) {
          ship[9] -= (ship[28] == 1) ? (damage / 4) : damage;
        } else {
          // the shield absorbs the damage first
          int remainder = ship[10] - damage;
          // Shield 30 and damage 50: remainder -20, so shield 0 and hull loses 20.
          ship[10] = Math.max(remainder, 0);
          ship[9] += Math.min(remainder, 0);
        }
      }

      if (ship[9] <= 0) {
        ship[9] = 0;
        // A member of a non-killable group survives with 1 health.
        if ((ship[1] != 0) && (ship[26] >= 0) && (groups[ship[26]][11] == 0)) {
          if (m_cheat == 2) {
            m_cheat++;
          }
          ship[9] = 1;
          return;
        }
        // The player's death, or any kill once the counter is 3, opens the game-over script, costs
        // a life and, below 0 lives, ends the game.
        if ((m_cheat == 3) || ((ship[1] == 0) && !gameover)) {
          showMessage = true;
          this.gameover = true;
          try {
            this.loadLevelText(6, true);
            player.lives--;
            if (player.lives <= -1) {
              player.gameActive = false;
              player.gameOverFlag = true;
            }
          } catch (Exception exc) {
            System.out.println("problem with gettin died dialog: " + exc);
          }
          this.waitMenu();
        }
        // Dying state with a 1-frame timer; the frames set below play out in updateEnemyState.
        ship[2] = 2;
        ship[13] = 1;
        // Types 12 and 13 drop a pickup and then explode like the player and types 14 and 15;
        // types 1 and 2 drop one about one time in six, type 4 one in four on level index 4 and
        // one in seven elsewhere; types 6 and 7 split into three or two type 8 objects through
        // spawnGroup.
        switch (ship[1]) {
          case 12:
          case 13:
            spawnDebris(ship[3], ship[4]);
            // falls through
          case 0:
          case 14:
          case 15:
            ship[12] = 0;
            queueSound(7, false);
            spawnSwarm(ship[3], ship[4], 18, 80, 5);
            break;
          case 1:
          case 2:
            if (Math.abs(random.nextInt() % 6) == 0) {
              spawnDebris(ship[3], ship[4]);
            }
            ship[12] = 0;
            queueSound(11, false);
            spawnSwarm(ship[3], ship[4], 9, 40, 5);
            break;
          case 4:
            if (Math.abs(random.nextInt() % ((levelIndex == 4) ? 4 : 7)) == 0) {
              spawnDebris(ship[3], ship[4]);
            }
            // falls through
          case 3:
            ship[12] = 0;
            counter_len = GameData.soundCycles[4].length;
            last_sound = GameData.soundCycles[4][soundCycle % counter_len];
            queueSound(last_sound, false);
            soundCycle++;
            if (soundCycle >= 10) {
              soundCycle = 0;
            }
            spawnSwarm(ship[3], ship[4], 9, 20, 5);
            break;
          case 6:
            this.spawnGroup(3, 3, true, ship[3], ship[4], false, 0, 0);
            break;
          case 7:
            this.spawnGroup(2, 3, true, ship[3], ship[4], false, 0, 0);
            break;
          case 8:
            ship[12] = 0;
            break;
          case 9:
          case 10:
            ship[12] = 0;
            spawnSwarm(ship[3], ship[4], 9, 40, 5);
            break;
          default:
            break;
        }
        return;
      }
      // A surviving player is knocked into blinking for 10 frames and decloaked after a ram, or
      // else waits 40 frames before the shield recharges; surviving enemies other than 9 and 10
      // wait 200 frames.
      if (ship[1] == 0) {
        if (bumped != 0) {
          ship[2] = 5;
          ship[13] = 10;
          this.setShipState(starship, false);
          this.m_starfield = run_time + 1000;
          return;
        }
        m_shipRegenSpeed = 40;
        return;
      }
      if ((ship[1] != 9) && (ship[1] != 10)) {
        ship[11] = 200;
        return;
      }
      // boss color by remaining health
      int lifeTotal = GameData.entityStats[ship[1]][0];
      // With a stat of 300, health under 100 uses frame 4, under 200 frame 2, otherwise frame 0;
      // the object then blinks for 10 frames.
      if (ship[9] < (lifeTotal / 3)) {
        ship[12] = 4;
      } else if (ship[9] < ((lifeTotal << 1) / 3)) {
        ship[12] = 2;
      } else {
        ship[12] = 0;
      }
      ship[2] = 5;
      ship[13] = 10;
      spawnSwarm(ship[3], ship[4], 4, 10, 2);
    }
  }

  /**
   * Damages both sides of a contact: types 5 to 8 and 11 deal column 2 of their stats, anything
   * else 16. When the player is involved, playerHit marks a ram unless either side is type 5, and
   * with bumpOnHit the player also takes 150 first.
   */
  public final void collideEntities(int[] ship1, int[] ship2) {
    if (ship1[1] == 0 || ship2[1] == 0) {
      if (bumpOnHit) {
        playerHit = true;
        damageEntity(starship, 150);
      }
      if ((ship1[1] != 5) && (ship2[1] != 5)) {
        playerHit = true;
      } else {
        playerHit = false;
      }
      queueSound(0, true);
    }

    switch (ship1[1]) {
      case 5:
        damageEntity(ship2, GameData.entityStats[ship1[1]][2]);
        break;
      case 6:
        damageEntity(ship2, GameData.entityStats[ship1[1]][2]);
        break;
      case 7:
        damageEntity(ship2, GameData.entityStats[ship1[1]][2]);
        break;
      case 8:
        damageEntity(ship2, GameData.entityStats[ship1[1]][2]);
        break;
      case 11:
        damageEntity(ship2, GameData.entityStats[ship1[1]][2]);
        break;
      default:
        damageEntity(ship2, 16);
        break;
    }

    switch (ship2[1]) {
      case 5:
        damageEntity(ship1, GameData.entityStats[ship2[1]][2]);
        return;
      case 6:
        damageEntity(ship1, GameData.entityStats[ship2[1]][2]);
        return;
      case 7:
        damageEntity(ship1, GameData.entityStats[ship2[1]][2]);
        return;
      case 8:
        damageEntity(ship1, GameData.entityStats[ship2[1]][2]);
        return;
      case 11:
        damageEntity(ship1, GameData.entityStats[ship2[1]][2]);
        return;
      default:
        damageEntity(ship1, 16);
        return;
    }
  }

  /**
   * Turns steering into whole-pixel scroll speeds, ticks the renderer and animated tiles, and
   * moves the renderer's particles only when update is true.
   */
  public final void updateWorld(long elapsed, boolean update) {
    scrollX = this.steerX / 100;
    scrollY = this.steerY / 100;
    renderer.setScrollSpeed(scrollX, scrollY);
    renderer.tick(elapsed);
    updateAnimatedTiles();
    if (update) {
      renderer.updateParticles(elapsed);
    }
  }

  /**
   * Draws the paused screen: starfield layers around a box of four entries 16 pixels apart, the
   * highlighted one white; entries 1 and 2 show their current option state.
   */
  public final void drawPauseMenu(Graphics g) {
    player.scrollStars();
    renderer.fillBackground(g, 0x222222);

    g.setFont(GameData.menuFont);
    int y = 50;
    player.drawStarfield(g, 1, 1);
    g.setColor(0x73a2ff);
    g.fillRect(20, 45, 136, 70);

    for (int b = 0; b < 4; b++) {
      if (b == menuAction) {
        g.setColor(0xffffff);
      } else {
        g.setColor(0x000000);
      }
      switch (b) {
        case 0:
          g.drawString("Resume", 88, y, Graphics.TOP | Graphics.HCENTER);
          break;
        case 1:
          g.drawString("Sound " + (player.soundOn ? "(ON)" : "(OFF)"), 88, y, Graphics.TOP | Graphics.HCENTER);
          break;
        case 2:
          g.drawString("Game Tips " + (player.tipsOn ? "(ON)" : "(OFF)"), 88, y, Graphics.TOP | Graphics.HCENTER);
          break;
        case 3:
          g.drawString("Quit", 88, y, Graphics.TOP | Graphics.HCENTER);
          break;
        default:
          break;
      }
      y += 16;
    }
    player.drawStarfield(g, 2, 1);
  }

  /**
   * With bg only type 3 enemies are drawn, as a background layer; otherwise every other ungrouped
   * enemy, grouped ones through drawBeams, then the player, pools from the last slot down. Cloaked
   * enemies show a flicker icon on even counters, and cloaking or decloaking ones jitter by a
   * pixel on even counters.
   */
  public final void drawEntities(Graphics g, boolean bg) {
    int len_act = this.enemies.length;
    int type = 0;
    if (bg) {
      for (int i = len_act - 1; i >= 0; i--) {
        if (enemies[i][1] != 3) {
          continue;
        }
        type = enemies[i][1];
        if (enemies[i][2] == 1) {
          renderer.drawIcon(g, GameData.entityStats[type][10], enemies[i][12], enemies[i][3], enemies[i][4]);
        } else if (enemies[i][2] == 2) {
          renderer.drawPickup(g, GameData.entityStats[type][10], enemies[i][12], enemies[i][3], enemies[i][4]);
        }
      }
      return;
    }
    for (int i = len_act - 1; i >= 0; i--) {
      if (enemies[i][1] == 3) {
        continue;
      }
      if (enemies[i][26] != -1) {
        continue;
      }
      type = enemies[i][1];
      if (enemies[i][2] == 1) {
        if (enemies[i][28] == 1) {
          if (enemies[i][29] % 2 == 0) {
            renderer.drawIcon(g, 16, 3, enemies[i][3], enemies[i][4]);
          }
        } else if ((enemies[i][28] != 3) && (enemies[i][28] != 2)) {
          renderer.drawIcon(g, GameData.entityStats[type][10], enemies[i][12], enemies[i][3], enemies[i][4]);
        } else if (enemies[i][29] % 2 == 0) {
          renderer.drawIcon(g, GameData.entityStats[type][10], enemies[i][12],
                enemies[i][3] + (this.random.nextInt() % 2), enemies[i][4] + (this.random.nextInt() % 2));
        }
      } else if (enemies[i][2] == 2) {
        renderer.drawPickup(g, GameData.entityStats[type][10], enemies[i][12], enemies[i][3], enemies[i][4]);
      }
    }
    drawBeams(g);

    type = starship[1];
    if (starship[2] == 2) {
      renderer.drawPickup(g, GameData.entityStats[type][10], starship[12], starship[3], starship[4]);
      return;
    }
    if (starship[2] == 1) {
      if (starship[28] == 1) {
        renderer.drawIcon(g, 17, starship[12], starship[3], starship[4]);
        return;
      }
      if ((starship[28] != 3) && (starship[28] != 2)) {
        if ((this.levelDoneTime <= 0) || (levelIndex == 3)) {
          renderer.drawIcon(g, GameData.entityStats[type][10], starship[12], starship[3], starship[4]);
          return;
        }
        if (renderer.thrustLevel > 3) {
          renderer.thrustLevel--;
        }
        // the ship leaves the level
        starship[4] -= scrollStep * 15;
        renderer.drawIcon(g, GameData.entityStats[type][10], starship[12], starship[3], starship[4]);
        if ((starship[3] <= 89) && (starship[3] >= 87) && (this.exitDelay < 0) && (starship[4] > -30)) {
          g.setColor(0xf85838);
          g.drawLine(starship[3] - 8, starship[4], starship[3] - 8, starship[4] + scrollStep * 50);
          g.drawLine(starship[3] + 8, starship[4], starship[3] + 8, starship[4] + scrollStep * 50);
          g.setColor(0xf98a6a);
          g.drawLine(starship[3] - 9, starship[4], starship[3] - 9, starship[4] + scrollStep * 50);
          g.drawLine(starship[3] - 7, starship[4], starship[3] - 7, starship[4] + scrollStep * 50);
          g.drawLine(starship[3] + 9, starship[4], starship[3] + 9, starship[4] + scrollStep * 50);
          g.drawLine(starship[3] + 7, starship[4], starship[3] + 7, starship[4] + scrollStep * 50);
          g.setColor(0x1c5af7);
          g.drawLine(starship[3], starship[4], starship[3], starship[4] + scrollStep * 35);
          g.drawLine(starship[3], starship[4], starship[3], starship[4] + scrollStep * 35);
          g.setColor(0x3da9ff);
          g.drawLine(starship[3] - 1, starship[4], starship[3] - 1, starship[4] + scrollStep * 35);
          g.drawLine(starship[3] + 1, starship[4], starship[3] + 1, starship[4] + scrollStep * 35);
          g.setColor(0xacf1f6);
          g.drawLine(starship[3] - 2, starship[4], starship[3] - 2, starship[4] + scrollStep * 35);
          g.drawLine(starship[3] + 2, starship[4], starship[3] + 2, starship[4] + scrollStep * 35);
          return;
        }
      } else if (starship[29] % 2 == 0) {
        renderer.drawIcon(g, GameData.entityStats[type][10], starship[12],
              starship[3] + (this.random.nextInt() % 2), starship[4] + (this.random.nextInt() % 2));
        return;
      }
    } else if (starship[2] == 5) {
      if ((starship[13] & 1) == 1) {
        renderer.drawIcon(g, GameData.entityStats[type][10], starship[12], starship[3], starship[4]);
        return;
      }
    } else if (starship[28] == 1) {
      starship[29]--;
    }
  }

  /**
   * Draws grouped enemies, skipping hidden groups (state 4). Visible ones, with their radius as
   * margin, get a shield ring and a target ring; off-screen ones become a marker clamped 5 pixels
   * inside the border, so an enemy at (-30, 100) is marked at (5, 100).
   */
  public final void drawBeams(Graphics g) {
    int len_act = this.enemies.length;
    for (int k = len_act - 1; k >= 0; k--) {
      int sl = enemies[k][26];
      int[] target = enemies[k];
      if (sl == -1) {
        continue;
      }
      int type = target[1];
      if (target[2] == 1) {
        if (groups[sl][4] == 4) {
          continue;
        }
        if ((target[3] >= -target[7]) && (target[3] < 176 + target[7])
              && (target[4] >= -target[7]) && (target[4] < 197 + target[7])) {
          renderer.drawIcon(g, GameData.entityStats[type][10], target[12], target[3], target[4]);
          // The full shield circle becomes quarter arcs when the group is in state 1 with value 3
          // in [5].
          drawEnemyRing(g, target, (groups[sl][4] == 1) && (groups[sl][5] == 3));
          drawTargetRing(g, target);
        } else {
          // off screen: mark the border
          int dx = Math.min(Math.max(target[3], 5), 171);
          int dy = Math.min(Math.max(target[4], 5), 192);
          renderer.drawAnimated(g, 10, dx, dy);
        }
      } else if (target[2] == 2) {
        renderer.drawPickup(g, GameData.entityStats[type][10], target[12], target[3], target[4]);
      }
    }
  }

  /**
   * Corner brackets 25 pixels from the centre and 10 long, coloured by groups[13] from green at 0
   * to red at 120; at 60 both channels are 127.
   */
  public final void drawTargetRing(Graphics g, int[] item) {
    int sl = item[26];
    if (groups[sl][13] == -1) {
      return;
    }
    int s = groups[sl][13] * 255 / 120;
    g.setColor((s << 16) + ((120 - groups[sl][13]) * 255 / 120 << 8) + 0);
    int ds = 25;
    int half = 10;
    g.drawLine(item[3] - ds + half, item[4] - ds, item[3] - ds, item[4] - ds);
    g.drawLine(item[3] - ds, item[4] + half - ds, item[3] - ds, item[4] - ds);
    g.drawLine(item[3] + ds - half, item[4] - ds, item[3] + ds, item[4] - ds);
    g.drawLine(item[3] + ds, item[4] + half - ds, item[3] + ds, item[4] - ds);
    g.drawLine(item[3] - ds + half, item[4] + ds, item[3] - ds, item[4] + ds);
    g.drawLine(item[3] - ds, item[4] - half + ds, item[3] - ds, item[4] + ds);
    g.drawLine(item[3] + ds - half, item[4] + ds, item[3] + ds, item[4] + ds);
    g.drawLine(item[3] + ds, item[4] - half + ds, item[3] + ds, item[4] + ds);
  }

  /**
   * Colour runs from red at an empty shield to green at a full one, with s = shield * 255 / max.
   * Plain mode draws a circle of radius 25 while any shield is left; the other mode draws a green
   * quarter arc whose start angle follows the frame, 45 for frame 0 and 0 for frame 1, plus an
   * outer shield arc.
   */
  public final void drawEnemyRing(Graphics g, int[] item, boolean salpidPaint) {
    int type = item[1];
    int s = item[10] * 255 / GameData.entityStats[type][1];
    if (!salpidPaint) {
      if (s > 0) {
        g.setColor(((255 - s) << 16) + (s << 8) + 50);
        g.drawArc(item[3] - 25, item[4] - 25, 50, 50, 0, 360);
      }
    } else {
      int startAngle = (360 - item[12] * 45 + 45) % 360;
      // drawing sector
      g.setColor(0x00ff32);
      g.drawArc(item[3] - 25, item[4] - 25, 50, 50, startAngle, 90);
      if (s > 0) {
        g.setColor(((255 - s) << 16) + (s << 8) + 50);
        g.drawArc(item[3] - 28, item[4] - 28, 56, 56, startAngle, 90);
      }
    }
  }

  /**
   * Draws enemy shots by type, enemy beams, player beams, then phasers. Beams start 10 pixels
   * along their direction and fade through dimmer colours as [9] runs out.
   */
  public final void drawLines(Graphics g) {
    g.setColor(0xeecc00);

    int len_act = this.shots.length;
    for (int k = 0; k < len_act; k++) {
      if ((this.shots[k][1] == 1) && (this.shots[k][0] == 0)) {
        renderer.drawAnimated(g, 3, this.shots[k][2], this.shots[k][3]);
      }
    }
    len_act = this.shots.length;
    for (int k = 0; k < len_act; k++) {
      if ((this.shots[k][1] == 1) && (this.shots[k][0] == 1)) {
        int x = this.shots[k][2];
        int y = this.shots[k][3];
        if (this.shots[k][7] == 5) {
          renderer.drawAnimated(g, 6, x, y);
        } else {
          renderer.drawAnimated(g, 7, x, y);
        }
      }
    }

    // enemy beams
    len_act = this.enemyBeams.length;
    for (int k = 0; k < len_act; k++) {
      if (this.enemyBeams[k][1] != 1) {
        continue;
      }
      int x = this.enemyBeams[k][2];
      int y = this.enemyBeams[k][3];
      int dx = x + (this.enemyBeams[k][6] * 10) / 100;
      int dy = y + (this.enemyBeams[k][7] * 10) / 100;
      int tx;
      int ty;
      // A kind 1 beam resting on the ship ([10] 0) ends on the ship; others end at their length,
      // non-kind-1 beams two pixels short.
      if (this.enemyBeams[k][0] == 1) {
        if (this.enemyBeams[k][10] == 0) {
          tx = starship[3];
          ty = starship[4];
        } else {
          tx = x + (this.enemyBeams[k][6] * this.enemyBeams[k][8]) / 100;
          ty = y + (this.enemyBeams[k][7] * this.enemyBeams[k][8]) / 100;
        }
      } else {
        tx = x + (this.enemyBeams[k][6] * (this.enemyBeams[k][8] - 2)) / 100;
        ty = y + (this.enemyBeams[k][7] * (this.enemyBeams[k][8] - 2)) / 100;
      }
      // Style 0xa00 beams get an outline and no end animations; others get end animations at both
      // ends.
      if ((this.enemyBeams[k][0] & 0xff00) == 0xa00) {
        if (this.enemyBeams[k][9] > 5) {
          drawLaser(g, dx, dy, tx, ty, 0xa9c6ef, 0xc9e6ff, true, 0x5976d6);
        } else if (this.enemyBeams[k][9] > 3) {
          drawLaser(g, dx, dy, tx, ty, 0x7996e6, 0x99b6f6, true, 0x4966b6);
        } else if (this.enemyBeams[k][9] > 1) {
          drawLaser(g, dx, dy, tx, ty, 0x5976d6, 0x7996e6, true, 0x3956a6);
        } else {
          g.setColor(0x5976c6);
          g.drawLine(dx, dy, tx, ty);
        }
      } else {
        if (this.enemyBeams[k][9] > 5) {
          drawLaser(g, dx, dy, tx, ty, 0x5976d6, 0xb9d6ff, false, 0);
        } else if (this.enemyBeams[k][9] > 3) {
          drawLaser(g, dx, dy, tx, ty, 0x4966b6, 0x7996e6, false, 0);
        } else if (this.enemyBeams[k][9] > 1) {
          drawLaser(g, dx, dy, tx, ty, 0x3956a6, 0x6986d6, false, 0);
        } else {
          g.setColor(0x5976c6);
          g.drawLine(dx, dy, tx, ty);
        }
        renderer.drawAnimated(g, 1, dx, dy);
        renderer.drawAnimated(g, 1, tx, ty);
      }
    }

    // player beams
    len_act = this.playerBeams.length;
    for (int k = 0; k < len_act; k++) {
      if (this.playerBeams[k][1] != 1) {
        continue;
      }
      int x = this.playerBeams[k][2];
      int y = this.playerBeams[k][3];
      int dx = x + (this.playerBeams[k][6] * 10) / 100;
      int dy = y + (this.playerBeams[k][7] * 10) / 100;
      int tx;
      int ty;
      // A locked kind 1 beam ends on its enemy's centre.
      if (this.playerBeams[k][0] == 1) {
        if (this.playerBeams[k][10] != -1) {
          tx = this.enemies[this.playerBeams[k][10]][3];
          ty = this.enemies[this.playerBeams[k][10]][4];
        } else {
          tx = x + (this.playerBeams[k][6] * this.playerBeams[k][8]) / 100;
          ty = y + (this.playerBeams[k][7] * this.playerBeams[k][8]) / 100;
        }
      } else {
        tx = x + (this.playerBeams[k][6] * this.playerBeams[k][8]) / 100;
        ty = y + (this.playerBeams[k][7] * this.playerBeams[k][8]) / 100;
      }
      if (this.playerBeams[k][9] > 7) {
        drawLaser(g, dx, dy, tx, ty, 0xb07050, 0xffb699, false, 0);
      } else if (this.playerBeams[k][9] > 5) {
        drawLaser(g, dx, dy, tx, ty, 0xa06040, 0xf69679, false, 0);
      } else if (this.playerBeams[k][9] > 2) {
        drawLaser(g, dx, dy, tx, ty, 0x804020, 0xd67659, false, 0);
      } else {
        g.setColor(0xa06040);
        g.drawLine(dx, dy, tx, ty);
      }
      renderer.drawAnimated(g, 0, dx, dy);
      renderer.drawAnimated(g, 0, tx, ty);
    }

    len_act = this.phasers.length;
    for (int k = 0; k < len_act; k++) {
      if (this.phasers[k][1] != 1) {
        continue;
      }
      int x = this.phasers[k][2];
      int y = this.phasers[k][3];
      if (this.phasers[k][7] == 5) {
        renderer.drawAnimated(g, 4, x, y);
      } else {
        renderer.drawAnimated(g, 5, x, y);
      }
    }
  }

  // the bits of idx select which parallel lines are drawn around the beam
  public final void drawLaser(Graphics g, int fx, int fy, int tx, int ty,
    int edgeColor, int coreColor, boolean out, int outlineColor) {
    // Bits 1 to 9 select neighbours in the 3x3 block read row by row, bit 5 being the core line;
    // bits 10 to 14 are the top row of the 5x5 border, 15 to 18 the right column, 19 to 22 the
    // bottom row right to left, 23 to 25 the left column. The mask depends on whether the line
    // runs right, left or straight and up, down or level.
    int idx;
    if (fx == tx) {
      idx = 0x1010050;
    } else if (fx < tx) {
      if (fy == ty) {
        idx = 0x101104;
      } else if (fy < ty) {
        idx = 0x60c3c8;
      } else {
        idx = 0x060e4e;
      }
    } else if (fy == ty) {
      idx = 0x101104;
    } else if (fy < ty) {
      idx = 0x20c0792;
    } else {
      idx = 0xc0609e;
    }

    if (out) {
      g.setColor(outlineColor);
      if ((idx & (1 << 10)) == (1 << 10)) {
        g.drawLine(fx - 2, fy - 2, tx - 2, ty - 2);
      }
      if ((idx & (1 << 11)) == (1 << 11)) {
        g.drawLine(fx - 1, fy - 2, tx - 1, ty - 2);
      }
      if ((idx & (1 << 12)) == (1 << 12)) {
        g.drawLine(fx, fy - 2, tx, ty - 2);
      }
      if ((idx & (1 << 13)) == (1 << 13)) {
        g.drawLine(fx + 1, fy - 2, tx + 1, ty - 2);
      }
      if ((idx & (1 << 14)) == (1 << 14)) {
        g.drawLine(fx + 2, fy - 2, tx + 2, ty - 2);
      }
      if ((idx & (1 << 15)) == (1 << 15)) {
        g.drawLine(fx + 2, fy - 1, tx + 2, ty - 1);
      }
      if ((idx & (1 << 16)) == (1 << 16)) {
        g.drawLine(fx + 2, fy, tx + 2, ty);
      }
      if ((idx & (1 << 17)) == (1 << 17)) {
        g.drawLine(fx + 2, fy + 1, tx + 2, ty + 1);
      }
      if ((idx & (1 << 18)) == (1 << 18)) {
        g.drawLine(fx + 2, fy + 2, tx + 2, ty + 2);
      }
      if ((idx & (1 << 19)) == (1 << 19)) {
        g.drawLine(fx + 1, fy + 2, tx + 1, ty + 2);
      }
      if ((idx & (1 << 20)) == (1 << 20)) {
        g.drawLine(fx, fy + 2, tx, ty + 2);
      }
      if ((idx & (1 << 21)) == (1 << 21)) {
        g.drawLine(fx - 1, fy + 2, tx - 1, ty + 2);
      }
      if ((idx & (1 << 22)) == (1 << 22)) {
        g.drawLine(fx - 2, fy + 2, tx - 2, ty + 2);
      }
      if ((idx & (1 << 23)) == (1 << 23)) {
        g.drawLine(fx - 2, fy - 1, tx - 2, ty - 1);
      }
      if ((idx & (1 << 24)) == (1 << 24)) {
        g.drawLine(fx - 2, fy, tx - 2, ty);
      }
      if ((idx & (1 << 25)) == (1 << 25)) {
        g.drawLine(fx - 2, fy + 1, tx - 2, ty + 1);
      }
    }
    g.setColor(edgeColor);
    if ((idx & (1 << 1)) == (1 << 1)) {
      g.drawLine(fx - 1, fy - 1, tx - 1, ty - 1);
    }
    if ((idx & (1 << 2)) == (1 << 2)) {
      g.drawLine(fx, fy - 1, tx, ty - 1);
    }
    if ((idx & (1 << 3)) == (1 << 3)) {
      g.drawLine(fx + 1, fy - 1, tx + 1, ty - 1);
    }
    if ((idx & (1 << 4)) == (1 << 4)) {
      g.drawLine(fx - 1, fy, tx - 1, ty);
    }
    if ((idx & (1 << 6)) == (1 << 6)) {
      g.drawLine(fx + 1, fy, tx + 1, ty);
    }
    if ((idx & (1 << 7)) == (1 << 7)) {
      g.drawLine(fx - 1, fy + 1, tx - 1, ty + 1);
    }
    if ((idx & (1 << 8)) == (1 << 8)) {
      g.drawLine(fx, fy + 1, tx, ty + 1);
    }
    if ((idx & (1 << 9)) == (1 << 9)) {
      g.drawLine(fx + 1, fy + 1, tx + 1, ty + 1);
    }
    g.setColor(coreColor);
    g.drawLine(fx, fy, tx, ty);
  }

  /**
   * Resolves all contacts for one frame: active, visible enemies against the ship, torpedo-pool
   * objects and phasers; torpedo-pool objects against the ship, phasers and enemy shots; player
   * beams against their nearest target; enemy beams against objects and the ship; then, with the
   * ship alive, pickups and enemy shots against it. Null pools count as empty.
   */
  public final void checkCollisions() {
    if (nextState == 3) {
      shipAlive = false;
    }
    int[] hit = new int[6];
    int enemyCount = enemies == null ? 0 : enemies.length;
    int torpedoCount = torpedoes == null ? 0 : torpedoes.length;
    int phaserCount = phasers == null ? 0 : phasers.length;
    int playerBeamCount = playerBeams == null ? 0 : playerBeams.length;
    int shotCount = shots == null ? 0 : shots.length;
    int enemyBeamCount = enemyBeams == null ? 0 : enemyBeams.length;
    for (int i = 0; i < enemyCount; i++) {
      curEnemy = enemies[i];
      boolean isBackground = curEnemy[1] == 3;
      boolean isBlinker = curEnemy[1] == 4;
      int slot;
      if (curEnemy[2] == 1 && ((slot = curEnemy[26]) < 0 || groups[slot][4] != 4)) {
        // Background enemies (type 3) never ram; on contact both bounce apart, a grouped enemy
        // with half the push.
        if (shipAlive && !isBackground) {
          testCollision(curEnemy, starship);
          if (hitInfo[0] != -1) {
            if (slot >= 0) {
              curEnemy[5] = hitInfo[3] >> 1;
              curEnemy[6] = hitInfo[4] >> 1;
              starship[5] = -hitInfo[3];
              starship[6] = -hitInfo[4];
            } else {
              curEnemy[5] = hitInfo[3];
              curEnemy[6] = hitInfo[4];
              starship[5] = -hitInfo[3];
              starship[6] = -hitInfo[4];
            }
            collideEntities(curEnemy, starship);
          }
        }
        // Type 3 and 4 enemies ignore torpedo-pool objects; a type 8 object is also bounced away
        // from the enemy.
        if (!isBackground && !isBlinker) {
          for (int j = 0; j < torpedoCount; j++) {
            curTorpedo = torpedoes[j];
            if (curTorpedo[2] == 1 && curTorpedo[1] != 10 && curTorpedo[1] != 9 && curEnemy[28] == 0) {
              testCollision(curTorpedo, curEnemy);
              if (hitInfo[0] != -1) {
                curEnemy[5] = -hitInfo[3];
                curEnemy[6] = -hitInfo[4];
                if (curTorpedo[1] == 8) {
                  curTorpedo[5] = hitInfo[3];
                  curTorpedo[6] = hitInfo[4];
                }
                collideEntities(curTorpedo, curEnemy);
              }
            }
          }
        }
        for (int j = 0; j < phaserCount; j++) {
          curPhaser = phasers[j];
          if (curPhaser[1] == 1) {
            // The phaser is tested through probe, with its velocity reduced from 100-scaled to
            // pixels.
            probe[3] = curPhaser[2];
            probe[4] = curPhaser[3];
            probe[5] = curPhaser[4] / 100;
            probe[6] = curPhaser[5] / 100;
            probe[7] = curPhaser[7];
            testCollision(curEnemy, probe);
            if (hitInfo[0] != -1) {
              curPhaser[1] = 0;
              // A type 1 torpedo explodes with area damage; other phasers hit the enemy directly
              // and mark it as a player kill ([25] 0).
              if (curPhaser[0] == 1) {
                explodeAt(curEnemy[3], curEnemy[4], curPhaser[8], true, 0, hitInfo[3], hitInfo[4]);
              } else {
                curEnemy[5] = hitInfo[3];
                curEnemy[6] = hitInfo[4];
                curEnemy[25] = 0;
                damageEntity(curEnemy, curPhaser[8]);
              }
            }
          }
        }
      }
    }
    for (int i = 0; i < torpedoCount; i++) {
      curTorpedo = torpedoes[i];
      if (curTorpedo[2] == 1 && curTorpedo[1] != 10 && curTorpedo[1] != 9) {
        if (shipAlive) {
          testCollision(curTorpedo, starship);
          if (hitInfo[0] != -1) {
            if (curTorpedo[1] == 7) {
              curTorpedo[5] = hitInfo[3] / 3;
              curTorpedo[6] = hitInfo[4] / 3;
            } else if (curTorpedo[1] == 8) {
              curTorpedo[5] = hitInfo[3] / 2;
              curTorpedo[6] = hitInfo[4] / 2;
            }
            starship[5] = -hitInfo[3];
            starship[6] = -hitInfo[4];
            collideEntities(curTorpedo, starship);
          }
        }
        for (int j = 0; j < phaserCount; j++) {
          curPhaser = phasers[j];
          if (curPhaser[1] == 1) {
            probe[3] = curPhaser[2];
            probe[4] = curPhaser[3];
            probe[5] = curPhaser[4] / 100;
            probe[6] = curPhaser[5] / 100;
            probe[7] = curPhaser[7];
            testCollision(curTorpedo, probe);
            if (hitInfo[0] != -1) {
              curPhaser[1] = 0;
              if (curPhaser[0] == 1) {
                explodeAt(curTorpedo[3], curTorpedo[4], curPhaser[8], true, 0, hitInfo[3], hitInfo[4]);
              } else {
                curTorpedo[5] = hitInfo[3];
                curTorpedo[6] = hitInfo[4];
                curTorpedo[25] = 0;
                damageEntity(curTorpedo, curPhaser[8]);
              }
            }
          }
        }
        for (int j = 0; j < shotCount; j++) {
          curShot = shots[j];
          if (curShot[1] == 1) {
            probe[3] = curShot[2];
            probe[4] = curShot[3];
            probe[5] = curShot[4] / 100;
            probe[6] = curShot[5] / 100;
            probe[7] = curShot[7];
            testCollision(curTorpedo, probe);
            if (hitInfo[0] != -1) {
              curShot[1] = 0;
              if (curShot[0] == 1) {
                // Enemy torpedoes explode with source -1, so objects they destroy score nothing.
                explodeAt(curTorpedo[3], curTorpedo[4], curShot[8], false, -1, hitInfo[3], hitInfo[4]);
              } else {
                damageEntity(curTorpedo, curShot[8]);
              }
            }
          }
        }
      }
    }
    // player beams hit the closest target
    int hitEnemy = -1;
    // hit holds the best candidate across enemies and objects; hitEnemy and hitTorpedo name it,
    // and a closer object clears hitEnemy.
    int hitTorpedo = -1;
    for (int i = 0; i < playerBeamCount; i++) {
      curBeam = playerBeams[i];
      if (curBeam[1] == 1) {
        hit[0] = -1;
        for (int j = 0; j < enemyCount; j++) {
          curEnemy = enemies[j];
          int slot;
          if (((slot = curEnemy[26]) < 0 || groups[slot][4] != 4) && curEnemy[2] == 1 && curEnemy[28] != 1) {
            testBeam(curEnemy, curBeam);
            if (takeCloserHit(hit, curBeam[8])) {
              hitEnemy = j;
            }
          }
        }
        for (int j = 0; j < torpedoCount; j++) {
          curTorpedo = torpedoes[j];
          if (curTorpedo[2] == 1 && curTorpedo[1] != 10 && curTorpedo[1] != 9) {
            testBeam(curTorpedo, curBeam);
            if (takeCloserHit(hit, curBeam[8])) {
              hitEnemy = -1;
              hitTorpedo = j;
            }
          }
        }
        if (hit[0] >= 0) {
          if (hitEnemy != -1) {
            boolean newTarget = curBeam[10] != hitEnemy;
            curBeam[10] = hitEnemy;
            int dir;
            // The normal's quadrant gives dir: right-down 2, right-up 3, left-down 1, left-up 4.
            if (hit[3] > 0) {
              if (hit[4] > 0) {
                dir = 2;
              } else {
                dir = 3;
              }
            } else if (hit[4] > 0) {
              dir = 1;
            } else {
              dir = 4;
            }
            // The beam is cut to end just past the contact point.
            curBeam[8] = hit[0] + 2;
            // A newly locked enemy is knocked back up to 3 pixels along the normal and gets three
            // sparks; a held lock gets one spark per frame.
            if (newTarget) {
              enemies[hitEnemy][5] = hit[3] * 3 / 100;
              enemies[hitEnemy][6] = hit[4] * 3 / 100;
              switch (dir) {
                case 0:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 3, 2);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 0, 2);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 1, 2);
                  break;
                case 1:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 0, 2);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 1, 2);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 2, 2);
                  break;
                case 2:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 1, 2);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 2, 2);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 3, 2);
                  break;
                case 3:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 2, 2);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 3, 2);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 0, 2);
                  break;
                default:
                  break;
              }
            } else {
              renderer.spawnSpark(hit[1] + 1, hit[2] - 1, dir, 2);
            }
            enemies[hitEnemy][25] = 0;
            // Types 14 and 15 give 50 points per beam frame on top of the kill score.
            if (enemies[hitEnemy][1] == 14 || enemies[hitEnemy][1] == 15) {
              player.score += 50;
            }
            damageEntity(enemies[hitEnemy], curBeam[5]);
          } else if (hitTorpedo != -1) {
            curBeam[10] = -1;
            curBeam[8] = hit[0] + 2;
            renderer.spawnSpark(hit[1], hit[2], 0, 1);
            torpedoes[hitTorpedo][25] = 0;
            damageEntity(torpedoes[hitTorpedo], curBeam[5]);
          }
        } else {
          // Nothing in range: the beam runs its full 272 pixels.
          curBeam[10] = -1;
          curBeam[8] = 272;
        }
      }
    }
    // enemy beams
    boolean hitShip = false;
    // Enemy beams stop at the nearest torpedo-pool object or the ship.
    for (int i = 0; i < enemyBeamCount; i++) {
      curEnemyBeam = enemyBeams[i];
      if (curEnemyBeam[1] == 1) {
        hit[0] = -1;
        for (int j = 0; j < torpedoCount; j++) {
          curTorpedo = torpedoes[j];
          if (curTorpedo[2] == 1) {
            testBeam(curTorpedo, curEnemyBeam);
            if (takeCloserHit(hit, curEnemyBeam[8])) {
              hitShip = false;
              hitTorpedo = j;
            }
          }
        }
        if (shipAlive) {
          testBeam(starship, curEnemyBeam);
          if (takeCloserHit(hit, curEnemyBeam[8])) {
            hitShip = true;
            hitTorpedo = -1;
          }
        }
        if (hit[0] >= 0) {
          if (hitShip) {
            boolean newTarget = curEnemyBeam[10] != 0;
            curEnemyBeam[10] = 0;
            int dir;
            if (hit[3] > 0) {
              if (hit[4] > 0) {
                dir = 2;
              } else {
                dir = 3;
              }
            } else if (hit[4] > 0) {
              dir = 1;
            } else {
              dir = 4;
            }
            curEnemyBeam[8] = hit[0] + 1;
            // Style 0xa00 shoves the ship up to 3 pixels along the normal each frame; other beams
            // up to 1 pixel every second frame.
            if ((curEnemyBeam[0] & 0xff00) == 0xa00) {
              starship[5] += hit[3] * 3 / 100;
              starship[6] += hit[4] * 3 / 100;
            } else if (pushToggle) {
              // normal beams push the ship every second frame
              starship[5] += hit[3] / 100;
              starship[6] += hit[4] / 100;
              pushToggle = false;
            } else {
              pushToggle = true;
            }
            if (newTarget) {
              switch (dir) {
                case 0:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 3, 3);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 0, 3);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 1, 3);
                  break;
                case 1:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 0, 3);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 1, 3);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 2, 3);
                  break;
                case 2:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 1, 3);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 2, 3);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 3, 3);
                  break;
                case 3:
                  renderer.spawnSpark(hit[1] + 1, hit[2] - 1, 2, 3);
                  renderer.spawnSpark(hit[1] + 1, hit[2] + 1, 3, 3);
                  renderer.spawnSpark(hit[1] - 1, hit[2] + 1, 0, 3);
                  break;
                default:
                  break;
              }
            } else {
              renderer.spawnSpark(hit[1] + 1, hit[2] - 1, dir, 3);
            }
            damageEntity(starship, curEnemyBeam[5]);
          } else if (hitTorpedo != -1) {
            curEnemyBeam[10] = -1;
            curEnemyBeam[8] = hit[0] + 2;
            renderer.spawnSpark(hit[1], hit[2], 0, 1);
            damageEntity(torpedoes[hitTorpedo], curEnemyBeam[5]);
          } else {
            curEnemyBeam[10] = -1;
          }
        } else {
          curEnemyBeam[10] = -1;
        }
      }
    }
    // Pickups: variant 0 adds 50 hull up to 100 and refills the shield, variant 1 adds 2 torpedoes
    // up to 6; either is used up on contact.
    if (shipAlive) {
      for (int i = 0; i < debris.length; i++) {
        if (debris[i][5] == 1) {
          testCollision(debris[i], starship);
          if (hitInfo[0] != -1) {
            if (debris[i][0] == 0) {
              starship[9] += 50;
              if (starship[9] > 100) {
                starship[9] = 100;
              }
              starship[10] = 100;
            } else {
              spare_ammo += 2;
              if (spare_ammo > 6) {
                spare_ammo = 6;
              }
            }
            debris[i][5] = 0;
          }
        }
      }
      for (int i = 0; i < shotCount; i++) {
        curShot = shots[i];
        if (curShot[1] == 1) {
          probe[3] = curShot[2];
          probe[4] = curShot[3];
          probe[5] = curShot[4] / 100;
          probe[6] = curShot[5] / 100;
          probe[7] = curShot[7];
          testCollision(starship, probe);
          if (hitInfo[0] != -1) {
            curShot[1] = 0;
            if (curShot[0] == 1) {
              explodeAt(starship[3], starship[4], curShot[8], false, -1, hitInfo[3], hitInfo[4]);
            } else {
              damageEntity(starship, curShot[8]);
            }
          }
        }
      }
    }
  }

  /**
   * Copies beamHit into hit when it is a hit and either hit is empty or beamHit is nearer along
   * the beam; returns whether it did.
   */
  public final boolean takeCloserHit(int[] hit, int maxRange) {
    int closer = 0;
    if (hit[0] < 0 && beamHit[0] >= 0) {
      closer = 1;
    } else if (beamHit[0] >= 0 && beamHit[0] < hit[0]) {
      closer = 1;
    }
    if (closer != 0) {
      hit[0] = beamHit[0];
      hit[1] = beamHit[1];
      hit[2] = beamHit[2];
      hit[3] = beamHit[3];
      hit[4] = beamHit[4];
      hit[5] = beamHit[5];
      return true;
    }
    return false;
  }

  /**
   * Circle test with [3],[4] as centre and [7] as radius, a box check first to skip the square
   * root. On contact hitInfo gets the distance, a push of second's radius pointing from second
   * toward first, and the point on second's rim: first at (20,0), second at (10,0), radii 8 give
   * distance 10, scale 80, push (8,0), contact (18,0).
   */
  public final void testCollision(int[] first, int[] second) {
    int dx = first[3] - second[3];
    int dy = first[4] - second[4];
    if (Math.abs(dx) <= first[7] + second[7] && Math.abs(dy) <= first[7] + second[7]) {
      // Squaring in hundredths keeps one more digit before truncating: dx 3, dy 4 gives
      // sqrt(250000)/100 = 5.
      int dis = GameData.sqrt((dx * dx + dy * dy) * 10000) / 100;
      if (dis <= first[7] + second[7]) {
        int radius = second[7] * 100;
        int scale;
        // Coinciding centres use scale 1, which makes the push 0.
        if (dis == 0) {
          scale = 1;
        } else {
          scale = radius / dis;
        }
        hitInfo[0] = dis;
        hitInfo[5] = scale / 100;
        hitInfo[3] = dx * scale / 100;
        hitInfo[4] = dy * scale / 100;
        hitInfo[1] = second[3] + hitInfo[3];
        hitInfo[2] = second[4] + hitInfo[4];
        return;
      }
      hitInfo[0] = -1;
      return;
    }
    hitInfo[0] = -1;
  }

  /**
   * Projects the target centre onto the beam: along is the distance along the 100-scaled
   * direction, (offX, offY) the sideways offset. A beam from (0,0) pointing (0,-100), width 2,
   * against a target at (3,-50) of radius 8: along 50, offset (3,0), entry 50 - sqrt(73) = 42, hit
   * point (0,-42), normal (37,-100).
   */
  public final void testBeam(int[] target, int[] beam) {
    int radius = target[7];
    int dirX = beam[6];
    int dirY = beam[7];
    int dx = target[3] - beam[2];
    int dy = target[4] - beam[3];
    int dot = dirX * dx + dirY * dy;
    int along = dot / 100;
    beamHit[0] = -1;
    if (along >= 0 && along < beam[8] + radius) {
      int radiusSq = radius * radius;
      int widthSq = beam[4] * beam[4];
      int projX = beam[6] * dot / 10000;
      int projY = beam[7] * dot / 10000;
      int offX = dx - projX;
      int offY = dy - projY;
      int distSq;
      int entry;
      if ((distSq = offX * offX + offY * offY) < radiusSq + widthSq
            && (entry = along - GameData.sqrt(distSq + radius * radius)) < beam[8]) {
        int hitX = beam[2] + beam[6] * entry / 100;
        int hitY = beam[3] + beam[7] * entry / 100;
        int nx = target[3] - hitX;
        int ny = target[4] - hitY;
        beamHit[0] = entry;
        beamHit[1] = hitX;
        beamHit[2] = hitY;
        beamHit[3] = nx * 100 / radius;
        beamHit[4] = ny * 100 / radius;
        beamHit[5] = beam[4];
      }
    }
  }

  /**
   * Draws the end banners from hudValues: on completion (centred at the exit, or on level index 3)
   * black bars with a red edge slide in by [3], LEVEL n slides down to y 91 and COMPLETE! appears
   * once [4] reaches 98; on game over black stripes grow from top and bottom and GAME and OVER
   * slide toward each other.
   */
  public final void drawLevelBanner(Graphics g) {
    if (levelDoneTime >= 0) {
      g.setFont(GameData.titleFont);
      if ((starship[3] <= 89 && starship[3] >= 87 && exitDelay < 0) || levelIndex == 3) {
        g.setColor(0);
        g.fillRect(176 - hudValues[3], 0, hudValues[3], 25);
        g.fillRect(0, 195, hudValues[3], 25);
        g.setColor(0xaa0000);
        g.fillRect(176 - hudValues[3], 23, hudValues[3], 2);
        g.fillRect(0, 195, hudValues[3], 2);
        g.setColor(0x88ccff);
        g.drawString("LEVEL " + (levelIndex + 1), hudValues[3] - 176 + 30, Math.min(91, 30 + hudValues[4]), 0);
        if (hudValues[4] >= 98) {
          g.setColor(hudValues[5]);
          g.drawString("COMPLETE!", 176 - hudValues[3] + 55, Math.max(114, 220 - (40 + hudValues[4])), 0);
          return;
        }
      }
    } else if (gameOverTime >= 0) {
      g.setFont(GameData.titleFont);
      g.setColor(0);
      for (int i = 0; i < 176; i += 25) {
        g.fillRect(i, 0, 10 + hudValues[4], hudValues[3]);
        g.fillRect(i, 220 - hudValues[3], 10 + hudValues[4], hudValues[3]);
      }
      g.setColor(hudValues[5]);
      g.drawString("GAME", hudValues[0], 88, 0);
      g.drawString("OVER", 176 - (hudValues[0] + "GAME".length() + 35), 108, 0);
    }
  }

  /**
   * Marks all five swarm slots free.
   */
  public final void clearSwarms() {
    for (int i = 0; i < swarms.length; i++) {
      swarms[i][0] = -1;
    }
  }

  /**
   * Claims count free particles into the first free swarm with evenly spaced directions from
   * GameData.burstDirX/Y scaled by speed/100, each living life/speed frames; life 80 at speed 5
   * gives 16 frames. Returns the swarm slot, or -1 when particles or swarm slots run out.
   */
  public final int spawnSwarm(int x, int y, int count, int life, int speed) {
    if (freeParticles < count) {
      return -1;
    }
    int slot = -1;
    for (int i = 0; i < 5; i++) {
      if (swarms[i][0] == -1) {
        slot = i;
        break;
      }
    }
    if (slot == -1) {
      return -1;
    }
    int added = 0;
    int step = GameData.burstDirY.length / count;
    for (int i = 0; i < 36 && added < count; i++) {
      if (particles[i][0] == 0) {
        int[] p = particles[i];
        swarms[slot][added] = (byte) i;
        int dir = added * step;
        p[0] = 1;
        p[1] = x;
        p[2] = y;
        p[4] = GameData.burstDirY[dir] * speed / 100;
        p[3] = GameData.burstDirX[dir] * speed / 100;
        p[6] = 0;
        p[5] = life / speed;
        added++;
      }
    }
    // A full swarm of 18 needs no end marker.
    if (count < 18) {
      swarms[slot][count] = -1;
    }
    freeParticles -= count;
    return slot;
  }

  /**
   * Moves every particle younger than its lifetime; once none moved, all of them and the swarm
   * slot are freed and returned to freeParticles.
   */
  public final void updateSwarm(byte[] swarm) {
    int moving = 0;
    byte idx;
    for (int i = 0; i < 18 && (idx = swarm[i]) != -1; i++) {
      if (particles[idx][6] < particles[idx][5]) {
        moving++;
        particles[idx][1] += particles[idx][3];
        particles[idx][2] += particles[idx][4];
        particles[idx][6]++;
      }
    }
    if (moving == 0) {
      // all particles finished: release them
      byte freed;
      for (int i = 0; i < 18 && (freed = swarm[i]) != -1; i++) {
        particles[freed][0] = 0;
        moving++;
      }
      swarm[0] = -1;
      freeParticles += moving;
    }
  }

  public final void drawSwarm(Graphics g, byte[] swarm) {
    for (int i = 0; i < 18; i++) {
      byte idx;
      if ((idx = swarm[i]) == -1) {
        return;
      }
      if (particles[idx][6] < particles[idx][5]) {
        renderer.drawParticle(g, particles[idx][1], particles[idx][2]);
      }
    }
  }

  /**
   * Starts the 18-particle explosion burst and remembers its slot; when no slot is free
   * activeSwarm becomes -1.
   */
  public final void startBurst(int x, int y) {
    activeSwarm = spawnSwarm(x, y, 18, 60, 10);
  }

  // while a burst is active all enemy shots are removed
  public final void clearBurst() {
    if (activeSwarm == -1) {
      return;
    }
    int len = shots.length;
    for (int i = 0; i < len; i++) {
      if (shots[i][1] == 1) {
        shots[i][1] = 0;
      }
    }
    // The burst's swarm has been freed, so the clearing stops.
    if (swarms[activeSwarm][0] == -1) {
      activeSwarm = -1;
    }
  }

  /**
   * Blast at (x, y) reaching 60 pixels (distance squared under 3600): full damage within 5 pixels,
   * half beyond, with a push and the source stored in [25]. A player blast hits on-screen active
   * enemies, an enemy blast only the ship; both hit torpedo-pool objects other than 9 and 10.
   * Damage 40 at 30 pixels: 900 < 3600, so 20.
   */
  public final void explodeAt(int x, int y, int damage, boolean fromPlayer, int source, int pushX, int pushY) {
    boolean hitEnemies = true;
    startBurst(x, y);
    if (!fromPlayer) {
      int dx = x - starship[3];
      int dy = y - starship[4];
      int distSq;
      if ((distSq = dx * dx + dy * dy) < 3600) {
        if (distSq < 25) {
          damageEntity(starship, damage);
        } else {
          damageEntity(starship, damage >> 1);
        }
        starship[5] = pushX;
        starship[6] = pushY;
        starship[25] = source;
      }
      hitEnemies = false;
    }
    if (hitEnemies) {
      int count = enemies != null ? enemies.length : 0;
      for (int i = 0; i < count; i++) {
        int[] enemy;
        if ((enemy = enemies[i])[2] == 1 && enemy[3] >= 0 && enemy[4] >= 0 && enemy[3] < 176 && enemy[4] < 197) {
          int dx = x - enemy[3];
          int dy = y - enemy[4];
          int distSq;
          if ((distSq = dx * dx + dy * dy) < 3600) {
            if (distSq < 25) {
              damageEntity(enemy, damage);
            } else {
              damageEntity(enemy, damage >> 1);
            }
            enemy[5] = pushX;
            enemy[6] = pushY;
            enemy[25] = source;
          }
        }
      }
    }
    int count = torpedoes != null ? torpedoes.length : 0;
    for (int i = 0; i < count; i++) {
      int[] torp;
      if ((torp = torpedoes[i])[2] == 1 && torp[1] != 10 && torp[1] != 9) {
        int dx = x - torp[3];
        int dy = y - torp[4];
        int distSq;
        if ((distSq = dx * dx + dy * dy) < 25) {
          damageEntity(torp, damage);
        } else if (distSq < 3600) {
          damageEntity(torp, damage >> 1);
        }
        // Every eligible object gets the source in [25], even outside the blast.
        torp[25] = source;
      }
    }
  }

  /**
   * First wave row not in use, or -1.
   */
  public final int findFreeWave() {
    for (int i = 0; i < waves.length; i++) {
      if (waves[i][2] == 0) {
        return i;
      }
    }
    return -1;
  }

  public final int countFreeEnemies() {
    int count = 0;
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i][2] == 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Ties a new enemy to a free group, recording start time, timer slot, killability, behavior and
   * a deadline 2000 later, and puts the group in state 0. Returns the enemy slot, or -1 when
   * either pool is full; a failed enemy search leaves the group row untouched.
   */
  public final int spawnGroupedEnemy(int type, int x, int y, int timerSlot, boolean killable, int behavior, int frame) {
    int group;
    if ((group = findFreeGroup()) == -1) {
      return -1;
    }
    int slot;
    if ((slot = findFreeEnemy()) == -1) {
      return -1;
    }
    groups[group][0] = slot;
    groups[group][1] = run_time;
    groups[group][4] = 0;
    groups[group][3] = timerSlot;
    groups[group][12] = run_time + 2000;
    groups[group][11] = killable ? 1 : 0;
    groups[group][13] = -1;
    groups[group][14] = behavior;
    int[] enemy = enemies[slot];
    initObject(enemy, type, 1, 0, x, y);
    enemy[7] = 10;
    enemy[26] = group;
    enemy[12] = frame;
    setGroupState(slot, 0, -1, -1, -1);
    return slot;
  }

  /**
   * Starts the next scheduled wave once run_time passes waveStartTime plus the current delay.
   * Delays count from the same start, so delays {1000, 3000} start waves at 1000 and 3000; after
   * the last one the start moves to now and the list repeats. Each wave gets the next path, two
   * members and kind 1 or 2, random or by firstKind.
   */
  public final boolean startWave(boolean firstKind, boolean randomKind) {
    if (run_time > waveStartTime + waveDelays[waveIndex]) {
      int slot;
      if ((slot = findFreeWave()) == -1) {
        return false;
      }
      wave = waves[slot];
      wave[0] = waveTypes[waveTypeIndex++ % waveTypes.length];
      wave[5] = 0;
      wave[7] = run_time;
      wave[4] = randomKind ? Math.abs(random.nextInt() % 2) + 1 : firstKind ? 1 : 2;
      wave[2] = 1;
      wave[3] = 2;
      wave[8] = Math.abs(random.nextInt() % wave[3] - 1) + 1;
      waveIndex++;
      if (waveIndex >= waveDelays.length) {
        waveIndex = 0;
        waveStartTime = run_time;
      }
      return true;
    }
    return false;
  }

  /**
   * Without fromWaves, spawns one enemy of type at the start of path; any type but 1 starts
   * cloaked when nextInt() % 5 is 1 to 4. With fromWaves, each active wave adds one member per
   * interval (4000 when -1) until full, numbered in [0] and linked to its wave in [24].
   */
  public final boolean spawnEnemies(int interval, boolean fromWaves, int type, int path) {
    if (!fromWaves) {
      int slot;
      if ((slot = findFreeEnemy()) == -1) {
        return false;
      }
      int[] enemy;
      if ((enemy = enemies[slot])[2] == 0) {
        initObject(enemy, type, 1, path, EnemyPaths.startX[path][0], EnemyPaths.startY[path][0]);
        enemy[10] = 0;
        if (enemy[1] != 1) {
          enemy[28] = random.nextInt() % 5 > 0 ? 1 : 0;
        }
        return true;
      }
      return false;
    }
    boolean spawnedAny = false;
    for (int i = 0; i < waves.length; i++) {
      int[] current = waves[i];
      int[] members = waveMembers[i];
      if (current[2] == 1) {
        waveSize = current[3];
        waveKind = current[4];
        wavePath = current[0];
        lastSpawnTime = current[7];
        if (waveKind == 1 || waveKind == 2) {
          if (interval == -1) {
            spawnInterval = 4000;
          } else {
            spawnInterval = interval;
          }
        }
        // The timestamp is taken before the slot search, so a full pool delays the next attempt by
        // a whole interval.
        if (current[5] < waveSize && lastSpawnTime + spawnInterval <= run_time) {
          current[7] = run_time;
          int slot;
          if ((slot = findFreeEnemy()) == -1) {
            return spawnedAny;
          }
          spawned = enemies[slot];
          members[current[5]] = slot;
          if (spawned[2] == 0) {
            spawnedAny = true;
            initObject(spawned, waveKind, 1, wavePath, EnemyPaths.startX[wavePath][0], EnemyPaths.startY[wavePath][0]);
            lastSpawnTime = current[7];
            spawned[24] = i;
            spawned[0] = current[5];
            current[5]++;
          }
        }
      }
    }
    return spawnedAny;
  }

  /**
   * Frees a fully spawned wave once every member has finished (state 3 or 4): the wave row and its
   * enemy slots return to the pools and member beams are released.
   */
  public final void releaseFinishedWaves() {
    for (int i = 0; i < waves.length; i++) {
      int[] current = waves[i];
      int[] members = waveMembers[i];
      int done = 0;
      if (current[2] == 1 && current[5] >= current[3]) {
        for (int j = 0; j < current[5]; j++) {
          int[] member;
          if ((member = enemies[members[j]])[2] == 4) {
            done++;
          }
          if (member[2] == 3) {
            done++;
          }
        }
        if (done >= current[3]) {
          waves[i][2] = 0;
          for (int j = 0; j < current[3]; j++) {
            int[] member;
            (member = enemies[members[j]])[2] = 0;
            member[24] = -1;
            clearTargetLink(member);
          }
        }
      }
    }
  }

  /**
   * Runs the end sequences; two seconds after game over or completion it sets nextState 4 or 3.
   * During game over, once the dialog is done, GAME slides in one pixel per frame from -10 while
   * the stripes grow by 10 to 73, then widen to 15, then the colour steps up; once GAME passes x
   * 59 the sequence settles.
   */
  public final void updateLevelState(long elapsed) {
    if (!gameover && gameOverTime != -1 && run_time > gameOverTime + 2000) {
      nextState = 4;
      System.gc();
    } else if (levelCompleted && levelDoneTime != -1 && run_time > levelDoneTime + 2000) {
      nextState = 3;
      System.gc();
    }
    if (gameover) {
      if (gameOverTime != -1) {
        this.hudValues[0] += this.hudValues[2];
        if (this.hudValues[0] > 88 - "GAME".length() - 25) {
          this.hudValues[2] = 0;
          gameOverTime = run_time;
          gameover = false;
          return;
        }
        if (this.hudValues[3] < 73) {
          this.hudValues[3] += 10;
          return;
        }
        if (this.hudValues[4] < 15) {
          this.hudValues[4]++;
          return;
        }
        // Colour steps from 0x333333 by 0x112233: 0x445566, 0x557799, 0x6699cc, then 0x77bbff,
        // which is replaced by 0x99ddff; any value above 0x77bbff becomes 0x88ccff on the next
        // pass.
        if (this.hudValues[5] > 0x77bbff) {
          this.hudValues[5] = 0x88ccff;
          return;
        }
        this.hudValues[5] += 0x112233;
        if (this.hudValues[5] == 0x77bbff) {
          this.hudValues[5] = 0x99ddff;
          return;
        }
      } else if (isDone()) {
        // The game-over banner starts only after the death dialog has finished.
        showMessage = false;
        this.hudValues[0] = -10;
        gameOverTime = run_time;
        return;
      }
    } else if (levelDoneTime > 0 && !levelCompleted) {
      // Level end: saves score, hull and ammo and points to the next level, glides the ship
      // (except on level index 3) up to two pixels per frame toward y 130 and x 87 to 89, waits
      // out exitDelay, then runs the banner.
      player.savedScore = player.score;
      player.savedHealth = starship[9];
      player.savedAmmo = spare_ammo;
      player.currentLevel = levelIndex + 1;
      // move the ship to the exit position
      if (levelIndex != 3 && starship[4] < 130) {
        starship[4]++;
        if (starship[4] < 130) {
          starship[4]++;
        }
      }
      if (levelIndex != 3 && starship[3] > 89) {
        starship[3]--;
        if (starship[3] > 89) {
          starship[3]--;
        }
        starship[12] = 0;
        return;
      }
      if (levelIndex != 3 && starship[3] < 87) {
        starship[3]++;
        if (starship[3] < 87) {
          starship[3]++;
        }
        starship[12] = 2;
        return;
      }
      if (exitDelay < 0) {
        // Banner: the bars widen 22 per frame to 176 in 8 frames; [6] then gathers elapsed up to
        // 200 and counts frames on to 235 while LEVEL slides 10 per frame and the view shakes,
        // then COMPLETE! changes colour every second frame. At 235 the level counts as completed.
        if (this.hudValues[6] < 235) {
          if (176 - this.hudValues[3] > 0) {
            this.hudValues[3] += 22;
          } else if (this.hudValues[6] >= 200) {
            this.hudValues[6]++;
            if (this.hudValues[4] <= 98) {
              if (this.hudValues[4] >= 38) {
                steerX = steerX > 0 ? -200 : 200;
              }
              this.hudValues[4] += 10;
            } else if (this.hudValues[6] % 2 == 0) {
              if (this.hudValues[5] <= 0x77bbff) {
                this.hudValues[5] += 0x112233;
                if (this.hudValues[5] == 0x77bbff) {
                  this.hudValues[5] = 0x99ddff;
                }
              } else {
                this.hudValues[5] = 0x88ccff;
              }
              steerX = 0;
            }
          } else {
            this.hudValues[6] = (int) (this.hudValues[6] + elapsed);
          }
          scrollStep++;
          return;
        }
        levelCompleted = true;
        levelDoneTime = run_time;
        return;
      }
      exitDelay--;
    }
  }

  /**
   * For grouped enemies that finished (3 or 4), frees the slot, ends the group (state 5 with its
   * end time) and stamps the free time of its timer slot; dying or finished members also lose
   * their beams.
   */
  public final void releaseDeadGroups() {
    for (int i = 0; i < enemies.length; i++) {
      int sl;
      if ((sl = enemies[i][26]) != -1) {
        if (enemies[i][2] == 4 || enemies[i][2] == 3) {
          enemies[i][2] = 0;
          groups[sl][2] = run_time;
          groups[sl][0] = -1;
          groups[sl][4] = 5;
          int timerSlot;
          if ((timerSlot = groups[sl][3]) != -1) {
            slotFreeTimes[timerSlot] = run_time;
          }
        }
        if (enemies[i][2] == 4 || enemies[i][2] == 3 || enemies[i][2] == 2) {
          for (int j = 0; j < enemyBeams.length; j++) {
            if (enemyBeams[j][11] == i) {
              releaseBeam(false, j);
            }
          }
        }
      }
    }
  }

  /**
   * A group row is free while its start time [1] is -1.
   */
  public final int findFreeGroup() {
    for (int i = 0; i < groups.length; i++) {
      if (groups[i][1] == -1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Groups started and not yet ended.
   */
  public final int countActiveGroups() {
    int count = 0;
    for (int i = 0; i < groups.length; i++) {
      if (groups[i][1] != -1 && groups[i][2] == -1) {
        count++;
      }
    }
    return count;
  }

  /**
   * True if any group row has [11] 0, meaning it holds a non-killable enemy; initGroups sets 1 on
   * every row.
   */
  public final boolean hasProtectedGroup() {
    if (groups == null) {
      return false;
    }
    for (int i = 0; i < groups.length; i++) {
      if (groups[i][11] == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Allocates the rows only on the first call, so later counts must not exceed the first; every
   * row is marked free, hidden (state 4), unlinked and killable.
   */
  public final void initGroups(int count) {
    if (groups == null) {
      groups = new int[count][15];
    }
    for (int i = 0; i < count; i++) {
      int[] group;
      (group = groups[i])[1] = -1;
      group[2] = -1;
      group[0] = -1;
      group[4] = 4;
      group[3] = -1;
      group[6] = -1;
      group[7] = -1;
      group[10] = -1;
      group[12] = -1;
      group[3] = -1;
      group[11] = 1;
    }
  }

  /**
   * Sets the state of the enemy's group if it has one; ungrouped enemies are left alone.
   */
  public final void setGroupState(int enemyIndex, int state, int stateX, int stateY, int stateTime) {
    int sl;
    if ((sl = enemies[enemyIndex][26]) >= 0 && sl < groups.length) {
      groups[sl][4] = state;
      groups[sl][6] = stateX;
      groups[sl][7] = stateY;
      groups[sl][10] = stateTime;
    }
  }

  public final boolean isGroupState(int enemyIndex, int state) {
    int sl;
    if ((sl = enemies[enemyIndex][26]) >= 0 && sl < groups.length) {
      if (groups[sl][4] == state) {
        return true;
      }
      return false;
    }
    return false;
  }

  public final void initSlotTimes(int count) {
    slotFreeTimes = new int[count];
    for (int i = 0; i < count; i++) {
      slotFreeTimes[i] = -1;
    }
  }

  /**
   * The shift applies to the whole sum, giving a 16-pixel column: x 40 with offset 20 gives 60 >>
   * 4 = 3.
   */
  public final int tileAt(int x, int y) {
    return x + tileOffset + y >> 4;
  }

  // aims the torpedo at the nearest enemy or, failing that, the ship
  public final void steerTowardTarget(int[] torp) {
    // Starts with the ship as candidate and switches to any active on-screen enemy at least as
    // close; the aim gets up to 19 pixels of random error per axis and a direction scaled to 400,
    // four times a unit vector.
    int length = enemies.length;
    int tx = starship[3];
    int ty = starship[4];
    int dx = tx - torp[3];
    int dy = ty - torp[4];
    int best = GameData.sqrt(dx * dx + dy * dy);
    for (int i = 0; i < length; i++) {
      int[] enemy;
      if ((enemy = enemies[i])[2] == 1 && enemy[4] >= 0 && enemy[4] <= 197) {
        int ex = enemy[3] - torp[3];
        int ey = enemy[4] - torp[4];
        int dis = GameData.sqrt(ex * ex + ey * ey);
        if (best >= dis) {
          best = dis;
          tx = enemy[3];
          ty = enemy[4];
        }
      }
    }
    int ax = tx + random.nextInt() % 20 - torp[3];
    int ay = ty + random.nextInt() % 20 - torp[4];
    int dis = GameData.sqrt(ax * ax + ay * ay);
    torp[5] = (ax * 100 << 2) / dis;
    torp[6] = (ay * 100 << 2) / dis;
  }

  /**
   * Per-frame input step: polls keys, clears the one-sound-per-frame flag, reopens the level-sound
   * gate when nothing plays, and for a live ship (state not 2 or 4) reads steering, free scrolling
   * in aimMode or ship movement otherwise, and the fire keys.
   */
  public void updateFrame(long elapsed) {
    game.pollKeys();
    soundQueued = false;
    if (!SoundManager.soundActive || !soundPlayer.isPlaying(m_soundIndex, level_sounds)) {
      m_sound_time_out = 10;
    }
    shipAlive = (starship[2] != 4) && (starship[2] != 2);
    if (shipAlive) {
      if (aimMode) {
        updateFreeControls(elapsed);
      } else {
        processInput(elapsed);
      }
      processKeys(elapsed);
    }
  }

  /**
   * Picks what an enemy aims at by its mode [27]: 0 always the player; otherwise the nearest
   * active type 9 or 10 object within 500 pixels. Mode 1, or no such object, prefers the player
   * when nearer; null means nothing qualified within 500.
   */
  public final int[] findTarget(int[] ship) {
    if ((this.torpedoes != null) && (ship[27] != 0)) {
      int k = -1;
      int closest = 500;
      for (int i = 0; i < this.torpedoes.length; i++) {
        if (this.torpedoes[i][2] == 1 && (this.torpedoes[i][1] == 10 || this.torpedoes[i][1] == 9)) {
          int dx = ship[3] - this.torpedoes[i][3];
          int dy = ship[4] - this.torpedoes[i][4];
          int dis;
          if ((dis = GameData.sqrt(dx * dx + dy * dy)) < closest) {
            closest = dis;
            k = i;
          }
        }
      }
      if (ship[27] == 1 || k == -1) {
        int dx = ship[3] - starship[3];
        int dy = ship[4] - starship[4];
        if (GameData.sqrt(dx * dx + dy * dy) < closest) {
          return this.starship;
        }
      }
      if (k == -1) {
        return null;
      }
      return this.torpedoes[k];
    }
    return this.starship;
  }

  /**
   * Advances all live swarms, then lets clearBurst remove enemy shots while the explosion burst
   * lasts.
   */
  public final void updateSwarms() {
    for (int i = 0; i < 5; i++) {
      if (swarms[i][0] != -1) {
        updateSwarm(swarms[i]);
      }
    }
    clearBurst();
  }

  public final void drawBursts(Graphics g) {
    for (int i = 0; i < 5; i++) {
      if (swarms[i][0] != -1) {
        drawSwarm(g, swarms[i]);
      }
    }
  }

  // collects the map tiles that belong to an animated tile set
  public final void initScrollTiles(int count, int delay, boolean animated, boolean reverse) {
    // Scans the map forward or, with reverse, from the last tile, recording up to count tiles
    // whose number appears in any tile set, with the pixel position tracked by col and row.
    // animated keeps the matching frame, else frame 0; start times are staggered by delay per
    // tile, so delay 100 gives run_time plus 0, 100, 200.
    scrollTiles = new int[count][6];
    int found = 0;
    int tileCount = renderer.mapWidth * renderer.mapHeight;
    int mapWidth = renderer.mapWidth;
    int mapHeight = renderer.mapHeight;
    if (reverse) {
      int col = mapWidth - 1;
      int row = mapHeight - 1;
      search:
      for (int tile = tileCount - 1; tile >= 0; tile--) {
        for (int set = 0; set < tileSets.length; set++) {
          int[] frames = tileSets[set];
          for (int f = 0; f < frames.length; f++) {
            if (frames[f] != renderer.mapTiles[tile]) {
              continue;
            }
            int[] item = scrollTiles[found];
            item[0] = set;
            item[1] = animated ? f : 0;
            item[2] = tile;
            item[4] = col * renderer.tileWidth;
            item[5] = row * renderer.tileHeight;
            item[3] = run_time + delay * found;
            if (++found >= count) {
              break search;
            }
          }
        }
        if (--col < 0) {
          col = mapWidth - 1;
          row--;
        }
      }
    } else {
      int col = 0;
      int row = 0;
      search:
      for (int tile = 0; tile < tileCount; tile++) {
        for (int set = 0; set < tileSets.length; set++) {
          int[] frames = tileSets[set];
          for (int f = 0; f < frames.length; f++) {
            if (frames[f] != renderer.mapTiles[tile]) {
              continue;
            }
            int[] item = scrollTiles[found];
            item[0] = set;
            item[1] = animated ? f : 0;
            item[2] = tile;
            item[4] = col * renderer.tileWidth;
            item[5] = row * renderer.tileHeight;
            item[3] = run_time + delay * found;
            if (++found >= count) {
              break search;
            }
          }
        }
        if (++col >= mapWidth) {
          col = 0;
          row++;
        }
      }
    }
    // Fewer matches than count leave the rest of scrollTiles unused; only activeCount entries
    // animate.
    activeCount = found;
  }

  /**
   * Moves each recorded tile to its set's next frame once the current frame's duration has passed,
   * writing the new tile number into the map.
   */
  public final void updateAnimatedTiles() {
    if (tileSets != null && tileTimings != null && scrollTiles != null) {
      for (int i = 0; i < activeCount; i++) {
        int[] item = scrollTiles[i];
        if (run_time > item[3] + tileTimings[item[0]][item[1]]) {
          item[3] = run_time;
          item[1] = (item[1] + 1) % tileSets[item[0]].length;
          renderer.mapTiles[item[2]] = (byte) tileSets[item[0]][item[1]];
        }
      }
    }
  }

  /**
   * Redraws recorded tiles over the map with the world offset wrapped into the map size: a tile at
   * x 10 with the view at 30 in a 256-wide map lands at 236 and is skipped as off screen.
   */
  public final void drawAnimatedTiles(Graphics g) {
    if (this.tileSets == null) {
      return;
    }
    if (this.tileTimings == null) {
      return;
    }
    if (this.scrollTiles == null) {
      return;
    }
    int base_x = renderer.worldX % renderer.mapPixelWidth;
    int base_y = renderer.worldY % renderer.mapPixelHeight;
    if (base_x < 0) {
      base_x += renderer.mapPixelWidth;
    }
    if (base_y < 0) {
      base_y += renderer.mapPixelHeight;
    }
    for (int i = 0; i < activeCount; i++) {
      int[] item = this.scrollTiles[i];
      int dx = item[4] - base_x;
      if (dx < 0) {
        dx += renderer.mapPixelWidth;
      }
      int dy = item[5] - base_y;
      if (dy < 0) {
        dy += renderer.mapPixelHeight;
      }
      if ((dy >= 0) && (dy < 197) && (dx >= 0) && (dx < 176)) {
        g.drawImage(renderer.frames[renderer.mapTiles[item[2]]], dx, dy, 0);
      }
    }
  }

  /**
   * Loads this level's id-th sound into player slot id with the content type taken from its
   * extension; an unknown extension passes an empty type.
   */
  public final void loadLevelSound(int id) throws Exception {
    String contentType = "";
    int idx = GameData.levelSounds[levelIndex][id];
    String file_name = GameData.soundFiles[idx];
    if (file_name.endsWith(".amr")) {
      contentType = "audio/amr";
    } else if (file_name.endsWith(".wav")) {
      contentType = "audio/x-wav";
    } else if (file_name.endsWith(".mid")) {
      contentType = "audio/midi";
    }
    loadSound(file_name, contentType, id);
  }

  /**
   * Releases players 0 to soundCount-1.
   */
  public final void releaseAllSounds() throws Exception {
    if (soundCount <= 0) {
      return;
    }
    for (int i = 0; i < soundCount; i++) {
      soundPlayer.releasePlayer(i, true);
    }
  }

  /**
   * Reads the file, then loads, prefetches and sets volume 50 on the player slot.
   */
  public final void loadSound(String fileName, String contentType, int index) throws Exception {
    byte[] data = ResourceArchive.loadBytes(fileName);
    soundPlayer.loadPlayer(index, data, contentType, true);
    soundPlayer.prefetchPlayer(index, true);
    soundPlayer.setVolumeLevel(index, 50, true);
  }

  /**
   * Records one sound to play by its index in the level or global id list; playQueuedSound plays
   * it. Level sounds are ignored once one is queued this frame, and when a sound is active and
   * this one's delay exceeds the current timeout; ids not in the list queue nothing.
   */
  public final void queueSound(int id, boolean level) {
    if ((soundQueued && level) || !player.soundOn) {
      return;
    }
    int[] ids;
    int count;
    if (level) {
      if (SoundManager.soundActive && GameData.soundDelays[id] > m_sound_time_out) {
        return;
      }
      ids = GameData.levelSounds[levelIndex];
      count = soundCount;
    } else {
      ids = GameData.globalSounds;
      count = GameData.globalSounds.length;
    }
    level_sounds = level;
    for (int i = 0; i < count; i++) {
      if (ids[i] == id) {
        soundQueued = true;
        m_soundIndex = i;
        return;
      }
    }
  }

  /**
   * Plays the queued slot and sets the timeout gate from soundDelays or soundGaps.
   */
  public final void playQueuedSound() {
    if (player.soundOn && soundQueued) {
      if (level_sounds) {
        m_sound_time_out = GameData.soundDelays[m_soundIndex];
      } else {
        m_sound_time_out = GameData.soundGaps[m_soundIndex];
      }
      SoundManager.soundActive = true;
      soundPlayer.playPlayer(m_soundIndex, level_sounds);
    }
  }

  /**
   * Starts cloak changes: with hit true a visible or decloaking ship begins cloaking (3) for 25
   * frames, otherwise a cloaked or cloaking ship begins decloaking (2); other states stay.
   */
  public final void setShipState(int[] ship, boolean hit) {
    if (hit) {
      if ((ship[28] == 0) || (ship[28] == 2)) {
        ship[28] = 3;
        ship[29] = 25;
        return;
      }
    } else if ((ship[28] == 1) || (ship[28] == 3)) {
      ship[28] = 2;
      ship[29] = 25;
    }
  }

  /**
   * Steps the cloak: cloaked (1) cycles [29] down from 8 for flicker, while decloaking (2) and
   * cloaking (3) end after their 25 frames in visible (0) or cloaked (1), playing sound 22 or 21.
   */
  public final void updateShipState(int[] ship) {
    switch (ship[28]) {
      case 1:
        ship[29]--;
        if (ship[29] < 0) {
          ship[29] = 8;
        }
        break;
      case 2:
        ship[29]--;
        if (ship[29] <= 0) {
          ship[28] = 0;
          ship[29] = 1;
          queueSound(22, true);
          return;
        }
        break;
      case 3:
        ship[29]--;
        if (ship[29] <= 0) {
          ship[28] = 1;
          ship[29] = 1;
          queueSound(21, true);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Drops a pickup at (x, y) into the first free debris slot, if any, with random side drift,
   * moving down 3 or up 2 per frame, a random variant and two bounces.
   */
  public final void spawnDebris(int x, int y) {
    int len_act = this.debris.length;
    for (int i = 0; i < len_act; i++) {
      if (this.debris[i][5] != 0) {
        continue;
      }
      this.debris[i][5] = 1; // active
      this.debris[i][3] = x;
      this.debris[i][4] = y;
      this.debris[i][1] = Math.abs(this.random.nextInt() % 2) == 0 ? -1 : 1; // dx
      this.debris[i][2] = Math.abs(this.random.nextInt() % 2) == 0 ? 3 : aimMode ? -2 : -2; // dy
      this.debris[i][0] = Math.abs(this.random.nextInt() % 2); // variant
      this.debris[i][9] = 2; // remaining bounces
      return;
    }
  }

  /**
   * Active pickups bounce off top and bottom up to twice, flip their side drift every 300 and
   * switch variant every 2000 in elapsed units, scroll with the world, and vanish once outside
   * -3..200 with no bounces left.
   */
  public final void updateDebris(long elapsed) {
    int len_act = this.debris.length;
    for (int i = 0; i < len_act; i++) {
      if (this.debris[i][5] != 1) {
        continue;
      }
      if (((this.debris[i][4] > -3) && (this.debris[i][4] < 200)) || (this.debris[i][9] != 0)) {
        if ((this.debris[i][4] <= 0) && (this.debris[i][9] != 0)) {
          this.debris[i][9]--;
          this.debris[i][2] = 3;
        } else if ((this.debris[i][4] >= 197) && (this.debris[i][9] != 0)) {
          this.debris[i][9]--;
          this.debris[i][2] = aimMode ? -2 : -2;
        }
        this.debris[i][6] = (int) (this.debris[i][6] - elapsed);
        this.debris[i][8] = (int) (this.debris[i][8] - elapsed);

        if (this.debris[i][6] <= 0) {
          this.debris[i][1] = this.debris[i][1] > 0 ? -1 : 1;
          this.debris[i][6] = 300;
        }

        if (this.debris[i][8] <= 0) {
          this.debris[i][0]++;
          if (this.debris[i][0] > 1) {
            this.debris[i][0] = 0;
          }
          this.debris[i][8] = 2000;
        }
      } else {
        this.debris[i][5] = 0;
      }
      this.debris[i][3] -= this.scrollX;
      this.debris[i][3] += this.debris[i][1];
      this.debris[i][4] += this.debris[i][2];
      if (aimMode) {
        this.debris[i][4] -= this.scrollY / 2;
      }
    }
  }

  public final void drawDebris(Graphics g) {
    int len_act = this.debris.length;
    for (int i = 0; i < len_act; i++) {
      if (this.debris[i][5] != 1) {
        continue;
      }
      if (this.debris[i][0] == 0) {
        renderer.drawAnimated(g, 8, this.debris[i][3], this.debris[i][4]);
      } else {
        renderer.drawAnimated(g, 9, this.debris[i][3], this.debris[i][4]);
      }
    }
  }

  /**
   * aimMode steering: up and down change vertical speed by 240 hundredths, left and right
   * horizontal by 150. Vertical stays between -700 and -100, so scrollY stays between -7 and -1;
   * four frames of right from 0 reach 600, clamped to 500, scrollX 5.
   */
  public final void updateFreeControls(long elapsed) {
    if (game.isKeyDown(1)) {
      return;
    }
    if (game.isKeyDown(2)) {
      this.steerY -= 240;
    } else if (game.isKeyDown(4)) {
      this.steerY -= -240;
    }

    if (game.isKeyDown(8)) {
      this.steerX -= 150;
    } else if (game.isKeyDown(16)) {
      this.steerX += 150;
    }

    this.steerX = Math.min(this.steerX, 500);
    this.steerX = Math.max(this.steerX, -500);
    this.steerY = Math.min(this.steerY, -100);
    this.steerY = Math.max(this.steerY, -700);
    scrollX = this.steerX / 100;
    scrollY = this.steerY / 100;
  }

  /**
   * Activates a type 4 enemy at (x, y) with velocity (dx, dy) and radius 4; returns its slot or
   * -1.
   */
  public final int spawnEnemyAt(int x, int y, int dx, int dy) {
    int slot = findFreeEnemy();
    if (slot == -1) {
      return slot;
    }
    int[] item = this.enemies[slot];
    initObject(item, 4, 1, -1, x, y);
    item[5] = dx;
    item[6] = dy;
    item[7] = 4;
    item[17] = -1;
    return slot;
  }

  /**
   * Draws one frame; the pause menu replaces everything. Otherwise: map, layers 1 to 5 chosen by
   * isLayerDrawn, enemies and ship, torpedoes above them unless layer 5 drew them below, beams,
   * bursts, sparks, pickups, HUD, status bar on level index 2, dialog and banner. HUD levels are
   * (value+15)/16-1 capped at 5: hull 100 gives 5, 0 gives -1.
   */
  public final void drawFrame(Graphics g) {
    if (menuOpen) {
      drawPauseMenu(g);
      return;
    }
    renderer.render(g);
    if (isLayerDrawn(1)) {
      drawAnimatedTiles(g);
    }
    if (isLayerDrawn(2)) {
      drawEntities(g, true);
    }
    if (isLayerDrawn(3)) {
      renderer.drawSprites(g, enemies, starship);
    }
    if (isLayerDrawn(4)) {
      renderer.drawParticles(g);
    }
    if (isLayerDrawn(5)) {
      drawTorpedoes(g);
    }

    drawEntities(g, false);

    if (!isLayerDrawn(5)) {
      drawTorpedoes(g);
    }
    drawLines(g);
    drawBursts(g);

    renderer.drawBursts(g);
    renderer.drawSparks(g);
    drawDebris(g);

    // draw hud
    renderer.drawHud(g, Math.min(5, (starship[9] + 15) / 16 - 1), Math.min(5, (starship[10] + 15) / 16 - 1),
          Math.min(5, energy / 5 - 1), Math.min(5, spare_ammo - 1), player.score);
    if (levelIndex == 2) {
      renderer.drawStatusBar(g, false, hudOffset);
    }
    // The dialog is drawn for scripted scenes or the game-over message.
    if ((showDialog == 1) || (showMessage)) {
      drawButtons(g);
    }
    drawLevelBanner(g);
  }
}
