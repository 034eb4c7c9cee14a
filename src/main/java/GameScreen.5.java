import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // The text scroll: position and the start of the running scroll; slot 156 is the view margin.
    private static int scrollPos;
    private static int scrollStart;

    private static void drawItems() {
        autoMoving = true;
        if (inputLocked) return;

        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        int lastClip = 0;

        for (int slot = 0; slot < widgetCount; slot++) {
            int i = drawOrder[slot];
            int type = widgets[i].id;
            int x = getScreenX(i);
            int y = getScreenY(i);
            int sw = widgets[i].width;
            int sh = widgets[i].height;

            if (!widgets[i].visible) continue;

            if (!widgets[i].fixed) {
                // The clip is set only when a sprite's kind differs from the previous one, which
                // avoids setting it again for every sprite; the saved clip is restored at the end
                // only if it was changed.
                if (lastClip !=1){
                setClipRect(viewX, viewY, viewWidth, viewHeight);
				lastClip =1;
                }
            } else {
                  if (lastClip !=2){
                     setClipRect(0, 0, 240, 300);
                     lastClip =2;
                  }  
            }

            switch (widgets[i].type) {
                case 1:
                    drawCurrentScreen(i);
                    continue;
                case 0:
                    break;
                default:
                    continue;
            }

            String id = widgets[i].text;
            int value = widgets[i].event;
            int isCursorI = (focusedSprite == i) ? 1 : 0;
            int lastTime = widgets[i].eventTime;
            int timer = (currentTime - lastTime);
            // The action code selects which button layout is drawn; a highlighted button shows
            // frame 4 instead of 3 during the first 200 ms after it is pressed.
            if (currentScreen() == (2048 + 96)) {

                if (type == 1) {
                    drawFrame(
                        3 + ((isCursorI!=0 && !ready && timer < 200 ) ? 1 : 0),
                        x + (sw >> 2),
                        y + (sh >> 1),
                        6, 0
                    );
                } else if (type == 2) {
                    drawFrame(
                        3 + ((isCursorI!=0 && !ready && timer < 200) ? 1 : 0),
                        x + sw - (sw >> 2),
                        y + (sh >> 1),
                        10, 2
                    );
                }
            } else if (currentScreen() != (2048 + 112) && previousScreen() != (2048 + 112)) {
                if (currentScreen() == (2048 + 48)) {
                    if (type == 1) {
                        drawFrame(
                            3 + ((isCursorI!=0  && timer < 200) ? 1 : 0),
                            x + sw / 2,
                            y + sh / 2,
                            3, 0
                        );
					} else if (type == 2) {
						drawFrame(
							3 + ((isCursorI!=0 && timer < 200) ? 1 : 0),
							x + sw / 2,
							y + sh / 2,
							3, 2
						);
                    }
                    // scroll arrows, only when there is more than one row
                    if (itemRowCount > 1) {

						if ((type == 3) && (selectedIndexOf(0) > 0)) {
                            drawFrame(
                                3 + ((isCursorI!=0  && timer < 200) ? 1 : 0),
                                x + sw / 2,
                                y + sh,
                                33, 1
                            );
						} else if ((type == 4) && (selectedIndexOf(0) < (itemRowCount - 1))) {
                            drawFrame(
                                3 + ((isCursorI!=0  && timer < 200) ? 1 : 0),
                                x + sw / 2,
                                y,
                                17, 3
                            );
                        }
                    }
                } else if (type == 10 || type == 12) {
                    // In column mode 2 only the button that matches the selected id is drawn.
                    if (columnMode == 2 && (type != 10 || getFocusedId() != 4) && (type != 12 || getFocusedId() != 5)) continue;
                    drawFrame(
                        3 + ((isCursorI!=0  && timer < 200) ? 1 : 0),
                        x + sw / 2,
                        y + sh / 2,
                        3, 0
                    );
                } else if (type == 11 || type == 13) {
                    if (columnMode != 2 || (type == 11 && getFocusedId() == 4) || (type == 13 && getFocusedId() == 5)) {
                        drawFrame(
                            3 + ((isCursorI!=0  && timer < 200) ? 1 : 0),
                            x + sw / 2,
                            y + sh / 2,
                            3, 2
                        );
                    }
                }
            } else {
                if (!isCRC && (currentScreen() != (2048 + 113))) {
                    if (type == 1) {
                        drawFrame(
                            3 + ((isCursorI!=0  && timer < 200) ? 1 : 0),
                            x + sw / 2,
                            y + sh / 2,
                            3, 0
                        );
					} else if (type == 2) {
						drawFrame(
							3 + ((isCursorI!=0 && timer < 200) ? 1 : 0),
							x + sw / 2,
							y + sh / 2,
							3, 2
						);
                    }
                }
                if (type == 3) {
                    drawDialog();
                }
            }
        }
        if (lastClip!=0) setClipRect(savedX, savedY, savedW, savedH);
    }

    private static int getLeftScrollPos() {
        return easeOut(scrollFromX, scrollX, (currentTime - scrollStartTime), scrollDuration);
    }

    private static int getRightScrollPos() {
        return easeOut(scrollFromY, scrollY, (currentTime - scrollStartTime), scrollDuration);
    }

    private static int clampVertical(int newCam) {
        // When movement is off the camera stays on its current tile.
        if (!horizontalNavigation) return scrollX;
            int contentHeight = (boundsRight - boundsLeft + 2 * viewMargin);
            boolean above = (boundsLeft - viewMargin + newCam > viewX);
            boolean below = (boundsRight + viewMargin + newCam < viewX + viewWidth);
        // Content smaller than the view is kept pinned to one edge, one pixel inside the margin;
        // larger content may scroll but cannot leave a gap at either edge.
        if (contentHeight < viewWidth) {
            if (above && !below) newCam = viewX + viewWidth - viewMargin - boundsRight - 1;
            if (!above && below || !above) newCam = viewX + viewMargin - boundsLeft + 1;
        } else {
            if (above && !below) newCam = viewX + viewMargin - boundsLeft;
            if (!above && below) newCam = viewX + viewWidth - viewMargin - boundsRight;
        }
        return newCam;
    }

    private static int clampHorizontal(int newCam) {
        int contentHeight = boundsBottom - boundsTop + 2 * viewMargin;
        boolean above = boundsTop - viewMargin + newCam > viewY;
        boolean below = boundsBottom + viewMargin + newCam < viewY + viewHeight;
        if (contentHeight < viewHeight) {
            if (above && !below) newCam = viewY + viewHeight - viewMargin - boundsBottom - 1;
            if (!above && below || !above) newCam = viewY + viewMargin - boundsTop + 1;
        } else {
            if (above && !below) newCam = viewY + viewMargin - boundsTop;
            if (!above && below) newCam = viewY + viewHeight - viewMargin - boundsBottom;
        }
        return newCam;
    }

    private static boolean isScrollDone() {
        // The scroll is still running while the start time plus duration lies in the future.
        if ((bestCombo + comboCount2) > currentTime) {
            return true;
        }
        return false;
    }


    private static void startScroll(int b, int dur) {
        scrollStart = scrollPos;
        bestCombo = currentTime;
        bonusTotal = dur;
        comboCount2 = b;
        countdownTicks = 0;
    }


    private static void addFling(int deltaY) {
        countdownTicks += deltaY;
        bonusTotal = 0;
    }


    private static void clampScrollPos() {
        if (scrollPos < 0) {
            scrollPos = 0;
        } else if (pageCount > 0 && scrollPos > (levelData[pageCount - 1] << 10)) {
            scrollPos = (levelData[pageCount - 1] << 10);
        }
    }


    private static void updateScroll() {
		if (playerName==null) return;
        if ((bestCombo + comboCount2) > currentTime && comboCount2 != 0) {
            // Eased animation from the start position to the goal
            int t = (currentTime - bestCombo);
            // The eased move is symmetric around the midpoint of the duration: the curve speeds up
            // in the first half and slows in the second, reaching half the distance at the
            // midpoint and the full distance at the end.
            int distance = (t - (comboCount2>>1));
            int dir = (distance < 0) ? -distance : distance;
            int k = (((comboCount2>>1)) - dir);
            int curve = ((k * k) / (comboCount2>>1));
            int step = ((comboCount2>>1) - curve);
            if (distance < 0) step = -step;
            // bonusTotal is the total distance of the eased move and comboCount2 its duration; the
            // result is added to the position held when the move started.
            scrollPos = scrollStart + ( ((comboCount2>>1) + step) * bonusTotal / comboCount2 );
            return;
        }
        // Inertia - apply pending countdownTicks with friction
        if (countdownTicks != 0) {
            menuFlags += frameDelta;
            // Time is spent in fixed 10-unit steps so the decay does not depend on frame rate; any
            // remainder is kept in cursorPos for the next call.
            while (menuFlags > 10) {
                scrollPos += countdownTicks;
                scrollStart = scrollPos;

                // Friction multiplies the pending velocity by 920/1024, about 0.9, per 10-tick
                // step; a velocity of 100 becomes 89, then 79, and stops once it falls between -10
                // and 10.
                countdownTicks = (countdownTicks * 920) >> 10;
                if (countdownTicks > -10 && countdownTicks < 10) {
                    countdownTicks = 0;
                }
                clampScrollPos();
                menuFlags -= 10;
            }
        } else {
            scrollPos = (scrollStart + bonusTotal);
        }
        clampScrollPos();

        // Update current page index based on scrollPos
        for (int i = 0; i < pageCount; i++) {
            // Reads levelData[i + 1], so the line table needs one more entry than pageCount; the
            // entry written after the last line provides it.
            if (levelData[i] <= scrollPos >> 10 && levelData[i + 1] > scrollPos >> 10) {
                currentPage = i;
                return;
            }
        }
    }

    private static void setScrollTarget(int copyto, boolean setlast) {
        if (setlast) { cursorIndex = copyto; }
        cursorRow = copyto;
    }


    // Lays the text out and counts the pages of the given height
    private static void wrapTextPages(int f, String text, int a, int height, boolean center) {
        layoutText(-1, f, text, a - 2, height, center, true);
        lastLineY = (height / getFontHeight(f));
        if (lastLineY < 1) lastLineY = 1;
        alignMode = 1;
        for (int i = 1; i < activeTab; i++) {
            if ((levelData[i] - levelData[currentPage]) >= lastKeyCode) {
                currentPage = i - 1;
                alignMode++;
            }
        }
        lastPage = pageCount - 1;
    }

	
    // Lays text out into the command stream (words), the image list and the line positions
    private static void layoutText(int kind, int setup, String txt, int param, int setleft, boolean isMonitor, boolean wrapW) {
        currentPage = 0;
        activeTab = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int t_txt = (int)System.currentTimeMillis();
        mapLoaded = false;
		if (isMonitor){
	        menuKind			= kind;
            menuSetup			= setup;
            menuParamP			= param;
            hitCount			= setleft;
            savedDialogText				= txt;
            restartRequested		= wrapW;
        }
        levelIndex3	= kind;
        playerName	= null;
        playerName	= txt;
        lastKeyCode		= setleft;
        commandCount			= 0;
        pageCount			= 0;
        itemIndex			= 0;
        int cmdPos		= 0;
        int pos		= 0;
        int itemX		= 0;
        int lineY		= 0;
        int d_h			= getFontHeight(setup);
        int space		= stringWidth2(setup, " ");
        int lineHeight	= 0;
        int align		= (wrapW?2:0);
        levelData[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int rightLimit = param;
        int imagePos = 0;
        int floatLeft = 0;
        int floatRight = param;
        int floatBottom = -1;
        int vAlignImage = 0;
        int hAlignImage = 0;
        int wordWidth = 0;
        int vAlignCmd = 0;
        boolean alignChanged = false;
        int hAlignCmd = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;

        int startLen	= txt.length();
        while (pos < startLen) {
            // Yield if too long
            if ((!repaintRequested || (!paintDone && repaintRequested))
                && (int)(System.currentTimeMillis() - t_txt) > 250) {
                showLoading = true;
				waitForFrame();
                t_txt = (int)System.currentTimeMillis();
            }

            char ch = txt.charAt(pos);
            pos++;
            boolean pause = false;
			boolean newdash = false;

            switch (ch) {
                case '\n':
                    if (lineY < (floatBottom - lineHeight)) {
                        lineY = (floatBottom - lineHeight);
                    }
                    floatBottom = -1;
                    pause = true;
					newdash = true;
                    break;

                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // command code followed by a decimal number and ':'
                   	int cmdStart = pos - 1;
                    int code = 0;
					// The number after the escape is read as decimal digits up to ':', with no
					// bound check, so a command without a closing ':' runs past the end of the
					// string.
					while (txt.charAt(pos) != ':') {
                        code = code * 10 + (txt.charAt(pos) - 48);
						pos++;
                   	}
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Escape 0x1B stores the negated code offset by 16383 so it stays
                            // apart from the font-change marker below; both are negative, which is
                            // how the alignment passes tell markers from six-short word entries.
                            commandStream[cmdPos++] = (short)-(code + 1 + 16383);
                            break;
                        }
                        // A negative entry is a one-short marker for a font change by code; word
                        // entries always start with a non-negative string offset, so the two can
                        // share one stream.
                        commandStream[cmdPos++] = (short)-(code + 1);
                        space = stringWidth2(setup = fontForStyle(code), " ");
                    	d_h = getFontHeight(setup);
                        if (cursorX == lineStartX) lineHeight = d_h;
                        break;
                    }
                    int size = findBonusPos(code);
                    int imageW = (size >> 16) & 0xFFFF;
                    int imageH = (size & 0xFFFF);
                    if (ch == '\u0019') {
                        // inline image
                        itemX = cursorX;
                        // An inline image that does not fit moves to the next line by rewinding to
                        // the escape, unless the image is wider than the whole line, in which case
                        // it is placed anyway.
                        if ((cursorX += imageW) > rightLimit && param >= imageW) {
                            pos = cmdStart;
                            pause = true;
                            cursorX -= imageW;
                            break;
                        }
                        keyStates[imagePos++] = (short)code;
                        keyStates[imagePos++] = (short)itemX;
                        keyStates[imagePos++] = (short)lineY;
                        keyStates[imagePos++] = (short)imageH;
                        if (lineHeight < imageH) lineHeight = imageH;
                        lineEndX = cursorX;
                        if (pos == startLen) pause = true;
                        break;
                    }
                    // floating image, placed only at the start of a line
                    if (cursorX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                floatLeft = imageW;
                                cursorX = imageW;
                                break;
                            case 1: {
                                int left = param - imageW;
                                itemX = left;
                                floatRight = left;
                                rightLimit = left;
                                break;
                            }
                            case 2:
                                itemX = (param - imageW) / 2;
                                lineHeight = imageH;
                                pause = true;
                                newdash = true;
                                // A centred float fills the lines beside it with empty rows, since
                                // no text flows next to it.
                                for (int dy = d_h; dy < imageH; dy += d_h) {
                                    levelData[lineCount] = (short)(lineY + dy);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Lines above floatBottom keep the narrowed margins; two extra pixels
                        // leave a small gap below the image.
                        floatBottom = lineY + imageH + 2;
                        keyStates[imagePos++] = (short)code;
                        keyStates[imagePos++] = (short)itemX;
                        keyStates[imagePos++] = (short)lineY;
                        keyStates[imagePos++] = (short)imageH;
                        vAlignImage = imagePos;
                        hAlignImage = imagePos;
                        break;
                    }
                    pause = true;
                    newdash = true;
                    pos = cmdStart;
                    break;
                }

                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: 0 left, 1 right, 2 center
                    alignChanged = true;
                    // The escape codes 0x14, 0x15 and 0x16 map to alignments 0, 1 and 2 by
                    // subtracting 20.
                    nextAlign = ch - 20;
                    if (wrapW && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        pause = true;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        pause = true;
                    }
                    break;

                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += space;
                    }
                    while (pos < startLen && txt.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;

                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = rightLimit - cursorX;
                    boolean breakAfter = false;
                    int fullWidth = floatRight - floatLeft;
                    for (; pos <= startLen; pos++) {
                        int l_ch = (pos == startLen ? -1 : (int)txt.charAt(pos));
						if (l_ch == ' ' || l_ch == '\n' || l_ch == '\t'
							|| (l_ch >= 19 && l_ch <= 28) || l_ch == -1) {
	                        int width = stringWidth2(setup, txt.substring(wordStart, pos));
	                        if (width > available) {
								if (lastFit >= 0) {
	                                pos = lastFit;
	                                // Breaking at an earlier word fit; the next line is forced
	                                // when the word that did not fit would still fit on a full
	                                // line.
	                                if (l_ch == ' ' && (width - wordWidth) < fullWidth) breakAfter = true;
	                                break;
	                            }
	                            // A word that fits a full line but not the rest of this one moves
	                            // to the next line whole.
	                            if (available < fullWidth && width < fullWidth) {
	                                pos = wordStart;
                                    pause = true;
	                                break;
	                            }
	                            // the word is wider than a whole line: split it
	                            pos = wordStart + 1;
	                            int partWidth = stringWidth2(setup, txt.substring(wordStart, pos));
	                            int fitWidth = partWidth;
	                            for (; partWidth < available; partWidth = stringWidth2(setup, txt.substring(wordStart, pos))) {
	                                pos++;
	                                fitWidth = partWidth;
	                            }
	                            wordWidth = fitWidth;
	                            if (wordStart == --pos) {
	                                if (partWidth < fullWidth) {
		                                pause = true;
	                                    break;
	                                }
	                                pos++;
	                                wordWidth = stringWidth2(setup, txt.substring(wordStart, pos));
	                            }
	                            break;
	                        }
                            lastFit = pos;
	                        wordWidth = width;
							if (l_ch != ' ') {
								// Trailing spaces are left out of the word width when the word
								// ends at a newline, tab or escape.
								while (txt.charAt(pos - 1) == ' ') {
	                                pos--;
	                            }
	                            wordWidth = pos > wordStart ? stringWidth2(setup, txt.substring(wordStart, pos)) : 0;
	                            break;
							}
                        }
                    }

                    if (!pause) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        commandStream[cmdPos++] = (short)wordStart;
                        commandStream[cmdPos++] = (short)(pos - wordStart);
                        commandStream[cmdPos++] = (short)itemX;
                        commandStream[cmdPos++] = (short)lineY;
                        commandStream[cmdPos++] = (short)wordWidth;
                        commandStream[cmdPos++] = (short)d_h;
                        if (breakAfter) pause = true;
		                if (lineHeight < d_h) lineHeight = d_h;
                    }
                    break;
                }
            }

            if (pos == startLen) {
                pause = true;
            }

            // Horizontal alignment of the finished run
            if (alignChanged || pause) {
                if (itemIndex < cursorX) itemIndex = cursorX;

                if (align != 0) {
                    // Right alignment shifts the run by the whole free space; centring uses half
                    // of it, rounded up, so a free space of 7 moves the run by 4.
                    int shift = rightLimit - lineEndX;
                    if (align == 2) shift = (shift + 1) / 2;
                    while (hAlignCmd < cmdPos) {
                        // Word entries are six shorts long and start non-negative; marker entries
                        // are one short long, so the walk steps by 6 or by 1 depending on the
                        // sign.
                        if (commandStream[hAlignCmd] >= 0) {
                            commandStream[hAlignCmd + 2] += shift;
                            hAlignCmd += 6;
                            continue;
                        }
                        hAlignCmd++;
                    }
                    for (; hAlignImage < imagePos; hAlignImage += 4) {
                        keyStates[hAlignImage + 1] += shift;
                    }
                    if (align == 1) {
                        itemIndex = rightLimit;
                        cursorX = lineStartX;
                        // After a right-aligned run the right edge shrinks to the run's start, so
                        // text that follows on the same line stays to the left of it.
                        rightLimit = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightLimit -= lineEndX;
                    }
                } else {
                    hAlignCmd = cmdPos;
                    hAlignImage = imagePos;
                }
                lineStartX = cursorX;
                alignChanged = false;
                align = nextAlign;
            }

            // Vertical centering within the line and move to the next line
            if (pause) {
                // Each word on the finished line is moved down by half the gap between the line
                // height and its own font height, so mixed fonts and inline images share a common
                // centre line.
                while (vAlignCmd < cmdPos) {
                    if (commandStream[vAlignCmd] >= 0) {
                        commandStream[vAlignCmd + 3] += (lineHeight - commandStream[vAlignCmd + 5]) / 2;
                        vAlignCmd += 6;
                        continue;
                    }
                    vAlignCmd++;
                }
                for (; vAlignImage < imagePos; vAlignImage += 4) {
                    keyStates[vAlignImage + 2] += (lineHeight - keyStates[vAlignImage + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = d_h;
                // Once the text has passed the bottom of a float, the line regains the full width;
                // otherwise it stays between the float margins.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightLimit = param;
                    floatLeft = 0;
                    floatRight = param;
                } else {
                    cursorX = floatLeft;
                    rightLimit = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                levelData[lineCount] = (short)lineY;
                lineCount++;
            }
        }

        // Extend the lines past the last floating image
        while (lineY <= floatBottom) {
            lineY += d_h;
            levelData[lineCount] = (short)lineY;
            lineCount++;
        }

        pageCount_half = lineY;
        commandCount = cmdPos;
        imageCount = imagePos;
        activeTab = lineCount;
        // Last line from which the rest still fits in the visible height
        while (lineCount > 1) {
            lineCount--;
            // With line tops 0, 12, 24, 36, 48 and height 30, the walk stops when the span exceeds
            // 30, leaving the last start line at top 24.
            if (levelData[activeTab - 1] - levelData[lineCount - 1] > setleft) {
                lineCount++;
                break;
            }
        }
        pageCount = lineCount;
		mapLoaded=true;
        showLoading = false;
    }

    // Font descriptor for a 0x13 text escape: its number is the descriptor itself (low 7 bits
    // the font, 8192 upper case, 1024 outline), which is why font codes stay below 16383.
    private static int fontForStyle(int style) {
        return style & 16383;
    }
}
