import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's resources "i", "l", "p", "g0".."g27", "b0" and "s" from the readable sources
 * in src/main/data (texts.txt, tables.txt, images.txt). Run from the project root:
 * java src/build/MakeData.java OUTDIR. Each resource is laid out exactly as the game reads it;
 * the comments name the reading code.
 */
public class MakeData {
    static final Path DATA = Path.of("src/main/data");
    static final int TEXTS = 267, IMAGES = 1016, FRAMES = 1019, SOUNDS = 48, GLYPHS = 1290;
    // Tables of "i", read in this order by run(): 3923 bytes, 3965 shorts, 205 ints.
    static final byte[] bytes = new byte[3923];
    static final short[] shorts = new short[3965];
    static final int[] ints = new int[205];
    static final String[] texts = new String[TEXTS];
    static final Map<String, List<String[]>> blocks = new LinkedHashMap<>();
    // Image specs by id: {w, h, colour (-1 transparent), frame flag}, pixels for glyphs.
    static final int[][] spec = new int[IMAGES][];
    static final byte[][] glyphPixels = new byte[IMAGES][];
    static final int[][] transforms = new int[IMAGES][];
    static final List<Integer> palette = new ArrayList<>(List.of(0));
    static final byte[] b0 = new byte[27318];
    static Path out;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        out = Path.of(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        // Every builder reads tables.txt blocks, so this runs first; readTexts must come before
        // packs() and before the text part of "i".
        readTables();
        readTexts();
        // This runs before the other builders, so a short that they also set ends up with their
        // value, not this one.
        for (String[] r : block("keys")) shorts[num(r[0])] = (short) num(r[1]);
        menus();
        sounds();
        images();
        // packs() fills ints 0.. and blockB0() fills ints 154..156, so both must finish before the
        // tables are written below.
        packs();
        blockB0();
        ByteArrayOutputStream i = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(i);
        d.write(bytes);
        for (short s : shorts) d.writeShort(s);
        for (int v : ints) d.writeInt(v);
        // The text part: every text outside the packs' range, in id order (loadTexts).
        for (int t = 0; t < TEXTS; t++) if (t < shorts[1344] || t >= shorts[1348]) d.writeUTF(texts[t]);
        write("i", i.toByteArray());
    }

    // ---- sources

    static void readTables() throws IOException {
        // A data line before the first [name] header throws, because cur is still null. A repeated
        // header replaces the earlier block.
        List<String[]> cur = null;
        for (String line : Files.readAllLines(DATA.resolve("tables.txt"))) {
            int hash = line.indexOf('#');
            // Everything from '#' on is a comment, so a value can never contain '#'.
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) blocks.put(line.substring(1, line.indexOf(']')), cur = new ArrayList<>());
            else cur.add(line.split("\\s+"));
        }
    }

    static List<String[]> block(String name) {
        List<String[]> b = blocks.get(name);
        if (b == null) throw new IllegalStateException("tables.txt has no [" + name + "]");
        return b;
    }

    static int num(String s) {
        // All-digit values, with an optional minus, are decimal and anything else is hex: "20" is
        // 20 but "1f" is 31. A hex value made only of digits must therefore be given in decimal.
        return s.matches("-?\\d+") ? Integer.parseInt(s) : Integer.parseInt(s, 16);
    }

    static void readTexts() throws IOException {
        // Ids that texts.txt never sets stay empty strings, because writeUTF needs a non-null
        // string.
        Arrays.fill(texts, "");
        for (String line : Files.readAllLines(DATA.resolve("texts.txt"), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Lines without a tab and lines starting with '#' are skipped; a later line for the
            // same id replaces the earlier one.
            if (line.startsWith("#") || tab < 0) continue;
            StringBuilder t = new StringBuilder();
            String s = line.substring(tab + 1);
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '\\' && s.charAt(k + 1) == 'n') { t.append('\n'); k++; }
                else if (c == '\\' && s.charAt(k + 1) == 'u') { t.append((char) Integer.parseInt(s.substring(k + 2, k + 6), 16)); k += 5; }
                else t.append(c);
            }
            texts[Integer.parseInt(line.substring(0, tab))] = t.toString();
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    // ---- menus: entries at shorts 2545 + 4e, lists at 2448 + offset, offsets at 2529 + list

    static void menus() {
        // Each entry row holds its id and four values, stored at 2545 + 4 * id.
        for (String[] r : block("menu.entries"))
            for (int k = 0; k < 4; k++) shorts[2545 + 4 * num(r[0]) + k] = (short) num(r[k + 1]);
        for (int l = 0; l < 16; l++) shorts[2529 + l] = -1;
        int off = 0;
        // A list record is r[1], r[2], the number of values from r[4] on, then those values:
        // r.length - 1 shorts in all. Lists are packed in row order, and a list with no row keeps
        // offset -1.
        for (String[] r : block("menu.lists")) {
            shorts[2529 + num(r[0])] = (short) off;
            shorts[2448 + off] = (short) num(r[1]);
            shorts[2448 + off + 1] = (short) num(r[2]);
            shorts[2448 + off + 2] = (short) (r.length - 4);
            for (int k = 4; k < r.length; k++) shorts[2448 + off + 3 + k - 4] = (short) num(r[k]);
            off += r.length - 1;
        }
        // 81 shorts fit between 2448 and 2528.
        if (off > 81) throw new IllegalStateException("menu lists overflow 2448..2528");
    }

    // ---- sounds: resource "s" holds each group's sounds back to back (loadSounds)

    static void sounds() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int[][] snd = new int[SOUNDS][];
        // A row holds the id, the type (1 is MIDI, anything else WAV), the short stored at 2400 +
        // id, and the length in ms.
        for (String[] r : block("sounds")) snd[num(r[0])] = new int[] {num(r[1]), num(r[2]), num(r[3])};
        for (String[] g : block("sound.groups")) {
            int group = num(g[0]), first = num(g[1]), count = num(g[2]);
            // Counts at 2394.. and first ids at 2397.. leave room for three groups, 0..2.
            shorts[2394 + group] = (short) count;
            shorts[2397 + group] = (short) first;
            for (int id = first; id < first + count; id++) {
                ints[4 + id] = s.size();                      // offset (only the group's first is used)
                if (snd[id] == null) continue;                // type 0: nothing stored, never played
                byte[] data = snd[id][0] == 1 ? midi(id, snd[id][2]) : wav(id, snd[id][2]);
                bytes[3875 + id] = (byte) snd[id][0];
                shorts[2400 + id] = (short) snd[id][1];
                ints[52 + id] = snd[id][2];                   // ms per play: channel busy time
                ints[100 + id] = data.length;
                s.write(data);
            }
        }
        write("s", s.toByteArray());
    }

    // A short 8 kHz 8-bit mono square-wave beep, pitch by id.
    static byte[] wav(int id, int ms) throws IOException {
        // There are 8 samples per ms, up to 120 ms, so at most 960 samples. Id 0 gives a period of
        // 20 samples (400 Hz), id 10 gives 10 (800 Hz), and id 47 gives 3.
        int n = 8 * Math.min(ms, 120), period = 8000 / (400 + 40 * id);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // WAV fields are little-endian, so each value is byte-reversed before DataOutputStream
        // writes it big-endian.
        d.writeBytes("RIFF");
        // The RIFF size is the 36 header bytes after this field plus the n data bytes.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));           // PCM
        d.writeShort(Short.reverseBytes((short) 1));           // mono
        d.writeInt(Integer.reverseBytes(8000));
        // Byte rate and block align for one channel of one byte at 8000 Hz.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        // Samples are unsigned 8-bit: 160 and 96 sit 32 either side of the silent level 128.
        for (int k = 0; k < n; k++) d.write(k % period < period / 2 ? 160 : 96);
        return b.toByteArray();
    }

    // A one-track MIDI file: four notes spread over the sound's length, tune by id.
    static byte[] midi(int id, int ms) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // The four notes share the length: 1000 ms gives 250 * 96 / 500 = 48 ticks per note.
        int step = ms / 4 * 96 / 500;                          // 96 ticks per beat of 500 ms
        int[] tune = {0, 4, 7, 12};
        for (int k = 0; k < 4; k++) {
            // Even ids play the offsets 0, 4, 7, 12 upward from note 60 + id % 12; odd ids play
            // them downward.
            int note = 60 + id % 12 + tune[id % 2 == 0 ? k : 3 - k];
            // A note-on has delta 0. Its note-off follows after step ticks, written as two
            // variable-length bytes, so step must stay below 16384.
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            t.write(step >> 7 | 0x80);
            t.write(new byte[] {(byte) (step & 0x7f), (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event closes the track.
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        t.writeTo(d);
        return b.toByteArray();
    }

    // ---- images, fonts and palette

    static int colour(String hex) {
        if (hex.equals("-")) return -1;
        int rgb = Integer.parseInt(hex, 16);
        // Stored as RGB565, like the palette resource.
        int c565 = (rgb >> 8 & 0xf800) | (rgb >> 5 & 0x7e0) | (rgb >> 3 & 0x1f);
        // Index 0 is present from the start and is never written to "p". Black rounds to 0, so it
        // shares index 0 with empty pixels.
        if (!palette.contains(c565)) palette.add(c565);
        return palette.indexOf(c565);
    }

    static void images() throws IOException {
        for (String line : Files.readAllLines(DATA.resolve("images.txt"))) {
            int hash = line.indexOf('#');
            // A line is the ids (one id or first-last), WxH, a colour or '-', then options:
            // "frame", or a transform list whose first two characters are skipped before the
            // comma-separated numbers.
            String[] r = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (r[0].isEmpty()) continue;
            String[] ids = r[0].split("-"), wh = r[1].split("x");
            int[] t = new int[0];
            boolean frame = false;
            for (int k = 3; k < r.length; k++) {
                if (r[k].equals("frame")) frame = true;
                else t = Arrays.stream(r[k].substring(2).split(",")).mapToInt(Integer::parseInt).toArray();
            }
            // Ids go through num(), so they read as hex unless they are all digits.
            for (int id = num(ids[0]); id <= num(ids[ids.length - 1]); id++) {
                spec[id] = new int[] {num(wh[0]), num(wh[1]), colour(r[2]), frame ? 1 : 0};
                transforms[id] = t;
            }
        }
        // fonts() runs after images.txt, so its glyph images from id 50 replace any spec given
        // there for the same ids.
        fonts();
        // Frames: each image, then one frame per transform, in id order; all in group 0.
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(g);
        int frame = 0;
        for (int id = 0; id < IMAGES; id++) {
            // An id without a spec points at image 0's frame number.
            if (spec[id] == null) { shorts[1378 + id] = shorts[1378]; continue; }
            shorts[1378 + id] = (short) frame;
            int w = spec[id][0], h = spec[id][1];
            d.writeShort(w);
            d.writeShort(h);
            d.writeByte(0);                                   // format = palette number
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Frame images keep a 2-pixel border in their colour and a clear inside. Other
                    // images are filled, and a '-' colour gives all 0.
                    boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                    int c = glyphPixels[id] != null ? glyphPixels[id][y * w + x]
                            : spec[id][2] < 0 || spec[id][3] == 1 && !edge ? 0 : spec[id][2];
                    d.writeByte(c);
                }
            d.writeByte(transforms[id].length);               // low 4 bits: number of variants
            for (int t : transforms[id]) d.writeByte(t);
            // Each transform adds a frame after its image, so frame numbers step by 1 + the number
            // of variants.
            frame += 1 + transforms[id].length;
        }
        // There must be fewer than 1019 frames, and palette.size(), entry 0 included, must fit the
        // byte written to "p".
        if (frame >= FRAMES || palette.size() > 255) throw new IllegalStateException("too many frames or colours");
        // Group g's frames are shorts[1349+g] .. shorts[1350+g]. The placeholders are small, so
        // every frame is in g0, which run() loads at start and nothing unloads; g1..g27 are
        // empty, so no screen can draw a frame whose group is not loaded.
        for (int k = 1; k <= 28; k++) shorts[1349 + k] = (short) frame;
        // k runs to 28 because group g ends at shorts[1350 + g], so shorts[1377] ends g27.
        write("g0", g.toByteArray());
        for (int k = 1; k <= 27; k++) write("g" + k, new byte[0]);
        // "p": palette count, then per palette its colour count and colours 1.. as RGB565.
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream pd = new DataOutputStream(p);
        // There is one palette; its colour count includes entry 0, which is not written.
        pd.writeByte(1);
        pd.writeByte(palette.size());
        for (int k = 1; k < palette.size(); k++) pd.writeShort(palette.get(k));
        write("p", p.toByteArray());
    }

    // Bitmap fonts 3..7: per font the start of its glyphs in the width (shorts 30+), x offset
    // (36+), y offset (42+), character (48+, list at 54) and image (2669+, list at 2675) tables.
    static void fonts() {
        int glyph = 0, image = 50;
        for (String[] r : block("fonts")) {
            // A row holds the font number 3..7, AWT family, plain or bold, size, colour, outline
            // colour or '-', and the set: all, upper (no a-z) or digits. Any other set gives only
            // the space.
            int f = num(r[0]) - 3;
            String chars = " ";
            for (char c = '!'; c <= '~'; c++)
                if (r[6].equals("all") || r[6].equals("upper") && (c < 'a' || c > 'z')) chars += c;
            if (r[6].equals("digits")) chars = " 0123456789+-x:,.%";
            // All five tables start the font at its first glyph index; the next font's start also
            // ends this one.
            for (int k : new int[] {30, 36, 42, 48, 2669}) shorts[k + f] = (short) glyph;
            int style = r[2].equals("bold") ? Font.BOLD : Font.PLAIN, fg = colour(r[4]);
            // An outline colour that maps to index 0 gives no outline and no padding. With an
            // outline, every glyph box grows by one pixel per side.
            int ol = r[5].equals("-") ? 0 : colour(r[5]), pad = ol > 0 ? 1 : 0;
            // Glyph boxes must stay under 64 pixels each way, because the outline scan reads one
            // pixel past the box.
            BufferedImage scratch = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = scratch.createGraphics();
            java.awt.FontMetrics fm = null;
            try {
                gr.setFont(new Font(r[1], style, num(r[3])));
                fm = gr.getFontMetrics();
            } catch (Throwable e) {
                // A machine without fonts still gets readable data: box glyphs of fixed width.
                System.err.println("MakeData: no AWT font (" + e + "), drawing box glyphs");
            }
            // Without metrics, a size-12 font gets height 12 and width 8, before padding.
            int height = fm == null ? num(r[3]) : fm.getAscent() + fm.getDescent();
            bytes[3870 + f] = (byte) (height + 2 * pad);
            for (char c : chars.toCharArray()) {
                int w = (fm == null ? num(r[3]) * 2 / 3 : fm.charWidth(c)) + 2 * pad, h = height + 2 * pad;
                bytes[glyph] = (byte) (w - pad);               // advance: outlines may touch
                shorts[54 + glyph] = (short) c;
                if (c != ' ') {
                    gr.setComposite(java.awt.AlphaComposite.Clear);
                    gr.fillRect(0, 0, 64, 64);
                    gr.setComposite(java.awt.AlphaComposite.SrcOver);
                    gr.setColor(Color.WHITE);
                    if (fm != null) gr.drawString(String.valueOf(c), pad, pad + fm.getAscent());
                    else gr.fillRect(pad + 1, pad + 1, w - 2 * pad - 2, height - 2);
                    byte[] px = new byte[w * h];
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++) {
                            // Alpha of 128 and up is ink in the main colour. A clear pixel next to
                            // ink, diagonals included, takes the outline colour.
                            if ((scratch.getRGB(x, y) >>> 24) >= 128) px[y * w + x] = (byte) fg;
                            else if (ol > 0) for (int dy = -1; dy <= 1; dy++)
                                for (int dx = -1; dx <= 1; dx++)
                                    if (x + dx >= 0 && y + dy >= 0 && (scratch.getRGB(x + dx, y + dy) >>> 24) >= 128) px[y * w + x] = (byte) ol;
                        }
                    spec[image] = new int[] {w, h, 0, 0};
                    glyphPixels[image] = px;
                    transforms[image] = new int[0];
                    shorts[2675 + glyph] = (short) (image + 1);  // stored plus one; 0 = no image
                    image++;
                }
                // bytes[1290+] x and [2580+] y offsets stay 0: the image starts at the pen.
                glyph++;
            }
            gr.dispose();
            shorts[48 + f + 1] = (short) glyph;               // end of the font's character list
        }
        // Glyphs stop at 1290 so their advances stay clear of the x offsets at byte 1290. Glyph
        // images take ids 50..460.
        if (glyph > GLYPHS || image > 461) throw new IllegalStateException("too many glyphs");
    }

    // ---- texts packs: resource "l", pack g at byte ints[g], texts shorts[1344+g] .. [1345+g]

    static void packs() throws IOException {
        List<String[]> p = block("packs");
        // Each row's second column is its pack's first text. The last row only ends the pack
        // before it, so n rows make n - 1 packs, and starts must not decrease.
        for (int g = 0; g < p.size(); g++) shorts[1344 + g] = (short) num(p.get(g)[1]);
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(l);
        for (int g = 0; g < p.size() - 1; g++) {
            // Byte offset of pack g within "l".
            ints[g] = l.size();
            // writeUTF throws for a text longer than 65535 bytes of modified UTF-8.
            for (int t = shorts[1344 + g]; t < shorts[1345 + g]; t++) d.writeUTF(texts[t]);
        }
        write("l", l.toByteArray());
    }

    // ---- "b0": the game reads each table at a fixed byte offset (loadBlock / loadIntBlock)

    static void putInt(int at, int v) {
        // Big-endian: 0x01020304 becomes 01 02 03 04.
        for (int k = 0; k < 4; k++) b0[at + k] = (byte) (v >> 24 - 8 * k);
    }

    static void putInts(int at, int size, List<String[]> rows) {
        int k = 0;
        for (String[] r : rows) for (String v : r) putInt(at + 4 * k++, num(v));
        // size is in bytes; the rows together must give exactly size / 4 values.
        if (k * 4 != size) throw new IllegalStateException("table at " + at + " needs " + size / 4 + " values");
    }

    static void blockB0() throws IOException {
        // 0..61: multi-tap characters, then the first character of each digit 0..9 and the end.
        int at = 0;
        for (String[] r : block("keypad")) {
            // Tokens are joined with single spaces and the quotes dropped, so a row 0 " " stores
            // one space.
            String chars = String.join(" ", Arrays.copyOfRange(r, 1, r.length)).replace("\"", "");
            // b0[51 + d] is where digit d's characters start. Each row starts where the previous
            // one ended, so all characters must fit before byte 51.
            b0[51 + num(r[0])] = (byte) at;
            for (char c : chars.toCharArray()) b0[at++] = (byte) c;
        }
        b0[61] = (byte) at;
        // 62..: the frame alignment records (id, dx, dy, w, h) read through ints 154..156 into
        // frameOffsets; the placeholders need none, so the block is empty.
        ints[154] = 0;
        ints[155] = 62;
        ints[156] = 0;
        // 4054: level values, 13 ints a row: row mode*20+level for modes 0-4, rows 100 and 101
        // for the one-level modes 5 and 6. A "k@m" line sets mode m's own values; a line of 20
        // values gives each level its own.
        for (String[] r : block("levels")) {
            String[] km = r[0].split("@");
            for (int m = 0; m < 7; m++) {
                if (km.length > 1 && num(km[1]) != m) continue;
                // Modes 0-4 fill 20 level rows each, modes 5 and 6 one row each (95 + m gives 100
                // and 101). A later line overwrites an earlier one for the same cells.
                for (int lv = 0; lv < (m < 5 ? 20 : 1); lv++)
                    putInt(4054 + ((m < 5 ? m * 20 + lv : 95 + m) * 13 + num(km[0])) * 4, r.length > 20 ? num(r[1 + lv])
                            : (int) Math.round(num(r[1]) + (num(r[2]) - num(r[1])) * lv / 19.0));
            }
        }
        // 9394: score table, 9594: level goals.
        putInts(9394, 200, block("score"));
        // One byte per value; the goals must fit in the 20 bytes before the nodes at 9614.
        at = 9594;
        for (String[] r : block("goals")) for (String v : r) b0[at++] = (byte) num(v);
        world();
        // 26662: the map's guardian-card offsets, x and y per guardian kind (drawCreature); zero leaves
        // each card in place.
        for (int k = 0; k < 64; k++) putInt(26702 + 4 * k, 461);   // map overlay tiles, 8 x 8
        putInts(26958, 160, block("colors.band"));
        putInts(27118, 40, block("colors.background"));
        putInts(27158, 48, block("colors.flash"));
        putInts(27206, 64, block("prices"));
        putInts(27270, 48, block("hex"));
        // The last table ends at 27318, the size of b0.
        write("b0", b0);
    }

    // World map: nodes at 9614 (89 x 11 ints: x, y, type, level or mode, link A, link B, link
    // opened when cleared, up, down, left, right), map cells at 13530 (49 x 59: terrain frame |
    // area << 8 | link << 16) and link points at 25094 (98 x {node, node, x, y}). Coordinates
    // are map units; the game scales them by 182/256 to pixels.
    static void world() {
        // Node counts of areas 0..6; they sum to 89.
        int[] sizes = {8, 9, 11, 13, 13, 16, 19};
        int[][] node = new int[89][];
        int[] room = new int[89];
        List<int[]> links = new ArrayList<>();
        int start = 0, stages = 0, stage = 0;
        for (String[] r : block("world")) for (String k : r) if (k.matches("\\d")) stages++;
        // Rows must come in area order: node ids follow row order, while y follows the area
        // number.
        for (String[] r : block("world")) {
            // Areas lie 140 map units apart, so area 2 is at y 370.
            int a = num(r[0]), n = r.length - 1, paths = 0, y = 90 + 140 * a;
            if (n != sizes[a]) throw new IllegalStateException("area " + a + " needs " + sizes[a] + " nodes");
            for (int k = 1; k <= n; k++) if (!r[k].matches("[SLTUX]")) paths++;
            int p = 0, prev = -1;
            for (int k = 0; k < n; k++) {
                String kind = r[k + 1];
                int i = start + k;
                room[i] = a;
                int[] v = node[i] = new int[] {0, 0, 0, 0, 0, -1, 0, -1, -1, -1, -1};
                if (kind.matches("[SLTUX]")) {
                    // A side stop above the path node before it, shown with it: a shop, a lever
                    // or gate, a teleport or a special node. A teleport's other end lies below
                    // its path node; each end keeps the other in the slot the game jumps to
                    // (10 above, 8 below).
                    int[] q = node[start + prev];
                    boolean below = kind.equals("U");
                    v[0] = q[0];
                    v[1] = below ? y + 50 : y - 70;
                    v[2] = new int[] {7, 8, 10, 11, 12}["SLTUX".indexOf(kind)];
                    // It shows and opens with the link that its path node's clearing opens.
                    v[4] = v[6] = q[6];
                    if (below) {
                        v[7] = prev;
                        q[8] = k;
                    } else {
                        v[8] = prev;
                        q[7] = k;
                    }
                    // A T and a U in one area point at each other by local index; without its
                    // partner, indexOf gives -1 and the slot gets -2.
                    if (kind.equals("T")) v[10] = Arrays.asList(r).indexOf("U") - 1;
                    if (below) v[8] = Arrays.asList(r).indexOf("T") - 1;
                    links.add(new int[] {start + prev, i, v[0], below ? y + 25 : y - 35});
                    continue;
                }
                // Path nodes spread over 100..924, and an area needs at least two or this divides
                // by zero. Eight give step 117: x 100, 217 .. 919.
                int step = 824 / (paths - 1), x = 100 + step * p;
                v[0] = a % 2 == 0 ? x : 1024 - x;             // areas run right, left, right ...
                v[1] = y;
                v[2] = kind.startsWith("G") ? num(kind.substring(1)) : num(kind);
                // G nodes keep level 0. Other path nodes get levels 0..19 by their order among all
                // path nodes: stage 9 of 40 gives level 4.
                v[3] = kind.startsWith("G") ? 0 : Math.min(19, stage++ * 20 / stages);
                v[4] = p;                                     // shown once link p is open
                v[6] = p + 1;                                 // clearing it opens the next
                int back = a % 2 == 0 ? 9 : 10, fwd = 19 - back;  // slots 9 left, 10 right
                if (prev >= 0) {
                    v[back] = prev;
                    node[start + prev][fwd] = k;
                    int[] q = node[start + prev];
                    links.add(new int[] {start + prev, i, (q[0] + v[0]) / 2, y});
                }
                if (p == 0 && a > 0) v[7] = -2;               // up: back to the area above
                if (p == paths - 1 && a < 6) v[8] = -3;       // down: on to the next area
                // This joins node i - 1, the previous area's last node, to this area's first path
                // node.
                if (p == 0 && a > 0) links.add(new int[] {i - 1, i, v[0], y - 70});
                prev = k;
                p++;
            }
            start += n;
        }
        for (int i = 0; i < 89; i++) for (int k = 0; k < 11; k++) putInt(9614 + 4 * (i * 11 + k), node[i][k]);
        // Cells near a node hide under the area's fog frame until that node's link opens;
        // the rest show the area's open ground. The fog of neighbouring nodes touches, so a
        // reveal spreads from the open link into the new one.
        for (int c = 0; c < 2891; c++) {
            // Cells are 16 x 12 pixels, with odd columns 6 lower: cell 50 is column 1, row 1, at
            // 16, 18.
            int px = c % 49 * 16, py = c / 49 * 12 + (c % 49 % 2) * 6, best = 0, dist = Integer.MAX_VALUE;
            for (int i = 0; i < 89; i++) {
                int dx = px - node[i][0] * 182 / 256, dy = py - node[i][1] * 182 / 256;
                // The nearest node wins by squared pixel distance; a tie keeps the lower id.
                if (dx * dx + dy * dy < dist) { dist = dx * dx + dy * dy; best = i; }
            }
            boolean near = dist < 48 * 48;
            // Area 3, near a node of link 2, gives 7 | 0x300 | 0x20000 = 0x20307. Far cells carry
            // link 255.
            putInt(13530 + 4 * c, 2 * room[best] + (near ? 1 : 0) | room[best] << 8 | (near ? node[best][4] : 255) << 16);
        }
        // 98 records of 16 bytes end at 26662, where the guardian offsets begin.
        if (links.size() > 98) throw new IllegalStateException("too many links");
        for (int k = 0; k < links.size(); k++) for (int j = 0; j < 4; j++) putInt(25094 + 16 * k + 4 * j, links.get(k)[j]);
    }
}
