import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSM2 extends MIDlet {

	public GloftCSM2() {
		instance = this;
	}

	public final void startApp() {
		// startApp runs again after every pause, so the canvas is built only on the first call and
		// is resumed each time.
		if (canvas == null) {
			canvas = new GameCore(this, Display.getDisplay(this));
			canvas.initialize();
		}
		canvas.resume();
	}

	public final void pauseApp() {
		GameCore.pause();
	}

	public final void destroyApp(boolean b) {
		if (canvas != null)
			GameCore.exitCode = -1;
	}

	// fields
	public static GameCore canvas;
	public static GloftCSM2 instance;
}
