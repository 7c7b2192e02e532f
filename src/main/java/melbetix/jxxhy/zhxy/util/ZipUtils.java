/*
 * Unpacks a zip archive entry by entry into one folder, streaming each file's bytes through a
 * single shared buffer. Paths are checked before anything is written.
 */
package melbetix.jxxhy.zhxy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacking zip archives.
 */
public class ZipUtils {

    /**
     * Unpacks zipFile into the folder outPath, keeping the archive's folders. Entries that would
     * land outside outPath are skipped.
     */
    public static void UnZipFolder(String zipFile, String outPath) throws IOException {
        File outDir = new File(outPath);
        // The trailing separator makes the prefix test match only paths inside the folder. With
        // outPath /data/h5, a path /data/h5x/a would pass a plain "/data/h5" prefix test but fails
        // "/data/h5/".
        String base = outDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry named "../a" resolves above
                // outDir and is skipped here.
                if (!target.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives need not hold an entry for each folder, so a file's parent folders are
                // made before it is opened.
                target.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(target);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each file gets only its own bytes.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
