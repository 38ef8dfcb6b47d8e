/*
 * Runs aapt package on a source tree's manifest, res and assets, then rewrites the resulting APK
 * in memory so that resource types 0x01 and ANIM trade ids, and finally applies the same exchange
 * to the generated Java sources. main fixes the order of steps: aapt must succeed first. Each zip
 * entry is then read, patched in place by table or xml, and copied to a new archive. Only after
 * that are the R sources rewritten. swap is the single rule every patch applies, and it is its own
 * inverse, so the pass must run exactly once on each fresh aapt output.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step (generate-sources): links src/main's manifest, res and assets with Debian's aapt into
 * OUT/resources.ap_ and OUT/r (R.java).
 * The code holds anim ids at type 0x01, which aapt keeps for attr, so public.xml links anim at
 * type ANIM and this step then swaps the two type ids: in resources.arsc (type names, type chunk
 * ids, every reference value, style parents and bag keys), in every binary XML of the APK
 * (resource map and attribute values) and in R.java. aapt writes a fresh APK on every run.
 * Usage: java build/AaptLink.java SRC_MAIN FRAMEWORK_RES_APK OUT
 */
public class AaptLink {
    /**
     * The type id that public.xml gives anim; swap exchanges it with 0x01.
     */
    static final int ANIM = 0x02;

    public static void main(String[] args) throws Exception {
        // OUT gets two outputs: the R sources under r and the linked APK as resources.ap_. The
        // second argument is handed to aapt's -I.
        Path src = Paths.get(args[0]), out = Paths.get(args[2]), r = out.resolve("r"), apk = out.resolve("resources.ap_");
        Files.createDirectories(r);
        // -f lets aapt overwrite an earlier resources.ap_, and -m puts R.java under package
        // directories in r. inheritIO sends aapt's messages to the build log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-m", "-M", src.resolve("AndroidManifest.xml").toString(),
                "-S", src.resolve("res").toString(), "-A", src.resolve("assets").toString(), "-I", args[1],
                "-J", r.toString(), "-F", apk.toString()).inheritIO().start();
        // A failed link stops the step here, before any patching of a partial APK.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // The new archive is built in memory because the ZipFile is still reading apk. It is
        // written back only after both streams are closed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data;
                try (InputStream is = in.getInputStream(e)) {
                    data = is.readAllBytes();
                }
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // resources.arsc is matched by name. Any other entry is patched as binary XML only
                // when it is longer than 8 bytes and its first int is the binary XML header. Every
                // remaining entry is copied unchanged.
                if (e.getName().equals("resources.arsc")) {
                    table(b);
                } else if (data.length > 8 && b.getInt(0) == 0x00080003) {
                    xml(b);
                }
                // A fresh entry is used so the old sizes and CRC are not carried over to the
                // patched bytes.
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC before it writes a STORED entry, so they
                // are computed from the patched data. All other entries are deflated again by
                // default.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zip.putNextEntry(n);
                zip.write(data);
            }
        }
        Files.write(apk, bytes.toByteArray());

        // Rewrites each lowercase 0x7f id literal in every generated .java file through swap. For
        // example, 0x7f010003 becomes 0x7f020003, while 0x7f030001 is printed back unchanged.
        try (Stream<Path> files = Files.walk(r)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Files.writeString(f, Pattern.compile("0x7f[0-9a-f]{6}").matcher(Files.readString(f)).replaceAll(
                        m -> String.format("0x%08x", swap(Integer.parseUnsignedInt(m.group().substring(2), 16)))));
            }
        }
    }

    /** The id with type 0x01 and ANIM exchanged, for this package's resources. */
    static int swap(int id) {
        // Only ids in package 0x7f with type 1 or ANIM change. For example, 0x7f010005 gives
        // 0x7f020005, but 0x01010000 and 0x7f030001 come back as they were. The mask clears the
        // type byte before the new type is ORed in.
        int type = id >> 16 & 0xff;
        if (id >>> 24 != 0x7f || (type != 1 && type != ANIM)) {
            return id;
        }
        return id & 0xff00ffff | (type == 1 ? ANIM : 1) << 16;
    }

    static void id(ByteBuffer b, int at) {
        // Swaps the little-endian int at the given offset, in place.
        b.putInt(at, swap(b.getInt(at)));
    }

    /** A Res_value: references and attribute references are ids. */
    static void value(ByteBuffer b, int at) {
        // The data type is the byte at offset 3, and the data word sits at offset 4. Only the four
        // listed types get their word swapped.
        int type = b.get(at + 3);
        if (type == 1 || type == 2 || type == 7 || type == 8) {
            id(b, at + 4);
        }
    }

    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    static void table(ByteBuffer b) {
        // Walks the top-level chunks that follow the table header, using each chunk's size at
        // offset 4 to find the next one. Only 0x0200 chunks are patched.
        for (int p = u16(b, 2); p < b.limit(); p += b.getInt(p + 4)) {
            if (u16(b, p) != 0x0200) {
                continue;
            }
            // names points to the type-name string pool, located by the offset stored at 268 in
            // this chunk. Its offset array starts right after the pool header. Type t's name is
            // entry t - 1, so with ANIM = 2, entries 0 and 1 are exchanged.
            int names = p + b.getInt(p + 268), offsets = names + u16(b, names + 2), first = b.getInt(offsets);
            b.putInt(offsets, b.getInt(offsets + 4 * (ANIM - 1)));
            b.putInt(offsets + 4 * (ANIM - 1), first);
            // Inner chunks run from the end of this chunk's header up to its size.
            for (int c = p + u16(b, p + 2); c < p + b.getInt(p + 4); c += b.getInt(c + 4)) {
                int chunk = u16(b, c);
                if (chunk != 0x0201 && chunk != 0x0202) {
                    continue;
                }
                // Both chunk kinds keep their type id in the byte at offset 8. Ids other than 1
                // and ANIM are written back unchanged.
                int type = b.get(c + 8);
                b.put(c + 8, (byte) (type == 1 ? ANIM : type == ANIM ? 1 : type));
                // Only 0x0201 chunks hold entries. Their count is at offset 12, the entry offsets
                // follow the chunk header, and those offsets are relative to the entry start given
                // at offset 16.
                for (int i = 0; chunk == 0x0201 && i < b.getInt(c + 12); i++) {
                    int offset = b.getInt(c + u16(b, c + 2) + 4 * i), e = c + b.getInt(c + 16) + offset;
                    // An offset of -1 marks a missing entry. e is computed before this check but
                    // only read after it.
                    if (offset == -1) {
                        continue;
                    }
                    // When flag bit 0 is clear, the entry holds one value, which begins right
                    // after its header.
                    if ((u16(b, e + 2) & 1) == 0) {
                        value(b, e + u16(b, e));
                        continue;
                    }
                    // Otherwise the entry has a parent id at offset 8 and an item count at offset
                    // 12, followed by 12-byte items, each a key id and then a value.
                    id(b, e + 8);
                    for (int k = 0, map = e + u16(b, e); k < b.getInt(e + 12); k++, map += 12) {
                        id(b, map);
                        value(b, map + 4);
                    }
                }
            }
        }
    }

    static void xml(ByteBuffer b) {
        // Uses the same chunk walk as table, starting after the file header; x is where each
        // chunk's body begins.
        for (int c = u16(b, 2); c < b.limit(); c += b.getInt(c + 4)) {
            int chunk = u16(b, c), x = c + u16(b, c + 2);
            if (chunk == 0x0180) {
                // Every 4-byte int in this chunk's body is an id.
                for (; x < c + b.getInt(c + 4); x += 4) {
                    id(b, x);
                }
            } else if (chunk == 0x0102) {
                // The attribute count, start and stride are read from offsets 12, 8 and 10 of the
                // body. Each attribute's value sits 12 bytes into the attribute.
                for (int k = 0; k < u16(b, x + 12); k++) {
                    value(b, x + u16(b, x + 8) + k * u16(b, x + 10) + 12);
                }
            } else if (chunk == 0x0104) {
                // This chunk holds a single value, at offset 4 of its body.
                value(b, x + 4);
            }
        }
    }
}
