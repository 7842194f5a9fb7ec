import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {
  public static final int[] sectionSizes = {2, 2, 2, 2, 3, 2};

  public static final int[] sectionOffsets;

  public static final int[] frameTable;

  public static final int[] layoutX;

  public static final int[] layoutY;

  public static final int[] itemCounts;

  public static Graphics graphics;

  public static boolean gameActive;

  public static int screenId;

  public static long lastTickTime;

  public static int gameState;

  public static int currentRound;

  public static int baseOffset;

  public static int hintCount;

  static final String[] labels;

  static int frameCounter;

  static Fighter[] sprites2;

  static Fighter[] actorsB;

  static Entity[] activeSlots;

  public static int menuColumn;

  public static int homeTeam;

  public static int awayTeam;

  public static int menuRow;

  static int cursorX3;

  static int cursorY2;

  public static boolean flipped;

  public static boolean gameOverFlag;

  public static int activeMenuIndex;

  static int[][] menuTable;

  static int scrollOffset;

  static int endSlot;

  static int comboCount;

  static int mapIndex;

  static int activeIndex;

  static int confirmState;

  static short[] bandCoords;

  static byte[][] textData;

  static final int[] scoreTable;

  static final int[] bonusTable;

  static int[] speedTable;

  static byte[][][] seasonData;

  static byte[] positions;

  static byte[] inventory;

  static String[] labels2;

  static String[] labelsB;

  static boolean flagA;

  static boolean backAllowed;

  static int cursorX;

  static int cursorY;

  static int gameMode;

  static boolean autoPlay;

  static boolean menuLocked;

  static Fighter activeSheet;

  static int actorCount;

  static int actorIndex;

  static int actorScreenY;

  static int pendingSound;

  static int fadeStep;

  static final int entryLimit;

  static int stepCounter;

  static int savedScreen;

  public static long savedTime;

  public static int activeSlot;

  static int codeIndex;

  static int codeState;

  public static boolean rosterVisited;

  public static int drawOffsetX;

  public static boolean clipActive;

  public static int bonusCount;

  public static String[] messages;

  static int screenId2;

  static int cursorIndex;

  static int highlightIndex;

  static int itemCount;

  static int animFrame3;

  static boolean resetPending;

  static int idleTicks;

  static int offsetX;

  static int offsetY;

  static int highlightColor;

  static boolean fromPauseMenu;

  static boolean allowConfirm;

  static int bestPage;

  static byte[] saveData;

  private static void handleInput() {
    runScript(screenId2, true);
    int pageCount = 0;
    if (screenId2 == 23) {
      moveCursorWrap(11, 16);
    } else if (screenId2 == 22) {
      int firstMessage;
      boolean lastPageSingle;
      if (gameMode >= 8 && gameMode <= 16) {
        if (gameMode == 8) {
          pageCount = mapIndex < 4 ? 1 : 2;
          // Each page shows two consecutive messages, so page n starts at base + 2n.
          firstMessage = 338 + (cursorIndex << 1);
          // The numbers work out as 339-338+1 = 2 messages (one full page) when mapIndex < 4, and
          // 340-338+1 = 3 messages (two pages) otherwise. Only in the second case does the last
          // page hold a single message.
          lastPageSingle = ((mapIndex < 4 ? 339 : 340) - 338 + 1) % 2 == 1;
        } else {
          firstMessage = 329 + (cursorIndex << 1);
          pageCount = 5;
          lastPageSingle = true;
        }
      } else {
        firstMessage = 316 + (cursorIndex << 1);
        pageCount = 7;
        lastPageSingle = true;
      }

      drawTextAt(messages[firstMessage], 22, 6, false);
      int secondMessage = firstMessage + 1;
      // the last page may hold a single message
      if (!lastPageSingle || cursorIndex + 1 < pageCount) {
        drawScriptItem(22, 7);
        drawTextAt(messages[secondMessage], 22, 8, false);
      }

      if (pageCount > 1) {
        drawTextAt((new StringBuffer()).append(cursorIndex + 1).append("/").append(pageCount).toString(), 22, 9, false);
        drawScriptItem(22, 10);
        drawScriptItem(22, 11);
      }
    } else if (screenId2 == 8) {
      drawTextAt(messages[111], 8, 4, false);
    }

    if (resetPending) {
      resetInput();
    }

    if (isKeyPressed(2105360) && screenId2 == 23) {
      if (highlightIndex == 104) {
        screenId = 5;
        savedTime = lastTickTime;
        animFrame3 = 50;
        actorScreenY = 16;
        resetInput();
      } else {
        if (highlightIndex == 86) {
          changeScreen(13, 1);
        } else if (highlightIndex == 105) {
          changeScreen(8, 1);
        } else if (highlightIndex == 106) {
          changeScreen(52, 0);
          fromPauseMenu = true;
        } else if (highlightIndex == 356) {
          changeScreen(7, 0);
          fromPauseMenu = true;
        } else if (highlightIndex == 364) {
          confirmState = 0;
          changeScreen(31, 0);
        } else if (highlightIndex == 77) {
          fromPauseMenu = true;
          changeScreen(24, 0);
        } else if (highlightIndex == 78) {
          changeScreen(22, 0);
        }
      }

      Sound.play(13);
    } else if (isKeyPressed(2105360) && (screenId2 == 8 || screenId2 == 13)) {
      if (screenId2 == 8 && cursorIndex == 0) {
        setSpriteSelection(true);
        bonusCount = 5;
        flagA = true;
        backAllowed = true;
        cursorX = 27;
        cursorY = -1;
        setState(8);
        cursorIndex = 0;
        Sound.play(13);
        autoPlay = false;
      } else if (screenId2 == 13 && cursorIndex == 0) {
        gameActive = false;
      } else {
        changeScreen(23, 0);
      }

      resetInput();
    } else if (isKeyPressed(1048576) && screenId2 != 8 && screenId2 != 13) {
      if (screenId2 == 23) {
        screenId = 5;
        savedTime = lastTickTime;
        animFrame3 = 50;
        actorScreenY = 16;
      } else {
        changeScreen(23, 0);
      }
    } else if (screenId2 == 22) {
      if (isKeyPressed(4100)) {
        // Adds pageCount before subtracting, so page 0 wraps to the last page instead of going
        // negative. pageCount is at least 1 on screen 22, so the modulo is safe here.
        cursorIndex = (cursorIndex + pageCount - 1) % pageCount;
        resetInput();
      } else if (isKeyPressed(16392)) {
        cursorIndex = (cursorIndex + 1) % pageCount;
        resetInput();
      }
    } else if (screenId2 == 23 && (isKeyPressed(1025) || isKeyPressed(65538))) {
      moveListCursor(menuTable[activeMenuIndex][1]);
    } else {
      moveCursorVertical();
    }

  }

  private static void updateOptionsScreen() {
    runScript(52, true);

    for (int option = 0; option < 9; option++) {
      drawSpriteFrame(-1, 52, 26 + option, (codeState & 1 << option) != 0);
      if (option == cursorIndex) {
        drawScriptItem(52, 37 + 2 * option);
        drawScriptItem(52, 38 + 2 * option);
      }
    }

    drawTextAt(labelsB[homeTeam * 3], 52, 4, false);
    drawTextAt(messages[fromPauseMenu ? 71 : 66], 52, 3, false);
    drawTextAt(messages[299 + cursorIndex], 52, 36, false);
    if (isKeyPressed(20492)) {
      int newState;
      // options 0-2 and 5-8 are exclusive groups, 3 and 4 are plain toggles
      if (cursorIndex >= 0 && cursorIndex <= 2) {
        // Selecting the option that is already set clears the whole group, leaving no option in it
        // chosen.
        if ((codeState & 1 << cursorIndex) == 0) {
          codeState &= ~7;
          newState = codeState | 1 << cursorIndex;
        } else {
          // -8 is the same mask as ~7, and -481 below is ~0x1e0.
          newState = codeState & -8;
        }

        codeState = newState;
      } else if (cursorIndex == 3) {
        codeState ^= 8;
      } else if (cursorIndex == 4) {
        codeState ^= 16;
      } else if (cursorIndex >= 5 && cursorIndex <= 8) {
        if ((codeState & 1 << cursorIndex) == 0) {
          codeState &= ~0x1e0;
          newState = codeState | 1 << cursorIndex;
        } else {
          newState = codeState & -481;
        }

        codeState = newState;
      }

      Sound.play(13);
    } else if (isKeyPressed(2105360)) {
      if (fromPauseMenu) {
        changeScreen(23, 0);
        if (gameMode == 4) {
          // The option bits are stored into saveData at offset 45 and synced, but only from the
          // pause menu in gameMode 4.
          writeShortBE(saveData, 45, codeState);
          syncRecords(true);
        }
      } else {
        screenId = 5;
        savedTime = lastTickTime;
      }

      Sound.play(13);
    } else {
      moveCursorVertical();
      if (isKeyPressed(66563)) {
        idleTicks = 0;
      }
    }

  }

  private static void drawRosterScreen() {
    runScript(7, true);
    drawTextAt(labelsB[homeTeam * 3], 7, 4, false);
    drawSpriteFrame(homeTeam, 7, 5, false);
    // Each codeIndex owns a block of 6 sprites. Offsets 1..5 are added only when the cursor sits
    // on one of the five starting slots.
    int spriteIndex = 0 + codeIndex * 6;
    int rosterSize = itemCounts[homeTeam];
    int rowPosition = packedItemPosition(7, 13);
    int rowWidth = itemX(7, 13);
    int rowHeight = itemY(7, 13);
    // Packed positions hold x in the low 16 bits and y in the high 16 bits. The row spacing is the
    // y distance between items 14 and 15.
    int rowStep = (packedItemPosition(7, 15) >> 16 & 0xffff) - (packedItemPosition(7, 14) >> 16 & 0xffff);

    for (int row = 0; row < itemCount && row + scrollOffset < rosterSize; row++) {
      int slot = row + scrollOffset;
      int labelId = readUShortBE(textData[0], 12 + positions[slot] * 2);
      if (slot < 5 && cursorIndex == row) {
        spriteIndex += row + 1;
      }

      clipActive = false;
      renderString(labels2[labelId], 0, 0, 0);
      clipActive = true;
      if (drawOffsetX >= rowWidth) {
        // names wider than the row scroll back and forth
        int range = drawOffsetX + 12 - rowWidth;
        int phase = animFrame3 % range;
        offsetX = animFrame3 / range % 2 == 0 ? phase : range - phase;
        if (animFrame3 / range % 4 > 1) {
          offsetX = -offsetX;
        }
        graphics.setClip(rowPosition & 0xffff, (rowPosition >> 16 & 0xffff) + rowStep * row, rowWidth, rowHeight);
      }

      if (inventory[slot] == 4) {
        highlightColor = 4;
      }

      if (endSlot == slot) {
        highlightColor = 5;
      }

      drawTextAt(labels2[labelId], 7, 14 + row, slot < 5);
      graphics.setClip(0, 0, 240, 320);
      highlightColor = -1;
      offsetX = 0;
      drawTextAt(labels[seasonData[0][positions[slot]][0]], 7, 26 + row, false);
      if (inventory[slot] != 0 && inventory[slot] != 4) {
        offsetY = rowStep * row;
        drawSprite(30 + inventory[slot] - 1, 0, 7, 95);
        offsetY = 0;
      } else {
        int condition = actorsB[positions[slot]].condition;
        // Shown as a truncated whole percentage of maxCondition. For example, 37 of 50 shows 74%.
        drawTextAt((new StringBuffer()).append("").append(condition * 100 / Fighter.maxCondition).append("%").toString(), 7, 20 + row, false);
      }
    }

    // The up and down markers appear only while the cursor or the scroll can still move in that
    // direction.
    if (cursorIndex > 0 || scrollOffset != 0) {
      drawScriptItem(7, 32);
    }

    if (cursorIndex < itemCount - 1 || scrollOffset < rosterSize - itemCount) {
      drawScriptItem(7, 33);
    }

    drawSprite(spriteIndex, -1, 7, 56);
    drawTextAt(messages[193 + codeIndex], 7, 60, false);

    for (int stat = 0; stat < 7; ++stat) {
      if (cursorIndex >= 0) {
        byte value = seasonData[0][positions[cursorIndex + scrollOffset]][4 + stat];
        if (endSlot == -1) {
          // The bar is half the stat value in pixels, so a stat of 80 draws 40.
          int barWidth = value * 50 / 100;
          drawScriptItem(7, 63 + stat);
          int barPosition = packedItemPosition(7, 70 + stat);
          graphics.setClip(barPosition & 0xffff, (barPosition & ~0xffff) >> 16, barWidth, 4);
          drawScriptItem(7, 70 + stat);
          graphics.setClip(0, 0, 240, 320);
          highlightColor = levelColor(value);
          drawTextAt((new StringBuffer()).append("").append(value).toString(), 7, 42 + stat, false);
          highlightColor = -1;
        } else {
          drawScriptItem(7, 77 + stat);
          byte otherValue = seasonData[0][positions[endSlot]][4 + stat];
          drawTextAt((new StringBuffer()).append("").append(otherValue).toString(), 7, 49 + stat, otherValue > value);
          drawTextAt((new StringBuffer()).append("").append(value).toString(), 7, 42 + stat, value > otherValue);
          drawSpriteFrame(getRecordByte(7, 96), 7, 84 + stat, false);
          int barPosition = packedItemPosition(7, 84 + stat);
          // The comparison bar splits 36 pixels by share. For example, 60 against 30 gives the
          // other value 24 pixels.
          graphics.setClip(barPosition & 0xffff, (barPosition & ~0xffff) >> 16, otherValue * 36 / (value + otherValue), 4);
          drawScriptItem(7, 84 + stat);
          graphics.setClip(0, 0, 240, 320);
        }
      } else {
        drawScriptItem(7, 63 + stat);
      }
    }

    if (cursorIndex >= 0) {
      activeSheet.applyTuning(seasonData[0][positions[cursorIndex + scrollOffset]]);
      ((Entity) activeSheet).health = activeSheet.maxHealth;
      ((Entity) activeSheet).rosterId = positions[cursorIndex + scrollOffset];
      drawEntry(packedItemPosition(7, 92), sumPageSizes(homeTeam) + cursorIndex + scrollOffset);
    }

    // confirming is blocked while a starting slot is still marked with 4
    boolean canConfirm = true;
    if (fromPauseMenu && allowConfirm) {
      for (int slot = 0; slot < 5; ++slot) {
        if (inventory[slot] == 4) {
          canConfirm = false;
          break;
        }
      }
    }

    if (canConfirm) {
      drawTextAt(fromPauseMenu ? messages[71] : null, 7, 3, false);
    }

    // endSlot is -1 when nothing is marked. The first press marks a slot whose inventory is 0 or
    // 4. A second press on the same slot unmarks it. A press on a different free slot swaps, and
    // two bench slots (5 and above) just clear the mark.
    if (isKeyPressed(8208)) {
      int slot = cursorIndex + scrollOffset;
      if (cursorIndex < 0 && !fromPauseMenu) {
        changeScreen(52, 0);
        rosterVisited = true;
      } else if (endSlot == -1) {
        if (inventory[slot] == 0 || inventory[slot] == 4) {
          endSlot = slot;
        }
      } else if (slot != endSlot) {
        if (inventory[slot] == 0 || inventory[slot] == 4) {
          byte first = (byte) slot;
          byte second = (byte) endSlot;
          if (first < 5 || second < 5) {
            if (first < 5 && second < 5) {
              // Both slots are starting slots, so the sprites2 entries swap their roster positions
              // along with the positions and inventory arrays.
              int firstEntry = ((Entity) actorsB[positions[slot]]).slotIndex;
              int secondEntry = ((Entity) actorsB[positions[endSlot]]).slotIndex;
              sprites2[firstEntry].rosterPos = endSlot;
              sprites2[secondEntry].rosterPos = slot;
              swapRange(positions, slot, endSlot, 1);
              swapRange(inventory, slot, endSlot, 1);
            } else {
              int benchSlot;
              int teamSlot;
              if (first < 5) {
                benchSlot = endSlot;
                teamSlot = slot;
              } else {
                teamSlot = endSlot;
                benchSlot = slot;
              }

              // From the pause menu the substitution is only queued and both slots are marked.
              // positions stays as it is until the queued entry is handled.
              if (fromPauseMenu) {
                addQueueEntry(2, teamSlot, benchSlot, 0, 0);
                if (first != second) {
                  inventory[benchSlot] = 2;
                  inventory[teamSlot] = 1;
                }
              } else {
                // The bench actor takes over the starting actor's sprites2 entry, and the replaced
                // actor gets slotIndex 100.
                int teamEntry = ((Entity) actorsB[positions[teamSlot]]).slotIndex;
                ((Entity) actorsB[positions[teamSlot]]).slotIndex = 100;
                ((Entity) actorsB[positions[benchSlot]]).slotIndex = teamEntry;
                sprites2[teamEntry].copyFrom(positions[benchSlot]);
                swapRange(positions, slot, endSlot, 1);
                inventory[benchSlot] = 0;
                inventory[teamSlot] = (byte) (actorsB[teamSlot].enrageFlag ? 3 : 0);
              }
            }
          }

          endSlot = -1;
        }
      } else {
        endSlot = -1;
      }

      Sound.play(13);
    } else if (isKeyPressed(2097152)) {
      if (!fromPauseMenu) {
        changeScreen(52, 0);
      } else if (allowConfirm) {
        if (canConfirm) {
          // allowConfirm is cleared, so confirming from the pause menu happens once. A
          // pendingSound of -1 means nothing is pending.
          allowConfirm = false;
          if (pendingSound != -1) {
            setFlow(3);
            pendingSound = -1;
          } else {
            dispatchAction(activeSlot, 3);
          }

          actorScreenY = 16;
          screenId = 5;
          savedTime = lastTickTime;
          animFrame3 = 50;
        }
      } else {
        changeScreen(23, 0);
      }
    } else if (isKeyPressed(4100)) {
      // Adding 5 before the modulo keeps the index in 0..4 when it wraps below 0.
      codeIndex = (codeIndex - 1 + 5) % 5;
    } else if (isKeyPressed(16392)) {
      codeIndex = (codeIndex + 1) % 5;
    } else {
      moveListCursor(rosterSize);
    }

  }

  private static int levelColor(int value) {
    // 80 and above gives colour 2, 60-79 gives 4, and anything lower gives 0.
    if (value >= 80) {
      return 2;
    } else {
      return value >= 60 ? 4 : 0;
    }
  }

  private static void updateSettingsMenu() {
    // comboCount counts down on every call. After toggling option 1 or 2 it is set to 10, so the
    // next toggle waits at least 11 calls. Option 0 sets no delay.
    comboCount--;
    runScript(screenId2, true);
    if (screenId2 == 8) {
      drawTextAt(messages[110], 8, 4, false);
    } else {
      drawTextAt(saveData[2] == 1 ? null : messages[56], screenId2, 9, cursorIndex == 0);
      drawTextAt(gameOverFlag ? null : messages[56], screenId2, 10, cursorIndex == 1);
      if (cursorIndex != 2) {
        drawScriptItem(screenId2, 11 + cursorIndex * 2);
        drawScriptItem(screenId2, 12 + cursorIndex * 2);
      } else {
        drawScriptItem(screenId2, 17);
      }
    }

    if (isKeyPressed(20492) && comboCount < 0) {
      if (cursorIndex == 0) {
        // Any value other than 1 becomes 1.
        saveData[2] = (byte)(saveData[2] == 1 ? 0 : 1);
      } else if (cursorIndex == 1) {
        gameOverFlag = !gameOverFlag;
        comboCount = 10;
        if (!gameOverFlag) {
          Sound.stopAll();
        }
      } else if (cursorIndex == 2) {
        saveData[4] = (byte)(saveData[4] == 1 ? 0 : 1);
        comboCount = 10;
      }

      if (cursorIndex == 1) {
        Sound.play(13);
      }
    } else if (isKeyPressed(2105360) && screenId2 == 8) {
      // Only cursor 0 resets and saves the state, but every choice returns to screen 29.
      if (cursorIndex == 0) {
        initState();
        syncRecords(true);
      }

      changeScreen(29, 0);
    } else if (isKeyPressed(2105360) && cursorIndex == 2 && screenId2 == 29) {
      changeScreen(8, 1);
    } else if (isKeyPressed(1048576) && screenId2 != 8) {
      changeScreen(fromPauseMenu ? 23 : 27, 0);
      syncRecords(true);
    }

    moveCursorStep();
  }

  // Replaces each "~" plus code character in a message with the text it stands for.
  private static String expandPlaceholders(int messageId) {
    String text = messages[messageId];
    int pos = 0;
    int length = text.length();
    int leftIndex = homeTeam;
    int rightIndex = awayTeam;
    // When not flipped, home and away trade sides, so "~0" always names the left team and "~1" the
    // right one.
    if (!flipped) {
      leftIndex = awayTeam;
      rightIndex = homeTeam;
    }

    while (pos < length) {
      if (text.charAt(pos) == 126) {
        // A "~" must always be followed by a code character; a "~" at the very end of a message
        // makes charAt throw.
        char ext = text.charAt(pos + 1);
        String replacement;
        if (ext == 48) {
          replacement = labelsB[leftIndex * 3];
        } else if (ext == 49) {
          replacement = labelsB[rightIndex * 3];
        } else if (ext == 50) {
          replacement = wrapFirstWord(labels2[cursorX3]);
        } else if (ext == 51) {
          replacement = wrapFirstWord(labels2[cursorY2]);
        } else if (ext == 56) {
          // Scans a block of 15 entries at a stride of 31 shorts: entries 0-14 when flipped,
          // otherwise 15-29. The comparison is strict, so ties keep the earliest entry, and
          // bestIndex stays 0 when no value is above 0.
          int table = flipped ? 0 : 1;
          int first = flipped ? 0 : 15;
          int bestIndex = 0;
          short bestValue = 0;

          for (int idx = first; idx < first + 15; ++idx) {
            if (bandCoords[idx * 31 + 0] > bestValue) {
              bestIndex = idx - first;
              bestValue = bandCoords[idx * 31 + 0];
            }
          }

          int labelId = readUShortBE(textData[table], 12 + bestIndex * 2);
          replacement = wrapFirstWord(labels2[labelId]);
        } else {
          if (ext == 54) {
            replacement = labelsB[saveData[44] * 3];
          } else if (ext == 55) {
            replacement = wrapFirstWord(labels2[bestPage]);
          } else if (ext == 57) {
            replacement = (new StringBuffer()).append("").append(findIndex(homeTeam, 0, null) + 1).toString();
          } else if (ext == 65) {
            replacement = wrapFirstWord(labels2[activeIndex]);
          } else {
            // An unrecognised code character is replaced by "XXXX" rather than left in place.
            replacement = "XXXX";
          }

        }

        // The replacement is spliced in and pos steps back one (clamped at 0), so the scan resumes
        // just before the inserted text and any "~" inside a replacement is expanded as well.
        // length moves by the size change: replacing "~0" with a 5-character name adds 3.
        text = text.substring(0, pos) + replacement + text.substring(pos + 2);
        pos--;
        length += replacement.length() - 2;
        if (pos < 0) {
          pos = 0;
        }
      } else {
        pos++;
      }
    }

    return text;
  }

  private static String wrapFirstWord(String text) {
    int loc = text.indexOf(32);
    if (loc == -1) {
      return text;
    } else {
      // Inserts "[" right after the first space only, so "Ab Cd Ef" becomes "Ab [Cd Ef". Text with
      // no space is returned unchanged.
      return (new StringBuffer()).append(text.substring(0, loc + 1)).append("[").append(text.substring(loc + 1)).toString();
    }
  }
}
