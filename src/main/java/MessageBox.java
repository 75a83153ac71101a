import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The open message box: an optional icon over wrapped text, scrolled with up and down when the
 * text is longer than the box.
 */
public final class MessageBox
{
	// Box colours by message kind: error, warning, information.
	private static final int[] COLOURS = { 0xFFC8C8, 0xFFECB0, 0xFFFFFF };
	private final Sprite icon;
	private final String[] lines;
	private final int kind;
	private final int rows;
	private int top;
	
	MessageBox( Sprite icon, String text, int kind )
	{
		this.icon = icon;
		this.kind = kind;
		lines = Painter.wrapText( text, GameCore.font, Platform.getScreenWidth() - 28 );
		rows = Math.min( lines.length, ( Platform.getScreenHeight() >> 1 ) / GameCore.font.getLineHeight() );
	}
	
	public final void handleKey( int keyCode, int type )
	{
		int key = Platform.getGameKey( keyCode );
		if ( type != 0 )
			return;
		if ( key == Canvas.KEY_NUM2 && top > 0 )
			top--;
		else if ( key == Canvas.KEY_NUM8 && top < lines.length - rows )
			top++;
	}
	
	/** Draws the box grown to state / 500 of its size, around the screen centre. */
	final void draw( Graphics g, int state )
	{
		int lh = GameCore.font.getLineHeight();
		int iconH = icon == null ? 0 : icon.getHeight() + 4;
		int w = ( Platform.getScreenWidth() - 16 ) * state / 500;
		int h = ( iconH + rows * lh + 12 ) * state / 500;
		int x = Platform.getScreenWidth() - w >> 1;
		int y = Platform.getScreenHeight() - h >> 1;
		g.setColor( COLOURS[ kind ] );
		g.fillRect( x, y, w, h );
		g.setColor( 0 );
		g.drawRect( x, y, w, h );
		if ( state < 500 )
			return;
		if ( icon != null )
			icon.draw( g, ( Platform.getScreenWidth() >> 1 ) - ( icon.getWidth() >> 1 ) + icon.getOriginX(), y + 4 + icon.getOriginY() );
		for ( int i = 0; i < rows; i++ )
			GameCore.font.drawString( g, lines[ top + i ], x + 6, y + 6 + iconH + i * lh, Graphics.TOP | Graphics.LEFT );
		// A mark at the bottom right while more lines lie below.
		if ( top < lines.length - rows )
			g.fillTriangle( x + w - 12, y + h - 8, x + w - 4, y + h - 8, x + w - 8, y + h - 3 );
	}
}
