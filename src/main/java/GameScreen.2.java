import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Reads one image record from resourceStream and stores it in frames[frameIndex], followed by
     * one extra frame per transform listed after the pixels. Returns the index just past the last
     * frame written. Any read or decode failure is swallowed and still advances the index by at
     * least one.
     */
    private static int decodeImageFrames(int frameIndex) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            // format 255 stores four bytes per pixel
            int dataLength = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            int dataOffset;
            // the raw data goes to the end of the buffer, the PNG is built at its start
            readFully(dataOffset = 86938 - dataLength - 1, dataLength, imageData);
            transposed = false;
            int length = dataLength;
            int offset = dataOffset;
            imageDataOffset = dataOffset;
            // imageBackup keeps the untransformed pixels, because each variant below transforms
            // the buffer in place.
            for (int k = 0; k < length; k++) {
                imageBackup[k] = imageData[k + offset];
            }
            encodePng(dataOffset);
            frames[frameIndex] = createImage(imageData, 0, pngSize);
            byte header;
            int variantCount;
            // The low four bits of the header byte hold the number of transformed variants. Zero
            // means the image has no variants and no transform list.
            if ((variantCount = (header = resourceStream.readByte()) & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    transforms[k] = resourceStream.readByte();
                }
                for (int k = 0; k < variantCount; k++) {
                    int transform = transforms[k];
                    // This copies imageDataLength bytes back from imageBackup, not dataLength. The
                    // two must agree, or a variant starts from stale pixels.
                    for (int m = 0; m < pixelOffset; m++) {
                        imageData[m + imageDataOffset] = imageBackup[m];
                    }
                    switch (transform) {
                        case 1:
                            copyRotated(true, false);
                            break;
                        case 2:
                            copyFlipped(true, true);
                            break;
                        case 3:
                            copyRotated(false, true);
                            break;
                        case 4:
                            copyFlipped(true, false);
                            break;
                        case 5:
                            copyFlipped(false, true);
                            break;
                        case 6:
                            copyRotated(false, false);
                            break;
                        case 7:
                            copyRotated(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(imageDataOffset);
                    frames[frameIndex + 1] = createImage(imageData, 0, pngSize);
                    // The transform code is recorded at the slot of the frame before the variant
                    // it produced. The code of frame i+1 is therefore read from
                    // frameTransforms[i].
                    frameTransforms[frameIndex] = transforms[k];
                    frameIndex++;
                }
                // end marker of the transform list
                frameTransforms[frameIndex] = 15;
            }
        } catch (Exception e) {
            // ignore
        }
        // The extra one accounts for the base frame, so the next image's frames start right after
        // this image's last variant.
        return frameIndex + 1;
    }

    /**
     * Draws only the part of the frame that lies inside both the current clip rectangle and the w
     * x h window at the anchored position. The frame itself is shifted by offsetX/offsetY within
     * that window. The window is rejected early when it lies fully off a 240x300 area.
     */
    private static void drawSpriteClipped(int frameIndex, int destX, int destY, int anchor, int width, int height, int offsetX, int offsetY) {
        int dx = destX - alignX(anchor, width);
        int dy = destY - alignY(anchor, height);
        if (dx < 240 && dy < 300 && dx + width >= 0 && dy + height >= 0) {
            int fy1 = dy;
            int fx1 = dx;
            int fx2 = dx + width;
            int fy2 = fy1 + height;
            if (fx1 < clipX) {
                fx1 = clipX;
            }
            if (fy1 < clipY) {
                fy1 = clipY;
            }
            if (fx2 > clipWidth + clipX) {
                fx2 = clipWidth + clipX;
            }
            if (fy2 > clipHeight + clipY) {
                fy2 = clipHeight + clipY;
            }
            graphics.setClip(fx1, fy1, fx2 - fx1, fy2 - fy1);
            drawFrame(frameIndex, dx - offsetX, dy - offsetY, 0, 0);
            // Restores the clip stored by setClipRect, so the temporary clip does not leak into
            // later drawing.
            applyClip();
        }
    }

    /**
     * Draws the frame variant matching transform, anchored after any width/height swap. The swap
     * makes anchoring work on the rotated size.
     */
    private static void drawFrame(int frameIndex, int destX, int destY, int anchor, int transform) {
        int w = getImageWidth(frameIndex);
        int h = getImageHeight(frameIndex);
        // these transforms turn the image by 90 degrees
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = w;
            w = h;
            h = swap;
        }
        int ix = destX - alignX(anchor, w);
        int iy = destY - alignY(anchor, h);
        int tx1 = findFrameIndex(frameIndex, transform);
        graphics.drawImage(frames[tx1], ix, iy, 0);
    }

    private static String getMimeType(int soundType) {
        switch (soundType) {
            case 1: return "audio/midi";
            case 4: return "audio/amr";
            case 3: return "audio/x-wav";
            case 9: return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    private static void initSounds() {
        rawBytes = new byte[3];
        cacheObjects = new Object[29];

        for (int i = 0; i < 3; ++i) {
            rawBytes[i] = 0;
        }

        isGameOver2 = true;
    }

    private static void loadSounds() {
        // The sound tables are created lazily on first use, so every entry point checks this flag
        // first.
        if (!isGameOver2) {
            initSounds();
        }

        // rawBytes holds one state per sound group: 0 means not requested, 1 means requested but
        // not loaded, and 2 means loaded.
        for (int i = 0; i < 3; ++i) {
            if (rawBytes[i] == 1) {
                short startIdx = gameData[i + 2397];
                short count = gameData[i + 2394];
                // A group's sounds lie one after another in resource "s", starting at the offset
                // of its first sound. That is why they are read in index order without seeking.
                openResource("s", randomTable[startIdx + 4]);
                System.gc();

                for (int idx = startIdx; idx < startIdx + count; ++idx) {
                    // Lets the timer and input keep running while a long sound load blocks the
                    // caller.
                    tickFrame(3, idx);
                    byte soundType;
                    if ((soundType = compressedData[idx + 3875]) != 0) {
                        int length = randomTable[idx + 100];
                        short slot = gameData[idx + 2400];

                        try {
                            byte[] soundData = new byte[length];
                            // The bytes are always read, even if caching fails, so the stream
                            // stays positioned at the next sound.
                            readFully(0, length, soundData);

                            try {
                                if (soundType == 0) {
                                    cacheObjects[slot] = null;
                                } else if (soundType != 3) {
                                    cacheObjects[slot] = soundData;
                                } else {
                                    cacheObjects[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData), getMimeType(soundType));
                                    ((Player) cacheObjects[slot]).prefetch();
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }

                rawBytes[i] = 2;
            }
        }
    }

    private static void requestSound(int index) {
        if (!isGameOver2) {
            initSounds();
        }
        if (rawBytes[index] > 0) {
            return;
        }
        rawBytes[index] = 1;
        // Loading happens only while flags[0] is nonzero; otherwise the group stays requested for
        // a later load.
        if (flags[0] != 0) {
            loadSounds();
        }

    }

    private static void releaseSound(int index) {
        if (!isGameOver2) {
            return;
        }
        stopSound(index);
        // Only loaded groups hold cache entries. The state drops to 0 in any case, so a later
        // request loads the group again.
        if (rawBytes[index] == 2) {
            short startIdx = gameData[index + 2397];
            short count = gameData[index + 2394];
            for (int idx = startIdx; idx < startIdx + count; ++idx) {
                byte soundType;
                if ((soundType = compressedData[idx + 3875]) == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
                    short slot = gameData[idx + 2400];
                    try {
                        if (cacheObjects[slot] instanceof Player) {
                            ((Player) cacheObjects[slot]).close();
                        }

                        cacheObjects[slot] = null;
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        rawBytes[index] = 0;
    }

    /**
     * Plays a sound. A loopCount of 0 means loop forever; otherwise it is the number of plays.
     * Priority only matters for non-type-3 sounds, which share a single channel.
     */
    private static void playSound(int soundIndex, int priority, int loopCount) {
        byte soundType = compressedData[soundIndex + 3875];
        if (flags[0] == 0 || soundType == 0) {
            return;
        }
        // a lower priority sound does not cut a running one
        if (soundType != 3 && priority < soundPriority && currentTime < soundEndTime) {
            return;
        }
        if (soundType != 3) {
            // The channel stays busy for the length per play times the number of plays. For
            // example, 400 ms with 3 loops blocks lower priorities for 1200 ms. Endless play
            // blocks them for good, until stopSound resets the end time.
            soundEndTime = loopCount == 0 ? Integer.MAX_VALUE : currentTime + randomTable[soundIndex + 52] * loopCount;
            soundPriority = priority;
        }
        short slot = gameData[soundIndex + 2400];
        if (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
            try {
                if (cacheObjects[slot] instanceof Player) {
                    if (loopCount != 1) {
                        try {
                            ((Player) cacheObjects[slot]).setLoopCount(loopCount == 0 ? -1 : loopCount);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    ((Player) cacheObjects[slot]).setMediaTime(0L);
                    ((Player) cacheObjects[slot]).start();
                } else {
                    // Only one player built from bytes exists at a time; the previous one is
                    // closed before its replacement is made.
                    if (player != null) {
                        player.close();
                    }
                    player = Manager.createPlayer(new ByteArrayInputStream((byte[]) cacheObjects[slot]), getMimeType(soundType));
                    player.realize();
                    player.prefetch();
                    if (loopCount != 1) {
                        player.setLoopCount(loopCount == 0 ? -1 : loopCount);
                    }
                    player.setMediaTime(0L);
                    player.start();
                }
            } catch (Exception e) {
                // ignore
            }

        }
    }

    private static void stopSound(int index) {
        if (rawBytes[index] == 2) {
            short startIdx = gameData[index + 2397];
            short count = gameData[index + 2394];
            for (int idx = startIdx; idx < startIdx + count; ++idx) {
                short slot = gameData[idx + 2400];
                byte soundType = compressedData[idx + 3875];
                if (isGameOver2 && (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15)) {
                    if (soundType != 3) {
                        // Marks the shared channel free so any priority can play next.
                        soundEndTime = -2147483647;
                    }
                    try {
                        if (cacheObjects[slot] instanceof Player) {
                            ((Player) cacheObjects[slot]).stop();
                        } else if (player != null) {
                            player.close();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

    }

    private static void stopAllSounds() {
        if (isGameOver2) {
            for (int i = 0; i < 3; ++i) {
                stopSound(i);
            }
        }

    }

    /**
     * Anchor bit 1 centres horizontally and bit 8 aligns to the right edge. Centring wins when
     * both are set.
     */
    private static int alignX(int anchor, int w) {
        if ((anchor & 1) != 0) {
            return w >> 1;
        } else {
            return (anchor & 8) != 0 ? w : 0;
        }
    }

    /**
     * Anchor bit 2 centres vertically and bit 32 aligns to the bottom edge. Centring wins when
     * both are set.
     */
    private static int alignY(int anchor, int h) {
        if ((anchor & 2) != 0) {
            return h >> 1;
        } else {
            return (anchor & 32) != 0 ? h : 0;
        }
    }

    /**
     * fontDescriptor holds the font number in its low 7 bits. Bit 8192 forces upper case, bit
     * 16384 forces lower case, and bit 1024 adds a black outline. When both case bits are set,
     * lower case wins.
     */
    private static void drawString(int fontDescriptor, String text, int x, int y, int anchor) {
        Graphics g;
        int f;
        if (text == null) {
            text = "";
        }
        if ((fontDescriptor & 8192) != 0) {
            text = text.toUpperCase();
        }
        if ((fontDescriptor & 16384) != 0) {
            text = text.toLowerCase();
        }
        // fonts from 3 up are bitmap fonts that ignore the anchor
        if ((f = fontDescriptor & 127) >= 3) {
            x -= alignX(anchor, stringWidth2(fontDescriptor, text));
            y -= alignY(anchor, getFontHeight(fontDescriptor));
        }
        g = graphics;
        f = fontDescriptor & 127;
        // setFont runs at most once per frame, graphics context and font.
        if (fontGraphics != g || fontFrame != frameCount2 || fontId != f) {
            fontGraphics = g;
            fontFrame = frameCount2;
            fontId = f;
            g.setFont(getFont(f));
        }
        int col = graphics.getColor();
        // The outline is four copies offset by one pixel in each axis, drawn before the main text
        // so the text covers them.
        graphics.setColor(0);
        // outline in black
        if ((fontDescriptor & 1024) != 0) {
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        // Restores the caller's colour for the main pass.
        graphics.setColor(col);
        if ((fontDescriptor & 127) >= 3) {
            drawBitmapString(fontDescriptor & 127, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int stringWidth2(int fontDescriptor, String text) {
        if ((fontDescriptor & 8192) != 0) {
            text = text.toUpperCase();
        }
        if ((fontDescriptor & 16384) != 0) {
            text = text.toLowerCase();
        }

        if ((fontDescriptor & 127) >= 3) {
            String s = text;
            int f = fontDescriptor & 127;
            int w = 0;
            for (int i = 0; i < s.length(); ++i) {
                int cw = glyphIndex(f, s.charAt(i));
                // Bitmap glyph widths come one byte per glyph, from a per-font table whose start
                // is stored at dataTable[30 + font - 3].
                w += compressedData[0 + (gameData[30 + (f - 3)] + cw)];
            }
            return w;
        }
        Font fnt;
        return (fnt = getFont(fontDescriptor)).stringWidth(text);
    }

    private static Font getFont(int fontDescriptor) {
        int f = fontDescriptor & 127;
        switch (f) {
            case 0:
                return smallFont;
            case 1:
                return mediumFont;
            case 2:
                return boldFont;
            case 16:
                return systemFont;
            default:
                // MIDP reads null as the default font; MicroEmulator needs that spelled out.
                return Font.getDefaultFont();
        }
    }

    private static int getFontHeight(int fontDescriptor) {
        int f;
        if ((f = fontDescriptor & 127) >= 3) {
            return compressedData[3870 + (f - 3)];
        }

        switch (f) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return systemFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTiming() {
        frameCount2 = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timingFlag = false;
        // Starts the smoothed clock at real time, so the first updateTiming sees no jump.
        currentTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; ++i) {
            timeSamples[i] = 0;
        }

        blinkState = true;
        animTick = 0;
    }

    private static void updateTiming() {
        frameCount2++;
        previousTime = currentTime;
        int elapsed = (realTime = (int) System.currentTimeMillis() - startTime) - previousTime;
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }
        timeSamples[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // This is the average interval over up to the last four samples. For example, samples
            // at 100, 133, 166 and 200 give (200 - 100) / 3 = 33.
            averageInterval = (realTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageInterval = 0;
        }
        // advance by the average interval and pull a quarter of the way towards real time
        frameDelta = currentTime;
        frameDelta = (currentTime = (currentTime += averageInterval) + (realTime - currentTime >> 2)) - frameDelta;

        // A jump of more than one second either way, such as after a pause or a clock change,
        // counts as a normal 10 ms step instead.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (inScene) {
            playTime += frameDelta;
        }

        // blinkState toggles roughly every 300 ms of smoothed time.
        if (currentTime - animTick > 300) {
            blinkState = !blinkState;
            animTick = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", flags);
    }

    private static void tickFrame(int stage, int progress) {
        long sinceLast;
        // Returns early when called again within 50 ms. A negative gap, such as after a clock
        // change, does not block.
        if ((sinceLast = System.currentTimeMillis() - lastTickTime) >= 0L && sinceLast < 50L) {
            return;
        }
        if (!initialized) {
            return;
        }
        updateTiming();
        // If the clock went backwards, the next check is forced to poll input at once.
        if (rightOwned > currentTime) {
            rightOwned = currentTime - 1000;
        }

        if (currentTime - rightOwned > 200) {
            waitForFrame();
            rightOwned = currentTime;
        }
        lastTickTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        if (fadeIn && !locked && !transitioning) {
            // Key code dataTable[17] is offset by -30 here because keyPressed adds 30 back.
            instance.keyPressed(gameData[17] - 30);
        }
        stopAllSounds();
        if (inScene) {
            restartGame();
        }
        isHidden2 = true;
    }

    public final void showNotify() {
        if (!transitioning) {
            mapLoaded = true;
        }
        resetKeys();
        needsRepaint = true;
        if (fadeIn && !locked && !transitioning) {
            instance.keyPressed(gameData[17] - 30);
        }
        isHidden2 = false;
    }

    /**
     * Returns record 1 of the store, or null if the store or record is missing. The store is
     * closed in either case.
     */
    private static byte[] readRecord(String recordStoreName) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return data;
    }

    private static boolean writeRecord(String recordStoreName, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            // The store is created when it is missing. The first write adds record 1 and later
            // writes overwrite it.
            store = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }

            resourceStream = null;
        }
    }

    private static void openResource(String name, long skip) {
        try {
            tickFrame(4, (int) skip);
            closeResource();
            // Resources are named by a one-letter prefix at the jar root.
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            // skip may move fewer bytes than asked, so it repeats until the offset is reached.
            while (skip > 0L) {
                skip -= stream.skip(skip);
            }

            resourceStream = stream;
        } catch (Exception e) {
        }

    }

    /**
     * Loops because read may return fewer bytes than requested. A return of -1 at end of stream is
     * not handled here.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int read = resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }

    }

    private static byte[] loadBlock(int blockIndex, int offset, int length, byte[] styleData) {
        byte[] dst = new byte[length];
        try {
            openResource(new StringBuffer().append("b").append(blockIndex).toString(), offset);
            readFully(0, length, dst);
            closeResource();
        } catch (Exception e) {
        }
        return dst;
    }

    private static int[] loadIntBlock(int blockIndex, int offset, int length, int[] styleData) {
        // The caller's array is reused when it is big enough. Length should be a multiple of four.
        if (styleData == null || styleData.length < length >> 2) {
            styleData = new int[length >> 2];
        }
        byte[] blk = loadBlock(blockIndex, offset, length, null);
        // big-endian ints
        for (int i = 0; i < length; i += 4)
            styleData[i >> 2] = ((blk[i] & 255) << 24) + ((blk[i + 1] & 255) << 16) + ((blk[i + 2] & 255) << 8) + ((blk[i + 3] & 255));
        return styleData;
    }

    private static void clearStrings(int idx) {
        // Strings for group idx occupy the index range from dataTable[1344 + idx] up to, but not
        // including, dataTable[1344 + idx + 1].
        for (int i = gameData[idx + 1344]; i < gameData[1344 + (idx + 1)]; ++i)
            texts[i] = null;
    }

    private static void loadStrings(int idx) {
        String[] str = texts;
        // A loaded first entry marks the whole group as loaded.
        if (str[gameData[idx + 1344]] != null)
            return;
        try {
            openResource("l", randomTable[idx + 0]);
            for (int i = gameData[idx + 1344]; i < gameData[1344 + (idx + 1)]; ++i)
                str[i] = resourceStream.readUTF();
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first "%idx" found. Note that "%1" also matches the front of "%10".
     */
    private static String replacePlaceholder(String str, String repl, int idx) {
        String srch = new StringBuffer().append("%").append(idx).toString();
        int foundIndex = str.indexOf(srch);
        if (foundIndex == -1) return str;
        return str = new StringBuffer().append((foundIndex > 0) ? str.substring(0, foundIndex) : "").append(repl).append(str.substring(foundIndex + srch.length(), str.length())).toString();
    }

    private static void resetKeys() {
        keyCount = 0;
        for (int i = 0; i < 135; ++i)
            keyDown[i] = false;
    }

    // The code reads this build's soft keys as -22 (left) and -21 (right); hosts such as
    // MicroEmulator send -6 and -7.
    private static int softKeyCode(int k) {
        return k == -6 ? -22 : k == -7 ? -21 : k;
    }

    public final void keyPressed(int k) {
        lastWaitTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (keyLock) {
            keyLock.notifyAll();
            // Key codes from -30 to 104 map to slots 0 to 134 of keysDown.
            outOfRange = k + 30 >= 135 || k < -30;
        }
        if (outOfRange) {
            return;
        }
        repaintRequested = true;
        // Keys are buffered up to 19 events. On overflow the buffer is cleared, losing the pending
        // events, so the array is never overrun.
        if (keyCount >= 19)
            resetKeys();
        k = softKeyCode(k) + 30;
        keyBuffer[keyCount] = k;
        keyEventPressed[keyCount] = true;
        keyCount++;
    }

    public final void keyReleased(int k) {
        if (k + 30 >= 135 || k < -30) {
            return;
        }
        repaintRequested = true;
        if (keyCount >= 19)
            resetKeys();
        k = softKeyCode(k) + 30;
        keyBuffer[keyCount] = k;
        keyEventPressed[keyCount] = false;
        keyCount++;
    }
}
