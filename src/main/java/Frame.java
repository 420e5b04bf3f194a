import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation set, read from a frame resource: flags, tile numbers, actions (5 bytes each),
 * poses (a step is a cel and its ticks) and cels (a part is a tile index, dx and dy).
 */
public final class Frame {
	public int flags;
	public byte[] tiles;
	public byte[] actionData;
	private byte[][] poses;
	private byte[][] cels;
	private int pos;

	public Frame(byte[] data) {
		this.flags = data[this.pos++];
		this.tiles = this.take(data, 1);
		this.actionData = this.take(data, 5);
		// Each pose is a table of 2-byte steps, {cel, ticks}. pos only moves forward, so the
		// tables must come in this order.
		this.poses = new byte[data[this.pos++]][];
		for(int i = 0; i < this.poses.length; ++i) {
			this.poses[i] = this.take(data, 2);
		}

		this.cels = new byte[data[this.pos++]][];
		for(int i = 0; i < this.cels.length; ++i) {
			this.cels[i] = this.take(data, 3);
		}
	}

	// reads a count byte, then that many entries of size bytes
	private byte[] take(byte[] data, int size) {
		// The count byte is read unsigned, so a table holds up to 255 entries. For example, count
		// 2 with size 5 copies the next 10 bytes and leaves pos 11 bytes past the count.
		byte[] entries = new byte[(data[this.pos++] & 255) * size];
		System.arraycopy(data, this.pos, entries, 0, entries.length);
		this.pos += entries.length;
		return entries;
	}

	public final int startFrame(int pose, int step) {
		return this.poses[pose][step * 2];
	}

	/**
	 * One tick of poseData = {cel, pose, step, ticks in step}. Returns true once the last step
	 * has run its time; then the pose starts again when repeat is set, else it stays on its last
	 * cel and keeps returning true.
	 */
	public final boolean advance(int[] poseData, boolean repeat) {
		byte[] steps = this.poses[poseData[1]];
		// poseData[3] counts the ticks spent in the current step. A step ends on the tick the
		// count reaches its ticks byte, so ticks 0 and 1 both last one tick.
		if(++poseData[3] < steps[poseData[2] * 2 + 1]) {
			return false;
		}

		// The current step is the last when its pair ends the steps array.
		if(poseData[2] * 2 + 2 >= steps.length) {
			if(repeat) {
				poseData[2] = 0;
				poseData[3] = 0;
				poseData[0] = steps[0];
			}
			return true;
		}

		++poseData[2];
		poseData[3] = 0;
		poseData[0] = steps[poseData[2] * 2];
		return false;
	}

	public final void draw(Graphics g, short[] tileIds, int x, int y, int cel, boolean mirror, boolean unused) {
		byte[] parts = this.cels[cel];
		for(int i = 0; i < parts.length; i += 3) {
			// parts[i] indexes tileIds, whose value picks the image in Game.tileImages; that image
			// must already be loaded.
			Image image = Game.tileImages[tileIds[parts[i]]];
			int width = image.getWidth();
			// a mirrored part is reflected about x
			g.drawRegion(image, 0, 0, width, image.getHeight(), mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
				mirror ? x - parts[i + 1] - width : x + parts[i + 1], y + parts[i + 2], Graphics.TOP | Graphics.LEFT);
		}
	}
}
