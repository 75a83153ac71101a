import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite over the sprite table, resource 0. The art is missing: every image is a
 * blank placeholder of the sprite's size with a one-pixel border, the same for every frame.
 */
public final class Sprite
{
	/** Images made during a load, by id. GameScene drops it when the load ends. */
	public static Hashtable imageCache;
	// Width, height, origin x and y, frame count, frame ms, no rects and no parts.
	private static final int[] DEFAULT = { 16, 16, 8, 8, 1, 1000, 0, 0 };
	private final Image image;
	private final int width;
	private final int height;
	private final int originX;
	private final int originY;
	private final int[] frameTimes;
	// First frame and frame count of each animation.
	private final int[] animStart;
	private final int[] animLength;
	private final int[][] rects;
	private final short[] frameData;
	/** Where the current frame's entry starts in getFrameData. All frames share one entry. */
	public int frameDataOffset;
	public int frame;
	public boolean playing;
	public boolean finished;
	private int anim;
	private int time;
	
	/** One animation per id, each that sprite's frames; the first id gives image, size and rects. */
	Sprite( int[] ids )
	{
		int[] e = entry( ids[ 0 ] );
		image = loadImage( ids[ 0 ] );
		width = e[ 0 ];
		height = e[ 1 ];
		originX = e[ 2 ];
		originY = e[ 3 ];
		rects = new int[ e[ 6 ] ][];
		for ( int i = 0; i < rects.length; i++ )
			rects[ i ] = new int[] { e[ 7 + i * 4 ], e[ 8 + i * 4 ], e[ 9 + i * 4 ], e[ 10 + i * 4 ] };
		// Frame data: part count, one short, then five shorts a part, the first two x and y.
		int p = 7 + rects.length * 4;
		frameData = new short[ 2 + e[ p ] * 5 ];
		frameData[ 0 ] = (short) e[ p ];
		for ( int i = 0; i < e[ p ]; i++ )
		{
			frameData[ 2 + i * 5 ] = (short) e[ p + 1 + i * 2 ];
			frameData[ 3 + i * 5 ] = (short) e[ p + 2 + i * 2 ];
		}
		animStart = new int[ ids.length ];
		animLength = new int[ ids.length ];
		int[] ms = new int[ ids.length ];
		int count = 0;
		for ( int a = 0; a < ids.length; a++ )
		{
			int[] ea = a == 0 ? e : entry( ids[ a ] );
			animStart[ a ] = count;
			animLength[ a ] = ea[ 4 ];
			ms[ a ] = Math.max( 1, ea[ 5 ] );
			count += animLength[ a ];
		}
		frameTimes = new int[ count ];
		for ( int a = 0; a < ids.length; a++ )
			for ( int f = 0; f < animLength[ a ]; f++ )
				frameTimes[ animStart[ a ] + f ] = ms[ a ];
		setAnimation( 0, true );
	}
	
	/** The table line of id as numbers: see the head of the table; DEFAULT when it has none. */
	private static final int[] entry( int id )
	{
		String table = new String( Platform.loadData( 0 ) );
		int start = table.indexOf( "\n" + id + " " );
		if ( start < 0 )
			return DEFAULT;
		int end = table.indexOf( '\n', start + 1 );
		String line = table.substring( start + 1, end < 0 ? table.length() : end ).trim() + " ";
		int[] values = new int[ 64 ];
		int n = -1;
		for ( int i = 0, j; ( j = line.indexOf( ' ', i ) ) >= 0; i = j + 1 )
			if ( j > i )
			{
				// The first number is the id itself.
				if ( n >= 0 )
					values[ n ] = Integer.parseInt( line.substring( i, j ) );
				n++;
			}
		return values;
	}
	
	public static final Image loadImage( int id )
	{
		Integer key = new Integer( id );
		Image image = imageCache == null ? null : (Image) imageCache.get( key );
		if ( image == null )
		{
			int[] e = entry( id );
			image = Image.createImage( e[ 0 ], e[ 1 ] );
			Graphics g = image.getGraphics();
			g.setColor( 0x808080 );
			g.drawRect( 0, 0, e[ 0 ] - 1, e[ 1 ] - 1 );
			if ( imageCache != null )
				imageCache.put( key, image );
		}
		return image;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final int getOriginX()
	{
		return originX;
	}
	
	public final int getOriginY()
	{
		return originY;
	}
	
	/** { x, y, w, h } of rect i, null when the sprite has none. */
	public final int[] getRect( int i )
	{
		return i < rects.length ? rects[ i ] : null;
	}
	
	public final int getFrameCount()
	{
		return frameTimes.length;
	}
	
	public final short[] getFrameData()
	{
		return frameData;
	}
	
	/** Restarts an animation; loop sets playing. */
	public final void setAnimation( int a, boolean loop )
	{
		anim = a;
		playing = loop;
		setFrame( animStart[ a ] );
	}
	
	public final void setFrame( int f )
	{
		frame = f;
		time = 0;
		finished = !playing && frame == animStart[ anim ] + animLength[ anim ] - 1;
	}
	
	public final void update( int ms )
	{
		int last = animStart[ anim ] + animLength[ anim ] - 1;
		time += ms;
		while ( !finished && time >= frameTimes[ frame ] )
		{
			time -= frameTimes[ frame ];
			frame = frame < last ? frame + 1 : animStart[ anim ];
			finished = !playing && frame == last;
		}
	}
	
	public final void draw( Graphics g, int x, int y )
	{
		g.drawImage( image, x - originX, y - originY, Graphics.TOP | Graphics.LEFT );
	}
	
	/** Draws the frame at the sprite's time plus ms; every placeholder frame looks the same. */
	public final void drawWithTime( Graphics g, int x, int y, int ms )
	{
		draw( g, x, y );
	}
	
	/** True when the sprite drawn at x, y meets the clip of g. */
	public final boolean isVisible( Graphics g, int x, int y )
	{
		x -= originX;
		y -= originY;
		return x < g.getClipX() + g.getClipWidth() && x + width > g.getClipX()
				&& y < g.getClipY() + g.getClipHeight() && y + height > g.getClipY();
	}
}
