/*
 * Packs each regular file directly in dir + folder into a new zip at dir + zipName under its bare
 * name; subfolders are skipped and a missing folder under dir yields an empty zip.
 */
package com.valvivia.qpgame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    // zips the files of dir + folder into dir + zipName
    public static void zipFolder(String folder, String zipName, String dir) {
        // Paths are joined as plain strings, so dir needs its trailing separator.
        File[] files = new File(dir + folder).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + zipName))) {
            for (File file : files == null ? new File[0] : files) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
