import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion module (IGP), which lies outside the game. It is never
 * available or connected, has no pending command, and finishes at once.
 */
final class Promo {
	static void initialize(MIDlet midlet, Canvas canvas, int width, int height) {}

	static boolean isConnected() { return false; }

	static int pendingCommand() { return -1; }

	static boolean isAvailable() { return false; }

	static void enter(String loadingText, int page) {}

	// true when the module is done.
	static boolean update(int key) { return true; }

	static void paint(Graphics g) {}
}
