/*
 * Runs a menu state machine whose screens are rows of stateTable, with an animated backdrop of
 * wireframe shapes and code text. init loads menu.pak, picks the first screen and lays out the
 * code strings once. Each frame, update runs handleInput and advances the backdrop, and draw
 * paints the backdrop and then the menu box. setState only records a target. handleInput fades
 * transitionLevel to 0, swaps currentState, calls enterState to rebuild texts and box geometry,
 * then fades back to 256. All state is static and shared, so init must run before update or draw,
 * and release drops what init loaded.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuManager
{
	// ---enumeracion estados---

	public static final int STATE_MAIN = 0 ;
	/**
	 * State ids with bit 0x8000 set have no stateTable row, so setState, goBack, selectOption and
	 * drawMenu skip table access for them, and enterState only runs their side effect.
	 */
	public static final int STATE_NONE = 0x8000 ;

	// ---enumeracion opciones---

	public static final int CMD_NEWLINE = 0x8004 ;
	public static final int CMD_DEBUG = 0xc007 ;

	/**
	 * Column indices into a stateTable row. SC_W to SC_Y are screen fractions in 1/256 units,
	 * SC_FLAGS is a bit set and SC_TITLE is a text id or -1. setState rewrites SC_RETURN_STATE and
	 * SC_RESTORE_SEL at run time, and every entry from SC_OPTIONS on is an option id.
	 */
	private static final int SC_W = 0 ;
	private static final int SC_H = 1 ;
	private static final int SC_X = 2 ;
	private static final int SC_Y = 3 ;
	private static final int SC_FLAGS = 4 ;
	private static final int SC_TITLE = 5 ;
	private static final int SC_RETURN_STATE = 6 ;
	private static final int SC_RESTORE_SEL = 7 ;
	public static final int SC_OPTIONS = 8 ;

	private static Archive menuArchive ;
	private static Animation menuSprite ;
	/**
	 * Only read in this class; drawMenu skips all arrows while it is null.
	 */
	public static Animation arrowSprites ;
	private static int currentState ;
	private static int targetState ;
	/**
	 * 0 means the box is closed and 256 fully open. handleInput moves it by 32 per frame, so
	 * closing or opening takes eight frames.
	 */
	public static int transitionLevel ;
	private static int boxX, boxY, boxWidth, boxHeight ;
	private static int stateFlags ;
	private static int optionCount ;
	private static int contentHeight ;
	private static int scrollOffset ;
	/**
	 * Counts frames since the current state was entered, capped at 16384. drawMenu passes it to
	 * the text routines as a progress value.
	 */
	private static int frameCounter = 0 ;
	private static int selectedIndex ;
	/**
	 * Set by setState. goBack and state 7 clear it, so that the transition restores the saved
	 * selection instead of starting at index 0.
	 */
	private static boolean stateChanged ;
	/**
	 * In arrowFlags, value 1 allows the left arrow and 2 the right arrow. In inputFlags, 1 marks a
	 * selection and 2 a back step in this state, while 0x10 and 0x20 mark text scrolled up or down
	 * this frame; drawMenu blinks or hides arrows from these.
	 */
	private static int arrowFlags ;
	private static int inputFlags ;
	private static String titleText ;
	/**
	 * Holds one label per option in list states, or the wrapped lines of a text page (flag 1).
	 */
	private static String[] optionTexts ;
	// ---secuencias de teclas ocultas del menu principal---
	private static final int[] secretLevelKeys = new int[ 3 ] ;
	private static final int[] secretResetKeys = { 7, 7, 8 } ;
	/**
	 * One row per state id below 0x8000. Flag bits: 1 makes a wrapped text page instead of a list,
	 * 2 reloads assets on leaving, 4 shows sprite M0, 8 overlays the title at the top left in
	 * GameManager.state 3, 0x10 starts music, 0x20 lets back start a scene, 0x40 shows the left
	 * arrow, 0x80 reloads the language on leaving, 0x100 auto-scrolls and 0x200 hides the shapes.
	 */
	private static final int[][] stateTable =
	{
		// ---estado main---

		{ 128, 128, 32, 80, 84, -1, -1, 0,
			3, 5, 4, 14, 6 },
		{ 128, 128, 32, 80, 96, 8, -1, 0,
			7, 21, 5, 6 },
		{ 128, 128, 32, 80, 96, 8, -1, 0,
			7, 5, 6 },
		{ 240, 128, 16, 48, 74, 5, -1, 0,
			0xc001 },
		{ 128, 128, 32, 48, 64, 11, -1, 0,
			10, 9 },
		{ 256, 128, 0, 48, 9, 14, -1, 0,
			0, CMD_NEWLINE, 0x8003, CMD_NEWLINE, CMD_NEWLINE, 2 },
		{ 128, 128, 32, 80, 72, 18, -1, 0, 45, 46, 47 },
		{ 224, 96, 16, 80, 73, 0x8005, -1, 0,
			0x8006 },
		{ 128, 128, 32, 80, 72, 3, -1, 0,
			17, 18 },
		{ 256, 128, 0, 48, 9, 4, -1, 0, 44 },
		null,
		{ 128, 128, 32, 48, 576, 20, -1, 0,
			9, 10 },
		{ 256, 128, 0, 48, 841, -1, -1, 0, 48 },
		{ 256, 128, 0, 48, 857, -1, -1, 0, 49 } } ;
	private static boolean blinking ;
	private static int blinkTimer ;
	private static int blinkChannel ;
	/**
	 * Per channel, the low 16 bits are an angle speed in 1/256 table steps per frame. Bit 0x10000
	 * enables animating and drawing, 0x20000 rotation, 0x40000 a pulsing scale, and 0x80000 a wave
	 * that scales x by a sine of y.
	 */
	private static int[] channelParams ;
	private static int[] channelCounters ;
	/**
	 * Segments beyond the first that drawShape may draw. It grows by one per updateShape, so after
	 * each blink starts the shape is traced stroke by stroke.
	 */
	private static int channelDepth ;
	private static int[][] channelShapes = null ;
	private static int[][] channelLines = null ;
	/**
	 * Work buffers shared by both channels, sized from channel 0's 16 coordinates.
	 */
	private static int[] scratchVerts = null ;
	private static int[] projectedVerts = null ;
	/**
	 * Position, remaining lifetime, reveal counter and table index of the backdrop code text.
	 * codeIndex -1 makes the next showCode treat any index as new.
	 */
	private static int codeX, codeY, codeTimer, codeFrame, codeIndex ;
	private static int[] codeFrames = null, codeOffsets = null ;
	private static String[] codeStrings =
	{
		"moFay equ $22ea\nmoTar equ $55a0\n\nvec equ pow((x*4.23)/32, 4)*x/7.4\nvel equ pow(x*4+5.63)/7.132",
		"0432 0376 0196 4211\n1111 0432 9393 0538\n3929 6606 0100 0101\n4942 2324 4343 0411",
		"Stream: ...a..ab...aes... 4.. fx.#$fa.#!\n\nldy $fd\niny\nlda ($fe),y\nsty $fd",
		"lda $fffe\npha\nlda $ffff\npha\nlda #0\nsta $fffe\nsta $ffff\npla\nsta $12\npla\nsta $13\nrts",
		"changeOption:\n\nldy #$00\nlda ($fd),y\nsta $01fe\npha\ntay\nlda $08ae,y\ntax\ndey\npla\nlda ($35),y\nsta $3fff\nrts"
	} ;
	private static int[][] glyphFrames = null ;
	// indexados en misma tabla
	private static int[][] glyphOffsets = null ;

	/**
	 * Loads menu.pak, sprite M0 and the music, then chooses the first screen. On first run that is
	 * state 11, after a language is ensured and loaded. Otherwise it is main, or state 13 when
	 * Scene.showEnding is set. transitionLevel starts at 0, so the next handleInput performs the
	 * recorded switch at once.
	 */
	public static final void init() throws Exception
	{
		DataInputStream is ;

		is = Archive.openStream( "menu.pak" ) ;

		menuArchive = new Archive( is, false ) ;
		Archive.closeStream( is ) ;

		if ( menuArchive != null )
			menuSprite = (Animation) menuArchive.getResource( "M0" ) ;

		GameManager.loadMusicFromPak( menuArchive ) ;

		// Both states start as STATE_NONE, so the setState calls below never see their target as
		// already current and always record it.
		currentState = STATE_NONE ;
		targetState = STATE_NONE ;
		transitionLevel = 0 ;

		if ( GameManager.firstRun )
		{
			// settings[1] holds the language, and -1 means none was chosen yet.
			if ( Archive.settings[ 1 ] == -1 )
				Archive.settings[ 1 ] = 1 ;

			LanguageLoader.loadLanguage( Archive.settings[ 1 ] ) ;
			setState( 11, false ) ;
		}
		else
		{
			if ( !Scene.showEnding )
				setState( STATE_MAIN, false ) ;
			else
				setState( 13, false ) ;
		}

		// ---texto--
		GfxUtil.init( GameManager.screenHeight ) ;
		GfxUtil.textColor = 0x641818 ; GfxUtil.borderColor = 0x762020 ;
		GfxUtil.setTextFlags( 129 ) ;

		// One glyph array and one line-offset array per code string, at the same index as
		// codeStrings, handed out later by showCode.
		glyphFrames = new int[ codeStrings.length ][] ;
		glyphOffsets = new int[ codeStrings.length ][] ;

		for ( int i = 0 ; i < codeStrings.length ; i++ )
		{
			glyphFrames[ i ] = GfxUtil.getGlyphs( codeStrings[ i ] ) ;
			glyphOffsets[ i ] = GfxUtil.getLineOffsets( codeStrings[ i ], GameManager.screenWidth ) ;
		}

		initShapes() ;

		GfxUtil.textEnabled = true ;
		GameManager.fadeColor = 0x641818 ;
		GameManager.fadeColorValue = 0 ;
	}

	/**
	 * Stops music and drops the menu resources, nulling array slots before the arrays themselves.
	 * init must run again before the menu is used.
	 */
	public static final void release()
	{
		GameManager.stopMusic() ;
		GameManager.releaseMusic() ;

		menuSprite = null ;

		currentState = STATE_NONE ;
		targetState = STATE_NONE ;

		titleText = null ;
		menuArchive.release() ;

		if ( optionTexts != null )
		{
			for ( int i = 0 ; i < optionTexts.length ; i++ )
				optionTexts[ i ] = null ;

			optionTexts = null ;
		}
		if ( glyphFrames != null )
		{
			for ( int i = 0 ; i < glyphFrames.length ; i++ )
			{
				glyphFrames[ i ] = null ;
				glyphOffsets[ i ] = null ;
			}

			glyphFrames = null ;
			glyphOffsets = null ;
		}

		GfxUtil.release() ;

		channelParams = null ;
		channelCounters = null ;
		if ( channelShapes != null )
		{
			for ( int i = 0 ; i < channelShapes.length ; i++ )
				channelShapes[ i ] = null ;

			channelShapes = null ;
		}
		if ( channelLines != null )
		{
			for ( int i = 0 ; i < channelLines.length ; i++ )
				channelLines[ i ] = null ;

			channelLines = null ;
		}
		scratchVerts = null ;
		projectedVerts = null ;
	}

	/**
	 * Input and transitions run on every call. The backdrop advances only while GameManager.state
	 * is 3, and the shapes also need flag 0x200 clear and a loaded language.
	 */
	public static final void update() throws Exception
	{
		handleInput() ;

		if ( GameManager.state == 3 )
		{
			if ( ( stateFlags & 0x200 ) == 0 && LanguageLoader.isLoaded() )
			{
				if ( blinking )
				{
					updateShape( blinkChannel ) ;

					--blinkTimer ;
					if ( blinkTimer < 0 )
					{
						blinking = false ;
						// A blink ended. ((r&511)-256)*16>>8 lies in -16..15, so the pause lasts
						// 16 to 47 frames.
						blinkTimer = 32 + ( ( ( Main.random.nextInt() & 511 ) - 256 ) * 16 >> 8 ) ;
					}
				}
				else
				{
					--blinkTimer ;
					if ( blinkTimer < 0 )
					{
						blinking = true ;
						channelDepth = 0 ;
						// A blink starts and lasts 128 to 383 frames. Resetting channelDepth makes
						// the shape redraw stroke by stroke, and bit 0 of a random number picks
						// the channel.
						blinkTimer = 256 + ( ( ( Main.random.nextInt() & 511 ) - 256 ) * 128 >> 8 ) ;
						blinkChannel = Main.random.nextInt() & 1 ;
					}
				}
			}

			GfxUtil.update() ;

			--codeTimer ;
			int r = Main.random.nextInt() ;
			// Once codeTimer is negative, each frame rolls r. A low byte of 192 or less (193 of
			// 256 outcomes) hides the text and leaves the timer negative, so the roll repeats next
			// frame. Otherwise showCode picks text 0 to 3; repeating the current one renews the
			// timer and still hides it.
			if ( codeTimer < 0 )
			{
				if ( ( r & 0xff ) <= 192 || !showCode( r & 0x03 ) )
					codeFrames = codeOffsets = null ;
			}
			else if ( codeFrames != null && codeFrame < codeFrames.length )
				++codeFrame ;
		}
	}

	/**
	 * Builds two wireframes in 16.16 coordinates. Channel 0 has four corners at ±1.0 and four edge
	 * midpoints; channel 1 is a square at ±0.625 (5*8192/65536).
	 */
	private static final void initShapes()
	{
		channelShapes = new int[ 2 ][] ;
		channelShapes[ 0 ] = new int[]
		{
			-65536, -65536, 65536, -65536, 65536, 65536, -65536, 65536,
			0, -65536, 0, 65536, -65536, 0, 65536, 0
		} ;
		channelShapes[ 1 ] = new int[] { -5 * 8192, -5 * 8192, -5 * 8192, 5 * 8192, 5 * 8192, -5 * 8192, 5 * 8192, 5 * 8192 } ;
		scratchVerts = new int[ channelShapes[ 0 ].length ] ;
		projectedVerts = new int[ channelShapes[ 0 ].length ] ;

		channelLines = new int[ 2 ][] ;
		// Pairs of vertex indices. The first eight pairs walk the outline from corner to midpoint,
		// and the last two join opposite midpoints into a cross.
		channelLines[ 0 ] = new int[]
		{
			0, 4, 4, 1, 1, 7, 7, 2,
			2, 5, 5, 3, 3, 6, 6, 0,
			4, 5, 6, 7
		} ;
		channelLines[ 1 ] = new int[]
		{
			0, 1, 1, 2, 2, 3, 3, 0
		} ;

		channelParams = new int[ 2 ] ;
		// 0xb0000 sets 0x10000, 0x20000 and 0x80000, so channel 0 rotates and waves. 0x70000 sets
		// 0x10000, 0x20000 and 0x40000, so channel 1 rotates and pulses.
		channelParams[ 0 ] = 0xb0000 | 0x400 ;
		channelParams[ 1 ] = 0x70000 | 0x100 ;

		channelDepth = 0 ;
		channelCounters = new int[ 2 ] ;
	}

	/**
	 * Advances one channel by a frame and writes screen coordinates into projectedVerts for
	 * drawShape. Each frame starts from a fresh copy of the base shape, so the transforms never
	 * accumulate.
	 */
	public static final void updateShape( int channel )
	{
		if ( channelParams == null || channelShapes[ channel ] == null )
			return ;

		int c = 0 ;
		int p, l ;

		if ( ( channelParams[ channel ] & 0x00010000 ) != 0 )
		{
			++channelCounters[ channel ] ;

			if ( channelDepth < ( channelLines[ channel ].length >> 1 ) )
				++channelDepth ;

			// c = speed * counter >> 8. At 0x400, channel 0 moves 4 steps per frame and turns
			// fully in 64 frames; channel 1 at 0x100 needs 256 frames.
			c = channelParams[ channel ] & 0xffff ;
			c *= channelCounters[ channel ] ;
			c >>= 8 ;

			for ( l = 0 ; l < channelShapes[ channel ].length ; ++l )
				scratchVerts[ l ] = channelShapes[ channel ][ l ] ;

			if ( ( channelParams[ channel ] & 0x00020000 ) != 0 )
			{
				int a, b ;
				long rot1, rot2 ;

				// sineTable is a 256-step periodic 16.16 table. Index a+64 is a quarter
				// period on, so rot1 and rot2 act as the sine/cosine pair of a 2D rotation.
				a = c & 0xff ;
				b = a + 64 ;
				if ( b >= 256 )
					b -= 256 ;

				rot1 = GameManager.sineTable[ a ] ;
				rot2 = GameManager.sineTable[ b ] ;

				for ( l = scratchVerts.length - 2 ; l >= 0 ; l -= 2 )
				{
					final long x = scratchVerts[ l ] ;
					final long y = scratchVerts[ l + 1 ] ;

					scratchVerts[ l ] = (int) ( ( x * rot2 - y * rot1 ) >> 16 ) ;
					scratchVerts[ l + 1 ] = (int) ( ( x * rot1 + y * rot2 ) >> 16 ) ;
				}
			}
			if ( ( channelParams[ channel ] & 0x00040000 ) != 0 )
			{
				// With a sine of ±65536, f spans 49152..81920, scaling the shape between 0.75 and
				// 1.25 times.
				final long f = ( GameManager.sineTable[ c & 0xff ] >> 2 ) + 65536L ;

				for ( l = scratchVerts.length - 1 ; l >= 0 ; --l )
					scratchVerts[ l ] = (int) ( ( scratchVerts[ l ] * f ) >> 16 ) ;
			}
			if ( ( channelParams[ channel ] & 0x00080000 ) != 0 )
			{
				for ( l = scratchVerts.length - 2 ; l >= 0 ; l -= 2 )
				{
					// y >> 13 turns ±1.0 into ±8 table steps, so the phase shifts along the
					// height. x is multiplied by the bare sine, so it can shrink through zero and
					// flip.
					p = ( c + ( scratchVerts[ l + 1 ] >> 13 ) ) & 0xff ;
					final long f = GameManager.sineTable[ p ] ;
					scratchVerts[ l ] = (int) ( ( scratchVerts[ l ] * f ) >> 16 ) ;
				}
			}
		}

		// Scales to 64 pixels per 1.0 and centres on screen, with even slots as x and odd slots as
		// y. For example, x = 65536 on a 240-wide screen gives 64 + 120 = 184.
		for ( l = 0 ; l < scratchVerts.length ; l++ )
			projectedVerts[ l ] = ( ( scratchVerts[ l ] * 64 ) >> 16 ) + ( ( ( l & 1 ) == 0 ) ? ( GameManager.screenWidth >> 1 ) : ( GameManager.screenHeight >> 1 ) ) ;
	}

	/**
	 * Draws from projectedVerts as left by the last updateShape, so that call must come first.
	 */
	public static final void drawShape( Graphics g, int channel, int color )
	{
		if ( channelParams == null || channelShapes[ channel ] == null || ( channelParams[ channel ] & 0x00010000 ) == 0 )
			return ;

		g.setColor( color ) ;

		int h, i, l, t ;

		// ---h: lineas que quedan por dibujar---
		h = channelDepth ;
		for ( i = 0 ; i < channelLines[ channel ].length ; i += 2 )
		{
			l = channelLines[ channel ][ i ] << 1 ;
			t = channelLines[ channel ][ i + 1 ] << 1 ;

			g.drawLine( projectedVerts[ l ], projectedVerts[ l + 1 ], projectedVerts[ t ], projectedVerts[ t + 1 ] ) ;
			// The check follows the draw, so depth d yields d+1 segments; channel 0 at depth 2
			// draws three of its ten.
			if ( --h < 0 )
				break ;
		}
	}

	/**
	 * Only records targetState; handleInput performs the switch after the fade-out. For real
	 * states it writes into the target's row both the return state used by goBack (currentState if
	 * selectAfter, else -1) and the caller's selectedIndex. A request for the current state is
	 * ignored.
	 */
	public static final void setState( int state, boolean selectAfter )
	{
		if ( currentState != state )
		{
			targetState = state ;
			stateChanged = true ;

			if ( ( state & 0x8000 ) == 0 )
			{
				// For example, in main with selectedIndex 1, option 5 calls setState(3, true),
				// which stores 0 and 1 in row 3. Backing out later reads row 3's 1 back, so the
				// cursor returns to the same option.
				stateTable[ state ][ SC_RETURN_STATE ] = ( selectAfter ) ? currentState : -1 ;
				stateTable[ state ][ SC_RESTORE_SEL ] = selectedIndex ;
			}
		}
	}

	public static final int getState()
	{
		return currentState ;
	}

	/**
	 * The return state is used once and then cleared. Without one, a state flagged 0x20 starts a
	 * scene and leaves the menu; otherwise nothing happens. inputFlags bit 2 makes the right arrow
	 * blink.
	 */
	public static final void goBack()
	{
		if ( ( currentState & 0x8000 ) != 0 )
			return ;

		stateChanged = false ;

		if ( stateTable[ currentState ][ SC_RETURN_STATE ] != -1 )
		{
			targetState = stateTable[ currentState ][ SC_RETURN_STATE ] ;
			stateTable[ currentState ][ SC_RETURN_STATE ] = -1 ;
			inputFlags |= 2 ;
		}
		else if ( ( stateTable[ currentState ][ SC_FLAGS ] & 0x20 ) != 0 )
		{
			Scene.start( false ) ;
			setState( STATE_NONE, false ) ;
			inputFlags |= 2 ;
		}
	}

	/**
	 * Runs once per switch, after currentState is set. Pseudo-states only perform their action and
	 * return. Real states rebuild the title, option texts, box geometry and contentHeight from
	 * their row.
	 */
	public static final void enterState( int state )
	{
		if ( optionTexts != null )
		{
			for ( int i = 0 ; i < optionTexts.length ; i++ )
				optionTexts[ i ] = null ;

			optionTexts = null ;
		}
		titleText = null ;

		switch ( state )
		{
			case 3:
				showCode( 4 ) ;
				break ;
			case 13:
				Scene.showEnding = false ;
				break ;
			case STATE_NONE:
				break ;
			case 0x8001:
				GameManager.setState( 3, true ) ;
				break ;
			case 0x8002:
				GameManager.setState( 4, true ) ;
				break ;
			case 0x8003:
				GameManager.setState( 6, true ) ;
				break ;
			// Clears any backdrop code text. codeTimer 30 delays the first roll for a new text.
			default:
				codeFrames = codeOffsets = null ;
				codeIndex = -1 ;
				codeTimer = 30 ;
				break ;
		}

		if ( ( state & 0x8000 ) != 0 )
			return ;

		optionCount = stateTable[ state ].length - SC_OPTIONS ;

		// Row values are 1/256 screen fractions, so width 128 on a 240-pixel screen gives
		// 240*128>>8 = 120.
		boxWidth = ( GameManager.screenWidth * stateTable[ state ][ SC_W ] ) >> 8 ;
		boxHeight = ( GameManager.screenHeight * stateTable[ state ][ SC_H ] ) >> 8 ;
		boxX = ( GameManager.screenWidth * stateTable[ state ][ SC_X ] ) >> 8 ;
		boxY = ( GameManager.screenHeight * stateTable[ state ][ SC_Y ] ) >> 8 ;
		stateFlags = stateTable[ state ][ SC_FLAGS ] ;

		if ( ( stateFlags & 0x10 ) != 0 && !GameManager.isMusicPlaying() )
			GameManager.requestPlayer( 0, true, false ) ;

		if ( optionCount > 0 )
		{
			contentHeight = 0 ;
			scrollOffset = 0 ;

			if ( stateTable[ state ][ SC_TITLE ] != -1 && LanguageLoader.isLoaded() )
			{
				GfxUtil.setTextFlags( 3 ) ;

				titleText = getText( stateTable[ state ][ SC_TITLE ] ) ;

				// The title counts only when drawn inside the box, which matches drawMenu's flag 8
				// overlay rule.
				if ( GameManager.state != 3 || ( stateFlags & 8 ) == 0 )
					contentHeight += GfxUtil.lineHeight() + 3 ;
			}
			else
				titleText = null ;

			if ( ( stateFlags & 1 ) == 0 )
			{
				optionTexts = new String[ optionCount ] ;

				GfxUtil.setTextFlags( 3 ) ;

				for ( int i = 0 ; i < optionTexts.length ; i++ )
				{
					optionTexts[ i ] = getText( stateTable[ state ][ i + SC_OPTIONS ] ) ;
					contentHeight += GfxUtil.lineHeight() ;
				}
				contentHeight += 4 ;
			}
			else
			{
				// Text pages join all option texts, with CMD_NEWLINE entries giving line breaks,
				// and wrap the result to the box width less 4 pixels.
				StringBuffer aux = new StringBuffer() ;
				for ( int i = 0 ; i < optionCount ; i++ )
					aux.append( getText( stateTable[ state ][ i + SC_OPTIONS ] ) ) ;

				GfxUtil.setTextFlags( 0 ) ;
				optionTexts = GfxUtil.wrapText( aux, boxWidth - 4 ) ;

				contentHeight += GfxUtil.linesHeight( optionTexts, 0 ) + 4 ;
			}
		}

		// The box shrinks to short content but never grows; taller content scrolls instead.
		if ( contentHeight < boxHeight )
			boxHeight = contentHeight ;

		if ( ( stateFlags & 0x100 ) != 0 )
			scrollOffset = -boxHeight ;
	}

	/**
	 * Re-fetches only dynamic entries (bit 0x8000), so toggled labels show their new value without
	 * rebuilding the screen.
	 */
	private static final void refreshOptions()
	{
		for ( int i = 0 ; i < optionCount ; i++ )
		{
			if ( ( stateTable[ currentState ][ i + SC_OPTIONS ] & 0x8000 ) != 0 )
				optionTexts[ i ] = getText( stateTable[ currentState ][ i + SC_OPTIONS ] ) ;
		}
	}

	/**
	 * Acts on the option at selectedIndex. Toggle ids change a setting and keep the screen, while
	 * other ids dispatch per state. Most branches set inputFlags bit 1 so the left arrow blinks
	 * until the next switch.
	 */
	private static final void selectOption()
	{
		if ( ( currentState & 0x8000 ) != 0 )
			return ;

		int c ;

		if ( ( ( c = stateTable[ currentState ][ selectedIndex + SC_OPTIONS ] ) & 0x4000 ) != 0 )
		{
			toggleOption( c ) ;
			return ;
		}

		switch ( currentState )
		{
			case STATE_MAIN:
				switch ( c )
				{
					case 3:
						if ( Archive.savedGame[ 0 ] != 0 )
							setState( 8, true ) ;
						else
							setState( 12, true ) ;
						break ;

					case 4:
						setState( 9, true ) ;
						break ;
					case 5:
						setState( 3, true ) ;
						break ;
					case 6:
						setState( 4, true ) ;
						break ;
					case 14:
						setState( 5, true ) ;
						break ;
				}
				inputFlags |= 1 ;
				break ;

			case 1:
			case 2:
				switch ( c )
				{
					case 5:
						setState( 3, true ) ;
						break ;

					case 6:
						Scene.start( false ) ;
						setState( 0x8001, false ) ;
						break ;

					case 7:
						Scene.start( false ) ;
						setState( STATE_NONE, false ) ;
						break ;

					case 21:
						setState( 7, true ) ;
						break ;
				}
				inputFlags |= 1 ;

				break ;

			case 3:
				switch ( c )
				{
					case 19:
						setState( 10, true ) ;
						inputFlags |= 1 ;
						break ;
				}
				break ;

			case 4:
				switch ( c )
				{
					case 9:
						GameManager.setState( 6, true ) ;
						break ;
					case 10:
						goBack() ;
						break ;
					default:
						break ;
				}
				inputFlags |= 1 ;
				break ;

			case 6:
				switch ( c )
				{
					case 45:
						Scene.startLevel = 0 ;
						GameManager.setState( 4, true ) ;
						break ;

					case 46:
						// Start levels are running sums of levelCounts, so with counts 5 and 4,
						// option 46 starts at 5 and option 47 at 9.
						Scene.startLevel = GameManager.levelCounts[ 0 ] ;
						GameManager.setState( 4, true ) ;
						break ;

					case 47:
						Scene.startLevel = GameManager.levelCounts[ 0 ] + GameManager.levelCounts[ 1 ] ;
						GameManager.setState( 4, true ) ;
						break ;
				}
				inputFlags |= 1 ;
				break ;

			case 7:
				// Cleared so that, if goBack runs, the selection saved for this state is restored.
				stateChanged = false ;

				if ( stateTable[ currentState ][ SC_RETURN_STATE ] != -1 )
					goBack() ;
				else
				{
					Scene.start( false ) ;
					setState( STATE_NONE, false ) ;
				}
				inputFlags |= 1 ;
				break ;

			case 8:
				switch ( c )
				{
					case 17:
						Scene.startLevel = Archive.savedGame[ 1 ] ;
						GameManager.setState( 4, true ) ;
						break ;

					case 18:
						setState( 12, true ) ;
						break ;
				}
				inputFlags |= 1 ;
				break ;

			case 10:
				Archive.settings[ 1 ] = c & 0xff ;

				// During first run there is no screen to return to, so this moves on to state 11
				// with no return entry.
				if ( GameManager.firstRun )
					setState( 11, false ) ;
				else
					goBack() ;

				inputFlags |= 1 ;
				break ;

			case 11:
				switch ( c )
				{
					case 9:
						Archive.flags[ 0 ] = true ;
						break ;
					case 10:
						Archive.flags[ 0 ] = false ;
						break ;
				}
				GameManager.firstRun = false ;
				setState( STATE_MAIN, false ) ;
				inputFlags |= 1 ;
				break ;

			case 12:
				Scene.startLevel = 0 ;
				Archive.resetSavedGame() ;
				GameManager.setState( 4, true ) ;
				break ;

			case 13:
				setState( STATE_MAIN, false ) ;
				break ;

			default:
				break ;
		}
	}

	/**
	 * Called from update each frame. While currentState differs from targetState it lowers
	 * transitionLevel and switches at 0. Once they match it raises the level, and it reads
	 * navigation, select and back keys only at exactly 256.
	 */
	public static final void handleInput()
	{
		if ( currentState == STATE_MAIN )
		{
			if ( GfxUtil.keyPressed( 0x60000 ) )
				GfxUtil.clearKeys() ;

			if ( GfxUtil.checkSequence( secretLevelKeys ) )
			{
				setState( 6, true ) ;
				return ;
			}
			else if ( GfxUtil.checkSequence( secretResetKeys ) )
			{
				// Wipes settings and the saved game, reloads assets and saves within a two-step
				// loading sequence, and stays on main.
				Archive.resetData() ;
				Archive.resetSavedGame() ;
				Archive.beginLoading( 2, true, false, false ) ;
				Archive.stepLoading( 1 ) ;
				Archive.reloadAssets() ;
				Archive.stepLoading( 1 ) ;
				Archive.saveData() ;
				Archive.endLoading() ;
				return ;
			}
		}

		if ( currentState != targetState )
		{
			if ( transitionLevel <= 0 )
			{
				frameCounter = 0 ;

				// A stateChanged of false means the switch came through goBack or state 7. The
				// index then comes from the row being left, where setState stored the parent's
				// selection.
				if ( !stateChanged && ( currentState & 0x8000 ) == 0 )
					selectedIndex = stateTable[ currentState ][ SC_RESTORE_SEL ] ;
				else
					selectedIndex = 0 ;

				// ---si el idioma elegido no es el cargado o hay que
				// recargar recursos, hacerlo antes de cambiar de estado---

				if ( ( currentState & 0x8000 ) == 0 && ( stateTable[ currentState ][ SC_FLAGS ] & 0x82 ) != 0 )
				{
					// The old state is still current here, so its flags decide. The step
					// conditions are repeated below so that the steps taken match n.
					int n = 0 ;
					if ( ( stateTable[ currentState ][ SC_FLAGS ] & 0x80 ) != 0 && LanguageLoader.currentLanguage != Archive.settings[ 1 ] )
						n++ ;

					if ( ( stateTable[ currentState ][ SC_FLAGS ] & 0x82 ) != 0 && Archive.needsReload() )
						n++ ;

					if ( n > 0 )
					{
						Archive.beginLoading( n, true, false, false ) ;

						if ( ( stateTable[ currentState ][ SC_FLAGS ] & 0x80 ) != 0 &&
						LanguageLoader.currentLanguage != Archive.settings[ 1 ] )
						{
							Archive.stepLoading( 1 ) ;
							LanguageLoader.loadLanguage( Archive.settings[ 1 ] ) ;
							Sound.textsReloaded = true ;
						}
						if ( ( stateTable[ currentState ][ SC_FLAGS ] & 0x82 ) != 0 && Archive.needsReload() )
						{
							Archive.stepLoading( 1 ) ;
							Archive.reloadAssets() ;
						}
						Archive.endLoading() ;
					}
				}

				currentState = targetState ;

				GfxUtil.clearKeys() ;

				enterState( currentState ) ;
				arrowFlags = 1 ;

				// Clears the select and back marks, so the arrows on the new screen show steadily.
				inputFlags &= ~15 ;

				// Bit 1 of arrowFlags marks that back leads somewhere, which shows the right
				// arrow.
				if ( ( currentState & 0x8000 ) == 0 && ( ( stateFlags & 0x20 ) != 0 || stateTable[ currentState ][ SC_RETURN_STATE ] != -1 ) )
					arrowFlags |= 2 ;
			}
			else
			{
				transitionLevel -= 32 ;
				if ( transitionLevel < 0 )
					transitionLevel = 0 ;
			}
		}
		else if ( ( currentState & 0x8000 ) == 0 )
		{
			if ( transitionLevel != 256 )
			{
				transitionLevel += 32 ;
				if ( transitionLevel > 256 )
					transitionLevel = 256 ;
			}
			else
			{
				if ( ( stateFlags & 1 ) == 0 )
				{
					if ( GfxUtil.keyPressed( 0x8008 ) )
					{
						// Selection clamps at both ends and does not wrap.
						selectedIndex++ ;
						if ( selectedIndex >= optionCount )
							selectedIndex = optionCount - 1 ;
					}
					if ( GfxUtil.keyPressed( 0x204 ) )
					{
						selectedIndex-- ;
						if ( selectedIndex < 0 )
							selectedIndex = 0 ;
					}

					if ( GfxUtil.keyPressed( 0x1030 ) && transitionLevel == 256 )
						selectOption() ;
				}
				else
				{
					// ---texto: scroll con teclas de 4 en 4 o automatico---

					inputFlags &= ~0xf0 ;

					if ( ( stateFlags & 0x100 ) == 0 )
					{
						if ( GfxUtil.keyHeld( 0x8008 ) )
						{
							// Held keys scroll 4 pixels within 0..contentHeight-boxHeight. The
							// 0x20 and 0x10 marks are set only when the move was not clamped, so
							// an arrow blinks only while text moves.
							scrollOffset += 4 ;
							if ( scrollOffset > contentHeight - boxHeight )
								scrollOffset = contentHeight - boxHeight ;
							else
								inputFlags |= 0x20 ;
						}
						else if ( GfxUtil.keyHeld( 0x204 ) )
						{
							scrollOffset -= 4 ;
							if ( scrollOffset < 0 )
								scrollOffset = 0 ;
							else
								inputFlags |= 0x10 ;
						}
					}
					else
					{
						// Auto-scroll moves one pixel every second frame and selects once the text
						// has passed. With boxHeight and contentHeight both 100, it runs from -100
						// to 101, about 402 frames.
						if ( ( GameManager.frameCount & 1 ) == 0 )
							scrollOffset++ ;

						if ( ( scrollOffset > contentHeight ) && transitionLevel == 256 )
							selectOption() ;
					}

					if ( GfxUtil.keyPressed( 0x1030 ) && transitionLevel == 256 )
						selectOption() ;
				}

				if ( GfxUtil.keyPressed( 0x40 ) )
					goBack() ;
			}
		}

		if ( frameCounter < 16384 )
			frameCounter++ ;
	}

	/**
	 * Acts only in GameManager.state 3. A new index loads its glyphs, places them 10 pixels from
	 * the left or right edge by bit 7 and 20 above the bottom, and gives 70 to 133 frames,
	 * returning true. The same index only renews the timer and returns false.
	 */
	private static final boolean showCode( int idx )
	{
		if ( GameManager.state == 3 )
		{
			final int r = Main.random.nextInt() ;

			if ( codeIndex != idx )
			{
				codeIndex = idx ;
				codeFrames = glyphFrames[ codeIndex ] ;
				codeOffsets = glyphOffsets[ codeIndex ] ;

				GfxUtil.setTextFlags( 129 ) ;
				codeX = ( r & 128 ) != 0 ? 10 : GameManager.screenWidth - 10 - GfxUtil.glyphsWidth( codeOffsets ) ;
				codeY = GameManager.screenHeight - GfxUtil.glyphsHeight( codeOffsets, 0 ) - 20 ;

				codeFrame = 0 ;
				codeTimer = 70 + ( r & 63 ) ;
				return true ;
			}

			codeTimer = 70 + ( r & 31 ) ;
		}
		return false ;
	}

	/**
	 * Does nothing for pseudo-states, rows without options or a closed box. The clip is reset to
	 * the full screen before the arrows and on return.
	 */
	public static final void drawMenu( Graphics g )
	{
		int clipH, startY, visibleH, dim, x, y ;

		if ( ( currentState & 0x8000 ) != 0 || optionCount <= 0 || transitionLevel <= 0 )
			return ;

		x = boxX ;
		y = boxY ;

		// The visible height scales with the fade and stays centred. boxHeight 100 with dim 128
		// gives clipH 50, starting 25 below boxY, so the box opens from its middle.
		dim = GfxUtil.getFadeScale( transitionLevel ) ;
		clipH = ( boxHeight * dim ) >> 8 ;

		startY = boxY + ( ( boxHeight - clipH ) >> 1 ) ;

		if ( clipH > 0 )
		{
			// Outside GameManager.state 3, a full-width band with white rules is painted, its
			// colours blended from black by transitionLevel.
			if ( GameManager.state != 3 )
			{
				// ---caja de dialogo---
				g.setClip( 0, 0, GameManager.screenWidth, GameManager.screenHeight ) ;

				g.setColor( GfxUtil.blendColor( 0, 0x641818, transitionLevel ) ) ;
				g.fillRect( 0, startY, GameManager.screenWidth, clipH ) ;
				g.setColor( GfxUtil.blendColor( 0, 0xffffff, transitionLevel ) ) ;
				g.drawLine( 0, startY - 1, GameManager.screenWidth, startY - 1 ) ;
				g.drawLine( 0, startY + clipH, GameManager.screenWidth, startY + clipH ) ;
			}

			g.setClip( 0, startY + 1, GameManager.screenWidth, clipH - 2 ) ;
			visibleH = clipH - 2 ;

			if ( titleText != null )
			{
				GfxUtil.setTextFlags( 3 ) ;

				if ( ( stateFlags & 8 ) == 0 || GameManager.state != 3 )
				{
					GfxUtil.drawString( g, x, y + 3, titleText, frameCounter ) ;
					y += GfxUtil.lineHeight() + 3 ;
				}
				else
				{
					g.setClip( 0, 0, GameManager.screenWidth, GameManager.screenHeight ) ;
					GfxUtil.drawString( g, 10, 10, titleText, frameCounter ) ;
				}

				// If the box is still opening and startY lies below the title, the band itself is
				// the clip; otherwise the options are clipped below the title.
				if ( startY > y )
				{
					g.setClip( 0, startY, GameManager.screenWidth, clipH ) ;
					visibleH = clipH ;
				}
				else
				{
					g.setClip( 0, y, GameManager.screenWidth, clipH - ( y - startY ) ) ;
					visibleH = clipH - ( y - startY ) ;
				}
			}

			if ( visibleH > 0 )
			{
				// The fill covers the whole screen, but the clip limits it to the options area.
				g.setColor( 0x480c0c ) ;
				g.fillRect( 0, 0, GameManager.screenWidth, GameManager.screenHeight ) ;

				if ( ( stateFlags & 1 ) == 0 )
				{
					GfxUtil.setTextFlags( 3 ) ;

					int yAux = y - scrollOffset ;

					yAux += 3 ;

					for ( int i = 0 ; i < optionCount ; i++ )
					{
						// ---la opcion seleccionada parpadea---
						if ( optionTexts[ i ] != null && i != selectedIndex || ( GameManager.frameCount & 1 ) == 0 || transitionLevel != 256 )
						{
							// Since && binds tighter than ||, an option draws when it has text and
							// is not selected, on even frames, or while fading. Each option's
							// progress lags frameCounter by its index plus two, floored at 0.
							int r = ( frameCounter - i - 2 ) ;
							GfxUtil.drawString( g, x, yAux, optionTexts[ i ], ( r < 0 ) ? 0 : r ) ;
						}

						yAux += GfxUtil.lineHeight() ;
					}
				}
				else
				{
					// Trims one more pixel from each edge, then draws the wrapped lines shifted up
					// by scrollOffset.
					final int clipY = g.getClipY() ;
					final int clipHeight = g.getClipHeight() ;
					g.setClip( 0, clipY + 1, GameManager.screenWidth, clipHeight - 2 ) ;

					GfxUtil.setTextFlags( 0 ) ;

					GfxUtil.drawText( g, optionTexts, x + 2, y + 2, boxWidth, boxHeight, -scrollOffset, 0, false, frameCounter < 0 ? 0 : frameCounter ) ;
				}
			}
		}

		g.setClip( 0, 0, GameManager.screenWidth, GameManager.screenHeight ) ;

		if ( arrowSprites != null )
		{
			int w = arrowSprites.getFrameWidth( 1 ) ;
			int h = arrowSprites.getFrameHeight( 1 ) ;
			int aux ;

			// The right arrow (frame 2) needs a back target and no pending selection, and blinks
			// on odd frames after a back step.
			if ( ( ( aux = ( inputFlags & 0xf ) ) == 0 || aux == 2 ) && ( arrowFlags & 2 ) != 0 && ( ( aux & 2 ) == 0 || ( GameManager.frameCount & 1 ) != 0 ) )
				arrowSprites.draw( g, GameManager.screenWidth - w - 4, GameManager.screenHeight - h - 4, 2, false ) ;

			// The left arrow (frame 1) needs flag 0x40, is hidden after a back step and blinks
			// after a selection.
			if ( ( stateFlags & 0x40 ) != 0 && ( aux == 0 || aux == 1 ) && ( arrowFlags & 1 ) != 0 && ( ( aux & 1 ) == 0 || ( GameManager.frameCount & 1 ) != 0 ) )
				arrowSprites.draw( g, 4, GameManager.screenHeight - h - 4, 1, false ) ;

			// Scroll arrows appear only for manually scrolled overflow, at the band's top or
			// bottom edge while text remains that way, and blink while their key moves it.
			if ( contentHeight > boxHeight && ( stateFlags & 0x100 ) == 0 )
			{
				aux = ( inputFlags & 0xf0 ) ;

				if ( scrollOffset > 0 && ( ( ( GameManager.frameCount & 1 ) == 0 ) || ( ( aux & 0x10 ) == 0 ) ) )
				{
					short[] fa = arrowSprites.getFrameOffsets( 3 )[ 0 ] ;
					arrowSprites.draw( g, GameManager.screenWidth - 4 - fa[ 0 ], startY - fa[ 1 ] - 1, 3, false ) ;
				}

				if ( scrollOffset < contentHeight - boxHeight && ( ( ( GameManager.frameCount & 1 ) == 0 ) || ( ( aux & 0x20 ) == 0 ) ) )
				{
					short[] fa = arrowSprites.getFrameOffsets( 4 )[ 0 ] ;
					arrowSprites.draw( g, GameManager.screenWidth - 4 - fa[ 0 ], startY + clipH - fa[ 1 ] + 1, 4, false ) ;
				}
			}
		}
	}

	/**
	 * Plain ids come from the loaded language table. Dynamic ids return run-time values such as
	 * the version, a line break, scene-chosen texts or on/off labels. Unknown dynamic ids yield
	 * literal error text.
	 */
	public static final String getText( int id )
	{
		if ( ( id & 0x8000 ) == 0 )
			return LanguageLoader.getString( id ) ;

		switch ( id )
		{
			case 0x8003:
				return Main.versionText ;

			case CMD_NEWLINE:
				return "\n" ;

			case 0x8005:
				return LanguageLoader.getString( Scene.titleTextId ) ;

			case 0x8006:
				return LanguageLoader.getString( Scene.messageTextId ) ;

			case 0xc001:
				return LanguageLoader.getString( Archive.flags[ 0 ] ? 12 : 13 ) ;

			case 0xc002:
				return LanguageLoader.getString( Archive.flags[ 1 ] ? 15 : 16 ) ;

			case CMD_DEBUG:
				if ( GameManager.debugInfo )
					return "DEBUG INFO: ON" ;

				return "DEBUG INFO: OFF" ;

			default:
				return "dynastring error" ;
		}
	}

	/**
	 * Flips the setting and refreshes labels. The music flag also starts playback, with the second
	 * argument true only in GameManager.state 3, or stops it. Ids without a case are ignored.
	 */
	public static final void toggleOption( int id )
	{
		switch ( id )
		{
			case 0xc001:
				Archive.flags[ 0 ] = !Archive.flags[ 0 ] ;
				if ( Archive.flags[ 0 ] )
					GameManager.requestPlayer( 0, GameManager.state == 3, false ) ;
				else
					GameManager.stopMusic() ;

				refreshOptions() ;
				break ;

			case 0xc002:
				Archive.flags[ 1 ] = !Archive.flags[ 1 ] ;
				refreshOptions() ;
				break ;

			case CMD_DEBUG:
				GameManager.debugInfo = !GameManager.debugInfo ;

				refreshOptions() ;
				break ;

			default:
				break ;
		}
	}

	/**
	 * In GameManager.state 3 it layers the background, code text, the blinking shape under
	 * update's conditions, and sprite M0 frame 1 centred at y 15 under flag 4. The menu is drawn
	 * last in every state.
	 */
	public static final void draw( Graphics g )
	{
		if ( GameManager.state == 3 )
		{
			g.setClip( 0, 0, GameManager.screenWidth, GameManager.screenHeight ) ;
			GfxUtil.drawBackground( g, 0, GameManager.screenHeight ) ;

			if ( codeFrames != null )
			{
				GfxUtil.setTextFlags( 129 ) ;
				GfxUtil.drawGlyphs( g, codeFrames, codeOffsets, codeX, codeY, GameManager.screenWidth, GameManager.screenHeight, 0, 0, false, codeFrame ) ;
			}
			if ( blinking && ( stateFlags & 0x200 ) == 0 && LanguageLoader.isLoaded() )
			{
				drawShape( g, blinkChannel, 0xFFFFFF ) ;
			}

			if ( menuSprite != null && ( stateFlags & 4 ) != 0 )
				menuSprite.draw( g, ( GameManager.screenWidth - menuSprite.getFrameBounds( 1 )[ 2 ] ) >> 1, 15, 1, false ) ;
		}

		drawMenu( g ) ;
	}
}
