import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // The gap above the view that hidden widgets leave; slot 116 is the key-repeat count.
    private static int hiddenTop;

    /** Handles shortcut keys and moves the focus between widgets. */
    private static void handleNavigation(int keyCode) {
        // Nothing happens while input is locked or when there are no widgets.
        if (!inputLocked && widgetCount > 0) {
            int key = keyCode;
            boolean triggered = false;
            // The navigating flag stays set while focus changes run, and it is cleared on every
            // path that leaves the method after this point.
            navigating = true;
            // Each shortcut entry presses whatever widget has id 0, and any trigger ends
            // navigation for this key after a relayout.
            for (int s = 0; s < effectCount; s++) {
                if (keyMatches(key, 0)) {
                    int shortcutIndex;
                    runItemCommand(shortcutIndex = indexOfId(0), 0, 0);
                    triggered = true;
                }
            }
            navigating = false;
            if (triggered) {
                keyConsumed = true;
                relayout();
                return;
            }
            if (!navigationEnabled) {
                return;
            }
            boolean hadFocus = focusIndex != -1;
            navigating = true;
            if (focusFirst && focusIndex == -1) {
                setFocus(0);
            }
            if (!focusFirst) {
                finishTransition(true);
                if (focusIndex == -1) {
                    updateItem(0);
                }
            }
            boolean handled = false;
            // Activation and arrow moves act only if something already had focus before this key.
            // The first press after no focus only sets up a focus and moves nothing.
            if (hadFocus) {
                // On a type 1 widget, left and right are sent to the widget itself as sub-actions
                // 1 and 2 and are not used for moving focus.
                if (keyMatches(keyCode, 131083)) {
                    runItemCommand(focusIndex, 0, 0);
                    handled = true;
                } else if (focusIndex != -1 && widgets[focusIndex].type == 1) {
                    if (keyMatches(keyCode, 131076)) {
                        runItemCommand(focusIndex, 1, 0);
                        handled = true;
                    } else if (keyMatches(keyCode, 131078)) {
                        runItemCommand(focusIndex, 2, 0);
                        handled = true;
                    }
                }
                if (!handled) {
                    int moveX = 0;
                    int moveY = 0;
                    if (keyMatches(keyCode, 131076) && horizontalNavigation) {
                        moveX--;
                    }
                    if (keyMatches(keyCode, 131078) && horizontalNavigation) {
                        moveX++;
                    }
                    if (keyMatches(keyCode, 131072)) {
                        moveY--;
                    }
                    if (keyMatches(keyCode, 131074)) {
                        moveY++;
                    }
                    if (moveX != 0 || moveY != 0) {
                        int dy = moveY;
                        int dx = moveX;
                        int best = -1;
                        int focusX;
                        int focusY;
                        int focusWidth;
                        int focusHeight;
                        if (focusIndex != -1) {
                            focusX = getItemX(focusIndex);
                            focusY = getItemY(focusIndex);
                            focusWidth = widgets[focusIndex].width;
                            focusHeight = widgets[focusIndex].height;
                        } else {
                            focusX = 0;
                            focusY = 0;
                            focusHeight = 1;
                            focusWidth = 1;
                        }
                        // The four hidden gaps are reset before every move so values from an
                        // earlier layout never carry over.
                        hiddenLeft = 0;
                        hiddenRight = 0;
                        hiddenBottom = 0;
                        hiddenTop = 0;
                        // measure how far fixed widgets reach outside the view
                        for (int i = 0; i < widgetCount; i++) {
                            if (widgets[i].fixed && widgets[i].visible) {
                                int x = getWidgetX(i);
                                int y = getWidgetY(i);
                                int width = widgets[i].width;
                                if (y + widgets[i].height > boundsTop && y < boundsBottom) {
                                    if (x < viewX && x > boundsLeft) {
                                        int gap;
                                        if ((gap = x - boundsLeft) > hiddenLeft) {
                                            hiddenLeft = gap;
                                        }
                                    } else {
                                        int gap;
                                        if (x > viewX + viewWidth && x < boundsRight && (gap = boundsRight - x) > hiddenRight) {
                                            hiddenRight = gap;
                                        }
                                    }
                                }
                                if (x + width > boundsLeft && x < boundsRight) {
                                    if (y < viewY && y > boundsTop) {
                                        int gap;
                                        if ((gap = y - boundsTop) > hiddenTop) {
                                            hiddenTop = gap;
                                        }
                                    } else {
                                        int gap;
                                        if (y > viewY + viewHeight && y < boundsBottom && (gap = boundsBottom - y) > hiddenBottom) {
                                            hiddenBottom = gap;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < widgetCount; i++) {
                            if (i != focusIndex && widgets[i].enabled) {
                                int candidateX = getItemX(i);
                                int candidateY = getItemY(i);
                                int candidateWidth = widgets[i].width;
                                int candidateHeight = widgets[i].height;
                                // In vertical-only mode both rectangles collapse to width 1 at x
                                // 0, so horizontal position has no effect on which widget is
                                // chosen.
                                if (autoMoving) {
                                    best = chooseItemFocus(0, dy, 0, focusY, 1, focusHeight, 0, candidateY, 1, candidateHeight, i, best);
                                } else {
                                    best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight, candidateX, candidateY,
                                            candidateWidth, candidateHeight, i, best);
                                }
                                if (wrapNavigation) {
                                    // also consider the copies wrapped around the content edges
                                    if (dy > 0) {
                                        // Bit 0x2000000 asks getNavY for the copy shifted by four
                                        // times the content height, so moving down past the last
                                        // row can reach the top again.
                                        candidateY = getItemY(i | 0x2000000);
                                        best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight, candidateX, candidateY,
                                                candidateWidth, candidateHeight, i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        // Bit 0x1000000 asks for the copy shifted the other way,
                                        // used only when moving up.
                                        candidateY = getItemY(i | 0x1000000);
                                        best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight, candidateX, candidateY,
                                                candidateWidth, candidateHeight, i | 0x1000000, best);
                                    }
                                    // Horizontal wrap copies are only tried when horizontal
                                    // movement is allowed, which matches the dx guards above.
                                    if (horizontalNavigation) {
                                        if (dx < 0) {
                                            best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight,
                                                    getItemX(i | 0x4000000), candidateY, candidateWidth, candidateHeight,
                                                    i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight,
                                                    getItemX(i | 0x8000000), candidateY, candidateWidth, candidateHeight,
                                                    i | 0x8000000, best);
                                        }
                                    }
                                }
                            }
                        }
                        if (best != -1) {
                            // The wrap bits are masked off so the focus stores a plain widget
                            // index, even when the winner was a wrapped copy.
                            setFocus(best & 0xf0ffffff);
                        }
                    }
                }
            }
            navigating = false;
            return;
        }
    }

    /** Eases from start to end over duration, clamped to the range between them. */
    private static int easeOut(int start, int end, int time, int duration) {
        // Times before the start return start, and times past duration return end, so a later step
        // never divides by a duration smaller than time. A duration of zero with time exactly zero
        // still reaches the division.
        if (time < 0) {
            return start;
        }
        if (time > duration) {
            return end;
        }
        int value;
        // Blend weight is t*(2-t) in 8.8 fixed point with t = time/duration, so motion slows
        // toward the end. Example: start 0, end 100, time 5, duration 10 gives weight
        // 5*(-128+512)>>8 = 7, and (0*3 + 100*7)/10 = 70.
        if ((value = (start * (duration - (time * (-(time << 8) / duration + 512) >> 8))
                + end * (time * (-(time << 8) / duration + 512) >> 8)) / duration)
                < (start < end ? start : end)) {
            value = start < end ? start : end;
        }
        if (value > (start > end ? start : end)) {
            value = start > end ? start : end;
        }
        return value;
    }

    private static int getFocusedId() {
        if (focusIndex == -1) {
            return -1;
        }
        return widgets[focusIndex].id;
    }

    private static int indexOfId(int id) {
        for (int i = 0; i < widgetCount; i++) {
            if (widgets[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void moveToBack(int id) {
        int depth = Integer.MAX_VALUE;
        int index;
        if ((index = indexOfId(id)) != -1) {
            // The depth is set before the comparison, so the comparison always fails and
            // resortWidget is never reached.
            widgets[index].depth = depth;
            if (depth > widgets[index].depth) {
                resortWidget(index);
            }
        }
    }

    /** Moves the entry at position further back in the draw order until the depths are sorted. */
    private static void sinkInOrder(int position) {
        int widgetIndex = drawOrder[position];
        int end;
        // Scans forward past entries whose depth is not greater than this widget's depth. Equal
        // depths are passed over, so the widget ends up after its equals.
        for (end = position + 1; end < widgetCount && widgets[widgetIndex].depth >= widgets[drawOrder[end]].depth; end++) {}
        for (int k = position; k < end - 1; k++) {
            drawOrder[k] = drawOrder[k + 1];
        }
        // The widget is placed in the last slot that was passed, which keeps drawOrder sorted by
        // ascending depth for its part of the list.
        drawOrder[end - 1] = widgetIndex;
    }

    /**
     * Does nothing if the index is not in drawOrder.
     */
    private static void resortWidget(int index) {
        for (int i = 0; i < widgetCount; i++) {
            if (drawOrder[i] == index) {
                sinkInOrder(i);
                return;
            }
        }
    }

    /** Adds a copy of the template widget, positioned according to its anchor and the given alignment. */
    private static void addWidget(Widget widget, int align, boolean fixed) {
        widget.baseX = widget.x;
        widget.baseY = widget.y;
        widget.align = align;
        int alignment = widget.align;
        int anchor = widget.anchor;
        int shiftX = 0;
        int shiftY = 0;
        // Without anchor bit 0x10, shiftX counts half-widths: 2 puts the reference at the far edge
        // and 1 centres it. Anchor bit 8 negates the shift because x is measured from the right
        // edge.
        if ((anchor & 0x10) == 0) {
            if ((alignment & 8) != 0) {
                shiftX = 2;
            }
            if ((alignment & 1) != 0) {
                shiftX = 1;
            }
            if ((anchor & 8) != 0) {
                shiftX = -shiftX;
            }
        } else {
            // With anchor bit 0x10 (centred), alignment moves the widget half its width one way or
            // the other. Bit 8 is checked last, so it wins if both bits are set.
            if ((alignment & 4) != 0) {
                shiftX = 1;
            }
            if ((alignment & 8) != 0) {
                shiftX = -1;
            }
        }
        // The vertical rules mirror the horizontal ones. Anchor bit 2 flips the direction, and
        // anchor bit 0x20 marks centring.
        if ((anchor & 0x20) == 0) {
            if ((alignment & 0x20) != 0) {
                shiftY = 2;
            }
            if ((alignment & 2) != 0) {
                shiftY = 1;
            }
            if ((anchor & 2) != 0) {
                shiftY = -shiftY;
            }
        } else {
            if ((alignment & 0x10) != 0) {
                shiftY = 1;
            }
            if ((alignment & 0x20) != 0) {
                shiftY = -1;
            }
        }
        // Example: width 40 and shiftX 1 gives 40>>1 = 20, so a base x of 100 becomes 80.
        widget.x = widget.baseX - (shiftX * widget.width >> 1);
        widget.y = widget.baseY - (shiftY * widget.height >> 1);
        // The template is copied, not stored, so the caller may reuse it. The widgets and
        // drawOrder arrays must have room for one more entry.
        widgets[widgetCount] = new Widget();
        widgets[widgetCount].eventTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            // Every event slot starts at Integer.MIN_VALUE, meaning the event has never happened,
            // so elapsed-time checks see it as long past.
            widgets[widgetCount].eventTimes[i] = Integer.MIN_VALUE;
        }
        Widget copy = widgets[widgetCount];
        copy.type = widget.type;
        copy.id = widget.id;
        copy.index = widget.index;
        copy.anchor = widget.anchor;
        copy.align = widget.align;
        copy.x = widget.x;
        copy.y = widget.y;
        copy.width = widget.width;
        copy.height = widget.height;
        copy.text = widget.text;
        copy.actionFlags = widget.actionFlags;
        copy.toggled = widget.toggled;
        copy.selected = widget.selected;
        if (widget.data == null) {
            copy.data = null;
        } else {
            // The data array is copied element by element, so the copy never shares it with the
            // template.
            copy.data = new int[widget.data.length];
            for (int i = 0; i < widget.data.length; i++) {
                copy.data[i] = widget.data[i];
            }
        }
        widgets[widgetCount].index = widgetCount;
        widgets[widgetCount].event = -1;
        widgets[widgetCount].enabled = true;
        widgets[widgetCount].visible = true;
        widgets[widgetCount].live = true;
        widgets[widgetCount].depth = 0;
        widgets[widgetCount].held = false;
        // The new entry goes in at the front of drawOrder and is then sunk into place after its
        // create event, with depth 0.
        for (int i = widgetCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = widgetCount;
        widgets[widgetCount].fixed = fixed;
        // Only non-fixed widgets grow the content bounds. These bounds set the wrap span and the
        // hidden-gap limits.
        if (!fixed) {
            int left = getWidgetX(widgetCount);
            int top = getWidgetY(widgetCount);
            int right = left + widget.width;
            int bottom = top + widget.height;
            if (left < boundsLeft) {
                boundsLeft = left;
            }
            if (top < boundsTop) {
                boundsTop = top;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
            }
        }
        // widgetCount is raised before the create event, so the handler can already see the new
        // widget.
        int added = ++widgetCount - 1;
        int createEvent = 6;
        handleEvent(added, createEvent, false);
        sinkInOrder(0);
    }

    private static void releaseWidget(Widget widget) {
        if (widget.data != null) {
            widget.data = null;
        }
        widget.text = null;
        widget.eventTimes = null;
    }

    private static void resetWidgets() {
        for (int i = 0; i < widgetCount; i++) {
            releaseWidget(widgets[i]);
            widgets[i] = null;
        }
        widgetCount = 0;
        focusIndex = -1;
        focusedSprite = -1;
        dialogOpen = false;
        pendingId = 0;
        allowNoFocus = true;
        // widgetCount was set to 0 just above, so this loop never runs.
        if (inputLocked) {
            for (int i = 0; i < widgetCount; i++) {
                int createEvent = 6;
                handleEvent(i, createEvent, false);
            }
        }
        inputLocked = false;
        navigationEnabled = false;
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        horizontalNavigation = true;
        autoMoving = false;
        viewMargin = 0;
        inputMaxLength = 400;
        wrapNavigation = false;
        clipEnabled = false;
        viewX = 0;
        viewY = 0;
        // Layout constants: the view is 240 by 300. getWidgetX and getWidgetY use 120 and 150, the
        // centre of this area.
        viewWidth = 240;
        viewHeight = 300;
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollY = 0;
        scrollX = 0;
        followSelection = false;
        timeUp = false;
        cellOffsetY = 0;
        navigating = false;
        horizontalNavigation = true;
        overlayDrawn = false;
        // The bounds start inverted so the first non-fixed widget added sets all four edges.
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    private static void addButton(int id, String text, int kind, int align, int x, int y, int width, int height) {
        int anchor = 5;
        String label = null;
        Widget widget;
        (widget = new Widget()).type = 0;
        widget.id = id;
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        widget.text = label;
        widget.actionFlags = 1;
        widget.anchor = anchor;
        widget.data = null;
        widget.toggled = false;
        widget.selected = false;
        addWidget(widget, align, false);
    }

    /** Layout x of a widget; the 0x4000000 and 0x8000000 bits select a copy wrapped to the left or right. */
    private static int getWidgetX(int ref) {
        int span = boundsRight - boundsLeft;
        int shift = 0;
        if ((ref & 0x4000000) != 0) {
            // The wrap shift is four times the content span, not one span.
            shift = -span << 2;
        }
        if ((ref & 0x8000000) != 0) {
            shift = span << 2;
        }
        int index = ref & 0xf0ffffff;
        int width = widgets[index].width;
        // Anchor bit 4 measures x from the left and bit 0x10 centres it on 120. Otherwise x is
        // measured inward from the right edge at 240.
        if ((widgets[index].anchor & 4) != 0) {
            return widgets[index].x + shift;
        }
        if ((widgets[index].anchor & 0x10) != 0) {
            return 120 + widgets[index].x - (width >> 1) + shift;
        }
        return 240 - widgets[index].x + shift;
    }

    /** Layout y of a widget; the 0x1000000 and 0x2000000 bits select a copy wrapped above or below. */
    private static int getWidgetY(int ref) {
        int span = boundsBottom - boundsTop;
        int shift = 0;
        if ((ref & 0x1000000) != 0) {
            shift = -span << 2;
        }
        if ((ref & 0x2000000) != 0) {
            shift = span << 2;
        }
        int index = ref & 0xf0ffffff;
        int height = widgets[index].height;
        // Anchor bit 1 measures y from the top and bit 0x20 centres it on 150. Otherwise y is
        // measured upward from 300.
        if ((widgets[index].anchor & 1) != 0) {
            return widgets[index].y + shift;
        }
        if ((widgets[index].anchor & 0x20) != 0) {
            return 150 + widgets[index].y - (height >> 1) + shift;
        }
        return 300 - widgets[index].y + shift;
    }

    private static int getScreenX(int ref) {
        int index = ref & 0xf0ffffff;
        // Fixed widgets ignore scrolling, and all other widgets are shifted by the current scroll.
        if (!widgets[index].fixed) {
            return getWidgetX(index) + getLeftScrollPos();
        }
        return getWidgetX(index);
    }

    private static int getScreenY(int ref) {
        int index = ref & 0xf0ffffff;
        if (!widgets[index].fixed) {
            return getWidgetY(index) + getRightScrollPos();
        }
        return getWidgetY(index);
    }

    private static void focusById(int id) {
        // An id of -1 clears the focus, then the id lookup runs anyway and usually finds nothing.
        if (id == -1) {
            setFocus(-1);
        }
        int index;
        if ((index = indexOfId(id)) != -1) {
            setFocus(index);
        }
    }

    private static void setFocus(int index) {
        // Clearing the focus is refused unless allowNoFocus is set, and disabled widgets can never
        // take the focus.
        if (index == -1 && !allowNoFocus) {
            return;
        }
        if (index != -1 && !widgets[index].enabled) {
            return;
        }
        if (focusIndex != index) {
            // focusIndex is updated before the events are sent, so the blur handler for the old
            // widget already sees the new focus. Event 5 means blur and event 4 means focus.
            int previous = focusIndex;
            focusIndex = index;
            int blurEvent = 5;
            handleEvent(previous, blurEvent, false);
            int focused = focusIndex;
            int focusEvent = 4;
            handleEvent(focused, focusEvent, false);
        }
        if (index != -1) {
            // The focused widget is moved within the draw order even when it was already focused.
            resortWidget(index);
        }
    }

    private static void fireEvent(int index, int event) {
        handleEvent(index, event, false);
    }

    private static void handleEvent(int index, int event, boolean flag) {
        // Events are dropped while input is locked or for a negative index. A disabled widget
        // receives only event 7.
        if (!inputLocked && index >= 0) {
            if (!widgets[index].enabled && event != 7) {
                return;
            }
            keyConsumed = true;
            if (event == 1) {
                keyForwarded = true;
            }
            widgets[index].event = event;
            widgets[index].eventTime = animTick;
            // Event codes start at 1 and index eventTimes at event minus 1, so codes must lie
            // between 1 and 12.
            widgets[index].eventTimes[event - 1] = animTick;
            switch (event) {
                case 1:
                    if ((widgets[index].actionFlags & 1) != 0) {
                        int id = widgets[index].id;
                        int found = indexOfId(id);
                        if (found < -1 || widgets[found].enabled) {
                            // These three ids clear every widget before changing screens. The
                            // lookups of widgets[found] that follow then read a slot that has just
                            // been nulled.
                            if (id == 268435456) {
                                resetWidgets();
                                showScreen(11, true);
                            } else if (id == 268435457) {
                                resetWidgets();
                                showScreen(12, true);
                            } else if (id == 268435458) {
                                resetWidgets();
                                showScreen(10, true);
                            }
                            if (widgets[found].type == 1) {
                                snapScroller(found);
                            }
                            int buttonId = id;
                            if (currentScreen() == 2144) {
                                if (buttonId == 1) {
                                    decrementItem(0);
                                    actionDone = false;
                                } else {
                                    if (buttonId != 2) {
                                        if (buttonId == 0) {
                                            setHighlightDisabled(buttonId);
                                        }
                                        break;
                                    }
                                    incrementItem(0);
                                    actionDone = false;
                                }
                            } else if (currentScreen() != 2160 && currentScreen() != 2161) {
                                if (currentScreen() == 2096) {
                                    if (buttonId == 1) {
                                        decrementItem(6);
                                    } else if (buttonId == 2) {
                                        incrementItem(6);
                                    }
                                    if (buttonId == 3) {
                                        decrementItem(0);
                                    } else if (buttonId == 4) {
                                        incrementItem(0);
                                    } else if (buttonId == 0) {
                                        beginLevel();
                                    }
                                    // On screen 2096, every click ends with the focus cleared.
                                    focusById(-1);
                                    break;
                                }
                                handleAction(buttonId);
                            } else {
                                if (currentScreen() == 2161) {
                                    playSound(5, 1, 1);
                                    popScreen();
                                } else if (buttonId == 1) {
                                    decrementItem(0);
                                } else {
                                    if (buttonId != 2) {
                                        // A slot is loaded only if it is below 2, not yet used,
                                        // and no load is already running.
                                        if (buttonId == 0 && currentSlot < 2 && !isSlotUnlocked(currentSlot) && !busy) {
                                            checkSlotName(currentSlot);
                                        }
                                        break;
                                    }
                                    incrementItem(0);
                                }
                            }
                        }
                        return;
                    }
                    break;
                case 2:
                    return;
                case 3:
                    return;
                case 6:
                    return;
                case 9:
                    {
                        setWidgetHeld(widgets[index].id, false);
                        int id = widgets[index].id;
                        if (currentScreen() == 2144) {
                            setHighlightDisabled(id);
                        }
                        if (currentScreen() == 2096) {
                            if (id == 0) {
                                focusById(-1);
                            }
                        }
                        break;
                    }
                case 10:
                    setWidgetHeld(widgets[index].id, true);
                    return;
                default:
                    return;
            }
            return;
        }
    }

    private static void setWidgetHeld(int id, boolean held) {
        int index;
        if ((index = indexOfId(id)) != -1) {
            widgets[index].held = held;
            if (held) {
                widgets[index].dragX = 0;
                widgets[index].dragY = 0;
            }
            if (widgets[index].type == 1) {
                Widget widget = widgets[index];
                if (held) {
                    // data[12] records the drag state and data[5] records the scroll position at
                    // grab time. Both require a data array of at least 13 entries on type 1
                    // widgets.
                    widget.data[12] = 1;
                    // held is cleared while the position is read, then set again, so
                    // getScrollPosition sees the widget as not held.
                    widget.held = false;
                    widget.data[5] = getItemOffset(index);
                    widget.held = true;
                    return;
                }
                // When the widget is released, any update that was put off during the hold is
                // applied once, then cleared.
                if (pendingId != 0) {
                    setScrollTarget(pendingId, true);
                    pendingId = 0;
                }
                boolean wasDragged = widget.data[12] != 0;
                widget.data[12] = 0;
                // A release without dragging snaps the scroller. After a drag the scroller is left
                // where it is.
                if (!wasDragged) {
                    snapScroller(index);
                }
            }
        }
    }

    // Stops key repeat, so a fired shortcut acts once per press
    private static void relayout() {
        heldKey = 0;
    }

    // Snaps strip widget index to its nearest whole item (1024 per item) with the usual eased move
    private static void snapScroller(int index) {
        setItemIndex(index, getItemOffset(index) + 512 >> 10);
    }
}
