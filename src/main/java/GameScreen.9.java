import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // --- YARDIMCI ---
    private static void flushPending() {
        // A pending refresh runs only when flagP is set or flagD is clear. Otherwise it stays
        // pending for a later call.
        if (mapLoaded && (inScene || !gameStarted)) {
            mapLoaded = false;
            resumeMusic();
        }
    }

    private static int sign(int v) {
        return v < 0 ? -1 : (v > 0 ? 1 : 0);
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int approach(int cur, int target, int speed, int minStep) {
        int diff = target - cur;
        int sign = diff < 0 ? -1 : 1;
        int dist = diff * sign;
        int step = fixedMul(speed, dist) + minStep;
        // The result snaps to the target when the step would reach or pass it, so it never
        // overshoots.
        return step >= dist ? target : cur + sign * step;
    }

    /**
     * Dizinin tamamını belirtilen değerle doldurur.
     */
    private static void fillArray(int[] arr, int value) {
        for (int i = 0, n = arr.length; i < n; i++)
            arr[i] = value;
    }

    /**
     * Nesne listesini ve katman tablosunu sıfırlar.
     */
    private static void resetObjects() {
        fillArray(particleShifts, 0);
        fillArray(clipRect, 0);
        // This nonzero marker keeps allocObject from returning slot 0, so index 0 can mean "end of
        // list". The value is negative as an int, so the expiry check in moveObjects (word [0] >
        // 0) never clears the header.
        clipRect[0] = 0xDEAD00FF;
    }

    /**
     * Listede boş yer bulur; yoksa diziyi çift büyüterek yer açar.
     */
    private static int allocObject(int typeFlags) {
        // If every record is taken, the array doubles and the scan runs again. The first free
        // record is then at the old length. New records start zeroed, and word [0] == 0 is what
        // marks a record free.
        while (true) {
            int n = clipRect.length;
            for (int i = 0; i < n; i += 12) {
                if (clipRect[i] == 0) {
                    clipRect[i] = typeFlags;
                    return i;
                }
            }
            int[] bigger = new int[n << 1];
            fillArray(bigger, 0);
            System.arraycopy(clipRect, 0, bigger, 0, n);
            clipRect = null;
            clipRect = bigger;
        }
    }

    /**
     * Bağlı liste üzerinde nesneyi bulur ve listeden çıkarır.
     */
    private static void unlinkObject(int idx) {
        // Starting with prev = 0 lets the header's word [2] act as the link to patch when the head
        // itself is removed. An index that is not in the list is ignored.
        int prev = 0;
        int cur = clipRect[2];
        while (cur > 0) {
            if (cur == idx) {
                // This only bypasses the record; it does not clear its words. moveObjects zeroes
                // the record after calling this.
                clipRect[prev + 2] = clipRect[cur + 2];
                return;
            }
            prev = cur;
            cur = clipRect[cur + 2];
        }
    }

    /**
     * Derinliği 0 olan (sıralı listede bulunmayan) nesneleri çizer.
     */
    private static void renderUnlinked(int ofsX, int ofsY) {
        int n = clipRect.length;
        for (int i = 0; i < n; i += 12) {
            if (clipRect[i] != 0 && clipRect[i + 1] == 0) {
                drawObject(i, 0, 0);
            }
        }
    }

    /**
     * The animation kind is stored in bits 8 and up, and type 3 is in the low byte. Word [3] is
     * elapsed time and word [4] is the total duration. The duration is forced to at least 1
     * because moveObjects divides by it. The record is not linked into the depth list here, so
     * word [1] stays 0 and it is drawn by the unsorted pass.
     */
    private static int spawnObject(int kind, int depth, int ex, int ey, int ox, int oy, int flags) {
        int idx = allocObject(3 | (kind << 8));
        clipRect[idx + 3] = 0;
        clipRect[idx + 4] = max(1, depth);
        clipRect[idx + 7] = ex;
        clipRect[idx + 8] = ey;
        clipRect[idx + 9] = ox;
        clipRect[idx + 10] = oy;
        clipRect[idx + 11] = flags;
        return idx;
    }

    /**
     * Nesneleri derinlik sırasıyla, katman tablosundaki ofsetleri uygulayarak çizer.
     */
    private static void renderObjects(int bx, int by) {
        int ofsX = 0, ofsY = 0;
        int bi = 0;
        // particleShifts holds triples of (depth threshold, x offset, y offset) in ascending
        // threshold order. A threshold of 0 or less ends the table. The table needs that
        // terminator within bounds, or the read at bi runs past the end.
        int bpX = particleShifts[bi];

        for (int n = clipRect[2]; n != 0; n = clipRect[n + 2]) {
            int depth = clipRect[n + 1];
            // The list is walked in depth order, so once a threshold is passed its offsets hold
            // for every later object. Several thresholds may be crossed at once.
            while (bpX > 0 && depth >= bpX) {
                ofsX = particleShifts[bi + 1];
                ofsY = particleShifts[bi + 2];
                bi += 3;
                bpX = particleShifts[bi];
            }
            drawObject(n, ofsX, ofsY);
        }

        // Records with depth 0 are never linked into the list. They are drawn last, with no layer
        // offset, so they appear above the sorted objects.
        int len = clipRect.length;
        for (int pos = 0; pos < len; pos += 12) {
            if (clipRect[pos] != 0 && clipRect[pos + 1] == 0) {
                drawObject(pos, 0, 0);
            }
        }
    }

    /**
     * Belirtilen kayıttaki nesneyi türüne göre çizer.
     */
    private static void drawObject(int i, int ofsX, int ofsY) {
        int ex = clipRect[i + 3] + ofsX;
        int ey = clipRect[i + 4] + ofsY;
        int typ = clipRect[i] & 0xFF;

        if (typ == 1) {
            int key = clipRect[i + 5];
            if (key == -1) return;
            int repeat = clipRect[i + 6];
            if (repeat == 0) {
                drawFrame(key, ex, ey, 20, clipRect[i + 7]);
                return;
            }
            int ss = getImageWidth(key), se = getImageHeight(key);
            // repeat packs the column count in its high 16 bits and a signed row count in its low
            // 16 bits. For example, 0x00030002 draws 3 columns by 2 rows, stepping by the image
            // width and height.
            int cols = repeat >> 16;
            int rows = (short) repeat;
            int rot = clipRect[i + 7];
            int oy = ey;
            for (int r = 0; r < rows; r++) {
                int ox = ex;
                for (int c = 0; c < cols; c++) {
                    drawFrame(key, ox, oy, 20, rot);
                    ox += ss;
                }
                oy += se;
            }
        } else if (typ == 4) {
            int w = clipRect[i + 5] >> 16;
            int h = (short) clipRect[i + 5];
            int col = clipRect[i + 6];
            int mode = clipRect[i + 7];
            graphics.setColor(col);
            if (mode != -1) graphics.fillRect(ex, ey, w, h);
            else graphics.drawRect(ex, ey, w, h);
        } else if (typ == 2) {
            paintElement(2000, clipRect[i + 5], ex, ey, -1, -1);
        } else if (typ == 3) {
            int beh = clipRect[i] >> 8;
            int val = clipRect[i + 3];
            int dur = clipRect[i + 4];
            int ckey = val;
            int slot7 = clipRect[i + 7];
            int slot8 = clipRect[i + 8];
            int slot9 = clipRect[i + 9];
            int slot10 = clipRect[i + 10];
            int slot11 = clipRect[i + 11];
            int key = -1;
            // This gives the centre of a board cell: 8 columns, each 25 px wide, starting at x =
            // 20, and rows 24 px tall starting at boardTop. The +12 moves to the cell centre. Cell
            // 9 maps to (20+25+12, boardTop+24+12).
            int mx = 20 + slot7 % 8 * 25 + 12;
            int my = boardTop + slot7 / 8 * 24 + 12;
            int anc = 3;
            int smk = 0;

            if (beh == 3) {
                // Here the animation shows one frame per 50 time units, cycling through 5 frames.
                // For example, ckey = 275 gives 275/50 = 5, 5 % 5 = 0, so key = 646. A negative
                // elapsed time draws nothing.
                if (ckey >= 0) key = 646 + ckey / 50 % 5;
            } else if (beh == 10) {
                if (ckey >= 0) {
                    if (ckey >= slot8) key = 646 + (ckey - slot8) / 50 % 5;
                    else key = iconSpecial + slot9;
                    mx += shakeX;
                    my += shakeY;
                }
            } else if (beh == 7) {
                if (ckey >= 0) key = 781 + ckey / 50 % 5;
            } else if (beh == 4) {
                // Positions for these behaviours are kept in 12-bit fixed point, so >> 12 converts
                // them to pixels.
                mx = slot9 >> 12;
                my = slot10 >> 12;
                int bw = slot11 >> 16;
                int bh = (short) slot11;
                if (ckey >= 0) {
                    int arm = bw * 2 - 1;
                    key = 651 + (bh * 6 + ckey / 50 % arm);
                    // Once the frame count reaches bw, the frame index runs back down, so the
                    // sequence plays forward and then in reverse. That is why arm is 2*bw-1.
                    if (ckey / 50 >= bw) {
                        key = key - ckey / 50 % arm + (bw - 1) + (bw - ckey / 50);
                    }
                }
            } else if (beh == 11) {
                mx = slot9 >> 12;
                my = slot10 >> 12;
                int bw = slot11 >> 16;
                int bh = (short) slot11;
                if (ckey >= 0 && ckey < bw) {
                    key = iconSpecial + bh;
                    mx += shakeX;
                    my += shakeY;
                } else if (ckey >= bw) {
                    key = 651 + (bh * 6 + (ckey - bw) / 50 % 5);
                    if ((ckey - bw) / 50 >= 3) key = key - (ckey - bw) / 50 % 5 + 2 + (3 - (ckey - bw) / 50);
                }
            } else if (beh == 5) {
                mx = slot9 >> 12;
                my = slot10 >> 12;
                if (ckey >= 0) key = 780;
            } else if (beh == 6) {
                mx = slot9 >> 12;
                my = slot10 >> 12;
                int bw = slot11 >> 16;
                int bh = (short) slot11;
                if (ckey >= 0) {
                    int bb = bh == 0 ? 692 : (bh == 1 ? 712 : 727);
                    key = bb + ckey / 50 % bw;
                }
            } else if (beh == 9) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                key = 687;
                if (slot9 == 0) smk = 0;
                else if (slot9 == 1) smk = 4;
                else if (slot9 == 2) smk = 1;
                else if (slot9 == 3) smk = 3;
            } else if (beh == 14 || beh == 29) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                int sz = (short) slot9;
                if (beh == 29) {
                    drawString(5, "" + sz, mx, my - (getFontHeight(5) >> 1), 17);
                } else if (sz > 0) {
                    int fnt = 5;
                    if (sz >= 50) fnt = 6;
                    if (sz >= 1000) fnt = 7;
                    drawString(fnt, "" + sz, mx, my, 33);
                }
            } else if (beh == 15) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (ckey >= 0) {
                    key = 474 + ckey / 50 % 7;
                    anc = 33;
                }
            } else if (beh == 20) {
                // The addition is done before the shift, so the camera offset must also be in
                // 12-bit fixed point.
                mx = cameraX2 + slot7 >> 12;
                my = cameraY + slot8 >> 12;
                if (ckey >= 0) key = 928 + ckey / slot10 % 6;
            } else if (beh == 28) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (ckey >= 0) key = 773 + ckey / 50 % 3;
            } else if (beh == 22) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (ckey >= 0) key = 768;
            } else if (beh == 26) {
                // dur must be at least 5 here, at least 4 for behaviour 25, and slot8 must be at
                // most dur for behaviour 18. Otherwise the frame divisor is zero.
                if (ckey >= 0) key = 961 + ckey / (dur / 5) % 5;
            } else if (beh == 30) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (ckey >= 0) key = 961 + ckey / (dur / 5) % 5;
            } else if (beh == 25) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (ckey >= 0) key = 772 - ckey / (dur / 4) % 4;
            } else if (beh == 23) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (ckey >= 0) key = slot11;
            } else if (beh == 21) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                drawFrame(828 + slot10, mx, my, 3, 0);
            } else if (beh == 17) {
                int sx = 20 + slot10 % 8 * 25 + 12 << 12;
                int sy = boardTop + slot10 / 8 * 24 + 12 << 12;
                int sub = cellValue(slot10);
                // For the first slot9 time units the sprite moves linearly from (slot7, slot8) to
                // the target cell. It then plays a 4-frame effect at the cell for 200 more units
                // before disappearing.
                if (ckey >= 0 && ckey < slot9) {
                    if (sub < 6) {
                        key = 651 + sub * slot11 + ckey / (slot9 / slot11) % slot11;
                        mx = slot7 + (sx - slot7) * ckey / slot9 >> 12;
                        my = slot8 + (sy - slot8) * ckey / slot9 >> 12;
                    }
                } else if (ckey >= 0 && ckey < slot9 + 200) {
                    key = 688 + (ckey - slot9) / 50 % 4;
                    mx = sx >> 12;
                    my = sy >> 12;
                }
            } else if (beh == 18) {
                key = 688 + ckey / (dur / slot8) % slot8;
            } else if (beh == 19) {
                if (ckey <= dur) {
                    // This interpolates linearly between board cells slot7 and slot8 over dur. It
                    // draws with a top-left anchor (20) rather than the centre.
                    mx = 20 + slot7 % 8 * 25 + (slot8 % 8 * 25 - slot7 % 8 * 25) * ckey / dur;
                    my = boardTop + slot7 / 8 * 24 + (slot8 / 8 * 24 - slot7 / 8 * 24) * ckey / dur;
                    if (slot9 < 16) key = iconBase + slot9;
                    else if (slot9 < 32) {
                        if (slot9 == 27) key = arrowGlyph;
                        else key = badgeBaseId + (slot9 - 16);
                    } else if (slot9 == 32) key = blankSpriteId;
                    anc = 20;
                }
            }

            if (key != -1) drawFrame(key, mx, my, anc, smk);
        }
    }

    /**
     * Tüm animasyon nesnelerinin zamanını dt kadar ilerletir, hareketlerini günceller ve süresi dolanları siler.
     */
    private static void moveObjects(int dt) {
        int len = clipRect.length;
        for (int i = 0; i < len; i += 12) {
            int typ = clipRect[i] & 0xFF;
            if (typ == 3) {
                int maxDur = clipRect[i + 4];
                // Elapsed time is clamped to the duration, so the equality test at the end
                // reliably detects expiry.
                int newT = min(clipRect[i + 3] + dt, maxDur);
                clipRect[i + 3] = newT;

                int beh = clipRect[i] >> 8;
                int slot7 = clipRect[i + 7];
                int slot8 = clipRect[i + 8];
                int slot9 = clipRect[i + 9];
                int slot10 = clipRect[i + 10];
                int slot11 = clipRect[i + 11];

                if (beh == 4 || beh == 5 || beh == 6) {
                    // Velocity is applied as velocity*dt/256. Each step it is then damped by
                    // 242/256, about 0.945. Behaviour 6 instead adds dt*100 to the vertical
                    // velocity, like gravity.
                    int nx = slot9 + (slot7 * dt >> 8);
                    int ny = slot10 + (slot8 * dt >> 8);
                    int ns1 = slot7 * 242 >> 8;
                    int ns2;
                    if (beh == 6) ns2 = slot8 + dt * 100;
                    else ns2 = slot8 * 242 >> 8;
                    clipRect[i + 7] = ns1;
                    clipRect[i + 8] = ns2;
                    clipRect[i + 9] = nx;
                    clipRect[i + 10] = ny;
                }

                if (beh == 11) {
                    int bw = slot11 >> 16;
                    if (newT > bw) {
                        int nx = slot9 + (slot7 * dt >> 8);
                        int ny = slot10 + (slot8 * dt >> 8);
                        int ns1 = slot7 * 242 >> 8;
                        int ns2 = slot8 * 242 >> 8;
                        clipRect[i + 7] = ns1;
                        clipRect[i + 8] = ns2;
                        clipRect[i + 9] = nx;
                        clipRect[i + 10] = ny;
                    }
                }

                if (beh == 9) {
                    int nx = slot9, s7 = slot7, s8 = slot8, s10 = slot10, s11 = slot11;
                    // The offset is a fraction of the duration in 12-bit fixed point, times 200.
                    // At newT == maxDur it is 4096*200, which is 200 px after >> 12.
                    if (nx == 0) s7 = s10 - (newT << 12) / maxDur * 200;
                    else if (nx == 1) s7 = s10 + (newT << 12) / maxDur * 200;
                    else if (nx == 2) s8 = s11 - (newT << 12) / maxDur * 200;
                    else if (nx == 3) s8 = s11 + (newT << 12) / maxDur * 200;
                    clipRect[i + 7] = s7;
                    clipRect[i + 8] = s8;
                }

                if (beh == 14 || beh == 29) {
                    if (beh == 14) {
                        int sz = (short) slot9;
                        int dp = slot9 >> 16;
                        if (sz == 0 && bonusScore == 0 && bonusValue > 0) {
                            slot9 = bonusValue & 0xFFFF | (dp << 16 & 0xFFFF0000);
                            clipRect[i + 9] = slot9;
                        }
                    }
                    int nx = slot7 + slot10 * dt / maxDur;
                    int ny = slot8 + slot11 * dt / maxDur;
                    clipRect[i + 7] = nx;
                    clipRect[i + 8] = ny;
                }

                if (beh == 15) {
                    int nx = slot7 + slot10 * dt / maxDur;
                    int ny = slot8 + slot11 * dt / maxDur;
                    int ct = slot9;
                    // The counter drops once it enters the window that starts 800-maxDur before
                    // the end. comboTimer is also reset to 600.
                    if (ct > 1 && newT >= maxDur - (800 - maxDur)) {
                        ct--;
                        eventTime = 600;
                    }
                    // The bonus is paid at most once: ct is set to 0 afterward, so later frames
                    // skip this branch.
                    if (newT >= maxDur && ct > 0) {
                        int bon;
                        if (currentScreen() == 2101) {
                            bon = getGroup(modeId2) == 6 ? 10 : 5;
                            drawCount += bon;
                        } else {
                            bon = 1;
                            baseTimer += bon;
                            bonusTimer2 = 0;
                        }
                        playSound(8, 1, 1);
                        ct = 0;
                    }
                    clipRect[i + 7] = nx;
                    clipRect[i + 8] = ny;
                    clipRect[i + 9] = ct;
                }

                // && binds tighter than ||, so the newT >= 500 condition applies only to behaviour
                // 21.
                if (beh == 20 || beh == 21 && newT >= 500 || beh == 28 || beh == 30) {
                    int ny = slot8 + slot9 * dt / maxDur;
                    clipRect[i + 8] = ny;
                    if (beh == 21 && ending) {
                        slot9 = slot9 + (slot9 * dt >> 8);
                        clipRect[i + 9] = slot9;
                    }
                }

                if (beh == 22 || beh == 25) {
                    int nx = slot7 + slot9 * dt / maxDur;
                    int ny = slot8 + slot10 * dt / maxDur;
                    clipRect[i + 7] = nx;
                    clipRect[i + 8] = ny;
                }

                if (beh == 23) {
                    int nx = slot7 + slot9 * dt / 500;
                    int ny = slot8 + slot10 * dt / 500;
                    clipRect[i + 7] = nx;
                    clipRect[i + 8] = ny;
                }

                if (currentScreen() == 2002 && beh == 24) {
                    if (scrolling) {
                        clipRect[i + 3] -= clipWidth;
                    } else {
                        int px = slot7 >> 16;
                        int py = (short) slot7;
                        int ox = slot8 >> 16;
                        int oy = (short) slot8;
                        int nx = slot9, ny = slot10;
                        if (py - px != 0) nx = px + (py - px) * newT / maxDur;
                        // Unlike nx, ny does not add a start value; it is only the delta scaled by
                        // progress.
                        if (oy - ox != 0) ny = (oy - ox) * newT / maxDur;
                        clipRect[i + 9] = nx;
                        clipRect[i + 10] = ny;
                    }
                }

                // The record is unlinked before it is zeroed, because unlinking reads its next
                // pointer from word [2].
                if (newT == maxDur && clipRect[i] > 0) {
                    unlinkObject(i);
                    for (int k = 0; k < 12; k++) clipRect[i + k] = 0;
                }
            }
        }
    }

    /**
     * 494 numaralı karenin boyutunu (genişlik << 16 | yükseklik) döndürür; endFlags'ta kaydı yoksa görüntü boyutunu kullanır.
     */
    private static int findBonusPos(int id) {
        // The id argument is not used; the lookup is always for frame 494. endFlags rows are 5
        // ints each: id, dx, dy, width, height.
        int n = endFlags.length;
        for (int i = 0; i < n; i += 5) {
            if (endFlags[i] == 494) {
                return ((endFlags[i + 3] << 16) & 0xFFFF0000) | (endFlags[i + 4] & 0xFFFF);
            }
        }
        return ((getImageWidth(494) << 16) & 0xFFFF0000) | (getImageHeight(494) & 0xFFFF);
    }

    /**
     * Kareyi çizer; endFlags'ta kaydı varsa ofset ve boyutuna göre hizalar.
     */
    private static void drawAnchored(int id, int x, int y, int anc, int flags) {
        if (id >= 0) {
            int n = endFlags.length;
            for (int i = 0; i < n; i += 5) {
                if (endFlags[i] == id) {
                    int dx = endFlags[i + 1];
                    int dy = endFlags[i + 2];
                    int ww = endFlags[i + 3];
                    int hh = endFlags[i + 4];
                    int rx = x + dx, ry = y + dy;
                    // These masks use the Graphics anchor bits. 13 covers LEFT, RIGHT and HCENTER,
                    // and 50 covers TOP, BOTTOM and VCENTER. The anchor is resolved here using the
                    // stored size, and the frame is then drawn at TOP|LEFT (20).
                    if ((anc & 13) == 8) rx -= ww;
                    else if ((anc & 13) == 1) rx -= ww >> 1;
                    if ((anc & 50) == 32) ry -= hh;
                    else if ((anc & 50) == 2) ry -= hh >> 1;
                    drawFrame(id, rx, ry, 20, 0);
                    return;
                }
            }
            drawFrame(id, x, y, anc, 0);
        }
    }

    /**
     * This is a nine-slice panel. Frames id, id+6, id+2 and id+8 are the corners. id+3 and id+5
     * are the top and bottom edges, id+1 and id+7 the left and right edges, and id+4 is the centre
     * fill. stretchX is not used.
     */
    private static void drawPanel(int id, int x, int y, int w, int h, boolean stretchX) {
        int lw = getImageWidth(id + 1);
        int rw = getImageWidth(id + 7);
        int th = getImageHeight(id + 3);
        int bh = getImageHeight(id + 5);
        int minW = lw + rw, minH = th + bh;
        int sw = w - minW, sh = h - minH;
        // A panel smaller than its corners is grown to the minimum size and shifted by half the
        // shortfall, so it stays centred. For example, w = 10 with minW = 16 moves x left by 3.
        if (sw < 0) {
            x += sw >> 1;
            w = minW;
            sw = 0;
        }
        if (sh < 0) {
            y += sh >> 1;
            h = minH;
            sh = 0;
        }
        drawFrame(id, x, y, 20, 0);
        // Anchor 24 is TOP|RIGHT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so each corner sits
        // flush with the panel edge.
        drawFrame(id + 6, x + w, y, 24, 0);
        drawFrame(id + 2, x, y + h, 36, 0);
        drawFrame(id + 8, x + w, y + h, 40, 0);
        tileImage(id + 3, x + lw, y, sw, getImageHeight(id + 3));
        tileImage(id + 1, x, y + th, getImageWidth(id + 1), sh);
        tileImage(id + 7, x + w - rw, y + th, getImageWidth(id + 7), sh);
        tileImage(id + 5, x + lw, y + h - bh, sw, getImageHeight(id + 5));
        tileImage(id + 4, x + lw, y + th, sw, sh);
    }
}
