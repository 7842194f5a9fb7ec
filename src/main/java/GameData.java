/**
 * Holds one static array of ten ints, all zero at start.
 */
final class GameData {
	static int[] entries = new int[10];
}
