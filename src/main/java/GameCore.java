import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game framework: drawing, sprites, trigonometry, dialogs, the minigame's start, loading and
 * sound. Sound has no assets: playSound plays a short tone instead.
 */
public final class GameCore
{
	// Points per step of the seven pieces. Each level's final goal can be reached with them.
	private static final int[] PIECE_POINTS = { 15, 25, 35, 50, 60, 80, 100 };
	public static GameFont font;
	public static Image screenBuffer;
	/** Asks for a full repaint; cleared after each paint. */
	public static boolean redrawAll = true;
	/** Entries 38 to 44 are the pieces' points per step times 768; the others are unused here. */
	public static final int[] itemValues = new int[ 45 ];
	public static int minigameId;
	public static int moveCount;
	public static int[] counters;
	public static int playTime;
	public static MessageBox dialog;
	/** 0 closed, rising to 500 while the box opens, 500 open. */
	public static int dialogState;
	/** Ms left before another message may open. */
	public static int dialogCooldown;
	static boolean suspended;
	static boolean musicOff;
	private static final Random random = new Random();
	private static final Hashtable sharedSprites = new Hashtable();
	
	static
	{
		for ( int i = 0; i < PIECE_POINTS.length; i++ )
			itemValues[ 38 + i ] = PIECE_POINTS[ i ] * 768;
	}
	
	private GameCore()
	{
	}
	
	static final void init()
	{
		font = new GameFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0 );
		screenBuffer = Image.createImage( Platform.getScreenWidth(), Platform.getScreenHeight() );
	}
	
	/** Centres each line on the screen from y, as many as fit in height. */
	public static final void drawTextBlock( Graphics g, String[] lines, int y, int height, GameFont f )
	{
		int lh = f.getLineHeight();
		for ( int i = 0; i < lines.length && ( i + 1 ) * lh <= height; i++ )
			f.drawString( g, lines[ i ], Platform.getScreenWidth() >> 1, y + i * lh, Graphics.TOP | Graphics.HCENTER );
	}
	
	/**
	 * Draws value with its top left at x, y, zero-padded to the digits of pad (-1: none), in the
	 * colour of style 0 to 4. Returns the width; a null g only measures.
	 */
	public static final int drawNumber( Graphics g, int value, int pad, int x, int y, int style )
	{
		String s = Integer.toString( value );
		while ( pad > 0 && s.length() < Integer.toString( pad ).length() )
			s = "0" + s;
		if ( g != null )
		{
			g.setFont( font.font );
			g.setColor( style == 1 ? 0x0000A0 : style == 4 ? 0x800000 : 0 );
			g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
		}
		return font.stringWidth( s );
	}
	
	public static final void drawTiled( Graphics g, Image image, int x, int y, int w, int h )
	{
		for ( int ty = y; ty < y + h; ty += image.getHeight() )
			for ( int tx = x; tx < x + w; tx += image.getWidth() )
				g.drawImage( image, tx, ty, Graphics.TOP | Graphics.LEFT );
	}
	
	/** 256 units a turn, result times 1024. */
	public static final int sin( int a )
	{
		return (int) ( Math.sin( a * Math.PI / 128 ) * 1024 );
	}
	
	public static final int cos( int a )
	{
		return sin( a + 64 );
	}
	
	/** 65536 units a turn, result times 1024. */
	public static final int sinWide( int a )
	{
		return (int) ( Math.sin( a * Math.PI / 32768 ) * 1024 );
	}
	
	public static final int random( int n )
	{
		return random.nextInt( n );
	}
	
	public static final Sprite loadSprite( int id )
	{
		return new Sprite( new int[] { id } );
	}
	
	/** The same sprite for every call, kept across loads. */
	public static final Sprite loadSharedSprite( int id )
	{
		Integer key = new Integer( id );
		Sprite s = (Sprite) sharedSprites.get( key );
		if ( s == null )
		{
			s = loadSprite( id );
			sharedSprites.put( key, s );
		}
		return s;
	}
	
	public static final Sprite loadMapSprite( int id, boolean shared )
	{
		return shared ? loadSharedSprite( id ) : loadSprite( id );
	}
	
	/** One sprite with one animation per id. */
	public static final Sprite loadSpriteSet( int[] ids )
	{
		return new Sprite( ids );
	}
	
	/** Advances each sprite once, also one held at several indexes in a row (piece pictures 7 to 9). */
	public static final void animate( Sprite[] sprites, int ms )
	{
		for ( int i = 0; i < sprites.length; i++ )
			if ( sprites[ i ] != null && ( i == 0 || sprites[ i ] != sprites[ i - 1 ] ) )
				sprites[ i ].update( ms );
	}
	
	/** Opens a box unless one is open or the cooldown runs. kind 0 to 2 picks its look. */
	public static final void showMessage( Sprite icon, int textId, String[] args, int kind )
	{
		if ( dialogState != 0 || dialogCooldown > 0 )
			return;
		dialog = new MessageBox( icon, Platform.formatText( Platform.getText( textId ), args ), kind );
		dialogState = 1;
	}
	
	/** Text textId with its marker filled by text argTextId (-1: none) formatted with args. */
	public static final void showFormattedMessage( Sprite icon, int textId, int argTextId, String[] args )
	{
		String arg = argTextId == -1 ? "" : Platform.formatText( Platform.getText( argTextId ), args );
		showMessage( icon, textId, new String[] { arg }, 2 );
	}
	
	public static final void updateDialog( int ms )
	{
		if ( dialogState == 0 || dialogState == 500 )
			return;
		dialogState = Math.min( 500, dialogState + ms );
		// The open box takes the softkeys.
		if ( dialogState == 500 )
			GameScene.updateSoftkeys();
	}
	
	public static final void closeDialog()
	{
		dialogState = 0;
		dialog = null;
		dialogCooldown = 300;
		redrawAll = true;
	}
	
	/** The open box and the softkey bar. */
	public static final void drawPopups( Graphics g )
	{
		if ( dialogState != 0 )
			dialog.draw( g, dialogState );
		int w = Platform.getScreenWidth();
		int h = Platform.getSoftkeyHeight();
		int y = Platform.getScreenHeight() - h;
		g.setColor( 0xD8D8D8 );
		g.fillRect( 0, y, w, h );
		if ( Platform.getSoftkey( 0 ) != -1 )
			font.drawString( g, Platform.getText( Platform.getSoftkey( 0 ) ), 3, y + 2, Graphics.TOP | Graphics.LEFT );
		if ( Platform.getSoftkey( 2 ) != -1 )
			font.drawString( g, Platform.getText( Platform.getSoftkey( 2 ) ), w - 3, y + 2, Graphics.TOP | Graphics.RIGHT );
	}
	
	/** Starts the minigame of piece minigameId - 38 and moves to DCTriangle.pendingState. */
	public static final void startMinigame()
	{
		Minigame.start();
		DCTriangle.setState( DCTriangle.pendingState, 0 );
	}
	
	/** A load begins: its images are made once each, and its steps get no game time. */
	public static final void prepareLoading()
	{
		suspended = true;
		Sprite.imageCache = new Hashtable();
	}
	
	/** While suspended, the game scene's updates get no time. */
	public static final void setSuspended( boolean s )
	{
		suspended = s;
	}
	
	public static final boolean isMusicOff()
	{
		return musicOff;
	}
	
	public static final void playSound( int id )
	{
		if ( musicOff )
			return;
		try
		{
			Manager.playTone( 72, 150, 60 );
		}
		catch ( MediaException e )
		{
			// A device without tones plays nothing.
		}
	}
}
