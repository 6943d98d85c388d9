public final class EnemyAi
{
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
    public static int stepX[] = { 0, 1, 1, 1, 0, -1, -1, -1 };
    public static int stepY[] = { -1, -1, 0, 1, 1, 1, 0, -1};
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
    public static int targetX = 50;
    public static int targetY = 30;
    public static int pauseIndex[] = { 2, 2, 2, -10, -10, -10, 1, 2, -10, 3, 3, -10, -10, -10, -10, 1, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 3, 1, 2, 3, 2, 2, 2, 2, -10, -10, -10, -10, -10
    };
    private static int pathPosition;
    private static int pathDirection;
    private static int x;
    private static int y;
    private static int maxDistance;
    private static boolean followHeading = false;
    private static int heading = -1;
    private static int targetPos = -1;
    private static int bulletRef[] = new int[15];
    public static boolean animating = false;
    public static boolean animationState;
    private static GameLevel game;
    public static int dirX;
    public static int dirY;

    public static final void setGame(GameLevel source)
    {
        game = source;
    }

    public static final void updatePath(int args[], int index)
    {
        if (args[26] >= 0)
        {
            dispatchState(args, index);
        }
        else
        {
            if (GameData.data[args[1]][4] < 0)
                args[8]++;
            if (args[8] >= 0)
            {
                args[8] = GameData.data[args[1]][4];
                if (args[8] > 0)
                {
                    if (args[1] == 3)
                    {
                        args[4] += args[8];
                        if (args[4] > 220 || args[3] < 0 || args[3] > 176)
                            args[2] = 0;
                    }
                    else if (args[1] == 4)
                    {
                        if (args[4] < -20 || args[4] > 240 || args[3] < -20 || args[3] > 196)
                            args[2] = 0;
                    }
                    else
                    {
                        followPath(args, index);
                    }
                }
                else if (args[1] == 3)
                {
                    args[4]++;
                    if (args[4] > 220 || args[3] < 0 || args[3] > 176)
                        args[2] = 0;
                }
                else if (args[1] == 4)
                {
                    if (args[4] < -20 || args[4] > 240 || args[3] < -20 || args[3] > 196)
                        args[2] = 0;
                }
                else
                {
                    followPath(args, index);
                }
            }
        }
        if (args[1] == 3 || args[1] == 4)
        {
            checkAttack(args, index);
        }
    }

    public static final void followPath(int args[], int index)
    {
        x = args[3];
        y = args[4];
        pathPosition = args[15];
        pathDirection = args[14];
        maxDistance = args[8];
        if (args[20] == 0)
        {
            if (args[18] + 1200 < game.time)
            {
                args[20] = 1;
                args[8] = 3;
                if (args[22] == 1 || args[22] == 0)
                    game.clearTargetLink(args);
                pathPosition++;
                if (args[1] != 1 && game.random.nextInt() % 10 > 0)
                {
                    args[28] = 1;
                    game.queueSound(21, true);
                }
            }
            if (args[22] == 2)
            {
                int target[] = game.findTarget(args);
                args[12] = directionIndex(target[3] - args[3], target[4] - args[4]);
                game.clearTargetLink(args);
            }
            checkAttack(args, index);
            return;
        }
        if (x == pathX[pathDirection][pathPosition] && y == pathY[pathDirection][pathPosition])
        {
            pathPosition++;
            if (pathPosition >= pathX[pathDirection].length)
            {
                pathPosition = 0;
                args[2] = 4;
            }
            if (pathPosition - 1 == pauseIndex[pathDirection])
            {
                args[18] = game.time;
                args[20] = 0;
                game.setShipState(args, false);
            }
            else if (args[2] == 1 && args[28] == 0 && game.lastFireTime + 4000 < game.time)
            {
                int fireChance = pauseIndex[pathDirection] != -10 ? 10 : 50;
                if (Math.abs(game.random.nextInt() % 100) < fireChance)
                {
                    fireBullet(args);
                    game.lastFireTime = game.time;
                }
            }
        }
        int curX = x;
        int curY = y;
        int destX = pathX[pathDirection][pathPosition];
        int destY = pathY[pathDirection][pathPosition];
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
        if (dx2 > dy2)
        {
            // Bresenham 直线步进
            errorX = dy2 - (dx2 >> 1);
            if (maxDistance > 0)
            {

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
                if (errorX >= 0)
                    curY += signY;
                curX += signX;
            }
            dirX = curX - x;
            dirY = curY - y;
        }
        else
        {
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
        args[15] = pathPosition;
        args[3] += dirX;
        args[4] += dirY;
        updateDirection(args, dirX, dirY);
    }

    public static final void updateDirection(int args[], int dx, int dy)
    {
        if (args[16] <= 0)
        {
            if (dy < 0 && dx == 0)
                args[12] = 0;
            else if (dy < 0 && dx > 0)
                args[12] = 1;
            else if (dy == 0 && dx > 0)
                args[12] = 2;
            else if (dy > 0 && dx > 0)
                args[12] = 3;
            else if (dy > 0 && dx == 0)
                args[12] = 4;
            else if (dy > 0 && dx < 0)
                args[12] = 5;
            else if (dy == 0 && dx < 0)
                args[12] = 6;
            else if (dy < 0 && dx < 0)
                args[12] = 7;
            args[16] = 2;
        }
        args[16]--;
    }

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

    public static final void checkAttack(int args[], int index)
    {
        if (args[28] != 0)
            return;
        int current_time = game.time;
        if (args[1] != 3 && args[1] != 4 && args[22] == 0)
        {
            args[19]--;
            if (args[19] <= 0)
            {
                args[22] = 2;
                args[17] = 1;
                game.clearTargetLink(args);
            }
        }
        if (args[22] == 2)
        {
            game.clearTargetLink(args);
            if (args[21] <= current_time)
            {
                if (args[26] == -1)
                {
                    args[21] = current_time + (Math.abs(game.random.nextInt()) % 4 + 1) * 350 + GameData.data[args[1]][7];
                }
                else
                {
                    args[21] = current_time + Math.abs(game.random.nextInt() % 400) + GameData.data[args[1]][7];
                }
                if (game.ship[28] != 1)
                    fireAtPlayer(args, index);
            }
        }
    }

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
            int tx = target[3];
            int ty = target[4];
            int offsetX = tx - enemy[3];
            int offsetY = ty - enemy[4];
            if (enemy[1] != 3)
            {
                enemy[22] = 0;
                enemy[17] = -1;
                enemy[19] = GameData.data[enemy[1]][9];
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

    private static final void dispatchState(int args[], int index)
    {
        if (game.inputLocked)
            return;
        int linkIndex = args[26];
        if (linkIndex == -1)
            return;
        int opponent[] = game.linkedSlots[linkIndex];
        switch (opponent[4])
        {
        case 1:
            runState(opponent, args, index);
            break;
        case 2:
            if (moveTowardTarget(opponent, args, index))
                opponent[4] = 0;
            break;
        case 3:
            args[10] = 0;
            hover(opponent, args, index);
        }
    }

    private static final void chooseAttack(int[] controller, int[] pilot, int slot)
    {
        // 状态 0 或 1: 普通移动
        if (controller[5] == 1 || controller[5] == 0)
        {
            // 如果 下列条件 都满足
            // 1. 读秒 > 冷却时间 + 1000
            // 2. 坐标 x 一切要在游戏窗口内
            // 3. 坐标 y 一切要在游戏窗口内
            if (game.time > controller[12] + 1000 && pilot[3] >= pilot[7] && pilot[3] < 176 - pilot[7] && pilot[4] >= pilot[7] && pilot[4] < 197 - pilot[7])
            {
                // buttons[2]: 冲刺
                if (game.buttons[2] && rollLunge(controller, pilot, slot))
                {
                    beginCharge(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
                // buttons[5]: 弹雨
                if (game.buttons[5] && rollCharge(controller, pilot, slot))
                {
                    beginFlurry(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
                // buttons[4]: 突袭
                if (game.buttons[4] && rollCharge(controller, pilot, slot))
                {
                    enterFromEdge(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
                // buttons[3]: 平抛子弹
                if (game.buttons[3] && rollShot(controller, pilot, slot))
                {
                    beginStrafe(controller, pilot, slot);
                    controller[12] = game.time;
                    return;
                }
            }
            int choice = 0;
            // 目标的坐标减去 敌机 坐标
            int opp_dy = game.ship[4] - pilot[4];

            // 如果 距离目标点小于 25 像素, 且敌机 y 坐标小于 65
            if (controller[5] == 1 && Math.abs(pilot[3] - controller[6]) < 25 && Math.abs(pilot[4] - controller[7]) < 25 && pilot[4] < 65)
            {
                pilot[16] = 0;
                controller[5] = 0;
                return;
            }

            // 如果 下列条件都成立
            // 1. 当前状态为 0
            // 2. 敌机转向计时 <= 0
            // 3. 玩家 y 坐标与敌机 y 坐标之差小于 30 像素
            //     或，敌机 y 坐标大于 131 像素
            //
            // 随机选取一个目标点
            if (controller[5] == 0 && pilot[16] <= 0 && (opp_dy < 30 || pilot[4] > 131))
            {
                controller[6] = Math.abs(game.random.nextInt() % 176);
                controller[7] = Math.abs(game.random.nextInt() % 39);
                controller[5] = 1;
            }
        }
    }

    private static final boolean rollLunge(int controller[], int pilot[], int slot)
    {
        // 现在时间 > 最后的开火时间 + 3000
        if (game.time > game.lastFireTime + 3000)
        {
            // 随机数 % 20 得到 0 ( 0 ~ 19 都可能)
            if (Math.abs(game.random.nextInt() % 20) == 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * 按血量随机决定是否平抛子弹
     * 
     * @return 是否触发
     */
    private static final boolean rollShot(int controller[], int pilot[], int slot)
    {
        // 血量百分比 = 活动血量 * 100 / 长开时的血量
        int cur_pct = pilot[9] * 100 / GameData.data[pilot[1]][0];
        // 活动弹药百分比 = 活动弹药 * 100 / 原始弹药
        int move_pct;
        if ((move_pct = pilot[10] * 100 / GameData.data[pilot[1]][1]) > 50)
        {
            return false;
        }
        int fire_chance = 0;
        // 根据血量百分比, 不同大小随机概率
        if (cur_pct < 20)
        {
            fire_chance = 108;
        }
        else if (cur_pct < 50)
        {
            fire_chance = 36;
        }
        else if (cur_pct < 75)
        {
            fire_chance = 12;
        }
        else if (cur_pct < 100)
        {
            fire_chance = 4;
        }
        // 射击概率 > 0
        if (fire_chance > 0)
        {
            if (Math.abs(game.random.nextInt() % 600) < fire_chance)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    private static final boolean rollCharge(int controller[], int pilot[], int slot)
    {
        if (pilot[1] == 14 || pilot[1] == 15)
        {
            // 随机数 % 10 得到 0 ( 0 ~ 9 都可能)
            if (Math.abs(game.random.nextInt() % 10) == 0)
                return true;
            return false;
        }
        return false;
    }

    private static final void runState(int controller[], int pilot[], int slot)
    {
        // 选择攻击方式
        chooseAttack(controller, pilot, slot);
        switch (controller[5])
        {
        case 0:
        case 1:
            // 追逐
            chase(controller, pilot, slot);
            break;
        case 2:
            // 冲刺
            if (!runVolley(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        case 3:
            // 平抛子弹
            if (!runVolley(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        case 4:
            // 突袭
            if (!runRadialAttack(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        case 5:
            // 螺旋
            if (!runSpiral(controller, pilot, slot))
                pickRandomTarget(controller, pilot, slot);
            break;
        }
    }

    /**
     * 敌机根据目标(玩家)，寻找随机位置预备。
     */
    public static final void hover(int controller[], int pilot[], int slot)
    {
        controller[7] = 30;
        pilot[12] = 0;
        // 如果 敌机高度 > 30 像素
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
            // 状态目标位置 == 状态敌机位置
            if (controller[6] == pilot[3] && controller[7] == pilot[4])
            {
                // 随机产生一个位置
                controller[6] = Math.abs(game.random.nextInt() % 156) + 10;
                controller[7] = 30;
            }
            // 如果 敌机位置与状态位置不符合
            // 把 敌机位置向 状态位置移动 2 像素
            if (pilot[3] > controller[6])
                pilot[3] -= Math.min(2, pilot[3] - controller[6]);
            else if (pilot[3] < controller[6])
                pilot[3] += Math.min(2, controller[6] - pilot[3]);
            if (pilot[4] > controller[7])
                pilot[4] -= Math.min(2, pilot[4] - controller[7]);
            else if (pilot[4] < controller[7])
                pilot[4] += Math.min(2, controller[7] - pilot[4]);
            // 如果 敌机与玩家 x 距离小于 20 像素
            if (Math.abs(pilot[3] - game.ship[3]) < 20)
            {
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
     * 敌机朝玩家或目标点移动。
     * 
     * @param ai
     *            控制器数组
     * @param opponent
     *            被移动的敌机
     * @param slot
     *            唯一 slot 位置
     */
    public static final void chase(int ai[], int opponent[], int slot)
    {
        int opp_slot = ai[14];
        if (ai[5] == 0)
        {
            // 计算偏移量
            // 敌机 与 玩家
            int dx = game.ship[3] - opponent[3];
            int dy = game.ship[4] - opponent[4];
            // 比较坐标，判断指向为八个方向中的哪一个
            int dir = directionIndex(dx, dy);
            // 计算距离(勾股定理)
            int dist = Math.max(1, GameData.sqrt(dx * dx + dy * dy));
            // 方向向量, 放大 100 倍
            int normX = dx * 100 / dist;
            int normY = dy * 100 / dist;
            // 敌机的移动方向更改
            opponent[12] = dir;
            // x 坐标 = x 坐标 + 速度 * X 方向 / 100
            opponent[3] += opp_slot * normX / 100;
            // y 坐标 = y 坐标 + 速度 * Y 方向 / 100
            opponent[4] += opp_slot * normY / 100;
            // 敌机仍在窗口内(留出 opponent[7] 的边距)
            if (opponent[3] >= opponent[7] && opponent[3] < 176 - opponent[7] && opponent[4] >= opponent[7] && opponent[4] < 197 - opponent[7])
            {
                // 进行攻击命令检查
                checkAttack(opponent, slot);
                return;
            }
        }
        else
        {
            // 计算目标点相对敌机的方向
            int dir = directionIndex(ai[6] - opponent[3], ai[7] - opponent[4]);
            // 如果 转向等待时间 <= 0 ，尝试转向
            if (opponent[16] <= 0 && dir != opponent[12])
            {
                opponent[16] = 5;
                if (dir > opponent[12])
                {
                    if (dir - opponent[12] <= 4)
                    {
                        opponent[12]++;
                    }
                    else
                    {
                        opponent[12]--;
                        if (opponent[12] < 0)
                        {
                            opponent[12] += 8;
                        }
                    }
                }
                else if (opponent[12] - dir <= 4)
                {
                    opponent[12]--;
                }
                else
                {
                    opponent[12] = (opponent[12] + 1) % 8;
                }
            }
            else
            {
                // 转向等待时间进行减操作
                opponent[16]--;
            }
            // 沿当前朝向移动
            opponent[3] += stepX[opponent[12]] * opp_slot;
            opponent[4] += stepY[opponent[12]] * opp_slot;
        }
    }

    /***
     * 射击子弹
     * 
     * @param ai
     *            当前控制 AI 的数组
     */
    public static final void fireBullet(int ai[])
    {
        int offsetX = 0;
        int offsetY = 0;
        // 计算 AI 与 玩家 坐标距离
        int dx = game.ship[3] - ai[3];
        int dy = game.ship[4] - ai[4];
        // 计算 勾股 距离
        int dist;
        dist = Math.max(1, GameData.sqrt(dx * dx + dy * dy));
        // 归一化为放大 100 倍的方向向量
        int normX = dx * 100 / dist;
        int normY = dy * 100 / dist;
        // 索引变量指向读取战斗数据的位置
        int type = ai[1];
        // 发射鱼雷
        // fromPlayer 为 false --> 即为敌机发射
        game.spawnTorpedo(false, 1, GameData.data[type][3], ai[3], ai[4], normX, normY, 6, false);
        // 最后一次开火时间 = 当前游戏时间
        game.lastFireTime = game.time;
        // 播放鱼雷发射声音
        game.queueSound(15, true);
    }

    /**
     * 检测 枪口方向 是否与指定的方向 相等： 1. 如相等， 函数返回 false 2. 如不相等， 则调整枪口方向指向， 并返回 true
     */
    public static final boolean turnToward(int pilot[], int dir)
    {
        // 枪口方向
        if (pilot[12] != dir)
        {
            int diff;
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

    public static final void enterFromEdge(int ai[], int opponent[], int slot)
    {
        ai[5] = 4;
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
            ai[6] = 88;
            ai[7] = 24;
            break;
        case 90:
            ai[6] = 154;
            ai[7] = 98;
            break;
        case 180:
            ai[6] = 88;
            ai[7] = 172;
            break;
        case 270:
            ai[6] = 22;
            ai[7] = 98;
            break;
        }
        targetPos = -1;
        animationState = false;
    }

    /**
     * 平抛子弹
     */
    public static final void beginStrafe(int controller[], int pilot[], int slot)
    {
        controller[5] = 3;
        pilot[13] = 25;
        followHeading = false;
    }

    public static final void beginCharge(int controller[], int pilot[], int slot)
    {
        controller[5] = 2;
        pilot[13] = 12;
        followHeading = true;
    }

    public static final void pickRandomTarget(int controller[], int pilot[], int slot)
    {
        controller[6] = Math.abs(game.random.nextInt() % 176);
        controller[7] = Math.abs(game.random.nextInt() % 65);
        controller[5] = 1;
    }

    public static final void beginFlurry(int controller[], int pilot[], int slot)
    {
        controller[5] = 5;
        controller[6] = 88;
        controller[7] = 12;
        targetPos = -1;
        animationState = false;
        animating = Math.abs(game.random.nextInt()) % 2 == 1;
    }

    public static final boolean runRadialAttack(int ai[], int opponent[], int slot)
    {
        int tableIndex = 0;
        if (!animationState)
        {
            if (!moveTowardTarget(ai, opponent, slot))
            {
                updateDirection(opponent, dirX, dirY);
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
            if (turnToward(opponent, facing))
            {
                return true;
            }
            animationState = true;
            if (animationState)
            {
                game.spawnShip();
            }
        }
        targetPos++;
        int tick = targetPos >> 1;
        if (targetPos + 1 >> 1 == tick)
            return true;
        int fireStep = tick - 4;
        int clearStep = tick - 24;
        int angle;
        if (fireStep >= 0 && fireStep < 10)
        {
            if ((angle = heading) == 270)
                angle = 90;
            else if (angle == 90)
                angle = 270;
            tableIndex = (angle + 20 * fireStep) % 360 / 5;
            int dy = GameData.dyTable[tableIndex];
            int dx = GameData.dxTable[tableIndex];
            bulletRef[fireStep] = game.spawnBullet(false, slot, 256, GameData.data[opponent[1]][2], opponent[3], opponent[4], true, dx, dy);
            opponent[23] = -1;
        }
        if (clearStep >= 0 && clearStep < 10)
        {
            game.removeBullet(false, bulletRef[clearStep]);
            bulletRef[clearStep] = -1;
        }
        if (clearStep < 10)
            return true;
        return false;
    }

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
            if (followHeading)
            {
                pilot[5] -= controller[8] / 10;
                pilot[6] -= controller[9] / 10;
                fireBullet(pilot);
                return false;
            }
            pilot[3] += controller[8] * 14 / 100;
            pilot[4] += controller[9] * 14 / 100;
            int marker = 0;
            if (pilot[3] < 0 || pilot[3] >= 176 || pilot[4] < 0 || pilot[4] >= 197)
                return false;
        }
        return true;
    }

    public static final boolean runSpiral(int controller[], int pilot[], int slot)
    {
        if (!animationState)
        {
            if (!moveTowardTarget(controller, pilot, slot))
            {
                updateDirection(pilot, dirX, dirY);
                return true;
            }
            if (turnToward(pilot, 4))
                return true;
            animationState = true;
            if (animationState)
            {
                game.spawnShip();
            }
        }
        targetPos++;
        int fireStep = targetPos - 4;
        int clearStep = targetPos - 26;
        if (fireStep >= 0 && fireStep < 6)
        {
            int dy = GameData.dyTable[fireStep * 3];
            int dx = GameData.dxTable[fireStep * 3];
            bulletRef[fireStep] = game.spawnBullet(false, slot, 256, GameData.data[pilot[1]][2], pilot[3], pilot[4], true, dx, dy);
            bulletRef[fireStep + 7] = game.spawnBullet(false, slot, 256, GameData.data[pilot[1]][2], pilot[3], pilot[4], true, -dx, dy);
        }
        else if (fireStep == 11)
        {
            pilot[4] -= 4;
            if (animating)
            {
                fireBullet(pilot);
            }
            else
            {
                bulletRef[6] = game.spawnBullet(false, slot, 2560, GameData.data[pilot[1]][2] + 15, pilot[3], pilot[4], true, 0, 100);
            }
        }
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
        if (clearStep >= 0 && clearStep < 7)
        {
            if (clearStep == 6)
            {
                if (!animating)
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
