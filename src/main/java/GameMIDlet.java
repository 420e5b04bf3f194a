import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, shows it and starts its loop.
 */
public final class GameMIDlet extends MIDlet {
	private Game game;
	private Thread loop;

	protected void startApp() {
		// startApp runs again after a pause, and only the first call creates the game and its
		// thread.
		if(this.game == null) {
			this.game = new Game(this);
			this.loop = new Thread(this.game);
			this.loop.start();
		}

		Display.getDisplay(this).setCurrent(this.game);
	}

	protected void pauseApp() {
		this.game.paused = true;
	}

	/** Stops the loop and waits for its last tick. */
	protected void destroyApp(boolean unconditional) {
		this.game.running = false;
		try {
			// Waits for the loop to see running false: at most one tick and one 50 ms sleep.
			this.loop.join();
		} catch (InterruptedException e) {
			// the loop ends by itself after its tick
		}
	}
}
