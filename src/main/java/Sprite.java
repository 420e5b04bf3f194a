/*
 * Keeps one scene sprite: its position, pose playback, flag bits and an interpreter for the script
 * bound to it. A sprite is filled either from a level stream by readFrom or in code by init; both
 * load the frame, copy its tile ids and then set a pose. Each update tick follows any scripted
 * walk, advances the pose through refreshPose and then, unless bit 8 is set, checks the trigger
 * and runs script commands. Script position lives in scriptIndex, scriptStep, waiting and
 * callStack, and reads Game's static script tables. A sprite that finishes a command-17 walk
 * resumes the waiting script through advanceScriptStep.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	public Frame frame;
	/**
	 * Pose playback state: index 0 is the frame to draw, 1 is the pose id, and 2 and 3 are reset
	 * to 0 on every new pose. The whole array is handed to Frame.advance on each tick.
	 */
	private int[] poseData = new int[4];
	public boolean finished;
	public short[] tileIds;
	/**
	 * Whether the current pose loops. It is set by setPose and setAction and passed to
	 * Frame.advance.
	 */
	private boolean repeat = true;
	public boolean dirty;
	private boolean pathing;
	/**
	 * Index in Game.sprites of the sprite whose script waits for this sprite's walk to end; -1
	 * means none.
	 */
	private short linkedIndex = -1;
	private byte startPose;
	/**
	 * Divides the MathUtil result in update to get the step count. A zero throws inside the try
	 * block, which is caught, so the sprite does not move that tick.
	 */
	private byte speedDivisor;
	private short targetX;
	private short targetY;
	public int frameId;
	public int posX;
	public int posY;
	public int drawY;
	/**
	 * Starts as 68, which is bits 64 and 4. Bit 64 stops update, bits 16 or 64 hide the sprite in
	 * paint(Graphics), bit 1 mirrors it, bit 8 disables its script and 0x100 makes readFrom add it
	 * to Game.persistentSprites.
	 */
	public int flags = 68;
	public short spawnId;
	public int facing;
	public short moveState;
	public short stepCount;
	public static Sprite player;
	public StringList strings = new StringList();
	public static byte FACING_LEFT = 4;
	public static byte FACING_RIGHT = 8;
	public short[] flipFlags = new short[4];
	public short[] baseBox = new short[4];
	public short[] hitBox = new short[4];
	public short velocityX;
	public short velocityY;
	public byte[] actionTable;
	public byte actionId;
	/**
	 * Row of Game.scripts this sprite runs; -1 until bindScript finds a matching owner.
	 */
	public int scriptIndex = -1;
	public int scriptStep = -1;
	public boolean inScript = false;
	/**
	 * While true, runScriptCommand does nothing; advanceScriptStep, nextCommand or startScript
	 * clear it.
	 */
	public boolean waiting;
	/**
	 * Holds {scriptIndex, resume step} pairs pushed by command 10 and popped by popScript.
	 */
	public Stack callStack = new Stack();
	/**
	 * Tick counter used by command 0.
	 */
	public short loopCounter;
	/**
	 * Stays true while the player is inside the hit box, so the script starts once per entry.
	 */
	public boolean triggered;
	private boolean blocked;
	private short[] boxes;
	public short pathX;
	public short pathY;
	public short[] altBox = new short[4];

	 /**
	  * Copies the frame's tile list into this sprite's own tileIds array. A sprite that held no
	  * tiles before counts each of them in Game.tileRefCounts.
	  */
	 private void loadFrameTiles(int frameIdx) {
		 Game.loadFrame(frameIdx);
		 Frame source = Game.frames[frameIdx];
		 short[] previous = this.tileIds;
		 this.tileIds = new short[source.tiles.length];

		  for(int i = 0; i < source.tiles.length; ++i) {
			  // Counts are added only when previous is null, so loading a frame over existing
			  // tiles does not raise Game.tileRefCounts again.
			  if(previous == null) {
			    Game.tileRefCounts[source.tiles[i]]++;
			  }
			  
			  this.tileIds[i] = (short)source.tiles[i];
		  }

		 }

	/**
	 * Reads one sprite record into slot slotIdx in this order: a skipped short, a frame id byte, a
	 * pose byte, a flags int, a skipped byte, a box count byte, x, y, four base-box shorts, then
	 * the extra box shorts. Changing the order breaks every record that follows in the stream.
	 */
	public final void readFrom(DataInputStream stream, short slotIdx) throws Exception
   {
     spawnId = slotIdx;
     stream.readShort();
     frameId = stream.readUnsignedByte();
     frame = Game.loadFrame(frameId);
     actionTable = frame.actionData;
     loadFrameTiles(frameId);
     int pose = stream.readUnsignedByte();
     flags = stream.readInt();
     if ((flags & 0x100) != 0) {
       Game.persistentSprites.add(this);
     }
     stream.readByte();
     // Arithmetic shift halves the byte, so 8 gives 4 entries. A negative byte gives a negative
     // size, and new short[] then throws.
     int boxCount = stream.readByte() >> 1;
     posX = stream.readShort();
     posY = stream.readShort();
     // drawY is the drawn vertical position and posY is the ground position. Both start equal,
     // and paint draws the shadow only when they differ.
     drawY = posY;
     Game.spriteBoxes[(slotIdx * 4 + 0)] = stream.readShort();
     Game.spriteBoxes[(slotIdx * 4 + 1)] = stream.readShort();
     Game.spriteBoxes[(slotIdx * 4 + 2)] = stream.readShort();
     Game.spriteBoxes[(slotIdx * 4 + 3)] = stream.readShort();
     boxes = new short[boxCount];
     int i = 0;
     while (i < boxCount)
     {
       boxes[i] = stream.readShort();
       i++;
     }
     // slotIdx << 2 is the same slotIdx * 4 offset used above, so baseBox gets the four values
     // just read.
     System.arraycopy(Game.spriteBoxes, slotIdx << 2, baseBox, 0, 4);
     // The pose is set only after frame is loaded, because setPose calls frame.startFrame.
     setPose(pose, true, true);
     if ((frame.flags & 2) != 0)
     {
       flipFlags[0] = 0;
       flipFlags[1] = 0;
       flipFlags[2] = 1;
       flipFlags[3] = 1;
     }
     actionId = 0;
   }

	/**
	 * Sets up a sprite spawned from code. boxes and baseBox become all -1, and flags is replaced
	 * by bitFlags without notifying Game. It returns this so the caller can chain the call.
	 */
	public final Sprite init(int slot, int frameIdx, int pose, int bitFlags)
   {
     spawnId = (short)slot;
     frameId = frameIdx;
     frame = Game.loadFrame(frameIdx);
     actionTable = frame.actionData;
     loadFrameTiles(frameIdx);
     boxes = new short[] { -1, -1, -1, -1 };
     baseBox = new short[] { -1, -1, -1, -1 };
     flags = bitFlags;
     setPose(pose, true, true);
     if ((frame.flags & 2) != 0)
     {
       flipFlags[0] = 0;
       flipFlags[1] = 0;
       flipFlags[2] = 1;
       flipFlags[3] = 1;
     }
     actionId = 0;
     return this;
   }

	 public final void reset() {
		    // Sprites in the level range 0 to levelSpriteCount - 1 keep their data and only get
		    // flags 20 (bits 16 and 4). Any other sprite is wiped to defaults with flags 84 (bits
		    // 64, 16 and 4). Game is not notified of either flag change, because setFlag is not
		    // used.
		    if(this.spawnId < Game.levelSpriteCount && this.spawnId >= 0) {
		      this.flags = 20;
		    } else {
		      this.actionTable = null;
		      this.actionId = 0;

		      for(int i = 0; i < this.baseBox.length; ++i) {
		        this.baseBox[i] = 0;
		        this.hitBox[i] = 0;
		        this.flipFlags[i] = 0;
		        this.altBox[i] = 0;
		      }

		      this.spawnId = 0;
		      this.moveState = 0;
		      this.stepCount = 0;
		      this.frameId = 0;
		      this.pathX = 0;
		      this.pathY = 0;
		      this.facing = 0;
		      this.flags = 84;
		      this.boxes = null;
		      this.finished = false;
		      this.clearPose();
		      this.frame = null;
		      this.tileIds = null;
		      this.repeat = true;
		      this.blocked = false;
		      this.posX = 0;
		      this.posY = 0;
		      this.drawY = 0;
		      this.velocityX = 0;
		      this.velocityY = 0;
		    }
		  }

		  public final boolean hasFlag(int flag) {
		    return (this.flags & flag) != 0;
		  }

		  public final void setFlag(int flag, boolean on) {
		    if(on) {
		      this.flags |= flag;
		    } else {
		      this.flags &= ~flag;
		    }

		    // Only changes that touch bit 16 or bit 64 notify Game, even when a mask like 84
		    // sets other bits as well.
		    if((flag & 16) != 0 || (flag & 64) != 0) {
		      Game.onSpriteFlagsChanged();
		    }

		  }

		  /**
		   * Clears bits 64, 16 and 4 through setFlag, so Game is notified and the sprite becomes
		   * active and visible.
		   */
		  private void resetState() {
		    this.setAction((byte)0);
		    this.setFlag(84, false);
		  }

		  /**
		   * Both branches switch to state 110/7. A different level with a non-negative id becomes
		   * Game.currentLevel and marks a pending level change; otherwise only the entry point is
		   * set. spawnX, spawnY and keepState are unused.
		   */
		  private static void enterLevel(short level, short entryPoint, int spawnX, int spawnY, boolean keepState) {
			    // Both branches call changeState with the same state and 7. Only the level and
			    // entryPoint assignments differ.
			    Game.prepareLevelChange();
			    if(Game.currentLevel != level && level >= 0) {
			      Game.currentLevel = level;
			      Game.levelChangePending = true;
			      Game.getInstance().changeState(Game.STATE_LOAD, 7, null);
			    } else {
			      Game.entryPoint = entryPoint;
			      Game.getInstance().changeState(Game.STATE_LOAD, 7, null);
			    }

			  }

			  /**
			   * actionTable holds 5 bytes per action. Byte 0 is the pose and byte 4 is the repeat
			   * switch, so action 3 reads indices 15 and 19. A negative action or a negative pose
			   * leaves the state unchanged.
			   */
			  private void setAction(byte action, boolean force) {
			    if(action >= 0 && this.actionTable != null) {
			      byte pose = this.actionTable[action * 5 + 0];
			      if(pose >= 0) {
			        this.stepCount = 0;
			        // applyPose sets repeat to true; the next line then overrides it from the
			        // table.
			        this.applyPose(pose, force);
			        // actions 11 to 14 never repeat
			        this.repeat = action >= 11 && action <= 14?false:this.actionTable[action * 5 + 4] == 1;
			        this.actionId = action;
			        this.strings.clear();
			      }

			    }
			  }

			  private void setAction(byte action) {
			    this.setAction(action, true);
			  }

			  public final void applyPose(int pose, boolean force) {
			    this.setPose(pose, force, true);
			  }

			  /**
			   * Picks the first Game.scriptOwners entry equal to spawnId. With no match,
			   * scriptIndex keeps its old value, -1 for a fresh sprite. It does not start the
			   * script; checkTrigger does.
			   */
			  public final void bindScript() {
			    this.triggered = false;
			    this.scriptStep = 0;

			    for(int i = 0; i < Game.scriptOwners.length; ++i) {
			      if(Game.scriptOwners[i] == this.spawnId) {
			        this.scriptIndex = i;
			        break;
			      }
			    }

			  }

			  /**
			   * The whole tick is skipped while the game is paused or bit 64 is set. The walk step
			   * runs first, then the pose advance, then the script and frame-specific handling.
			   */
			  public final void update() {
			    if(!Game.getInstance().paused && !this.hasFlag(64)) {
			      if(this.pathing) {
			        int distX = Math.abs(this.targetX - this.posX);
			        int distY = Math.abs(this.targetY - this.posY);
			        if(distX > 0 || distY > 0) {
			          if(this.moveState == 0) {
			            this.applyPose(this.startPose, true);
			            // Moving left faces left and sets flag 1, which mirrors drawing.
			            // Moving right or straight vertically faces right.
			            this.facing = this.targetX - this.posX < 0?FACING_LEFT:FACING_RIGHT;
			            this.setFlag(1, this.facing == FACING_LEFT);
			            this.moveState = 1;
			          }

			          int steps = 0;

			          try {
			            // Each tick moves by the remaining offset divided by steps. For example, a
			            // remaining x offset of 30 with steps 10 moves 3. When steps is 0 the
			            // sprite does not move this tick.
			            steps = MathUtil.sqrt(MathUtil.add(MathUtil.square(distX), MathUtil.square(distY))) / this.speedDivisor;
			          } catch (Exception ignored) {
			          }

			          if(steps > 0) {
			            this.posX += (this.targetX - this.posX) / steps;
			            this.posY += (this.targetY - this.posY) / steps;
			            this.drawY = this.posY;
			          }
			        } else {
			          // On arrival the sprite snaps to the target, goes back to action 0 and
			          // resumes the script of the sprite that issued command 17.
			          this.posX = this.targetX;
			          this.posY = this.targetY;
			          this.drawY = this.posY;
			          this.pathing = false;
			          this.setAction((byte)0);
			          if(this.linkedIndex != -1) {
			            Game.sprites[this.linkedIndex].advanceScriptStep();
			            this.linkedIndex = -1;
			          }
			        }

			        this.velocityX = 0;
			      }

			      this.refreshPose();
			      if(!this.hasFlag(8)) {
			        this.checkTrigger();
			        // Frames 4 to 9 drop back to pose 0, played once, after a non-zero pose
			        // finishes. Frame 11 marks itself done when pose 11 or 13 finishes. Frames 12
			        // to 15 are pinned to x 120 and draw y 160, and are marked done when their
			        // pose finishes.
			        switch(this.frameId) {
			        case 4:
			        case 5:
			        case 6:
			        case 7:
			        case 8:
			        case 9:
			          if(this.getPose() != 0) {
			            if(this.finished) {
			              this.setPoseOnce(0);
			            }
			            break;
			          }
			          break;
			        case 10:
			        default:
			          break;
			        case 11:
			          if(this.getPose() == 11) {
			            if(this.finished) {
			              this.markDone();
			            }
			          } else if(this.getPose() == 13 && this.finished) {
			            this.markDone();
			          }
			          break;
			        case 12:
			        case 13:
			        case 14:
			        case 15:
			          this.posX = 120;
			          this.drawY = 160;
			          if(this.finished) {
			            this.markDone();
			          }
			        }

			        // Counts ticks since the last accepted setAction, which resets it. It only
			        // counts while bit 8 is clear.
			        ++this.stepCount;
			      }
			    }
			  }

			  private void startScript(int index) {
			    // A negative index is ignored, so a sprite without a bound script never enters
			    // one.
			    if(index >= 0) {
			      this.inScript = true;
			      this.scriptIndex = index;
			      this.scriptStep = 0;
			      this.waiting = false;
			    }
			  }

			  /**
			   * Moves to the next row without running it; the row runs on the next checkTrigger.
			   * Reaching length - 1 ends the script: with 5 rows, advancing from 3 to 4 pops.
			   */
			  public final void advanceScriptStep() {
			    this.waiting = false;
			    ++this.scriptStep;
			    if(this.scriptStep < Game.scripts[this.scriptIndex].length - 1) {
			      return;
			    }

			    this.popScript();
			  }

			  /**
			   * Resumes the caller saved by command 10 at its stored step. With an empty stack the
			   * script ends, and waiting stays true until startScript runs it again.
			   */
			  private void popScript() {
			    if(!this.callStack.empty()) {
			      int[] frameState = (int[])this.callStack.pop();
			      this.startScript(frameState[0]);
			      this.scriptStep = frameState[1];
			    } else {
			      this.inScript = false;
			      this.waiting = true;
			    }

			  }

			  /**
			   * A frame-0 sprite starts its script whenever none is running. Other sprites start
			   * it when the player's position enters the hit box, so player must be set. The
			   * current row then runs unless Game suspends scripts.
			   */
			  private void checkTrigger() {
			    if(!this.inScript) {
			      if(this.frameId == 0) {
			        if(!this.hasFlag(8) && !this.inScript) {
			          this.startScript(this.scriptIndex);
			        }
			      } else if(this.overlapsBox(player.posX, player.posY, this.computeHitBox())) {
			        if(!this.triggered) {
			          this.triggered = true;
			          this.startScript(this.scriptIndex);
			        }
			      } else if(this.triggered) {
			        this.triggered = false;
			      }
			    }

			    if(this.inScript) {
			      if(Game.getInstance().scriptsSuspended) {
			        return;
			      }

			      this.runScriptCommand(Game.scripts[this.scriptIndex][this.scriptStep]);
			    }

			  }

			  /**
			   * command[0] is the opcode. Commands that break reach nextCommand, which runs the
			   * following row in the same call, so a run of instant commands finishes in one tick.
			   * Commands that return keep the step, either waiting or to retry next tick. Jumps
			   * set scriptStep and nextCommand then adds one: command 4 with operand 6 continues
			   * at row 7.
			   */
			  private void runScriptCommand(short[] command) {
			    if(!this.waiting) {
			      Sprite target;
			      int i;
			      switch(command[0]) {
			      case 0:
			        // Waits command[1] ticks: with 3, calls see the counter at 0, 1 and 2 and
			        // return; the fourth call proceeds and resets the counter.
			        if(this.loopCounter++ < command[1]) {
			          return;
			        }

			        this.loopCounter = 0;
			        break;
			      case 1:
			        if(!Game.isKeyPressed(1 << command[1])) {
			          return;
			        }
			        break;
			      case 2:
			        // command[2] is the calc op. command[3] picks the operand: 0 means the literal
			        // command[4], 1 means variable command[5].
			        switch(command[3]) {
			        case 0:
			          Game.vars[command[1]] = calc(Game.vars[command[1]], command[2], command[4]);
			          break;
			        case 1:
			          Game.vars[command[1]] = calc(Game.vars[command[1]], command[2], Game.vars[command[5]]);
			        }

			        this.nextCommand();
			        return;
			      case 3:
			        boolean matched = false;
			        switch(command[3]) {
			        case 0:
			          matched = compare(Game.vars[command[1]], command[2], command[4]);
			          break;
			        case 1:
			          matched = compare(Game.vars[command[1]], command[2], Game.vars[command[5]]);
			        }

			        if(!matched) {
			          // A failed test jumps to the row after the index held in the last element.
			          this.scriptStep = command[command.length - 1];
			        }
			        break;
			      case 4:
			        this.scriptStep = command[1];
			        break;
			      case 5:
			      case 6:
			        this.nextCommand();
			        return;
			      case 7:
			        this.scriptStep = command[1];
			        break;
			      case 8:
			        this.scriptStep = command[1];
			        break;
			      case 9:
			        this.popScript();
			        return;
			      case 10:
			        // Switches to the script owned by sprite id command[1] and saves a return
			        // point one past this row. With no match nothing is pushed, and the current
			        // script restarts at step 0.
			        for(i = 0; i < Game.scriptOwners.length; ++i) {
			          if(Game.scriptOwners[i] == command[1]) {
			            this.callStack.push(new int[]{this.scriptIndex, this.scriptStep + 1});
			            this.scriptIndex = i;
			            break;
			          }
			        }

			        if(this.scriptIndex >= 0) {
			          this.startScript(this.scriptIndex);
			        }
			        return;
			      case 11:
			        // The script pauses until the message owner resumes it.
			        Game.showMessage(Game.getInstance(), command[1] == -1 ? null : Game.texts[command[1]], Game.texts[command[2]], command[3], command[4] == 1, this, null);
			        this.waiting = true;
			        return;
			      case 12:
			        this.waiting = true;
			        Game.showConfirm(Game.getInstance(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", command[1], 0, false, this, null);
			        return;
			      case 13:
			        this.waiting = true;
			        StringList options = new StringList();

			        // Options come from operands 1 to length - 2, and -1 entries are skipped.
			        for(i = 1; i < command.length - 1; ++i) {
			          if(command[i] != -1) {
			            options.add(Game.texts[command[i]]);
			          }
			        }

			        String[] choices = new String[options.size];
			        options.copyInto(choices);
			        Game.showChoice(Game.getInstance(), choices, command[7], this, true, "");
			        return;
			      case 14:
			        if(Game.getInstance().getActiveMenu() != null) {
			          Game.getInstance().getActiveMenu().close();
			        }
			        break;
			      case 15:
			        target = Game.sprites[command[1]];
			        // Disables the target's script and resets it to action 0.
			        target.setFlag(8, true);
			        target.setAction((byte)0);
			        break;
			      case 16:
			        target = Game.sprites[command[1]];
			        target.setFlag(8, false);
			        break;
			      case 17:
			        // Walks sprite command[1] to (command[2], command[3]); this script waits
			        // until it arrives.
			        target = Game.sprites[command[1]];
			        target.targetX = command[2];
			        target.targetY = command[3];
			        target.speedDivisor = (byte)command[4];
			        target.startPose = (byte)command[5];
			        target.moveState = 0;
			        // update finds the waiting sprite by looking up spawnId in Game.sprites, so
			        // this sprite's spawnId must be its index there.
			        target.linkedIndex = this.spawnId;
			        target.pathing = true;
			        this.waiting = true;
			        return;
			      case 18:
			        target = Game.sprites[command[1]];
			        target.posX = command[2];
			        target.drawY = command[3];
			        target.posY = target.drawY;
			        break;
			      case 19:
			        target = Game.sprites[command[1]];
			        target.setFlag(1 << command[2], command[3] == 1);
			        break;
			      case 20:
			        target = Game.spawnSprite(command[2], 0, null);
			        target.posX = command[3];
			        target.drawY = command[4];
			        target.posY = target.drawY;
			        // The new sprite gets bits 64, 16 and 4 cleared, so it updates and draws.
			        target.resetState();
			        break;
			      case 21:
			        Game.playEffect(command[1], command[2]);
			        break;
			      case 22:
			        Game.stopEffect();
			        break;
			      case 23:
			        Game.leaveScene();
			        return;
			      case 24:
			        this.waiting = true;
			        Game.openPanelFor(this);
			        return;
			      case 25:
			        this.waiting = true;
			        Game.openDialogFor(this);
			        return;
			      case 26:
			        enterLevel(command[3], command[4], command[5], command[6], command[7] == 1);
			        return;
			      case 27:
			        // A command[2] of 0 passes true to scrollToX and scrollToY; any other value
			        // passes false. An empty sprite slot falls back to the player.
			        if(command[2] == 0) {
			          Game.cameraTarget = Game.sprites[command[1]];
			          if(Game.cameraTarget == null) {
			            Game.cameraTarget = player;
			          }

			          Game.getInstance().scrollToX(Game.cameraTarget.posX, 0, 0, true);
			          Game.getInstance().scrollToY(Game.cameraTarget.posY, 0, 0, true);
			          Game.getInstance().updateCamera();
			        } else {
			          Game.cameraTarget = Game.sprites[command[1]];
			          if(Game.cameraTarget == null) {
			            Game.cameraTarget = player;
			          }

			          Game.getInstance().scrollToX(Game.cameraTarget.posX, 0, 0, false);
			          Game.getInstance().scrollToY(Game.cameraTarget.posY, 0, 0, false);
			          Game.getInstance().updateCamera();
			        }
			        break;
			      case 28:
			        Game.getInstance().panCamera(command[1], command[2]);
			        break;
			      case 29:
			        Game.vars[command[1]] = 0;
			        if(Game.stageCleared) {
			          Game.vars[command[1]] = 1;
			        }

			        this.nextCommand();
			        return;
			      case 30:
			        Game.vars[command[1]] = 0;
			        if(Game.bonusCleared) {
			          Game.vars[command[1]] = 1;
			        }

			        this.nextCommand();
			        return;
			      case 31:
			        this.nextCommand();
			        return;
			      case 32:
			        if(Game.slots[command[1]].sprite != null) {
			          Game.removeSprite(Game.slots[command[1]].sprite);
			          Game.slots[command[1]].sprite.markDone();
			        }

			        target = Game.spawnSprite(command[2], 0, null);
			        Game.slots[command[1]].sprite = target;
			        // Slot 2 places the sprite at x 38. Any other slot places it at x 202 and
			        // mirrors it with flag 1. Both use y 234.
			        if(command[1] == 2) {
			          target.posX = 38;
			          target.drawY = 234;
			        } else {
			          target.posX = 202;
			          target.drawY = 234;
			          target.setFlag(1, true);
			        }

			        target.posY = target.drawY;
			        target.setFlag(16, command[3] == 1);
			        break;
			      case 33:
			        Game.slots[command[1]].sprite.setFlag(16, false);
			        break;
			      case 35:
			        Game.getInstance().finishStage();
			        break;
			      case 36:
			        boolean advanceRound = false;
			        // vars[4] is the round counter. With roundLimit 3, rounds 0 and 1 advance and
			        // reload through state 7, and round 2 is the last. In timed mode, reaching
			        // targetScore goes to the result state first. Branches that change state
			        // return without stepping.
			        if(Game.timedMode) {
			          if(Game.scores[0] >= Game.targetScore) {
			            Game.getInstance().stopRound();
			            Game.getInstance().changeState(Game.STATE_RESULT, 6, null);
			          } else if(Game.vars[4] >= Game.roundLimit - 1) {
			            Game.getInstance().finishStage();
			            this.nextCommand();
			          } else {
			            advanceRound = true;
			          }
			        } else {
			          if(Game.vars[4] >= Game.roundLimit - 1) {
			            Game.awardValues[13] = 1;
			            Game.awardFlags[13] = true;
			            Game.vars[4] = 0;
			            Game.getInstance().stopRound();
			            Game.getInstance().changeState(Game.STATE_RESULT, 6, null);
			          } else {
			            advanceRound = true;
			          }
			        }

			        if(advanceRound) {
			          Game.vars[4]++;
			          Game.levelChangePending = true;
			          Game.getInstance().stopRound();
			          Game.getInstance().changeState(Game.STATE_LOAD, 7, null);
			          return;
			        }
			        return;
			      case 37:
			        Game.backLayer = null;
			        Game.releaseAll(Game.backLayerFiles);
			        Game.releaseAll(Game.midLayerFiles);
			        Game.releaseAll(Game.frontLayerFiles);
			        // Loads the back, middle and front layers of set command[1] after releasing
			        // all three lists.
			        Game.backLayer = Game.loadLayer(Game.backLayerFiles[command[1]]);
			        Game.midLayer = Game.loadLayer(Game.midLayerFiles[command[1]]);
			        Game.frontLayer = Game.loadLayer(Game.frontLayerFiles[command[1]]);
			        break;
			      case 38:
			        Game.scriptHalted = true;
			        return;
			      case 39:
			        if(!Game.introSeen) {
			          Game.showIntro(Game.getInstance(), this);
			          this.waiting = true;
			          return;
			        }
			        break;
			      case 40:
			        // Stores 0 in timed mode and 1 otherwise.
			        Game.vars[command[1]] = (short)(Game.timedMode?0:1);
			        break;
			      case 41:
			        boolean cleared = false;
			        if(Game.timedMode && Game.scores[0] >= Game.targetScore) {
			          cleared = true;
			        } else if(!Game.timedMode && Game.vars[4] >= Game.roundLimit - 1 && Game.stageCleared) {
			          cleared = true;
			        }

			        Game.vars[command[1]] = (short)(cleared?1:0);
			        break;
			      case 42:
			        Game.targetScore = command[1];
			        break;
			      default:
			        break;
			      }

			      this.nextCommand();
			    }
			  }

			  /**
			   * Runs the next row at once through recursion, so each instant command adds one Java
			   * call level. The same length - 1 end rule as advanceScriptStep applies.
			   */
			  private void nextCommand() {
			    this.waiting = false;
			    ++this.scriptStep;
			    if(this.scriptStep < Game.scripts[this.scriptIndex].length - 1) {
			      this.runScriptCommand(Game.scripts[this.scriptIndex][this.scriptStep]);
			    } else {
			      this.popScript();
			    }

			  }

			  /**
			   * Ops 0 to 5 are <, <=, >, >=, == and !=. Any other op yields false, so command 3
			   * takes its jump.
			   */
			  private static boolean compare(int value, int op, int operand) {
			    switch(op) {
			    case 0:
			      if(value < operand) {
			        return true;
			      }

			      return false;
			    case 1:
			      if(value <= operand) {
			        return true;
			      }

			      return false;
			    case 2:
			      if(value > operand) {
			        return true;
			      }

			      return false;
			    case 3:
			      if(value >= operand) {
			        return true;
			      }

			      return false;
			    case 4:
			      if(value == operand) {
			        return true;
			      }

			      return false;
			    case 5:
			      if(value != operand) {
			        return true;
			      }

			      return false;
			    default:
			      return false;
			    }
			  }

			  // applies a script arithmetic operation to a script variable value
			  private static short calc(int value, int op, int operand) {
			    // Ops 1 and 6 both add, and ops 0, 7 and 11 ignore value. Ops 4 and 5 throw
			    // ArithmeticException on a zero operand. Only results above Short.MAX_VALUE throw
			    // here; lower results are narrowed by the cast, so -40000 becomes 25536.
			    int result = value;
			    switch(op) {
			    case 0:
			      result = operand;
			      break;
			    case 1:
			      result = value + operand;
			      break;
			    case 2:
			      result = value - operand;
			      break;
			    case 3:
			      result = value * operand;
			      break;
			    case 4:
			      result = value / operand;
			      break;
			    case 5:
			      result = value % operand;
			      break;
			    case 6:
			      result = value + operand;
			      break;
			    case 7:
			      result = Math.abs(operand);
			      break;
			    case 8:
			      result = value & operand;
			      break;
			    case 9:
			      result = value | operand;
			      break;
			    case 10:
			      result = value ^ operand;
			      break;
			    case 11:
			      result = ~operand;
			      break;
			    case 12:
			      result = value << operand;
			      break;
			    case 13:
			      result = value >> operand;
			    }

			    if(result > Short.MAX_VALUE) {
			      throw new NumberFormatException("script");
			    } else {
			      return (short)result;
			    }
			  }

			  /**
			   * Screen position is the world position minus the camera. With frame flag 4, a 24 by
			   * 5 shadow centred on posX sits on the ground line posY whenever drawY is lifted
			   * away from it.
			   */
			  public final void paint(Graphics g) {
			    if(!this.hasFlag(80) && (this.frame.flags & 1) == 0) {
			      int screenX = this.posX - Game.getInstance().cameraX;
			      int screenY = this.drawY - Game.getInstance().cameraY;
			      if((this.frame.flags & 4) != 0 && this.drawY != this.posY) {
			        g.setColor(0x48475A);
			        g.fillRoundRect(screenX - 12, this.posY - Game.getInstance().cameraY - 5, 24, 5, 8, 8);
			      }

			      this.frame.draw(g, this.tileIds, screenX, screenY, this.poseData[0], this.hasFlag(1), false);
			    }
			  }

			  /**
			   * Sets bits 64 and 4, so update stops. Game is notified because bit 64 is included.
			   */
			  private void markDone() {
			    this.setFlag(68, true);
			  }

			  /**
			   * Adds the offsets to the position in the reused hitBox array. For example, baseBox
			   * {-8,-16,8,0} at (100,50) gives {92,34,108,50}.
			   */
			  private short[] computeHitBox() {
			    this.hitBox[0] = (short)(this.baseBox[0] + this.posX);
			    this.hitBox[1] = (short)(this.baseBox[1] + this.posY);
			    this.hitBox[2] = (short)(this.baseBox[2] + this.posX);
			    this.hitBox[3] = (short)(this.baseBox[3] + this.posY);
			    return this.hitBox;
			  }

			  private boolean overlapsBox(int px, int py, short[] box) {
			    // The bounds are inclusive. A blocked sprite or a null box never overlaps.
			    return !this.blocked && box != null && px <= box[2] && py <= box[3] && px >= box[0] && py >= box[1];
			  }

			  public final void setPose(int pose, boolean force, boolean repeat) {
			    // Non-short-circuit | still tests both. Without force, asking for the current pose
			    // keeps playback running, so calling setPoseOnce(0) every tick restarts the pose
			    // only once.
			    if(force | pose != this.poseData[1]) {
			      this.poseData[1] = pose;
			      this.poseData[3] = 0;
			      this.poseData[2] = 0;
			      this.poseData[0] = this.frame.startFrame(this.poseData[1], this.poseData[2]);
			      this.finished = false;
			      this.repeat = repeat;
			      this.dirty = true;
			    }

			  }

			  /**
			   * On the tick after a pose change the first frame stays as is. Later ticks advance
			   * the pose and record whether it has finished.
			   */
			  public final void refreshPose() {
			    if(this.dirty) {
			      this.dirty = false;
			    } else {
			      this.finished = this.frame.advance(this.poseData, this.repeat);
			    }

			  }

			  /**
			   * Draws at the given coordinates. Only bit 16 hides the sprite, and flag 1 or mirror
			   * flips it.
			   */
			  public final void paint(Graphics g, int x, int y, boolean mirror) {
			    if(!this.hasFlag(16)) {
			      this.frame.draw(g, this.tileIds, x, y, this.poseData[0], this.hasFlag(1) || mirror, false);
			    }
			  }

			  /**
			   * Reads byte 1 of the 5-byte actionData record at index pose. Without force,
			   * repeated calls with the same pose keep its animation running.
			   */
			  public final void paintWithOffset(Graphics g, int x, int y, int pose, int offset, boolean mirror, boolean extra) {
			    this.setPose(pose, false, true);
			    if(offset != 0) {
			      // packed result: x offset in the high 16 bits, y offset in the low 16 bits
			      int packed = Game.computeOffset(offset, 0, this.frame.actionData[1 + pose * 5] & 255, 1);
			      // A packed value of 0x0003FFFE subtracts 3 from x and -2 from y: both halves
			      // are sign-extended.
			      x -= (packed & -65536) >> 16;
			      y -= (short)packed;
			    }

			    this.paint(g, x, y, mirror);
			  }

			  public final int getPose() {
			    return this.poseData[1];
			  }

			  /**
			   * The edges are inclusive, so touching rectangles count: (0,0,10,10) and (10,0,5,5)
			   * overlap because 10 <= 0 + 10.
			   */
			  public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
			    return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
			  }

			  private void clearPose() {
			    this.poseData[0] = 0;
			    this.poseData[1] = 0;
			    this.poseData[2] = 0;
			    this.poseData[3] = 0;
			    this.dirty = false;
			  }

			  /**
			   * Plays the pose once, and does not restart it if it is already the current pose.
			   */
			  private void setPoseOnce(int pose) {
			    this.setPose(pose, false, false);
			  }
	
}
