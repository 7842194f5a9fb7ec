import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {
  private static void handleInput() {
    runScript(screenId2, true);
    int pageCount = 0;
    if (screenId2 == 23) {
      drawMenuItems(11, 16);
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

    if (clipActive) {
      resetInput();
    }

    if (hasPendingFlag(2105360) && screenId2 == 23) {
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
          flagAg = true;
        } else if (highlightIndex == 356) {
          changeScreen(7, 0);
          flagAg = true;
        } else if (highlightIndex == 364) {
          confirmState = 0;
          changeScreen(31, 0);
        } else if (highlightIndex == 77) {
          flagAg = true;
          changeScreen(24, 0);
        } else if (highlightIndex == 78) {
          changeScreen(22, 0);
        }
      }

      Sound.playEffect(13);
    } else if (hasPendingFlag(2105360) && (screenId2 == 8 || screenId2 == 13)) {
      if (screenId2 == 8 && cursorIndex == 0) {
        releaseManSprites(true);
        nextScreen = 5;
        flagA = true;
        backAllowed = true;
        cursorX = 27;
        cursorY = -1;
        setState(8);
        cursorIndex = 0;
        Sound.playEffect(13);
        autoPlay = false;
      } else if (screenId2 == 13 && cursorIndex == 0) {
        gameActive = false;
      } else {
        changeScreen(23, 0);
      }

      resetInput();
    } else if (hasPendingFlag(1048576) && screenId2 != 8 && screenId2 != 13) {
      if (screenId2 == 23) {
        screenId = 5;
        savedTime = lastTickTime;
        animFrame3 = 50;
        actorScreenY = 16;
      } else {
        changeScreen(23, 0);
      }
    } else if (screenId2 == 22) {
      if (hasPendingFlag(4100)) {
        // Adds pageCount before subtracting, so page 0 wraps to the last page instead of going
        // negative. pageCount is at least 1 on screen 22, so the modulo is safe here.
        cursorIndex = (cursorIndex + pageCount - 1) % pageCount;
        resetInput();
      } else if (hasPendingFlag(16392)) {
        cursorIndex = (cursorIndex + 1) % pageCount;
        resetInput();
      }
    } else if (screenId2 == 23 && (hasPendingFlag(1025) || hasPendingFlag(65538))) {
      moveCursorWrap(menuTable[activeMenuIndex][1]);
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

    drawTextAt(labelsB[cursorX3 * 3], 52, 4, false);
    drawTextAt(messages[flagAg ? 71 : 66], 52, 3, false);
    drawTextAt(messages[299 + cursorIndex], 52, 36, false);
    if (hasPendingFlag(20492)) {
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

      Sound.playEffect(13);
    } else if (hasPendingFlag(2105360)) {
      if (flagAg) {
        changeScreen(23, 0);
        if (gameMode == 4) {
          // The option bits are stored into saveBuffer at offset 45 and synced, but only from the
          // pause menu in gameMode 4.
          writeShortBE(saveBuffer, 45, codeState);
          saveOrLoad(true);
        }
      } else {
        screenId = 5;
        savedTime = lastTickTime;
      }

      Sound.playEffect(13);
    } else {
      moveCursorVertical();
      if (hasPendingFlag(66563)) {
        idleTicks = 0;
      }
    }

  }

  private static void drawRosterScreen() {
    runScript(7, true);
    drawTextAt(labelsB[cursorX3 * 3], 7, 4, false);
    drawSpriteFrame(cursorX3, 7, 5, false);
    // Each codeIndex owns a block of 6 sprites. Offsets 1..5 are added only when the cursor sits
    // on one of the five starting slots.
    int spriteIndex = 0 + codeIndex * 6;
    int rosterSize = itemCounts[cursorX3];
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

      drawOnlyMode = false;
      drawTextLine(labels2[labelId], 0, 0, 0);
      drawOnlyMode = true;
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

      if (bonusCount == slot) {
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
        int condition = actorsB[positions[slot]].energy;
        // Shown as a truncated whole percentage of maxEnergy. For example, 37 of 50 shows 74%.
        drawTextAt((new StringBuffer()).append("").append(condition * 100 / Fighter.maxEnergy).append("%").toString(), 7, 20 + row, false);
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
        if (bonusCount == -1) {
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
          byte otherValue = seasonData[0][positions[bonusCount]][4 + stat];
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
      ((Entity) activeSheet).spriteIndex = activeSheet.spriteBase;
      ((Entity) activeSheet).rosterIndex = positions[cursorIndex + scrollOffset];
      drawEntry(packedItemPosition(7, 92), sumPageSizes(cursorX3) + cursorIndex + scrollOffset);
    }

    // confirming is blocked while a starting slot is still marked with 4
    boolean canConfirm = true;
    if (flagAg && allowConfirm) {
      for (int slot = 0; slot < 5; ++slot) {
        if (inventory[slot] == 4) {
          canConfirm = false;
          break;
        }
      }
    }

    if (canConfirm) {
      drawTextAt(flagAg ? messages[71] : null, 7, 3, false);
    }

    // bonusCount is -1 when nothing is marked. The first press marks a slot whose inventory is 0 or
    // 4. A second press on the same slot unmarks it. A press on a different free slot swaps, and
    // two bench slots (5 and above) just clear the mark.
    if (hasPendingFlag(8208)) {
      int slot = cursorIndex + scrollOffset;
      if (cursorIndex < 0 && !flagAg) {
        changeScreen(52, 0);
        comboCount3Flag = true;
      } else if (bonusCount == -1) {
        if (inventory[slot] == 0 || inventory[slot] == 4) {
          bonusCount = slot;
        }
      } else if (slot != bonusCount) {
        if (inventory[slot] == 0 || inventory[slot] == 4) {
          byte first = (byte) slot;
          byte second = (byte) bonusCount;
          if (first < 5 || second < 5) {
            if (first < 5 && second < 5) {
              // Both slots are starting slots, so the sprites2 entries swap their roster positions
              // along with the positions and inventory arrays.
              int firstEntry = ((Entity) actorsB[positions[slot]]).id;
              int secondEntry = ((Entity) actorsB[positions[bonusCount]]).id;
              sprites2[firstEntry].rosterIndex = bonusCount;
              sprites2[secondEntry].rosterIndex = slot;
              swapRange(positions, slot, bonusCount, 1);
              swapRange(inventory, slot, bonusCount, 1);
            } else {
              int benchSlot;
              int teamSlot;
              if (first < 5) {
                benchSlot = bonusCount;
                teamSlot = slot;
              } else {
                teamSlot = bonusCount;
                benchSlot = slot;
              }

              // From the pause menu the substitution is only queued and both slots are marked.
              // positions stays as it is until the queued entry is handled.
              if (flagAg) {
                addQueueEntry(2, teamSlot, benchSlot, 0, 0);
                if (first != second) {
                  inventory[benchSlot] = 2;
                  inventory[teamSlot] = 1;
                }
              } else {
                // The bench actor takes over the starting actor's sprites2 entry, and the replaced
                // actor gets id 100.
                int teamEntry = ((Entity) actorsB[positions[teamSlot]]).id;
                ((Entity) actorsB[positions[teamSlot]]).id = 100;
                ((Entity) actorsB[positions[benchSlot]]).id = teamEntry;
                sprites2[teamEntry].copyFrom(positions[benchSlot]);
                swapRange(positions, slot, bonusCount, 1);
                inventory[benchSlot] = 0;
                inventory[teamSlot] = (byte) (actorsB[teamSlot].enrageFlag ? 3 : 0);
              }
            }
          }

          bonusCount = -1;
        }
      } else {
        bonusCount = -1;
      }

      Sound.playEffect(13);
    } else if (hasPendingFlag(2097152)) {
      if (!flagAg) {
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
    } else if (hasPendingFlag(4100)) {
      // Adding 5 before the modulo keeps the index in 0..4 when it wraps below 0.
      codeIndex = (codeIndex - 1 + 5) % 5;
    } else if (hasPendingFlag(16392)) {
      codeIndex = (codeIndex + 1) % 5;
    } else {
      moveCursorWrap(rosterSize);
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
      drawTextAt(saveBuffer[2] == 1 ? null : messages[56], screenId2, 9, cursorIndex == 0);
      drawTextAt(gameOverFlag ? null : messages[56], screenId2, 10, cursorIndex == 1);
      if (cursorIndex != 2) {
        drawScriptItem(screenId2, 11 + cursorIndex * 2);
        drawScriptItem(screenId2, 12 + cursorIndex * 2);
      } else {
        drawScriptItem(screenId2, 17);
      }
    }

    if (hasPendingFlag(20492) && comboCount < 0) {
      if (cursorIndex == 0) {
        // Any value other than 1 becomes 1.
        saveBuffer[2] = (byte)(saveBuffer[2] == 1 ? 0 : 1);
      } else if (cursorIndex == 1) {
        gameOverFlag = !gameOverFlag;
        comboCount = 10;
        if (!gameOverFlag) {
          Sound.stopAll();
        }
      } else if (cursorIndex == 2) {
        saveBuffer[4] = (byte)(saveBuffer[4] == 1 ? 0 : 1);
        comboCount = 10;
      }

      if (cursorIndex == 1) {
        Sound.playEffect(13);
      }
    } else if (hasPendingFlag(2105360) && screenId2 == 8) {
      // Only cursor 0 resets and saves the state, but every choice returns to screen 29.
      if (cursorIndex == 0) {
        resetSaveData();
        saveOrLoad(true);
      }

      changeScreen(29, 0);
    } else if (hasPendingFlag(2105360) && cursorIndex == 2 && screenId2 == 29) {
      changeScreen(8, 1);
    } else if (hasPendingFlag(1048576) && screenId2 != 8) {
      changeScreen(flagAg ? 23 : 27, 0);
      saveOrLoad(true);
    }

    moveCursorStep();
  }

  // Replaces each "~" plus code character in a message with the text it stands for.
  private static String expandPlaceholders(int messageId) {
    String text = messages[messageId];
    int pos = 0;
    int length = text.length();
    int leftIndex = cursorX3;
    int rightIndex = cursorY5;
    // When not flipped, home and away trade sides, so "~0" always names the left team and "~1" the
    // right one.
    if (!flipped) {
      leftIndex = cursorY5;
      rightIndex = cursorX3;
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
          replacement = wrapFirstWord(labels2[fadeStep]);
        } else if (ext == 51) {
          replacement = wrapFirstWord(labels2[endSlot]);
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
            replacement = labelsB[saveBuffer[44] * 3];
          } else if (ext == 55) {
            replacement = wrapFirstWord(labels2[bestPage]);
          } else if (ext == 57) {
            replacement = (new StringBuffer()).append("").append(findIndex(cursorX3, 0, null) + 1).toString();
          } else if (ext == 65) {
            replacement = wrapFirstWord(labels2[comboCount2]);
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
