/*
 * Runs computer-controlled fighters that track and attack the world's player, one instance per
 * actor. Each onTick turns the actor toward the player and re-claims a cell in the static places
 * grid for its horizontal band around the player. It then hands control to one of five
 * typeId-specific state machines, with types 1–3 sharing updateAi; placeDistance, read from that
 * grid, decides whether an actor attacks, winds up or walks to another band. Attacks step through
 * animations in state 3 and end through setState(14), while contact is resolved through canHit,
 * which asks the other fighter's findTarget for a reaction index, applies it from the reaction
 * tables and enters hit state 5. Positions and speeds are fixed point with 1024 units per pixel.
 */
package game;

/**
 * The int field state drives every updater: 0 standing, 1 and 15 walking to another band, 2
 * approaching, 3 attacking, 5 reacting to a hit, 6 recovering, 8 removal, 10 wind-up, 12 airborne,
 * 13 walking past the player, 14 just finished an attack.
 */
public final class PlayerCharacter extends Hero {
	/**
	 * Wind-up lengths in ticks for updateAi's state 10, indexed by pickIndex; because an attack
	 * copies variant into pickIndex, the wind-up after an attack uses this actor's variant entry.
	 */
	public static final int[] cooldowns = {15, 25, 25};
	/**
	 * Set from spawn data or from random(3) in spawn; shouldEngage lets types 1 and 3 attack from
	 * place distance 1 only when it is above 0, and from distance 2 only when it is 2.
	 */
	private int variant;
	/**
	 * Step within the current attack sequence; it is set to 0 whenever an attack is chosen, and
	 * each updater advances it as animations finish.
	 */
	private int phase;
	/**
	 * Which attack state 3 plays; updateAi and types 4 and 5 mostly store the place distance that
	 * triggered it, while type 6 can also pick 3 for its longest combo.
	 */
	private int actionType;
	/**
	 * Approach direction for updateAi's state 2: 0 left, 1 right, 2 stand and then try seekSlope;
	 * onTick sets it to -1 outside state 2, so the next approach sets facing and speed afresh.
	 */
	private int lastDir;
	/**
	 * Place distance recorded when a walk to another band starts; states 1 and 15 keep walking
	 * while placeDistance still equals it.
	 */
	private int lastSide;
	/**
	 * Becomes 5 after a tick that ends in the hit state; the next close-range choice in types 4–8
	 * then attacks at once instead of winding up, and sets it back to 0.
	 */
	private int prevState;
	/**
	 * Contacts from sprite type 0, counted in canHit; chasing types clear it in onTick except in
	 * states 0, 5 and 6, and types 6 and 8 block once it passes 8.
	 */
	private int bumpCount;
	/**
	 * Direction of the state 13 walk: 0 left, 1 right.
	 */
	private int turnDir;
	/**
	 * Length of updateAi's wind-up: 10 for a fresh engagement, or a cooldowns entry right after an
	 * attack.
	 */
	private int attackDelay;
	/**
	 * Cell this actor holds in places, with placeCol, or -1 when it holds none.
	 */
	private int placeRow;
	private int placeCol;
	/**
	 * Index into cooldowns, copied from variant when updateAi's wind-up ends.
	 */
	private int pickIndex;
	/**
	 * Place distance when types 4–8 last made a fresh choice; a wind-up in state 10 is chosen
	 * again once the distance differs.
	 */
	private int lastAction;
	/**
	 * Wind-up counter for state 10 in types 4–8.
	 */
	private int delayTicks;
	// Places around the player: six rows of three, each holding an actorIndex or -1
	private static int[][] places = new int[6][];

	public PlayerCharacter(int typeId, Stage stage) {
		super(typeId, stage);
		setFlagBits(3);
	}

	/**
	 * Types 1–3 take variant from byte 7 and health from byte 8, while types 4–8 double byte 8 and
	 * also store it as maxHealth; a byte 8 of 12 gives 24. Other type ids keep the health the base
	 * class left. The AI is then reset to standing with no place held, and the method always
	 * reports success.
	 */
	protected final boolean initFromData(byte[] buf) {
		super.initFromData(buf);
		switch (typeId) {
			case 1: // fallthrough
			case 2: // fallthrough
			case 3:
				variant = buf[7];
				health = buf[8];
				break;
			case 4: // fallthrough
			case 5: // fallthrough
			case 6: // fallthrough
			case 7: // fallthrough
			case 8:
				health = buf[8] * 2;
				maxHealth = health;
				break;
		}
		state = 0;
		prevState = -1;
		frameSkip = 0;
		pendingAction = 0;
		waitTicks = 0;
		placeRow = -1;
		placeCol = -1;
		initialized = true;
		return true;
	}

	/**
	 * Places the actor fresh at x, y with startHealth, clearing motion and AI counters and drawing
	 * a new variant. A grounded actor starts in animation 0, and an airborne one falls with
	 * gravity 5120 and downward speed 5120 in animation 4; animFlags are ORed into either.
	 * setImage receives 1 plus random(3).
	 */
	public final void spawn(int x, int y, int startHealth, int animFlags, boolean grounded) {
		posX = x;
		posY = y;
		speedX = 0;
		speedY = 0;
		accelX = 0;
		accelY = 0;
		maxSpeedX = 15872;
		maxSpeedY = 20480;
		health = startHealth;
		variant = GameMIDlet.random(3);
		state = 0;
		prevState = -1;
		frameSkip = 0;
		pendingAction = 0;
		waitTicks = 0;
		placeRow = -1;
		placeCol = -1;
		initialized = true;
		onGround = grounded;
		looping = true;
		bounceCount = 0;
		if (onGround) {
			applyFlags(0 | animFlags);
		} else {
			setGravity(5120);
			speedY = 5120;
			applyFlags(4 | animFlags);
		}
		setImage(1 + GameMIDlet.random(3));
	}

	/**
	 * Sets every cell to -1. Instances keep their placeRow and placeCol, but placeDistance then
	 * rejects them because the cell no longer holds their actorIndex, and their next releasePlace
	 * leaves the grid alone.
	 */
	public static final void resetPlaces() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 3; j++) {
				places[i][j] = -1;
			}
		}
	}

	/**
	 * facePlayer runs first so the updater sees current facing, and updateSlot runs before the
	 * updater so placeDistance reflects this tick's position.
	 */
	public final void onTick() {
		facePlayer();
		updateSlot();
		// Outside the approach state lastDir is forgotten, so decideAttack resets facing and speed
		// the next time it chooses state 2.
		if (state != 2) {
			lastDir = -1;
			// bounceCount is set to 10 by reaction 11 in strike. It survives only while state 5
			// keeps selectedIndex 11.
			if (state != 5 || selectedIndex != 11) {
				bounceCount = 0;
			}
		}
		switch (typeId) {
			case 1: // fallthrough
			case 2: // fallthrough
			case 3:
				updateAi();
				break;
			case 4:
				updateChase();
				break;
			case 5:
				updateCombat();
				break;
			case 6:
				updateAdvanced();
				break;
			case 8:
				updateSimple();
				break;
		}
		// Types 4–8 become StageManager's target on every tick, after their state machine has run.
		if (isChasing()) {
			StageManager.getInstance().setTarget(this);
			if (state != 5 && state != 0 && state != 6) {
				// Only states 0, 5 and 6 keep bumpCount, so repeated contacts while standing,
				// reacting or recovering build toward the limits in canHit and strike.
				bumpCount = 0;
			}
		}
	}

	/**
	 * Maps posX to one of six 20480-wide bands covering 61440 either side of the player and
	 * re-claims a cell in that row every tick; 30000 right of the player falls in 20480 to 40960,
	 * slot 4. A position exactly on a shared limit takes the lower band because the loop stops at
	 * the first match. The old cell is released first, so moving between bands frees it.
	 */
	private void updateSlot() {
		int worldX = world.getPlayer().posX;
		int[] limits = {-61440, -40960, -20480, 0, 20480, 40960, 61440};
		int slot = -1;
		for (int i = 0; i < limits.length - 1; i++) {
			if (posX >= worldX + limits[i] && posX <= worldX + limits[i + 1]) {
				slot = i;
				break;
			}
		}
		releasePlace();
		// An actor outside all bands, or unable to walk, holds no place, and placeDistance then
		// returns -1.
		if (slot >= 0 && canWalk()) {
			claimPlace(slot);
		}
	}

	/**
	 * A hit also zeroes pendingAction, restarting any count kept in it.
	 */
	protected final void applyDamage(int amount) {
		health -= amount;
		pendingAction = 0;
	}

	/**
	 * Counts the bands between this actor and the player, 0 meaning the band touching the player:
	 * rows 3–5 give 0–2 and rows 0–2 give 2–0, so row 1 gives 1 and row 5 gives 2. Out-of-range
	 * coordinates or a cell that no longer holds this actor give -1.
	 */
	private int placeDistance() {
		if (placeRow < 0 || placeRow >= 6 || placeCol < 0 || placeCol >= 3) {
			return -1;
		}
		if (places[placeRow][placeCol] != actorIndex) {
			return -1;
		}
		if (placeRow > 2) {
			return placeRow - 3;
		}
		return Math.abs(placeRow - 2);
	}

	/**
	 * Counts cells holding a positive value in the row at distance row on one side; shouldEngage
	 * passes flipped, which facePlayer sets when the player is to the left, so true checks the
	 * right-hand rows where the actor itself stands.
	 */
	private int countOccupied(boolean side, int row) {
		int count = 0;
		int end;
		// This is the inverse of placeDistance: true picks the right-hand row (row + 3), false the
		// left-hand row (2 - row). For example, distance 1 maps to row 4 or row 1.
		if (side) {
			end = row + 3;
		} else {
			end = Math.abs(row - 2);
		}
		for (int i = 0; i < 3; i++) {
			if (places[end][i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Runs from updateSlot every tick and from despawn, so a departing actor gives up its cell.
	 */
	private void releasePlace() {
		// The place is freed only while it still holds this actor's actorIndex, and the stored
		// coordinates are then forgotten.
		if (placeRow >= 0 && placeRow < 6 && placeCol >= 0 && placeCol < 3
				&& places[placeRow][placeCol] == actorIndex) {
			places[placeRow][placeCol] = -1;
			placeRow = -1;
			placeCol = -1;
		}
	}

	// --- AI state machine ---

	private void updateAi() {
		// decideAttack runs first and may change state, so the switch below acts on this tick's
		// decision.
		decideAttack();
		switch (state) {
			case 0:
				if (onGround && spriteIndex != 0) {
					applyFlags(0 | flipBits);
				}
				speedX = 0;
				break;
			case 2:
				// Directions 0 and 1 walk toward the player at walkSpeeds[typeId]; -2147483647 is
				// Integer.MIN_VALUE | 1, animation 1 with the facing bit set.
				if (lastDir == 0) {
					if (spriteIndex != 1) {
						applyFlags(-2147483647);
					}
					speedX = -walkSpeeds[typeId];
				} else if (lastDir == 1) {
					if (spriteIndex != 1) {
						applyFlags(1);
					}
					speedX = walkSpeeds[typeId];
				} else if (lastDir == 2 && onGround) {
					// pendingAction starts at 0 here, so the check first passes on the twelfth
					// tick; if seekSlope fails the count keeps rising and the call is retried each
					// tick. On success the actor leaves the ground under gravity 5120 in animation
					// 4.
					if (pendingAction++ > 10) {
						if (seekSlope()) {
							pendingAction = 0;
							onGround = false;
							setGravity(5120);
							applyFlags(4 | flipBits);
						}
					} else {
						if (spriteIndex != 0) {
							applyFlags(0 | flipBits);
						}
						speedX = 0;
					}
				}
				break;
			case 3:
				if (typeId == 1) {
					updateAttackType1();
				} else if (typeId == 2) {
					updateAttackType2();
				} else if (typeId == 3) {
					updateAttackType3();
				}
				resolveCollisions();
				break;
			case 5:
				updateState();
				break;
			case 6:
				if (recoverTimer++ > 10) {
					applyFlags(0 | flipBits);
					setState(0);
				}
				break;
			case 8:
				// Only this updater decrements the world's charges, and only for dynamic actors,
				// when an actor in state 8 is removed.
				if (frameSkip <= 1) {
					despawn();
					if (isDynamic()) {
						world.decrementCharges();
					}
				}
				break;
			case 10:
				// Type 2 holding no place shows animation 15 for the first half of its wind-up.
				if (typeId == 2 && pendingAction < attackDelay / 2
						&& placeDistance() < 0) {
					if (spriteIndex != 15) {
						applyFlags(15 | flipBits);
					}
				} else if (spriteIndex != 0) {
					applyFlags(0 | flipBits);
				}
				speedX = 0;
				// With attackDelay at 10 the check sees 0 through 11, so the wait ends on the
				// twelfth tick.
				if (pendingAction++ > attackDelay) {
					pendingAction = 0;
					// Copying variant into pickIndex makes the wind-up after this attack use
					// cooldowns[variant].
					pickIndex = variant;
					phase = 0;
					setState(3);
				}
				break;
			case 12:
				if (onGround) {
					applyFlags(0 | flipBits);
					setState(0);
				}
				break;
			case 13:
				// turnDir 0 walks left only while facing left, and turnDir 1 walks right only
				// while facing right. Once facePlayer changes the facing, the walk ends.
				if (turnDir == 0) {
					if (flipped) {
						if (spriteIndex != 1) {
							applyFlags(-2147483647);
						}
						speedX = -walkSpeeds[typeId];
					} else {
						setState(0);
					}
				} else if (turnDir == 1) {
					if (!flipped) {
						if (spriteIndex != 1) {
							applyFlags(1);
						}
						speedX = walkSpeeds[typeId];
					} else {
						setState(0);
					}
				}
				break;
			case 15:
				// State 15 sets its speed only on entry, while the walk animation is not yet
				// showing; after that the speed stays until a wall or a new decision stops the
				// walk.
				if (spriteIndex != 1) {
					applyFlags(1 | flipBits);
					speedX = flipped
							? -walkSpeeds[typeId]
							: walkSpeeds[typeId];
				}
				break;
		}
		// Any state showing the walk animation stands still once a wall is directly ahead.
		if (spriteIndex == 1 && isBlockedAhead()) {
			speedX = 0;
			applyFlags(0 | flipBits);
			setState(0);
		}
	}

	/**
	 * Chooses the next state for types 1–3, only while the actor can walk, stands on ground and
	 * the player's canJump holds; states 12, 3 and 13 are never interrupted. Near the player it
	 * engages, keeps a wind-up or band walk going, or approaches. When isFarBelow holds it walks
	 * with lastDir 2, and otherwise it stands.
	 */
	private void decideAttack() {
		if (canWalk() && onGround && world.getPlayer().canJump()) {
			if (state == 12 || state == 3 || state == 13) {
				return;
			}
			if (isNearTarget()) {
				if (shouldEngage()) {
					// Right after an attack, type 2 always winds up again with its cooldown. The
					// others walk past the player when random(3) is 1 and no wall is ahead, else
					// wind up; turnDir follows the facing, so that walk heads toward the player
					// and goes on past until facePlayer turns the actor.
					if (state == 14) {
						if (typeId == 2) {
							attackDelay = cooldowns[pickIndex];
							setState(10);
						} else if (GameMIDlet.random(3) == 1
								&& !isBlockedAhead()) {
							turnDir = flipped ? 0 : 1;
							setState(13);
						} else {
							attackDelay = cooldowns[pickIndex];
							setState(10);
						}
					} else if (state == 10) {
						// already waiting to attack
					} else {
						// A fresh engagement stops and uses the fixed 10-tick wind-up.
						if (spriteIndex != 0) {
							applyFlags(0 | flipBits);
						}
						speedX = 0;
						pendingAction = 0;
						attackDelay = 10;
						setState(10);
					}
				} else if (state == 15) {
					// keep moving to the chosen side
				} else {
					// The approach turns only when lastDir changes; Integer.MIN_VALUE is animation
					// 0 with the facing bit set.
					if (canApproach()) {
						if (world.getPlayer().posX < posX) {
							if (lastDir != 0) {
								applyFlags(Integer.MIN_VALUE);
								speedX = 0;
								lastDir = 0;
							}
						} else if (lastDir != 1) {
							applyFlags(0);
							speedX = 0;
							lastDir = 1;
						}
						setState(2);
					}
				}
			} else if (isFarBelow()) {
				if (state != 2) {
					pendingAction = 0;
					setState(2);
					lastDir = 2;
				}
			} else {
				setState(0);
			}
		}
	}

	/**
	 * Returns true when the actor should attack from its band, storing the attack in actionType;
	 * false keeps it moving. It may also set state 15 directly, bypassing setState, with lastSide
	 * holding the distance it is walking out of.
	 */
	private boolean shouldEngage() {
		int side = placeDistance();
		// A band walk keeps going until the distance changes, and a running wind-up stays valid
		// while the distance matches its chosen attack.
		if (state == 15) {
			if (side == lastSide) {
				return false;
			}
		} else if (state == 10) {
			if (side == actionType) {
				return true;
			}
		}
		switch (typeId) {
			case 1: // fallthrough
			case 3:
				// Types 1 and 3 always attack from distance 0. From distance 1 with variant above
				// 0, or distance 2 with variant 2, they attack when the nearer row on their side
				// is occupied, when random(2) is not 0 or when a wall blocks the way, and
				// otherwise walk toward the player in state 15. Any other distance, including -1,
				// returns false.
				switch (side) {
					case 0:
						lastSide = -1;
						actionType = side;
						return true;
					case 1:
						if (variant <= 0) {
							break;
						}
						if (countOccupied(flipped, 0) > 0
								|| GameMIDlet.random(2) != 0
								|| isBlockedAhead()) {
							lastSide = -1;
							actionType = side;
							return true;
						}
						lastSide = 1;
						state = 15;
						break;
					case 2:
						if (variant != 2) {
							break;
						}
						if (countOccupied(flipped, 1) != 0
								|| GameMIDlet.random(2) != 0
								|| isBlockedAhead()) {
							lastSide = -1;
							actionType = side;
							return true;
						}
						lastSide = 2;
						state = 15;
						break;
				}
				break;
			// Type 2 attacks from distance 0 or 1 with that distance as actionType. Farther out it
			// measures the pixel gap: under 52 pixels, or with its hit box touching either camera
			// edge, it walks in state 15; under 105 pixels it fires projectile attack 2. A gap of
			// 80 pixels fully on screen picks actionType 2, and 105 or more returns false.
			case 2:
				int slot;
				if ((slot = placeDistance()) != 0 && slot != 1) {
					int gap = Math.abs(posX - world.getPlayer().posX) >> 10;
					int leftEdge = posX + (hitLeft << 10);
					int rightEdge = posX + (hitRight << 10);
					int camLeft = scene.getCamX();
					// 180224 is 176 << 10, the view width also used in despawn.
					int camRight = scene.getCamX() + 180224;
					if (gap < 52 || leftEdge <= camLeft
							|| rightEdge >= camRight) {
						lastSide = slot;
						state = 15;
						break;
					} else if (gap < 105) {
						actionType = 2;
						return true;
					}
				} else {
					actionType = slot;
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Plays one step per tick of the attack in actionType: attacks 0 and 1 are single animations
	 * 13 and 14, and attack 2 is a forward leap. Each ends with setState(14), which stops the
	 * actor and shows animation 0.
	 */
	private void updateAttackType1() {
		switch (actionType) {
			case 0:
				if (phase == 0) {
					applyFlags(13 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (isAnimFinished()) {
						setState(14);
					}
				}
				break;
			case 1:
				if (phase == 0) {
					applyFlags(14 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (isAnimFinished()) {
						setState(14);
					}
				}
				break;
			// The leap waits in phase 0 until the actor is on ground, switches to animation 15
			// once it starts falling with speedY above 0, and ends on landing.
			case 2: // Jump attack
				if (phase == 0 && onGround) {
					// flipBits >> 31 | 1 is -1 with the facing bit set and +1 without it, so the
					// leap goes the way the actor faces.
					speedX = 8192 * (flipBits >> 31 | 1);
					speedY = -15360;
					onGround = false;
					setGravity(5120);
					applyFlags(2 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (speedY > 0) {
						applyFlags(15 | flipBits);
						phase = 2;
						break;
					}
				} else if (phase == 2) {
					if (onGround) {
						setState(14);
					}
				}
				break;
		}
	}

	/**
	 * Type 2's attacks: 0 and 1 chain animations 13 then 14, and 2 fires a projectile on its first
	 * tick and ends when animation 16 finishes.
	 */
	private void updateAttackType2() {
		switch (actionType) {
			case 0: // fallthrough
			case 1:
				if (phase == 0) {
					applyFlags(13 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (isAnimFinished()) {
						applyFlags(14 | flipBits);
						phase = 2;
						break;
					}
				} else if (phase == 2) {
					if (isAnimFinished()) {
						setState(14);
					}
				}
				break;
			case 2: // Projectile attack
				if (phase == 0) {
					// spawn may return null. The attack animation still plays without a
					// bolt.
					Enemy bolt = (Enemy) world.spawn(12, -1);
					if (bolt != null) {
						// The bolt starts 24 pixels ahead in the facing direction at posY minus
						// 26624, moving at 10240 the same way.
						bolt.spawn(
								posX + 24576 * (flipBits >> 31 | 1),
								posY - 26624, flipBits, 0);
						bolt.setFlagBits(1);
						bolt.speedX = 10240 * (flipBits >> 31 | 1);
						bolt.speedY = 0;
					}
					applyFlags(16 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (isAnimFinished()) {
						setState(14);
					}
				}
				break;
		}
	}

	/**
	 * Type 3's attacks: 0 chains animations 13, 14 and 15, 1 chains 16 and 17, and 2 is the leap
	 * using 18 rising and 19 falling. Attack 1's last phase is reached through the final else,
	 * which waits for animation 17 to finish.
	 */
	private void updateAttackType3() {
		switch (actionType) {
			case 0:
				if (phase == 0) {
					applyFlags(13 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (isAnimFinished()) {
						applyFlags(14 | flipBits);
						phase = 2;
						break;
					}
				} else if (phase == 2) {
					if (isAnimFinished()) {
						applyFlags(15 | flipBits);
						phase = 3;
						break;
					}
				} else if (phase == 3) {
					if (isAnimFinished()) {
						setState(14);
					}
				}
				break;
			case 1:
				if (phase == 0) {
					applyFlags(16 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (isAnimFinished()) {
						applyFlags(17 | flipBits);
						phase = 2;
						break;
					}
				} else if (isAnimFinished()) {
					setState(14);
				}
				break;
			case 2: // Jump attack
				if (phase == 0 && onGround) {
					speedX = 8192 * (flipBits >> 31 | 1);
					speedY = -15360;
					onGround = false;
					setGravity(5120);
					applyFlags(18 | flipBits);
					phase = 1;
					break;
				} else if (phase == 1) {
					if (speedY > 0) {
						applyFlags(19 | flipBits);
						phase = 2;
						break;
					}
				} else if (phase == 2) {
					if (onGround) {
						setState(14);
					}
				}
				break;
		}
	}

	// --- Movement helpers ---

	private boolean isNearTarget() {
		// Near means within 40 pixels vertically and 176 pixels, the view width, horizontally.
		return Math.abs(world.getPlayer().posY - posY) < 40960
				&& Math.abs(world.getPlayer().posX - posX) < 180224;
	}

	/**
	 * True when the player's y exceeds this actor's by at least 40 pixels while the horizontal gap
	 * is under 88 pixels.
	 */
	private boolean isFarBelow() {
		int targetX = world.getPlayer().posX;
		int targetY = world.getPlayer().posY;
		if (targetY - posY < 40960) {
			return false;
		}
		return Math.abs(targetX - posX) < 90112;
	}

	/**
	 * hasLine always returns true, so only a wall ahead prevents approaching.
	 */
	private boolean canApproach() {
		return hasLine() && !isBlockedAhead();
	}

	private boolean hasLine() {
		return true;
	}

	// Turns to face the player while standing
	private void facePlayer() {
		// Facing never changes mid-attack, during a hit reaction or recovery, in state 8 or in the
		// air. In state 13 the player must be 20 pixels past before the actor turns, which is what
		// ends that walk. Turning also stops horizontal motion.
		if (onGround && state != 3 && state != 6 && state != 5 && state != 8) {
			int margin = 0;
			if (state == 13) {
				margin = 20480;
			}
			if (world.getPlayer().posX - posX > margin && flipped) {
				applyFlags(0);
				speedX = 0;
				return;
			}
			if (posX - world.getPlayer().posX > margin && !flipped) {
				applyFlags(Integer.MIN_VALUE);
				speedX = 0;
			}
		}
	}

	/**
	 * velX is set to 8192 toward the facing side only while the wall probe runs and then restored,
	 * so the actor's own velocity is unchanged.
	 */
	private boolean isBlockedAhead() {
		int saved = velX;
		boolean hit;
		if (flipped) {
			velX = -8192;
			hit = hitWallLeft();
			velX = saved;
		} else {
			velX = 8192;
			hit = hitWallRight();
			velX = saved;
		}
		return hit;
	}

	// --- Enemy AI (movement-based) ---

	private void updateChase() {
		// Type 4's machine; decisions happen only when free to act, on ground, with the player's
		// canJump true, and they assign state directly without setState. Within 10 pixels
		// horizontally the actor either walks past the player in state 13 or hops in a random
		// direction in state 12.
		if (canWalk() && onGround && world.getPlayer().canJump()
				&& state != 12 && state != 3 && state != 13
				&& state != 5 && state != 6 && state != 8) {
			int side = placeDistance();
			boolean transition = false;
			if (isNearTarget()) {
				if (Math.abs(posX - world.getPlayer().posX) < 10240) {
					if (GameMIDlet.random(2) == 0) {
						turnDir = posX < world.getPlayer().posX ? 1 : 0;
						state = 13;
					} else {
						speedX = GameMIDlet.random(2) > 0 ? 8192 : -8192;
						speedY = -15360;
						onGround = false;
						setGravity(5120);
						applyFlags(2 | flipBits);
						state = 12;
					}
				} else {
					// Otherwise the current state decides whether to choose again: a band walk
					// once the distance changes, a wind-up once the distance differs from the one
					// it was chosen for, and other states always. Right after an attack at
					// distance 0 it winds up, hops or walks past; at distance 1 it walks in state
					// 1 or winds up if the distance differs from lastSide. Other distances fall
					// through to a fresh choice.
					switch (state) {
						case 1:
							transition = side != lastSide;
							break;
						case 10:
							transition = lastAction != side;
							break;
						case 14:
							if (side == 0) {
								int draw;
								if ((draw = GameMIDlet.random(3)) == 0) {
									state = 10;
								} else if (draw == 1) {
									speedX = GameMIDlet.random(2) > 0 ? 8192 : -8192;
									speedY = -15360;
									onGround = false;
									setGravity(5120);
									applyFlags(2 | flipBits);
									state = 12;
								} else if (draw == 2) {
									turnDir = posX < world.getPlayer().posX ? 1 : 0;
									state = 13;
								}
								break;
							} else if (side == 1) {
								if (GameMIDlet.random(2) == 0) {
									lastSide = 1;
									state = 1;
								} else if (side != lastSide) {
									state = 10;
								}
								break;
							}
							// fallthrough
						default:
							transition = true;
							break;
					}
				}
				// A fresh choice with no place, distance -1, walks toward the player; 0 or 1
				// attacks with that actionType, at once after a hit reaction and otherwise after
				// the six-tick wind-up; 2 either walks or leaps.
				if (transition) {
					switch (side) {
						case -1:
							lastSide = side;
							state = 1;
							break;
						case 0:
							actionType = 0;
							phase = 0;
							if (prevState == 5) {
								state = 3;
								prevState = 0;
							} else {
								// delayTicks starts at 2, so the wait checks 2 through 7 and lasts
								// six ticks.
								delayTicks = 2;
								state = 10;
							}
							break;
						case 1:
							actionType = 1;
							phase = 0;
							if (prevState == 5) {
								state = 3;
								prevState = 0;
							} else {
								delayTicks = 2;
								state = 10;
							}
							break;
						case 2:
							if (GameMIDlet.random(4) < 2) {
								lastSide = side;
								state = 1;
							} else {
								actionType = 2;
								phase = 0;
								state = 3;
							}
							break;
						default:
							break;
					}
					lastAction = side;
				}
			} else {
				// Out of range the actor stands and the wind-up counter is cleared.
				state = 0;
				delayTicks = 0;
			}
		}
		switch (state) {
			case 10:
				// The wind-up counts up and then falls through, so the actor stands still while it
				// waits.
				if (delayTicks++ > 6) {
					state = 3;
					phase = 0;
					delayTicks = 0;
				}
				// fallthrough
			case 0:
				if (spriteIndex != 0) {
					applyFlags(0 | flipBits);
				}
				speedX = 0;
				break;
			case 1:
				// State 1 walks toward the player and stands once within 10 pixels horizontally.
				if (world.getPlayer().posX - posX > 10240) {
					speedX = walkSpeeds[typeId];
					if (spriteIndex != 1) {
						applyFlags(1);
					}
				} else if (posX - world.getPlayer().posX > 10240) {
					speedX = -walkSpeeds[typeId];
					if (spriteIndex != 1) {
						applyFlags(-2147483647);
					}
				} else {
					state = 0;
					if (spriteIndex != 0) {
						applyFlags(0 | flipBits);
					}
					speedX = 0;
				}
				break;
			case 3:
				updateAttackType1();
				resolveCollisions();
				break;
			case 5:
				updateState();
				break;
			case 6:
				if (recoverTimer++ > 6) {
					applyFlags(0 | flipBits);
					setState(0);
				}
				break;
			case 8:
				if (frameSkip <= 1) {
					despawn();
				}
				break;
			case 12:
				// The hop is lifted 10 pixels as animation 2 gives way to 3, and switches to
				// animation 4 once falling faster than 10240; onPhysicsStep ends it on landing.
				if (spriteIndex == 2) {
					posY -= 10240;
					applyFlags(3 | flipBits);
				} else if (spriteIndex == 3) {
					if (speedY > 10240) {
						applyFlags(4 | flipBits);
					}
				}
				break;
			case 13:
				if (turnDir == 0) {
					if (flipped) {
						if (spriteIndex != 1) {
							applyFlags(-2147483647);
						}
						speedX = -walkSpeeds[typeId];
					} else {
						setState(0);
					}
				} else if (turnDir == 1) {
					if (!flipped) {
						if (spriteIndex != 1) {
							applyFlags(1);
						}
						speedX = walkSpeeds[typeId];
					} else {
						setState(0);
					}
				}
				break;
		}
		// After a tick in the hit state, prevState lets the next attack skip the wind-up.
		if (state == 5) {
			prevState = state;
		}
	}

	/**
	 * Starts a band walk in state 1 toward the side named by faceLeft, or the other way if a wall
	 * is there, keeping the current facing with animation 1, so the actor may walk backward.
	 * Callers pass posX below the player's x to walk away and posX above it to walk toward.
	 */
	private void turnAround(boolean faceLeft) {
		int saved = velX;
		if (faceLeft) {
			velX = -8192;
			if (hitWallLeft()) {
				speedX = walkSpeeds[typeId];
			} else {
				speedX = -walkSpeeds[typeId];
			}
		} else {
			velX = 8192;
			if (hitWallRight()) {
				speedX = -walkSpeeds[typeId];
			} else {
				speedX = walkSpeeds[typeId];
			}
		}
		velX = saved;
		applyFlags(1 | flipBits);
		state = 1;
	}

	/**
	 * Type 5's machine, built like updateChase but walking through turnAround. Close in while the
	 * player stands still, it walks away, keeping lastSide unless already walking. After an attack
	 * it backs off or winds up at distance 0 or 1, advances or winds up at 2, and chooses afresh
	 * at -1. A wind-up is chosen again when the distance changes, and on random(2) being 0 while
	 * the player is airborne.
	 */
	private void updateCombat() {
		if (canWalk() && onGround && world.getPlayer().canJump()
				&& state != 12 && state != 3 && state != 13
				&& state != 5 && state != 6 && state != 8) {
			int side = placeDistance();
			boolean transition = false;
			if (isNearTarget()) {
				if (Math.abs(posX - world.getPlayer().posX) < 10240
						&& world.getPlayer().speedX == 0) {
					if (state != 1) {
						lastSide = side;
					}
					turnAround(posX < world.getPlayer().posX);
				} else if (state == 14) {
					if (side == 0 || side == 1) {
						if (GameMIDlet.random(2) == 0) {
							turnAround(posX < world.getPlayer().posX);
							lastSide = side;
						} else {
							state = 10;
						}
					} else if (side == 2) {
						if (GameMIDlet.random(2) == 0) {
							turnAround(posX > world.getPlayer().posX);
							lastSide = side;
						} else {
							state = 10;
						}
					} else if (side == -1) {
						transition = true;
					}
				} else if (state == 10) {
					if (!world.getPlayer().onGround && GameMIDlet.random(2) == 0) {
						transition = true;
					} else {
						transition = lastAction != side;
					}
				} else if (state == 1) {
					transition = side != lastSide;
				} else {
					transition = true;
				}
				if (transition) {
					// A fresh choice at -1 walks toward the player; 0 or 1 normally winds up for
					// attack 0, but an airborne player draws the instant attack 1 when random(4)
					// is 0; 2 walks toward the player when random(5) is below 3 and otherwise
					// lunges with attack 2.
					switch (side) {
						case -1:
							turnAround(posX > world.getPlayer().posX);
							lastSide = side;
							break;
						case 0: // fallthrough
						case 1:
							actionType = 0;
							phase = 0;
							if (!world.getPlayer().onGround && GameMIDlet.random(4) == 0) {
								actionType = 1;
								state = 3;
							} else if (prevState == 5) {
								state = 3;
								prevState = 0;
							} else {
								delayTicks = 2;
								state = 10;
							}
							break;
						case 2:
							if (GameMIDlet.random(5) < 3) {
								turnAround(posX > world.getPlayer().posX);
								lastSide = side;
							} else {
								actionType = 2;
								phase = 0;
								state = 3;
							}
							break;
						default:
							break;
					}
					lastAction = side;
				}
			} else {
				state = 0;
				delayTicks = 0;
			}
		}
		switch (state) {
			case 10:
				if (delayTicks++ > 6) {
					state = 3;
					phase = 0;
					delayTicks = 0;
				}
				// fallthrough
			case 0:
				if (spriteIndex != 0) {
					applyFlags(0 | flipBits);
				}
				speedX = 0;
				break;
			case 1:
				// A stopped band walk restarts away from a wall on either side, checking left
				// first.
				if (speedX == 0) {
					int saved = velX;
					velX = -8192;
					if (hitWallLeft()) {
						speedX = walkSpeeds[typeId];
						velX = saved;
						break;
					}
					velX = 8192;
					if (hitWallRight()) {
						speedX = -walkSpeeds[typeId];
						velX = saved;
						break;
					}
				}
				break;
			case 3:
				switch (actionType) {
					case 0:
						if (phase == 0) {
							applyFlags(13 | flipBits);
							phase = 1;
						} else if (phase == 1) {
							if (isAnimFinished()) {
								setState(14);
							}
						}
						break;
					case 1:
						if (phase == 0) {
							applyFlags(14 | flipBits);
							phase = 1;
						} else if (phase == 1) {
							if (isAnimFinished()) {
								setState(14);
							}
						}
						break;
					case 2:
						// The lunge holds animation 15 for six ticks, then moves at walk speed in
						// animation 13 for four ticks and stops: pendingAction is checked from 0,
						// so above 4 passes on the sixth tick and above 2 on the fourth.
						if (phase == 0) {
							applyFlags(15 | flipBits);
							phase = 1;
							pendingAction = 0;
						} else if (phase == 1) {
							if (pendingAction++ > 4) {
								applyFlags(13 | flipBits);
								if (flipped) {
									speedX = -walkSpeeds[typeId];
								} else {
									speedX = walkSpeeds[typeId];
								}
								pendingAction = 0;
								phase = 2;
							}
						} else if (phase == 2) {
							if (pendingAction++ > 2) {
								speedX = 0;
								pendingAction = 0;
								setState(14);
							}
						}
						break;
				}
				resolveCollisions();
				break;
			case 5:
				updateState();
				break;
			case 6:
				if (recoverTimer++ > 6) {
					applyFlags(0 | flipBits);
					setState(0);
				}
				break;
			case 8:
				if (frameSkip <= 1) {
					despawn();
				}
				break;
		}
		if (state == 5) {
			prevState = state;
		}
	}

	/**
	 * Type 6's machine. Close in it walks past or hops; after an attack at distance 0 or 1 it
	 * hops, backs off or winds up, chosen by random(3). A fresh choice at 0 or 1 backs off when
	 * random(3) is 0 and otherwise attacks with a random combo 0, 1 or 3; at 2 it advances or
	 * leaps, and at -1 it advances.
	 */
	private void updateAdvanced() {
		if (canWalk() && onGround && world.getPlayer().canJump()
				&& state != 12 && state != 3 && state != 13
				&& state != 5 && state != 6 && state != 8) {
			int side = placeDistance();
			boolean transition = false;
			if (isNearTarget()) {
				if (Math.abs(posX - world.getPlayer().posX) < 10240) {
					if (GameMIDlet.random(2) == 0) {
						turnDir = posX < world.getPlayer().posX ? 1 : 0;
						state = 13;
					} else {
						speedX = GameMIDlet.random(2) > 0 ? 8192 : -8192;
						speedY = -15360;
						onGround = false;
						setGravity(5120);
						applyFlags(2 | flipBits);
						state = 12;
					}
				} else {
					switch (state) {
						case 1:
							transition = (side != lastSide);
							break;
						case 10:
							transition = lastAction != side;
							break;
						case 14:
							if (side == 0 || side == 1) {
								int pick;
								if ((pick = GameMIDlet.random(3)) == 0) {
									speedX = GameMIDlet.random(2) > 0 ? 8192 : -8192;
									speedY = -15360;
									onGround = false;
									setGravity(5120);
									applyFlags(2 | flipBits);
									state = 12;
								} else if (pick == 1) {
									lastSide = side;
									turnAround(posX < world.getPlayer().posX);
								} else if (pick == 2) {
									state = 10;
								}
								break;
							}
							// fallthrough
						default:
							transition = true;
							break;
					}
				}
				if (transition) {
					switch (side) {
						case -1:
							lastSide = side;
							turnAround(posX > world.getPlayer().posX);
							break;
						case 0: // fallthrough
						case 1:
							if (GameMIDlet.random(3) == 0) {
								lastSide = side;
								turnAround(posX < world.getPlayer().posX);
							} else {
								phase = 0;
								int pick;
								if (prevState == 5) {
									state = 3;
									prevState = 0;
								} else {
									delayTicks = 2;
									state = 10;
								}
								// The combo is picked after the state is set, so a wind-up and an
								// immediate attack both use it.
								if ((pick = GameMIDlet.random(3)) == 0) {
									actionType = 0;
								} else if (pick == 1) {
									actionType = 1;
								} else {
									actionType = 3;
								}
							}
							break;
						case 2:
							if (GameMIDlet.random(2) == 0) {
								lastSide = side;
								turnAround(posX > world.getPlayer().posX);
							} else {
								actionType = 2;
								phase = 0;
								state = 3;
							}
							break;
						default:
							break;
					}
					lastAction = side;
				}
			} else {
				state = 0;
				delayTicks = 0;
			}
		}
		switch (state) {
			case 10:
				if (delayTicks++ > 6) {
					state = 3;
					phase = 0;
					// Unlike the other updaters, this one puts delayTicks back to 2 when the
					// wind-up ends.
					delayTicks = 2;
				}
				// fallthrough
			case 0:
				if (spriteIndex != 0) {
					applyFlags(0 | flipBits);
				}
				speedX = 0;
				break;
			case 1:
				if (speedX == 0) {
					int saved = velX;
					velX = -8192;
					if (hitWallLeft()) {
						speedX = walkSpeeds[typeId];
						velX = saved;
						break;
					}
					velX = 8192;
					if (hitWallRight()) {
						speedX = -walkSpeeds[typeId];
						velX = saved;
						break;
					}
				}
				break;
			case 3:
				switch (actionType) {
					case 0: // fallthrough
					case 1: // fallthrough
					case 3:
						// All combos share one chain: animation 13 shows for three ticks, then 14
						// and 15, where combo 0 ends; 16 follows, where combo 1 ends, while combo
						// 3 goes on through 20, 21 and 22.
						switch (phase) {
							case 0:
								applyFlags(13 | flipBits);
								phase = 1;
								pendingAction = 0;
								break;
							case 1:
								if (pendingAction++ > 1) {
									applyFlags(14 | flipBits);
									phase = 2;
									pendingAction = 0;
								}
								break;
							case 2:
								if (isAnimFinished()) {
									applyFlags(15 | flipBits);
									phase = 3;
								}
								break;
							case 3:
								if (isAnimFinished()) {
									if (actionType != 0) {
										applyFlags(16 | flipBits);
										phase = 4;
									} else {
										setState(14);
									}
								}
								break;
							case 4:
								if (isAnimFinished()) {
									if (actionType != 1) {
										applyFlags(20 | flipBits);
										phase = 5;
									} else {
										setState(14);
									}
								}
								break;
							case 5:
								if (isAnimFinished()) {
									applyFlags(21 | flipBits);
									phase = 6;
								}
								break;
							case 6:
								if (isAnimFinished()) {
									applyFlags(22 | flipBits);
									phase = 7;
								}
								break;
							case 7:
								if (isAnimFinished()) {
									setState(14);
								}
								break;
						}
						break;
					case 2:
						// The leap switches to 18 once falling at 5120 or faster and to 19 after
						// 18 finishes; landing ends it in any phase, and since phase 0 clears
						// onGround, the launch tick does not end it.
						if (phase == 0 && onGround) {
							speedX = 8192 * (flipBits >> 31 | 1);
							speedY = -15360;
							onGround = false;
							setGravity(5120);
							applyFlags(2 | flipBits);
							phase = 1;
						} else if (phase == 1 && speedY >= 5120) {
							applyFlags(18 | flipBits);
							phase = 2;
						} else if (phase == 2 && isAnimFinished()) {
							applyFlags(19 | flipBits);
							phase = 3;
						}
						if (onGround) {
							speedX = 0;
							setState(14);
						}
						break;
				}
				resolveCollisions();
				break;
			case 5:
				// selectedIndex 12 is the block set by strike. It lasts three ticks and skips
				// updateState.
				if (selectedIndex == 12) {
					waitTicks++;
					if (waitTicks > 2) {
						applyFlags(0 | flipBits);
						state = 0;
						waitTicks = 0;
					}
				} else {
					updateState();
					// After a normal reaction, a type 6 actor with no health left sets
					// world.alternate.
					if (isDead()) {
						world.alternate = true;
					}
				}
				break;
			case 6:
				if (recoverTimer++ > 6) {
					applyFlags(0 | flipBits);
					setState(0);
				}
				break;
			case 8:
				if (frameSkip <= 1) {
					despawn();
				}
				break;
			case 12:
				if (spriteIndex == 2) {
					posY -= 10240;
					applyFlags(3 | flipBits);
				} else if (spriteIndex == 3) {
					if (speedY > 10240) {
						applyFlags(4 | flipBits);
					}
				}
				break;
			case 13:
				if (turnDir == 0) {
					if (flipped) {
						if (spriteIndex != 1) {
							applyFlags(-2147483647);
						}
						speedX = -walkSpeeds[typeId];
					} else {
						setState(0);
					}
				} else if (turnDir == 1) {
					if (!flipped) {
						if (spriteIndex != 1) {
							applyFlags(1);
						}
						speedX = walkSpeeds[typeId];
					} else {
						setState(0);
					}
				}
				break;
		}
		if (state == 5) {
			prevState = state;
		}
	}

	/**
	 * Type 8's machine, like updateCombat with other choices. After an attack at distance 0 it
	 * backs off or winds up, at 1 it walks in a random direction, and at 2 it advances or winds
	 * up. A fresh choice at 0 attacks with actionType from random(2), at 1 walks in a random
	 * direction, and at 2 advances or dashes; its wind-up lasts eight ticks.
	 */
	private void updateSimple() {
		if (canWalk() && onGround && world.getPlayer().canJump()
				&& state != 12 && state != 3 && state != 13
				&& state != 5 && state != 6 && state != 8) {
			int side = placeDistance();
			boolean transition = false;
			if (isNearTarget()) {
				if (Math.abs(posX - world.getPlayer().posX) < 10240
						&& world.getPlayer().speedX == 0) {
					if (state != 1) {
						lastSide = side;
					}
					turnAround(posX < world.getPlayer().posX);
				} else {
					switch (state) {
						case 1:
							transition = (side != lastSide);
							break;
						case 10:
							transition = lastAction != side;
							break;
						case 14:
							if (side == 0) {
								if (GameMIDlet.random(2) == 0) {
									turnAround(posX < world.getPlayer().posX);
									lastSide = side;
								} else {
									state = 10;
								}
							} else if (side == 1) {
								lastSide = side;
								if (GameMIDlet.random(2) == 0) {
									turnAround(posX > world.getPlayer().posX);
								} else {
									turnAround(posX < world.getPlayer().posX);
								}
							} else if (side == 2) {
								if (GameMIDlet.random(2) == 0) {
									turnAround(posX > world.getPlayer().posX);
									lastSide = side;
								} else {
									state = 10;
								}
							} else if (side == -1) {
								transition = true;
							}
							break;
						default:
							transition = true;
							break;
					}
				}
				if (transition) {
					switch (side) {
						case -1:
							lastSide = side;
							turnAround(posX > world.getPlayer().posX);
							break;
						case 0:
							phase = 0;
							if (prevState == 5) {
								state = 3;
								prevState = 0;
							} else {
								delayTicks = 2;
								state = 10;
							}
							// Whatever random(2) returns becomes actionType; the attack switch
							// below handles 0, 1 and 2.
							actionType = GameMIDlet.random(2);
							break;
						case 1:
							lastSide = side;
							if (GameMIDlet.random(2) == 0) {
								turnAround(posX > world.getPlayer().posX);
							} else {
								turnAround(posX < world.getPlayer().posX);
							}
							break;
						case 2:
							if (GameMIDlet.random(2) == 0) {
								lastSide = side;
								turnAround(posX > world.getPlayer().posX);
							} else {
								actionType = 2;
								phase = 0;
								state = 3;
							}
							break;
						default:
							break;
					}
					lastAction = side;
				}
			} else {
				state = 0;
				delayTicks = 0;
			}
		}
		switch (state) {
			case 10:
				// Entered with delayTicks at 2, the check sees 2 through 9, so this wait lasts
				// eight ticks.
				if (delayTicks++ > 8) {
					state = 3;
					phase = 0;
					delayTicks = 0;
				}
				// fallthrough
			case 0:
				if (spriteIndex != 0) {
					applyFlags(0 | flipBits);
				}
				speedX = 0;
				break;
			case 1:
				if (speedX == 0) {
					int saved = velX;
					velX = -8192;
					if (hitWallLeft()) {
						speedX = walkSpeeds[typeId];
						velX = saved;
						break;
					}
					velX = 8192;
					if (hitWallRight()) {
						speedX = -walkSpeeds[typeId];
						velX = saved;
						break;
					}
				}
				break;
			case 3:
				switch (actionType) {
					case 0:
						if (phase == 0) {
							applyFlags(13 | flipBits);
							phase = 1;
						} else if (phase == 1) {
							if (isAnimFinished()) {
								setState(14);
							}
						}
						break;
					case 1:
						if (phase == 0) {
							applyFlags(14 | flipBits);
							phase = 1;
						} else if (phase == 1) {
							if (isAnimFinished()) {
								applyFlags(15 | flipBits);
								phase = 2;
							}
						} else if (phase == 2) {
							if (isAnimFinished()) {
								setState(14);
							}
						}
						break;
					case 2:
						// The dash moves at twice walk speed during animation 16 and stops when 17
						// starts.
						if (phase == 0) {
							applyFlags(16 | flipBits);
							phase = 1;
							if (flipped) {
								speedX = -walkSpeeds[typeId] * 2;
							} else {
								speedX = walkSpeeds[typeId] * 2;
							}
						} else if (phase == 1) {
							if (isAnimFinished()) {
								applyFlags(17 | flipBits);
								phase = 2;
								speedX = 0;
							}
						} else if (phase == 2) {
							if (isAnimFinished()) {
								setState(14);
							}
						}
						break;
				}
				resolveCollisions();
				break;
			case 5:
				// The block state works as in type 6, returning to state 0 directly after three
				// ticks.
				if (selectedIndex == 12) {
					waitTicks++;
					if (waitTicks > 2) {
						applyFlags(0 | flipBits);
						state = 0;
						waitTicks = 0;
					}
				} else {
					updateState();
				}
				break;
			case 6:
				if (recoverTimer++ > 6) {
					applyFlags(0 | flipBits);
					setState(0);
				}
				break;
			case 8:
				if (frameSkip <= 1) {
					despawn();
				}
				break;
			case 13:
				if (turnDir == 0) {
					if (flipped) {
						if (spriteIndex != 1) {
							applyFlags(-2147483647);
						}
						speedX = -walkSpeeds[typeId];
					} else {
						setState(0);
					}
				} else if (turnDir == 1) {
					if (!flipped) {
						if (spriteIndex != 1) {
							applyFlags(1);
						}
						speedX = walkSpeeds[typeId];
					} else {
						setState(0);
					}
				}
				break;
		}
		if (state == 5) {
			prevState = state;
		}
	}
	// --- Physics callbacks ---

	protected final void onPhysicsStep() {
		// Types 4–8 walking in state 1 or 13 into a wall stand and face away from it: a left wall
		// gives facing right, a right wall facing left.
		if (hitWallLeft() && isChasing()
				&& (state == 13 || state == 1)) {
			applyFlags(0);
			setState(0);
		}
		if (hitWallRight() && isChasing()
				&& (state == 13 || state == 1)) {
			applyFlags(Integer.MIN_VALUE);
			setState(0);
		}
		stopAtEdge();
		// Ground status is saved before landOnFloor so leaving the ground can be told apart from
		// staying airborne.
		boolean wasOnGround = onGround;
		if (landOnFloor()) {
			// Landing in hop or jump animations 2, 3 or 4 stops the actor and sets state 0
			// directly, without setState.
			if (spriteIndex == 2 || spriteIndex == 3 || spriteIndex == 4) {
				speedX = 0;
				applyFlags(0 | flipBits);
				state = 0;
			}
		} else if (!isDead() && wasOnGround) {
			setGravity(5120);
			speedY = 10240;
			speedX = 0;
			applyFlags(2 | flipBits);
			if (lastDir != 2) {
				setState(12);
			}
		}
		resolveBounds();
	}

	/**
	 * True only for typeId 4 through 8.
	 */
	protected final boolean isChasing() {
		if (typeId <= 3 || typeId >= 9) {
			return false;
		} else {
			return true;
		}
	}

	protected final int x() {
		return 0;
	}

	protected final int y() {
		return 0;
	}

	// --- Collision ---

	protected final boolean canHit(Sprite sprite) {
		// Contact counts only when the other sprite has flag 2, has changed since this one, and
		// this actor's canJump holds. Sprite type 0 gets the full strike, but chasing types ignore
		// it once bumpCount has reached 10, from the eleventh contact on; types 1–6 and 8 get
		// strikeLight, and others nothing.
		if (!sprite.hasFlag(2) || !changedSince(sprite) || !canJump()) {
			return false;
		}
		switch (sprite.typeId) {
			case 0:
				if (isChasing() && bumpCount++ >= 10) {
					return false;
				}
				return strike((Hero) sprite);
			case 1: // fallthrough
			case 2: // fallthrough
			case 3: // fallthrough
			case 4: // fallthrough
			case 5: // fallthrough
			case 6: // fallthrough
			case 8:
				return strikeLight((Hero) sprite);
			default:
				return false;
		}
	}

	/**
	 * Applies a hit from target, whose findTarget reports the attack's animation bits and writes a
	 * reaction index to result[0]. Damage equals target.getKind(); reactions 7 and 10 also clear
	 * holdTimer, and 11 deals none but sets bounceCount to 10. A negative index leaves the actor
	 * untouched and returns false.
	 */
	private final boolean strike(Hero target) {
		// Types 6 and 8 standing on the ground block once bumpCount exceeds 8, which covers the
		// ninth and tenth contacts. They do not block while showing animation 7, 8, 9, 11 or 12. A
		// block sets selectedIndex 12 and takes no damage.
		if (typeId != 6 && typeId != 8 || !onGround || bumpCount <= 8
				|| spriteIndex == 7 || spriteIndex == 8 || spriteIndex == 9
				|| spriteIndex == 11 || spriteIndex == 12) {
			int[] result = new int[3];
			int bits = target.findTarget(this, result);
			switch (result[0]) {
				case 0: // fallthrough
				case 1: // fallthrough
				case 2: // fallthrough
				case 3: // fallthrough
				case 4: // fallthrough
				case 5: // fallthrough
				case 6: // fallthrough
				case 8: // fallthrough
				case 9:
					applyDamage(target.getKind());
					break;
				case 7:
					holdTimer = 0;
					applyDamage(target.getKind());
					break;
				case 10:
					holdTimer = 0;
					applyDamage(target.getKind());
					break;
				case 11:
					bounceCount = 10;
					break;
			}
			if (result[0] >= 0) {
				// result[0] indexes the reaction tables below and also becomes selectedIndex.
				selectedIndex = result[0];
				// The actor turns toward the player, so the signed tables below push it away from
				// the player: facing left gives +1, facing right -1.
				if (posX < world.getPlayer().posX) {
					applyFlags(bits);
				} else {
					applyFlags(bits | 0x80000000);
				}
				// (flipBits ^ 0x80000000) >> 31 | 1 is +1 or -1 depending on the facing bit
				posX += reactionOffsetX[result[0]]
						* ((flipBits ^ 0x80000000) >> 31 | 1);
				posY += reactionOffsetY[result[0]];
				speedX = reactionSpeedX[result[0]]
						* ((flipBits ^ 0x80000000) >> 31 | 1);
				speedY = reactionSpeedY[result[0]];
				accelX = reactionAccelX[result[0]]
						* ((flipBits ^ 0x80000000) >> 31 | 1);
				accelY = reactionAccelY[result[0]];
				onGround = reactionOnGround[result[0]];
				attackFrame = 0;
				pendingAction = 0;
				waitTicks = 0;
				setState(5);
			}
			return result[0] >= 0;
		}
		// The block shows animation 23 for type 6 and 18 for type 8, stops all motion and enters
		// state 5 with selectedIndex 12, which those two updaters count down for three ticks.
		selectedIndex = 12;
		if (typeId == 6) {
			applyFlags(23 | flipBits);
		} else {
			applyFlags(18 | flipBits);
		}
		speedX = 0;
		speedY = 0;
		accelX = 0;
		accelY = 0;
		attackFrame = 0;
		pendingAction = 0;
		waitTicks = 0;
		setState(5);
		return true;
	}

	/**
	 * A hit from another fighter takes effect only for reaction 2, keeping the current facing; any
	 * other non-negative reaction still reports contact without changing the actor. bounceCount is
	 * cleared either way.
	 */
	private final boolean strikeLight(Hero target) {
		int[] res = new int[3];
		int bits = target.findTarget(this, res);
		bounceCount = 0;
		if (res[0] == 2) {
			selectedIndex = res[0];
			applyDamage(target.getKind());
			applyFlags(bits | flipBits);
			posX += reactionOffsetX[res[0]]
					* ((flipBits ^ 0x80000000) >> 31 | 1);
			posY += reactionOffsetY[res[0]];
			speedX = reactionSpeedX[res[0]]
					* ((flipBits ^ 0x80000000) >> 31 | 1);
			speedY = reactionSpeedY[res[0]];
			accelX = reactionAccelX[res[0]]
					* ((flipBits ^ 0x80000000) >> 31 | 1);
			accelY = reactionAccelY[res[0]];
			onGround = reactionOnGround[res[0]];
			attackFrame = 0;
			pendingAction = 0;
			waitTicks = 0;
			setState(5);
		}
		return res[0] >= 0;
	}


	/**
	 * Called on the attacker by the actor being hit: maps this actor's current animation to a
	 * reaction index in result[0] and returns the animation bits the victim applies, 5 or 6, or -1
	 * with result -1 when the animation does not hit. Several animations choose by whether the
	 * victim is on ground. While reacting to a hit itself, this actor strikes others only when
	 * airborne and moving sideways, as reaction 2.
	 */
	protected final int findTarget(Hero target, int[] result) {
		if (state == 5) {
			if (!onGround) {
				if (speedX != 0) {
					result[0] = 2;
					return 6;
				}
			}
			result[0] = -1;
			return result[0];
		}
		// Type 4 shares type 1's table, and type 7 has no entry, so it never hits.
		switch (typeId) {
			case 1: // fallthrough
			case 4:
				if (spriteIndex == 13) {
					if (target.onGround) {
						result[0] = 0;
					} else {
						result[0] = 6;
					}
					return 5;
				} else if (spriteIndex == 14) {
					result[0] = 1;
					return 6;
				} else if (spriteIndex == 15) {
					result[0] = 3;
					return 6;
				}
				break;
			case 2:
				if (spriteIndex == 14) {
					if (target.onGround) {
						result[0] = 0;
					} else {
						result[0] = 6;
					}
					return 5;
				}
				break;
			case 3:
				if (spriteIndex == 14) {
					if (target.onGround) {
						result[0] = 0;
					} else {
						result[0] = 3;
					}
					return 5;
				} else if (spriteIndex == 16) {
					result[0] = 3;
					return 5;
				} else if (spriteIndex == 19) {
					if (target.onGround) {
						result[0] = 2;
					} else {
						result[0] = 5;
					}
					return 5;
				}
				break;
			case 5:
				if (spriteIndex == 13) {
					if (target.onGround) {
						result[0] = 9;
					} else {
						result[0] = 6;
					}
					return 5;
				} else if (spriteIndex == 14) {
					result[0] = 3;
					return 5;
				}
				break;
			case 6:
				if (spriteIndex == 14) {
					if (target.onGround) {
						result[0] = 0;
					} else {
						result[0] = 2;
					}
					return 5;
				} else if (spriteIndex == 16) {
					result[0] = 3;
					return 5;
				} else if (spriteIndex == 19) {
					if (target.onGround) {
						result[0] = 2;
					} else {
						result[0] = 5;
					}
					return 5;
				} else if (spriteIndex == 21) {
					result[0] = 3;
					return 5;
				}
				break;
			case 8:
				if (spriteIndex == 13) {
					if (target.onGround) {
						result[0] = 0;
					} else {
						result[0] = 6;
					}
					return 5;
				}
				if (spriteIndex == 15) {
					result[0] = 3;
					return 6;
				} else if (spriteIndex == 17) {
					result[0] = 2;
					return 5;
				}
		}
		result[0] = -1;
		return result[0];
	}

	/**
	 * Entering state 14 also stops horizontal motion and shows animation 0; the many direct
	 * assignments to state elsewhere skip this.
	 */
	protected final void setState(int newState) {
		state = newState;
		if (state == 14) {
			speedX = 0;
			applyFlags(0 | flipBits);
		}
	}

	/**
	 * A dead actor is removed from the world; a living one is released only when more than 60
	 * pixels outside the camera box, 180224 wide and 212992 tall. Either way its place cell is
	 * given up.
	 */
	public final void despawn() {
		if (health <= 0) {
			world.removeSprite(actorIndex);
		} else {
			int leftBound = scene.getCamX() - 61440;
			int rightBound = scene.getCamX() + 180224 + 61440;
			int upperBound = scene.getCamY() - 61440;
			int lowerBound = scene.getCamY() + 212992 + 61440;
			if (posX > rightBound || posX < leftBound || posY > lowerBound || posY < upperBound) {
				world.releaseSprite(actorIndex);
			}
		}
		releasePlace();
	}

	/**
	 * Other fighters read this as the damage this actor's hits deal, so each hit removes 1 health.
	 */
	public final int getKind() {
		return 1;
	}

	/**
	 * Takes the first free column of row; if all three hold other actors, this actor gets no cell
	 * this tick.
	 */
	private void claimPlace(int row) {
		for (int i = 0; i < 3; i++) {
			if (places[row][i] == -1) {
				places[row][i] = actorIndex;
				placeRow = row;
				placeCol = i;
				return;
			}
		}
	}

	static {
		// The rows must exist before resetPlaces or any other access to places.
		for (int i = 0; i < 6; i++) {
			places[i] = new int[3];
		}
	}
}
