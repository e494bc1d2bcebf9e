/*
 * MIDlet entry point: startApp creates the GameCore canvas once, starts its loop, and resumes it
 * on every start; pauseApp releases sound, and destroyApp sets GameCore.lastKey4 to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSM2 extends MIDlet {

	public GloftCSM2() {
		instance = this;
	}

	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCore(this, Display.getDisplay(this));
			canvas.startGameLoop();
		}
		canvas.resumeGame();
	}

	public final void pauseApp() {
		GameCore.releaseSound();
	}

	public final void destroyApp(boolean b) {
		if (canvas != null)
			GameCore.lastKey4 = -1;
	}

	// fields
	public static GameCore canvas;
	public static GloftCSM2 instance;
}
