import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level extends Canvas implements Runnable {

   // Adjusts a side's power meter; filling or emptying it refreshes that side's five fighters.
   static void changeMeter(boolean player, int delta) {
      if (!wasPressed) {
         return;
      } else if (screenId == 5 && (flagX || delta >= 0)) {
         // The player uses meter slot 0 and fighters 0 to 4. The rival uses slot 1 and fighters 5
         // to 9.
         int slot = player ? 0 : 1;
         int start = player ? 0 : 5;
         int end = player ? 4 : 9;
         // While the meter is not yet full, changes move it within 0..100. Reaching 100 locks it
         // full and refreshes that side's fighters once.
         if (!enabledFlags[slot]) {
            meterValues[slot] += delta;
            if (meterValues[slot] >= 100) {
               meterValues[slot] = 100;
               enabledFlags[slot] = true;

               for (int k = start; k <= end; k++) {
                  sprites2[k].refreshPowerState();
               }
            } else if (meterValues[slot] < 0) {
               meterValues[slot] = 0;
            }
         } else if (delta < 0) {
            meterValues[slot] += delta;
            if (meterValues[slot] < 0) {
               meterValues[slot] = 0;
               enabledFlags[slot] = false;

               for (int k = start; k <= end; k++) {
                  sprites2[k].refreshPowerState();
               }
            }
         }
      }
   }

   /**
    * Starts a new phase by clearing the press counters. Phase 0 keeps the previous gestureSlot.
    */
   static void setPhase(int phase) {
      animationFrame = phase;
      frameIndex = 0;
      animTick = 0;
      blinkTimer = 0;
      bossPhase2 = 0;
      if (animationFrame == 0) {
         return;
      } else {
         // gestureSlot must stay at 15 or above, because updateAttack indexes rowOffsets and
         // highBounds with gestureSlot - 15.
         gestureSlot = animationFrame == 3
            ? (gameMode != 64 ? (Fighter.modeFlag == 1 && flagK ? 15 : 17) : 21)
            : 15 + pauseTimer;
      }
   }

   /**
    * Holding key 256 charges animTick, and releasing it judges the charge. A value strictly
    * between rowOffsets and highBounds for the slot gives frameIndex 1, and anything else gives
    * frameIndex 2 and starts bombTimer.
    */
   private static void updateAttack() {
      if (animationFrame == 1 || animationFrame == 2) {
         if (!hasRoundFlag(256)) {
            if (frameIndex == 0) {
               // Release undoes the last frame's increment, so a charge that read 8 while held is
               // judged as 7.
               if (animTick > 0) {
                  animTick--;
               }

               frameIndex = animTick > rowOffsets[gestureSlot - 15] && animTick < highBounds[gestureSlot - 15] ? 1 : 2;
               if (frameIndex == 2) {
                  bombTimer = 3;
               }

               // bossPhase2 then counts down from 4 over the following frames.
               bossPhase2 = 4;
            }

            Fighter.indicator = -1;
         }

         // The window test here mirrors the release test, so indicator 2 shows exactly when a
         // release would give frameIndex 1.
         if (hasRoundFlag(256)) {
            if (frameIndex == 0) {
               animTick++;
               Fighter.indicator = animTick > rowOffsets[gestureSlot - 15] && animTick < highBounds[gestureSlot - 15] ? 2 : 1;
            }

            // Holding to 16 forces the out-of-window result and pins animTick at 15.
            if (animTick >= 16) {
               bombTimer = 3;
               Fighter.indicator = -1;
               frameIndex = 2;
               bossPhase2 = 4;
               animTick = 15;
            }
         }

         if (bossPhase2 > 0) {
            bossPhase2--;
         }
      }
   }

   private static void updateTitle() {
      runScript(53, true);
      if (hasPendingFlag(1048576)) {
         changeScreen(19, 0);
      } else if (hasPendingFlag(2105360)) {
         deathTimer = -1;
         // cursorIndex 0 and 1 reassign gameMode below. Any other round keeps 16 with no cursor
         // setup.
         gameMode = cursorIndex == 0 ? 32 : 16;
         if (cursorIndex == 0) {
            gameMode = 32;
            cursorX3 = 0;
            cursorY5 = 1;
            flipped = true;
         } else if (cursorIndex == 1) {
            gameMode = 16;
            busyFlag = 13;
            fadeStep = pickOpponent(1);
            cursorX3 = findPageIndex(fadeStep);

            // Rerolls until cursorY5 differs from cursorX3, so the two picks are never the same.
            do {
               cursorY5 = Entity.randomRange(0, 30);
            } while (cursorX3 == cursorY5);

            flipped = true;
         }

         changeScreen(25, 0);
      } else {
         moveCursorVertical();
      }
   }

   private static void updateResults() {
      runScript(16, true);
      // Default text applies to every mode not listed, including 2 and 32.
      int msgIndex = 73;
      if (gameMode == 1) {
         msgIndex = 74;
      } else if (gameMode == 4) {
         msgIndex = 75;
      } else if (gameMode == 16) {
         msgIndex = 230;
      }

      // Each mode sets its own flag byte in saveBuffer before saveOrLoad runs.
      drawTextAt(messages[msgIndex], 16, 9, false);
      if (hasPendingFlag(2105360)) {
         if (gameMode == 16) {
            saveBuffer[10] = 1;
         } else if (gameMode == 2) {
            saveBuffer[6] = 1;
         } else if (gameMode == 1) {
            saveBuffer[7] = 1;
         } else {
            saveBuffer[8] = 1;
         }

         saveOrLoad(true);
         // The finished selection is stashed in endingBoost, delayTicks and cheatsOn, and the mode in
         // deathTimer, before gameMode may be replaced by 32. A deathTimer other than -1 later
         // enables the skip key in updateScene.
         if (cursorIndex == 0) {
            endingBoost = cursorX3;
            delayTicks = cursorY5;
            deathTimer = gameMode;
            cheatsOn = flipped;
            if (gameMode == 16) {
               busyFlag = 13;
            } else {
               gameMode = 32;
               cursorX3 = 0;
               cursorY5 = 1;
               flipped = true;
            }
         }

         changeScreen(25, 0);
         Sound.playEffect(13);
      }

      // Runs on the confirm frame too, after changeScreen.
      moveCursorVertical();
   }

   // Enters the given scene step and marks the fighters it involves for refresh.
   private static void setScene(int scene, int target) {
      animFrame3 = 0;
      busyFlag = scene;
      flagM = false;
      int refreshTarget = 0;
      int refreshAll = 0;
      int refreshOthers = 0;
      if (busyFlag == 1) {
         refreshAll = 1;
      } else if (busyFlag == 2) {
         refreshTarget = 1;
         Fighter.controlFlags &= -2;
         Fighter.controlFlags &= -3;
      } else if (busyFlag == 3) {
         refreshTarget = 1;
         Fighter.controlFlags &= 0;
         Fighter.controlFlags |= 1;
      } else if (busyFlag == 4) {
         refreshOthers = 1;
         Fighter.controlFlags &= -2;
         Fighter.controlFlags |= 2;
         Fighter.controlFlags &= -9;
         Fighter.controlFlags &= -33;
      } else if (busyFlag == 5) {
         refreshTarget = 1;
         Fighter.controlFlags |= 8;
      } else if (busyFlag == 6) {
         ((Entity) sprites2[target]).visible = true;
         refreshOthers = 1;
         Fighter.controlFlags |= 32;
         Fighter.controlFlags &= -9;
      } else if (busyFlag == 7) {
         refreshOthers = 1;
         Fighter.controlFlags &= -33;
      } else if (busyFlag == 9) {
         refreshAll = 1;
         sprites2[5].startCharge();
      } else if (busyFlag == 10) {
      } else if (busyFlag == 11) {
         sprites2[0].setAnimation(185, ((Entity) sprites2[0]).facing);
         Fighter.comboStep = 0;
         Fighter.comboCount = 0;
         Fighter.endFlag = false;
         Fighter.controlFlags &= -2;
         refreshOthers = 1;
      } else if (busyFlag == 12) {
         refreshTarget = 1;
         refreshOthers = 1;
      } else if (busyFlag == 14) {
         refreshTarget = 1;
      }

      if (refreshAll != 0) {
         for (int j = 0; j <= 9; j++) {
            ((Entity) sprites2[j]).visible = true;
         }

         ((Entity) controller).visible = true;
      }

      if (refreshTarget != 0) {
         ((Entity) sprites2[target]).visible = true;
         // Refreshed fighters show animation 1 when inMatch, otherwise 0.
         sprites2[target].setAnimation(sprites2[target].inMatch ? 1 : 0, ((Entity) sprites2[target]).facing);
      }

      if (refreshOthers != 0) {
         for (int j = 0; j <= 9; j++) {
            if (j != target) {
               ((Entity) sprites2[j]).visible = true;
               sprites2[j].setAnimation(sprites2[j].inMatch ? 1 : 0, ((Entity) sprites2[j]).facing);
            }
         }
      }
   }

   /**
    * Sets flagM as well, so the current step moves from waiting for input to waiting for fighters
    * to settle.
    */
   private static void clearSceneFlags() {
      flagM = true;

      for (int i = 0; i <= 9; i++) {
         ((Entity) sprites2[i]).visible = false;
      }

      ((Entity) controller).visible = false;
   }

   /**
    * busyFlag is the step number. With flagM false the step waits for its prompt input, and with
    * flagM true it waits for fighters to finish before calling setScene for the next step. Each
    * advance marks fighter 2 dirty first.
    */
   private static void updateScene() {
      flagX = false;
      int showResult = 0;
      if (busyFlag == 0) {
         if (controller.step != 0) {
            ((Entity) sprites2[2]).visible = true;
            flagL = true;
            setScene(1, 0);
         }
      } else if (busyFlag == 1) {
         if (!flagM && hasPendingFlag(8208)) {
            showResult = 1;
         } else if (flagM && ((Entity) sprites2[1]).flags == 0 && sprites2[1].inMatch) {
            ((Entity) sprites2[2]).visible = true;
            setScene(2, 1);
         }
      } else if (busyFlag == 2) {
         ((Entity) sprites2[1]).visible = false;
         if (!flagM) {
            if (((Entity) sprites2[1]).posX > 92160) {
               showResult = 1;
            }
         } else {
            ((Entity) sprites2[2]).visible = true;
            setScene(3, 1);
         }
      } else if (busyFlag == 3) {
         if (!flagM && hasPendingFlag(8208)) {
            showResult = 1;
         } else if (flagM && ((Entity) sprites2[0]).flags == 0 && sprites2[0].inMatch) {
            ((Entity) sprites2[2]).visible = true;
            setScene(4, 0);
         }
      } else if (busyFlag == 4) {
         if (!flagM && controller.hasFlag(36)) {
            showResult = 1;
            flagL = false;
         } else if (flagM && ((Entity) sprites2[5]).flags == 0 && sprites2[5].inMatch && ((Entity) sprites2[5]).posX < 73920) {
            ((Entity) sprites2[2]).visible = true;
            flagL = true;
            setScene(5, 5);
         }
      } else if (busyFlag == 5) {
         if (!flagM && ((Entity) sprites2[0]).kind == 159) {
            sprites2[0].attackCode = -1;
            flagM = true;
         } else if (flagM) {
            ((Entity) sprites2[2]).visible = true;
            setScene(6, 5);
         }
      } else if (busyFlag == 6) {
         if (!flagM) {
            if (hasPendingFlag(8208) && !clipActive) {
               ((Entity) sprites2[0]).visible = false;
            }

            if (sprites2[0].inMatch) {
               showResult = 1;
               flagL = false;
            }
         } else if (flagM) {
            // Sends fighters 0, 1 and 2 to fixed spots with state 19. Step 7 follows only once
            // fighter 0 reports ready.
            if (sprites2[0].inMatch && ((Entity) sprites2[0]).flags == 0) {
               sprites2[0].setState(19);
               ((Entity) sprites2[0]).targetX = 153720;
               ((Entity) sprites2[0]).targetY = 55808;
               sprites2[0].ready = false;
               sprites2[1].setState(19);
               ((Entity) sprites2[1]).targetX = 110400;
               ((Entity) sprites2[1]).targetY = 48960;
               sprites2[1].ready = false;
               sprites2[2].setState(19);
               ((Entity) sprites2[2]).targetX = 110400;
               ((Entity) sprites2[2]).targetY = 62400;
               sprites2[2].ready = false;
            } else if (((Entity) sprites2[0]).flags == 19 && sprites2[0].ready) {
               ((Entity) sprites2[2]).visible = true;
               flagL = true;
               setScene(7, 0);
               sprites2[0].setState(0);
            }
         }
      } else if (busyFlag == 7) {
         if (!flagM && hasRoundFlag(256)) {
            ((Entity) sprites2[0]).visible = false;
            ((Entity) controller).visible = false;
         }

         if (controller.isTurning()) {
            flagM = true;
            flagL = false;
         }

         if (flagM) {
            if (controller.hasFlag(4096)) {
               ((Entity) sprites2[5]).visible = false;
               ((Entity) sprites2[6]).visible = false;
            }

            if (((Entity) sprites2[6]).posX < 92160) {
               ((Entity) sprites2[6]).visible = true;
               sprites2[6].setAnimation(0, ((Entity) sprites2[6]).facing);
            }

            if (((Entity) sprites2[5]).posX < 73920 && sprites2[5].inMatch && ((Entity) sprites2[5]).flags == 0) {
               ((Entity) sprites2[5]).visible = true;
               ((Entity) sprites2[6]).visible = true;
               sprites2[5].setAnimation(1, ((Entity) sprites2[5]).facing);
               sprites2[6].setAnimation(0, ((Entity) sprites2[6]).facing);
               sprites2[0].attackCode = -1;
               Fighter.roundOver = true;
               if (((Entity) sprites2[0]).kind == 159) {
                  ((Entity) sprites2[2]).visible = true;
                  flagL = true;
                  setScene(9, 0);
               }
            }
         }
      } else if (busyFlag == 9) {
         // lockFlag is set every frame until the prompt is answered.
         if (!flagM) {
            ((Entity) sprites2[5]).lockFlag = 1;
            if (hasPendingFlag(256) && !clipActive) {
               ((Entity) sprites2[0]).visible = false;
               ((Entity) sprites2[5]).visible = false;
               ((Entity) controller).visible = false;
               flagM = true;
               flagL = false;
            }
         } else if (sprites2[0].inMatch && ((Entity) sprites2[0]).flags == 0) {
            ((Entity) sprites2[1]).visible = false;
            ((Entity) sprites2[5]).visible = true;
            sprites2[5].setAnimation(0, ((Entity) sprites2[5]).facing);
            sprites2[0].setState(19);
            ((Entity) sprites2[0]).targetX = 159420;
            ((Entity) sprites2[0]).targetY = 55680;
            sprites2[0].ready = false;
            dead = false;
         } else if (sprites2[0].ready && !dead) {
            sprites2[1].setState(19);
            ((Entity) sprites2[1]).targetX = 121800;
            ((Entity) sprites2[1]).targetY = 48960;
            sprites2[1].ready = false;
            sprites2[2].setState(19);
            ((Entity) sprites2[2]).targetX = 121800;
            ((Entity) sprites2[2]).targetY = 62400;
            sprites2[2].ready = false;
            ((Entity) sprites2[2]).visible = false;
            dead = true;
         } else if (sprites2[0].ready && sprites2[1].ready && sprites2[2].ready) {
            dead = false;
            flagL = true;
            setScene(10, 0);
         }
      } else if (busyFlag == 10) {
         if (!flagM) {
            // Toggles the target between fighters 1 and 2. An attack is accepted only after at
            // least one toggle has set dead.
            if (hasPendingFlag(262144) && !clipActive) {
               Fighter.controlFlags |= 1;
               sprites2[0].targetIndex = sprites2[0].targetIndex == 1 ? 2 : 1;
               ((Entity) sprites2[1]).visible = false;
               sprites2[1].setState(-1);
               ((Entity) sprites2[2]).visible = false;
               sprites2[2].setState(-1);
               dead = true;
            } else if (hasPendingFlag(8208) && !clipActive && dead) {
               // The chosen target index is kept in chosenSprite, and the settle check below
               // watches that fighter.
               chosenSprite = sprites2[0].targetIndex;
               sprites2[0].startAttack();
               ((Entity) controller).visible = false;
               flagM = true;
               flagL = false;
               dead = false;
            }
         } else if (sprites2[chosenSprite].inMatch && ((Entity) sprites2[chosenSprite]).flags == 0) {
            Fighter.controlFlags &= -2;
            sprites2[0].targetIndex = -1;
            ((Entity) sprites2[1]).visible = false;
            ((Entity) sprites2[1]).facing = 0;
            sprites2[1].idleOrGuard();
            ((Entity) sprites2[2]).visible = false;
            ((Entity) sprites2[2]).facing = 0;
            sprites2[2].idleOrGuard();
            ((Entity) sprites2[5]).visible = true;
            sprites2[5].idleOrGuard();
            ((Entity) sprites2[6]).visible = true;
            sprites2[6].idleOrGuard();
            // dead is reused to send fighter 0 back only once. It is cleared again when step
            // 11 starts.
            if (!dead) {
               sprites2[0].setState(19);
               ((Entity) sprites2[0]).targetX = 159420;
               ((Entity) sprites2[0]).targetY = 55680;
               sprites2[0].ready = false;
               sprites2[0].updateFacing();
               dead = true;
            }

            if (sprites2[0].ready) {
               flagL = true;
               setScene(11, chosenSprite);
               dead = false;
            }
         }
      } else if (busyFlag == 11) {
         // Input counts only while comboCount is 5 or 6, or 14 or 15.
         if (!flagM && hasPendingFlag(8208) && (Fighter.comboCount >= 5 && Fighter.comboCount <= 6 || Fighter.comboCount >= 14 && Fighter.comboCount <= 15)) {
            flagM = true;
            Fighter.endFlag = true;
            Fighter.controlFlags |= 1;
            ((Entity) sprites2[chosenSprite]).visible = false;
            sprites2[chosenSprite].targetIndex = 0;
            sprites2[chosenSprite].startAttack();
         }

         if (((Entity) sprites2[0]).flags == 15) {
            ((Entity) sprites2[0]).visible = false;
         }

         if (flagM && controller.hasFlag(4096) && ((Entity) sprites2[0]).flags == 0) {
            setScene(12, 0);
            changeScreen(21, 0);
         }
      } else if (busyFlag == 13) {
         flagL = true;
         if (sprites2[0].subState == 109 || sprites2[0].subState == 110) {
            // The + binds before <<, so this is (attackTable + 30) << 8. For an entry of 100 the
            // bound is 130 << 8 = 33280 in posX units.
            if (((Entity) sprites2[0]).posX < attackTable[Fighter.stageIndex] + 30 << 8) {
               flagM = false;
               // flagM reflects pressTimer each frame while inside the bound. Step 14 begins only
               // once fighter 0 is also past (entry - 15) << 8.
               if (Fighter.pressTimer >= 50) {
                  flagM = true;
                  if (((Entity) sprites2[0]).posX > attackTable[Fighter.stageIndex] - 15 << 8) {
                     setScene(14, 0);
                     animFrame3 = 100;
                  }
               }
            } else {
               flagM = true;
            }
         }
      } else if (busyFlag == 14) {
         flagL = true;
         if (!flagM && hasRoundFlag(256)) {
            ((Entity) sprites2[0]).visible = false;
         }

         if (controller.isTurning()) {
            flagM = true;
            flagL = false;
         } else if (controller.hasFlag(4104)) {
            flagL = false;
         }

         if (flagM && controller.hasFlag(4096) && ((Entity) sprites2[0]).flags == 33) {
            setScene(12, 0);
            changeScreen(21, 0);
         }
      }

      if (showResult != 0) {
         clearSceneFlags();
      }

      // After a round-0 results screen, a key press skips the rest of the walkthrough.
      if (deathTimer != -1 && busyFlag != 12) {
         if (flowState == 0) {
            if (hasPendingFlag(1048576)) {
               screenId = 21;
            }
         }
      }
   }

   private static void drawTutorialOverlay() {
      if ((gameMode == 32 || gameMode == 16 && busyFlag != 0) && flowState == 0) {
         if (flagL && busyFlag != 12) {
            showItem(-1, 21, 0);
            animFrame3++;
            // Step text starts at 198 for step 1. Steps 7, 13 and 14 show the next entry once
            // their condition is met.
            int num = 198 + busyFlag - 1;
            if ((busyFlag == 7 || busyFlag == 14) && animTick >= 1
               || (busyFlag == 13 && Fighter.pressTimer >= 50 && ((Entity) sprites2[0]).posX < attackTable[Fighter.stageIndex] + 30 << 8)) {
               num++;
            }

            if (!clipActive) {
               drawTextAt(messages[num], 21, 1, false);
               if (busyFlag == 2) {
                  drawAnimatedSprite(19, 48, animTick2, 223, 160, 0, 0);
                  drawAnimatedSprite(19, 48, animTick2, 223, 190, 0, 0);
                  drawAnimatedSprite(19, 48, animTick2, 223, 220, 0, 0);
               }
            }
         } else if (busyFlag == 12) {
            // Step 12 shows the closing popup and leaves for screen 21 when showMessage reports
            // true.
            if (showMessage(-1)) {
               screenId = 21;
            }
         }

         if (deathTimer != -1 && busyFlag != 12) {
            showItem(-1, 21, 5);
            drawScriptItem(21, 6);
         }
      }

      if (gameMode == 8) {
         if (sprites2[0].subState == 0 && flowState == 0) {
            showMessage(275);
         } else if (sprites2[0].subState == 104
            && ((Entity) sprites2[0]).countdown == 0
            && (((Entity) controller).countdown > 30 || controller.hasFlag(1) && !controller.hasFlag(4) && !controller.hasFlag(32))) {
            // Chooses between two messages by whether candidates[0] reached the stage maximum.
            showMessage(candidates[0] >= Fighter.maxValues[mapIndex] ? 276 : 277);
         } else if (sprites2[0].subState == 99) {
            runScript(55, true);
            if (!clipActive) {
               drawTextAt(messages[255 + mapIndex], 55, 5, false);
            }
         }
      } else if (gameMode == 16) {
         if (sprites2[5].subState == 0 && flowState == 0) {
            showMessage(278);
         } else if (sprites2[0].subState == 112 && ((Entity) sprites2[0]).countdown == 90) {
            showMessage(Fighter.scores[0] > Fighter.scores[1] ? 279 : 280);
         } else if (sprites2[5].subState == 108) {
            runScript(55, true);
            if (!clipActive) {
               drawScriptItem(55, 4);
               drawTextAt(labels2[fadeStep], 55, 2, false);
               drawTextAt(labels2[endSlot], 55, 3, false);
            }
         }
      }
   }

   private static boolean showMessage(int msg) {
      // animFrame3 is lowered by 5 for the visibility test and then restored, so the popup appears
      // five ticks after the counter starts. -1 draws with null text.
      int savedBw = animFrame3;
      animFrame3 -= 5;
      if (animFrame3 > 0) {
         showItem(-1, 21, 2);
         if (!clipActive) {
            drawingPopup = true;
            drawTextAt(msg == -1 ? null : expandPlaceholders(msg), 21, 3, false);
            drawingPopup = false;
         }
      }

      animFrame3 = savedBw;
      runScript(21, true);
      boolean result = false;
      // Until bonusReady is set, a press only copies bonusB into bonusA. True is returned only for
      // a press after bonusReady.
      if (hasPendingFlag(8208)) {
         if (bonusReady) {
            result = true;
         } else {
            bonusA = bonusB;
         }
      }

      return result;
   }

   static void resetCounters() {
      bonusA = 0;
      bonusB = 0;
      bonusReady = false;
      animFrame3 = 0;
   }

   private static void choosePlayerMessage() {
      if (confirmState == 1) {
         resetCounters();
         bannerX = 269;
         // candidates holds two halves starting at 0 and 31. flipped decides which half is the
         // player's.
         int firstOff = flipped ? 0 : 31;
         int secondOff = flipped ? 31 : 0;
         int roll = Entity.randomRange(0, 3);
         // Only the first entry of each half is compared. A tie keeps 269.
         if (candidates[firstOff + 0] > candidates[secondOff + 0]) {
            // A lead of more than 15 gives 264 or 265, so 50 against 30 picks one of those. 40
            // against 30 gives 266 + roll.
            if (candidates[firstOff + 0] > candidates[secondOff + 0] + 15) {
               bannerX = roll == 0 ? 264 : 265;
            } else {
               bannerX = 266 + roll;
            }
         } else if (candidates[firstOff + 0] < candidates[secondOff + 0]) {
            // A deficit of more than 15 gives 273 or 274. A closer deficit gives 270 + roll.
            if (candidates[firstOff + 0] < candidates[secondOff + 0] - 15) {
               bannerX = roll == 0 ? 273 : 274;
            } else {
               bannerX = 270 + roll;
            }
         }
      }
   }

   private static void drawFrame() {
      comboCount3Flag = true;
      // Repaints the whole 240 by 320 area and sets comboCount3Flag.
      setClipRect(graphics, 0, 0, 240, 320);
      drawFramedBox(0, 0, 0, 240, 320);
   }

   static void setFlow(int flow) {
      flowState = flow;
      flowTicks = 0;
      bonusFlag = false;
      // In effect, the sound plays only for flows 2, 5 and 6, and not in modes 8 or 16.
      if (flow != 4 && (flow == 6 || flow == 2 || flow == 5) && gameMode != 8 && gameMode != 16) {
         Sound.playMusic(8, false);
      }
   }
}
