import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Single full-screen canvas that runs a state machine. Codes used here: 1 load, 2 idle with
 * progress, 3 menu, 4 game, 5 splash, 10 logo, and 6 ends the loop in runGameLoop.
 */
public final class GameManager extends GameCanvas {
	public static GameManager instance = null;
	private static Graphics graphics = null;
	private static Display display = null;
	public static boolean hidden = false;
	public static boolean debugInfo = false;
	public static boolean visible = false;
	
	public static int frameCount = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	public static Archive genericPak = null;
	public static long lastTime = 0, deltaTime = 0, frameTime = 0;
	private static int frameDelay = 40;
	
	// splash sequence stuff
	private static Archive splashPak = null;
	private static Animation splashSprite = null;
	private static int splashIndex = 0;
	private static int splashTimer = 0;
	private static int splashFrameDelay = 0;
	private static int splashFrame = 0;
	public static ParticleSystem sparkEmitter, dustEmitter;
	public static Position startPos, endPos;

	public static boolean firstRun;
	
	public static int state = 0;
    private static int nextState = 0;

	public static boolean fading = false;
	public static int fadeLevel = 0;
	public static int fadeColor = 0;
	public static int fadeColorValue = 0;
	
	// some MIME (multipurpose Internet mail extensions) Types
	public static final String[] mimeTypes = {
		"audio/midi",	// MIDI
		"audio/x-wav",	// WAV
		"audio/amr",	// AMR
	};
	
	// holds the music used in the game
	private static byte[][] midiData = null;
	private static byte[] midiTypes = null;
	private static Player[] midiPlayers = null;
	private static Player currentPlayer = null;
	private static int pendingPlayerIndex;
	private static boolean pendingLoop, pendingForce;
	
	public static int[] sineTable = null;
	
	public GameManager() {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which forward them
		// to GfxUtil.
		super(false);
		setFullScreenMode(true);
		instance = this;
		hidden = false;
		debugInfo = false;
		// -1 means no music request is pending; the loop only starts a player when this differs
		// from -1.
		pendingPlayerIndex = -1;
		firstRun = true;
	}
	
	/** 
	 * Probes the MIDI device, builds the sine table, gets the display and counts the levels.
	 */
	public boolean initialize() {
		try {
			state = 0;
			nextState = 0;
			try {
				// Creating, prefetching and freeing the MIDI device player probes it; a failure is
				// only printed and initialization carries on.
				Player midiPlayer = Manager.createPlayer("device://midi");
				midiPlayer.prefetch();
				midiPlayer.deallocate();
			}
			catch (Exception ex) {
				System.out.println("exception: " + ex.toString());
			}
			buildSineTable();
			display = Display.getDisplay(Main.midlet);
			countLevels();
			return true;
		} catch (Exception ex) {
			Main.logError(ex.toString(), ex);
		}
		return false;
	}
	
	public void destroy() {
		MenuManager.arrowSprites = null;
		MenuManager.release();
		Scene.exit();
		instance = null;
		graphics = null;
	}

	/** Runs the main game loop, processing timing and game loop updates until the game ends. */
	public void runGameLoop() throws Exception {
		try {
			// get the video context
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
			}
			graphics = getGraphics();
			screenWidth = getWidth();
			screenHeight = getHeight();
			state = 0;
			nextState = 10; // start with the logo screen

			boolean firstFrame = true;

			do {
				// deltaTime is now minus the previous frame's time. On the first frame lastTime is
				// still 0, so deltaTime is forced to 0 rather than the whole clock value.
				deltaTime = -lastTime;
				lastTime = System.currentTimeMillis();

				if (!firstFrame)
					deltaTime += lastTime;
				else {
					firstFrame = false;
					deltaTime = 0;
				}

				// Check screen visibility
				if (!isShown() && visible) {
                    visible = false;
					System.out.println("KManager.main() - isShown");
					pauseGame();
					stopMusic();
                } else if (isShown() && !visible)
                    visible = true;

				long frameStart = System.currentTimeMillis();

				GfxUtil.beginFrame();
				
				if (visible)
					update();
				// Music starts only here, after update, so one request per frame is acted on.
				// Later calls to requestPlayer overwrite earlier ones in the same frame.
				if (pendingPlayerIndex != -1) {
					System.out.println("KManager.main(): startPlayerIndex=" + pendingPlayerIndex);
					startPlayer(pendingPlayerIndex, pendingLoop, pendingForce);
					pendingPlayerIndex = -1;
				}
				
				if (visible)
					presentFrame();
				// Pads each frame to frameDelay (40 ms), so the loop runs at most about 25 frames
				// per second; slower frames get no sleep.
				frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < frameDelay) {
					try {
						Thread.sleep(frameDelay - frameTime);
					} catch (Exception ex) {
					}
				}

			} while (state != 6);
			
			// clean up
			destroy();
		} catch (Exception ex) {
			Main.logError("destroy: " + ex, ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Change state of the game
	 * 
	 * @param nextState
	 *            State lined up
	 * @param useFading
	 *            True if fading transitions should be used.
	 */
	public static final void setState(int nextState, boolean useFading) {
		// Only records the target. The switch happens in a later update, after the fade if one is
		// used.
		fading = useFading;
		fadeLevel = 0;
		if (nextState == 6)
			fadeColorValue = display.getColor(Display.COLOR_BACKGROUND);
		GameManager.nextState = nextState;
	}
	
	/**
	 * Updates the game constantly from state to state
	 */
	public static final void update() throws Exception {
		frameCount++;

		if (state != nextState) { // initiate transition to next state
			// The fade adds 32 per update: 32, 64, ..., 256 over 8 updates, and the switch runs on
			// the ninth. Frame logic is skipped meanwhile.
			if (fading && fadeLevel < 256) {
				// little fading vanish effect
				fadeLevel += 256 / 8;
				if (fadeLevel >= 256)
					fadeLevel = 256;
			} else {
				fading = false;
				// current state exit
				switch (state) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 10:
					clearLogo();
					break;
				case 3: // main menu unload
					MenuManager.release();
					break;
				case 4:
					Scene.exit();
					break;
				}
				// The old state's exit code runs before this assignment and the new state's enter
				// code after it.
				state = nextState;
				// Drops music requests made by exit code; requests made by the new state's enter
				// code survive.
				pendingPlayerIndex = -1; // reset
				// next state enter
				switch (state) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 10:
					loadLogo();
					break;
				case 3: // main menu load
					MenuManager.init();
					break;
				case 4:
					Scene.enter();
					break;
				}
			}
		}

		// Frame logic
		if (!fading) {
			switch (state) {
			case 0:
				break;
			// LOAD
			case 1:
				// Shows the black load screen before the blocking archive reads below.
				presentFrame();
				Archive.beginLoading(1, true, true, false);
				Archive.selectSet(5);
				Archive.readIndex();
				Archive.prepare();
                if (Archive.settings[1] != -1) {
					System.out.println("KManager.update(): Load language!");
					LanguageLoader.loadLanguage(Archive.settings[1]);
				}
				else 
					Archive.endProgress();

				// get the splash sequence data
				System.out.println("KManager.update(): Load splash.pak");
				DataInputStream stream;
				// splash.pak is optional; without it splashSprite stays null.
				if ((stream = Archive.openStream("splash.pak")) != null) {
					splashPak = new Archive(stream, false);

					splashSprite = (Animation) splashPak.getResource("S0");
					Archive.closeStream(stream);
				}

				splashTimer = 1 * 60;
				splashFrameDelay = 10;
				Archive.resetProgress();
				// Load generic data
				Archive.beginLoading(1, true, true, true);
				stream = Archive.openStream("generic.pak");
				genericPak = new Archive(stream, false);
				Archive.closeStream(stream);
				Archive.resetProgress();

				GfxUtil.fonts = new Animation[3];
				GfxUtil.fonts[0] = (Animation) genericPak.getResource("fontBig.s2");
				GfxUtil.fonts[1] = (Animation) genericPak.getResource("fontSmall.s2");
				GfxUtil.fonts[2] = (Animation) genericPak.getResource("fontBigRedNumbers.s2");
				MenuManager.arrowSprites = (Animation) genericPak.getResource("icons.s2");

				// Load goes straight to the menu with no fade.
				setState(3, false);
				break;
			// IDLE
			case 2:
				break;
			// MENU
			case 3:
				MenuManager.update();
				break;
			// GAME
			case 4:
				Scene.update();
				MenuManager.update();
				break;
			// SPLASH
			case 5:
				// is the splash sequence over?
				if (splashSprite == null
						|| splashIndex >= splashSprite.frameCount
						|| GfxUtil.keyHeld(4112)) {
					// The splash ends only once the spark trail has finished, even when skipped by
					// key.
					if (sparkEmitter.finished) {
						sparkEmitter.dispose();
						sparkEmitter = null;
						dustEmitter.dispose();
						dustEmitter = null;
						startPos.dispose();
						endPos.dispose();
						startPos = endPos = null;
						// dispose splash sequence stuff
						splashSprite = null;
						splashPak.release();
						splashPak = null;

						// Load generic data
						Archive.beginLoading(1, true, true, true);
						stream = Archive.openStream("generic.pak");
						genericPak = new Archive(stream, false);
						Archive.closeStream(stream);
						Archive.resetProgress();

						GfxUtil.fonts = new Animation[3];
						GfxUtil.fonts[0] = (Animation) genericPak
								.getResource("fontBig.s2");
						GfxUtil.fonts[1] = (Animation) genericPak
								.getResource("fontSmall.s2");
						GfxUtil.fonts[2] = (Animation) genericPak
								.getResource("fontBigRedNumbers.s2");
						MenuManager.arrowSprites = (Animation) genericPak
								.getResource("icons.s2");

						setState(3, false);
						break;
					}
				}

				// countdown to advancing a frame?
				else {
					// Each splash image is held for 60 updates, at least 2.4 s at 40 ms per frame.
					splashTimer--;
					if (splashTimer < 0) {
						splashFrame = 0;
						splashFrameDelay = 10;
						splashIndex++;

						// reset timer
						splashTimer = (1 * 60);
					}

					short[][] frameTiles;
					short[] frameSize;

					// Trail segments are spaced by a random delay: (0..255)*2>>8 is 0 or 1, plus 1
					// gives 1 or 2 updates.
					splashFrameDelay--;
					if (splashFrameDelay < 0) {
						if (splashIndex < splashSprite.frameCount) {
							// Sprite frames are read at splashIndex + 1 here and in drawFrame.
							frameTiles = splashSprite
									.getFrames(splashIndex + 1);
							frameSize = splashSprite
									.getFrameBounds(splashIndex + 1);

							// The bound keeps splashFrame + 1 a valid tile index.
							if (splashFrame < frameTiles.length - 1) {
								// Centres the frame on the origin, then <<3 multiplies by 8.
								// Example: width 64 gives offX -32; tile x 40 gives (-32 + 40) <<
								// 3 = 64.
								int offX = -frameSize[2] >> 1;
								int offY = -frameSize[3] >> 1;

								startPos.x = (offX + frameTiles[splashFrame + 1][0]) << 3;
								startPos.y = (offY + frameTiles[splashFrame + 1][1]) << 3;
								endPos.x = (offX + frameTiles[splashFrame][0]) << 3;
								endPos.y = (offY + frameTiles[splashFrame][1]) << 3;

								// set delay
								splashFrameDelay = 1 + ((Main.random
										.nextInt() & 0xFF) * 2 >> 8);

								// emit particles from start to end
								sparkEmitter
										.emitTrail(startPos, endPos, 10, 3,
												(splashIndex == 0 ? 1 : 0));

								// emit particles from end only
								if (splashFrame == frameTiles.length - 2) {
									for (int i = 0; i < 16; i++) {
										int rand = Main.random.nextInt();
										dustEmitter.spawn(
												startPos.x,
												startPos.y,
												21 * ((rand & 0x1FF) - 256) >> 8,
												-(16 + (((rand >> 16) & 0xFF) * 32 >> 8)),
												40, 0, (i & 1), -1);
									}
								}

								splashFrame++;
							}
						}
					}
				}

				// update particles
				sparkEmitter.update();
				sparkEmitter.compact();
				dustEmitter.update();
				dustEmitter.compact();

				break;
				
			case 10:
				updateLogo();
				break;
			}
		}
	}

	/**
	 * Presents the frame currently rendered in the back buffer.
	 */
	public static final void presentFrame() {
		if (instance != null) {
			// Check screen visibility
			if (!instance.isShown() && GameManager.visible) {
				GameManager.visible = false;
				pauseGame();
			} else if (instance.isShown() && !GameManager.visible)
				GameManager.visible = true;

			if (graphics != null) {
				instance.drawFrame(graphics);
				instance.flushGraphics();
			}
		}
	}

	/**
	 * All drawing goes through drawFrame from the loop; this only shows the back buffer, which is
	 * how MicroEmulator's flushGraphics puts it on the screen.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
	}
	
	public final void drawFrame(Graphics g) {
		// render frame
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, 0, screenWidth, screenHeight);
		if (fading) {// paint effect
			// Bar height scales with the fade. If getFadeScale returns 128 on a 320-pixel screen,
			// a 160-pixel bar is drawn centred at y 80.
			int barHeight = (screenHeight * GfxUtil.getFadeScale(fadeLevel)) >> 8;

			g.setColor(GfxUtil.blendColor(fadeColor, fadeColorValue, fadeLevel));
			g.fillRect(0, (screenHeight - barHeight) >> 1, screenWidth,
					barHeight);

			if (fadeLevel == 256) {// paint message
				String str = null;
				if ((str = LanguageLoader.getString(1)) != null
						&& GfxUtil.fonts != null) {
					GfxUtil.setFont(1);

					int x = (screenWidth - GfxUtil.textWidth(str)) >> 1;
					// 144/256 of the height minus 1.5 font heights. Example: height 320 and font
					// 16 give 180 - 24 = 156.
					int y = (screenHeight * 144 >> 8)
							- (GfxUtil.fontHeight() * 384 >> 8);
					GfxUtil.drawText(g, x, y, str);
				}
			}
		} else {
			// render each state
			switch (state) {
			case 0:
				break;
			// LOAD
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			// IDLE
			case 2:
				// needsClear and needsText are one-shot: reset after drawing so the clear and the
				// text happen once per request. The bar below redraws every frame.
				if (Archive.needsClear) {
					Archive.needsClear = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}

				// progress - initialize
				String initStr = null;
				if (Archive.needsText
						&& (initStr = LanguageLoader.getString(1)) != null
						&& GfxUtil.fonts != null) {
					Archive.needsText = false;
					GfxUtil.setFont(1);

					int x2 = (screenWidth - GfxUtil.textWidth(initStr)) >> 1;
					int y2 = (screenHeight * 144 >> 8)
							- (GfxUtil.fontHeight() * 384 >> 8);
					GfxUtil.drawText(g, x2, y2, initStr);
				}

				if (Archive.showProgress) {// progress bar
					// background
					int at = (screenWidth - 100) >> 1;
					int h;
					if (Archive.mode == 3)
						h = screenHeight * 240 >> 8;
					else
						h = screenHeight * 144 >> 8;
					// progress>>8 is clamped to 256, then scaled to 100 pixels. Example: 0x8000
					// gives 128, which fills 50 pixels.
					int progress = Archive.progress >> 8;
					if (progress > 256)
						progress = 256;
					g.setColor(0x650D0D);
					g.fillRect(at, h, 100, 6);

					g.setColor(0xED1E1E);
					g.fillRect(at, h, (progress * 100) >> 8, 6);

					// box
					g.setColor(0x180505);
					g.drawRect(at, h, 100, 6);
				}
				break;
			// MENU
			case 3:
				if (!hidden)
					MenuManager.draw(g);
				break;
			// GAME
			case 4:
				Scene.draw(g);
				MenuManager.draw(g);
				break;
			// SPLASH
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// draw splash
				if (splashSprite != null
						&& splashIndex < splashSprite.frameCount) {
					short frameSize[] = splashSprite.getFrameBounds(splashIndex + 1);
					splashSprite.draw(
						g,
						(screenWidth - frameSize[2]) >> 1,
						(screenHeight - frameSize[3]) >> 1,
						splashIndex + 1, false);
				}

				// draw particles
				if (sparkEmitter != null)
					sparkEmitter.draw(g);
				if (dustEmitter != null)
					dustEmitter.draw(g);
				break;
				
			case 10:
				drawLogo(g);
				break;
			}
		}
	}

	/**
	 * Builds the sine table: a full turn in 256 steps, 16.16.
	 */
	public static final void buildSineTable() {
		sineTable = new int[256];
		for (int i = 0; i < 256; i++)
			sineTable[i] = GfxUtil.sin((205887 * i << 1) / 256);
	}
	
	public static final void pauseGame() {
		try {
			// pause the scene unless in the menu
			if (state != 3)
				Scene.pause(true);
		} catch (Exception ex) {
		}
	}
		
	public final void keyPressed(int keyCode) {
		GfxUtil.handleKeyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		GfxUtil.keyReleased(keyCode);
	}

	public final void hideNotify() {
		pauseGame();
	}
		
	/**
	 * Loads the sound entries S0, S1, ... of an archive and creates their players.
	 * 
	 * @param pak
	 */
	public static final void loadMusicFromPak(Archive pak) {
		// get the midi sequences
		int j = 0;
		// Counts S0, S1, ... up to the first missing name; entries after a gap are ignored. With
		// none found, existing arrays are left as they are.
		while (pak.getResource("S" + j) != null)
			j++;

		if (j > 0) {
			midiData = new byte[j][];
			midiTypes = new byte[j];
			midiPlayers = new Player[j];

			for (int i = 0; i < j; i++) {
				midiData[i] = (byte[]) pak.getResource("S" + i);
				// The entry's type byte is kept in midiTypes and selects the MIME type: 2 MIDI,
				// 3 WAV, 4 AMR. Any other type yields a null player.
				midiTypes[i] = pak.getType("S" + i);

				// create the player from the data
				midiPlayers[i] = createPlayerFromBytes(midiData[i],
						midiTypes[i]);
			}
		}
	}
	
	/**
	 * Disposes all audio data.
	 */
	public static final void releaseMusic() {
		if (midiPlayers != null) {
			stopMusic();

			for (int i = 0; i < midiPlayers.length; i++) {
				if (midiPlayers[i] != null) {
					midiPlayers[i].deallocate();
					midiPlayers[i].close();
					midiPlayers[i] = null;
				}
				if (midiData != null)
					midiData[i] = null;
			}
			
			midiPlayers = null;
			midiTypes = null;
			midiData = null;
		}
	}
	
	/**
	 * Creates a player for the specified MIDI file index.
	 *
	 * @param index Index of the MIDI file.
	 * @return Player instance or null if creation fails.
	 */
	public static final Player getPlayer(int index) {
		// Rebuilds a player from the kept bytes, so midiData must still be loaded.
		return createPlayerFromBytes(midiData[index], midiTypes[index]);
	}
		
	/**
	 * Creates a Player from raw byte data.
	 *
	 * @param byteArr Audio data as a byte array.
	 * @param type  Identifier for the MIME type (MIDI, WAV, or AMR).
	 * @return Player instance or null if creation fails.
	 */
	public static final Player createPlayerFromBytes(byte[] byteArr, int type) {
		try {
			int mimeType = -1;
			switch (type) {
			case 2:
				mimeType = 0;
				break;
			case 3:
				mimeType = 1;
				break;
			case 4:
				mimeType = 2;
				break;
			}

			if (mimeType != -1) {
				// Any exception here, from the stream or from realizing, yields null.
				ByteArrayInputStream bais = new ByteArrayInputStream(byteArr);
				DataInputStream dis = new DataInputStream(bais);

				Player ret = realizePlayer(dis, mimeType);
				dis.close();
				return ret;
			}
		} catch (Exception ex) {
		}
		return null;
	}
		
	/**
	 * Realizes a Player from a data input stream. Sets the volume if the player has a volume control.
	 *
	 * @param dis    Input stream of audio data.
	 * @param mimeType Index of MIME type.
	 * @return Realized Player instance.
	 * @throws Exception If player creation fails.
	 */
	public static final Player realizePlayer(DataInputStream dis, int mimeType)
			throws Exception {
		Player player = Manager.createPlayer(dis, mimeTypes[mimeType]);
		player.realize();
		// Prefetching here lets start() begin with less delay.
		player.prefetch();

		VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
		if (volumeControl != null)
			// vol 0 - 100
			volumeControl.setLevel(mimeType != 2 ? 50 : 30);

		return player;
	}
	
	/**
	 * Stops and deallocates a Player instance.
	 *
	 * @param player Player to stop.
	 */
	public static final void stopPlayer(Player player) {
		// Acts only on a player held in midiPlayers and leaves that slot null. It spins with yield
		// until the player leaves STARTED.
		try {
			if (midiPlayers != null) {
				for (int i = 0; i < midiPlayers.length; i++) {
					if (midiPlayers[i] == player) {
						midiPlayers[i].stop();
						while (midiPlayers[i].getState() == Player.STARTED)
							Thread.yield(); // wait until stopped
						midiPlayers[i].deallocate();
						midiPlayers[i].close();
						midiPlayers[i] = null;
					}
				}
			}
		} catch (Exception ex) {
		}
	}
		
	/**
	 * Requests starting a specific player. If force is true, the current player will stop.
	 *
	 * @param index  Index of the player to start.
	 * @param loop   Whether the player should loop.
	 * @param force  Whether to force switch to this player.
	 */
	public static final void requestPlayer(int index, boolean loop, boolean force) {
		// Deferred: runGameLoop starts the player after the current update.
		pendingPlayerIndex = index;
		pendingLoop = loop;
		pendingForce = force;
	}
		
	private static void startPlayer(int index, boolean loop, boolean force) {
		if (midiPlayers == null || index >= midiPlayers.length || index < 0)
			return;
		try {
			// Sound flag 0 gates all playback.
			if (Archive.flags[0] && midiPlayers != null) {
				// currently playing?
				if (currentPlayer != null) {
					// Without force, a playing track continues and this request is dropped; a
					// stopped current player is replaced.
					if (force) {// stop immediately
						currentPlayer.stop();
						while (currentPlayer.getState() == Player.STARTED)
							Thread.yield(); // wait until stopped
					} else // leave
					if (currentPlayer.getState() == Player.STARTED)
						return;
				}

				// setup
				currentPlayer = midiPlayers[index];
				// Always restarts from the beginning; a loop count of -1 repeats without end.
				currentPlayer.setMediaTime(0);
				currentPlayer.setLoopCount(loop ? -1/*Infinite*/ : 1);
				currentPlayer.getState();
				currentPlayer.start();
			}
		} catch (Exception ex) {
			// recreate the player
			System.out.println("KManager.startPlayer() - exception " + ex);

			// On failure the player is destroyed, rebuilt from its bytes and started once more; a
			// second failure is ignored.
			currentPlayer = null;
			stopPlayer(midiPlayers[index]);
			midiPlayers[index] = getPlayer(index);

			try {
				currentPlayer = midiPlayers[index];
				currentPlayer.setMediaTime(0);
				currentPlayer.setLoopCount(loop ? -1/*Infinite*/ : 1);
				currentPlayer.start();
			} catch (Exception ex2) {
			}
		}
	}
	
	/** Stops the currently playing music safely. */
	public static final void stopMusic() {
		try {
			// currentPlayer is cleared only if it was playing.
			if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
				currentPlayer.stop();
	
				while (currentPlayer.getState() == Player.STARTED)
					Thread.yield(); // wait until stopped
				currentPlayer = null;
			}
		} catch (Exception ex) {
			Main.logError("Fuckup 1: " + ex, ex);
		}
	}
	
	/**
	 * Checks whether music is currently playing.
	 *
	 * @return True if music is playing, false otherwise.
	 */
	public static final boolean isMusicPlaying() {
		try {
			if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

    /**
     * Counts the levels of each of the three groups by checking which
     * "levelN-M" resources exist.
     */
	public static int levelCount;
	public static int[] levelCounts;
	
    public static final void countLevels() {
        levelCount = 0;
        // Each of groups 0..2 counts consecutive names "level<i>-<j>" from j = 0; the first
        // missing j ends the group. levelCount holds the total.
        levelCounts = new int[3];
		for (int i = 0; i < 3; i++) {
            for (int j = 0; ; j++) {
                String lvlPath = "level" + i + "-" + j;
                System.out.println("KManager.enumerateLevels(): Exists - level" + i + "-" + j);
                if (!Archive.exists(lvlPath))
                    break;
                else {
                    System.out.println("KManager.enumerateLevels(): Yes it does!");
                    levelCounts[i]++;
                    levelCount++;
                }
			}
        }
	}

	// logo
	private static Image logoImage = null;
	private static Image nextLogoImage = null;
	private static byte logoState = 0;
	private static long logoStartTime = 0;

	public static final void loadLogo() {
		try {
			// The start time is set even if the image fails, and logoState then stays 0.
			logoImage = Image.createImage("/mo.png");
			logoState = 1;
		} catch (IOException ex) {
		}
		logoStartTime = System.currentTimeMillis();
	}
	
	public static final void clearLogo() {
		logoImage = null;
		nextLogoImage = null;
	}
	
	public static final void drawLogo(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// center logos
		g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public static final void updateLogo() {
		long timePassed = System.currentTimeMillis() - logoStartTime;

		// load next logo
		if (logoState == 1 && timePassed > 10) {
			try {
				nextLogoImage = Image.createImage("/sp.png");
				logoState = 2;
			} catch (IOException ex) {
			}
		}
		if (logoState == 2 && timePassed > 3500) {
			nextLogoImage = null;
			try {
				nextLogoImage = Image.createImage("/if.png");
				logoState = 3;
			} catch (IOException ex) {
			}
		}
		// After 5 s this sets nextState directly rather than calling setState, so the fade flags
		// are left as they were.
		if (timePassed >= 5000)
			nextState = 1;
		else {
			if (timePassed >= 4000) {
				logoImage = null;
				logoImage = nextLogoImage;
			} else if (timePassed >= 2000) {
				logoImage = null;
				logoImage = nextLogoImage;
			}
		}
	}
}
