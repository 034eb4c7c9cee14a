import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixelBuffer;
   private static int frameCounter;
   private static int keyStates;
   private static byte[] pngData = new byte[86938];
   private static byte[] imageData = new byte[86938];
   private static int hoverIndex = -1;
   private static int menuIndex;
   private static int lastTick;
   private static int[] randomTable;
   private static boolean soundOn;
   private static String[] strings = new String[267];
   private static boolean[] cellFlags = new boolean[135];
   private static Graphics graphics;
   private static ByteArrayOutputStream outputBuffer;
   private static int gameState;
   private static boolean paused;
   private static boolean vibrationOn;
   private static int menuSelection;
   private static boolean redrawPending;
   private static int dialogIndex;
   private static int dialogPage;
   private static int animFrame;
   private static int animTimer;
   private static int fadeLevel;
   private static int fadeTimer;
   private static int loadStep;
   private static int loadProgress;
   private static int itemCount;
   private static int itemIndex;
   private static int bonusCount;
   private static int bonusTimer;
   private static int messageTimer;
   private static int messageIndex;
   private static int cursorBlink;
   private static int cursorBlinkTimer;
   private static boolean noticeShown;
   private static int[] unlockedRooms;
   private static boolean inputLocked;
   private static int[] roomScores;
   private static int[] eventFlags;
   private static int totalTime;
   private static int[] roomTriggerCounts;
   private static int currentRoom;
   private static int currentNode;
   private static int coinCount;
   private static int leverOneState;
   private static int leverTwoState;
   private static int highlightedNode;
   private static int flashNode;
   private static int transitionType;
   private static int transitionStartX;
   private static int transitionStartY;
   private static int transitionCameraX;
   private static int transitionCameraY;
   private static int transitionNodeX;
   private static int transitionNodeY;
   private static int transitionTargetX;
   private static int transitionTargetY;
   private static boolean transitionActive;
   private static int transitionDirection;
   private static int scrollOffsetX;
   private static int scrollOffset;
   private static int scrollStartX;
   private static int scrollStartY;
   private static int scrollDeltaX;
   private static int scrollDeltaY;
   private static int cursorOffsetX;
   private static int cursorOffsetY;
   private static int stepAccumulator;
   private static boolean burstActive;
   private static int burstCount;
   private static int burstTimer;
   private static int burstNode;
   private static int flashDuration;
   private static int flashTimer;
   private static int highlightDuration;
   private static int highlightTimer;
   private static int cursorX;
   private static int cursorY;
   private static boolean travellingLink;
   private static int previousNode;
   private static int mapShakeY;
   private static int mapShakeX;
   private static int bobPhase;
   private static boolean bobRising;
   private static boolean refreshPending;
   private static boolean exitScroll;
   private static boolean fastScroll;
   private static int playTime;
   private static boolean cursorSnapPending;
   private static boolean skipSpreadTick;
   // 11 ints per node: x, y, type at 0..2, neighbour links at 7..10
   private static int[] nodeData;
   // groups of 4: lower node, higher node, link x, link y
   private static int[] linkPoints;
   private static int[] spreadCells;
   private static int spreadProgress;
   private static boolean spreadActive;
   private static int spreadStyle;
   private static int spreadParticleTimer;
   private static int spreadParticleBudget;
   private static int[] tileData;
   private static int selectedIndex;
   private static boolean selectionTimerActive;
   private static int selectionTimer;

   private static void update(int elapsed, int mode) {
      if (mode == 2101) {
         if (spreadActive) {
            if (!skipSpreadTick) {
               spreadParticleTimer += elapsed;
               // Particles are emitted every 100 ms, but only while the budget that each 500 ms
               // phase resets to 500 is still positive, which allows at most five bursts per
               // phase.
               while (spreadParticleTimer >= 100) {
                  if (spreadParticleBudget > 0) {
                     for (int cell = 0; cell < 2891; cell++) {
                        if (spreadCells[cell] > 0 && spreadCells[cell] != 64) {
                           int coord = cellToCoord(cell);
                           // The cell position is packed as x in the high 16 bits and a signed y
                           // in the low 16 bits. Both are shifted into 12-bit fixed point for
                           // spawnObject.
                           int cellX = coord >> 16 << 12;
                           int cellY = (short) coord << 12;
                           spawnObject(20, 450, cellX - (20 << 12) + (nextPositiveRandom() % 40 << 12),
                                 cellY + (10 << 12) - (nextPositiveRandom() % 20 << 12), -2048 * 20 - 2048 * (nextPositiveRandom() % 20), 75,
                                 0);
                        }
                     }
                  }
                  spreadParticleTimer -= 100;
                  spreadParticleBudget -= 100;
               }
               if ((spreadProgress += elapsed) >= 500) {
                  spreadParticleBudget = 500;
                  spreadProgress -= 500;
                  // Two passes are used: every live cell is first marked 64, then each marked cell
                  // is cleared. clearCell therefore only runs once all live cells have been
                  // marked, and any cell clearCell itself sets to 64 in the meantime is cleared as
                  // well.
                  for (int cell = 0; cell < 2891; cell++) {
                     if (spreadCells[cell] > 0 && spreadCells[cell] != 64) {
                        spreadCells[cell] = 64;
                     }
                  }
                  for (int cell = 0; cell < 2891; cell++) {
                     if (spreadCells[cell] == 64) {
                        clearCell(cell);
                     }
                  }
               }
               // The spread ends once no cell holds a positive value other than 64.
               // onSpreadCleared then runs once, because spreadActive becomes false and this block
               // is skipped afterwards.
               boolean anyActive = false;
               for (int cell = 0; cell < 2891; cell++) {
                  if (spreadCells[cell] > 0 && spreadCells[cell] != 64) {
                     anyActive = true;
                     break;
                  }
               }
               spreadActive = anyActive;
               if (!anyActive) {
                  onSpreadCleared();
               }
            } else {
               // Consumes exactly one skipped tick. Elapsed time for that tick is neither added to
               // the spread timers nor carried over.
               skipSpreadTick = false;
            }
         }
         playTime += elapsed;
         totalTime += elapsed;
         updateTimers(elapsed);
         if (leverOneState == 1 && isEventReady(22)) {
            completeEvent(22);
            setRightLabel(strings[142]);
            playSound(4, 1, 1);
            noticeShown = true;
         }
         if (leverTwoState == 1 && isEventReady(23)) {
            completeEvent(23);
            setRightLabel(strings[143]);
            playSound(4, 1, 1);
            noticeShown = true;
         }
         if (highlightedNode > -1) {
            highlightTimer += elapsed;
            // Ticks of 25 ms. The highlight keeps pulsing until its duration runs out, and the
            // node is cleared on the first tick after that.
            while (highlightTimer >= 25) {
               if (highlightDuration > 0) {
                  pulseNode(highlightedNode);
               } else {
                  highlightedNode = -1;
               }
               highlightTimer -= 25;
               highlightDuration -= 25;
            }
         }
         flashTimer += elapsed;
         // Ticks of 5 ms. With flashDuration set to 200, the node pulses 40 times and is then
         // reset to -1.
         while (flashTimer >= 5) {
            if (flashDuration > 0) {
               pulseNode(flashNode);
            } else {
               flashNode = -1;
            }
            flashTimer -= 5;
            flashDuration -= 5;
         }
         if (burstActive) {
            int burstNodeIndex = burstNode;
            int group = getGroup(burstNodeIndex);
            // A new sparkle appears every 150 ms of burst time: sparkle n is spawned once
            // burstTimer passes n * 150.
            if (burstTimer > burstCount * 150) {
               // The factor 182 / 256 (about 0.71) scales node map coordinates to screen pixels.
               // For example, a node x of 256 gives 182.
               int offsetX = nodeData[burstNodeIndex * 11] * 182 >> 8;
               int offsetY = nodeData[burstNodeIndex * 11 + 1] * 182 >> 8;
               spawnSparkle((scrollOffsetX >> 12) + offsetX, (scrollOffset >> 12) + offsetY, true);
               burstCount++;
            }
            // The number of sparkles depends on the node's group: 5 by default, 10 for group 2, 15
            // for group 5 and 20 for group 6.
            int burstLimit = 5;
            if (group == 2) {
               burstLimit = 10;
            } else if (group == 5) {
               burstLimit = 15;
            } else if (group == 6) {
               burstLimit = 20;
            }
            if (burstCount >= burstLimit) {
               burstActive = false;
               burstTimer = 0;
            } else {
               burstTimer += elapsed;
            }
         }
         // The selection is cleared 2000 ms after the timer starts, and selectedIndex goes back to
         // -1.
         if (selectionTimerActive && (selectionTimer += elapsed) >= 2000) {
            selectionTimerActive = false;
            selectionTimer = 0;
            selectedIndex = -1;
         }
      }
      stepAccumulator += elapsed;
      // Fixed 15 ms simulation steps. Leftover time below one step carries into the next call, and
      // after an exit scroll finishes the loop stops without consuming the remaining time.
      while (stepAccumulator > 15) {
         if (mode == 2101) {
            int node = getGroupStart(currentRoom) + currentNode;
            // The cursor snaps to the node only after the cursor easing has settled and no link
            // travel is pending.
            if (cursorSnapPending && cursorOffsetX == 0 && cursorOffsetY == 0 && !travellingLink) {
               cursorSnapPending = false;
               int nodeX = nodeData[node * 11];
               int nodeY = nodeData[node * 11 + 1];
               cursorX = nodeX;
               cursorY = nodeY;
            }
            // At the end of the first leg of a move (the node to the link point), the second leg
            // starts from the link point toward the new node. The cursor offset and the scroll
            // delta are re-seeded so both ease toward the node.
            if (cursorOffsetX == 0 && cursorOffsetY == 0 && travellingLink) {
               travellingLink = false;
               int nodeX = nodeData[node * 11];
               int nodeY = nodeData[node * 11 + 1];
               cursorX = nodeX;
               cursorY = nodeY;
               int linkX = nodeX;
               int linkY = nodeY;
               // linkPoints stores each link once, with the lower node index first. The lookup
               // therefore compares in an order that depends on which node index is larger. 392
               // ints is 98 links. If no link matches, the node position itself is used.
               for (int link = 0; link < 392; link += 4) {
                  if (node > previousNode) {
                     if (linkPoints[link] == previousNode && linkPoints[link + 1] == node) {
                        linkX = linkPoints[link + 2];
                        linkY = linkPoints[link + 3];
                        break;
                     }
                  } else if (linkPoints[link + 1] == previousNode && linkPoints[link] == node) {
                     linkX = linkPoints[link + 2];
                     linkY = linkPoints[link + 3];
                     break;
                  }
               }
               cursorOffsetX = nodeX - linkX << 12;
               cursorOffsetY = nodeY - linkY << 12;
               // Centers the point at screen (120, 150). 364 / 512 equals 182 / 256, the same
               // map-to-screen scale used elsewhere.
               int targetX = 120 - (nodeX * 364 >> 9);
               int targetY = 150 - (nodeY * 364 >> 9);
               scrollStartX = scrollOffsetX;
               scrollStartY = scrollOffset;
               scrollDeltaX = scrollStartX - (targetX << 12);
               scrollDeltaY = scrollStartY - (targetY << 12);
               // The result is that scrollOffsetX equals scrollStartX, so the view does not jump.
               // The delta then eases to zero and pans the camera onto the target.
               scrollOffsetX = (targetX << 12) + scrollDeltaX;
               scrollOffset = (targetY << 12) + scrollDeltaY;
            }
         }
         if (scrollDeltaX != 0 || scrollDeltaY != 0) {
            int anchorX;
            int anchorY;
            int centerY;
            if (mode == 2101) {
               int node = getGroupStart(currentRoom) + currentNode;
               anchorX = nodeData[node * 11];
               anchorY = nodeData[node * 11 + 1];
               if (travellingLink) {
                  for (int link = 0; link < 392; link += 4) {
                     if (node > previousNode) {
                        if (linkPoints[link] == previousNode && linkPoints[link + 1] == node) {
                           anchorX = linkPoints[link + 2];
                           anchorY = linkPoints[link + 3];
                           travellingLink = true;
                           break;
                        }
                     } else if (linkPoints[link + 1] == previousNode && linkPoints[link] == node) {
                        anchorX = linkPoints[link + 2];
                        anchorY = linkPoints[link + 3];
                        travellingLink = true;
                        break;
                     }
                  }
               }
               centerY = 150;
            } else {
               anchorX = ((int[]) null)[0];
               anchorY = ((int[]) null)[1];
               centerY = 132;
            }
            // The camera is re-centered on the anchor every step, and the easing delta is added on
            // top of that position.
            scrollOffsetX = (120 - (anchorX * 364 >> 9) << 12) + scrollDeltaX;
            scrollOffset = (centerY - (anchorY * 364 >> 9) << 12) + scrollDeltaY;
         }
         int shiftY;
         int shiftX;
         if (fastScroll) {
            shiftY = 5;
            shiftX = 0;
         } else {
            shiftY = 3;
            shiftX = 3;
         }
         if (exitScroll) {
            // move the vertical offset towards 921600, slowing down near the end
            int remaining = 921600 - scrollDeltaY;
            int direction = remaining < 0 ? -1 : 1;
            int distance = direction * remaining;
            // Worked numbers: with scrollDeltaY at 0, distance is 921600 and step is 0 / 34 + 4096
            // = 4096, and at 460800 the step is 460800 / 34 + 4096 = 17649.
            int step = (921600 - distance) / 34 + 4096;
            // Once a step would reach or pass the remaining distance, the offset snaps to exactly
            // 921600 so it never overshoots or oscillates. The step shrinks as the remaining
            // distance grows, with a floor of 4096, i.e. one whole unit in 12-bit fixed point.
            scrollDeltaY = step >= distance ? 921600 : scrollDeltaY + direction * step;
         } else {
            if (mode == 2101 && !fastScroll) {
               // In mode 2101 a normal scroll eases with a fixed 16, while other cases use a rate
               // that depends on fastScroll through the shift.
               scrollDeltaX = easeTowards(scrollDeltaX, 0, 16, 4096);
               scrollDeltaY = easeTowards(scrollDeltaY, 0, 16, 4096);
            } else {
               scrollDeltaX = easeTowards(scrollDeltaX, 0, 4096 >> shiftX, 4096);
               scrollDeltaY = easeTowards(scrollDeltaY, 0, 4096 >> shiftY, 4096);
            }
            cursorOffsetX = easeTowards(cursorOffsetX, 0, 64, 4096);
            cursorOffsetY = easeTowards(cursorOffsetY, 0, 64, 4096);
         }
         if (mode == 2096) {
            if (mapShakeX == 0 && mapShakeY == 0) {
               // The bob motion ping-pongs between 0 and 81920, and it runs only while there is no
               // map shake.
               if (bobPhase <= 0) {
                  bobRising = true;
               } else if (bobPhase >= 81920) {
                  bobRising = false;
               }
               if (bobRising) {
                  bobPhase = easeTowards(bobPhase, 81920, 16, 2048);
               } else {
                  bobPhase = easeTowards(bobPhase, 0, 16, 2048);
               }
            }
            mapShakeX = easeTowards(mapShakeX, 0, 128, 4096);
            mapShakeY = easeTowards(mapShakeY, 0, 128, 4096);
         }
         if (fastScroll) {
            fastScroll = false;
         }
         boolean stop;
         // Finishing the exit scroll ends stepping for this call, so refreshRoom and the clamps
         // are skipped on that step.
         if (exitScroll) {
            exitScroll = false;
            finishExitScroll();
            stop = true;
         } else {
            if (refreshPending) {
               refreshRoom();
               refreshPending = false;
            }
            if (mode == 2096) {
               clamp();
            } else {
               clamp2();
            }
            stop = false;
         }
         if (stop) {
            break;
         }
         stepAccumulator -= 15;
      }
      if (exitScroll && scrollDeltaX == 0 && scrollDeltaY == 0) {
         exitScroll = false;
      }
   }

   private static void handleMove(int mode, int dx, int dy) {
      if (!inputLocked) {
         if (mode == 2101) {
            // Moves are accepted only when the cursor is at rest on a node. Input during travel is
            // ignored.
            if (cursorOffsetX == 0 && cursorOffsetY == 0 && !travellingLink) {
               int node;
               int fromNode = node = getGroupStart(currentRoom) + currentNode;
               // Neighbour slots: 7 is up, 8 is down, 9 is left, 10 is right. The value is a node
               // index within the room, or -2 or -3 for the room exits.
               int linkLeft = nodeData[node * 11 + 9];
               int linkRight = nodeData[node * 11 + 10];
               int linkUp = nodeData[node * 11 + 7];
               int linkDown = nodeData[node * 11 + 8];
               int target = -1;
               if (dx < 0) {
                  target = linkLeft;
               } else if (dx > 0) {
                  target = linkRight;
               } else if (dy < 0) {
                  target = linkUp;
               } else if (dy > 0) {
                  target = linkDown;
               }
               // -2 leads to the previous room, -3 to the next one
               if (target >= 0 && isNodeOpen(getGroupStart(currentRoom) + target) || target == -2 && isRoomUnlocked(currentRoom - 1) || target == -3 && isRoomUnlocked(currentRoom)) {
                  if (target == -3) {
                     // Room exits step to the adjacent global node index, which is assumed to be
                     // the first or last node of the neighbouring room.
                     node++;
                  } else if (target == -2) {
                     node--;
                  } else {
                     node = getGroupStart(currentRoom) + target;
                  }
                  int nodeType;
                  // Types 8 and 12 are activated in place rather than entered.
                  if ((nodeType = nodeData[node * 11 + 2]) != 8 && nodeType != 12) {
                     // Node types 15 to 19 while their room is locked start a transition. For
                     // example, type 15 maps to transitionType 3 and type 19 maps to 15.
                     if (nodeType >= 15 && nodeType <= 19 && !isRoomUnlocked(getGroup(node))) {
                        transitionDirection = target;
                        transitionNodeX = nodeData[node * 11] * 182 >> 8;
                        transitionNodeY = nodeData[node * 11 + 1] * 182 >> 8;
                        startTransition(transitionType = (nodeType - 14 - 1) * 3 + 3);
                        transitionStartX = scrollOffsetX;
                        transitionStartY = scrollOffset;
                        if (transitionType != 15) {
                           transitionTargetX = 205 - transitionNodeX << 12;
                           transitionTargetY = 180 - transitionNodeY << 12;
                           int deltaX = scrollOffsetX - transitionTargetX;
                           int deltaY = scrollOffset - transitionTargetY;
                           transitionCameraX = transitionType == 3 ? transitionTargetX : scrollOffsetX;
                           transitionCameraY = transitionTargetY;
                           scrollOffsetX = transitionType == 3 ? transitionTargetX : scrollOffsetX;
                           scrollOffset = transitionTargetY;
                           scrollDeltaX = transitionType == 3 ? deltaX : 0;
                           scrollDeltaY = deltaY;
                        } else {
                           transitionCameraX = scrollOffsetX;
                           transitionCameraY = scrollOffset;
                        }
                        transitionActive = true;
                     } else {
                        int fromType;
                        // A move between two nodes that are both of type 10 or 11 is not allowed.
                        if (nodeType != 10 && nodeType != 11 || (fromType = nodeData[fromNode * 11 + 2]) != 10 && fromType != 11) {
                           int currentIndex = getGroupStart(currentRoom) + currentNode;
                           int currentX = nodeData[currentIndex * 11];
                           int currentY = nodeData[currentIndex * 11 + 1];
                           if (target == -2) {
                              // When entering the previous room, the node index is made relative
                              // to that room's start. The -1 assumes the exit lands on the node
                              // just before the current one.
                              changeRoom(-1, currentIndex - getGroupStart(currentRoom - 1) - 1);
                           } else if (target == -3) {
                              changeRoom(1, 0);
                           } else {
                              currentNode = target;
                           }
                           scrollStartX = scrollOffsetX;
                           scrollStartY = scrollOffset;
                           int linkX = nodeData[node * 11];
                           int linkY = nodeData[node * 11 + 1];
                           for (int link = 0; link < 392; link += 4) {
                              if (node > currentIndex) {
                                 if (linkPoints[link] == currentIndex && linkPoints[link + 1] == node) {
                                    linkX = linkPoints[link + 2];
                                    linkY = linkPoints[link + 3];
                                    travellingLink = true;
                                    break;
                                 }
                              } else if (linkPoints[link + 1] == currentIndex && linkPoints[link] == node) {
                                 linkX = linkPoints[link + 2];
                                 linkY = linkPoints[link + 3];
                                 travellingLink = true;
                                 break;
                              }
                           }
                           previousNode = currentIndex;
                           cursorX = linkX;
                           cursorY = linkY;
                           // The cursor offset starts at the full node-to-link distance and eases
                           // to zero in update. update then continues from the link point to the
                           // node.
                           cursorOffsetX = linkX - currentX << 12;
                           cursorOffsetY = linkY - currentY << 12;
                           int targetX = 120 - (linkX * 364 >> 9);
                           int targetY = 150 - (linkY * 364 >> 9);
                           scrollDeltaX = scrollStartX - (targetX << 12);
                           scrollDeltaY = scrollStartY - (targetY << 12);
                           scrollOffsetX = (120 - (linkX * 364 >> 9) << 12) + scrollDeltaX;
                           scrollOffset = (150 - (linkY * 364 >> 9) << 12) + scrollDeltaY;
                           return;
                        }
                     }
                  } else {
                     if (currentRoom == 1) {
                        if (leverOneState != 1) {
                           playSound(8, 1, 1);
                        }
                        leverOneState = 1;
                        return;
                     }
                     if (currentRoom == 3) {
                        if (leverTwoState != 1) {
                           playSound(8, 1, 1);
                        }
                        leverTwoState = 1;
                        return;
                     }
                     if (currentRoom == 5 && nodeType == 8) {
                        // Room 5 counts its triggers at index currentRoom - 1, while the other
                        // rooms use currentRoom. Each room triggers at most once.
                        if (roomTriggerCounts[currentRoom - 1] < 1) {
                           burstNode = node;
                           burstActive = true;
                           burstCount = 0;
                           roomTriggerCounts[currentRoom - 1]++;
                           if (roomTriggerCounts[currentRoom - 1] >= 1) {
                              flashNode = node;
                              flashDuration = 200;
                              playSound(8, 1, 1);
                              return;
                           }
                        }
                     } else if (!burstActive && roomTriggerCounts[currentRoom] < 1) {
                        burstNode = node;
                        burstActive = true;
                        burstCount = 0;
                        roomTriggerCounts[currentRoom]++;
                        if (roomTriggerCounts[currentRoom] >= 1) {
                           flashNode = node;
                           flashDuration = 200;
                           playSound(8, 1, 1);
                        }
                     }
                  }
               } else if (target == -2 && isRoomUnlocked(currentRoom - 1)) {
                  currentRoom--;
               }
               return;
            }
         } else {
            if (dx > 0) {
               incrementItem(6);
            }
            if (dx < 0) {
               decrementItem(6);
            }
            if (dy > 0) {
               incrementItem(0);
            }
            if (dy < 0) {
               decrementItem(0);
            }
         }
      }
   }

   private static boolean changeRoom(int step, int node) {
      // The room index wraps to 0 after room 6.
      if ((currentRoom += step) >= 7) {
         currentRoom = 0;
      }
      currentNode = node;
      // A nonzero delta of 1 is enough to make update re-anchor the camera on the next step.
      scrollDeltaX = 1;
      onRoomChanged();
      return false;
   }

   private static void clamp2() {
      // The offsets are in 12-bit fixed point. For example, -1998848 is -488 pixels and -1650688
      // is -403 pixels.
      if (scrollOffsetX > 0) {
         scrollOffsetX = 0;
      } else if (scrollOffsetX < -1998848) {
         scrollOffsetX = -1998848;
      }

      if (scrollOffset > 0) {
         scrollOffset = 0;
      } else if (scrollOffset < -1650688) {
         scrollOffset = -1650688;
      }
   }

   private static void clamp() {
      int var0 = ((int[]) null)[0];
      int var1 = ((int[]) null)[12];
      int var2 = ((int[]) null)[3];
      int var3 = ((int[]) null)[13];
      if (scrollOffsetX > -(var0 * 182 >> 8) + 60 << 12) {
         scrollOffsetX = -(var0 * 182 >> 8) + 60 << 12;
      } else if (scrollOffsetX < -(var1 * 182 >> 8) + 120 + 60 << 12) {
         scrollOffsetX = -(var1 * 182 >> 8) + 120 + 60 << 12;
      }

      if (scrollOffsetX >= -(var0 * 182 >> 8) + 60 << 12 && scrollOffsetX <= -(var1 * 182 >> 8) + 120 + 60 << 12) {
         scrollOffsetX = -(var0 * 182 >> 8) - (var1 * 182 >> 8) + 240 >> 1 << 12;
      }

      if (scrollOffset > -(var2 * 182 >> 8) + 150 - 18 << 12) {
         scrollOffset = -(var2 * 182 >> 8) + 150 - 18 << 12;
      } else if (scrollOffset < -(var3 * 182 >> 8) + 150 << 12) {
         scrollOffset = -(var3 * 182 >> 8) + 150 << 12;
      }
   }

   private static void render(int w) {
      if (w != 2096 && w != 2101 && !isBonusReady(w)) {
         drawMessage(w);
         drawOverlay();
      } else {
         if (w == 2096) {
            drawMessage(-1);
            drawOverlay();
            return;
         }
         if (w == 2096) {
            graphics.setColor(16185078);
            graphics.fillRect(0, 0, 240, 300);
         } else {
            int init = scrollOffsetX >> 12;
            int ctr = scrollOffset >> 12;

            for (int i = 0; i < 2891; ++i) {
               int pack = cellToCoord(i);
               int x = init + (pack >> 16);
               int y = ctr + (short) pack;
               if (x > -10 && x < 250 && y > -6 && y < 306) {
                  // Each tile packs a frame in the low byte and two flag bytes above it. An odd
                  // frame drops to the even frame below it when isBitSet holds for the flags.
                  int cur = tileData[i] & 255;
                  int flagA = tileData[i] >> 8 & 255;
                  int flagB = tileData[i] >> 16 & 255;
                  if (cur % 2 == 1 && isBitSet(flagA, flagB)) {
                     --cur;
                  }

                  drawFrame(cur + 890, x, y, 3, 0);
               }
            }

            if (spreadActive) {
               // The partial sprite size grows with spreadProgress over the 500 ms phase, up to 21
               // by 12 pixels.
               int aa21 = spreadProgress * 21 / 500;
               int aa12 = spreadProgress * 12 / 500;
               int aa24 = 890 + 2 * spreadStyle;

               for (int i = 0; i < 2891; ++i) {
                  int pack = cellToCoord(i);
                  int cnt = init + (pack >> 16) - 10;
                  int idx = ctr + (short) pack - 6;
                  if (spreadCells[i] >= 0 && spreadCells[i] != 64) {
                     int val = spreadCells[i];
                     drawFrame(aa24 + 1, cnt, idx, 20, 0);
                     if (val > 0) {
                        // Each bit of the cell value selects one edge piece. The pieces are
                        // anchored at the left, right, top or bottom so they grow inward from the
                        // tile edges.
                        if ((val & 1) == 1) {
                           drawSpriteClipped(aa24, cnt, idx, 20, aa21, aa12, 0, 0);
                        }

                        if ((val & 2) == 2) {
                           drawSpriteClipped(aa24, cnt, idx, 20, 21, aa12, 0, 0);
                        }

                        if ((val & 4) == 4) {
                           drawSpriteClipped(aa24, cnt + 21, idx, 24, aa21, aa12, 21 - aa21, 0);
                        }

                        if ((val & 8) == 8) {
                           drawSpriteClipped(aa24, cnt, idx + 12, 36, aa21, aa12, 0, 12 - aa12);
                        }

                        if ((val & 16) == 16) {
                           drawSpriteClipped(aa24, cnt, idx + 12, 36, 21, aa12, 0, 12 - aa12);
                        }

                        if ((val & 32) == 32) {
                           drawSpriteClipped(aa24, cnt + 21, idx + 12, 40, aa21, aa12, 21 - aa21, 12 - aa12);
                        }
                     }
                  }
               }
            }
         }

         drawMessage(w);
         if (fastScroll) {
            drawSceneLayer(w);
            if (w != 2096) {
               drawHudBlock();
            }

            drawSuitIcons2(w);
            drawMenuIconsFor(w);
         } else if (exitScroll) {
            drawFrame(5, 120, 0, 17, 0);
         } else {
            drawSceneLayer(w);
            if (w != 2096) {
               drawHudBlock();
            }

            drawSuitIcons2(w);
            drawMenuIconsFor(w);
            if (w == 2101 || isBonusReady(peekAction())) {
               if (!cursorSnapPending) {
                  drawSuitIcons((scrollOffsetX >> 12) + (cursorX * 182 >> 8) - ((cursorOffsetX >> 12) * 182 >> 8),
                        (scrollOffset >> 12) + (cursorY * 182 >> 8) - ((cursorOffsetY >> 12) * 182 >> 8), 33);
               }

               startAction(w);
               if (peekAction() == 2101) {
                  int pack = getGroupStart(currentRoom) + currentNode;
                  int cnt = nodeData[pack * 11 + 2];
                  String idx = "";
                  // Labels: types 0 to 6 use strings 40 to 46, type 7 uses string 37, and types 15
                  // to 19 use strings 51 to 55.
                  if (cnt >= 0 && cnt < 7) {
                     idx = strings[cnt + 40];
                  } else if (cnt == 7) {
                     idx = strings[37];
                  } else if (cnt >= 15 && cnt <= 19) {
                     idx = strings[cnt - 14 - 1 + 51];
                  }

                  drawString(3, idx, 5, 5, 20);
                  drawFrame(492, 240 - stringWidth(5, "" + coinCount) - 10, 9, 24, 0);
                  drawString(5, "" + coinCount, 235, 5, 24);
               }
            }
         }
      }
   }
}
