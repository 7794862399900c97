/*
 * Builds a zip in a temporary folder and checks that Zip.unzip extracts its file entries under the
 * target folder, creating their parent folders, while skipping an entry whose path climbs out of
 * it.
 */
package com.lorrilia.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The company files arrive as a zip that the sync unpacks into Temp/customFiles. */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipWritesEntriesInsideTheFolderAndSkipsOnesThatLeaveIt() throws Exception {
        File zipFile = tmp.newFile("customFiles.zip");
        // Closing the stream writes the zip's central directory, so the stream must be closed
        // before unzip reads the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            out.putNextEntry(new ZipEntry("styles/receipt.json"));
            out.write("{\"a\":1}".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("styles/en/labels.json"));
            out.write("{}".getBytes("UTF-8"));
            // The target is <root>/customFiles, so this name resolves to <root>/outside.txt, which
            // is the path checked last.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes("UTF-8"));
        }
        File target = new File(tmp.getRoot(), "customFiles");
        Zip zip = new Zip();
        zip.shouldRun = true;

        // The target folder comes first and the zip second; true is expected even though one entry
        // is skipped.
        assertTrue(zip.unzip(target.getPath(), zipFile.getPath()));
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(target, "styles/receipt.json").toPath()), "UTF-8"));
        assertTrue(new File(target, "styles/en/labels.json").exists());
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }
}
