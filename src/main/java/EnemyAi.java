/**
 * Moves and fires for enemies stored as int-array records that this code changes in place.
 * updatePath is the entry for one enemy. An enemy linked to a controller slot goes through
 * dispatchState into the runState attack state machine, moveTowardTarget or hover. Any other enemy
 * follows the pathX/pathY waypoints in followPath using Bresenham stepping, pausing and firing at
 * set points. checkAttack and fireAtPlayer schedule and spawn shots through game. All state is
 * static, including scratch position, direction and attack progress, so setGame must run first and
 * only one scripted attack's progress is held at a time.
 */
public final class EnemyAi
{
    /**
     * Waypoint x coordinates. The row is the path number kept in enemy[14] and the column is the
     * waypoint number kept in enemy[15]. Each row pairs with the same row of pathY and pauseIndex.
     * Values such as -10 and 186 lie outside the 0..176 horizontal range tested elsewhere in this
     * class.
     */
    public static int pathX[][] = {
            { -10, 0, 58, 116, 176, 186 }, { -10, 0, 58, 116, 176, 186 }, { -10, 0, 100, 176, 186 }, { -10, 60, 176, 186 }, { -10, 186 }, { -10, 186 }, { -10, 58, 58, -10 }, { -10, 0, 58, 58 },
            { 58, 20, 20, 78, 98, 158, 158 },
            { 186, 176, 116, 58, 0, -10 }, { 186, 176, 116, 58, 0, -10 }, { 186, 176, 76, 0, -10 }, { 186, 116, 0, -10 }, { 186, -10 },
            { 186, -10 }, { 186, 118, 118, 186 }, { 186, 176, 118, 118 }, { -10, 25, 25, 50, 124, 150, 150, 186 }, { 186, 150, 150, 124, 50, 25, 25, -10 },
            { -10, 15, 85, 115, 186 }, { 186, 115, 85, 15, -10 }, { -10, 20, 40, 60, 100, 140, 186 }, { 186, 140, 100, 60, 40, 20, -10 },
            { -10, 40, 80, 120, 140, 160, 186 }, { 186, 160, 140, 120, 80, 40, -10 }, { 30, 30, 30, 30, 30, 30, 30 }, { 60, 60, 60, 60, 60, 60, 60 }, 
            { 90, 90, 90, 90, 90, 90, 90 }, { 120, 120, 120, 120, 120, 120, 120 }, { -10, 20, 40, 60, 100, 140, 186 }, { 186, 140, 100, 60, 40, 20, -10 },
            { -10, 40, 80, 120, 140, 160, 186 }, { 186, 160, 140, 120, 80, 40, -10 }, 
            { -10, 186 },
            { -10, 186, }, { -10, 186, }, { 40, 40 }, { 136, 136 } };
    /**
     * Unit steps for the eight direction indices, going clockwise: 0 is y decreasing, 2 is x
     * increasing, 4 is y increasing and 6 is x decreasing. chase moves along these, and
     * updateDirection and directionIndex use the same numbering.
     */
    public static int stepX[] = { 0, 1, 1, 1, 0, -1, -1, -1 };
    public static int stepY[] = { -1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * Waypoint y coordinates matching pathX row for row and column for column. -10 and 218 lie
     * beyond the 0..197 vertical range used by the bounds checks here.
     */
    public static int pathY[][] = {
            { -10, 0, 70, 70, 0, -10 }, { 218, 208, 70, 70, 208, 218 }, { 80, 80, 70, 208, 218 }, { -10, 100, 100, 100 }, { -10, 218 }, { 100, 100 }, { -10, 72, 144, 218 }, { 190, 180, 70, -10 },
            { 218, 130, 80, 60, 60, 80, 216 }, 
            { -10, 0, 70, 70, 0, -10 }, { 218, 208, 70, 70, 208, 218 }, { 80, 80, 70, 176, 186 }, { -10, 100, 100, 100 }, { -10, 218 }, { 100, 100 }, { -10, 72, 144, 218 }, { 190, 180, 70, -10 }, 
            { -10, 30, 70, 175, 175, 70, 30, -10 }, { -10, 30, 70, 175, 175, 70, 30, -10 }, { 65, 80, 90, 80, 20 }, { 20, 80, 90, 80, 65 },
            { 20, 20, 20, 20, 20, 20, 20 }, { 30, 30, 30, 30, 30, 30, 30 }, { 70, 70, 70, 70, 70, 70, 70 }, { 60, 60, 60, 60, 60, 60, 60 },
            { -30, 10, 50, 90, 130, 170, 218 }, { -30, 10, 50, 90, 130, 170, 218 }, { -30, 10, 50, 90, 130, 170, 218 }, { -30, 10, 50, 90, 130, 170, 218 },
            { 110, 120, 130, 135, 130, 120, 110 }, { 135, 130, 120, 110, 120, 130, 135 }, { 110, 120, 130, 135, 130, 120, 110 }, { 135, 130, 120, 110, 120, 130, 135 },
            { 0, 80 },
            { 35, 115 },
            { 70, 150,}, { -10, 218, }, { -10, 218 } };
    /**
     * Every moveTowardTarget call overwrites these with the controller target, so the initial
     * values only hold before the first such call.
     */
    public static int targetX = 50;
    public static int targetY = 30;
    /**
     * For each path row, the index of the waypoint after which followPath pauses the enemy. -10
     * can never equal pathPosition - 1, so those paths run without a stop. A row with a pause also
     * lowers followPath's random fire chance from 50 to 10.
     */
    public static int pauseIndex[] = { 2, 2, 2, -10, -10, -10, 1, 2, -10, 3, 3, -10, -10, -10, -10, 1, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 3, 1, 2, 3, 2, 2, 2, 2, -10, -10, -10, -10, -10
    };
    /**
     * Scratch copies of the enemy being moved, loaded at the start of followPath or
     * moveTowardTarget and meaningful only during that call.
     */
    private static int pathPosition;
    private static int pathIndex;
    private static int x;
    private static int y;
    /**
     * Number of Bresenham steps allowed this call. In followPath, zero or below means exactly one
     * step.
     */
    private static int maxDistance;
    /**
     * Set by beginCharge or beginStrafe and read when runVolley's countdown ends: true fires a
     * torpedo, false dashes along the stored aim. Being static, it is shared by every enemy.
     */
    private static boolean charging = false;
    /**
     * Entry side chosen by enterFromEdge (0, 90, 180 or 270), which runRadialAttack reads for its
     * facing and the start of its sweep. It stays -1 until the first raid.
     */
    private static int heading = -1;
    /**
     * Frame counter of the running radial or spiral attack. Resetting it to -1 makes the first
     * increment give 0.
     */
    private static int attackFrame = -1;
    /**
     * Handles returned by spawnBullet, kept so the scripted attacks can remove each shot later.
     * The radial attack uses slots 0..9, the spiral slots 0..12.
     */
    private static int bulletRef[] = new int[15];
    /**
     * Random choice made by beginFlurry: whether runSpiral ends with fireBullet or with a bullet
     * stored in bulletRef[6].
     */
    public static boolean finishWithTorpedo = false;
    /**
     * False while a raid or spiral enemy is still travelling to its start point and turning; set
     * once firing begins.
     */
    public static boolean attackStarted;
    /**
     * Must be set through setGame before any method that reads time, random, ship or the spawn
     * calls from it.
     */
    private static GameLevel game;
    /**
     * Last movement delta produced by followPath or moveTowardTarget. runRadialAttack and
     * runSpiral pass it to updateDirection after moveTowardTarget.
     */
    public static int dirX;
    public static int dirY;

    public static final void setGame(GameLevel source)
    {
        game = source;
    }

    /**
     * When the type's table value GameData.data[type][4] is negative, enemy[8] acts as a delay
     * counter. With -2 it goes -2, -1, 0, so the enemy acts on every second call and is reset to
     * -2. With a positive table value the enemy acts every call and the value is its speed.
     * updatePath never sends types 3 and 4 to followPath.
     */
    public static final void updatePath(int enemy[], int index)
    {
        if (enemy[26] >= 0)
        {
            dispatchState(enemy, index);
        }
        else
        {
            if (GameData.data[enemy[1]][4] < 0)
                enemy[8]++;
            if (enemy[8] >= 0)
            {
                // Reloading enemy[8] from the table restarts the delay and, when the value is
                // positive, also gives followPath its step count.
                enemy[8] = GameData.data[enemy[1]][4];
                if (enemy[8] > 0)
                {
                    if (enemy[1] == 3)
                    {
                        // Type 3 falls by the speed and is marked removed (enemy[2] = 0) once y
                        // passes 220 or x leaves 0..176.
                        enemy[4] += enemy[8];
                        if (enemy[4] > 220 || enemy[3] < 0 || enemy[3] > 176)
                            enemy[2] = 0;
                    }
                    else if (enemy[1] == 4)
                    {
                        // Type 4 is not moved here. It is only removed once it is more than 20
                        // pixels beyond any edge of the 0..176 by 0..220 area.
                        if (enemy[4] < -20 || enemy[4] > 240 || enemy[3] < -20 || enemy[3] > 196)
                            enemy[2] = 0;
                    }
                    else
                    {
                        followPath(enemy, index);
                    }
                }
                else if (enemy[1] == 3)
                {
                    // With a zero or negative table value, type 3 falls one pixel each time the
                    // delay runs out.
                    enemy[4]++;
                    if (enemy[4] > 220 || enemy[3] < 0 || enemy[3] > 176)
                        enemy[2] = 0;
                }
                else if (enemy[1] == 4)
                {
                    if (enemy[4] < -20 || enemy[4] > 240 || enemy[3] < -20 || enemy[3] > 196)
                        enemy[2] = 0;
                }
                else
                {
                    followPath(enemy, index);
                }
            }
        }
        // Types 3 and 4 skip followPath, so their attack check is made here on every call.
        if (enemy[1] == 3 || enemy[1] == 4)
        {
            checkAttack(enemy, index);
        }
    }

    /**
     * While paused (enemy[20] == 0) the enemy only waits, turns toward its target and checks for
     * an attack. Otherwise, on reaching a waypoint it advances and may pause or fire. Then it
     * takes up to enemy[8] Bresenham steps toward the current waypoint and stores the new
     * position, waypoint index and facing.
     */
    public static final void followPath(int enemy[], int index)
    {
        x = enemy[3];
        y = enemy[4];
        pathPosition = enemy[15];
        pathIndex = enemy[14];
        maxDistance = enemy[8];
        if (enemy[20] == 0)
        {
            // A pause lasts until more than 1200 units of game.time have passed since enemy[18].
            // When the type's delay is negative, setting enemy[8] to 3 makes the next updatePath
            // increment reach zero at once, so movement resumes immediately.
            if (enemy[18] + 1200 < game.time)
            {
                enemy[20] = 1;
                enemy[8] = 3;
                if (enemy[22] == 1 || enemy[22] == 0)
                    game.clearTargetLink(enemy);
                pathPosition++;
                // Type 1 is excluded here. Other types get the flag when nextInt() % 10 lies in
                // 1..9, roughly nine of the nineteen possible remainders. A nonzero enemy[28]
                // makes checkAttack return at once for this enemy.
                if (enemy[1] != 1 && game.random.nextInt() % 10 > 0)
                {
                    enemy[28] = 1;
                    game.queueSound(21, true);
                }
            }
            // In attack state 2 the facing snaps to the eight-way direction of the record returned
            // by findTarget.
            if (enemy[22] == 2)
            {
                int target[] = game.findTarget(enemy);
                enemy[12] = directionIndex(target[3] - enemy[3], target[4] - enemy[4]);
                game.clearTargetLink(enemy);
            }
            checkAttack(enemy, index);
            return;
        }
        // Arrival needs both coordinates to equal the waypoint exactly.
        if (x == pathX[pathIndex][pathPosition] && y == pathY[pathIndex][pathPosition])
        {
            pathPosition++;
            // Running past the last waypoint wraps to 0 and sets enemy[2] to 4. After the wrap,
            // pathPosition - 1 is -1, so the pause test below cannot match.
            if (pathPosition >= pathX[pathIndex].length)
            {
                pathPosition = 0;
                enemy[2] = 4;
            }
            // The pause is tied to the waypoint just reached. With pauseIndex 2 the stop comes on
            // arriving at waypoint 2, when pathPosition has already moved to 3.
            if (pathPosition - 1 == pauseIndex[pathIndex])
            {
                enemy[18] = game.time;
                enemy[20] = 0;
                game.setShipState(enemy, false);
            }
            else if (enemy[2] == 1 && enemy[28] == 0 && game.lastFireTime + 4000 < game.time)
            {
                // A shot needs enemy[2] == 1, no enemy[28] flag, and 4000 units since any enemy
                // last set game.lastFireTime. Math.abs(nextInt() % 100) lies in 0..99, so the test
                // passes about 10 or 50 times in 100.
                int fireChance = pauseIndex[pathIndex] != -10 ? 10 : 50;
                if (Math.abs(game.random.nextInt() % 100) < fireChance)
                {
                    fireBullet(enemy);
                    game.lastFireTime = game.time;
                }
            }
        }
        // Bresenham setup. The error terms use doubled deltas so the half-step comparison stays in
        // integers.
        int curX = x;
        int curY = y;
        int destX = pathX[pathIndex][pathPosition];
        int destY = pathY[pathIndex][pathPosition];
        int absDy = destY - curY;
        int absDx = destX - curX;
        int signY;
        if (absDy < 0)
        {
            absDy = -absDy;
            signY = -1;
        }
        else
        {
            signY = 1;
        }
        int signX;
        if (absDx < 0)
        {
            absDx = -absDx;
            signX = -1;
        }
        else
        {
            signX = 1;
        }
        int dy2 = absDy << 1;
        int dx2 = absDx << 1;
        int errorX;
        int errorY;
        // X-major when |dx| > |dy|: x moves on every step, and y moves whenever the error term is
        // non-negative.
        if (dx2 > dy2)
        {
            // Bresenham line stepping
            errorX = dy2 - (dx2 >> 1);
            if (maxDistance > 0)
            {

                // Stops early once x reaches the waypoint, so one call cannot carry the enemy past
                // it.
                for (int step = 0; step < maxDistance && curX != destX; step++)
                {
                    if (errorX >= 0)
                    {
                        curY += signY;
                        errorX -= dx2;
                    }
                    curX += signX;
                    errorX += dy2;
                }
            }
            else
            {
                // With zero or negative speed this takes a single step, the same as the first
                // iteration of the loop above.
                if (errorX >= 0)
                    curY += signY;
                curX += signX;
            }
            dirX = curX - x;
            dirY = curY - y;
        }
        else
        {
            // Example: from (0,0) toward (58,70) with maxDistance 3, errorY starts at 116 - 70 =
            // 46. The steps give (1,1) with error 22, then (2,2) with error -2, then (2,3), since
            // x only moves on a non-negative error.
            errorY = dx2 - (dy2 >> 1);
            if (maxDistance > 0)
            {
                for (int step = 0; step < maxDistance && curY != destY; step++)
                {
                    if (errorY >= 0)
                    {
                        curX += signX;
                        errorY -= dy2;
                    }
                    curY += signY;
                    errorY += dx2;
                }
            }
            else
            {
                if (errorY >= 0)
                    curX += signX;
                curY += signY;
            }
            dirX = curX - x;
            dirY = curY - y;
        }
        // Only the waypoint index and position are written back. The delta stays in dirX and dirY
        // for callers.
        enemy[15] = pathPosition;
        enemy[3] += dirX;
        enemy[4] += dirY;
        updateDirection(enemy, dirX, dirY);
    }

    /**
     * Changes enemy[12] only when the turn timer enemy[16] has run out. The timer is set to 2 and
     * then decremented, so the facing is re-evaluated on every second call. A zero delta leaves
     * the facing unchanged but still restarts the timer.
     */
    public static final void updateDirection(int enemy[], int dx, int dy)
    {
        if (enemy[16] <= 0)
        {
            if (dy < 0 && dx == 0)
                enemy[12] = 0;
            else if (dy < 0 && dx > 0)
                enemy[12] = 1;
            else if (dy == 0 && dx > 0)
                enemy[12] = 2;
            else if (dy > 0 && dx > 0)
                enemy[12] = 3;
            else if (dy > 0 && dx == 0)
                enemy[12] = 4;
            else if (dy > 0 && dx < 0)
                enemy[12] = 5;
            else if (dy == 0 && dx < 0)
                enemy[12] = 6;
            else if (dy < 0 && dx < 0)
                enemy[12] = 7;
            enemy[16] = 2;
        }
        enemy[16]--;
    }

    /**
     * Chooses a direction by quadrant. It returns the axis direction when one component, divided
     * by 3 in integers, still exceeds the other; otherwise it returns the diagonal. (10,-40) gives
     * 0 because 40/3 = 13 > 10. (10,-20) gives 1 because 6 is not above 10 and 3 is not above 20.
     * A zero offset falls in the last quadrant and gives 3.
     */
    public static final int directionIndex(int dx, int dy)
    {
        if (dx >= 0 && dy < 0)
        {
            if (Math.abs(dy) / 3 > Math.abs(dx))
                return 0;
            if (Math.abs(dx) / 3 > Math.abs(dy))
                return 2;
            return 1;
        }
        if (dx < 0 && dy < 0)
        {
            if (Math.abs(dy) / 3 > Math.abs(dx))
                return 0;
            if (Math.abs(dx) / 3 > Math.abs(dy))
                return 6;
            return 7;
        }
        if (dx < 0 && dy >= 0)
        {
            if (Math.abs(dy) / 3 > Math.abs(dx))
                return 4;
            if (Math.abs(dx) / 3 > Math.abs(dy))
                return 6;
            return 5;
        }
        if (dx >= 0 && dy >= 0)
        {
            if (Math.abs(dy) / 3 > Math.abs(dx))
                return 4;
            if (Math.abs(dx) / 3 > Math.abs(dy))
                return 2;
            return 3;
        }
        return 2;
    }

    /**
     * Enemies of types other than 3 and 4 in state 0 count enemy[19] down and switch to state 2 at
     * zero. In state 2, each time game.time reaches enemy[21] the next shot time is scheduled, and
     * fireAtPlayer runs unless game.ship[28] is 1.
     */
    public static final void checkAttack(int enemy[], int index)
    {
        if (enemy[28] != 0)
            return;
        int currentTime = game.time;
        if (enemy[1] != 3 && enemy[1] != 4 && enemy[22] == 0)
        {
            enemy[19]--;
            if (enemy[19] <= 0)
            {
                enemy[22] = 2;
                enemy[17] = 1;
                game.clearTargetLink(enemy);
            }
        }
        if (enemy[22] == 2)
        {
            game.clearTargetLink(enemy);
            if (enemy[21] <= currentTime)
            {
                if (enemy[26] == -1)
                {
                    // Unlinked enemies wait 350, 700, 1050 or 1400 plus the type's delay
                    // GameData.data[type][7]. Linked ones wait 0..399 plus the same delay.
                    enemy[21] = currentTime + (Math.abs(game.random.nextInt()) % 4 + 1) * 350 + GameData.data[enemy[1]][7];
                }
                else
                {
                    enemy[21] = currentTime + Math.abs(game.random.nextInt() % 400) + GameData.data[enemy[1]][7];
                }
                if (game.ship[28] != 1)
                    fireAtPlayer(enemy, index);
            }
        }
    }

    /**
     * Fires only from inside x 0..176 and y 0..197. Types 3 and 4 use spawnShotAt aimed at the
     * ship. Others fire toward the record from findTarget through spawnBullet and keep its handle
     * in enemy[23]. They also return to state 0 and reload the enemy[19] countdown from
     * GameData.data[type][9], so checkAttack repeats the cycle.
     */
    private static final void fireAtPlayer(int enemy[], int slot)
    {
        int target[];
        if ((target = game.findTarget(enemy)) == null)
            return;
        int posX = enemy[3];
        int posY = enemy[4];
        if (posX >= 0 && posX <= 176 && posY >= 0 && posY <= 197)
        {
            if (enemy[1] == 3 || enemy[1] == 4)
            {
                game.spawnShotAt(false, 0, GameData.data[enemy[1]][2], posX, posY, game.ship[3], game.ship[4], 20, 20);
                return;
            }
            int offsetX = target[3] - enemy[3];
            int offsetY = target[4] - enemy[4];
            if (enemy[1] != 3)
            {
                enemy[22] = 0;
                enemy[17] = -1;
                enemy[19] = GameData.data[enemy[1]][9];
                // Bit 0x1 is set when the target's type field is 0; bit 0x200 is set when the
                // enemy is linked to a controller.
                int flags = 0;
                if (target[1] == 0)
                {
                    flags = 1;
                }
                if (enemy[26] != -1)
                {
                    flags |= 0x200;
                }
                enemy[23] = game.spawnBullet(false, slot, flags, GameData.data[enemy[1]][2], enemy[3], enemy[4], false, offsetX, offsetY);
                game.spawnShip();
            }
        }
    }

    /**
     * Routes a linked enemy by the controller's mode controller[4]. Mode 1 runs the attack state
     * machine. Mode 2 moves to controller[6..7] and clears the mode to 0 once there. Mode 3 zeroes
     * enemy[10] and hovers. Any other mode, or locked input, leaves the enemy untouched this call.
     */
    private static final void dispatchState(int enemy[], int index)
    {
        if (game.inputLocked)
            return;
        int linkIndex = enemy[26];
        if (linkIndex == -1)
            return;
        int controller[] = game.linkedSlots[linkIndex];
        switch (controller[4])
        {
        case 1:
            runState(controller, enemy, index);
            break;
        case 2:
            if (moveTowardTarget(controller, enemy, index))
                controller[4] = 0;
            break;
        case 3:
            enemy[10] = 0;
            hover(controller, enemy, index);
        }
    }

    /**
     * A new attack can start only in states 0 and 1, and at most one starts per call, tried in the
     * order charge, flurry, raid, strafe. Each records game.time in controller[12], so the next
     * attack needs more than 1000 further units.
     */
    private static final void chooseAttack(int[] controller, int[] pilot, int slot)
    {
        // State 0 or 1: normal movement
        if (controller[5] == 1 || controller[5] == 0)
        {
            // If all of the following hold
            // 1. time > cooldown time + 1000
            // 2. the x coordinate is inside the game window
            // 3. the y coordinate is inside the game window
            if (game.time > controller[12] + 1000 && pilot[3] >= pilot[7] && pilot[3] < 176 - pilot[7] && pilot[4] >= pilot[7] && pilot[4] < 197 - pilot[7])
            {
                // buttons[2]: charge
                if (game.buttons[2] && rollLunge(controller, pilot, slot))
                {
                    beginCharge(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
                // buttons[5]: bullet rain
                if (game.buttons[5] && rollCharge(controller, pilot, slot))
                {
                    beginFlurry(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
                // buttons[4]: raid
                if (game.buttons[4] && rollCharge(controller, pilot, slot))
                {
                    enterFromEdge(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
                // buttons[3]: strafe
                if (game.buttons[3] && rollShot(controller, pilot, slot))
                {
                    beginStrafe(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
            }
            // target's coordinate minus the enemy's coordinate
            int dy = game.ship[4] - pilot[4];

            // If within 25 pixels of the target point and the enemy's y is less than 65
            if (controller[5] == 1 && Math.abs(pilot[3] - controller[6]) < 25 && Math.abs(pilot[4] - controller[7]) < 25 && pilot[4] < 65)
            {
                // Once close to the state-1 point and with y below 65, the pilot goes back to
                // state 0 with its turn timer cleared.
                pilot[16] = 0;
                controller[5] = 0;
                return;
            }

            // If all of the following hold
            // 1. the current state is 0
            // 2. the enemy's turn timer <= 0
            // 3. the player's y minus the enemy's y is less than 30 pixels
            //     or the enemy's y is greater than 131 pixels
            //
            // pick a random target point
            if (controller[5] == 0 && pilot[16] <= 0 && (dy < 30 || pilot[4] > 131))
            {
                // New point with x in 0..175 and y in 0..38.
                controller[6] = Math.abs(game.random.nextInt() % 176);
                controller[7] = Math.abs(game.random.nextInt() % 39);
                controller[5] = 1;
            }
        }
    }

    /**
     * The cooldown is shared: game.lastFireTime is written by fireBullet and by followPath's path
     * shots, so a torpedo from any enemy delays every lunge roll.
     */
    private static final boolean rollLunge(int controller[], int pilot[], int slot)
    {
        // current time > last fire time + 3000
        if (game.time > game.lastFireTime + 3000)
        {
            // random % 20 gives 0 (any of 0 ~ 19 is possible)
            if (Math.abs(game.random.nextInt() % 20) == 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Decides at random, by health, whether to strafe
     * 
     * @return whether it triggers
     */
    private static final boolean rollShot(int controller[], int pilot[], int slot)
    {
        // health percentage = current health * 100 / full health
        int healthPct = pilot[9] * 100 / GameData.data[pilot[1]][0];
        // shield percentage = current shield * 100 / full shield
        int shieldPct;
        // Percentages truncate to integers: a shield of 51 of 100 gives 51 and blocks the roll,
        // while 50 lets it continue.
        if ((shieldPct = pilot[10] * 100 / GameData.data[pilot[1]][1]) > 50)
        {
            return false;
        }
        // Example: health 30 of 100 gives 30%, so the chance is 36 and Math.abs(nextInt() % 600) <
        // 36 passes about 6% of the time. At 100% health or more the chance stays 0 and the roll
        // always fails.
        int fireChance = 0;
        // the chance depends on the health percentage
        if (healthPct < 20)
        {
            fireChance = 108;
        }
        else if (healthPct < 50)
        {
            fireChance = 36;
        }
        else if (healthPct < 75)
        {
            fireChance = 12;
        }
        else if (healthPct < 100)
        {
            fireChance = 4;
        }
        // fire chance > 0
        if (fireChance > 0)
        {
            if (Math.abs(game.random.nextInt() % 600) < fireChance)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only types 14 and 15 can pass, with about one chance in 10 per call. chooseAttack rolls this
     * separately for the flurry and the raid, so a failed flurry roll still leaves the raid its
     * own roll.
     */
    private static final boolean rollCharge(int controller[], int pilot[], int slot)
    {
        if (pilot[1] == 14 || pilot[1] == 15)
        {
            // random % 10 gives 0 (any of 0 ~ 9 is possible)
            if (Math.abs(game.random.nextInt() % 10) == 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * chooseAttack runs first, so an attack it starts is already executed in this call. Each
     * scripted attack returns false when finished, and pickRandomTarget then moves the pilot to
     * state 1 toward a random point.
     */
    private static final void runState(int controller[], int pilot[], int slot)
    {
        // choose the attack
        chooseAttack(controller, pilot, slot);
        switch (controller[5])
        {
        case 0:
        case 1:
            // chase
            chase(controller, pilot, slot);
            break;
        case 2:
            // charge
            if (!runVolley(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        case 3:
            // strafe
            if (!runVolley(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        case 4:
            // raid
            if (!runRadialAttack(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        case 5:
            // spiral
            if (!runSpiral(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        }
    }

    /**
     * The enemy finds a random ready position relative to its target (the player).
     */
    public static final void hover(int controller[], int pilot[], int slot)
    {
        // The hover line is y = 30. While the pilot is below it (y > 30), it closes by 5 per call,
        // clamped at 30. controller[6] follows its x, so on arrival the target equals the position
        // and a new x in 10..165 is drawn.
        controller[7] = 30;
        pilot[12] = 0;
        // If the enemy's y > 30 pixels
        if (pilot[4] > 30)
        {
            controller[6] = pilot[3];
            pilot[4] -= 5;
            if (pilot[4] < 30)
            {
                pilot[4] = 30;
            }
        }
        else
        {
            // state target position == enemy position
            if (controller[6] == pilot[3] && controller[7] == pilot[4])
            {
                // pick a random position
                controller[6] = Math.abs(game.random.nextInt() % 156) + 10;
                controller[7] = 30;
            }
            // If the enemy position differs from the state position,
            // move the enemy up to 2 pixels toward the state position
            if (pilot[3] > controller[6])
                pilot[3] -= Math.min(2, pilot[3] - controller[6]);
            else if (pilot[3] < controller[6])
                pilot[3] += Math.min(2, controller[6] - pilot[3]);
            if (pilot[4] > controller[7])
                pilot[4] -= Math.min(2, pilot[4] - controller[7]);
            else if (pilot[4] < controller[7])
                pilot[4] += Math.min(2, controller[7] - pilot[4]);
            // If the enemy is within 20 pixels of the player in x
            if (Math.abs(pilot[3] - game.ship[3]) < 20)
            {
                // controller[13] is -1 while the pilot is 20 or more pixels from the ship in x. On
                // entering that band it starts at 100, then counts down once per call and stops at
                // 0. Nothing in this method acts on the count.
                if (controller[13] == -1)
                {
                    controller[13] = 100;
                    return;
                }
                controller[13]--;
                if (controller[13] < 0)
                {
                    controller[13] = 0;
                    return;
                }
            }
            else
            {
                controller[13] = -1;
            }
        }
    }

    /**
     * Bresenham move of up to pilot[8] steps toward controller[6..7]; it also copies that point
     * into targetX and targetY. It returns true only when the pilot is already there on entry, so
     * the call that arrives returns false and the next returns true. With pilot[8] at zero or
     * below no step is taken.
     */
    private static final boolean moveTowardTarget(int controller[], int pilot[], int slot)
    {
        x = pilot[3];
        y = pilot[4];
        maxDistance = pilot[8];
        targetX = controller[6];
        targetY = controller[7];
        if (targetX == x && targetY == y)
            return true;
        int curX = x;
        int curY = y;
        int destX = targetX;
        int destY = targetY;
        int absDy = destY - curY;
        int absDx = destX - curX;
        int signY;
        if (absDy < 0)
        {
            absDy = -absDy;
            signY = -1;
        }
        else
        {
            signY = 1;
        }
        int signX;
        if (absDx < 0)
        {
            absDx = -absDx;
            signX = -1;
        }
        else
        {
            signX = 1;
        }
        int dy2 = absDy << 1;
        int dx2 = absDx << 1;
        // Same error-term stepping as followPath, but with no single-step fallback.
        if (dx2 > dy2)
        {
            int errorX = dy2 - (dx2 >> 1);
            for (int step = 0; step < maxDistance && curX != destX; step++)
            {
                if (errorX >= 0)
                {
                    curY += signY;
                    errorX -= dx2;
                }
                curX += signX;
                errorX += dy2;
            }
            dirX = curX - x;
            dirY = curY - y;
        }
        else
        {
            int errorY = dx2 - (dy2 >> 1);
            for (int step = 0; step < maxDistance && curY != destY; step++)
            {
                if (errorY >= 0)
                {
                    curX += signX;
                    errorY -= dy2;
                }
                curY += signY;
                errorY += dx2;
            }
            dirX = curX - x;
            dirY = curY - y;
        }
        pilot[3] += dirX;
        pilot[4] += dirY;
        return false;
    }

    /**
     * Moves the enemy toward the player or the target point.
     * 
     * @param controller
     *            the controller array
     * @param pilot
     *            the enemy being moved
     * @param slot
     *            its unique slot
     */
    public static final void chase(int controller[], int pilot[], int slot)
    {
        // controller[14] is the speed for both the direct chase and the heading-based move.
        int speed = controller[14];
        if (controller[5] == 0)
        {
            // compute the offset
            // between the enemy and the player
            int dx = game.ship[3] - pilot[3];
            int dy = game.ship[4] - pilot[4];
            // compare the coordinates to find which of the eight directions it points
            int dir = directionIndex(dx, dy);
            // compute the distance (Pythagorean theorem)
            int dist = Math.max(1, GameData.sqrt(dx * dx + dy * dy));
            // direction vector, scaled by 100
            int normX = dx * 100 / dist;
            int normY = dy * 100 / dist;
            // change the enemy's heading
            pilot[12] = dir;
            // x = x + speed * x direction / 100
            pilot[3] += speed * normX / 100;
            // y = y + speed * y direction / 100
            pilot[4] += speed * normY / 100;
            // the enemy is still inside the window (with a margin of pilot[7])
            if (pilot[3] >= pilot[7] && pilot[3] < 176 - pilot[7] && pilot[4] >= pilot[7] && pilot[4] < 197 - pilot[7])
            {
                // check for an attack
                checkAttack(pilot, slot);
                return;
            }
        }
        else
        {
            // direction of the target point from the enemy
            int dir = directionIndex(controller[6] - pilot[3], controller[7] - pilot[4]);
            // If the turn delay <= 0, try to turn
            if (pilot[16] <= 0 && dir != pilot[12])
            {
                // Turns happen at most once every six calls: the timer is set to 5 and counts down
                // one per call. Each turn goes the shorter way round. From 1 toward 7 it steps to
                // 0, then to -1, which wraps to 7. From 7 toward 1 it steps to (7 + 1) % 8 = 0.
                pilot[16] = 5;
                if (dir > pilot[12])
                {
                    if (dir - pilot[12] <= 4)
                    {
                        pilot[12]++;
                    }
                    else
                    {
                        pilot[12]--;
                        if (pilot[12] < 0)
                        {
                            pilot[12] += 8;
                        }
                    }
                }
                else if (pilot[12] - dir <= 4)
                {
                    pilot[12]--;
                }
                else
                {
                    pilot[12] = (pilot[12] + 1) % 8;
                }
            }
            else
            {
                // count down the turn delay
                pilot[16]--;
            }
            // move along the current heading
            pilot[3] += stepX[pilot[12]] * speed;
            pilot[4] += stepY[pilot[12]] * speed;
        }
    }

    /***
     * Fires a shot
     * 
     * @param enemy
     *            the array of the AI-controlled enemy
     */
    public static final void fireBullet(int enemy[])
    {
        // offset from the AI to the player
        int dx = game.ship[3] - enemy[3];
        int dy = game.ship[4] - enemy[4];
        // Pythagorean distance
        int dist;
        // Math.max(1, …) avoids dividing by zero when the enemy is on the ship's point. The
        // lastFireTime written below also gates rollLunge's 3000 and followPath's 4000 cooldowns.
        dist = Math.max(1, GameData.sqrt(dx * dx + dy * dy));
        // normalize to a direction vector scaled by 100
        int normX = dx * 100 / dist;
        int normY = dy * 100 / dist;
        // index of the row to read the combat data from
        int type = enemy[1];
        // fire a torpedo
        // fromPlayer is false --> fired by the enemy
        game.spawnTorpedo(false, 1, GameData.data[type][3], enemy[3], enemy[4], normX, normY, 6, false);
        // last fire time = current game time
        game.lastFireTime = game.time;
        // play the torpedo launch sound
        game.queueSound(15, true);
    }

    /**
     * Checks whether the gun direction equals the given direction: 1. if equal, returns false 2. if not, adjusts the gun direction and returns true
     */
    public static final boolean turnToward(int pilot[], int dir)
    {
        // gun direction
        if (pilot[12] != dir)
        {
            int diff;
            // A gap under 4 is closed directly; a gap of 4 or more goes the other way and wraps
            // through 7 and 0. Example: from 6 toward 1 the facing steps 6, 7, 0 (wrapped from 8),
            // then 1, one index per call. Callers return while this yields true.
            if (Math.abs(diff = dir - pilot[12]) < 4)
            {
                if (diff > 0)
                    pilot[12]++;
                else
                    pilot[12]--;
            }
            else if (diff > 0)
                pilot[12]--;
            else
                pilot[12]++;
            if (pilot[12] < 0)
                pilot[12] = 7;
            else if (pilot[12] > 7)
                pilot[12] = 0;
            return true;
        }
        return false;
    }

    /**
     * Starts the raid (state 4). The horizontal heading is 0 or 180 by the ship's x against 88,
     * and the vertical heading is 270 or 90 by its y against 98. The sign of one random int picks
     * between them. Start points: 0 goes to (88,24), 90 to (154,98), 180 to (88,172) and 270 to
     * (22,98).
     */
    public static final void enterFromEdge(int controller[], int pilot[], int slot)
    {
        controller[5] = 4;
        int horizontal, vertical;
        if (game.ship[3] < 88)
        {
            horizontal = 0;
        }
        else
        {
            horizontal = 180;
        }
        if (game.ship[4] < 98)
        {
            vertical = 270;
        }
        else
        {
            vertical = 90;
        }
        if (game.random.nextInt() < 0)
        {
            heading = horizontal;
        }
        else
        {
            heading = vertical;
        }
        switch (heading)
        {
        case 0:
            controller[6] = 88;
            controller[7] = 24;
            break;
        case 90:
            controller[6] = 154;
            controller[7] = 98;
            break;
        case 180:
            controller[6] = 88;
            controller[7] = 172;
            break;
        case 270:
            controller[6] = 22;
            controller[7] = 98;
            break;
        }
        // Resetting the shared progress makes runRadialAttack first travel and turn, then count
        // frames from 0.
        attackFrame = -1;
        attackStarted = false;
    }

    /**
     * Starts the strafe attack.
     */
    public static final void beginStrafe(int controller[], int pilot[], int slot)
    {
        controller[5] = 3;
        // 25 aiming calls in runVolley come before the dash. charging false selects the dash.
        pilot[13] = 25;
        charging = false;
    }

    /**
     * State 2 aims for 12 runVolley calls, after which charging true makes it fire a torpedo and
     * end.
     */
    public static final void beginCharge(int controller[], int pilot[], int slot)
    {
        controller[5] = 2;
        pilot[13] = 12;
        charging = true;
    }

    /**
     * Ends any attack by returning to state 1 with a point x in 0..175 and y in 0..64. Math.abs of
     * the remainder keeps both non-negative.
     */
    public static final void pickRandomTarget(int controller[], int pilot[], int slot)
    {
        controller[6] = Math.abs(game.random.nextInt() % 176);
        controller[7] = Math.abs(game.random.nextInt() % 65);
        controller[5] = 1;
    }

    /**
     * Starts the spiral (state 5) from the point (88,12). finishWithTorpedo gets a random true or
     * false for runSpiral's final shot.
     */
    public static final void beginFlurry(int controller[], int pilot[], int slot)
    {
        controller[5] = 5;
        controller[6] = 88;
        controller[7] = 12;
        attackFrame = -1;
        attackStarted = false;
        finishWithTorpedo = Math.abs(game.random.nextInt()) % 2 == 1;
    }

    /**
     * Returns true while running. Until attackStarted, it moves to the start point and then turns
     * to 4 for heading 0, 6 for 90, 0 for 180 and 2 for 270. After that it acts on every second
     * call, firing ten fanned shots and later removing each one.
     */
    public static final boolean runRadialAttack(int controller[], int pilot[], int slot)
    {
        int tableIndex = 0;
        if (!attackStarted)
        {
            if (!moveTowardTarget(controller, pilot, slot))
            {
                updateDirection(pilot, dirX, dirY);
                return true;
            }
            int facing = 0;
            switch (heading)
            {
            case 0:
                facing = 4;
                break;
            case 90:
                facing = 6;
                break;
            case 180:
                facing = 0;
                break;
            case 270:
                facing = 2;
            }
            if (turnToward(pilot, facing))
            {
                return true;
            }
            attackStarted = true;
            if (attackStarted)
            {
                game.spawnShip();
            }
        }
        attackFrame++;
        int tick = attackFrame >> 1;
        // The first frame after starting is 0, and even frames return at once. Odd frames 1, 3, 5
        // give ticks 0, 1, 2, so one tick passes every two calls.
        if (attackFrame + 1 >> 1 == tick)
            return true;
        int fireStep = tick - 4;
        int clearStep = tick - 24;
        int angle;
        // Ticks 4..13 fire one bullet each. The angle starts at the heading with 90 and 270
        // swapped and rises by 20 per shot. It indexes the direction tables at angle / 5, so
        // heading 0 gives indices 0, 4, …, 36.
        if (fireStep >= 0 && fireStep < 10)
        {
            if ((angle = heading) == 270)
                angle = 90;
            else if (angle == 90)
                angle = 270;
            tableIndex = (angle + 20 * fireStep) % 360 / 5;
            int dy = GameData.dyTable[tableIndex];
            int dx = GameData.dxTable[tableIndex];
            bulletRef[fireStep] = game.spawnBullet(false, slot, 256, GameData.data[pilot[1]][2], pilot[3], pilot[4], true, dx, dy);
            pilot[23] = -1;
        }
        // Ticks 24..33 remove the same shots in firing order, so each shot lasts 20 ticks. From
        // tick 34 the method returns false.
        if (clearStep >= 0 && clearStep < 10)
        {
            game.removeBullet(false, bulletRef[clearStep]);
            bulletRef[clearStep] = -1;
        }
        if (clearStep < 10)
            return true;
        return false;
    }

    /**
     * Used by states 2 and 3. While pilot[13] counts down, each call re-aims at the ship, storing
     * the unit vector in hundredths in controller[8..9]. Every fourth call (timer 3) it also turns
     * the facing one step toward the ship, the shorter way round as in chase.
     */
    public static final boolean runVolley(int controller[], int pilot[], int slot)
    {
        pilot[13]--;
        if (pilot[13] > 0)
        {
            int dx = game.ship[3] - pilot[3];
            int dy = game.ship[4] - pilot[4];
            int dist = Math.max(1, GameData.sqrt(dx * dx + dy * dy));
            controller[8] = dx * 100 / dist;
            controller[9] = dy * 100 / dist;
            if (pilot[16] <= 0)
            {
                int dir;
                if ((dir = directionIndex(dx, dy)) != pilot[12])
                {
                    if (dir > pilot[12])
                    {
                        if (dir - pilot[12] <= 4)
                        {
                            pilot[12]++;
                        }
                        else
                        {
                            pilot[12]--;
                            if (pilot[12] < 0)
                                pilot[12] += 8;
                        }
                    }
                    else if (pilot[12] - dir <= 4)
                    {
                        pilot[12]--;
                    }
                    else
                    {
                        pilot[12] = (pilot[12] + 1) % 8;
                    }
                }
                pilot[16] = 3;
            }
            else
            {
                pilot[16]--;
            }
        }
        else
        {
            if (charging)
            {
                // The charge finish shifts pilot[5] and pilot[6] against the aim by a tenth of it,
                // fires one torpedo and ends the attack.
                pilot[5] -= controller[8] / 10;
                pilot[6] -= controller[9] / 10;
                fireBullet(pilot);
                return false;
            }
            // The dash moves 14/100 of the last aim per call; an aim of (60,80) gives 8 and 11
            // after truncation. It continues until the pilot leaves 0..176 by 0..197, which ends
            // the attack.
            pilot[3] += controller[8] * 14 / 100;
            pilot[4] += controller[9] * 14 / 100;
            if (pilot[3] < 0 || pilot[3] >= 176 || pilot[4] < 0 || pilot[4] >= 197)
                return false;
        }
        return true;
    }

    /**
     * Returns true while running. It moves to (88,12) and turns to face 4, then treats every call
     * as one frame.
     */
    public static final boolean runSpiral(int controller[], int pilot[], int slot)
    {
        if (!attackStarted)
        {
            if (!moveTowardTarget(controller, pilot, slot))
            {
                updateDirection(pilot, dirX, dirY);
                return true;
            }
            if (turnToward(pilot, 4))
                return true;
            attackStarted = true;
            if (attackStarted)
            {
                game.spawnShip();
            }
        }
        attackFrame++;
        int fireStep = attackFrame - 4;
        int clearStep = attackFrame - 26;
        // Frames 4..9 fire mirrored pairs using direction-table entries 0, 3, …, 15, the second
        // shot with x negated. Handles go to bulletRef[0..5] and [7..12], leaving slot 6 for the
        // final shot.
        if (fireStep >= 0 && fireStep < 6)
        {
            int dy = GameData.dyTable[fireStep * 3];
            int dx = GameData.dxTable[fireStep * 3];
            bulletRef[fireStep] = game.spawnBullet(false, slot, 256, GameData.data[pilot[1]][2], pilot[3], pilot[4], true, dx, dy);
            bulletRef[fireStep + 7] = game.spawnBullet(false, slot, 256, GameData.data[pilot[1]][2], pilot[3], pilot[4], true, -dx, dy);
        }
        else if (fireStep == 11)
        {
            // Frame 15 (step 11) lifts the pilot by 4 and fires the finale. That is either an
            // untracked torpedo or a bullet with flags 2560 and table value plus 15, stored in
            // bulletRef[6].
            pilot[4] -= 4;
            if (finishWithTorpedo)
            {
                fireBullet(pilot);
            }
            else
            {
                bulletRef[6] = game.spawnBullet(false, slot, 2560, GameData.data[pilot[1]][2] + 15, pilot[3], pilot[4], true, 0, 100);
            }
        }
        // Steps 12..17 change y by -2, -1, +2, +2, +2 and +1. With the earlier -4 these sum to 0,
        // returning the pilot to its firing height.
        switch (fireStep)
        {
        case 12:
            pilot[4] -= 2;
            break;
        case 13:
            pilot[4]--;
            break;
        case 14:
            pilot[4] += 2;
            break;
        case 15:
            pilot[4] += 2;
            break;
        case 16:
            pilot[4] += 2;
            break;
        case 17:
            pilot[4]++;
        }
        // Frames 26..31 remove the pairs in firing order. Frame 32 removes the slot-6 bullet only
        // when one was spawned. From frame 36 (clearStep 10) the method returns false.
        if (clearStep >= 0 && clearStep < 7)
        {
            if (clearStep == 6)
            {
                if (!finishWithTorpedo)
                {
                    game.removeBullet(false, bulletRef[clearStep]);
                    bulletRef[clearStep] = -1;
                }
            }
            else
            {
                game.removeBullet(false, bulletRef[clearStep]);
                game.removeBullet(false, bulletRef[clearStep + 7]);
                bulletRef[clearStep] = -1;
                bulletRef[clearStep + 7] = -1;
            }
        }
        if (clearStep < 10)
            return true;
        return false;
    }
}
