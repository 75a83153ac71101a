import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The device layer: screen, softkeys, keys, texts, resources, record stores and vibration.
 */
public final class Platform
{
	private static MIDlet midlet;
	private static Canvas canvas;
	// Text ids of the left (0) and right (2) softkeys, -1 for none.
	private static final int[] softkeys = { -1, -1, -1 };
	private static String[] texts;
	// Resources read while loading, so sprites that share a table read it once.
	private static Hashtable dataCache = new Hashtable();
	
	private Platform()
	{
	}
	
	public static final void init( MIDlet m, Canvas c )
	{
		midlet = m;
		canvas = c;
	}
	
	public static final int getScreenWidth()
	{
		return canvas.getWidth();
	}
	
	public static final int getScreenHeight()
	{
		return canvas.getHeight();
	}
	
	/** The first label set takes the left softkey, the next the right. The style is always 0. */
	public static final void setSoftkey( int textId, int style )
	{
		softkeys[ softkeys[ 0 ] == -1 ? 0 : 2 ] = textId;
	}
	
	public static final void clearSoftkeys()
	{
		softkeys[ 0 ] = -1;
		softkeys[ 2 ] = -1;
	}
	
	public static final int getSoftkey( int index )
	{
		return softkeys[ index ];
	}
	
	public static final int getSoftkeyIndex( int textId )
	{
		if ( textId == softkeys[ 0 ] )
			return 0;
		return textId == softkeys[ 2 ] ? 2 : -1;
	}
	
	public static final int getSoftkeyHeight()
	{
		return GameCore.font.getLineHeight() + 4;
	}
	
	/** Arrows and fire become the keypad codes 2, 8, 4, 6 and 5; keypad keys stay as they are. */
	public static final int getGameKey( int keyCode )
	{
		if ( keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 )
			return keyCode;
		try
		{
			switch ( canvas.getGameAction( keyCode ) )
			{
				case Canvas.UP:
					return Canvas.KEY_NUM2;
				case Canvas.DOWN:
					return Canvas.KEY_NUM8;
				case Canvas.LEFT:
					return Canvas.KEY_NUM4;
				case Canvas.RIGHT:
					return Canvas.KEY_NUM6;
				case Canvas.FIRE:
					return Canvas.KEY_NUM5;
			}
		}
		catch ( IllegalArgumentException e )
		{
			// Softkey text ids reach onKey as key codes too; they are no device key.
		}
		return keyCode;
	}
	
	/** Texts come from /texts.txt, one a line: the id, a space and the text. */
	public static final String getText( int id )
	{
		if ( texts == null )
		{
			texts = new String[ 200 ];
			String all;
			try
			{
				all = new String( readResource( "/texts.txt" ), "UTF-8" );
			}
			catch ( IOException e )
			{
				all = "";
			}
			for ( int start = 0, end; start < all.length(); start = end + 1 )
			{
				end = all.indexOf( '\n', start );
				if ( end < 0 )
					end = all.length();
				int space = all.indexOf( ' ', start );
				if ( space > start && space < end )
					texts[ Integer.parseInt( all.substring( start, space ) ) ] = all.substring( space + 1, end ).trim();
			}
		}
		return texts[ id ] == null ? "" : texts[ id ];
	}
	
	/** Replaces the markers %0 to %9 with the arguments; a marker without one is dropped. */
	public static final String formatText( String text, String[] args )
	{
		StringBuffer out = new StringBuffer();
		for ( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			if ( c == '%' && i + 1 < text.length() && Character.isDigit( text.charAt( i + 1 ) ) )
			{
				int n = text.charAt( ++i ) - '0';
				if ( args != null && n < args.length )
					out.append( args[ n ] );
			}
			else
				out.append( c );
		}
		return out.toString();
	}
	
	/** Resource id pack << 16 | index is the file /pack/index. */
	public static final byte[] loadData( int id )
	{
		Integer key = new Integer( id );
		byte[] data = (byte[]) dataCache.get( key );
		if ( data == null )
		{
			try
			{
				data = readResource( "/" + ( id >> 16 ) + "/" + ( id & 0xFFFF ) );
			}
			catch ( IOException e )
			{
				return null;
			}
			dataCache.put( key, data );
		}
		return data;
	}
	
	public static final void onResourcesLoaded()
	{
		dataCache = new Hashtable();
	}
	
	private static final byte[] readResource( String name ) throws IOException
	{
		InputStream in = Platform.class.getResourceAsStream( name );
		if ( in == null )
			throw new IOException( name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
			out.write( buffer, 0, n );
		in.close();
		return out.toByteArray();
	}
	
	/** The record store's first record, or null when there is none. */
	public static final byte[] loadRecord( String name )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, false );
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord( 1 ) : null;
			rs.closeRecordStore();
			return data;
		}
		catch ( RecordStoreException e )
		{
			return null;
		}
	}
	
	/** Writes the store's first record; null deletes the store. */
	public static final void saveRecord( String name, byte[] data )
	{
		try
		{
			if ( data == null )
			{
				RecordStore.deleteRecordStore( name );
				return;
			}
			RecordStore rs = RecordStore.openRecordStore( name, true );
			if ( rs.getNumRecords() == 0 )
				rs.addRecord( data, 0, data.length );
			else
				rs.setRecord( 1, data, 0, data.length );
			rs.closeRecordStore();
		}
		catch ( RecordStoreException e )
		{
			// No store to delete, or no room: the game goes on unsaved.
		}
	}
	
	public static final void vibrate( int ms )
	{
		Display.getDisplay( midlet ).vibrate( ms );
	}
}
