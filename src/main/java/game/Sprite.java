package game;

import javax.microedition.lcdui.Graphics;

// Class extended by other sprite types
public class Sprite {
	/**
	 * Each new sprite takes the next multiple of 1,000,000 as its starting serial, so serials of
	 * different sprites stay apart until one has changed subframe a million times.
	 */
	private static int serialCounter = 0;
	public int actorIndex; // Slot of sprite in the stage manager
	public int posX; // Position of sprite (fixed point, 10 fractional bits)
	public int posY; //
	public int velX; // Movement velocity
	public int velY; // 
	public int speedX; // Speed of sprite
	public int speedY; // 
	public int accelX; // Acceleration
	public int accelY;
	public int maxSpeedX; // Maximum speed
	public int maxSpeedY; //
	public int paletteIndex; // Palette index
	public int imageIndex;
	public int alphaLevel; // Alpha level
	public boolean active; // Whether sprite is active/used
	public boolean onGround; // Whether sprite is on ground
	
	protected int typeId; // Type ID
	protected int frameSkip; // Blink counter; sprite is drawn on alternate frames while it counts down
	protected int flags; // Sprite flags
	protected int spriteIndex; // Index of current subframe in sheet
	protected int flipBits; // Top nybble of flags
	protected boolean flipped; // Whether any bit of the top nybble of flags is set
	protected boolean animFinished; // Whether animation ended
	protected boolean looping; // Whether animation loops
	protected int frame; // Frame of animation
	protected short frameCount; // Frames per loop/animation
	protected int hitLeft; // Hitbox left
	protected int hitRight; // Hitbox right
	protected int hitTop; // Hitbox top
	protected int hitBottom; // Hitbox bottom
	protected int attackLeft; // Attack box left
	protected int attackRight; // Attack box right
	protected int attackTop; // Attack box top
	protected int attackBottom; // Attack box bottom
	private int serial; // Change counter, bumped whenever the subframe changes
	private int lastSerial; // Last seen change counter of another sprite
	private int flagBits; // Flag bits
	protected int gravity; // Acceleration Y used for falling
	protected int bounceCount;
	protected boolean initialized; // Set once initialized from data
	protected Stage sheet; // Stage object
	protected GameScreen scene;
	protected StageManager world; // Stage manager
	protected TileMap tileMap; // Stage collision tile data
	
	// Constructor
	public Sprite(int typeId, Stage stage) {
		this.typeId = typeId;
		sheet = stage;
		active = false;
		// 5120 is 5 pixels in 10-bit fixed point (5120 >> 10 = 5).
		gravity = 5120;
		assignSerial();
	}
	
	// Factory
	public static final Sprite create(int typeId, Stage stage) {
		switch (typeId) {
			case 0:
				return new Gameplay(typeId, stage);
			case 1: case 2: case 3: case 4: case 5:
			case 6: case 8:
				return new PlayerCharacter(typeId, stage);
			case 7: case 9: case 10: case 11: case 12: case 13:
				return new Enemy(typeId, stage);
			default:
				return new Sprite(typeId, stage);
		}
	}
		
	protected boolean initFromData(byte[] data) {
		// Position (bytes 1-2: X, bytes 3-4: Y), flags (byte 5), image (byte 6)
		posX = GameMIDlet.getValue(data, 1, 2) << 10; // converted to fixed point
		posY = GameMIDlet.getValue(data, 3, 2) << 10;
		imageIndex = data[6];
		
		// Flip flags are moved to bits 31 and 30
		int f = (data[5] & 0x3F); // Low 6 bits are the lowest 6 flag bits
		if ((data[5] & 0x80) != 0)
			f |= 0x80000000; // Horizontal flip flag in bit 31
		if ((data[5] & 0x40) != 0)
			f |= 0x40000000; // Vertical flip flag in bit 30
		
		applyFlags(f);
		
		velY = 0; // Default movement velocity
		velX = 0;
		speedY = 0; // Default speed
		speedX = 0; //
		accelY = 0; // Default acceleration
		accelX = 0; //
		// 15872 is 15.5 pixels per tick; 20480 below is 20 pixels per tick.
		maxSpeedX = 15872;
		maxSpeedY = 20480;
		frameSkip = 0;
		
		paletteIndex = 0;
		alphaLevel = 15; // Completely visible
		onGround = true;
		looping = true;	 // Animation loops
		initialized = true; // Mark as initialized
		gravity = 0x1400; // Gravity fall rate in fixed point
		bounceCount = 0;
		return true; // Success
	}

	// Spawn Sprite
	// Sets contextual attributes
	public final Sprite bindSlot(int slot) {
		actorIndex = slot; // Record sprite slot
		active = true; // Mark as active/used
		// Set contextual properties 
		world = StageManager.getInstance(); // Stage manager instance
		scene = world.view;
		tileMap = world.grid; // Stage collision tile data
		return this;
	}
	
	// Release this sprite's slot in the stage manager
	public void despawn() {
		world.releaseSprite(actorIndex);
	}
	
	// Set flags directly.
	public final void applyFlags(int newFlags) {
		flags = newFlags;
		int anim;
		// Check if index is in valid range
		if ((anim = (flags & 0x0000FFFF)) >= 0 && anim < sheet.frameCount()) {
			// Set boxes, mirrored when flipped
			if ((flags & 0x80000000) == 0) { // No horizontal flipping
				hitLeft = sheet.offsetLeft[anim];
				hitRight = sheet.offsetRight[anim];
				attackLeft = sheet.attackLeftOffset[anim];
				attackRight = sheet.attackRightOffset[anim];
			} else { // Horizontal flipping
				// Mirroring swaps and negates the edges so that left stays at or below right, e.g.
				// offsets -3..5 become -5..3.
				hitLeft = -sheet.offsetRight[anim]; // Invert X coordinates
				hitRight = -sheet.offsetLeft[anim];
				attackLeft = -sheet.attackRightOffset[anim];
				attackRight = -sheet.attackLeftOffset[anim];
			}
			if ((flags & 0x40000000) == 0) { // No vertical flipping
				hitTop = sheet.offsetTop[anim];
				hitBottom = sheet.offsetBottom[anim];
				attackTop = sheet.attackTopOffset[anim];
				attackBottom = sheet.attackBottomOffset[anim];
			} else { // Vertical flipping
				hitTop = -sheet.offsetBottom[anim]; // Invert Y coordinates
				hitBottom = -sheet.offsetTop[anim];
				attackTop = -sheet.attackBottomOffset[anim];
				attackBottom = -sheet.attackTopOffset[anim];
			}
			// Reset animation state
			frameCount = sheet.frameDuration(anim);
			frame = 0; // Reset
			animFinished = false;
			spriteIndex = anim;
			flipBits = (flags & 0xF0000000); // Update flip bits from full flag bits 
			flipped = ((flags & 0xF0000000) != 0);
			// changedSince in other sprites sees this new serial as a subframe change.
			bumpSerial(); // Increase change counter
		}
	}
	
	// Advancing frame of animation
	public final void advanceFrame() {
		// Advance frame and repeat
		frame++;
		// A looping animation restarts at frame 0; any other animation stays on its last frame.
		// animFinished stays true from then until applyFlags resets it. A frameCount of 0 or less
		// finishes on the first call.
		if (frame >= frameCount) {
			if (looping)
				frame = 0;
			else
				frame--;
			animFinished = true;
		}
	}
	
	public final boolean isAnimFinished() {return animFinished; }
	
	// Update state after one tick time unit; may be overridden
	public void update() {
		// Advance frame and repeat
		advanceFrame();
		
		// Apply movement and other changes
		velX = speedX;
		velY = speedY;
		
		// Increase acceleration
		speedX += accelX;
		// Speed is only capped in the direction of the acceleration; with zero acceleration no cap
		// applies.
		if (accelX > 0 && speedX > maxSpeedX) // Limit to maximum speed
			speedX = maxSpeedX;
		if (accelX < 0 && speedX < -maxSpeedX) // See above
			speedX = -maxSpeedX;
		
		// Increase gravity/acceleration
		speedY += accelY;
		if (accelY > 0 && speedY > maxSpeedY) // Limit to maximum fall speed
			speedY = maxSpeedY;
		if (accelY < 0 && speedY < -maxSpeedY) // See above
			speedY = -maxSpeedY;
		
		// Apply speed to position
		posX += velX;
		posY += velY;
	}
	
	// On-tick method
	// To be overridden if desired
	public void onTick() {}
	
	public void paint(Graphics g, int drawnX, int drawnY) { // Drawn = camera coordinates
		// While frameSkip is set, each paint counts it down and draws only when the new value is
		// odd and positive. For example, 4 gives draw at 3, skip at 2, draw at 1, skip at 0, and
		// normal drawing afterwards.
		if (frameSkip != 0 && (--frameSkip <= 0 || (frameSkip & 1) == 0))
			return; // Skip frame
		drawnX = (posX >> 10) - drawnX; // Fixed point to pixels, relative to camera
		drawnY = (posY >> 10) - drawnY;
		int rFlags = (flags & 0x80000000);
		int boundL, boundR; // Bounding box boundaries to compare with visible screen area
		if (rFlags != 0) {
			boundL = -sheet.boundRight; // If flipping, we have to invert bounds' values
			boundR = -sheet.boundLeft;
		} else {
			boundL = sheet.boundLeft;
			boundR = sheet.boundRight;
		}
		// The visible area is 176 by 208 pixels. boundL and boundR are reused below for top and
		// bottom.
		if (drawnX + boundR < 0 || drawnX + boundL > 176)
			return; // Not visible
		rFlags = (flags & 0x40000000); // Check if flipped vertically
		if (rFlags != 0) {
			boundL = -sheet.boundBottom; // If flipping, we have to invert bounds' values
			boundR = -sheet.boundTop;
		} else {
			boundL = sheet.boundTop;
			boundR = sheet.boundBottom;
		}
		if (drawnY + boundR < 0 || drawnY + boundL > 208)
			return; // Not visible
		sheet.draw(g, drawnX, drawnY, flags, frame, imageIndex, paletteIndex, alphaLevel);
	}
	
	// Check whether the hitbox overlaps the given rectangle
	public final boolean overlapsRect(int rL, int rT, int rR, int rB) {
		// A hitbox or rectangle of zero width or height never overlaps anything.
		if (hitTop == hitBottom || hitLeft == hitRight)
			return false; // Empty hitbox
		if (rL == rR || rT == rB)
			return false; // Empty rectangle
		int thisL, thisR, thisT, thisB; // Hitboxes coordinates
		thisL = hitLeft + (posX >> 10);
		thisR = hitRight + (posX >> 10);
		thisT = hitTop + (posY >> 10);
		thisB = hitBottom + (posY >> 10);
		// Edges are inclusive, so boxes that only touch count as overlapping.
		return (thisR >= rL && thisL <= rR && thisB >= rT && thisT <= rB); // Overlapping
	}
	
	protected final boolean overlaps(Sprite s, int rectId) {
		// With a rectId other than 0 or 1, the rectangle has zero size and overlapsRect returns
		// false.
		int rectL = 0, rectR = 0, rectT = 0, rectB = 0; // Rectangles coordinates
		switch (rectId) { // Check which rectangle will be used
			case 0: // Sprite rectangle
				rectL = hitLeft;
				rectR = hitRight;
				rectT = hitTop;
				rectB = hitBottom;
				break;
			case 1: // Attack rectangle
				rectL = attackLeft;
				rectR = attackRight;
				rectT = attackTop;
				rectB = attackBottom;
				break;
		}
		rectL += (posX >> 10); // Offset by position
		rectR += (posX >> 10);
		rectT += (posY >> 10);
		rectB += (posY >> 10);
		
		return (s.overlapsRect(rectL, rectT, rectR, rectB));
	}
	
	protected boolean canHit(Sprite source) { // This sprite can be hit by the source sprite
		return false; 
	}

	// Check if flag active
	protected final boolean hasFlag(int flag) {
		return (flagBits & flag) != 0;
	}
	
	// Set/modify flag bit(s)
	protected final void setFlagBits(int newFlags) {
		flagBits = newFlags;
	}
	
	// Check if the sprite slot lies in the dynamic range
	protected final boolean isDynamic() {
		return actorIndex >= StageManager.dynamicBase;
	}
	
	// To be used in inheriting classes as reference value for type switch statements
	protected int getKind() { return 0; }
	
	// Return true to stop collision checks after a hit
	protected boolean blocksOthers() { return false; }
	
	// To be called in inheriting classes for resolving collisions with other sprites
	protected final void resolveCollisions() {
		Sprite s;
		for (int i = 0; i < StageManager.actors.length; i++) {
			// This sprite's attack box is tested against each other sprite's hitbox. canHit is
			// only called on overlapping sprites. The scan stops at the first accepted hit when
			// blocksOthers() returns false; when it returns true, the scan goes on.
			if ((s = StageManager.actors[i]) != null && s != this
				&& overlaps(s, 1) && s.canHit(this)
				&& !blocksOthers()) // Stop checking after the first hit
				break;
		}
	}
	
	// Change counter to indicate subframe modification
	private void assignSerial() {
		serial = serialCounter;
		serialCounter += 1000000;
	}
	private void bumpSerial() {
		serial++;
	}
	
	// Check if another sprite's change counter was modified
	protected final boolean changedSince(Sprite s) {
		int target = s.serial;
		// One lastSerial is kept per observer. Checking two different sprites in turn therefore
		// reports a change on every call.
		if (target != lastSerial) {
			lastSerial = target;
			return true;
		}
		return false;
	}
	
	// Set gravity fall rate in fixed point
	protected final void setGravity(int rate) {
		// Sets the current vertical acceleration as well, so the new rate takes effect on the next
		// update.
		gravity = rate;
		accelY = rate;
	}
	
	// Set image by index
	protected final void setImage(int newImage) {
		// Indices past the end are clamped to the last image. Negative indices are stored as
		// given.
		if (newImage < sheet.imageCount())
			imageIndex = newImage;
		else
			imageIndex = sheet.imageCount() - 1;
	}
	
	// Limit the position of the sprite to within the bounds of the stage
	protected final void resolveBounds() {
		clampLeft();
		clampRight();
		clampTop();
		clampBottom();
	}
	
	// Collision methods
	protected final boolean clampLeft() { // Collide with left side of stage
		// The clamp only acts when the tile at the sprite's origin equals the map's outside tile.
		if (!isOnSolid())
			return false;
		// This tests the position after the pending velX is applied, not the current one.
		int pos = (posX >> 10) + (velX >> 10) + hitLeft;
		int stageLeft = tileMap.getLeft();
		if (pos < stageLeft) {
			// For example, stageLeft 0 and hitLeft -6 put posX at 6 << 10 = 6144.
			posX = (stageLeft - hitLeft) << 10;
			speedX = 0;
			velX = 0;
			return true;
		}
		return false;
	}
	
	protected final boolean clampRight() { // Collide with right side of stage
		if (!isOnSolid())
			return false;
		int pos = (posX >> 10) + (velX >> 10) + hitRight;
		int stageRight = tileMap.getRight();
		if (pos > stageRight) {
			posX = (stageRight - hitRight) << 10;
			speedX = 0;
			velX = 0;
			return true;
		}
		return false;
	}
	
	protected final boolean clampTop() { // You can't leave the stage from the top
		if (!isOnSolid())
			return false;
		int pos = (posY >> 10) + (velY >> 10) + hitTop;
		int stageTop = tileMap.getTop();
		if (pos < stageTop) {
			posY = (stageTop - hitTop) << 10;
			speedY = 0;
			velY = 0;
			return true;
		}
		return false;
	}
	
	protected final boolean clampBottom() {
		if (!isOnSolid())
			return false;
		int pos = (posY >> 10) + (velY >> 10) + hitBottom;
		int stageBottom = tileMap.getBottom();
		if (pos > stageBottom) {
			posY = (stageBottom - hitBottom) << 10;
			speedY = 0;
			velY = 0;
			return true;
		}
		return false;
	}
	
	protected final boolean isOnSolid() {
		int x = posX >> 10;
		int y = posY >> 10;
		// Compare the tile at the sprite's position with the map's outside tile
		if (tileMap.outsideTile() == tileMap.getTile(x, y))
			return true;
		return false;
	}
		
	protected final boolean hitWallLeft() { // Collide with a wall while moving left
		if (velX >= 0) // Not moving left
			return false;
		boolean hitSolid;
		hitSolid = false;
		int posL = (posX >> 10) + (velX >> 10) + hitLeft; // New position
		int oldLeft = (posX >> 10) + hitLeft; // Old position
		// Rows are scanned from 2 pixels below the hitbox top to 4 pixels above the origin, not
		// down to hitBottom.
		int posT = (posY >> 10) + (velY >> 10) + hitTop + 2; // Top and bottom points
		int posB = (posY >> 10) + (velY >> 10) - 4;
		int xStep = tileMap.stepX;
		int yStep = tileMap.stepY;
		int solidType; // Solid index/type
		// Iterating vertically
		for (int h = posT; h <= posB; h += yStep) {
			// Iterating horizontally from old to new position
			for (int w = oldLeft; w >= posL; w -= xStep) {
				if ((solidType = tileMap.getTile(w, h)) == 1) {
					hitSolid = true;
					speedX = 0; // Hit wall
					// Dropping the fraction makes the computed velocity land on a whole pixel.
					posX &= 0xFFFFFC00;
					// The left edge is placed 9 pixels past the start of the 8-pixel cell holding
					// w. For example, w = 21 gives cell 16 and a target edge of 25. velX becomes
					// the distance still to travel.
					velX = (((w & 0xFFFFFFF8) + 9) << 10) - (posX + (hitLeft << 10)); // Move up to the wall
					break;
				}
			}
			if (hitSolid)
				break;
		}
		return hitSolid;
	}
	
	protected final boolean hitWallRight() { // Collide with a wall while moving right
		if (velX <= 0) // Not moving right
			return false;
		boolean hitSolid;
		hitSolid = false;
		int posL = (posX >> 10) + hitRight; // Old position
		int posR = (posX >> 10) + (velX >> 10) + hitRight; // New position
		int posT = (posY >> 10) + (velY >> 10) + hitTop + 2; // Top and bottom points
		int posB = (posY >> 10) + (velY >> 10) - 4;
		int xStep = tileMap.stepX;
		int yStep = tileMap.stepY;
		int solidType;
		// Iterating vertically
		for (int h = posT; h <= posB; h += yStep) {
			// Iterating horizontally from old to new position
			for (int w = posL; w <= posR; w += xStep) {
				if ((solidType = tileMap.getTile(w, h)) == 1) {
					hitSolid = true;
					speedX = 0; // Hit wall
					posX &= 0xFFFFFC00;
					// The right edge is placed 2 pixels before the 8-pixel cell holding w. For
					// example, w = 40 gives 38.
					velX = (((w & 0xFFFFFFF8) - 2) << 10) - (posX + (hitRight << 10)); // Move up to the wall
					break;
				}
			}
			if (hitSolid)
				break;
		}
		return hitSolid;
	}
	
	protected boolean landOnFloor() { // Collide with the floor if moving down
		// A velY of zero still probes the floor, so a resting sprite re-checks its ground every
		// tick.
		if (velY < 0) // Moving up
			return false;
		boolean hitSolid;
		hitSolid = false;
		int posL = (posX >> 10) + (velX >> 10) + hitLeft; // Check only feet area from left to right
		int posR = (posX >> 10) + (velX >> 10) + hitRight;
		int posT = (posY >> 10) + hitBottom; // Old and new feet positions
		int posB = (posY >> 10) + (velY >> 10) + hitBottom;
		int xStep = tileMap.stepX;
		int yStep = tileMap.stepY;
		int solidType;
		// Iterating horizontally
		for (int w = posL; w <= posR; w += xStep) {
			// Iterating vertically from old to new position
			for (int h = posT; h <= posB; h += yStep) {
				// Solid type 2 stops falling here, but the wall checks only stop at type 1.
				if ((solidType = tileMap.getTile(w, h)) == 1 || solidType == 2) {
					hitSolid = true;
					speedY = 0; // Hit floor, land on ground
					accelY = 0;
					// Feet are placed on the top row of the 8-pixel cell holding h. For example, h
					// = 53 lands at 48.
					velY = (((h & 0xFFFFFFF8) << 10)) - (posY + (hitBottom << 10)); // Move down onto the floor
					onGround = true;
					break;
				}
			}
			if (hitSolid)
				break;
		}
		if (!hitSolid) {
			// Falling uses the constant 5120, not the gravity field.
			accelY = 5120; // Fall
			onGround = false;
		}
		return hitSolid;
	}
}
