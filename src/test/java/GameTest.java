/*
 * Tests run the game on a headless MicroEmulator device. Before each test the MIDlet starts as on
 * a phone, level 0 loads, and the loop is stopped so the test drives game.tick by hand. load
 * writes a level in the byte order loadLevel reads and feeds it straight in; frame writes frame
 * bytes in the order Frame reads them and puts the result in the Game.frames cache. Results are
 * read back from the static state of Game and Sprite, mostly from the script vars.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, each through the game as GameMIDlet starts it, on small levels built in memory:
 * the player (slot 0), a sprite with a box (slot 1) and a frame-0 sprite (slot 2).
 */
public class GameTest {
	/**
	 * PLAYER uses frame 1 at (100, 100) with an empty box; BOXED uses frame 2 at (100, 40) with a
	 * box reaching 10 each way; RUNNER uses frame 0 at the origin.
	 */
	static final int[] PLAYER = { 1, 0, 0, 100, 100, 0, 0, 0, 0 };
	static final int[] BOXED = { 2, 0, 0, 100, 40, -10, -10, 10, 10 };
	static final int[] RUNNER = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	Game game;

	@BeforeClass
	public static void device() {
		// Gives Canvas and Image a device to work on without a screen.
		org.microemu.app.Headless.main(new String[0]);
	}

	/** Starts the MIDlet, waits until level 0 plays, then stops its loop: the test ticks. */
	@Before
	public void start() throws Exception {
		// Another test moves currentLevel, so each test starts from level 0.
		Game.currentLevel = 0;
		GameMIDlet midlet = new GameMIDlet();
		midlet.startApp();
		this.game = Game.getInstance();
		// Waits up to 100 × 20 ms for level 0 to reach STATE_PLAY.
		for(int i = 0; i < 100 && this.game.state != Game.STATE_PLAY; ++i) {
			Thread.sleep(20);
		}
		// Stops the loop and joins it, so from here only the test ticks.
		midlet.destroyApp(true);
		// Fresh vars, so nothing from level 0's scripts or an earlier test leaks in.
		Game.vars = new short[64];
	}

	static short[] row(int... values) {
		// Each int is cast to short, so -1 stays -1.
		short[] row = new short[values.length];
		for(int i = 0; i < values.length; ++i) {
			row[i] = (short)values[i];
		}
		return row;
	}

	/** A script owned by sprite owner; its last row is the terminator. */
	static short[][] script(int owner, short[]... rows) {
		// script(2, a, b) gives {{2}, a, b, {31}}: load writes owner 2 and three rows.
		short[][] script = new short[rows.length + 2][];
		script[0] = row(owner);
		System.arraycopy(rows, 0, script, 1, rows.length);
		script[rows.length + 1] = row(31);
		return script;
	}

	/** Sprites are {frame, pose, flags, x, y, box x0, y0, x1, y1}. */
	void load(int[][] sprites, short[][]... scripts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header: player slot 0, layer set 0, the current timed flag, round limit 3, then the
		// sprite count.
		out.writeShort(0);
		out.writeByte(0);
		out.writeBoolean(Game.timedMode);
		out.writeByte(3);
		out.writeShort(sprites.length);
		for(int[] s : sprites) {
			// Per sprite: a zero short, frame and pose bytes, the flags int, another zero short,
			// then x, y and the four box shorts.
			out.writeShort(0);
			out.writeByte(s[0]);
			out.writeByte(s[1]);
			out.writeInt(s[2]);
			out.writeShort(0);
			for(int k = 3; k < 9; ++k) {
				out.writeShort(s[k]);
			}
		}
		out.writeShort(scripts.length);
		for(short[][] script : scripts) {
			out.writeShort(script[0][0]);
			// Row 0 holds only the owner, so it is not counted among the rows.
			out.writeShort(script.length - 1);
			for(int r = 1; r < script.length; ++r) {
				out.writeByte(script[r].length);
				for(short value : script[r]) {
					out.writeShort(value);
				}
			}
		}
		// Bypasses the level resource; STATE_PLAY with no wait lets the next tick run the scripts.
		this.game.loadLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		this.game.changeState(Game.STATE_PLAY, 0, null);
	}

	void run(short[]... rows) throws Exception {
		// One script, owned by sprite 2, the frame-0 RUNNER, ticked once.
		this.load(new int[][] { PLAYER, BOXED, RUNNER }, script(2, rows));
		this.ticks(1);
	}

	/** Frame id: tile 1; actions 0 and 1 {pose, direction}; poses of steps 1-tick steps, cel k at step k. */
	static void frame(int id, int poses, int steps, int pose0, int direction0, int pose1, int direction1) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Flags 0, one tile (tile 1), two 5-byte actions, then the pose count; each cel is one
		// part: tile index 0 drawn at dx -8, dy -16.
		int[] head = { 0, 1, 1, 2, pose0, direction0, 0, 0, 0, pose1, direction1, 0, 0, 0, poses };
		for(int value : head) {
			out.write(value);
		}
		for(int p = 0; p < poses; ++p) {
			out.write(steps);
			for(int k = 0; k < steps; ++k) {
				out.write(k);
				out.write(1);
			}
		}
		out.write(steps);
		for(int k = 0; k < steps; ++k) {
			out.write(new byte[] { 1, 0, -8, -16 }, 0, 4);
		}
		// Put in the cache, so loadFrame never reads a resource for this id.
		Game.frames[id] = new Frame(out.toByteArray());
	}

	void ticks(int count) throws Exception {
		for(int i = 0; i < count; ++i) {
			this.game.tick();
		}
	}

	void key(int action) {
		// Pressed and released at once: a menu sees the action, but tick never sees the key held.
		this.game.keyPressed(this.game.getKeyCode(action));
		this.game.keyReleased(this.game.getKeyCode(action));
	}

	Image paint() {
		Image image = Image.createImage(this.game.getWidth(), this.game.getHeight());
		this.game.paint(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void levelZeroStartsAndItsSpriteAsksAChoice() throws Exception {
		assertEquals(3, Game.levelSpriteCount);
		assertSame(Game.sprites[0], Sprite.player);
		// UP is held until a menu opens; the player starts below y 300 and moves up.
		this.game.keyPressed(this.game.getKeyCode(Canvas.UP));
		for(int i = 0; i < 60 && this.game.getActiveMenu() == null; ++i) {
			this.game.tick();
		}
		this.game.keyReleased(this.game.getKeyCode(Canvas.UP));
		assertTrue(Sprite.player.posY < 300);
		this.key(Canvas.FIRE);
		this.ticks(1);
		this.key(Canvas.DOWN);
		// DOWN then FIRE store 1 in vars[0] and close the menu.
		this.key(Canvas.FIRE);
		assertEquals(1, Game.vars[0]);
		assertNull(this.game.getActiveMenu());
	}

	@Test
	public void levelRecordsAreReadAndScriptsBound() throws Exception {
		// Owners are 7 and 1, so sprite 1 binding to script index 1 is the script whose owner is
		// 1.
		this.load(new int[][] { PLAYER, { 2, 0, 0x100, 30, 40, -1, -2, 3, 4 } }, script(7), script(1));
		Sprite boxed = Game.sprites[1];
		assertEquals(30, boxed.posX);
		assertEquals(40, boxed.drawY);
		assertArrayEquals(row(-1, -2, 3, 4), boxed.baseBox);
		assertEquals(1, boxed.scriptIndex);
		assertEquals(1, Game.persistentSprites.size);
		assertEquals(1, Game.tileRefCounts[2]);
		assertNotNull(Game.tileImages[3]);
	}

	@Test
	public void arrowsMoveThePlayerAndABoxStartsItsScriptOncePerEntry() throws Exception {
		this.load(new int[][] { PLAYER, BOXED }, script(1, row(2, 5, 1, 0, 1)));
		this.game.keyPressed(this.game.getKeyCode(Canvas.LEFT));
		this.ticks(1);
		assertEquals(100 - Game.PLAYER_STEP, Sprite.player.posX);
		assertTrue(Sprite.player.hasFlag(1));
		this.game.keyReleased(this.game.getKeyCode(Canvas.LEFT));
		// y 40 puts the player inside BOXED's box around (100, 40).
		Sprite.player.posY = 40;
		this.ticks(3);
		assertEquals(1, Game.vars[5]);
		// Leaving the box for 10 ticks and coming back runs the script a second time.
		Sprite.player.posY = 100;
		this.ticks(10);
		Sprite.player.posY = 40;
		this.ticks(10);
		assertEquals(2, Game.vars[5]);
	}

	@Test
	public void frameZeroScriptRunsOnItsOwnAndStalls() throws Exception {
		// run has ticked once; row (0, 2) holds the script until the third tick, when vars[5] gets
		// 7.
		this.run(row(0, 2), row(2, 5, 0, 0, 7));
		this.ticks(1);
		assertEquals(0, Game.vars[5]);
		this.ticks(1);
		assertEquals(7, Game.vars[5]);
	}

	@Test
	public void testsJumpCallsReturnAndKeyWaits() throws Exception {
		// vars[5] = 3; if !(vars[5] < 2) go on after step 2; step 2 is skipped
		this.load(new int[][] { PLAYER, BOXED, RUNNER },
			script(2, row(2, 5, 0, 0, 3), row(3, 5, 0, 0, 2, 0, 2), row(2, 6, 0, 0, 1), row(10, 9), row(1, Canvas.FIRE),
				row(2, 7, 1, 1, 0, 5)),
			script(9, row(2, 8, 0, 0, 4), row(9)));
		// Row (10, 9) runs the script owned by 9, which sets vars[8] to 4 and returns on (9); row
		// (1, FIRE) then waits, so vars[7] is still 0.
		this.ticks(3);
		assertEquals(0, Game.vars[6]);
		assertEquals(4, Game.vars[8]);
		assertEquals(0, Game.vars[7]);
		// The key is not released, so its bit stays set for the next tick, and vars[7] then gets
		// 3, the value in vars[5].
		this.game.keyPressed(this.game.getKeyCode(Canvas.FIRE));
		this.ticks(1);
		assertEquals(3, Game.vars[7]);
	}

	@Test
	public void menusStoreAnswersAndReleaseTheirScript() throws Exception {
		this.run(row(12, 6), row(12, 7), row(13, 2, 3, -1, -1, -1, -1, 1), row(11, -1, 1, 2, 1));
		// The first confirm with its first choice stores 1 in vars[6]; DOWN moves the second one
		// to its second choice, which stores 0 in vars[7].
		this.key(Canvas.FIRE);
		this.ticks(1);
		this.key(Canvas.DOWN);
		this.key(Canvas.FIRE);
		this.ticks(1);
		assertEquals(1, Game.vars[6]);
		assertEquals(0, Game.vars[7]);
		// The choice allows cancel, so LEFT stores -1 in vars[0].
		this.key(Canvas.LEFT);
		assertEquals(-1, Game.vars[0]);
		this.ticks(1);
		// The message has a tick count, so Menu.keyPressed ignores FIRE and the message closes
		// itself on the next tick.
		this.key(Canvas.FIRE);
		assertNotNull(this.game.getActiveMenu());
		this.ticks(1);
		assertNull(this.game.getActiveMenu());
		// a second script closes the message with opcode 14 and so releases the first
		this.load(new int[][] { PLAYER, RUNNER, RUNNER }, script(1, row(0, 1), row(14)), script(2, row(11, -1, 1, 0, 0), row(2, 5, 0, 0, 1)));
		this.ticks(1);
		assertNotNull(this.game.getActiveMenu());
		this.ticks(1);
		assertNull(this.game.getActiveMenu());
		assertEquals(1, Game.vars[5]);
	}

	@Test
	public void introPanelAndDialogCloseOnAKey() throws Exception {
		Game.introSeen = false;
		// Intro, panel and dialog open in turn; the second (39) opens nothing once introSeen is
		// set, so three presses reach the row that sets vars[5].
		this.run(row(39), row(24), row(25), row(39), row(2, 5, 0, 0, 1));
		for(int i = 0; i < 3; ++i) {
			assertNotNull(this.game.getActiveMenu());
			this.key(Canvas.FIRE);
			this.ticks(1);
		}
		assertTrue(Game.introSeen);
		assertEquals(1, Game.vars[5]);
	}

	@Test
	public void scriptsControlSprites() throws Exception {
		// frame 21's action 0 is pose 1: freezing and spawning put a sprite back to action 0
		frame(21, 2, 1, 1, 0, 0, 0);
		this.load(new int[][] { PLAYER, { 21, 0, 0, 100, 40, 0, 0, 0, 0 }, RUNNER }, script(2, row(15, 1), row(18, 1, 70, 80),
			row(19, 1, 0, 1), row(20, 0, 21, 50, 60), row(32, 2, 1, 1), row(37, 1), row(1, Canvas.FIRE), row(16, 1), row(33, 2)));
		this.ticks(1);
		Sprite boxed = Game.sprites[1];
		assertTrue(boxed.hasFlag(8));
		assertEquals(1, boxed.getPose());
		assertEquals(70, boxed.posX);
		assertEquals(80, boxed.posY);
		assertTrue(boxed.hasFlag(1));
		Sprite spawned = Game.sprites[3];
		assertEquals(1, spawned.getPose());
		assertEquals(60, spawned.posY);
		assertEquals(38, Game.slots[2].sprite.posX);
		assertEquals(234, Game.slots[2].sprite.posY);
		assertTrue(Game.slots[2].sprite.hasFlag(16));
		// The layer set byte 1 makes backLayer the cached back1 layer.
		assertSame(Game.loadLayer("/back1.bin"), Game.backLayer);
		this.game.keyPressed(this.game.getKeyCode(Canvas.FIRE));
		// FIRE lets the script go on to unfreeze the sprite and reach its last row.
		this.ticks(1);
		assertFalse(boxed.hasFlag(8));
		assertFalse(Game.slots[2].sprite.hasFlag(16));
	}

	@Test
	public void aWalkArrivesBeforeItsScriptGoesOn() throws Exception {
		this.run(row(17, 1, 130, 80, 5, 0), row(2, 5, 0, 0, 1));
		Sprite boxed = Game.sprites[1];
		this.ticks(3);
		// Three ticks leave the walk between 100 and 130, and its script waits.
		assertTrue(boxed.posX > 100 && boxed.posX < 130);
		assertEquals(0, Game.vars[5]);
		this.ticks(40);
		assertEquals(130, boxed.posX);
		assertEquals(80, boxed.posY);
		assertEquals(1, Game.vars[5]);
	}

	@Test
	public void soundPlaysAndStopsAndTheScriptGoesOn() throws Exception {
		// With or without a sound device, both rows pass and the script goes on.
		this.run(row(21, 0, -1), row(22), row(2, 5, 0, 0, 1));
		assertEquals(1, Game.vars[5]);
	}

	@Test
	public void cameraJumpsOrMovesWhileScriptsWait() throws Exception {
		this.run(row(27, 1, 0), row(28, 40, 0), row(0, 1), row(2, 5, 0, 0, 1));
		int left = 100 - this.game.getWidth() / 2;
		assertEquals(40 - this.game.getHeight() / 2, this.game.cameraY);
		// The jump centres x on sprite 1 at 100 in the same tick that the 40-pixel pan takes its
		// first 8-pixel step.
		assertEquals(left + Game.CAMERA_STEP, this.game.cameraX);
		assertTrue(this.game.scriptsSuspended);
		this.ticks(4);
		// Four more ticks: 8 + 4 × 8 = 40, the camera arrives, and scripts go on only on the tick
		// after that.
		assertEquals(left + 40, this.game.cameraX);
		assertEquals(0, Game.vars[5]);
		this.ticks(1);
		assertEquals(1, Game.vars[5]);
	}

	@Test
	public void levelChangeLoadsTheNamedLevelAndAnEntryPointMovesThePlayer() throws Exception {
		Game.currentLevel = 5;
		// currentLevel 5 is replaced by level 0 from the row; its file puts the player at y 300.
		this.run(row(26, 0, 0, 0, 1, 0, 0, 0));
		this.ticks(8);
		assertEquals(0, Game.currentLevel);
		assertEquals(300, Sprite.player.posY);
		// currentLevel is now 0, so the same row only moves the player to entry sprite 1 at (100,
		// 40).
		this.run(row(26, 0, 0, 0, 1, 0, 0, 0));
		this.ticks(8);
		assertEquals(Game.STATE_PLAY, this.game.state);
		assertEquals(100, Sprite.player.posX);
		assertEquals(40, Sprite.player.posY);
	}

	@Test
	public void roundsAndStagesFollowTheScores() throws Exception {
		Game.timedMode = true;
		Game.stageCleared = false;
		Game.bonusCleared = false;
		Game.scores[0] = 10;
		this.run(row(42, 10), row(40, 5), row(35), row(29, 6), row(30, 7), row(41, 8), row(36));
		assertEquals(0, Game.vars[5]);
		assertTrue(Game.vars[6] == 1 && Game.vars[7] == 1 && Game.vars[8] == 1);
		assertEquals(Game.STATE_RESULT, this.game.state);
		assertFalse(this.game.roundRunning);
		// In STATE_RESULT any key queues a reload of the level.
		this.key(Canvas.FIRE);
		assertEquals(Game.STATE_LOAD, this.game.state);
		Game.timedMode = false;
		this.run(row(36));
		assertEquals(1, Game.vars[4]);
		assertTrue(Game.levelChangePending);
		Game.vars[4] = 2;
		// With round limit 3, the third round ends the stage: award 13 is set and vars[4] goes
		// back to 0.
		this.run(row(36));
		assertTrue(Game.awardFlags[13]);
		assertEquals(0, Game.vars[4]);
		this.run(row(38), row(2, 5, 0, 0, 1));
		this.ticks(1);
		assertTrue(this.game.scriptsSuspended);
		assertEquals(0, Game.vars[5]);
	}

	@Test
	public void layersAndSpritesAreDrawnShadowedHiddenAndMirrored() throws Exception {
		this.load(new int[][] { PLAYER, BOXED });
		// the view is centred on the player: world = screen + 100 - width / 2, likewise y
		int dx = 100 - this.game.getWidth() / 2, dy = 100 - this.game.getHeight() / 2;
		Image image = this.paint();
		assertEquals(0x787878, pixel(image, 14 - dx, 40 - dy));
		assertEquals(0x3C963C, pixel(image, 40 - dx, 40 - dy));
		assertEquals(0x2850DC, pixel(image, 100 - dx, 90 - dy));
		assertEquals(0xFFFFFF, pixel(image, 103 - dx, 28 - dy));
		Sprite.player.drawY = 80;
		Game.sprites[1].setFlag(1, true);
		image = this.paint();
		assertEquals(0x48475A, pixel(image, 100 - dx, 97 - dy));
		assertEquals(0xFFFFFF, pixel(image, 96 - dx, 28 - dy));
		Game.sprites[1].setFlag(16, true);
		assertEquals(0x3C963C, pixel(this.paint(), 96 - dx, 28 - dy));
		// frame 22: pose 0 points up (64), pose 1 down (192); the offset moves the sprite back along it
		frame(22, 2, 1, 0, 64, 1, 192);
		// levelSpriteCount is 2 here, so the spawn takes slot 2.
		Sprite offset = Game.spawnSprite(22, 0, null);
		for(int pose = 0; pose < 2; ++pose) {
			image = Image.createImage(100, 120);
			offset.paintWithOffset(image.getGraphics(), 50, 60, pose, 20, false, false);
			assertEquals(0x2850DC, pixel(image, 50, pose == 0 ? 30 : 70));
		}
	}

	@Test
	public void posesStepAndFrameKindsFinishTheirPoses() throws Exception {
		frame(4, 2, 1, 0, 0, 0, 0);
		frame(11, 14, 1, 0, 0, 0, 0);
		frame(12, 1, 1, 0, 0, 0, 0);
		frame(20, 1, 2, 0, 0, 0, 0);
		int[] poseData = new int[4];
		// Frame 20 has one pose of two 1-tick steps: the first tick moves to step 1, cel 1, and
		// returns false; the next returns true and stays on cel 1 without repeat.
		assertFalse(Game.frames[20].advance(poseData, false));
		assertEquals(1, poseData[0]);
		assertTrue(Game.frames[20].advance(poseData, false));
		assertTrue(Game.frames[20].advance(poseData, false));
		assertEquals(1, poseData[0]);
		// With repeat the pose starts again: cel 0, and the result is still true.
		assertTrue(Game.frames[20].advance(poseData, true));
		assertEquals(0, poseData[0]);
		// One level sprite, so these spawns take slots 1, 2 and 3.
		this.load(new int[][] { PLAYER });
		Sprite back = Game.spawnSprite(4, 1, null);
		Sprite done = Game.spawnSprite(11, 11, null);
		Sprite pinned = Game.spawnSprite(12, 0, null);
		this.ticks(1);
		assertEquals(120, pinned.posX);
		assertEquals(160, pinned.drawY);
		assertFalse(done.hasFlag(64));
		this.ticks(1);
		assertEquals(0, back.getPose());
		assertTrue(done.hasFlag(64));
		assertTrue(pinned.hasFlag(64));
	}

	@Test
	public void doneSpawnedSpritesAreReused() throws Exception {
		this.load(new int[][] { PLAYER });
		Sprite first = Game.spawnSprite(2, 0, null);
		Sprite second = Game.spawnSprite(2, 0, null);
		// first took slot 1 and second slot 2.
		assertSame(Game.sprites[2], second);
		Game.removeSprite(first);
		// The removed sprite's slot 1 is the first free one, so its object comes back with the new
		// frame.
		assertSame(first, Game.spawnSprite(1, 0, null));
		assertEquals(1, first.spawnId);
		assertEquals(1, first.frameId);
		assertFalse(first.hasFlag(64));
	}
}
