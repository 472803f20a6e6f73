/*
 * Drives the player fighter by buffering keys, running a state machine over spriteIndex values
 * each tick, resolving hits with other sprites and keeping a combo score. onTick first lets
 * handleState advance states on timers, animation ends or ground contact. processInput then reads
 * a queued key once a combo state is ready, or the live key state when idle, and hands it to a
 * handler that picks the next state through applyFlags. A combo continues only through
 * canTransitionTo, which compares spriteIndex with lastState, recorded by blocksOthers when a move
 * connects; a broken chain zeroes score. The key queue is static, so every instance shares it.
 */
package game;

public final class Gameplay extends Hero {
  /**
   * score is the running combo count, zeroed by broken chains and by standing idle. maxScore is
   * its peak since initFromData. totalScore is loaded from record 4 except on level 0.
   */
  public int score, maxScore, totalScore;
  
  /**
   * Counts processInput calls that matched no key. handleDrop uses it as a delay before dropping
   * through a slope.
   */
  private int stallTicks;
  /**
   * airMoves caps wall and hang actions through the "< 6" checks and is cleared by resetState.
   * subCount gives a wall state with no connected hit one extra tick in updateAfterMove.
   */
  private int airMoves, subCount;
  /**
   * lastState is the spriteIndex at the moment a move last connected. returnState is the state
   * entered when wind-up state 13 or 18 finishes.
   */
  private int lastState, returnState;
  /**
   * Set when a wall state (27 to 30) connects. It makes 27 and 28 ready for queued keys and lets
   * them end without the extra subCount tick.
   */
  private boolean inSpecialPhase;
  
  // 按键缓冲队列
  private static int[] keyQueue = new int[12];
  /**
   * Once queueTail reaches 11 it stops advancing, so each later key is written over slot 11.
   */
  private static int queueHead = 0;
  private static int queueTail = 0;
  
  /**
   * Warp target stored by setPending. It is used only if a direction 3 key is handled in the same
   * tick, because onTick clears hasPending afterwards.
   */
  private int pendingX, pendingY, pendingZ;
  private boolean hasPending;
  
  /**
   * Only entry [0][0] is written here, set to 10 by initFromData.
   */
  public static int[][] scoreTable = new int[16][4];
  
  /**
   * -1 means the five-second health drain on stage 8 has not started its clock.
   */
  private long lastTickTime;
  private int stuckCount;
  
  /**
   * Keys 0x80, 0x20 and 0x10 (direction 1, direction 2 and attack) are not queued while in state 0.
   * Other keys always are.
   */
  public final void queueKey(int key) {
    boolean add = true;
    if ((key == 0x80 || key == 0x20 || key == 0x10)
        && spriteIndex == 0) {
      add = false;
    }
    if (add) {
      // Keys go in at the tail. With queueTail at 11, a new key replaces slot 11 and the tail
      // stays put.
      keyQueue[queueTail] = key;
      if (queueTail < 11) queueTail++;
    }
  }
  
  /**
   * Returns the head key and zeroes its slot. The head advances only while it is behind the tail,
   * so an empty queue yields 0, which processInput treats as no key.
   */
  private int popKey() {
    int key = keyQueue[queueHead];
    keyQueue[queueHead] = 0;
    if (queueHead < queueTail) {
      if (queueHead < 11) queueHead++;
    }
    return key;
  }
  
  /**
   * Reads without removing. Handlers pop only when the state changed, so a rejected key stays at
   * the head and is retried on the next ready tick.
   */
  private int peekKey() {
    return keyQueue[queueHead];
  }
  
  private void clearKeyQueue() {
    queueTail = queueHead = 0;
    for (int i = 0; i < 12; i++) keyQueue[i] = 0;
  }
  
  public Gameplay(int typeId, Stage stage) {
    super(typeId, stage);
    setFlagBits(6);
  }
  
  protected final boolean initFromData(byte[] src) {
    super.initFromData(src);
    // The queue is static, so keys buffered in a previous round would otherwise carry over.
    clearKeyQueue();
    
    setGravity(5120);
    
    // 20 matches the cap used by addLife.
    health = 20;
    stuckCount = 0;
    airMoves = 0;
    stallTicks = 0;
    frameSkip = 0;
    initialized = true;
    hasPending = false;
    if (StageManager.getInstance().view.currentLevel == 0) {
      totalScore = 0;
    } else {
      totalScore = GameMIDlet.getRecord(4);
    }
    score = 0;
    maxScore = 0;
    state = 0;
    lastTickTime = -1;
    
    scoreTable[0][0] = 10;
    
    return true;
  }

  /**
   * Example: with score 3 and maxScore 3, addScore(1) gives score 4, maxScore 4 and totalScore one
   * higher. The popup shows the combo score, not the total.
   */
  public final void addScore(int val) {
    score += val;
    totalScore += val;
    if (score > maxScore) {
      maxScore = score;
    }
    
    world.showPopup(score);
  }
  
  protected final void onPhysicsStep() {
    resolveBounds();
    clampLeft();
    clampRight();
    // The ground flag is sampled before landOnFloor updates it, so landing and walking off an edge
    // are seen as transitions. Landing resets the move unless state is 5, the hit reaction set by
    // tryLand and canHit.
    boolean wasOnGround = this.onGround;
    if (landOnFloor()) {
      if (!wasOnGround && this.state != 5) resetState();
    } else {
      // Walking off a ledge drops straight down: horizontal speed is cleared, speedY starts at
      // 10240 and the state becomes falling (4).
      if (wasOnGround) {
        setGravity(5120);
        this.speedY = 10240;
        this.speedX = 0;
        applyFlags(4 | flipBits);
      }
    }
    resolveCollisions();
    
    // The window is 180224 wide, which is 176 in the same <<10 units as hitLeft and hitRight.
    int viewLeft = scene.getCamX();
    int viewRight = scene.getCamX() + 180224;
    
    int left = posX + (hitLeft << 10);
    int right = posX + (hitRight << 10);
        
    // posX is shifted so the hitbox edge lies on the window edge. The left edge is checked first,
    // so it wins if both edges are outside.
    if (left < viewLeft) {
      posX = viewLeft - (hitLeft << 10);
    } else if (right > viewRight) {
        posX = viewRight - (hitRight << 10);
    }
  }
  
  public final void onTick() {
    // While time is up, only a grounded fighter on the play screen (state 4) acts. In idle state 0
    // it shows the time-up screen. In any other state it waits for the animation to end and then
    // stands.
    if (world.isTimeUp()) {
      if (!onGround || scene.state != 4) return;
      if (spriteIndex == 0) {
        scene.showTimeUp();
        return;
      }
      if (!isAnimFinished()) return;
      this.speedX = 0;
      applyFlags(0 | flipBits);
      return;
    }
    
    // 状态逻辑
    handleState();
    // 获取按键
    processInput();
    
    // stuckCount counts ticks spent with a finished animation. It restarts whenever an animation
    // is still running, so the updateAfterMove timeouts measure time after a move ends.
    if (isAnimFinished()) {
      updateAfterMove();
    } else {
      this.stuckCount = 0;
    }
    
    // A pending warp is honoured only by the input handled in this tick.
    this.hasPending = false;
    
    // Only stage 8 drains health over time.
    if (StageManager.stageId == 8) {
      // 每 5 秒扣一点生命
      if (lastTickTime == -1) {
        lastTickTime = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - lastTickTime > 5000) {
        // Advancing by exactly 5000 instead of resetting to now keeps the schedule from drifting.
        // A check at 5300 ms still leaves the next deadline at 10000 ms.
        lastTickTime += 5000;
        health -= 1;
        world.startHurtFlash();
      }
      
      // Death starts only on the ground and only once. canAct refuses input from here on because
      // health is gone.
      if (health <= 0 && onGround && state != 20) {
        state = 20;
        applyFlags(5 | flipBits);
        speedX = 0;
      }
    }
  }
  
  /**
   * Runs on landing and after move timeouts. It clears the queue so that buffered combo keys do
   * not fire from the standing state.
   */
  private void resetState() {
    applyFlags(0 | flipBits);
    clearKeyQueue();
    airMoves = 0;
    speedX = 0;
    inSpecialPhase = false;
    subCount = 0;
  }
    
  /**
   * 状态逻辑
   */
  private void handleState() {
    // Death sequence: after the state 5 animation ends, switch to state 11 for 16 frames with
    // sound 3. Then call transition(0) once frameSkip is 1 or less.
    if (state == 20) {
      if (!isAnimFinished()) return;
      if (spriteIndex == 5) {
        applyFlags(0xB | flipBits);
        frameSkip = 16;
        GameMIDlet.playSound(3, 0, 200);        
      } else if (frameSkip <= 1) {
        world.transition(0);
      }
    } else if (state == 8) {
      if (frameSkip <= 1) {
        scene.showGameFailed();
      }
    
    } else if (state == 6) {
      applyFlags(0 | flipBits);
      state = 0;
    } else {

      stopAtEdge();
      switch (spriteIndex) {
        case 0:
        case 1:
          return;
        // Jump start: lifts posY by 10240 once, then moves to state 3 so the lift is not repeated.
        case 2:
          this.posY += -10240;
          applyFlags(3 | flipBits);
          return;
        // Rising turns into falling (4) once downward speed passes 10240.
        case 3:
          if (this.speedY > 10240)
            applyFlags(4 | flipBits);
          return;
        case 4:
          if (this.onGround) {
            speedX = 0;
            applyFlags(0 | flipBits);
            return;
          }
          return;
        // Hit reactions 5 to 12 are advanced by updateState.
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
          updateState();
          return;
        // Wind-up state: when it ends, it enters returnState, which handleSlide or handleAttack set
        // before entering it.
        case 13:
          if (isAnimFinished()) {
            applyFlags(returnState | flipBits);
            return;
          }
          return;
        case 18:
           if (isAnimFinished()) {
             applyFlags(returnState | flipBits);
             return;
           }
           return;
        // Both finish into recovery state 21.
        case 19:
        case 20:
          if (isAnimFinished()) {
              applyFlags(0x15 | flipBits);
              return;
          }
          return;
        case 21:
          if (isAnimFinished()) {
            if (onGround) {
              resetState();
            } else {
              setGravity(5120);
            }
            return;
          }
          return;
        case 22:
          if (isAnimFinished()) {
            applyFlags(0x17 | flipBits);
            return;
          }
          return;
        // Continues to 26 only while the hit chain allows it. A broken chain leaves the fighter in
        // 25 until updateAfterMove drops it to standing.
        case 25:
          if (canTransitionTo(26)) {
            if (isAnimFinished()) {
              applyFlags(0x1A | flipBits);
            }
            return;
          }
          
          return;
        // Wall states end as soon as the fighter touches ground.
        case 27:
        case 28:
          if (this.onGround) {
            speedX = 0;
            applyFlags(0 | flipBits);
            return;
          }
          return;
        // The hang states stay put here. updateAfterMove times them out.
        case 29:
        case 30:
          return;
        case 31:
          if (isAnimFinished()) {
            applyFlags(0x20 | flipBits);
            return;
          }
          return;
        // The first test catches every speedY above -4096. It switches to state 3 with the facing
        // bit inverted, because ^ binds tighter than |.
        case 32:
          if (this.speedY > -4096) {
            applyFlags(3 | flipBits ^ 0x80000000);
            return;
          }
          if (this.speedY >= 0) {
            this.speedX = 0;
            return;
          }
          return;
        // Slam chain: 33 finishes into 34 with gravity restored, and 34 finishes into recovery 21.
        case 33:
          if (isAnimFinished()) {
            setGravity(5120);
            applyFlags(0x22 | flipBits);
            return;
          }
          return;
        case 34:
          if (isAnimFinished()) {
            applyFlags(0x15 | flipBits);
            return;
          }
          return;
        // Special move chain: 35 hovers in 36 with zero gravity, 37 restores gravity and goes to
        // 38, and 38 ends on landing.
        case 35:
          if (isAnimFinished()) {
            this.speedY = 0;
            setGravity(0);
            applyFlags(0x24 | flipBits);
            return;
          }
          return;
        case 36:
          if (isAnimFinished()) {
            applyFlags(0x25 | flipBits);
            return;
          }
          return;
        case 37:
          if (isAnimFinished()) {
            setGravity(5120);
            applyFlags(0x26 | flipBits);
            return;
          }
          return;
        case 38:
          if (this.onGround) {
            applyFlags(0 | flipBits);
            return;
          }
          return;
      }
    }
  }
  
  /**
   * Only standing (0) and walking (1) read the live key state.
   */
  private final boolean isIdleState() {
    switch (spriteIndex) {
    case 0: case 1:
      return true;
    } 
    return false;
  }
  
  /**
   * Lists the states that take a buffered key once their animation has ended. States 27 and 28
   * qualify only after a hit connected. Any other state, or one still animating, returns false.
   */
  private final boolean isStateReady() {
    if (!isAnimFinished()) return false;
    switch (spriteIndex) {
    case 3: case 14:
    case 15: case 16:
    case 17: case 23:
    case 29: case 30:
      return true;
    case 22:
    case 24:
    case 31:
    case 32:
    case 33:
    case 34:
      return false;
    case 27:
    case 28:
      if (this.inSpecialPhase) return true;
    }
    return false;
  }

  /**
   * No input during state 8 or 6, during states 5 to 10, or once health is gone.
   */
  private boolean canAct() {
    return this.state != 8 && this.state != 6
        && this.spriteIndex != 5 
        && this.spriteIndex != 6
        && this.spriteIndex != 7
        && this.spriteIndex != 8
        && this.spriteIndex != 9
        && this.spriteIndex != 10
        && this.health > 0;
  }
  
  private void processInput() {
    if (!canAct()) return;
    int key = 0;
    // Ready states read the queue and idle states read live keys. Every other state gets key 0 and
    // ends in the default branch. Keys are matched as single values, so a combined mask also falls
    // to default.
    if (isStateReady()) {
      key = this.peekKey();
    } else if (isIdleState()) {
      key = scene.getKeyState();
    }
    switch (key) {
    case 1:
      handleRotateLeft();
      return;
    case 2:
      handleRotateRight();
      return;
    case 16:
      handleAttack();
      return;
    case 32:
      handleDirection(2);
      return;
    case 64:
      handleDirection(3);
      return;
    case 128:
      handleDirection(1);
      return;
    case 256:
      handleHold();
      return;
    case 512:
      handleDrop();
      return;
    case 1024:
      handleSlide();
      return;
    case 8192:
      handleSpecialMove();
      return;
    default:
      this.stallTicks++;
      // With no key pressed, walking stops completely and returns to standing.
      if (spriteIndex == 1) {
        speedX = 0;
        speedY = 0;
        accelX = 0;
        accelY = 0;
        applyFlags(0 | flipBits);
      }
      return;
    }
  }
  
  /**
   * Runs only on ticks where the animation has finished.
   */
  private void updateAfterMove() {
    switch (spriteIndex) {
    case 0:
      // Standing idle ends the combo.
      score = 0; 
      break;
    case 1:
        
        return;    
    case 4:
      if (this.onGround) {
        resetState();
        return;
      }
      break;
    case 14:
    case 15:
    case 16:
    case 17:
    case 23:
    case 24:
      // stuckCount reads 0 and then 1, and returns both times; at 2 the state resets. So the reset
      // comes on the third finished tick.
      if ((this.stuckCount++) > 1) {
        resetState();
        return;
      }
      return;
    case 25:
      applyFlags(0 | flipBits);
      return;
    // Ends in standing with the facing bit inverted.
    case 26:
      applyFlags(0 | flipBits ^ 0x80000000);
      return;
    case 27:
    case 28:
      if ((this.stuckCount++) > 1) {
        if (!this.inSpecialPhase) {
          // Without a connected hit, the first timeout only increments subCount from 0. The next
          // finished tick, still past the stuckCount limit, drops the fighter into recovery 21.
          if ((this.subCount++) <= 0) {
            return;
          }
        }
        this.speedX = 0;
        setGravity(5120);
        applyFlags(0x15 | flipBits);
        return;
      }
      return;

    case 29:
    case 30:
      if ((this.stuckCount++) > 1) {
        this.speedX = 0;
        setGravity(5120);
        applyFlags(0x15 | flipBits);
        return;
      }
      return;
    }
    
  }
  
  /**
   * When flipped, key 1 walks with negative speed walkSpeeds[typeId]. Otherwise it only turns to
   * the flipped facing and stops.
   */
  private void handleRotateLeft() {
    if (!this.onGround) return;
    if (flipped) {
      if (spriteIndex == 0) {
        // Negative speed moves against the default facing.
        speedX = -walkSpeeds[typeId];
        applyFlags(0x80000001);
      }
    } else {
      this.speedX = 0;
      this.speedY = 0;
      applyFlags(0x80000000);
    }
  }
  
  /**
   * Mirrors handleRotateLeft: unflipped and standing, it walks with positive walkSpeeds[typeId] in
   * state 1; flipped, it only turns to the unflipped facing and stops.
   */
  private void handleRotateRight() {
    if (!this.onGround) return;
    if (flipped) {
      this.speedX = 0;
      this.speedY = 0;
      applyFlags(0);
    } else {
      if (spriteIndex == 0) {
        speedX = walkSpeeds[typeId];
        applyFlags(1);
      }
    }
  }
  
  /**
   * type 1 comes from key 128, type 2 from key 32 and type 3 from key 64. Each depends on the
   * current state and on facing.
   */
  private void handleDirection(int type) {
    int prevState = spriteIndex;
    outer:
    switch (type) {
    case 1:
      switch (spriteIndex) {
      case 0:
        if (this.onGround) {
          // Pressing against the facing only turns around. Pressing with it jumps forward into
          // state 2.
          if (flipped) {
            applyFlags(0);
          } else {
            this.speedX = 8192;
            this.speedY = -15360;
            this.onGround = false;
            setGravity(5120);
            applyFlags(2);
          }
        }
        break;
      case 3:
        if (flipped) {
          // 临时改变速度以检测能否移动
          int old = velX;
          velX = -16384;
          if (clampLeft()) {
            setGravity(2560);
            speedY = -15360;
            speedX = 4096;
            // The value sets the flip bit and state 31, a wall jump with half gravity.
            applyFlags(0x8000001F);
          }
          velX = old;
        } else {
          // airMoves limits wall actions to six until resetState clears it on landing.
          if ((this.airMoves++) < 6) {
            this.inSpecialPhase = false;
            this.subCount = 0;
            setGravity(5120);
            speedY = 10240;
            speedX = 8192;
            applyFlags(0x1B);
          }
        }
        break;
      case 27:
        // Wall states alternate between 27 and 28 only when the current one has connected, since
        // canTransitionTo requires spriteIndex to equal lastState.
        if (canTransitionTo(28)) {
          if (flipped) {
            setGravity(2560);
            speedY = -15360;
            speedX = 4096;
            applyFlags(0x8000001F);
          } else if ((airMoves++) < 6) {
            setGravity(0);
            speedY = 0;
            speedX = 0;
            applyFlags(0x1C);
          }
        }
        break;
      case 28:
        if (canTransitionTo(27)) {
          if (flipped) {
            setGravity(2560);
            speedY = -15360;
            speedX = 4096;
            applyFlags(0x8000001F);
          } else if ((airMoves++) < 6) {
            setGravity(0);
            speedY = 0;
            speedX = 0;
            applyFlags(0x1B);
          }
        }
        break;
      }
      break;
    case 2:
      switch (spriteIndex) {
      // Mirror of type 1: flipped jumps with negative speed, and unflipped only turns to face
      // flipped.
      case 0:
        if (onGround) {
          if (flipped) {
            speedX = -8192;
            speedY = -15360;
            onGround = false;
            setGravity(5120);
            applyFlags(0x80000002);
          } else {
            applyFlags(0x80000000);
          }
        }
        break;
      case 3:
        if (flipped) {
          if ((airMoves++) < 6) {
            inSpecialPhase = false;
            subCount = 0;
            
            setGravity(5120);
            speedY = 10240;
            speedX = -8192;
            applyFlags(0x8000001B);
          
          }  
        } else {

          // 临时改变速度以检测能否移动
          int old = velX;
          velX = 16384;
          if (clampRight()) {
            setGravity(2560);
            speedY = -15360;
            speedX = -4096;
            applyFlags(0x1F);
          }
          velX = old;
        }
        break;
      case 27:
        if (canTransitionTo(28)) {
          if (!flipped) {
            setGravity(2560);
            speedY = -15360;
            speedX = -4096;
            applyFlags(0x1F);
          } else if ((airMoves++) < 6) {
            setGravity(0);
            speedY = 0;
            speedX = 0;
            applyFlags(0x8000001C);
          }
        }
        break;
      case 28:
        if (canTransitionTo(27)) {
          if (!flipped) {
            setGravity(2560);
            speedY = -15360;
            speedX = -4096;
            applyFlags(0x1F);
          } else if ((airMoves++) < 6) {
            setGravity(0);
            speedY = 0;
            speedX = 0;
            applyFlags(0x8000001B);
          }
        }
        break;
      }
      break;
    case 3:
      // A pending warp takes priority over direction 3. It hands the position to the StageManager
      // and clears the key state and every queued key.
      if (hasPending) {
        world.warpTo(pendingZ, pendingX, pendingY);
        scene.clearKeyState();
        clearKeyQueue();
        break;
      }
      // State 3 always reaches the hang below. States 17 and 30 reach it only when the chain
      // allows 29. State 29 moves on to 30, and any other state does nothing.
      switch (this.spriteIndex) {
      case 3:
        break;
      case 17:
      case 30:
        if (!canTransitionTo(29)) {
          break outer;
        }
        break;
      case 29:
        if (canTransitionTo(30) && (airMoves++) < 6) {
          setGravity(0);
          speedY = 0;
          speedX = 0;
          applyFlags(0x1E | flipBits);
        }
        break outer;
      default:
        break outer;
      }
      if ((airMoves++) < 6) {
        setGravity(0);
        this.speedY = 0;
        this.speedX = 0;
        applyFlags(0x1D | flipBits);
      }
      break;
    }
    // The key is consumed only if it changed the state, so blocked presses stay buffered.
    if (prevState != this.spriteIndex) popKey();
  }
  
  private void handleDrop() {
    int prevState = spriteIndex;
    switch (spriteIndex) {
    case 0:
      // Example: with stallTicks at 4, the test 4 > 3 passes and seekSlope decides whether to
      // drop. Past 10 the counter restarts without dropping.
      if (stallTicks > 10) {
        stallTicks = 0;
        break;
      }
      if (stallTicks++ > 3 && seekSlope()) {
        onGround = false;
        setGravity(5120); 
        applyFlags(0x4 | flipBits);
      }
      break;
    case 30:
      if (!canTransitionTo(33)) {
        break;
      }
      // fall through
    case 3:
      // Enters slam state 33 with gravity and horizontal speed off. handleState later restores
      // gravity.
      setGravity(0);
      this.speedX = 0;
      applyFlags(0x21 | flipBits);
      break;
    }
    if (prevState != spriteIndex) popKey();
  }
  
  private void handleHold() {
    int prevState = spriteIndex;
    switch (spriteIndex) {
    // Only standing reacts. Unflipped, it turns to face flipped; flipped, it enters state 22 and
    // keeps the flip bit.
    case 0:
      if (!flipped) {
        applyFlags(0x80000000);
      } else {
        applyFlags(0x80000016);
      }
      break;
    }
    if (prevState != spriteIndex) popKey();
  }
  
  private void handleSpecialMove() {
    // Costs 2 health and requires more than 2, so this never empties health.
    if (this.onGround && health > 2) {
      health -= 2;
      speedX = 0;
      speedY = -7680;
      this.onGround = false;
      setGravity(5120);
      // Starts the special move chain at state 35, which handleState carries through 36 to 38.
      applyFlags(0x23 | flipBits);
    }
  }
  
  private void handleSlide() {
    int prevState = spriteIndex;
    switch (spriteIndex) {
    case 0:
      // The mirror of handleHold: flipped only turns to the unflipped facing, and unflipped enters
      // state 22.
      if (flipped) {
        applyFlags(0);
      } else {
        applyFlags(0x16);
      }
      break;
    case 15:
      if (canTransitionTo(24) && isAnimFinished()) {
        // returnState must be set before wind-up 13 so that handleState knows to enter 24 when it
        // ends.
        returnState = 24;
        applyFlags(0xD | flipBits);
      }
      break;
    case 17:
      if (canTransitionTo(19) && isAnimFinished()) {
        returnState = 19;
        applyFlags(0x12 | flipBits);
      }
      break;
    }
    if (prevState != spriteIndex) popKey();
  }
  
  private void handleAttack() {
    int prevState = spriteIndex;
    switch (spriteIndex) {
    case 0:
      // Opening again after a connected opener (14) restarts the combo at zero. The opener goes
      // through wind-up 13 into 14.
      if (14 == lastState) {
        score = 0; 
      }
      returnState = 14;
      applyFlags(0xD | flipBits);
      break;
    case 14:
      // The attack chain runs 14, 15, 16, 17, then wind-up 18 into 20. Each step needs the current
      // move to have connected and its animation to be over.
      if (canTransitionTo(15) && isAnimFinished()) {
        applyFlags(0xF | flipBits);
      }
      break;
    case 15:
      if (canTransitionTo(16) && isAnimFinished()) {
        applyFlags(0x10 | flipBits);
      }
      break;
    case 16:
      if (canTransitionTo(17) && isAnimFinished()) {
        applyFlags(0x11 | flipBits);
      }
      break;
    case 17:
      if (canTransitionTo(20) && isAnimFinished()) {
        applyFlags(0x12 | flipBits);
        // Setting returnState after applyFlags still works, because state 18 reads it only on a
        // later tick.
        returnState = 20;
      }
      break;
    case 23:
      // State 23 leads to 17 without a chain check.
      if (isAnimFinished()) {
        applyFlags(0x11 | flipBits);
      }
      break;
    }
    if (prevState != spriteIndex) popKey();
  }
  
  public final boolean isInSpecialState() {
    switch (spriteIndex) {
    case 27:
    case 28:
    case 29:
    case 30:
      return true;
    }
    return false;
  }
  
  // 连招：判断当前状态能否接到目标状态，否则连击分数清零
  private boolean canTransitionTo(int targetSprite) {
    // Example: in 15 with lastState 15, target 16 is allowed. If the 15 move missed, lastState is
    // still 14, so the call returns false and the score drops to 0. States not listed also return
    // false.
    if (spriteIndex != lastState) {
      score = 0;
      return false;
    }
    
    boolean allowed = false;
    switch (spriteIndex) {
      case 14:
        allowed = targetSprite == 15;
        break;
      case 15:
        allowed = (targetSprite == 16 || targetSprite == 24);
        break;
      case 16:
        allowed = (targetSprite == 17 || targetSprite == 25);
        break;
      case 17:
        allowed = (targetSprite == 19 || targetSprite == 20 || targetSprite == 29);
        break;
      case 23:
        allowed = targetSprite == 17;
        break;
      case 25:
        allowed = targetSprite == 26;
        break;
      case 27:
        allowed = targetSprite == 28;
        break;
      case 28:
        allowed = targetSprite == 27;
        break;
      case 29:
        allowed = targetSprite == 30;
        break;
      case 30:
        allowed = targetSprite == 33 || targetSprite == 29;
        break;
    }
    if (!allowed) score = 0;
    return allowed;
  }
  
  /**
   * Called when this fighter's move connects: it records the state for canTransitionTo, adds 1 to
   * the score and plays sound 1. States 36 and 37 return true at once without spawnSpark. State 25
   * skips spawnSpark, and wall states 27 to 30 freeze in place.
   */
  protected final boolean blocksOthers() {
    this.lastState = spriteIndex;
    addScore(1);
    GameMIDlet.playSound(1, 0, 240);
    boolean allow = true;
    switch (spriteIndex) {
    case 25:
      allow = false;
      break;
    case 36:
    case 37:
      return true;
    case 27:
    case 28:
    case 29:
    case 30:
      // Marking the connect lets isStateReady and updateAfterMove treat the wall state as done.
      // Zeroing speed and gravity pins the fighter in place.
      inSpecialPhase = true;
      speedX = 0;
      speedY = 0;
      setGravity(0);
      break;
    }
    if (allow) spawnSpark();
    return false;
  }
    
  private final boolean tryLand(Hero hero) {
    // Heroes already in state 5 cannot be hit again. findTarget picks a row of Hero's reaction
    // tables, or a negative value for no hit.
    if (hero.state == 5) return false;

    int[] reaction = new int[3];
    int flags = hero.findTarget(this, reaction);
    if (reaction[0] >= 0) {
        this.selectedIndex = reaction[0];
        applyFlags(flags | flipBits);
        // ((flipBits ^ 0x80000000) >> 31) | 1 gives +1 when the flip bit is set (the xor clears it
        // and the shift gives 0) and -1 when it is clear (the shift gives -1). Offsets, speeds and
        // accelerations are mirrored the same way.
        posX += Hero.reactionOffsetX[reaction[0]] * (((flipBits ^ 0x80000000) >> 31) | 1);
        posY += Hero.reactionOffsetY[reaction[0]];
        speedX = Hero.reactionSpeedX[reaction[0]] * (((flipBits ^ 0x80000000) >> 31) | 1);
        speedY = Hero.reactionSpeedY[reaction[0]];
        accelX = Hero.reactionAccelX[reaction[0]] * (((flipBits ^ 0x80000000) >> 31) | 1);
        accelY = Hero.reactionAccelY[reaction[0]];
        this.onGround = Hero.reactionOnGround[reaction[0]];
        attackFrame = 0;
        state = 5;
        waitTicks = 0;

        // Damage kind comes from the attacker's getKind: 0 in state 25, otherwise 1.
        applyDamage(hero.getKind());
    }
    return reaction[0] >= 0;
  }
  
  protected final boolean canHit(Sprite other) {
    // Hits are taken only from sprites with flag 1, and only when changedSince and canJump both
    // pass.
    if (!other.hasFlag(1) || !changedSince(other) || !canJump()) {
        return false;
    }
    switch (other.typeId) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return tryLand((Hero) other);
    // Type 12 always hits. It uses reaction row 0 on the ground or 6 in the air, sets the facing
    // opposite to the other sprite's and deals damage 1.
    case 12:
        this.selectedIndex = onGround ? 0 : 6;
        applyFlags(5 | other.flipBits ^ 0x80000000);
        posX += Hero.reactionOffsetX[selectedIndex] * (((flipBits ^ 0x80000000) >> 31) | 1);
        posY += Hero.reactionOffsetY[selectedIndex];
        speedX = Hero.reactionSpeedX[selectedIndex] * (((flipBits ^ 0x80000000) >> 31) | 1);
        speedY = Hero.reactionSpeedY[selectedIndex];
        accelX = Hero.reactionAccelX[selectedIndex] * (((flipBits ^ 0x80000000) >> 31) | 1);
        accelY = Hero.reactionAccelY[selectedIndex];
        this.onGround = Hero.reactionOnGround[selectedIndex];
        attackFrame = 0;
        state = 5;
        waitTicks = 0;
        applyDamage(1);
      return true;
    }
    return false;
  }

  /**
   * Maps this fighter's current move to the victim's next state (returned) and its reaction row
   * (reaction[0]). Some moves choose the row by whether the victim is on the ground. Example:
   * state 15 against an airborne hero gives row 6 and state 6.
   */
  protected final int findTarget(Hero hero, int[] reaction) {
    switch (spriteIndex) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        reaction[0] = 2;
        return 9;
      case 14:
        if (hero.onGround) {
          reaction[0] = 0;
        } else {
          reaction[0] = 6;
        }
        return 5;
      case 15:
        if (hero.onGround) {
          reaction[0] = 0;
          return 5;
        }
        reaction[0] = 6;
        return 6;
      case 16:
        if (hero.onGround) {
          reaction[0] = 9;
        } else {
          reaction[0] = 6;
        }
        return 5;
      case 17:
        reaction[0] = 1;
        return 6;
      case 19:
        reaction[0] = 2;
        return 5;
      case 20:
        reaction[0] = 3;
        return 6;
      case 22:
        reaction[0] = 4;
        return 8;
      case 24:
        reaction[0] = 2;
        return 6;
      // An airborne target is not hit by state 25 and falls through to the no-hit result.
      case 25:
        if (hero.onGround) {
          reaction[0] = 11;
          return 5;
        }
        break;
      case 27:
        if (hero.onGround) {
          reaction[0] = 10;
        } else {
          reaction[0] = 7;
        }
        return 5;
      case 28:
        if (hero.onGround) {
          reaction[0] = 10;
        } else {
          reaction[0] = 7;
        }
        return 6;
      case 29:
        if (hero.onGround) {
          reaction[0] = 10;
        } else {
          reaction[0] = 7;
        }
        return 7;
      case 30:
        if (hero.onGround) {
          reaction[0] = 0;
        } else {
          reaction[0] = 7;
        }
        return 8;
      case 34:
        reaction[0] = 8;
        return 9;
      case 36:
      case 37:
        reaction[0] = 2;
        return 5;
    }
    // -1 in reaction[0] tells tryLand that nothing was hit. The returned flags are also -1.
    reaction[0] = -1;
    return reaction[0];
  }
  
  public final void addLife(int life) {
    // Does not revive: with no health left nothing is added. The cap of 20 matches the starting
    // health.
    if (health > 0) {
      health += life;
      health = Math.min(20, health);
      world.startHurtFlash();
    }
  }
  
  public final void setPending(int z, int x, int y) {
    hasPending = true;
    pendingZ = z;
    pendingX = x;
    pendingY = y;
  }
  
  public final int getKind() {
    return spriteIndex == 25 ? 0 : 1;
  }
  
  /**
   * Uses the row for the current spriteIndex, scaled to <<10 units and mirrored by flipBits >> 31
   * | 1, which is -1 when flipped. Example: state 14 gives 18432 unflipped and -18432 flipped.
   */
  protected final int getDrawX() {
    return (KICK_TABLE[spriteIndex][0] << 10) * (flipBits >> 31 | 1);
  }
  
  /**
   * Example: state 14 gives -24 << 10 = -24576.
   */
  protected final int getDrawY() {
    return KICK_TABLE[spriteIndex][1] << 10;
  }
  
  /**
   * Holds one row per spriteIndex from 0 to 38, giving x and y draw offsets. The third column is 0
   * in every row and is not read here.
   */
  public static final byte[][] KICK_TABLE = 
{{0, 0, 0}, {0, 0, 0},
  {0, 0, 0}, {0, 0, 0},
  {0, 0, 0},
  {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
  {18, -24, 0},
  {20, -32, 0},
  {27, -23, 0},
  {32, -40, 0},
  {0, 0, 0},
  {32, -30, 0},
  {35, -45, 0},
  {0, 0, 0},
  {28, -8, 0},
  {0, 0, 0},
  {16, -20, 0},
  {0, 0, 0},
  {0, 0, 0},
  {24, 0, 0},
  {20, 0, 0},
  {20, -40, 0},
  {24, -40, 0},
  {24, 0, 0},
  {0, 0, 0},
  {0, 0, 0},
  {30, -38, 0},
  {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
  };
}
