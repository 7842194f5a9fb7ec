import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Level extends Canvas implements Runnable {
    // Plays every game of the given day that does not involve skipTeam.
    private static void playOtherGames(int day, int skipTeam) {
        int[] games;
        if ((games = collectEntries(day, true)) == null) {
            return;
        }
        for (int game = 0; game < games.length / 4; game++) {
            // Games come in groups of four ints, with the two teams at entries 0 and 2. An away
            // team of -1 is skipped. A skipTeam of -1 plays every game.
            if (games[game * 4 + 0] != skipTeam && games[game * 4 + 2] != skipTeam && games[game * 4 + 2] != -1) {
                int[] score = pickTwoIndices(games[game * 4 + 0], games[game * 4 + 2]);
                // Results are stored by the day's schedule index halved plus the game's position
                // on that day.
                storePair(hudCoords[day * 2 + 1] / 2 + game, score[0], score[1]);
            }
        }
    }

    private static int eventIndex(int day) {
        if (day == audioVolume) {
            return 1;
        }
        if (day == audioPan) {
            return 2;
        }
        if (day == audioPitch) {
            return 3;
        }
        return 0;
    }

    private static boolean isSpecialScreen() {
        // True in states 8 and 16, in state 4 on the third event day, and on screens 30 and 31.
        if (gameMode != 8 && gameMode != 16 && (gameMode != 4 || eventIndex(currentIndex) != 3) && activeSide != 31 && activeSide != 30) {
            return false;
        }
        return true;
    }

    private static void setCurrentDay(int day) {
        // flagAj is only recomputed once in the playoffs. It becomes true only for a one-day
        // step that crosses into a new round.
        if (currentIndex >= debugLevel && day != -1) {
            flagAj = false;
            if (findSegment(currentIndex) != findSegment(day) && day - currentIndex == 1) {
                flagAj = true;
            }
        }
        currentIndex = day;
        // The day is stored in the save bytes before any processing, so a save during the steps
        // below keeps the new day.
        writeShortBE(saveBuffer, 37, day);
        if (day == -1) {
            // Season reset: clear the playoff results and restore the original playoff schedule.
            if (debugBuffer != null) {
                for (int i = 0; i < paletteA.length; i++) {
                    paletteA[i] = 0;
                }
                // Restores the playoff part of the schedule from its backup, starting at the entry
                // of the first playoff day.
                System.arraycopy(boardBackup, 0, debugBuffer, hudCoords[debugLevel * 2 + 1], boardBackup.length);
                itemData = (byte[][]) null;
            }
            return;
        }
        if (day > 0 && day <= debugLevel) {
            solveLayout(currentIndex);
        }
        if (dateField(currentIndex, 3) == 0 && currentIndex < debugLevel) {
            assignSlots(0);
        } else if (currentIndex == debugLevel) {
            assignSlots(1);
        } else if (currentIndex == nameLengths[3]) {
            // Clears the best-player tally (bytes 148..162) when the finals start.
            for (int i = 148; i < 163; i++) {
                saveBuffer[i] = 0;
            }
        }
        if (currentIndex == debugLevel) {
            copyLayout(1);
            // Marks the later-round bracket slots of both conferences as empty.
            for (int i = 8; i < 15; i++) {
                saveBuffer[107 + i] = -1;
                saveBuffer[107 + i + 15] = -1;
            }
        }
        if (currentIndex >= debugLevel) {
            buildTileMap(false);
        }
    }

    private static void advanceDay(int mode) {
        // The day after the first or second event shows popup 7 and does not advance while a
        // notice is pending.
        if (hudLimit != audioVolume + 1 && hudLimit != audioPan + 1 || !autoPlay) {
            cursorX3 = saveBuffer[40];
            // Save byte 18 makes this popup appear once per season. The method returns before
            // simulating, so the next call advances normally.
            if (hudLimit == audioPitch + 1 && saveBuffer[18] == 0) {
                bonusType = 8;
                changeScreen(34, 0);
                saveBuffer[18] = 1;
                saveOrLoad(true);
                return;
            }
            if (hudLimit <= hudScale) {
                int event = eventIndex(hudLimit);
                openSubMenu(hudLimit, 0);
                if (event != 1 && event != 2) {
                    // A day without a user game is finished here: other games are played, the day
                    // moves on and the state is saved. With a user game, the day is left for
                    // screen 41.
                    if (findEntry(hudLimit, cursorX3) == null) {
                        playOtherGames(hudLimit, -1);
                        setCurrentDay(hudLimit + 1);
                        changeScreen(44, 0);
                        frameTicks = 4;
                        saveOrLoad(true);
                        return;
                    }
                    frameTicks = 1;
                    changeScreen(41, 0);
                    return;
                }
                frameTicks = 7;
                changeScreen(8, 0);
                return;
            }
            if (mode > 0) {
                if (mode == 1) {
                    openMainMenu();
                    return;
                }
                if (mode == 2) {
                    openSubMenu(currentIndex, 0);
                }
            }
            return;
        }
        bonusType = 7;
        changeScreen(34, 0);
    }

    // Returns a part of the date that lies dayOffset days from the start date:
    // 0 = month, 1 = day of month, 2 = year, 3 = weekday.
    private static int dateField(int dayOffset, int field) {
        if (field == 3) {
            // Gives 0 to 6 for offsets of zero or more.
            return (buildRevision + dayOffset) % 7;
        }
        int day = buildDay;
        int month = buildMonth;
        int resultDay = buildDay;
        if (dayOffset >= 0) {
            while (dayOffset > 0) {
                // Days here are zero-based within the month, and monthDays is indexed by month,
                // which can pass 11 into the following year. Example: starting on index 28 of a
                // 31-day month, offset 5 uses 3 days to reach the next month, then resultDay 2,
                // the 3rd of that month.
                if (dayOffset - (monthDays[month] - day) < 0) {
                    resultDay = day + dayOffset;
                    break;
                }
                dayOffset -= monthDays[month] - day;
                month++;
                // An offset that lands exactly on a month boundary gives the first day of the new
                // month.
                if (dayOffset == 0) {
                    resultDay = 0;
                    break;
                }
                day = 0;
            }
        } else {
            while (dayOffset < 0) {
                if (dayOffset + day < 0) {
                    dayOffset += day;
                    month--;
                    day = monthDays[month];
                    continue;
                }
                resultDay = day + dayOffset;
                break;
            }
        }
        if (field == 2) {
            // A month index of 12 or more means the year after buildYear.
            if (month < 12) {
                return buildYear;
            }
            return buildYear + 1;
        }
        if (field == 1) {
            return resultDay;
        }
        if (field == 0) {
            if (month < 12) {
                return month;
            }
            return month - 12;
        }
        return -1;
    }

    private static String dateString(int dayOffset) {
        return formatDate(dateField(dayOffset, 2), dateField(dayOffset, 0) + 1, dateField(dayOffset, 1) + 1);
    }

    private static String formatDate(int year, int month, int day) {
        String separator = "";
        if (dateFormat == 0 || dateFormat == 2 || dateFormat == 4 || dateFormat == 1) {
            separator = "/";
        } else if (dateFormat == 3 || dateFormat == 6 || dateFormat == 9 || dateFormat == 7 || dateFormat == 8 || dateFormat == 10) {
            separator = ".";
        } else if (dateFormat == 5) {
            separator = "-";
        }
        if (dateFormat == 0) {
            return (month < 10 ? "0" : "") + month + separator + (day < 10 ? "0" : "") + day + separator + year;
        }
        if (dateFormat == 10) {
            return year + separator + (month < 10 ? "0" : "") + month + separator + (day < 10 ? "0" : "") + day;
        }
        if (dateFormat == 4) {
            return day + separator + month + separator + year;
        }
        // Any other format value gives day, month, year with no separator.
        return (day < 10 ? "0" : "") + day + separator + (month < 10 ? "0" : "") + month + separator + year;
    }

    // Decodes a packed playoff game (bit 7 conference, bits 5-6 series slot, bits 2-4 game number,
    // bits 0-1 round) into the home and the away team.
    private static byte[] decodeMatchup(int code) {
        byte[] matchup = new byte[2];
        byte[] teams = new byte[2];
        // Example: 0xA5 gives conference 1, slot 1, game 1, round 1.
        int conference = (code & 0x80) >> 7;
        int slot = (code & 0x60) >> 5;
        int game = (code & 0x1c) >> 2;
        int round = code & 3;
        teams[0] = (byte) bracketTeam(round, conference, slot, true);
        teams[1] = (byte) bracketTeam(round, conference, slot, false);
        int firstIndex = findIndex(teams[0], 0, null) + (round == 3 ? 0 : 8 * conference);
        int secondIndex = findIndex(teams[1], 0, null) + 8 * conference;
        // The team with the higher value in column 1 of itemData gets home court on the
        // pattern's true games. On a tie, the first bracket team gets it.
        int better = 0;
        if (itemData[secondIndex][1] > itemData[firstIndex][1]) {
            better = 1;
        }
        boolean betterAtHome = round < 3 ? dayFlags[game] : dayMask[game];
        matchup[0] = teams[betterAtHome ? better : 1 - better];
        matchup[1] = teams[betterAtHome ? 1 - better : better];
        return matchup;
    }

    private static int bracketPosition(int round, int team) {
        int offset = roundOffset(round);
        if (round < 3) {
            int conference = divideByFifteen(team);
            int size = 1 << 3 - round;
            for (int i = 0; i < size; i++) {
                if (saveBuffer[107 + offset + i + conference * 15] == team) {
                    // Folds the slot so that paired slots share a position. For 8 slots, 0..3 map
                    // to 0..3 and 4..7 map to 3..0. Conference 1 is mirrored, so 0..3 map to 7..4.
                    int position = i < size / 2 ? i : size - i - 1;
                    if (conference == 1) {
                        position = i < size / 2 ? size - i - 1 : i;
                    }
                    return position;
                }
            }
        } else if (saveBuffer[107 + offset] == team || saveBuffer[107 + offset + 15] == team) {
            return 0;
        }
        // The team is not in this round.
        return -1;
    }

    // Index of the first bracket slot of a round (8, 4, 2 and 1 slots per round).
    private static int roundOffset(int round) {
        int offset = 0;
        for (int i = 0; i < round; i++) {
            // Rounds 0 to 3 start at slots 0, 8, 12 and 14. Each conference block is 15 slots,
            // from byte 107 for conference 0 and byte 122 for conference 1.
            offset += 1 << 3 - i;
        }
        return offset;
    }

    private static int bracketTeam(int round, int conference, int slot, boolean first) {
        int offset = roundOffset(round);
        if (round < 3) {
            if (first) {
                return saveBuffer[107 + offset + slot + conference * 15];
            }
            // Pairs a slot with its mirror in the same round. In round 0, slot 1 meets slot 6.
            return saveBuffer[107 + (1 << 3 - round) - slot - 1 + offset + conference * 15];
        }
        // The finals take one team from each conference's last slot.
        return saveBuffer[107 + offset + (first ? 0 : 15)];
    }

    private static void resetSaveData() {
        // The sound and vibration options survive a full reset.
        boolean soundOption = saveBuffer[11] == 1;
        boolean vibrationOption = saveBuffer[12] == 1;
        saveBuffer = new byte[2839];
        saveBuffer[11] = soundOption ? (byte) 1 : (byte) 0;
        saveBuffer[12] = vibrationOption ? (byte) 1 : (byte) 0;
        saveBuffer[5] = (byte) dateFormat;
        saveBuffer[0] = 0;
        saveBuffer[2] = 1;
        resetSeason(true);
    }

    private static void resetSeason(boolean full) {
        if (full) {
            saveBuffer[41] = 0;
            saveBuffer[42] = 0;
            for (int i = 28; i <= 36; i++) {
                saveBuffer[i] = 0;
            }
            // Save byte 40 is read back as cursorX3.
            saveBuffer[40] = 30;
            saveBuffer[43] = 1;
        }
        saveBuffer[39] = 0;
        for (int i = 45; i < 2839; i++) {
            saveBuffer[i] = 0;
        }
        // These -1 markers must follow the clear of bytes 45 onward, which covers them.
        for (int i = 137; i < 144; i++) {
            saveBuffer[i] = -1;
        }
        saveBuffer[44] = -1;
        setCurrentDay(-1);
    }

    // Writes the save data to the record store when save is true, else reads it from there.
    static void saveOrLoad(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("NBA09", true);
            // With keepUpdated false, the enumeration does not show a record added in this same
            // call, so a new store is neither written nor read again here.
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (!recordEnum.hasNextElement()) {
                resetSaveData();
                saveBuffer[11] = 1;
                saveBuffer[12] = 1;
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            if (save) {
                if (recordEnum.hasNextElement()) {
                    int nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, saveBuffer, 0, saveBuffer.length);
                }
            } else if (recordEnum.hasNextElement()) {
                int nextRecordId = recordEnum.nextRecordId();
                // The stored record must not be longer than saveBuffer.
                recordStore.getRecord(nextRecordId, saveBuffer, 0);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
