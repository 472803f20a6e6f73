/*
 * Loads one stage from a resource and drives it for each frame. Static arrays hold the parsed
 * data, the sprite pools and the actor table, and each load replaces them through the single
 * instance. Call load first and then resetLevel; each frame, update and render follow. update
 * checks the player against the trigger rectangles of the current screen cell and spawns wave
 * units, and switchCell swaps cell-bound actors as the camera moves. Positions are in fixed point
 * with 1024 units per pixel, and tile coordinates are 16 pixels each.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Stage layout manager: loads stage data (cells, tiles, spawns, entities, triggers)
 * and manages all game sprites and wave spawning.
 */
public final class StageManager
{

    /**
     * One pool of reusable sprites per group id, filled by loadSpriteSlot; group 0 holds the
     * player at index 0, and dispose keeps that pool.
     */
    private static Sprite[][] slots = new Sprite[30][];
    private static boolean[] disabled;
    private static boolean[] triggered;
    public static Sprite[] actors;
    public static Sprite[] drawList;
    /**
     * Scratch list of entity ids that switchCell queues for spawning; it has room for 40 ids per
     * cell change.
     */
    private static byte[] pending = new byte[40];
    /**
     * Pairs of group id and sprite count read by load, one pair per pool, in file order.
     */
    private static int[][] spritePools = new int[30][2];
    /**
     * First actor slot free for unnamed spawns; slots below it belong to entities, one slot per
     * entity index.
     */
    public static int dynamicBase;
    /**
     * counters layout: 0-1 target tile, 2-5 wave position per direction, 6 waves left (100 means
     * endless, never decremented), 7 health of each unit, 8 index of the triggering tile, 9
     * charges left, 10 units alive.
     */
    private static int[] counters = new int[11];
    public static int stageId = -1;
    /**
     * Draw priority indexed by a sprite's typeId. Among sprites with equal flags, a lower value
     * sorts earlier and is painted first, so it ends up underneath.
     */
    private static final int[] priorities = {20, 5, 5, 5, 5, 5, 5, 5, 5, 18, 25, 0, 0, 0, 0, 0, 0};
    /**
     * Group used for wave units, indexed by stageId.
     */
    private static final int[] spawnTypes = {1, 1, 2, 2, -1, -1, 3, 3, 3};
    private static byte[][] tileData;
    private static byte[][] entityData;
    private int cellWidth;
    private int cellHeight;
    private static byte[][] cellTriggers;
    private static byte[][] cellSpawns;
    private int cellCount;
    private int currentCell;
    private int tick;
    private int scanIndex;
    private boolean popupActive;
    private boolean hurtFlash;
    private int hurtTimer;
    private int popupAge;
    private int popupValue;
    private int popupTimer;
    private int countdown;
    public long lastSecondMillis;
    private boolean countingDown;
    private int initialSpawnCount;
    private static byte[] initialSpawns;
    GameScreen view;
    TileMap grid;
    private PlayerCharacter target;
    public boolean alternate;
    /**
     * Set only by load, so getInstance returns null before the first load.
     */
    private static StageManager instance;

    private StageManager() {}

    public static final StageManager getInstance() {
        return instance;
    }

    /**
     * Drops the remaining charges and the alive-unit count together and returns the charges that
     * are left, which advanceScan checks once no waves remain.
     */
    public final int decrementCharges() {
        counters[9]--;
        counters[10]--;
        return counters[9];
    }

    private void advanceScan() {
        int[] candidates = {2, 3, 4, 5};

        if (counters[6] > 0) {
            // The gate allows at most four live units. With none alive a wave spawns on any tick;
            // with one to three alive, only on ticks that are multiples of 50, for example ticks
            // 0, 50 and 100.
            if (counters[10] >= 4 || (counters[10] > 0 && tick % 50 != 0)) {
                return;
            }
            // This rotates through directions 2 to 5 until one wave spawns, each at most once per
            // call. With no direction count or no free pooled sprite or actor slot, a later tick
            // tries again.
            int tries = 0;
            do {
                scanIndex++;
                scanIndex %= 4;
            } while (!trySpawnWave(counters, candidates[scanIndex]) && ++tries < 4);
        } else if (counters[9] <= 0) {
            view.clearTarget();
        }
    }

    public final void setTarget(PlayerCharacter hero) {
        target = hero;
    }

    public final boolean isTimeUp() {
        if (countingDown && countdown <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Triggers are checked before any actor moves, and advanceScan runs before tick++, so a wave
     * trigger that resets tick to 0 is gated at tick 0 on the next call.
     */
    public final void update() {
        if (cellTriggers[currentCell] != null) {
            for (int k = 0; k < cellTriggers[currentCell].length; k++) {
                refreshTile(cellTriggers[currentCell][k]);
            }
        }

        advanceScan();
        tick++;

        if (countingDown) {
            // lastSecondMillis advances by exactly one second instead of being reset to the
            // current time, so time lost to slow frames is caught up. The clamp keeps countdown
            // from going below zero.
            if (System.currentTimeMillis() - lastSecondMillis >= 1000L) {
                lastSecondMillis += 1000L;
                countdown--;
                GameMIDlet.playSound(4, 0, 200);
            }
            countdown = Math.max(countdown, 0);
        }

        // Every actor gets update before any actor gets onTick, so onTick sees all positions for
        // this frame.
        for (int k = 0; k < actors.length; k++) {
            if (actors[k] != null) {
                actors[k].update();
            }
        }

        for (int k = 0; k < actors.length; k++) {
            if (actors[k] != null) {
                actors[k].onTick();
            }
        }

        view.updateCameraTarget();
    }

    public final void render(Graphics graphics) {
        grid.paint(graphics);
        renderSprites(graphics);
        renderHud(graphics);
    }

    private void renderSprites(Graphics graphics) {
        // The camera is kept in fixed point; shifting by 10 turns it into pixels for paint.
        int camX = view.getCamX() >> 10;
        int camY = view.getCamY() >> 10;

        // Sorting a copy leaves actor slot indices unchanged, since spawn and removeSprite address
        // actors by slot.
        System.arraycopy(actors, 0, drawList, 0, drawList.length);
        sortByPriority(drawList);

        for (int k = 0; k < drawList.length; k++) {
            if (drawList[k] != null) {
                drawList[k].paint(graphics, camX, camY);
            }
        }
    }

    private void renderHud(Graphics graphics) {
        view.tiles.drawTile(graphics, 0, 0, 32, 0, 0, 0);

        // The health tile is chosen as 40 plus health, so each health value has its own graphic.
        // While hurtFlash is set it shows only on frames where popupAge mod 4 is 0 or 1.
        if (getPlayer().health > 0) {
            if (hurtFlash) {
                if (popupAge % 4 < 2) {
                    view.tiles.drawTile(graphics, 26, 7, 40 + getPlayer().health, 0, 0, 0);
                }
                // hurtTimer counts rendered frames, so the flash stops after about eight frames.
                if (hurtTimer++ > 6) {
                    hurtFlash = false;
                }
            } else {
                view.tiles.drawTile(graphics, 26, 7, 40 + getPlayer().health, 0, 0, 0);
            }
        }

        // frameCount mod 8, divided by 4, gives 0 or 1, which moves this icon up and down by one
        // pixel every four frames.
        view.tiles.drawTile(graphics, 2, 206 - view.tiles.getTileHeight(34) + view.frameCount % 8 / 4, 34, 0, 0, 0);
        int score = getPlayer().totalScore;
        view.drawNumber(graphics, 10, 172, 2, score, false);

        // popupAge counts rendered frames. While popupActive holds, tile 30 and the value blink,
        // and each shown frame sets popupTimer to 30; at age 9 the blink ends. On the other frames
        // tile 31 is drawn for as long as popupTimer is positive, counting it down.
        popupAge++;
        if (popupActive && popupAge % 4 < 2) {
            view.tiles.drawTile(graphics, 151, 12, 30, 0, 0, 0);
            view.drawNumber(graphics, 0, 135, 12, popupValue, false);
            popupTimer = 30;
            if (popupAge >= 9) {
                popupActive = false;
            }
        } else if (popupTimer > 0) {
            view.tiles.drawTile(graphics, 164, 12, 31, 0, 0, 0);
            view.drawNumber(graphics, 10, 154, 12, popupValue, false);
            popupTimer--;
        }

        if (countingDown && view.state == 4) {
            view.drawTimer(graphics, countdown);
        }

        if (target != null && view.isInView(target)) {
            graphics.setClip(0, 0, 176, 208);
            // The bar is maxHealth pixels wide and right-aligned at x 170. The fill is health
            // clamped at 0, drawn in three red shades (0xFF0000, 0xBB0000, 0x770000).
            int barWidth = target.maxHealth;
            int fill = Math.max(target.health, 0);
            graphics.setColor(217, 193, 76);
            // For example, maxHealth 20 and health 12 give an outline at x 148 that is 24 wide,
            // and red lines from x 150 to 162.
            graphics.drawRect(170 - barWidth - 2, 199, barWidth + 4, 6);
            graphics.setColor(0);
            graphics.fillRect(170 - barWidth - 1, 200, barWidth + 3, 5);
            graphics.setColor(16711680);
            graphics.drawLine(170 - barWidth, 201, 170 - barWidth + fill, 201);
            graphics.setColor(12255232);
            graphics.drawLine(170 - barWidth, 202, 170 - barWidth + fill, 202);
            graphics.setColor(7798784);
            graphics.drawLine(170 - barWidth, 203, 170 - barWidth + fill, 203);
        }
    }

    public final void showPopup(int value) {
        popupActive = true;
        popupAge = 0;
        popupValue = value;
    }

    public final void startHurtFlash() {
        hurtFlash = true;
        hurtTimer = 0;
    }

    public final void resetLevel() {
        // Entity 0 holds the start position in pixels as two 2-byte values, at offsets 1 and 3.
        int startX = GameMIDlet.getValue(this.getEntityData(0), 1, 2);
        int startY = GameMIDlet.getValue(this.getEntityData(0), 3, 2);

        view.centerOn(startX, startY);
        Sprite player = this.getPlayer();
        player.posX = startX << 10;
        player.posY = startY << 10;
        player.speedX = 0;
        player.speedY = 0;

        // Pooled sprites are only marked inactive and stay allocated, so spawn can reuse them.
        for (int k = 0; k < slots.length; k++) {
            for (int m = 0; slots[k] != null && m < slots[k].length; m++) {
                slots[k][m].active = false;
            }
        }

        for (int k = 0; k < disabled.length; k++) {
            disabled[k] = false;
        }
        for (int k = 0; k < triggered.length; k++) {
            triggered[k] = false;
        }
        for (int k = 0; k < actors.length; k++) {
            actors[k] = null;
        }

        clearState();

        // Initial spawns use group -1, so spawn reads each entity's group from its data byte 0.
        for (int k = 0; k < initialSpawns.length; k++) {
            this.spawn(-1, initialSpawns[k]);
        }

        int camX = view.getCamX() >> 10;
        // Cell index is row times the number of columns plus column. For example, with 176 by 208
        // cells, a 704-wide map and a camera at pixel 400, 300, this gives 300/208=1, times 4 = 4,
        // plus 400/176=2, which is cell 6.
        int cell = (view.getCamY() >> 10) / this.cellHeight * (this.grid.getWidth() / this.cellWidth) + camX / this.cellWidth;
        currentCell = cell;

        for (int k = 0; cellSpawns[cell] != null && k < cellSpawns[cell].length; k++) {
            this.spawn(-1, cellSpawns[cell][k]);
        }

        for (int k = 0; cellTriggers[cell] != null && k < cellTriggers[cell].length; k++) {
            this.refreshTile(cellTriggers[cell][k]);
        }
    }

    /**
     * Resets the wave counters, the countdown, the popups and the camera target, and selects map
     * 0. It does not touch actors or sprite pools.
     */
    private void clearState() {
        counters[9] = 0;
        counters[6] = 0;
        counters[10] = 0;
        popupValue = 0;
        popupTimer = 0;
        countingDown = false;
        countdown = 0;
        hurtFlash = false;
        popupActive = false;
        target = null;
        alternate = false;
        grid.selectMap(0);
        view.clearTarget();
        tick = 0;
        scanIndex = 0;
        popupAge = 0;
    }

    /**
     * Returns the player character (first sprite of group 0).
     */
    public final Gameplay getPlayer() {
        return (Gameplay) slots[0][0];
    }

    /**
     * This walk reads both cell spawn lists as sorted ascending. Ids that are only in the old list
     * are despawned, ids that are only in the new list are queued, and shared ids keep their
     * actors. For example, old {2,5,7} and new {5,9} despawn 2 and 7 and spawn 9.
     */
    public final void switchCell(int x, int y) {
        int cell;
        if ((cell = y / cellHeight * (grid.getWidth() / cellWidth) + x / cellWidth) == currentCell) {
            return;
        }

        int oldIndex = 0;
        int newIndex = 0;
        int pendingCount = 0;

        while (cellSpawns[currentCell] != null && cellSpawns[cell] != null
                && oldIndex < cellSpawns[currentCell].length && newIndex < cellSpawns[cell].length) {
            byte oldId = cellSpawns[currentCell][oldIndex];
            byte newId = cellSpawns[cell][newIndex];

            if (oldId < newId) {
                if (actors[oldId] != null) {
                    actors[oldId].despawn();
                }
                oldIndex++;
            } else if (oldId > newId) {
                pending[pendingCount++] = cellSpawns[cell][newIndex++];
            } else {
                oldIndex++;
                newIndex++;
            }
        }

        // Whatever remains in the old list once the merge stops has no match and is despawned.
        while (cellSpawns[currentCell] != null && oldIndex < cellSpawns[currentCell].length) {
            if (actors[cellSpawns[currentCell][oldIndex]] != null) {
                actors[cellSpawns[currentCell][oldIndex]].despawn();
            }
            oldIndex++;
        }

        // Remaining new ids are queued, except id 0, which this tail skips.
        while (cellSpawns[cell] != null && newIndex < cellSpawns[cell].length) {
            if (cellSpawns[cell][newIndex] != 0) {
                pending[pendingCount++] = cellSpawns[cell][newIndex];
            }
            newIndex++;
        }

        // Spawns happen after all despawns, so pooled sprites freed by the old cell can be reused.
        for (int k = 0; k < pendingCount; k++) {
            this.spawn(-1, pending[k]);
        }

        currentCell = cell;
    }

    private final void refreshTile(byte index) {
        // Tile records store a trigger rectangle as four 2-byte values, at offsets 10 to 17.
        int x1 = GameMIDlet.getValue(tileData[index], 10, 2);
        int y1 = GameMIDlet.getValue(tileData[index], 12, 2);
        int x2 = GameMIDlet.getValue(tileData[index], 14, 2);
        int y2 = GameMIDlet.getValue(tileData[index], 16, 2);

        // Only transitions act: entering calls activateTile, and leaving an already triggered tile
        // calls deactivateTile.
        if (getPlayer().overlapsRect(x1, y1, x2, y2)) {
            if (!triggered[index]) {
                activateTile(index);
            }
        } else {
            if (triggered[index]) {
                deactivateTile(index);
            }
        }
    }

    /**
     * Returns the bound sprite, or null if the group's pool has no inactive sprite, if no dynamic
     * slot is free, or if the entity was disabled.
     */
    public final Sprite spawn(int group, int index) {
        Sprite sprite = null;

        if (group < 0) {
            group = entityData[index][0];
        }

        int k;
        // The loop body is empty; it stops at the first inactive sprite, whose index ends up in k
        // and which is held in sprite.
        for (k = 0; k < slots[group].length && (sprite = slots[group][k]).active; k++) {
        }

        if (k < slots[group].length) {
            // A negative index asks for an unnamed actor, placed in the first empty slot from
            // dynamicBase on and not initialized from entity data.
            if (index < 0) {
                for (int slot = dynamicBase; slot < actors.length; slot++) {
                    if (actors[slot] == null) {
                        actors[slot] = sprite.bindSlot(slot);
                        return sprite;
                    }
                }
                return null;
            }
            // Entities removed by removeSprite stay disabled until resetLevel clears the flags.
            if (!disabled[index]) {
                sprite.actorIndex = index;
                sprite.initFromData(entityData[index]);
                actors[index] = sprite.bindSlot(index);
                return sprite;
            }
        }

        return null;
    }

    public final void removeSprite(int index) {
        if (actors[index] == null) {
            return;
        }
        actors[index].active = false;
        // Unless isDynamic holds, removal is permanent for this attempt; releaseSprite frees the
        // slot without this.
        if (!actors[index].isDynamic()) {
            disabled[index] = true;
        }
        actors[index] = null;
    }

    public final void releaseSprite(int index) {
        if (actors[index] == null) {
            return;
        }
        actors[index].active = false;
        actors[index] = null;
    }

    /**
     * Only a type 0 wave trigger reacts on leave, and only when it is the trigger in charge and
     * endless (100); its waves and charges are then zeroed.
     */
    public final void deactivateTile(int index) {
        switch (GameMIDlet.getValue(tileData[index], 0, 1)) {
            case 0:
                if (counters[8] == index && counters[6] == 100) {
                    counters[6] = 0;
                    counters[9] = 0;
                }
                break;
        }
    }

    /**
     * Byte 0 selects the tile type. Type 0 starts waves, type 1 adds countdown seconds and type 3
     * ends the level. Other types leave the tile untriggered.
     */
    public final void activateTile(int index) {
        switch (GameMIDlet.getValue(tileData[index], 0, 1)) {
            case 0:
                triggered[index] = true;
                // Type 0 data uses one byte each at offsets 18 to 25: target tile x and y, the
                // spawn tile for each of the four directions, the wave count and the unit health.
                counters[0] = GameMIDlet.getValue(tileData[index], 18, 1);
                counters[1] = GameMIDlet.getValue(tileData[index], 19, 1);
                counters[2] = GameMIDlet.getValue(tileData[index], 20, 1);
                counters[3] = GameMIDlet.getValue(tileData[index], 21, 1);
                counters[4] = GameMIDlet.getValue(tileData[index], 22, 1);
                counters[5] = GameMIDlet.getValue(tileData[index], 23, 1);
                counters[6] = GameMIDlet.getValue(tileData[index], 24, 1);
                counters[7] = GameMIDlet.getValue(tileData[index], 25, 1);
                counters[8] = index;
                counters[9] = counters[6];
                counters[10] = 0;
                // Tile coordinates are shifted by 14 (16 pixels times 1024) into camera fixed
                // point; a target at 0,0 sets no target.
                if (counters[0] > 0 || counters[1] > 0) {
                    int x = counters[0] << 14;
                    int y = counters[1] << 14;
                    view.setTarget(x, y);
                }
                // scanIndex is set to -1 so that the first rotation in advanceScan lands on index
                // 0, direction 2.
                tick = 0;
                scanIndex = -1;
                break;

            case 1:
                triggered[index] = true;
                // Seconds add to any countdown already running; the reference time is taken only
                // when counting starts.
                countdown += GameMIDlet.getValue(tileData[index], 18, 1);
                if (!countingDown) {
                    lastSecondMillis = System.currentTimeMillis();
                    countingDown = true;
                }
                break;

            case 3:
                int actorIndex;
                // A zero target index ends the level at once, and stage 8 goes through
                // transition(1) instead.
                if ((actorIndex = GameMIDlet.getValue(tileData[index], 18, 1)) == 0) {
                    if (stageId == 8) {
                        this.transition(1);
                    } else {
                        view.completeLevel();
                    }
                    triggered[index] = true;
                    break;
                }

                Hero hero;
                
                // In stages 2 and 4 the watched actor is read as an Enemy and checked by health;
                // elsewhere it is read as a PlayerCharacter and checked with isDead. The tile
                // stays untriggered while that actor lives, so each update tries again.
                if (stageId == 4 || stageId == 2)
                {
                	Enemy enemy = (Enemy) actors[actorIndex];
                	if (enemy != null && enemy.health > 0)
                	{
                		break;
                	}
                	view.completeLevel();
                    triggered[index] = true;
                    break;
                }
                else
                {
                	if (!((hero = (PlayerCharacter)actors[actorIndex]) != null && !hero.isDead())) {
                        view.completeLevel();
                        triggered[index] = true;
                        break;
                    }
                }
        }
    }

    /**
     * Kind 0 finishes only if the player has no health left, and kind 1 finishes always; alternate
     * selects result codes 2 and 3 in place of 0 and 1.
     */
    public final void transition(int kind) {
        switch (kind) {
            case 0:
                if (getPlayer().health <= 0) {
                    view.finishLevel(alternate ? 2 : 0);
                    break;
                }
                break;
            case 1:
                view.finishLevel(alternate ? 3 : 1);
                break;
        }
    }

    public final void warpTo(int stage, int x, int y) {
        grid.selectMap(stage);
        // Tile coordinates become pixels (times 16) for the camera and fixed point (then shifted
        // by 10) for the player.
        int px = x * 16;
        int py = y * 16;
        getPlayer().posX = px << 10;
        getPlayer().posY = py << 10;
        view.centerOn(px, py);
        view.updateCameraTarget();
    }

    /**
     * Pulls one unit from the stage's wave group and places it just off screen on the side given
     * by dir, using the stored tile as row or column. It returns false when that direction has no
     * tile or no unit could be spawned.
     */
    private boolean trySpawnWave(int[] counts, int dir) {
        if (counts[dir] == 0) {
            return false;
        }

        PlayerCharacter unit = (PlayerCharacter) spawn(spawnTypes[stageId], -1);
        int x = 0;
        int y = 0;
        int animFlags = 0;
        int health = counts[7];
        boolean grounded = true;

        if (unit != null) {
            switch (dir) {
                case 2:
                    // 20480 is 20 pixels in fixed point, so units on the left enter 20 pixels
                    // outside the view. 180224 is 176 pixels, one screen width, so units on the
                    // right start 20 pixels past the right edge. A row of 3 gives a y of 48
                    // pixels, which is 49152.
                    x = view.getCamX() - 20480;
                    y = counts[2] << 4 << 10;
                    break;
                case 3:
                    x = view.getCamX() + 180224 + 20480;
                    y = counts[3] << 4 << 10;
                    animFlags = Integer.MIN_VALUE;
                    // Integer.MIN_VALUE is passed as animFlags (the facing bit) for directions 3
                    // and 5; grounded is false for the two top directions.
                    break;
                case 4:
                    x = counts[4] << 4 << 10;
                    y = view.getCamY() - 5120;
                    grounded = false;
                    break;
                case 5:
                    x = counts[5] << 4 << 10;
                    y = view.getCamY() - 5120;
                    animFlags = Integer.MIN_VALUE;
                    grounded = false;
                    break;
            }

            unit.spawn(x, y, health, animFlags, grounded);
            counts[10]++;
            // The value 100 marks endless waves, so it is never counted down.
            if (counts[6] != 100) {
                counts[6]--;
            }

            return true;
        }

        return false;
    }

    /**
     * Selection sort on priority, in place. Any comparison with null is false, so null entries
     * never move and non-null sprites are ordered only among the positions around them.
     */
    private void sortByPriority(Sprite[] sprites) {
        for (int i = 0; i < sprites.length - 1; i++) {
            int best = i;
            for (int j = i + 1; j < sprites.length; j++) {
                if (comparePriority(sprites[j], sprites[best])) {
                    best = j;
                }
            }
            if (i != best) {
                Sprite tmp = sprites[i];
                sprites[i] = sprites[best];
                sprites[best] = tmp;
            }
        }
    }

    /**
     * Returns true when first should be drawn before second: lower flags go first, and equal flags
     * are decided by a lower priority value.
     */
    private boolean comparePriority(Sprite first, Sprite second) {
        if (first != null && second != null) {
            if (first.flags == second.flags) {
                if (priorities[first.typeId] < priorities[second.typeId]) {
                    return true;
                }
            } else {
                if (first.flags < second.flags) {
                    return true;
                }
            }
        }
        return false;
    }

    public final byte[] getEntityData(int index) {
        return entityData[index];
    }

    /**
     * Frees the static stage data and the pools of groups 1 up. Group 0 is kept, so the player
     * sprite survives into the next load.
     */
    public static final void dispose() {
        instance.grid.release();
        instance.grid = null;

        for (int k = 0; k < actors.length; k++) {
            actors[k] = null;
            drawList[k] = null;
        }

        actors = null;
        drawList = null;

        for (int k = 1; k < slots.length; k++) {
            if (slots[k] != null) {
                for (int m = 0; m < slots[k].length; m++) {
                    slots[k][m] = null;
                }
                slots[k] = null;
            }
        }

        for (int k = 0; k < cellSpawns.length; k++) {
            cellSpawns[k] = null;
        }
        cellSpawns = null;

        for (int k = 0; k < entityData.length; k++) {
            entityData[k] = null;
        }
        entityData = null;

        for (int k = 0; k < tileData.length; k++) {
            tileData[k] = null;
        }
        tileData = null;

        triggered = null;
        disabled = null;
        initialSpawns = null;
        System.gc();
    }

    /**
     * Does nothing if the group already has a pool, so the player pool and any pool kept across
     * loads are not rebuilt.
     */
    private static void loadSpriteSlot(int slot, int count) {
        if (slots[slot] != null) {
            return;
        }

        slots[slot] = new Sprite[count];

        for (int k = 0; k < count; k++) {
            slots[slot][k] = Sprite.create(slot, Stage.getSpriteData(slot));
        }
    }

    /**
     * Loads a stage: reads stage data, tile data, spawn data, and entity sprites
     * from the resource file.
     */
    public static final StageManager load(GameScreen screen, int stageIndex) {
        // Data is read in a fixed order: cell size, layer and map ids, pool pairs, tile records,
        // entity records, per-cell trigger lists, initial spawns and per-cell spawn lists. Any
        // exception makes load return null, with instance already replaced.
        instance = new StageManager();
        instance.grid = new TileMap(176, 208);
        instance.view = screen;
        stageId = stageIndex;

        byte secondMapId = 0;

        try {
            InputStream stream;
            stream = GameMIDlet.openResource("/res/s.bin", stageIndex);
            instance.cellWidth = GameMIDlet.readShort(stream);
            instance.cellHeight = GameMIDlet.readShort(stream);

            int layerCount = stream.read();

            if (layerCount == 2) {
                GameMIDlet.readByte(stream);
                secondMapId = GameMIDlet.readByte(stream);
            }

            GameMIDlet.readByte(stream);
            byte b = GameMIDlet.readByte(stream);
            instance.grid.load(b, secondMapId, layerCount);
            int slotCount = stream.read();

            for (int k = 0; k < slotCount; k++) {
                spritePools[k][0] = GameMIDlet.readByte(stream);
                byte extra = GameMIDlet.readByte(stream);
                // The pool size is the sum of two bytes.
                spritePools[k][1] = GameMIDlet.readByte(stream) + extra;
            }

            // Each tile record has a length byte followed by that many bytes plus 18 fixed bytes.
            tileData = new byte[b = GameMIDlet.readByte(stream)][];
            triggered = new boolean[b];

            for (int k = 0; k < b; k++) {
                int len = GameMIDlet.readByte(stream);
                len += 18;
                tileData[k] = new byte[len];
                stream.read(tileData[k]);
            }

            int entityCount;
            // Entity count sets dynamicBase; the actor table gets 30 extra slots past the entities
            // for unnamed spawns.
            dynamicBase = entityCount = stream.read();
            actors = new Sprite[entityCount + 30];
            drawList = new Sprite[entityCount + 30];
            entityData = new byte[entityCount][];
            disabled = new boolean[entityCount];

            for (int k = 0; k < entityCount; k++) {
                int len = GameMIDlet.readByte(stream);
                len += 7;
                entityData[k] = new byte[len];
                stream.read(entityData[k]);
            }

            // One trigger list and one spawn list per cell, in the same row-major order that
            // resetLevel and switchCell compute; a count of zero leaves that cell null.
            instance.cellCount = instance.grid.getHeight() / instance.cellHeight * (instance.grid.getWidth() / instance.cellWidth);
            cellTriggers = new byte[instance.cellCount][];

            for (int k = 0; k < instance.cellCount; k++) {
                byte len;
                if ((len = GameMIDlet.readByte(stream)) > 0) {
                    cellTriggers[k] = new byte[len];
                    stream.read(cellTriggers[k]);
                }
            }

            instance.initialSpawnCount = GameMIDlet.readByte(stream);
            initialSpawns = new byte[instance.initialSpawnCount];
            stream.read(initialSpawns);
            cellSpawns = new byte[instance.cellCount][];

            for (int k = 0; k < instance.cellCount; k++) {
                int count;
                if ((count = stream.read()) > 0) {
                    cellSpawns[k] = new byte[count];
                    stream.read(cellSpawns[k]);
                }
            }

            stream.close();

            // Pools are built only after the stream is closed, with each group's resources loaded
            // before its sprites are created.
            for (int k = 0; k < slotCount; k++) {
                Stage.loadResources(spritePools[k][0]);
                loadSpriteSlot(spritePools[k][0], spritePools[k][1]);
            }
        } catch (Exception ex) {
            return null;
        }

        return instance;
    }

}
