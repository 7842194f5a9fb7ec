import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose game state lives in static fields shared by every instance; dispatchAction reads
 * and writes them.
 */
public final class Level extends Canvas implements Runnable {
   public static final int[] stepCounts = {2, 2, 2, 2, 3, 2};
   public static final int[] valueTable;
   public static final int[] offsetTable;
   public static final int[] limitTable;
   public static String[] labels;
   public static GameMidlet midlet;
   public static Display display;
   public static Graphics graphics;
   public static boolean gameActive;
   public static int frameTicks;
   public static long lastTickTime;
   public static long frameTick;
   public static long frameDelta;
   public static boolean paused;
   public static int currentRound;
   public static int pendingAction;
   public static int cursorPosition;
   public static int baseOffset;
   static final String[] menuTexts;
   public static int hudWidth;
   static int activeSceneId;
   static byte[] dataBuffer;
   static int cameraX3;
   static Entity[] sprites2;
   static Actor[] players;
   static Vehicle controller;
   public static int cursorY4;
   public static int cursorX3;
   public static boolean flipped;
   public static boolean gameOverFlag;
   static boolean paused2;
   static int comboCount2;
   static short[] candidates;
   public static int sideFlag;
   public static int difficulty;
   static int[] classCounts;
   static final int[] spawnOffsets;
   static final int[] kickoffPositions;
   static int[] sprites;
   static String[] messages;
   static int queueSize;
   static int gameMode;
   static boolean ruleFlag;
   public static int brightness;
   public static int cursorRow;
   static int queueIndex;
   static int animPhase;
   static int animTick;
   static int[] columnX;
   static int[] rowY;
   static int frameIndex;
   static int animationFrame;
   static final int[] pointTable;
   static boolean[] enabledFlags;
   static int gestureSlot;
   static int carryCount;
   static int pendingSound;
   static int actorScreenX;
   static boolean flagK;
   static boolean flagL;
   public static int bombTimer;
   public static boolean exitRequested;
   public static int historyHead;
   public static int historyTail;
   public static int historyMark;
   public static boolean animating;
   public static boolean flagT;
   public static int readIndex;
   public static boolean confirmedNew;
   public static int[] drawOrder;
   public static int focusedActor;
   static int pendingActor;
   public static boolean flagX;
   public static boolean flagZ;
   public static boolean flagAa;
   public static int hpMax;
   public static int currentPosition;
   public static int elapsedMs;
   public static boolean flagAb;
   public static final int[] sizeTable;
   public static int cellX;
   public static int cellY;
   public static int activeSlot;
   public static int kickoffPlayer;
   public static int animFrame2;
   public static int activePlayer;
   public static int lastEvent;
   public static byte[] byteBuffer2;
   public static long timeLeft;
   static byte[] blockedTiles;
   static int codeState;
   static int codeFlags;
   public static boolean flagAc;
   public static int cursorColumn;
   static boolean flagAd;
   static boolean canScroll;
   static int selectedPlayer;
   static int eventStep;
   static boolean replayFlag;
   static byte[] saveData;

   // Handles one match event for the given player index.
   public static void dispatchAction(int playerIndex, int action) {
      int step;
      // sprites2 must hold at least 10 entries, each an Actor, or the casts and loops throw.
      // Players 0-4 and 5-9 form the two sides, as case 7 shows. Several cases call this method
      // again with another action.
      switch (action) {
         case 0:
            sideFlag = ((Actor) sprites2[playerIndex]).isRight ? 0 : 1;

            for (int i = 0; i < 10; i++) {
               // Players in action 28 keep their state, and every lastTouch is cleared to -1.
               if (((Actor) sprites2[i]).actionId != 28) {
                  sprites2[i].setState(0);
               }

               sprites2[i].lastTouch = -1;
            }

            startCameraAnim(0);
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
                  if (((Actor) sprites2[i]).actionId == 25) {
                     sprites2[i].updateSlash(1);
                  } else {
                     sprites2[i].setState(0);
                     sprites2[i].updateSlash(((Actor) sprites2[i]).hitCount > 0 ? 3 : 2);
                  }
               }
            }

            sprites2[playerIndex].applyDamage(7);
            sprites2[playerIndex].priority = controller.isOwned() ? 3 : 0;
            // priorityBoost is set only when the controller attacks a target on the same isRight
            // side as the new holder. The -1 check keeps the array read in range.
            if (controller.isAttacking()
               && controller.targetIndex != -1
               && ((Actor) sprites2[controller.targetIndex]).isRight == ((Actor) sprites2[playerIndex]).isRight) {
               Vehicle.priorityBoost = 10;
            }

            controller.setFlags(0);
            controller.setFlags(1);
            controller.holderIndex = playerIndex;
            controller.targetIndex = playerIndex;
            sprites2[playerIndex].inMatch = true;
            if (cellX == -1 && timeLeft > 0L) {
               flagAa = true;
               flagX = true;
            }

            flagAc = sprites2[playerIndex].isRightSide;
            // A zero low half means this player's marker sits in the high half, so case 12 swaps
            // every marker back before the marker code below runs.
            if ((sprites2[playerIndex].startTime & 0xffff) == 0) {
               dispatchAction(playerIndex, 12);
               if (cellX == -1) {
                  // hpMax takes lower only when upper is 0 or less and lower is under 24;
                  // otherwise it is 24. Example: upper 0 and lower 10 give 10; upper 1 and lower 5
                  // give 24. The same rule recurs in later cases.
                  hpMax = upper < 1 && lower < 24 ? lower : 24;
                  currentPosition = hpMax;
                  flagZ = sprites2[playerIndex].isRightSide
                     ? ((Actor) sprites2[playerIndex]).posX > 92160
                     : ((Actor) sprites2[playerIndex]).posX < 92160;
               }

               if (!((Actor) sprites2[playerIndex]).isRight) {
                  for (int i = 0; i < 10; i++) {
                     // Any 131072 already held is doubled to 262144, so the nearest enemy ends up
                     // as its only holder.
                     if (sprites2[i].startTime == 131072) {
                        sprites2[i].startTime = sprites2[i].startTime << 1;
                     }
                  }

                  sprites2[sprites2[playerIndex].nearEnemy(true, -1, true)].startTime = 131072;
               }
            }

            sprites2[playerIndex].waitTimer = -1;
            Entity.passCount = 0;
            if (((Actor) sprites2[playerIndex]).isRight) {
               for (int i = 0; i < 10; i++) {
                  // Other isRight players holding 2 drop to 4, leaving this player as the only
                  // isRight holder of 2.
                  if (((Actor) sprites2[i]).isRight && sprites2[i].startTime == 2) {
                     sprites2[i].startTime = 4;
                  }
               }

               sprites2[playerIndex].startTime = 2;
               Entity.flagEn = 0;
               // Players in any of the listed action ids keep their state. Everyone else is reset
               // to 0 here, or to 7 on the other branch.
               if (((Actor) sprites2[playerIndex]).actionId != -1
                  && ((Actor) sprites2[playerIndex]).actionId != 4
                  && ((Actor) sprites2[playerIndex]).actionId != 11
                  && ((Actor) sprites2[playerIndex]).actionId != 5
                  && ((Actor) sprites2[playerIndex]).actionId != 3
                  && ((Actor) sprites2[playerIndex]).actionId != 27
                  && ((Actor) sprites2[playerIndex]).actionId != 25
                  && ((Actor) sprites2[playerIndex]).actionId != 28) {
                  sprites2[playerIndex].setState(0);
               }

               sprites2[playerIndex].targetSlot = findTarget(playerIndex, true);
               focusPlayer(playerIndex, true);
            } else if (((Actor) sprites2[playerIndex]).actionId != -1
               && ((Actor) sprites2[playerIndex]).actionId != 4
               && ((Actor) sprites2[playerIndex]).actionId != 11
               && ((Actor) sprites2[playerIndex]).actionId != 5
               && ((Actor) sprites2[playerIndex]).actionId != 3
               && ((Actor) sprites2[playerIndex]).actionId != 27
               && ((Actor) sprites2[playerIndex]).actionId != 25
               && ((Actor) sprites2[playerIndex]).actionId != 28) {
               sprites2[playerIndex].setState(7);
            }

            selectedPlayer = playerIndex;
            return;
         }
         case 2:
            // Acts only for the in-match player whose marker is in the low half.
            if (sprites2[playerIndex].inMatch && (sprites2[playerIndex].startTime & 0xffff) != 0) {
               sprites2[playerIndex].inMatch = false;
               controller.setFlags(0);
               controller.setFlags(2);
               int nation;
               if (((Actor) sprites2[playerIndex]).moveId == 141) {
                  controller.attack(sprites2[playerIndex].targetSlot, 2);
                  nation = ((Actor) sprites2[sprites2[playerIndex].targetSlot]).nation;
                  sprites2[sprites2[playerIndex].targetSlot].setState(15);
                  sprites2[sprites2[playerIndex].targetSlot].stateTimer = 60;
               } else {
                  controller.attack(sprites2[playerIndex].targetSlot, 0);
                  nation = ((Actor) sprites2[sprites2[playerIndex].targetSlot]).nation;
                  sprites2[sprites2[playerIndex].targetSlot].setState(11);
               }

               ((Actor) sprites2[sprites2[playerIndex].targetSlot]).nation = nation;
               sprites2[sprites2[playerIndex].targetSlot].idleTimer = 3500L;
               Entity.shotCounter = 0;
               return;
            }
            return;
         case 3: {
            int lower = timePart(1);
            int upper = timePart(0);
            focusedActor = -1;
            if (Entity.resetHit) {
               Entity.resetHit = false;
            }

            int duration;
            if (lastEvent != 4 && lastEvent != 6) {
               hpMax = upper < 1 && lower < 24 ? lower : 24;
               duration = 5500;
            } else if (sprites2[playerIndex].isRightSide
               ? ((Actor) sprites2[playerIndex]).posX < 92160
               : ((Actor) sprites2[playerIndex]).posX > 92160) {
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
            lastEvent = -1;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            clearPending(0);
            int sideOffset = 0;
            // 46560 and 137760 add up to 184320, so the test sits at the same distance from each
            // end for either isRightSide.
            if (sprites2[playerIndex].isRightSide
               ? ((Actor) sprites2[playerIndex]).posX > 46560
               : ((Actor) sprites2[playerIndex]).posX < 137760) {
               sideOffset = 1;
            }

            // Players 0-4 give keeper 8 or 9, and players 5-9 give keeper 3 or 4, with sideOffset
            // adding 1. Example: player 2 past the threshold gives keeper 9.
            int keeper = (playerIndex <= 4 ? 8 : 3) + sideOffset;
            queueIndex = 0;
            processQueue();
            if ((sprites2[keeper].startTime & 0x7fff0000) != 0) {
               flagAc = sprites2[keeper].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            int startX;
            // The keeper's x is clamped to 25600..158720. These limits also add up to 184320, so
            // they mirror about 92160.
            if (((Actor) sprites2[playerIndex]).posX < 25600) {
               startX = 25600;
            } else if (((Actor) sprites2[playerIndex]).posX > 158720) {
               startX = 158720;
            } else {
               startX = ((Actor) sprites2[playerIndex]).posX;
            }

            ((Actor) sprites2[keeper]).posX = startX;
            ((Actor) sprites2[keeper]).posY = 36096;
            dispatchAction(keeper, 13);
            step = 0;
            break;
         }
         case 4:
            if (sprites2[playerIndex].inMatch && (sprites2[playerIndex].startTime & 0xffff) != 0) {
               sprites2[playerIndex].inMatch = false;
               controller.setFlags(0);
               controller.setFlags(4);
               controller.navigate(sprites2[playerIndex].startKick2());
               Vehicle.teamFlag = enabledFlags[((Actor) sprites2[playerIndex]).isRight ? 0 : 1];
               return;
            }
            return;
         case 5:
            if ((sprites2[playerIndex].startTime & 0xffff) != 0) {
               sprites2[playerIndex].startTime = 4;
               if (((Actor) sprites2[playerIndex]).actionId != 28
                  && ((Actor) sprites2[playerIndex]).actionId != 19
                  && ((Actor) sprites2[playerIndex]).actionId != 27) {
                  sprites2[playerIndex].setState(7);
               }

               sprites2[sprites2[playerIndex].targetSlot].startTime = ((Actor) sprites2[playerIndex]).isRight ? 2 : 4;
               // The blockIndex guard keeps -1 from being used as an index into blockedTiles.
               if (((Actor) sprites2[playerIndex]).isRight && sprites2[sprites2[playerIndex].targetSlot].blockIndex != -1) {
                  blockedTiles[sprites2[sprites2[playerIndex].targetSlot].blockIndex] = -1;
               }

               sprites2[playerIndex].chooseNextState();
               selectedPlayer = sprites2[playerIndex].targetSlot;
               if (Entity.resetHit) {
                  Entity.resetHit = false;
                  return;
               }
            }
            return;
         case 6: {
            focusedActor = -1;
            if (Entity.resetHit) {
               Entity.resetHit = false;
            }

            int keeper;
            // selectedPlayer gets the first player of the other side before gameMode 256 or 32
            // moves the keeper to 3 or 6, so in those modes the two can differ.
            selectedPlayer = keeper = Vehicle.kickerIndex <= 4 ? 5 : 0;
            if (gameMode == 256) {
               keeper = 3;
            } else if (gameMode == 32) {
               keeper = 6;
            }

            // The queue is reset and the new entry added only when the event comes from the
            // controller's own index.
            if (playerIndex == ((Actor) controller).index) {
               queueIndex = 0;
               processQueue();
               addQueueEntry(1, 0, 0, 0, 0);
            }

            if ((sprites2[keeper].startTime & 0x7fff0000) != 0) {
               flagAc = sprites2[keeper].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            ((Actor) sprites2[keeper]).posX = sprites2[keeper].isRightSide ? 14848 : 169472;
            ((Actor) sprites2[keeper]).posY = 58368;
            dispatchAction(keeper, 13);
            int upper = timePart(0);
            int lower = timePart(1);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = true;
            exitRequested = true;
            animating = false;
            hudWidth = 72;
            return;
         }
         case 7: {
            // Players 5-9 are checked when isRight, else 0-4. Those in zone 17 (when isRightSide)
            // or zone 1, except action 27, get slash 4.
            int zone = sprites2[playerIndex].isRightSide ? 17 : 1;
            int first = ((Actor) sprites2[playerIndex]).isRight ? 5 : 0;
            int last = ((Actor) sprites2[playerIndex]).isRight ? 9 : 4;

            for (int i = first; i <= last; i++) {
               if (sprites2[i].zone == zone && ((Actor) sprites2[i]).actionId != 27) {
                  Entity.tackleFlag = true;
                  sprites2[i].updateSlash(4);
               }
            }
            return;
         }
         case 10:
            // roundPhase -1 becomes 2 and 2 becomes 1, and both go on to the kickoff setup. Any
            // other phase stops here: it is set to 2 in gameMode 64, or to 0 otherwise with every
            // other player reset.
            if (Entity.roundPhase == -1) {
               flagK = false;
               Entity.roundPhase = 2;
               focusedActor = -1;
               if (Entity.resetHit) {
                  Entity.resetHit = false;
               }

               queueIndex = 0;
               processQueue();
            } else {
               if (Entity.roundPhase != 2) {
                  if (gameMode == 64) {
                     Entity.roundPhase = 2;
                     return;
                  }

                  Entity.roundPhase = 0;
                  flagAd = true;

                  for (int i = 0; i < 10; i++) {
                     if (i != playerIndex) {
                        sprites2[i].setState(0);
                     }
                  }
                  return;
               }

               Entity.roundPhase = 1;
            }

            flagAd = false;
            if (gameMode == 64) {
               kickoffPlayer = 0;
               sprites2[0].startTime = 2;
               sprites2[0].inMatch = true;
               controller.holderIndex = 0;
               controller.targetIndex = 0;
               ((Actor) sprites2[0]).posX = 92160;
               ((Actor) sprites2[0]).posY = 58368;
               sprites2[0].mode = flagAc ? 1 : 3;
               ((Actor) sprites2[0]).facing = flagAc ? 0 : 1;
               sprites2[0].prepareCamera();
               sprites2[0].stateTimer = 91;
               showEvent(21, 0);
               flagAd = true;
               selectedPlayer = 0;
            } else {
               for (int i = 0; i < 10; i++) {
                  if (i == kickoffPlayer) {
                     sprites2[i].inMatch = true;
                     controller.holderIndex = i;
                     controller.targetIndex = i;
                     selectedPlayer = i;
                  } else {
                     sprites2[i].inMatch = false;
                  }

                  sprites2[i].mode = flagAc ? 1 : 3;
                  ((Actor) sprites2[i]).facing = flagAc ? 0 : 1;
                  sprites2[i].setState(0);
                  // Players with a low marker take one of the first five (x, y) pairs of
                  // kickoffPositions by slot, and the rest take pairs 5-9 by i % 5. Because %
                  // binds tighter than <<, player 7 without a low marker reads x at index 14 and y
                  // at 15. With flagAc set, x becomes 184320 - x.
                  if ((sprites2[i].startTime & 0xffff) != 0) {
                     int slot = i;
                     // When the kicker is neither 0 nor 5, it swaps places with players 0 and 5.
                     // Those two take the kicker's slot, and the kicker takes slot 0 if isRight,
                     // else slot 5.
                     if (kickoffPlayer != 0 && kickoffPlayer != 5) {
                        if (i != 0 && i != 5) {
                           if (i == kickoffPlayer) {
                              slot = ((Actor) sprites2[kickoffPlayer]).isRight ? 0 : 5;
                           }
                        } else {
                           slot = kickoffPlayer;
                        }
                     }

                     ((Actor) sprites2[i]).posX = !flagAc
                        ? kickoffPositions[slot % 5 << 1]
                        : 184320 - kickoffPositions[slot % 5 << 1];
                     ((Actor) sprites2[i]).posY = kickoffPositions[(slot % 5 << 1) + 1];
                     sprites2[i].startTime = 4;
                  } else {
                     ((Actor) sprites2[i]).posX = !flagAc
                        ? kickoffPositions[i % 5 + 5 << 1]
                        : 184320 - kickoffPositions[i % 5 + 5 << 1];
                     ((Actor) sprites2[i]).posY = kickoffPositions[(i % 5 + 5 << 1) + 1];
                     // 262144 is 4 in the high half (4 << 16).
                     sprites2[i].startTime = 262144;
                  }

                  sprites2[i].prepareCamera();
               }

               // Halving turns 4 into 2, or 262144 into 131072. This hands the marker to the
               // kicker, or to player 0 when the kicker is on the 5-9 side.
               if (kickoffPlayer <= 4) {
                  sprites2[kickoffPlayer].startTime = sprites2[kickoffPlayer].startTime >> 1;
               } else {
                  sprites2[0].startTime = sprites2[0].startTime >> 1;
               }
            }

            controller.setFlags(0);
            controller.setFlags(1);
            refreshFocus(true);
            return;
         case 11:
            cursorColumn = 0;
            flagX = false;
            exitRequested = false;
            setFlow(6);
            confirmedNew = false;
            return;
         case 12:
            for (int i = 0; i < 10; i++) {
               if ((sprites2[i].startTime & 0xffff) != 0) {
                  // startTime keeps a marker in either the low or the high 16 bits, and this case
                  // moves every marker to the other half. A low value is shifted up and a high one
                  // shifted down, so 2 becomes 131072 and 262144 becomes 4. Elsewhere the half is
                  // tested with & 0xffff or & 0x7fff0000, and 2 and 131072 count as the same
                  // marker in either half.
                  sprites2[i].startTime = sprites2[i].startTime << 16;
                  sprites2[i].waitTimer = sprites2[i].role == 0
                     ? Actor.randomRange(0, 0)
                     : (
                        sprites2[i].role != 4 && sprites2[i].role != 3
                           ? Actor.randomRange(0, 0)
                           : Actor.randomRange(0, 0)
                     );
               } else {
                  int tactics = ((Actor) sprites2[i]).isRight ? codeState : codeFlags;
                  // The marker moves back down here. The wait depends on role, and for roles other
                  // than 0, 3 and 4 also on tactic bit 8, taken from codeState for isRight players
                  // and from codeFlags for the rest.
                  sprites2[i].startTime = sprites2[i].startTime >> 16;
                  sprites2[i].waitTimer = sprites2[i].role == 0
                     ? Actor.randomRange(5, 15)
                     : (
                        sprites2[i].role != 4 && sprites2[i].role != 3
                           ? ((tactics & 8) != 0 ? 0 : Actor.randomRange(0, 5))
                           : Actor.randomRange(0, 10)
                     );
               }

               // Whoever holds the 2 marker, in either half, starts with no wait.
               if (sprites2[i].startTime == 2 || sprites2[i].startTime == 131072) {
                  sprites2[i].waitTimer = 0;
               }
            }

            Entity.shotCounter = 0;
            startCameraAnim(3);
            clearKeyFlags();
            return;
         case 13: {
            flagAb = true;
            // Positions carry 8 fractional bits, as the << 8 on offsets in case 31 shows. 92160 is
            // 360 whole units, half of the 184320 used when x is mirrored by flagAc.
            flagZ = sprites2[playerIndex].isRightSide
               ? ((Actor) sprites2[playerIndex]).posX > 92160
               : ((Actor) sprites2[playerIndex]).posX < 92160;

            for (int i = 0; i < 10; i++) {
               sprites2[i].inMatch = false;
               ((Actor) sprites2[i]).hitCount = 0;
               sprites2[i].setState(19);
               sprites2[i].pendingAnim = -1;
            }

            sprites2[playerIndex].inMatch = true;
            sprites2[playerIndex].setAnimation(53, sprites2[playerIndex].isRightSide ? 0 : 1);
            controller.setFlags(0);
            controller.setFlags(1);
            controller.targetIndex = playerIndex;
            controller.holderIndex = playerIndex;
            startCameraAnim(2);
            sprites2[playerIndex].setState(10);

            for (int i = 0; i < 10; i++) {
               // Every 2 or 131072 marker is doubled away, so exactly one holder remains after the
               // branch below.
               if (sprites2[i].startTime == 2 || sprites2[i].startTime == 131072) {
                  sprites2[i].startTime = sprites2[i].startTime << 1;
               }
            }

            if (((Actor) sprites2[playerIndex]).isRight) {
               sprites2[playerIndex].startTime = 2;
            } else {
               // In gameMode 32, player 0 always receives the 131072 marker.
               int receiver = gameMode != 32 ? sprites2[playerIndex].nearEnemy(true, -1, false) : 0;
               sprites2[receiver].startTime = 131072;
            }

            if (Actor.randomRange(0, 100) < 30) {
               Sound.play(Sound.soundId, false);
            }

            refreshFocus(true);
            return;
         }
         case 14: {
            flagAb = false;
            sprites2[playerIndex].inMatch = false;
            startCameraAnim(3);

            for (int i = 0; i < 10; i++) {
               if (i != playerIndex) {
                  sprites2[i].setState(0);
               }
            }

            if (((Actor) sprites2[playerIndex]).isRight) {
               sprites2[playerIndex].startTime = 4;
               sprites2[sprites2[playerIndex].targetSlot].startTime = 2;
            }

            controller.setFlags(0);
            controller.setFlags(18);
            controller.attack(sprites2[playerIndex].targetSlot, 0);
            int nation = ((Actor) sprites2[sprites2[playerIndex].targetSlot]).nation;
            sprites2[sprites2[playerIndex].targetSlot].setState(11);
            ((Actor) sprites2[sprites2[playerIndex].targetSlot]).nation = nation;
            if (((Actor) sprites2[playerIndex]).isRight && sprites2[sprites2[playerIndex].targetSlot].blockIndex != -1) {
               blockedTiles[sprites2[sprites2[playerIndex].targetSlot].blockIndex] = -1;
            }

            sprites2[playerIndex].chooseNextState();
            flagZ = sprites2[playerIndex].isRightSide
               ? ((Actor) sprites2[playerIndex]).posX > 92160
               : ((Actor) sprites2[playerIndex]).posX < 92160;
            if (differs(flipped, ((Actor) sprites2[playerIndex]).isRight)) {
               // chance is compared against randomRange(0, 100). It starts at 10 and gets +30 in
               // the last quarter of sizeTable[cursorY4]. It gets -50 when candidates[otherIndex]
               // exceeds candidates[ownIndex] by more than 20. It gets +20 (and +30 more with
               // bonusActive) when the two are within 4 of each other and the other one is over
               // 20. Difficulty 3 or higher adds 10. Example: late, close, bonus and difficulty 3
               // give 10 + 30 + 20 + 30 + 10 = 100.
               int chance = 10;
               int totalTime = sizeTable[cursorY4];
               if (timeLeft < totalTime / 4) {
                  chance += 30;
               }

               // candidates[0] is own for an isRight player, and candidates[31] is own for the
               // rest.
               int ownIndex = 31;
               int otherIndex = 0;
               if (((Actor) sprites2[playerIndex]).isRight) {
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
                  if (Vehicle.bonusActive) {
                     chance += 30;
                  }
               }

               if (difficulty >= 3) {
                  chance += 10;
               }

               if (Actor.randomRange(0, 100) < chance) {
                  Sound.play(-1);
                  return;
               }
            }
            return;
         }
         case 15:
            for (int i = 0; i < 10; i++) {
               sprites2[i].setState(-1);
               if (sprites2[i].startTime == 2 || sprites2[i].startTime == 131072) {
                  sprites2[i].startTime <<= 1;
               }
            }
            return;
         case 17: {
            if (saveData[2] == 1) {
               animating = true;
               replayFlag = false;
               flagT = false;
               hudWidth = 120;
               // The history is a ring of 130 entries, and only the low 16 bits of historyMark
               // give a position. Playback starts 30 entries before the mark, wrapping round,
               // unless the head is already closer than that. Example: mark 10 and head 50 give
               // (10 + 100) % 130 = 110; mark 100 and head 20 give 70; mark 10 and head 5 keep 5.
               readIndex = historyHead > (historyMark & 0xffff)
                  ? (
                     historyHead + 30 < 130 + (historyMark & 0xffff)
                        ? ((historyMark & 0xffff) + 130 - 30) % 130
                        : historyHead
                  )
                  : (
                     historyHead + 30 < (historyMark & 0xffff)
                        ? ((historyMark & 0xffff) + 130 - 30) % 130
                        : historyHead
                  );
               Sound.play(4, false);
               return;
            }

            if (timeLeft > 0L) {
               // With time left, the event becomes case 33 and the rest is skipped.
               dispatchAction(((Actor) controller).index, 33);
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
               target = ((Actor) controller).index;
               nextAction = 32;
            }

            dispatchAction(target, nextAction);
            cellY = 6;
            return;
         }
         case 18:
            if (controller.hasCharge(12) && timeLeft > 0L) {
               // carrier is the controller when it is owned; otherwise it is players[1] with
               // flagAc set, else players[0].
               Actor carrier = controller.isOwned() ? controller : players[flagAc ? 1 : 0];
               int first = carrier.nearEnemy(true, -1, false);
               if (((Actor) sprites2[first]).actionId != 27
                  && ((Actor) sprites2[first]).actionId != 12
                  && ((Actor) sprites2[first]).actionId != 15
                  && ((Actor) sprites2[first]).actionId != 25
                  && ((Actor) sprites2[first]).actionId != 4
                  && ((Actor) sprites2[first]).actionId != -1) {
                  sprites2[first].setState(12);
                  sprites2[first].stateTimer = 50;
               }

               // If first holds neither 2 nor 131072, all such markers are doubled away and
               // first's own value is halved, for example 4 to 2.
               if (sprites2[first].startTime != 2 && sprites2[first].startTime != 131072) {
                  for (int i = 0; i < 10; i++) {
                     if (sprites2[i].startTime == 2 || sprites2[i].startTime == 131072) {
                        sprites2[i].startTime <<= 1;
                     }
                  }

                  sprites2[first].startTime >>= 1;
               }

               int second = carrier.nearEnemy(false, -1, false);
               if (((Actor) sprites2[second]).actionId != 27
                  && ((Actor) sprites2[second]).actionId != 12
                  && ((Actor) sprites2[second]).actionId != 15
                  && ((Actor) sprites2[second]).actionId != 25
                  && ((Actor) sprites2[second]).actionId != 4
                  && ((Actor) sprites2[second]).actionId != -1) {
                  sprites2[second].setState(12);
                  sprites2[second].stateTimer = 50;
               }

               // Only first and second may stay in state 12.
               for (int i = 0; i < 10; i++) {
                  if (i != first && i != second && ((Actor) sprites2[i]).actionId == 12) {
                     sprites2[i].setState(0);
                  }
               }
            }
            return;
         case 26:
            for (int i = 0; i <= 9; i++) {
               // Other-side players marking the kicker get 168 plus 0-5 and everyone else gets 0.
               // The kicker then gets 163 plus 0-2.
               if (((Actor) sprites2[i]).isRight != ((Actor) sprites2[Vehicle.kickerIndex]).isRight
                  && sprites2[i].markTarget == Vehicle.kickerIndex) {
                  sprites2[i].pendingAnim = 168 + Actor.randomRange(0, 5);
               } else {
                  sprites2[i].pendingAnim = 0;
               }
            }

            sprites2[Vehicle.kickerIndex].pendingAnim = 163 + Actor.randomRange(0, 2);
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
            clearPending(0);
            exitRequested = true;
            animating = false;
            // On a tie, firstTeamAhead is false. That gives menu 8 and sound 1, and isRight
            // players take base 168.
            setMenu(candidates[0] > candidates[31] ? 7 : 8);
            boolean firstTeamAhead = candidates[0] > candidates[31];

            for (int i = 0; i <= 9; i++) {
               int anim = ((Actor) sprites2[i]).isRight != firstTeamAhead ? 168 : 163;
               sprites2[i].pendingAnim = anim + Actor.randomRange(0, 5);
               if (sprites2[i].inMatch) {
                  sprites2[i].setState(0);
                  ((Actor) sprites2[i]).hitCount = 0;
               }
            }

            Sound.play(firstTeamAhead ? 2 : 1, false);
            step = 0;
            break;
         }
         case 30:
            // cellX is checked against the buffer length before indexing, and gameMode 32 skips
            // this event.
            if (cellX < byteBuffer2.length && byteBuffer2[cellX] != 1 && gameMode != 32) {
               activeSlot = playerIndex;
               animFrame2 = 0;
               activePlayer = cellX;
               focusedActor = -1;
               if (Entity.resetHit) {
                  Entity.resetHit = false;
               }

               flagAa = false;
               flagX = false;
               bombTimer = 0;
               clearPending(0);
               dispatchAction(playerIndex, 15);
               // cellX 4 to 6 adds 1 to stat 19 and to stat 25 + difficulty for activeSlot.
               if (cellX >= 4 && cellX <= 6) {
                  adjustStat(activeSlot, 19, 1);
                  adjustStat(activeSlot, 25 + difficulty, 1);
               }

               if (cellX == 2) {
                  cellY = 6;
               }

               if (cellX == 2) {
                  Sound.play(19);
                  return;
               }

               Sound.play(17);
               return;
            }
            return;
         case 31: {
            focusedActor = -1;
            if (Entity.resetHit) {
               Entity.resetHit = false;
            }

            // At difficulty 0 and 1, kickerIndex is 0 when sideFlag is 0, else 5. Difficulty 2
            // reverses that, and higher difficulties keep the current kickerIndex.
            if (difficulty != 0 && difficulty != 1) {
               if (difficulty == 2) {
                  Vehicle.kickerIndex = sideFlag == 0 ? 5 : 0;
               }
            } else {
               Vehicle.kickerIndex = sideFlag == 0 ? 0 : 5;
            }

            int keeper;
            selectedPlayer = keeper = Vehicle.kickerIndex <= 4 ? 5 : 0;
            initRound();
            queueIndex = 0;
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
                  sprites2[i].setAnimation(0, ((Actor) sprites2[i]).facing);
                  sprites2[i].setState(36);
                  ((Actor) sprites2[i]).posX = flipped && i < 5 || !flipped && i > 5
                     ? 92160 - (Actor.randomRange(30, 150) << 8)
                     : 92160 + (Actor.randomRange(30, 150) << 8);
                  ((Actor) sprites2[i]).posY = 79872 + (i % 5 * 60 << 8);
                  sprites2[i].stateTimer = 303;
                  sprites2[i].inMatch = false;
               }

               // A high-half marker on the keeper is first swapped down through case 12.
               if ((sprites2[keeper].startTime & 0x7fff0000) != 0) {
                  dispatchAction(keeper, 12);
               }

               startCameraAnim(4);
               ((Actor) sprites2[keeper]).targetX = sprites2[keeper].isRightSide ? 14848 : 173568;
               ((Actor) sprites2[keeper]).targetY = 58368;
               sprites2[keeper].inMatch = true;
               controller.setFlags(0);
               controller.setFlags(1);
               controller.targetIndex = keeper;
               controller.holderIndex = keeper;
            } else {
               if ((sprites2[0].startTime & 0x7fff0000) != 0) {
                  dispatchAction(0, 12);
               }

               cameraX3 = 240;

               for (int i = 0; i < 10; i++) {
                  sprites2[i].setAnimation(0, ((Actor) sprites2[i]).facing);
                  // Unless flipped, player i reads the (x, y) pair of the player at the same place
                  // on the other side: i + 5 when i < 5, else i - 5.
                  sprites2[i].setState(36);
                  ((Actor) sprites2[i]).targetX = classCounts[(flipped ? i : (i < 5 ? i + 5 : i - 5)) << 1];
                  ((Actor) sprites2[i]).targetY = classCounts[((flipped ? i : (i < 5 ? i + 5 : i - 5)) << 1) + 1];
                  ((Actor) sprites2[i]).posX = flipped && i < 5 || !flipped && i > 5
                     ? 92160 - (Actor.randomRange(30, 150) << 8)
                     : 92160 + (Actor.randomRange(30, 150) << 8);
                  ((Actor) sprites2[i]).posY = 79872 + (i % 5 * 60 << 8);
                  sprites2[i].stateTimer = 302;
                  sprites2[i].inMatch = false;
               }

               controller.setFlags(0);
               ((Actor) controller).posX = -25600;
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
            clearPending(0);
            activePlayer = 9;
            Sound.play(12);
            exitRequested = true;
            animating = false;
            animFrame2 = 0;
            return;
         }
         case 33:
            pendingActor = playerIndex;
            setFlow(8);
            animating = false;
            return;
         case 34:
            return;
         case 35:
            // lastEvent records activePlayer as it is before setFlow(9) runs.
            lastEvent = activePlayer;
            setFlow(9);
            return;
         default:
            return;
      }

      // Only cases 3, 27 and 31 reach this line; every other case returns without touching
      // eventStep.
      eventStep = step;
   }
}
