/*
 * Runs seven timed mini-games in one scene, chosen by the static gameType: hunting (0), mining
 * (1), drinking (2), stealing (3), medicine mixing (4), forging (5) and herb gathering (6). Each
 * lifecycle hook switches on gameType: onLoad loads that game's images, onEnter builds its board
 * or track, onUpdate advances it once per tick, onDraw paints it and handleKeyDown routes input. A
 * finished game fills messageLines and sets showingMessage, and a later key press then applies
 * skill gains and calls returnToMain, which charges timeCost in game time and goes back. drawGauge
 * both paints the time bar and counts timeLeft down, so a timer only runs while its gauge is being
 * drawn. Outcomes are published through the static resultValue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameState and sets its inherited state to 1 at the end of onLoad; everything else runs
 * when the framework calls the overridden lifecycle and key methods.
 */
public final class MiniGameScene extends GameState {
   /**
    * Game selector from 0 to 6, static so the static helpers see the same value; any other value
    * makes every dispatching switch fall through, and the scene then does nothing.
    */
   public static int gameType;
   /**
    * Length of the countdown in gauge ticks. onEnter resets it to 300 and the chosen game may
    * replace it before timeLeft is copied from it; drawGauge divides by it, so it must stay above
    * zero.
    */
   private int timeLimit = 300;
   /**
    * Ticks remaining. drawGauge decrements it once per drawn gauge while timerRunning is true, and
    * several games also force it to 0 to end a phase or a round.
    */
   private int timeLeft;
   /**
    * Pauses the countdown while a message is up or a round is over; drawGauge decrements timeLeft
    * only while this is true.
    */
   private boolean timerRunning;
   /**
    * Game time charged by returnToMain when the scene closes. The hunting, drinking, medicine and
    * forging setups assign it, and leaving recipe selection with key -7 sets it to 0.
    */
   public static int timeCost;
   /**
    * Labels for the five animal kinds; kind k uses animalNames[k], animalImages[k], animalItems[k]
    * and caughtCounts[k].
    */
   private final String[] animalNames = {"\u718a\u638c", "\u5154\u8089", "\u9e3d\u8089", "\u86c7\u80c6", "\u677e\u9f20\u8089"};
   /**
    * One entry per cell of the 3x3 hunting field in row-major order: 0 means empty, otherwise the
    * entry is the animal kind plus 1.
    */
   private int[] cellAnimals;
   /**
    * Updates since the animal in each cell appeared; when a count reaches 10 the cell is emptied,
    * so an animal stays for about ten updates.
    */
   private int[] cellAges;
   private int spawnTick;
   /**
    * Updates between spawns, 15 minus a tenth of hunting skill, so skill 50 spawns an animal every
    * 10 updates.
    */
   private int spawnInterval;
   /**
    * Frame of the hit effect for each cell: 0 and 1 index hitEffectImages and 2 means no effect.
    * When a hit effect reaches 2, the painter empties the cell.
    */
   private int[] hitFrames;
   /**
    * Hundred-slot lookup from a roll to an animal kind; the number of slots that hold a kind sets
    * that kind's spawn odds.
    */
   private int[] spawnTable;
   /**
    * Number of pool entries still unused while fillSpawnTable runs; it falls from 100 to 0 as
    * slots are assigned.
    */
   private int spawnTableSize;
   /**
    * Animals hit this round, counted per kind.
    */
   private int[] caughtCounts;
   /**
    * Reward item for each animal kind; collectCatch copies one of these for each species caught.
    */
   private GoodsItem[] animalItems;
   private int lastAnimal;
   /**
    * Shots left; each number-key press costs one, whether or not it hits.
    */
   private int arrows;
   private Image[] animalImages;
   private Image[] hitEffectImages;
   /**
    * Per mining level, how many tiles of each of the ten herb kinds go on the gathering grid.
    * Column 0 is the sect herb count that initGathering moves to another column, and column 9 is
    * the kind later swapped for a random herb. Level 0 places 2 + 7 = 9 herbs plus the start cell
    * on a 4x4 grid.
    */
   private int[][] herbDistribution = {{2, 0, 0, 0, 0, 0, 0, 0, 0, 7}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 9},
         {4, 0, 0, 0, 0, 0, 0, 0, 0, 11}, {5, 0, 0, 0, 0, 0, 0, 0, 0, 13}};
   /**
    * Tile kind that is replaced, when stepped on, by a kind drawn from randomHerbPool.
    */
   private int randomHerbIndex = 9;
   /**
    * Herb kind whose cells are tracked by the marker sprite, or -1 when the player's sect matches
    * none of the listed ones and nothing is tracked.
    */
   private int sectHerbIndex;
   private int[] randomHerbPool = {2, 3, 4, 5, 9};
   /**
    * Herbs picked up this round, indexed by tile kind, which is the herb id minus 1.
    */
   private int[] gatheredCounts;
   private final String[] herbNames = {"\u65ad\u80a0\u8349", "\u9e64\u9876\u7ea2", "\u9ec4\u7cbe", "\u666f\u5929",
         "\u7075\u829d", "\u9f99\u80c6", "\u60c5\u82b1", "\u4eba\u53c2", "\u65e0\u540d\u7cbe", "\u7eed\u65ad"};
   /**
    * Tile value for an empty cell: 4 in mining and 10 in gathering. It also indexes tileImages for
    * the overlay on visited cells and for the arrow strip in drawFocus. Because it is static, it
    * keeps the value set by the last game.
    */
   private static int emptyTileIndex;
   private CityData background;
   /**
    * Per mining level, the counts of tile kinds 0 to 3 to scatter; kinds 1 and 2 become marker
    * targets. Level 0 places 6 + 3 = 9 tiles plus the start cell on 16 cells, which leaves 6 cells
    * empty.
    */
   private int[][] mineDistribution = {{6, 3, 0, 0}, {7, 4, 1, 0}, {7, 5, 2, 1}, {8, 6, 3, 2}};
   /**
    * Score added to oreCount when the player steps onto tile kind 0 to 4; kind 3 costs 15 and the
    * empty kind 4 adds nothing.
    */
   private int[] oreValues = {10, 20, 30, -15, 0};
   private int[][] tiles;
   /**
    * Rows and columns per level. The level is miningSkill / 36, so skill 0-35 gives a 4x4 grid,
    * 36-71 gives 4x5 and 72-107 gives 4x6.
    */
   private int[][] gridSizes = {{4, 4}, {4, 5}, {4, 6}, {4, 7}};
   /**
    * Cells already visited. canMove refuses to enter them, so the player's path never crosses
    * itself, and drawGrid draws the overlay on them.
    */
   private boolean[][] revealed;
   /**
    * Coordinates of every cell of the tracked kind, filled once by the init method;
    * pickTargetIndex chooses among the unvisited ones.
    */
   private int[][] targetCells;
   /**
    * Cells that currently show the marker sprite. Only the first markedCount rows are valid, and
    * updateMarkedCells replaces the whole array on each move.
    */
   private int[][] markedCells;
   private int markedCount;
   private Image[] tileImages;
   private int rows;
   private int cols;
   private int playerRow;
   private int playerCol;
   /**
    * Index into targetCells of the most recently chosen target, or -1 once every target has been
    * visited.
    */
   private int targetIndex;
   private int blinkPhase;
   /**
    * Moves left. Each move costs one and canMove returns false at 0, which ends the round.
    */
   private int stepsLeft;
   /**
    * Running mining score taken from oreValues; gathering reuses it to hold the total herb count
    * at the end of a round.
    */
   private int oreCount;
   /**
    * Updates counted after the player is stuck, so the summary appears only after five more
    * updates.
    */
   private int endDelay;
   private Image gridTileImage;
   public Vector loadedItems;
   private int totalBalls;
   /**
    * Playable balls not yet reached, shown in the forging HUD; advanceBall lowers it each time it
    * moves to a new ball.
    */
   private int ballsLeft;
   private int hits;
   private int misses;
   /**
    * Feedback drawn above the anvil: 0 for none, 1 for a hit (text plus the burst effect), 2 for a
    * miss.
    */
   private int forgeResult;
   private int resultFrame;
   /**
    * Index into balls of the ball the player must answer next.
    */
   private int currentBall;
   private int hitBall;
   private int anvilX;
   private int anvilY;
   /**
    * Screen x of balls[0]; ball i sits at scrollX + i * ballSpacing, and the track moves 10 pixels
    * left per update.
    */
   private int scrollX;
   private String rewardName;
   /**
    * Forging track rows of {expected key, arrow image index, resolved flag}. An expected key of
    * 100 marks a gap or a ball already hit, and a resolved flag of 1 means the ball can no longer
    * be answered.
    */
   private int[][] balls;
   private int effectFrame;
   private Image[] arrowImages;
   private Image ballImage;
   private Image oreIcon;
   private Image[] effectImages;
   private Image anvilImage;
   /**
    * Distance in pixels between consecutive balls; initForging rounds it to a multiple of 10.
    */
   private int ballSpacing;
   private int baseSpeed;
   /**
    * Stealing stage: 1 at setup, 2 while the round marker moves vertically, 3 while the bar moves
    * horizontally, 4 when the attempt is resolved.
    */
   private int stealPhase;
   /**
    * Size of the target zone before clamping, derived from the target's stealth; it also divides
    * the score in checkSneakHit.
    */
   private int difficulty;
   /**
    * Set by checkSneakHit when both markers land in their zones; a result roll at or below it pays
    * money.
    */
   private int stealScore;
   /**
    * Drinking zones stored as {x, width} on the 150-pixel bar; bestZone sits centred inside
    * goodZone.
    */
   private int[] bestZone;
   /**
    * Left edge of a 10-pixel zone that adds nothing to drunkLevel; a value of -100 keeps it off
    * the bar for low drinking skill.
    */
   private int trapZoneX;
   private int[] goodZone;
   /**
    * Left edge of the pointer relative to the bar; it bounces so that the pointer's centre sweeps
    * from 0 to 150.
    */
   private int pointerX;
   private int pointerSpeed;
   private boolean pointerForward;
   private int drinkCount;
   /**
    * Drunkenness; the round ends when it reaches 100, and each drink adds 0 to 10.
    */
   private int drunkLevel;
   private Image barrelImage;
   public static Image pointerImage;
   public static Image spareImage;
   /**
    * Medicine stage: 2 while choosing a recipe, 0 while memorising its herbs with the timer
    * running, 1 while picking herbs from the shelf.
    */
   private int pharmacyPhase;
   /**
    * Herb ids 1 to 10 of the chosen recipe, in the shuffled order the player must repeat; static,
    * and rebuilt by pickIngredients.
    */
   public static int[] recipe;
   /**
    * Herb ids the player picked, in order. Its length equals the recipe length and limits how many
    * picks are accepted.
    */
   private int[] playerPicks;
   /**
    * Maps shelf slot to herb image index; initPharmacy fills it with 0 to 9, so slot i holds herb
    * id i + 1.
    */
   private int[] pickOrder;
   private int placedCount;
   private Image[] herbImages;
   /**
    * Shelf slot 0 to 9 under the cursor; slots 0-4 form the top row and 5-9 the row below.
    */
   private int cursorSlot;
   /**
    * Drug items whose required skill is within the player's medicine skill; recipeIndex selects
    * one of them.
    */
   private Vector recipes;
   private int recipeIndex;
   /**
    * Other character in the stealing and drinking games. Its stealth sets the steal difficulty,
    * and a finished drinking round adds friendship to it when it is not null. onExit clears it, so
    * it must be assigned again before each stealing round starts.
    */
   public static Role targetRole;
   /**
    * Two-frame blink of the selection frame; focusTick counts draws and flips focusFrame on every
    * third one.
    */
   private int focusFrame;
   private int focusTick;
   /**
    * Gauge pieces: [0] is the fill and [1] the empty segment; the gauge is six segments wide.
    */
   public static Image[] gaugeImages;
   /**
    * Bar frame pieces: [0] is the end cap and [1] the tiled middle.
    */
   private Image[] barImages;
   private Image[] focusImages;
   /**
    * Three fill images shared by the drinking zones and the stealing bars.
    */
   private Image[] drinkBarImages;
   /**
    * Outcome published for other code: species caught, ore or herb count, drink count, steal
    * result 0-3, or the id of a mixed drug or forged item.
    */
   public static int resultValue;
   /**
    * Lines of the centred message box, produced by splitTextByWidth splitting the text at '|'.
    */
   public String[] messageLines;
   /**
    * While true, the message box is drawn and the update methods return early; the key handlers
    * use it to dismiss the message or to leave the scene.
    */
   public boolean showingMessage;
   /**
    * Shelf cell background shared by the medicine screens; its size sets the shelf grid pitch and
    * the arrow layout in drawFocus.
    */
   public static Image tileImage;
   /**
    * Stealing geometry: the horizontal target zone (hTargetX, hTargetY, hTargetWidth), the
    * vertical zone (vTargetY, vTargetHeight), the moving vertical bar at cursorX and the round
    * marker at markerX, markerY.
    */
   public int hTargetWidth;
   public int vTargetHeight;
   public int cursorX;
   public int vTargetY;
   public int hTargetX;
   public int hTargetY;
   public int markerX;
   public int markerY;
   public int hSpeed;
   public int vSpeed;
   /**
    * Travel direction shared by the vertical marker in stage 2 and the bar in stage 3.
    */
   public boolean movingForward;
   public PosWidget targetSprite;
   /**
    * Action numbers in the shared character animation used for the target, a forging hit, a herb
    * pick and a drink.
    */
   public int targetAction;
   public int forgeHitAction;
   public int pickAction;
   public int drinkAction;
   /**
    * True while a one-shot character action plays; the painter clears it at the last frame.
    */
   public boolean animPlaying;
   public PosWidget playerSprite;
   /**
    * True while the dig animation plays; moves are ignored until it ends.
    */
   public boolean digging;
   /**
    * Find popup state: showingFind is set after a dig onto a non-empty tile, and findFrame counts
    * its five frames.
    */
   public boolean showingFind;
   public int findFrame;
   public int animTick;
   public Image digitImage;
   public boolean pickAnimPlaying;
   public boolean drinkAnimPlaying;
   /**
    * Forging skill added when the result message is dismissed; finishForging sets it to 5, or to 0
    * below 20 hits.
    */
   public int forgeSkillGain;
   public int markerTick;
   public boolean titleAnimating;
   public int titleProgress;
   /**
    * Uses the player's animation data with action 10 to mark target cells on the grid.
    */
   public PosWidget markerSprite;
   /**
    * Height of the top backdrop band. The forging, recipe-selection and stealing painters
    * overwrite it, and initForging reads its value at that moment to place the anvil.
    */
   public int bandHeight;

   /**
    * Stores only the game kind and default tuning values; board state is built in onEnter and
    * images are loaded in onLoad.
    */
   public MiniGameScene(int type) {
      this.pointerSpeed = 15;
      this.movingForward = true;
      this.targetAction = 4;
      this.forgeHitAction = 11;
      this.pickAction = 12;
      this.drinkAction = 13;
      this.forgeSkillGain = 0;
      this.bandHeight = 74;
      gameType = type;
   }

   /**
    * Resets the timer and the shared result, then builds the chosen game. timeLeft is copied last
    * so that any timeLimit set by the case takes effect, such as 420 for hunting or the 100 and
    * 400 set inside the medicine and drinking setups.
    */
   public final void onEnter() {
      this.timeLimit = 300;
      this.timerRunning = true;
      resultValue = 0;
      switch (gameType) {
         case 0:
            this.timeLimit = 420;
            this.initHunting();
            break;
         case 1:
            this.initMining();
            break;
         case 2:
            this.initDrinking();
            break;
         case 3:
            this.initSteal();
            break;
         case 4:
            this.initPharmacy();
            break;
         case 5:
            this.initForging();
            break;
         case 6:
            this.initGathering();
            break;
         default:
            break;
      }

      this.timeLeft = this.timeLimit;
   }

   /**
    * Sets up the medicine game in recipe-selection stage 2 with the picking animation loaded. The
    * 100-tick limit is the memorising time, because only the recipe display draws the gauge that
    * counts it down.
    */
   private void initPharmacy() {
      try {
         AnimData anim = ConfirmDialog.loadAnimation("0.anu");
         this.playerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.playerSprite.setAction(this.pickAction);
         this.playerSprite.setFrame(0);
         this.animTick = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.titleAnimating = true;
      this.titleProgress = 0;
      this.background = new CityData();
      this.background.loadRoom(21);
      // Identity order: shelf slot i shows herb image i, and handleChoiceKey turns that into herb
      // id i + 1.
      this.pickOrder = new int[10];

      for (int i = 0; i < this.pickOrder.length; ++i) {
         this.pickOrder[i] = i;
      }

      this.cursorSlot = 0;
      this.placedCount = 0;
      this.pharmacyPhase = 2;
      this.timeLimit = 100;
      this.recipeIndex = 0;
      timeCost = 3;
   }

   /**
    * Sets up the two stealing bars: the target's stealth sets the zone size and the player's
    * stealth sets the speed. Example: target stealth 50 gives difficulty (50 - 100 / 5) * 2 = 60,
    * and player stealth 30 gives baseSpeed 17. The horizontal zone is then 60 wide moving 17 per
    * update, and the vertical zone is 30 high moving 17 / 3 * 2 = 10.
    */
   private void initSteal() {
      try {
         AnimData anim = ConfirmDialog.loadAnimation("0.anu");
         this.playerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         AnimData targetAnim = ConfirmDialog.loadAnimation("68.anu");
         this.targetSprite = new PosWidget(targetAnim, GraphicsUtil.getInstance(), 0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.titleAnimating = true;
      this.titleProgress = 0;
      this.background = new CityData();
      this.background.loadRoom(6);
      int stealth = MainCanvas.instance.player.stealthSkill;
      this.difficulty = (50 - 2 * targetRole.stealthSkill / 5) * 2;
      this.baseSpeed = 20 - stealth / 10;
      // A zone wider than 150 pixels is clamped to 150, and the speed is divided by the integer
      // ratio difficulty / 150 instead; difficulty 300 halves it.
      if (this.difficulty > 150) {
         this.hTargetWidth = 150;
         this.hSpeed = this.baseSpeed / (this.difficulty / this.hTargetWidth);
      } else {
         this.hSpeed = this.baseSpeed;
         this.hTargetWidth = this.difficulty;
      }

      // The vertical zone is half as long and capped at 71 pixels; when not capped it moves at two
      // thirds of baseSpeed, rounded down.
      if (this.difficulty / 2 > 71) {
         this.vTargetHeight = 71;
         this.vSpeed = this.baseSpeed / (this.difficulty / this.vTargetHeight);
      } else {
         this.vSpeed = this.baseSpeed / 3 * 2;
         this.vTargetHeight = this.difficulty / 2;
      }

      // Starting positions. vTargetY centres the zone in the 87-pixel column starting at y 194,
      // then moves it 8 pixels up (height 30 gives 214). hTargetX centres the zone in the
      // 166-pixel bar starting at x 38 (width 60 gives 91).
      this.cursorX = 122;
      this.vTargetY = 194 + (87 - this.vTargetHeight) / 2 - 8;
      this.markerX = this.cursorX;
      this.markerY = 194;
      this.hTargetX = 38 + (166 - this.hTargetWidth) / 2;
      this.hTargetY = 231;
      this.stealPhase = 1;
   }

   /**
    * Sets up drinking; the zones shrink and the pointer speeds up as drinking skill grows.
    * Example: skill 40 gives bestWidth 10 + 6 * 2 = 22, goodWidth 20 + 6 * 4 = 44 and speed 14,
    * while skill 100 gives 10, 20 and 20.
    */
   private void initDrinking() {
      try {
         AnimData anim = ConfirmDialog.loadAnimation("0.anu");
         this.playerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.playerSprite.setAction(this.drinkAction);
         this.playerSprite.setFrame(0);
         this.animTick = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.titleAnimating = true;
      this.titleProgress = 0;
      this.background = new CityData();
      this.background.loadRoom(4);
      int bestWidth = 10 + (100 - MainCanvas.instance.player.drinkingSkill) / 10 * 2;
      int goodWidth = 20 + (100 - MainCanvas.instance.player.drinkingSkill) / 10 * 4;
      this.pointerSpeed = 10 + MainCanvas.instance.player.drinkingSkill / 10;
      timeCost = 1;
      this.timeLimit = 400;
      this.drunkLevel = 0;
      this.drinkCount = 0;
      this.bestZone = new int[2];
      this.goodZone = new int[2];
      this.bestZone[1] = bestWidth;
      this.goodZone[1] = goodWidth;
      this.placeDrinkZones();
      this.pointerX = 0;
      this.pointerForward = true;
   }

   /**
    * Places the zones anew; it runs at setup and again each time a drink message is dismissed. A
    * good zone at x 50 with width 44 puts the 22-wide best zone at 50 + (22 >> 1) = 61, which
    * centres it.
    */
   private void placeDrinkZones() {
      this.goodZone[0] = GraphicsUtil.randomInRange(0, 150 - this.goodZone[1]);
      this.bestZone[0] = this.goodZone[0] + (this.goodZone[1] - this.bestZone[1] >> 1);
      // Above skill 30, the 10-pixel zero-gain zone is rerolled until it lies clear of the good
      // zone; otherwise it is parked at -100, off the bar.
      if (MainCanvas.instance.player.drinkingSkill > 30) {
         do {
            this.trapZoneX = GraphicsUtil.randomInRange(0, 140);
         } while (this.trapZoneX + 10 >= this.goodZone[0] && this.trapZoneX <= this.goodZone[0] + this.goodZone[1]);
      } else {
         this.trapZoneX = -100;
      }

   }

   /**
    * Builds the forging track of arrow balls separated by gaps, then positions the anvil. Example:
    * forging skill 40 gives groups of up to 7 balls, 38 balls in all, and 1 to 4 gap slots after
    * each group.
    */
   private void initForging() {
      try {
         AnimData anim = ConfirmDialog.loadAnimation("0.anu");
         this.playerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.playerSprite.setAction(1);
         this.playerSprite.setFrame(0);
         this.animTick = 0;
         this.animPlaying = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.titleAnimating = true;
      this.titleProgress = 0;
      this.background = new CityData();
      this.background.loadRoom(16);
      timeCost = 5;
      this.forgeResult = 0;
      int maxGroup = MainCanvas.instance.player.forgingSkill / 20 + 5;
      this.totalBalls = MainCanvas.instance.player.forgingSkill / 5 + 30;
      int remaining = this.totalBalls;
      int maxGap = 6 - MainCanvas.instance.player.forgingSkill / 20;
      this.balls = new int[0][3];

      // Each pass takes a group of up to maxGroup balls from those left, appends it to balls
      // followed by a random number of gap rows, and grows the array by copying.
      while (remaining > 0) {
         int count = Math.min(GraphicsUtil.randomInRange(1, maxGroup), remaining);
         remaining -= count;
         int[][] group = new int[count + GraphicsUtil.randomInRange(1, maxGap)][3];

         for (int i = 0; i < group.length; ++i) {
            if (i < count) {
               // Arrow image 0-3 and the key that answers it: 0 needs -3, 1 needs -1, 2 needs -4
               // and 3 needs -2, which are the keys canMove treats as left, up, right and down.
               group[i][1] = GraphicsUtil.randomInRange(0, 4);
               switch (group[i][1]) {
                  case 0:
                     group[i][0] = -3;
                     break;
                  case 1:
                     group[i][0] = -1;
                     break;
                  case 2:
                     group[i][0] = -4;
                     break;
                  case 3:
                     group[i][0] = -2;
                     break;
                  default:
                     break;
               }
            } else {
               // gap between groups
               group[i][0] = 100;
            }
         }

         int[][] previous = this.balls;
         this.balls = new int[previous.length + group.length][3];
         System.arraycopy(previous, 0, this.balls, 0, previous.length);
         System.arraycopy(group, 0, this.balls, previous.length, group.length);
      }

      this.currentBall = 0;

      // The anvil image must be loaded at this point, because its width and height place the anvil
      // on the lines below.
      try {
         this.anvilImage = GraphicsUtil.loadImage(this.anvilImage, "/smallGame/found/block.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Centres the anvil horizontally and vertically inside the bottom band of bandHeight pixels.
      this.anvilX = 240 - this.anvilImage.getWidth() >> 1;
      this.anvilY = 320 - this.bandHeight + (this.bandHeight - this.anvilImage.getHeight()) / 2;
      this.ballSpacing = 40;
      this.misses = 0;
      this.ballsLeft = this.totalBalls;
      // Starts ball 0 off the right edge at a distance from anvilX that is a multiple of 10, so
      // the 10-pixel scroll lands it exactly on anvilX. Example: anvilX 95 gives 240 + (10 - 5) =
      // 245, which is 150 pixels away.
      this.scrollX = 240 + (10 - (240 - this.anvilX) % 10);
      // Rounds the spacing up to the next multiple of 10, always adding at least 10 (40 becomes
      // 50), so every later ball also passes exactly through anvilX.
      this.ballSpacing += 10 - this.ballSpacing % 10;
   }

   /**
    * Sets up hunting: 20 + skill / 10 arrows, a spawn interval of 15 - skill / 10, nine empty
    * cells with no hit effect, and a weighted spawn table.
    */
   private void initHunting() {
      this.background = new CityData();
      this.background.loadRoom(23);
      this.titleAnimating = true;
      this.arrows = 20 + MainCanvas.instance.player.huntingSkill / 10;
      this.caughtCounts = new int[this.animalNames.length];
      this.spawnInterval = 15 - MainCanvas.instance.player.huntingSkill / 10;
      this.cellAnimals = new int[9];
      this.cellAges = new int[this.cellAnimals.length];
      this.hitFrames = new int[this.cellAnimals.length];
      int[] pool = new int[100];
      this.spawnTable = new int[100];
      this.spawnTableSize = 100;
      timeCost = 2;

      for (int i = 0; i < this.hitFrames.length; ++i) {
         this.hitFrames[i] = 2;
      }

      for (int i = 0; i < 100; ++i) {
         pool[i] = i;
      }

      // Fills all 100 slots exactly once, since the counts sum to 100: kind 2 gets 30% of spawns,
      // kind 4 25%, kind 1 20%, kind 3 15% and kind 0 10%.
      this.fillSpawnTable(pool, 30, 2);
      this.fillSpawnTable(pool, 25, 4);
      this.fillSpawnTable(pool, 20, 1);
      this.fillSpawnTable(pool, 15, 3);
      this.fillSpawnTable(pool, 10, 0);
   }

   /**
    * Assigns animal to count distinct slots drawn from pool without replacement; spawnTableSize
    * shrinks after each draw, so drawFromPool never returns a slot that is already used.
    */
   private void fillSpawnTable(int[] pool, int count, int animal) {
      for (int i = 0; i < count; ++i) {
         int slot = drawFromPool(pool, this.spawnTableSize);
         this.spawnTable[slot] = animal;
         --this.spawnTableSize;
      }

   }

   /**
    * Takes the entry at the index given by randomInRange(0, size) and overwrites it with entry
    * size - 1. The caller must shrink size afterwards for this swap-remove to work.
    */
   private static int drawFromPool(int[] pool, int size) {
      int index = GraphicsUtil.randomInRange(0, size);
      int value = pool[index];
      pool[index] = pool[size - 1];
      return value;
   }

   /**
    * Sets up mining: grid size and tile mix come from miningSkill / 36, the tiles and a start
    * marker are scattered at random, and the marker sprite starts on one random target.
    */
   private void initMining() {
      try {
         AnimData anim = ConfirmDialog.loadAnimation("0.anu");
         this.playerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.markerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.playerSprite.setAction(0);
         this.playerSprite.setFrame(0);
         this.markerSprite.setAction(10);
         this.markerSprite.setFrame(0);
         this.animTick = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.digging = false;
      this.titleAnimating = true;
      this.titleProgress = 0;
      this.showingFind = false;
      this.findFrame = 0;
      this.background = new CityData();
      this.background.loadRoom(23);
      // Move budget; skill 40 gives 10 moves.
      this.stepsLeft = 6 + MainCanvas.instance.player.miningSkill / 10;
      this.oreCount = 0;
      this.endDelay = 0;
      emptyTileIndex = 4;
      int level = MainCanvas.instance.player.miningSkill / 36;
      this.rows = this.gridSizes[level][0];
      this.cols = this.gridSizes[level][1];
      int total = 0;

      for (int i = 0; i < this.mineDistribution[level].length; ++i) {
         total += this.mineDistribution[level][i];
      }

      // One piece per tile plus a final 35 that marks the start cell; level 0 gives six 0s, three
      // 1s and the 35.
      int[] pieces;
      (pieces = new int[total + 1])[total] = 35;
      int offset = 0;

      for (int kind = 0; kind < this.mineDistribution[level].length; ++kind) {
         for (int j = 0; j < this.mineDistribution[level][kind]; ++j) {
            pieces[offset + j] = kind;
         }

         offset += this.mineDistribution[level][kind];
      }

      this.tiles = new int[this.rows][this.cols];
      this.revealed = new boolean[this.rows][this.cols];
      // Every cell that does not receive a piece stays empty (4).
      scatterTiles(this.tiles, pieces, 4);
      // Kinds 1 and 2 are the targets: 3 cells at level 0, up to 9 at level 3.
      int targetCount = this.mineDistribution[level][1] + this.mineDistribution[level][2];
      this.targetCells = new int[targetCount][2];
      this.markedCells = new int[targetCount][2];
      this.targetIndex = GraphicsUtil.randomInRange(0, targetCount);
      int found = 0;

      // Finds the start cell, makes it empty and visited and puts the player there, and records
      // every target cell.
      for (int row = 0; row < this.rows; ++row) {
         for (int col = 0; col < this.cols; ++col) {
            this.revealed[row][col] = false;
            if (this.tiles[row][col] == 35) {
               // 35 marks the start position
               this.tiles[row][col] = 4;
               this.playerRow = row;
               this.playerCol = col;
               this.revealed[row][col] = true;
            } else if (this.tiles[row][col] == 1 || this.tiles[row][col] == 2) {
               this.targetCells[found][0] = row;
               this.targetCells[found][1] = col;
               ++found;
            }
         }
      }

      // The first marker is placed on the target chosen by targetIndex.
      this.markedCells[0][0] = this.targetCells[this.targetIndex][0];
      this.markedCells[0][1] = this.targetCells[this.targetIndex][1];
      this.markedCount = 1;
   }

   /**
    * Clears the screen and paints the selected game. Drinking and stealing draw their message box
    * inside their own painters, so those cases return here.
    */
   public final void onDraw(Graphics graphics) {
      Role.drawBlockBackground(graphics, 0, 0, 240, 320);
      Role.needRedraw = true;
      switch (gameType) {
         case 0:
            this.paintHunting(graphics);
            if (this.showingMessage) {
               this.drawMessage(graphics);
               return;
            }
            break;
         case 1:
            this.paintMining(graphics);
            if (this.showingMessage) {
               this.drawMessage(graphics);
               return;
            }
            break;
         case 2:
            this.paintDrinking(graphics);
            return;
         case 3:
            this.paintSteal(graphics);
            return;
         case 4:
            this.paintPharmacy(graphics);
            if (this.showingMessage) {
               this.drawMessage(graphics);
               return;
            }
            break;
         case 5:
            this.paintForging(graphics);
            if (this.showingMessage) {
               this.drawMessage(graphics);
               return;
            }
            break;
         case 6:
            this.paintGathering(graphics);
            if (this.showingMessage) {
               this.drawMessage(graphics);
            }
            break;
         default:
            break;
      }

   }

   public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      Role.drawPanelSimple(graphics, x, y, width, height);
   }

   /**
    * Paints the current medicine stage, then the message box on top of it.
    */
   private void paintPharmacy(Graphics graphics) {
      switch (this.pharmacyPhase) {
         case 0:
            this.paintRecipeShow(graphics);
            break;
         case 1:
            this.paintHerbPicking(graphics);
            break;
         case 2:
            this.paintRecipeSelect(graphics);
            break;
         default:
            break;
      }

      if (this.showingMessage) {
         this.drawMessage(graphics);
      }

   }

   /**
    * Paints recipe selection: scene, character, title, and a 5-column grid of the allowed drugs
    * with the selected one described above it.
    */
   private void paintRecipeSelect(Graphics graphics) {
      this.bandHeight = 110;
      this.background.drawBackground(graphics, 0, 10);
      this.background.drawForeground(graphics, 0, 10);
      drawBackdrop(graphics, this.bandHeight + 7, 0);
      drawBackdrop(graphics, this.bandHeight, 1);
      // animTick is reset each time it reaches 1, so the animation steps one frame per draw and
      // stops at the last frame.
      if (this.animPlaying) {
         ++this.animTick;
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         this.playerSprite.draw(graphics, 88, 130, action, frame);
         if (this.animTick == 1) {
            ++frame;
            if (frame == frameCount) {
               this.animPlaying = false;
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }

            this.animTick = 0;
         }
      } else {
         this.playerSprite.draw(graphics, 96, 140, 1, 0);
      }

      // Until the title rule finishes growing, the method returns before the recipes are drawn.
      int titleY = 5 + TextMetrics.metrics.getHeight() + 9;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210);
      }

      GoodsItem selected = (GoodsItem) this.recipes.elementAt(this.recipeIndex);
      drawItemDetail(graphics, selected);
      drawShelf(graphics, 32, 219);
      // Item images are centred in 35-pixel cells, using the selected item's image size for every
      // cell.
      int offsetX = 35 - selected.image.getWidth() >> 1;
      int offsetY = 35 - selected.image.getHeight() >> 1;

      for (int i = 0; i < this.recipes.size(); ++i) {
         int cellX = 32 + i % 5 * 35;
         int cellY = 219 + i / 5 * 35;
         graphics.drawImage(((GoodsItem) this.recipes.elementAt(i)).image, cellX + offsetX, cellY + offsetY, 0);
         if (i == this.recipeIndex) {
            this.drawFocus(graphics, cellX - 2, cellY - 2);
         }
      }

      GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
   }

   /**
    * Draws the selection frame. For mining and gathering it also draws an arrow next to the cell
    * for each open direction. Each arrow is one quarter-width square of the
    * tileImages[emptyTileIndex] strip, picked out by clip and offset: quarter 0 for up, 1 for
    * down, 2 for left and 3 for right. The arrows shift 3 pixels outward on the second blink
    * frame.
    */
   private void drawFocus(Graphics graphics, int x, int y) {
      if (gameType != 1 && gameType != 6) {
         if (this.focusFrame == 0) {
            graphics.drawImage(this.focusImages[this.focusFrame], x - 3, y - 3, 0);
         } else {
            graphics.drawImage(this.focusImages[this.focusFrame], x, y, 0);
         }
      } else {
         int width = tileImage.getWidth();
         int height = tileImage.getHeight();
         int arrowSize = this.tileImages[emptyTileIndex].getWidth() / 4;
         if (this.canMove(this.playerRow, this.playerCol, -1)) {
            int arrowX = x + (width - arrowSize) / 2;
            int arrowY = y - arrowSize - 3 * this.focusFrame;
            graphics.setClip(arrowX, arrowY, arrowSize, arrowSize);
            graphics.drawImage(this.tileImages[emptyTileIndex], arrowX, arrowY, 0);
         }

         if (this.canMove(this.playerRow, this.playerCol, -2)) {
            int arrowX = x + (width - arrowSize) / 2;
            int arrowY = y + height + 3 * this.focusFrame;
            graphics.setClip(arrowX, arrowY, arrowSize, arrowSize);
            graphics.drawImage(this.tileImages[emptyTileIndex], arrowX - arrowSize * 1, arrowY, 0);
         }

         if (this.canMove(this.playerRow, this.playerCol, -3)) {
            int arrowX = x - arrowSize - 3 * this.focusFrame;
            int arrowY = y + (height - arrowSize) / 2;
            graphics.setClip(arrowX, arrowY, arrowSize, arrowSize);
            graphics.drawImage(this.tileImages[emptyTileIndex], arrowX - arrowSize * 2, arrowY, 0);
         }

         if (this.canMove(this.playerRow, this.playerCol, -4)) {
            int arrowX = x + height + 3 * this.focusFrame;
            int arrowY = y + (height - arrowSize) / 2;
            graphics.setClip(arrowX, arrowY, arrowSize, arrowSize);
            graphics.drawImage(this.tileImages[emptyTileIndex], arrowX - arrowSize * 3, arrowY, 0);
         }

         graphics.setClip(0, 0, 240, 320);
         if (this.focusFrame == 0) {
            graphics.drawImage(this.focusImages[this.focusFrame], x - 5, y - 5, 0);
         } else {
            graphics.drawImage(this.focusImages[this.focusFrame], x - 2, y - 2, 0);
         }
      }

      // The blink pauses while a message is shown; otherwise the frame flips on every third draw.
      if (!this.showingMessage) {
         ++this.focusTick;
      }

      if (this.focusTick == 3) {
         this.focusTick = 0;
         this.focusFrame = this.focusFrame == 0 ? 1 : 0;
      }

   }

   /**
    * Draws the card frame with the item image centred in it, then the item name, the effect line
    * (which includes the bonus value when innerBonus is positive) and the wrapped description
    * lines.
    */
   private static void drawItemDetail(Graphics graphics, GoodsItem item) {
      int y = 20 + TextMetrics.metrics.getHeight();
      int width = CardAlbumScreen.cardFrames[0].getWidth();
      int height = CardAlbumScreen.cardFrames[0].getHeight();
      graphics.drawImage(CardAlbumScreen.cardFrames[1], 13, y, 0);
      graphics.drawImage(item.image, 13 + (width - item.image.getWidth() >> 1), y + (height - item.image.getHeight() >> 1), 0);
      graphics.setColor(16777215);
      graphics.drawString(item.name, 60, y, 0);
      int lineY = y + TextMetrics.metrics.getHeight();
      String effect;
      if (item.innerBonus <= 0) {
         effect = "\u4f5c\u7528: ";
      } else {
         effect = (new StringBuffer()).append("\u4f5c\u7528: +").append(item.innerBonus).append("\u751f\u547d").toString();
      }

      graphics.drawString(effect, 60, lineY, 0);
      lineY += TextMetrics.metrics.getHeight();

      for (int i = 0; i < item.lines.length; ++i) {
         graphics.drawString(item.lines[i], 60, lineY, 0);
         lineY += TextMetrics.metrics.getHeight();
      }

   }

   private void drawMessage(Graphics graphics) {
      int boxWidth = TextMetrics.metrics.stringWidth(this.messageLines[0]) + 20;

      for (int i = 0; i < this.messageLines.length; ++i) {
         boxWidth = Math.max(TextMetrics.metrics.stringWidth(this.messageLines[i]) + 20, boxWidth);
      }

      int boxHeight = TextMetrics.metrics.getHeight() * this.messageLines.length + 20;
      int x = 240 - boxWidth >> 1;
      int y = 320 - boxHeight >> 1;
      drawPanel(graphics, x, y, boxWidth, boxHeight);
      x += 10;
      y += 10;
      graphics.setColor(16777215);

      for (int i = 0; i < this.messageLines.length; ++i) {
         graphics.drawString(this.messageLines[i], x, y, 0);
         y += TextMetrics.metrics.getHeight();
      }

   }

   /**
    * Paints the memorising stage: the shuffled recipe herbs on the shelf and the time gauge.
    * Drawing the gauge is what counts timeLeft down, and checkTimeout moves to picking when it
    * reaches 0.
    */
   private void paintRecipeShow(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 40);
      this.background.drawForeground(graphics, 0, 40);
      drawBackdrop(graphics, 75, 0);
      drawBackdrop(graphics, 125, 1);
      if (this.animPlaying) {
         ++this.animTick;
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         this.playerSprite.draw(graphics, 88, 130, action, frame);
         if (this.animTick == 1) {
            ++frame;
            if (frame == frameCount) {
               this.animPlaying = false;
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }

            this.animTick = 0;
         }
      } else {
         this.playerSprite.draw(graphics, 96, 110, 1, 0);
      }

      int titleY = 5 + TextMetrics.metrics.getHeight() + 9;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210);
         GraphicsUtil.drawOutlinedText(graphics, "\u8bf7\u8bb0\u4f4f\u836f\u6750\u987a\u5e8f",
               (240 - TextMetrics.metrics.stringWidth("\u8bf7\u8bb0\u4f4f\u836f\u6750\u987a\u5e8f")) / 2, titleY + 3, 6178475, 16777215, 0);
      }

      drawShelf(graphics, 32, 240);

      for (int i = 0; i < recipe.length; ++i) {
         int cellX = i % 5 * 35;
         int cellY = i / 5 * 35;
         // recipe holds herb ids counted from 1, so the image index is the id minus 1.
         int x = cellX + (35 - this.herbImages[recipe[i] - 1].getWidth() >> 1);
         int y = cellY + (35 - this.herbImages[recipe[i] - 1].getHeight() >> 1);
         graphics.drawImage(this.herbImages[recipe[i] - 1], 32 + x, 240 + y, 0);
      }

      this.drawGauge(graphics, 240 - gaugeImages[1].getWidth() * 6 >> 1, 204);
   }

   /**
    * Paints the picking stage: the shelf of all ten herbs, the pick-order number on each picked
    * herb, the cursor frame and the toolbar.
    */
   private void paintHerbPicking(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 40);
      this.background.drawForeground(graphics, 0, 40);
      drawBackdrop(graphics, 60, 0);
      drawBackdrop(graphics, 120, 1);
      if (this.pickAnimPlaying) {
         ++this.animTick;
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         this.playerSprite.draw(graphics, 90, 117, action, frame);
         if (this.animTick == 1) {
            ++frame;
            if (frame == frameCount) {
               this.pickAnimPlaying = false;
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }

            this.animTick = 0;
         }
      } else {
         this.playerSprite.draw(graphics, 96, 110, 1, 0);
      }

      int titleY = 5 + TextMetrics.metrics.getHeight() + 9;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u914d\u836f", 16777215, 15, titleY, 210);
      }

      int width = tileImage.getWidth();
      int height = tileImage.getHeight();
      // The shelf is centred horizontally and sits above the bottom buttons.
      int shelfX = 240 - width * 5 >> 1;
      TextMetrics.metrics.getHeight();
      int shelfY = 320 - height * 2 - 10 - Role.buttonImage.getHeight();
      drawShelf(graphics, shelfX, shelfY);

      for (int i = 0; i < this.pickOrder.length; ++i) {
         int cellX = i % 5 * width;
         int cellY = i / 5 * height;
         int x = cellX + (width - this.herbImages[this.pickOrder[i]].getWidth() >> 1);
         int y = cellY + (height - this.herbImages[this.pickOrder[i]].getHeight() >> 1);
         graphics.drawImage(this.herbImages[this.pickOrder[i]], shelfX + x, shelfY + y, 0);

         // A picked herb id minus 1 equals its shelf slot because pickOrder is the identity, so
         // slot i shows the number n + 1 of the pick that chose it.
         for (int n = 0; n < this.placedCount; ++n) {
            if (this.playerPicks[n] - 1 == i) {
               String number = Integer.toString(n + 1);
               // digitImage is a strip of 11 glyphs, each an eleventh of its width; the number is
               // aligned to the bottom-right corner of the cell.
               GraphicsUtil.drawNumberImages(graphics, this.digitImage, 11, number,
                     shelfX + x + width - this.digitImage.getWidth() / 11 * number.length() - 1,
                     shelfY + y + height - this.digitImage.getHeight() - 1);
            }
         }

         if (this.cursorSlot == i) {
            this.drawFocus(graphics, shelfX + x - 1, shelfY + y - 1);
         }
      }

      GraphicsUtil.drawToolbarButtons(graphics, 7, 6);
   }

   /**
    * Draws a 5 x 2 grid of tileImage cells at (x, y) and 2-pixel lines along its bottom and right
    * edges.
    */
   private static void drawShelf(Graphics graphics, int x, int y) {
      int width = tileImage.getWidth();
      int height = tileImage.getHeight();

      for (int i = 0; i < 10; ++i) {
         int cellX = i % 5 * width;
         int cellY = i / 5 * height;
         graphics.drawImage(tileImage, x + cellX, y + cellY, 0);
      }

      graphics.setColor(13619694);
      graphics.fillRect(x, y + height * 2, width * 5, 2);
      graphics.fillRect(x + width * 5, y, 2, height * 2);
   }

   /**
    * Only the memorising stage reacts to time: at 0 it switches to picking, whether the gauge ran
    * out or key -5 zeroed timeLeft.
    */
   private void checkTimeout() {
      switch (this.pharmacyPhase) {
         case 0:
            if (this.timeLeft <= 0) {
               this.pharmacyPhase = 1;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Loads the herb images, the digit strip, the focus frames and the drug recipes the player may
    * make. A drug is listed when column 4 of the drug table, parsed as a number, is at most the
    * medicine skill.
    */
   private void loadPrepareImages() throws Exception {
      if (this.herbImages == null) {
         this.herbImages = new Image[10];
      }

      for (int i = 0; i < this.herbImages.length; ++i) {
         this.herbImages[i] = GraphicsUtil.loadImage(this.herbImages[i], "/smallGame/pharmacy/" + i + ".png");
      }

      this.digitImage = GraphicsUtil.loadImage(this.digitImage, "/role/block/sum.png");
      int skill = MainCanvas.instance.player.medicineSkill;
      GoodsItem.beginLoad(1);
      String[] requiredSkills = GoodsItem.drugTable.getColumn(4);
      this.recipes = new Vector();

      for (int i = 0; i < requiredSkills.length; ++i) {
         if (Integer.parseInt(requiredSkills[i]) <= skill) {
            // Drug ids start at 1, one per table row; descriptions are split at '|' to fit 170
            // pixels.
            GoodsItem item = new GoodsItem(i + 1, 1);
            item.lines = GraphicsUtil.splitTextByWidth(item.rawText, '|', 170);
            this.recipes.addElement(item);
         }
      }

      GoodsItem.endLoad(1);

      // Drug images are loaded after endLoad, one per listed recipe, by the item's index.
      for (int i = 0; i < this.recipes.size(); ++i) {
         GoodsItem item = (GoodsItem) this.recipes.elementAt(i);
         item.image = GraphicsUtil.loadImage(item.image, "/drug/" + item.index + ".png");
      }

      if (this.focusImages == null) {
         this.focusImages = new Image[2];
      }

      this.focusImages[0] = GraphicsUtil.loadImage(this.focusImages[0], "/smallGame/focus_0.png");
      this.focusImages[1] = GraphicsUtil.loadImage(this.focusImages[1], "/smallGame/focus_1.png");
   }

   /**
    * Handles the picking stage. While the result shows, any key adds 2 medicine skill (up to 100)
    * and leaves. Key -7 undoes the last pick, keys -6 and -5 add the herb under the cursor unless
    * it is already picked, and the arrow keys move the cursor.
    */
   private void handleChoiceKey(int key) {
      if (this.showingMessage) {
         MainCanvas.instance.player.medicineSkill = Math.min(MainCanvas.instance.player.medicineSkill + 2, 100);
         returnToMain();
         return;
      }

      switch (key) {
         case -7:
            // Undo only lowers the count; the old entry is overwritten by the next pick.
            if (this.placedCount > 0) {
               --this.placedCount;
               return;
            }
            break;
         case -6:
         case -5: {
            boolean alreadyPicked = false;

            for (int i = 0; i < this.placedCount; ++i) {
               if (this.cursorSlot == this.playerPicks[i] - 1) {
                  alreadyPicked = true;
                  break;
               }
            }

            if (this.placedCount < this.playerPicks.length && !alreadyPicked) {
               this.playerSprite.setAction(this.pickAction);
               this.playerSprite.setFrame(0);
               this.pickAnimPlaying = true;
               this.playerPicks[this.placedCount] = this.pickOrder[this.cursorSlot] + 1;
               ++this.placedCount;
               // The last pick ends the round, and the picks are compared in order against recipe.
               if (this.placedCount >= this.playerPicks.length) {
                  this.pickAnimPlaying = false;
                  if (this.picksMatchRecipe()) {
                     GoodsItem item = (GoodsItem) this.recipes.elementAt(this.recipeIndex);
                     String text = (new StringBuffer()).append("\u83b7\u5f97").append(item.name).toString();
                     // Reward points are 5 per point of item value, at most 20, so value 3 gives
                     // 15. A random share goes to palm skill up to its cap and the rest to inner
                     // skill up to its cap; 15 points with 6 to palm leaves 9 for inner.
                     int points = Math.min(item.value, 4) * 5;
                     int palm = Math.min(GraphicsUtil.randomInRange(1, points), MainCanvas.instance.player.palmCap - MainCanvas.instance.player.palmSkill);
                     if (palm > 0) {
                        MainCanvas.instance.player.palmSkill += palm;
                        text = (new StringBuffer()).append(text).append("|\u638c\u6cd5+").append(palm).toString();
                     }

                     int inner = Math.min(MainCanvas.instance.player.innerCap - MainCanvas.instance.player.innerSkill, points - palm);
                     if (inner > 0) {
                        MainCanvas.instance.player.innerSkill += inner;
                        text = (new StringBuffer()).append(text).append("|\u5185\u529f+").append(inner).toString();
                     }

                     MainCanvas.instance.player.onAnimate();
                     this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
                     // The drug goes into the inventory, resultValue records its id, and
                     // grantRewards uses up the picked herbs.
                     InventoryPanel.addItem(item);
                     resultValue = item.index;
                     this.grantRewards();
                  } else {
                     this.messageLines = GraphicsUtil.splitTextByWidth("\u914d\u836f\u5931\u8d25", '|', 220);
                  }

                  this.showingMessage = true;
               }
            }
            break;
         }
         case -4:
            // Keys -4 and -3 step through slots 0-9 in a line, crossing between rows at the row
            // ends; keys -2 and -1 both jump to the other row by 5.
            if (this.cursorSlot < 9) {
               ++this.cursorSlot;
               return;
            }
            break;
         case -3:
            if (this.cursorSlot > 0) {
               --this.cursorSlot;
               return;
            }
            break;
         case -2:
         case -1:
            if (this.cursorSlot >= 5) {
               this.cursorSlot -= 5;
               return;
            }

            this.cursorSlot += 5;
            return;
         default:
            break;
      }
   }

   /**
    * Handles recipe selection. Key -7 closes a message or leaves without charging game time. Key
    * -5 builds the shuffled recipe and starts memorising only if the inventory holds all its
    * herbs. The arrow keys move the selection in the 5-column grid.
    */
   private void handleStealKey(int key) {
      switch (key) {
         case -7:
            if (this.showingMessage) {
               this.showingMessage = false;
               return;
            }

            timeCost = 0;
            returnToMain();
            return;
         case -6:
            if (this.showingMessage) {
               return;
            }
            break;
         case -5:
            if (this.showingMessage) {
               this.showingMessage = false;
               return;
            }

            // pickIngredients runs before the stock check, so recipe is replaced even when the
            // recipe is then rejected.
            this.pickIngredients();
            if (!this.hasIngredients(recipe)) {
               this.messageLines = GraphicsUtil.splitTextByWidth("\u836f\u6750\u4e0d\u8db3\uff0c\u4e0d\u80fd\u914d\u5236\u6b64\u836f\u3002", '|', 220);
               this.showingMessage = true;
               return;
            }

            this.pharmacyPhase = 0;
            break;
         case -4:
            if (this.showingMessage) {
               return;
            }

            // Keys -4 and -3 step by 1 within the list; key -2 moves down 5 only from the first
            // row and only if that item exists, and key -1 moves up 5 only from the second row.
            if (this.recipeIndex < this.recipes.size() - 1) {
               ++this.recipeIndex;
               return;
            }
            break;
         case -3:
            if (this.showingMessage) {
               return;
            }

            if (this.recipeIndex > 0) {
               --this.recipeIndex;
               return;
            }
            break;
         case -2:
            if (this.showingMessage) {
               return;
            }

            if (this.recipeIndex / 5 < 1 && this.recipeIndex + 5 < this.recipes.size()) {
               this.recipeIndex += 5;
               return;
            }
            break;
         case -1:
            if (this.showingMessage) {
               return;
            }

            if (this.recipeIndex / 5 > 0 && this.recipeIndex - 5 >= 0) {
               this.recipeIndex -= 5;
               return;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Sets recipe to the herb ids of the selected drug, shuffles it in place and sizes playerPicks
    * to match. Drug index 8 needs all ten herbs; an index outside 1-8 leaves recipe as it was.
    */
   private void pickIngredients() {
      GoodsItem item = (GoodsItem) this.recipes.elementAt(this.recipeIndex);
      switch (item.index) {
         case 1:
            recipe = new int[]{3, 10};
            break;
         case 2:
            recipe = new int[]{3, 4, 5};
            break;
         case 3:
            recipe = new int[]{4, 5, 10};
            break;
         case 4:
            recipe = new int[]{2, 4, 6, 10};
            break;
         case 5:
            recipe = new int[]{3, 5, 6, 10};
            break;
         case 6:
            recipe = new int[]{1, 4, 5, 6, 8};
            break;
         case 7:
            recipe = new int[]{1, 2, 6, 7, 9, 10};
            break;
         case 8:
            recipe = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
            break;
         default:
            break;
      }

      // shuffle the order the player has to remember
      for (int i = recipe.length - 1; i > 0; --i) {
         int j = GraphicsUtil.randomInRange(0, i);
         int swap = recipe[j];
         recipe[j] = recipe[i];
         recipe[i] = swap;
      }

      // The length of playerPicks is the number of picks handleChoiceKey accepts.
      this.playerPicks = new int[recipe.length];
   }

   /**
    * Routes keys by medicine stage; during memorising, key -5 zeroes timeLeft to skip the rest of
    * the memorising time.
    */
   private void handleKey(int key) {
      switch (this.pharmacyPhase) {
         case 0:
            if (key == -5) {
               this.timeLeft = 0;
               return;
            }
            break;
         case 1:
            this.handleChoiceKey(key);
            return;
         case 2:
            this.handleStealKey(key);
            break;
         default:
            break;
      }

   }

   /**
    * Order matters: the picks must equal recipe position by position. handleChoiceKey calls this
    * only after playerPicks is full.
    */
   private boolean picksMatchRecipe() {
      for (int i = 0; i < recipe.length; ++i) {
         if (this.playerPicks[i] != recipe[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Paints stealing: scene, both characters, title, gauge, the horizontal bar with its target
    * zone, the vertical bar at cursorX with its zone, and the round marker. While the title is
    * still animating it sets stage 2, so the marker starts moving during the title.
    */
   private void paintSteal(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 60);
      this.background.drawForeground(graphics, 0, 60);
      this.bandHeight = 55;
      drawBackdrop(graphics, this.bandHeight, 0);
      drawBackdrop(graphics, 140, 1);
      this.playerSprite.draw(graphics, 76, 112, 1, 0);
      this.targetSprite.draw(graphics, 100, 117, this.targetAction, 0);
      int titleY = 10 + TextMetrics.metrics.getHeight() + 2;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u5077\u7a83", 16777215, 15, titleY, 210)) {
            this.stealPhase = 2;
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u5077\u7a83", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u5077\u7a83", 16777215, 15, titleY, 210);
      }

      // The gauge call also counts the steal timer down.
      this.drawGauge(graphics, 240 - gaugeImages[1].getWidth() * 6 >> 1, 320 - gaugeImages[1].getHeight() - 5);
      int capWidth = this.barImages[0].getWidth();
      this.drawBarFrame(graphics, 37, 228, 166);
      this.drawFillBarWithKind(graphics, 37 + capWidth, 231, 166, 1);
      this.drawFillBarWithKind(graphics, this.hTargetX, this.hTargetY, this.hTargetWidth, 0);
      // The vertical bar is drawn at cursorX, so it slides along with the horizontal movement in
      // stage 3.
      this.drawBarRight(graphics, this.cursorX - 3, 186, 87);
      this.drawFillBarAltWithKind(graphics, this.cursorX, 195, 87, 1);
      this.drawFillBarAltWithKind(graphics, this.cursorX, this.vTargetY + 1, this.vTargetHeight, 0);
      graphics.setColor(65280);
      graphics.fillArc(this.markerX, this.markerY, 11, 11, 0, 360);
      if (this.showingMessage) {
         this.drawMessage(graphics);
      }

   }

   /**
    * Moves the active marker and resolves the attempt. Stage 2 bounces markerY between 194 and
    * 270, stage 3 bounces cursorX between 46 and 201 with markerX following, and stage 4 scores
    * the result; a timeout forces stage 4. The message set at the end stops later updates, so the
    * result is applied only once.
    */
   private void updateSteal() {
      if (this.showingMessage) {
         return;
      }

      if (this.timeLeft <= 0) {
         this.stealPhase = 4;
      }

      if (this.stealPhase == 2) {
         if (this.movingForward) {
            if (this.markerY <= 270) {
               this.markerY += this.vSpeed;
               if (this.markerY >= 270) {
                  this.markerY = 270;
                  this.movingForward = false;
               }
            }
         } else if (this.markerY >= 194) {
            this.markerY -= this.vSpeed;
            if (this.markerY <= 194) {
               this.markerY = 194;
               this.movingForward = true;
            }
         }
      } else if (this.stealPhase == 3) {
         if (this.movingForward) {
            if (this.cursorX <= 201) {
               this.cursorX += this.hSpeed;
               if (this.cursorX >= 201) {
                  this.cursorX = 201;
                  this.movingForward = false;
               }
            }

            this.markerX = this.cursorX;
            return;
         }

         if (this.cursorX >= 46) {
            this.cursorX -= this.hSpeed;
            if (this.cursorX <= 46) {
               this.cursorX = 46;
               this.movingForward = true;
            }
         }

         this.markerX = this.cursorX;
      } else if (this.stealPhase == 4) {
         this.timerRunning = false;
         int result = this.checkSneakHit();
         String text = null;
         // Results 0 and 1 only show a message. Result 2 rolls against stealScore: a roll at or
         // below stealScore pays money, and a higher roll gives a random item from pickRareItem.
         if (result == 0) {
            text = "\u88ab\u53d1\u73b0";
            resultValue = 0;
         } else if (result == 1) {
            text = "\u672a\u6210\u529f";
            resultValue = 1;
         } else if (result == 2) {
            int roll = GraphicsUtil.randomInRange(0, 100);
            if (roll >= 0 && roll <= this.stealScore) {
               // Money is 100 plus twice the stealth skill, so stealth 30 gives 160. Ten skill
               // points go first to darts skill (a random 1 to 10, capped) and the rest to palm
               // skill.
               int money = 100 + 2 * MainCanvas.instance.player.stealthSkill;
               InventoryPanel.addMoney(money);
               text = (new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1: ").append(money).toString();
               int hidden = Math.min(MainCanvas.instance.player.dartsCap - MainCanvas.instance.player.dartsSkill, GraphicsUtil.randomInRange(1, 10));
               int rest = 10 - hidden;
               if (hidden > 0) {
                  MainCanvas.instance.player.dartsSkill += hidden;
                  text = (new StringBuffer()).append(text).append("|\u6697\u5668+").append(hidden).toString();
               }

               int palm = Math.min(MainCanvas.instance.player.palmCap - MainCanvas.instance.player.palmSkill, rest);
               if (palm > 0) {
                  MainCanvas.instance.player.palmSkill += palm;
                  text = (new StringBuffer()).append(text).append("|\u638c\u6cd5+").append(palm).toString();
               }

               MainCanvas.instance.player.onAnimate();
               // Stealth rises by 2 and is clamped to 100.
               if (MainCanvas.instance.player.stealthSkill < 100) {
                  MainCanvas.instance.player.stealthSkill += 2;
               }

               if (MainCanvas.instance.player.stealthSkill > 100) {
                  MainCanvas.instance.player.stealthSkill = 100;
               }

               resultValue = 2;
            } else {
               // Item branch: 15 points are split between lightness skill (random share, capped)
               // and palm skill.
               GoodsItem item = pickRareItem();
               item.loadImage();
               InventoryPanel.addItem(item);
               text = (new StringBuffer()).append("\u83b7\u5f97\u5b9d\u7269: ").append(item.name).toString();
               int lightness = Math.min(MainCanvas.instance.player.lightnessCap - MainCanvas.instance.player.lightnessSkill, GraphicsUtil.randomInRange(1, 15));
               int rest = 15 - lightness;
               if (lightness > 0) {
                  MainCanvas.instance.player.lightnessSkill += lightness;
                  text = (new StringBuffer()).append(text).append("|\u8f7b\u529f+").append(lightness).toString();
               }

               int palm = Math.min(MainCanvas.instance.player.palmCap - MainCanvas.instance.player.palmSkill, rest);
               if (palm > 0) {
                  MainCanvas.instance.player.palmSkill += palm;
                  text = (new StringBuffer()).append(text).append("|\u638c\u6cd5+").append(palm).toString();
               }

               MainCanvas.instance.player.onAnimate();
               if (MainCanvas.instance.player.stealthSkill < 100) {
                  MainCanvas.instance.player.stealthSkill += 2;
               }

               if (MainCanvas.instance.player.stealthSkill > 100) {
                  MainCanvas.instance.player.stealthSkill = 100;
               }

               resultValue = 3;
            }
         }

         this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
         this.showingMessage = true;
      }
   }

   /**
    * Picks a random row of the steal table and builds the item given by its id (column 1) and
    * category (column 2); the table is cleared after reading.
    */
   public static GoodsItem pickRareItem() {
      DataTable table = new DataTable("/steal.tb");
      String[] row = table.getRow(GraphicsUtil.randomInRange(0, table.rowCount));
      int type = Integer.parseInt(row[2]);
      int id = Integer.parseInt(row[1]);
      table.clear();
      GoodsItem item = new GoodsItem(id, type);
      GoodsItem.endLoad(type);
      return item;
   }

   /**
    * Draws text centred at the top with a 210-pixel rule below it.
    */
   public static void drawTitle(Graphics graphics, String text) {
      GraphicsUtil.drawOutlinedText(graphics, text, 240 - TextMetrics.metrics.stringWidth(text) >> 1, 4, 6178475, 16777215, 0);
      graphics.setColor(16777215);
      graphics.fillRect(15, 4 + TextMetrics.metrics.getHeight(), 210, 1);
   }

   /**
    * Tiles image across length pixels, cropping the last piece. Example: a 30-pixel image over 70
    * pixels draws pieces of 30, 30 and 10. A length of 0 or less draws nothing.
    */
   private static void drawBarWithImage(Graphics graphics, int x, int y, int length, Image image) {
      int width = image.getWidth();
      int drawX = x;
      int piece = Math.min(width, length);

      while (length > 0) {
         GraphicsUtil.drawImageAt(graphics, image, 0, 0, piece, image.getHeight(), drawX, y);
         length -= piece;
         drawX += piece;
         piece = Math.min(width, length);
      }

   }

   /**
    * Loads the three fill images used by the stealing bars.
    */
   private void loadDrinkImages() throws Exception {
      this.drinkBarImages = new Image[3];

      for (int i = 0; i < this.drinkBarImages.length; ++i) {
         this.drinkBarImages[i] = GraphicsUtil.loadImage(this.drinkBarImages[i], "/smallGame/drink_" + i + ".png");
      }

   }

   /**
    * Handles stealing keys. Once the result shows, any key leaves. Key -5 first stops the vertical
    * marker (stage 2 to 3), then the horizontal bar (stage 3 to 4).
    */
   private void handleSneakKey(int key) {
      if (this.showingMessage) {
         returnToMain();
         return;
      }

      switch (key) {
         case -5:
            if (this.stealPhase == 2) {
               this.stealPhase = 3;
               return;
            }

            if (this.stealPhase == 3) {
               this.stealPhase = 4;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Loads the barrel icon, the static pointer image and the three zone fills for drinking.
    */
   private void loadDrinkAssets() throws Exception {
      this.barrelImage = GraphicsUtil.loadImage(this.barrelImage, "/smallGame/drink/barrel.png");
      pointerImage = GraphicsUtil.loadImage(pointerImage, "/smallGame/drink/point.png");
      this.drinkBarImages = new Image[3];

      for (int i = 0; i < this.drinkBarImages.length; ++i) {
         this.drinkBarImages[i] = GraphicsUtil.loadImage(this.drinkBarImages[i], "/smallGame/drink_" + i + ".png");
      }

   }

   /**
    * Draws a horizontal bar frame: the cap at x, the middle image tiled over length pixels, then
    * the cap again with transform 2 at the far end. The frame spans length plus the widths of both
    * caps.
    */
   private void drawBarFrame(Graphics graphics, int x, int y, int length) {
      graphics.drawImage(this.barImages[0], x, y, 0);
      int drawX = x + this.barImages[0].getWidth();
      int piece = Math.min(length, this.barImages[1].getWidth());
      int remaining = length;

      while (remaining > 0) {
         GraphicsUtil.drawImageAt(graphics, this.barImages[1], 0, 0, piece, this.barImages[1].getHeight(), drawX, y);
         drawX += piece;
         remaining -= piece;
         piece = Math.min(remaining, this.barImages[1].getWidth());
      }

      GraphicsUtil.getInstance().drawRegion(graphics, this.barImages[0], 0, 0, this.barImages[0].getWidth(), this.barImages[0].getHeight(), 2, drawX, y);
   }

   /**
    * Vertical counterpart of drawBarFrame; it draws with transform 5 and steps down by the tiled
    * piece length.
    */
   private void drawBarRight(Graphics graphics, int x, int y, int length) {
      Image cap = this.barImages[0];
      GraphicsUtil.getInstance().drawRegion(graphics, cap, 0, 0, cap.getWidth(), cap.getHeight(), 5, x, y);
      int drawY = y + cap.getWidth();
      int piece = Math.min(length, this.barImages[1].getWidth());
      int remaining = length;
      Image middle = this.barImages[1];

      while (remaining > 0) {
         GraphicsUtil.getInstance().drawRegion(graphics, middle, 0, 0, middle.getWidth(), middle.getHeight(), 5, x, drawY);
         drawY += piece;
         remaining -= piece;
         piece = Math.min(remaining, this.barImages[1].getWidth());
      }

      GraphicsUtil.getInstance().drawRegion(graphics, cap, 0, 0, cap.getWidth(), cap.getHeight(), 7, x, drawY);
   }

   /**
    * Draws a horizontal fill of length pixels. Kind 1 is a plain fill using drinkBarImages[0];
    * kind 0 is a target zone using drinkBarImages[1] between end caps cut from drinkBarImages[2].
    * The 10-pixel left cap overlaps the fill by 2 pixels, because x moves on by only 8.
    */
   private void drawFillBarWithKind(Graphics graphics, int x, int y, int length, int kind) {
      if (kind == 0) {
         GraphicsUtil.drawImageAt(graphics, this.drinkBarImages[2], 0, 0, 10, this.drinkBarImages[2].getHeight(), x, y);
         x += 8;
      }

      Image image;
      if (kind == 0) {
         image = this.drinkBarImages[1];
      } else {
         image = this.drinkBarImages[0];
      }

      int drawX = x;
      int piece = Math.min(length, image.getWidth());
      int remaining = length;

      while (remaining > 0) {
         GraphicsUtil.drawImageAt(graphics, image, 0, 0, piece, image.getHeight(), drawX, y);
         drawX += piece;
         remaining -= piece;
         piece = Math.min(remaining, image.getWidth());
      }

      if (kind == 0) {
         GraphicsUtil.getInstance().drawRegion(graphics, this.drinkBarImages[2], 0, 0, 8, this.drinkBarImages[2].getHeight(), 2, drawX, y);
      }

   }

   /**
    * Vertical counterpart of drawFillBarWithKind; it draws with transform 5 and steps down.
    */
   private void drawFillBarAltWithKind(Graphics graphics, int x, int y, int length, int kind) {
      if (kind == 0) {
         GraphicsUtil.getInstance().drawRegion(graphics, this.drinkBarImages[2], 0, 0, this.drinkBarImages[2].getWidth(), this.drinkBarImages[2].getHeight(), 5, x, y);
         y += 8;
      }

      Image image;
      if (kind == 0) {
         image = this.drinkBarImages[1];
      } else {
         image = this.drinkBarImages[0];
      }

      int drawY = y;
      int piece = Math.min(length, image.getWidth());
      int remaining = length;

      while (remaining > 0) {
         GraphicsUtil.getInstance().drawRegion(graphics, image, 0, 0, piece, image.getHeight(), 5, x, drawY);
         drawY += piece;
         remaining -= piece;
         piece = Math.min(remaining, image.getWidth());
      }

      if (kind == 0) {
         GraphicsUtil.getInstance().drawRegion(graphics, this.drinkBarImages[2], 0, 0, 8, this.drinkBarImages[2].getHeight(), 5, x, drawY);
      }

   }

   /**
    * Paints drinking: scene, character, title, drink count and drunk level, the bar with its
    * zones, the gauge and the pointer. The character steps one frame per draw while a drink plays
    * and rests on frame 0 otherwise.
    */
   private void paintDrinking(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 0);
      this.background.drawForeground(graphics, 0, 0);
      drawBackdrop(graphics, this.bandHeight, 0);
      drawBackdrop(graphics, 98, 1);
      ++this.animTick;
      int frame = this.playerSprite.frame;
      int frameCount = this.playerSprite.frameCount;
      int action = this.playerSprite.action;
      this.playerSprite.draw(graphics, 32, 80, action, frame);
      if (this.animTick == 1) {
         if (this.drinkAnimPlaying) {
            ++frame;
            if (frame == frameCount) {
               this.drinkAnimPlaying = false;
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }
         } else {
            this.playerSprite.setFrame(0);
         }

         this.animTick = 0;
      }

      int titleY = 10 + TextMetrics.metrics.getHeight() + 2;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u996e\u9152", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u996e\u9152", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u996e\u9152", 16777215, 15, titleY, 210);
      }

      graphics.drawImage(this.barrelImage, 10, titleY + 5, 0);
      graphics.setColor(16777215);
      graphics.drawString((new StringBuffer()).append("\u996e\u9152: ").append(this.drinkCount).toString(),
            10 + this.barrelImage.getWidth() + 3, titleY + 7, 0);
      // The drunk level is right-aligned using the width of its widest value, so the text does not
      // shift as the number changes.
      int drunkX = 240 - TextMetrics.metrics.stringWidth("\u9189\u611f: 100/100") - 10;
      graphics.drawString((new StringBuffer()).append("\u9189\u611f: ").append(this.drunkLevel).append("/100").toString(), drunkX,
            titleY + 7, 0);
      // The bar frame is centred for 150 pixels plus two caps, and the fills start 7 pixels in
      // from its left edge.
      int barX = 240 - (150 + this.barImages[0].getWidth() * 2) >> 1;
      this.drawBarFrame(graphics, barX, 256, 150);
      barX += 7;
      // Layers are drawn in the order base, 4-pixel extension, good zone, best zone, zero-gain
      // zone, so the best zone stays visible on top of the good one.
      drawBarWithImage(graphics, barX, 258, 150, this.drinkBarImages[0]);
      drawBarWithImage(graphics, barX + 150, 258, 4, this.drinkBarImages[0]);
      drawBarWithImage(graphics, barX + this.goodZone[0], 258, this.goodZone[1], this.drinkBarImages[2]);
      drawBarWithImage(graphics, barX + this.bestZone[0], 258, this.bestZone[1], this.drinkBarImages[1]);
      drawBarWithImage(graphics, barX + this.trapZoneX, 258, 10, this.drinkBarImages[1]);
      this.drawGauge(graphics, 240 - gaugeImages[1].getWidth() * 6 >> 1, 320 - gaugeImages[1].getHeight() - 10);
      graphics.drawImage(pointerImage, barX + this.pointerX, 266 - pointerImage.getHeight(), 0);
      if (this.showingMessage) {
         this.drawMessage(graphics);
      }

   }

   /**
    * Bounces the pointer while the round lasts. Once drunkLevel reaches 100 or time runs out with
    * no message up, it builds the summary and grants inner and darts skill.
    */
   private void updateDrinking() {
      if (this.showingMessage) {
         return;
      }

      if (this.drunkLevel < 100 && this.timeLeft > 0) {
         if (this.pointerForward) {
            this.pointerX += this.pointerSpeed;
            // The pointer's left edge runs from minus half its width to 150 minus half its width,
            // so its centre covers the whole bar.
            if (this.pointerX >= 150 - pointerImage.getWidth() / 2) {
               this.pointerForward = false;
               this.pointerX = 150 - pointerImage.getWidth() / 2;
            }
         } else {
            this.pointerX -= this.pointerSpeed;
            if (this.pointerX <= -pointerImage.getWidth() / 2) {
               this.pointerForward = true;
               this.pointerX = -pointerImage.getWidth() / 2;
            }
         }

         return;
      }

      String text = (new StringBuffer()).append("\u996e\u9152: ").append(this.drinkCount).toString();
      // Points are 5 for every three drinks past 10, at most 15: 19 drinks give (19 - 10) / 3 = 3,
      // so 15 points.
      int points = Math.min(3, (this.drinkCount - 10) / 3) * 5;
      int inner = Math.min(MainCanvas.instance.player.innerCap - MainCanvas.instance.player.innerSkill, GraphicsUtil.randomInRange(1, points));
      int rest = points - inner;
      if (inner > 0) {
         MainCanvas.instance.player.innerSkill += inner;
         text = (new StringBuffer()).append(text).append("|\u5185\u529f+").append(inner).toString();
      }

      int hidden = Math.min(MainCanvas.instance.player.dartsCap - MainCanvas.instance.player.dartsSkill, rest);
      if (hidden > 0) {
         MainCanvas.instance.player.dartsSkill += hidden;
         text = (new StringBuffer()).append(text).append("|\u6697\u5668+").append(hidden).toString();
      }

      MainCanvas.instance.player.onAnimate();
      this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
      // Forcing drunkLevel to 100 and timeLeft to 0 lets handleDrinkKey detect the end of the
      // round when the message is dismissed.
      this.drunkLevel = 100;
      this.timeLeft = 0;
      this.timerRunning = false;
      this.showingMessage = true;
      resultValue = this.drinkCount;
   }

   /**
    * Handles drinking. Any key dismisses the last message, resumes the timer and moves the zones;
    * if the round is over it also adds 2 drinking skill and leaves. Key -5 drinks: the pointer's
    * centre is scored against the zones and the gain is shown.
    */
   private void handleDrinkKey(int key) {
      if (this.showingMessage) {
         this.showingMessage = false;
         this.timerRunning = true;
         this.placeDrinkZones();
         if (this.timeLeft == 0 || this.drunkLevel == 100) {
            resultValue = this.drinkCount;
            MainCanvas.instance.player.drinkingSkill = Math.min(MainCanvas.instance.player.drinkingSkill + 2, 100);
            returnToMain();
         }

         return;
      }

      if (key == -5) {
         this.drinkAnimPlaying = true;
         // advance the pointer by the time passed since the last frame
         long elapsed = Math.abs(System.currentTimeMillis() - MainCanvas.lastFrameTime);
         // Worked example: 40 ms since the last frame at speed 14 adds 40 * 14 / 80 = 7 pixels,
         // and the shift stays in pointerX.
         int sinceFrame = (int) (elapsed % 80L);
         int catchUp = sinceFrame * this.pointerSpeed / 80;
         if (this.pointerForward) {
            this.pointerX += catchUp;
         } else {
            this.pointerX -= catchUp;
         }

         int center = this.pointerX + (pointerImage.getWidth() >> 1);
         int gain;
         // Zones are tested in the order best, good, then zero-gain (only above skill 30);
         // anything else adds 10. Each drink adds 0 to 10, so a round that reaches 100 takes at
         // least 10 drinks.
         if (center >= this.bestZone[0] && center <= this.bestZone[0] + this.bestZone[1]) {
            gain = 5;
         } else if (center >= this.goodZone[0] && center <= this.goodZone[0] + this.goodZone[1]) {
            gain = 7;
         } else if (MainCanvas.instance.player.drinkingSkill > 30 && center >= this.trapZoneX && center <= this.trapZoneX + 10) {
            gain = 0;
         } else {
            gain = 10;
         }

         this.showingMessage = true;
         this.messageLines = GraphicsUtil.splitTextByWidth((new StringBuffer()).append("\u9189\u611f: +").append(gain).toString(), '|', 220);
         this.timerRunning = false;
         this.drunkLevel += gain;
         ++this.drinkCount;
         if (this.drunkLevel >= 100 || this.timeLeft <= 0) {
            // Points here are 5 for every three drinks past 10, at most 20: 22 drinks give 4, so
            // 20 points, split between inner skill (random share, capped) and darts skill.
            int points = Math.min(4, (this.drinkCount - 10) / 3) * 5;
            String text = (new StringBuffer()).append("\u996e\u9152: ").append(this.drinkCount).toString();
            int inner = Math.min(MainCanvas.instance.player.innerCap - MainCanvas.instance.player.innerSkill, GraphicsUtil.randomInRange(1, points));
            int rest = points - inner;
            if (inner > 0) {
               MainCanvas.instance.player.innerSkill += inner;
               text = (new StringBuffer()).append(text).append("|\u5185\u529f+").append(inner).toString();
            }

            int hidden = Math.min(MainCanvas.instance.player.dartsCap - MainCanvas.instance.player.dartsSkill, rest);
            if (hidden > 0) {
               MainCanvas.instance.player.dartsSkill += hidden;
               text = (new StringBuffer()).append(text).append("|\u6697\u5668+").append(hidden).toString();
            }

            MainCanvas.instance.player.onAnimate();
            this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
            // The drinking partner, if there is one, gains friendship equal to half the drink
            // count.
            if (targetRole != null) {
               targetRole.friendship += this.drinkCount / 2;
            }

            this.drunkLevel = 100;
            this.timeLeft = 0;
         }
      }
   }

   /**
    * Loads the forging arrows 0-3, the five burst frames, the ball, the ore icon for the HUD and
    * the anvil.
    */
   private void loadFoundImages() throws Exception {
      if (this.arrowImages == null) {
         this.arrowImages = new Image[4];
      }

      for (int i = 0; i < this.arrowImages.length; ++i) {
         this.arrowImages[i] = GraphicsUtil.loadImage(this.arrowImages[i], "/smallGame/found/" + i + ".png");
      }

      if (this.effectImages == null) {
         this.effectImages = new Image[5];
      }

      for (int i = 0; i < this.effectImages.length; ++i) {
         this.effectImages[i] = GraphicsUtil.loadImage(this.effectImages[i], "/smallGame/found/effect_" + i + ".png");
      }

      this.ballImage = GraphicsUtil.loadImage(this.ballImage, "/smallGame/found/ball_0.png");
      this.oreIcon = GraphicsUtil.loadImage(this.oreIcon, "/smallGame/mining/0.png");
      this.anvilImage = GraphicsUtil.loadImage(this.anvilImage, "/smallGame/found/block.png");
   }

   /**
    * Paints forging: scene, character, title, anvil, hit and miss counts, balls left, the hit or
    * miss text, and the visible part of the track.
    */
   private void paintForging(Graphics graphics) {
      this.bandHeight = 90;
      this.background.drawBackground(graphics, 0, -40);
      this.background.drawForeground(graphics, 0, -40);
      drawBackdrop(graphics, this.bandHeight, 0);
      drawBackdrop(graphics, this.bandHeight, 1);
      if (this.animPlaying) {
         ++this.animTick;
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         this.playerSprite.draw(graphics, 85, 135, action, frame);
         if (this.animTick == 1) {
            ++frame;
            if (frame == frameCount) {
               this.animPlaying = false;
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }

            this.animTick = 0;
         }
      } else {
         this.playerSprite.draw(graphics, 85, 135, 1, 0);
      }

      int titleY = 10 + TextMetrics.metrics.getHeight() + 2;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u953b\u9020", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u953b\u9020", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u953b\u9020", 16777215, 15, titleY, 210);
      }

      graphics.drawImage(this.anvilImage, this.anvilX, this.anvilY, 0);
      // The miss count is right-aligned against the width of a sample string with a two-digit
      // number.
      int missX = 225 - TextMetrics.metrics.stringWidth("\u6210\u529f: 40");
      graphics.drawString((new StringBuffer()).append("\u6210\u529f: ").append(this.hits).toString(), 15, 10 + TextMetrics.metrics.getHeight() + 7, 0);
      graphics.drawString((new StringBuffer()).append("\u5931\u8d25: ").append(this.misses).toString(), missX, 10 + TextMetrics.metrics.getHeight() + 7, 0);
      graphics.drawImage(this.oreIcon, 86, 10 + TextMetrics.metrics.getHeight(), 0);
      graphics.drawString((new StringBuffer()).append(": ").append(this.ballsLeft).toString(), 83 + this.oreIcon.getWidth(), 10 + TextMetrics.metrics.getHeight() + 7, 0);
      if (this.forgeResult == 1) {
         this.drawResult(graphics, "\u6210\u529f");
      } else if (this.forgeResult == 2) {
         this.drawResult(graphics, "\u5931\u8d25");
      }

      int x = this.scrollX;
      int arrowOffsetX = this.ballImage.getWidth() - this.arrowImages[0].getWidth() >> 1;
      int arrowOffsetY = this.ballImage.getHeight() - this.arrowImages[0].getHeight() >> 1;
      int effectOffsetY = this.anvilImage.getHeight() - this.effectImages[0].getHeight() >> 1;
      int ballOffsetY = this.anvilImage.getHeight() - this.ballImage.getHeight() >> 1;

      // Walks the track from scrollX. Balls left of the screen are skipped, and the loop stops at
      // the first ball past the right edge, since every later ball lies further right.
      for (int i = 0; i < this.balls.length; ++i) {
         if (x + 35 >= 0) {
            if (x >= 240) {
               return;
            }

            // Playable balls show the ball and its arrow. A 100 entry draws nothing unless it is
            // the ball just hit, which plays the five burst frames in its place.
            if (this.balls[i][0] != 100) {
               graphics.drawImage(this.ballImage, x, this.anvilY + ballOffsetY, 0);
               graphics.drawImage(this.arrowImages[this.balls[i][1]], x + arrowOffsetX, this.anvilY + ballOffsetY + arrowOffsetY, 0);
            } else if (this.forgeResult == 1 && this.hitBall == i) {
               graphics.drawImage(this.effectImages[this.effectFrame], x, this.anvilY + effectOffsetY, 0);
               ++this.effectFrame;
               if (this.effectFrame == 5) {
                  this.forgeResult = 0;
               }
            }
         }

         x += this.ballSpacing;
      }

   }

   /**
    * Draws the hit or miss word rising 3 pixels per frame above the anvil and clears forgeResult
    * after three frames; handleForgeKey resets resultFrame.
    */
   private void drawResult(Graphics graphics, String text) {
      graphics.setColor(16711680);
      GraphicsUtil.drawOutlinedText(graphics, text, this.anvilX + 10, this.anvilY - TextMetrics.metrics.getHeight() - this.resultFrame * 3, 6178475, 16777215, 0);
      ++this.resultFrame;
      if (this.resultFrame >= 3) {
         this.forgeResult = 0;
      }

   }

   /**
    * Scrolls the track 10 pixels per update. It counts the current ball as missed once the ball
    * passes 10 pixels left of anvilX unanswered, and ends the round once the last index is 50
    * pixels past.
    */
   private void updateForging() {
      if (this.showingMessage) {
         return;
      }

      this.scrollX -= 10;
      if (this.scrollX + this.currentBall * this.ballSpacing < this.anvilX - 10) {
         if (this.balls[this.currentBall][2] == 0 && this.balls[this.currentBall][0] < 100) {
            this.balls[this.currentBall][2] = 1;
            ++this.misses;
         }

         this.advanceBall();
      }

      if (this.currentBall == this.balls.length - 1 && this.scrollX + this.currentBall * this.ballSpacing < this.anvilX - 50) {
         this.showingMessage = true;
         this.ballsLeft = 0;
         this.finishForging();
      }

   }

   /**
    * Chooses a forged item from the hit count and grants skills. Under 20 hits nothing is made and
    * no forging skill is gained; the ranges 20-30, 31-36, 37-43, 44-48 and 49 or more each draw
    * from their own list of ids. The item's value sets the points, so value 3 gives 5 * 3 / 2 = 7,
    * split between staff skill (random share, capped) and sword skill.
    */
   private void finishForging() {
      int rank = 0;
      this.rewardName = null;
      this.forgeSkillGain = 5;
      if (this.hits < 20) {
         this.forgeSkillGain = 0;
      } else if (this.hits >= 20 && this.hits < 31) {
         int[] ids = {1, 7};
         int pick = GraphicsUtil.randomInRange(0, ids.length);
         GoodsItem.beginLoad(2);
         GoodsItem item = new GoodsItem(ids[pick], 2);
         resultValue = item.index;
         rank = item.value;
         InventoryPanel.addItem(item);
         this.rewardName = item.name;
         GoodsItem.endLoad(2);
      } else if (this.hits >= 31 && this.hits < 37) {
         int[] ids = {3, 8, 16};
         int pick = GraphicsUtil.randomInRange(0, ids.length);
         GoodsItem.beginLoad(2);
         GoodsItem item = new GoodsItem(ids[pick], 2);
         resultValue = item.index;
         rank = item.value;
         InventoryPanel.addItem(item);
         this.rewardName = item.name;
         GoodsItem.endLoad(2);
      } else if (this.hits >= 37 && this.hits < 44) {
         int[] ids = {10, 17, 22};
         int pick = GraphicsUtil.randomInRange(0, ids.length);
         GoodsItem.beginLoad(2);
         GoodsItem item = new GoodsItem(ids[pick], 2);
         resultValue = item.index;
         rank = item.value;
         InventoryPanel.addItem(item);
         this.rewardName = item.name;
         GoodsItem.endLoad(2);
      } else if (this.hits >= 44 && this.hits < 49) {
         int[] ids = {13, 19, 5, 24};
         int pick = GraphicsUtil.randomInRange(0, ids.length);
         GoodsItem.beginLoad(2);
         GoodsItem item = new GoodsItem(ids[pick], 2);
         resultValue = item.index;
         rank = item.value;
         InventoryPanel.addItem(item);
         this.rewardName = item.name;
         GoodsItem.endLoad(2);
      } else if (this.hits >= 49) {
         int[] ids = {14, 21};
         int pick = GraphicsUtil.randomInRange(0, ids.length);
         GoodsItem.beginLoad(2);
         GoodsItem item = new GoodsItem(ids[pick], 2);
         resultValue = item.index;
         rank = item.value;
         InventoryPanel.addItem(item);
         this.rewardName = item.name;
         GoodsItem.endLoad(2);
      }

      // The summary always shows hits and misses; skill gains and the item name follow only when
      // an item was made.
      String text = (new StringBuffer()).append("\u6210\u529f: ").append(this.hits).toString();
      String summary = (new StringBuffer()).append(text).append("|\u5931\u8d25: ").append(this.misses).toString();
      if (this.rewardName != null) {
         int points = Math.max(0, 5 * rank / 2);
         int staff = Math.min(MainCanvas.instance.player.staffCap - MainCanvas.instance.player.staffSkill, GraphicsUtil.randomInRange(1, points));
         int rest = points - staff;
         if (staff > 0) {
            MainCanvas.instance.player.staffSkill += staff;
            summary = (new StringBuffer()).append(summary).append("|\u68cd\u6cd5+").append(staff).toString();
         }

         int sword = Math.min(MainCanvas.instance.player.swordCap - MainCanvas.instance.player.swordSkill, rest);
         if (sword > 0) {
            MainCanvas.instance.player.swordSkill += sword;
            summary = (new StringBuffer()).append(summary).append("|\u5251\u6cd5+").append(sword).toString();
         }

         MainCanvas.instance.player.onAnimate();
         if (this.rewardName != null) {
            summary = (new StringBuffer()).append(summary).append("|\u83b7\u5f97: ").append(this.rewardName).toString();
         }
      }

      this.messageLines = GraphicsUtil.splitTextByWidth(summary, '|', 220);
   }

   /**
    * Moves currentBall to the first ball, from the current one on, that has not passed anvilX -
    * 10, is unresolved and is not a gap, and lowers ballsLeft. If there is none, it clamps to the
    * last index, which lets updateForging end the round.
    */
   private void advanceBall() {
      for (int i = this.currentBall; i < this.balls.length; ++i) {
         if (this.scrollX + i * this.ballSpacing >= this.anvilX - 10 && this.balls[i][2] == 0 && this.balls[i][0] < 100) {
            this.currentBall = i;
            if (this.ballsLeft > 0) {
               --this.ballsLeft;
            }

            return;
         }
      }

      this.currentBall = this.balls.length - 1;
   }

   /**
    * Handles forging. After the summary, any key adds forgeSkillGain to forging skill (up to 100)
    * and leaves. A direction key counts only once the current ball is at most a ball width right
    * of anvilX. The matching key with the ball between anvilX - 10 and the anvil's right edge is a
    * hit, and anything else is a miss; either way the ball becomes resolved.
    */
   private void handleForgeKey(int key) {
      if (this.showingMessage) {
         MainCanvas.instance.player.forgingSkill = Math.min(100, MainCanvas.instance.player.forgingSkill + this.forgeSkillGain);
         returnToMain();
         return;
      }

      int ballX = this.scrollX + this.currentBall * this.ballSpacing;
      switch (key) {
         case -4:
         case -3:
         case -2:
         case -1:
            if (this.currentBall < this.balls.length && this.balls[this.currentBall][2] != 1 && ballX <= this.anvilX + this.ballImage.getWidth()) {
               // Example: with anvilX 100, the matching key with the ball at 105 is a hit, and a
               // different direction key at the same point is a miss.
               if (this.balls[this.currentBall][0] == key && ballX >= this.anvilX - 10 && ballX <= this.anvilX + this.anvilImage.getWidth()) {
                  ++this.hits;
                  this.forgeResult = 1;
                  this.hitBall = this.currentBall;
                  // Setting the expected key to 100 removes the ball from view, so the burst plays
                  // in its place.
                  this.balls[this.currentBall][0] = 100;
                  this.effectFrame = 0;
                  this.playerSprite.setAction(this.forgeHitAction);
                  this.playerSprite.setFrame(0);
                  this.animPlaying = true;
               } else {
                  ++this.misses;
                  this.balls[this.currentBall][2] = 1;
                  this.forgeResult = 2;
               }

               this.balls[this.currentBall][2] = 1;
               this.resultFrame = 0;
               break;
            }

            return;
         default:
            break;
      }

   }

   /**
    * Draws a 1-pixel rule at y and centres the outlined text just above it.
    */
   private static void drawLabel(Graphics graphics, String text, int color, int x, int y, int width) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, 1);
      GraphicsUtil.drawOutlinedText(graphics, text, x + (width - TextMetrics.metrics.stringWidth(text)) / 2, y - TextMetrics.metrics.getHeight() - 2, 6178475, 16777215, 0);
   }

   /**
    * Grows the title rule by 10 pixels per call and shows the text once the rule reaches the
    * text's left edge. It returns false while the rule is growing; with width 210 it returns false
    * for progress 0 to 20 and true from 21 on.
    */
   private boolean animateLabel(Graphics graphics, String text, int color, int x, int y, int width) {
      int textWidth = TextMetrics.metrics.stringWidth(text);
      if (textWidth > width) {
         return false;
      }

      int textX = x + (width - textWidth) / 2;
      int lineLength = this.titleProgress * 10;
      if (x + lineLength >= textX) {
         GraphicsUtil.drawOutlinedText(graphics, text, textX, y - TextMetrics.metrics.getHeight() - 2, 6178475, 16777215, 0);
      }

      if (lineLength < width) {
         graphics.setColor(color);
         graphics.fillRect(x, y, lineLength, 1);
         ++this.titleProgress;
         return false;
      }

      return true;
   }

   /**
    * Paints mining: scene, title, grid, target markers, step and ore counters, the character and
    * the find popup.
    */
   private void paintMining(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 45);
      this.background.drawForeground(graphics, 0, 45);
      drawBackdrop(graphics, this.bandHeight, 0);
      drawBackdrop(graphics, 47, 1);
      if (this.titleAnimating) {
         int titleY = 10 + TextMetrics.metrics.getHeight() + 2;
         if (!this.animateLabel(graphics, "\u6316\u77ff", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u6316\u77ff", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u6316\u77ff", 16777215, 15, 10 + TextMetrics.metrics.getHeight() + 2, 210);
      }

      // Each cell is the tile image plus 4 pixels; the grid is centred and ends 45 pixels above
      // the bottom of the screen.
      int cellWidth = this.gridTileImage.getWidth() + 4;
      int cellHeight = this.gridTileImage.getHeight() + 4;
      int gridX = 240 - cellWidth * this.cols >> 1;
      int gridY = 320 - cellHeight * this.rows - 45;
      this.drawGrid(graphics, gridX + 2, gridY, cellWidth, cellHeight);

      for (int i = 0; i < this.markedCount; ++i) {
         int markX = gridX + cellWidth * this.markedCells[i][1] + 8;
         int markY = gridY + cellHeight * this.markedCells[i][0];
         // All markers share one sprite and one tick counter, so the frame advances on every
         // second marker draw.
         ++this.markerTick;
         int frame = this.markerSprite.frame;
         int action = this.markerSprite.action;
         this.markerSprite.draw(graphics, markX, markY, action, frame);
         if (this.markerTick == 2) {
            int frameCount = this.markerSprite.frameCount;
            ++frame;
            this.markerSprite.setFrame(frame % frameCount);
            this.markerTick = 0;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      int infoY = 16 + TextMetrics.metrics.getHeight();
      graphics.drawString((new StringBuffer()).append("\u5269\u4f59\u6b65\u6570:").append(this.stepsLeft).toString(), 15, infoY, 0);
      // The ore count is right-aligned against a three-digit sample, with tile image 1 as its
      // icon.
      int oreX = 240 - TextMetrics.metrics.stringWidth("\u77ff\u6570:999") - 10;
      int iconWidth = this.tileImages[1].getWidth();
      graphics.drawImage(this.tileImages[1], oreX - iconWidth, infoY - 6, 0);
      graphics.drawString((new StringBuffer()).append("\u77ff\u6570:").append(this.oreCount).toString(), oreX, infoY, 0);
      if (this.digging) {
         ++this.animTick;
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         int spriteX;
         int spriteY;
         // Actions 8 and 9 are the digging forms of 0 and 1. handleMineKey leads to 1 and 9 after
         // moving right and to 0 and 8 after moving left, and the sprite offset differs for each
         // facing.
         if (action == 8) {
            spriteX = gridX + this.playerCol * cellWidth + 17;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         } else {
            spriteX = gridX + this.playerCol * cellWidth - 14;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         }

         this.playerSprite.draw(graphics, spriteX, spriteY, action, frame);
         if (this.animTick == 1) {
            ++frame;
            // At the last dig frame the character returns to standing, and a non-empty tile starts
            // the five-frame find popup.
            if (frame == frameCount) {
               this.toggleSprite(this.playerSprite, this.playerSprite.action);
               if (this.tiles[this.playerRow][this.playerCol] != emptyTileIndex) {
                  this.showingFind = true;
                  this.findFrame = 0;
               }
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }

            this.animTick = 0;
         }
      } else {
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         int spriteX;
         int spriteY;
         if (action == 0) {
            spriteX = gridX + this.playerCol * cellWidth + 19;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         } else {
            spriteX = gridX + this.playerCol * cellWidth - 18;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         }

         this.playerSprite.draw(graphics, spriteX, spriteY, action, frame);
         // While standing, the frame steps on every draw.
         ++frame;
         this.playerSprite.setFrame(frame % frameCount);
      }

      // The popup rises 5 pixels per frame and shows the tile's image and its signed value. It
      // sits left of the character, or to the right for actions 1 and 9, and is clamped inside the
      // 240-pixel screen.
      if (this.showingFind) {
         int tile = this.tiles[this.playerRow][this.playerCol];
         int value = this.oreValues[tile];
         String text = null;
         if (value > 0) {
            text = (new StringBuffer()).append("+").append(value).toString();
         } else if (value < 0) {
            text = (new StringBuffer()).append("-").append(-value).toString();
         }

         int spriteX = this.playerSprite.posX;
         int spriteY = this.playerSprite.posY;
         Image image = this.tileImages[tile];
         int imageX = spriteX - image.getWidth() + 5;
         int imageY = spriteY - this.findFrame * 5;
         int textX = imageX - (TextMetrics.metrics.stringWidth(text) - image.getWidth()) / 2;
         int textY = imageY - TextMetrics.metrics.getHeight() + 4;
         int action = this.playerSprite.action;
         if (action == 1 || action == 9) {
            imageX = spriteX + image.getWidth() - 5;
            textX = imageX - (TextMetrics.metrics.stringWidth(text) - image.getWidth()) / 2;
         }

         if (imageX < 0) {
            imageX = 0;
         }

         if (textX < 0) {
            textX = 0;
         }

         if (imageX + image.getWidth() > 240) {
            imageX = 240 - image.getWidth();
         }

         if (textX + TextMetrics.metrics.stringWidth(text) > 240) {
            textX = 240 - TextMetrics.metrics.stringWidth(text);
         }

         graphics.drawImage(image, imageX, imageY, 0);
         if (text != null) {
            GraphicsUtil.drawOutlinedText(graphics, text, textX, textY, 6178475, 16777215, 0);
         }

         ++this.findFrame;
         if (this.findFrame == 5) {
            this.showingFind = false;
         }
      }

   }

   /**
    * Draws every cell background and the visited overlay, except on the player's cell while
    * digging, so the dig animation plays over an undug cell.
    */
   private void drawGrid(Graphics graphics, int startX, int startY, int cellWidth, int cellHeight) {
      for (int row = 0; row < this.rows; ++row) {
         for (int col = 0; col < this.cols; ++col) {
            int x = startX + cellWidth * col;
            int y = startY + cellHeight * row;
            graphics.drawImage(this.gridTileImage, x, y, 0);
            if (this.revealed[row][col] && (row != this.playerRow || col != this.playerCol || !this.digging)) {
               graphics.drawImage(this.tileImages[emptyTileIndex], x, y, 0);
            }
         }
      }

   }

   /**
    * Ends the mining round. Once no move is possible and no dig or popup is playing, it waits five
    * updates, then grants skills and the ore and shows the summary.
    */
   private void updateMining() {
      if (this.showingMessage) {
         return;
      }

      if (MainCanvas.frameCounter % 3 == 0) {
         this.blinkPhase = this.blinkPhase == 0 ? 1 : 0;
      }

      boolean stuck = false;
      if (!this.canMove(this.playerRow, this.playerCol, -1) && !this.canMove(this.playerRow, this.playerCol, -2) && !this.canMove(this.playerRow, this.playerCol, -3) && !this.canMove(this.playerRow, this.playerCol, -4)) {
         stuck = true;
      }

      if (this.stepsLeft == 0) {
         stuck = true;
      }

      if (stuck && !this.digging && !this.showingFind) {
         if (this.endDelay >= 5) {
            resultValue = this.oreCount;
            // Points are 5 per 30 ore, at most 20: 70 ore gives 2, so 10 points, split between
            // sword skill (random share, capped) and staff skill.
            int points = Math.min(4, this.oreCount / 30) * 5;
            String text = (new StringBuffer()).append("\u83b7\u5f97\u77ff\u6570:").append(this.oreCount).toString();
            int sword = Math.min(MainCanvas.instance.player.swordCap - MainCanvas.instance.player.swordSkill, GraphicsUtil.randomInRange(1, points));
            int rest = points - sword;
            if (sword > 0) {
               MainCanvas.instance.player.swordSkill += sword;
               text = (new StringBuffer()).append(text).append("|\u5251\u6cd5+").append(sword).toString();
            }

            int staff = Math.min(MainCanvas.instance.player.staffCap - MainCanvas.instance.player.staffSkill, rest);
            if (staff > 0) {
               MainCanvas.instance.player.staffSkill += staff;
               text = (new StringBuffer()).append(text).append("|\u68cd\u6cd5+").append(staff).toString();
            }

            MainCanvas.instance.player.onAnimate();
            this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
            // Adds oreCount units of item 11, using the ore image.
            GoodsItem.beginLoad(0);
            GoodsItem ore = new GoodsItem(11, 0);

            try {
               ore.image = GraphicsUtil.loadImage(ore.image, "/smallGame/mining/2.png");
            } catch (Exception e) {
               e.printStackTrace();
            }

            MainCanvas.instance.player.addReward(ore, this.oreCount);
            GoodsItem.endLoad(0);
            this.showingMessage = true;
            return;
         }

         ++this.endDelay;
      }
   }

   /**
    * Switches between the standing (0, 1) and digging (8, 9) forms of the current facing and flips
    * digging; when a dig starts, passing 0 or 1 also sets the facing.
    */
   private void toggleSprite(PosWidget sprite, int action) {
      if (this.digging) {
         if (action == 8) {
            sprite.setAction(0);
            sprite.setFrame(0);
         } else if (action == 9) {
            sprite.setAction(1);
            sprite.setFrame(0);
         }

         this.digging = false;
         return;
      }

      if (action == 0) {
         sprite.setAction(8);
         sprite.setFrame(0);
      } else if (action == 1) {
         sprite.setAction(9);
         sprite.setFrame(0);
      }

      this.digging = true;
   }

   /**
    * Handles moves and ignores input while digging or while the find popup plays. A move costs a
    * step, visits the cell, scores it at once, picks the marked target again and starts the dig
    * animation.
    */
   private void handleMineKey(int key) {
      if (!this.digging && !this.showingFind) {
         switch (key) {
            case -4:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  ++this.playerCol;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  this.oreCount += this.oreValues[tile];
                  this.targetIndex = this.pickTargetIndex();
                  this.updateMarkedCells(this.targetIndex);
                  // Moving right uses facing 1 and moving left facing 0; up and down keep the
                  // current facing.
                  this.toggleSprite(this.playerSprite, 1);
               }
               break;
            case -3:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  --this.playerCol;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  this.oreCount += this.oreValues[tile];
                  this.targetIndex = this.pickTargetIndex();
                  this.updateMarkedCells(this.targetIndex);
                  this.toggleSprite(this.playerSprite, 0);
               }
               break;
            case -2:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  ++this.playerRow;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  this.oreCount += this.oreValues[tile];
                  this.targetIndex = this.pickTargetIndex();
                  this.updateMarkedCells(this.targetIndex);
                  this.toggleSprite(this.playerSprite, this.playerSprite.action);
               }
               break;
            case -1:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  --this.playerRow;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  this.oreCount += this.oreValues[tile];
                  this.targetIndex = this.pickTargetIndex();
                  this.updateMarkedCells(this.targetIndex);
                  this.toggleSprite(this.playerSprite, this.playerSprite.action);
               }
               break;
            default:
               break;
         }

      }
   }

   /**
    * Draws six empty gauge segments, fills the fraction timeLeft / timeLimit of them, then ticks
    * the timer. Example: 20-pixel segments with 150 of 300 ticks left fill 60 pixels.
    */
   private void drawGauge(Graphics graphics, int x, int y) {
      int fullWidth = gaugeImages[0].getWidth() * 6;
      int fillWidth = this.timeLeft * fullWidth / this.timeLimit;
      int piece = Math.min(fillWidth, gaugeImages[0].getWidth());
      int drawX = x;

      for (int i = 0; i < 6; ++i) {
         graphics.drawImage(gaugeImages[1], drawX + i * gaugeImages[1].getWidth(), y, 0);
      }

      while (fillWidth > 0) {
         GraphicsUtil.drawImageAt(graphics, gaugeImages[0], 0, 0, piece, gaugeImages[0].getHeight(), drawX, y);
         drawX += piece;
         fillWidth -= piece;
         piece = Math.min(gaugeImages[0].getWidth(), fillWidth);
      }

      if (this.timerRunning && this.timeLeft > 0) {
         --this.timeLeft;
      }

   }

   /**
    * Paints hunting: scene, title, gauge, arrow count and the 3x3 field of 64 x 37 cells below the
    * top band. Cell i sits at column i % 3 and row i / 3, so cell 5 is offset by (128, 37).
    */
   private void paintHunting(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 0);
      this.background.drawForeground(graphics, 0, 0);
      drawBackdrop(graphics, this.bandHeight, 0);
      drawBackdrop(graphics, this.bandHeight, 1);
      int titleY = 10 + TextMetrics.metrics.getHeight() + 2;
      if (this.titleAnimating) {
         if (!this.animateLabel(graphics, "\u6253\u730e", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u6253\u730e", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u6253\u730e", 16777215, 15, titleY, 210);
      }

      int fieldY = this.bandHeight + 30;
      this.drawGauge(graphics, 240 - gaugeImages[1].getWidth() * 6 >> 1, 320 - gaugeImages[1].getHeight() - 30);
      String arrowText = (new StringBuffer()).append("\u7bad\u652f: ").append(this.arrows).toString();
      graphics.setColor(16777215);
      graphics.drawString(arrowText, 15, titleY + 2, 0);

      for (int i = 0; i < 4; ++i) {
         graphics.fillRect(24 + i * 64, fieldY, 2, 113);
         graphics.fillRect(24, fieldY + i * 37, 192, 2);
      }

      for (int i = 0; i < this.cellAnimals.length; ++i) {
         if (this.cellAnimals[i] > 0) {
            int animalX = i % 3 * 64 + (64 - this.animalImages[this.cellAnimals[i] - 1].getWidth() >> 1);
            int animalY = i / 3 * 37 + (37 - this.animalImages[this.cellAnimals[i] - 1].getHeight() >> 1);
            graphics.drawImage(this.animalImages[this.cellAnimals[i] - 1], 24 + animalX, fieldY + animalY, 0);
            // A hit plays two effect frames over the animal, and then the cell is emptied.
            if (this.hitFrames[i] < 2) {
               int effectX = i % 3 * 64 + (64 - this.hitEffectImages[this.hitFrames[i]].getWidth() >> 1);
               int effectY = i / 3 * 37 + (37 - this.hitEffectImages[this.hitFrames[i]].getHeight() >> 1);
               graphics.drawImage(this.hitEffectImages[this.hitFrames[i]], 24 + effectX, fieldY + effectY, 0);
               ++this.hitFrames[i];
               if (this.hitFrames[i] >= 2) {
                  this.cellAnimals[i] = 0;
               }
            }
         }
      }

   }

   /**
    * True when no occupied cell is still playing a hit effect, so the summary waits for the last
    * hit to finish.
    */
   private boolean hitAnimationsDone() {
      for (int i = 0; i < this.hitFrames.length; ++i) {
         if (this.hitFrames[i] < 2 && this.cellAnimals[i] > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Ends the round when arrows or time run out and all hit effects have finished, granting the
    * catch and skills; while both arrows and time last, it ages animals and spawns new ones.
    */
   private void updateHunting() {
      if (this.showingMessage) {
         return;
      }

      if ((this.arrows <= 0 || this.timeLeft <= 0) && this.hitAnimationsDone()) {
         this.showingMessage = true;
         int totalRank = this.collectCatch();
         String text = "";

         for (int i = 0; i < this.animalNames.length; ++i) {
            if (this.caughtCounts[i] > 0) {
               text = (new StringBuffer()).append(text).append(this.animalNames[i]).append("  X").append(this.caughtCounts[i]).append("|").toString();
            }
         }

         // Points are 5 for every two points of rank, at most 20, where totalRank adds each caught
         // species' value once. Lightness skill gets a random share, capped, and staff skill the
         // rest.
         int points = Math.min(4, totalRank / 2) * 5;
         int lightness = Math.min(MainCanvas.instance.player.lightnessCap - MainCanvas.instance.player.lightnessSkill, GraphicsUtil.randomInRange(1, points));
         int rest = points - lightness;
         if (lightness > 0) {
            MainCanvas.instance.player.lightnessSkill += lightness;
            // Each species line ends with '|', so the lightness text starts on a new line.
            text = (new StringBuffer()).append(text).append("\u8f7b\u529f+").append(lightness).toString();
         }

         int staff = Math.min(MainCanvas.instance.player.staffCap - MainCanvas.instance.player.staffSkill, rest);
         if (staff > 0) {
            MainCanvas.instance.player.staffSkill += staff;
            text = (new StringBuffer()).append(text).append("|\u68cd\u6cd5+").append(staff).toString();
         }

         MainCanvas.instance.player.onAnimate();
         // The fallback text appears only when nothing was caught and no skill was gained.
         if (text.equals("")) {
            text = "\u6ca1\u6709\u6253\u5230\u730e\u7269";
         }

         this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
         this.timerRunning = false;
      }

      if (this.timeLeft > 0 && this.arrows > 0) {
         for (int i = 0; i < this.cellAges.length; ++i) {
            ++this.cellAges[i];
            // An animal disappears after 10 updates.
            if (this.cellAges[i] >= 10) {
               this.cellAnimals[i] = 0;
            }
         }

         ++this.spawnTick;
         if (this.spawnTick >= this.spawnInterval && this.hasEmptyTrap()) {
            this.spawnAnimal();
            // For skill under 400 the bonus term is 0, so a second animal needs a roll of at most
            // 10.
            if (GraphicsUtil.randomInRange(0, 100) <= 10 + MainCanvas.instance.player.huntingSkill / 400 && this.hasEmptyTrap()) {
               this.spawnAnimal();
            }
         }
      }

   }

   /**
    * Guards spawnAnimal, whose cell search loops until it finds an empty cell.
    */
   private boolean hasEmptyTrap() {
      for (int i = 0; i < this.cellAnimals.length; ++i) {
         if (this.cellAnimals[i] == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Grants one reward per caught species with its count, sums each species' value once, and
    * raises resultValue once per species.
    */
   private int collectCatch() {
      int totalRank = 0;

      for (int i = 0; i < this.caughtCounts.length; ++i) {
         if (this.caughtCounts[i] > 0) {
            GoodsItem item = new GoodsItem(this.animalItems[i]);
            MainCanvas.instance.player.addReward(item, this.caughtCounts[i]);
            totalRank += item.value;
            ++resultValue;
         }
      }

      return totalRank;
   }

   /**
    * Picks a random empty cell and an animal kind from the weighted table, stores the kind plus 1,
    * and restarts the spawn and age counters.
    */
   private void spawnAnimal() {
      int cell;
      do {
         cell = GraphicsUtil.randomInRange(0, 9);
      } while (this.cellAnimals[cell] > 0);

      int roll = GraphicsUtil.randomInRange(0, 100);
      this.lastAnimal = this.spawnTable[roll];
      this.cellAnimals[cell] = this.lastAnimal + 1;
      this.hitFrames[cell] = 2;
      this.cellAges[cell] = 0;
      this.spawnTick = 0;
   }

   /**
    * Counts the animal in an occupied cell and starts its hit effect; the painter empties the cell
    * when the effect ends.
    */
   private void catchAnimal(int cell) {
      if (this.cellAnimals[cell] > 0) {
         ++this.caughtCounts[this.cellAnimals[cell] - 1];
         this.hitFrames[cell] = 0;
      }

   }

   /**
    * Handles hunting. After the summary, any key adds 5 hunting skill (up to 100) and leaves. Keys
    * '1' to '9' target cells 0 to 8 in row-major order, so '1' is the top-left cell, and every
    * such press costs an arrow, hit or not.
    */
   private void handleHuntKey(int key) {
      if (this.showingMessage) {
         MainCanvas.instance.player.huntingSkill = Math.min(100, MainCanvas.instance.player.huntingSkill + 5);
         returnToMain();
         return;
      }

      // number keys 1-9 shoot at the matching cell
      if (key >= 49 && key <= 57) {
         int cell = key - 49;
         if (cell > -1) {
            this.catchAnimal(cell);
         }

         if (this.arrows > 0) {
            --this.arrows;
         }
      }

   }

   /**
    * Loads the five animal images and the two effect images and builds the reward items; the ids
    * 5, 3, 1, 4, 2 map animal kinds 0 to 4 to item ids.
    */
   private void loadHuntImages() throws Exception {
      if (this.animalImages == null) {
         this.animalImages = new Image[5];
      }

      for (int i = 0; i < this.animalImages.length; ++i) {
         this.animalImages[i] = GraphicsUtil.loadImage(this.animalImages[i], "/smallGame/animal/" + i + ".png");
      }

      if (this.hitEffectImages == null) {
         this.hitEffectImages = new Image[2];
      }

      this.hitEffectImages[0] = GraphicsUtil.loadImage(this.hitEffectImages[0], "/smallGame/animal/effect_0.png");
      this.hitEffectImages[1] = GraphicsUtil.loadImage(this.hitEffectImages[1], "/smallGame/animal/effect_1.png");
      this.animalItems = new GoodsItem[5];
      int[] ids = new int[]{5, 3, 1, 4, 2};

      for (int i = 0; i < this.animalItems.length; ++i) {
         this.animalItems[i] = new GoodsItem(ids[i], 0);
      }

      GoodsItem.endLoad(0);
   }

   /**
    * The mining tile images 0-4 are loaded only when the array is empty, while the grid background
    * is loaded every time.
    */
   private void loadMineImages() throws Exception {
      if (this.tileImages == null) {
         this.tileImages = new Image[5];

         for (int i = 0; i < this.tileImages.length; ++i) {
            this.tileImages[i] = GraphicsUtil.loadImage(this.tileImages[i], "/smallGame/mining/" + i + ".png");
         }
      }

      this.gridTileImage = GraphicsUtil.loadImage(this.gridTileImage, "/smallGame/mining/tile.png");
   }

   /**
    * Loads the bar images and shelf tile that all games share, then the chosen game's images, and
    * signals that loading is over. state is set to 1 after the try block, so it is set even when
    * loading throws.
    */
   public final void onLoad() {
      try {
         if (this.barImages == null) {
            this.barImages = new Image[2];
         }

         for (int i = 0; i < this.barImages.length; ++i) {
            this.barImages[i] = GraphicsUtil.loadImage(this.barImages[i], "/smallGame/tiao_" + i + ".png");
         }

         tileImage = GraphicsUtil.loadImage(tileImage, "/smallGame/pharmacy/tile.png");
         switch (gameType) {
            case 0:
               this.loadHuntImages();
               break;
            case 1:
               this.loadMineImages();
               break;
            case 2:
               this.loadDrinkAssets();
               break;
            case 3:
               this.loadDrinkImages();
               break;
            case 4:
               this.loadPrepareImages();
               break;
            case 5:
               this.loadFoundImages();
               break;
            case 6:
               this.loadGatherImages();
               break;
            default:
               break;
         }

         LoadingScreen.loading = false;
         MainCanvas.instance.transition.setMode(0);
         MainCanvas.saveManager.resume();
      } catch (Exception e) {
         e.printStackTrace();
      }

      super.state = 1;
   }

   /**
    * Advances the selected game once per tick and skips this while the canvas is hidden. Medicine
    * needs only its timeout check here; its other changes come from keys.
    */
   public final void onUpdate() {
      if (MainCanvas.hidden) {
         return;
      }

      switch (gameType) {
         case 0:
            this.updateHunting();
            return;
         case 1:
            this.updateMining();
            return;
         case 2:
            this.updateDrinking();
            return;
         case 3:
            this.updateSteal();
            return;
         case 4:
            this.checkTimeout();
            return;
         case 5:
            this.updateForging();
            return;
         case 6:
            this.updateGather();
            break;
         default:
            break;
      }
   }

   /**
    * Charges timeCost in game time, then asks the canvas to go back.
    */
   private static void returnToMain() {
      MainCanvas.instance.advanceTime(timeCost);
      MainCanvas.instance.requestBack();
   }

   /**
    * Routes keys to the selected game. For mining and gathering, key -5 dismisses the summary here
    * and adds |oreCount - miningSkill| / 10 + 1 mining skill, up to 100; 70 ore at skill 40 gives
    * 4.
    */
   public final void handleKeyDown(int key) {
      switch (gameType) {
         case 0:
            this.handleHuntKey(key);
            return;
         case 1:
            if (this.showingMessage && key == -5) {
               int gain = Math.abs(this.oreCount - MainCanvas.instance.player.miningSkill) / 10 + 1;
               MainCanvas.instance.player.miningSkill = Math.min(MainCanvas.instance.player.miningSkill + gain, 100);
               returnToMain();
               return;
            }

            this.handleMineKey(key);
            return;
         case 2:
            this.handleDrinkKey(key);
            return;
         case 3:
            this.handleSneakKey(key);
            return;
         case 4:
            this.handleKey(key);
            return;
         case 5:
            this.handleForgeKey(key);
            return;
         case 6:
            if (this.showingMessage && key == -5) {
               int gain = Math.abs(this.oreCount - MainCanvas.instance.player.miningSkill) / 10 + 1;
               MainCanvas.instance.player.miningSkill = Math.min(MainCanvas.instance.player.miningSkill + gain, 100);
               returnToMain();
               return;
            }

            this.handleGatherKey(key);
            break;
         default:
            break;
      }

   }

   public final void handleKeyUp(int key) {
   }

   /**
    * Releases images and drops per-game state. The static pointerImage, spareImage and targetRole
    * are cleared as well, so the next scene must set them again. Tile images are released by
    * releaseMine or releaseGather, depending on gameType.
    */
   public final void onExit() {
      if (this.loadedItems != null) {
         for (int i = 0; i < this.loadedItems.size(); ++i) {
            GoodsItem item = (GoodsItem) this.loadedItems.elementAt(i);
            item.releaseImage();
         }

         this.loadedItems.removeAllElements();
      }

      if (this.animalImages != null) {
         for (int i = 0; i < this.animalImages.length; ++i) {
            GraphicsUtil.release(this.animalImages[i]);
            this.animalImages[i] = null;
         }

         this.animalImages = null;
      }

      GraphicsUtil.release(this.anvilImage);
      this.anvilImage = null;
      if (this.effectImages != null) {
         for (int i = 0; i < this.effectImages.length; ++i) {
            GraphicsUtil.release(this.effectImages[i]);
            this.effectImages[i] = null;
         }

         this.effectImages = null;
      }

      this.caughtCounts = null;
      this.balls = null;
      if (this.arrowImages != null) {
         for (int i = 0; i < this.arrowImages.length; ++i) {
            GraphicsUtil.release(this.arrowImages[i]);
            this.arrowImages[i] = null;
         }

         this.arrowImages = null;
      }

      if (this.animalItems != null) {
         for (int i = 0; i < this.animalItems.length; ++i) {
            this.animalItems[i].releaseImage();
            this.animalItems[i] = null;
         }

         this.animalItems = null;
      }

      this.bestZone = null;
      this.goodZone = null;
      this.spawnTable = null;
      if (this.herbImages != null) {
         for (int i = 0; i < this.herbImages.length; ++i) {
            GraphicsUtil.release(this.herbImages[i]);
            this.herbImages[i] = null;
         }

         this.herbImages = null;
      }

      if (this.barImages != null) {
         for (int i = 0; i < this.barImages.length; ++i) {
            GraphicsUtil.release(this.barImages[i]);
            this.barImages[i] = null;
         }

         this.barImages = null;
      }

      this.playerPicks = null;
      this.pickOrder = null;
      GraphicsUtil.release(spareImage);
      spareImage = null;
      targetRole = null;
      GraphicsUtil.release(this.barrelImage);
      this.barrelImage = null;
      GraphicsUtil.release(pointerImage);
      pointerImage = null;
      if (this.hitEffectImages != null) {
         GraphicsUtil.release(this.hitEffectImages[0]);
         GraphicsUtil.release(this.hitEffectImages[1]);
         this.hitEffectImages[0] = null;
         this.hitEffectImages[1] = null;
         this.hitEffectImages = null;
      }

      GraphicsUtil.release(this.oreIcon);
      this.oreIcon = null;
      if (this.recipes != null) {
         this.recipes.removeAllElements();
         this.recipes = null;
      }

      if (gameType != 3) {
         if (gameType == 1) {
            this.releaseMine();
         } else if (gameType == 6) {
            this.releaseGather();
         }
      }

      this.background = null;
      this.playerSprite = null;
      this.targetSprite = null;
      GraphicsUtil.release(this.digitImage);
      this.digitImage = null;
   }

   /**
    * Sets up gathering like mining, but the tiles are herb kinds from herbDistribution. The sect
    * name decides which column holds the tracked herbs: the first listed sect keeps column 0, four
    * others move the count to column 8, 7, 1 or 6, and any other name drops those herbs and tracks
    * nothing.
    */
   private void initGathering() {
      try {
         AnimData anim = ConfirmDialog.loadAnimation("0.anu");
         this.playerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.markerSprite = new PosWidget(anim, GraphicsUtil.getInstance(), 0, 0);
         this.playerSprite.setAction(0);
         this.playerSprite.setFrame(0);
         this.markerSprite.setAction(10);
         this.markerSprite.setFrame(0);
         this.animTick = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.digging = false;
      this.titleAnimating = true;
      this.titleProgress = 0;
      this.showingFind = false;
      this.findFrame = 0;
      this.background = new CityData();
      this.background.loadRoom(23);
      this.stepsLeft = 6 + MainCanvas.instance.player.miningSkill / 10;
      this.oreCount = 0;
      this.endDelay = 0;
      emptyTileIndex = 10;
      this.gatheredCounts = new int[10];
      int level = MainCanvas.instance.player.miningSkill / 36;
      this.rows = this.gridSizes[level][0];
      this.cols = this.gridSizes[level][1];
      // the player's sect decides which herb is tracked on the grid
      String sect = MainCanvas.instance.player.cityName;
      if (sect.equals("\u8700\u5c71")) {
         this.herbDistribution[level][0] = this.herbDistribution[level][0];
         this.sectHerbIndex = 0;
      } else if (sect.equals("\u5c11\u6797")) {
         this.herbDistribution[level][8] = this.herbDistribution[level][0];
         this.herbDistribution[level][0] = 0;
         this.sectHerbIndex = 8;
      } else if (sect.equals("\u6b66\u5f53")) {
         this.herbDistribution[level][7] = this.herbDistribution[level][0];
         this.herbDistribution[level][0] = 0;
         this.sectHerbIndex = 7;
      } else if (sect.equals("\u626c\u5dde")) {
         this.herbDistribution[level][1] = this.herbDistribution[level][0];
         this.herbDistribution[level][0] = 0;
         this.sectHerbIndex = 1;
      } else if (sect.equals("\u534e\u5c71")) {
         this.herbDistribution[level][6] = this.herbDistribution[level][0];
         this.herbDistribution[level][0] = 0;
         this.sectHerbIndex = 6;
      } else {
         this.herbDistribution[level][0] = 0;
         this.sectHerbIndex = -1;
      }

      int total = 0;

      for (int i = 0; i < this.herbDistribution[level].length; ++i) {
         total += this.herbDistribution[level][i];
      }

      // Level 0 with a tracked herb gives 2 tracked herbs, 7 of kind 9 and the start marker, which
      // makes 10 pieces on 16 cells.
      int[] pieces;
      (pieces = new int[total + 1])[total] = 35;
      int offset = 0;

      for (int kind = 0; kind < this.herbDistribution[level].length; ++kind) {
         for (int j = 0; j < this.herbDistribution[level][kind]; ++j) {
            pieces[offset + j] = kind;
         }

         offset += this.herbDistribution[level][kind];
      }

      this.tiles = new int[this.rows][this.cols];
      this.revealed = new boolean[this.rows][this.cols];
      scatterTiles(this.tiles, pieces, emptyTileIndex);
      // targetCells and markedCells are allocated only when a herb is tracked; with -1, no tile
      // matches in the scan below, so targetCells is never written.
      if (this.sectHerbIndex != -1) {
         int targetCount = this.herbDistribution[level][this.sectHerbIndex];
         this.targetCells = new int[targetCount][2];
         this.markedCells = new int[targetCount][2];
         this.targetIndex = GraphicsUtil.randomInRange(0, targetCount);
      }

      int found = 0;

      for (int row = 0; row < this.rows; ++row) {
         for (int col = 0; col < this.cols; ++col) {
            this.revealed[row][col] = false;
            if (this.tiles[row][col] == 35) {
               this.tiles[row][col] = emptyTileIndex;
               this.playerRow = row;
               this.playerCol = col;
               this.revealed[row][col] = true;
            } else if (this.tiles[row][col] == this.sectHerbIndex) {
               this.targetCells[found][0] = row;
               this.targetCells[found][1] = col;
               ++found;
            }
         }
      }

      if (this.sectHerbIndex != -1) {
         this.markedCells[0][0] = this.targetCells[this.targetIndex][0];
         this.markedCells[0][1] = this.targetCells[this.targetIndex][1];
         this.markedCount = 1;
      }

   }

   /**
    * Loads herb images 0-9 as tile kinds, so tile kind k is herb id k + 1, and loads the empty
    * overlay at index 10 to match emptyTileIndex.
    */
   private void loadGatherImages() throws Exception {
      if (this.tileImages == null) {
         this.tileImages = new Image[11];

         for (int i = 0; i < 10; ++i) {
            this.tileImages[i] = GraphicsUtil.loadImage(this.tileImages[i], "/smallGame/pharmacy/" + i + ".png");
         }

         this.tileImages[10] = GraphicsUtil.loadImage(this.tileImages[emptyTileIndex], "/smallGame/mining/4.png");
      }

      this.gridTileImage = GraphicsUtil.loadImage(this.gridTileImage, "/smallGame/mining/tile.png");
   }

   /**
    * Ends the gathering round like updateMining: grants each gathered herb kind, stores the total
    * in oreCount and resultValue, and grants lightness and palm skill.
    */
   private void updateGather() {
      if (this.showingMessage) {
         return;
      }

      if (MainCanvas.frameCounter % 3 == 0) {
         this.blinkPhase = this.blinkPhase == 0 ? 1 : 0;
      }

      boolean stuck = false;
      if (!this.canMove(this.playerRow, this.playerCol, -1) && !this.canMove(this.playerRow, this.playerCol, -2) && !this.canMove(this.playerRow, this.playerCol, -3) && !this.canMove(this.playerRow, this.playerCol, -4)) {
         stuck = true;
      }

      if (this.stepsLeft == 0) {
         stuck = true;
      }

      if (stuck && !this.digging && !this.showingFind) {
         if (this.endDelay >= 5) {
            int total = 0;
            String text = "";

            for (int i = 0; i < this.gatheredCounts.length; ++i) {
               if (this.gatheredCounts[i] > 0) {
                  text = (new StringBuffer()).append(text).append(this.herbNames[i]).append("  X").append(this.gatheredCounts[i]).append("|").toString();
                  total += this.gatheredCounts[i];
                  // Herbs are added as category 4 items with id kind + 1, the same items
                  // buildStock counts for medicine.
                  GoodsItem herb = new GoodsItem(i + 1, 4);
                  MainCanvas.instance.player.addReward(herb, this.gatheredCounts[i]);
               }
            }

            this.oreCount = total;
            resultValue = this.oreCount;
            // Points are 5 for every two herbs, at most 20: 5 herbs give 2, so 10 points.
            int points = Math.min(4, this.oreCount / 2) * 5;
            int lightness = Math.min(MainCanvas.instance.player.lightnessCap - MainCanvas.instance.player.lightnessSkill, GraphicsUtil.randomInRange(1, points));
            int rest = points - lightness;
            if (lightness > 0) {
               MainCanvas.instance.player.lightnessSkill += lightness;
               text = (new StringBuffer()).append(text).append("|\u8f7b\u529f+").append(lightness).toString();
            }

            int palm = Math.min(MainCanvas.instance.player.palmCap - MainCanvas.instance.player.palmSkill, rest);
            if (palm > 0) {
               MainCanvas.instance.player.palmSkill += palm;
               text = (new StringBuffer()).append(text).append("|\u638c\u6cd5+").append(palm).toString();
            }

            MainCanvas.instance.player.onAnimate();
            if (text.equals("")) {
               text = "\u6ca1\u6709\u91c7\u5230\u8349\u836f";
            }

            this.messageLines = GraphicsUtil.splitTextByWidth(text, '|', 220);
            GoodsItem.beginLoad(0);
            GoodsItem ore = new GoodsItem(11, 0);

            try {
               ore.image = GraphicsUtil.loadImage(ore.image, "/smallGame/mining/2.png");
            } catch (Exception e) {
               e.printStackTrace();
            }

            MainCanvas.instance.player.addReward(ore, this.oreCount);
            GoodsItem.endLoad(0);
            this.showingMessage = true;
            return;
         }

         ++this.endDelay;
      }
   }

   /**
    * Paints gathering like paintMining, but shows the herb name in the find popup, draws markers
    * only when a herb is tracked, and has no ore counter.
    */
   private void paintGathering(Graphics graphics) {
      this.background.drawBackground(graphics, 0, 45);
      this.background.drawForeground(graphics, 0, 45);
      drawBackdrop(graphics, this.bandHeight, 0);
      drawBackdrop(graphics, 47, 1);
      if (this.titleAnimating) {
         int titleY = 10 + TextMetrics.metrics.getHeight() + 2;
         if (!this.animateLabel(graphics, "\u91c7\u836f", 16777215, 15, titleY, 210)) {
            return;
         }

         this.titleAnimating = false;
         drawLabel(graphics, "\u91c7\u836f", 16777215, 15, titleY, 210);
      } else {
         drawLabel(graphics, "\u91c7\u836f", 16777215, 15, 10 + TextMetrics.metrics.getHeight() + 2, 210);
      }

      int cellWidth = this.gridTileImage.getWidth() + 4;
      int cellHeight = this.gridTileImage.getHeight() + 4;
      int gridX = 240 - cellWidth * this.cols >> 1;
      int gridY = 320 - cellHeight * this.rows - 45;
      this.drawGrid(graphics, gridX + 2, gridY, cellWidth, cellHeight);
      if (this.sectHerbIndex != -1) {
         for (int i = 0; i < this.markedCount; ++i) {
            int markX = gridX + cellWidth * this.markedCells[i][1] + 8;
            int markY = gridY + cellHeight * this.markedCells[i][0];
            ++this.markerTick;
            int frame = this.markerSprite.frame;
            int action = this.markerSprite.action;
            this.markerSprite.draw(graphics, markX, markY, action, frame);
            if (this.markerTick == 2) {
               int frameCount = this.markerSprite.frameCount;
               ++frame;
               this.markerSprite.setFrame(frame % frameCount);
               this.markerTick = 0;
            }
         }
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      int infoY = 16 + TextMetrics.metrics.getHeight();
      graphics.drawString((new StringBuffer()).append("\u5269\u4f59\u6b65\u6570:").append(this.stepsLeft).toString(), 15, infoY, 0);
      if (this.digging) {
         ++this.animTick;
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         int spriteX;
         int spriteY;
         if (action == 8) {
            spriteX = gridX + this.playerCol * cellWidth + 17;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         } else {
            spriteX = gridX + this.playerCol * cellWidth - 14;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         }

         this.playerSprite.draw(graphics, spriteX, spriteY, action, frame);
         if (this.animTick == 1) {
            ++frame;
            if (frame == frameCount) {
               this.toggleSprite(this.playerSprite, this.playerSprite.action);
               if (this.tiles[this.playerRow][this.playerCol] != emptyTileIndex) {
                  this.showingFind = true;
                  this.findFrame = 0;
               }
            } else {
               this.playerSprite.setFrame(frame % frameCount);
            }

            this.animTick = 0;
         }
      } else {
         int frame = this.playerSprite.frame;
         int frameCount = this.playerSprite.frameCount;
         int action = this.playerSprite.action;
         int spriteX;
         int spriteY;
         if (action == 0) {
            spriteX = gridX + this.playerCol * cellWidth + 19;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         } else {
            spriteX = gridX + this.playerCol * cellWidth - 18;
            spriteY = gridY + this.playerRow * cellHeight - (57 - cellHeight) - 16;
         }

         this.playerSprite.draw(graphics, spriteX, spriteY, action, frame);
         ++frame;
         this.playerSprite.setFrame(frame % frameCount);
      }

      if (this.showingFind) {
         int tile = this.tiles[this.playerRow][this.playerCol];
         String text = this.herbNames[tile];
         int spriteX = this.playerSprite.posX;
         int spriteY = this.playerSprite.posY;
         Image image = this.tileImages[tile];
         int imageX = spriteX - image.getWidth() + 5;
         int imageY = spriteY - this.findFrame * 5;
         int textX = imageX - (TextMetrics.metrics.stringWidth(text) - image.getWidth()) / 2;
         int textY = imageY - TextMetrics.metrics.getHeight() + 4;
         int action = this.playerSprite.action;
         if (action == 1 || action == 9) {
            imageX = spriteX + image.getWidth() - 5;
            textX = imageX - (TextMetrics.metrics.stringWidth(text) - image.getWidth()) / 2;
         }

         if (imageX < 0) {
            imageX = 0;
         }

         if (textX < 0) {
            textX = 0;
         }

         if (imageX + image.getWidth() > 240) {
            imageX = 240 - image.getWidth();
         }

         if (textX + TextMetrics.metrics.stringWidth(text) > 240) {
            textX = 240 - TextMetrics.metrics.stringWidth(text);
         }

         graphics.drawImage(image, imageX, imageY, 0);
         if (text != null) {
            GraphicsUtil.drawOutlinedText(graphics, text, textX, textY, 6178475, 16777215, 0);
         }

         ++this.findFrame;
         if (this.findFrame == 5) {
            this.showingFind = false;
         }
      }

   }

   /**
    * Handles gathering moves like handleMineKey. Stepping onto a non-empty tile counts one herb of
    * its kind, and the markers update only when a herb is tracked.
    */
   private void handleGatherKey(int key) {
      if (!this.digging && !this.showingFind) {
         switch (key) {
            case -4:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  ++this.playerCol;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  if (tile != emptyTileIndex) {
                     // Kind 9 is replaced by a random kind from randomHerbPool (which includes 9)
                     // and written back, so the popup and the count both use the new kind.
                     if (tile == this.randomHerbIndex) {
                        int pick = GraphicsUtil.randomInRange(0, this.randomHerbPool.length);
                        tile = this.randomHerbPool[pick];
                        this.tiles[this.playerRow][this.playerCol] = tile;
                     }

                     ++this.gatheredCounts[tile];
                  }

                  if (this.sectHerbIndex != -1) {
                     this.targetIndex = this.pickTargetIndex();
                     this.updateMarkedCells(this.targetIndex);
                  }

                  this.toggleSprite(this.playerSprite, 1);
               }
               break;
            case -3:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  --this.playerCol;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  if (tile != emptyTileIndex) {
                     if (tile == this.randomHerbIndex) {
                        int pick = GraphicsUtil.randomInRange(0, this.randomHerbPool.length);
                        tile = this.randomHerbPool[pick];
                        this.tiles[this.playerRow][this.playerCol] = tile;
                     }

                     ++this.gatheredCounts[tile];
                  }

                  if (this.sectHerbIndex != -1) {
                     this.targetIndex = this.pickTargetIndex();
                     this.updateMarkedCells(this.targetIndex);
                  }

                  this.toggleSprite(this.playerSprite, 0);
               }
               break;
            case -2:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  ++this.playerRow;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  if (tile != emptyTileIndex) {
                     if (tile == this.randomHerbIndex) {
                        int pick = GraphicsUtil.randomInRange(0, this.randomHerbPool.length);
                        tile = this.randomHerbPool[pick];
                        this.tiles[this.playerRow][this.playerCol] = tile;
                     }

                     ++this.gatheredCounts[tile];
                  }

                  if (this.sectHerbIndex != -1) {
                     this.targetIndex = this.pickTargetIndex();
                     this.updateMarkedCells(this.targetIndex);
                  }

                  this.toggleSprite(this.playerSprite, this.playerSprite.action);
               }
               break;
            case -1:
               if (this.canMove(this.playerRow, this.playerCol, key)) {
                  --this.playerRow;
                  --this.stepsLeft;
                  this.revealed[this.playerRow][this.playerCol] = true;
                  int tile = this.tiles[this.playerRow][this.playerCol];
                  if (tile != emptyTileIndex) {
                     if (tile == this.randomHerbIndex) {
                        int pick = GraphicsUtil.randomInRange(0, this.randomHerbPool.length);
                        tile = this.randomHerbPool[pick];
                        this.tiles[this.playerRow][this.playerCol] = tile;
                     }

                     ++this.gatheredCounts[tile];
                  }

                  if (this.sectHerbIndex != -1) {
                     this.targetIndex = this.pickTargetIndex();
                     this.updateMarkedCells(this.targetIndex);
                  }

                  this.toggleSprite(this.playerSprite, this.playerSprite.action);
               }
               break;
            default:
               break;
         }

      }
   }

   /**
    * Releases the gathering tile images and grid tile and drops the board.
    */
   private void releaseGather() {
      for (int i = 0; i < this.tileImages.length; ++i) {
         GraphicsUtil.release(this.tileImages[i]);
      }

      GraphicsUtil.release(this.gridTileImage);
      this.tileImages = null;
      this.tiles = null;
      this.targetCells = null;
      this.gatheredCounts = null;
      this.gridTileImage = null;
      this.playerSprite = null;
      this.markerSprite = null;
      this.background = null;
   }

   /**
    * Releases the mining tile images and grid tile and drops the board.
    */
   private void releaseMine() {
      for (int i = 0; i < this.tileImages.length; ++i) {
         GraphicsUtil.release(this.tileImages[i]);
      }

      GraphicsUtil.release(this.gridTileImage);
      this.tileImages = null;
      this.tiles = null;
      this.targetCells = null;
      this.gridTileImage = null;
      this.playerSprite = null;
      this.markerSprite = null;
      this.background = null;
   }

   /**
    * Scores the stop positions: 0 when time ran out or neither marker is in its zone, 1 when only
    * one is, and 2 when both are, in which case it also sets stealScore from the distances to the
    * point (128, 131).
    */
   private int checkSneakHit() {
      boolean vertical = false;
      boolean horizontal = false;
      if (this.timeLeft <= 0) {
         return 0;
      }

      // The 11-pixel round marker must lie between vTargetY + 8 and vTargetY + vTargetHeight + 16;
      // with vTargetY 214 and height 30, markerY from 222 to 249 qualifies.
      if (this.markerY >= this.vTargetY + 8 && this.markerY + 11 <= this.vTargetY + this.vTargetHeight + 16) {
         vertical = true;
      }

      // The bar at cursorX counts when cursorX is at least hTargetX + 8 and cursorX + 19 is at
      // most hTargetX + hTargetWidth + 16; with hTargetX 91 and width 60, that is 99 to 148.
      if (this.cursorX >= this.hTargetX + 8 && this.cursorX + 19 <= this.hTargetX + this.hTargetWidth + 16) {
         horizontal = true;
      }

      if (!vertical && !horizontal) {
         return 0;
      }

      if (vertical && horizontal) {
         // distance of both markers from the target centre
         long markerDx = Math.abs(this.markerX - 128);
         long markerDy = Math.abs(this.markerY - 131);
         long markerDistance = markerDx * markerDx + markerDy * markerDy;
         long cursorDx = Math.abs(this.cursorX - 128);
         long cursorDy = Math.abs(this.vTargetY - 131);
         long cursorDistance = cursorDx * cursorDx + cursorDy * cursorDy;
         // Averages the two distances, doubles the result, multiplies by 100 and divides by
         // difficulty. markerX equals cursorX after stage 3, so both distances share the same dx.
         // Example: distances of about 89 and 83 average 86, and with difficulty 60 the score is
         // 172 * 100 / 60 = 286.
         this.stealScore = 2 * ((int) GraphicsUtil.integerSqrt(markerDistance) + (int) GraphicsUtil.integerSqrt(cursorDistance) >> 1) * 100 / this.difficulty;
         return 2;
      }

      return 1;
   }

   /**
    * Fills the grid with fill, then drops each piece on a distinct random cell by swap-removing
    * from a list of cell numbers, so there must be no more pieces than cells. Returns the same
    * grid.
    */
   private static int[][] scatterTiles(int[][] grid, int[] pieces, int fill) {
      for (int row = 0; row < grid.length; ++row) {
         for (int col = 0; col < grid[0].length; ++col) {
            grid[row][col] = fill;
         }
      }

      int rowCount = grid.length;
      int colCount = grid[0].length;
      int[] cells = new int[rowCount * colCount];

      for (int i = 0; i < cells.length; ++i) {
         cells[i] = i;
      }

      int remaining = cells.length;

      for (int i = 0; i < pieces.length; ++i) {
         int index = GraphicsUtil.randomInRange(0, remaining);
         int cell = cells[index];
         int row = cell / colCount;
         int col = cell % colCount;
         grid[row][col] = pieces[i];
         cells[index] = cells[remaining - 1];
         --remaining;
      }

      return grid;
   }

   /**
    * A move is allowed while steps remain and the neighbour in that direction (-4 right, -3 left,
    * -2 down, -1 up) is inside the grid and not yet visited; any other direction value is refused.
    */
   private boolean canMove(int row, int col, int direction) {
      boolean movable = false;
      if (this.stepsLeft <= 0) {
         return false;
      }

      switch (direction) {
         case -4:
            if (col == this.cols - 1) {
               return false;
            }

            if (this.revealed[row][col + 1]) {
               return false;
            }

            movable = true;
            break;
         case -3:
            if (col == 0) {
               return false;
            }

            if (this.revealed[row][col - 1]) {
               return false;
            }

            movable = true;
            break;
         case -2:
            if (row == this.rows - 1) {
               return false;
            }

            if (this.revealed[row + 1][col]) {
               return false;
            }

            movable = true;
            break;
         case -1:
            if (row == 0) {
               return false;
            }

            if (this.revealed[row - 1][col]) {
               return false;
            }

            movable = true;
            break;
         default:
            break;
      }

      return movable;
   }

   /**
    * Returns the index in targetCells of a random unvisited target, or -1 when every target has
    * been visited.
    */
   private int pickTargetIndex() {
      int[] candidates = new int[this.targetCells.length];
      int count = 0;

      for (int i = 0; i < this.targetCells.length; ++i) {
         int row = this.targetCells[i][0];
         int col = this.targetCells[i][1];
         if (!this.revealed[row][col]) {
            candidates[count] = i;
            ++count;
         }
      }

      if (count == 0) {
         return -1;
      }

      return candidates[GraphicsUtil.randomInRange(0, count)];
   }

   /**
    * Drops marks on visited cells, then adds the chosen target if it is not already marked. The
    * new array has as many rows as targetCells, which is enough because marks are distinct
    * targets. markedCells needs at least one row, which mining (3 or more targets) and tracked
    * gathering (2 to 5) always have.
    */
   private void updateMarkedCells(int target) {
      int[][] kept = new int[this.markedCells.length][this.markedCells[0].length];
      int count = 0;

      for (int i = 0; i < this.markedCount; ++i) {
         int row = this.markedCells[i][0];
         int col = this.markedCells[i][1];
         if (!this.revealed[row][col]) {
            kept[count][0] = row;
            kept[count][1] = col;
            ++count;
         }
      }

      if (target != -1) {
         boolean isNew = true;
         int row = this.targetCells[target][0];
         int col = this.targetCells[target][1];

         for (int i = 0; i < count; ++i) {
            if (row == kept[i][0] && col == kept[i][1]) {
               isNew = false;
               break;
            }
         }

         if (isNew) {
            kept[count][0] = row;
            kept[count][1] = col;
            ++count;
         }
      }

      this.markedCount = count;
      this.markedCells = kept;
   }

   /**
    * Checks that the inventory holds every herb in ingredients, counting repeats, by taking each
    * one from a copy of the stock; an id of 0 or below fails the check.
    */
   private boolean hasIngredients(int[] ingredients) {
      int[] stock = buildStock();

      for (int i = 0; i < ingredients.length; ++i) {
         int herb = ingredients[i];
         if (herb <= 0) {
            return false;
         }

         --stock[herb - 1];
         if (stock[herb - 1] < 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Uses up one of each picked herb from inventory category 4, with Role.turnCount set to 2
    * during those calls and restored afterwards.
    */
   private void grantRewards() {
      int[] picks = this.playerPicks;
      int savedMode = Role.turnCount;
      Role.turnCount = 2;

      for (int i = 0; i < picks.length; ++i) {
         int index = InventoryPanel.findItemIndex(4, picks[i]);
         MainCanvas.instance.player.useItems(index, 1);
      }

      Role.turnCount = savedMode;
   }

   /**
    * Counts the held herbs with ids 1 to 10 in inventory category 4, storing each count at index
    * id - 1.
    */
   private static int[] buildStock() {
      int[] stock = new int[10];

      for (int i = 0; i < stock.length; ++i) {
         stock[i] = InventoryPanel.countItem(4, i + 1);
      }

      return stock;
   }

   /**
    * Redraws the block background and corner marks clipped to a band: side 0 is the top height
    * pixels and side 1 the bottom ones. The clip is then reset to the full 240 x 320 screen.
    */
   private static void drawBackdrop(Graphics graphics, int height, int side) {
      if (side == 0) {
         graphics.setClip(0, 0, 240, height);
         Role.needRedraw = true;
         Role.drawBlockBackground(graphics, 0, 0, 240, 320);
         GraphicsUtil.drawCornerMarks(graphics);
         graphics.setClip(0, 0, 240, 320);
         return;
      }

      if (side == 1) {
         graphics.setClip(0, 320 - height, 240, height);
         Role.needRedraw = true;
         Role.drawBlockBackground(graphics, 0, 0, 240, 320);
         GraphicsUtil.drawCornerMarks(graphics);
         graphics.setClip(0, 0, 240, 320);
      }

   }
}
