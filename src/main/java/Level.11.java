import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose game state lives in static fields shared by every instance; dispatchAction reads
 * and writes them.
 */
public final class Level extends Canvas implements Runnable {
   // Handles one match event for the given player index.
   public static void dispatchAction(int playerIndex, int action) {
      int step;
      // sprites2 must hold at least 10 entries, each a Fighter, or the casts and loops throw.
      // Players 0-4 and 5-9 form the two sides, as case 7 shows. Several cases call this method
      // again with another action.
      switch (action) {
         case 0:
            savedScreen = ((Entity) sprites2[playerIndex]).team ? 0 : 1;

            for (int i = 0; i < 10; i++) {
               // Players in action 28 keep their state, and every lastTouch is cleared to -1.
               if (((Entity) sprites2[i]).flags != 28) {
                  sprites2[i].setState(0);
               }

               sprites2[i].lastTouch = -1;
            }

            applyLayout(0);
            flagAd = true;
            exitRequested = true;
            historyTail = 0;
            historyHead = 0;
            return;
         case 1: {
            int upper = timePart(0);
            int lower = timePart(1);

            for (int i = 0; i < 10; i++) {
               // Every other in-match player is dropped. One in action 25 gets slash 1; the others
               // are reset and get slash 3 with hits, or 2 without.
               if (i != playerIndex && sprites2[i].inMatch) {
                  sprites2[i].inMatch = false;
                  if (((Entity) sprites2[i]).flags == 25) {
                     sprites2[i].updateSlash(1);
                  } else {
                     sprites2[i].setState(0);
                     sprites2[i].updateSlash(((Entity) sprites2[i]).hitCount > 0 ? 3 : 2);
                  }
               }
            }

            sprites2[playerIndex].applyDamage(7);
            sprites2[playerIndex].priority = controller.isStunned() ? 3 : 0;
            // Vehicle.lives is set only when the controller attacks a target on the same team
            // side as the new holder. The -1 check keeps the array read in range.
            if (controller.isAttacking()
               && controller.targetIndex != -1
               && ((Entity) sprites2[controller.targetIndex]).team == ((Entity) sprites2[playerIndex]).team) {
               Vehicle.lives = 10;
            }

            controller.setFlags(0);
            controller.setFlags(1);
            controller.ownIndex = playerIndex;
            controller.targetIndex = playerIndex;
            sprites2[playerIndex].inMatch = true;
            if (cellX == -1 && bytesWritten > 0L) {
               flagAa = true;
               flagX = true;
            }

            flagAc = sprites2[playerIndex].isRightSide;
            // A zero low half means this player's marker sits in the high half, so case 12 swaps
            // every marker back before the marker code below runs.
            if ((sprites2[playerIndex].stateTime & 0xffff) == 0) {
               dispatchAction(playerIndex, 12);
               if (cellX == -1) {
                  // hpMax takes lower only when upper is 0 or less and lower is under 24;
                  // otherwise it is 24. Example: upper 0 and lower 10 give 10; upper 1 and lower 5
                  // give 24. The same rule recurs in later cases.
                  hpMax = upper < 1 && lower < 24 ? lower : 24;
                  currentPosition = hpMax;
                  flagZ = sprites2[playerIndex].isRightSide
                     ? ((Entity) sprites2[playerIndex]).posX > 92160
                     : ((Entity) sprites2[playerIndex]).posX < 92160;
               }

               if (!((Entity) sprites2[playerIndex]).team) {
                  for (int i = 0; i < 10; i++) {
                     // Any 131072 already held is doubled to 262144, so the nearest enemy ends up
                     // as its only holder.
                     if (sprites2[i].stateTime == 131072) {
                        sprites2[i].stateTime = sprites2[i].stateTime << 1;
                     }
                  }

                  sprites2[sprites2[playerIndex].nearEnemy(true, -1, true)].stateTime = 131072;
               }
            }

            sprites2[playerIndex].waitTimer = -1;
            Fighter.passCount = 0;
            if (((Entity) sprites2[playerIndex]).team) {
               for (int i = 0; i < 10; i++) {
                  // Other team players holding 2 drop to 4, leaving this player as the only
                  // team holder of 2.
                  if (((Entity) sprites2[i]).team && sprites2[i].stateTime == 2) {
                     sprites2[i].stateTime = 4;
                  }
               }

               sprites2[playerIndex].stateTime = 2;
               Fighter.flagEn = 0;
               // Players in any of the listed action ids keep their state. Everyone else is reset
               // to 0 here, or to 7 on the other branch.
               if (((Entity) sprites2[playerIndex]).flags != -1
                  && ((Entity) sprites2[playerIndex]).flags != 4
                  && ((Entity) sprites2[playerIndex]).flags != 11
                  && ((Entity) sprites2[playerIndex]).flags != 5
                  && ((Entity) sprites2[playerIndex]).flags != 3
                  && ((Entity) sprites2[playerIndex]).flags != 27
                  && ((Entity) sprites2[playerIndex]).flags != 25
                  && ((Entity) sprites2[playerIndex]).flags != 28) {
                  sprites2[playerIndex].setState(0);
               }

               sprites2[playerIndex].targetSlot = findTarget(playerIndex, true);
               assignSlot(playerIndex, true);
            } else if (((Entity) sprites2[playerIndex]).flags != -1
               && ((Entity) sprites2[playerIndex]).flags != 4
               && ((Entity) sprites2[playerIndex]).flags != 11
               && ((Entity) sprites2[playerIndex]).flags != 5
               && ((Entity) sprites2[playerIndex]).flags != 3
               && ((Entity) sprites2[playerIndex]).flags != 27
               && ((Entity) sprites2[playerIndex]).flags != 25
               && ((Entity) sprites2[playerIndex]).flags != 28) {
               sprites2[playerIndex].setState(7);
            }

            drawWidth = playerIndex;
            return;
         }
         case 2:
            // Acts only for the in-match player whose marker is in the low half.
            if (sprites2[playerIndex].inMatch && (sprites2[playerIndex].stateTime & 0xffff) != 0) {
               sprites2[playerIndex].inMatch = false;
               controller.setFlags(0);
               controller.setFlags(2);
               int nation;
               if (((Entity) sprites2[playerIndex]).kind == 141) {
                  controller.attack(sprites2[playerIndex].targetSlot, 2);
                  nation = ((Entity) sprites2[sprites2[playerIndex].targetSlot]).nation;
                  sprites2[sprites2[playerIndex].targetSlot].setState(15);
                  sprites2[sprites2[playerIndex].targetSlot].stateTimer = 60;
               } else {
                  controller.attack(sprites2[playerIndex].targetSlot, 0);
                  nation = ((Entity) sprites2[sprites2[playerIndex].targetSlot]).nation;
                  sprites2[sprites2[playerIndex].targetSlot].setState(11);
               }

               ((Entity) sprites2[sprites2[playerIndex].targetSlot]).nation = nation;
               sprites2[sprites2[playerIndex].targetSlot].idleTimer = 3500L;
               Fighter.shotCounter = 0;
               return;
            }
            return;
         case 3: {
            int lower = timePart(1);
            int upper = timePart(0);
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            int duration;
            if (cellCount != 4 && cellCount != 6) {
               hpMax = upper < 1 && lower < 24 ? lower : 24;
               duration = 5500;
            } else if (sprites2[playerIndex].isRightSide
               ? ((Entity) sprites2[playerIndex]).posX < 92160
               : ((Entity) sprites2[playerIndex]).posX > 92160) {
               if (hpMax < 14) {
                  // This applies only when hpMax is already below 14, and it caps at 14 instead of
                  // 24.
                  hpMax = upper < 1 && lower < 14 ? lower : 14;
               }

               duration = 5500;
            } else {
               hpMax = upper < 1 && lower < 24 ? lower : 24;
               duration = 5500;
            }

            elapsedMs = duration;
            currentPosition = hpMax;
            cellCount = -1;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            setPhase(0);
            int sideOffset = 0;
            // 46560 and 137760 add up to 184320, so the test sits at the same distance from each
            // end for either isRightSide.
            if (sprites2[playerIndex].isRightSide
               ? ((Entity) sprites2[playerIndex]).posX > 46560
               : ((Entity) sprites2[playerIndex]).posX < 137760) {
               sideOffset = 1;
            }

            // Players 0-4 give keeper 8 or 9, and players 5-9 give keeper 3 or 4, with sideOffset
            // adding 1. Example: player 2 past the threshold gives keeper 9.
            int keeper = (playerIndex <= 4 ? 8 : 3) + sideOffset;
            cursorRow = 0;
            processQueue();
            if ((sprites2[keeper].stateTime & 0x7fff0000) != 0) {
               flagAc = sprites2[keeper].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            int startX;
            // The keeper's x is clamped to 25600..158720. These limits also add up to 184320, so
            // they mirror about 92160.
            if (((Entity) sprites2[playerIndex]).posX < 25600) {
               startX = 25600;
            } else if (((Entity) sprites2[playerIndex]).posX > 158720) {
               startX = 158720;
            } else {
               startX = ((Entity) sprites2[playerIndex]).posX;
            }

            ((Entity) sprites2[keeper]).posX = startX;
            ((Entity) sprites2[keeper]).posY = 36096;
            dispatchAction(keeper, 13);
            step = 0;
            break;
         }
         case 4:
            if (sprites2[playerIndex].inMatch && (sprites2[playerIndex].stateTime & 0xffff) != 0) {
               sprites2[playerIndex].inMatch = false;
               controller.setFlags(0);
               controller.setFlags(4);
               controller.navigate(sprites2[playerIndex].startKick2());
               Vehicle.pendingFlag = enabledFlags[((Entity) sprites2[playerIndex]).team ? 0 : 1];
               return;
            }
            return;
         case 5:
            if ((sprites2[playerIndex].stateTime & 0xffff) != 0) {
               sprites2[playerIndex].stateTime = 4;
               if (((Entity) sprites2[playerIndex]).flags != 28
                  && ((Entity) sprites2[playerIndex]).flags != 19
                  && ((Entity) sprites2[playerIndex]).flags != 27) {
                  sprites2[playerIndex].setState(7);
               }

               sprites2[sprites2[playerIndex].targetSlot].stateTime = ((Entity) sprites2[playerIndex]).team ? 2 : 4;
               // The blockIndex guard keeps -1 from being used as an index into itemBuffer.
               if (((Entity) sprites2[playerIndex]).team && sprites2[sprites2[playerIndex].targetSlot].blockIndex != -1) {
                  itemBuffer[sprites2[sprites2[playerIndex].targetSlot].blockIndex] = -1;
               }

               sprites2[playerIndex].chooseNextState();
               drawWidth = sprites2[playerIndex].targetSlot;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
                  return;
               }
            }
            return;
         case 6: {
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            int keeper;
            // drawWidth gets the first player of the other side before gameMode 256 or 32
            // moves the keeper to 3 or 6, so in those modes the two can differ.
            drawWidth = keeper = Vehicle.lastTarget <= 4 ? 5 : 0;
            if (gameMode == 256) {
               keeper = 3;
            } else if (gameMode == 32) {
               keeper = 6;
            }

            // The queue is reset and the new entry added only when the event comes from the
            // controller's own index.
            if (playerIndex == ((Entity) controller).id) {
               cursorRow = 0;
               processQueue();
               addQueueEntry(1, 0, 0, 0, 0);
            }

            if ((sprites2[keeper].stateTime & 0x7fff0000) != 0) {
               flagAc = sprites2[keeper].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            ((Entity) sprites2[keeper]).posX = sprites2[keeper].isRightSide ? 14848 : 169472;
            ((Entity) sprites2[keeper]).posY = 58368;
            dispatchAction(keeper, 13);
            int upper = timePart(0);
            int lower = timePart(1);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = true;
            exitRequested = true;
            animating = false;
            bgScroll = 72;
            return;
         }
         case 7: {
            // Players 5-9 are checked when team, else 0-4. Those in zone 17 (when isRightSide)
            // or zone 1, except action 27, get slash 4.
            int zone = sprites2[playerIndex].isRightSide ? 17 : 1;
            int first = ((Entity) sprites2[playerIndex]).team ? 5 : 0;
            int last = ((Entity) sprites2[playerIndex]).team ? 9 : 4;

            for (int i = first; i <= last; i++) {
               if (sprites2[i].zone == zone && ((Entity) sprites2[i]).flags != 27) {
                  Fighter.tackleFlag = true;
                  sprites2[i].updateSlash(4);
               }
            }
            return;
         }
         case 10:
            // roundPhase -1 becomes 2 and 2 becomes 1, and both go on to the kickoff setup. Any
            // other phase stops here: it is set to 2 in gameMode 64, or to 0 otherwise with every
            // other player reset.
            if (Fighter.roundPhase == -1) {
               flagK = false;
               Fighter.roundPhase = 2;
               focusedActor = -1;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
               }

               cursorRow = 0;
               processQueue();
            } else {
               if (Fighter.roundPhase != 2) {
                  if (gameMode == 64) {
                     Fighter.roundPhase = 2;
                     return;
                  }

                  Fighter.roundPhase = 0;
                  flagAd = true;

                  for (int i = 0; i < 10; i++) {
                     if (i != playerIndex) {
                        sprites2[i].setState(0);
                     }
                  }
                  return;
               }

               Fighter.roundPhase = 1;
            }

            flagAd = false;
            if (gameMode == 64) {
               activePlayer = 0;
               sprites2[0].stateTime = 2;
               sprites2[0].inMatch = true;
               controller.ownIndex = 0;
               controller.targetIndex = 0;
               ((Entity) sprites2[0]).posX = 92160;
               ((Entity) sprites2[0]).posY = 58368;
               sprites2[0].mode = flagAc ? 1 : 3;
               ((Entity) sprites2[0]).facing = flagAc ? 0 : 1;
               sprites2[0].prepareCamera();
               sprites2[0].stateTimer = 91;
               changeScreen(21, 0);
               flagAd = true;
               drawWidth = 0;
            } else {
               for (int i = 0; i < 10; i++) {
                  if (i == activePlayer) {
                     sprites2[i].inMatch = true;
                     controller.ownIndex = i;
                     controller.targetIndex = i;
                     drawWidth = i;
                  } else {
                     sprites2[i].inMatch = false;
                  }

                  sprites2[i].mode = flagAc ? 1 : 3;
                  ((Entity) sprites2[i]).facing = flagAc ? 0 : 1;
                  sprites2[i].setState(0);
                  // Players with a low marker take one of the first five (x, y) pairs of
                  // markerCoords by slot, and the rest take pairs 5-9 by i % 5. Because %
                  // binds tighter than <<, player 7 without a low marker reads x at index 14 and y
                  // at 15. With flagAc set, x becomes 184320 - x.
                  if ((sprites2[i].stateTime & 0xffff) != 0) {
                     int slot = i;
                     // When the kicker is neither 0 nor 5, it swaps places with players 0 and 5.
                     // Those two take the kicker's slot, and the kicker takes slot 0 if team,
                     // else slot 5.
                     if (activePlayer != 0 && activePlayer != 5) {
                        if (i != 0 && i != 5) {
                           if (i == activePlayer) {
                              slot = ((Entity) sprites2[activePlayer]).team ? 0 : 5;
                           }
                        } else {
                           slot = activePlayer;
                        }
                     }

                     ((Entity) sprites2[i]).posX = !flagAc
                        ? markerCoords[slot % 5 << 1]
                        : 184320 - markerCoords[slot % 5 << 1];
                     ((Entity) sprites2[i]).posY = markerCoords[(slot % 5 << 1) + 1];
                     sprites2[i].stateTime = 4;
                  } else {
                     ((Entity) sprites2[i]).posX = !flagAc
                        ? markerCoords[i % 5 + 5 << 1]
                        : 184320 - markerCoords[i % 5 + 5 << 1];
                     ((Entity) sprites2[i]).posY = markerCoords[(i % 5 + 5 << 1) + 1];
                     // 262144 is 4 in the high half (4 << 16).
                     sprites2[i].stateTime = 262144;
                  }

                  sprites2[i].prepareCamera();
               }

               // Halving turns 4 into 2, or 262144 into 131072. This hands the marker to the
               // kicker, or to player 0 when the kicker is on the 5-9 side.
               if (activePlayer <= 4) {
                  sprites2[activePlayer].stateTime = sprites2[activePlayer].stateTime >> 1;
               } else {
                  sprites2[0].stateTime = sprites2[0].stateTime >> 1;
               }
            }

            controller.setFlags(0);
            controller.setFlags(1);
            updateCamera(true);
            return;
         case 11:
            autoPlayDelay = 0;
            flagX = false;
            exitRequested = false;
            setFlow(6);
            confirmedNew = false;
            return;
         case 12:
            for (int i = 0; i < 10; i++) {
               if ((sprites2[i].stateTime & 0xffff) != 0) {
                  // stateTime keeps a marker in either the low or the high 16 bits, and this case
                  // moves every marker to the other half. A low value is shifted up and a high one
                  // shifted down, so 2 becomes 131072 and 262144 becomes 4. Elsewhere the half is
                  // tested with & 0xffff or & 0x7fff0000, and 2 and 131072 count as the same
                  // marker in either half.
                  sprites2[i].stateTime = sprites2[i].stateTime << 16;
                  sprites2[i].waitTimer = sprites2[i].role == 0
                     ? Entity.randomRange(0, 0)
                     : (
                        sprites2[i].role != 4 && sprites2[i].role != 3
                           ? Entity.randomRange(0, 0)
                           : Entity.randomRange(0, 0)
                     );
               } else {
                  int tactics = ((Entity) sprites2[i]).team ? codeState : codeFlags;
                  // The marker moves back down here. The wait depends on role, and for roles other
                  // than 0, 3 and 4 also on tactic bit 8, taken from codeState for team players
                  // and from codeFlags for the rest.
                  sprites2[i].stateTime = sprites2[i].stateTime >> 16;
                  sprites2[i].waitTimer = sprites2[i].role == 0
                     ? Entity.randomRange(5, 15)
                     : (
                        sprites2[i].role != 4 && sprites2[i].role != 3
                           ? ((tactics & 8) != 0 ? 0 : Entity.randomRange(0, 5))
                           : Entity.randomRange(0, 10)
                     );
               }

               // Whoever holds the 2 marker, in either half, starts with no wait.
               if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                  sprites2[i].waitTimer = 0;
               }
            }

            Fighter.shotCounter = 0;
            applyLayout(3);
            clearKeyFlags();
            return;
         case 13: {
            flagAb = true;
            // Positions carry 8 fractional bits, as the << 8 on offsets in case 31 shows. 92160 is
            // 360 whole units, half of the 184320 used when x is mirrored by flagAc.
            flagZ = sprites2[playerIndex].isRightSide
               ? ((Entity) sprites2[playerIndex]).posX > 92160
               : ((Entity) sprites2[playerIndex]).posX < 92160;

            for (int i = 0; i < 10; i++) {
               sprites2[i].inMatch = false;
               ((Entity) sprites2[i]).hitCount = 0;
               sprites2[i].setState(19);
               sprites2[i].pendingAnim = -1;
            }

            sprites2[playerIndex].inMatch = true;
            sprites2[playerIndex].setAnimation(53, sprites2[playerIndex].isRightSide ? 0 : 1);
            controller.setFlags(0);
            controller.setFlags(1);
            controller.targetIndex = playerIndex;
            controller.ownIndex = playerIndex;
            applyLayout(2);
            sprites2[playerIndex].setState(10);

            for (int i = 0; i < 10; i++) {
               // Every 2 or 131072 marker is doubled away, so exactly one holder remains after the
               // branch below.
               if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                  sprites2[i].stateTime = sprites2[i].stateTime << 1;
               }
            }

            if (((Entity) sprites2[playerIndex]).team) {
               sprites2[playerIndex].stateTime = 2;
            } else {
               // In gameMode 32, player 0 always receives the 131072 marker.
               int receiver = gameMode != 32 ? sprites2[playerIndex].nearEnemy(true, -1, false) : 0;
               sprites2[receiver].stateTime = 131072;
            }

            if (Entity.randomRange(0, 100) < 30) {
               Sound.playMusic(Sound.soundId, false);
            }

            updateCamera(true);
            return;
         }
         case 14: {
            flagAb = false;
            sprites2[playerIndex].inMatch = false;
            applyLayout(3);

            for (int i = 0; i < 10; i++) {
               if (i != playerIndex) {
                  sprites2[i].setState(0);
               }
            }

            if (((Entity) sprites2[playerIndex]).team) {
               sprites2[playerIndex].stateTime = 4;
               sprites2[sprites2[playerIndex].targetSlot].stateTime = 2;
            }

            controller.setFlags(0);
            controller.setFlags(18);
            controller.attack(sprites2[playerIndex].targetSlot, 0);
            int nation = ((Entity) sprites2[sprites2[playerIndex].targetSlot]).nation;
            sprites2[sprites2[playerIndex].targetSlot].setState(11);
            ((Entity) sprites2[sprites2[playerIndex].targetSlot]).nation = nation;
            if (((Entity) sprites2[playerIndex]).team && sprites2[sprites2[playerIndex].targetSlot].blockIndex != -1) {
               itemBuffer[sprites2[sprites2[playerIndex].targetSlot].blockIndex] = -1;
            }

            sprites2[playerIndex].chooseNextState();
            flagZ = sprites2[playerIndex].isRightSide
               ? ((Entity) sprites2[playerIndex]).posX > 92160
               : ((Entity) sprites2[playerIndex]).posX < 92160;
            if (differs(flipped, ((Entity) sprites2[playerIndex]).team)) {
               // chance is compared against randomRange(0, 100). It starts at 10 and gets +30 in
               // the last quarter of timeLimits[cursorY4]. It gets -50 when candidates[otherIndex]
               // exceeds candidates[ownIndex] by more than 20. It gets +20 (and +30 more with
               // turnLeft) when the two are within 4 of each other and the other one is over
               // 20. Difficulty 3 or higher adds 10. Example: late, close, bonus and difficulty 3
               // give 10 + 30 + 20 + 30 + 10 = 100.
               int chance = 10;
               int totalTime = timeLimits[cursorY4];
               if (bytesWritten < totalTime / 4) {
                  chance += 30;
               }

               // candidates[0] is own for a team player, and candidates[31] is own for the
               // rest.
               int ownIndex = 31;
               int otherIndex = 0;
               if (((Entity) sprites2[playerIndex]).team) {
                  ownIndex = 0;
                  otherIndex = 31;
               }

               if (candidates[otherIndex] - candidates[ownIndex] > 20) {
                  chance -= 50;
               }

               if (candidates[otherIndex] - candidates[ownIndex] < 5
                  && candidates[ownIndex] - candidates[otherIndex] < 5
                  && candidates[otherIndex] > 20) {
                  chance += 20;
                  if (Vehicle.turnLeft) {
                     chance += 30;
                  }
               }

               if (difficulty >= 3) {
                  chance += 10;
               }

               if (Entity.randomRange(0, 100) < chance) {
                  Sound.playEffect(-1);
                  return;
               }
            }
            return;
         }
         case 15:
            for (int i = 0; i < 10; i++) {
               sprites2[i].setState(-1);
               if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                  sprites2[i].stateTime <<= 1;
               }
            }
            return;
         case 17: {
            if (saveBuffer[2] == 1) {
               animating = true;
               bonusFlag = false;
               flagT = false;
               bgScroll = 120;
               // The history is a ring of 130 entries, and only the low 16 bits of hudWidth
               // give a position. Playback starts 30 entries before the mark, wrapping round,
               // unless the head is already closer than that. Example: mark 10 and head 50 give
               // (10 + 100) % 130 = 110; mark 100 and head 20 give 70; mark 10 and head 5 keep 5.
               readIndex = historyHead > (hudWidth & 0xffff)
                  ? (
                     historyHead + 30 < 130 + (hudWidth & 0xffff)
                        ? ((hudWidth & 0xffff) + 130 - 30) % 130
                        : historyHead
                  )
                  : (
                     historyHead + 30 < (hudWidth & 0xffff)
                        ? ((hudWidth & 0xffff) + 130 - 30) % 130
                        : historyHead
                  );
               Sound.playMusic(4, false);
               return;
            }

            if (bytesWritten > 0L) {
               // With time left, the event becomes case 33 and the rest is skipped.
               dispatchAction(((Entity) controller).id, 33);
               return;
            }

            int target;
            int nextAction;
            // At difficulty 3 or higher with unequal candidates[0] and candidates[31], case 27
            // runs for player 0; otherwise case 32 runs for the controller's index.
            if (difficulty >= 3 && candidates[0] != candidates[31]) {
               target = 0;
               nextAction = 27;
            } else {
               target = ((Entity) controller).id;
               nextAction = 32;
            }

            dispatchAction(target, nextAction);
            cellY = 6;
            return;
         }
         case 18:
            if (controller.hasFlag(12) && bytesWritten > 0L) {
               // carrier is the controller when it is owned; otherwise it is players[1] with
               // flagAc set, else players[0].
               Entity carrier = controller.isStunned() ? controller : players[flagAc ? 1 : 0];
               int first = carrier.nearEnemy(true, -1, false);
               if (((Entity) sprites2[first]).flags != 27
                  && ((Entity) sprites2[first]).flags != 12
                  && ((Entity) sprites2[first]).flags != 15
                  && ((Entity) sprites2[first]).flags != 25
                  && ((Entity) sprites2[first]).flags != 4
                  && ((Entity) sprites2[first]).flags != -1) {
                  sprites2[first].setState(12);
                  sprites2[first].stateTimer = 50;
               }

               // If first holds neither 2 nor 131072, all such markers are doubled away and
               // first's own value is halved, for example 4 to 2.
               if (sprites2[first].stateTime != 2 && sprites2[first].stateTime != 131072) {
                  for (int i = 0; i < 10; i++) {
                     if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                        sprites2[i].stateTime <<= 1;
                     }
                  }

                  sprites2[first].stateTime >>= 1;
               }

               int second = carrier.nearEnemy(false, -1, false);
               if (((Entity) sprites2[second]).flags != 27
                  && ((Entity) sprites2[second]).flags != 12
                  && ((Entity) sprites2[second]).flags != 15
                  && ((Entity) sprites2[second]).flags != 25
                  && ((Entity) sprites2[second]).flags != 4
                  && ((Entity) sprites2[second]).flags != -1) {
                  sprites2[second].setState(12);
                  sprites2[second].stateTimer = 50;
               }

               // Only first and second may stay in state 12.
               for (int i = 0; i < 10; i++) {
                  if (i != first && i != second && ((Entity) sprites2[i]).flags == 12) {
                     sprites2[i].setState(0);
                  }
               }
            }
            return;
         case 26:
            for (int i = 0; i <= 9; i++) {
               // Other-side players marking the kicker get 168 plus 0-5 and everyone else gets 0.
               // The kicker then gets 163 plus 0-2.
               if (((Entity) sprites2[i]).team != ((Entity) sprites2[Vehicle.lastTarget]).team
                  && sprites2[i].markTarget == Vehicle.lastTarget) {
                  sprites2[i].pendingAnim = 168 + Entity.randomRange(0, 5);
               } else {
                  sprites2[i].pendingAnim = 0;
               }
            }

            sprites2[Vehicle.lastTarget].pendingAnim = 163 + Entity.randomRange(0, 2);
            return;
         case 27: {
            int upper = timePart(0);
            int lower = timePart(1);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = false;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            setPhase(0);
            exitRequested = true;
            animating = false;
            // On a tie, firstTeamAhead is false. That gives menu 8 and sound 1, and team
            // players take base 168.
            setMenu(candidates[0] > candidates[31] ? 7 : 8);
            boolean firstTeamAhead = candidates[0] > candidates[31];

            for (int i = 0; i <= 9; i++) {
               int anim = ((Entity) sprites2[i]).team != firstTeamAhead ? 168 : 163;
               sprites2[i].pendingAnim = anim + Entity.randomRange(0, 5);
               if (sprites2[i].inMatch) {
                  sprites2[i].setState(0);
                  ((Entity) sprites2[i]).hitCount = 0;
               }
            }

            Sound.playMusic(firstTeamAhead ? 2 : 1, false);
            step = 0;
            break;
         }
         case 30:
            // cellX is checked against the buffer length before indexing, and gameMode 32 skips
            // this event.
            if (cellX < byteBuffer2.length && byteBuffer2[cellX] != 1 && gameMode != 32) {
               activeSlot = playerIndex;
               animFrame2 = 0;
               cellPadY = cellX;
               focusedActor = -1;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
               }

               flagAa = false;
               flagX = false;
               bombTimer = 0;
               setPhase(0);
               dispatchAction(playerIndex, 15);
               // cellX 4 to 6 adds 1 to stat 19 and to stat 25 + difficulty for activeSlot.
               if (cellX >= 4 && cellX <= 6) {
                  addStat(activeSlot, 19, 1);
                  addStat(activeSlot, 25 + difficulty, 1);
               }

               if (cellX == 2) {
                  cellY = 6;
               }

               if (cellX == 2) {
                  Sound.playEffect(19);
                  return;
               }

               Sound.playEffect(17);
               return;
            }
            return;
         case 31: {
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            // At difficulty 0 and 1, lastTarget is 0 when savedScreen is 0, else 5. Difficulty 2
            // reverses that, and higher difficulties keep the current lastTarget.
            if (difficulty != 0 && difficulty != 1) {
               if (difficulty == 2) {
                  Vehicle.lastTarget = savedScreen == 0 ? 5 : 0;
               }
            } else {
               Vehicle.lastTarget = savedScreen == 0 ? 0 : 5;
            }

            int keeper;
            drawWidth = keeper = Vehicle.lastTarget <= 4 ? 5 : 0;
            initRound();
            cursorRow = 0;
            processQueue();
            addQueueEntry(1, 0, 0, 0, 0);
            // Below difficulty 4, players scatter and the keeper gets a target near its end. At 4
            // and above, every player gets a classCounts target, and the controller is moved to x
            // = -25600.
            if (difficulty < 4) {
               cameraX3 = keeper <= 4 && sprites2[0].isRightSide || keeper > 4 && sprites2[5].isRightSide
                  ? 40
                  : activeSceneId * 16 - 40 - 240;

               for (int i = 0; i < 10; i++) {
                  // x is placed 30-150 whole units (<< 8) to one side of 92160. y rows are 60
                  // units apart from 79872; for example, i = 3 gives 79872 + 46080 = 125952.
                  sprites2[i].setAnimation(0, ((Entity) sprites2[i]).facing);
                  sprites2[i].setState(36);
                  ((Entity) sprites2[i]).posX = flipped && i < 5 || !flipped && i > 5
                     ? 92160 - (Entity.randomRange(30, 150) << 8)
                     : 92160 + (Entity.randomRange(30, 150) << 8);
                  ((Entity) sprites2[i]).posY = 79872 + (i % 5 * 60 << 8);
                  sprites2[i].stateTimer = 303;
                  sprites2[i].inMatch = false;
               }

               // A high-half marker on the keeper is first swapped down through case 12.
               if ((sprites2[keeper].stateTime & 0x7fff0000) != 0) {
                  dispatchAction(keeper, 12);
               }

               applyLayout(4);
               ((Entity) sprites2[keeper]).targetX = sprites2[keeper].isRightSide ? 14848 : 173568;
               ((Entity) sprites2[keeper]).targetY = 58368;
               sprites2[keeper].inMatch = true;
               controller.setFlags(0);
               controller.setFlags(1);
               controller.targetIndex = keeper;
               controller.ownIndex = keeper;
            } else {
               if ((sprites2[0].stateTime & 0x7fff0000) != 0) {
                  dispatchAction(0, 12);
               }

               cameraX3 = 240;

               for (int i = 0; i < 10; i++) {
                  sprites2[i].setAnimation(0, ((Entity) sprites2[i]).facing);
                  // Unless flipped, player i reads the (x, y) pair of the player at the same place
                  // on the other side: i + 5 when i < 5, else i - 5.
                  sprites2[i].setState(36);
                  ((Entity) sprites2[i]).targetX = classCounts[(flipped ? i : (i < 5 ? i + 5 : i - 5)) << 1];
                  ((Entity) sprites2[i]).targetY = classCounts[((flipped ? i : (i < 5 ? i + 5 : i - 5)) << 1) + 1];
                  ((Entity) sprites2[i]).posX = flipped && i < 5 || !flipped && i > 5
                     ? 92160 - (Entity.randomRange(30, 150) << 8)
                     : 92160 + (Entity.randomRange(30, 150) << 8);
                  ((Entity) sprites2[i]).posY = 79872 + (i % 5 * 60 << 8);
                  sprites2[i].stateTimer = 302;
                  sprites2[i].inMatch = false;
               }

               controller.setFlags(0);
               ((Entity) controller).posX = -25600;
            }

            flagAd = false;
            step = 0;
            break;
         }
         case 32: {
            int upper = timePart(0);
            int lower = timePart(1);
            dispatchAction(playerIndex, 15);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = false;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            setPhase(0);
            cellPadY = 9;
            Sound.playEffect(12);
            exitRequested = true;
            animating = false;
            animFrame2 = 0;
            return;
         }
         case 33:
            fadeLevel = playerIndex;
            setFlow(8);
            animating = false;
            return;
         case 34:
            return;
         case 35:
            // cellCount records cellPadY as it is before setFlow(9) runs.
            cellCount = cellPadY;
            setFlow(9);
            return;
         default:
            return;
      }

      // Only cases 3, 27 and 31 reach this line; every other case returns without touching
      // blinkTimer2.
      blinkTimer2 = step;
   }
}
