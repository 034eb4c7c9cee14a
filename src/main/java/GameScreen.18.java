import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   private static void update(int elapsed, int mode) {
      if (mode == 2101) {
         if (ready) {
            if (!skipSpreadTick) {
               spreadParticleTimer += elapsed;
               // Particles are emitted every 100 ms, but only while the budget that each 500 ms
               // phase resets to 500 is still positive, which allows at most five bursts per
               // phase.
               while (spreadParticleTimer >= 100) {
                  if (spreadParticleBudget > 0) {
                     for (int cell = 0; cell < 2891; cell++) {
                        if (nodeData[cell] > 0 && nodeData[cell] != 64) {
                           int coord = cellToCoord(cell);
                           // The cell position is packed as x in the high 16 bits and a signed y
                           // in the low 16 bits. Both are shifted into 12-bit fixed point for
                           // spawnObject.
                           int cellX = coord >> 16 << 12;
                           int cellY = (short) coord << 12;
                           spawnObject(20, 450, cellX - (20 << 12) + (nextRandom() % 40 << 12),
                                 cellY + (10 << 12) - (nextRandom() % 20 << 12), -2048 * 20 - 2048 * (nextRandom() % 20), 75,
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
                     if (nodeData[cell] > 0 && nodeData[cell] != 64) {
                        nodeData[cell] = 64;
                     }
                  }
                  for (int cell = 0; cell < 2891; cell++) {
                     if (nodeData[cell] == 64) {
                        neighborMarks(cell);
                     }
                  }
               }
               // The spread ends once no cell holds a positive value other than 64.
               // onSpreadCleared then runs once, because spreadActive becomes false and this block
               // is skipped afterwards.
               boolean anyActive = false;
               for (int cell = 0; cell < 2891; cell++) {
                  if (nodeData[cell] > 0 && nodeData[cell] != 64) {
                     anyActive = true;
                     break;
                  }
               }
               ready = anyActive;
               if (!anyActive) {
                  applyNodeEffects();
               }
            } else {
               // Consumes exactly one skipped tick. Elapsed time for that tick is neither added to
               // the spread timers nor carried over.
               skipSpreadTick = false;
            }
         }
         idleTicks += elapsed;
         totalTime += elapsed;
         moveObjects(elapsed);
         if (handCount == 1 && isFlagClear(22)) {
            setFlag(22);
            showMessage(texts[142]);
            playSound(4, 1, 1);
            rawValues = true;
         }
         if (menuState == 1 && isFlagClear(23)) {
            setFlag(23);
            showMessage(texts[143]);
            playSound(4, 1, 1);
            rawValues = true;
         }
         if (dropLimit > -1) {
            respawnTimer += elapsed;
            // Ticks of 25 ms. The highlight keeps pulsing until its duration runs out, and the
            // node is cleared on the first tick after that.
            while (respawnTimer >= 25) {
               if (deathY > 0) {
                  spawnParticles(dropLimit);
               } else {
                  dropLimit = -1;
               }
               respawnTimer -= 25;
               deathY -= 25;
            }
         }
         deathSound += elapsed;
         // Ticks of 5 ms. With the flash duration (hitSound) set to 200, the node pulses 40 times
         // and is then reset to -1.
         while (deathSound >= 5) {
            if (hitSound > 0) {
               spawnParticles(colorCount);
            } else {
               colorCount = -1;
            }
            deathSound -= 5;
            hitSound -= 5;
         }
         if (resultsFinished) {
            int burstNodeIndex = selectedNode;
            int group = getGroup(burstNodeIndex);
            // A new sparkle appears every 150 ms of burst time: sparkle n is spawned once
            // the burst timer (achievementY) passes n * 150.
            if (achievementY > achievementX * 150) {
               // The factor 182 / 256 (about 0.71) scales node map coordinates to screen pixels.
               // For example, a node x of 256 gives 182.
               int offsetX = bufS[burstNodeIndex * 11] * 182 >> 8;
               int offsetY = bufS[burstNodeIndex * 11 + 1] * 182 >> 8;
               spawnSparkle((cameraX2 >> 12) + offsetX, (cameraY >> 12) + offsetY, true);
               achievementX++;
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
            if (achievementX >= burstLimit) {
               resultsFinished = false;
               achievementY = 0;
            } else {
               achievementY += elapsed;
            }
         }
         // The selection is cleared 2000 ms after the timer starts, and selectedIndex goes back to
         // -1.
         if (hasBonusHint && (opponentTimer += elapsed) >= 2000) {
            hasBonusHint = false;
            opponentTimer = 0;
            focusedIndex = -1;
         }
      }
      currentSlot += elapsed;
      // Fixed 15 ms simulation steps. Leftover time below one step carries into the next call, and
      // after an exit scroll finishes the loop stops without consuming the remaining time.
      while (currentSlot > 15) {
         if (mode == 2101) {
            int node = getGroupStart(cloudCount) + skyColor;
            // The cursor snaps to the node only after the cursor easing has settled and no link
            // travel is pending.
            if (cursorSnapPending && cursorOffsetX == 0 && shakeAmount == 0 && !editing) {
               cursorSnapPending = false;
               int nodeX = bufS[node * 11];
               int nodeY = bufS[node * 11 + 1];
               cursorCol2 = nodeX;
               cursorRow2 = nodeY;
            }
            // At the end of the first leg of a move (the node to the link point), the second leg
            // starts from the link point toward the new node. The cursor offset and the scroll
            // delta are re-seeded so both ease toward the node.
            if (cursorOffsetX == 0 && shakeAmount == 0 && editing) {
               editing = false;
               int nodeX = bufS[node * 11];
               int nodeY = bufS[node * 11 + 1];
               cursorCol2 = nodeX;
               cursorRow2 = nodeY;
               int linkX = nodeX;
               int linkY = nodeY;
               // bufT stores each link once, with the lower node index first. The lookup
               // therefore compares in an order that depends on which node index is larger. 392
               // ints is 98 links. If no link matches, the node position itself is used.
               for (int link = 0; link < 392; link += 4) {
                  if (node > previousNode) {
                     if (bufT[link] == previousNode && bufT[link + 1] == node) {
                        linkX = bufT[link + 2];
                        linkY = bufT[link + 3];
                        break;
                     }
                  } else if (bufT[link + 1] == previousNode && bufT[link] == node) {
                     linkX = bufT[link + 2];
                     linkY = bufT[link + 3];
                     break;
                  }
               }
               cursorOffsetX = nodeX - linkX << 12;
               shakeAmount = nodeY - linkY << 12;
               // Centers the point at screen (120, 150). 364 / 512 equals 182 / 256, the same
               // map-to-screen scale used elsewhere.
               int targetX = 120 - (nodeX * 364 >> 9);
               int targetY = 150 - (nodeY * 364 >> 9);
               scrollColumn = cameraX2;
               scrollStartY = cameraY;
               shakeX = scrollColumn - (targetX << 12);
               shakeY = scrollStartY - (targetY << 12);
               // The result is that scrollOffsetX equals scrollStartX, so the view does not jump.
               // The delta then eases to zero and pans the camera onto the target.
               cameraX2 = (targetX << 12) + shakeX;
               cameraY = (targetY << 12) + shakeY;
            }
         }
         if (shakeX != 0 || shakeY != 0) {
            int anchorX;
            int anchorY;
            int centerY;
            if (mode == 2101) {
               int node = getGroupStart(cloudCount) + skyColor;
               anchorX = bufS[node * 11];
               anchorY = bufS[node * 11 + 1];
               if (editing) {
                  for (int link = 0; link < 392; link += 4) {
                     if (node > previousNode) {
                        if (bufT[link] == previousNode && bufT[link + 1] == node) {
                           anchorX = bufT[link + 2];
                           anchorY = bufT[link + 3];
                           editing = true;
                           break;
                        }
                     } else if (bufT[link + 1] == previousNode && bufT[link] == node) {
                        anchorX = bufT[link + 2];
                        anchorY = bufT[link + 3];
                        editing = true;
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
            cameraX2 = (120 - (anchorX * 364 >> 9) << 12) + shakeX;
            cameraY = (centerY - (anchorY * 364 >> 9) << 12) + shakeY;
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
            int remaining = 921600 - shakeY;
            int direction = remaining < 0 ? -1 : 1;
            int distance = direction * remaining;
            // Worked numbers: with scrollDeltaY at 0, distance is 921600 and step is 0 / 34 + 4096
            // = 4096, and at 460800 the step is 460800 / 34 + 4096 = 17649.
            int step = (921600 - distance) / 34 + 4096;
            // Once a step would reach or pass the remaining distance, the offset snaps to exactly
            // 921600 so it never overshoots or oscillates. The step shrinks as the remaining
            // distance grows, with a floor of 4096, i.e. one whole unit in 12-bit fixed point.
            shakeY = step >= distance ? 921600 : shakeY + direction * step;
         } else {
            if (mode == 2101 && !fastScroll) {
               // In mode 2101 a normal scroll eases with a fixed 16, while other cases use a rate
               // that depends on fastScroll through the shift.
               shakeX = approach(shakeX, 0, 16, 4096);
               shakeY = approach(shakeY, 0, 16, 4096);
            } else {
               shakeX = approach(shakeX, 0, 4096 >> shiftX, 4096);
               shakeY = approach(shakeY, 0, 4096 >> shiftY, 4096);
            }
            cursorOffsetX = approach(cursorOffsetX, 0, 64, 4096);
            shakeAmount = approach(shakeAmount, 0, 64, 4096);
         }
         if (mode == 2096) {
            if (offsetX3 == 0 && logoY == 0) {
               // The bob motion ping-pongs between 0 and 81920, and it runs only while there is no
               // map shake.
               if (offsetY3 <= 0) {
                  needsRedraw2 = true;
               } else if (offsetY3 >= 81920) {
                  needsRedraw2 = false;
               }
               if (needsRedraw2) {
                  offsetY3 = approach(offsetY3, 81920, 16, 2048);
               } else {
                  offsetY3 = approach(offsetY3, 0, 16, 2048);
               }
            }
            offsetX3 = approach(offsetX3, 0, 128, 4096);
            logoY = approach(logoY, 0, 128, 4096);
         }
         if (fastScroll) {
            fastScroll = false;
         }
         boolean stop;
         // Finishing the exit scroll ends stepping for this call, so refreshRoom and the clamps
         // are skipped on that step.
         if (exitScroll) {
            exitScroll = false;
            returnToMainMenu();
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
         currentSlot -= 15;
      }
      if (exitScroll && shakeX == 0 && shakeY == 0) {
         exitScroll = false;
      }
   }

   private static void handleMove(int mode, int dx, int dy) {
      if (!ended) {
         if (mode == 2101) {
            // Moves are accepted only when the cursor is at rest on a node. Input during travel is
            // ignored.
            if (cursorOffsetX == 0 && shakeAmount == 0 && !editing) {
               int node;
               int fromNode = node = getGroupStart(cloudCount) + skyColor;
               // Neighbour slots: 7 is up, 8 is down, 9 is left, 10 is right. The value is a node
               // index within the room, or -2 or -3 for the room exits.
               int linkLeft = bufS[node * 11 + 9];
               int linkRight = bufS[node * 11 + 10];
               int linkUp = bufS[node * 11 + 7];
               int linkDown = bufS[node * 11 + 8];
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
               if (target >= 0 && hasNodeLink(getGroupStart(cloudCount) + target) || target == -2 && hasFlag(cloudCount - 1) || target == -3 && hasFlag(cloudCount)) {
                  if (target == -3) {
                     // Room exits step to the adjacent global node index, which is assumed to be
                     // the first or last node of the neighbouring room.
                     node++;
                  } else if (target == -2) {
                     node--;
                  } else {
                     node = getGroupStart(cloudCount) + target;
                  }
                  int nodeType;
                  // Types 8 and 12 are activated in place rather than entered.
                  if ((nodeType = bufS[node * 11 + 2]) != 8 && nodeType != 12) {
                     // Node types 15 to 19 while their room is locked start a transition. For
                     // example, type 15 maps to transitionType 3 and type 19 maps to 15.
                     if (nodeType >= 15 && nodeType <= 19 && !hasFlag(getGroup(node))) {
                        lastCleared = target;
                        introTimer = bufS[node * 11] * 182 >> 8;
                        discardCount = bufS[node * 11 + 1] * 182 >> 8;
                        startAction(turnCounter = (nodeType - 14 - 1) * 3 + 3);
                        maxLineWidth = cameraX2;
                        amountValue = cameraY;
                        if (turnCounter != 15) {
                           cameraShift = 205 - introTimer << 12;
                           pauseTimer = 180 - discardCount << 12;
                           int deltaX = cameraX2 - cameraShift;
                           int deltaY = cameraY - pauseTimer;
                           transitionCameraX = turnCounter == 3 ? cameraShift : cameraX2;
                           scanY = pauseTimer;
                           cameraX2 = turnCounter == 3 ? cameraShift : cameraX2;
                           cameraY = pauseTimer;
                           shakeX = turnCounter == 3 ? deltaX : 0;
                           shakeY = deltaY;
                        } else {
                           transitionCameraX = cameraX2;
                           scanY = cameraY;
                        }
                        weatherActive = true;
                     } else {
                        int fromType;
                        // A move between two nodes that are both of type 10 or 11 is not allowed.
                        if (nodeType != 10 && nodeType != 11 || (fromType = bufS[fromNode * 11 + 2]) != 10 && fromType != 11) {
                           int currentIndex = getGroupStart(cloudCount) + skyColor;
                           int currentX = bufS[currentIndex * 11];
                           int currentY = bufS[currentIndex * 11 + 1];
                           if (target == -2) {
                              // When entering the previous room, the node index is made relative
                              // to that room's start. The -1 assumes the exit lands on the node
                              // just before the current one.
                              changeRoom(-1, currentIndex - getGroupStart(cloudCount - 1) - 1);
                           } else if (target == -3) {
                              changeRoom(1, 0);
                           } else {
                              skyColor = target;
                           }
                           scrollColumn = cameraX2;
                           scrollStartY = cameraY;
                           int linkX = bufS[node * 11];
                           int linkY = bufS[node * 11 + 1];
                           for (int link = 0; link < 392; link += 4) {
                              if (node > currentIndex) {
                                 if (bufT[link] == currentIndex && bufT[link + 1] == node) {
                                    linkX = bufT[link + 2];
                                    linkY = bufT[link + 3];
                                    editing = true;
                                    break;
                                 }
                              } else if (bufT[link + 1] == currentIndex && bufT[link] == node) {
                                 linkX = bufT[link + 2];
                                 linkY = bufT[link + 3];
                                 editing = true;
                                 break;
                              }
                           }
                           previousNode = currentIndex;
                           cursorCol2 = linkX;
                           cursorRow2 = linkY;
                           // The cursor offset starts at the full node-to-link distance and eases
                           // to zero in update. update then continues from the link point to the
                           // node.
                           cursorOffsetX = linkX - currentX << 12;
                           shakeAmount = linkY - currentY << 12;
                           int targetX = 120 - (linkX * 364 >> 9);
                           int targetY = 150 - (linkY * 364 >> 9);
                           shakeX = scrollColumn - (targetX << 12);
                           shakeY = scrollStartY - (targetY << 12);
                           cameraX2 = (120 - (linkX * 364 >> 9) << 12) + shakeX;
                           cameraY = (150 - (linkY * 364 >> 9) << 12) + shakeY;
                           return;
                        }
                     }
                  } else {
                     if (cloudCount == 1) {
                        if (handCount != 1) {
                           playSound(8, 1, 1);
                        }
                        handCount = 1;
                        return;
                     }
                     if (cloudCount == 3) {
                        if (menuState != 1) {
                           playSound(8, 1, 1);
                        }
                        menuState = 1;
                        return;
                     }
                     if (cloudCount == 5 && nodeType == 8) {
                        // Room 5 counts its triggers at index currentRoom - 1, while the other
                        // rooms use currentRoom. Each room triggers at most once.
                        if (doorCounters[cloudCount - 1] < 1) {
                           selectedNode = node;
                           resultsFinished = true;
                           achievementX = 0;
                           doorCounters[cloudCount - 1]++;
                           if (doorCounters[cloudCount - 1] >= 1) {
                              colorCount = node;
                              hitSound = 200;
                              playSound(8, 1, 1);
                              return;
                           }
                        }
                     } else if (!resultsFinished && doorCounters[cloudCount] < 1) {
                        selectedNode = node;
                        resultsFinished = true;
                        achievementX = 0;
                        doorCounters[cloudCount]++;
                        if (doorCounters[cloudCount] >= 1) {
                           colorCount = node;
                           hitSound = 200;
                           playSound(8, 1, 1);
                        }
                     }
                  }
               } else if (target == -2 && hasFlag(cloudCount - 1)) {
                  cloudCount--;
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
      if ((cloudCount += step) >= 7) {
         cloudCount = 0;
      }
      skyColor = node;
      // A nonzero delta of 1 is enough to make update re-anchor the camera on the next step.
      shakeX = 1;
      applyMenuChoice();
      return false;
   }

   private static void clamp2() {
      // The offsets are in 12-bit fixed point. For example, -1998848 is -488 pixels and -1650688
      // is -403 pixels.
      if (cameraX2 > 0) {
         cameraX2 = 0;
      } else if (cameraX2 < -1998848) {
         cameraX2 = -1998848;
      }

      if (cameraY > 0) {
         cameraY = 0;
      } else if (cameraY < -1650688) {
         cameraY = -1650688;
      }
   }

   private static void clamp() {
      int var0 = ((int[]) null)[0];
      int var1 = ((int[]) null)[12];
      int var2 = ((int[]) null)[3];
      int var3 = ((int[]) null)[13];
      if (cameraX2 > -(var0 * 182 >> 8) + 60 << 12) {
         cameraX2 = -(var0 * 182 >> 8) + 60 << 12;
      } else if (cameraX2 < -(var1 * 182 >> 8) + 120 + 60 << 12) {
         cameraX2 = -(var1 * 182 >> 8) + 120 + 60 << 12;
      }

      if (cameraX2 >= -(var0 * 182 >> 8) + 60 << 12 && cameraX2 <= -(var1 * 182 >> 8) + 120 + 60 << 12) {
         cameraX2 = -(var0 * 182 >> 8) - (var1 * 182 >> 8) + 240 >> 1 << 12;
      }

      if (cameraY > -(var2 * 182 >> 8) + 150 - 18 << 12) {
         cameraY = -(var2 * 182 >> 8) + 150 - 18 << 12;
      } else if (cameraY < -(var3 * 182 >> 8) + 150 << 12) {
         cameraY = -(var3 * 182 >> 8) + 150 << 12;
      }
   }

   private static void render(int w) {
      if (w != 2096 && w != 2101 && !isBonusReady(w)) {
         drawBackground(w);
         drawMenuBackground();
      } else {
         if (w == 2096) {
            drawBackground(-1);
            drawMenuBackground();
            return;
         }
         if (w == 2096) {
            graphics.setColor(16185078);
            graphics.fillRect(0, 0, 240, 300);
         } else {
            int init = cameraX2 >> 12;
            int ctr = cameraY >> 12;

            for (int i = 0; i < 2891; ++i) {
               int pack = cellToCoord(i);
               int x = init + (pack >> 16);
               int y = ctr + (short) pack;
               if (x > -10 && x < 250 && y > -6 && y < 306) {
                  // Each tile packs a frame in the low byte and two flag bytes above it. An odd
                  // frame drops to the even frame below it when isBitSet holds for the flags.
                  int cur = cellData[i] & 255;
                  int flagA = cellData[i] >> 8 & 255;
                  int flagB = cellData[i] >> 16 & 255;
                  if (cur % 2 == 1 && isBitSet(flagA, flagB)) {
                     --cur;
                  }

                  drawFrame(cur + 890, x, y, 3, 0);
               }
            }

            if (ready) {
               // The partial sprite size grows with spreadProgress over the 500 ms phase, up to 21
               // by 12 pixels.
               int aa21 = spreadProgress * 21 / 500;
               int aa12 = spreadProgress * 12 / 500;
               int aa24 = 890 + 2 * menuScroll;

               for (int i = 0; i < 2891; ++i) {
                  int pack = cellToCoord(i);
                  int cnt = init + (pack >> 16) - 10;
                  int idx = ctr + (short) pack - 6;
                  if (nodeData[i] >= 0 && nodeData[i] != 64) {
                     int val = nodeData[i];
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

         drawBackground(w);
         if (fastScroll) {
            drawGrid(w);
            if (w != 2096) {
               drawSprites();
            }

            drawSpecialIcons(w);
            drawBackdrop(w);
         } else if (exitScroll) {
            drawFrame(5, 120, 0, 17, 0);
         } else {
            drawGrid(w);
            if (w != 2096) {
               drawSprites();
            }

            drawSpecialIcons(w);
            drawBackdrop(w);
            if (w == 2101 || isBonusReady(currentScreen())) {
               if (!cursorSnapPending) {
                  drawSuitIcons((cameraX2 >> 12) + (cursorCol2 * 182 >> 8) - ((cursorOffsetX >> 12) * 182 >> 8),
                        (cameraY >> 12) + (cursorRow2 * 182 >> 8) - ((shakeAmount >> 12) * 182 >> 8), 33);
               }

               drawMapObjects(w);
               if (currentScreen() == 2101) {
                  int pack = getGroupStart(cloudCount) + skyColor;
                  int cnt = bufS[pack * 11 + 2];
                  String idx = "";
                  // Labels: types 0 to 6 use strings 40 to 46, type 7 uses string 37, and types 15
                  // to 19 use strings 51 to 55.
                  if (cnt >= 0 && cnt < 7) {
                     idx = texts[cnt + 40];
                  } else if (cnt == 7) {
                     idx = texts[37];
                  } else if (cnt >= 15 && cnt <= 19) {
                     idx = texts[cnt - 14 - 1 + 51];
                  }

                  drawString(3, idx, 5, 5, 20);
                  drawFrame(492, 240 - stringWidth2(5, "" + drawCount) - 10, 9, 24, 0);
                  drawString(5, "" + drawCount, 235, 5, 24);
               }
            }
         }
      }
   }

   // Spawns a sparkle at screen x, y: a rising one (like the boss-clear sparkles) or one that stays in place.
   private static void spawnSparkle(int x, int y, boolean rising) {
      if (rising) {
         spawnObject(30, 300, (x << 12) - (17 << 12) + (nextRandom() % 35 << 12), (y << 12) - (nextRandom() % 35 << 12),
               -2048 * 35 - 2048 * (nextRandom() % 35), 0, 0);
      } else {
         spawnObject(26, 300, x << 12, y << 12, 0, 0, 0);
      }
   }

   // Re-seats the avatar on the current node and re-centres the map camera on it (clamped after).
   private static void refreshRoom() {
      int node = getGroupStart(cloudCount) + skyColor;
      cursorCol2 = bufS[node * 11];
      cursorRow2 = bufS[node * 11 + 1];
      cameraX2 = 120 - (cursorCol2 * 364 >> 9) << 12;
      cameraY = 150 - (cursorRow2 * 364 >> 9) << 12;
   }

   // Draws the map particles on a map-based tutorial screen (paintScreen draws them itself on 2101).
   private static void drawMapObjects(int screen) {
      if (screen != 2101) {
         renderObjects(0, 0);
      }
   }
}
