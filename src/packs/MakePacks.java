import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Build step: writes the resource packs that the game loads (Locale.r, Intro.r, Main.r, Win.r,
// Back0.r-Back7.r, Preloader.png) into the build's classes, from strings.txt and tracks.txt.
// The pictures are blank placeholders: a flat colour of the size that the game cuts from them.
// Usage: java MakePacks.java <folder with strings.txt and tracks.txt> <output folder>
public final class MakePacks {
    /**
     * Only the key's low byte changes the pack bytes, because ^= on a byte narrows the result. The
     * full int is still the CRC polynomial and is written at the pack's end.
     */
    static final int KEY = 0x04C11DB7;
    /**
     * A curve must be one of these sizes; its index, 0-7, takes three bits of the curve nibble.
     */
    static final byte[] SLOPE_STEPS = {0, 10, 15, 20, 30, 45, 60, 90};
    static final int[] CAR_COLOURS = {0xD02020, 0x2040D0, 0xE0C020, 0x20A040};
    static final int[] BACK_COLOURS = {0x406080, 0x306030, 0xC09050, 0x5070A0, 0x905030, 0x707070, 0x60A0C0, 0x607060};

    public static void main(String[] args) throws IOException {
        // Both arguments are required; a missing one throws before anything is written.
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        List<String> strings = Files.readAllLines(new File(source, "strings.txt").toPath(), StandardCharsets.UTF_8);
        writePack(new File(out, "Locale.r"), List.of(stringTable(strings)));

        writePack(new File(out, "Intro.r"), List.of(png(176, 178, 0x103060)));
        writePack(new File(out, "Win.r"), List.of(png(176, 155, 0xC09020)));
        for (int i = 0; i < 8; i++) {
            writePack(new File(out, "Back" + i + ".r"), List.of(png(176, 44, BACK_COLOURS[i])));
        }
        Files.write(new File(out, "Preloader.png").toPath(), png(176, 220, 0x202060));

        // Items are numbered by their place in this list, so adding or moving one shifts the
        // offset index of every later item.
        List<byte[]> main = new ArrayList<>();
        main.add(png(58, 10, 0xF0E000));
        main.add(png(72, 24, 0xE08020));
        main.add(png(136, 22, CAR_COLOURS));
        main.add(png(252, 35, 0x404040));
        main.add(png(69, 14, 0x606060));
        int[][] leftIcons = {{20, 6}, {25, 16}, {23, 28}, {35, 41}, {48, 52}};
        for (int[] size : leftIcons) {
            main.add(png(size[0], size[1], 0x303030));
        }
        main.add(png(58, 28, 0xFFD000));
        main.add(png(212, 14, 0xE0E0E0));
        main.add(png(472, 28, 0xD0D0D0));
        main.add(png(176, 67, 0x202020));
        main.add(sineTable());
        main.add(tracks(Files.readAllLines(new File(source, "tracks.txt").toPath(), StandardCharsets.UTF_8)));
        // Each height divides by 4 into the four lane rows; for example, 172 gives rows of 43.
        int[][] carSheets = {{281, 172}, {229, 140}, {192, 116}, {147, 88}, {102, 60}, {76, 44}, {49, 28}, {36, 20}};
        for (int[] size : carSheets) {
            main.add(png(size[0], size[1] / 4, CAR_COLOURS));
        }
        writePack(new File(out, "Main.r"), main);
    }

    // int N, the end offset of each item, int length, the items and their CRC XORed with the key, int key
    static void writePack(File file, List<byte[]> items) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The end offsets come before the data and count from its start, so items of 10 and 6
        // bytes give 10, then 16.
        out.writeInt(items.size());
        for (byte[] item : items) {
            data.write(item);
            out.writeInt(data.size());
        }
        // The CRC covers the joined items only. It is appended after them, then items and CRC are
        // XORed together, so the written length counts its 4 bytes.
        int crc = crc(data.toByteArray());
        new DataOutputStream(data).writeInt(crc);
        byte[] bytes = data.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY;
        }
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeInt(KEY);
        out.close();
    }

    // MSB-first CRC with the key as polynomial and 0 as initial value, as ResourceLoader.verifyChecksum runs it
    static int crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // Initial value 0 and no final XOR, so an empty input gives 0.
            crc ^= (b & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? crc << 1 ^ KEY : crc << 1;
            }
        }
        return crc;
    }

    // A flat colour a row: one row for a plain picture, four for a car sheet (one per Racer.laneIndex)
    static byte[] png(int width, int rowHeight, int... colours) throws IOException {
        // The height is rowHeight times the colour count, so y / rowHeight reaches every colour
        // and never runs past the array.
        BufferedImage image = new BufferedImage(width, rowHeight * colours.length, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colours[y / rowHeight]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // int count, the end offset of each string, then all strings joined (ResourceLoader.readStringTable)
    static byte[] stringTable(List<String> lines) throws IOException {
        // A newline at the file's end adds no line, but a blank line inside the file counts as an
        // empty string.
        if (lines.size() != 89) {
            throw new IOException("strings.txt must hold 89 lines, one string an id; it has " + lines.size());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringBuilder joined = new StringBuilder();
        out.writeInt(lines.size());
        for (String line : lines) {
            // An escaped \n becomes a real newline before the length is taken, so the offsets
            // count it as one char.
            joined.append(line.replace("\\n", "\n"));
            // These are end positions in chars: "ab", "c" give 2, 3. They fit 16 bits whenever
            // writeUTF accepts the text, since its 65535-byte limit is never fewer bytes than
            // chars.
            out.writeShort(joined.length());
        }
        out.writeUTF(joined.toString());
        return bytes.toByteArray();
    }

    // 256 sin(i/4 degrees) for 0-179, 256 sin((i-135) degrees) for 180-224 (RaceCanvas.sine)
    static byte[] sineTable() {
        byte[] table = new byte[225];
        for (int i = 0; i < 225; i++) {
            // The halves meet: i = 179 is 44.75 degrees and i = 180 is 45. As a worked value, i =
            // 120 is 30 degrees, giving 128.
            double degrees = i < 180 ? i / 4.0 : i - 135;
            // 256 sin(89) rounds to 256, which the cast would turn into 0, hence the cap; entries
            // above 127 are stored as negative bytes.
            table[i] = (byte) Math.min(255, Math.round(256 * Math.sin(Math.toRadians(degrees))));
        }
        return table;
    }

    // One unread byte, then for each track: segments, curves, minimap, preview (RaceCanvas.loadTrackData)
    static byte[] tracks(List<String> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        int track = 0;
        for (String line : lines) {
            // Only a # in the first column marks a comment; an indented one reaches parseInt and
            // throws.
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.trim().split("\\s+");
            int[] curves = new int[fields.length];
            int sum = 0;
            for (int i = 0; i < curves.length; i++) {
                curves[i] = Integer.parseInt(fields[i]);
                sum += curves[i];
            }
            // A sum of ±360 is one full turn either way, and the count must fit the single length
            // byte. Closure is checked apart from this, in trace.
            if (Math.abs(sum) != 360 || curves.length > 255) {
                throw new IOException("track " + track + ": the curves add up to " + sum + " over " + curves.length + " segments");
            }
            out.write(curves.length);
            out.write(curveNibbles(curves, track));
            double[][] loop = trace(curves, track);
            out.write(minimap(loop));
            out.write(preview(loop));
            track++;
        }
        // Checked after every track is written, so the message gives the number of tracks found.
        if (track != 8) {
            throw new IOException("tracks.txt must hold 8 tracks; it has " + track);
        }
        return out.toByteArray();
    }

    // A nibble a segment, low first: the index in curveSteps, bit 3 for a left turn
    static byte[] curveNibbles(int[] curves, int track) throws IOException {
        // Two segments a byte; an odd count leaves the last high nibble 0. For example, {90, -15}
        // gives 7 and 2 | 8 = 10, so the byte is 0xA7.
        byte[] bytes = new byte[(curves.length + 1) / 2];
        for (int i = 0; i < curves.length; i++) {
            int index = 0;
            while (index < 8 && SLOPE_STEPS[index] != Math.abs(curves[i])) {
                index++;
            }
            if (index == 8) {
                throw new IOException("track " + track + ": " + curves[i] + " is not a curve step");
            }
            int nibble = index | (curves[i] < 0 ? 8 : 0);
            bytes[i / 2] |= nibble << (i % 2 * 4);
        }
        return bytes;
    }

    // 3 points a segment on the screen's axes (y down), a right turn turning clockwise; the start heads right
    static double[][] trace(int[] curves, int track) throws IOException {
        // Each segment is one unit long, walked in three steps of 1/3; the extra point is the
        // return to the start.
        double[][] points = new double[curves.length * 3 + 1][2];
        double heading = 0;
        for (int i = 0; i < curves.length; i++) {
            for (int k = 0; k < 3; k++) {
                // Each step heads at the angle reached halfway through its third, so a 90 segment
                // steps at 15, 45 and 75 degrees.
                double middle = Math.toRadians(heading + curves[i] * (k + 0.5) / 3);
                int n = i * 3 + k;
                points[n + 1][0] = points[n][0] + Math.cos(middle) / 3;
                points[n + 1][1] = points[n][1] + Math.sin(middle) / 3;
            }
            heading += curves[i];
        }
        double[] end = points[curves.length * 3];
        // The angle sum alone does not close a loop; the end must come back within 1e-6 of the
        // start.
        if (Math.hypot(end[0], end[1]) > 1e-6) {
            throw new IOException("track " + track + " is not closed: it ends " + end[0] + ", " + end[1] + " from its start");
        }
        return points;
    }

    // The loop scaled into the box, centred, the start a little before a pixel's edge so the first step moves
    static int[][] fit(double[][] loop, int left, int top, int right, int bottom, double maxScale) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : loop) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        // Both spans keep one pixel spare, and the scale never passes maxScale; a small loop is
        // centred at that scale.
        double scale = Math.min(maxScale, Math.min((right - left - 1) / (maxX - minX), (bottom - top - 1) / (maxY - minY)));
        double offsetX = left + 0.5 + (right - left - 1 - (maxX - minX) * scale) / 2 - minX * scale;
        double offsetY = top + 0.5 + (bottom - top - 1 - (maxY - minY) * scale) / 2 - minY * scale;
        // The start is at the origin, so its x rounds to floor(offsetX); moving this shifts every
        // rounded x by under a pixel.
        offsetX = Math.floor(offsetX) + 0.45;
        // The last traced point repeats the first and is dropped.
        int[][] points = new int[loop.length - 1][2];
        for (int i = 0; i < points.length; i++) {
            points[i][0] = (int) Math.round(loop[i][0] * scale + offsetX);
            points[i][1] = (int) Math.round(loop[i][1] * scale + offsetY);
        }
        return points;
    }

    // x0 - 1, y0 - 1, then a nibble a point, low first: bit 0 +1, bit 1 -2 in x; bits 2 and 3 the same in y
    static byte[] minimap(double[][] loop) {
        // With the scale at most 3, a step spans at most one pixel an axis, so the rounded
        // differences stay within -1..1.
        int[][] points = fit(loop, 1, 1, 58, 42, 3.0);
        // After the two start bytes, points - 1 nibbles; 2 + points / 2 bytes holds them, rounded
        // up.
        byte[] bytes = new byte[2 + points.length / 2];
        bytes[0] = (byte) (points[0][0] - 1);
        bytes[1] = (byte) (points[0][1] - 1);
        for (int i = 1; i < points.length; i++) {
            int nibble = minimapStep(points[i][0] - points[i - 1][0]) | minimapStep(points[i][1] - points[i - 1][1]) << 2;
            bytes[2 + (i - 1) / 2] |= nibble << ((i - 1) % 2 * 4);
        }
        return bytes;
    }

    static int minimapStep(int d) {
        // -1 sets bits 0 and 1 (+1 - 2); any difference outside -2..1 is written as 0.
        return d == 1 ? 1 : d == -1 ? 3 : d == -2 ? 2 : 0;
    }

    // x0, y0 from (30, 67), then a byte a point: dx in bits 0-2, its sign in bit 3; dy in bits 4-6, its sign in bit 7
    static byte[] preview(double[][] loop) {
        // With the scale at most 7, a step spans at most 7/3 pixels an axis, so a difference is at
        // most 3 and fits three bits.
        int[][] points = fit(loop, 40, 68, 136, 192, 7.0);
        // Two start bytes, then one byte for each of the points - 1 steps.
        byte[] bytes = new byte[1 + points.length];
        bytes[0] = (byte) (points[0][0] - 30);
        bytes[1] = (byte) (points[0][1] - 67);
        for (int i = 1; i < points.length; i++) {
            int dx = points[i][0] - points[i - 1][0];
            int dy = points[i][1] - points[i - 1][1];
            bytes[1 + i] = (byte) (Math.abs(dx) | (dx < 0 ? 8 : 0) | Math.abs(dy) << 4 | (dy < 0 ? 0x80 : 0));
        }
        return bytes;
    }
}
