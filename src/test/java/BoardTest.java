/*
 * Plays the game through the Play helpers as a player would: start, the intro, a minigame,
 * placement, and then the slot row, the map, swaps and level ends. Each test then checks GameScene
 * and GameCore statics, softkeys and Platform texts. All tests share those statics and the record
 * stores, so each one begins with Play.start or Play.slotRow. The helpers step a fixed 40 ms loop,
 * so waits are counts of steps.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class BoardTest
{
	/** A new game to the slot row of level 0 with piece 0 of five steps placed at the corner. */
	private static void firstPiece() throws Exception
	{
		Play.start( false );
		Play.newGame();
		Play.toPlacement( 5 );
		// Play.place returns only after the slot row has been idle for ten steps, so callers start
		// from scene mode 4 with no dialog.
		Play.place( 0, 0 );
	}
	
	@Test
	public void minigameResultComesBackToPlacementAndBackGoesToTheSlotRow() throws Exception
	{
		Play.start( false );
		Play.newGame();
		Play.toPlacement( 3 );
		Play.cursorTo( 0, 0 );
		// The expected value packs piece 0 into the low four bits and the 3 hits above them: 0 |
		// 48 = 48.
		assertEquals( 0 | 3 << 4, GameScene.activePiece );
		// Each hit is worth 15 points, so 3 hits give 45.
		assertEquals( 3 * 15, GameScene.pendingPoints );
		assertEquals( 1, GameCore.moveCount );
		assertEquals( "graded 3 or 4", 1, GameCore.counters[ 1 ] );
		assertEquals( 22, Platform.getSoftkey( 0 ) );
		// The bottom row of 3 wraps from its left end to its right end; up from the top wraps down.
		Play.key( Play.LEFT );
		// Starting at x 0 on the bottom row, LEFT wraps to x 2.
		assertEquals( 2, Play.scene( "cursorX" ) );
		Play.key( Play.UP );
		Play.key( Play.UP );
		assertEquals( "x clamps to the row", 0, Play.scene( "cursorX" ) );
		Play.key( Play.UP );
		assertEquals( 0, Play.scene( "cursorY" ) );
		assertEquals( 1, Play.scene( "cursorX" ) );
		// The right softkey leaves placement without placing, and after loading the slot row is
		// mode 4.
		Play.key( Play.SOFT_RIGHT );
		Play.loaded();
		assertEquals( 4, GameScene.sceneMode );
	}
	
	@Test
	public void placedPieceCountsUpAndItsGoalGivesANewPiece() throws Exception
	{
		Play.start( false );
		Play.newGame();
		Play.toPlacement( 5 );
		Play.cursorTo( 0, 0 );
		Play.key( Play.FIRE );
		assertEquals( 2, GameScene.sceneMode );
		Play.until( "the piece drops and counting starts", () -> GameScene.sceneMode == 5, 60 );
		// Five hits at 15 points each give 75.
		assertEquals( 75, GameScene.totalScore() );
		// 0x50 holds the 5 steps in the high nibble and piece 0 in the low nibble.
		assertEquals( (byte) 0x50, Play.board()[ 0 ] );
		// The counted score rises from 0 and stops at 37, a goal, in mode 13.
		Play.until( "the goal at 37 gives piece 1", () -> GameScene.sceneMode == 13, 100 );
		assertEquals( 37, Play.scene( "countedScore" ) );
		assertEquals( Platform.getText( 47 ), Play.ok() );
		Play.until( "counting goes on to the slot row", () -> GameScene.sceneMode == 4, 100 );
		// Once the message is closed, counting runs on to the full 75, and piece 1's state becomes
		// 1.
		assertEquals( 75, Play.scene( "countedScore" ) );
		assertEquals( 1, ( (byte[]) Play.scene( "pieceStates" ) )[ 1 ] );
	}
	
	@Test
	public void mapRevealHoldsFiveSecondsThenSaysItsGoal() throws Exception
	{
		firstPiece();
		// A second piece 0 of five steps passes 107, the map reveal of point 8.
		Play.piece( 0, 5 );
		Play.cursorTo( 1, 0 );
		Play.key( Play.FIRE );
		// The reveal counts only once mode 7 has finished loading.
		Play.until( "the reveal", () -> GameScene.sceneMode == 7 && GameScene.stage >= 100, 200 );
		assertEquals( 8, Play.scene( "revealPoint" ) );
		// 120 steps of 40 ms are 4.8 s, just under the five-second hold, so no dialog is open yet.
		Play.step( 120 );
		assertEquals( "held, no message yet", 0, GameCore.dialogState );
		assertEquals( Platform.getText( 76 ), Play.ok() );
		Play.until( "counting resumes on the board", () -> GameScene.sceneMode == 5 || GameScene.sceneMode == 4, 30 );
	}
	
	@Test
	public void mapBrowsesLevelsAndALockedLevelSaysSo() throws Exception
	{
		firstPiece();
		Play.slot( 4 );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( 0, GameScene.sceneMode );
		assertEquals( 13, Platform.getSoftkey( 2 ) );
		Play.key( Play.LEFT );
		assertEquals( "left wraps to level 3", 2, GameScene.levelIndex );
		Play.key( Play.RIGHT );
		// Two RIGHT presses go from level 2 to 0, then to 1.
		Play.key( Play.RIGHT );
		assertEquals( 1, GameScene.levelIndex );
		// Level 1 is locked: message 45 shows and the map stays open.
		Play.key( Play.FIRE );
		assertEquals( Platform.getText( 45 ), Play.ok() );
		assertEquals( 0, GameScene.sceneMode );
		// LEFT returns to level 0, which opens, and its slot row loads.
		Play.key( Play.LEFT );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( 4, GameScene.sceneMode );
	}
	
	@Test
	public void slotRowSaysWhyAPieceOrASwapCannotStart() throws Exception
	{
		// Three hits leave piece 0 of three steps unplaced in the slot row.
		Play.slotRow( false, 3 );
		Play.slot( 3 );
		Play.key( Play.FIRE );
		assertEquals( "nothing placed to swap", Platform.getText( 43 ), Play.ok() );
		// Another message waits out the cooldown after a close.
		Play.step( 8 );
		Play.piece( 0, 3 );
		Play.place( 0, 0 );
		Play.slot( 2 );
		Play.key( Play.FIRE );
		assertEquals( "piece 2 not earned", Platform.getText( 48 ), Play.ok() );
		Play.step( 8 );
		// Piece 0 of three steps faces directions 0 to 2, none towards its neighbours.
		Play.slot( 1 );
		Play.key( Play.FIRE );
		assertEquals( "piece 1 has no place", Platform.getText( 46 ), Play.ok() );
		assertEquals( 4, GameScene.sceneMode );
	}
	
	@Test
	public void aFullBoardBelowTheFinalGoalOpensNoLevel() throws Exception
	{
		Play.slotRow( false, 0 );
		// These five cells and (0, 2) fill the board's six cells.
		int[][] cells = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 1 }, { 1, 1 } };
		for ( int i = 0; i < cells.length; i++ )
		{
			Play.piece( 0, 0 );
			Play.place( cells[ i ][ 0 ], cells[ i ][ 1 ] );
		}
		Play.piece( 0, 0 );
		Play.cursorTo( 0, 2 );
		Play.key( Play.FIRE );
		// State 500 means the dialog is fully open.
		Play.until( "the board is full", () -> GameCore.dialogState == 500, 100 );
		assertEquals( Platform.getText( 50 ), Play.message() );
		// Zero hits score nothing, so the board is full while maxLevelReached stays 0.
		assertEquals( 100, GameScene.levelPercent( 0 ) );
		assertEquals( 0, GameScene.maxLevelReached );
		assertEquals( 4, GameScene.sceneMode );
	}
	
	@Test
	public void aPieceTakesOnlyCellsWithEnoughNeighboursFacingIt() throws Exception
	{
		firstPiece();
		// Piece 0 at the corner faces directions 0 to 4, so its two neighbours see one facing piece.
		Play.slot( 1 );
		boolean[] lit = (boolean[]) Play.scene( "highlighted" );
		assertTrue( lit[ 1 ] );
		assertTrue( lit[ 3 ] );
		assertFalse( lit[ 0 ] );
		assertFalse( lit[ 2 ] );
		Play.piece( 1, 2 );
		assertEquals( "the cursor starts on the first lit cell", 1, Play.scene( "cursorX" ) );
		// LEFT moves to the unlit corner, so FIRE gives message 119 and the scene stays in
		// placement, mode 1.
		Play.key( Play.LEFT );
		Play.key( Play.FIRE );
		assertEquals( Platform.formatText( Platform.getText( 119 ), new String[] { Platform.getText( 120 ) } ), Play.ok() );
		assertEquals( 1, GameScene.sceneMode );
	}
	
	@Test
	public void swapExchangesPiecesOrMovesOneOnlyWhereEveryPieceStaysValid() throws Exception
	{
		firstPiece();
		Play.piece( 1, 2 );
		Play.place( 1, 0 );
		byte[] board = Play.board();
		// 0x21 is piece 1 with 2 steps.
		assertEquals( (byte) 0x21, board[ 1 ] );
		// Swap slot: pick the corner piece, whose facing piece 1 needs.
		Play.slot( 3 );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( 11, GameScene.sceneMode );
		Play.cursorTo( 0, 0 );
		Play.key( Play.FIRE );
		// pickState 1 means one piece is picked and targets are lit.
		assertEquals( 1, GameScene.pickState );
		boolean[] lit = (boolean[]) Play.scene( "highlighted" );
		assertTrue( "beside piece 1 it still faces it", lit[ 2 ] );
		assertFalse( "the top cell is out of its reach", lit[ 6 ] );
		Play.key( Play.UP );
		Play.key( Play.UP );
		// The top cell is unlit, so FIRE there only shows message 41.
		Play.key( Play.FIRE );
		assertEquals( Platform.getText( 41 ), Play.ok() );
		Play.key( Play.DOWN );
		Play.key( Play.DOWN );
		Play.key( Play.RIGHT );
		Play.key( Play.RIGHT );
		Play.key( Play.FIRE );
		// The 1 s move is 25 steps of 40 ms, well within the 40 allowed.
		assertEquals( 2, GameScene.pickState );
		Play.until( "the 1 s move ends", () -> GameScene.sceneMode == 4, 40 );
		// The corner changes to 9 and cell 2 now holds the picked 0x50 piece.
		assertEquals( 9, board[ 0 ] );
		assertEquals( (byte) 0x50, board[ 2 ] );
		short[] heights = ( (short[][]) Play.scene( "cellHeights" ) )[ 0 ];
		assertEquals( 75, heights[ 2 ] );
	}
	
	@Test
	public void tutorialMessagesShowOnce() throws Exception
	{
		Play.start( false );
		Play.newGame();
		// One hit of five, then wait for placement with its first tutorial message open.
		Play.minigame( 1 );
		Play.until( "placement", () -> GameScene.sceneMode == 1 && GameCore.dialogState != 0, 40 );
		assertEquals( Platform.getText( 54 ), Play.ok() );
		assertEquals( 2, GameScene.unlockFlags[ 4 ] );
		// Ten steps of 40 ms wait out the cooldown before the next tutorial message.
		Play.step( 10 );
		assertEquals( Platform.getText( 56 ), Play.ok() );
		Play.step( 10 );
		assertEquals( Platform.getText( 57 ), Play.ok() );
		Play.step( 10 );
		assertEquals( 0, GameCore.dialogState );
		Play.key( Play.SOFT_RIGHT );
		Play.loaded();
		// The same placement again shows no message, because the tutorial state is already stored.
		Play.piece( 0, 1 );
		assertEquals( "no tutorial the second time", 0, GameCore.dialogState );
	}
	
	@Test
	public void finalGoalOfAFullBoardOpensTheNextLevelAndTheLastEndsTheGame() throws Exception
	{
		// Cheat mode is on, so '*' below is handled in each level.
		Play.slotRow( true, 0 );
		// Scenes as they follow: 13 a new piece, 7 a map reveal, 9 level done, 14 the closing run.
		StringBuffer seen = new StringBuffer();
		for ( int level = 0; level < 3; level++ )
		{
			Play.key( '*' );
			// Stepping continues while a scene loads or until the map (0) or the closing run (14)
			// shows; 3000 steps is the cap.
			for ( int i = 0; i < 3000 && ( GameScene.stage < 100 || GameScene.sceneMode != 0 && GameScene.sceneMode != 14 ); i++ )
			{
				int scene = GameScene.sceneMode;
				Play.step( 1 );
				if ( scene != GameScene.sceneMode )
					seen.append( GameScene.sceneMode ).append( ' ' );
				// Each fully open dialog is closed, so goals and reveals do not hold the loop.
				if ( GameCore.dialogState == 500 )
					Play.key( Play.FIRE );
			}
			if ( level < 2 )
			{
				assertEquals( level + 1, GameScene.levelIndex );
				assertEquals( level + 1, GameScene.maxLevelReached );
				Play.key( Play.FIRE );
				Play.loaded();
			}
			seen.append( "| " );
		}
		assertEquals( "13 7 13 9 | 13 7 13 7 7 7 7 9 | 7 13 7 13 7 7 7 7 7 7 7 7 14 | ", seen.toString() );
		Play.until( "the rank", () -> GameScene.sceneMode == 8 && GameCore.dialogState == 500, 700 );
		// playTime is split into minutes, tens of seconds and seconds: 125000 ms gives "2", "0"
		// (12 % 6) and "5".
		assertEquals( Platform.formatText( Platform.getText( 97 ), new String[] { Platform.formatText( Platform.getText( 98 ),
				new String[] { "" + GameScene.totalScore(), "1", "0", "0", "0", "" + GameCore.playTime / 60000, "" + GameCore.playTime / 10000 % 6, "" + GameCore.playTime / 1000 % 10 } ) } ), Play.ok() );
		Play.until( "the last message", () -> GameScene.sceneMode == 12 && GameCore.dialogState == 500, 40 );
		assertEquals( 7, Platform.getSoftkey( 2 ) );
		Play.key( Play.SOFT_RIGHT );
		// The right softkey goes from the last message to the menu, state 3.
		assertEquals( "the menu", 3, DCTriangle.state );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( "Continue reaches the slot row", 4, GameScene.sceneMode );
	}
}
