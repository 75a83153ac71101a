import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the MIDlet headless in this JVM and steps its loop with fixed times, as a player plays. */
final class Play
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	
	static
	{
		// The record stores are files, as on a phone, kept across starts in this JVM alone.
		System.setProperty( "user.home", "target/home-" + System.nanoTime() );
	}
	
	static void start( boolean cheat ) throws Exception
	{
		if ( DCTriangle.instance != null )
		{
			// A fresh phone: the last run's progress is neither saved on its close nor kept.
			GameScene.hasSave = false;
			Platform.saveRecord( "pm", null );
			GameCore.dialogState = 0;
			GameCore.dialogCooldown = 0;
		}
		restart( cheat );
	}
	
	/** Starts the MIDlet again, keeping the record stores; the test then steps the loop itself. */
	static void restart( boolean cheat ) throws Exception
	{
		File jad = File.createTempFile( "cheat", ".jad" );
		jad.deleteOnExit();
		FileWriter w = new FileWriter( jad );
		w.write( "Cheat-Mode: on\n" );
		w.close();
		Headless.main( cheat ? new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "DCTriangle" }
				: new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "DCTriangle" } );
		DCTriangle.instance.pauseApp();
	}
	
	static void step( int n )
	{
		for ( int i = 0; i < n; i++ )
			Engine.getInstance().step( 40 );
	}
	
	static void key( int code )
	{
		Engine.getInstance().keyPressed( code );
		step( 1 );
	}
	
	static void until( String what, BooleanSupplier done, int maxSteps )
	{
		for ( int i = 0; i < maxSteps && !done.getAsBoolean(); i++ )
			step( 1 );
		assertTrue( what, done.getAsBoolean() );
	}
	
	/** A private static field of GameScene. */
	static Object scene( String name ) throws Exception
	{
		java.lang.reflect.Field f = GameScene.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}
	
	static byte[] board() throws Exception
	{
		return ( (byte[][]) scene( "boardCells" ) )[ GameScene.levelIndex ];
	}
	
	/** The open dialog's text, null when none is open. */
	static String message() throws Exception
	{
		if ( GameCore.dialogState == 0 )
			return null;
		java.lang.reflect.Field f = MessageBox.class.getDeclaredField( "lines" );
		f.setAccessible( true );
		return String.join( " ", (String[]) f.get( GameCore.dialog ) );
	}
	
	/** Waits for a dialog and closes it with select; returns its text. */
	static String ok() throws Exception
	{
		until( "a dialog opens", () -> GameCore.dialogState != 0, 200 );
		String text = message();
		until( "the dialog is open", () -> GameCore.dialogState == 500, 20 );
		key( FIRE );
		return text;
	}
	
	static void loaded()
	{
		until( "the scene has loaded", () -> GameScene.stage >= 100, 20 );
		step( 1 );
	}
	
	/** New game through the intro run and the flash, to the first minigame. */
	static void newGame() throws Exception
	{
		key( FIRE );
		loaded();
		ok();
		ok();
		until( "the run ends", () -> GameScene.sceneMode == 15, 800 );
		loaded();
		ok();
		until( "the minigame starts", () -> DCTriangle.state == 2, 300 );
	}
	
	/** Plays the minigame: hits of the five stops land in the middle zone, the others at the end. */
	static void minigame( int hits )
	{
		// The marker passes the zone's middle 400 ms into each 1600 ms sweep and the bar's end at 800.
		for ( int t = 0, i = 0; i < 5; i++ )
		{
			int at = t / 1600 * 1600 + ( i < hits ? 400 : 800 );
			if ( at <= t )
				at += 1600;
			step( ( at - t ) / 40 );
			key( FIRE );
			t = at + 40;
		}
	}
	
	/** A new game to the slot row, after a first minigame whose piece is not placed. */
	static void slotRow( boolean cheat, int hits ) throws Exception
	{
		start( cheat );
		newGame();
		toPlacement( hits );
		key( SOFT_RIGHT );
		loaded();
	}
	
	/** Selects slot i of the slot row. */
	static void slot( int i ) throws Exception
	{
		while ( (Integer) scene( "selectedSlot" ) != i )
			key( RIGHT );
	}
	
	/** From the slot row, starts the piece in slot i of level 0's row and plays its minigame. */
	static void piece( int i, int hits ) throws Exception
	{
		slot( i );
		key( FIRE );
		assertTrue( "the minigame starts", DCTriangle.state == 2 );
		toPlacement( hits );
	}
	
	/** Moves the board cursor to cell x, y; tests share GameScene's statics, so it may start anywhere. */
	static void cursorTo( int x, int y ) throws Exception
	{
		while ( (Integer) scene( "cursorY" ) != y )
			key( DOWN );
		while ( (Integer) scene( "cursorX" ) != x )
			key( RIGHT );
	}
	
	/** Places the piece and waits for the slot row after its scoring, goals and messages. */
	static void place( int x, int y ) throws Exception
	{
		cursorTo( x, y );
		key( FIRE );
		for ( int quiet = 0, i = 0; quiet < 10 && i < 500; i++ )
		{
			step( 1 );
			quiet = GameScene.sceneMode == 4 && GameScene.stage >= 100 && GameCore.dialogState == 0 ? quiet + 1 : 0;
			if ( GameCore.dialogState == 500 )
				key( FIRE );
		}
		assertTrue( "back in the slot row", GameScene.sceneMode == 4 );
	}
	
	/** Plays the minigame and closes the placement scene's tutorial messages. */
	static void toPlacement( int hits ) throws Exception
	{
		minigame( hits );
		until( "placement", () -> GameScene.sceneMode == 1 && GameScene.stage >= 100, 20 );
		step( 1 );
		while ( GameCore.dialogState != 0 )
		{
			ok();
			step( 10 );
		}
	}
}
