import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, ids 0..22, one MMAPI Player each, read from /s0.mid .. /s22.mid (silent
 * placeholders). Music (playMusic, currentId) and one effect (playEffect) can sound at once.
 * The play calls only record what is asked; update(), run on this thread, starts the Player.
 * Nothing is played while the sound option (Level.soundEnabled) is off, and whatever the device
 * refuses is ignored.
 */
final class Sound extends Thread {
	static Player[] players = new Player[23];
	// Music playing, -1 for none.
	static int currentId = -1;
	static int soundId = -1;
	private static int effectId = -1, nextMusic = -1, nextEffect = -1;
	private static boolean nextLoop;

	public void run() {
		// The thread ends once Level.gameActive goes false.
		while (Level.gameActive) {
			update();
			try { sleep(50); } catch (InterruptedException e) {}
		}
	}

	// A loader step: creates and prefetches the Player of sound i.
	static synchronized void preloadSound(int i) {
		if (players[i] == null) players[i] = load(i);
	}

	private static Player load(int i) {
		try {
			Player p = Manager.createPlayer(Sound.class.getResourceAsStream("/s" + i + ".mid"), "audio/midi");
			p.realize();
			p.prefetch();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	// A negative id stops the music; the music already playing is left as it is.
	static synchronized void playMusic(int id, boolean loop) {
		if (id < 0) stopMusic();
		else if (Level.soundEnabled && id != currentId) { nextMusic = id; nextLoop = loop; }
	}

	// An effect asked for again starts over, even while it still sounds.
	static synchronized void playEffect(int id) {
		if (id >= 0 && Level.soundEnabled) nextEffect = id;
	}

	static synchronized void update() {
		// A Player that has ended leaves STARTED, so its id is cleared and the same music can be
		// asked for again.
		if (!started(currentId)) currentId = -1;
		if (!started(effectId)) effectId = -1;
		if (nextMusic >= 0) {
			// Stopping the old music first keeps only one music Player sounding.
			currentId = halt(currentId);
			// If start fails, currentId stays -1 and the request is still used up.
			if (start(nextMusic, nextLoop)) currentId = nextMusic;
			nextMusic = -1;
		}
		if (nextEffect >= 0) {
			effectId = halt(effectId);
			if (start(nextEffect, false)) effectId = nextEffect;
			nextEffect = -1;
		}
	}

	private static boolean started(int id) {
		return id >= 0 && players[id] != null && players[id].getState() == Player.STARTED;
	}

	// A Player that has ended or was closed is made anew.
	private static boolean start(int id, boolean loop) {
		try {
			Player p = players[id];
			// A null left by a failed load is tried again here; a second failure throws and start
			// returns false.
			if (p == null || p.getState() == Player.CLOSED) p = players[id] = load(id);
			// MMAPI takes -1 as endless looping.
			p.setLoopCount(loop ? -1 : 1);
			// Rewinding makes a repeated effect, or music started again, play from its beginning.
			p.setMediaTime(0);
			p.start();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int halt(int id) {
		try {
			if (started(id)) players[id].stop();
		} catch (Exception e) {}
		return -1;
	}

	static synchronized void stopMusic() {
		nextMusic = -1;
		currentId = halt(currentId);
	}

	// Stops every Player.
	static synchronized void stopAll() {
		// Queued requests are dropped too, so the next update starts nothing.
		nextMusic = nextEffect = currentId = effectId = -1;
		for (int i = 0; i < players.length; i++) halt(i);
	}

	// Closes every Player; preloadSound or a later play makes them again.
	static synchronized void release() {
		nextMusic = nextEffect = currentId = effectId = -1;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) players[i].close();
			players[i] = null;
		}
	}
}
