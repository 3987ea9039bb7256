package fr.belmerix.gind.rio.dw.resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes the duration of a WebM recording into its {@code Info} element, so players can report
 * its length and seek.
 *
 * <p>The value is overwritten where a {@code Duration} element already exists; otherwise one is
 * appended to {@code Info} and the {@code Segment} size is repaired, unless a {@code SeekHead}
 * precedes {@code Info} in a segment of known size.</p>
 */
public final class WebmDuration {

    private static final long EBML = 0x1A45DFA3L;
    private static final long SEGMENT = 0x18538067L;
    private static final long INFO = 0x1549A966L;
    private static final long SEEK_HEAD = 0x114D9B74L;
    private static final long TIMECODE_SCALE = 0x2AD7B1L;
    private static final long DURATION = 0x4489L;
    /** Bytes read from the start of the file to find the header. */
    private static final int HEAD = 64 * 1024;

    private WebmDuration() {
    }

    /** An EBML element: {@code id(vint) size(vint) data}. */
    record Element(long id, int start, int dataStart, long size, int sizeLength) {
        long end() {
            return dataStart + size;
        }
    }

    /** @return true when the file is a WebM that now declares {@code durationMillis}. */
    public static boolean write(File file, long durationMillis) throws Exception {
        byte[] head;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Only the first 64 KiB is parsed; Info must end inside it or the write is refused.
            head = new byte[(int) Math.min(HEAD, in.length())];
            in.readFully(head);
        }
        Element ebml = element(head, 0);
        if (ebml == null || ebml.id() != EBML) {
            return false;
        }
        Element segment = element(head, (int) ebml.end());
        if (segment == null || segment.id() != SEGMENT) {
            return false;
        }
        // Find Info, noting whether a SeekHead comes before it.
        Element info = null;
        boolean seekHead = false;
        for (int at = segment.dataStart(); at < head.length;) {
            Element child = element(head, at);
            // An element of unknown size (-1) cannot be skipped, so the scan stops there.
            if (child == null || child.size() < 0) {
                break;
            }
            seekHead |= child.id() == SEEK_HEAD;
            if (child.id() == INFO) {
                info = child;
                break;
            }
            // The cast is safe because the loop condition keeps the position within the 64 KiB
            // head.
            at = (int) child.end();
        }
        if (info == null || info.end() > head.length) {
            return false;
        }
        long scale = 1_000_000L;
        Element duration = null;
        for (int at = info.dataStart(); at < info.end();) {
            Element child = element(head, at);
            if (child == null || child.size() < 0) {
                return false;
            }
            if (child.id() == TIMECODE_SCALE) {
                // TimecodeScale is nanoseconds per tick; Duration is stored in ticks. With the
                // default 1,000,000, 5000 ms gives 5000.0.
                scale = unsigned(head, child.dataStart(), (int) child.size());
            } else if (child.id() == DURATION) {
                duration = child;
            }
            at = (int) child.end();
        }
        double value = (double) durationMillis * 1_000_000d / scale;
        // Rewriting in place only works when the new value has the same byte width, so no offsets
        // move.
        if (duration != null && (duration.size() == 8 || duration.size() == 4)) {
            byte[] bytes = duration.size() == 8
                    ? ByteBuffer.allocate(8).putDouble(value).array()
                    : ByteBuffer.allocate(4).putFloat((float) value).array();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.seek(duration.dataStart());
                out.write(bytes);
            }
            return true;
        }
        // A known-size segment with a SeekHead would hold offsets past Info that growing Info
        // would invalidate.
        if (duration != null || (seekHead && segment.size() >= 0)) {
            // A Duration of another width, or a SeekHead whose offsets growing Info would shift.
            return false;
        }
        // Absent: append a Duration (id 0x4489, 8-byte float) to Info, on a copy that then
        // replaces the file.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(head, info.dataStart(), (int) info.size());
        // 0x88 is a one-byte size marker for 8 data bytes.
        content.write(new byte[] { 0x44, (byte) 0x89, (byte) 0x88 });
        content.write(ByteBuffer.allocate(8).putDouble(value).array());
        // The original size width is kept at least, so only the content length drives growth.
        byte[] newInfo = withHeader(INFO, content.toByteArray(), info.sizeLength());
        // Counts the Info header too, since a wider size field also shifts everything after it.
        int added = newInfo.length - (int) (info.end() - info.start());
        File patched = new File(file.getParentFile(), file.getName() + ".duration");
        try (InputStream in = Files.newInputStream(file.toPath());
                OutputStream out = Files.newOutputStream(patched.toPath())) {
            byte[] before = new byte[info.start()];
            in.readNBytes(before, 0, before.length);
            if (segment.size() >= 0) {
                byte[] size = vint(segment.size() + added, segment.sizeLength());
                // The segment size is rewritten at its original width; an unknown size (-1) is
                // left as is.
                System.arraycopy(size, 0, before, segment.dataStart() - segment.sizeLength(), size.length);
            }
            out.write(before);
            out.write(newInfo);
            in.skipNBytes(info.end() - info.start());
            in.transferTo(out);
        }
        // The copy replaces the file only after it is fully written, so a failure leaves the
        // original intact.
        Files.move(patched.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    static Element element(byte[] b, int at) {
        if (at >= b.length) {
            return null;
        }
        int idLength = length(b[at]);
        if (idLength < 1 || idLength > 4 || at + idLength >= b.length) {
            return null;
        }
        long id = unsigned(b, at, idLength);
        int sizeAt = at + idLength;
        int sizeLength = length(b[sizeAt]);
        if (sizeLength < 1 || sizeAt + sizeLength > b.length) {
            return null;
        }
        long size = b[sizeAt] & 0xFF & (0xFF >> sizeLength);
        // An all-ones size field is the EBML marker for unknown size, reported as -1.
        boolean unknown = size == (0xFF >> sizeLength);
        for (int i = 1; i < sizeLength; i++) {
            int v = b[sizeAt + i] & 0xFF;
            unknown &= v == 0xFF;
            size = size << 8 | v;
        }
        return new Element(id, at, sizeAt + sizeLength, unknown ? -1 : size, sizeLength);
    }

    /** Length of the vint whose length marker is the first set bit of {@code first}. */
    private static int length(byte first) {
        int v = first & 0xFF;
        for (int i = 0; i < 8; i++) {
            if ((v & (0x80 >> i)) != 0) {
                return i + 1;
            }
        }
        return 0;
    }

    private static long unsigned(byte[] b, int at, int length) {
        long v = 0;
        for (int i = 0; i < length; i++) {
            v = (v << 8) | (b[at + i] & 0xFF);
        }
        return v;
    }

    /**
     * Rebuild an element around new content: id, then a size in at least {@code minSizeLength}
     * bytes, wide enough for {@code content}.
     */
    private static byte[] withHeader(long id, byte[] content, int minSizeLength) {
        int idLength = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        int sizeLength = Math.max(minSizeLength, 1);
        // The all-ones value at each width is reserved for unknown size, hence the minus one; e.g.
        // 127 bytes need two size bytes.
        while (content.length >= (1L << 7 * sizeLength) - 1) {
            sizeLength++;
        }
        byte[] out = new byte[idLength + sizeLength + content.length];
        for (int i = 0; i < idLength; i++) {
            out[i] = (byte) (id >> 8 * (idLength - 1 - i));
        }
        System.arraycopy(vint(content.length, sizeLength), 0, out, idLength, sizeLength);
        System.arraycopy(content, 0, out, idLength + sizeLength, content.length);
        return out;
    }

    /** An element size as a vint of exactly {@code length} bytes. */
    private static byte[] vint(long value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[length - 1 - i] = (byte) (value >> 8 * i);
        }
        // Sets the length marker bit; the value must already fit below it or the marker would be
        // overwritten.
        out[0] |= (byte) (0x80 >> (length - 1));
        return out;
    }
}
