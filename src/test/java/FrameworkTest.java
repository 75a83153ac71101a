/*
 * Checks the engine's building blocks one by one: the dialog cooldown, the loading bar read from
 * the painted frame, and MessageBox scrolling. It also checks Sprite timing, Painter.wrapText and
 * the stored map coordinates. Private fields and methods are reached through reflection. The
 * MIDlet is started once before all tests, so GameCore.font and the resources exist even for tests
 * that never call Play.start.
 */
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FrameworkTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Play.start( false );
	}
	
	@Test
	public void aMessageBlockedDuringTheCooldownOpensAfterIt() throws Exception
	{
		Play.start( false );
		Play.key( Play.FIRE );
		Play.loaded();
		assertEquals( Platform.getText( 116 ), Play.ok() );
		// The intro asks for message 117 every update; it opens once the 300 ms cooldown has run.
		Play.step( 6 );
		assertEquals( 0, GameCore.dialogState );
		Play.step( 2 );
		assertEquals( Platform.getText( 117 ), Play.message() );
		Play.key( Play.FIRE );
		assertEquals( "select opens it at once", 500, GameCore.dialogState );
		assertEquals( "and its OK softkey shows", 1, Platform.getSoftkey( 0 ) );
	}
	
	@Test
	public void theLoadingScreenShowsProgress() throws Exception
	{
		Play.start( false );
		Play.key( Play.FIRE );
		// The bar's black pixels grow as loading proceeds, and none are left once the scene has
		// loaded.
		int early = loadingBar();
		Play.step( 4 );
		assertTrue( loadingBar() > early );
		Play.loaded();
		assertEquals( 0, loadingBar() );
	}
	
	/** Black pixels on a row through the loading bar of the frame last painted. */
	private static int loadingBar() throws Exception
	{
		java.lang.reflect.Field f = Engine.class.getDeclaredField( "frame" );
		f.setAccessible( true );
		int[] row = new int[ 240 ];
		( (javax.microedition.lcdui.Image) f.get( Engine.getInstance() ) ).getRGB( row, 0, 240, 0, 164, 240, 1 );
		int n = 0;
		for ( int i = 0; i < row.length; i++ )
			n += ( row[ i ] & 0xFFFFFF ) == 0 ? 1 : 0;
		return n;
	}
	
	@Test
	public void aLongMessageScrollsWithinItsBox() throws Exception
	{
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < 60; i++ )
			text.append( "A long message line " ).append( i ).append( '\n' );
		// Sixty lines, each ending in a newline, give 61 lines, the last one empty.
		MessageBox box = new MessageBox( null, text.toString(), 2 );
		java.lang.reflect.Field top = MessageBox.class.getDeclaredField( "top" );
		top.setAccessible( true );
		// UP at the top leaves top at 0.
		box.handleKey( Play.UP, 0 );
		assertEquals( 0, top.get( box ) );
		for ( int i = 0; i < 100; i++ )
			box.handleKey( Play.DOWN, 0 );
		// With a 16-pixel line height, 10 rows fit, so top stops at 51.
		int rows = 160 / GameCore.font.getLineHeight();
		assertEquals( "stops with the last line at the bottom", 61 - rows, top.get( box ) );
		box.handleKey( Play.UP, 0 );
		assertEquals( 60 - rows, top.get( box ) );
	}
	
	@Test
	public void aLoopingAnimationWrapsAndAOnceAnimationFinishesOnItsLastFrame()
	{
		// Four frames of 100 ms.
		Sprite s = GameCore.loadSprite( 393235 );
		assertTrue( s.playing );
		// 450 ms of four 100 ms frames loops to 50 ms into the cycle, which is frame 0.
		s.update( 450 );
		assertEquals( 0, s.frame );
		assertFalse( s.finished );
		s.setAnimation( 0, false );
		// setAnimation restarts the cycle, so 250 ms lands on frame 2.
		s.update( 250 );
		assertEquals( 2, s.frame );
		assertFalse( s.finished );
		s.update( 1000 );
		assertEquals( 3, s.frame );
		assertTrue( s.finished );
		// Setting a frame clears finished.
		s.setFrame( 1 );
		assertFalse( s.finished );
		// A set: animation 1 is the six frames of its second sprite.
		Sprite set = GameCore.loadSpriteSet( new int[] { 393262, 393264 } );
		set.setAnimation( 1, false );
		// Animation 1 starts at frame 2, after the first sprite's two frames, and needs 500 ms to
		// reach frame 7.
		assertEquals( 2, set.frame );
		set.update( 499 );
		assertFalse( set.finished );
		set.update( 1 );
		assertEquals( 7, set.frame );
		assertTrue( set.finished );
	}
	
	@Test
	public void wrapTextKeepsLinesWithinTheWidthAndBreaksAtNewlines()
	{
		String text = "Pieces are placed on triangular boards, and each needs its neighbours.\nNew line";
		String[] lines = Painter.wrapText( text, GameCore.font, 80 );
		StringBuffer joined = new StringBuffer();
		for ( int i = 0; i < lines.length; i++ )
		{
			// A line with no space is one word, so it may be wider than 80.
			assertTrue( lines[ i ], lines[ i ].indexOf( ' ' ) < 0 || GameCore.font.stringWidth( lines[ i ] ) <= 80 );
			joined.append( i > 0 ? " " : "" ).append( lines[ i ] );
		}
		// Joining the lines with spaces gives back the text, so wrapping drops only the break
		// characters.
		assertEquals( text.replace( '\n', ' ' ), joined.toString() );
		assertEquals( "New line", lines[ lines.length - 1 ] );
		// A word wider than the width stays whole on its own line.
		assertArrayEquals( new String[] { "triangular" }, Painter.wrapText( "triangular", GameCore.font, 5 ) );
	}
	
	@Test
	public void mapPointsLieOnTheMapWithTheLevelMarkersApart() throws Exception
	{
		Method readX = GameScene.class.getDeclaredMethod( "readX", int.class );
		Method readY = GameScene.class.getDeclaredMethod( "readY", int.class );
		readX.setAccessible( true );
		readY.setAccessible( true );
		// Each of the 35 points must lie within 450 by 300.
		for ( int i = 0; i < 35; i++ )
		{
			int x = (Integer) readX.invoke( null, i ), y = (Integer) readY.invoke( null, i );
			assertTrue( "point " + i, x >= 0 && x <= 450 && y >= 0 && y <= 300 );
		}
		int[] markers = { 20, 15, 9 };
		for ( int i = 0; i < 2; i++ )
		{
			int dx = (Integer) readX.invoke( null, markers[ i + 1 ] ) - (Integer) readX.invoke( null, markers[ i ] );
			int dy = (Integer) readY.invoke( null, markers[ i + 1 ] ) - (Integer) readY.invoke( null, markers[ i ] );
			// Squared distances are compared with 100², so no square root is needed.
			assertTrue( "markers apart", dx * dx + dy * dy > 100 * 100 );
		}
	}
}
