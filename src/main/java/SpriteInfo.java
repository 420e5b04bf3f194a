/*
 * Holds plain per-object data with a hit size defaulting to 20 by 20 and an optional Sprite; it
 * has no behaviour of its own.
 */
import java.util.Vector;

public final class SpriteInfo
{
	public int group;
	public int hitWidth = 20;
	public int hitHeight = 20;
	public String label;
	public Vector children;
	public Vector links;
	public byte kind;
	public Vector events;
	public Vector triggers;
	public byte layer;
	public byte priority;
	public boolean visible;
	public boolean locked;
	public boolean solid;
	public boolean paused;
	public boolean active;
	public Sprite sprite;
}
