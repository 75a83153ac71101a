/*
 * Runs the scene logic, input handling and drawing for a three-level puzzle campaign. It covers a
 * triangular board where pieces are placed or swapped, a scrolling map that shows level progress,
 * and two scrolling challenge screens with unlockable messages. update, paint and onKey are the
 * entry points. While stage is below 100, update performs one resource loading step per call, and
 * setScene resets stage whenever the scene kind changes so the right resources reload. All state
 * lives in static fields shared by these methods, and loadProgress and saveProgress read and write
 * them in one fixed order. Each static method first compares one stamp field with a Guard.values
 * entry and returns at once, with 0, false or nothing, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class GameScene
{
	// Scene logic and drawing for the board, the map and the challenge screens.
	
	private static byte[] trackLayout;
	/**
	 * Pairs of (map point id, map sprite index). paintScene draws this layer before trackLayout,
	 * so trackLayout items appear on top of these.
	 */
	private static byte[] bonusLayout;
	/**
	 * Slide progress in ms. One cursor step on the board runs from 0 to 400. In mode 4 the settled
	 * value is 400 * selectedSlot, which drawMenuRow turns into a 27 px per slot scroll.
	 */
	private static int moveFrames;
	/**
	 * Camera pan progress from 0 to 1000. paintScene eases between the previous and current level
	 * points with it, and update caps it at 1000.
	 */
	private static int panTime;
	/**
	 * For each level, groups of four ints: score threshold, goal type, id and text id. Type 0
	 * gives slot or piece id a piece state of 1, type 1 reveals map point id and then shows the
	 * text id, and type 2 is the level target read by targetForLevel. Thresholds rise within each
	 * row, and goalDone holds one flag per group.
	 */
	private static final int[][] levelData;
	/**
	 * Piece codes shown in each level's slot row, indexed by selectedSlot. In onKey, code 7 starts
	 * swap mode and code 8 returns to the map. The third code from the end is the highest piece
	 * kind that enterStage loads sprites for.
	 */
	private static final byte[][] slotCodes;
	/**
	 * Pairs of (message text id, minimum total score) in rising score order. pickAchievement
	 * returns the pair index of the last pair reached.
	 */
	private static int[] scoreThresholds;
	/**
	 * Pair index into scoreThresholds of the last achievement shown. loadProgress starts it at -1,
	 * so the first pair reached is announced.
	 */
	private static int bestAchievement;
	/**
	 * Per level, one flag per levelData group; a flag is true once that goal has been handled.
	 */
	private static boolean[][] goalDone;
	/**
	 * State per piece code 0 to 8: 0 means not earned, 1 newly earned (drawn with the new mark),
	 * and 2 seen or used.
	 */
	private static byte[] pieceStates;
	private static int screenHeight;
	private static int screenWidth;
	/**
	 * Thirteen one-time message flags: 0 not shown yet, 1 pending while its dialog is open, 2
	 * shown. consumeFlag sets 1 and takeShownFlag turns it into 2.
	 */
	public static byte[] unlockFlags;
	/**
	 * Top-left of the visible area in map coordinates. paintScene recomputes it on every call and
	 * clamps it to the 450 by 300 map.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * Current scene mode. sceneKind groups these values into the three kinds that decide which
	 * resources load and which drawing path runs.
	 */
	public static int sceneMode;
	/**
	 * Side length of the current level's triangular board, copied from boardSizes in setScene.
	 */
	private static int boardSize;
	public static int levelIndex;
	/**
	 * Level the map camera pans away from after the player changes level in mode 0.
	 */
	private static int previousLevel;
	/**
	 * Highest level the player may enter. It reaches 3 once the last level is finished, which
	 * enables achievements.
	 */
	public static int maxLevelReached;
	public static boolean hasSave;
	public static int saveVersion;
	/**
	 * Board side per level. A board of side n holds n * (n + 1) / 2 cells, so 6, 15 and 21.
	 */
	private static final byte[] boardSizes;
	private static Sprite boardSprite;
	/**
	 * Vertical base of the board drawing. On board scenes update centres it between the 41 px top
	 * bar and hudTopY.
	 */
	private static int hudY;
	/**
	 * Per level, size * size bytes, but only cells with x + y < size are used, at index y * size +
	 * x. Value 9 marks an empty cell; otherwise the low nibble is the piece kind and the high
	 * nibble its step count.
	 */
	private static byte[][] boardCells;
	/**
	 * Points stored per board cell; recomputeScores sums them into levelScores.
	 */
	private static short[][] cellHeights;
	/**
	 * Points the piece being placed will give its cell; case 2 of update writes it into
	 * cellHeights.
	 */
	public static int pendingPoints;
	/**
	 * Valid-target mask for the active piece, indexed like boardCells. It is sized for the largest
	 * board, 36 entries.
	 */
	private static boolean[] highlighted;
	private static Sprite winSprite;
	private static Sprite emptySlotSprite;
	private static Sprite[] effectSprites;
	private static Sprite[] buttonSprites;
	private static Sprite pointerSprite;
	/**
	 * Swap animation progress in ms; commitSwap runs once it passes 1000.
	 */
	private static int swapTime;
	/**
	 * Board indices of the swap source (entry 0) and the swap target (entry 1).
	 */
	private static int[] selectedCells;
	/**
	 * Cell codes lifted off the board for the swap animation: the source piece and, unless
	 * singleSwap is set, the target piece.
	 */
	private static byte[] swapBuffer;
	/**
	 * Swap mode step: 0 choosing the source cell, 1 choosing the target, 2 animating.
	 */
	public static int pickState;
	/**
	 * True when the swap target is empty, so only the source piece moves.
	 */
	private static boolean singleSwap;
	private static Sprite[] hudSprites;
	private static Sprite[] tileSprites;
	private static Sprite[] pieceSprites;
	/**
	 * Loading step. Below 100, update calls enterStage, which adds 10 per call; 100 means the
	 * scene is running. Setting it to 0 restarts loading.
	 */
	public static int stage;
	private static int cursorX;
	private static int cursorY;
	private static int lastCursorX;
	private static int lastCursorY;
	/**
	 * Milliseconds since the last setScene. It drives blinking, slide-ins and scene timeouts.
	 */
	private static int sceneTime;
	/**
	 * Milliseconds over the whole session; setScene never resets it. drawHud uses it for the score
	 * bar blink.
	 */
	private static int totalTime;
	/**
	 * Milliseconds the map reveal of mode 7 has run. A key press sets it to 0xFFFF to finish the
	 * reveal at once.
	 */
	private static int holdTime;
	/**
	 * Score of each level, the sum of that level's cellHeights.
	 */
	private static int[] levelScores;
	/**
	 * Points gained by the last placement, shown in the rising popup.
	 */
	private static int pendingScore;
	/**
	 * Score shown on the board HUD. Mode 5 moves it toward levelScores and stops it at each open
	 * goal threshold.
	 */
	private static int countedScore;
	/**
	 * Packed placement: piece code in bits 8 and up, cell index in the low byte (see selectCell).
	 */
	private static int pendingAction;
	/**
	 * Popup timer in ms: 0 is idle, and it counts up from 1 while the score popup shows.
	 */
	public static int popupTime;
	/**
	 * Screen point the score popup rises from: the placed cell, or the midpoint between the two
	 * swap cells.
	 */
	private static int anchorX;
	private static int anchorY;
	/**
	 * Milliseconds the drop animation of mode 2 has run; the piece lands after 1500.
	 */
	private static int pieceTimer;
	/**
	 * Map animation clock in ms. It drives the idle camera drift and the needles.
	 */
	public static int animClock;
	/**
	 * Board icons indexed by [piece kind or icon row][variant], loaded from spriteIdGrid. Rows for
	 * kinds above the level's top piece stay empty.
	 */
	private static Sprite[][] iconSprites;
	private static Image backBuffer;
	/**
	 * Progress of the challenge scenes: 0 and 1 show intro messages, 2 runs the scroll, and 3 and
	 * 4 are the closing steps handled in mode 15.
	 */
	private static int challengePhase;
	private static int musicTime;
	/**
	 * Text ids of the four challenge messages, one per challengeLevel.
	 */
	private static int[] goalTextIds;
	/**
	 * Elapsed time of the current challenge scroll in ms. Reaching 17000 ends mode 6 and reaching
	 * 12000 ends mode 14.
	 */
	public static int challengeTime;
	/**
	 * Message panel timer. From -1000 to 0 the panel slides in, then each 3000 ms reveals one more
	 * line. While no message shows it counts down again.
	 */
	private static int scrollOffset;
	/**
	 * True while a challenge message panel is shown; the scroll pauses meanwhile.
	 */
	public static boolean resultShown;
	/**
	 * Index of the last unlocked challenge message, -1 before any. unlockChallenge only ever
	 * raises it.
	 */
	public static int challengeLevel;
	private static int prevProgress;
	/**
	 * Times in ms at which the mode 6 scroll brings rects 0 and 1 of the hill sprite to the screen
	 * centre.
	 */
	private static int[] challengeGoals;
	/**
	 * Times in ms at which the mode 14 scroll brings rects 0 and 1 of the trophy sprite to the
	 * screen centre.
	 */
	private static int[] trophyGoals;
	private static Sprite dialogSprite;
	private static Sprite backgroundTile;
	private static Sprite waveSprite;
	private static Sprite[] challengeSprites;
	private static Sprite trophySprite;
	/**
	 * Wrapped lines of each challenge message, built by buildTexts.
	 */
	private static String[][] messageLines;
	/**
	 * Height of the message panel: three font lines.
	 */
	private static int messageLineHeight;
	private static int[] messageMaxWidths;
	/**
	 * Sprite resource ids loaded into iconSprites. Rows 0 to 6 hold seven variants of one piece
	 * kind; later rows hold one icon each.
	 */
	public static final int[][] spriteIdGrid;
	private static Sprite hammerSprite;
	private static Sprite[] timerSprites;
	private static Sprite needleSprite;
	private static Sprite[] mapSprites;
	/**
	 * Raw map point data read by readX and readY.
	 */
	private static byte[] mapPoints;
	/**
	 * Wrapped hint text per slot code, shown under the slot row.
	 */
	private static String[][] hintLines;
	/**
	 * True when a placement was made on an already full board, or after the cheat fill. It
	 * suppresses the board-full message in mode 5.
	 */
	private static boolean shortcutUsed;
	/**
	 * Wrapped map help text, one entry per level.
	 */
	private static String[][] helpLines;
	/**
	 * Code of the piece being placed or shown: low nibble is the kind, high nibble the step count.
	 */
	public static int activePiece;
	/**
	 * Index into the current level's slotCodes row.
	 */
	private static int selectedSlot;
	/**
	 * Top of the slot row area on board scenes. update sets it from the hint height and the
	 * softkey bar.
	 */
	private static int hudTopY;
	/**
	 * Slot selected before the last move. Its distance to selectedSlot sets the slide speed.
	 */
	private static int prevSlot;
	/**
	 * Offset into levelData of the goal being handled; always a multiple of 4.
	 */
	private static int goalIndex;
	/**
	 * Map point id currently being revealed in mode 7.
	 */
	private static int revealPoint;
	/**
	 * Shared output of computeCellPos, also used as scratch space in drawSprites. Read both
	 * entries before the next call overwrites them.
	 */
	private static int[] cellScreenPos;
	/**
	 * Map point ids whose Y positions the three needles travel along.
	 */
	private static byte[] needlePoints;
	/**
	 * One flag per GameCore.itemValues entry, stored with the save.
	 */
	public static boolean[] rewardClaimed;
	
	/**
	 * Each stamp field is compared with one Guard.values entry at the start of the methods below;
	 * when they differ, the method returns early.
	 */
	public static int stampA = 27554;
	public static int stampB = 46302;
	public static int stampC = 20814;
	public static int stampD = 16888;
	public static int stampE = 887;
	public static int stampF = 20350;
	
	/**
	 * Fills the static tables and reads the screen size once; updateScreenSize refreshes the size
	 * later.
	 */
	static
	{
		// Pairs of (map point id, map sprite index) for the main map layer, drawn after
		// bonusLayout.
		trackLayout = new byte[]
		{
			23, 14, 3,  14, 4,  14, 12, 14, 13, 14,
			24, 14, 25, 14, 10, 8,  14, 17, 11, 11,
			16, 18, 19, 20, 9,  2,  15, 1,  17, 7,
			22, 22, 26, 24, 8,  6,  20, 0,  18, 4,
			21, 12, 27, 23, 29, 25, 30, 21, 28, 19,
			31, 5,  32, 10
		};
		bonusLayout = new byte[]
		{
			0, 3, 1, 15, 2, 13, 5, 9, 7, 16
		};
		levelData = new int[][]
		{
			{ 37, 0, 1, -1, 107, 1, 8, 76, 241, 0, 2, -1, 495, 2, -1, -1 },
			{
				115, 0, 3, -1,
				276, 1, 11, 77, 501, 0, 4, -1, 817, 1,
				16, 78, 1259, 1, 17, 79, 1877, 1, 21, 80,
				2743, 2, -1, -1, 3955, 1, 18, 81
			},
			{
				160, 1, 29, 83, 352, 0, 5, -1, 582, 1,
				19, 84, 859, 0, 6, -1, 1191, 1, 26, 82,
				1589, 1, 14, 85, 2067, 1, 10, 86, 2640, 1,
				22, 87, 3328, 1, 30, 88, 4153, 1, 27, 89,
				5144, 2, -1, -1, 6333, 1, 28, 90, 7759, 1,
				31, 91
			}
		};
		slotCodes = new byte[][]
		{
			{ 0, 1, 2, 7, 8 }, { 0, 1, 2, 3, 4, 7, 8 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8 }
		};
		scoreThresholds = new int[] { 92, 0, 93, 9300, 94, 10400, 95, 11700, 96, 13300, 97, 15200 };
		screenHeight = Platform.getScreenHeight();
		screenWidth = Platform.getScreenWidth();
		unlockFlags = new byte[ 13 ];
		boardSizes = new byte[] { 3, 5, 6 };
		highlighted = new boolean[ boardSizes[ 2 ] * boardSizes[ 2 ] ];
		selectedCells = new int[ 2 ];
		swapBuffer = new byte[ 2 ];
		goalTextIds = new int[] { 112, 113, 114, 115 };
		spriteIdGrid = new int[][]
		{
			{ 262168, 262170, 262175, 262180, 262185, 262186, 262187 },
			{ 262188, 262189, 262190, 262191, 262192, 262193, 262194 },
			{ 262195, 262196, 262197, 262198, 262199, 262200, 262201 },
			{ 262202, 262203, 262204, 262205, 262206, 262207, 262208 },
			{ 262209, 262210, 262211, 262212, 262213, 262214, 262215 },
			{ 262216, 262217, 262218, 262219, 262220, 262221, 262222 },
			{ 262223, 262224, 262225, 262226, 262227, 262228, 262229 },
			{ 262230 },
			{ 262232 },
			{ 262234 },
			{ 262236 },
			{ 262240 },
			{ 262241 }
		};
		cellScreenPos = new int[ 2 ];
		needlePoints = new byte[] { 6, 34, 33 };
	}
	
	/**
	 * No instances are made; all state is static.
	 */
	private GameScene()
	{
	}
	
	/**
	 * Computes grid cell screen position using iso-like projection.
	 * @param x column index
	 * @param y row from bottom index
	 */
	private static final void computeCellPos( int x, int y )
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		int[] board = boardSprite.getRect( 0 );
		
		// Each row shifts right by half a cell (about 10.5 px) and rises 17 px. Example: x = 2, y
		// = 3 gives 42 + 31 + 1 = 74 px right of the board rect plus half the screen, and 51 px
		// above hudY.
		cellScreenPos[ 0 ] = board[ 0 ] + ( screenWidth >> 1 ) + x * 21 + ( y * 21 >> 1 ) + ( y >> 1 );
		cellScreenPos[ 1 ] = board[ 1 ] + hudY - 17 * y;
	}
	
	/**
	 * Returns the piece code of the selected slot in the current level.
	 */
	private static final int selectedSlotCode()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		return slotCodes[ levelIndex ][ selectedSlot ];
	}
	
	/**
	 * Category buckets for scene logic: 0=challenge, 1=map, 2=board
	 */
	private static final int sceneKind()
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return 0;
		}
		
		if ( sceneMode == 6 || sceneMode == 14 )
			return 0;

		if ( sceneMode == 1 || sceneMode == 2 || sceneMode == 5 || sceneMode == 4
		|| sceneMode == 3 || sceneMode == 9 || sceneMode == 11 || sceneMode == 13 )
			return 2;

		return 1;
	}
	
	/**
	 * Draws the board cells, marking highlighted empty cells.
	 */
	private static final void drawBoard( Graphics g )
	{
		int row;
		int col;
		int sx;
		int sy;
		byte tileId;
		byte[] board;
		
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		// Rows are drawn from the top row down, so lower rows, drawn later, overlap the rows
		// behind them. Row y holds boardSize - y cells.
		board = boardCells[ levelIndex ];
		
		for ( row = boardSize; --row >= 0; )
		{
			computeCellPos( 0, row );
			sx = cellScreenPos[ 0 ];
			sy = cellScreenPos[ 1 ];
			
			for ( col = 0; col < boardSize - row; col++ )
			{
				tileId = board[ row * boardSize + col ];
				
				// Every cell gets the plain background icon 9, except an empty highlighted cell,
				// which gets icon 12 to mark it as a valid target.
				if ( tileId == 9 )
				{
					if ( highlighted[ row * boardSize + col ] )
						tileId = 12;
				}
				else
				{
					tileId = 9;
				}
				
				drawIcon( g, sx, sy, tileId );
				sx += 21;
			}
		}
	}
	
	/**
	 * Draws placed piece icons on top of the board.
	 */
	private static final void drawOverlays( Graphics g )
	{
		int row;
		int col;
		int sx;
		int sy;
		byte cell;
		byte[] board;
		
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		board = boardCells[ levelIndex ];
		
		// Walks the rows in the same order as drawBoard, so each piece lands on its tile.
		for ( row = boardSize; --row >= 0; )
		{
			computeCellPos( 0, row );
			sx = cellScreenPos[ 0 ];
			sy = cellScreenPos[ 1 ];
			
			for ( col = 0; col < boardSize - row; col++ )
			{
				if ( ( cell = board[ row * boardSize + col ] ) != 9 )
					iconSprites[ cell & 0x0F ][ cell >> 4 ].drawWithTime( g, sx, sy, col << 8 );
				sx += 21;
			}
		}
	}
	
	/**
	 * Draws an animated lightning line from one point to another.
	 */
	private static final void drawArrow( Graphics g, int ax, int ay, int bx, int by )
	{
		int px;
		int py;
		int nx;
		int ny;
		int l;
		int d;
		int sd;
		int s;
		int t;
		int dx;
		int dy;
		
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		px = ax;
		py = ay;
		dx = Math.abs( ax - bx );
		dy = Math.abs( ay - by );
		// l approximates the distance as the longer axis plus half the shorter one. The line is
		// cut into d segments of about 4 px each.
		l = Math.max( dx, dy ) + ( Math.min( dx, dy ) >> 1 );
		d = l / 4;
		// s sweeps from -d to d every 1000 ms, and only segments s to s + 19 are drawn, so a
		// bright stretch runs along the line.
		s = -d + sceneTime % 1000 * d * 2 / 1000;
		// (sd, t) is the unit normal of the line in 8.8 fixed point; it pushes each point
		// sideways.
		sd = ( by - ay << 8 ) / l;
		t = -( bx - ax << 8 ) / l;
		for ( int i = 0; i < d; i++ )
		{
			int v = GameCore.sin( i * 45 + ( i + 3 ) * ( i + 1 ) + ( sceneTime >> 1 ) )
					* ( GameCore.sin( ( i << 5 ) + ( sceneTime >> 1 ) ) * 4 >> 10 ) >> 10;
			// Clamping the jitter to plus or minus 2i keeps it small near the start point, so the
			// line stays attached there.
			v = Math.min( v, i << 1 );
			v = Math.max( v, -i << 1 );
			nx = ax + ( bx - ax ) * i / d + ( sd * v >> 8 );
			ny = ay + ( by - ay ) * i / d + ( t * v >> 8 );
			
			if ( i >= s && i < s + 20 )
			{
				g.setColor( 0xFFFF00 );
				// The yellow glow lines sit one pixel to each side of the white core, offset
				// across the line's main direction.
				if ( dy > dx )
				{
					g.drawLine( px - 1, py, nx - 1, ny );
					g.drawLine( px + 1, py, nx + 1, ny );
				}
				else
				{
					g.drawLine( px, py - 1, nx, ny - 1 );
					g.drawLine( px, py + 1, nx, ny + 1 );
				}
				g.setColor( 0xFFFFFF );
				g.drawLine( px, py, nx, ny );
			}
			px = nx;
			py = ny;
		}
	}
	
	private static final void drawIcon( Graphics g, int x, int y, int i )
	{
		int o;
		
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		// Only piece kinds 0 to 6 have variants. Other rows always use variant 0, whatever the
		// high nibble holds.
		o = 0;
		if ( ( i & 0x0F ) <= 6 )
			o = i >> 4;
		iconSprites[ i & 0x0F ][ o ].draw( g, x, y );
	}
	
	private static final void drawTimerBars( Graphics g, int y )
	{
		int offsetX;
		int width;
		
		if ( stampF != Guard.values[ 13 ] )
		{
			return;
		}
		
		width = timerSprites[ 0 ].getWidth();
		// offsetX falls from the full width toward 0 over each 700 ms, then jumps back; 350 ms
		// into a cycle it is half the width. Both arrows therefore move outward toward their
		// screen edges.
		offsetX = width - width * ( Math.abs( sceneTime ) % 700 ) / 700;
		
		timerSprites[ 0 ].draw( g, 3 + offsetX, y );
		timerSprites[ 1 ].draw( g, screenWidth - 3 - offsetX, y );
	}
	
	private static final void drawHud( Graphics g )
	{
		int shownScore;
		int nn;
		int[] rect;
		
		if ( stampE != Guard.values[ 12 ] )
		{
			return;
		}
		
		// Board scenes show the counting score. Map scenes replace it below with the stored level
		// score.
		shownScore = countedScore;
		if ( sceneKind() == 2 )
		{
			// The top bar is built from a left cap, repeated middle pieces and a right cap, with
			// piece 0 placed at the centre.
			hudSprites[ 1 ].draw( g, 0, 0 );
			nn = screenWidth - hudSprites[ 3 ].getWidth();
			for ( int x = hudSprites[ 1 ].getWidth(); x < nn; x += hudSprites[ 5 ].getWidth() )
				hudSprites[ 5 ].draw( g, x, 0 );
			hudSprites[ 3 ].draw( g, nn, 0 );
			hudSprites[ 0 ].draw( g, screenWidth >> 1, 0 );
		}
		else
		{
			int lineHeight = GameCore.font.getLineHeight();
			int helpHeight = 0;
			int k = 3;
			// The help block is as tall as the longest of the three level texts, so it keeps its
			// size when the level changes.
			while ( --k >= 0 )
				helpHeight = Math.max( helpHeight, helpLines[ k ].length * lineHeight );
			String[] hints = helpLines[ levelIndex ];
			// The help block sits directly above the softkey bar.
			int helpY = screenHeight - Platform.getSoftkeyHeight() - helpHeight;
			GameCore.drawTextBlock( g, hints, helpY + ( helpHeight - hints.length * lineHeight >> 1 ), helpHeight, GameCore.font );
			drawTimerBars( g, helpY + ( helpHeight >> 1 ) );
			shownScore = levelScores[ levelIndex ];
		}
		
		nn = screenWidth >> 1;
		
		rect = hudSprites[ 4 ].getRect( 1 );
		GameCore.drawNumber( g, shownScore, 10000, nn + rect[ 0 ], rect[ 1 ], 1 );
		
		// In mode 1 with message flag 3 pending, the score bar blinks: it is hidden for the first
		// half of each second of totalTime.
		if ( sceneMode != 1 || unlockFlags[ 3 ] != 1 || totalTime % 1000 >= 500 )
		{
			int goal = targetForLevel();
			hudSprites[ 4 ].draw( g, nn, 0 );
			rect = hudSprites[ 4 ].getRect( 0 );
			// The bar fill is clipped to the score's share of the level target; any score at or
			// above the target fills it. Example: goal 495, score 241 and rect width 100 give 48
			// px.
			int barWidth = Math.min( goal, shownScore ) * rect[ 2 ] / goal;
			g.setClip( nn + rect[ 0 ], 0, barWidth, screenHeight );
			hudSprites[ 6 ].draw( g, nn, 0 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			
			// The marker for the next open goal is drawn only below the target. Once all goals are
			// done, firstUnlockedGoal returns Integer.MAX_VALUE and the marker is skipped.
			if ( firstUnlockedGoal() < goal )
			{
				int bx = nn + rect[ 0 ];
				hudSprites[ 2 ].draw( g, bx + firstUnlockedGoal() * rect[ 2 ] / goal, 0 );
			}
		}
	}
	
	private static final int targetForLevel()
	{
		int i;
		
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		// Scans the groups of four for the first goal of type 2, which each levelData row holds.
		// For level 0 it stops at offset 12 and returns 495.
		for ( i = 0; levelData[ levelIndex ][ i + 1 ] != 2; i += 4 )
		{
		}
		
		return levelData[ levelIndex ][ i ];
	}
	
	private static int firstUnlockedGoal()
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return 0;
		}
		
		// goalDone[i] true means goal i was already handled. This returns the threshold of the
		// first goal still open.
		for ( int i = 0; i < goalDone[ levelIndex ].length; i++ )
			if ( !goalDone[ levelIndex ][ i ] )
				return levelData[ levelIndex ][ i * 4 ];
		
		// No open goal is left, so the result is above any reachable score.
		return Integer.MAX_VALUE;
	}
	
	/** Draws one layer of map items given as (position id, sprite index) pairs. */
	private static final void drawSprites( byte[] m, Graphics g )
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		int i = 0;
		while ( i < m.length )
		{
			byte point = m[ i++ ];
			byte item = m[ i++ ];
			boolean isCurrentLevel = false;
			// Items 0 to 2 are the level markers. Any other item stays hidden while a type 1 goal
			// for its point is still open in any level.
			if ( item != 0 && item != 1 && item != 2 )
			{
				if ( canUnlock( 1, point, 0 ) || canUnlock( 1, point, 1 ) || canUnlock( 1, point, 2 ) )
					continue;
			}
			else
			{
				int level = 0;
				
				if ( item == 1 )
					level = 1;
				else if ( item == 2 )
					level = 2;
				
				isCurrentLevel = levelIndex == level;
				
				// The marker frame follows the level's fill. Example: at 50 percent with 21 frames
				// it shows frame 10.
				int lastFrame = mapSprites[ level ].getFrameCount() - 1;
				mapSprites[ item ].setFrame( levelPercent( level ) * lastFrame / 100 );
			}
			
			Sprite chosenSprite = mapSprites[ item ];
			
			// Map coordinates become screen coordinates by subtracting the camera.
			cellScreenPos[ 0 ] = readX( point ) - cameraX;
			cellScreenPos[ 1 ] = readY( point ) - cameraY;
			
			if ( chosenSprite.isVisible( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ] ) )
			{
				int baseY = cellScreenPos[ 1 ];
				// holding is true while this point's reveal in mode 7 has run under 3000 ms.
				boolean holding = revealPoint == point && sceneMode == 7 && holdTime < 3000;
				
				// Reveals the item from the bottom while the hold animation runs.
				if ( holding && DCTriangle.state == 5 )
				{
					int h0 = chosenSprite.getHeight();
					// The sprite is lowered by its hidden height and clipped to its original
					// bottom edge, so it rises into place. Example: a 40 px sprite at holdTime
					// 1500 shows 20 px, lowered by 20.
					int hCur = Math.min( 3000, holdTime ) * chosenSprite.getHeight() / 3000;
					int fillY = cellScreenPos[ 1 ] - chosenSprite.getOriginY() + ( h0 - hCur );
					cellScreenPos[ 1 ] += h0 - hCur;
					g.setClip( 0, fillY, screenWidth, hCur );
				}
				
				chosenSprite.draw( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ] );
				
				if ( isCurrentLevel && sceneMode == 0 && DCTriangle.state == 5 )
				{
					// Button sprites come in pairs per level; the second of each pair is used for
					// a level beyond maxLevelReached.
					int button = ( levelIndex << 1 ) + ( levelIndex > maxLevelReached ? 1 : 0 );
					buttonSprites[ button ].draw( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ] );
				}
				
				if ( holding )
				{
					g.setClip( 0, 0, screenWidth, screenHeight );
					if ( DCTriangle.state == 5 )
					{
						// The frame data holds a part count and one further value, then five
						// values per part, the first two being an x and y offset. A hammer is
						// drawn at each part with a staggered animation time.
						short[] parts = chosenSprite.getFrameData();
						int offset = chosenSprite.frameDataOffset;
						int partCount = parts[ offset ];
						offset += 2;
						
						while ( --partCount >= 0 )
						{
							hammerSprite.drawWithTime( g, cellScreenPos[ 0 ] + parts[ offset ], baseY + parts[ offset + 1 ], partCount << 8 );
							offset += 5;
						}
					}
				}
			}
		}
	}
	
	/** Draws the map view with camera panning between levels. */
	public static final void paintScene( Graphics g )
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		Sprite levelSprite = mapSprites[ levelIndex ];
		// Point ids the camera heads for: 20 for level 0, 15 for level 1 and 9 for level 2. Mode
		// 15 jumps straight to point 15 by filling panTime.
		int targetId = 20;
		if ( levelIndex == 1 )
			targetId = 15;
		else if ( levelIndex == 2 )
			targetId = 9;
		if ( sceneMode == 15 )
		{
			targetId = 15;
			panTime = 1000;
		}
		g.setClip( 0, 0, screenWidth, screenHeight );
		// Outside DCTriangle state 5, the camera drifts around the centre of rect 2 of map sprite
		// 3, with x and y following sinWide of animClock at phases 16384 apart.
		if ( DCTriangle.state != 5 )
		{
			int[] rect = mapSprites[ 3 ].getRect( 2 );
			int halfW = rect[ 2 ] >> 1;
			int halfH = rect[ 3 ] >> 1;
			int centerX = rect[ 0 ] + halfW;
			int centerY = rect[ 1 ] + halfH;
			cameraY = centerY + ( GameCore.sinWide( animClock ) * ( halfH - ( screenHeight >> 1 ) ) >> 10 );
			cameraX = centerX + ( GameCore.sinWide( animClock + 16384 ) * ( halfW - ( screenWidth >> 1 ) ) >> 10 );
		}
		else if ( sceneMode == 7 )
		{
			cameraX = readX( revealPoint );
			cameraY = readY( revealPoint );
		}
		else
		{
			int fromId = 20;
			if ( previousLevel == 1 )
				fromId = 15;
			else if ( previousLevel == 2 )
				fromId = 9;
			Sprite fromSprite = mapSprites[ previousLevel ];
			// The pan endpoints are the centres of the two level sprites placed at their map
			// points.
			int toX = readX( targetId ) - levelSprite.getOriginX() + ( levelSprite.getWidth() >> 1 );
			int toY = readY( targetId ) - levelSprite.getOriginY() + ( levelSprite.getHeight() >> 1 );
			int fromX = readX( fromId ) - fromSprite.getOriginX() + ( fromSprite.getWidth() >> 1 );
			int fromY = readY( fromId ) - fromSprite.getOriginY() + ( fromSprite.getHeight() >> 1 );
			// Quadratic ease-out over panTime 0..1000. At 500 the camera has covered 75 % of the
			// way.
			int ease = 1000000 - ( 1000 - panTime ) * ( 1000 - panTime );
			cameraX = fromX + ( toX - fromX ) * ease / 1000000;
			cameraY = fromY + ( toY - fromY ) * ease / 1000000;
		}
		// The camera point becomes the screen centre, then is clamped so the view stays on the 450
		// by 300 map. On a larger screen the map is centred instead and the uncovered background
		// is cleared.
		cameraX -= screenWidth >> 1;
		cameraY -= screenHeight >> 1;
		cameraX = Math.min( 450 - screenWidth, Math.max( 0, cameraX ) );
		cameraY = Math.min( 300 - screenHeight, Math.max( 0, cameraY ) );
		if ( screenWidth > 450 )
			cameraX = screenWidth - 450 >> 1;
		if ( screenHeight > 300 )
			cameraY = screenHeight - 300 >> 1;
		if ( screenWidth > 450 || screenHeight > 300 )
			DCTriangle.clearBackground( g, false );
		
		int lastFrame = mapSprites[ 16 ].getFrameCount() - 1;
		// Map sprite 16 shows overall completion: its frame scales with totalPercent.
		mapSprites[ 16 ].setFrame( lastFrame * totalPercent() / 100 );
		drawSprites( bonusLayout, g );
		drawSprites( trackLayout, g );
		// Three needles cross the map in 36, 31 and 26 s, from -screenWidth to 450 + screenWidth,
		// at the Y of their map point in needlePoints.
		for ( int i = 0; i < needlePoints.length; i++ )
		{
			int period = 36000 - i * 5000;
			int x = animClock % period * ( 450 + ( screenWidth << 1 ) ) / period - screenWidth;
			needleSprite.draw( g, x - cameraX, readY( needlePoints[ i ] ) - cameraY );
		}
		if ( sceneMode == 7 && DCTriangle.state == 5 )
		{
			// Letterbox bars during the reveal, each at least as tall as the softkey bar.
			int bar = Math.max( Platform.getSoftkeyHeight(), screenHeight - 300 >> 1 );
			g.setColor( 0 );
			g.fillRect( 0, 0, screenWidth, bar );
			g.fillRect( 0, screenHeight - bar, screenWidth, bar );
		}
	}
	
	private static final boolean canUnlock( int mask, int id, int level )
	{
		if ( stampF != Guard.values[ 13 ] )
		{
			return false;
		}
		
		int[] m = levelData[ level ];
		// Scans the goals from the last one. The first goal whose type shares a bit with mask and
		// whose id matches decides the result: true while that goal is still open. No match gives
		// false.
		for ( int mi = m.length - 4; mi >= 0; mi -= 4 )
			if ( ( m[ mi + 1 ] & mask ) != 0 && m[ mi + 2 ] == id )
				return !goalDone[ level ][ mi / 4 ];
		return false;
	}
	
	private static final void drawPieceIcon( Graphics g, int kind, int value, int rect )
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		// Rect rect places the tile sprite, and rect + 1 places its number.
		int[] p = boardSprite.getRect( rect++ );
		int centerX = screenWidth >> 1;
		tileSprites[ kind ].draw( g, centerX + p[ 0 ], hudY + p[ 1 ] );
		p = boardSprite.getRect( rect );
		GameCore.drawNumber( g, value, 1000, centerX + p[ 0 ], hudY + p[ 1 ], 4 );
	}
	
	/**
	 * Main drawing entry. Draws the board, map or challenge screen and the
	 * overlays of the current scene mode.
	 */
	public static final void paint( Graphics g )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		// While loading, only the loading screen for the current stage is drawn.
		if ( stage < 100 )
		{
			DCTriangle.clearBackground( g, true );
			Painter.drawLoadingScreen( g, stage, false );
			return;
		}
		
		// Scene content is drawn only when no dialog is up or a full redraw is requested; popups
		// are drawn in either case.
		if ( GameCore.dialogState == 0 || GameCore.redrawAll )
		{
			// True for the first 512 ms of every 1024 ms of sceneTime; used for blinking
			// highlights.
			boolean timerCycle = ( sceneTime & 0x03FF ) < 0x0200;
			if ( sceneKind() == 2 )
			{
				Graphics ga = GameCore.screenBuffer.getGraphics();
				
				// The tiled background is rebuilt into screenBuffer only when redrawAll is set;
				// other frames just copy the buffer.
				if ( GameCore.redrawAll )
					GameCore.drawTiled( ga, backBuffer, 0, 0, screenWidth, screenHeight );
				g.drawImage( GameCore.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				drawBoard( g );
				drawOverlays( g );
				int[] p = boardSprite.getRect( 5 );
				int centerX = screenWidth >> 1;
				pieceSprites[ selectedSlotCode() ].draw( g, centerX + p[ 0 ], hudY + p[ 1 ] );
				drawHud( g );
				// In modes 1 and 11, and in mode 4 unless the map slot is selected, valid cells
				// that already hold a piece blink with icon 12 over the piece.
				if ( timerCycle && ( sceneMode == 1 || sceneMode == 4 && selectedSlotCode() != 8 || sceneMode == 11 ) )
				{
					for ( int row = 0; row < boardSize; row++ )
					{
						for ( int col = 0; col < boardSize - row; col++ )
						{
							int i = row * boardSize + col;
							if ( highlighted[ i ] && boardCells[ levelIndex ][ i ] != 9 )
							{
								computeCellPos( col, row );
								drawIcon( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ], 12 );
							}
						}
					}
				}
				if ( sceneMode == 1 )
				{
					// The left panel shows the cell under the cursor; the right panel shows the
					// piece about to be placed and its points.
					int cell = cursorX + cursorY * boardSize;
					drawPieceIcon( g, boardCells[ levelIndex ][ cell ] & 0x0F, cellHeights[ levelIndex ][ cell ], 1 );
					drawPieceIcon( g, activePiece & 0x0F, pendingPoints, 3 );
					computeCellPos( cursorX, cursorY );
					int a = cellScreenPos[ 0 ], b = cellScreenPos[ 1 ];
					computeCellPos( lastCursorX, lastCursorY );
					// The piece glides from the last cursor cell to the current one as moveFrames
					// goes from 0 to 400. It hovers 5 px above the cell and bobs with sceneTime.
					drawIcon( g, cellScreenPos[ 0 ] + ( a - cellScreenPos[ 0 ] ) * moveFrames / 400,
							cellScreenPos[ 1 ] + ( b - cellScreenPos[ 1 ] ) * moveFrames / 400 - 5 + ( GameCore.sin( sceneTime >> 3 ) * 17 >> 12 ), activePiece );
				}
				else if ( sceneMode == 11 )
				{
					int cell = cursorY * boardSize + cursorX;
					if ( pickState == 0 )
					{
						// In swap mode the panels show the source cell and the target under the
						// cursor; code 9 with value 0 draws an empty tile.
						drawPieceIcon( g, boardCells[ levelIndex ][ cell ] & 0x0F, cellHeights[ levelIndex ][ cell ], 1 );
						drawPieceIcon( g, 9, 0, 3 );
					}
					else if ( pickState == 1 )
					{
						drawPieceIcon( g, boardCells[ levelIndex ][ selectedCells[ 0 ] ] & 0x0F, cellHeights[ levelIndex ][ selectedCells[ 0 ] ], 1 );
						if ( cell != selectedCells[ 0 ] )
							drawPieceIcon( g, boardCells[ levelIndex ][ cell ] & 0x0F, cellHeights[ levelIndex ][ cell ], 3 );
						else
							drawPieceIcon( g, 9, 0, 3 );
					}
				}
				else
				{
					drawPieceIcon( g, 9, 0, 1 );
					drawPieceIcon( g, 9, 0, 3 );
				}
			}
			else if ( sceneMode != 14 && sceneMode != 6 )
			{
				paintScene( g );
				if ( sceneMode == 15 )
				{
					// Flash fading white - yellow - white
					if ( sceneTime < 200 )
					{
						int[] colors = new int[]
						{
							0xFFFFFF, 0xFFFF00, 0xFFFFFF
						};
						
						// t picks the colour pair and p the blend percent. At sceneTime 150 the
						// colour is halfway from yellow to white, 0xFFFF7F.
						int t = sceneTime / 100;
						int p = sceneTime % 100;
						int pI = 100 - p;
						
						g.setColor( ( ( colors[ t ] >> 16 ) * pI + ( colors[ t + 1 ] >> 16 ) * p ) / 100 << 16
								| ( ( colors[ t ] >> 8 & 0xff ) * pI + ( colors[ t + 1 ] >> 8 & 0xff ) * p ) / 100 << 8
								| ( ( colors[ t ] & 0xff ) * pI + ( colors[ t + 1 ] & 0xff ) * p ) / 100 );
						
						g.fillRect( 0, 0, screenWidth, screenHeight );
					}
				}
				else if ( sceneMode == 0 )
				{
					drawHud( g );
				}
			}
			else
			{
				drawChallengeScene( g );
			}
			
			switch ( sceneMode )
			{
				case 2:
					computeCellPos( cursorX, cursorY );
					// The dropping piece starts 8 px above its cell and lands as pieceTimer
					// reaches 1500.
					drawIcon( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ] - ( 1500 - pieceTimer ) * 17 / 3000, activePiece );
					break;
				case 5:
					computeCellPos( cursorX, cursorY );
					// The high nibble of the placed code is its step count; five or more steps use
					// the second effect sprite.
					if ( pendingAction >> 8 >> 4 >= 5 )
					{
						effectSprites[ 1 ].draw( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ] );
						break;
					}
					effectSprites[ 0 ].draw( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ] );
					break;
				case 11:
				{
					if ( pickState == 1 )
					{
						computeCellPos( selectedCells[ 0 ] % boardSize, selectedCells[ 0 ] / boardSize );
						// Four arrows run round a 20 by 16 box at the source cell.
						drawArrow( g, cellScreenPos[ 0 ] - 10, cellScreenPos[ 1 ] - 8, cellScreenPos[ 0 ] + 10, cellScreenPos[ 1 ] - 8 );
						drawArrow( g, cellScreenPos[ 0 ] + 10, cellScreenPos[ 1 ] + 8, cellScreenPos[ 0 ] - 10, cellScreenPos[ 1 ] + 8 );
						drawArrow( g, cellScreenPos[ 0 ] + 10, cellScreenPos[ 1 ] - 8, cellScreenPos[ 0 ] + 10, cellScreenPos[ 1 ] + 8 );
						drawArrow( g, cellScreenPos[ 0 ] - 10, cellScreenPos[ 1 ] + 8, cellScreenPos[ 0 ] - 10, cellScreenPos[ 1 ] - 8 );
						int gx = cellScreenPos[ 0 ];
						int gy = cellScreenPos[ 1 ];
						if ( timerCycle )
						{
							for ( int row = 0; row < boardSize; row++ )
								for ( int col = 0; col < boardSize - row; col++ )
								{
									computeCellPos( col, row );
									if ( highlighted[ row * boardSize + col ] )
										drawIcon( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ], 12 );
								}
						}
		
						// When the cursor is on a valid target, the popup anchor moves to the
						// midpoint of source and target, and an arrow links the two cells.
						if ( highlighted[ cursorY * boardSize + cursorX ] )
						{
							computeCellPos( cursorX, cursorY );
							anchorX = gx + cellScreenPos[ 0 ] >> 1;
							anchorY = gy + cellScreenPos[ 1 ] >> 1;
							if ( cellScreenPos[ 0 ] != gx || cellScreenPos[ 1 ] != gy )
								drawArrow( g, cellScreenPos[ 0 ], cellScreenPos[ 1 ], gx, gy );
						}
					}
					if ( pickState == 2 )
					{
						int fromY = selectedCells[ 0 ] / boardSize;
						int fromX = selectedCells[ 0 ] - fromY * boardSize;
						int toY = selectedCells[ 1 ] / boardSize;
						int toX = selectedCells[ 1 ] - toY * boardSize;
						computeCellPos( fromX, fromY );
						int ax = cellScreenPos[ 0 ], ay = cellScreenPos[ 1 ];
						computeCellPos( toX, toY );
						int bx = cellScreenPos[ 0 ], by = cellScreenPos[ 1 ];
						if ( !singleSwap )
						{
							// Both pieces rotate around their midpoint.
							int angle = swapTime * 128 / 1000;
							int cx = ax + bx >> 1;
							int cy = ay + by >> 1;
							int dx1 = ax - cx, dy1 = ay - cy;
							int dx2 = bx - cx, dy2 = by - cy;
							int ax2 = cx + ( dx1 * GameCore.cos( angle ) - dy1 * GameCore.sin( angle ) >> 10 );
							int ay2 = cy + ( dx1 * GameCore.sin( angle ) + dy1 * GameCore.cos( angle ) >> 10 );
							int bx2 = cx + ( dx2 * GameCore.cos( angle ) - dy2 * GameCore.sin( angle ) >> 10 );
							int by2 = cy + ( dx2 * GameCore.sin( angle ) + dy2 * GameCore.cos( angle ) >> 10 );
							drawIcon( g, ax2, ay2, swapBuffer[ 0 ] );
							drawIcon( g, bx2, by2, swapBuffer[ 1 ] );
							break;
						}
						// With an empty target only the source piece moves, in a straight line
						// over 1000 ms.
						drawIcon( g,
								ax + swapTime * ( bx - ax ) / 1000,
								ay + swapTime * ( by - ay ) / 1000,
								swapBuffer[ 0 ] );
						break;
					}
					computeCellPos( cursorX, cursorY );
					int xx = cellScreenPos[ 0 ], yy = cellScreenPos[ 1 ];
					computeCellPos( lastCursorX, lastCursorY );
					pointerSprite.draw( g, cellScreenPos[ 0 ] + ( xx - cellScreenPos[ 0 ] ) * moveFrames / 400, cellScreenPos[ 1 ] + ( yy - cellScreenPos[ 1 ] ) * moveFrames / 400 );
					break;
				}
				default:
					break;
			}
			if ( sceneKind() == 2 )
			{
				// The popup shows while popupTime runs 1..999, rising 17 px over the second (8
				// px at 500). The result of the null-Graphics call is used as the width to centre
				// it.
				if ( popupTime >= 1 && popupTime < 1000 )
				{
					int rise = -popupTime * 17 / 1000;
					GameCore.drawNumber( g, pendingScore, -1, anchorX - ( GameCore.drawNumber( null, pendingScore, -1, 0, 0, 1 ) >> 1 ), anchorY + rise, 1 );
				}
				
				if ( sceneMode == 4 )
				{
					drawMenuRow( g );
				}
			}
		}
		
		GameCore.drawPopups( g );
	}
	
	/**
	 * Refreshes the per-cell highlight mask of valid targets for the active piece.
	 */
	private static final void refreshMatches()
	{
		byte[] board;
		
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		// During slot selection the active piece follows the selected slot.
		if ( sceneMode == 4 )
			activePiece = selectedSlotCode();
		
		for ( int i = highlighted.length; --i >= 0; )
			highlighted[ i ] = false;
		
		// Code 8, the back-to-map slot, has no targets.
		if ( activePiece == 8 )
			return;
		
		board = boardCells[ levelIndex ];
		
		for ( int y = boardSize; --y >= 0; )
		{
			cells:
			for ( int x = boardSize - y; --x >= 0; )
			{
				int index = y * boardSize + x;
				// Swap mode: once a source is chosen, mark the cells it may swap with. Before
				// that, mark occupied cells that have at least one valid partner.
				if ( activePiece == 7 )
				{
					if ( pickState == 1 )
					{
						highlighted[ index ] = canSwapCells( selectedCells[ 0 ], y * boardSize + x );
						continue;
					}
					if ( board[ index ] != 9 )
					{
						for ( int yy = boardSize; --yy >= 0; )
						{
							for ( int xx = boardSize - yy; --xx >= 0; )
							{
								int other = yy * boardSize + xx;
								if ( index != other && canSwapCells( other, index ) )
								{
									highlighted[ index ] = true;
									continue cells;
								}
							}
						}
					}
					continue;
				}
				// Other pieces highlight cells only while their piece state is non-zero (earned).
				if ( pieceStates[ activePiece & 0x0F ] != 0 )
					highlighted[ index ] = matchesCell( x, y, activePiece );
			}
		}
	}
	
	/** Advances the challenge scroll and its message roller.
	@param i Delta time. */
	private static final void tickProgress( int i )
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		// In scene 6, challengePhase 0 and 1 show the intro messages. Closing each one advances
		// challengePhase in onKey.
		if ( challengePhase != 2 && sceneMode != 14 )
		{
			if ( challengePhase == 0 )
			{
				GameCore.showMessage( null, 116, null, 2 );
				return;
			}
			if ( challengePhase == 1 )
				GameCore.showMessage( null, 117, null, 2 );
		}
		else if ( !resultShown )
		{
			// With no message open, scrollOffset counts down, so a closed panel keeps sliding out.
			scrollOffset -= i;
			if ( sceneMode == 6 )
			{
				// challengeTime is the elapsed time of the run. It is held at a goal until the
				// sprite frames reach that goal's frame, and then unlockChallenge shows its
				// message.
				prevProgress = challengeSprites[ 1 ].frame;
				challengeTime += i;
				challengeSprites[ 1 ].update( i );
				challengeSprites[ 0 ].update( i );
				if ( prevProgress != challengeSprites[ 1 ].frame )
					challengeSprites[ 0 ].setAnimation( 0, false );
				// The scroll time is held at a goal while the animation frames have not reached
				// that goal and it is not yet unlocked, so the scroll waits for the animation.
				if ( challengeSprites[ 0 ].frame < 18 && challengeTime >= challengeGoals[ 0 ] && challengeLevel < 0 )
					challengeTime = challengeGoals[ 0 ];
				if ( challengeSprites[ 0 ].frame < 50 && challengeTime >= challengeGoals[ 1 ] && challengeLevel < 1 )
					challengeTime = challengeGoals[ 1 ];
				if ( challengeTime >= challengeGoals[ 0 ] && challengeSprites[ 1 ].frame >= 18 )
					unlockChallenge( 0 );
				if ( challengeTime >= challengeGoals[ 1 ] && challengeSprites[ 1 ].frame >= 50 )
					unlockChallenge( 1 );
				// At 17000 ms the first challenge ends in the flash scene, mode 15.
				if ( challengeTime >= 17000 )
				{
					challengePhase = 3;
					setScene( 15 );
					return;
				}
			}
			else
			{
				challengeTime += i;
				if ( trophySprite.frame < 42 && challengeTime >= trophyGoals[ 0 ] && challengeLevel < 2 )
					challengeTime = trophyGoals[ 0 ];
				if ( trophySprite.frame < 60 && challengeTime >= trophyGoals[ 1 ] && challengeLevel < 3 )
					challengeTime = trophyGoals[ 1 ];
				trophySprite.update( i );
				if ( challengeTime >= trophyGoals[ 0 ] && trophySprite.frame >= 42 )
					unlockChallenge( 2 );
				if ( challengeTime >= trophyGoals[ 1 ] && trophySprite.frame >= 60 )
					unlockChallenge( 3 );
				// At 12000 ms the closing challenge moves on to the summary in mode 8.
				if ( challengeTime >= 12000 )
				{
					setScene( 8 );
					return;
				}
			}
		}
		else
		{
			scrollOffset += i;
			dialogSprite.update( i );
			// A message closes after 3000 ms per wrapped line; a two-line message closes once
			// scrollOffset passes 6000.
			if ( scrollOffset > 3000 * messageLines[ challengeLevel ].length )
			{
				resultShown = false;
				scrollOffset = 0;
				return;
			}
		}
	}
	
	/** Draws the top message panel that reveals the lines of an unlocked message. */
	private static final void drawScrollingList( Graphics g, int n )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		int m;
		int y;
		int i;
		int ts;
		
		if ( scrollOffset < -1000 )
			return;
		
		if ( n < 0 )
			return;
		
		g.setColor( 0xFFE2AD );
		ts = GameCore.font.getLineHeight();
		// The panel slides down as scrollOffset goes from -1000 to 0. At -1000 it sits fully above
		// the screen.
		y = Math.min( 0, scrollOffset ) * ( messageLineHeight + backgroundTile.getHeight() ) / 1000;
		
		g.fillRect( 0, 0, screenWidth, messageLineHeight + y );
		for ( int px = 0; px < screenWidth; px += backgroundTile.getWidth() )
			backgroundTile.draw( g, px, messageLineHeight + y );
		
		m = scrollOffset % 3000;
		i = scrollOffset / 3000;
		if ( scrollOffset < 0 )
			i = -1;
		
		y = 2 * ts - Math.min( ts * i + Math.max( m - 2500, 0 ) * ts / 500, ts * ( messageLines[ n ].length - 1 ) );
		
		for ( int line = 0; line < messageLines[ n ].length; line++ )
		{
			if ( line > i )
				continue;
			
			g.setClip( 0, 0, screenWidth, messageLineHeight );
			GameCore.font.drawString( g, messageLines[ n ][ line ], 3, y, Graphics.TOP | Graphics.LEFT );
			y += GameCore.font.getLineHeight();
		}
		g.setClip( 0, 0, screenWidth, screenHeight );
	}
	
	private static final void unlockChallenge( int i )
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		// The call is ignored while a message shows and for any index not above challengeLevel.
		// Otherwise the panel starts sliding in from -1000.
		if ( resultShown )
			return;
		
		if ( i <= challengeLevel )
			return;
		resultShown = true;
		scrollOffset = -1000;
		challengeLevel = i;
	}
	
	private static final void drawChallengeScene( Graphics g )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		// During the intro messages of mode 6 the map stays visible behind them.
		if ( challengePhase != 2 && sceneMode != 14 )
		{
			paintScene( g );
			return;
		}
		
		int ww;
		int hh;
		Sprite hill;
		int dx;
		int x;
		
		Painter.drawGradient( g, 0, 0xECB881, 0xEBAB67, 1 );
		
		hill = trophySprite;
		
		if ( sceneMode == 6 )
		{
			hill = challengeSprites[ 1 ];
			
			// Mode 6 scrolls on a 17000 ms scale but stops at 15000 ms, 15/17 of the way. Mode 14
			// scrolls the full width over 12000 ms.
			int length = Math.min( challengeTime, 15000 );
			dx = -hill.getOriginX() + length * ( hill.getWidth() - screenWidth ) / 17000;
		}
		else
			dx = -hill.getOriginX() + challengeTime * ( hill.getWidth() - screenWidth ) / 12000;
		
		ww = waveSprite.getWidth();
		hh = waveSprite.getHeight();
		// The wave layer repeats every tile width and shifts with dx, so it moves along with the
		// hill.
		x = -ww + Math.abs( 0xFFFF - dx ) % ww;
		for ( int py = 0; py < screenHeight; py += hh )
			for ( int px = x; px < screenWidth; px += ww )
				waveSprite.draw( g, px, py );
		hill.draw( g, -dx, screenHeight >> 1 );
		int[] a;
		// The second challenge sprite is drawn at rect 1 of the hill until its animation finishes
		// or a message opens.
		if ( sceneMode == 6 && ( a = hill.getRect( 1 ) ) != null && !challengeSprites[ 0 ].finished && !resultShown )
			challengeSprites[ 0 ].draw( g, -dx + a[ 0 ], ( screenHeight >> 1 ) + a[ 1 ] );
		
		drawScrollingList( g, challengeLevel );
	}
	
	/** Draws the slot selection row with selection and lock marks and the slot hint. */
	private static final void drawMenuRow( Graphics g )
	{
		int nn;
		int q;
		
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		// The row rises from below the screen to hudTopY over 600 ms with a quadratic ease-out; at
		// 300 ms it has covered 75 percent of the way.
		nn = 600 - Math.min( sceneTime, 600 );
		q = nn * nn / 600;
		int bottom = screenHeight + 17;
		int rowY = hudTopY + ( bottom - hudTopY ) * q / 600;
		
		drawTimerBars( g, rowY );
		int x = timerSprites[ 0 ].getWidth() + 6;
		x += timerSprites[ 0 ].getWidth();
		// Clips the row to the space between the two side arrows.
		g.setClip( x, 0, screenWidth - ( x << 1 ), screenHeight );
		// moveFrames runs 400 per slot, so the row scrolls 27 px per slot and the selected slot
		// sits at the screen centre once settled.
		int scroll = moveFrames * 27 / 400;
		
		x = ( screenWidth >> 1 ) - scroll;
		
		for ( int k = 0; k < slotCodes[ levelIndex ].length; k++ )
		{
			byte code = slotCodes[ levelIndex ][ k ];
			nn = rowY;
			// The selected slot is raised 4 px and framed.
			if ( k == selectedSlot )
				nn -= 4;
			
			// code | 0x10 picks variant 1 for piece kinds 0 to 6.
			drawIcon( g, x, nn, code | 0x10 );
			if ( k == selectedSlot )
				iconSprites[ 10 ][ 0 ].draw( g, x, nn );
			
			// A piece state of 0 (not earned) shows the empty marker and 1 shows the new mark.
			if ( pieceStates[ code ] == 0 )
				emptySlotSprite.draw( g, x, nn );
			else if ( pieceStates[ code ] == 1 )
				iconSprites[ 11 ][ 0 ].draw( g, x, nn );
			x += 27;
		}
		
		g.setClip( 0, 0, screenWidth, screenHeight );
		rowY += 9;
		GameCore.drawTextBlock( g, hintLines[ selectedSlotCode() ], rowY, maxHintHeight(), GameCore.font );
	}
	
	/** Cache screen width/height. */
	public static final void updateScreenSize()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		screenWidth = Platform.getScreenWidth();
		screenHeight = Platform.getScreenHeight();
	}
	
	/** Load the arrow sprites drawn at both sides of the screen. */
	public static final void loadTimerSprites()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		timerSprites = new Sprite[] { GameCore.loadSharedSprite( 393235 ), GameCore.loadSharedSprite( 393238 ) };
	}
	
	/** Runs one loading step; the last step starts the scene. */
	private static final void enterStage()
	{
		if ( stampE != Guard.values[ 12 ] )
		{
			return;
		}
		
		// Each call runs one step for the current stage value and then adds 10. The branches
		// depend on sceneKind, so a kind change restarts loading with that kind's resources.
		Engine.service();
		updateScreenSize();
		
		// Stage 10 is common to all kinds: it stops vibration and music, drops the texts and
		// prepares loading.
		if ( stage == 10 )
		{
			updateSoftkeys();
			Platform.vibrate( 0 );
			DCTriangle.playMusic( -1, 1 );
			clearTexts();
			GameCore.prepareLoading();
		}
		else if ( sceneKind() == 0 )
		{
			if ( stage == 20 )
			{
				loadChallenges();
				
				if ( !hasSave )
					loadLevelSprites();
			}
			else if ( stage == 30 )
			{
				trophyGoals = new int[ 2 ];
				trophySprite = GameCore.loadSprite( 393216 );
				trophySprite.setAnimation( 0, false );
				backgroundTile = GameCore.loadSprite( 393230 );
				waveSprite = GameCore.loadSprite( 393232 );
				dialogSprite = GameCore.loadSprite( 393234 );
				int[] p = trophySprite.getRect( 0 );
				// Each goal time is when the scroll brings that rect's x to the screen centre. The
				// rect's screen x is originX + p[0] minus challengeTime * (width - screenWidth) /
				// 12000.
				trophyGoals[ 0 ] = 12000 * ( trophySprite.getOriginX() + p[ 0 ] - ( screenWidth >> 1 ) ) / ( trophySprite.getWidth() - screenWidth );
				p = trophySprite.getRect( 1 );
				trophyGoals[ 1 ] = 12000 * ( trophySprite.getOriginX() + p[ 0 ] - ( screenWidth >> 1 ) ) / ( trophySprite.getWidth() - screenWidth );
				messageLineHeight = 3 * GameCore.font.getLineHeight();
			}
		}
		else if ( sceneKind() == 1 )
		{
			if ( stage == 60 )
			{
				if ( sceneMode == 0 )
					buttonSprites = new Sprite[]
					{
						GameCore.loadSprite( 196638 ), null,
						GameCore.loadSprite( 196637 ),
						maxLevelReached < 1 ? GameCore.loadSprite( 196642 ) : null,
						GameCore.loadSprite( 196635 ),
						maxLevelReached < 2 ? GameCore.loadSprite( 196639 ) : null
					};
			}
			else if ( stage == 70 && sceneMode == 7 )
			{
				hammerSprite = GameCore.loadSprite( 196643 );
			}
		}
		else
		{
			// Highest piece kind offered in this level: 2, 4 or 6 for the three slot rows. Icon,
			// tile and piece sprites are loaded only for kinds up to it and for rows above 6.
			byte topPiece = slotCodes[ levelIndex ][ slotCodes[ levelIndex ].length - 3 ];
			if ( stage == 20 )
			{
				iconSprites = new Sprite[ spriteIdGrid.length ][ 0 ];
				for ( int i = 0; i < spriteIdGrid.length; i++ )
				{
					if ( i <= topPiece || i > 6 )
					{
						iconSprites[ i ] = new Sprite[ spriteIdGrid[ i ].length ];
						for ( int k = 0; k < spriteIdGrid[ i ].length; k++ )
							iconSprites[ i ][ k ] = GameCore.loadSprite( spriteIdGrid[ i ][ k ] );
					}
				}
			}
			else if ( stage == 30 )
			{
				pointerSprite = GameCore.loadSprite( 196720 );
				backBuffer = Sprite.loadImage( 262159 );
				winSprite = GameCore.loadSprite( 393271 );
			}
			else if ( stage == 40 )
			{
				int[] tileIds = new int[]
				{
					262252, 262253, 262254, 262255, 262256, 262257, 262258, -1, -1, 262288
				};
				tileSprites = new Sprite[ 10 ];
				for ( int i = 0; i < 10; i++ )
				{
					if ( tileIds[ i ] != -1 && ( i <= topPiece || i > 6 ) )
						tileSprites[ i ] = GameCore.loadSprite( tileIds[ i ] );
				}
			}
			else if ( stage == 60 )
			{
				int[] pieceIds = new int[]
				{
					393241, 393243, 393247, 393248, 393249, 393250, 393251, 393252
				};
				pieceSprites = new Sprite[ 10 ];
				for ( int i = 0; i < 8; i++ )
					if ( i <= topPiece || i > 6 )
						pieceSprites[ i ] = GameCore.loadSprite( pieceIds[ i ] );
				// Codes 8 and 9 reuse the sprite of code 7.
				pieceSprites[ 8 ] = pieceSprites[ 7 ];
				pieceSprites[ 9 ] = pieceSprites[ 7 ];
			}
			else if ( stage == 70 )
			{
				int[] boardIds = new int[]
				{
					393253, 393255, 393254
				};
				boardSprite = GameCore.loadSprite( boardIds[ levelIndex ] );
			}
			else if ( stage == 80 )
			{
				effectSprites = new Sprite[] { GameCore.loadSprite( 196704 ), GameCore.loadSprite( 196697 ) };
				effectSprites[ 1 ].setAnimation( 0, false );
				effectSprites[ 1 ].update( 65535 );
			}
		}
		
		// Stage 90 runs for every kind and relies on timerSprites having been set by
		// loadTimerSprites.
		if ( stage == 90 )
		{
			if ( sceneMode != 7 )
			{
				boolean board = sceneKind() == 2;
				
				// Map scenes leave the top bar pieces null and use only the score bar parts 2, 4
				// and 6.
				hudSprites = new Sprite[]
				{
					board ? GameCore.loadSprite( 393256 ) : null,
					board ? GameCore.loadSprite( 393259 ) : null,
					GameCore.loadSpriteSet( new int[] { 393262, 393264 } ),
					board ? GameCore.loadSprite( 393265 ) : null,
					GameCore.loadSprite( 393266 ),
					board ? GameCore.loadSprite( 393268 ) : null,
					GameCore.loadSprite( 393270 )
				};
				emptySlotSprite = GameCore.loadSprite( 196695 );
			}
			
			timerSprites[ 0 ].playing = false;
			timerSprites[ 0 ].setFrame( timerSprites[ 0 ].getFrameCount() - 1 );
			timerSprites[ 1 ].playing = false;
			timerSprites[ 1 ].setFrame( timerSprites[ 1 ].getFrameCount() - 1 );
			recomputeScores();
			buildTexts();
		}
		
		// At 100 the resources are ready. The image cache is dropped and setScene runs again for
		// the current mode, so the setup it skipped while loading happens now.
		stage += 10;
		if ( stage == 100 )
		{
			System.gc();
			Platform.onResourcesLoaded();
			Sprite.imageCache = null;
			GameCore.setSuspended( false );
			setScene( sceneMode );
			Engine.getInstance().resetClock();
		}
	}
	
	/** True for the scene modes that belong to playing a level. */
	public static final boolean isPlayScene()
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return false;
		}
		
		if ( sceneMode != 3 && sceneMode != 5 && sceneMode != 8 && sceneMode != 12 && sceneMode != 13
				&& sceneMode != 1 && sceneMode != 2 && sceneMode != 7 && sceneMode != 14 )
		{
			return false;
		}
		return true;
	}
	
	/** Resumes the current scene, or restarts loading if it was not finished. */
	public static final void exitGame()
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		// Interrupted loading restarts from stage 0. Otherwise music, softkeys and the running
		// state are restored.
		if ( stage < 100 )
		{
			stage = 0;
			return;
		}
		DCTriangle.playMusic( -1, 1 );
		updateMusic();
		GameCore.setSuspended( false );
		updateSoftkeys();
	}
	
	/** Selects the background music for the current scene. */
	private static final void updateMusic()
	{
		if ( stampE != Guard.values[ 12 ] )
		{
			return;
		}
		
		if ( GameCore.isMusicOff() )
			return;
		if ( sceneMode != 6 && sceneMode != 15 && sceneMode != 14 )
		{
			if ( sceneMode == 7 )
			{
				DCTriangle.playMusic( 65537, 1 );
				return;
			}
			DCTriangle.playMusic( 65540, -1 );
		}
		else if ( challengePhase >= 2 || sceneMode == 14 )
		{
			// musicTime accumulates while track 65537 plays (see update). After 15000 ms the scene
			// switches to track 65540, and a true result from playMusic restarts the count.
			if ( musicTime >= 15000 )
			{
				DCTriangle.playMusic( 65540, -1 );
				return;
			}
			
			if ( DCTriangle.playMusic( 65537, 1 ) )
			{
				musicTime = 0;
				return;
			}
		}
	}
	
	/** Height of the tallest slot hint for the HUD layout. */
	private static final int maxHintHeight()
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return 0;
		}
		
		int m = 0;
		for ( int k = hintLines.length; --k >= 0; )
			m = Math.max( hintLines[ k ].length * GameCore.font.getLineHeight(), m );
		return m;
	}
	
	/** Finalizes swap after animation completes. */
	public static final void commitSwap()
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		byte[] board;
		
		board = boardCells[ levelIndex ];
		
		// onKey emptied both cells and already swapped the heights when the swap began, so writing
		// the buffered codes back crosswise completes the swap. With singleSwap the source cell
		// stays empty.
		board[ selectedCells[ 1 ] ] = swapBuffer[ 0 ];
		if ( !singleSwap )
			board[ selectedCells[ 0 ] ] = swapBuffer[ 1 ];
	}

	/**
	 * Identifies the highest achievement threshold satisfied by the player's score.
	 *
	 * @return achievement index, -1 while not all levels are finished
	 */
	private static final int pickAchievement()
	{
		if ( stampE != Guard.values[ 12 ] )
			return 0;
		
		if ( maxLevelReached < 3 )
			return -1;
		int v = 0;
		// Keeps the last pair whose score is reached; the thresholds rise, so that pair is the
		// best one. Example: a total of 10500 reaches pairs 0, 1 and 2 and returns 2.
		for ( int i = 0; i < scoreThresholds.length; i += 2 )
			if ( totalScore() >= scoreThresholds[ i + 1 ] )
				v = i;
		return v / 2;
	}
	
	/**
	 * Main update loop: advances timers, runs the current scene mode and
	 * animates the sprites in use.
	 *
	 * @param i delta time in ms
	 */
	public static final void update( int i )
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		int n;
		int s;
		
		if ( stage < 100 )
		{
			enterStage();
			return;
		}
		
		totalTime += i;
		
		if ( sceneKind() == 2 )
		{
			// The slot row and hint area take 18 px plus the tallest hint above the softkeys. hudY
			// centres the board in the space under the 41 px top bar.
			n = 18 + maxHintHeight() + Platform.getSoftkeyHeight();
			hudTopY = screenHeight - n;
			hudY = 41 + ( hudTopY - 41 >> 1 );
			hudTopY += 8;
		}
		
		if ( sceneMode == 6 || sceneMode == 15 || sceneMode == 14 )
		{
			if ( DCTriangle.currentMusic == 65537 )
			{
				musicTime += Engine.getInstance().takeElapsed();
			}
			updateMusic();
		}
		
		GameCore.dialogCooldown = Math.max( 0, GameCore.dialogCooldown - i );
		if ( GameCore.dialogState != 0 )
		{
			GameCore.updateDialog( i );
			GameCore.dialogCooldown = 0;
			
			// While a dialog is up the scene freezes. The exception is mode 1 with flag 3 pending,
			// which keeps running and redraws every frame.
			if ( sceneMode != 1 || unlockFlags[ 3 ] != 1 )
				return;
			GameCore.redrawAll = true;
		}
		
		GameCore.playTime += DCTriangle.frameDelta;
		if ( sceneMode != 7 )
			GameCore.animate( timerSprites, i );
		
		// A newly reached achievement shows its message once, and bestAchievement stops it from
		// repeating.
		if ( maxLevelReached >= 3 && ( sceneMode == 4 || sceneMode == 0 ) && ( s = pickAchievement() ) > bestAchievement )
		{
			bestAchievement = s;
			DCTriangle.setState( 5, 0 );
			GameCore.showMessage( null, scoreThresholds[ bestAchievement * 2 ], null, 2 );
			return;
		}
		
		if ( sceneMode == 4 )
		{
			s = selectedSlot * 400;
			// The slide speed scales with the slot distance, so any jump takes about 400 ms.
			// Example: moving from slot 0 to slot 4 sets a target of 1600 at 4 units per ms.
			n = i * Math.abs( selectedSlot - prevSlot );
			if ( s < moveFrames )
				moveFrames = Math.max( moveFrames - n, s );
			else
				moveFrames = Math.min( moveFrames + n, s );
		}
		else
			moveFrames = Math.min( moveFrames + i, 400 );
		
		panTime = Math.min( panTime + i, 1000 );
		sceneTime += i;
		if ( sceneKind() == 2 )
		{
			// Icon rows 0 to 8 animate here; rows 9 and up animate at the end of update.
			for ( int k = 0; k < 9; k++ )
				GameCore.animate( iconSprites[ k ], i );
			
			// popupTime 0 means idle. Once set to 1 it counts up in ms.
			if ( popupTime >= 1 )
				popupTime += i;
			GameCore.animate( pieceSprites, i );
		}
		
		switch ( sceneMode )
		{
			case 0:
				// consumeFlag stays true until the dialog is closed and takeShownFlag marks the
				// flag 2. The frozen update keeps the message from being shown again in the
				// meantime.
				if ( consumeFlag( 5 ) )
				{
					GameCore.showMessage( null, 59, null, 2 );
					break;
				}
				GameCore.animate( buttonSprites, i );
				break;
				
			case 1:
				if ( consumeFlag( 4 ) )
				{
					GameCore.showMessage( null, 54, null, 2 );
					break;
				}
				if ( consumeFlag( 2 ) )
				{
					GameCore.showMessage( null, 56, null, 2 );
					break;
				}
				if ( consumeFlag( 3 ) )
				{
					GameCore.showMessage( null, 57, null, 2 );
					break;
				}
				// Flag 9's message appears the first time a piece of a kind other than 0 is being
				// placed.
				if ( ( activePiece & 0x0F ) != 0 && consumeFlag( 9 ) )
				{
					GameCore.showMessage( iconSprites[ 12 ][ 0 ], 111, null, 2 );
				}
				break;
				
			case 2:
				pieceTimer += i;
				if ( pieceTimer > 1500 )
				{
					// pendingAction holds the cell index in the low byte and the placed code above
					// it. The height comes from pendingPoints.
					int cell = pendingAction & 0xFF;
					boardCells[ levelIndex ][ cell ] = (byte) ( pendingAction >> 8 );
					cellHeights[ levelIndex ][ cell ] = (short) pendingPoints;
					
					pieceTimer = 0;
					recomputeScores();
					// The swap slot becomes available, marked new, after the first placement.
					if ( pieceStates[ 7 ] == 0 )
					{
						pieceStates[ 7 ] = 1;
					}
					
					// Score gained by this placement, shown by the popup.
					pendingScore = levelScores[ levelIndex ] - countedScore;
					effectSprites[ 1 ].setAnimation( 0, false );
					setScene( 5 );
					popupTime = 1;
				}
				break;
				
			case 3:
				GameCore.showMessage( null, 62, null, 2 );
				break;
				
			case 4:
				// A score still waiting to be counted sends the scene to counting mode 5.
				if ( countedScore != levelScores[ levelIndex ] )
				{
					setScene( 5 );
					break;
				}
				if ( pieceStates[ 1 ] == 1 && consumeFlag( 0 ) )
				{
					GameCore.showMessage( winSprite, 51, null, 2 );
					break;
				}
				if ( pieceStates[ 2 ] == 1 && consumeFlag( 10 ) )
				{
					GameCore.showMessage( null, 110, null, 2 );
					break;
				}
				if ( levelIndex == 2 && consumeFlag( 11 ) )
				{
					GameCore.showMessage( null, 61, null, 2 );
					break;
				}
				activePiece = selectedSlotCode();
				break;
				
			case 5:
				GameCore.animate( effectSprites, i );
				if ( hudSprites[ 2 ].playing )
				{
					// The count rises by a third of the frame time in ms, at least 1 per frame; 30
					// ms adds 10 points. Cheat mode multiplies the step by 20.
					s = Math.max( 1, i / 3 );
					if ( DCTriangle.cheatMode )
						s *= 20;
					
					// A counted score above the level score counts down to it without stopping at
					// goals.
					if ( countedScore > levelScores[ levelIndex ] )
					{
						countedScore = Math.max( countedScore - s, levelScores[ levelIndex ] );
						break;
					}
					
					countedScore = Math.min( countedScore + s, levelScores[ levelIndex ] );
					int goal = firstUnlockedGoal();
					
					// Counting stops at the next open goal. Its HUD animation must finish before
					// handleNextGoal handles it.
					if ( countedScore >= goal )
					{
						countedScore = goal;
						hudSprites[ 2 ].setAnimation( 1, false );
						break;
					}
					
					if ( countedScore == levelScores[ levelIndex ] )
					{
						// Once counting is complete, a full board on the newest level that also
						// reaches the level target unlocks the next level. The third unlock starts
						// the closing challenge.
						boolean full = levelPercent( levelIndex ) == 100;
						boolean unlocking = full && countedScore >= targetForLevel() && maxLevelReached == levelIndex;
						if ( DCTriangle.cheatMode )
						{
							unlocking |= maxLevelReached == 2 && levelPercent( 0 ) == 100 && levelPercent( 1 ) == 100 && levelPercent( 2 ) == 100;
						}
						
						if ( unlocking )
						{
							maxLevelReached++;
							if ( maxLevelReached == 3 )
								startClosingChallenge();
						}
						
						DCTriangle.setState( 5, 0 );
						GameCore.redrawAll = true;
						
						// A full board shows the level-up scene 9. Otherwise it shows the
						// board-full message, unless the board was already full before this
						// placement or came from the cheat fill.
						if ( full )
						{
							if ( unlocking && maxLevelReached < 3 )
								setScene( 9 );
							else if ( !shortcutUsed && maxLevelReached < 3 )
							{
								GameCore.showMessage( null, 50, null, 1 );
								setScene( 4 );
							}
						}
						
						if ( sceneMode == 5 )
							setScene( 4 );
					}
					break;
				}
				// After the count halted at a goal, both the HUD animation and the placement
				// effect must finish before the goal is handled.
				if ( hudSprites[ 2 ].finished && effectSprites[ 1 ].finished )
				{
					hudSprites[ 2 ].setAnimation( 0, true );
					handleNextGoal();
				}
				break;
				
			case 6:
			case 14:
				tickProgress( i );
				break;
				
			case 7:
				if ( consumeFlag( 5 ) )
				{
					GameCore.showMessage( null, 59, null, 2 );
					break;
				}
				
				hammerSprite.update( i );
				
				// The reveal starts with a 3000 ms vibration. After 5000 ms the goal's text shows,
				// and closing it returns to mode 5 through onKey.
				if ( holdTime == 0 )
				{
					Platform.vibrate( 3000 );
				}
				
				holdTime += i;
				if ( holdTime >= 5000 )
				{
					GameCore.showMessage( null, levelData[ levelIndex ][ goalIndex + 3 ], null, 2 );
				}
				break;
				
			case 8:
			{
				bestAchievement = pickAchievement();
				
				n = scoreThresholds[ bestAchievement * 2 ];
				// Play time is shown as minutes, tens of seconds and units of seconds: 125 s gives
				// 2, 0 and 5.
				int seconds = GameCore.playTime / 1000;
				
				GameCore.showFormattedMessage( null, n, 98, new String[]
				{
					Integer.toString( totalScore() ),
					Integer.toString( GameCore.moveCount ),
					Integer.toString( GameCore.counters[ 0 ] ), Integer.toString( GameCore.counters[ 1 ] ), Integer.toString( GameCore.counters[ 2 ] ),
					Integer.toString( seconds / 60 ), Integer.toString( seconds % 60 / 10 ), Integer.toString( seconds % 10 )
				} );
				break;
			}
				
			case 9:
				GameCore.showMessage( null, 60, null, 2 );
				GameCore.playSound( 65537 );
				break;
				
			case 11:
				if ( pickState == 2 )
				{
					swapTime += i;
					// After 1000 ms the swapped pieces land and the slot row returns.
					if ( swapTime > 1000 )
					{
						commitSwap();
						setScene( 4 );
					}
				}
				break;
				
			case 12:
				GameCore.showMessage( mapSprites[ 17 ], 75, null, 2 );
				break;
				
			case 13:
				n = levelData[ levelIndex ][ goalIndex + 2 ];
				GameCore.showMessage( pieceSprites[ n ], 47, null, 2 );
				GameCore.playSound( 65537 );
				break;
				
			case 15:
				// A key press adds 4000 ms. At 4000 with challengePhase 3 the closing message shows
				// once and the time is pinned; at 8000 the scene moves on.
				if ( sceneTime >= 4000 && challengePhase == 3 )
				{
					consumeFlag( 5 );
					GameCore.showMessage( null, 59, null, 2 );
					sceneTime = 4000;
					challengePhase = 4;
					break;
				}
				// At 8000 ms the flash scene hands over through selectNextTarget.
				if ( sceneTime >= 8000 )
					selectNextTarget();
				break;
				
			default:
				break;
		}
		
		// Board scenes animate the icon rows after 8 (the others were advanced above) and the HUD.
		// Map scenes advance animClock and the map sprites.
		if ( sceneKind() == 2 )
		{
			int k = spriteIdGrid.length;
			while ( --k >= 9 )
				GameCore.animate( iconSprites[ k ], i );
			GameCore.animate( hudSprites, i );
			return;
		}
		
		animClock += i;
		GameCore.animate( mapSprites, i );
	}
	
	/** True if swapping the two cells leaves every piece with enough matching neighbours. */
	private static boolean canSwapCells( int na, int nb )
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return false;
		}
		
		if ( na == nb )
			return false;
		
		byte[] board = boardCells[ levelIndex ];
		byte first = board[ na ];
		byte second = board[ nb ];
		// The swap is tried in place on the live board and undone before returning, so callers
		// never see it.
		board[ na ] = second;
		board[ nb ] = first;
		boolean valid = true;
		
		rows:
		for ( int y = boardSize; --y >= 0; )
			for ( int x = boardSize - y; --x >= 0; )
			{
				int n = board[ y * boardSize + x ] & 0x0F;
				// A piece of kind n needs at least n neighbours facing it. Kind 0 is always
				// satisfied, and empty cells (9) are skipped.
				if ( n != 9 && countNeighbourMatches( x, y ) < n )
				{
					valid = false;
					break rows;
				}
			}
		
		board[ na ] = first;
		board[ nb ] = second;
		
		return valid;
	}
	
	/** True if a piece code faces the given direction. */
	private static final boolean matchesDirection( int code, int dir )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return false;
		}
		
		// A piece of kind n with m steps faces directions n to n + m - 1, modulo 6. Example: code
		// 0x32 faces 2, 3 and 4. An empty cell (code 9, no steps) faces none.
		int n = code & 0x0F;
		int m = code >> 4;
		while ( --m >= 0 )
			if ( ( n + m ) % 6 == dir )
				return true;
		return false;
	}
	
	/** Reset persistent data and start a fresh campaign. */
	public static final void startNewGame()
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		unlockFlags = new byte[ 13 ];
		Platform.saveRecord( "pm", null );
		loadProgress();
	}
	
	/** Builds the wrapped help, message and hint texts of the current scene kind. */
	public static final void buildTexts()
	{
		if ( stampF != Guard.values[ 13 ] )
		{
			return;
		}
		
		// The text width leaves 12 px plus room for two arrow widths on each side of the row.
		int textWidth = screenWidth - 12 - ( timerSprites[ 0 ].getWidth() << 1 ) - ( timerSprites[ 0 ].getWidth() << 1 );
		if ( sceneKind() == 1 )
		{
			if ( sceneMode != 7 )
			{
				int[] ids = new int[]
				{
					126, 127, 128
				};
				helpLines = new String[ 3 ][];
				for ( int k = 0; k < 3; k++ )
					helpLines[ k ] = Painter.wrapText( Platform.getText( ids[ k ] ), GameCore.font, textWidth );
			}
		}
		else if ( sceneKind() == 0 )
		{
			messageLines = new String[ goalTextIds.length ][];
			messageMaxWidths = new int[ messageLines.length ];
			for ( int k = 0; k < messageLines.length; k++ )
			{
				// Messages wrap to screenWidth - 6, matching the 3 px left margin in
				// drawScrollingList.
				messageLines[ k ] = Painter.wrapText( Platform.getText( goalTextIds[ k ] ), GameCore.font, screenWidth - 6 );
				
				for ( int line = 0; line < messageLines[ k ].length; line++ )
					messageMaxWidths[ k ] = Math.max( messageMaxWidths[ k ], messageLines[ k ][ line ].length() );
			}
		}
		else
		{
			int[] txts = new int[]
			{
				137, 138, 139, 140, 141, 142, 143, 38, 39
			};
			hintLines = new String[ txts.length ][];
			for ( int k = 0; k < txts.length; k++ )
			{
				String txt = Platform.getText( txts[ k ] );
				if ( k <= 6 )
				{
					// Hints for piece kinds 0 to 6 include the kind's value, itemValues[38 + k] /
					// 768.
					int value = GameCore.itemValues[ 38 + k ] / 768;
					txt = Platform.formatText( txt, new String[]
						{
							Integer.toString( value )
						} );
				}
				hintLines[ k ] = Painter.wrapText( txt, GameCore.font, textWidth );
			}
		}
	}


	/** Loads map position data, the needle sprite and the map sprites. */
	public static final void loadLevelSprites()
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		// Map sprite indices are used elsewhere as follows: 0 to 2 are the level markers, 3 gives
		// the camera area, 16 shows overall progress and 17 appears with the end message.
		mapPoints = Platform.loadData( 393281 );
		needleSprite = GameCore.loadMapSprite( 65551, false );
		int[] resources = new int[]
		{
			196630, 196632, 131232, 131192, 131226, 131230, 131221, 131228, 131224, 196679,
			196665, 196711, 196713, 196702, 196718, 196705, 196659, 196716, 196722, 196724,
			196729, 196731, 196726, 262161, 262163, 393272
		};
		mapSprites = new Sprite[ resources.length ];
		for ( int i = 0; i < resources.length; i++ )
			mapSprites[ i ] = GameCore.loadMapSprite( resources[ i ], false );
	}
	

	/**
	 * Drops the cached texts and background image; the next loading pass rebuilds them.
	 */
	public static final void clearTexts()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		// A running scene is sent back to loading so the dropped data is rebuilt.
		if ( stage >= 100 )
			stage = 0;
		
		hintLines = null;
		helpLines = null;
		
		backBuffer = null;
	}
	
	/** Prepares the closing challenge after the last level was finished. */
	private static final void startClosingChallenge()
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		resultShown = false;
		challengeTime = 0;
		scrollOffset = -1000;
		// Starting at 1 lets only challenge messages 2 and 3 unlock in mode 14.
		challengeLevel = 1;
		setScene( 14 );
	}

	/**
	 * Marks the highest-indexed pending flag as shown and returns its index, or -1 when none is
	 * pending. onKey uses the result to tell which dialog was closed.
	 */
	public static final int takeShownFlag()
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return 0;
		}
		
		for ( int i = 13; --i >= 0; )
		{
			if ( unlockFlags[ i ] != 1 )
				continue;
			unlockFlags[ i ] = 2;
			return i;
		}
		return -1;
	}
	
	/** Unlocks all goals and slots. */
	private static void unlockAll()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		int n = goalDone.length;
		
		while ( --n >= 0 )
		{
			int i = goalDone[ n ].length;
			
			while ( --i >= 0 )
				goalDone[ n ][ i ] = true;
		}
		
		maxLevelReached = 2;
		n = pieceStates.length;
		
		while ( --n >= 0 )
		{
			pieceStates[ n ] = 2;
		}
		
		hasSave = true;
	}
	
	/** Key handler; maps keys to the actions of the current scene mode. */
	public static final void onKey( int keyCode, int type )
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		if ( stage < 100 )
		{
			return;
		}
		
		int key = Platform.getGameKey( keyCode );
		// pressed covers the select key on a type 0 event and the first softkey on a type 3 event;
		// cancelled is the third softkey.
		boolean pressed = type == 0 && key == Canvas.KEY_NUM5;
		boolean cancelled = false;
		
		if ( type == 3 )
		{
			if ( keyCode == 13 )
			{
				GameCore.redrawAll = true;
				DCTriangle.openScreen( 3 );
				return;
			}
			int softkey = Platform.getSoftkeyIndex( keyCode );
			
			pressed |= softkey == 0;
			cancelled = softkey == 2;
		}
		
		// Cheat keys: pound places the selected piece with random steps; star fills the board with
		// the top piece or, away from the board, unlocks everything.
		if ( DCTriangle.cheatMode && type == 0 )
		{
			if ( sceneKind() == 2 )
			{
				if ( key == Canvas.KEY_POUND )
				{
					int piece = selectedSlotCode();
					if ( piece <= 6 )
					{
						int steps = GameCore.random( 6 );
						pendingPoints = steps * GameCore.itemValues[ piece + 38 ] / 768;
						activePiece = piece | steps << 4;
						setScene( 1 );
					}
				}
				else if ( key == Canvas.KEY_STAR )
				{
					byte topPiece = slotCodes[ levelIndex ][ slotCodes[ levelIndex ].length - 3 ];
					for ( int row = boardSize; --row >= 0; )
						for ( int col = boardSize - row; --col >= 0; )
						{
							boardCells[ levelIndex ][ row * boardSize + col ] = (byte) ( 0x60 | topPiece );
							// Each filled cell gets the kind's value / 128 points.
							cellHeights[ levelIndex ][ row * boardSize + col ] = (short) ( GameCore.itemValues[ topPiece + 38 ] >> 7 );
						}
					shortcutUsed = true;
					GameCore.redrawAll = true;
					recomputeScores();
					setScene( 5 );
				}
			}
			else if ( key == Canvas.KEY_STAR )
			{
				unlockAll();
			}
		}
		
		if ( GameCore.dialogState != 0 )
		{
			// With dialog state 500, every key goes to the dialog, and a confirm or cancel closes
			// it and picks the next scene from sceneMode. In other dialog states only a press
			// advances the dialog.
			if ( GameCore.dialogState == 500 )
			{
				GameCore.dialog.handleKey( keyCode, type );
				if ( pressed || cancelled )
				{
					int shownFlag = takeShownFlag();
					GameCore.closeDialog();
					if ( sceneMode == 8 )
					{
						setScene( 12 );
						return;
					}
					if ( sceneMode == 9 )
					{
						levelIndex++;
						setScene( 0 );
						return;
					}
					if ( sceneMode != 6 )
					{
						if ( sceneMode == 13 )
						{
							GameCore.dialogCooldown = 0;
							setScene( 5 );
							return;
						}
						if ( sceneMode == 7 )
						{
							// No pending flag means the closed dialog was the reveal text itself,
							// so the reveal ends and counting resumes.
							if ( shownFlag == -1 )
							{
								GameCore.dialogCooldown = 0;
								popupTime = 0;
								setScene( 5 );
								return;
							}
							updateSoftkeys();
							return;
						}
						if ( sceneMode == 12 )
						{
							if ( pressed )
							{
								setScene( 0 );
								return;
							}
							// Leaving mode 12 without confirming sets mode 4 directly, without
							// setScene, and opens screen 3.
							sceneMode = 4;
							DCTriangle.openScreen( 3 );
							return;
						}
						if ( sceneMode == 3 )
						{
							setScene( 5 );
							return;
						}
						// Other modes rerun their update step at once with no elapsed time.
						update( 0 );
						updateSoftkeys();
						return;
					}
					if ( challengePhase == 0 )
					{
						challengePhase = 1;
						updateSoftkeys();
						return;
					}
					if ( challengePhase == 1 )
					{
						challengePhase = 2;
						updateSoftkeys();
						return;
					}
				}
			}
			else if ( pressed )
			{
				GameCore.updateDialog( 500 );
				return;
			}
		}
		else if ( sceneMode == 7 )
		{
			// A press during the reveal skips to its end.
			if ( pressed )
			{
				holdTime = 0xFFFF;
				return;
			}
		}
		else if ( sceneMode == 14 )
		{
			if ( pressed )
			{
				if ( resultShown )
				{
					scrollOffset = 0;
					resultShown = false;
					return;
				}
				
				// Each press skips to the next trophy goal, and after the second goal to the
				// summary.
				if ( challengeTime >= trophyGoals[ 0 ] && trophySprite.frame >= 42 )
				{
					if ( challengeTime >= trophyGoals[ 1 ] && trophySprite.frame >= 60 )
					{
						setScene( 8 );
						return;
					}
					
					trophySprite.setFrame( 60 );
					challengeTime = trophyGoals[ 1 ];
					return;
				}
				
				trophySprite.setFrame( 42 );
				challengeTime = trophyGoals[ 0 ];
				return;
			}
		}
		else if ( sceneMode == 15 )
		{
			if ( pressed )
			{
				sceneTime += 4000;
				return;
			}
		}
		else if ( sceneMode != 1 && sceneMode != 11 )
		{
			if ( sceneMode == 0 )
			{
				if ( pressed )
				{
					// Levels above maxLevelReached are locked and show a message instead.
					if ( maxLevelReached >= levelIndex )
					{
						resetLevelState();
						setScene( 4 );
						return;
					}
					GameCore.showMessage( null, 45, null, 0 );
					return;
				}
				
				if ( type == 0 )
				{
					int oldLevel = levelIndex;
					if ( key == Canvas.KEY_NUM4 )
					{
						// Adding 2 and then taking modulo 3 steps back one level: level 0 goes to
						// 2.
						levelIndex += 2;
						timerSprites[ 0 ].setAnimation( 0, false );
					}
					else if ( key == Canvas.KEY_NUM6 )
					{
						levelIndex++;
						timerSprites[ 1 ].setAnimation( 0, false );
					}
					if ( oldLevel != levelIndex )
					{
						previousLevel = oldLevel;
						levelIndex %= 3;
						panTime = 0;
						GameCore.redrawAll = true;
						return;
					}
				}
			}
			else if ( sceneMode == 6 )
			{
				if ( pressed )
				{
					if ( resultShown )
					{
						scrollOffset = 0;
						resultShown = false;
						return;
					}
					
					if ( challengeTime >= challengeGoals[ 0 ] && challengeSprites[ 1 ].frame >= 18 )
					{
						if ( challengeTime >= challengeGoals[ 1 ] && challengeSprites[ 1 ].frame >= 50 )
						{
							challengeTime = 17000;
							return;
						}
						
						challengeSprites[ 1 ].setFrame( 50 );
						challengeTime = challengeGoals[ 1 ];
						return;
					}
					challengeSprites[ 1 ].setFrame( 18 );
					challengeTime = challengeGoals[ 0 ];
					return;
				}
			}
			else if ( sceneMode == 4 )
			{
				int code = selectedSlotCode();
				if ( pressed )
				{
					// The swap slot needs a board with at least one piece and a valid pair. Once
					// the board is not empty, the slot is marked seen whether or not swap mode
					// starts.
					if ( code == 7 )
					{
						if ( levelPercent( levelIndex ) == 0 )
						{
							GameCore.showMessage( null, 43, null, 0 );
							return;
						}
						if ( hasHighlight() )
						{
							pickState = 0;
							swapTime = 0;
							setScene( 11 );
						}
						else
							GameCore.showMessage( null, 40, null, 0 );
						pieceStates[ 7 ] = 2;
						return;
					}
					if ( code == 8 )
					{
						setScene( 0 );
						return;
					}
					if ( pieceStates[ code ] == 0 )
					{
						GameCore.showMessage( null, 48, null, 0 );
						return;
					}
					if ( !hasHighlight() )
					{
						GameCore.showMessage( null, 46, null, 0 );
						return;
					}
					selectNextTarget();
					return;
				}
				if ( type == 0 )
				{
					prevSlot = selectedSlot;
					int length = slotCodes[ levelIndex ].length;
					if ( key == Canvas.KEY_NUM4 )
					{
						// Adding length - 1 and then taking modulo length steps back one slot with
						// wrap.
						selectedSlot += length - 1;
						timerSprites[ 0 ].setAnimation( 0, false );
					}
					else if ( key == Canvas.KEY_NUM6 )
					{
						selectedSlot++;
						timerSprites[ 1 ].setAnimation( 0, false );
					}
					selectedSlot %= length;
					if ( prevSlot != selectedSlot )
					{
						activePiece = selectedSlotCode();
						GameCore.redrawAll = true;
						refreshMatches();
					}
				}
			}
		}
		else
		{
			if ( sceneMode == 1 )
			{
				if ( pressed )
				{
					selectCell();
				}
				else if ( cancelled )
				{
					refreshMatches();
					setScene( 4 );
				}
			}
			else
			{
				if ( pressed )
				{
					int cell = cursorY * boardSize + cursorX;
					
					if ( pickState == 0 )
					{
						if ( boardCells[ levelIndex ][ cell ] != 9 )
						{
							// The swap source must hold a piece.
							selectedCells[ pickState++ ] = cell;
							refreshMatches();
						}
						else
						{
							GameCore.showMessage( null, 42, null, 1 );
						}
					}
					else if ( pickState == 1 )
					{
						if ( highlighted[ cell ] )
						{
							selectedCells[ pickState++ ] = cell;
							// The moving pieces are lifted into swapBuffer and their cells cleared
							// to 9 until commitSwap runs; the cell heights are exchanged at once.
							swapBuffer[ 0 ] = boardCells[ levelIndex ][ selectedCells[ 0 ] ];
							boardCells[ levelIndex ][ selectedCells[ 0 ] ] = 9;
							short s = cellHeights[ levelIndex ][ cell ];
							cellHeights[ levelIndex ][ cell ] = cellHeights[ levelIndex ][ selectedCells[ 0 ] ];
							cellHeights[ levelIndex ][ selectedCells[ 0 ] ] = s;
							singleSwap = boardCells[ levelIndex ][ cell ] == 9;
							if ( !singleSwap )
							{
								swapBuffer[ 1 ] = boardCells[ levelIndex ][ cell ];
								boardCells[ levelIndex ][ cell ] = 9;
								swapTime = 0;
							}
							GameCore.redrawAll = true;
							updateSoftkeys();
						}
						else if ( selectedCells[ 0 ] == cell )
						{
							// Pressing the source cell again acts as cancel.
							cancelled = true;
						}
						else
						{
							GameCore.showMessage( null, 41, null, 1 );
						}
					}
				}
				
				if ( cancelled )
				{
					// Cancel steps back one stage: from choosing the target to choosing the
					// source, and from there to the slot row.
					if ( pickState == 1 )
					{
						pickState = 0;
						refreshMatches();
					}
					else if ( pickState == 0 )
					{
						setScene( 4 );
					}
				}
			}
			
			if ( type == 0 )
			{
				lastCursorX = cursorX;
				lastCursorY = cursorY;
				
				// Cursor moves stay inside the triangle, where row y has boardSize - y cells. Left
				// and right wrap within the row. NUM2 moves up a row (higher y draws higher) and
				// wraps to the middle of row 0; NUM8 moves down and wraps to the start of the top
				// row. Resetting moveFrames restarts the glide.
				if ( key == Canvas.KEY_NUM4 )
				{
					if ( --cursorX < 0 )
						cursorX = boardSize - cursorY - 1;
					moveFrames = 0;
					return;
				}
				if ( key == Canvas.KEY_NUM6 )
				{
					if ( ++cursorX >= boardSize - cursorY )
						cursorX = 0;
					moveFrames = 0;
					return;
				}
				if ( key == Canvas.KEY_NUM2 )
				{
					if ( ++cursorY >= boardSize )
					{
						cursorY = 0;
						cursorX = boardSize >> 1;
					}
					cursorX = Math.min( cursorX, boardSize - cursorY - 1 );
					moveFrames = 0;
					return;
				}
				if ( key == Canvas.KEY_NUM8 )
				{
					if ( --cursorY < 0 )
					{
						cursorY = boardSize - 1;
						cursorX = 0;
					}
					moveFrames = 0;
					return;
				}
			}
		}
	}
	
	/** Resets per-level interaction variables when entering a level. */
	private static void resetLevelState()
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		// The HUD starts at the stored score, so nothing counts up on entry.
		countedScore = levelScores[ levelIndex ];
		selectedSlot = 0;
		activePiece = selectedSlotCode();
		moveFrames = 400 * selectedSlot;
		cursorX = 0;
		cursorY = 0;
		popupTime = 0;
	}
	
	/** True if any cell is currently highlighted. */
	private static final boolean hasHighlight()
	{
		if ( stampF != Guard.values[ 13 ] )
		{
			return false;
		}
		
		int l = highlighted.length;
		while ( --l >= 0 )
		{
			if ( highlighted[ l ] )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/** Returns true if the given flag can fire, then marks it pending. */
	public static final boolean consumeFlag( int i )
	{
		if ( stampF != Guard.values[ 13 ] )
		{
			return false;
		}
		
		// Returns true and sets the flag to 1 on every call until takeShownFlag sets it to 2.
		if ( unlockFlags[ i ] != 2 )
		{
			unlockFlags[ i ] = 1;
			return true;
		}
		
		return false;
	}

	/** Counts the empty cells on the board of the given level. */
	private static final int countEmpty( int k )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		int n = 0;
		byte size = boardSizes[ k ];
		byte[] s = boardCells[ k ];
		int y = size;
		while ( --y >= 0 )
		{
			// Only cells with x + y < size are counted.
			for ( int x = size - y; --x >= 0; )
				if ( s[ x + y * size ] == 9 )
				{
					n++;
				}
		}
		return n;
	}
	
	/** Counts the neighbours of a cell that face towards it. */
	private static final int countNeighbourMatches( int x, int y )
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return 0;
		}
		
		byte[] s = boardCells[ levelIndex ];
		int n = 0, y2, x2;
		// Directions 0 to 5 are the six neighbours in (x, y) steps. (i + 3) % 6 is the opposite
		// direction, so a neighbour counts only if it points back at this cell.
		for ( int i = 6; --i >= 0; )
		{
			x2 = x;
			y2 = y;
			
			if ( i == 0 )
				--y2;
			else if ( i == 1 )
				--x2;
			else if ( i == 2 )
			{
				--x2;
				++y2;
			}
			else if ( i == 3 )
				++y2;
			else if ( i == 4 )
				++x2;
			else
			{
				++x2;
				--y2;
			}
			
			// The bounds keep the neighbour inside the triangle, where x + y < boardSize.
			if ( y2 >= 0 && y2 < boardSize && x2 >= 0 && x2 + y2 < boardSize && matchesDirection( s[ y2 * boardSize + x2 ], ( i + 3 ) % 6 ) )
				n++;
		}
		return n;
	}

	/** Marks the active slot used, moves the cursor to a valid cell and starts the action. */
	private static void selectNextTarget()
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		// Marks the active piece as seen.
		pieceStates[ activePiece ] = 2;
		
		// Two passes: first only empty highlighted cells, then any highlighted cell; the cursor
		// goes to the first cell found in row order. The minigame for the piece starts whether or
		// not a cell was found.
		for ( int pri = 2; --pri >= 0; )
			for ( int row = 0; row < boardSize; row++ )
				for ( int col = 0; col < boardSize - row; col++ )
					if ( highlighted[ row * boardSize + col ] && ( pri == 0 || boardCells[ levelIndex ][ row * boardSize + col ] == 9 ) )
					{
						cursorX = col;
						cursorY = row;
						GameCore.minigameId = 38 + activePiece;
						DCTriangle.pendingState = 2;
						GameCore.startMinigame();
						return;
					}
		
		GameCore.minigameId = 38 + activePiece;
		DCTriangle.pendingState = 2;
		GameCore.startMinigame();
	}

	/** Persists current progress to the record store. */
	public static final void saveProgress()
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		if ( DCTriangle.cheatMode || !hasSave )
			return;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bos );
		
		try
		{
			int i;
			
			// Layout: maxLevelReached and saveVersion as bytes, then per level from 2 down to 0
			// each cell's code and height and then the goal flags, all in descending index order.
			// Piece states, counters, claims and bestAchievement follow. loadProgress must read
			// the same order.
			dos.write( maxLevelReached );
			dos.write( saveVersion );
			
			for ( int k = 3; --k >= 0; )
			{
				for ( i = boardCells[ k ].length; --i >= 0; )
				{
					dos.writeByte( boardCells[ k ][ i ] );
					dos.writeShort( cellHeights[ k ][ i ] );
				}
				
				for ( i = goalDone[ k ].length; --i >= 0; )
					dos.writeBoolean( goalDone[ k ][ i ] );
			}
			
			for ( i = 9; --i >= 0; )
				dos.writeByte( pieceStates[ i ] );
			
			dos.writeInt( GameCore.moveCount );
			dos.writeInt( GameCore.playTime );
			
			for ( i = GameCore.counters.length; --i >= 0; )
				dos.writeInt( GameCore.counters[ i ] );
			
			for ( i = rewardClaimed.length; --i >= 0; )
				dos.writeBoolean( rewardClaimed[ i ] );
			
			dos.writeByte( bestAchievement );
			
			dos.close();
		}
		catch ( IOException e )
		{
		}
		
		Platform.saveRecord( "pm", bos.toByteArray() );
	}

	/** Prepares the sprites and goal positions of the first challenge. */
	private static final void loadChallenges()
	{
		if ( stampE != Guard.values[ 12 ] )
		{
			return;
		}
		
		challengeSprites = new Sprite[] { GameCore.loadSprite( 262290 ), GameCore.loadSprite( 262291 ) };
		challengeSprites[ 0 ].setAnimation( 0, false );
		challengeSprites[ 1 ].setAnimation( 0, false );
		challengeTime = 0;
		challengeLevel = -1;
		challengeGoals = new int[ 2 ];
		
		int[] p = challengeSprites[ 1 ].getRect( 0 );
		int centerX = screenWidth >> 1;
		
		// Goal times computed as for the trophy goals in enterStage, but on the 17000 ms scale of
		// mode 6.
		challengeGoals[ 0 ] = 17000 * ( challengeSprites[ 1 ].getOriginX() + p[ 0 ] - centerX ) / ( challengeSprites[ 1 ].getWidth() - screenWidth );
		p = challengeSprites[ 1 ].getRect( 1 );
		challengeGoals[ 1 ] = 17000 * ( challengeSprites[ 1 ].getOriginX() + p[ 0 ] - centerX ) / ( challengeSprites[ 1 ].getWidth() - screenWidth );
	}

	/** Reads progress from the record store; initializes defaults if empty. */
	public static final void loadProgress()
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return;
		}
		
		byte[] record;
		
		boardCells = new byte[ 3 ][];
		goalDone = new boolean[ 3 ][];
		cellHeights = new short[ 3 ][];
		levelScores = new int[ 3 ];
		
		for ( int i = 3; --i >= 0; )
		{
			// One goal flag per group of four in levelData; every cell starts empty (9).
			goalDone[ i ] = new boolean[ levelData[ i ].length / 4 ];
			
			boardCells[ i ] = new byte[ boardSizes[ i ] * boardSizes[ i ] ];
			cellHeights[ i ] = new short[ boardCells[ i ].length ];
			
			for ( int n = boardCells[ i ].length; --n >= 0; )
				boardCells[ i ][ n ] = 9;
		}
		
		pieceStates = new byte[ 9 ];
		// Piece 0 starts as new and the map slot 8 as seen; all other pieces start unearned.
		pieceStates[ 0 ] = 1;
		pieceStates[ 8 ] = 2;
		maxLevelReached = 0;
		hasSave = false;
		saveVersion = 0;
		GameCore.moveCount = 0;
		GameCore.playTime = 0;
		GameCore.counters = new int[ 4 ];
		selectedSlot = 0;
		activePiece = 0;
		rewardClaimed = new boolean[ GameCore.itemValues.length ];
		musicTime = 0;
		bestAchievement = -1;
		
		if ( ( record = Platform.loadRecord( "pm" ) ) != null )
		{
			try
			{
				int i;
				
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( record ) );
				// Fields are read in the order saveProgress writes them.
				maxLevelReached = dis.read();
				saveVersion = dis.read();
				
				for ( int k = 3; --k >= 0; )
				{
					for ( i = boardCells[ k ].length; --i >= 0; )
					{
						boardCells[ k ][ i ] = dis.readByte();
						cellHeights[ k ][ i ] = dis.readShort();
					}
					
					for ( i = goalDone[ k ].length; --i >= 0; )
						goalDone[ k ][ i ] = dis.readBoolean();
				}
				
				for ( i = 9; --i >= 0; )
					pieceStates[ i ] = dis.readByte();
				
				GameCore.moveCount = dis.readInt();
				GameCore.playTime = dis.readInt();
				
				for ( i = GameCore.counters.length; --i >= 0; )
					GameCore.counters[ i ] = dis.readInt();
				
				for ( i = rewardClaimed.length; --i >= 0; )
					rewardClaimed[ i ] = dis.readBoolean();
				
				bestAchievement = dis.readByte();
				
				dis.close();
			}
			catch ( IOException e )
			{
			}
			hasSave = true;
		}
		
		recomputeScores();
		
		// Replays the goals each reached level has met: each is marked handled, and type 0 goals
		// set their piece state to 1. countedScore ends at the last goal's threshold.
		for ( int i = 0; i <= Math.min( maxLevelReached, 2 ); i++ )
		{
			// levelIndex is left at the last level replayed.
			levelIndex = i;
			countedScore = levelScores[ levelIndex ];
			
			for ( int k = findReachedGoal(); k != -1; k = findReachedGoal() )
			{
				goalDone[ levelIndex ][ k / 4 ] = true;
				
				if ( levelData[ levelIndex ][ k + 1 ] == 0 )
				{
					pieceStates[ levelData[ levelIndex ][ k + 2 ] ] = 1;
				}
			}
		}
	}
	
	/**
	 * Transitions the game to a new scene mode, applying per-scene setup.
	 * @param mode mode constant
	 */
	private static void setScene( int mode )
	{
		if ( stampE != Guard.values[ 12 ] )
		{
			return;
		}
		
		Platform.vibrate( 0 );
		GameCore.redrawAll = true;
		panTime = 0;
		sceneTime = 0;
		
		// A change of scene kind resets stage, so the next update reloads that kind's resources
		// before the scene runs.
		int oldKind = sceneKind();
		sceneMode = mode;
		
		if ( sceneKind() != oldKind )
			stage = 0;
		
		if ( mode == 4 )
			moveFrames = 400 * selectedSlot;
		else if ( mode == 6 || mode == 14 )
		{
			challengePhase = 0;
			musicTime = 0;
		}
		// Setup that needs loaded resources runs only when loading is done; otherwise enterStage
		// calls setScene again at stage 100. update(0) lets the new mode act immediately.
		if ( stage >= 100 )
		{
			boardSize = boardSizes[ levelIndex ];
			if ( sceneKind() == 2 )
				refreshMatches();
			update( 0 );
			updateMusic();
		}
		updateSoftkeys();
	}
	
	/** Handles the next reached goal of the current level. */
	private static final void handleNextGoal()
	{
		if ( stampF != Guard.values[ 13 ] )
		{
			return;
		}
		
		// Called after counting stopped at a goal, so findReachedGoal returns that goal.
		goalIndex = findReachedGoal();
		goalDone[ levelIndex ][ goalIndex / 4 ] = true;
		
		int type = levelData[ levelIndex ][ goalIndex + 1 ];
		int id = levelData[ levelIndex ][ goalIndex + 2 ];
		
		// Type 2 is the level target: mode 3 shows its message unless the board is already full.
		// Type 1 starts the map reveal, and type 0 earns a piece, selects its slot and shows it in
		// mode 13.
		if ( type == 2 )
		{
			if ( levelPercent( levelIndex ) == 100 )
			{
				setScene( 5 );
				return;
			}
			setScene( 3 );
			return;
		}
		if ( type == 1 )
		{
			revealPoint = id;
			holdTime = 0;
			setScene( 7 );
			return;
		}
		
		pieceStates[ id ] = 1;
		selectedSlot = id;
		activePiece = selectedSlotCode();
		setScene( 13 );
	}
	
	private static final int findReachedGoal()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		int[] goals = levelData[ levelIndex ];
		// Returns the first open goal already met by countedScore. countedScore is pulled back to
		// that threshold, so counting resumes from it.
		for ( int i = 0; i < goals.length; i += 4 )
			if ( !goalDone[ levelIndex ][ i / 4 ] && countedScore >= goals[ i ] )
			{
				countedScore = goals[ i ];
				return i;
			}
		return -1;
	}
	
	/** Sets the softkeys of the current scene. */
	public static final void updateSoftkeys()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return;
		}
		
		Platform.clearSoftkeys();
		
		if ( stage < 100 )
			return;
		
		// While a dialog is up, only the dialog keys show; mode 12 offers two choices.
		if ( GameCore.dialogState != 0 )
		{
			if ( GameCore.dialogState == 500 )
			{
				if ( sceneMode == 12 )
				{
					Platform.setSoftkey( 2, 0 );
					Platform.setSoftkey( 7, 0 );
					return;
				}
				Platform.setSoftkey( 1, 0 );
			}
			return;
		}
		
		if ( sceneMode == 1 )
		{
			Platform.setSoftkey( 22, 0 );
			Platform.setSoftkey( 25, 0 );
			return;
		}
		
		if ( sceneMode == 0 )
		{
			Platform.setSoftkey( 0, 0 );
			Platform.setSoftkey( 13, 0 );
			return;
		}
		
		if ( sceneMode == 4 )
		{
			Platform.setSoftkey( 0, 0 );
			Platform.setSoftkey( 13, 0 );
			return;
		}
		
		if ( sceneMode == 6 || sceneMode == 14 || sceneMode == 15 )
		{
			Platform.setSoftkey( 14, 0 );
			return;
		}
		
		if ( sceneMode == 7 )
		{
			Platform.setSoftkey( 14, 0 );
			return;
		}
		
		if ( sceneMode == 11 && pickState != 2 )
		{
			Platform.setSoftkey( 0, 0 );
			Platform.setSoftkey( 11, 0 );
		}
	}

	/** Checks if enough neighbours of a cell match the piece. */
	private static boolean matchesCell( int tx, int ty, int piece )
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return false;
		}
		
		// Kind n needs n facing neighbours: kind 3 needs 3, and kind 0 always matches.
		if ( countNeighbourMatches( tx, ty ) >= ( piece & 0x0F ) )
			return true;
		
		return false;
	}
	
	public static final int levelPercent( int level )
	{
		if ( stampA != Guard.values[ 8 ] )
		{
			return 0;
		}
		
		byte size = boardSizes[ level ];
		// Example: a side-5 board has 15 cells; with 3 empty the result is 12 * 100 / 15 = 80
		// percent.
		int max = size * ( size + 1 ) >> 1;
		
		return ( max - countEmpty( level ) ) * 100 / max;
	}
	
	private static int totalPercent()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		int max = 0, m = 0;
		for ( int k = 3; --k >= 0; )
		{
			// The three boards hold 6 + 15 + 21 = 42 cells in total.
			max += boardSizes[ k ] * ( boardSizes[ k ] + 1 ) >> 1;
			m += countEmpty( k );
		}
		return ( max - m ) * 100 / max;
	}
	
	public static final int totalScore()
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		return levelScores[ 0 ] + levelScores[ 1 ] + levelScores[ 2 ];
	}
	
	private static final void recomputeScores()
	{
		if ( stampC != Guard.values[ 10 ] )
		{
			return;
		}
		
		for ( int k = 3; --k >= 0; )
		{
			levelScores[ k ] = 0;
			byte s = boardSizes[ k ];
			
			// Only the cells inside the triangle are summed.
			for ( int i = s; --i >= 0; )
				for ( int n = s - i; --n >= 0; )
					levelScores[ k ] += cellHeights[ k ][ i * s + n ];
		}
	}
	
	public static final void restartLoading()
	{
		if ( stampD != Guard.values[ 11 ] )
		{
			return;
		}
		
		stage = 0;
		Platform.clearSoftkeys();
	}
	
	/** Attempts to place the active piece; starts the placement animation when valid. */
	private static void selectCell()
	{
		if ( stampF != Guard.values[ 13 ] )
		{
			return;
		}
		
		if ( matchesCell( cursorX, cursorY, activePiece ) )
		{
			// Example: code 0x32 placed on cell 7 packs to 0x3207.
			pendingAction = activePiece << 8 | cursorY * boardSize + cursorX;
			
			computeCellPos( cursorX, cursorY );
			anchorX = cellScreenPos[ 0 ];
			anchorY = cellScreenPos[ 1 ];
			// Records whether the board was already full before this placement.
			shortcutUsed = levelPercent( levelIndex ) == 100;
			
			setScene( 2 );
			return;
		}
		
		// A failed placement shows a message with the kind's rule text. Kind 0 never reaches here,
		// since it always matches.
		int base = activePiece & 0x0F;
		int[] argTextIds = new int[] { -1, 120, 121, 122, 123, 124, 125 };
		GameCore.showFormattedMessage( pieceSprites[ base ], 119, argTextIds[ base ], null );
	}

	/** Returns the X position of the given map point. */
	private static int readX( int i )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		int p;
		
		// mapPoints starts with a table of 16-bit big-endian offsets, two bytes per point id. At
		// that offset, bytes 1 and 2 hold X as a signed 16-bit value.
		p = mapPoints[ i << 1 ] << 8 | mapPoints[ ( i << 1 ) + 1 ] & 0xff;
		return (short) ( mapPoints[ ++p ] << 8 | mapPoints[ ++p ] & 0xff );
	}

	/** Returns the Y position of the given map point. */
	private static int readY( int i )
	{
		if ( stampB != Guard.values[ 9 ] )
		{
			return 0;
		}
		
		int p;
		
		// Uses the same offset table as readX; Y is the signed 16-bit value at bytes 3 and 4.
		p = mapPoints[ i << 1 ] << 8 | mapPoints[ ( i << 1 ) + 1 ] & 0xff;
		return (short) ( mapPoints[ p + 3 ] << 8 | mapPoints[ p + 4 ] & 0xff );
	}
}
