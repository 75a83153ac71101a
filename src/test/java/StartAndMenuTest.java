import org.junit.Test;

import static org.junit.Assert.*;

public class StartAndMenuTest
{
	@Test
	public void startShowsTheMenuOverTheDriftingMap() throws Exception
	{
		Play.start( false );
		assertEquals( 3, DCTriangle.state );
		assertFalse( "no save, no Continue", GameScene.hasSave );
		int clock = GameScene.animClock;
		Play.step( 5 );
		assertEquals( clock + 200, GameScene.animClock );
		assertEquals( 0, Platform.getSoftkey( 0 ) );
	}
	
	@Test
	public void newGameRunsTheIntroIntoTheFirstMinigame() throws Exception
	{
		Play.start( false );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( 6, GameScene.sceneMode );
		assertEquals( Platform.getText( 116 ), Play.ok() );
		assertEquals( Platform.getText( 117 ), Play.ok() );
		// 17 s of run, held while each goal's message panel shows.
		Play.until( "the run ends", () -> GameScene.sceneMode == 15, 800 );
		Play.loaded();
		assertEquals( Platform.getText( 59 ), Play.ok() );
		Play.until( "the minigame of piece 0", () -> DCTriangle.state == 2, 300 );
		assertEquals( 38, GameCore.minigameId );
	}
	
	@Test
	public void menuSoftkeyOpensTheMenuAndContinueResumesTheScene() throws Exception
	{
		Play.start( false );
		Play.newGame();
		Play.toPlacement( 5 );
		Play.key( Play.SOFT_RIGHT );
		assertEquals( "back to the slot row", 4, GameScene.sceneMode );
		Play.loaded();
		assertEquals( 13, Platform.getSoftkey( 2 ) );
		Play.key( Play.SOFT_RIGHT );
		assertEquals( 3, DCTriangle.state );
		Play.key( Play.FIRE );
		assertEquals( 5, DCTriangle.state );
		Play.loaded();
		assertEquals( 4, GameScene.sceneMode );
		assertEquals( 13, Platform.getSoftkey( 2 ) );
	}
	
	@Test
	public void exitSavesAndTheNextStartContinues() throws Exception
	{
		Play.start( false );
		Play.newGame();
		Play.toPlacement( 5 );
		// Placed at the cursor; the new piece's message is closed, so the menu opens from the slot row.
		Play.place( (Integer) Play.scene( "cursorX" ), (Integer) Play.scene( "cursorY" ) );
		int score = GameScene.totalScore();
		assertEquals( 5 * 15, score );
		// Menu, then Exit: the fourth item below Continue. The test plays the loop thread.
		Play.key( Play.SOFT_RIGHT );
		assertEquals( 3, DCTriangle.state );
		Play.key( Play.UP );
		java.lang.reflect.Field thread = Engine.class.getDeclaredField( "thread" );
		thread.setAccessible( true );
		thread.set( Engine.getInstance(), Thread.currentThread() );
		// The step that exits ends there: the MIDlet is gone, and drawing would throw.
		Play.key( Play.FIRE );
		Play.restart( false );
		assertTrue( GameScene.hasSave );
		assertEquals( score, GameScene.totalScore() );
		assertEquals( 1, GameCore.moveCount );
		// The first item is Continue now: New game would clear the score.
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( score, GameScene.totalScore() );
	}
	
	@Test
	public void musicOffStopsTheTrack() throws Exception
	{
		Play.slotRow( false, 0 );
		assertEquals( 65540, DCTriangle.currentMusic );
		Play.key( Play.SOFT_RIGHT );
		Play.key( Play.DOWN );
		Play.key( Play.DOWN );
		Play.key( Play.FIRE );
		assertTrue( GameCore.isMusicOff() );
		assertEquals( -1, DCTriangle.currentMusic );
		Play.key( Play.UP );
		Play.key( Play.UP );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( -1, DCTriangle.currentMusic );
	}
	
	@Test
	public void cheatKeysWorkOnlyWithTheDescriptorAttribute() throws Exception
	{
		Play.slotRow( false, 0 );
		assertFalse( DCTriangle.cheatMode );
		Play.key( '#' );
		assertEquals( "# does nothing", 4, GameScene.sceneMode );
		Play.slotRow( true, 0 );
		assertTrue( DCTriangle.cheatMode );
		Play.key( '#' );
		assertEquals( "# gives a result", 1, GameScene.sceneMode );
	}
}
