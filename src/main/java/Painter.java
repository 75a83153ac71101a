import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers: gradients, the loading screen and text wrapping.
 */
public final class Painter
{
	private Painter()
	{
	}
	
	/** Fills from y to the bottom of the screen, blending top into bottom in bands of step px. */
	public static final void drawGradient( Graphics g, int y, int top, int bottom, int step )
	{
		int h = Platform.getScreenHeight() - y;
		for ( int i = 0; i < h; i += step )
		{
			int c = 0;
			// Each channel is blended on its own, 8 bits at a time.
			for ( int shift = 0; shift <= 16; shift += 8 )
				c |= ( ( top >> shift & 0xFF ) * ( h - i ) + ( bottom >> shift & 0xFF ) * i ) / h << shift;
			g.setColor( c );
			g.fillRect( 0, y + i, Platform.getScreenWidth(), step );
		}
	}
	
	/** A progress bar for load stages 0 to 100, white on a dark screen, else black. */
	public static final void drawLoadingScreen( Graphics g, int stage, boolean dark )
	{
		int w = Platform.getScreenWidth() >> 1;
		int x = w >> 1;
		int y = Platform.getScreenHeight() >> 1;
		g.setColor( dark ? 0xFFFFFF : 0 );
		g.drawRect( x, y, w, 8 );
		g.fillRect( x, y, w * Math.min( stage, 100 ) / 100, 8 );
	}
	
	/** Breaks text at spaces and newlines into lines no wider than width; a longer word stands alone. */
	public static final String[] wrapText( String text, GameFont font, int width )
	{
		Vector lines = new Vector();
		String line = "";
		for ( int start = 0, end; start <= text.length(); start = end + 1 )
		{
			end = start;
			while ( end < text.length() && text.charAt( end ) != ' ' && text.charAt( end ) != '\n' )
				end++;
			String word = text.substring( start, end );
			if ( line.length() == 0 )
				line = word;
			else if ( font.stringWidth( line + " " + word ) > width )
			{
				lines.addElement( line );
				line = word;
			}
			else
				line += " " + word;
			if ( end < text.length() && text.charAt( end ) == '\n' )
			{
				lines.addElement( line );
				line = "";
			}
		}
		lines.addElement( line );
		String[] result = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}
}
