import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Level extends Canvas implements Runnable {
    public static final int[] menuItemCounts = {2, 2, 2, 2, 3, 2};
    public static final int[] layoutTable;
    public static final int[] colorTable;
    public static final int[] positionTable;
    public static final int[] sizeTable;
    public static int dayOutcome;
    static int selectedIndex;
    static int scrollTop;
    static int scrollBottom;
    public static int screenWidth;
    public static int screenHeight;
    public static int userTeam;
    public static int screenId;
    public static boolean repaintNeeded;
    static final int[] teamColors;
    static int[] workValues;
    static final int[] conferenceOffsets;
    static byte[][][] spriteFrames;
    static String[] texts;
    static int gameState;
    static boolean eventNoticePending;
    static Actor firstActor;
    static boolean keyLocked;
    static boolean fastForward;
    public static String statusText;
    static short[] teamStats;
    static boolean[] keyStates;
    static int animFrame;
    static int animTimer;
    static Actor secondActor;
    public static short selectedItem;
    public static int dateFormat;
    static int popupType;
    static short[] dayScheduleIndex;
    static byte[] schedule;
    static byte[] scheduleBackup;
    static boolean roundChanged;
    public static byte[] playoffResults;
    public static int currentDay;
    public static int simDay;
    public static int seasonEndDay;
    public static int startYear;
    public static int startMonth;
    public static int startDayOfMonth;
    public static int startWeekday;
    public static int playoffStartDay;
    public static int[] roundStartDays;
    public static int firstEventDay;
    public static int secondEventDay;
    public static int thirdEventDay;
    static final boolean[] homeCourtPattern;
    static final boolean[] finalsHomeCourtPattern;
    public static byte[][] teamRecords;
    public static final byte[] monthLengths;
    static RecordStore recordStore;
    static RecordEnumeration recordEnumeration;
    static byte[] saveData;

    // Plays every game of the given day that does not involve skipTeam.
    private static void playOtherGames(int day, int skipTeam) {
        int[] games;
        if ((games = gamesOfDay(day, true)) == null) {
            return;
        }
        for (int game = 0; game < games.length / 4; game++) {
            // Games come in groups of four ints, with the two teams at entries 0 and 2. An away
            // team of -1 is skipped. A skipTeam of -1 plays every game.
            if (games[game * 4 + 0] != skipTeam && games[game * 4 + 2] != skipTeam && games[game * 4 + 2] != -1) {
                int[] score = playGame(games[game * 4 + 0], games[game * 4 + 2]);
                // Results are stored by the day's schedule index halved plus the game's position
                // on that day.
                storeResult(dayScheduleIndex[day * 2 + 1] / 2 + game, score[0], score[1]);
            }
        }
    }

    private static int eventIndex(int day) {
        if (day == firstEventDay) {
            return 1;
        }
        if (day == secondEventDay) {
            return 2;
        }
        if (day == thirdEventDay) {
            return 3;
        }
        return 0;
    }

    private static boolean isSpecialScreen() {
        // True in states 8 and 16, in state 4 on the third event day, and on screens 30 and 31.
        if (gameState != 8 && gameState != 16 && (gameState != 4 || eventIndex(currentDay) != 3) && screenId != 31 && screenId != 30) {
            return false;
        }
        return true;
    }

    private static void setCurrentDay(int day) {
        // roundChanged is only recomputed once in the playoffs. It becomes true only for a one-day
        // step that crosses into a new round.
        if (currentDay >= playoffStartDay && day != -1) {
            roundChanged = false;
            if (roundOfDay(currentDay) != roundOfDay(day) && day - currentDay == 1) {
                roundChanged = true;
            }
        }
        currentDay = day;
        // The day is stored in the save bytes before any processing, so a save during the steps
        // below keeps the new day.
        storeInt(saveData, 37, day);
        if (day == -1) {
            // Season reset: clear the playoff results and restore the original playoff schedule.
            if (schedule != null) {
                for (int i = 0; i < playoffResults.length; i++) {
                    playoffResults[i] = 0;
                }
                // Restores the playoff part of the schedule from its backup, starting at the entry
                // of the first playoff day.
                System.arraycopy(scheduleBackup, 0, schedule, dayScheduleIndex[playoffStartDay * 2 + 1], scheduleBackup.length);
                teamRecords = (byte[][]) null;
            }
            return;
        }
        if (day > 0 && day <= playoffStartDay) {
            processDay(currentDay);
        }
        if (dateField(currentDay, 3) == 0 && currentDay < playoffStartDay) {
            weeklyUpdate(0);
        } else if (currentDay == playoffStartDay) {
            weeklyUpdate(1);
        } else if (currentDay == roundStartDays[3]) {
            for (int i = 148; i < 163; i++) {
                saveData[148 + i] = 0;
            }
        }
        if (currentDay == playoffStartDay) {
            setupPlayoffs(1);
            // Marks the later-round bracket slots of both conferences as empty.
            for (int i = 8; i < 15; i++) {
                saveData[107 + i] = -1;
                saveData[107 + i + 15] = -1;
            }
        }
        if (currentDay >= playoffStartDay) {
            updatePlayoffs(false);
        }
    }

    private static void advanceDay(int mode) {
        // The day after the first or second event shows popup 7 and does not advance while a
        // notice is pending.
        if (simDay != firstEventDay + 1 && simDay != secondEventDay + 1 || !eventNoticePending) {
            userTeam = saveData[40];
            // Save byte 18 makes this popup appear once per season. The method returns before
            // simulating, so the next call advances normally.
            if (simDay == thirdEventDay + 1 && saveData[18] == 0) {
                popupType = 8;
                showScreen(34, 0);
                saveData[18] = 1;
                saveOrLoad(true);
                return;
            }
            if (simDay <= seasonEndDay) {
                int event = eventIndex(simDay);
                simulateDay(simDay, 0);
                if (event != 1 && event != 2) {
                    // A day without a user game is finished here: other games are played, the day
                    // moves on and the state is saved. With a user game, the day is left for
                    // screen 41.
                    if (userGame(simDay, userTeam) == null) {
                        playOtherGames(simDay, -1);
                        setCurrentDay(simDay + 1);
                        showScreen(44, 0);
                        dayOutcome = 4;
                        saveOrLoad(true);
                        return;
                    }
                    dayOutcome = 1;
                    showScreen(41, 0);
                    return;
                }
                dayOutcome = 7;
                showScreen(8, 0);
                return;
            }
            if (mode > 0) {
                if (mode == 1) {
                    advancePlayoffs();
                    return;
                }
                if (mode == 2) {
                    simulateDay(currentDay, 0);
                }
            }
            return;
        }
        popupType = 7;
        showScreen(34, 0);
    }

    // Returns a part of the date that lies dayOffset days from the start date:
    // 0 = month, 1 = day of month, 2 = year, 3 = weekday.
    private static int dateField(int dayOffset, int field) {
        if (field == 3) {
            // Gives 0 to 6 for offsets of zero or more.
            return (startWeekday + dayOffset) % 7;
        }
        int day = startDayOfMonth;
        int month = startMonth;
        int resultDay = startDayOfMonth;
        if (dayOffset >= 0) {
            while (dayOffset > 0) {
                // Days here are zero-based within the month, and monthLengths is indexed by month,
                // which can pass 11 into the following year. Example: starting on index 28 of a
                // 31-day month, offset 5 uses 3 days to reach the next month, then resultDay 2,
                // the 3rd of that month.
                if (dayOffset - (monthLengths[month] - day) < 0) {
                    resultDay = day + dayOffset;
                    break;
                }
                dayOffset -= monthLengths[month] - day;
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
                    day = monthLengths[month];
                    continue;
                }
                resultDay = day + dayOffset;
                break;
            }
        }
        if (field == 2) {
            // A month index of 12 or more means the year after startYear.
            if (month < 12) {
                return startYear;
            }
            return startYear + 1;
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
        int firstIndex = lookupIndex(teams[0], 0, null) + (round == 3 ? 0 : 8 * conference);
        int secondIndex = lookupIndex(teams[1], 0, null) + 8 * conference;
        // The team with the higher value in column 1 of teamRecords gets home court on the
        // pattern's true games. On a tie, the first bracket team gets it.
        int better = 0;
        if (teamRecords[secondIndex][1] > teamRecords[firstIndex][1]) {
            better = 1;
        }
        boolean betterAtHome = round < 3 ? homeCourtPattern[game] : finalsHomeCourtPattern[game];
        matchup[0] = teams[betterAtHome ? better : 1 - better];
        matchup[1] = teams[betterAtHome ? 1 - better : better];
        return matchup;
    }

    private static int bracketPosition(int round, int team) {
        int offset = roundOffset(round);
        if (round < 3) {
            int conference = conferenceOf(team);
            int size = 1 << 3 - round;
            for (int i = 0; i < size; i++) {
                if (saveData[107 + offset + i + conference * 15] == team) {
                    // Folds the slot so that paired slots share a position. For 8 slots, 0..3 map
                    // to 0..3 and 4..7 map to 3..0. Conference 1 is mirrored, so 0..3 map to 7..4.
                    int position = i < size / 2 ? i : size - i - 1;
                    if (conference == 1) {
                        position = i < size / 2 ? size - i - 1 : i;
                    }
                    return position;
                }
            }
        } else if (saveData[107 + offset] == team || saveData[107 + offset + 15] == team) {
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
                return saveData[107 + offset + slot + conference * 15];
            }
            // Pairs a slot with its mirror in the same round. In round 0, slot 1 meets slot 6.
            return saveData[107 + (1 << 3 - round) - slot - 1 + offset + conference * 15];
        }
        // The finals take one team from each conference's last slot.
        return saveData[107 + offset + (first ? 0 : 15)];
    }

    private static void resetSaveData() {
        // The sound and vibration options survive a full reset.
        boolean soundOption = saveData[11] == 1;
        boolean vibrationOption = saveData[12] == 1;
        saveData = new byte[2839];
        saveData[11] = soundOption ? (byte) 1 : (byte) 0;
        saveData[12] = vibrationOption ? (byte) 1 : (byte) 0;
        saveData[5] = (byte) dateFormat;
        saveData[0] = 0;
        saveData[2] = 1;
        resetSeason(true);
    }

    private static void resetSeason(boolean full) {
        if (full) {
            saveData[41] = 0;
            saveData[42] = 0;
            for (int i = 28; i <= 36; i++) {
                saveData[i] = 0;
            }
            // Save byte 40 is read back as userTeam.
            saveData[40] = 30;
            saveData[43] = 1;
        }
        saveData[39] = 0;
        for (int i = 45; i < 2839; i++) {
            saveData[i] = 0;
        }
        // These -1 markers must follow the clear of bytes 45 onward, which covers them.
        for (int i = 137; i < 144; i++) {
            saveData[i] = -1;
        }
        saveData[44] = -1;
        setCurrentDay(-1);
    }

    // Writes the save data to the record store when save is true, else reads it from there.
    static void saveOrLoad(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("NBA09", true);
            // With keepUpdated false, the enumeration does not show a record added in this same
            // call, so a new store is neither written nor read again here.
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (!recordEnumeration.hasNextElement()) {
                resetSaveData();
                saveData[11] = 1;
                saveData[12] = 1;
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            if (save) {
                if (recordEnumeration.hasNextElement()) {
                    int nextRecordId = recordEnumeration.nextRecordId();
                    recordStore.setRecord(nextRecordId, saveData, 0, saveData.length);
                }
            } else if (recordEnumeration.hasNextElement()) {
                int nextRecordId = recordEnumeration.nextRecordId();
                // The stored record must not be longer than saveData.
                recordStore.getRecord(nextRecordId, saveData, 0);
            }
            recordStore.closeRecordStore();
            recordEnumeration.destroy();
            recordStore = null;
            recordEnumeration = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
