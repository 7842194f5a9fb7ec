import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {

  private static void drawMatchHud() {
    if (activeIndex >= 0) {
      if (!((activeIndex > 24) && (activeIndex < 800))
          && !(activeIndex > 824)) {
        // Valid ranges are 0 to 24 and 800 to 824; anything else ends the effect. The sprite is
        // visible 5 ticks out of every 8, giving a blink.
        if (activeIndex % 8 < 5) {
          drawAnimatedSprite(19,
              activeIndex < 800 ? 33 + (codeLength / 5)
                  : 38 + (codeIndex % 5),
              frameTick, 200, 250, 0, 0);
        }

        activeIndex++;
      } else {
        activeIndex = -1;
      }
    }

    Gauge gauge = sprites[10];
    if (!flagJ && (screenId == 5) && (gameMode <= 4)) {
      int leftVal = timePart(0);
      int rightVal = timePart(1);
      int hpVal = hpMax;
      int kval = elapsedMs / 1000;
      if ((byteBuffer2[8] == 0) && flagAb && !flagX
          && controller.isAirborne() && (kval <= 5) && cellPadY == -1) {
        // Setting cursorRow first makes the value 5 skip the one-tick blank frame 10 and show its
        // digit at once.
        if (kval == 5) {
          cursorRow = kval;
        }

        sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
            0, -1);
        // When the shown number changes, blank frame 10 is drawn for one tick before the new
        // digit.
        if (kval != cursorRow) {
          gauge.drawFrame(graphics, 10, 35, 253, 0,
              0, 0, 0, -1);
          cursorRow = kval;
        } else {
          gauge.drawFrame(graphics, kval % 10, 35, 253, 0, 0, 0,
              0, -1);
        }
      } else {
        if ((leftVal == 0) && (rightVal <= 15)) {
          sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
              0, -1);
          if (rightVal != cursorRow) {
            gauge.drawFrame(graphics, 10, 35, 253, 0,
                0, 0, 0, -1);
            cursorRow = rightVal;
          } else {
            // Two-digit time uses x 27 and 44; single digits are drawn centred at 35.
            gauge.drawFrame(graphics, rightVal / 10, 27, 253, 0,
                0, 0, 0, -1);
            gauge.drawFrame(graphics, rightVal % 10, 44, 253, 0,
                0, 0, 0, -1);
          }
        } else {
          if ((hpVal <= 8) && (byteBuffer2[2] == 0)) {
            sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
                0, -1);
            if (hpVal != cursorRow) {
              gauge.drawFrame(graphics, 10, 35, 253, 0,
                  0, 0, 0, -1);
              cursorRow = hpVal;
            } else {
              gauge.drawFrame(graphics, hpVal % 10, 35, 253, 0, 0,
                  0, 0, -1);
            }
          }
        }
      }
    }

    if (cellPadY >= 0) {
      // While a cell sequence plays, only achievements 7 and 8 survive; any other pending one is
      // dropped.
      if ((achievementCount != 7) && (achievementCount != 8)) {
        achievementCount = -1;
      }

      int pX = cellPadY;
      drawAnimatedSprite(13, cellPadY, animFrame2, 120, 160, 0, 0);
      animFrame2++;
      if (animFrame2 >= sprites[13].getGroupLength(cellPadY)) {
        // Remaining count is this side's itemCounts minus the first 15 inventory slots holding 3.
        // Example: 8 with three such slots gives 5, which fails the pY > 5 test below.
        int pY = itemCounts[activeSlot < 5 ? cursorX3 : cursorY5];
        for (int j = 0; j < 15; j++) {
          if (inventory[j] == 3) {
            pY--;
          }
        }

        boolean pWin = false;
        if (cellPadY == 9) {
          carryCount = 9;
          confirmState = 1;
          if (gameMode == 8) {
            sprites2[0].setState(32);
            sprites2[0].subState = 104;
            resetCounters();
          } else {
            flagJ = true;
            choosePlayerMessage();
          }

          animFrame3 = 50;
          animFrame2 = 0;
          cellPadY = -1;
        } else if ((cellPadY >= 4) && (cellPadY <= 6)
            && (playerStat(19, ((Entity) sprites2[activeSlot]).rosterIndex,
            ((Entity) sprites2[activeSlot]).team) >= 6) && (pY > 5)) {
          pWin = true;
          // Unit indices 0 to 14 are the player side and 15 to 29 the other side. The same offset
          // is used for actorsB and the queue argument.
          addQueueEntry(4,
              ((Entity) sprites2[activeSlot]).team
                  ? ((Entity) sprites2[activeSlot]).rosterIndex
                  : (((Entity) sprites2[activeSlot]).rosterIndex + 15), 0, 0,
              0);
          sprites2[activeSlot].enrageFlag = true;
          actorsB[((Entity) sprites2[activeSlot]).team
              ? ((Entity) sprites2[activeSlot]).rosterIndex
              : (((Entity) sprites2[activeSlot]).rosterIndex + 15)].enrageFlag = true;
          if (((Entity) sprites2[activeSlot]).team) {
            if (inventory[activeSlot] == 1) {
              int pZ = 0;
              // Frees the pairing: finds the kind-2 queue entry whose first argument is
              // activeSlot, clears both paired inventory slots and marks the entry free (kind 0).
              // The slot is then set to 4 whether or not a pair was found.
              while (pZ < 15) {
                if ((columnNames[(pZ * 5)] == 2)
                    && (columnNames[(pZ * 5) + 1] == activeSlot)) {
                  int pW = columnNames[(pZ * 5) + 2];
                  inventory[pW] = 0;
                  inventory[activeSlot] = 0;
                  columnNames[(pZ * 5)] = 0;
                  break;
                }

                pZ++;
              }
            }

            inventory[activeSlot] = 4;
          }

          cellPadY = 10;
          animFrame2 = 0;
          animPhase = 0;
        } else {
          if (cellPadY == 10) {
            if (((Entity) sprites2[activeSlot]).team) {
              setFlow(7);
            } else {
              // activeSlot - 5 + 15 maps slot 5 to unit 15, the first index of the other side.
              int pU = pickFreeSlot(activeSlot - 5 + 15);
              addQueueEntry(2, activeSlot - 5 + 15, pU, 0, 0);
              fadeLevel = activeSlot;
              dispatchAction(activeSlot, 35);
              cellCount = cellPadY;
            }

            animFrame2 = 0;
            cellPadY = -1;
          } else {
            fadeLevel = activeSlot;
            dispatchAction(activeSlot, 35);
            cellCount = cellPadY;
            animFrame2 = 0;
            cellPadY = -1;
          }
        }

        // Tests pX, the sequence number saved before cellPadY was reassigned above. Sequence 4
        // always passes. Sequences 5 and 6 need the side's candidates entry to be at least 5 below
        // difficulty 4, or at least 4 from difficulty 4 up.
        if ((pX >= 4) && (pX <= 6)
            && ((candidates[25 + difficulty
            + (((Entity) sprites2[activeSlot]).team ? 0 : 31)]
            >= ((difficulty < 4) ? 5 : 4))
            || (pX == 4))) {
          // Without a win the flow switches and the sequence ends. With a win cellPadY stays 10,
          // so sequence 10 plays next.
          if (!pWin) {
            setFlow(3);
            cellPadY = -1;
          } else {
            pendingSound = activeSlot;
          }

          animFrame2 = 0;
        }
      }
    } else {
      if (achievementCount >= 0) {
        // In mode 32, or mode 16 while busy, only achievement 14 is allowed to play.
        if ((achievementCount != 14)
            && ((gameMode == 32)
            || ((gameMode == 16) && (busyFlag != 0)))) {
          achievementCount = -1;
        } else {
          drawAnimatedSprite(14, achievementCount, animFrame2, 120,
              160, 0, 0);
          animFrame2++;
          if (animFrame2 >= sprites[14].getGroupLength(achievementCount)) {
            if ((achievementCount == 7) || (achievementCount == 8)) {
              if (gameMode <= 4) {
                confirmState = 2;
                changeScreen(31, 0);
                // The best team is picked once; -1 marks it as not yet computed.
                if (cachedIndex == -1) {
                  cachedIndex = pickBestPlayer(cursorX3, false,
                      gameMode == 4);
                }

                if (gameMode == 4) {
                  int pV = findTileIndex(currentIndex, cursorX3);
                  short pU = candidates[(activeSide == cursorX3
                      ? 0 : 31)];
                  storePair(pV, pU,
                      candidates[(activeSide == cursorX3
                          ? 31 : 0)]);
                  playOtherGames(currentIndex, cursorX3);
                  hudLimit = currentIndex;
                  setCurrentDay(currentIndex + 1);
                }

                saveOrLoad(true);
              } else if ((gameMode == 16) || (gameMode == 8)) {
                if (autoPlay || (achievementCount != 8)) {
                  if (autoPlay) {
                    comboCount2 = (achievementCount == 7)
                        ? fadeStep : endSlot;
                  }

                  changeScreen(9, 0);
                } else {
                  changeScreen(8, 0);
                  screenId = 51;
                  Transition.begin();
                }
              }
            }

            achievementCount = -1;
            animFrame2 = 0;
          }
        }
      }
    }

    if (flagJ) {
      // animFrame3 is saved, lowered by 5 only for the visibility test, then restored, so the
      // popup text shows while animFrame3 is above 5 and the countdown itself never advances here.
      int pZ = animFrame3;
      animFrame3 -= 5;
      if (animFrame3 > 0) {
        showItem(-1, 50, 0);
        if (!clipActive) {
          drawingPopup = true;
          drawTextAt(expandPlaceholders(bannerX), 50, 1,
              false);
          drawingPopup = false;
        }
      }

      animFrame3 = pZ;
      runScript(50, true);
      // While bonusReady is false a key press only copies bonusB into bonusA. Once it is true the
      // banner closes, and in modes up to 4 after sequence 9 the flow advances.
      if (hasPendingFlag(2105360)) {
        if (!bonusReady) {
          bonusA = bonusB;
        } else {
          if ((carryCount == 9) && (gameMode <= 4)) {
            setFlow(1);
          }

          flagJ = false;
          carryCount = -1;
        }
      }
    }

    awaitingInput = true;
    if (gameMode < 8) {
      int pU = pickNextEntry();
      if (pU >= 0 && bytesWritten > 1000L) {
        int pY = 0;
        // packed positions hold x in the low and y in the high 16 bits
        int pPos = packedItemPosition(20, 1);
        short pKind = columnNames[pU * 5];
        // Kind-3 entries block input while they show; with no entry, input is always allowed.
        awaitingInput = (pKind != 3);
        // Slide timeline for the queue banner. Phases 0 to 3 sit at offset 50. Phases 4 to 8 rise
        // 12 per tick (50, 38, 26, 14, 2). Phases 9 to 40 hold at 1. Phases 41 to 45 drop again
        // (13 to 61). At 46 the entry is freed and animPhase wraps to 0 after the increment below.
        if (animPhase < 4) {
          pY = 50;
        } else if ((animPhase >= 4) && (animPhase <= 8)) {
          pY = 50 - (12 * (animPhase - 4));
        } else if ((animPhase > 8) && (animPhase <= 40)) {
          pY = 1;
        } else if ((animPhase > 40) && (animPhase < 46)) {
          pY = (12 * (animPhase - 40)) + 1;
        } else if (animPhase >= 46) {
          pY = 50;
          animPhase = -1;
          columnNames[pU * 5] = 0;
        }

        drawAnimatedSprite(19, 52, 0L,
            pPos & 0xffff,
            ((pPos & 0xffff0000) >> 16)
                + pY, 0, 0);
        animPhase++;
        if (pY != 0) {
          int pX = (activeSide == cursorX3) ? cursorY5
              : cursorX3;
          int pW = activeSide;
          int pV;
          int pT;
          int aN = (activeSide == cursorX3) ? 31 : 0;
          int pS = (activeSide == cursorX3) ? 0 : 31;
          // Before phase 20 the old HUD values are shown. From phase 20 the new candidates values
          // are shown and copied into hudLeft and hudRight, so the score change lands mid-banner.
          if (animPhase < 20) {
            pV = ((activeSide == cursorX3) ? hudRight : hudLeft);
            pT = ((activeSide == cursorX3) ? hudLeft : hudRight);
          } else {
            pV = candidates[aN];
            pT = candidates[pS];
            hudLeft = candidates[0];
            hudRight = candidates[31];
            cursorColumn = -1;
          }

          int pPos2 = packedItemPosition(20, 2);
          drawTextAtSized(
              labelsB[pX * 3 + 1],
              20, 2,
              pPos2 & 0xffff,
              pY
                  + ((pPos2 & 0xffff0000) >> 16),
              false);
          int pPos4 = packedItemPosition(20, 4);
          drawTextLine(new StringBuffer().append(
              "").append(pV).toString(),
              pPos4 & 0xffff,
              pY + ((pPos4 & 0xffff0000) >> 16),
              20512);
          int pPos3 = packedItemPosition(20, 3);
          drawTextAtSized(
              labelsB[pW * 3 + 1],
              20, 3,
              pPos3 & 0xffff,
              pY
                  + ((pPos3 & 0xffff0000) >> 16),
              false);
          int pPos5 = packedItemPosition(20, 5);
          drawTextLine(new StringBuffer().append(
              "").append(pT).toString(),
              pPos5 & 0xffff,
              pY + ((pPos5 & 0xffff0000) >> 16),
              20512);
          int pPos7 = packedItemPosition(20, 7);
          drawTextLine(new StringBuffer().append(
              "").append(hpMax).toString(),
              pPos7 & 0xffff,
              pY + ((pPos7 & 0xffff0000) >> 16),
              24608);
          Object pR = null;
          // cursorColumn is reset to -1 from phase 20 on (set just above in the same frame), so
          // this flash actually plays only in phases 17 to 19, frames 1 to 3. The clip is restored
          // to the full 240x320 screen right after.
          if ((animPhase > 16) && (animPhase < 24) && (cursorColumn != -1)) {
            int pQ = 0;
            if (activeSide == cursorX3) {
              pQ = (cursorColumn == 1) ? 14 : 15;
            } else {
              pQ = (cursorColumn == 1) ? 15 : 14;
            }

            int pP = packedItemPosition(20, pQ);
            int pSize = packedItemCoords(20, pQ);
            graphics.setClip(
                pP & 0xffff,
                (pP & 0xffff0000) >> 16,
                pSize & 0xffff,
                (pSize & 0xffff0000) >> 16);
            drawSprite(-1, animPhase - 16, 20, pQ + 2);
            graphics.setClip(0, 0, 240, 320);
          }

          if (pKind == 1) {
            int pP = packedItemPosition(20, 8);
            // Difficulties above 4 share message 432.
            drawTextAtSized(messages[428 + (difficulty <= 4 ? difficulty : 4)],
                20, 8,
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16) + pY,
                false);
            int pQ = packedItemPosition(20, 9);
            drawTextLine(statusText,
                pQ & 0xffff,
                ((pQ & 0xffff0000) >> 16) + pY,
                24576);
          } else if (pKind == 3) {
            int pL = positions[columnNames[(pU * 5) + 1]];
            int pK = positions[columnNames[(pU * 5) + 2]];
            // Names come from textData[0] for units below 15 and textData[1] otherwise, with the
            // index rebased by 15. Each table holds big-endian 16-bit entries from byte 12, so
            // unit 17 reads bytes 16 and 17 of textData[1].
            int pJ = (pL < 15) ? 1 : 0;
            int pP = packedItemPosition(20, 10);
            drawAnimatedSprite(19, 31, frameTick,
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16)
                    + pY,
                0, 0);
            int pQ = packedItemPosition(20, 12);
            drawTextLine(labels2[readUShortBE(
                textData[(pJ != 0) ? 0 : 1],
                12 + (2 * (pL - ((pJ != 0) ? 0 : 15))))],
                pQ & 0xffff,
                ((pQ & 0xffff0000) >> 16)
                    + pY,
                2);
            int pM = packedItemPosition(20, 11);
            drawAnimatedSprite(19, 30, frameTick,
                pM & 0xffff,
                ((pM & 0xffff0000) >> 16)
                    + pY,
                0, 0);
            int pN = packedItemPosition(20, 13);
            drawTextLine(labels2[readUShortBE(
                textData[(pJ != 0) ? 0 : 1],
                12 + (2 * (pK - ((pJ != 0) ? 0 : 15))))],
                pN & 0xffff,
                ((pN & 0xffff0000) >> 16)
                    + pY,
                2);
          } else if (pKind == 4) {
            int pN;
            int pJ = ((pN = columnNames[(pU * 5) + 1]) < 15)
                ? 1 : 0;
            int pP = packedItemPosition(20, 10);
            drawTextLayout(new StringBuffer().append(labels2[readUShortBE(
                textData[(pJ != 0) ? 0 : 1],
                12 + (2 * (positions[pN] - ((pJ != 0)
                    ? 0 : 15))))]).append(" ").append(
                messages[426]).toString(),
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16)
                    + pY,
                0,
                (240 - (pP & 0xffff) - 10));
          } else if ((pKind == 5) || (pKind == 6) || (pKind == 7) || (pKind == 8)
              || (pKind == 9)) {
            int pO;
            int pN;
            int pM;
            int pL;
            int pK;
            pO = columnNames[(pU * 5) + 1];
            pN = columnNames[(pU * 5) + 2];
            pM = columnNames[(pU * 5) + 3];
            pL = columnNames[(pU * 5) + 4];
            pK = (pO < 15) ? 1 : 0;
            String pG;
            pG = (pKind == 5)
                ? new StringBuffer().append(" ").append(
                messages[427]).toString()
                : (pKind == 6)
                    ? new StringBuffer().append(" ").append(
                    messages[422]).toString()
                    : (pKind == 7)
                        ? new StringBuffer().append(" ").append(
                        messages[425]).toString()
                        : (pKind == 8)
                            ? new StringBuffer().append(" ").append(
                            messages[424]).toString()
                            : new StringBuffer().append(" ").append(
                            messages[423]).toString();
            // Any exception while building this text skips drawing the entry for this frame.
            try {
              pG = new StringBuffer()
                  .append(labels2[readUShortBE(
                      textData[(pK
                          != 0) ? 0 : 1],
                      12 + (2 * (positions[pO] - ((pK
                          != 0) ? 0 : 15))))])
                  .append(pG).append(pN).toString();
              // The extra name and amount are appended only when the fourth argument is positive.
              if (pL > 0) {
                pG = new StringBuffer().append(pG).append(" ").append(
                    messages[soundIds[pM]]).append(
                    " ").append(pL).toString();
              }

              int pP = packedItemPosition(20, 10);
              drawTextLayout(pG,
                  pP & 0xffff,
                  ((pP & 0xffff0000) >> 16)
                      + pY,
                  0,
                  (240 - (pP & 0xffff) - 10));
            } catch (Exception fontclr) {
            }
          }
        }
      }

      if ((pU < 0)
          && ((sprites2[focusUnit].stateTime == 2)
          || (sprites2[focusUnit].stateTime == 131072))) {
        sprites[19].drawEntryGroup(graphics, 55, 0, 134, 304, 0, 0, 0,
            0, -1);
        // Bar start moves right as guardLevel falls. Example: baseSpeed 100, guardLevel 25 gives
        // x = 134 + 78 = 212 inside the 104-pixel track.
        setClipRect(graphics, 134 + ((Fighter.baseSpeed
                - sprites2[focusUnit].guardLevel) * 104) / Fighter.baseSpeed,
            304, 104, 16);
        sprites[19].drawEntryGroup(graphics, 56, 0, 134, 304, 0, 0, 0,
            0, -1);
        setClipRect(graphics, 0, 0, 240, 320);
        drawTextLine(labels2[readUShortBE(textData[0],
            12 + (sprites2[focusUnit].groupIndex * 2))],
            186, 307, 16);
      }
    }

    if ((activeLevel >= 0) && (achievementCount == -1) && (busyFlag == 0)) {
      // Values from 1000 play frames of group 15 indexed from 1000. Lower values play group 13
      // first, then hold on the results screen.
      if (activeLevel >= 1000) {
        if ((activeLevel - 1000) >= sprites[22].getGroupLength(15)) {
          activeLevel = -1;
        } else {
          drawSprite(15, activeLevel - 1000, 48, 0);
          activeLevel++;
        }
      } else if (activeLevel >= sprites[22].getGroupLength(13)) {
        drawSprite(14, 0, 48, 0);
        runScript(48, false);
        drawTextAt(sprites2[0].subState != 113
            ? labels2[fadeStep]
            : labels2[endSlot], 48, 7, false);
        // Result fields appear staggered by counter value: counts at 15, 20 and 25, bonus at 30.
        // If group 13 is longer than these, they all appear together.
        if (activeLevel >= 30) {
          // Two digits sit at x 200 and 217; a single digit is centred at 208.
          if (Fighter.stageBonus >= 10) {
            sprites[10].drawFrame(graphics, Fighter.stageBonus / 10, 200,
                291, 0, 0, 0, 0, 0);
            sprites[10]
                .drawFrame(graphics, Fighter.stageBonus % 10, 217, 291, 0, 0, 0, 0, 0);
          } else {
            sprites[10]
                .drawFrame(graphics, Fighter.stageBonus % 10, 208, 291, 0, 0, 0, 0, 0);
          }
        }

        if (activeLevel >= 15) {
          drawTextAt(new StringBuffer().append(
              "").append(Fighter.stageCounts[12]
              + Fighter.stageCounts[15]).toString(),
              48, 2, false);
        }

        if (activeLevel >= 20) {
          drawTextAt(new StringBuffer().append("").append(
              Fighter.stageCounts[13]).toString(), 48, 4,
              false);
        }

        if (activeLevel >= 25) {
          drawTextAt(new StringBuffer().append("").append(
              Fighter.stageCounts[14]).toString(), 48, 6,
              false);
        }

        activeLevel++;
      } else {
        drawSprite(13, activeLevel, 48, 0);
        activeLevel++;
      }
    }

    drawPopup();
  }

  private static void drawPopup() {
    if (actorScreenX >= 0) {
      runScript(54, true);
      if (!clipActive) {
        // Below 10 uses message 349, 10 to 29 uses 350, 30 and up uses 0.
        drawTextAt(messages[actorScreenX < 10 ? 349
            : (actorScreenX >= 30) ? 0 : 350], 54, 3,
            false);
      }
    }
  }

  /**
   * -1 always clears. While achievement 7 or 8 plays, or sequence 9 plays, only 7 or 8 may replace
   * it; everything else is ignored. An accepted request restarts the frame counter.
   */
  public static void setMenu(int x) {
    if (x == -1) {
      achievementCount = x;
    } else if ((achievementCount == 7) || (achievementCount == 8) || (
        (cellPadY == 9) && (x != 7) && (x != 8))) {
    } else {
      achievementCount = x;
      animFrame2 = 0;
    }
  }

  private static void drawIdleEffects() {
    int pI = 0;
    int cO = 1;
    if (!sprites2[0].isRightSide) {
      pI = 1;
      cO = 0;
    }

    // Each side's effect is laid out only every third tick. The side on the left is handled first,
    // chosen by isRightSide of unit 0.
    if (!enabledFlags[pI] || (frameTick % 3 != 0)) {
    } else {
      changeMeter(pI == 0, -1);
    }

    if (!enabledFlags[cO] || (frameTick % 3 != 0)) {
    } else {
      changeMeter(cO == 0, -1);
    }

    setClipRect(graphics, 0, 0, 240, 320);
  }
}
