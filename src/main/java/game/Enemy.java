/*
 * Enemy sprites whose behaviour is chosen by typeId. initFromData reads each type's extra bytes.
 * onTick and canHit then drive contact, damage and frame changes through applyFlags. despawn
 * chooses between removing the sprite and releasing its slot. The field timer is shared by several
 * types with a different meaning for each, and health or a negative timer decides which despawn
 * path is taken.
 */
package game;

import javax.microedition.lcdui.Graphics;

// 敵キャラ

public final class Enemy extends Sprite {
    /**
     * Meaning depends on type: a hit-flash countdown for type 7, the trap level read from data for
     * type 10, and the number drawn over a type 11 door.
     */
    int timer;
    boolean launched;
    /**
     * Destination map and position passed to the player's setPending when a type 11 door is
     * touched.
     */
    int targetMap;
    int targetX;
    int targetY;
    /**
     * Read from data for type 7 and set to 1 for type 13; zero or less makes despawn remove rather
     * than release the sprite.
     */
    int health;
    int maxHealth;

    public Enemy(int typeId, Stage stage) {
        super(typeId, stage);
    }

    protected final boolean initFromData(byte[] data) {
        super.initFromData(data);
        switch (typeId) {
            case 7:
                health = data[8];
                maxHealth = health;
                timer = 0;
                break;
            case 10:
                timer = data[7];
                launched = false;
                break;
            case 11:
                timer = data[7];
                targetMap = data[8];
                targetX = data[9];
                targetY = data[10];
                // 符号なしバイトとして扱う
                if (targetX < 0) {
                    // For example, a stored byte read as -56 becomes 200, so targets cover 0 to
                    // 255.
                    targetX += 256;
                }
                if (targetY < 0) {
                    targetY += 256;
                }
                break;
            case 13:
                health = 1;
                break;
        }
        return true;
    }

    public final void spawn(int x, int y, int flags, int param) {
        posX = x;
        posY = y;
        speedX = 0;
        speedY = 0;
        accelX = 0;
        accelY = 0;
        maxSpeedX = 15872;
        maxSpeedY = 20480;
        imageIndex = 0;
        applyFlags(flags);
        looping = true;
    }

    public final void update() {
        super.update();
        switch (typeId) {
            case 10:
                // Only a sprung trap, with a frame above 0, is brought down to the floor; an armed
                // one stays put.
                if (spriteIndex > 0) {
                    landOnFloor();
                }
                break;
        }
    }

    public final void onTick() {
        switch (typeId) {
            case 7:
                if (timer > 0) {
                    timer--;
                }
                if (timer <= 0) {
                    // When the flash countdown ends, damage frames 3, 4 and 5 fall back to frames
                    // 0, 1 and 2, keeping the flip bits.
                    if (spriteIndex == 3) {
                        applyFlags(0 | flipBits);
                    } else if (spriteIndex == 4) {
                        applyFlags(1 | flipBits);
                    } else if (spriteIndex == 5) {
                        applyFlags(2 | flipBits);
                    }
                }
                break;
            case 9:
                if (isAnimFinished()) {
                    despawn();
                }
                break;
            case 10:
                if (onGround && spriteIndex > 0) {
                    if (launched) {
                        // After springing, frameSkip was set to 10; the trap despawns once
                        // frameSkip reads 1.
                        if (frameSkip == 1) {
                            despawn();
                        }
                    } else if (overlaps(world.getPlayer(), 0)) {
                        // The frame was set in canHit to timer + 1, so a trap whose data timer is
                        // 0 shows frame 1 and deals 5 damage.
                        int[] damages = { 5, 10, 20 };
                        world.getPlayer().applyDamage(damages[spriteIndex - 1]);
                        frameSkip = 10;
                        launched = true;
                        // A timer of -1 makes despawn destroy this trap rather than release
                        // it, so it is used only once.
                        timer = -1;
                        GameMIDlet.playSound(7, 0, 200);
                    }
                }
                break;
            case 11:
                // A timer or target map of 100 turns the door off, and a timer of 100 also hides
                // its frame.
                if (overlaps(world.getPlayer(), 0) && timer != 100 && targetMap != 100) {
                    world.getPlayer().setPending(targetMap, targetX, targetY);
                }
                break;
            case 12:
                if (speedX < 0) {
                    if (posX < scene.getCamX() || hitWallLeft()) {
                        despawn();
                    }
                } else if (posX > scene.getCamX() + 180224 || hitWallRight()) {
                    despawn();
                }
                resolveCollisions();
                return;
            case 13:
                if (overlaps(world.getPlayer(), 0)) {
                    applyFlags(1 | flipBits);
                    // Zero health makes despawn destroy rather than release this sprite.
                    health = 0;
                }
                break;
        }
    }

    protected final boolean blocksOthers() {
        switch (typeId) {
            case 12:
                // On contact a type 12 sprite vanishes and leaves a type 9 sprite, which despawns
                // once its animation finishes.
                despawn();
                spawnChild();
                break;
        }
        return true;
    }

    protected final void spawnChild() {
        Enemy enemy;
        if ((enemy = (Enemy) world.spawn(9, -1)) != null) {
            // Frame 1, with the flip bits copied and their top bit inverted.
            enemy.spawn(posX, posY, 1 | flipBits ^ 0x80000000, 0);
        }
    }

    protected final boolean canHit(Sprite other) {
        // Hits count only from sprites that have flag 4 and for which changedSince holds.
        if (!other.hasFlag(4) || !changedSince(other)) {
            return false;
        }
        switch (typeId) {
            case 7:
                if (other.typeId == 0 && spriteIndex != 6) {
                    // For example, maxHealth 9 and a hit of kind 4 leave 5, which is not above 6
                    // but is above 3, so frame 4 shows for 6 ticks.
                    health -= other.getKind();
                    if (health <= 0) {
                        applyFlags(6 | flipBits);
                    } else if (health > maxHealth * 2 / 3) {
                        timer = 6;
                        applyFlags(3 | flipBits);
                    } else if (health > maxHealth / 3) {
                        timer = 6;
                        applyFlags(4 | flipBits);
                    } else {
                        timer = 6;
                        applyFlags(5 | flipBits);
                    }
                    // Only a type 7 hit returns true; a type 10 trap springs but returns false.
                    return true;
                }
                break;
            case 10:
                if (other.typeId == 0 && spriteIndex == 0) {
                    // Springs the trap upward at speed -10240 with downward acceleration 5120
                    // until it lands.
                    applyFlags(timer + 1);
                    speedY = -10240;
                    accelY = 5120;
                    speedX = 0;
                    accelX = 0;
                    onGround = false;
                }
                break;
        }
        return false;
    }

    public final void despawn() {
        switch (typeId) {
            case 7:
            case 13:
                if (health <= 0) {
                    world.removeSprite(actorIndex);
                } else {
                    world.releaseSprite(actorIndex);
                }
                break;
            case 9:
            case 12:
            case 11:
                world.releaseSprite(actorIndex);
                break;
            case 10:
                if (timer < 0) {
                    world.removeSprite(actorIndex);
                } else {
                    world.releaseSprite(actorIndex);
                }
                break;
        }
    }

    public final void paint(Graphics g, int cx, int cy) {
        super.paint(g, cx, cy);
        switch (typeId) {
            case 11:
                if (timer != 100) {
                    // Adding 8192, which is 8 pixels after the shift, sets the number to the right
                    // of the door's position.
                    int drawX = posX - scene.getCamX() + 8192 >> 10;
                    int drawY = posY - scene.getCamY() >> 10;
                    scene.drawNumber(g, 10, drawX, drawY, timer, false);
                }
                break;
        }
    }
}
