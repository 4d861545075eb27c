/*
 * Runs a MIDlet that creates one SlotCanvas on first start, shows it each time the app starts or
 * resumes, and keeps a background thread refreshing the backlight until destroyApp clears the
 * canvas.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;

	/**
	 * Null until the first startApp; set back to null by destroyApp.
	 */
	public static SlotCanvas screen = null;

	public GameMidlet() {
		instance = this;
		try {
			// A failed image load is ignored, so startup continues without it.
			SlotCanvas.splashImage = Image.createImage("/l.png");
		} catch (Throwable e) {}
	}

	public void startApp() {
		if (screen == null) {
			screen = new SlotCanvas();
			// Keeps the display backlight on by refreshing it every few seconds
			new Thread() {
				public final void run() {
					// Ends once destroyApp has let go of the canvas.
					while (screen != null) {
						DeviceControl.setLights(0, 100);
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
		// On later startApp calls the existing canvas is shown again rather than rebuilt.
		Display.getDisplay(instance).setCurrent(screen);
	}

	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
		screen.stopMusic();
		screen = null;
	}

	public static void exit() {
		// Calling destroyApp before notifyDestroyed makes sure stopMusic runs and the backlight
		// loop sees a null screen.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
