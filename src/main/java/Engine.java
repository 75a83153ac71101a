import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen Canvas and its loop thread. Each step hands the keys pressed since the last one
 * to the current state, updates it and paints it into one screen-sized Image that persists, so
 * the frame under an open dialog is kept.
 */
public final class Engine extends Canvas implements Runnable
{
	private static Engine instance;
	private final Vector keys = new Vector();
	private Image frame;
	private long clock;
	// The loop times its frames on a clock of its own: the one above is GameScene's.
	private long loopClock;
	private Thread thread;
	
	private Engine()
	{
		setFullScreenMode( true );
	}
	
	public static final Engine getInstance()
	{
		if ( instance == null )
			instance = new Engine();
		return instance;
	}
	
	/** Shows the current frame now: the loading screen between load steps. */
	public static final void service()
	{
		instance.paintFrame();
	}
	
	public final void resetClock()
	{
		clock = System.currentTimeMillis();
	}
	
	/** Ms since the clock was last reset or taken. */
	public final int takeElapsed()
	{
		long now = System.currentTimeMillis();
		int elapsed = (int) ( now - clock );
		clock = now;
		return elapsed;
	}
	
	final void start()
	{
		resetClock();
		loopClock = clock;
		thread = new Thread( this );
		thread.start();
	}
	
	final void stop()
	{
		Thread t = thread;
		thread = null;
		try
		{
			if ( t != null && t != Thread.currentThread() )
				t.join();
		}
		catch ( InterruptedException e )
		{
		}
	}
	
	public final void run()
	{
		// Called serially on the host's event thread: repaint from the loop thread can race there.
		if ( Thread.currentThread() != thread )
		{
			repaint();
			return;
		}
		while ( thread == Thread.currentThread() )
		{
			// A long stall counts as 200 ms, so the game does not jump.
			long now = System.currentTimeMillis();
			step( (int) Math.min( now - loopClock, 200 ) );
			loopClock = now;
			try
			{
				Thread.sleep( 30 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}
	
	/** One loop step of ms milliseconds. */
	final void step( int ms )
	{
		// A key that stops the loop (Exit) ends the step: the MIDlet may be gone.
		Thread running = thread;
		while ( !keys.isEmpty() && running == thread )
		{
			int code = ( (Integer) keys.elementAt( 0 ) ).intValue();
			keys.removeElementAt( 0 );
			// The softkeys reach the state as the text id of their label.
			int softkey = code == -6 ? 0 : code == -7 ? 2 : -1;
			if ( softkey == -1 )
				DCTriangle.onKey( code, 0 );
			else if ( Platform.getSoftkey( softkey ) != -1 )
				DCTriangle.onKey( Platform.getSoftkey( softkey ), 3 );
		}
		if ( running != thread )
			return;
		DCTriangle.update( ms );
		paintFrame();
	}
	
	private final void paintFrame()
	{
		if ( frame == null )
			frame = Image.createImage( getWidth(), getHeight() );
		DCTriangle.paint( frame.getGraphics() );
		GameCore.redrawAll = false;
		Display.getDisplay( DCTriangle.instance ).callSerially( this );
	}
	
	protected final void paint( Graphics g )
	{
		if ( frame != null )
			g.drawImage( frame, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	
	protected final void keyPressed( int keyCode )
	{
		keys.addElement( new Integer( keyCode ) );
	}
}
