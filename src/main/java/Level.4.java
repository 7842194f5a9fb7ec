import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {
	private static void handleTeamSelect() {
		int team = cursorTeam;
		int rosterSize = itemCounts[team];
		runScript(screenId2, true);
		if (screenId2 == 4) {
			drawTextAt(messages[143 + divideByFive(team)], 4, 5, false);
			drawScriptItem(4, 10);
			drawScriptItem(4, 7);
			drawScriptItem(4, 6);
			// Neighbouring teams wrap around the 30 teams, so team 0 shows 29 and 1 beside it.
			drawSpriteFrame((team - 1 + 30) % 30, 4, 8, false);
			drawSpriteFrame((team + 1 + 30) % 30, 4, 9, false);
			drawScriptItem(4, 11);
			drawSpriteFrame(team, 4, 12, false);
			if (!autoPlay) {
				drawScriptItem(4, 13);
				drawScriptItem(4, 14);
				drawScriptItem(4, 45);
			} else {
				drawTextAt(messages[312], 4, 45, false);
			}
			for (int row = 0; row < itemCount && row + scrollOffset < rosterSize; row++) {
				int index = row + scrollOffset;
				int playerId = sumPageSizes(team) + index;
				drawTextAt(labels2[playerId], 4, 23 + row, false);
				drawTextAt(labels[seasonData[0][index][0]], 4, 29 + row, false);
			}
			// Scroll arrows
			if (cursorIndex > 0 || scrollOffset > 0) {
				drawScriptItem(4, 35);
			}
			if (scrollOffset + itemCount < rosterSize) {
				drawScriptItem(4, 36);
			}
			// Mode 16 shows roster byte 7 with label 123; other modes show byte 5 with label 121.
			byte rating = seasonData[0][cursorIndex + scrollOffset][gameMode == 16 ? 7 : 5];
			int labelIndex = gameMode == 16 ? 123 : 121;
			drawTextAt(messages[labelIndex], 4, 38, false);
			highlightColor = levelColor(rating);
			drawTextAt("" + rating, 4, 39, false);
			highlightColor = -1;
			drawScriptItem(4, 40);
			int bounds = packedItemPosition(4, 41);
			// Rating bar, clipped to half the rating in pixels
			graphics.setClip(bounds & 0xffff, (bounds & ~0xffff) >> 16, rating * 50 / 100, 4);
			drawScriptItem(4, 41);
			// Restores the full 240x320 clip so that later draws are not cut to the rating bar.
			graphics.setClip(0, 0, 240, 320);
			activeSheet.applyTuning(seasonData[0][cursorIndex + scrollOffset]);
			((Entity) activeSheet).spriteIndex = activeSheet.spriteBase;
			((Entity) activeSheet).rosterIndex = cursorIndex + scrollOffset;
			drawPlayerPortrait(packedItemPosition(4, 43), sumPageSizes(cursorTeam) + cursorIndex + scrollOffset);
			if (hasPendingFlag(20492) && !autoPlay) {
				cursorIndex = 0;
				scrollOffset = 0;
				// Adding 30 before subtracting keeps the result non-negative, so stepping back
				// from team 0 gives 29.
				cursorTeam = (hasPendingFlag(4100) ? cursorTeam + 30 - 1 : cursorTeam + 1) % 30;
				showTeamScreen(cursorTeam, 4, 0);
			}
			moveCursorWrap(rosterSize);
		} else if (screenId2 == 45) {
			// The number of visible slots comes from saveBuffer[14] plus one, capped at the 5 slots
			// drawn. Slots past it get element 17.
			itemCount = saveBuffer[14] + 1;
			if (itemCount > 5) {
				itemCount = 5;
			}
			// The row pitch is the y gap between the first two slot elements. Each slot then
			// shifts the shared elements down by slot times this pitch.
			int rowHeight = (packedItemPosition(45, 12) >> 16 & 0xffff) - (packedItemPosition(45, 11) >> 16 & 0xffff);
			for (int slot = 0; slot < 5; slot++) {
				drawTextAt(null, 45, 11 + slot, slot == cursorIndex);
				highlightColor = -1;
				offsetY = rowHeight * slot;
				if (slot >= itemCount) {
					drawScriptItem(45, 17);
				} else if (slot == saveBuffer[16]) {
					drawScriptItem(45, 16);
				}
				// Resets the offset so that draws after the loop are not shifted.
				offsetY = 0;
			}
		} else if (screenId2 == 43) {
			itemCount = saveBuffer[15] + 1;
			if (itemCount > 8) {
				itemCount = 8;
			}
			int rowHeight = (packedItemPosition(43, 15) >> 16 & 0xffff) - (packedItemPosition(43, 14) >> 16 & 0xffff);
			for (int slot = 0; slot < 8; slot++) {
				drawTextAt(null, 43, 14 + slot, slot == cursorIndex);
				highlightColor = -1;
				offsetY = rowHeight * slot;
				if (slot >= itemCount) {
					drawScriptItem(43, 23);
				} else if (slot == saveBuffer[17]) {
					drawScriptItem(43, 22);
				}
				offsetY = 0;
			}
		}
		if (hasPendingFlag(2105360)) {
			boolean startMatch = false;
			if (screenId2 == 9) {
				if (cursorIndex == 0) {
					gameMode = 8;
				} else if (cursorIndex == 1) {
					gameMode = 16;
				}
				showTeamScreen(0, 4, 0);
			} else if (screenId2 == 4) {
				fadeStep = sumPageSizes(team) + cursorIndex + scrollOffset;
				if (gameMode == 16) {
					if (!autoPlay) {
						changeScreen(45, 0);
					} else {
						mapIndex = selectedMode == 0 ? 0 : selectedMode == 1 ? 2 : 4;
						startMatch = true;
					}
				} else if (!autoPlay) {
					changeScreen(43, 0);
				} else {
					mapIndex = selectedMode == 0 ? 0 : selectedMode == 1 ? 3 : 7;
					startMatch = true;
				}
			} else {
				mapIndex = cursorIndex;
				startMatch = true;
			}
			if (startMatch) {
				busyFlag = 0;
				phase = 0;
				if (gameMode == 8) {
					changeScreen(25, 0);
					// Re-rolls until the opponent is not the selected player. The pool must
					// therefore hold at least one other player, or this never ends.
					do {
						endSlot = pickOpponent(0);
					} while (endSlot == fadeStep);
					// In a non-league match at the level stored in saveBuffer[17], that byte is set
					// to 100 and the save is written at once.
					if (!autoPlay && saveBuffer[17] == mapIndex) {
						saveBuffer[17] = 100;
						saveOrLoad(true);
					}
					flipped = true;
				} else if (gameMode == 16) {
					do {
						endSlot = pickOpponent(1);
					} while (endSlot == fadeStep);
					changeScreen(saveBuffer[10] == 0 ? 16 : 25, 0);
					if (!autoPlay && saveBuffer[16] == mapIndex) {
						saveBuffer[16] = 100;
						saveOrLoad(true);
					}
					flipped = true;
				}
				// Home is always the user's selected player's team and away the opponent's.
				cursorX3 = findPageIndex(fadeStep);
				cursorY5 = findPageIndex(endSlot);
			}
			Sound.playEffect(13);
			return;
		}
		if (hasPendingFlag(1048576)) {
			if (screenId2 == 9) {
				changeScreen(27, 0);
			} else if (screenId2 == 4) {
				if (autoPlay) {
					openSubMenu(hudLimit, 0);
					gameMode = 4;
					autoPlay = false;
				} else {
					changeScreen(9, 0);
				}
			} else if (screenId2 == 45 || screenId2 == 43) {
				showTeamScreen(0, 4, 0);
			}
			resetInput();
			return;
		}
		// The roster screen handles its own navigation through moveCursorWrap above.
		if (screenId2 != 4) {
			moveCursorVertical();
		}
	}

	// Picks a random opponent player id from the pool for the given mode
	private static int pickOpponent(int mode) {
		byte[] pool = Fighter.randomOpponents;
		if (mode == 1) {
			pool = Fighter.rankedOpponents;
		}
		// The pool holds (team, roster index) byte pairs, so it has length / 2 entries. A
		// non-league mode-1 pick is confined to the entries starting at aiLevel * 2.
		int entry = !autoPlay && mode == 1 ? Entity.randomRange(0, 2) + mapIndex * 2 : Entity.randomRange(0, pool.length / 2);
		return sumPageSizes(pool[2 * entry]) + pool[2 * entry + 1];
	}

	private static void handleSeasonMenu() {
		drawBackground(false);
		graphics.setColor(0);
		graphics.fillRect(0, 306, 20, 14);
		runScript(8, true);
		drawTextAt(messages[263], 8, 4, false);
		if (hasPendingFlag(2105360)) {
			if (cursorIndex == 0) {
				initBattle();
				initEntities();
				initPlayers();
				screenId = 5;
				savedTime = lastTickTime;
			} else {
				nextScreen = 5;
				flagA = true;
				backAllowed = true;
				cursorX = 27;
				cursorY = -1;
				setState(8);
				resetInput();
			}
			Sound.playEffect(13);
			refreshDisplay();
		}
		moveCursorStep();
	}

	private static void handleBoxScore() {
		if (confirmState != 0) {
			Sound.playMusic(difficulty != 1 ? 5 : 6, true);
		}
		runScript(31, true);
		drawTextAt(labelsB[animFrame * 3], 31, 5, false);
		drawSpriteFrame(animFrame, 31, 6, false);
		if (gameMode == 4) {
			drawTextAt(dateString(hudLimit), 31, 10, false);
		}
		int ownTeam = activeSide;
		int otherTeam = activeSide == cursorX3 ? cursorY5 : cursorX3;
		int side = animFrame == cursorX3 ? 0 : 1;
		drawTextAt(labelsB[otherTeam * 3 + 1], 31, 18, false);
		drawTextAt(labelsB[ownTeam * 3 + 1], 31, 19, false);
		if (!statusFlag) {
			for (int period = 0; period <= 3; period++) {
				drawScriptItem(31, 11 + period);
			}
			for (int period = 0; period <= difficulty; period++) {
				// The extra period headers for periods 4 and 5 are drawn only once the match has
				// reached them.
				if (period == 4 || period == 5) {
					drawScriptItem(31, 8 + period - 4);
					drawScriptItem(31, 11 + period);
				}
				drawTextAt("" + teamStat(1 + period, otherTeam == cursorX3), 31, 20 + period, false);
				drawTextAt("" + teamStat(1 + period, ownTeam == cursorX3), 31, 27 + period, false);
			}
		}
		drawTextAt("" + teamStat(0, otherTeam == cursorX3), 31, 26, false);
		drawTextAt("" + teamStat(0, ownTeam == cursorX3), 31, 33, false);
		int rowHeight = (packedItemPosition(31, 43) >> 16 & 0xffff) - (packedItemPosition(31, 39) >> 16 & 0xffff);
		for (int row = 0; row + lastSelection < itemCounts[animFrame] && row < 9; row++) {
			if ((row + lastSelection) % 2 == 1) {
				highlightColor = 4;
			}
			int index = row + lastSelection;
			// Away entries of positions sit at 15 and up and hold values offset by 15.
			// Subtracting 15 turns them back into roster indices.
			int player = positions[side == 0 ? index : index + 15] - (side == 0 ? 0 : 15);
			int nameId = readUShortBE(textData[side], 12 + player * 2);
			offsetY = row * rowHeight;
			drawTextAt(labels2[nameId], 31, 39, false);
			// Only 3 of the 11 stat columns are shown at once, so bonusTimer stays in 0..8.
			for (int column = 0; column < 3 && column + bonusTimer < 11; column++) {
				highlightColor = -1;
				if (row == 0) {
					drawTextAt(messages[417 + bonusTimer + column], 31, 35 + column, false);
				}
				if ((row + lastSelection) % 2 == 1) {
					highlightColor = 4;
				}
				int stat = column + bonusTimer;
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
				drawTextAt(value, 31, 40 + column, false);
				highlightColor = -1;
				if (row == 0) {
					String total = "";
					if (stat >= 1 && stat <= 3) {
						total = candidates[side * 31 + 9 + (stat - 1) * 2] + "-" + candidates[side * 31 + 8 + (stat - 1) * 2];
					} else if (stat == 10) {
						total = "" + candidates[side * 31];
					} else if (stat != 0) {
						total = "" + candidates[side * 31 + 14 + stat - 4];
					}
					drawTextAt(total, 31, 50 + column, false);
					String percent = "";
					if (stat >= 1 && stat <= 3 && candidates[side * 31 + 8 + (stat - 1) * 2] != 0) {
						// The percentage is kept in tenths, e.g. 7 made of 12 gives 583, shown as
						// "58.3". The check above skips it when there are no attempts.
						int permille = candidates[side * 31 + 9 + (stat - 1) * 2] * 1000 / candidates[side * 31 + 8 + (stat - 1) * 2];
						percent = permille / 10 + "." + permille % 10;
					}
					drawTextAt(percent, 31, 53 + column, false);
				}
			}
		}
		offsetY = 0;
		// Scroll arrows
		if (lastSelection > 0) {
			drawScriptItem(31, 46);
		}
		// Nine rows are shown, so the largest row offset is the roster size minus 9.
		if (lastSelection < itemCounts[animFrame] - 9) {
			drawScriptItem(31, 47);
		}
		if (bonusTimer > 0) {
			drawScriptItem(31, 44);
		}
		if (bonusTimer + 3 < 11) {
			drawScriptItem(31, 45);
		}
		drawScriptItem(31, confirmState == 0 ? 4 : 3);
		if (hasPendingFlag(2105360) && (confirmState == 2 || confirmState == 1)) {
			Sound.playEffect(13);
			if (confirmState == 2) {
				resetPreview();
				activeSheet.applyTuning(seasonData[0][cachedIndex]);
				((Entity) activeSheet).spriteIndex = activeSheet.spriteBase + 0;
				((Entity) activeSheet).rosterIndex = cachedIndex;
				Sound.stopMusic();
				changeScreen(0, 0);
				return;
			}
			if (confirmState == 1) {
				Sound.stopMusic();
				actorScreenY |= 0x10;
				setFlow(2);
				screenId = 5;
				actorScreenY |= 0x10;
				return;
			}
		} else {
			if (hasPendingFlag(1048576) && confirmState == 0) {
				changeScreen(23, 0);
				Sound.stopMusic();
				return;
			}
			if (hasPendingFlag(262144)) {
				animFrame = animFrame == cursorX3 ? cursorY5 : cursorX3;
				return;
			}
			if (hasPendingFlag(1025)) {
				lastSelection = lastSelection > 0 ? lastSelection - 1 : 0;
				return;
			}
			if (hasPendingFlag(65538)) {
				lastSelection = lastSelection < itemCounts[animFrame] - 9 ? lastSelection + 1 : itemCounts[animFrame] - 9;
				return;
			}
			if (hasPendingFlag(4100)) {
				bonusTimer = bonusTimer > 0 ? bonusTimer - 1 : 0;
				return;
			}
			if (hasPendingFlag(16392)) {
				bonusTimer = bonusTimer + 3 < 11 ? bonusTimer + 1 : 8;
			}
		}
	}

	// Adds to a stat of a player and of that player's team; stat 0 is points
	static void addStat(int player, int stat, int amount) {
		if (player != -1) {
			if (stat == 0) {
				int scoringTeam;
				if (((Entity) sprites2[player]).team) {
					// The shown score is taken before this point is added, and its timer set to
					// 24.
					hudLeft = candidates[0];
					effectVolume = 24;
					scoringTeam = 0;
				} else {
					hudRight = candidates[31];
					brightness = 24;
					scoringTeam = 1;
				}
				cursorColumn = scoringTeam;
				// Points also go into the per-period slot difficulty + 1, so period 0 uses slot
				// 1. Slot 0 keeps the match total.
				candidates[difficulty + 1 + (((Entity) sprites2[player]).team ? 0 : 31)] += amount;
				bandCoords[difficulty + 1 + (((Entity) sprites2[player]).team ? ((Entity) sprites2[player]).rosterIndex : ((Entity) sprites2[player]).rosterIndex + 15) * 31] += amount;
			}
			candidates[stat + (((Entity) sprites2[player]).team ? 0 : 31)] += amount;
			bandCoords[(((Entity) sprites2[player]).team ? ((Entity) sprites2[player]).rosterIndex : ((Entity) sprites2[player]).rosterIndex + 15) * 31 + stat] += amount;
		}
	}

	private static int teamStat(int stat, boolean home) {
		return candidates[(home ? 0 : 31) + stat];
	}

	private static int playerStat(int stat, int player, boolean home) {
		return bandCoords[((home ? 0 : 15) + player) * 31 + stat];
	}

	private static void handlePlayerDetail() {
		if (screenId2 == 44) {
			drawRankingScreen(hudLimit, cursorX3);
		} else {
			runScript(0, screenId2 == 0);
			int team = cursorX3;
			int nameId = readUShortBE(textData[0], 12 + cachedIndex * 2);
			drawTextAt(labels2[nameId], 0, 5, false);
			drawSpriteFrame(team, 0, 24, false);
			for (int stat = 0; stat <= 9; stat++) {
				String value;
				if (stat == 0) {
					value = "" + playerStat(0, cachedIndex, true);
				} else if (stat >= 1 && stat <= 3) {
					value = playerStat(9 + (stat - 1) * 2, cachedIndex, true) + "-" + playerStat(8 + (stat - 1) * 2, cachedIndex, true);
				} else {
					value = "" + bandCoords[cachedIndex * 31 + 15 + stat - 4];
				}
				drawTextAt(value, 0, 15 + stat, false);
			}
			drawPlayerPortrait(packedItemPosition(0, 26), nameId);
			if (screenId2 == 54) {
				drawOverlay();
			}
		}
		if (hasPendingFlag(2105360)) {
			boolean leaveScreen = true;
			if (gameMode == 4) {
				// In league mode the standings screen 44 comes first whenever the round's array
				// length divided by 4 is not 1. Confirming there moves on.
				if (screenId2 != 44 && collectEntries(hudLimit, false).length / 4 != 1) {
					changeScreen(44, 0);
					leaveScreen = false;
				} else {
					hudLimit = currentIndex;
					if (currentIndex > debugLevel) {
						groupIndex = flagAj ? audioChannel - 1 : audioChannel;
						changeScreen(47, bracketPosition(groupIndex, cursorX3));
						screenId = 44;
					} else if (currentIndex == debugLevel) {
						changeScreen(37, divideByFifteen(cursorX3));
					} else {
						advanceDay(1);
					}
				}
			}
			if (leaveScreen) {
				Sound.stopMusic();
				if (gameMode != 4) {
					changeScreen(27, 0);
				}
				// The match rosters and stats are dropped on leaving, so they must be loaded again
				// before the next match.
				seasonData = (byte[][][]) null;
				textData = (byte[][]) null;
				teamStats_release();
			}
		}
	}

	private static void teamStats_release() {
		candidates = null;
		bandCoords = null;
		positions = null;
		inventory = null;
	}

	// Picks a player of the team: by match stats, or by weighted random over starters ranked by attributes
	private static int pickBestPlayer(int team, boolean random, boolean record) {
		int best = -1;
		int count = itemCounts[team];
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
			loadPortraits(team, -1, false);
			int[] ranking = new int[10];
			// Only the first five roster entries are ranked, each by the sum of its seven
			// attribute bytes 4..10.
			for (int i = 0; i < 5; i++) {
				ranking[i * 2] = i;
				for (int j = 0; j < 7; j++) {
					ranking[i * 2 + 1] += seasonData[0][i][4 + j];
				}
			}
			int[] rolls = new int[5];
			for (int i = 0; i < 5; i++) {
				rolls[i] = Entity.randomRange(0, sizeTable[i]);
			}
			int bestRoll = 0;
			// A selection sort runs inside the same loop, so the ranking is fully ordered by the
			// time best is mapped. best is a rank position: rank 0 is the highest attribute sum
			// and uses sizeTable[0].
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
			saveBuffer[137 + dateField(currentIndex, 3)] = (byte) best;
			saveBuffer[148 + best]++;
		}
		return best;
	}
}
