import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Build step: swaps resource type ids 1 and 2 in an APK's resources.arsc. Debian's aapt keeps type 1
 * for attr, so the anims are pinned at type 2; this moves them to type 1, where R.java has them.
 * Usage: java src/build/ArscTypeSwap.java APK
 */
public class ArscTypeSwap {

    public static void main(String[] args) throws Exception {
        try (FileSystem apk = FileSystems.newFileSystem(Path.of(args[0]), Map.of("compressionMethod", "STORED"))) {
            Path arsc = apk.getPath("resources.arsc");
            ByteBuffer table = ByteBuffer.wrap(Files.readAllBytes(arsc)).order(ByteOrder.LITTLE_ENDIAN);
            for (int chunk = table.getShort(2); chunk < table.limit(); chunk += table.getInt(chunk + 4)) {
                if (table.getShort(chunk) == 0x0200) {
                    swapInPackage(table, chunk);
                }
            }
            Files.write(arsc, table.array());
        }
    }

    private static void swapInPackage(ByteBuffer table, int pkg) {
        // The type names are looked up by id - 1: swap the first two string offsets.
        int typeStrings = pkg + table.getInt(pkg + 268);
        int offsets = typeStrings + table.getShort(typeStrings + 2);
        int first = table.getInt(offsets);
        table.putInt(offsets, table.getInt(offsets + 4));
        table.putInt(offsets + 4, first);
        int end = pkg + table.getInt(pkg + 4);
        for (int chunk = pkg + table.getShort(pkg + 2); chunk < end; chunk += table.getInt(chunk + 4)) {
            short type = table.getShort(chunk);
            byte id = table.get(chunk + 8);
            // 0x0201 is a type chunk, 0x0202 a type spec chunk.
            if ((type == 0x0201 || type == 0x0202) && (id == 1 || id == 2)) {
                table.put(chunk + 8, (byte) (3 - id));
            }
        }
    }
}
