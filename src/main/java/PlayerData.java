/**
 * Holds one static player name string, shared across the program.
 */
final class PlayerData {
	static String playerName = "";
}
