package game;

/**
 * Character with fixed-point motion (10 fractional bits), tile collision
 * and an action state machine driven by {@link #updateState()}.
 */
public class Hero extends Sprite {

    public static final int[] walkSpeeds = {
            0x2000, 0x1800, 0x1800, 0x1800,
            0x2000, 0x1000, 0x1800, 0x1800, 0x1000
    };
    public static final int[] reactionOffsetX        = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,     0,      -0x2000 };
    public static final int[] reactionOffsetY        = { 0, -0x2800, -0x2800, 0, -0x7800, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] reactionSpeedX =
            { 0, 0, 0x4000, 0x1555, 0, 0x2000, 0, 0, 0, 0x2000, 0, -0x2800 };

    public static final int[] reactionSpeedY =
    { 0, 0, 0, -0x5000, 0x1400, 0, 0x1400, 0, 0x3C00, 0, 0, 0 };

    public static final int[] reactionAccelX =
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final int[] reactionAccelY =
            { 0, 0xA00, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0, 0x1400, 0, 0, 0 };

    public static final boolean[] reactionOnGround =
            { true, false, false, false, false, false, false, false, false, true, true, true };

    protected int state;
    protected int selectedIndex;
    protected int attackFrame;
    protected int recoverTimer;
    protected int holdTimer;
    protected int pendingAction;
    protected int waitTicks;
    protected int health;
    protected int maxHealth;
    protected int auxValue;
    protected int groundTileId;

    public Hero(int typeId, Stage stage) {
        super(typeId, stage);
    }

    /**
     * The frame displacement is taken from the velocity before this frame's acceleration, so a
     * speed change moves the sprite one frame later. onPhysicsStep can still overwrite velX or velY
     * before they are added below.
     */
    public final void update() {
        advanceFrame();
        velX = speedX;
        velY = speedY;
        speedX += accelX;
        // The clamp only applies in the direction of the acceleration. A speed above the limit in
        // the opposite direction is left alone until the acceleration turns it around.
        if (accelX > 0 && speedX > maxSpeedX) {
            speedX = maxSpeedX;
        } else if (accelX < 0 && speedX < -maxSpeedX) {
            speedX = -maxSpeedX;
        }
        speedY += accelY;
        if (accelY > 0 && speedY > maxSpeedY) {
            speedY = maxSpeedY;
        } else if (accelY < 0 && speedY < -maxSpeedY) {
            speedY = -maxSpeedY;
        }
        onPhysicsStep();
        posX += velX;
        posY += velY;
    }

    /**
     * Hook called by {@link #update()} after the velocities have been updated
     * and before the frame displacement is added to the position.
     */
    protected void onPhysicsStep() { }

    /**
     * Stops horizontal motion and resets gravity when {@link #isBlockedInAir()} reports
     * that the airborne sprite has hit a wall or left the visible range.
     */
    protected final void stopAtEdge() {
        if (isBlockedInAir()) {
            speedX = 0;
            // 0x1400 is 5.0 in the 10-bit fixed point.
            setGravity(0x1400);
        }
    }

    /** Subtracts the amount from health and notifies the world. */
    protected void applyDamage(int amount) {
        health -= amount;
        world.startHurtFlash();
    }

    protected final boolean canWalk() {
        // isDead is true at zero or negative health, so this requires health above zero.
        if (!isDead() && state != 5 && state != 8 && state != 6 && spriteIndex != 11 && spriteIndex != 12) {
            return true;
        } else {
            return false;
        }
    }

    protected final boolean canJump() {
        // The same test as canWalk, except that state 20 blocks this one instead of state 5.
        if (!isDead() && state != 8 && state != 20 && state != 6 && spriteIndex != 11 && spriteIndex != 12) {
            return true;
        } else {
            return false;
        }
    }

    /** Enters the hurt state; the midlet call differs between type 0 and the other types. */
    protected final void playHurt() {
        // 0x10 = 16.
        frameSkip = 0x10;
        state = 8;
        if (typeId == 0) {
            GameMIDlet.playSound(3, 0, 200);
        } else {
            GameMIDlet.playSound(2, 0, 200);
        }
    }

    /** For types above 1, re-applies animation 12 with the top flag bit toggled. */
    private void flipDownedPose() {

        if (typeId > 1 && spriteIndex == 0xC) {
            // ^ binds tighter than |, so this ORs spriteIndex with flipBits after its top bit has
            // been toggled.
            applyFlags(spriteIndex | flipBits ^ 0x80000000);
        }
    }

    protected final void updateState() {
        switch (selectedIndex) {

            case 0: {
                // Each step waits for the current animation to end, then advances attackFrame from
                // 0 to 1 and ends in the hurt or idle state.
                if (!isAnimFinished()) { break; }
                if (isDead()) {
                    if (attackFrame == 0) {
                        applyFlags(7 | flipBits);
                        attackFrame = 1;
                    } else if (attackFrame == 1) {
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        playHurt();
                    }
                    return;
                }
                applyFlags(0 | flipBits);
                state = 0; return;
            }

            case 1: {
                if (!onGround) {
                    if (attackFrame == 1) { applyFlags(0xa | flipBits); return; }
                    break;
                }
                if (attackFrame == 0) {
                    onGround = false;
                    // -0x1E00 is an upward speed of 7.5 pixels per frame.
                    speedY = -0x1E00; setGravity(0x1400);
                    applyFlags(9 | flipBits);
                    attackFrame = 1;
                    drawDust();
                    return;
                } else if (attackFrame == 1) {
                    applyFlags(9 | flipBits);
                    attackFrame = 2; speedX = 0;
                    return;
                } else if (attackFrame == 2) {
                    if (isDead()) { playHurt(); }
                    else { state = 6; recoverTimer = 0; }
                    applyFlags(getDownedPose() | flipBits);
                    flipDownedPose();
                    return;
                }
                break;
            }
            case 2: {
                if (onGround) {
                    if (attackFrame == 0) {
                        onGround = false;
                        speedY = -0x1E00; setGravity(0x1400);
                        applyFlags(0xa | flipBits);
                        attackFrame = 1;
                        drawDust();
                        return;
                    } else if (attackFrame == 1) {
                        applyFlags(0xa | flipBits);
                        attackFrame = 2; speedX = 0;
                        return;
                    } else if (attackFrame == 2) {
                        if (isDead()) { playHurt(); }
                        else { state = 6; recoverTimer = 0; }
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        return;
                    }
                    break;
                }
                stopAtEdge();
                if (attackFrame == 1) {
                    applyFlags(9 | flipBits);
                    return;
                }
                break;
            }
            case 3: {
                if (onGround) {
                    if (attackFrame == 0) {
                        onGround = false;
                        speedY = -0x1E00; setGravity(0x1400);
                        applyFlags(0xa | flipBits);
                        attackFrame = 1;
                        drawDust();
                        return;
                    } else if (attackFrame == 1) {
                        applyFlags(0xa | flipBits);
                        attackFrame = 2; speedX = 0;
                        return;
                    } else if (attackFrame == 2) {
                        if (isDead()) { playHurt(); }
                        else { state = 6; recoverTimer = 0; }
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        return;
                    }
                    break;
                }
                stopAtEdge();
                if (attackFrame == 1) {
                    applyFlags(9 | flipBits);
                    return;
                }
                // Case 3 also shows animation 9 while falling before the first ground contact.
                if (attackFrame == 0 && speedY > 0) {
                    applyFlags(9 | flipBits);
                    return;
                }
                break;
            }
            case 4: {
                if (onGround) {
                    if (attackFrame == 0) {
                        applyFlags(8 | flipBits);
                        attackFrame = 1;
                        drawDust();
                        return;
                    } else if (attackFrame == 1) {
                        applyFlags(8 | flipBits);
                        attackFrame = 2;
                        return;
                    } else if (attackFrame == 2) {
                        if (isDead()) { playHurt(); }
                        else { state = 6; recoverTimer = 0; }
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        return;
                    }
                    break;
                }
                if (attackFrame == 1) { applyFlags(7 | flipBits); return; }
                break;
            }
            case 5: {
                if (onGround) {
                    if (attackFrame == 0) {
                        onGround = false;
                        speedY = -0x1E00; setGravity(0x1400);
                        applyFlags(0xa | flipBits);
                        attackFrame = 1;
                        drawDust();
                        return;
                    } else if (attackFrame == 1) {
                        applyFlags(0xa | flipBits);
                        attackFrame = 2; speedX = 0;
                        return;
                    } else if (attackFrame == 2) {
                        if (isDead()) { playHurt(); }
                        else { state = 6; recoverTimer = 0; }
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        return;
                    }
                    break;
                }
                stopAtEdge();
                if (attackFrame == 1) {
                    applyFlags(9 | flipBits);
                    return;
                }
                break;
            }
            case 6:
            case 8: {
                if (onGround) {
                    if (attackFrame == 0) {
                        onGround = false;
                        speedY = -0x1E00; setGravity(0x1400);
                        applyFlags(0xa | flipBits);
                        attackFrame = 1;
                        drawDust();
                        return;
                    } else if (attackFrame == 1) {
                        applyFlags(0xa | flipBits);
                        attackFrame = 2;
                        return;
                    } else if (attackFrame == 2) {
                        if (isDead()) { playHurt(); }
                        else { state = 6; recoverTimer = 0; }
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        return;
                    }
                    break;
                }
                if (attackFrame == 1) { applyFlags(9 | flipBits); return; }
                break;
            }
            case 7:
            case 10: {
                // waits up to six frames while the input is held, then launches action 3
                if (holdTimer++ <= 5 && scene.getKeyState() != 0) {
                    break;
                }
                // This is a facing sign. When the top bit of flipBits is set, the XOR clears it,
                // the shift gives 0 and the OR gives +1. When the bit is clear, the shift gives -1
                // and the OR leaves -1.
                posX += reactionOffsetX[3] * ((flipBits ^ 0x80000000) >> 31 | 1);
                posY += reactionOffsetY[3];
                // Slot 3 of the tables forms the launch: offsets 0, speedX = ±0x1555 (about 5.33
                // px/frame), speedY = -0x5000 (20 px/frame upward), accelY = 0x1400, airborne.
                speedX = reactionSpeedX[3] * ((flipBits ^ 0x80000000) >> 31 | 1);
                speedY = reactionSpeedY[3];
                accelX = reactionAccelX[3] * ((flipBits ^ 0x80000000) >> 31 | 1);
                accelY = reactionAccelY[3];
                onGround = reactionOnGround[3];
                attackFrame = 0;
                // The state and action must change together. Otherwise the next call would
                // re-enter case 7/10.
                state = 5; selectedIndex = 3;
                applyFlags(6 | flipBits);
                return;
            }
            case 9: {
                if (!isAnimFinished()) { break; }
                speedX = 0;
                if (isDead()) {
                    if (attackFrame == 0) {
                        applyFlags(9 | flipBits);
                        attackFrame = 1;
                        return;
                    } else if (attackFrame == 1) {
                        applyFlags(getDownedPose() | flipBits);
                        flipDownedPose();
                        playHurt();
                    }
                    return;
                }
                applyFlags(0 | flipBits);
                state = 0; return;
            }
            case 11: {
                // Post-increment: this is true from the call where waitTicks is already 3.
                // waitTicks is not reset here.
                if (waitTicks++ > 2) {
                    speedX = 0;
                    applyFlags(0 | flipBits);
                    state = 0;
                    recoverTimer = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True while airborne in state 5 when a wall is touched or the hit box
     * leaves the visible range that starts at the camera's left edge.
     */
    protected final boolean isBlockedInAir() {
        if (state == 5 && !onGround) {
            // hitLeft and hitRight are in pixels. The shift moves them into the 10-bit fixed point
            // of posX.
            int leftEdge = posX + (hitLeft << 10);
            int rightEdge = posX + (hitRight << 10);
            int viewLeft = scene.getCamX();
            // 180224 = 176 << 10, a 176-pixel-wide range measured from the camera's left edge.
            int viewRight = scene.getCamX() + 180224;
            if (!hitWallRight() && !clampRight() && !hitWallLeft() && !clampLeft() && leftEdge >= viewLeft && rightEdge <= viewRight) {
                return false;
            }
            return true;
        }
        return false;
    }

    /** True when health has run out. */
    protected final boolean isDead() {
        if (health <= 0) { return true; }
        return false;
    }

    /** Animation code 0xC after animations 5, 6, 9 and 10, otherwise 0xB. */
    protected final int getDownedPose() {
        if (spriteIndex != 5 && spriteIndex != 6 && spriteIndex != 9 && spriteIndex != 10) { return 0xB; }
        return 0xC;
    }

    /** Horizontal offset used by {@link #spawnSpark()}; 0 by default. */
    protected int getDrawX() { return 0; }

    /** Vertical offset used by {@link #spawnSpark()}; 0 by default. */
    protected int getDrawY() { return 0; }

    /** Returns -1 by default. */
    protected int findTarget(Hero other, int[] reaction) { return -1; }

    /** Spawns a type-9 effect at the sprite position plus the draw offsets. */
    protected final void spawnSpark() {
        Enemy sh;
        if ((sh = (Enemy) world.spawn(9, -1)) != null) {
            sh.spawn(posX + getDrawX(), posY + getDrawY(), 0, 0);
        }
    }

    /** Spawns a type-9 effect just below the sprite position. */
    protected final void drawDust() {
        Enemy dust;
        if ((dust = (Enemy) world.spawn(9, -1)) != null) {
            // 5120 = 5 << 10, which is 5 pixels below the sprite.
            dust.spawn(posX, posY + 5120, 3, 0);
        }
    }

    /**
     * Stops vertical motion and sets the frame displacement so the sprite
     * lands on the row of the given tile, aligned to 8 pixels.
     */
    protected final void landAt(int tileX, int tileY) {
        // Rounds down to a multiple of 8. For example, 21 gives 16, and -3 gives -8.
        int tile = tileY & ~7;
        speedY = 0;
        // + binds tighter than <<, so the target is (tile + 1) << 10. For tileY = 21 that is
        // 17408, and after update adds velY, posY becomes pixel 17. The tileX argument is not used.
        velY = (tile + 1 << 10) - posY;
    }

    protected final void snapTo(int tileX, int tileY) {
        int tile = tileY & ~7;
        speedY = 0;
        velY = (tile + 1 << 10) - posY;
    }

    /** Checks the tiles under the moving hit box for something to land on. */
    protected final boolean landOnFloor() {
        // Ground is only searched while falling or level, and only after checkGround reports a
        // change.
        if (velY >= 0 && checkGround()) {
            // The scanned box is narrowed by 2 pixels on each side so an edge overlap does not
            // count as ground.
            int left = (posX >> 10) + (velX >> 10) + hitLeft + 2;
            int right = (posX >> 10) + (velX >> 10) + hitRight - 2;
            int top = posY >> 10;
            int bottom = (posY >> 10) + (velY >> 10);
            int verticalReach = 0;
            // When standing still or moving vertically, the scan reaches 10 pixels further down
            // only if the sprite is already on a spring or hazard contact. Walking level always
            // gets the extra reach, which keeps the sprite stuck to the ground.
            if ((speedX == 0 && velX == 0) || velY != 0) {
                if ((flags & 0xff0000) == 0x20000 || (flags & 0xff0000) == 0x40000) { verticalReach = 10; }
            } else { verticalReach = 10; }
            // The order sets the priority: spring, then hazard, then solid. Short-circuiting skips
            // later scans once one hits. Every scan that misses clears onGround and restores
            // gravity, so the last scan run decides the state.
            if (scanForSpring(left, right, top - 8, bottom + verticalReach) || scanForHazard(left, right, top - 8, bottom + verticalReach) || scanForSolid(left, right, top, bottom + verticalReach)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** Replaces the contact type stored in bits 16-23 of the flags. */
    private void setContactFlag(int type) { flags &= ~0xff0000; flags |= type; }

    /** Marks the ground as changed once the tile under the sprite differs from the remembered one. */
    private boolean checkGround() {
        // Once set, the flag stays set. Only seekSlope clears it.
        if (initialized) { return true; }
        // The column uses the position after this frame's horizontal move.
        int column = (posX >> 10) + (velX >> 10);
        int row = posY >> 10;
        int tile = tileMap.getTile(column, row);
        if (tile != groundTileId) { initialized = true; }
        return initialized;
    }

    /**
     * Looks for a tile of type 1 or 2 whose tile 8 pixels above is of neither type.
     */
    protected final boolean scanForSolid(int fromCol, int toCol, int fromRow, int toRow) {
        int tCol = tileMap.stepX;
        // Rows step by a quarter tile here, but by a full tile in the spring and hazard scans, so
        // solid tops are found more precisely.
        int tRow = tileMap.stepY / 4;
        for (int row = fromRow; row <= toRow; row += tRow) {
            for (int col = fromCol; col <= toCol; col += tCol) {
                int tile = tileMap.getTile(col, row);
                if (tile == 1 || tile == 2) {
                    // Only a top surface counts. A solid tile with another solid tile 8 pixels
                    // above it is skipped.
                    int above = tileMap.getTile(col, row - 8);
                    if (above != 1 && above != 2) {
                        onGround = true;
                        snapTo(col, row);
                        setContactFlag(0x10000);
                        return true;
                    }
                }
            }
        }
        onGround = false;
        accelY = gravity;
        // The contact flag is cleared only here, so a miss in all three scans leaves no contact
        // type.
        setContactFlag(0);
        return false;
    }

    /**
     * Looks for a tile of type 3, scanning the columns from right to left.
     */
    private boolean scanForSpring(int fromCol, int toCol, int fromRow, int toRow) {
        int tCol = tileMap.stepX;
        int tRow = tileMap.stepY;
        for (int row = fromRow; row <= toRow; row += tRow) {
            // Scanning right to left means that when several springs are in range, the rightmost
            // one in the first matching row wins.
            for (int col = toCol; col >= fromCol; col -= tCol) {
                int tile = tileMap.getTile(col, row);
                if (tile == 3) {
                    onGround = true;
                    landAt(col, row);
                    setContactFlag(0x20000);
                    return true;
                }
            }
        }
        onGround = false;
        accelY = gravity;
        return false;
    }

    /**
     * Looks for a tile of type 4, scanning the columns from left to right.
     */
    private boolean scanForHazard(int fromCol, int toCol, int fromRow, int toRow) {
        int tCol = tileMap.stepX;
        int tRow = tileMap.stepY;
        for (int row = fromRow; row <= toRow; row += tRow) {
            for (int col = fromCol; col <= toCol; col += tCol) {
                int tile = tileMap.getTile(col, row);
                if (tile == 4) {
                    onGround = true;
                    landAt(col, row);
                    setContactFlag(0x40000);
                    return true;
                }
            }
        }
        onGround = false;
        accelY = gravity;
        return false;
    }

    /**
     * While on the ground, probes three rows under the hit box for a tile of
     * type 2 and remembers the tile found at the sprite's column on that row.
     */
    protected final boolean seekSlope() {
        if (!onGround) { return false; }
        int column = (posX >> 10) + (velX >> 10);
        int tileStart = (posX >> 10) + (velX >> 10) + hitLeft;
        int tileEnd = (posX >> 10) + (velX >> 10) + hitRight;
        int probeRow = posY >> 10;
        int stepX = tileMap.stepX;
        int stepY = tileMap.stepY;
        for (int scanIdx = tileStart; scanIdx <= tileEnd; scanIdx += stepX) {
             // Probes the sprite's row and the two cell heights below it, so a slope up to two
             // cells down is found.
             for (int probeY = 0; probeY < 3; ++probeY) {
                int tile = tileMap.getTile(scanIdx, probeRow + probeY * stepY);
                if (tile == 2) {
                    initialized = false;
                    // The remembered id comes from the sprite's own column, not from the column
                    // that matched. checkGround compares against it.
                    groundTileId = tileMap.getTile(column, probeRow + probeY * stepY);
                    return true;
                }
            }
        }
        return false;
    }
}
