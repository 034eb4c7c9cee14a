import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Draws one of four horizontally scrolling selectors (kind 3, 4, 5 or 9) showing the entry at
     * index and two neighbours on each side, 70 pixels apart. value with bits is the fractional
     * scroll offset: value * 70 >> bits, so with bits 12 and value 2048 entries shift left by 35
     * pixels. The caller's clip rectangle is saved first and restored at the end.
     */
    private static void drawNumberWheel( int kind, int index, int value, int bits, int yOff ) {
        int savedMX = clipX;
        int savedMY = clipY;
        int savedMW = clipWidth;
        int savedMH = clipHeight;
        if( kind == 3 ) {
            setClipRect(20, 29, 200, 261);
            int rowY = yOff + ( getImageHeight(6) >> 1 );
            for( int k = index - 2; k <= index + 2; ++k ) {
                // Horizontal offset of entry k from the centre column at x 120; only the centred
                // entry reaches exactly 0 once the scroll offset is 0.
                int y2 = ( k - index ) * 70 - ( value * 70 >> bits );
                int level;
                // Java's % keeps the sign of the dividend, so a negative k would give a negative
                // remainder; adding 11 wraps it into 0..10 so the selector loops around.
                if( ( level = k % 11 ) < 0 ) {
                    level += 11;
                }
                // Entry 10 uses image 16 instead of 6 + 10, so images 6..15 cover entries 0..9.
                if( level == 10 ) {
                    drawFrame(16, y2 + 120, rowY, 3, 0);
                } else {
                    drawFrame(level + 6, y2 + 120, rowY, 3, 0);
                }
                // The price button appears only while the centred entry is at rest, not
                // mid-scroll.
                if( k == index && y2 == 0 ) {
                    int cost = costs[level];
                    // Button width is the text width plus 8 pixels on the left and 5 on the right;
                    // a width of 40 puts the button at x (240 - 40) >> 1 = 100, centred on the
                    // 240-wide screen.
                    int buttonWidth = 8 + stringWidth2(5, new StringBuffer().append("").append(cost).toString()) + 5;
                    drawFrame(492, 240 - buttonWidth >> 1, 90 + ( getFontHeight(5) >> 1 ), 6, 0);
                    drawString(5, new StringBuffer().append("").append(cost).toString(), buttonWidth + 240 >> 1, 90, 24);
                }
            }
        } else if( kind == 4 ) {
            // The clip box is vertically centred in a 300-pixel height on a block of the font
            // height plus 126 pixels.
            setClipRect(20, 300 - ( getFontHeight(8196) + 90 + 20 + 16 ) >> 1, 200, getFontHeight(8196) + 90 + 20 + 16);
            for( int k2 = index - 2; k2 <= index + 2; ++k2 ) {
                int x2 = ( k2 - index ) * 70 - ( value * 70 >> bits );
                int i3;
                // The selector wraps over 4 + keyBase entries, so raising keyBase lengthens it;
                // the wrapped value goes into 0..3 + keyBase in the same way as above.
                if( ( i3 = k2 % ( 3 + keyBase + 1 ) ) < 0 ) {
                    i3 += 3 + keyBase + 1;
                }
                int rowY = yOff + ( (short) findBonusPos(494) >> 1 );
                // Here the index is compared with the wrapped entry, not with k2, so the box is
                // drawn at the centre for each visible copy whose wrapped value equals index while
                // this selector is active.
                if( i3 == index && 4 == getFocusedId() ) {
                    drawCursorBox(120, rowY - 6);
                }
                drawAnchored(494, x2 + 120, rowY, 3, 0);
                drawAnchored(493, x2 + 120, rowY, 3, 0);
                // Entry 0 uses sprite 510; entries 1 and up use 494 + i3, so they follow the frame
                // sprite 494.
                if( i3 == 0 ) {
                    drawAnchored(510, x2 + 120, rowY, 3, 0);
                } else {
                    drawAnchored(i3 + 494, x2 + 120, rowY, 3, 0);
                }
            }
        } else if( kind == 5 ) {
            setClipRect(20, 300 - ( getFontHeight(8196) + 90 + 20 + 16 ) >> 1, 208, getFontHeight(8196) + 90 + 20 + 16);
            int rowY = yOff;
            for( int i2 = index - 2; i2 <= index + 2; ++i2 ) {
                int k3 = ( i2 - index ) * 70 - ( value * 70 >> bits );
                int i4;
                if( ( i4 = i2 % ( 3 + keyBase + 1 ) ) < 0 ) {
                    i4 += 3 + keyBase + 1;
                }
                if( i4 == index && 5 == getFocusedId() ) {
                    drawCursorBox(120, rowY + 12);
                }
                drawAnchored(502, k3 + 120, rowY, 3, 0);
                drawAnchored(i4 + 502, k3 + 120, rowY, 3, 0);
            }
        } else if( kind == 9 ) {
            setClipRect(20, 29, 200, 261);
            int rowY = yOff + ( getImageHeight(935) >> 1 );
            for( int l = index - 2; l <= index + 2; ++l ) {
                int j1 = ( l - index ) * 70 - ( value * 70 >> bits );
                int j2;
                // This selector always has 5 entries, matching activeFlags[0..4] and images
                // 935..939.
                if( ( j2 = l % 5 ) < 0 ) {
                    j2 += 5;
                }
                drawFrame(j2 + 935, j1 + 120, rowY, 3, 0);
                if( l == index && j1 == 0 ) {
                    // Entries that are not yet owned show the fixed price 200, which
                    // handleKeyAction also charges; owned entries show text str[250] instead.
                    if( activeFlags[j2] == 0 ) {
                        String price = new StringBuffer().append("").append(200).toString();
                        int buttonWidth = 8 + stringWidth2(5, price) + 5;
                        drawFrame(492, 240 - buttonWidth >> 1, yOff + 39 + 5, 20, 0);
                        drawString(5, price, buttonWidth + 240 >> 1, yOff + 39 + 2, 24);
                    } else {
                        drawString(3, texts[250], 120, yOff + 39 + 2, 17);
                    }
                }
            }
        }
        // Restores the caller's clip so that drawing after this call is not cut to the selector
        // box.
        setClipRect(savedMX, savedMY, savedMW, savedMH);
    }

    /**
     * Maps a key code to selector actions depending on columnMode. Codes 10 and 11 scroll the
     * mode's own selector and then also selector 4, because they fall through to the shared checks
     * below.
     */
    private static void handleKeyAction( int keyCode ) {
        // In mode 2 with a pending confirmation, any key commits the current cursors and nothing
        // else happens.
        if( columnMode == 2 && locked ) {
            setDefaultCursors();
            return;
        }
        if( columnMode == 1 ) {
            if( keyCode == 3 ) {
                int group = selectedIndexOf(3);
                // A purchase needs currentLevel under the cap and enough drawCount. The cap is 8
                // only when activeFlags[0] is 1 and either gameMode is 2 or action 2064 is on top;
                // otherwise it is 4.
                if( currentLevel < ( playType != 2 && currentScreen() != 2064 || activeFlags[0] != 1 ? 4 : 8 ) && drawCount >= costs[group] ) {
                    pushQueued(group);
                    playSound(14, 1, 1);
                    // The cost is subtracted after buyItem, using the same group index that was
                    // checked.
                    drawCount -= costs[group];
                }
            } else if( keyCode == 10 ) {
                decrementItem(3);
            } else if( keyCode == 11 ) {
                incrementItem(3);
            }
        } else if( columnMode == 3 ) {
            if( keyCode == 9 ) {
                int group2 = selectedIndexOf(9);
                // Each entry can be bought once, for 200, only if drawCount covers it.
                if( activeFlags[group2] == 0 && drawCount >= 200 ) {
                    activeFlags[group2] = 1;
                    playSound(14, 1, 1);
                    drawCount -= 200;
                }
            } else if( keyCode == 10 ) {
                decrementItem(9);
            } else if( keyCode == 11 ) {
                incrementItem(9);
            }
        }
        if( keyCode == 10 ) {
            decrementItem(4);
            return;
        }
        if( keyCode == 11 ) {
            incrementItem(4);
            return;
        }
        // Codes 12 and 13 only scroll selector 5.
        if( keyCode == 12 ) {
            decrementItem(5);
            return;
        }
        if( keyCode == 13 ) {
            incrementItem(5);
        }
    }

    /**
     * Copies the selections of selectors 4 and 5 into the cursor fields and flags that the cursor
     * was reset.
     */
    private static void setDefaultCursors() {
        bonusLevel2 = selectedIndexOf(4);
        targetIndex = selectedIndexOf(5);
        cursorReset = true;
    }

    /**
     * Draws a 40x40 box with a black frame and a 2-pixel white inner border. The horizontal
     * position is fixed at x 100..140, which centres it on x 120, so argument i is not used; j is
     * the centre y.
     */
    private static void drawCursorBox( int i, int j ) {
        j -= 20;
        graphics.setColor(0);
        graphics.drawRect(100, j, 40, 40);
        graphics.drawRect(103, j + 2 + 1, 34, 34);
        graphics.setColor(0xffffff);
        graphics.fillRect(101, j + 1, 2, 38);
        graphics.fillRect(101, j + 1, 38, 2);
        graphics.fillRect(101, j + 40 - 2, 38, 2);
        graphics.fillRect(138, j + 1, 2, 38);
    }

    private static void updateUnlocks() {
        // Bit 17 makes this one-time action fire only once: it needs bit 0 set, no action running,
        // and zero offsets.
        if( !busy && ( achievementMask & 1 << 17 ) == 0 && ( achievementMask & 1 ) != 0 && ( offsetX3 == 0 && offsetY3 == 0 ) ) {
            achievementMask |= 1 << 17;
            startAction(17);
        }
        // A started level action ends the update for this call; during a celebration level actions
        // are not tried.
        if( !cellEffectsEnabled && tryAction(cloudCount) ) {
            return;
        }
        if( currentScreen() == 2101 ) {
            // Each reward is granted once, guarded by flags[5] or flags[6]; rewardIndex picks
            // which one action 2162 shows.
            if( ( achievementMask & 0x80 ) != 0 && flags[5] != 1 ) {
                inputBoxWidth = 0;
                flags[5] = 1;
                pushScreen(2162);
                saveOptions();
            } else if( ( achievementMask & 0x400 ) != 0 && flags[6] != 1 ) {
                inputBoxWidth = 1;
                flags[6] = 1;
                pushScreen(2162);
                saveOptions();
            }
        }
        if( hasFlag(6) ) {
            tryStartPhase(false);
        }
    }

    /**
     * Acts on the node under the cursor in the current level. Types below 7 and 15..19 start a
     * stage; 7 pushes action 2064; 10 and 11 jump the cursor to the node index stored in slot 10
     * or 8. Type 20 and types 8, 9, 12..14 do nothing here.
     */
    private static void enterNode() {
        int node = getGroupStart(cloudCount) + skyColor;
        int type = bufS[node * 11 + 2];
        stageCounter = 0;
        if( type < 7 ) {
            gameMode = type;
            levelIndex2 = bufS[node * 11 + 3];
            playType = 2;
            modeId2 = -1;
            returnToFirstStage();
            return;
        }
        if( type > 14 && type < 21 ) {
            if( type == 15 || type == 16 || type == 17 || type == 18 || type == 19 ) {
                gameMode = bufS[node * 11 + 3];
                // modeId2 is 1..5 for types 15..19; -1 marks a plain stage.
                modeId2 = type - 14;
                stateReset();
                playType = 2;
                returnToFirstStage();
                return;
            }
        } else {
            if( type == 7 ) {
                pushScreen(2064);
                return;
            }
            if( type == 10 ) {
                skyColor = bufS[node * 11 + 10];
                showScrollbar = true;
                offsetX2 = 1;
                return;
            }
            if( type == 11 ) {
                skyColor = bufS[node * 11 + 8];
                showScrollbar = true;
                offsetX2 = 1;
            }
        }
    }

    /**
     * Marks the cursor node as cleared. It pays the stage reward, plus 5 in mode 2 with
     * activeFlags[2] set. If the node's target link was still closed, it starts the reveal of the
     * matching cells. Finally it records the visit and link bits.
     */
    private static void selectNode( boolean primary, boolean secondary ) {
        int node = getGroupStart(cloudCount) + skyColor;
        int nodeX = bufS[node * 11];
        int nodeY = bufS[node * 11 + 1];
        idleTicks = nodeX;
        panelHeight = nodeY;
        markSecondary = secondary;
        drawCount += clearStage + ( playType == 2 && activeFlags[2] == 1 ? 5 : 0 );
        selectedNode = node;
        int group = getGroup(node);
        int target = bufS[node * 11 + 6];
        int linkA = bufS[node * 11 + 4];
        int linkB = bufS[node * 11 + 5];
        // Links that are not yet open are set to -1, so that no cell index can match them below.
        if( !isBitSet(group, linkA) ) {
            linkA = -1;
        }
        if( !isBitSet(group, linkB) ) {
            linkB = -1;
        }
        if( !isBitSet(group, target) ) {
            // Resets every cell: cells of this group on the target link become 0 and all others
            // become -1; open neighbouring links are then marked 64 and revealed. Both passes
            // assume cellData and cellStates hold 2891 entries.
            for( int cell = 0; cell < 2891; cell++ ) {
                // cellData packs the group in bits 8..15 and the link in bits 16..23.
                int cellGroup = cellData[cell] >> 8 & 0xff;
                int cellLink = cellData[cell] >> 16 & 0xff;
                if( group == cellGroup && target == cellLink ) {
                    nodeData[cell] = 0;
                } else {
                    nodeData[cell] = -1;
                }
            }
            for( int cell = 0; cell < 2891; cell++ ) {
                int cellGroup = cellData[cell] >> 8 & 0xff;
                int cellLink = cellData[cell] >> 16 & 0xff;
                if( group == cellGroup && ( linkA == cellLink && isBitSet(cellGroup, cellLink) || linkB == cellLink && isBitSet(cellGroup, cellLink) ) ) {
                    nodeData[cell] = 64;
                    neighborMarks(cell);
                }
            }
            spreadProgress = 0;
            menuScroll = group;
            ready = true;
            spreadParticleTimer = 0;
            spreadParticleBudget = 500;
            isHighlightDisabled = true;
            // Mode 2 clears do not raise cellTotal.
            if( gameMode != 2 ) {
                cellTotal++;
            }
        }
        int selected = selectedNode;
        int selGroup = getGroup(selected);
        int selIndex = getIndexInGroup(selected);
        int selTarget = bufS[selected * 11 + 6];
        if( !isBitSet(selGroup, selTarget) ) {
            int start = getGroupStart(selGroup);
            // The last group runs up to node 89, the end of bufS.
            int end = selGroup >= 6 ? 89 : getGroupStart(selGroup + 1);
            for( int i = start; i < end; i++ ) {
                // Looks for the first node in the group of type 8 that touches the newly opened
                // link; it is stored as pendingNode.
                if( ( bufS[i * 11 + 4] == selTarget || bufS[i * 11 + 5] == selTarget ) && bufS[i * 11 + 2] == 8 ) {
                    pushRemaining = i;
                    break;
                }
            }
        }
        // Must run after the isBitSet checks above, which need the link still closed to trigger
        // the reveal.
        lineD[selGroup] |= 1 << selTarget;
        int bit = 1 << selIndex;
        // visitedBits holds two words per group: index 2g means visited and 2g+1 is the secondary
        // mark. Both are indexed by position in the group, so a group can have at most 32 nodes.
        itemTable[selGroup << 1] |= bit;
        if( markSecondary ) {
            itemTable[( selGroup << 1 ) + 1] |= bit;
        }
        int type;
        // Bonus nodes (types 15..19) and nodes 27 and 53 finish the level: all its links are
        // opened with MAX_VALUE, and the next level gets link bit 0 if it has none yet.
        if( ( type = bufS[selected * 11 + 2] ) > 14 && type <= 19 || selected == 27 || selected == 53 ) {
            unlockMask |= 1 << cloudCount;
            if( type > 14 && type <= 19 ) {
                weatherType = type - 14;
            }
            lineD[cloudCount] = Integer.MAX_VALUE;
            if( cloudCount < 6 && lineD[cloudCount + 1] < 1 ) {
                lineD[cloudCount + 1] = 1;
            }
        }
        offsetX2 = 1;
    }

    /**
     * On the first call, it runs the bonus celebration and applies effects unless monsters are
     * pending. On later calls, it moves the cursor back off a bonus node that has not been visited
     * yet: one node back, or two for type 16.
     */
    private static void confirmSelection( boolean isFirstTime ) {
        if( isFirstTime ) {
            int selected = selectedNode;
            int type;
            if( ( type = bufS[selected * 11 + 2] ) > 14 && type <= 19 || selected == 27 || selected == 53 ) {
                int nodeX = bufS[selected * 11];
                int nodeY = bufS[selected * 11 + 1];
                if( type > 14 && type <= 19 ) {
                    int bonus = type - 14;
                    if( bonus == 1 ) {
                        for( int i = 0; i < 40; ++i ) {
                            // Node coordinates are scaled by 182/256, about 0.71, and added to the
                            // camera's integer part; positions use 12 fractional bits.
                            int px = ( cameraX2 >> 12 ) + ( nodeX * 182 >> 8 );
                            int py = ( cameraY >> 12 ) + ( nodeY * 182 >> 8 );
                            spawnObject(30, 300, ( px << 12 ) - ( 17 << 12 ) + ( nextRandom() % 35 << 12 ),
                                    ( py << 12 ) - ( nextRandom() % 35 << 12 ), -2048 * 35 - 2048 * ( nextRandom() % 35 ), 0, 0);
                        }
                    }
                    cellEffectsEnabled = true;
                    playSound(15, 1, 1);
                    opponentTimer = 0;
                }
            }
            if( !ready ) {
                applyNodeEffects();
            }
            return;
        }
        int node = getGroupStart(cloudCount) + skyColor;
        int type;
        // Types 15..19 written out, equal to 14 < type <= 19 elsewhere.
        if( ( ( type = bufS[node * 11 + 2] ) == 15 || type == 16 || type == 17 || type == 18 || type == 19 ) && !isVisited(node, 1) ) {
            node--;
            if( type == 16 ) {
                node--;
            }
            selectedNode = node;
            idleTicks = bufS[node * 11];
            panelHeight = bufS[node * 11 + 1];
            skyColor = getIndexInGroup(node);
        }
    }

    private static void applyNodeEffects() {
        int selected = selectedNode;
        int group = getGroup(selected);
        int type;
        if( ( type = bufS[selected * 11 + 2] ) > 14 && type <= 19 || selected == 27 || selected == 53 ) {
            tryAction(group);
        }
        // Promotes the pending node found during selection, and clears the pending value so it is
        // not handled twice.
        dropTimer2 = pushRemaining;
        pushRemaining = -1;
        nodeTimer = 2000;
        int node = getGroupStart(cloudCount) + skyColor;
        int target = bufS[node * 11 + 6];
        if( isBitSet(cloudCount, target) ) {
            int level = cloudCount;
            int start = getGroupStart(level);
            int end = level >= 6 ? 89 : getGroupStart(level + 1);
            for( int j1 = start; j1 < end; ++j1 ) {
                if( bufS[j1 * 11 + 4] == target || bufS[j1 * 11 + 5] == target ) {
                    int linkedType;
                    if( ( linkedType = bufS[j1 * 11 + 2] ) == 7 ) {
                        tryClaimFlag(27);
                    } else if( linkedType == 8 ) {
                        // Hint 26 is shown only while mark_rows[9] is -1 or lower.
                        if( dialog[9] <= -1 ) {
                            tryClaimFlag(26);
                        }
                    } else if( linkedType == 15 ) {
                        tryClaimFlag(8);
                    }
                }
            }
        }
    }

    private static void spawnParticles( int nodeId ) {
        if( nodeId > -1 ) {
            // Converts node coordinates to the 12-bit fixed-point world scale, e.g. x 100 gives
            // (100*182>>8) = 71, then 71<<12.
            int x = bufS[nodeId * 11] * 182 >> 8 << 12;
            int y = bufS[nodeId * 11 + 1] * 182 >> 8 << 12;
            spawnObject(20, 1200, x - 81920 + ( nextRandom() % 40 << 12 ), y + 40960 - ( nextRandom() % 20 << 12 ),
                    -245760 - ( 3 * ( nextRandom() % 20 ) << 12 ), 200, 0);
        }
    }

    private static boolean hasNodeLink( int i ) {
        int group = getGroup(i);
        return isBitSet(group, bufS[i * 11 + 4]) || isBitSet(group, bufS[i * 11 + 5]);
    }

    /**
     * Nodes 0..88 are split into seven groups that start at 0, 8, 17, 28, 41, 54 and 70. Values
     * above 6 return the end, 89; negative values return 0. This must stay in step with getGroup
     * and getIndexInGroup.
     */
    private static int getGroupStart( int i ) {
        if( i == 1 ) {
            return 8;
        } else if( i == 2 ) {
            return 17;
        } else if( i == 3 ) {
            return 28;
        } else if( i == 4 ) {
            return 41;
        } else if( i == 5 ) {
            return 54;
        } else if( i == 6 ) {
            return 70;
        } else {
            if( i > 6 ) {
                return 89;
            }
            return 0;
        }
    }

    private static int getGroup( int i ) {
        if( i < 8 ) {
            return 0;
        } else if( i < 17 ) {
            return 1;
        } else if( i < 28 ) {
            return 2;
        } else if( i < 41 ) {
            return 3;
        } else if( i < 54 ) {
            return 4;
        } else if( i < 70 ) {
            return 5;
        } else {
            return 6;
        }
    }

    private static int getIndexInGroup( int i ) {
        if( i < 8 ) {
            return i;
        } else if( i < 17 ) {
            return i - 8;
        } else if( i < 28 ) {
            return i - 17;
        } else if( i < 41 ) {
            return i - 28;
        } else if( i < 54 ) {
            return i - 41;
        } else if( i < 70 ) {
            return i - 54;
        } else {
            return i - 70;
        }
    }

    /**
     * Type 1 needs only the visited bit; any other type also needs the secondary bit.
     */
    private static boolean isVisited( int nodeId, int type ) {
        int group = getGroup(nodeId);
        int index = getIndexInGroup(nodeId);
        if( type == 1 ) {
            if( ( itemTable[group << 1] & 1 << index ) != 0 ) {
                return true;
            }
        } else if( ( itemTable[group << 1] & 1 << index ) != 0 && ( itemTable[( group << 1 ) + 1] & 1 << index ) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * An index of -1 marks a closed or absent link and is never set. Indices above 31 wrap,
     * because Java masks shift counts to 5 bits.
     */
    private static boolean isBitSet( int group, int index ) {
        if( index != -1 && ( 1 << index & lineD[group] ) == 1 << index ) {
            return true;
        }
        return false;
    }

    /**
     * Level 0 is only reachable while it is the current level; level n > 0 is also reachable once
     * level n-1 has its unlock bit.
     */
    private static boolean canAccess( int id ) {
        if( id == 0 ) {
            return cloudCount == id;
        }
        return hasFlag(id - 1) || cloudCount == id;
    }

    private static boolean hasFlag( int flag ) {
        if( ( unlockMask & 1 << flag ) == 1 << flag ) {
            return true;
        }
        return false;
    }

    private static void resetState() {
        inputState = 0;
        messageIndex = 0;
        messageCount = 0;
        actionSlot = 0;
        actionTimer3 = 0;
        busy = false;
        replayAllowed = false;
        finished3 = false;
        frameAccum = 0;
    }

    private static void endTurn() {
        messageCount = speedFor(actionSlot);
        if( actionSlot != 0 && actionSlot != 1 && !isCheckpoint(actionSlot) ) {
            drawMessage(actionSlot);
            if( speedFor(actionSlot) > 1 ) {
                ++keyBase;
            }
        }
        actionTimer3 = gameTime;
        frameAccum = 0;
    }

    private static void startAction( int slot ) {
        actionSlot = slot;
        messageIndex = 0;
        if( slot == 1 ) {
            inputState = 1;
        } else {
            // The return value is ignored; every slot other than 1 starts in input state 2.
            isCheckpoint(slot);
            inputState = 2;
        }
        actionTimer3 = gameTime;
        messageCount = speedFor(slot);
        busy = true;
        pushScreen(2149);
    }

    /**
     * Each of the phases starts at most once, recorded in achievementMask bit 0 or bit 1. The
     * second phase also needs bit 16.
     */
    private static boolean tryStartPhase( boolean useMaster3 ) {
        if( busy ) {
            return false;
        }
        int bit = useMaster3 ? 0 : 1;
        if( !useMaster3 && ( achievementMask & 0x10000 ) == 0 ) {
            return false;
        }
        if( ( achievementMask & 1 << bit ) == 0 ) {
            achievementMask |= 1 << bit;
            if( useMaster3 ) {
                startAction(0);
                replayAllowed = true;
            } else {
                stopMusic();
                playMusic(7, 0);
                startAction(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts at most one tutorial action per call, using ids 2..16 from actionGroup(type)*3 +
     * setIndex, each once via achievementMask. Set 1 is never tried; set 0 runs only with
     * currentLevel under 110, with the cursor at the group start and zero offsets.
     */
    private static boolean tryAction( int type ) {
        if( busy ) {
            return false;
        }
        for( int setIndex = 0; setIndex < 3; setIndex++ ) {
            if( setIndex == 0 && cloudCount < 110 || setIndex == 2 ) {
                if( setIndex == 0 ) {
                    if( skyColor != 0 || offsetX3 != 0 || offsetY3 != 0 ) {
                        continue;
                    }
                    if( type == 3 || type == 5 ) {
                        return false;
                    }
                }
                if( setIndex == 2 ) {
                    if( !hasFlag(type) ) {
                        return false;
                    }
                    if( ( type == 2 || type == 3 ) && !hasFlag(3) ) {
                        return false;
                    }
                    if( ( type == 4 || type == 5 ) && !hasFlag(5) ) {
                        return false;
                    }
                }
                int actionId = 2 + mapLevelToIndex(type) * 3 + setIndex;
                if( ( achievementMask & 1 << actionId ) == 0 && actionId >= 2 && actionId <= 16 ) {
                    achievementMask |= 1 << actionId;
                    startAction(actionId);
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateState2( int deltaT ) {
        // Time spent in the current input state, measured from actionTimer3 in gameTime units.
        final int timeInState = gameTime - actionTimer3;
        if( actionSlot == 0 ) {
            int step = -1;
            if( inputState == 2 ) {
                if( dialog[9] <= -1 ) {
                    drawMessage(actionSlot);
                }
            } else if( inputState == 1 ) {
                step = 4;
            } else if( inputState == 3 ) {
                step = 1;
            } else if( inputState == 4 ) {
                enterPhase();
            }
            if( step != -1 ) {
                inputState = step;
                actionTimer3 = gameTime;
            }
        } else if( actionSlot == 1 ) {
            int step = -1;
            if( inputState == 1 ) {
                // Slot 1 waits 15000 time units before moving to state 2.
                if( timeInState >= 15000 ) {
                    step = 2;
                }
            } else if( inputState == 2 ) {
                if( dialog[9] <= -1 ) {
                    drawMessage(actionSlot);
                }
            } else if( inputState == 4 ) {
                enterPhase();
            }
            if( step != -1 ) {
                inputState = 2;
                actionTimer3 = gameTime;
            }
        } else {
            if( isCheckpoint(actionSlot) ) {
                if( inputState == 2 ) {
                    if( dialog[9] <= -1 ) {
                        drawMessage(actionSlot);
                    }
                    moveObjects(deltaT);
                    cameraX2 = eventColumn;
                    cameraY = eventTravelTime;
                    cameraX2 += offsetX2;
                    cameraY += offsetY2;
                    clamp2();
                    frameAccum += deltaT;
                    // Offsets ease toward 0 in fixed 15-unit steps, so the speed does not depend
                    // on frame rate; leftover time carries over in frameAccum.
                    while( frameAccum >= 15 ) {
                        offsetX2 = approach(offsetX2, 0, 32, 4096);
                        offsetY2 = approach(offsetY2, 0, 32, 4096);
                        frameAccum -= 15;
                    }
                } else if( inputState == 4 ) {
                    enterPhase();
                }
            } else if( inputState == 4 ) {
                enterPhase();
            }
        }
    }
}
