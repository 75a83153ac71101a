/**
 * Integrity stamps. GameScene compares entries 8 to 13 with its stamps A to F, and each of its
 * methods runs only while they match. Entries 0 to 7 stamp no class of this part.
 */
public final class Guard
{
	public static final int[] values =
	{
		0, 0, 0, 0, 0, 0, 0, 0, 27554, 46302, 20814, 16888, 887, 20350
	};
	
	private Guard()
	{
	}
}
