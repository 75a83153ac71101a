import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font over an lcdui Font. It draws in its own colour, whatever colour the
 * caller last filled with.
 */
public final class GameFont
{
	final Font font;
	private final int colour;
	
	public GameFont( Font font, int colour )
	{
		this.font = font;
		this.colour = colour;
	}
	
	public final int getLineHeight()
	{
		return font.getHeight();
	}
	
	public final int stringWidth( String s )
	{
		return font.stringWidth( s );
	}
	
	public final void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		g.setFont( font );
		g.setColor( colour );
		g.drawString( s, x, y, anchor );
	}
}
