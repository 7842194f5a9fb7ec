import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {

   private static void drawStatsScreen() {
      runScript(37, true);
      drawTextAt(messages[149 + cursorIndex], 37, 8, false);
      // packed positions hold x in the low and y in the high 16 bits
      int rowHeight = (packedItemPosition(37, 23) >> 16 & 0xffff) - (packedItemPosition(37, 14) >> 16 & 0xffff);
      Object none = null;
      // The leader is the first team in this group's 15-entry block, counted up to the smaller of
      // currentIndex and debugLevel.
      int[] leader = countMatches(paletteA[cursorIndex * 15], 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);

      for(int row = 0; row < 15 && row + cursorRow2 < 15; ++row) {
         byte team;
         if((team = paletteA[cursorIndex * 15 + row + cursorRow2]) == cursorX3) {
            highlightColor = 2;
         }

         offsetY = row * rowHeight;
         drawTextAt("" + (row + cursorRow2 + 1), 37, 14, false);
         drawTextAt(labelsB[team * 3 + 1], 37, 15, false);
         int[] record = countMatches(team, 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);
         drawTextAt("" + record[0], 37, 16, false);
         drawTextAt("" + record[1], 37, 17, false);
         drawTextAt(formatRatio(record[0], record[1]), 37, 18, false);
         // Games behind the leader: leader 10-4 and team 7-5 give (6 - 2) = 4, shown as "2"; a gap
         // of 3 shows "1.5".
         int gap = leader[0] - leader[1] - (record[0] - record[1]);
         drawTextAt("" + gap / 2 + (gap % 2 == 0?"":".5"), 37, 19, false);
         highlightColor = -1;
         int trend = 22;
         // Position 0 and position 1 are compared; an unchanged position keeps the default frame.
         int rankBefore = findIndex(team, 0, null);
         int rankNow = findIndex(team, 1, null);
         if(rankBefore < rankNow) {
            trend = 20;
         } else if(rankBefore > rankNow) {
            trend = 21;
         }

         // Trend frames are drawn only from round 2 on and only while currentIndex is below
         // debugLevel.
         if(currentIndex > 1 && currentIndex < debugLevel) {
            drawSpriteFrame(getRecordByte(37, trend), 37, 20, false);
         }
      }

      offsetY = 0;
      int backItem = 3;
      if(lastScreen == 33) {
         backItem = 4;
      }

      drawScriptItem(37, backItem);
      if(hasPendingFlag(1048576) && lastScreen == 33) {
         openMainMenu();
      } else if(hasPendingFlag(20492)) {
         // 20492 is 4100 | 16392, so either horizontal mask flips between the two lists.
         cursorIndex = cursorIndex == 0?1:0;
      } else if(hasPendingFlag(1025) && cursorRow2 > 0) {
         --cursorRow2;
      } else if(hasPendingFlag(65538) && cursorRow2 + 15 < 15) {
         ++cursorRow2;
      } else if(hasPendingFlag(2105360) && lastScreen != 33) {
         if(lastScreen == 44) {
            int saved = readShortBE(saveBuffer, 144);
            setCursor(findPageIndex(saved), 39, localPageIndex(saved));
            bonusFlag2 = 2;
         } else {
            countdown = findPageIndex(readShortBE(saveBuffer, 144));
            loadPortraits(countdown, -1, false);
            changeScreen(39, localPageIndex(readShortBE(saveBuffer, 144)));
         }
      }

   }

   /**
    * Returns "-" for no games, so the division below never sees a zero total.
    */
   private static String formatRatio(int wins, int losses) {
      if(wins == 0 && losses == 0) {
         return "-";
      }
      if(wins == 0) {
         return "0.000";
      }
      // A perfect record is a literal "1.000", since 1000 would not fit in three digits.
      if(losses == 0) {
         return "1.000";
      }
      // always three decimal places
      String digits = "" + wins * 1000 / (wins + losses);
      // Left-pads short results, e.g. 1-99 gives 1000/100 = 10, "010", shown as "0.010"; 3-1 gives
      // 750, "0.750".
      while(digits.length() < 3) {
         digits = "0" + digits;
      }
      return "0." + digits;
   }

   private static void drawSummaryScreen() {
      runScript(38, true);
      drawTextAt(messages[143 + cursorIndex], 38, 7, false);
      byte[] groupBefore = collectGroup(0, cursorIndex);
      byte[] groupNow = collectGroup(1, cursorIndex);
      int rowHeight = (packedItemPosition(38, 22) >> 16 & 0xffff) - (packedItemPosition(38, 13) >> 16 & 0xffff);
      // Groups 0 to 2 take their leader from the first 15-entry block of paletteA, groups 3 to 5
      // from the second.
      int conference = cursorIndex < 3?0:1;
      Object none = null;
      int[] leader = countMatches(paletteA[conference * 15], 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);

      // Rows start at cursorRow2, at most 5 per page, out of 6 entries per group.
      for(int row = 0; row < 5 && row + cursorRow2 < 6; ++row) {
         byte team;
         if((team = groupBefore[row + cursorRow2]) == cursorX3) {
            highlightColor = 2;
         }

         offsetY = row * rowHeight;
         drawTextAt("" + (row + cursorRow2 + 1), 38, 13, false);
         drawTextAt(labelsB[team * 3 + 1], 38, 14, false);
         int[] record = countMatches(team, 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);
         drawTextAt("" + record[0], 38, 15, false);
         drawTextAt("" + record[1], 38, 16, false);
         drawTextAt(formatRatio(record[0], record[1]), 38, 17, false);
         int gap = leader[0] - leader[1] - (record[0] - record[1]);
         drawTextAt("" + gap / 2 + (gap % 2 == 0?"":".5"), 38, 18, false);
         highlightColor = -1;
         int trend = 21;
         int rankBefore = findIndex(team, 0, groupBefore);
         int rankNow = findIndex(team, 1, groupNow);
         if(rankBefore < rankNow) {
            trend = 19;
         } else if(rankBefore > rankNow) {
            trend = 20;
         }

         if(currentIndex > 1) {
            drawSpriteFrame(getRecordByte(38, trend), 38, 19, false);
         }
      }

      offsetY = 0;
      if(hasPendingFlag(1048576)) {
         openMainMenu();
      } else if(hasPendingFlag(4100)) {
         // Adding 6 before the modulo keeps the result non-negative, so 0 wraps to 5.
         cursorIndex = (cursorIndex + 6 - 1) % 6;
      } else if(hasPendingFlag(16392)) {
         cursorIndex = (cursorIndex + 1) % 6;
      } else if(hasPendingFlag(1025) && cursorRow2 > 0) {
         --cursorRow2;
      } else if(hasPendingFlag(65538) && cursorRow2 + 5 < 5) {
         ++cursorRow2;
      }

      if(hasPendingFlag(1048576)) {
         openMainMenu();
      }

   }

   private static void drawDetailScreen() {
      runScript(screenId2, true);
      int team = cursorTeam;
      int playerCount = itemCounts[team];
      if(screenId2 == 40) {
         executeScriptCommand(findItemOffset(40, 17 + cursorIndex), true, true, 0);
         drawTextAt(messages[143 + divideByFive(team)], 40, 5, false);
         drawTextAt(labelsB[team * 3], 40, 15, false);
         // Neighbouring teams wrap around 30: team 0 shows 29 and 1, team 29 shows 28 and 0.
         drawSpriteFrame((team - 1 + 30) % 30, 40, 8, false);
         drawSpriteFrame((team + 1 + 30) % 30, 40, 9, false);
         drawScriptItem(40, 11);
         drawSpriteFrame(team, 40, 12, false);
         drawScriptItem(40, 13);
         drawScriptItem(40, 14);

         for(int row = 0; row < itemCount && row + scrollOffset < playerCount; ++row) {
            int player = row + scrollOffset;
            int nameIndex = sumPageSizes(team) + player;
            drawTextAt(labels2[nameIndex], 40, 24 + row, false);
            drawTextAt(labels[seasonData[0][player][0]], 40, 30 + row, false);
         }

         if(scrollOffset > 0 || cursorIndex > 0) {
            drawScriptItem(40, 36);
         }

         if(scrollOffset + itemCount < playerCount || cursorIndex < itemCount - 1) {
            drawScriptItem(40, 37);
         }

         int first = 0;
         int second = 0;

         for(int stat = 0; stat < 7; ++stat) {
            byte value = seasonData[0][cursorIndex + scrollOffset][4 + stat];
            drawScriptItem(40, 53 + stat);
            int position = packedItemPosition(40, 60 + stat);
            // The bar is clipped to half the stat value in pixels, e.g. 80 gives 40 pixels wide
            // and 4 high.
            graphics.setClip(position & 0xffff, (position & ~0xffff) >> 16, value * 50 / 100, 4);
            drawScriptItem(40, 60 + stat);
            // The clip is restored to the full 240x320 screen before text is drawn.
            graphics.setClip(0, 0, 240, 320);
            highlightColor = levelColor(value);
            drawTextAt("" + value, 40, 46 + stat, false);
            highlightColor = -1;
         }

         if(hasPendingFlag(20492)) {
            cursorIndex = 0;
            scrollOffset = 0;
            // The left mask steps back with +30 so team 0 goes to 29 rather than -1; cursor and
            // scroll restart at the top.
            cursorTeam = (hasPendingFlag(4100)?cursorTeam + 30 - 1:cursorTeam + 1) % 30;
            loadPortraits(cursorTeam, -1, false);
         }

         moveCursorWrap(playerCount);
      } else {
         int nameIndex = sumPageSizes(team) + cursorIndex;
         if(bonusFlag2 != 0) {
            drawTextAt(messages[365], 39, 2, false);
         } else {
            drawScriptItem(39, 2);
         }

         drawTextAt(labels2[nameIndex], 39, 8, false);
         drawTextAt(formatStatText(nameIndex, 4), 39, 10, false);
         drawTextAt(formatStatText(nameIndex, 5), 39, 11, false);

         for(int line = 0; line < 4; ++line) {
            // Lines 0 to 3 show fields 6, 8, 1 and 0; only the last line (field 0) can scroll.
            int field = line == 0?6:(line == 1?8:(line == 2?1:0));
            if(line == 3) {
               int position = packedItemPosition(39, 6 + line - 3);
               int width = itemX(39, 6 + line - 3);
               int height = itemY(39, 6 + line - 3);
               // This first pass at 0,0 leaves drawOffsetX set, and the comparison below uses it
               // against the box width.
               drawOnlyMode = false;
               drawTextAt(formatStatText(nameIndex, field), 0, 0, false);
               drawOnlyMode = true;
               // text wider than its box scrolls back and forth
               if(drawOffsetX >= width) {
                  // Worked example: text 130 wide in a 100 box gives range 40 and a 110-tick
                  // cycle. Ticks 0-39 shift 0 to 39, ticks 40-79 shift 40 back to 1, ticks 80-94
                  // shift 0 to -14, ticks 95-109 shift -15 back to -1.
                  int range = drawOffsetX - width + 10;
                  int phase = animFrame3 % (2 * (range + 15));
                  int forward = phase < 2 * range?1:0;
                  int span = forward != 0?range:15;
                  int step;
                  int period;
                  if(forward != 0) {
                     step = phase;
                     period = range;
                  } else {
                     step = phase - 2 * range;
                     period = 15;
                  }
                  int shift = step % period;
                  offsetX = forward != 0 && phase < range || forward == 0 && phase - 2 * range < 15?shift:span - shift;
                  if(forward == 0) {
                     offsetX = -offsetX;
                  }

                  // The clip keeps the shifted text inside its box.
                  graphics.setClip(position & 0xffff, position >> 16 & 0xffff, width, height);
               }
            }

            drawTextAt(formatStatText(nameIndex, field), 39, 13 + line * 2, false);
            graphics.setClip(0, 0, 240, 320);
            offsetX = 0;
         }

         drawSpriteFrame(team, 39, 24, false);
         activeSheet.applyTuning(seasonData[0][cursorIndex]);
         ((Entity)activeSheet).spriteIndex = activeSheet.spriteBase;
         ((Entity)activeSheet).rosterIndex = cursorIndex;
         drawEntry(packedItemPosition(39, 26), nameIndex);
         if(bonusFlag2 != 0) {
            int firstSaved = readShortBE(saveBuffer, 144);
            int secondSaved = readShortBE(saveBuffer, 146);
            int firstTeam = findPageIndex(firstSaved);
            int secondTeam = findPageIndex(secondSaved);
            drawTextAt(messages[cursorTeam == firstTeam?153:152], 39, 27, false);
            drawScriptItem(39, 28);
            drawScriptItem(39, 29);
            // Toggles between the two players whose packed values are stored big-endian at
            // saveBuffer offsets 144 and 146.
            if(hasPendingFlag(20492)) {
               cursorTeam = cursorTeam == firstTeam?secondTeam:firstTeam;
               cursorIndex = localPageIndex(cursorTeam == firstTeam?firstSaved:secondSaved);
               setCursor(cursorTeam, 39, cursorIndex);
            }
         }

         drawScriptItem(39, bonusFlag2 == 2?3:4);
      }

      if(hasPendingFlag(1048576) && bonusFlag2 != 2) {
         if(screenId2 != 40 && bonusFlag2 != 1) {
            changeScreen(40, 0);
         } else {
            openMainMenu();
         }
      } else if(hasPendingFlag(2105360)) {
         if(screenId2 == 40) {
            if(cursorTeam != countdown) {
               setCursor(cursorTeam, 39, cursorIndex + scrollOffset);
            } else {
               changeScreen(39, cursorIndex + scrollOffset);
            }

            bonusFlag2 = 0;
         } else {
            // Without bonusFlag2 == 2 the confirm press does nothing here, not even the sound.
            if(bonusFlag2 != 2) {
               return;
            }

            int rank = findIndex(cursorX3, 0, null);
            // Teams in positions 0 to 7 of their 15-entry block get bonusType 0, the rest 3.
            bonusType = rank % 15 < 8?0:3;
            changeScreen(34, 0);
         }

         Sound.playEffect(13);
      }

   }

   private static void drawSelectScreen() {
      runScript(screenId2, true);
      if(screenId2 == 46) {
         int shownCount = itemCount;
         // Only the first audioChannel + 1 rows are selectable; the rest are still drawn, in
         // colour 3.
         itemCount = audioChannel + 1;

         for(int row = 0; row < shownCount; ++row) {
            if(row >= itemCount) {
               highlightColor = 3;
            }

            drawTextAt(null, 46, 10 + row, row == cursorIndex);
            highlightColor = -1;
         }
      } else {
         drawTextAt(messages[440 + groupIndex], 47, 5, false);
         // Shift binds looser than minus, so this is 1 << (3 - groupIndex): groups 0 to 3 hold 8,
         // 4, 2 and 1 rows.
         itemCount = 1 << 3 - groupIndex;
         if(groupIndex != 3 && lastScreen == 46) {
            drawScriptItem(47, 12);
            drawScriptItem(47, 13);
         }

         // The lower half of the rows belongs to side 0, the upper half to side 1.
         int half = cursorIndex < itemCount / 2?0:1;
         drawTextAt(messages[149 + half], 47, 7, false);
         int firstTeam = bracketTeam(groupIndex, half, cursorIndex, true);
         int secondTeam = bracketTeam(groupIndex, half, cursorIndex, false);
         drawSpriteFrame(firstTeam, 47, 8, false);
         drawSpriteFrame(secondTeam, 47, 9, false);
         int rowHeight = (packedItemPosition(47, 16) >> 16 & 0xffff) - (packedItemPosition(47, 14) >> 16 & 0xffff);
         int shown = 0;
         int wins = 0;

         // Rounds run from this group's start in nameLengths to the next group's start, or to
         // debugFlags for the last group, and never past currentIndex.
         for(int round = nameLengths[groupIndex]; round < currentIndex && round < (groupIndex >= nameLengths.length - 1?debugFlags:nameLengths[groupIndex + 1]); ++round) {
            int[] match;
            // Matches with both scores zero are neither listed nor counted.
            if((match = findEntry(round, firstTeam)) != null && (match[1] != 0 || match[3] != 0)) {
               offsetY = shown * rowHeight;
               if(match[3] > match[1]) {
                  highlightColor = 2;
               }

               drawTextAt("" + match[3], 47, 17, false);
               drawTextAt(labelsB[match[2] * 3 + 1], 47, 14, false);
               highlightColor = -1;
               if(match[1] > match[3]) {
                  highlightColor = 2;
               }

               drawTextAt(" " + match[1], 47, 18, false);
               drawTextAt(labelsB[match[0] * 3 + 1], 47, 15, false);
               highlightColor = -1;
               ++shown;
               if(match[5] == 1) {
                  ++wins;
               }

               offsetY = 0;
            }
         }

         drawTextAt("" + wins, 47, 10, false);
         // Every listed match that is not a win counts as a loss.
         drawTextAt("" + (shown - wins), 47, 11, false);
         drawScriptItem(47, lastScreen == 46?4:3);
      }

      if(hasPendingFlag(2105360)) {
         if(screenId2 == 46) {
            groupIndex = cursorIndex;
            changeScreen(47, 0);
         } else if(lastScreen != 46) {
            if(bonusType != -1) {
               changeScreen(34, 0);
            } else {
               advanceDay(2);
            }
         }

         Sound.playEffect(13);
      } else if(hasPendingFlag(1048576) && lastScreen != 44) {
         if(screenId2 == 46) {
            openMainMenu();
         } else {
            changeScreen(46, 0);
         }
      } else if(screenId2 == 46) {
         moveCursorVertical();
      } else if(screenId2 == 47 && lastScreen == 46) {
         if(hasPendingFlag(4100)) {
            // Adding itemCount keeps the index non-negative when stepping left from 0.
            cursorIndex = (cursorIndex - 1 + itemCount) % itemCount;
         } else if(hasPendingFlag(16392)) {
            cursorIndex = (cursorIndex + 1) % itemCount;
         }
      }

   }

   private static void drawMainMenu() {
      runScript(screenId2, true);
      // The first-season case overrides the choice prompt and uses message 355.
      boolean firstSeason = saveBuffer[43] == 0 && (bonusType == 3 || bonusType == 0);
      boolean askChoice = (bonusType == 3 || bonusType == 4) && !firstSeason;
      int messageIndex = 342 + bonusType;
      if(firstSeason) {
         messageIndex = 355;
      } else if(bonusType == 6) {
         messageIndex = 347;
      } else if(bonusType == 7) {
         messageIndex = 352 + (eventIndex(hudLimit) == 1?0:1);
      } else if(bonusType == 8) {
         messageIndex = 354;
      }

      String text = messages[messageIndex];
      if(bonusType == 2 || bonusType == 3 || bonusType == 5 || bonusType == 6 || bonusType == 7 || firstSeason) {
         text = expandPlaceholders(messageIndex);
      }

      if(askChoice) {
         drawTextAt(text, 34, 4, false);
         drawScriptItem(34, 5 + cursorIndex);
         drawScriptItem(34, 7);
         drawTextAt(messages[65], 34, 8, cursorIndex == 0);
         drawTextAt(messages[68], 34, 9, cursorIndex == 1);
         drawTextAt(messages[71], 34, 3, false);
         // 66563 is 1025 | 65538, so either vertical mask flips the choice and resets idleTicks.
         if(hasPendingFlag(66563)) {
            cursorIndex = cursorIndex == 0?1:0;
            idleTicks = 0;
         }
      } else {
         drawTextAtSized(text, 34, 4, 120, 160, false);
         drawScriptItem(34, 3);
      }

      if(hasPendingFlag(2097152) && !askChoice) {
         if(bonusType != 5 && bonusType != 2 && bonusType != 6 && !firstSeason) {
            if(bonusType == 7) {
               ++hudLimit;
               advanceDay(2);
            } else if(bonusType == 8) {
               advanceDay(1);
            } else if(bonusType == 0 || bonusType == 1) {
               openMainMenu();
            }
         } else {
            resetSeason(true);
            saveOrLoad(true);
            changeScreen(27, 0);
         }

         // bonusType is cleared only after the branch above has used it.
         bonusType = -1;
         Sound.playEffect(13);
      } else if(hasPendingFlag(2105360) && askChoice) {
         if(cursorIndex == 0) {
            if(bonusType == 3) {
               openMainMenu();
            } else if(bonusType == 4) {
               advanceDay(1);
            }
         } else {
            resetSeason(true);
            saveOrLoad(true);
            changeScreen(27, 0);
         }

         Sound.playEffect(13);
         bonusType = -1;
      }

   }

   private static void drawRankingScreen(int round, int team) {
      runScript(44, true);
      drawTextAt(dateString(round), 44, 5, false);
      // Each entry holds 4 ints: team and score at 0 and 1, team and score at 2 and 3.
      int[] entries = collectEntries(round, false);
      int count = 0;
      if(entries != null) {
         count = entries.length / 4;
      }

      if(count == 0) {
         // With no entries, a message is shown that depends on whether the round equals
         // audioVolume, audioPan or neither.
         drawTextAt(messages[round == audioVolume?387:(round == audioPan?386:444)], 44, 11, false);
      }

      // move the entries of the given team to the top
      for(int entry = 0; entry < count; ++entry) {
         if(entries[entry * 4 + 2] == team || entries[entry * 4 + 0] == team) {
            int[] swap = new int[4];
            System.arraycopy(entries, 0, swap, 0, 4);
            System.arraycopy(entries, 4 * entry, entries, 0, 4);
            System.arraycopy(swap, 0, entries, 4 * entry, 4);
         }
      }

      int rowHeight = (packedItemPosition(44, 16) >> 16 & 0xffff) - (packedItemPosition(44, 14) >> 16 & 0xffff);
      int scoreHeight = (packedItemPosition(44, 11) >> 16 & 0xffff) - (packedItemPosition(44, 9) >> 16 & 0xffff);

      // At most 4 entries are shown, starting at cursorIndex.
      for(int row = 0; row < count && row < 4; ++row) {
         int firstScore = entries[(row + cursorIndex) * 4 + 3];
         int secondScore = entries[(row + cursorIndex) * 4 + 1];
         offsetY = rowHeight * row;
         drawSpriteFrame(entries[(row + cursorIndex) * 4 + 2], 44, 14, false);
         drawSpriteFrame(entries[(row + cursorIndex) * 4 + 0], 44, 15, false);
         // Scores appear only for rounds before currentIndex; otherwise the names move down by one
         // score row.
         if(round < currentIndex) {
            if(firstScore > secondScore) {
               highlightColor = 2;
            }

            drawTextAt("" + entries[(row + cursorIndex) * 4 + 3], 44, 12, false);
            highlightColor = -1;
            if(secondScore > firstScore) {
               highlightColor = 2;
            }

            drawTextAt("" + entries[(row + cursorIndex) * 4 + 1], 44, 13, false);
            highlightColor = -1;
         } else {
            offsetY += scoreHeight;
         }

         if(firstScore > secondScore) {
            highlightColor = 2;
         }

         drawTextAt(labelsB[entries[(row + cursorIndex) * 4 + 2] * 3 + 1], 44, 9, false);
         highlightColor = -1;
         if(secondScore > firstScore) {
            highlightColor = 2;
         }

         drawTextAt(labelsB[entries[(row + cursorIndex) * 4 + 0] * 3 + 1], 44, 10, false);
         highlightColor = -1;
      }

      offsetY = 0;
      int length = 0;
      if(entries != null) {
         length = entries.length;
      }

      if(cursorIndex > 0) {
         drawScriptItem(44, 7);
      }

      if(cursorIndex + 4 < count) {
         drawScriptItem(44, 8);
      }

      if(screenId == 38 && frameTicks != 4) {
         drawScriptItem(44, 4);
      }

      if(screenId == 22 || frameTicks == 4) {
         drawScriptItem(44, 3);
      }

      if(hasPendingFlag(1025) && cursorIndex > 0) {
         --cursorIndex;
      }

      // length / 4 equals count, so scrolling stops when the last entry is in the bottom row.
      if(hasPendingFlag(65538) && cursorIndex + 4 < length / 4) {
         ++cursorIndex;
      }

   }

}
