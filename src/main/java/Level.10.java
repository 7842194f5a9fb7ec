import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {
  private static void runFlowStep() {
    if (flowState != 0) {
      if (flowState == 4) {
        Sound.playMusic(3, true);
        // The skip input counts only once the opening animation is over, when cursorY2 is past 0.
        if (hasPendingFlag(1048576) && cursorY2 != 0) {
          Sound.stopMusic();
          setFlow(5);
        }

        if (cursorY2 == 0) {
          if (lineIndex < 34) {
            int frame = lineIndex;
            // Frames climb to 24, then hold at 23 until lineIndex reaches 34.
            if (lineIndex > 24) {
              frame = 23;
            }

            drawAnimatedSprite(37, 0, frame, 120, 160, 0, 0);
            drawAnimatedSprite(37, 1, frame, 120, 160, 0, 0);
          } else if (lineIndex < 42) {
            drawAnimatedSprite(37, 2, lineIndex - 34, 120, 160, 0, 0);
          } else if (lineIndex < 50) {
            drawFramedBox(0, 0, 0, 240, 320);
          } else {
            drawFramedBox(0, 0, 0, 240, 320);
            lineIndex = -1;
            ++cursorY2;
          }

          ++lineIndex;
          // Reaching 42 ends this phase after the second animation's 8 frames (34 to 41). The next
          // phase starts with lineIndex at -1.
          if (lineIndex == 42) {
            lineIndex = -1;
            ++cursorY2;
          }
        } else if (cursorY2 == 1) {
          sprites2[focusIndex].render(graphics, false);
          boolean allArrived = true;

          for (int i = 0; i < 10; ++i) {
            if (sprites2[i].moveTo(((Entity) sprites2[i]).targetX, ((Entity) sprites2[i]).targetY, sprites2[i].step, 1) != 0) {
              allArrived = false;
            } else if (((Entity) sprites2[i]).kind < 195 || ((Entity) sprites2[i]).kind > 198) {
              sprites2[i].setAnimation(195 + Entity.randomRange(0, 4), ((Entity) sprites2[i]).facing);
            }
          }

          if (allArrived) {
            ++cursorY2;
            lineIndex = 23;
          }

          drawFilledRect(0, -1, 0, 286, 240, 34);
        } else if (cursorY2 == 2) {
          drawFilledRect(0, -1, 0, 286, 240, 34);
          if (flowState == 4) {
            // lineIndex counts down each frame. From 32 to 24 it places the focused fighter and
            // from 23 to 0 it shows the name, then the focus moves on and the count restarts at
            // 32.
            if (lineIndex <= 0) {
              boolean wrapped = false;
              lineIndex = 32;
              if (flipped) {
                if (focusIndex == 4) {
                  wrapped = true;
                } else {
                  ++focusIndex;
                }
              } else if (focusIndex == 9) {
                wrapped = true;
              } else if (focusIndex == 4) {
                focusIndex = 10;
              } else {
                ++focusIndex;
              }

              // When not flipped, focus 9 wraps to 0 and focus 4 jumps to 10, which ends the
              // sequence. When flipped, focus 4 moves on to 5. A wrap also starts the camera pan.
              if (wrapped) {
                flagQ = true;
                focusIndex = (focusIndex + 1) % 10;
                lineIndex = 32;
              }
            }

            if (focusIndex < 10) {
              if (lineIndex < 24 && lineIndex >= 0) {
                // Fighters 0-4 read their names from textData[0] and fighters 5-9 from
                // textData[1]. The word offset is 12 plus two bytes per characterId.
                drawTextLine(labels2[readUShortBE(textData[focusIndex < 5 ? 0 : 1], 12 + sprites2[focusIndex].characterId * 2)], 120, 291, 4112);
              } else {
                int slot = focusIndex;
                if (!flipped) {
                  if (focusIndex > 4) {
                    // When not flipped, the position slot comes from the other half: focus 0 uses
                    // slot 5 and focus 7 uses slot 2.
                    slot = focusIndex - 5;
                  } else {
                    slot = focusIndex + 5;
                  }
                }

                // cursorCoords holds x,y pairs, so slot 3 reads entries 6 and 7. The third
                // argument runs from 0 to 8 as lineIndex goes from 24 to 32.
                currentCharacter.placeAt(cursorCoords[slot << 1], cursorCoords[(slot << 1) + 1], lineIndex - 24);
              }

              setClipRect(graphics, Entity.screenX(((Entity) currentCharacter).posX) - 20, Entity.screenY(((Entity) currentCharacter).posY) - 320, 40, 330);
              if (lineIndex > 24 && (focusIndex == 3 || focusIndex == 5 || focusIndex == 8)) {
                setClipRect(graphics, Entity.screenX(((Entity) currentCharacter).posX) - 20, Entity.screenY(((Entity) currentCharacter).posY) - 320, 40, 320);
              }

              // Only redraw the fighters in the same row group as the focused one
              for (int i = 0; i < 10; ++i) {
                if ((focusIndex % 5 < 3 || i % 5 >= 3) && (focusIndex % 5 >= 3 || i % 5 < 3)) {
                  sprites2[i].render(graphics, false);
                }
              }
            } else if (lineIndex < 24) {
              Sound.stopMusic();
              setFlow(5);
            }

            // After a wrap the camera pans 20 pixels per frame until cameraX3 reaches 360.
            if (flagQ && cameraX3 <= 360) {
              cameraX3 += 20;
              if (cameraX3 >= 360) {
                flagQ = false;
              }
            }

            --lineIndex;
          }
        }

        setClipRect(graphics, 0, 0, 240, 320);
        if (cursorY2 != 0) {
          drawScriptItem(30, 3);
        }

      } else {
        ++flowTicks;
        if (flowTicks <= 9) {
          int stripeCount = Resources.fadeColors.length;
          int offset;
          if (flowTicks == 1) {
            stripeCount = 6;
            offset = 56;
          } else if (flowTicks <= 4) {
            stripeCount = 6;
            offset = 216;
          } else if (flowTicks <= 6) {
            offset = 160;
          } else if (flowTicks <= 8) {
            stripeCount = 6;
            offset = 216;
          } else {
            stripeCount = 0;
            offset = 0;
          }

          // Stripes are 4 pixels wide and mirrored across the 240-pixel width. With offset 56,
          // stripe 0 covers x 56..59 on the left and 180..183 on the right.
          int x1 = offset;
          graphics.setColor(16777215);
          int fillX;
          int fillY;
          int fillWidth;
          if (flowTicks != 1) {
            fillX = 0;
            fillY = 0;
            fillWidth = 240;
          } else {
            // Tick 1 whites out only the outer 56 pixels on each side (0..55 and 184..239). Later
            // ticks white the whole screen before drawing stripes.
            fillRectAt(0, 0, x1, 320);
            fillX = 240 - x1;
            fillY = 0;
            fillWidth = x1;
          }

          fillRectAt(fillX, fillY, fillWidth, 320);

          for (int i = 0; i < stripeCount; ++i) {
            int dx = x1 + 4 * i;
            graphics.setColor(Resources.fadeColors[i]);
            fillRectAt(dx, 0, 4, 320);
            fillRectAt(240 - dx - 4, 0, 4, 320);
          }
        }

        // These actions run once, on tick 9. Clearing flowState afterwards stops any further
        // ticks.
        if (flowTicks == 9) {
          if (flowState == 3) {
            // If any of the low 16 bits of stateTime are set, the fighter enters state 12 first.
            // State 10 is set in every case.
            if ((sprites2[activeSlot].stateTime & 0xffff) != 0) {
              flagAc = !sprites2[activeSlot].mirrored;
              sprites2[activeSlot].setState(12, 1);
            }

            sprites2[activeSlot].setState(10, 1);
          } else if (flowState == 1) {
            confirmState = 1;
            changeScreen(31, 0);
          } else if (flowState == 7) {
            changeScreen(7, 0);
            flagAg = true;
            allowConfirm = true;
          } else if (flowState == 2) {
            controller.queueAction(31, 1);
          } else if (flowState == 5) {
            clearSprite(37);
            flagP = false;
            if (gameMode != 8 && gameMode != 16) {
              setupMode();
            }

            resetCounters();
          } else if (flowState == 6) {
            controller.queueAction(17, 1);
          } else if (flowState == 8) {
            queueEvent(fadeLevel, 6, 2);
            fadeLevel = -1;
          } else if (flowState == 9) {
            queueEvent(fadeLevel, 3, 2);
            fadeLevel = -1;
          }

          flowState = 0;
          bonusFlag = true;
          actorScreenY |= 16;
        }

      }
    }
  }

  private static void resetHistory() {
    historyHead = 0;
    historyTail = historyHead;
    // Buffer sizes are 50, 6 and 2 times 130, the ring length used by readIndex.
    mapTiles = new short[6500];
    pixelsB = new short[780];
    historyBuffer = new short[260];
  }

  private static void updateTitleMenu() {
    runScript(30, true);
    drawTextAt(flagT ? messages[67] : null, 30, 3, false);
    if (!confirmed) {
      // readIndex steps one entry per frame around the 130-entry ring until it sits just before
      // historyTail. With historyTail 0 the target is 129.
      if (readIndex != (historyTail - 1 + 130) % 130) {
        readIndex = (readIndex + 130 + 1) % 130;
        return;
      }

      if (flagT) {
        if (confirmedNew) {
          exitRequested = true;
          animating = false;
          bonusFlag = true;
          bgScroll = 72;
          changeScreen(23, 0);
          flagX = flagY;
          Sound.stopMusic();
          return;
        }

        confirmed = true;
        return;
      }

      if (bytesWritten > 0L) {
        bonusFlag = true;
        dispatchAction(((Entity) controller).id, 33);
        actorScreenY |= 16;
        achievementCount = -1;
        resetHistory();
        return;
      }

      bonusFlag = true;
      resetHistory();
      actorScreenY |= 16;
      beginRound();
    }

  }

  private static void drawSprites() {
    if (gameMode != 32) {
      // Rendering is frozen on screen 48, and on screen 5 while unconfirmed and outside flow 4.
      boolean frozen = screenId == 5 && !confirmed && flowState != 4 || screenId == 48;
      if (activeSlots[18] != null && activeSlots[19] != null) {
        int idx;
        if ((idx = indexOfEntry(2, -1)) != -1) {
          while (idx != -1 && idx < 15) {
            Entity target;
            if (getEntryField(idx, 1) < 15) {
              target = activeSlots[19];
            } else {
              target = activeSlots[18];
            }

            if (((Entity) target).kind == 8) {
              target.playAnim(7, 8, -1);
            }

            idx = indexOfEntry(2, idx + 1);
          }
        } else if (candidates[0] + 10 < candidates[31]) {
          activeSlots[19].playAnim(9, 8, -1);
        } else if (candidates[0] - 10 > candidates[31]) {
          activeSlots[18].playAnim(9, 8, -1);
        }
      }

      int i = 0;

      // The loop ends at index 24, so slots from 24 on are never rendered here.
      for (int count = activeSlots.length; i < count && (i < 24 || i > 32); ++i) {
        if (activeSlots[i] != null) {
          // sprites[33] uses mode 10003 only while slot 22 renders, then goes back to -1.
          if (i == 22) {
            sprites[33].mode = 10003;
          }

          activeSlots[i].render(graphics, frozen);
          if (i == 22) {
            sprites[33].mode = -1;
          }
        }
      }

      if (gameMode == 8) {
        for (int j = 0; j < extraSprites.length; ++j) {
          ((Entity) extraSprites[j]).visible = false;
          extraSprites[j].render(graphics, frozen);
          drawAnimatedSprite(7, 14, frameTick, Entity.screenX(((Entity) extraSprites[j]).posX), Entity.screenY(((Entity) extraSprites[j]).posY), 0, 0);
        }
      } else if ((gameMode == 16 || gameMode == 64) && gameMode == 16 && sprites2[0].subState != 113) {
        drawAnimatedSprite(23, 12, frameTick, attackTable[Fighter.stageIndex] - cameraX3, ammo[Fighter.stageIndex] - cameraY3, 0, 0);
        graphics.setColor(16711680);
        graphics.fillRect(attackTable[Fighter.stageIndex] - cameraX3, ammo[Fighter.stageIndex] - cameraY3, 2, 2);
      }

    }
  }

  public static void drawAnimatedSprite(int sheet, int animation, long time, int x, int y, int mode, int transform) {
    if (sprites[sheet] != null) {
      // A getGroupLength of 0 would throw ArithmeticException. For example, time 25 with 8 frames
      // gives step 1.
      int step = (int) (time % sprites[sheet].getGroupLength(animation));
      int frame = sprites[sheet].findFrameIndex(animation, step);
      sprites[sheet].drawEntryGroup(graphics, animation, frame, x, y, transform, 0, 0, mode, -1);
    }
  }

  private static void sortDrawOrder() {
    int i = 0;

    int count;
    int j;
    for (count = drawOrder.length; i < count; ++i) {
      // Indices 0-9 read sprites2, 10-11 read players, and any higher index reads the controller.
      drawPriority[i] = ((Entity) (i < 10 ? sprites2[i] : (i < 12 ? players[i - 10] : controller))).posY;
    }

    i = 0;

    for (count = drawOrder.length; i < count - 1; ++i) {
      int priority = drawPriority[drawOrder[i]];

      for (j = i + 1; j < drawOrder.length; ++j) {
        // Because the test is >=, equal keys are swapped too, so ties don't keep their order. The
        // result is ascending posY: keys 5,3 turn order [0,1] into [1,0].
        if (priority >= drawPriority[drawOrder[j]]) {
          // swap the two entries without a temporary
          drawOrder[i] += drawOrder[j];
          drawOrder[j] = drawOrder[i] - drawOrder[j];
          drawOrder[i] -= drawOrder[j];
          priority = drawPriority[drawOrder[i]];
        }
      }
    }

  }

  // Each queue entry holds an action, its argument and a countdown; a countdown of 0 marks a free slot.
  public static void queueEvent(int action, int argument, int delay) {
    int id;
    // Scanning starts at the slot after the last one filled this tick. eventCount moves past each
    // busy slot and tickEventQueue resets it to 0, so several calls in one tick fill successive
    // free slots.
    for (id = eventCount * 3; eventQueue[id + 2] > 0; id += 3) {
      ++eventCount;
    }

    eventQueue[id + 0] = (byte) action;
    eventQueue[id + 1] = (byte) argument;
    // A delay of 0 leaves the slot looking free, so the entry is never dispatched and the next
    // call overwrites it. A delay of 1 fires on the next tick.
    eventQueue[id + 2] = (byte) delay;
  }

  private static void tickEventQueue() {
    for (int i = 0; i < 15; ++i) {
      int id = i * 3;
      if (eventQueue[id + 2] == 1) {
        eventQueue[id + 2] = 0;
        dispatchAction(eventQueue[id + 0], eventQueue[id + 1]);
      } else if (eventQueue[id + 2] > 1 && !animating) {
        --eventQueue[id + 2];
      }
    }

    eventCount = 0;
  }
}
