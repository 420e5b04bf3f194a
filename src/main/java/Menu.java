import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box over the game: a message, the intro, a panel, a confirm or a choice. While it is open it
 * takes the keys; close() removes it and releases the script of its owner once.
 */
public final class Menu {
	public static final int INFO = 0;
	public static final int INTRO = 1;
	public static final int CONFIRM = 2;
	public static final int CHOICE = 3;
	private final Game game;
	private final int kind;
	private final String title;
	private final String[] lines;
	private final String[] choices;
	private int selected;
	private final int var;
	private final boolean cancel;
	private int ticks;
	private final boolean top;
	private final Sprite owner;

	/**
	 * A confirm stores 1 for its first choice and 0 for its second in Game.vars[var]; a choice
	 * stores the picked index, or -1 when cancel is set and LEFT cancels it. Any other menu
	 * closes on a key, or by itself after ticks when ticks is above 0.
	 */
	public Menu(Game game, int kind, String title, String[] lines, String[] choices, int selected, int var,
			boolean cancel, int ticks, boolean top, Sprite owner) {
		this.game = game;
		this.kind = kind;
		this.title = title;
		this.lines = lines;
		this.choices = choices;
		this.selected = selected;
		this.var = var;
		this.cancel = cancel;
		this.ticks = ticks;
		this.top = top;
		this.owner = owner;
	}

	/** Breaks text into lines that fit a menu box on game's screen, in the default font. */
	public static String[] wrap(Game game, String text) {
		// 16 pixels off each side, matching the box drawn from 8 with its text at 16.
		int width = game.getWidth() - 32;
		Font font = Font.getDefaultFont();
		StringList rows = new StringList();
		int start = 0;
		for(int end = 1; end <= text.length(); ++end) {
			// The box is broken by character, not by word. The test asks whether the next
			// character still fits, and the rest of the text ends the last row; empty text gives
			// no rows.
			if(end == text.length() || font.substringWidth(text, start, end + 1 - start) > width) {
				rows.add(text.substring(start, end));
				start = end;
			}
		}

		String[] result = new String[rows.size];
		rows.copyInto(result);
		return result;
	}

	public final void tick() {
		// Ticks above 0 count down and close the menu at 0; 0 or less never closes it by itself.
		if(this.ticks > 0 && --this.ticks == 0) {
			this.close();
		}
	}

	public final void keyPressed(int action) {
		if(this.choices == null) {
			// A timed message ignores keys and closes only when its ticks run out.
			if(this.ticks <= 0) {
				this.close();
			}
		} else if(action == Canvas.UP || action == Canvas.DOWN) {
			// UP adds length - 1, which is minus one modulo length, so the selection wraps both
			// ways: with 2 choices, UP from 0 gives 1.
			this.selected = (this.selected + (action == Canvas.UP ? this.choices.length - 1 : 1)) % this.choices.length;
		} else if(action == Canvas.FIRE) {
			Game.vars[this.var] = (short)(this.kind == CONFIRM ? 1 - this.selected : this.selected);
			this.close();
		} else if(action == Canvas.LEFT && this.cancel) {
			// showChoice passes var 0, so a cancelled choice writes -1 into vars[0].
			Game.vars[this.var] = -1;
			this.close();
		}
	}

	public final void close() {
		// The identity check makes close work once; a second call, or a menu already replaced,
		// does nothing, so the owner's step advances once.
		if(this.game.activeMenu == this) {
			this.game.activeMenu = null;
			if(this.kind == INTRO) {
				Game.introSeen = true;
			}
			this.owner.advanceScriptStep();
		}
	}

	public final void paint(Graphics g) {
		int lineHeight = g.getFont().getHeight() + 2;
		int rows = (this.title == null ? 0 : 1) + this.lines.length + (this.choices == null ? 0 : this.choices.length);
		// Each row is the font height plus 2, with 4 pixels above and below: a title and 2 lines
		// in a 14-pixel font give 56.
		int height = rows * lineHeight + 8;
		int y = this.top ? 8 : this.game.getHeight() - height - 8;
		g.setColor(0x202040);
		g.fillRect(8, y, this.game.getWidth() - 16, height);
		g.setColor(0xFFFFFF);
		g.drawRect(8, y, this.game.getWidth() - 16, height);
		y += 4;
		if(this.title != null) {
			g.setColor(0xFFFF00);
			g.drawString(this.title, 16, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			g.setColor(0xFFFFFF);
		}

		for(int i = 0; i < this.lines.length; ++i, y += lineHeight) {
			g.drawString(this.lines[i], 16, y, Graphics.TOP | Graphics.LEFT);
		}

		for(int i = 0; this.choices != null && i < this.choices.length; ++i, y += lineHeight) {
			g.drawString((i == this.selected ? "> " : "  ") + this.choices[i], 16, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
