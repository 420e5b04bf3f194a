/*
 * Runs the game on one canvas: the MIDlet's thread calls run, which ticks, repaints and sleeps 50
 * ms in turn. tick is a state machine: after waitTicks count down, STATE_LOAD either reads level
 * currentLevel or, with no level change pending, moves the player to the entry-point sprite and
 * rebinds scripts, then switches to STATE_PLAY. In STATE_PLAY every sprite updates, then the open
 * menu or the arrow keys act, and the camera steps toward its destination. Level data, scripts,
 * vars, tiles and layers are static and shared with sprites and menus; paint draws them back to
 * front. keyPressed takes the same lock as tick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The one game canvas. It loads levels, runs the sprites and their scripts about 20 ticks a
 * second, moves the player and the camera, and draws the layers, the sprites and the menu.
 */
public final class Game extends Canvas implements Runnable {
	public static final int STATE_PLAY = 1;
	public static final int STATE_RESULT = 35;
	public static final int STATE_LOAD = 110;
	public static final int SLOT_COUNT = 40;
	public static final int TILE_COUNT = 128;
	public static final int PLAYER_STEP = 4;
	public static final int CAMERA_STEP = 8;
	/**
	 * Slots below levelSpriteCount hold the level's sprites; spawnSprite fills the slots from
	 * levelSpriteCount up to SLOT_COUNT - 1.
	 */
	public static Sprite[] sprites = new Sprite[SLOT_COUNT];
	public static int levelSpriteCount;
	public static short[] spriteBoxes = new short[SLOT_COUNT * 4];
	/**
	 * One entry per script, each a list of rows of shorts; scriptOwners[s] is the owner read with
	 * script s.
	 */
	public static short[][][] scripts;
	public static short[] scriptOwners;
	/**
	 * Shared script variables; Menu writes answers here and roundLines shows vars[4] + 1 as the
	 * round.
	 */
	public static short[] vars = new short[64];
	public static String[] texts;
	/**
	 * Cached by id, so ids run from 0 to 255; loadFrame reads a frame resource only on first use.
	 */
	public static Frame[] frames = new Frame[256];
	/**
	 * Zeroed at the start of each loadLevel; after the sprite records are read, only tiles with a
	 * count above 0 keep their image.
	 */
	public static int[] tileRefCounts = new int[TILE_COUNT];
	public static Image[] tileImages = new Image[TILE_COUNT];
	public static StringList persistentSprites = new StringList();
	public static SpriteInfo[] slots = { new SpriteInfo(), new SpriteInfo(), new SpriteInfo(), new SpriteInfo() };
	/**
	 * Indexed by the level header's layer set byte, so that byte must be 0 or 1.
	 */
	public static String[] backLayerFiles = { "/back0.bin", "/back1.bin" };
	public static String[] midLayerFiles = { "/mid0.bin", "/mid1.bin" };
	public static String[] frontLayerFiles = { "/front0.bin", "/front1.bin" };
	public static byte[] backLayer;
	public static byte[] midLayer;
	public static byte[] frontLayer;
	public static int currentLevel;
	/**
	 * The sprite whose position the player takes when STATE_LOAD runs with no level change
	 * pending.
	 */
	public static int entryPoint;
	public static boolean levelChangePending;
	public static boolean scriptHalted;
	public static Sprite cameraTarget;
	public static boolean timedMode;
	public static int roundLimit;
	public static int[] scores = new int[14];
	public static int targetScore;
	public static int[] awardValues = new int[14];
	public static boolean[] awardFlags = new boolean[14];
	public static boolean stageCleared;
	public static boolean bonusCleared;
	public static boolean introSeen;
	private static Game instance;
	/**
	 * Layer bytes by resource name, kept across levels until releaseAll drops them.
	 */
	private static Hashtable layerCache = new Hashtable();
	private static Image sheet;
	private static Player effect;
	/**
	 * Null means stale: paint rebuilds it from the slots before drawing sprites.
	 */
	private static Sprite[] drawList;
	public boolean paused;
	public boolean scriptsSuspended;
	public boolean running = true;
	public int cameraX;
	public int cameraY;
	public int state;
	/**
	 * While above 0, tick only counts down and paint only fills the screen black.
	 */
	public int waitTicks;
	public int roundTicks;
	public boolean roundRunning;
	public Menu activeMenu;
	/**
	 * Camera top-left the view steps toward; while following is true, updateCamera re-aims it at
	 * cameraTarget every tick.
	 */
	private int destX;
	private int destY;
	private boolean following;
	/**
	 * One bit per held game action, as 1 << action.
	 */
	private int keyStates;
	private final MIDlet midlet;

	/** The game starts by loading level 0. */
	public Game(MIDlet midlet) {
		// Set first so the static helpers can reach this canvas from any later call.
		instance = this;
		this.midlet = midlet;
		this.setFullScreenMode(true);
		// Makes the first load tick read level currentLevel's file rather than only moving the
		// player.
		levelChangePending = true;
		this.changeState(STATE_LOAD, 0, null);
	}

	public static Game getInstance() {
		return instance;
	}

	/** Reads a whole resource; a missing one is an error of the build. */
	public static byte[] readResource(String name) {
		// Reads one byte at a time until -1; an IOException is rethrown unchecked with the
		// resource name.
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for(int b = in.read(); b != -1; b = in.read()) {
				out.write(b);
			}

			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	public static Frame loadFrame(int id) {
		if(frames[id] == null) {
			frames[id] = new Frame(readResource("/frame" + id + ".bin"));
		}

		return frames[id];
	}

	private static void loadTile(int n) {
		// A tile decodes once; loadLevel nulls tiles no sprite counts, so a later call decodes it
		// again.
		if(tileImages[n] == null) {
			byte[] data = readResource("/tile" + n + ".png");
			tileImages[n] = Image.createImage(data, 0, data.length);
		}
	}

	/** A layer is its resource's bytes: columns, rows, then one tile number a cell. */
	public static byte[] loadLayer(String name) {
		byte[] layer = (byte[])layerCache.get(name);
		if(layer == null) {
			layer = readResource(name);
			layerCache.put(name, layer);
		}

		return layer;
	}

	/**
	 * Only the cache entries go; layers already assigned to backLayer and the others stay in use.
	 */
	public static void releaseAll(String[] names) {
		for(int i = 0; i < names.length; ++i) {
			layerCache.remove(names[i]);
		}
	}

	/**
	 * Reads a level: the header, the sprite records, then the scripts. The texts and the map
	 * sheet are read with the first level.
	 */
	public void loadLevel(DataInputStream in) throws Exception {
		// texts is null only before the first level; each '\n' ends an entry, and a trailing
		// newline adds no empty entry. Example: "a\n\nb" gives "a", "" and "b".
		if(texts == null) {
			StringList lines = new StringList();
			String all = new String(readResource("/texts.txt"), "UTF-8");
			for(int start = 0, end; start < all.length(); start = end + 1) {
				end = all.indexOf('\n', start);
				end = end < 0 ? all.length() : end;
				lines.add(all.substring(start, end));
			}

			texts = new String[lines.size];
			lines.copyInto(texts);
			byte[] data = readResource("/sheet.png");
			sheet = Image.createImage(data, 0, data.length);
		}

		persistentSprites.clear();
		for(int n = 0; n < TILE_COUNT; ++n) {
			tileRefCounts[n] = 0;
		}

		// Header order: player slot, layer set, timed flag, round limit, sprite count; the count
		// must not exceed SLOT_COUNT.
		int playerSlot = in.readShort();
		int layerSet = in.readByte();
		timedMode = in.readBoolean();
		roundLimit = in.readByte();
		levelSpriteCount = in.readShort();
		// A fresh array, so sprites spawned in the previous level are dropped.
		sprites = new Sprite[SLOT_COUNT];
		for(short i = 0; i < levelSpriteCount; ++i) {
			sprites[i] = new Sprite();
			sprites[i].readFrom(in, i);
		}

		// Per script: owner, row count, then for each row an unsigned length byte and that many
		// shorts.
		scripts = new short[in.readShort()][][];
		scriptOwners = new short[scripts.length];
		for(int s = 0; s < scripts.length; ++s) {
			scriptOwners[s] = in.readShort();
			scripts[s] = new short[in.readShort()][];
			for(int r = 0; r < scripts[s].length; ++r) {
				short[] row = scripts[s][r] = new short[in.readUnsignedByte()];
				for(int c = 0; c < row.length; ++c) {
					row[c] = in.readShort();
				}
			}
		}

		in.close();
		// only the tiles that the level's sprites counted keep their images
		for(int n = 0; n < TILE_COUNT; ++n) {
			// A tile the previous level used but no sprite here counts is released; spawnSprite
			// reloads its own tiles.
			if(tileRefCounts[n] > 0) {
				loadTile(n);
			} else {
				tileImages[n] = null;
			}
		}

		backLayer = loadLayer(backLayerFiles[layerSet]);
		midLayer = loadLayer(midLayerFiles[layerSet]);
		frontLayer = loadLayer(frontLayerFiles[layerSet]);
		// Bound only after the whole script table has been read.
		for(int i = 0; i < levelSpriteCount; ++i) {
			sprites[i].bindScript();
		}

		// The camera jumps straight to centre the player, with no step-by-step scroll.
		Sprite.player = sprites[playerSlot];
		cameraTarget = Sprite.player;
		this.scrollToX(Sprite.player.posX, 0, 0, true);
		this.scrollToY(Sprite.player.posY, 0, 0, true);
		scriptHalted = false;
		// Cleared so a later STATE_LOAD without a new change only repositions the player.
		levelChangePending = false;
		this.roundTicks = 0;
		this.roundRunning = true;
		onSpriteFlagsChanged();
	}

	/** The game enters state; its work starts after wait ticks of a plain fill. */
	public void changeState(int state, int wait, Object[] args) {
		// args is not read; the state's work starts once tick has counted wait down to 0.
		this.state = state;
		this.waitTicks = wait;
	}

	public void run() {
		try {
			// A 50 ms sleep gives about 20 ticks a second, which roundLines relies on when it
			// divides by 20; any exception ends the loop.
			while(this.running) {
				this.tick();
				this.repaint();
				Thread.sleep(50);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void tick() throws Exception {
		if(this.waitTicks > 0) {
			--this.waitTicks;
		} else if(this.state == STATE_LOAD) {
			if(levelChangePending) {
				this.loadLevel(new DataInputStream(new ByteArrayInputStream(readResource("/level" + currentLevel + ".bin"))));
			} else {
				// drawY is set with posY so the player is drawn at its new spot at once.
				Sprite.player.posX = sprites[entryPoint].posX;
				Sprite.player.posY = sprites[entryPoint].posY;
				Sprite.player.drawY = Sprite.player.posY;
				for(int i = 0; i < levelSpriteCount; ++i) {
					sprites[i].inScript = false;
					sprites[i].bindScript();
				}
			}

			this.state = STATE_PLAY;
		} else if(this.state == STATE_PLAY) {
			// Every slot, spawned sprites included, updates before the menu or the keys act.
			for(int i = 0; i < SLOT_COUNT; ++i) {
				if(sprites[i] != null) {
					sprites[i].update();
				}
			}

			// An open menu takes the tick; otherwise the player moves only when it lacks flag 8.
			if(this.activeMenu != null) {
				this.activeMenu.tick();
			} else if(!Sprite.player.hasFlag(8)) {
				// left mirrors the player with flag 1, right turns it back
				if(isKeyPressed(1 << LEFT) || isKeyPressed(1 << RIGHT)) {
					// LEFT wins when both are held: posX 100 becomes 96 and flag 1 is set.
					Sprite.player.setFlag(1, isKeyPressed(1 << LEFT));
					Sprite.player.posX += isKeyPressed(1 << LEFT) ? -PLAYER_STEP : PLAYER_STEP;
				}
				if(isKeyPressed(1 << UP) || isKeyPressed(1 << DOWN)) {
					// UP wins over DOWN; drawY follows posY.
					Sprite.player.posY += isKeyPressed(1 << UP) ? -PLAYER_STEP : PLAYER_STEP;
					Sprite.player.drawY = Sprite.player.posY;
				}
			}

			// The round clock stops once stopRound clears roundRunning.
			if(this.roundRunning) {
				++this.roundTicks;
			}
			this.updateCamera();
			// Scripts wait while halted or while the camera is still moving: a 40-pixel pan takes
			// 5 ticks at CAMERA_STEP 8.
			this.scriptsSuspended = scriptHalted || this.cameraX != this.destX || this.cameraY != this.destY;
		}
	}

	public static boolean isKeyPressed(int mask) {
		return (instance.keyStates & mask) != 0;
	}

	protected void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		synchronized(this) {
			this.keyStates |= 1 << action;
			// In the result screen any key queues a reload of the level after 7 blank ticks.
			if(this.state == STATE_RESULT) {
				// a key replays the level
				levelChangePending = true;
				this.changeState(STATE_LOAD, 7, null);
			} else if(this.activeMenu != null) {
				this.activeMenu.keyPressed(action);
			}
		}
	}

	protected void keyReleased(int keyCode) {
		// Clears the bit without taking the lock.
		this.keyStates &= ~(1 << this.getGameAction(keyCode));
	}

	protected void hideNotify() {
		this.paused = true;
	}

	protected void showNotify() {
		this.paused = false;
	}

	public Menu getActiveMenu() {
		return this.activeMenu;
	}

	/** The draw list, sprites without flags 16 and 64, is rebuilt before the next paint. */
	public static void onSpriteFlagsChanged() {
		drawList = null;
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// During a wait or a load only the black fill shows.
		if(this.waitTicks > 0 || this.state == STATE_LOAD) {
			return;
		}

		if(this.state == STATE_RESULT) {
			g.setColor(0xFFFFFF);
			String[] lines = roundLines();
			// Shows three of the four lines: score, target and round, 20 pixels apart from a third
			// of the way down.
			for(int i = 0; i < 3; ++i) {
				g.drawString(lines[i], this.getWidth() / 2, this.getHeight() / 3 + i * 20, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}

		this.paintLayer(g, backLayer);
		this.paintLayer(g, midLayer);
		if(drawList == null) {
			StringList shown = new StringList();
			for(int i = 0; i < SLOT_COUNT; ++i) {
				// 80 is 16 + 64; slot order is draw order, so later slots are drawn over earlier
				// ones.
				if(sprites[i] != null && !sprites[i].hasFlag(80)) {
					shown.add(sprites[i]);
				}
			}

			drawList = new Sprite[shown.size];
			shown.copyInto(drawList);
		}

		for(int i = 0; i < drawList.length; ++i) {
			drawList[i].paint(g);
		}

		this.paintLayer(g, frontLayer);
		if(this.activeMenu != null) {
			this.activeMenu.paint(g);
		}
	}

	// map cell n is cell n of the 16x16 sheet, read row by row; 0 draws nothing
	private void paintLayer(Graphics g, byte[] layer) {
		// Byte 0 is the column count and byte 1 is skipped; cells start at byte 2. Example: with
		// 20 columns, byte 25 is cell 23, drawn at (48 - cameraX, 16 - cameraY).
		int columns = layer[0] & 255;
		int sheetColumns = sheet.getWidth() / 16;
		for(int i = 2; i < layer.length; ++i) {
			int n = layer[i] & 255;
			if(n != 0) {
				// With a 256-wide sheet (16 columns), cell 17 comes from (16, 16).
				g.drawRegion(sheet, n % sheetColumns * 16, n / sheetColumns * 16, 16, 16, 0,
					(i - 2) % columns * 16 - this.cameraX, (i - 2) / columns * 16 - this.cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Centres the view on x, at once or a step a tick, and follows cameraTarget. */
	public void scrollToX(int x, int unusedA, int unusedB, boolean instant) {
		// The destination is the left edge: with width 240 and x 100, destX is -20. Because
		// following is set, the next updateCamera re-aims at cameraTarget instead.
		this.destX = x - this.getWidth() / 2;
		this.following = true;
		if(instant) {
			this.cameraX = this.destX;
		}
	}

	public void scrollToY(int y, int unusedA, int unusedB, boolean instant) {
		this.destY = y - this.getHeight() / 2;
		this.following = true;
		if(instant) {
			this.cameraY = this.destY;
		}
	}

	public void panCamera(int dx, int dy) {
		// Relative to where the camera is now; following is cleared so the pan is not replaced by
		// the target's position.
		this.destX = this.cameraX + dx;
		this.destY = this.cameraY + dy;
		this.following = false;
	}

	public void updateCamera() {
		if(this.following) {
			this.destX = cameraTarget.posX - this.getWidth() / 2;
			this.destY = cameraTarget.posY - this.getHeight() / 2;
		}

		// Moves at most CAMERA_STEP a tick: a gap of 40 takes 5 ticks and a gap of -3 closes in
		// one.
		this.cameraX += Math.max(-CAMERA_STEP, Math.min(CAMERA_STEP, this.destX - this.cameraX));
		this.cameraY += Math.max(-CAMERA_STEP, Math.min(CAMERA_STEP, this.destY - this.cameraY));
	}

	/** The x, y offset at distance in direction (256 to a turn), packed x << 16 | y & 0xFFFF. */
	public static int computeOffset(int distance, int unusedA, int direction, int unusedB) {
		// Direction 64 is a quarter turn: with distance 20, x is 0 and y is 20, packed as 20.
		// floor(v + 0.5) rounds halves up, and y keeps only its low 16 bits.
		double angle = direction * Math.PI / 128;
		int x = (int)Math.floor(Math.cos(angle) * distance + 0.5);
		int y = (int)Math.floor(Math.sin(angle) * distance + 0.5);
		return x << 16 | y & 0xFFFF;
	}

	/** Takes reuse, or the first spawn slot that is empty or done, and builds the sprite there. */
	public static Sprite spawnSprite(int frameId, int pose, Sprite reuse) {
		int slot = levelSpriteCount;
		if(reuse == null) {
			// Flag 64 marks a spawn slot free to reuse; there is no bound, so with slots
			// levelSpriteCount to 39 all live, sprites[40] throws ArrayIndexOutOfBoundsException.
			while(sprites[slot] != null && !sprites[slot].hasFlag(64)) {
				++slot;
			}

			if(sprites[slot] == null) {
				sprites[slot] = new Sprite();
			}
			reuse = sprites[slot];
		} else {
			// A reused sprite keeps its own slot.
			slot = reuse.spawnId;
		}

		reuse.reset();
		reuse.init(slot, frameId, pose, 0);
		// The level load may have released these tiles, so they are loaded again here.
		for(int k = 0; k < reuse.tileIds.length; ++k) {
			loadTile(reuse.tileIds[k]);
		}

		onSpriteFlagsChanged();
		return reuse;
	}

	public static void removeSprite(Sprite sprite) {
		sprite.reset();
		onSpriteFlagsChanged();
	}

	/** Plays effect id; times is the loop count, -1 for ever. Without a sound device, no sound. */
	public static void playEffect(int id, int times) {
		// Only one effect plays at a time; a failing player is reported and the game goes on.
		stopEffect();
		try {
			effect = Manager.createPlayer(Game.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
			effect.realize();
			effect.setLoopCount(times);
			effect.start();
		} catch (Exception e) {
			System.out.println("sound " + id + ": " + e);
		}
	}

	public static void stopEffect() {
		if(effect != null) {
			try {
				effect.stop();
			} catch (Exception e) {
				System.out.println("sound: " + e);
			}
			// Closed and dropped even when stop threw.
			effect.close();
			effect = null;
		}
	}

	public static void prepareLevelChange() {
		if(instance.activeMenu != null) {
			// Menu.close also advances the script of the menu's owner.
			instance.activeMenu.close();
		}
		stopEffect();
	}

	public void stopRound() {
		this.roundRunning = false;
		stopEffect();
	}

	public void finishStage() {
		stageCleared = true;
		// The bonus needs timed mode and scores[0] at least targetScore.
		if(timedMode && scores[0] >= targetScore) {
			bonusCleared = true;
		}
	}

	public static void leaveScene() {
		instance.running = false;
		instance.midlet.notifyDestroyed();
	}

	public static void showMessage(Game game, String title, String text, int ticks, boolean top, Sprite owner, Object extra) {
		// With ticks above 0 the message ignores keys and closes itself; extra is not read.
		game.activeMenu = new Menu(game, Menu.INFO, title, Menu.wrap(game, text), null, 0, 0, false, ticks, top, owner);
	}

	public static void showConfirm(Game game, String title, String text, int var, int selected, boolean cancel, Sprite owner, byte[] extra) {
		// Menu stores 1 for the first of the two choices and 0 for the second in vars[var].
		game.activeMenu = new Menu(game, Menu.CONFIRM, title, Menu.wrap(game, text),
			new String[] { "\u662f", "\u5426" }, selected, var, cancel, 0, false, owner);
	}

	public static void showChoice(Game game, String[] choices, int selected, Sprite owner, boolean cancel, String title) {
		game.activeMenu = new Menu(game, Menu.CHOICE, title, new String[0], choices, selected, 0, cancel, 0, false, owner);
	}

	public static void showIntro(Game game, Sprite owner) {
		// Closing it sets introSeen.
		game.activeMenu = new Menu(game, Menu.INTRO, null, Menu.wrap(game, texts[0]), null, 0, 0, false, 0, false, owner);
	}

	// score, target, round, then the round clock in seconds
	private static String[] roundLines() {
		// 130 ticks show as 6 seconds.
		return new String[] { "\u5f97\u5206 " + scores[0], "\u76ee\u6807 " + targetScore, "\u56de\u5408 " + (vars[4] + 1),
			"\u65f6\u95f4 " + instance.roundTicks / 20 };
	}

	public static void openPanelFor(Sprite owner) {
		instance.activeMenu = new Menu(instance, Menu.INFO, null, roundLines(), null, 0, 0, false, 0, false, owner);
	}

	/** Lists the awards whose flag is set. */
	public static void openDialogFor(Sprite owner) {
		// Lists index and value of each award with its flag set; with none set the box has a title
		// only.
		StringList awards = new StringList();
		for(int i = 0; i < awardFlags.length; ++i) {
			if(awardFlags[i]) {
				awards.add("\u5956\u52b1 " + i + ": " + awardValues[i]);
			}
		}

		String[] lines = new String[awards.size];
		awards.copyInto(lines);
		instance.activeMenu = new Menu(instance, Menu.INFO, "\u5956\u52b1", lines, null, 0, 0, false, 0, false, owner);
	}
}
