import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static void drawSprites() {
        int spriteId;
        int cell;
        int kind;
        int y;
        int x;
        // each node takes 11 ints; the first three are x, y and kind
        for (int i = 0; i < 979;) {
            // Node coordinates are scaled by 182/256 before the camera offset (cameraX2 in 20.12
            // fixed point) is added; e.g. a node x of 256 lands 182 pixels right of the camera
            // origin.
            x = (cameraX2 >> 12) + ((bufS[i] * 182) >> 8);
            y = (cameraY >> 12) + ((bufS[i + 1] * 182) >> 8);
            kind = bufS[i + 2];

            // The node index, not the raw offset, is what hasNodeLink, isVisited and getGroup
            // take.
            cell = i / 11;
            spriteId = -1;
            int drawY = y;
            int drawX = x;
            int cellIndex = cell;
            int kindValue = kind;
            // Kinds 0 to 6 share a block of four sprites per kind starting at 904; the frame
            // advances once per satisfied stage (linked, visited 1, visited 2), so each stage
            // requires the one before.
            if (kindValue < 7) {
                // These sprites are lifted 5 pixels above the node position.
                drawY -= 5;

                spriteId = 904;
                spriteId += kindValue * 4;
                if (hasNodeLink(cellIndex)) {
                    spriteId++;
                    if (isVisited(cellIndex, 1)) {
                        spriteId++;
                        if (isVisited(cellIndex, 2)) {
                            spriteId++;
                        }
                    }
                }
            } else if (kindValue == 7) {
                spriteId = 924;
            } else if (kindValue == 8) {
                // Node indices 17, 28, 41 and 70 match none of these ranges and fall through to
                // the final branch with sprite 515.
                if (cellIndex > 17 && cellIndex < 28) {
                    spriteId = 564;
                    if (hasNodeLink(cellIndex)) {
                        if (doorCounters[getGroup(cellIndex)] >= 1)
                            spriteId++;
                    }
                } else if (cellIndex > 8 && cellIndex < 17) {
                    spriteId = 955;
                    if (hasNodeLink(cellIndex)) {
                        spriteId++;
                    }
                    if (eventX == 1) {
                        spriteId++;
                    }
                } else if (cellIndex > 28 && cellIndex < 41) {
                    spriteId = 579;
                    if (hasNodeLink(cellIndex)) {
                        spriteId++;
                    }
                    if (eventY == 1) {
                        spriteId++;
                    }
                } else if (cellIndex > 41 && cellIndex < 70) {
                    spriteId = 595;
                    if (hasNodeLink(cellIndex)) {
                        spriteId++;
                    }
                    // This range reads the counter one group below its own, so getGroup must
                    // return at least 1 for these nodes.
                    if (doorCounters[getGroup(cellIndex) - 1] >= 1) {
                        spriteId++;
                    }
                } else if (cellIndex > 70) {
                    spriteId = 611;
                    if (hasNodeLink(cellIndex)) {
                        spriteId++;
                    }
                    if (doorCounters[getGroup(cellIndex)] >= 1) {
                        spriteId++;
                    }
                } else {
                    spriteId = 515;
                    if (hasNodeLink(cellIndex)) {
                        if (doorCounters[getGroup(cellIndex)] >= 1)
                            spriteId++;
                    }
                }
            } else if (kindValue == 10 || kindValue == 11) {
                spriteId = 601;
                if (hasNodeLink(cellIndex)) {
                    spriteId++;
                }
            } else if (kindValue == 12) {
                spriteId = 598;
                if (hasNodeLink(cellIndex)) {
                    spriteId++;
                }
                if (doorCounters[getGroup(cellIndex)] >= 1) {
                    spriteId++;
                }
            } else if (!finished3) {
                if (kindValue > 14 && kindValue <= 21) {
                    drawCellIcon(kindValue - 14, drawX, drawY);
                }
            }
            if (spriteId > -1) {
                int halfWidth = getImageWidth(spriteId);
                int halfHeight = getImageHeight(spriteId);
                // The half-extent test culls sprites wholly outside the 240 by 300 screen before
                // drawing.
                if (drawX + halfWidth > 0 &&
                        drawY + halfHeight > 0 &&
                        drawX - halfWidth < 240 &&
                        drawY - halfHeight < 300) {
                    drawFrame(spriteId, drawX, drawY, 3, 0);
                }
            }
            i = i + 11;
        }
    }

    private static void drawSpecialIcons(int mode) {
        // Only mode 2096 has these icons; any other mode returns at once.
        if (mode != 2096) {
            return;
        }
        if (eventY == 0) {
            drawFrame(40,
                    (cameraX2 >> 12) + ((((int[]) null)[12] * 182) >> 8) + 3,
                    (cameraY >> 12) + ((((int[]) null)[13] * 182) >> 8) + 18,
                    33, 0);
        }
        if (eventX == 0) {
            drawFrame(40,
                    (cameraX2 >> 12) + ((((int[]) null)[10] * 182) >> 8) + 3,
                    (cameraY >> 12) + ((((int[]) null)[11] * 182) >> 8) + 18,
                    33, 0);
        }
    }

    private static void drawCellIcon(int slot, int x, int y) {

        int icon = -1;
        if (slot == 1) {
            // Slot 1 shows the plain marker when its flag is set and it is not focused, and
            // otherwise the number card only if it is accessible; the other slots test access
            // first.
            if (hasFlag(slot - 1) && focusedIndex != slot) {
                icon = 954;
            } else if (canAccess(slot - 1)) {
                drawNumberCard(slot, x, y, 2101, false);
            }
        } else if (slot < 3) {
            if (canAccess(slot - 1)) {
                if (hasFlag(slot - 1) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawNumberCard(slot, x, y, 2101, false);
                }
            }
        } else if (slot == 3) {
            // Slots 3 to 5 look at flag and access indices shifted from the slot number, so slot
            // and flag index do not line up one to one past slot 2.
            if (canAccess(slot - 1) || canAccess(slot)) {
                if (hasFlag(slot) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawNumberCard(slot, x, y, 2101, false);
                }
            }
        } else if (slot == 4) {
            if (canAccess(slot) || canAccess(slot + 1)) {
                if (hasFlag(slot + 1) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawNumberCard(slot, x, y, 2101, false);
                }
            }
        } else if (slot == 5) {
            // Slots 6 and 7, which kinds 20 and 21 would pass, match no branch and draw nothing.
            if (canAccess(slot + 1)) {
                if (hasFlag(slot + 1) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawNumberCard(slot, x, y, 2101, false);
                }
            }
        }
        if (icon > -1) {
            drawFrame(icon, x, y, 3, 0);
        }
    }

    private static int mapLevelToIndex(int level) {
        // Levels 0 and 1 map to themselves, 2 and 3 to 2, 4 and 5 to 3, 6 to 4; any other level
        // also returns 0.
        if (level == 0) {
            return 0;
        }
        if (level == 1) {
            return 1;
        }
        switch (level) {
            case 2:
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            case 6:
                return 4;
        }
        return 0;
    }

    private static void applyMenuChoice() {
        int choice = -1;
        // Outside mode 2 the choice stays -1, so no mode switch happens and only the scene is
        // closed and music re-enabled.
        if (playType == 2) {
            choice = mapLevelToIndex(cloudCount);
        }
        // Each choice clears the current mode before setting the new one, giving modes 9 to 13 for
        // choices 0 to 4.
        if (choice == 0) {
            stopMusic();
            playMusic(9, 0);

        } else if (choice == 1) {
            stopMusic();
            playMusic(10, 0);

        } else if (choice == 2) {
            stopMusic();
            playMusic(11, 0);

        } else if (choice == 3) {
            stopMusic();
            playMusic(12, 0);
        } else if (choice == 4) {
            stopMusic();
            playMusic(13, 0);
        }
        if (choice == -1) {
            rawValues = false;
            setMenuVisible(true);
        }
    }

    private static void drawGrid(int mode) {
        int x;
        int y;
        int col;
        int row;
        if (mode == 2096) {

            // Index bits 0 to 2 are the column and bits 3 and up the row of an 8 by 8 grid of
            // 91-pixel tiles; mode 2096 draws only columns 2 to 5 of rows 0 to 2.
            for (int idx = 0; idx < 64; idx++) {
                col = idx & 7;
                row = idx >> 3;
                if (col >= 2 && col < 6) {
                    if (row >= 0 && row < 3) {
                        x = (cameraX2 >> 12) + col * 91;
                        y = (cameraY >> 12) + row * 91;
                        // A tile is skipped once it lies fully off the 240 by 300 screen; the -91
                        // bound keeps partly visible tiles.
                        if (x > -91 && y > -91 && x < 240 && y < 300) {
                            // A negative tile id means an empty tile in mode 2096; the other
                            // branch draws every entry with no such check.
                            if (bufV[idx] > -1) {
                                drawFrame(bufV[idx], x, y, 20, 0);
                            }
                        }
                    }
                }
            }
        } else {
            for (int idx = 0; idx < 64; idx++) {
                x = (cameraX2 >> 12) + (idx % 8) * 91;
                y = (cameraY >> 12) + (idx >> 3) * 91;
                if (x > -91 && y > -91 && x < 240 && y < 300) {
                    drawFrame(bufV[idx], x, y, 20, 0);
                }
            }
        }
    }

    private static void drawBackdrop(int mode) {
        int leftEdge;
        int rightEdge;
        int topEdge;
        int bottomEdge;
        graphics.setColor(16185078);
        if (mode == 2096) {
            // The framed area spans from 212 to 546 pixels right of the camera origin, and down to
            // 251 pixels below it; the fills clear everything outside it.
            leftEdge = (cameraX2 >> 12) + 182 + 30;
            rightEdge = (cameraX2 >> 12) + 546;
            topEdge = cameraY >> 12;
            bottomEdge = (cameraY >> 12) + 273 - 22;
            graphics.fillRect(0, 0, leftEdge, 300);
            // Each edge strip is 40 pixels deep and drawn inward from the fill edge; the last
            // argument picks the strip orientation.
            drawTiled(953, leftEdge, topEdge, 40, 300, 1);
            graphics.fillRect(rightEdge, 0, 240 - rightEdge, 300);
            drawTiled(953, rightEdge - 40, topEdge, 40, 300, 3);
            graphics.fillRect(0, 0, 240, topEdge);
            drawTiled(953, leftEdge, topEdge, rightEdge - leftEdge, 40, 2);
            graphics.fillRect(0, bottomEdge, 240, 300 - bottomEdge);
            tileImage(953, leftEdge, bottomEdge - 40, rightEdge - leftEdge, 40);
            // Corner frames are drawn last so they sit over the ends of the edge strips.
            drawFrame(952, leftEdge, bottomEdge, 36, 0);
            drawFrame(952, rightEdge, bottomEdge, 40, 3);
            drawFrame(952, rightEdge, topEdge, 36, 2);
            drawFrame(952, leftEdge, topEdge, 40, 1);
        }
    }

    private static void layoutInit() {
        // The panel height is capped at 250, and then at the space left above the bottom bar (at
        // least 36 pixels tall) less 14 more pixels.
        panelHeight = min(280, min(250, 300 - max(getFontHeight(3), 36)));
        panelHeight = min(panelHeight, 300 - max(getFontHeight(3), 36) - 14);
        aiState = 9;
        currentLabel = 0;
        lastLabel = -1;
        labelOffset = 0;
        resetWidgets();
        layoutItem(0, 10, true, false, 5, 20, 0, 0, 240, 300 - max(getFontHeight(3), 36));
        // The two arrow sprites are centred vertically in the area above the bottom bar, one at
        // each screen edge.
        int listY = (300 - max(getFontHeight(3), 36)) >> 1;
        addButton(1, null, 5, 6, 0, listY, 37, 42);
        addButton(2, null, 5, 10, 240, listY, 37, 42);
        moveToBack(1);
        moveToBack(2);
        showScrollbar = false;
        isHighlightDisabled = false;
        labelWidth = -1;
        // Label width is the widest of strings 98 to 107 plus 18 pixels of padding, but never
        // under 192.
        for (int index = 0; index < 10; index++) {
            int w = stringWidth2(8196, texts[index + 98]) + 18;
            if (w > labelWidth) {
                labelWidth = w;
            }
        }
        labelWidth = max(192, labelWidth);
    }

    private static void handleScrollInput(int dx, int dy) {
        if (dx > 0) {
            focusById(2);
            incrementItem(0);
        }
        if (dx < 0) {
            focusById(1);
            decrementItem(0);
        }
        // Vertical input only scrolls while the scrollbar is shown; up steps with 4 and down with
        // 2.
        if (showScrollbar && dy != 0) {
            if (dy < 0) {
                scrollPage(4);
                return;
            }
            if (dy > 0) {
                scrollPage(2);
            }
        }
    }

    private static void labelRefresh() {
        int label;
        int y;
        int x;
        int savedOffset = labelOffset;
        currentLabel = selectedIndexOf(0);
        // A selection change redraws the description from strings 108 and up and hides the
        // scrollbar; only when the selection is unchanged and the offset is zero is the scrollbar
        // shown.
        if (lastLabel != currentLabel) {
            label = currentLabel;
            // This value goes into drawTextBox as the box's y, and the one computed below as its
            // height.
            x = ((300 - panelHeight >> 1 >> 1) + getFontHeight(8196)) + 61 + 2 * aiState + 4;
            y = panelHeight - 61 - getFontHeight(8196) - 3 * aiState - 9;
            int h = labelWidth - 18;
            // The box is centred on the 240-pixel screen, shifted by the label offset, with a
            // 9-pixel inset.
            int boxX = 120 - (labelWidth >> 1) + savedOffset + 9;
            String s = new StringBuffer().append("").append(texts[label + 108]).toString();
            layoutTextBox(3, s, boxX, x, h,
                    y, 9, 4, 0, true);
            lastLabel = currentLabel;
            showScrollbar = false;
            return;
        }
        if (savedOffset == 0) {
            setScrollTarget(-1, true);
            showScrollbar = true;
        }
    }

    private static void setHighlightDisabled(int value) {
        if (value == 0) {
            isHighlightDisabled = true;
        }
    }

    private static void setVisible(int flag) {
        // Bits are only ever set here, never cleared.
        visibleMask |= 1 << flag;
    }

    /**
     * Slots 0 to 5 come straight from achievementMask bits; slots 6 to 9 are derived from game
     * state by isFlagSet.
     */
    private static int countAchievements() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if ((achievementMask2 & 1 << i) != 0) {
                count++;
            }
        }
        int total = count;
        for (int slot = 6; slot < 10; slot++) {
            if (isFlagSet(slot)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts the set slots strictly after or strictly before index, over slots 0 to 9; the index
     * itself is never counted.
     */
    private static int countFlags(int index, boolean forward) {
        int count = 0;
        int total;
        int i;
        if (forward) {
            for (i = index + 1; i < 6; i++) {
                if ((achievementMask2 & 1 << i) != 0) {
                    count++;
                }
            }
        } else {
            for (i = index - 1; i >= 0; i--) {
                if ((achievementMask2 & 1 << i) != 0) {
                    count++;
                }
            }
        }
        i = count;
        if (forward != false) {
            for (total = index + 1; total < 10; total++) {
                if (isFlagSet(total)) {
                    i++;
                }
            }
        } else {
            for (total = index - 1; total >= 6; total--) {
                if (isFlagSet(total)) {
                    i++;
                }
            }
        }
        return i;
    }

    private static boolean isFlagSet(int slot) {
        if (slot < 6) {
            if ((achievementMask2 & 1 << slot) != 0) {
                return true;
            }
            return false;
        }
        switch (slot) {
            case 6:
                // Slot 6 holds when not in mode 2 and beatCount equals scanY; slot 9 holds in mode
                // 2 with beatCount at most maxTurns.
                if (gameMode == 2 || beatCount != scanY) {
                    return false;
                }
                return true;

            case 7:
                return flagD;

            case 8:
                return chain;

            case 9:
                if (gameMode == 2 && beatCount <= maxTurns) {
                    return true;
                }
                return false;
        }
        return false;
    }

    private static void neighborMarks(int cell) {
        int k = cell;
        int target;
        // Rows are 49 cells wide; even columns step back a row first so odd and even columns share
        // the offset tables in bufX, with offsets 1 and 4 moved a row down for them.
        if ((k % 49) % 2 == 0) {
            k -= 49;
        }
        for (int i = 0; i < linkPoints.length; i++) {
            if ((k % 49) % 2 != 0 || !(i == 1 || i == 4)) {
                target = k + linkPoints[i];
            } else {
                target = k + linkPoints[i] + 49;
            }
            // Targets outside the 2891-cell board (59 rows of 49) or holding -1 or 64 are left
            // untouched; others gain the bits from bufY for that direction.
            if (target >= 0 && target < 2891 && nodeData[target] != -1 && nodeData[target] != 64) {
                nodeData[target] |= spreadCells[i];
            }
        }
    }

    private static int cellToCoord(int cell) {
        int baseX = spreadProgress;
        int baseY = menuScroll;
        int col = cell % 49;
        int row = cell / 49;

        int px = baseX + (col << 4);
        // Cells are 16 pixels wide and 12 high, and odd columns drop 6 pixels; e.g. cell 50
        // (column 1, row 1) gives px gridLeft+16 and py gridTop+18.
        int py = baseY + row * 12;
        if (col % 2 == 1) {
            py += 6;
        }
        // x in the high 16 bits, y in the low 16 bits
        return ((px << 16) & 0xFFFF0000) | (py & 0xFFFF);
    }

    private static void stateReset() {
        spreadParticleTimer = 0;
        spreadParticleBudget = 0;
        mirrored = false;
        isCRC = false;
        scoreCounter = 0;
        hoverX = 480;
        hoverY = 0;
        nodeX = 0;
        gemCount = 0;
        bonusActive = false;
        weatherType = 0;
        fillArray(entities, -1);
        cellEffectsEnabled = false;
        unlockIndex = 0;
        laneLength = 0;
        pageX = 0;
        pageY = 0;
        laneRow = -1;

        // Every counter is cleared and entities set to -1, and resetPending marks that a reset has
        // happened.
        pageTurning = true;
        needsReload = false;
        focusedIndex = -1;
    }
}
