import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The piece minigame, DCTriangle state 2. A marker sweeps to and fro along a bar and each select
 * stops it once; a stop in the middle fifth earns a step. Five stops decide 0 to 5 steps.
 */
public final class Minigame
{
	private static final int TRIES = 5;
	// One sweep across the bar and back, in ms.
	private static final int PERIOD = 1600;
	// Text id of the rules.
	private static final int RULES = 9;
	private static int piece;
	private static int time;
	private static int tries;
	private static int steps;
	// The piece's name with its points a step, then the rules, wrapped once a game.
	private static String[] lines;
	
	private Minigame()
	{
	}
	
	static final void start()
	{
		piece = GameCore.minigameId - 38;
		time = 0;
		tries = 0;
		steps = 0;
		String name = Platform.formatText( Platform.getText( 137 + piece ), new String[] { Integer.toString( GameCore.itemValues[ GameCore.minigameId ] / 768 ) } );
		lines = Painter.wrapText( name + "\n" + Platform.getText( RULES ), GameCore.font, Platform.getScreenWidth() - 12 );
		Platform.clearSoftkeys();
		Platform.setSoftkey( 0, 0 );
	}
	
	static final void update( int ms )
	{
		time += ms;
		GameCore.playTime += DCTriangle.frameDelta;
	}
	
	/** The marker's place on the bar, 0 to 1000. */
	private static final int marker()
	{
		int t = time % PERIOD;
		return ( t < PERIOD / 2 ? t : PERIOD - t ) * 2000 / PERIOD;
	}
	
	static final void onKey( int keyCode, int type )
	{
		if ( type == 0 ? Platform.getGameKey( keyCode ) != Canvas.KEY_NUM5 : Platform.getSoftkeyIndex( keyCode ) != 0 )
			return;
		if ( Math.abs( marker() - 500 ) <= 100 )
			steps++;
		if ( ++tries < TRIES )
			return;
		// The result goes back as the cheat key # hands it: steps in the piece code's high nibble.
		GameCore.moveCount++;
		GameCore.counters[ steps == 5 ? 0 : steps >= 3 ? 1 : steps >= 1 ? 2 : 3 ]++;
		GameScene.pendingPoints = steps * GameCore.itemValues[ GameCore.minigameId ] / 768;
		GameScene.activePiece = piece | steps << 4;
		GameScene.sceneMode = 1;
		GameScene.restartLoading();
		DCTriangle.setState( 5, 0 );
	}
	
	static final void paint( Graphics g )
	{
		int w = Platform.getScreenWidth();
		int lh = GameCore.font.getLineHeight();
		DCTriangle.clearBackground( g, true );
		GameCore.drawTextBlock( g, lines, 8, lines.length * lh, GameCore.font );
		int y = Platform.getScreenHeight() >> 1;
		int bar = w - 40;
		g.setColor( 0xFFE2AD );
		g.fillRect( 20 + bar * 2 / 5, y, bar / 5, 16 );
		g.setColor( 0 );
		g.drawRect( 20, y, bar, 16 );
		g.fillRect( 20 + bar * marker() / 1000 - 1, y - 4, 3, 24 );
		// Steps earned, then stops made, of five.
		int x = ( w >> 1 ) - 20;
		x += GameCore.drawNumber( g, steps, -1, x, y + 30, 1 ) + 10;
		x += GameCore.drawNumber( g, tries, -1, x, y + 30, 0 ) + 10;
		GameCore.drawNumber( g, TRIES, -1, x, y + 30, 0 );
		GameCore.drawPopups( g );
	}
}
