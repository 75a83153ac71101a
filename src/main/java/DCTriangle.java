import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the game and runs its states, 5 the game scene, 2 the minigame and 3 the
 * game menu. Music has no assets: playMusic only keeps the current track.
 */
public class DCTriangle extends MIDlet
{
	// Menu text ids.
	private static final int CONTINUE = 3;
	private static final int NEW_GAME = 4;
	private static final int MUSIC_ON = 5;
	private static final int MUSIC_OFF = 6;
	private static final int EXIT = 8;
	public static int state;
	public static int pendingState;
	public static int frameDelta;
	public static boolean cheatMode;
	public static int currentMusic = -1;
	static DCTriangle instance;
	private static int menuItem;
	
	protected void startApp()
	{
		if ( instance != this )
		{
			instance = this;
			// The descriptor attribute that turns cheat mode on, read once.
			cheatMode = "on".equals( getAppProperty( "Cheat-Mode" ) );
			// GameScene reads the screen size when it is first touched, so the device comes first.
			Platform.init( this, Engine.getInstance() );
			GameCore.init();
			GameScene.loadProgress();
			GameScene.loadTimerSprites();
			GameScene.loadLevelSprites();
			openScreen( 3 );
			Display.getDisplay( this ).setCurrent( Engine.getInstance() );
		}
		Engine.getInstance().start();
	}
	
	protected void pauseApp()
	{
		Engine.getInstance().stop();
	}
	
	protected void destroyApp( boolean unconditional )
	{
		Engine.getInstance().stop();
		GameScene.saveProgress();
	}
	
	/** Moves to a state; item is where its cursor starts. State 5 is the save point. */
	public static final void setState( int s, int item )
	{
		state = s;
		menuItem = item;
		if ( s == 5 )
			GameScene.saveProgress();
	}
	
	/** Opens screen 3, the game menu, over the drifting map. */
	public static final void openScreen( int screen )
	{
		setState( screen, 0 );
		GameCore.setSuspended( true );
		// The scene reloads when the menu is left, so its texts need not be kept meanwhile.
		GameScene.clearTexts();
		Platform.clearSoftkeys();
		Platform.setSoftkey( 0, 0 );
	}
	
	/** Fills the screen white, else grey. */
	public static final void clearBackground( Graphics g, boolean white )
	{
		g.setColor( white ? 0xFFFFFF : 0xC0C0C0 );
		g.fillRect( 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight() );
	}
	
	/** Keeps the track; true when it starts one. -1 stops. */
	public static final boolean playMusic( int id, int loops )
	{
		if ( id == currentMusic )
			return false;
		currentMusic = id;
		return id != -1;
	}
	
	static final void update( int ms )
	{
		frameDelta = ms;
		if ( state == 5 )
			GameScene.update( GameCore.suspended ? 0 : ms );
		else if ( state == 2 )
			Minigame.update( ms );
		else
			// The map drifts under the menu.
			GameScene.animClock += ms;
	}
	
	static final void paint( Graphics g )
	{
		if ( state == 5 )
			GameScene.paint( g );
		else if ( state == 2 )
			Minigame.paint( g );
		else
		{
			GameScene.paintScene( g );
			int[] items = menuItems();
			int lh = GameCore.font.getLineHeight() + 6;
			int w = Platform.getScreenWidth() * 2 / 3;
			int x = Platform.getScreenWidth() - w >> 1;
			int y = Platform.getScreenHeight() - items.length * lh >> 1;
			for ( int i = 0; i < items.length; i++ )
			{
				g.setColor( i == menuItem ? 0xFFE2AD : 0xFFFFFF );
				g.fillRect( x, y + i * lh, w, lh );
				g.setColor( 0 );
				g.drawRect( x, y + i * lh, w, lh );
				GameCore.font.drawString( g, Platform.getText( items[ i ] ), x + ( w >> 1 ), y + i * lh + 3, Graphics.TOP | Graphics.HCENTER );
			}
			GameCore.drawPopups( g );
		}
	}
	
	static final void onKey( int keyCode, int type )
	{
		if ( state == 5 )
		{
			GameScene.onKey( keyCode, type );
			return;
		}
		if ( state == 2 )
		{
			Minigame.onKey( keyCode, type );
			return;
		}
		int[] items = menuItems();
		int key = type == 0 ? Platform.getGameKey( keyCode ) : Canvas.KEY_NUM5;
		if ( key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 )
			menuItem = ( menuItem + ( key == Canvas.KEY_NUM2 ? items.length - 1 : 1 ) ) % items.length;
		if ( key != Canvas.KEY_NUM5 )
			return;
		int item = items[ menuItem ];
		if ( item == CONTINUE )
		{
			state = 5;
			GameScene.exitGame();
		}
		else if ( item == NEW_GAME )
		{
			GameScene.startNewGame();
			GameScene.hasSave = true;
			GameScene.sceneMode = 6;
			GameScene.restartLoading();
			setState( 5, 0 );
		}
		else if ( item == EXIT )
		{
			GameScene.saveProgress();
			Engine.getInstance().stop();
			instance.notifyDestroyed();
		}
		else
		{
			GameCore.musicOff = !GameCore.musicOff;
			if ( GameCore.musicOff )
				playMusic( -1, 1 );
		}
	}
	
	/** Continue shows only while there is a save. */
	private static final int[] menuItems()
	{
		int music = GameCore.musicOff ? MUSIC_OFF : MUSIC_ON;
		return GameScene.hasSave ? new int[] { CONTINUE, NEW_GAME, music, EXIT } : new int[] { NEW_GAME, music, EXIT };
	}
}
