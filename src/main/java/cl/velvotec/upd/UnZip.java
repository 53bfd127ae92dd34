/*
 * Extracts every entry of a zip file under an output folder and prints each path it writes to
 * standard output.
 */
package cl.velvotec.upd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class UnZip {

    public void unZipIt(String zipFile, String outputFolder) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File newFile = new File(outputFolder, ze.getName());
                System.out.println("Descomprimiendo: " + newFile.getPath());
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // The parent folders are created first because a file entry can come without a
                    // directory entry before it.
                    newFile.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(newFile)) {
                        // copy stops at the end of the current entry, so the next getNextEntry
                        // starts on a clean boundary.
                        IOUtils.copy(zis, os);
                    }
                }
            }
        }
        System.out.println("Descompresion terminada");
    }

}
