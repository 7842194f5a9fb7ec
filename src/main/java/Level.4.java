import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {
	public static final int[] PLAYER_ATTRIBUTE_COUNT = {2, 2, 2, 2, 3, 2};
	public static final int[] LOOKUP_TABLE;
	public static final int[] VALUE_TABLE;
	public static final int[] INDEX_TABLE;
	public static final int[] SIZE_TABLE;
	// Number of players on each team's roster
	public static final int[] ROSTER_SIZES;
	public static GameMidlet midlet;
	public static Graphics graphics;
	public static int gameState;
	public static long currentTime;
	public static int menuParam;
	public static int menuValue;
	public static int selectionValue;
	public static int teamValue;
	public static int displayValue;
	public static int highlightValue;
	static final String[] POSITION_NAMES;
	static int modeParam;
	static int resultParam;
	static int roundValue;
	static Player[] players;
	static Player[] reservePlayers;
	static CourtPlayer[] courtPlayers;
	static int matchTick;
	public static int difficulty;
	public static int homeTeam;
	public static int awayTeam;
	public static int userTeam;
	static int selectedPlayer;
	static int opponentPlayer;
	public static boolean matchStarted;
	public static int turnIndex;
	static int listOffset;
	static int aiLevel;
	static int periodValue;
	static int secondaryTimer;
	// Team totals: 31 stat slots per team
	static short[] teamTotals;
	static int statsTeam;
	static int statsRowOffset;
	static int statsColumnOffset;
	static int statsMode;
	static int detailPlayer;
	// Player stats: 31 stat slots per player, away players start at 15
	static short[] playerStats;
	static final int[] PICK_WEIGHTS;
	static byte[][] matchTeamData;
	public static int currentPeriod;
	public static boolean hidePeriodScores;
	static byte[][][] rosterData;
	static byte[] playerOrder;
	static byte[] lineupData;
	static String[] playerNames;
	static String[] teamNames;
	static boolean loadPending;
	static boolean showLoading;
	static int nextScreen;
	static int nextScreenParam;
	static int gameMode;
	static boolean leagueMatchMode;
	static Player previewPlayer;
	static int waitCounter;
	static boolean statusFlag;
	static boolean pauseFlag;
	public static int homeScoreShown;
	public static int awayScoreShown;
	public static int homeScoreTimer;
	public static int awayScoreTimer;
	public static int lastScoringTeam;
	static int animFrame;
	static int animTimer;
	static short[] scheduleData;
	static int stateFlags;
	static int elapsedTicks;
	static final int STEP_LIMIT;
	static int fadeMode;
	static int effectTimer;
	public static long stateStartTime;
	public static int pendingAction;
	public static String[] texts;
	static int selectedTeam;
	static int recordSlot;
	static int currentScreen;
	static int cursor;
	static int visibleItems;
	static int drawOffsetY;
	static int textStyle;
	static boolean lastRoundPlayed;
	public static int currentRound;
	public static int shownRound;
	public static int lastRegularRound;
	public static int seasonCount;
	static byte[] saveData;

	private static void handleTeamSelect() {
		int team = selectedTeam;
		int rosterSize = ROSTER_SIZES[team];
		drawLayout(currentScreen, true);
		if (currentScreen == 4) {
			drawText(texts[143 + teamTextIndex(team)], 4, 5, false);
			drawElement(4, 10);
			drawElement(4, 7);
			drawElement(4, 6);
			// Neighbouring teams wrap around the 30 teams, so team 0 shows 29 and 1 beside it.
			drawTeamLogo((team - 1 + 30) % 30, 4, 8, false);
			drawTeamLogo((team + 1 + 30) % 30, 4, 9, false);
			drawElement(4, 11);
			drawTeamLogo(team, 4, 12, false);
			if (!leagueMatchMode) {
				drawElement(4, 13);
				drawElement(4, 14);
				drawElement(4, 45);
			} else {
				drawText(texts[312], 4, 45, false);
			}
			for (int row = 0; row < visibleItems && row + listOffset < rosterSize; row++) {
				int index = row + listOffset;
				int playerId = firstPlayerId(team) + index;
				drawText(playerNames[playerId], 4, 23 + row, false);
				drawText(POSITION_NAMES[rosterData[0][index][0]], 4, 29 + row, false);
			}
			// Scroll arrows
			if (cursor > 0 || listOffset > 0) {
				drawElement(4, 35);
			}
			if (listOffset + visibleItems < rosterSize) {
				drawElement(4, 36);
			}
			// Mode 16 shows roster byte 7 with label 123; other modes show byte 5 with label 121.
			byte rating = rosterData[0][cursor + listOffset][gameMode == 16 ? 7 : 5];
			int labelIndex = gameMode == 16 ? 123 : 121;
			drawText(texts[labelIndex], 4, 38, false);
			textStyle = valueColor(rating);
			drawText("" + rating, 4, 39, false);
			textStyle = -1;
			drawElement(4, 40);
			int bounds = elementBounds(4, 41);
			// Rating bar, clipped to half the rating in pixels
			graphics.setClip(bounds & 0xffff, (bounds & ~0xffff) >> 16, rating * 50 / 100, 4);
			drawElement(4, 41);
			// Restores the full 240x320 clip so that later draws are not cut to the rating bar.
			graphics.setClip(0, 0, 240, 320);
			previewPlayer.setAttributes(rosterData[0][cursor + listOffset]);
			((CourtPlayer) previewPlayer).spriteIndex = previewPlayer.spriteBase;
			((CourtPlayer) previewPlayer).playerIndex = cursor + listOffset;
			drawPlayerPortrait(elementBounds(4, 43), firstPlayerId(selectedTeam) + cursor + listOffset);
			if (isKeyPressed(20492) && !leagueMatchMode) {
				cursor = 0;
				listOffset = 0;
				// Adding 30 before subtracting keeps the result non-negative, so stepping back
				// from team 0 gives 29.
				selectedTeam = (isKeyPressed(4100) ? selectedTeam + 30 - 1 : selectedTeam + 1) % 30;
				showTeamScreen(selectedTeam, 4, 0);
			}
			navigateRoster(rosterSize);
		} else if (currentScreen == 45) {
			// The number of visible slots comes from saveData[14] plus one, capped at the 5 slots
			// drawn. Slots past it get element 17.
			visibleItems = saveData[14] + 1;
			if (visibleItems > 5) {
				visibleItems = 5;
			}
			// The row pitch is the y gap between the first two slot elements. Each slot then
			// shifts the shared elements down by slot times this pitch.
			int rowHeight = (elementBounds(45, 12) >> 16 & 0xffff) - (elementBounds(45, 11) >> 16 & 0xffff);
			for (int slot = 0; slot < 5; slot++) {
				drawText(null, 45, 11 + slot, slot == cursor);
				textStyle = -1;
				drawOffsetY = rowHeight * slot;
				if (slot >= visibleItems) {
					drawElement(45, 17);
				} else if (slot == saveData[16]) {
					drawElement(45, 16);
				}
				// Resets the offset so that draws after the loop are not shifted.
				drawOffsetY = 0;
			}
		} else if (currentScreen == 43) {
			visibleItems = saveData[15] + 1;
			if (visibleItems > 8) {
				visibleItems = 8;
			}
			int rowHeight = (elementBounds(43, 15) >> 16 & 0xffff) - (elementBounds(43, 14) >> 16 & 0xffff);
			for (int slot = 0; slot < 8; slot++) {
				drawText(null, 43, 14 + slot, slot == cursor);
				textStyle = -1;
				drawOffsetY = rowHeight * slot;
				if (slot >= visibleItems) {
					drawElement(43, 23);
				} else if (slot == saveData[17]) {
					drawElement(43, 22);
				}
				drawOffsetY = 0;
			}
		}
		if (isKeyPressed(2105360)) {
			boolean startMatch = false;
			if (currentScreen == 9) {
				if (cursor == 0) {
					gameMode = 8;
				} else if (cursor == 1) {
					gameMode = 16;
				}
				showTeamScreen(0, 4, 0);
			} else if (currentScreen == 4) {
				selectedPlayer = firstPlayerId(team) + cursor + listOffset;
				if (gameMode == 16) {
					if (!leagueMatchMode) {
						setScreen(45, 0);
					} else {
						aiLevel = difficulty == 0 ? 0 : difficulty == 1 ? 2 : 4;
						startMatch = true;
					}
				} else if (!leagueMatchMode) {
					setScreen(43, 0);
				} else {
					aiLevel = difficulty == 0 ? 0 : difficulty == 1 ? 3 : 7;
					startMatch = true;
				}
			} else {
				aiLevel = cursor;
				startMatch = true;
			}
			if (startMatch) {
				elapsedTicks = 0;
				matchTick = 0;
				if (gameMode == 8) {
					setScreen(25, 0);
					// Re-rolls until the opponent is not the selected player. The pool must
					// therefore hold at least one other player, or this never ends.
					do {
						opponentPlayer = pickOpponent(0);
					} while (opponentPlayer == selectedPlayer);
					// In a non-league match at the level stored in saveData[17], that byte is set
					// to 100 and the save is written at once.
					if (!leagueMatchMode && saveData[17] == aiLevel) {
						saveData[17] = 100;
						saveGame(true);
					}
					matchStarted = true;
				} else if (gameMode == 16) {
					do {
						opponentPlayer = pickOpponent(1);
					} while (opponentPlayer == selectedPlayer);
					setScreen(saveData[10] == 0 ? 16 : 25, 0);
					if (!leagueMatchMode && saveData[16] == aiLevel) {
						saveData[16] = 100;
						saveGame(true);
					}
					matchStarted = true;
				}
				// Home is always the user's selected player's team and away the opponent's.
				homeTeam = teamOfPlayer(selectedPlayer);
				awayTeam = teamOfPlayer(opponentPlayer);
			}
			Sound.playEffect(13);
			return;
		}
		if (isKeyPressed(1048576)) {
			if (currentScreen == 9) {
				setScreen(27, 0);
			} else if (currentScreen == 4) {
				if (leagueMatchMode) {
					showRoundScreen(shownRound, 0);
					gameMode = 4;
					leagueMatchMode = false;
				} else {
					setScreen(9, 0);
				}
			} else if (currentScreen == 45 || currentScreen == 43) {
				showTeamScreen(0, 4, 0);
			}
			clearKeys();
			return;
		}
		// The roster screen handles its own navigation through navigateRoster above.
		if (currentScreen != 4) {
			navigateList();
		}
	}

	// Picks a random opponent player id from the pool for the given mode
	private static int pickOpponent(int mode) {
		byte[] pool = Player.randomOpponents;
		if (mode == 1) {
			pool = Player.rankedOpponents;
		}
		// The pool holds (team, roster index) byte pairs, so it has length / 2 entries. A
		// non-league mode-1 pick is confined to the entries starting at aiLevel * 2.
		int entry = !leagueMatchMode && mode == 1 ? CourtPlayer.randomInt(0, 2) + aiLevel * 2 : CourtPlayer.randomInt(0, pool.length / 2);
		return firstPlayerId(pool[2 * entry]) + pool[2 * entry + 1];
	}

	private static void handleSeasonMenu() {
		drawBackground(false);
		graphics.setColor(0);
		graphics.fillRect(0, 306, 20, 14);
		drawLayout(8, true);
		drawText(texts[263], 8, 4, false);
		if (isKeyPressed(2105360)) {
			if (cursor == 0) {
				initMatch();
				initTeams();
				initCourt();
				gameState = 5;
				stateStartTime = currentTime;
			} else {
				pendingAction = 5;
				loadPending = true;
				showLoading = true;
				nextScreen = 27;
				nextScreenParam = -1;
				startLoading(8);
				clearKeys();
			}
			Sound.playEffect(13);
			refreshDisplay();
		}
		navigateMenu();
	}

	private static void handleBoxScore() {
		if (statsMode != 0) {
			Sound.playMusic(currentPeriod != 1 ? 5 : 6, true);
		}
		drawLayout(31, true);
		drawText(teamNames[statsTeam * 3], 31, 5, false);
		drawTeamLogo(statsTeam, 31, 6, false);
		if (gameMode == 4) {
			drawText(roundLabel(shownRound), 31, 10, false);
		}
		int ownTeam = userTeam;
		int otherTeam = userTeam == homeTeam ? awayTeam : homeTeam;
		int side = statsTeam == homeTeam ? 0 : 1;
		drawText(teamNames[otherTeam * 3 + 1], 31, 18, false);
		drawText(teamNames[ownTeam * 3 + 1], 31, 19, false);
		if (!hidePeriodScores) {
			for (int period = 0; period <= 3; period++) {
				drawElement(31, 11 + period);
			}
			for (int period = 0; period <= currentPeriod; period++) {
				// The extra period headers for periods 4 and 5 are drawn only once the match has
				// reached them.
				if (period == 4 || period == 5) {
					drawElement(31, 8 + period - 4);
					drawElement(31, 11 + period);
				}
				drawText("" + teamStat(1 + period, otherTeam == homeTeam), 31, 20 + period, false);
				drawText("" + teamStat(1 + period, ownTeam == homeTeam), 31, 27 + period, false);
			}
		}
		drawText("" + teamStat(0, otherTeam == homeTeam), 31, 26, false);
		drawText("" + teamStat(0, ownTeam == homeTeam), 31, 33, false);
		int rowHeight = (elementBounds(31, 43) >> 16 & 0xffff) - (elementBounds(31, 39) >> 16 & 0xffff);
		for (int row = 0; row + statsRowOffset < ROSTER_SIZES[statsTeam] && row < 9; row++) {
			if ((row + statsRowOffset) % 2 == 1) {
				textStyle = 4;
			}
			int index = row + statsRowOffset;
			// Away entries of playerOrder sit at 15 and up and hold values offset by 15.
			// Subtracting 15 turns them back into roster indices.
			int player = playerOrder[side == 0 ? index : index + 15] - (side == 0 ? 0 : 15);
			int nameId = readShort(matchTeamData[side], 12 + player * 2);
			drawOffsetY = row * rowHeight;
			drawText(playerNames[nameId], 31, 39, false);
			// Only 3 of the 11 stat columns are shown at once, so statsColumnOffset stays in 0..8.
			for (int column = 0; column < 3 && column + statsColumnOffset < 11; column++) {
				textStyle = -1;
				if (row == 0) {
					drawText(texts[417 + statsColumnOffset + column], 31, 35 + column, false);
				}
				if ((row + statsRowOffset) % 2 == 1) {
					textStyle = 4;
				}
				int stat = column + statsColumnOffset;
				String value;
				if (stat == 0) {
					// Playing time in seconds, shown as minutes with one rounded decimal
					int time = playerStat(7, player, side == 0);
					int minutes = time / 60;
					// Seconds become tenths of a minute, rounded up when the leftover seconds
					// exceed 2. For example, 125 s gives 2 min and 5 s, which is 0 tenths plus 1,
					// shown as "2.1".
					int tenths = time % 60 / 6 + (time % 6 > 2 ? 1 : 0);
					// Rounding can reach ten tenths; for example, 59 s becomes 9 + 1, so it
					// carries over and shows "1.0".
					if (tenths >= 10) {
						tenths = 0;
						minutes++;
					}
					value = minutes + "." + tenths;
				} else if (stat >= 1 && stat <= 3) {
					// Shot stats come in pairs: made at slot 9 + 2k and attempted at slot 8 + 2k,
					// shown as "made-attempted".
					value = playerStat(9 + (stat - 1) * 2, player, side == 0) + "-" + playerStat(8 + (stat - 1) * 2, player, side == 0);
				} else if (stat == 10) {
					value = "" + playerStat(0, player, side == 0);
				} else {
					value = "" + playerStat(14 + stat - 4, player, side == 0);
				}
				drawText(value, 31, 40 + column, false);
				textStyle = -1;
				if (row == 0) {
					String total = "";
					if (stat >= 1 && stat <= 3) {
						total = teamTotals[side * 31 + 9 + (stat - 1) * 2] + "-" + teamTotals[side * 31 + 8 + (stat - 1) * 2];
					} else if (stat == 10) {
						total = "" + teamTotals[side * 31];
					} else if (stat != 0) {
						total = "" + teamTotals[side * 31 + 14 + stat - 4];
					}
					drawText(total, 31, 50 + column, false);
					String percent = "";
					if (stat >= 1 && stat <= 3 && teamTotals[side * 31 + 8 + (stat - 1) * 2] != 0) {
						// The percentage is kept in tenths, e.g. 7 made of 12 gives 583, shown as
						// "58.3". The check above skips it when there are no attempts.
						int permille = teamTotals[side * 31 + 9 + (stat - 1) * 2] * 1000 / teamTotals[side * 31 + 8 + (stat - 1) * 2];
						percent = permille / 10 + "." + permille % 10;
					}
					drawText(percent, 31, 53 + column, false);
				}
			}
		}
		drawOffsetY = 0;
		// Scroll arrows
		if (statsRowOffset > 0) {
			drawElement(31, 46);
		}
		// Nine rows are shown, so the largest row offset is the roster size minus 9.
		if (statsRowOffset < ROSTER_SIZES[statsTeam] - 9) {
			drawElement(31, 47);
		}
		if (statsColumnOffset > 0) {
			drawElement(31, 44);
		}
		if (statsColumnOffset + 3 < 11) {
			drawElement(31, 45);
		}
		drawElement(31, statsMode == 0 ? 4 : 3);
		if (isKeyPressed(2105360) && (statsMode == 2 || statsMode == 1)) {
			Sound.playEffect(13);
			if (statsMode == 2) {
				resetPreview();
				previewPlayer.setAttributes(rosterData[0][detailPlayer]);
				((CourtPlayer) previewPlayer).spriteIndex = previewPlayer.spriteBase + 0;
				((CourtPlayer) previewPlayer).playerIndex = detailPlayer;
				Sound.stop();
				setScreen(0, 0);
				return;
			}
			if (statsMode == 1) {
				Sound.stop();
				stateFlags |= 0x10;
				startFade(2);
				gameState = 5;
				stateFlags |= 0x10;
				return;
			}
		} else {
			if (isKeyPressed(1048576) && statsMode == 0) {
				setScreen(23, 0);
				Sound.stop();
				return;
			}
			if (isKeyPressed(262144)) {
				statsTeam = statsTeam == homeTeam ? awayTeam : homeTeam;
				return;
			}
			if (isKeyPressed(1025)) {
				statsRowOffset = statsRowOffset > 0 ? statsRowOffset - 1 : 0;
				return;
			}
			if (isKeyPressed(65538)) {
				statsRowOffset = statsRowOffset < ROSTER_SIZES[statsTeam] - 9 ? statsRowOffset + 1 : ROSTER_SIZES[statsTeam] - 9;
				return;
			}
			if (isKeyPressed(4100)) {
				statsColumnOffset = statsColumnOffset > 0 ? statsColumnOffset - 1 : 0;
				return;
			}
			if (isKeyPressed(16392)) {
				statsColumnOffset = statsColumnOffset + 3 < 11 ? statsColumnOffset + 1 : 8;
			}
		}
	}

	// Adds to a stat of a player and of that player's team; stat 0 is points
	static void addStat(int player, int stat, int amount) {
		if (player != -1) {
			if (stat == 0) {
				int scoringTeam;
				if (((CourtPlayer) players[player]).home) {
					// The shown score is taken before this point is added, and its timer set to
					// 24.
					homeScoreShown = teamTotals[0];
					homeScoreTimer = 24;
					scoringTeam = 0;
				} else {
					awayScoreShown = teamTotals[31];
					awayScoreTimer = 24;
					scoringTeam = 1;
				}
				lastScoringTeam = scoringTeam;
				// Points also go into the per-period slot currentPeriod + 1, so period 0 uses slot
				// 1. Slot 0 keeps the match total.
				teamTotals[currentPeriod + 1 + (((CourtPlayer) players[player]).home ? 0 : 31)] += amount;
				playerStats[currentPeriod + 1 + (((CourtPlayer) players[player]).home ? ((CourtPlayer) players[player]).playerIndex : ((CourtPlayer) players[player]).playerIndex + 15) * 31] += amount;
			}
			teamTotals[stat + (((CourtPlayer) players[player]).home ? 0 : 31)] += amount;
			playerStats[(((CourtPlayer) players[player]).home ? ((CourtPlayer) players[player]).playerIndex : ((CourtPlayer) players[player]).playerIndex + 15) * 31 + stat] += amount;
		}
	}

	private static int teamStat(int stat, boolean home) {
		return teamTotals[(home ? 0 : 31) + stat];
	}

	private static int playerStat(int stat, int player, boolean home) {
		return playerStats[((home ? 0 : 15) + player) * 31 + stat];
	}

	private static void handlePlayerDetail() {
		if (currentScreen == 44) {
			drawStandings(shownRound, homeTeam);
		} else {
			drawLayout(0, currentScreen == 0);
			int team = homeTeam;
			int nameId = readShort(matchTeamData[0], 12 + detailPlayer * 2);
			drawText(playerNames[nameId], 0, 5, false);
			drawTeamLogo(team, 0, 24, false);
			for (int stat = 0; stat <= 9; stat++) {
				String value;
				if (stat == 0) {
					value = "" + playerStat(0, detailPlayer, true);
				} else if (stat >= 1 && stat <= 3) {
					value = playerStat(9 + (stat - 1) * 2, detailPlayer, true) + "-" + playerStat(8 + (stat - 1) * 2, detailPlayer, true);
				} else {
					value = "" + playerStats[detailPlayer * 31 + 15 + stat - 4];
				}
				drawText(value, 0, 15 + stat, false);
			}
			drawPlayerPortrait(elementBounds(0, 26), nameId);
			if (currentScreen == 54) {
				drawOverlay();
			}
		}
		if (isKeyPressed(2105360)) {
			boolean leaveScreen = true;
			if (gameMode == 4) {
				// In league mode the standings screen 44 comes first whenever the round's array
				// length divided by 4 is not 1. Confirming there moves on.
				if (currentScreen != 44 && roundMatches(shownRound, false).length / 4 != 1) {
					setScreen(44, 0);
					leaveScreen = false;
				} else {
					shownRound = currentRound;
					if (currentRound > lastRegularRound) {
						recordSlot = lastRoundPlayed ? seasonCount - 1 : seasonCount;
						setScreen(47, recordEntry(recordSlot, homeTeam));
						gameState = 44;
					} else if (currentRound == lastRegularRound) {
						setScreen(37, scheduleCursor(homeTeam));
					} else {
						advanceRound(1);
					}
				}
			}
			if (leaveScreen) {
				Sound.stop();
				if (gameMode != 4) {
					setScreen(27, 0);
				}
				// The match rosters and stats are dropped on leaving, so they must be loaded again
				// before the next match.
				rosterData = (byte[][][]) null;
				matchTeamData = (byte[][]) null;
				teamStats_release();
			}
		}
	}

	private static void teamStats_release() {
		teamTotals = null;
		playerStats = null;
		playerOrder = null;
		lineupData = null;
	}

	// Picks a player of the team: by match stats, or by weighted random over starters ranked by attributes
	private static int pickBestPlayer(int team, boolean random, boolean record) {
		int best = -1;
		int count = ROSTER_SIZES[team];
		if (!random) {
			int[] scores = new int[count * 2];
			for (int i = 0; i < count; i++) {
				scores[2 * i] = i;
				scores[2 * i + 1] = playerStat(0, i, true);
				scores[2 * i + 1] += playerStat(15, i, true) * 2;
				scores[2 * i + 1] += playerStat(18, i, true) * 3;
				scores[2 * i + 1] += playerStat(17, i, true) * 2;
				scores[2 * i + 1] -= playerStat(19, i, true) * 2;
			}
			int bestScore = -1;
			for (int i = 0; i < count; i++) {
				if (scores[2 * i + 1] > bestScore) {
					bestScore = scores[2 * i + 1];
					best = i;
				}
			}
		} else {
			loadTeamRoster(team, -1, false);
			int[] ranking = new int[10];
			// Only the first five roster entries are ranked, each by the sum of its seven
			// attribute bytes 4..10.
			for (int i = 0; i < 5; i++) {
				ranking[i * 2] = i;
				for (int j = 0; j < 7; j++) {
					ranking[i * 2 + 1] += rosterData[0][i][4 + j];
				}
			}
			int[] rolls = new int[5];
			for (int i = 0; i < 5; i++) {
				rolls[i] = CourtPlayer.randomInt(0, PICK_WEIGHTS[i]);
			}
			int bestRoll = 0;
			// A selection sort runs inside the same loop, so the ranking is fully ordered by the
			// time best is mapped. best is a rank position: rank 0 is the highest attribute sum
			// and uses PICK_WEIGHTS[0].
			for (int i = 0; i < 5; i++) {
				if (rolls[i] > bestRoll) {
					bestRoll = rolls[i];
					best = i;
				}
				for (int j = i + 1; j < 5; j++) {
					if (ranking[2 * j + 1] > ranking[2 * i + 1]) {
						int swapIndex = ranking[2 * i];
						int swapScore = ranking[2 * i + 1];
						ranking[2 * i] = ranking[2 * j];
						ranking[2 * i + 1] = ranking[2 * j + 1];
						ranking[2 * j] = swapIndex;
						ranking[2 * j + 1] = swapScore;
					}
				}
			}
			// At least one roll must exceed 0; otherwise best is still -1 here.
			best = ranking[2 * best];
		}
		if (record) {
			// Stores the pick under the current round's slot and counts how many times each pick
			// was made.
			saveData[137 + roundSlot(currentRound, 3)] = (byte) best;
			saveData[148 + best]++;
		}
		return best;
	}
}
