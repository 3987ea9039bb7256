/* Stand-in for the platform's zip helper: write entries to a zip, unzip a stream into a folder. */
package fr.belmerix.gind.commons.utils.io.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    public static void zip(OutputStream out, InputZip... entries) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        for (InputZip e : entries) {
            zos.putNextEntry(new ZipEntry(e.getName()));
            try (InputStream in = e.getInput()) {
                in.transferTo(zos);
            }
            zos.closeEntry();
        }
        zos.finish();
    }

    /** Entries that would land outside the folder are refused. */
    public static void unZip(InputStream in, File folder) throws IOException {
        File root = folder.getCanonicalFile();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                File f = new File(root, e.getName()).getCanonicalFile();
                if (!f.toPath().startsWith(root.toPath())) {
                    throw new IOException("Zip entry outside the target folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
