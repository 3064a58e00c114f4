/*
 * Runs the MIDlet lifecycle and acts as the central hub that routes ticks, key events and painting
 * to the active screen. The constructor opens the resource archive, loads the saved configuration
 * and loads the string table for the saved language. After that, startApp hands the display to a
 * GameCanvas. The static update, handleKey and render methods send work to the dialog while
 * dialogShown is set, and otherwise choose a screen by screenMode. Music is queued through
 * pendingTrack and pendingDelay, and update later finds or creates a SoundPlayer for the track.
 * The configuration is saved as 70 ints: 50 configValues, then 10 stats, then 10 settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ClawMidlet extends MIDlet {
	private Display display;
	private GameCanvas screen;
	/**
	 * Lifecycle state: 0 before the first start, 1 running, 2 paused by pauseApp, 3 after
	 * destroyApp.
	 */
	static int appState = 0;
	static String appVersion;
	static ClawMidlet instance;
	static DialogScreen dialog;
	static LevelScreen levelScreen;
	static MenuScreen menuScreen;
	static boolean dialogShown = false;
	/**
	 * Which screen gets ticks, keys and painting when no dialog is shown: 0 title, 1 menuScreen, 2
	 * levelScreen.
	 */
	static int screenMode;
	static int uptimeMillis;
	static int frameTick;
	static int fontMode = Font.SIZE_SMALL;
	static short[] configValues = new short[50];
	static int[] stats = new int[10];
	static int[] settings = new int[10];
	/**
	 * Number of update calls still to wait before pendingTrack starts.
	 */
	private static int pendingDelay = 0;
	/**
	 * Track waiting to start; -1 means nothing is queued and -2 asks update to stop sound.
	 */
	private static int pendingTrack = -1;
	private static int currentTrack = -1;
	private static boolean looping = false;
	/**
	 * Counts title paints; update watches for it to reach 10.
	 */
	private static int titleTicks = 0;

	public ClawMidlet() {
		instance = this;
		ResourceArchive.open("/res.dat");
		ImageCache.init();
		if ((appVersion = getAppProperty("MIDlet-Version")) == null) {
			appVersion = "1.0.0";
		}
		loadConfig();
		setLanguage(-1);
		screenMode = 0;
	}

	public void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		// The first start creates the canvas. A resume from pause only marks the app running
		// again, and re-shows the canvas if something else took the display.
		if (appState == 0) {
			screen = new GameCanvas();
			GameCanvas.display = display;
			appState = 1;
			display.setCurrent(screen);
			screen.run();
		} else if (appState == 2) {
			appState = 1;
			if (display.getCurrent() != screen) {
				display.setCurrent(screen);
				screen.run();
			}
		} else if (display.getCurrent() != screen) {
			display.setCurrent(screen);
			screen.run();
		}
	}

	public void pauseApp() {
		if (appState == 1) {
			appState = 2;
			setPaused(true);
		}
	}

	public void destroyApp(boolean unconditional) {
		SoundPlayer.stopPlayback();
		saveConfig();
		appState = 3;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	static void setPaused(boolean paused) {
		if (GameCanvas.paused != paused) {
			GameCanvas.paused = paused;
			if (paused) {
				SoundPlayer.state = 2;
				SoundPlayer.stopPlayback();
			} else if (currentTrack != -1 && looping) {
				pendingTrack = currentTrack;
			}
		}
	}

	/**
	 * A negative lang reloads the saved language. Setting old to -1 forces the table to load
	 * without writing settings[1]. After resetDefaults, settings[1] is -1, so language 0 is used
	 * and string entry 94 is loaded.
	 */
	static void setLanguage(int lang) {
		int requested = lang;
		int old = settings[1];
		if (lang < 0) {
			lang = old;
			old = -1;
			if (lang < 0) {
				lang = 0;
			}
		}
		if (lang != old) {
			if (requested >= 0) {
				settings[1] = lang;
			}
			ResourceArchive.loadStringTable(lang + 94);
		}
	}

	/**
	 * musicOn of -1 keeps the stored setting. Track 93 plays once and every other track loops.
	 */
	static void requestMusic(int musicOn, int track) {
		if (musicOn == -1) {
			musicOn = settings[0];
		}
		if (musicOn == 0) {
			// -2 tells update to stop sound. Music on queues the track, delayed by one update.
			pendingTrack = -2;
		} else {
			// With pendingDelay 1, the first update only counts the delay down to 0, and the next
			// update starts the track.
			looping = track != 93;
			pendingTrack = track;
			pendingDelay = 1;
		}
		settings[0] = musicOn;
	}

	/**
	 * Slots 0 to 11 become 0 and slots 12 to 47 become -1. Slots 48 and 49 and the stats array are
	 * left as they were. settings[1] of -1 makes setLanguage fall back to language 0.
	 */
	static void resetDefaults() {
		for (int i = 0; i < 48; i++) {
			configValues[i] = (short) (i < 12 ? 0 : -1);
		}
		settings[1] = -1;
		settings[5] = 0;
		settings[4] = 512;
		settings[2] = 0;
	}

	private static void loadConfig() {
		resetDefaults();
		int[] values;
		// A record shorter than 70 ints runs past the array and throws. The catch then restores
		// the defaults that resetDefaults covers.
		if ((values = ResourceArchive.readRecordInts("claw.cfg")) != null) {
			try {
				int pos = 0;
				for (int i = 0; i < 50; i++) {
					configValues[i] = (short) values[pos++];
				}
				for (int i = 0; i < 10; i++) {
					stats[i] = values[pos++];
				}
				for (int i = 0; i < 10; i++) {
					settings[i] = values[pos++];
				}
			} catch (Exception e) {
				resetDefaults();
			}
		}
	}

	/**
	 * Writes the same 70-int layout that loadConfig reads. Any failure is swallowed, so the old
	 * record may already be gone.
	 */
	static void saveConfig() {
		try {
			int[] values = new int[70];
			int pos = 0;
			for (int i = 0; i < 50; i++) {
				values[pos++] = configValues[i];
			}
			for (int i = 0; i < 10; i++) {
				values[pos++] = stats[i];
			}
			for (int i = 0; i < 10; i++) {
				values[pos++] = settings[i];
			}
			ResourceArchive.writeRecordInts("claw.cfg", values);
		} catch (Exception e) {
		}
	}

	static void update() {
		// Screens advance only while running, but the sound queue below is serviced in every
		// state.
		if (appState == 1) {
			frameTick++;
			if (dialogShown) {
				dialog.update(1);
			} else {
				switch (screenMode) {
					case 1:
						menuScreen.update(1);
						break;
					case 2:
						levelScreen.update(1);
						break;
					case 0:
						// The dialog screen is created once the title has been drawn 10 times, since
						// titleTicks only increases in render.
						if (titleTicks == 10) {
							Sprite.loadFrames(64);
							dialog = new DialogScreen();
							dialog.beginAction(3);
							dialogShown = true;
						}
						break;
				}
			}
		}
		// A -2 stop request is cleared here, so the check below sees no pending track.
		if (pendingTrack == -2) {
			SoundPlayer.stopPlayback();
			currentTrack = -1;
			pendingTrack = -1;
		}
		if (pendingTrack != -1) {
			if (pendingDelay > 0) {
				pendingDelay--;
			} else {
				currentTrack = pendingTrack;
				pendingTrack = -1;
				// currentTrack is recorded even with music off, so setPaused can still queue it
				// later.
				if (settings[0] > 0) {
					// find the player for this resource, creating it if needed
					SoundPlayer node = SoundPlayer.first;
					SoundPlayer found;
					while (true) {
						if (node == null) {
							SoundPlayer created = new SoundPlayer();
							created.resourceId = currentTrack;
							created.next = SoundPlayer.first;
							SoundPlayer.first = created;
							found = created;
							break;
						}
						if (node.resourceId == currentTrack) {
							found = node;
							break;
						}
						node = node.next;
					}
					SoundPlayer.state = 0;
					// A looping track is given a count of 200 plays, and a one-shot track is given
					// 1.
					SoundPlayer.loopCount = looping ? 200 : 1;
					SoundPlayer.pending = found;
					SoundPlayer.updatePlayback();
				}
			}
		}
		SoundPlayer.updatePlayback();
	}

	static void handleKeyPressed(int key) {
		if (dialogShown) {
			dialog.handleKey(key);
		} else {
			switch (screenMode) {
				case 1:
					menuScreen.handleKey(key);
					break;
				case 2:
					levelScreen.handleKey(key);
					break;
			}
		}
	}

	static void handleKeyReleased(int key) {
		if (!dialogShown) {
			switch (screenMode) {
				case 1:
					menuScreen.handleKeySequence(key);
					break;
				case 2:
					levelScreen.handleKeyRelease();
					break;
			}
		}
	}

	static void render(Graphics g) {
		if (dialogShown) {
			if (dialog.mode == 5) {
				g.setColor(0);
				// The wipe grows with frameCount and covers half the screen at frameCount 4. For a
				// width of 240, frameCount 2 gives dx = 120 * 2 / 4 = 60.
				int dx = ScreenSize.width / 2 * dialog.frameCount / 4;
				int dy = ScreenSize.height / 2 * dialog.frameCount / 4;
				// The low two bits of wipeSeed choose the wipe shape: side bars, top and bottom
				// bars, a vertical centre band or a horizontal centre band.
				switch (dialog.wipeSeed & 3) {
					case 0:
						g.fillRect(0, 0, dx + 1, ScreenSize.height);
						g.fillRect(ScreenSize.width - dx, 0, dx + 1, ScreenSize.height);
						break;
					case 1:
						g.fillRect(0, 0, ScreenSize.width, dy + 1);
						g.fillRect(0, ScreenSize.height - dy, ScreenSize.width, dy + 1);
						break;
					case 2:
						g.fillRect(ScreenSize.width / 2 - dx, 0, dx << 1, ScreenSize.height);
						break;
					case 3:
						g.fillRect(0, ScreenSize.height / 2 - dy, ScreenSize.width, dy << 1);
						break;
				}
				if (dialog.frameCount == 4) {
					MenuScreen.drawText(g, dialog.title, ScreenSize.width / 2, ScreenSize.height / 2, 16777215, 324);
				}
			} else if (dialog.mode == 3) {
				g.setColor(0);
				g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
				g.drawImage(ImageCache.getImage(dialog.imageId), ScreenSize.width / 2, ScreenSize.height / 32, 17);
				g.setColor(10526880);
				dialog.textScroller.paint(g);
				// (frameTick & 4) >> 2 switches between 0 and 1 every four ticks, which bobs the
				// sprite by one pixel.
				dialog.sprites.drawFrame(g, ScreenSize.width / 2, ScreenSize.height - 3 - ((frameTick & 4) >> 2), 2, 9);
				MenuScreen.drawSoftKeys(g, -1, 1, 0);
			} else {
				// For other dialog modes, the screen underneath is painted first and the dialog
				// frame is drawn over it.
				if (screenMode == 2) {
					levelScreen.render(g);
				}
				if (screenMode == 1) {
					menuScreen.render(g);
				}
				dialog.textScroller.drawFrame(g, ImageCache.getImage(63));
				if (dialog.textScroller.isAnimationDone()) {
					g.setColor(10526880);
					dialog.textScroller.paint(g);
					if (dialog.mode == 1) {
						MenuScreen.drawSoftKeys(g, -1, 1, 0);
					}
				}
				if (dialog.mode != 1) {
					MenuScreen.drawSoftKeys(g, 0, -1, 0);
				} else {
					// Right edge of a frame centred on the screen. For a width of 240 and a frame
					// width of 40, x = 240 - 100 = 140.
					int x = ScreenSize.width - (ScreenSize.width - dialog.sprites.getFrameWidth(0, 3)) / 2;
					dialog.sprites.drawFrame(g, x, ScreenSize.height - 12 - ((frameTick & 4) >> 2), 2, 9);
					dialog.sprites.drawFrame(g, 0, ScreenSize.height - 12, 3, 0);
					if (dialog.talkFrame > 0) {
						// talkFrame is 1-based, and 0 means no talking frame is drawn.
						dialog.sprites.drawFrame(g, 0, ScreenSize.height - 12, 1, dialog.talkFrame - 1);
					}
					if (dialog.blinkTimer <= 0) {
						dialog.sprites.drawFrame(g, 0, ScreenSize.height - 12, 0, 0);
					}
				}
			}
		} else {
			switch (screenMode) {
				case 1:
					menuScreen.render(g);
					break;
				case 2:
					levelScreen.render(g);
					break;
				case 0:
					titleTicks++;
					GameCanvas.designWidth = 240;
					GameCanvas.designHeight = 320;
					// The height limit for the font is 12, 16 above a screen height of 170, or 20
					// above 240. A 320-pixel-high screen gets 20.
					int fontSize = 12;
					if (ScreenSize.height > 170) {
						fontSize = 16;
					}
					if (ScreenSize.height > 240) {
						fontSize = 20;
					}
					// Picks the largest font no taller than a limit based on screen height. The small
					// size stays if neither the medium nor the large font fits.
					int size = Font.SIZE_SMALL;
					if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() <= fontSize) {
						size = Font.SIZE_MEDIUM;
					}
					if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() <= fontSize) {
						size = Font.SIZE_LARGE;
					}
					fontMode = size;
					g.setColor(16777215);
					g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
					g.drawImage(ImageCache.getImage(56), ScreenSize.width / 2, ScreenSize.height / 2, 3);
					break;
			}
		}
	}
}
