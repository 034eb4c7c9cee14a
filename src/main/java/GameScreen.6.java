import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   private static void drawTextBox(int font, int x, int y, int scroll) {
      if (!mapLoaded) {
         return;
      }
      int savedColor = graphics.getColor();
      int defaultFont = font;
      int index = 0;
      int oldClipX = clipX;
      int oldClipY = clipY;
      int oldClipWidth = clipWidth;
      int oldClipHeight = clipHeight;
      int clipRight = oldClipX + oldClipWidth;
      int clipBottom = oldClipY + oldClipHeight;
      int top;
      // The clip band starts one pixel above y and spans the box height minus twice the top
      // padding (textY - boxY), plus two pixels of slack.
      int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
      int left = oldClipX < 0 ? 0 : oldClipX;
      int upper = top > oldClipY ? top : oldClipY;
      // Clip is intersected with the caller's clip and the 240-pixel screen width, so text never
      // spills outside either; the old clip is restored at the end.
      setClipRect(left, upper, (240 < clipRight ? 240 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
      // text runs take 6 entries (start, length, x, y, -, height); a negative entry switches font or colour
      while (index < commandCount) {
         if (commandStream[index] >= 0) {
            int lineY;
            // A run is drawn only if any part of it is inside the view; runs are sorted by y, so
            // the first one fully below the view ends the loop.
            if ((lineY = commandStream[index + 3] - scroll) > -commandStream[index + 5] && lineY <= activeTab) {
               int drawY = lineY + y;
               int drawX = x + commandStream[index + 2];
               short start = commandStream[index];
               drawString(font, playerName.substring(start, start + commandStream[index + 1]), drawX, drawY, 20);
            } else if (lineY >= 0) {
               break;
            }
            index += 6;
            continue;
         }
         int code;
         // Codes below 16383 select a font (0 restores the font passed in); codes from 16383 up
         // select a colour, with 0 restoring the colour in effect on entry.
         if ((code = -commandStream[index] - 1) < 16383) {
            font = code == 0 ? defaultFont : fontForStyle(code);
         } else {
            code -= 16383;
            int color;
            if (code == 0) {
               color = savedColor;
            } else {
               color = code == 3 ? 14191616 : code == 4 ? 16761650 : code == 1 ? 16777215 : 16743282;
            }
            graphics.setColor(color);
         }
         index++;
      }
      // widgets take 4 entries (type, x, y, height)
      for (int widget = 0; widget < pageCount; widget += 4) {
         int widgetY;
         // Widgets are also sorted by y: the first widget starting below the view stops the loop,
         // while ones scrolled above are skipped.
         if ((widgetY = keyStates[widget + 2] - scroll) >= -keyStates[widget + 3] && widgetY < activeTab) {
            int drawX = x + keyStates[widget + 1];
            short type = keyStates[widget];
            int drawY = widgetY + y;
            switch (type) {
               case 1:
                  // Unless rawValues is set, the value is scaled by a 12-bit fixed-point factor: a
                  // factor of 4096 leaves it unchanged, 2048 halves it.
                  drawString(3, getLocalizedCoins(rawValues ? bonusValue : bonusValue * progressRatio(200, 1800) >> 12), drawX + levelResult, drawY, 24);
                  break;
               case 2:
                  {
                     int score = rawValues ? getLockRate() : getLockRate() * progressRatio(2000, 500) >> 12;
                     drawString(3, replacePlaceholder(texts[205], "" + score, 1), drawX + buttonX, drawY,
                           24);
                     break;
                  }
               case 3:
                  {
                     int amount = rawValues ? amountValue : amountValue * progressRatio(2000, 500) >> 12;
                     drawString(3, "" + amount, drawX + bonusTimer2, drawY, 24);
                     break;
                  }
               case 5:
                  drawString(3, "" + turnCounter, drawX, drawY, 20);
                  break;
               case 6:
                  drawString(3, "" + characterTable[levelIndex2], drawX + actionTimer2, drawY, 24);
                  break;
               case 7:
                  {
                     // In count mode 2 one fewer item is reported as remaining than in other
                     // modes.
                     int remaining = drawCount == 2 ? levelCount() - repeatCount - 1 : levelCount() - repeatCount;
                     drawString(3, "" + remaining, drawX, drawY, 20);
                     break;
                  }
               case 8:
                  drawString(3, formatTime(rightOwned), drawX, drawY, 20);
                  break;
               case 9:
                  drawString(3, getLocalizedCoins(pushRemaining), drawX, drawY, 20);
                  break;
               case 10:
                  drawString(3, "" + (levelIndex2 + 1), drawX, drawY, 20);
                  break;
               case 11:
                  drawFrame(798, drawX, drawY + 9, 20, 0);
                  break;
               case 12:
                  drawFrame(799, drawX, drawY + 9, 20, 0);
                  break;
               case 15:
                  {
                     int icon = resultsFinished ? 803 : 802;
                     // On screen 2150 the active icon is always shown, whatever iconActive says.
                     if (currentScreen() == 2150) {
                        icon = 803;
                     }
                     if (doubleScore) {
                        drawFrame(icon, drawX, drawY + 4, 20, 0);
                     }
                     break;
                  }
               case 16:
                  drawString(3, getLocalizedCoins(rawValues ? maxLineWidth : maxLineWidth * progressRatio(2500, 250) >> 12), drawX + boardOffset, drawY, 24);
                  break;
               case 18:
                  drawString(3, getLocalizedCoins(boardScratch[gameMode]), drawX, drawY, 20);
                  break;
               case 20:
                  {
                     int icon = -1;
                     if (dragType == 9) {
                        icon = 6;
                     } else if (dragType == 10) {
                        icon = 12;
                     } else if (dragType == 11) {
                        icon = 16;
                     } else if (dragType == 12) {
                        icon = 820;
                     } else if (dragType == 13) {
                        icon = 15;
                     }
                     if (icon > -1) {
                        drawFrame(icon, drawX, drawY, 20, 0);
                     }
                     break;
                  }
               case 21:
                  {
                     // The five layers are drawn back to front at the same spot, shifted 8 pixels
                     // left of the widget position; the last two layers depend on iconVariant.
                     int spriteX = drawX - 8;
                     drawAnchored(494, spriteX, drawY, 20, 0);
                     drawAnchored(502, spriteX, drawY, 20, 0);
                     drawAnchored(493, spriteX, drawY, 20, 0);
                     drawAnchored(497 + scrollOffsetX, spriteX, drawY, 20, 0);
                     drawAnchored(505 + scrollOffsetX, spriteX, drawY, 20, 0);
                     break;
                  }
               case 61:
                  drawFrame(6, drawX, drawY, 20, 0);
                  break;
               case 62:
                  drawFrame(12, drawX, drawY, 20, 0);
                  break;
               case 63:
                  drawFrame(16, drawX, drawY, 20, 0);
                  break;
               case 64:
                  drawFrame(820, drawX, drawY, 20, 0);
                  break;
               case 65:
                  drawFrame(15, drawX, drawY, 20, 0);
                  break;
               case 66:
                  drawFrame(14, drawX, drawY, 20, 0);
                  break;
               case 67:
                  drawFrame(13, drawX, drawY, 20, 0);
                  break;
               case 68:
                  drawFrame(17, drawX, drawY, 20, 0);
                  break;
               default:
                  break;
            }
         } else if (widgetY >= 0) {
            break;
         }
      }
      setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      graphics.setColor(savedColor);
   }

   private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean save) {
      // Wrapping uses the box size less padding on both sides, so padX 4 on a 100-wide box wraps
      // at 92 pixels.
      wrapTextPages(font, text, width - (padX << 1), height - (padY << 1), save);
      boxX = x + padX;
      boxY = y + padY;
      boxWidth = width - (padX << 1);
      boxHeight = height - (padY << 1);
      textX = boxX;
      textY = boxY;
      int contentHeight;
      if ((contentHeight = lastKeyCode) < boxHeight) {
         // Text shorter than the box is centred vertically by default: 40 pixels of text in a
         // 100-pixel box starts 30 pixels down.
         textY += boxHeight - contentHeight >> 1;
      }
      if (align != 0) {
         // Align bits 4 and 8 shrink the box to the text height, and only do so when
         // verticalAlignMode is 1: both bits centre, 4 alone pins to the bottom, 8 alone to the
         // top.
         if (alignMode == 1) {
            int spareHeight = height - (padY << 1) - contentHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               boxY += spareHeight >> 1;
               boxHeight -= spareHeight;
            } else if ((align & 4) != 0) {
               boxY = textY = boxY + boxHeight - contentHeight;
               boxHeight = contentHeight;
            } else if ((align & 8) != 0) {
               textY = boxY;
               boxHeight = contentHeight;
            }
         }
         int spareWidth = width - (padX << 1) - itemIndex;
         // Align bits 1 and 2 shrink the box width to the text: both bits centre it, bit 1 alone
         // trims half the spare width from the left, bit 2 alone trims half from the right.
         if ((align & 1) != 0 && (align & 2) != 0) {
            boxX += spareWidth >> 1;
            boxWidth -= spareWidth;
         } else if ((align & 1) != 0) {
            boxX += spareWidth >> 1;
            boxWidth -= spareWidth >> 1;
         } else if ((align & 2) != 0) {
            boxWidth -= spareWidth >> 1;
         }
      }
      // Padding is added back after alignment so the box covers the padded area while textX/textY
      // stay at the inner origin.
      boxX -= padX;
      boxY -= padY;
      boxWidth += padX << 1;
      boxHeight += padY << 1;
      textFont = font;
      currentPage = 0;
      if (save) {
         savedBoxX = boxX;
         savedBoxY = boxY;
         savedBoxWidth = boxWidth;
         savedBoxHeight = boxHeight;
         savedMenuSelection = textX;
         savedMenuScroll = textY;
      }
   }

   private static boolean scrollPage(int direction) {
      // scrollPosition is in 22.10 fixed point (pixels << 10). Moving back while part-way into a
      // page and not already scrolling first snaps to the start of the current page instead of
      // going back a page.
      if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrollDone()) {
         startScroll(250, -(scrollPos - (levelData[currentPage] << 10)));
         return true;
      }
      // Paging past either end clamps currentPage and returns false without scrolling.
      if (direction == 2 && ++currentPage > lastPage) {
         currentPage = lastPage;
         return false;
      }
      if (direction == 4 && --currentPage < 0) {
         currentPage = 0;
         return false;
      }
      startScroll(250, (levelData[currentPage] << 10) - scrollPos);
      return true;
   }

   private static void moveText(int newX, int newY) {
      // The box keeps its offset from the text, so moving one moves both.
      int deltaX = newX - textX;
      int deltaY = newY - textY;
      textX = newX;
      textY = newY;
      boxX += deltaX;
      boxY += deltaY;
   }

   private static String editText(String title, String initial, int inputMode, int inputLimit) {
      // The title, mode and limit arguments do not affect the input; length is always capped at
      // 25.
      inputMaxLength = 25;
      inputChars = loadBlock(0, 0, 51, (byte[]) null);
      keyCharOffsets = loadBlock(0, 51, 11, (byte[]) null);
      leftSoftKey = 12;
      if (initial == null) {
         inputText = "";
      } else {
         inputText = initial;
      }
      charIndex = 0;
      textInputMode = true;
      inputDone = false;
      rightSoftKey = -1;
      lastDigitTime = currentTime;
      // Normal gameplay is suspended while editing and restored on return.
      boolean wasActive = gameStarted;
      gameStarted = false;
      resetKeys();
      needsRepaint = true;
      // This runs its own frame loop and blocks until input finishes or gameThread is cleared; a
      // null gameThread ends it at once, even while paused.
      while (!inputDone && gameThread != null) {
         while (isHidden2) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {}
            if (gameThread == null) {
               break;
            }
         }
         processKeys();
         updateTiming();
         if (gameThread == null) {
            break;
         }
         do {
            instance.requestRepaint();
            repaintRequested = false;
            try {
               Thread.yield();
            } catch (Exception e) {}
         } while (!paintDone || repaintRequested);
         needsRepaint = false;
      }
      inputChars = null;
      keyCharOffsets = null;
      textInputMode = false;
      gameStarted = wasActive;
      return inputText;
   }

   private static int glyphIndex(int font, char ch) {
      // layoutTable from 48 holds per-font start offsets for fonts 3 and up; the next font's start
      // bounds the current font's glyph range.
      for (int i = 0; i < gameData[48 + (font + 1 - 3)] - gameData[48 + (font - 3)]; i++) {
         if (gameData[54 + (gameData[48 + (font - 3)] + i)] == ch) {
            return i;
         }
      }
      // A character not in the font maps to glyph 0.
      return 0;
   }

   private static void drawBitmapString(int font, String text, int x, int y) {
      for (int i = 0; i < text.length(); i++) {
         int glyph = glyphIndex(font, text.charAt(i));
         short image;
         // Image entries are stored plus one, so 0 means the glyph has no image; the pen still
         // advances.
         if ((image = gameData[2675 + (gameData[2669 + (font - 3)] + glyph)]) > 0) {
            drawFrame(image - 1, x + compressedData[1290 + (gameData[36 + (font - 3)] + glyph)], y + compressedData[2580 + (gameData[42 + (font - 3)] + glyph)], 20,
                  0);
         }
         x += compressedData[0 + (gameData[30 + (font - 3)] + glyph)];
      }
   }

   private static int abs(int value) {
      if (value < 0) {
         return -value;
      }
      return value;
   }

   private static int interpolate(int from, int to, int step, int steps) {
      if (step < 0) {
         return from;
      }
      if (step > steps) {
         return to;
      }
      // Linear blend clamped to the ends: from 0 to 100 at step 1 of 4 gives 25.
      return (from * (steps - step) + to * step) / steps;
   }

   private static int nextRandom() {
      if (random == null) {
         random = new Random();
      }
      // Masking the sign bit keeps the result in 0..2^31-1.
      return random.nextInt() & 0x7fffffff;
   }

   private static String groupDigits(String digits, String separator) {
      StringBuffer buffer = new StringBuffer();
      int length;
      // The first group holds length % 3 digits so the rest come in threes: "1234567" with ","
      // gives "1,234,567". A leading minus sign counts as a digit, so -123 becomes "-,123".
      int pos = (length = digits.length()) % 3;
      buffer.append(digits.substring(0, pos));
      for (; pos < length; pos += 3) {
         if (pos > 0) {
            buffer.append(separator);
         }
         buffer.append(digits.substring(pos, pos + 3));
      }
      return buffer.toString();
   }

   private static String formatNumber(int value, String separator) {
      return groupDigits("" + value, separator);
   }

   private static void tileImage(int image, int x, int y, int width, int height) {
      int oldClipX = clipX;
      int oldClipY = clipY;
      int oldClipWidth = clipWidth;
      int oldClipHeight = clipHeight;
      setClipRect(x, y, width, height);
      int tileWidth = getImageWidth(image);
      int tileHeight = getImageHeight(image);
      // Tiles overlap the right and bottom edges; the clip cuts them off.
      for (int rowY = y; rowY < y + height; rowY += tileHeight) {
         for (int colX = x; colX < x + width; colX += tileWidth) {
            drawFrame(image, colX, rowY, 20, 0);
         }
      }
      setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
      if (x < 240 && x + width >= 0 && y < 300 && y + height >= 0 && width >= 0 && height >= 0) {
         int stepHeight;
         // Band height rounds up by one pixel so fractional steps leave no gaps between bands.
         int bandHeight = ((stepHeight = (height << 8) / steps) >> 8) + 1;
         int red = topColor >> 16 & 0xff;
         int green = topColor >> 8 & 0xff;
         int blue = topColor & 0xff;
         int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
         int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
         int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
         int redFixed = red << 8;
         int greenFixed = green << 8;
         int blueFixed = blue << 8;
         // positions and colour channels are kept in 8.8 fixed point
         for (int bandY = y << 8; bandY < y + height << 8; bandY += stepHeight) {
            // Drawing stops at the 300-pixel screen bottom.
            if (bandY >> 8 >= 300) {
               return;
            }
            graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
            graphics.fillRect(x, bandY >> 8, width, bandHeight);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
         }
      }
   }

   private static void stopMusic() {
      stopAllSounds();
      musicId = -1;
      sceneLoadRequested = false;
   }

   private static void playMusic(int id, int loops) {
      // Asking for the track already playing does nothing, so it is not restarted.
      if (musicId != id) {
         stopMusic();
         musicId = id;
         musicLoopCount = loops;
         resumeMusic();
      }
   }

   private static void playEffect(int id) {
      playSound(id, 1, 1);
   }

   private static void resumeMusic() {
      if (musicId != -1) {
         playSound(musicId, 200, musicLoopCount);
      }
   }

   private static void returnToMainMenu() {
      clearPanels();
      if (playType != 1) {
         stopMusic();
      }
      int mainMenu = 2000;
      showScreen(mainMenu, true);
      sceneFinished = false;
   }

   private static void drawMenuBackground() {
      paintElement(1000, 1001, 0, 0, 240, 300);
      if (leftGap == 0 && !locked) {
         int titleFont = 8196;
         // Menu entries take 4 shorts in layoutTable from 2545: type, option index, unused here,
         // text index. Type 4 is an on/off option and shows texts[9] or texts[10].
         int entry = menuItems[selectedItem] << 2;
         short option = gameData[2545 + (entry + 1)];
         StringBuffer buffer = new StringBuffer();
         buffer.append(texts[gameData[2545 + (entry + 3)]]);
         if (gameData[entry + 2545] == 4) {
            buffer.append(" : ");
            buffer.append(flags[option] != 0 ? texts[9] : texts[10]);
         }
         int width = stringWidth2(titleFont, buffer.toString());
         int top = cellOffsetY;
         int left = 120 - width / 2;
         int height = cellOffsetY + getFontHeight(titleFont) - top;
         int headerBottom = headerHeight();
         // The title is clipped between the header and the bottom bar, which is at least 36 pixels
         // high.
         setClipRect(0, headerBottom, 240, 300 - max(getFontHeight(3), 36) - headerBottom);
         paintElement(1000, 1002, left, top, width, height);
         setClipRect(0, 0, 240, 300);
         drawMenuList();
      }
   }

   private static int headerHeight() {
      if (locked) {
         return 18;
      }
      return getElementOffset(100, headerVisible && headerIndex >= 0 ? headerHeights[headerIndex] : 0);
   }

   private static int menuTop() {
      return max(getFontHeight(8196) + 15, 47);
   }

   private static void openScreen(int screen) {
      showScreen(screen, true);
   }

   private static void showScreen(int screen, boolean clearStack) {
      if (clearStack) {
         screenStackSize = 0;
      } else {
         // Without clearing, the top screen is replaced rather than stacked.
         screenStackSize--;
      }
      pushScreen(screen);
   }

   private static void pushScreen(int screen) {
      // No bounds check: the caller must not push past the length of screenStack.
      sceneObjectList[screenStackSize++] = screen;
      screenTimer = 0;
      resetScreenState();
      // Screen 2161 keeps the current selection when entered.
      if (screen != 2161) {
         resetWidgets();
      }
      setupScreen(screen, false);
   }

   private static void popScreen() {
      // Returning to screen 2160 keeps its selection; re-entry passes true so the screen knows it
      // is being returned to.
      screenStackSize--;
      screenTimer = 0;
      resetScreenState();
      if (currentScreen() != 2160) {
         resetWidgets();
      }
      setupScreen(currentScreen(), true);
   }

   private static int currentScreen() {
      // An empty stack reports -1.
      if (screenStackSize <= 0) {
         return -1;
      }
      return sceneObjectList[screenStackSize - 1];
   }

   private static int previousScreen() {
      if (screenStackSize <= 1) {
         return -1;
      }
      return sceneObjectList[screenStackSize - 2];
   }

   private static int fixedMul(int a, int b) {
      // Each operand loses 6 fractional bits before multiplying, trading precision for overflow
      // room: 4096 × 4096 gives 64 × 64 = 4096.
      return (a >> 6) * (b >> 6);
   }

   // two 16-bit values packed in one int: even index is the high half, odd index the low half
   private static int unpackHalf(int packed, int index) {
      if ((index & 1) == 0) {
         return packed >> 16;
      }
      // The casts sign-extend, so each half holds a value from -32768 to 32767.
      return (short) packed;
   }

   private static int packHalf(int packed, int index, int value) {
      if ((index & 1) == 0) {
         // The low half is kept and the value is shifted into the high half; bits of value above
         // 16 are lost.
         return packed & 0xffff | value << 16;
      }
      return packed & ~0xffff | value & 0xffff;
   }

   private static void clearPanels() {
      // Index 9 is the panel state: -1 hidden, 0 shown, 1 refreshed.
      dialog[9] = -1;
      titleText = "";
      messagePanel[9] = -1;
      messageText = "";
      setScrollTarget(0, true);
      wrapTextPages(3, "", 1, 1, true);
      actionDone = false;
   }

   private static void refreshTitlePanel() {
      if (dialog[9] == 0) {
         dialog[9] = 1;
         dialog[12] = 0;
      }
      setScrollTarget(0, true);
   }

   private static void showMessage(String text) {
      gameTime = 0;
      messageText = text;
      fillArray(messagePanel, 0);
      for (int i = 0; i < 4; i++) {
         matrixA[i] = -2;
      }
      setMessageMargins(matrixA, 15);
      setMessageStyle(2);
      setPanelAnimation(1, 0, 1, 250, 0, 0);
      // Bit 15 of index 15 is a flag; the low 15 bits hold the style, which setMessageStyle keeps
      // separate.
      messagePanel[15] |= 0x8000;
      setPanelAnimation(1, 1, 1, 150, 0, 0);
      messagePanel[9] = 0;
      if (dialog[9] > -1) {
         refreshTitlePanel();
      }
   }

   private static void setMessageStyle(int style) {
      int flags = messagePanel[15] & ~0x7fff;
      messagePanel[15] = flags | style;
   }

   // a margin of -2 picks the default, a negative one keeps the current value
   private static void setMessageMargins(int[] margins, int flags) {
      messagePanel[4] = 15;
      for (int i = 0; i < 4; i++) {
         int margin;
         if ((margin = margins[i]) == -2) {
            // Defaults for the first two margins keep them clear of the bottom bar; for the last
            // two they are 30 pixels. Screen 2080 needs at least 35 for the first two.
            int value = i < 2 ? min(max(30, -10), 300 - max(getFontHeight(3), 36) + 12) : min(30, max(24, 0));
            if (currentScreen() == 2080 && i < 2) {
               value = max(value, 35);
            }
            messagePanel[i + 5] = value;
         } else if (margin >= 0) {
            messagePanel[i + 5] = margin;
         }
      }
      layoutPanel(1);
   }

   private static void setPanelAnimation(int which, int half, int mode, int duration, int start, int end) {
      int[] target;
      (target = messagePanel)[10] = packHalf(target[10], half, 1);
      target[11] = packHalf(target[11], half, duration);
      target[12] = 0;
      if (half == 0) {
         target[13] = 0;
         target[14] = 0;
      }
   }

   private static void layoutPanel(int which) {
      int[] panel;
      while (true) {
         // Any value other than 0 or 1 lays out the message panel first, then the title panel.
         if (which == 0) {
            panel = dialog;
            break;
         }
         if (which == 1) {
            panel = messagePanel;
            break;
         }
         layoutPanel(1);
         which = 0;
      }
      if (panel[9] != -1) {
         int top = panel[5];
         int left = panel[7];
         // The bottom edge never overlaps the bottom text bar.
         int bottom = min(300 - getFontHeight(3), 300 - panel[6]);
         int right;
         int width = (right = 240 - panel[8]) - left;
         int height = bottom - top;
         panel[0] = right;
         panel[1] = top;
         panel[2] = width;
         panel[3] = height;
         if (which == 0) {
            int inset = getElementOffset(200, panel[15] & 0x7fff);
            layoutTextBox(3, titleText, left, top, width, height, inset, inset, panel[4], true);
            setScrollTarget(-1, true);
         }
      }
   }

   // Number of levels the current mode offers, as its level list counts them (at most 20).
   private static int levelCount() {
      return gameMode < 5 ? min(gateTable[gameMode] + 1, 20) : 1;
   }

   // A pushed or popped screen has tick() rebuild its dialog margins and per-screen state.
   private static void resetScreenState() {
      screenChanged = true;
      // No menu list is shown until the new screen's setup opens one.
      leftGap = 1;
   }
}
