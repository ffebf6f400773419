/*
 * Runs one loaded level as a state machine held in `state`. `updateState` advances scripts, dialog
 * or the battle, and `paintState` draws the current state, reads keys and finishes fade-based
 * transitions. `load` reads the level entry into triggers, actor records, per-cell trigger and
 * actor lists, dialog texts and byte-code scripts, and `rebuildView` then spawns the party and the
 * actors of the cell under the camera. While the player roams, `refreshCellActors` checks the
 * current cell's triggers, rebuilds a draw list sorted by Y and updates the sprites.
 * `followCamera` moves the camera and swaps actors when the view enters another cell. Positions
 * and camera values are fixed point with 10 fractional bits, so 1024 units make one pixel.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameLevel {
	/**
	 * Shared by every level instance; `load` replaces it, and `releaseLevel` releases it.
	 */
	public static Stage tileMap;
	/**
	 * Indexed by sprite sheet index. Each pool is created once by `loadActorPool` and its sprites
	 * are reused by `spawnActor`, which picks the first inactive one.
	 */
	public static Sprite[][] actorPools = new Sprite[24][];
	/**
	 * Scratch list of actor ids that `updateCellTransition` spawns after its removals are done; it
	 * holds at most 40 ids per transition.
	 */
	private static byte[] pendingIds = new byte[40];
	
	/**
	 * Active actors sorted by ascending `posY` so that sprites lower on screen paint over higher
	 * ones. `drawCount` gives the used length.
	 */
	private static Sprite[] drawList = new Sprite[40];
	
	private static int drawCount;
	/**
	 * Dialog sequence position: the owning actor (-1 once the sequence ends), the dialog group,
	 * and the line within that group.
	 */
	public static int sequenceActorIndex;
	public static int sequenceParam;
	public static int sequenceGroup;
	public static int sequenceStep;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Index into `actors` of the speaker for `dialogText`, set by `readString`.
	 */
	public static int textActorIndex;
	/**
	 * Non-null while a script speech bubble is shown. Pressing key 16 in `drawSpeechAndAdvance`
	 * clears it, and script opcode 6 waits for that.
	 */
	public static String dialogText;
	public static int textProgress;
	
	/**
	 * Camera limits in fixed point, copied from the tile map by `updateViewBounds`. The max values
	 * are the far edges, so `clampCamera` subtracts the view size from them.
	 */
	public static int minCameraX;
	public static int maxCameraX;
	public static int minCameraY;
	public static int maxCameraY;
	/**
	 * Screen size in fixed point, set in `load`.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Top-left corner of the view in fixed point.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Used only when there is no follow target: `followCamera` adds these each tick, and script
	 * opcode 3 sets them.
	 */
	public static int cameraVelX;
	public static int cameraVelY;
	/**
	 * Destination in pixels for a map change; applied to the player when the fade in state 6
	 * completes.
	 */
	public static int targetX;
	public static int targetY;
	
	public static SpriteSheet2 frameSprites;
	public static SpriteSheet2 iconSprites;
	/**
	 * `saveData` holds the player's own bytes, written in `advanceStage` and read back by
	 * `player.restore`. `restoreData` uses the `buildSaveData` layout; null makes `rebuildView`
	 * keep the positions from the data records.
	 */
	public static byte[] saveData;
	public static byte[] restoreData;
	public MainCanvas canvas;
	/**
	 * 0 free roam, 1 to 3 script running, 4 actor dialog, 6 and 7 map-change fades, 8 status
	 * screen, 9 to 14 entering, running and leaving a battle, 15 and 16 gem reward, 17 to 19
	 * confirm prompts, 20 game over.
	 */
	public int state;
	/**
	 * The first `actorCount` entries correspond to data records. `spawnActor` looks for free
	 * entries for actors without a record only from `actorCount` upward.
	 */
	public Sprite[] actors;
	public int actorCount;
	/**
	 * Cell size in pixels. A cell index is row times the number of columns plus column, with
	 * columns equal to world width divided by `cellWidth`.
	 */
	private int cellWidth;
	private int cellHeight;
	/**
	 * Per cell, the indices into `triggers` to test while roaming; null when the cell has none.
	 */
	private byte[][] cellTriggers;
	/**
	 * Per cell, actor data ids. The merge in `updateCellTransition` needs each list in ascending
	 * order.
	 */
	private byte[][] cellActors;
	private int cellCount;
	private int currentCell;
	private int partyCount;
	/**
	 * Data ids of actors spawned by `rebuildView` and never removed on cell changes;
	 * `buildSaveData` saves their position and frame.
	 */
	private byte[] partyIds;
	/**
	 * Each record has 18 fixed bytes plus extra bytes. Byte 0 is the trigger type, bytes 10 to 17
	 * are the rectangle as four 2-byte values, and bytes 18 and up are type parameters.
	 */
	private byte[][] triggers;
	/**
	 * `checkTrigger` skips an index whose flag is set, and `fireTrigger(idx, false)` clears it.
	 */
	private boolean[] triggerFired;
	/**
	 * Byte 0 is the pool type, bytes 1 to 4 the start position, and byte 5 the frame and flag
	 * bits. For actor 0, bytes 7 to 9 are the home map and tile. Bytes 10 to 12 are battle stats.
	 */
	public byte[][] actorData;
	private String[] actorNames;
	private byte[] dialogCounts;
	private byte[][] dialogSpeakers;
	/**
	 * Per actor, per dialog group, entries that `drawDialogLine` splits into a text index and a
	 * speaker flag.
	 */
	private short[][][] dialogLines;
	/**
	 * Story progress value. Triggers compare against it, script opcode 12 and trigger type 2 set
	 * it, and it is saved in the save data.
	 */
	public int storyFlag;
	private String[] dialogTexts;
	/**
	 * Byte-code scripts. `scriptIndex` is -1 when none is running, and `scriptPos` is the offset
	 * of the next opcode.
	 */
	private byte[][] scripts;
	private int scriptIndex = -1;
	private int scriptPos;

	/**
	 * The first `condCount` entries of `condPositions` are script offsets of the opcodes started
	 * in the last step. `allConditionsMet` rechecks them every tick, up to 10 per step.
	 */
	private int condCount;
	private boolean inBranch;
	private int[] condPositions;
	/**
	 * Ticks spent in the waiting state 2, compared by opcode 10 and reset whenever instructions
	 * run.
	 */
	private int waitTicks;
	/**
	 * Actor the camera tracks; null switches `followCamera` to `cameraVelX`/`cameraVelY`.
	 */
	private static Sprite followTarget;
	public static ArenaFighter player;
	public static General enemy;
	public static Card popup;

	public static String defaultName = "无名氏";

	/**
	 * Instances come only from `load`; `condPositions` caps the conditions a single step or block
	 * can wait on at 10.
	 */
	private GameLevel() {
		this.condCount = 0;
		this.condPositions = new int[10];
	}

	/**
	 * Reads a 2-byte little-endian operand of the running script at `scriptPos` and moves past it.
	 */
	public int readScriptShort() {
		int result = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], this.scriptPos, 2);
		this.scriptPos += 2;
		return result;
	}
	
	/**
	 * A negative id means "no script", which trigger bytes use to skip a case. Every non-null
	 * actor except index 0 is re-initialised, and the first instruction runs right away with state
	 * 1.
	 */
	public boolean startScript(int scriptId) {
		if (scriptId < 0) {
			return false;
		} else {
			this.scriptIndex = scriptId;
			this.scriptPos = 0;
			this.condCount = 0;

			for (int i = 1; i < this.actorCount; ++i) {
				if (this.actors[i] != null) {
					this.actors[i].init();
				}
			}

			this.state = 1;
			this.runScript();
			return true;
		}
	}
	
	/**
	 * Called once per update in states 1 to 3. States 1 and 3 execute the next instruction. State
	 * 2 counts a tick and moves to 3 only when every recorded condition holds. Reaching the end of
	 * the script clears `scriptIndex` and returns to free roam.
	 */
	public void runScript() {
		if (this.scriptIndex == -1) {
			this.state = 0;
		} else if (this.scriptPos >= this.scripts[this.scriptIndex].length) {
			this.scriptIndex = -1;
			this.state = 0;
		} else if (this.state == 2) {
			++this.waitTicks;
			if (this.allConditionsMet()) {
				this.state = 3;
			}
		} else {
			this.executeInstruction();
		}
	
	}
	
	// Opcode 0 opens a block of instructions that run together until opcode 1.
	public void executeInstruction() {
		// Inside a block the reset is skipped, so the conditions of all the block's opcodes
		// collect and are waited on together.
		if (!this.inBranch) {
			this.condCount = 0;
		}
	
		int x;
		int y;
		switch (this.scripts[this.scriptIndex][this.scriptPos]) {
		case 0:
			++this.scriptPos;
			// The loop stops when the next opcode is 1 and leaves it in place. Because `inBranch`
			// stays true until that opcode runs on a later step, that step keeps `condCount` and
			// rechecks the block's conditions once more.
			for (this.inBranch = true; this.scripts[this.scriptIndex][this.scriptPos] != 1; this.executeInstruction()) {
	
			}
			break;
		case 1:
			++this.scriptPos;
			this.inBranch = false;
			break;
		case 2:
			// Every opcode stores its own offset before stepping past the opcode byte, so
			// `checkCondition` can re-read the operands later.
			this.condPositions[this.condCount++] = this.scriptPos++;
			this.tileMap.resetTiles();
			x = this.readScriptShort();
			y = this.readScriptShort();
			// Jumps the camera to the pixel position with no gradual move; the condition check
			// treats this opcode as done at once.
			cameraX = x << 10;
			cameraY = y << 10;
			break;
	
		case 3:
			this.condPositions[this.condCount++] = this.scriptPos++;
			// The operands are read only to advance; `checkCondition` re-reads them and moves the
			// camera there step by step.
			x = this.readScriptShort();
			y = this.readScriptShort();
			break;
	
		case 4:
			this.condPositions[this.condCount++] = this.scriptPos++;
			int actorId = this.readScriptShort();
			x = this.readScriptShort();
			y = this.readScriptShort();
			// An actor already present is reactivated; otherwise it is spawned from its data
			// record, then placed at the pixel position.
			if (this.actors[actorId] != null) {
				this.actors[actorId].active = true;
			} else {
				this.spawnActor(-1, actorId);
			}
	
			this.actors[actorId].posX = x << 10;
			this.actors[actorId].posY = y << 10;
			break;
		case 5:
			this.condPositions[this.condCount++] = this.scriptPos++;
			// Actor id and target are skipped here and handled by `checkCondition`, which walks
			// the actor there.
			this.readScriptShort();
			this.readScriptShort();
			this.readScriptShort();
			break;
	
		case 6:
			this.condPositions[this.condCount++] = this.scriptPos++;
			int nameIdx = this.readScriptShort();
			int textLen = this.readScriptShort();
			// The text follows inline as `textLen` bytes of 2-byte characters, so `scriptPos` is
			// moved past them. The script then waits until the bubble is dismissed.
			this.dialogText = this.readString(nameIdx, this.scripts[this.scriptIndex], this.scriptPos, textLen);
			this.scriptPos += textLen;
			break;

		case 7:
			this.condPositions[this.condCount++] = this.scriptPos++;
			int actor = this.readScriptShort();
			int frame = this.readScriptShort();
			// The low 8 bits select the frame and bit 15 becomes bit 31. For example, 0x8003 gives
			// 0x80000003.
			int frameValue = frame & 0x000000FF;
			if ((frame & 0x00008000) != 0) {
				frameValue |= 0x80000000;
			}
			this.actors[actor].setFrame(frameValue);
			break;

		case 8:
			this.condPositions[this.condCount++] = this.scriptPos++;
			int enemy = this.readScriptShort();
			startBattle(this.actors[0], this.actors[enemy]);
			// Returns before the common tail so that state 9, set by `startBattle`, is kept
			// instead of being replaced by the waiting state.
			return;
		case 9:
			this.condPositions[this.condCount++] = this.scriptPos++;
			x = this.readScriptShort();
			y = this.readScriptShort();
			int eventType = this.readScriptShort();
			this.onActorEvent(this.actors[x], this.actors[y], eventType);
			break;

		case 10:
			this.condPositions[this.condCount++] = this.scriptPos++;
			this.readScriptShort();
			// The wait length is re-read by `checkCondition`, and `waitTicks` counts from here.
			this.waitTicks = 0;
			break;
		case 11:
			this.condPositions[this.condCount++] = this.scriptPos++;
			int tag = this.readScriptShort();
			Sprite target = null;
			// A negative tag clears the follow target, which hands the camera to the velocity
			// fields for opcode 3 pans.
			if (tag >= 0) {
				target = this.actors[tag];
			}

			setFollowTarget(target);
			break;

		case 12:
			this.condPositions[this.condCount++] = this.scriptPos++;
			this.storyFlag = this.readScriptShort();
			break;
		default:
			// An unknown opcode returns to free roam and leaves `scriptIndex` and `scriptPos`
			// unchanged.
			this.state = 0;
			return;
		}

		// Every handled opcode except 8 ends in the waiting state with a fresh tick count.
		this.waitTicks = 0;
		this.state = 2;
	}
	
	/**
	 * Returns whether the opcode at `pos` has finished. Opcodes that act at once always return
	 * true. Moves go 6 pixels (6144 units) per tick, X before Y, and snap to the target once
	 * within that distance. For example, with the camera 20 pixels right of the target, it gets
	 * -6144 velocity until the gap falls under 6 pixels, then snaps.
	 */
	public boolean checkCondition(int pos) {
		int x;
		int y;
		Sprite sprite;
		switch (this.scripts[this.scriptIndex][pos]) {
		case 2:
		case 4:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
			break;
		case 3:
			++pos;
			x = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], pos, 2);
			pos += 2;
			y = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], pos, 2);
			pos += 2;
			x <<= 10;
			y <<= 10;
			// The camera moves by these velocities only in `followCamera` with no follow target,
			// so a pan needs opcode 11 with a negative tag first.
			if (cameraX > x) {
				if (cameraX - x > 6144) {
					cameraVelX = -6144;
				} else {
					cameraX = x;
					cameraVelX = 0;
				}

				return false;
			}

			if (cameraX < x) {
				if (x - cameraX > 6144) {
					cameraVelX = 6144;
				} else {
					cameraX = x;
					cameraVelX = 0;
				}

				return false;
			}

			if (cameraY > y) {
				if (cameraY - y > 6144) {
					cameraVelY = -6144;
				} else {
					cameraY = y;
					cameraVelY = 0;
				}

				return false;
			}

			if (cameraY < y) {
				if (y - cameraY > 6144) {
					cameraVelY = 6144;
				} else {
					cameraY = y;
					cameraVelY = 0;
				}

				return false;
			}
			break;
		case 5:
			++pos;
			int actorId = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], pos, 2);
			pos += 2;
			x = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], pos, 2);
			pos += 2;
			y = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], pos, 2);
			pos += 2;
			sprite = this.actors[actorId];
			x <<= 10;
			y <<= 10;
			// The speed is set on the sprite and the position is re-tested each tick until it
			// snaps exactly onto the target.
			if (sprite.posX > x) {
				if (sprite.posX - x > 6144) {
					sprite.speedX = -6144;
				} else {
					sprite.posX = x;
					sprite.speedX = 0;
				}

				return false;
			}

			if (sprite.posX < x) {
				if (x - sprite.posX > 6144) {
					sprite.speedX = 6144;
				} else {
					sprite.posX = x;
					sprite.speedX = 0;
				}

				return false;
			}

			if (sprite.posY > y) {
				if (sprite.posY - y > 6144) {
					sprite.speedY = -6144;
				} else {
					sprite.posY = y;
					sprite.speedY = 0;
				}

				return false;
			}

			if (sprite.posY < y) {
				if (y - sprite.posY > 6144) {
					sprite.speedY = 6144;
				} else {
					sprite.posY = y;
					sprite.speedY = 0;
				}

				return false;
			}
			break;
		case 6:
			// Waits until the player dismisses the speech bubble from opcode 6.
			if (this.dialogText != null) {
				return false;
			}
			break;
		case 10:
			++pos;
			int ticks = GameMIDlet.bytesToIntLE(this.scripts[this.scriptIndex], pos, 2);
			pos += 2;
			if (this.waitTicks < ticks) {
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}
	
	public boolean allConditionsMet() {
		boolean met = true;

		// `checkCondition` is called for every entry with no short-circuit, because it also steps
		// camera and actor moves, and each pending move must advance every tick.
		for (int i = 0; i < this.condCount; ++i) {
			boolean condition = this.checkCondition(this.condPositions[i]);
			met = met && condition;
		}

		return met;
	}
	
	/**
	 * Tests the trigger's rectangle against the player and fires it on overlap.
	 */
	public boolean checkTrigger(byte triggerIdx) {
		if (this.triggerFired[triggerIdx]) {
			return false;
		} else {
			int x1 = GameMIDlet.bytesToIntLE(this.triggers[triggerIdx], 10, 2);
			int y1 = GameMIDlet.bytesToIntLE(this.triggers[triggerIdx], 12, 2);
			int x2 = GameMIDlet.bytesToIntLE(this.triggers[triggerIdx], 14, 2);
			int y2 = GameMIDlet.bytesToIntLE(this.triggers[triggerIdx], 16, 2);
			if (player.overlaps(x1, y1, x2, y2)) {
				this.fireTrigger(triggerIdx, true);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * With `fire` false this only clears the trigger's fired flag. Type 0 runs a script chosen by
	 * comparing `storyFlag` with byte 18: less picks byte 19, equal picks byte 20, greater picks
	 * byte 21, so with byte 18 = 3 and `storyFlag` 3 the script in byte 20 runs. Type 1 changes
	 * map, type 2 raises a player stat, and type 3 ends the stage.
	 */
	public void fireTrigger(int triggerIdx, boolean fire) {
		int nextMap;
		if (!fire) {
			this.triggerFired[triggerIdx] = false;
		} else {
			switch (this.triggers[triggerIdx][0]) {
			case 0:
				if (this.storyFlag < this.triggers[triggerIdx][18]) {
					this.startScript(this.triggers[triggerIdx][19]);
				} else if (this.storyFlag == this.triggers[triggerIdx][18]) {
					this.startScript(this.triggers[triggerIdx][20]);
				} else {
					this.startScript(this.triggers[triggerIdx][21]);
				}
				break;
			case 1:
				boolean result = false;
				// Byte 19 is the comparison: 0 means below byte 18, 1 means equal to it, 2 means
				// at least it. Any other value never changes map.
				switch (this.triggers[triggerIdx][19]) {
				case 0:
					if (this.storyFlag < this.triggers[triggerIdx][18]) {
						result = true;
					}
					break;
				case 1:
					if (this.storyFlag == this.triggers[triggerIdx][18]) {
						result = true;
					}
					break;
				case 2:
					if (this.storyFlag >= this.triggers[triggerIdx][18]) {
						result = true;
					}
					break;
				}
				if (result) {
					// Masking treats the tile coordinate as unsigned, so byte -56 becomes tile
					// 200; multiplying by the tile size gives pixels.
					int destX = 0xff & this.triggers[triggerIdx][21];
					destX *= this.tileMap.tileWidth();
					int destY = 0xff & this.triggers[triggerIdx][22];
					destY *= this.tileMap.tileHeight();
					nextMap = this.triggers[triggerIdx][20];
					// The map switches now, while the player is moved only after the fade in state
					// 6 finishes.
					this.tileMap.setMap(nextMap);
					this.beginMoveTo(destX, destY);
				}
				break;

			case 2:
				nextMap = this.triggers[triggerIdx][18];
				int key = this.triggers[triggerIdx][19];
				int value = this.triggers[triggerIdx][20];
				// Applies only while `storyFlag` equals byte 18 and the stat at index byte 19
				// exceeds byte 20. It then sets `storyFlag` to byte 21 and adds byte 22 to that
				// stat.
				if ((this.storyFlag == nextMap) && (this.player.baseStats[key] > value)) {
					this.storyFlag = this.triggers[triggerIdx][21];
					this.player.baseStats[key] += this.triggers[triggerIdx][22];
					player.recalcStats();
				}
				break;

			case 3:
				nextMap = this.triggers[triggerIdx][18];
				if (this.storyFlag == nextMap) {
					this.advanceStage();
				}
				break;
			}

		}
	}
	
	/**
	 * Draws the current state and handles its keys. Transitions that wait for a finished fade
	 * happen here. Integer.MIN_VALUE is the key under the left-hand label, and 0x40000000 the key
	 * under the right-hand one.
	 */
	public void paintState(Graphics g) {
		int key;
		switch (this.state) {
		case 0:
			this.drawWorld(g);
			g.setColor(255, 255, 255);
			// Soft-key icons for the two labelled keys; left opens the main menu and right the
			// status screen.
			iconSprites.draw(g, 3, 198, 36, 0, 0);
			iconSprites.draw(g, 162, 196, 37, 0, 0);
			key = this.canvas.popKey();
			if (Integer.MIN_VALUE == key) {
				this.enterMainMenu();
				return;
			}

			if (0x40000000 == key) {
				this.openStatus();
			}
			break;
		case 1:
		case 2:
		case 3:
			this.drawWorld(g);
			break;
		case 4:
			this.drawWorld(g);
			this.drawDialogLine(g);
			break;
		default:
			break;
		case 6:
			this.drawWorld(g);
			// The screen is covered once the fade-in finishes. The player is then moved to the
			// stored target, and the view, camera and actors are rebuilt before fading back out in
			// state 7.
			if (this.canvas.stepFadeIn(g)) {
				this.player.posX = this.targetX << 10;
				this.player.posY = this.targetY << 10;
				this.tileMap.resetTiles();
				this.updateViewBounds();
				this.centerCameraOn(this.player.posX, this.player.posY);
				this.followCamera();
				this.refreshCellActors();
				this.state = 7;
			}
			break;
		case 7:
			this.drawWorld(g);
			if (this.canvas.stepFadeOut(g)) {
				this.state = 0;
			}
			break;
		case 8:
			this.player.paintStatus(g);
			break;
		case 9:
			this.drawWorld(g);
			// Behind the covered screen the battle map is shown, the player is placed on the right
			// and the enemy on the left, and the fade back leads to state 11, where `updateState`
			// ticks the battle.
			if (this.canvas.stepFadeIn(g)) {
				this.recenterView();
				this.player.placeAt(140, 136, Integer.MIN_VALUE);
				ArenaFighter.state = 1;
				this.enemy.placeAt(32, 136, 0);
				this.canvas.startFade(2, 255, 255, 255);
				this.state = 10;
			}
			break;
		case 10:
			this.drawBattleScene(g);
			if (this.canvas.stepFadeOut(g)) {
				this.state = 11;
			}
			break;
		case 11:
			this.drawBattleScene(g);
			break;
		case 12:
			this.drawBattleScene(g);
			if (this.canvas.stepFadeIn(g)) {
				// Scenery actors of kind 15 are removed and re-spawned from the current cell's
				// records, so they come back as their data describes after the battle view used
				// them.
				for (int i = 0; i < this.actors.length; ++i) {
					if (this.actors[i] != null && this.actors[i].active && this.actors[i].kind == 15) {
						this.actors[i].deactivate();
						this.actors[i] = null;
					}
				}

				for (int i = 0; this.cellActors[this.currentCell] != null
						&& i < this.cellActors[this.currentCell].length; ++i) {
					if (this.actorData[this.cellActors[this.currentCell][i]][0] == 15) {
						this.spawnActor(-1, this.cellActors[this.currentCell][i]);
					}
				}

				this.tileMap.resetTiles();
				this.updateTileViewport();
				this.player.restorePosition();
				this.enemy.restorePosition();
				this.canvas.startFade(2, 255, 255, 255);
				this.state = 13;
			}
			break;
		case 13:
			this.drawWorld(g);
			if (this.canvas.stepFadeOut(g)) {
				// Returning to state 2 lets the interrupted script resume waiting on its
				// conditions.
				this.state = 2;
			}
			break;
		case 14:
			this.drawBattleScene(g);
			if (this.canvas.stepFadeIn(g)) {
				// Used after `handleBattleAction` action 1 switched map, so bounds and camera are
				// recomputed for the new map as well.
				this.tileMap.resetTiles();
				this.updateTileViewport();
				this.player.restorePosition();
				this.enemy.restorePosition();
				this.updateViewBounds();
				this.centerCameraOn(this.player.posX, this.player.posY);
				this.followCamera();
				this.refreshCellActors();
				this.canvas.startFade(2, 255, 255, 255);
				this.state = 13;
			}
			break;
		case 15:
			this.tileMap.paint(g);
			this.player.paint(g, 0, 0);
			this.enemy.paint(g, 0, 0);
			g.setFont(smallFont);
			this.drawRewardPopup(g);
			g.setColor(255, 255, 255);
			this.drawOutlinedText(g, "放弃", 0xFFFFFF, 255, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
			this.drawOutlinedText(g, "确认", 0xFFFFFF, 255, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			key = this.canvas.popKey();
			// A free gem slot exists. The right key throws the new card away, and the left key
			// stores it in the first free slot hidden from the field.
			if (key == 0x40000000) {
				this.popup.deactivate();
				this.popup = null;
				this.state = 12;
			} else if (key == Integer.MIN_VALUE) {
				int freeSlot = this.player.firstFreeSlot();
				this.player.gemSlots[freeSlot] = this.popup;
				this.popup.hidden = true;
				this.popup = null;
				this.state = 12;
			}
			break;
		case 16:
			this.tileMap.paint(g);
			this.player.paint(g, 0, 0);
			this.enemy.paint(g, 0, 0);
			this.drawRewardPopup(g);
			this.drawGemSlots(g);
			g.setColor(255, 255, 255);
			this.drawOutlinedText(g, "取消", 0xFFFFFF, 255, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
			this.drawOutlinedText(g, "丢弃", 0xFFFFFF, 255, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			key = this.canvas.popKey();
			// Keys 1 and 2 move the slot cursor with wrap-around: from 0, key 1 goes to the last
			// slot.
			if (key == 1) {
				--this.player.cursorIndex;
				if (this.player.cursorIndex < 0) {
					this.player.cursorIndex = this.player.gemSlots.length - 1;
				}
			} else if (key == 2) {
				++this.player.cursorIndex;
				if (this.player.cursorIndex >= this.player.gemSlots.length) {
					this.player.cursorIndex = 0;
				}
			} else if (key == 0x40000000) {
				this.popup.deactivate();
				this.popup = null;
				this.player.setGemHighlight(false);
				this.state = 12;
			} else if (key == Integer.MIN_VALUE) {
				// The selected gem is deactivated and replaced by the new card.
				this.player.gemSlots[this.player.cursorIndex].deactivate();
				this.player.gemSlots[this.player.cursorIndex] = null;
				this.player.gemSlots[this.player.cursorIndex] = this.popup;
				this.popup.hidden = true;
				this.popup = null;
				this.player.setGemHighlight(false);
				this.state = 12;
			}
			break;
		case 17:
			this.drawWorld(g);
			this.drawBattleInfo(g);
			g.setColor(255, 255, 255);
			this.drawOutlinedText(g, "取消", 0xFFFFFF, 255, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
			this.drawOutlinedText(g, "确定", 0xFFFFFF, 255, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			key = this.canvas.popKey();
			if (key == 0x40000000) {
				this.state = 0;
			} else if (key == Integer.MIN_VALUE) {
				this.player.clearSlots();
				this.state = 0;
			}
			break;
		case 18:
			this.drawWorld(g);
			this.drawBattleInfo(g);
			this.drawOutlinedText(g, "确定", 0xFFFFFF, 255, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			key = this.canvas.popKey();
			if (key == Integer.MIN_VALUE) {
				this.state = 0;
			}
			break;
		case 19:
			this.drawWorld(g);
			this.drawBattleInfo(g);
			this.drawOutlinedText(g, "取消", 0xFFFFFF, 255, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
			this.drawOutlinedText(g, "确定", 0xFFFFFF, 255, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			key = this.canvas.popKey();
			if (key == 0x40000000) {
				this.state = 0;
			} else if (key == Integer.MIN_VALUE) {
				// The equipment index is derived from the enemy's `tactic` value minus 4.
				this.player.upgradeEquip(this.enemy.tactic - 4);
				this.state = 0;
			}
			break;
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(255, 255, 255);
			g.drawString("游戏结束", 88, 100, Graphics.TOP | Graphics.HCENTER);
			// `player.timer` is reused as a frame counter here; after more than 20 frames the menu
			// opens with entry 1 selected.
			if (++this.player.timer > 20) {
				this.canvas.menuIndex = 1;
				this.canvas.menuTop = 1;
				this.canvas.clearKeys();
				this.canvas.state = MainCanvas.STATE_MENU;
			}
		}

	}
	
	/**
	 * Per-tick logic. Free roam only updates actors and camera, while states 1 to 3 also advance
	 * the script first. Dialog state 4 updates neither actors nor camera, only the dialog keys.
	 * The fade states need nothing here because `paintState` moves them on.
	 */
	public void updateState() {
		switch (this.state) {
		case 0:
			this.refreshCellActors();
			this.followCamera();
			break;
		case 1:
		case 2:
		case 3:
			this.runScript();
			this.refreshCellActors();
			this.followCamera();
			break;
		case 4:
			this.updateDialog();
			return;
		default:
			break;
		case 11:
			this.tickBattle();
		}

	}
	
	public void drawWorld(Graphics g) {
		// Camera fixed point becomes pixels for sprite painting; the bubble is drawn last so it
		// sits above all sprites.
		int x = cameraX >> 10;
		int y = cameraY >> 10;
		this.tileMap.paint(g);
		g.setClip(0, 0, 176, 208);

		for (int i = 0; i < drawCount; ++i) {
			drawList[i].paint(g, x, y);
		}

		if (this.dialogText != null) {
			Sprite sprite = this.actors[textActorIndex];
			this.drawSpeechAndAdvance(g, sprite, this.dialogText);
		}

	}
	
	public void refreshCellActors() {
		// Triggers are tested only while roaming, so running scripts and dialogs are not restarted
		// by the player standing in a trigger area.
		if (this.state == 0) {
			if (this.cellTriggers[this.currentCell] != null) {
				for (int i = 0; i < this.cellTriggers[this.currentCell].length; ++i) {
					this.checkTrigger(this.cellTriggers[this.currentCell][i]);
				}
			}
		}

		// Old references are cleared before rebuilding so the list holds only this tick's active
		// actors.
		for (int i = 0; i < drawCount; ++i) {
			drawList[i] = null;
		}
		drawCount = 0;
		for (int i = 0; i < this.actors.length; ++i) {
			if (this.actors[i] != null && this.actors[i].active) {
				this.addToDrawList(this.actors[i]);
			}
		}

		// Two passes so every actor's `update` runs before any `postUpdate`.
		for (int i = 0; i < drawCount; ++i) {
			drawList[i].update();
		}
		for (int i = 0; i < drawCount; ++i) {
			drawList[i].postUpdate();
		}

	}
	
	// Keeps the draw list sorted by vertical position.
	public void addToDrawList(Sprite sprite) {
		int insertAt;
		int i;
		
		if (drawCount > 0) {
			// Scans back past entries whose `posY` is at least the new one and inserts after the
			// last smaller entry. With Y values 10, 20, 30 and a new 20, the scan stops at 10 and
			// the new sprite goes to index 1, ahead of the old 20.
			for (insertAt = drawCount - 1; insertAt >= 0 && drawList[insertAt].posY >= sprite.posY; --insertAt) {
			}
			++insertAt;
			for (i = drawCount; i > insertAt; --i) {
				drawList[i] = drawList[i - 1];
				drawList[i - 1] = null;
			}
		} else {
			insertAt = 0;
		}

		drawList[insertAt] = sprite;
		++drawCount;
	}

	public void setFollowTarget(Sprite target) {
		followTarget = target;
	}
	
	public void updateTileViewport() {
		// The tile layer scrolls in whole pixels.
		int x = cameraX >> 10;
		int y = cameraY >> 10;
		this.tileMap.scrollTo(x, y);
	}
	
	public void clampCamera() {
		// Max is applied before min, so on a map narrower than the view the camera ends at the
		// minimum.
		if (cameraX > maxCameraX - viewWidth) {
			cameraX = maxCameraX - viewWidth;
		}

		if (cameraX < minCameraX) {
			cameraX = minCameraX;
		}

		if (cameraY > maxCameraY - viewHeight) {
			cameraY = maxCameraY - viewHeight;
		}

		if (cameraY < minCameraY) {
			cameraY = minCameraY;
		}

	}

	public void centerCameraOn(int x, int y) {
		// The extra 16384 units lift the view 16 pixels, so the target sits 16 pixels below the
		// screen centre.
		cameraX = x - viewWidth / 2;
		cameraY = y - viewHeight / 2 - 16384;
		this.clampCamera();
	}
	
	public void refreshView() {
		// Rebuilds actors and camera, then moves the tile layer to match.
		this.rebuildView();
		this.updateTileViewport();
	}
	
	public void followCamera() {
		int dx;
		int dy;
		if (followTarget == null) {
			cameraX += cameraVelX;
			cameraY += cameraVelY;
		} else {
			// The goal uses the same offsets as `centerCameraOn`. When more than 6 pixels away,
			// the camera closes 6 pixels per tick plus the target's own speed, so it can catch a
			// moving target; within 6 pixels it snaps. A 10-pixel gap with a still target takes
			// one 6-pixel step and then a snap.
			dx = followTarget.posX - viewWidth / 2;
			dy = followTarget.posY - viewHeight / 2 - 16384;
			int ddx = cameraX - dx;
			int ddy = cameraY - dy;
			if (ddx > 6144) {
				cameraX -= 6144 - followTarget.speedX;
			} else if (ddx < -6144) {
				cameraX += 6144 + followTarget.speedX;
			} else {
				cameraX = dx;
			}

			if (ddy > 6144) {
				cameraY -= 6144 - followTarget.speedY;
			} else if (ddy < -6144) {
				cameraY += 6144 + followTarget.speedY;
			} else {
				cameraY = dy;
			}
		}

		this.clampCamera();
		// The cell test runs after clamping so it uses the camera position that will actually be
		// shown.
		this.updateCellTransition();
		updateTileViewport();
	}
	
	public void rebuildView() {
		int range;

		// Every pooled sprite is deactivated first, so only the party, the saved state and the
		// current cell's actors come back.
		this.tileMap.resetTiles();
		for (range = 0; range < actorPools.length; ++range) {
			if (actorPools[range] != null) {
				for (int i = 0; i < actorPools[range].length; ++i) {
					actorPools[range][i].active = false;
				}
			}
		}

		for (range = 0; range < this.partyIds.length; ++range) {
			this.spawnActor(-1, this.partyIds[range]);
		}

		// Saved map, story flag and party positions override the defaults before the camera is
		// centred on the player.
		this.restoreSaveData(restoreData);
		this.updateViewBounds();
		followTarget = this.player;
		this.centerCameraOn(followTarget.posX, followTarget.posY);
		// Example: cells of 176 by 208 pixels in a 528-pixel-wide world give 3 columns. A camera
		// at pixel (400, 300) is in row 1, column 2, so cell 5.
		int cellIdx = (cameraY >> 10) / this.cellHeight * (this.tileMap.worldWidth() / this.cellWidth)
				+ (cameraX >> 10) / this.cellWidth;

		if (this.cellActors[cellIdx] != null) {
			for (range = 0; range < this.cellActors[cellIdx].length; ++range) {
				this.spawnActor(-1, this.cellActors[cellIdx][range]);
			}
		}

		// Player stats come from `saveData` after spawning so the restored values are not
		// overwritten by the spawn.
		this.player.restore(saveData);
		if (this.cellTriggers[cellIdx] != null) {
			for (range = 0; range < this.cellTriggers[cellIdx].length; ++range) {
				this.checkTrigger(this.cellTriggers[cellIdx][range]);
			}
		}

		this.currentCell = cellIdx;
	}
	
	// Merges the sorted actor lists of the old and new cell: actors only in the old cell are
	// removed (party members excepted), actors only in the new cell are spawned.
	public void updateCellTransition() {
		int nextCell = (cameraY >> 10) / this.cellHeight * (this.tileMap.worldWidth() / this.cellWidth)
				+ (cameraX >> 10) / this.cellWidth;

		if (nextCell != this.currentCell) {
			int oldIndex = 0;
			int newIndex = 0;
			int pendingCount = 0;

			// Runs while both lists have entries; ids present in both are kept as they are.
			while (this.cellActors[this.currentCell] != null && this.cellActors[nextCell] != null
					&& oldIndex < this.cellActors[this.currentCell].length && newIndex < this.cellActors[nextCell].length) {
				byte oldId = this.cellActors[this.currentCell][oldIndex];
				byte newId = this.cellActors[nextCell][newIndex];
				if (oldId < newId) {
					boolean inParty = false;

					for (int c = 0; c < this.partyIds.length; ++c) {
						if (oldId == this.partyIds[c]) {
							inParty = true;
							break;
						}
					}

					if (this.actors[oldId] != null && !inParty) {
						this.actors[oldId].deactivate();
					}

					++oldIndex;
				} else if (oldId > newId) {
					// New ids are only collected here and spawned after all removals, so pool
					// sprites freed by the removals can be reused.
					pendingIds[pendingCount++] = this.cellActors[nextCell][newIndex++];
				} else {
					++oldIndex;
					++newIndex;
					if (this.actors[oldId] != null && !this.actors[oldId].active) {
						this.actors[oldId].deactivate();
					}
				}
			}

			// Remaining old ids were not in the new cell. Non-party ones are deactivated and their
			// slot cleared.
			while (this.cellActors[this.currentCell] != null && oldIndex < this.cellActors[this.currentCell].length) {
				boolean inParty = false;

				for (int c = 0; c < this.partyIds.length; ++c) {
					if (this.cellActors[this.currentCell][oldIndex] == this.partyIds[c]) {
						inParty = true;
						break;
					}
				}

				if (this.actors[this.cellActors[this.currentCell][oldIndex]] != null && !inParty) {
					this.actors[this.cellActors[this.currentCell][oldIndex]].deactivate();
					this.actors[this.cellActors[this.currentCell][oldIndex]] = null;
				}

				++oldIndex;
			}

			while (this.cellActors[nextCell] != null && newIndex < this.cellActors[nextCell].length) {
				// In this tail loop id 0 is not queued for spawning.
				if (this.cellActors[nextCell][newIndex] != 0) {
					pendingIds[pendingCount++] = this.cellActors[nextCell][newIndex];
				}

				++newIndex;
			}

			for (int i = 0; i < pendingCount; ++i) {
				// Actors still present and active, such as party members, are not spawned twice.
				if (this.actors[pendingIds[i]] == null || !this.actors[pendingIds[i]].active) {
					this.spawnActor(-1, pendingIds[i]);
				}
			}

			this.currentCell = nextCell;
		}
	}

	/**
	 * A negative `poolIndex` takes the pool from byte 0 of the data record. The first inactive
	 * pooled sprite is used. With a data id it loads that record, returning null if loading fails,
	 * and activates under the data id. Without one it activates under the first empty actor index
	 * from `actorCount` up. A full pool gives null.
	 */
	public Sprite spawnActor(int poolIndex, int dataId) {
		if (poolIndex < 0) {
			poolIndex = this.actorData[dataId][0];
		}

		for (int i = 0; i < actorPools[poolIndex].length; ++i) {
			Sprite sprite = actorPools[poolIndex][i];
			if (!sprite.active) {
				if (dataId >= 0) {
					if (!sprite.load(this.actorData[dataId])) {
						return null;
					}

					sprite.activate(dataId);
					return sprite;
				}

				for (int slot = this.actorCount; slot < this.actors.length; ++slot) {
					if (this.actors[slot] == null) {
						sprite.activate(slot);
						return sprite;
					}
				}
			}
		}

		return null;
	}

	public void updateViewBounds() {
		// The tile map reports pixels; they are converted to fixed point to match the camera.
		minCameraX = this.tileMap.viewMinX();
		maxCameraX = this.tileMap.viewMaxX();
		minCameraY = this.tileMap.viewMinY();
		maxCameraY = this.tileMap.viewMaxY();
		minCameraX <<= 10;
		maxCameraX <<= 10;
		minCameraY <<= 10;
		maxCameraY <<= 10;
	}
	
	public void advanceStage() {
		// Levels below 7 save the player and continue. `restoreData` is cleared so the next level
		// starts from its default positions. Level 6 first goes through a white fade, and level 7
		// ends the game after a black fade.
		++this.canvas.level;
		if (this.canvas.level < 7) {
			saveData = this.player.save();
			this.canvas.saveSlot2(saveData);
			restoreData = null;
			if (this.canvas.level == 6) {
				this.canvas.startFade(8, 255, 255, 255);
				this.canvas.step = 0;
				this.canvas.state = MainCanvas.STATE_FADEIN;
			} else {
				this.canvas.step = 0;
				this.canvas.state = MainCanvas.STATE_LOAD;
			}
		} else {
			this.canvas.startFade(8, 0, 0, 0);
			this.canvas.step = 0;
			this.canvas.state = MainCanvas.STATE_END;
		}

	}
	
	/**
	 * Drops the level's references, including the shared pools, so the next `load` rebuilds them.
	 * The instance cannot be used after this because `actors` and the data arrays are null.
	 */
	public void releaseLevel() {
		int i;

		tileMap.release();

		for (i = 0; i < this.actors.length; ++i) {
			this.actors[i] = null;
		}

		this.actors = null;

		for (i = 0; i < actorPools.length; ++i) {
			if (actorPools[i] != null) {
				for (int j = 0; j < actorPools[i].length; ++j) {
					actorPools[i][j] = null;
				}
			}

			actorPools[i] = null;
		}

		for (i = 0; i < this.cellActors.length; ++i) {
			this.cellActors[i] = null;
		}

		this.cellActors = null;

		for (i = 0; i < this.actorData.length; ++i) {
			this.actorData[i] = null;
		}

		this.actorData = null;

		for (i = 0; i < this.triggers.length; ++i) {
			this.triggers[i] = null;
		}

		this.triggers = null;
	}

	/**
	 * Does nothing if the pool exists. Each sprite is built from the sheet at the same index, so
	 * that sheet must be loaded first, as `load` does.
	 */
	public static void loadActorPool(MainCanvas canvas, int type, int count) {
		if (actorPools[type] == null) {
			actorPools[type] = new Sprite[count];

			for (int i = 0; i < count; ++i) {
				actorPools[type][i] = canvas.createActor(type, SpriteSheet.sheets[type]);
			}
		}

	}

	public static void resetState() {
		textActorIndex = 0;
		dialogText = null;
		textProgress = 0;
		sequenceActorIndex = 0;
	}

	public static void loadSprites(MainCanvas canvas) {
		frameSprites = SpriteSheet2.load(7, true);
		iconSprites = SpriteSheet2.load(6, true);
	}

	// Reads a level entry: cell size, map theme, sprite pools, triggers, actors with dialogs,
	// per-cell trigger and actor lists, dialog texts and scripts.
	public static GameLevel load(MainCanvas canvas, int level) {
		GameLevel scene = new GameLevel();
		canvas.scene = scene;
		scene.canvas = canvas;
		viewWidth = MainCanvas.screenWidth << 10;
		viewHeight = MainCanvas.screenHeight << 10;

		try {
			DataInputStream stream = GameMIDlet.openEntryStream("/res/s.bin", level);
			scene.cellWidth = GameMIDlet.readShort(stream);
			scene.cellHeight = GameMIDlet.readShort(stream);
			int format = stream.read();
			// Format 2 adds two bytes that are skipped.
			if (format == 2) {
				GameMIDlet.readByte(stream);
				GameMIDlet.readByte(stream);
			}

			GameMIDlet.readByte(stream);
			byte theme = GameMIDlet.readByte(stream);
			tileMap = new Stage(MainCanvas.screenWidth, MainCanvas.screenHeight);
			tileMap.setTheme(theme);
			scene.updateViewBounds();

			int totalActors = 0;
			int requiredCount = stream.read();

			// Per sprite type: the sheet index, the number of extra actor slots (summed to size
			// `actors` beyond the data records) and the pool size.
			for (int type = 0; type < requiredCount; ++type) {
				byte imageIndex = GameMIDlet.readByte(stream);
				SpriteSheet.load(imageIndex, false);
				totalActors += GameMIDlet.readByte(stream);
				int count = GameMIDlet.readByte(stream);
				loadActorPool(canvas, imageIndex, count);
			}

			// The player is the first sprite of pool 0, so every level must list sprite type 0.
			player = (ArenaFighter) actorPools[0][0];

			byte triggerCount = GameMIDlet.readByte(stream);
			scene.triggers = new byte[triggerCount][];
			scene.triggerFired = new boolean[triggerCount];

			int length;
			for (int i = 0; i < triggerCount; ++i) {
				length = GameMIDlet.readByte(stream);
				// The stored length counts only the extra bytes after the fixed 18-byte part.
				length += 18;
				scene.triggers[i] = new byte[length];
				stream.readFully(scene.triggers[i]);
			}

			int actorCount = stream.read();
			scene.actorCount = actorCount;
			scene.actors = new Sprite[actorCount + totalActors];
			scene.actorNames = new String[actorCount];
			scene.actorData = new byte[actorCount][];
			scene.dialogCounts = new byte[actorCount];
			scene.dialogSpeakers = new byte[actorCount][];
			scene.dialogLines = new short[actorCount][][];

			for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
				int dataLength = GameMIDlet.readByte(stream);
				dataLength += 7;
				scene.actorData[actorIndex] = new byte[dataLength];
				stream.readFully(scene.actorData[actorIndex]);

				int nameLength = GameMIDlet.readShort(stream);
				if (nameLength > 0) {
					// Names are stored as a byte length followed by 2-byte characters, so a length
					// of 8 yields 4 characters.
					char[] chars = new char[nameLength / 2];

					int charIndex;
					for (charIndex = 0; charIndex < nameLength / 2; ++charIndex) {
						chars[charIndex] = (char) GameMIDlet.readShort(stream);
					}

					scene.actorNames[actorIndex] = new String(chars);
					chars = null;
				}

				byte dialogCount = GameMIDlet.readByte(stream);
				scene.dialogCounts[actorIndex] = dialogCount;
				scene.dialogSpeakers[actorIndex] = new byte[dialogCount];
				scene.dialogLines[actorIndex] = new short[dialogCount][];

				for (int dialogIndex = 0; dialogIndex < dialogCount; ++dialogIndex) {
					scene.dialogSpeakers[actorIndex][dialogIndex] = GameMIDlet.readByte(stream);
					byte lineCount = GameMIDlet.readByte(stream);
					scene.dialogLines[actorIndex][dialogIndex] = new short[lineCount];

					for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
						scene.dialogLines[actorIndex][dialogIndex][lineIndex] = GameMIDlet.readShort(stream);
					}
				}
			}

			// Rows times columns; integer division drops any partial cell at the right or bottom
			// edge.
			scene.cellCount = tileMap.worldHeight() / scene.cellHeight * (tileMap.worldWidth() / scene.cellWidth);
			scene.cellTriggers = new byte[scene.cellCount][];

			for (int cellIndex = 0; cellIndex < scene.cellCount; ++cellIndex) {
				byte cellTriggerCount = GameMIDlet.readByte(stream);
				if (cellTriggerCount > 0) {
					scene.cellTriggers[cellIndex] = new byte[cellTriggerCount];
					stream.readFully(scene.cellTriggers[cellIndex]);
				}
			}

			scene.partyCount = GameMIDlet.readByte(stream);
			scene.partyIds = new byte[scene.partyCount];
			stream.readFully(scene.partyIds);

			scene.cellActors = new byte[scene.cellCount][];

			for (int cellIndex = 0; cellIndex < scene.cellCount; ++cellIndex) {
				int cellActorCount = stream.read();
				if (cellActorCount > 0) {
					scene.cellActors[cellIndex] = new byte[cellActorCount];
					stream.readFully(scene.cellActors[cellIndex]);
				}
			}

			// Dialog texts and scripts are each present only when their flag byte is positive.
			if (stream.read() > 0) {
				byte textCount = GameMIDlet.readByte(stream);
				scene.dialogTexts = new String[textCount];

				for (int textIndex = 0; textIndex < textCount; ++textIndex) {
					short textLength = GameMIDlet.readShort(stream);
					char[] chars = new char[textLength / 2];

					int charIndex;
					for (charIndex = 0; charIndex < textLength / 2; ++charIndex) {
						chars[charIndex] = (char) GameMIDlet.readShort(stream);
					}

					scene.dialogTexts[textIndex] = new String(chars);
					chars = null;
				}
			}

			if (stream.read() > 0) {
				short scriptCount = GameMIDlet.readShort(stream);
				scene.scripts = new byte[scriptCount][];

				for (int scriptIndex = 0; scriptIndex < scriptCount; ++scriptIndex) {
					short scriptLength = GameMIDlet.readShort(stream);
					scene.scripts[scriptIndex] = new byte[scriptLength];
					stream.readFully(scene.scripts[scriptIndex]);
				}
			}

			stream.close();
			scene.storyFlag = 0;
			return scene;
		} catch (Exception e) {
			return null;
		}
	}

	public void recenterView() {
		int lastMap = this.tileMap.mapCount() - 1;
		int currentMap = this.tileMap.currentMapIndex;
		// The battle map is one of the last two maps, chosen at random. The map index
		// is restored at the end so only the view and kind-15 actors change.
		int battleMap = lastMap - GameMIDlet.randomBelow(2);
		this.tileMap.setMap(battleMap);
		this.updateViewBounds();
		// Centres the view within the bounds. For example, bounds 0 to 400 pixels with a 176-pixel
		// view give a left edge of (400 - 176) / 2 = 112 pixels.
		int centerX = this.minCameraX + (this.maxCameraX - this.minCameraX - viewWidth) / 2;
		int centerY = this.minCameraY + (this.maxCameraY - this.minCameraY - viewHeight) / 2;
		int viewX = centerX >> 10;
		int viewY = centerY >> 10;
		this.tileMap.scrollTo(viewX, viewY);
		this.tileMap.resetTiles();

		int i;
		for (i = 0; i < this.actors.length; ++i) {
			if (this.actors[i] != null && this.actors[i].active && this.actors[i].kind == 15) {
				this.actors[i].deactivate();
				this.actors[i] = null;
			}
		}

		// Same cell formula as the camera cells, but using the centred battle view in pixels.
		i = viewY / this.cellHeight * (this.tileMap.worldWidth() / this.cellWidth) + viewX / this.cellWidth;

		for (int j = 0; this.cellActors[i] != null && j < this.cellActors[i].length; ++j) {
			if (this.actorData[this.cellActors[i][j]][0] == 15) {
				this.spawnActor(-1, this.cellActors[i][j]);
			}
		}

		this.tileMap.setMap(currentMap);
		this.updateViewBounds();
	}

	public void onActorEvent(Sprite source, Sprite target, int type) {
	}

	public void enterMainMenu() {
		this.canvas.menuIndex = 0;
		this.canvas.menuTop = 0;
		this.canvas.clearKeys();
		this.canvas.state = MainCanvas.STATE_MENU;
	}

	public void openStatus() {
		this.player.placeAt(134, 48, 4);
		this.player.setEquipHighlight(true);
		this.player.setGemHighlight(true);
		// The right-key bit is cleared so the key that opened the status screen does not act again
		// on it at once.
		this.canvas.keyState &= ~0x40000000;
		this.canvas.clearKeys();
		this.state = 8;
	}

	public boolean tryStartDialog(int actorIndex) {
		if (this.dialogCounts[actorIndex] == 0) {
			return false;
		} else {
			// Always runs the actor's last dialog group and passes the current story flag along;
			// an actor with no dialogs returns false and nothing starts.
			this.startSequence(actorIndex, this.storyFlag, this.dialogCounts[actorIndex] - 1);
			return true;
		}
	}
	
	public void updateDialog() {
		if (sequenceActorIndex < 0) {
			return;
		} else {
			int key = this.canvas.popKey();
			// Key 16 moves to the next line. After the last line the actor, which must be a
			// `General`, gets its action restored and the game returns to free roam.
			if (key == 16) {
				textProgress = 0;
				++sequenceStep;
				if (sequenceStep >= dialogLines[sequenceActorIndex][sequenceGroup].length) {
					((General) this.actors[sequenceActorIndex]).restoreAction();
					sequenceActorIndex = -1;
					this.state = 0;
				}
			}

		}
	}
	
	/**
	 * Decodes `len / 2` little-endian 2-byte characters from `pos`. It also records the speaker
	 * and clears pending keys so an earlier key press does not dismiss the new bubble.
	 */
	public String readString(int speaker, byte[] data, int pos, int len) {
		this.canvas.clearKeys();
		textActorIndex = speaker;
		textProgress = 0;
		char[] chars = new char[len / 2];

		for (int i = 0; i < len / 2; ++i) {
			chars[i] = (char) GameMIDlet.bytesToIntLE(data, pos, 2);
			pos += 2;
		}

		return new String(chars);
	}

	public void startBattle(Sprite attacker, Sprite defender) {
		// A null attacker means actor 0 fights.
		if (attacker == null) {
			player = (ArenaFighter) this.actors[0];
		} else {
			player = (ArenaFighter) attacker;
		}

		enemy = (General) defender;
		player.turnCount = 0;
		player.fillRoster(false);
		enemy.fillRoster(true);
		// Enemy stats come from bytes 10 to 12 of its data record. The level cap rises with stat 1
		// at thresholds 10, 20, 40, 60 and 100, so a value of 45 gives cap 3. Hit points start
		// equal to stat 1.
		enemy.stats[0] = this.actorData[enemy.slot][10];
		enemy.stats[2] = this.actorData[enemy.slot][11];
		enemy.stats[1] = this.actorData[enemy.slot][12];
		if (enemy.stats[1] >= 100) {
			enemy.levelCap = 5;
		} else if (enemy.stats[1] >= 60) {
			enemy.levelCap = 4;
		} else if (enemy.stats[1] >= 40) {
			enemy.levelCap = 3;
		} else if (enemy.stats[1] >= 20) {
			enemy.levelCap = 2;
		} else if (enemy.stats[1] >= 10) {
			enemy.levelCap = 1;
		} else {
			enemy.levelCap = 0;
		}

		enemy.hp = enemy.stats[1];
		player.recalcStats();
		player.selectedIndex = 0;
		this.canvas.startFade(2, 255, 255, 255);
		this.state = 9;
	}
	
	/**
	 * Each outcome clears both fighters and starts a white fade. Action 0 moves to state 12, and
	 * to the gem reward in states 15 or 16 when the enemy kind is 13. Action 1 sends the player to
	 * actor 0's home map and tile, cancels the script and uses state 14. Any other action stops
	 * the enemy and uses state 12.
	 */
	public void handleBattleAction(int action) {
		this.canvas.step = 0;
		this.canvas.startFade(2, 255, 255, 255);
		enemy.clearAll();
		player.clearAll();
		player.recalcStats();
		if (action == 0) {
			enemy.startMoving();
			this.state = 12;
			if (enemy.kind == 13) {
				// Random card type 1 to 9 with variant 0 to 2. State 15 is used when a slot is
				// free; otherwise state 16 asks which gem to replace.
				popup = Card.create(this, GameMIDlet.randomBelow(9) + 1, GameMIDlet.randomBelow(3));
				enemy.loop = false;
				player.cursorIndex = 0;
				if (player.firstFreeSlot() >= 0) {
					this.state = 15;
				} else {
					this.state = 16;
					player.setGemHighlight(true);
				}

				MainCanvas.playSound(3, 200);
			}
		} else if (action == 1) {
			byte targetMapIndex = this.actorData[0][7];
			int targetTileX = this.actorData[0][8] & 255;
			int targetTileY = this.actorData[0][9] & 255;
			int tileWidth = this.tileMap.tileWidth();
			int tileHeight = this.tileMap.tileHeight();
			targetTileX *= tileWidth;
			targetTileY *= tileHeight;
			this.tileMap.setMap(targetMapIndex);
			// Saved in the player's stored position, which `restorePosition` applies when the
			// battle view closes.
			player.posXMem = targetTileX << 10;
			player.posYMem = targetTileY << 10;
			this.scriptIndex = -1;
			this.condCount = 0;
			this.state = 14;
		} else {
			enemy.stopMove();
			this.state = 12;
		}

	}
	
	/**
	 * Stores the pixel destination and starts a black fade; state 6 applies it once the screen is
	 * covered.
	 */
	public void beginMoveTo(int targetX, int targetY) {
		GameLevel.targetX = targetX;
		GameLevel.targetY = targetY;
		this.canvas.step = 0;
		this.canvas.startFade(2, 0, 0, 0);
		this.state = 6;
	}
	
	/**
	 * Clamps the box's left edge between 10 and 166 minus the padded width. It estimates lines as
	 * (text width + 36) / maxWidth + 2 and raises the top above the anchor by that many lines plus
	 * 8, not above 10. With maxWidth 112, lineHeight 16 and a 150-pixel text this gives 3 lines
	 * and a top 56 pixels above the anchor.
	 */
	public int measureTextBox(String text, Font font, int maxWidth, int lineHeight, int[] pos) {
		int paddedWidth = maxWidth + 16;
		if (pos[0] < 10) {
			pos[0] = 10;
		}

		if (pos[0] + paddedWidth > 166) {
			pos[0] = 166 - paddedWidth;
		}

		int textWidth = font.stringWidth(text);
		int lineCount = (textWidth + 36) / maxWidth + 2;

		pos[1] = pos[1] - 8 - lineCount * lineHeight;
		if (pos[1] < 10) {
			pos[1] = 10;
		}

		return lineCount;
	}

	public void drawWrappedText(Graphics g, String text, Font font, int x, int y, int maxWidth, int lineHeight) {
		if (text != null) {
			int index = 0;
			int len = text.length();
			boolean firstLine = true;
			g.setFont(font);

			int offset;
			while (index < len) {
				int xStart = x;
				if (firstLine) {
					xStart = x + 32;
				}
				offset = index + 1;
				int chars;
				// Greedily adds one character at a time until the measured width reaches the limit
				// or the text ends. The first line starts 24 pixels in. Each line takes at least
				// one character.
				for (chars = xStart; chars < x + maxWidth && offset < len; chars = x + (firstLine ? 24 : 0) + font.substringWidth(text, index, offset - index), ++offset) {
				}

				g.drawSubstring(text, index, offset - index, x + (firstLine ? 24 : 0), y, Graphics.TOP | Graphics.LEFT);
				firstLine = false;
				index = offset;
				y += lineHeight;
			}

		}
	}

	public void drawSpeechAndAdvance(Graphics g, Sprite speaker, String text) {
		this.drawSpeechBubble(g, speaker, text);
		// The same key 16 that advances actor dialogs dismisses the script bubble.
		if (this.canvas.popKey() == 16) {
			dialogText = null;
			textProgress = 0;
		}

	}
	
	public void drawSpeechBubble(Graphics g, Sprite speaker, String text) {
		String title;
		// Actors without a stored name, or with an index past the named records, show
		// `defaultName`.
		if (speaker.slot < this.actorNames.length && this.actorNames[speaker.slot] != null) {
			title = this.actorNames[speaker.slot];
		} else {
			title = defaultName;
		}

		title = new StringBuffer().append(title).append(":").toString();
		g.setClip(0, 0, 176, 208);
		// Subtraction binds tighter than the shift, so this is the speaker's screen position in
		// pixels.
		int speakerX = speaker.posX - cameraX >> 10;
		int speakerY = speaker.posY - cameraY >> 10;
		speakerY -= 40;
		int[] posArr = new int[] { speakerX - 60, speakerY };
		// The bubble is anchored 60 pixels left of the speaker and 40 pixels above it;
		// `measureTextBox` then adjusts the position to fit on screen.
		int lines = this.measureTextBox(text, smallFont, 112, 16, posArr);
		int borderWidth = 8;

		int left = posArr[0];
		int top = posArr[1];
		int textBoxWidth = 122;
		int right = left + textBoxWidth;
		int bottom = top + lines * 16 + 4;
		int boxHeight = bottom - top;
		g.setColor(0, 0, 255);
		g.fillRect(left - borderWidth / 2, top, textBoxWidth + borderWidth, boxHeight);
		g.setColor(206, 100, 0);
		g.drawLine(left, top, right, top);
		g.drawLine(left - 4, top, left - 4, bottom);
		g.drawLine(right + 3, top, right + 3, bottom);
		g.drawLine(left, bottom, right, bottom);
		g.setColor(255, 186, 33);
		g.drawLine(left, top + 1, right, top + 1);
		g.drawLine(left - 3, top, left - 3, bottom);
		g.drawLine(right + 2, top, right + 2, bottom);
		g.drawLine(left, bottom - 1, right, bottom - 1);
		// The four corners reuse frame 0 with different combinations of the top two flag bits.
		frameSprites.draw(g, left - borderWidth / 2, top, 0, 0, 0);
		frameSprites.draw(g, right + borderWidth / 2, top, Integer.MIN_VALUE, 0, 0);
		frameSprites.draw(g, left - borderWidth / 2, bottom + 1, 0x40000000, 0, 0);
		frameSprites.draw(g, right + borderWidth / 2, bottom + 1, 0xC0000000, 0, 0);
		// The tail sits on the side with more room; the mirrored call sets bit 31 on frame 25.
		if (speakerX - left > right - speakerX) {
			frameSprites.draw(g, speakerX - 10, bottom - 1, 25, 0, 0);
		} else {
			frameSprites.draw(g, speakerX + 10, bottom - 1, 0x80000019, 0, 0);
		}

		g.setColor(255, 255, 255);
		g.setFont(smallFont);
		g.drawString(title, left + borderWidth, top + 4, Graphics.TOP | Graphics.LEFT);
		// The text starts 20 pixels below the top, under the title line.
		this.drawWrappedText(g, text, smallFont, left + borderWidth, top + 20, 96, 16);
		title = null;
	}

	// A dialog entry holds a text index in the low 12 bits and speaker flags above.
	public void drawDialogLine(Graphics g) {
		short flags = this.dialogLines[sequenceActorIndex][sequenceGroup][sequenceStep];
		// Bit 12 set means the dialog's owner speaks; otherwise the player actor does. For
		// example, 0x1005 shows text 5 from the owner.
		boolean useActorSpeaker = (flags & 0x1000) != 0;
		int textIndex = flags & 0xFFF;
		Sprite speaker;
		if (useActorSpeaker) {
			speaker = this.actors[sequenceActorIndex];
		} else {
			speaker = this.actors[0];
		}

		this.drawSpeechBubble(g, speaker, this.dialogTexts[textIndex]);
	}

	public void drawBattleScene(Graphics g) {
		this.tileMap.paint(g);

		for (int i = 0; i < this.actors.length; ++i) {
			// Scenery of kind 15 is updated and drawn with the tile layer's own offset, not the
			// world camera.
			if (this.actors[i] != null && this.actors[i].active && this.actors[i].kind == 15) {
				this.actors[i].update();
				this.actors[i].paint(g, tileMap.viewX, tileMap.viewY);
			}
		}

		this.player.render(g);
		this.enemy.render(g);
		this.enemy.drawUnits(g, 18, false);
		this.player.drawUnits(g, 172, true);
		// The battle message box appears only in fighter states 8 and 9 and after the first timer
		// tick.
		if (this.player.timer > 1 && (ArenaFighter.state == 8 || ArenaFighter.state == 9)) {
			drawBox(g, 32, 50);
			g.setColor(255, 255, 255);
			this.drawWrappedText(g, this.player.message, smallFont, 40, 56, 80, 16);
		}

		if (ArenaFighter.state == 5 || ArenaFighter.state == 10 || ArenaFighter.state == 11
				|| ArenaFighter.state == 12 || ArenaFighter.state == 16
				|| ArenaFighter.state == 15 || ArenaFighter.state == 17) {
			// Rolls above 20 show a blinking roll value (visible 2 of every 4 frames) and a damage
			// number rising 2 pixels per frame. The sides swap depending on whether the player
			// attacks.
			if (this.player.isAttacker) {
				if (this.player.attackRoll > 20) {
					if (this.player.timer % 4 < 2) {
						this.drawNumber(g, this.player.attackRoll, 148, 94, Graphics.TOP | Graphics.RIGHT);
						frameSprites.draw(g, 150, 94, 37, 0, 0);
					}

					frameSprites.draw(g, 26, 96 - 2 * this.player.timer, 38, 0, 0);
					this.drawNumber(g, this.player.damageAmount, 36, 94 - 2 * this.player.timer,
							Graphics.TOP | Graphics.LEFT);
				}
			} else if (this.player.attackRoll > 20) {
				if (this.player.timer % 4 < 2) {
					this.drawNumber(g, this.player.attackRoll, 36, 94, Graphics.TOP | Graphics.RIGHT);
					frameSprites.draw(g, 38, 94, 37, 0, 0);
				}

				frameSprites.draw(g, 136, 96 - 2 * this.player.timer, 38, 0, 0);
				this.drawNumber(g, this.player.damageAmount, 146, 94 - 2 * this.player.timer,
						Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Digits are frames 26 to 35, each 7 pixels wide. A RIGHT anchor shifts left by the full width,
	 * and HCENTER by half. For example, 305 gives a divisor of 1000 and draws 3, 0,
	 * 5.
	 */
	public void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		int digits = 0;
		int tmp = value;

		do {
			++digits;
			tmp /= 10;
		} while (tmp != 0);

		if ((anchor & Graphics.RIGHT) != 0) {
			x -= digits * 7;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= digits * 7 / 2;
		}

		int divisor = 1;

		int i;
		for (i = 0; i < digits; ++i) {
			divisor *= 10;
		}

		for (i = 0; i < digits; ++i) {
			int digit = value * 10 / divisor;
			frameSprites.draw(g, x, y, 26 + digit, 0, 0);
			x += 7;
			// The remainder step keeps the digits still to be drawn, scaled to the next smaller
			// divisor.
			value = value * 10 % divisor;
			value /= 10;
			divisor /= 10;
		}

	}
	
	public void drawOutlinedText(Graphics g, String text, int bgColor, int fgColor, int x, int y, int anchor) {
		// Four 1-pixel offset copies in `bgColor` form the outline, then the text is drawn in
		// `fgColor` on top.
		g.setColor(bgColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fgColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Enters dialog state 4 from the first line and clears keys so an earlier press does not skip
	 * it.
	 */
	public void startSequence(int actorIndex, int param, int group) {
		sequenceActorIndex = actorIndex;
		sequenceParam = param;
		sequenceGroup = group;
		GameLevel.sequenceStep = 0;
		this.canvas.clearKeys();
		this.state = 4;
	}

	public void tickBattle() {
		this.player.tick();
		this.enemy.tick();
	}

	/**
	 * Layout: level, map index, story flag and party count, then 5 bytes per party member. Those
	 * are the frame (low 6 bits of `flags`, with bit 7 for bit 31) and x and y in pixels as
	 * little-endian 2-byte values. Two members give 14 bytes. Bytes are truncated, so each value
	 * keeps only its low 8 or 16 bits.
	 */
	public byte[] buildSaveData() {
		int index = 0;
		int count = this.partyIds.length;
		byte[] data = new byte[4 + 5 * count];
		data[index++] = (byte) this.canvas.level;
		data[index++] = (byte) this.tileMap.currentMapIndex;
		data[index++] = (byte) this.storyFlag;
		data[index++] = (byte) count;

		for (int i = 0; i < count; ++i) {
			Sprite sprite = this.actors[this.partyIds[i]];
			int x = sprite.posX >> 10;
			int y = sprite.posY >> 10;
			int frame = sprite.flags & 63;
			if ((sprite.flags & Integer.MIN_VALUE) != 0) {
				frame |= 128;
			}

			data[index++] = (byte) frame;
			data[index++] = (byte) x;
			data[index++] = (byte) (x >> 8);
			data[index++] = (byte) y;
			data[index++] = (byte) (y >> 8);
		}

		return data;
	}

	/**
	 * Reads the `buildSaveData` layout. A count that differs from the party size stops after map
	 * and story flag are applied. Any exception falls back to map 0, story flag 0 and each
	 * member's position and frame from bytes 1 to 5 of its data record.
	 */
	public void restoreSaveData(byte[] data) {
		try {
			if (data == null) {
				return;
			}

			int index = 0;
			// the stage byte is not restored here
			++index;
			this.tileMap.setMap(data[index++]);
			this.storyFlag = data[index++];
			byte count = data[index++];
			if (count != this.partyIds.length) {
				return;
			}

			for (int i = 0; i < count; ++i) {
				Sprite sprite = this.actors[this.partyIds[i]];
				int frame = data[index] & 63;
				if ((data[index] & 128) != 0) {
					frame |= Integer.MIN_VALUE;
				}

				sprite.setFrame(frame);
				++index;
				int x = GameMIDlet.bytesToIntLE(data, index, 2);
				index += 2;
				int y = GameMIDlet.bytesToIntLE(data, index, 2);
				index += 2;
				sprite.posX = x << 10;
				sprite.posY = y << 10;
			}

		} catch (Exception e) {
			this.storyFlag = 0;
			this.tileMap.setMap(0);

			for (int i = 0; i < this.partyIds.length; ++i) {
				byte[] initData = this.actorData[this.partyIds[i]];
				Sprite sprite = this.actors[this.partyIds[i]];
				int x = GameMIDlet.bytesToIntLE(initData, 1, 2);
				int y = GameMIDlet.bytesToIntLE(initData, 3, 2);
				sprite.posX = x << 10;
				sprite.posY = y << 10;
				int frame = initData[5] & 63;
				// Data records also carry bit 6, mapped to bit 30, which the save layout does not
				// keep.
				if ((initData[5] & 128) != 0) {
					frame |= Integer.MIN_VALUE;
				}

				if ((initData[5] & 64) != 0) {
					frame |= 0x40000000;
				}

				sprite.setFrame(frame);
			}

		}
	}

	/**
	 * Clip reset to the full 176 by 208 screen, a filled panel with a two-colour border, and
	 * corner frames placed with the same flag combinations as the speech bubble.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0, 0, 220);
		g.fillRect(x, y, width, height);
		g.setColor(173, 69, 0);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(255, 186, 33);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		frameSprites.draw(g, x, y, 0, 0, 0);
		frameSprites.draw(g, x, y + height, 0x40000000, 0, 0);
		frameSprites.draw(g, x + width, y, Integer.MIN_VALUE, 0, 0);
		frameSprites.draw(g, x + width, y + height, 0xC0000000, 0, 0);
	}

	/**
	 * Fixed 112 by 50 box with a three-line border, used for battle messages and the gem reward.
	 */
	public void drawBox(Graphics g, int x, int y) {
		g.setColor(0, 0, 220);
		g.fillRect(x, y, 112, 50);
		g.setColor(173, 69, 0);
		g.drawRect(x, y, 111, 49);
		g.drawRect(x + 2, y + 2, 107, 45);
		g.setColor(255, 186, 33);
		g.drawRect(x + 1, y + 1, 109, 47);
	}

	public void drawRewardPopup(Graphics g) {
		drawBox(g, 32, 50);
		g.setColor(255, 255, 255);
		g.drawString("获得宝石", 88, 56, Graphics.TOP | Graphics.HCENTER);
		// The card is drawn centred in the box, under the title.
		popup.setPosition(88, 94);
		popup.paint(g, 0, 0);
	}

	public void drawBattleInfo(Graphics g) {
		// The prompt states show the player's message in a bubble above the enemy.
		this.drawSpeechBubble(g, enemy, player.message);
	}

	public void drawGemSlots(Graphics g) {
		this.player.paintSlots(g);
	}

}
