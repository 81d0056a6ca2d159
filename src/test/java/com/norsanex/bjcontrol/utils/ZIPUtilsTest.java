/*
 * Runs a folder through ZIPUtils.compress and then ZIPUtils.unzip, using plain JUnit and a
 * TemporaryFolder. It checks that the unzipped tree has the same two top-level names and files
 * with identical bytes.
 */
package com.norsanex.bjcontrol.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZIPUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportFolderZipsAndUnzipsBackWhole() throws IOException {
        // Shaped as the export stages it: export.xml and imagesExport/ under a temp folder.
        File temp = tmp.newFolder("temp");
        byte[] xml = "<export><elements></elements><actions></actions></export>".getBytes(StandardCharsets.UTF_8);
        // 3000 bytes that count up through 0 to 255 and wrap around, so any byte changed or cut
        // off by the round trip shows up.
        byte[] png = new byte[3000];
        for (int i = 0; i < png.length; i++) {
            png[i] = (byte) i;
        }
        Files.write(new File(temp, "export.xml").toPath(), xml);
        new File(temp, "imagesExport").mkdir();
        Files.write(new File(temp, "imagesExport/a.png").toPath(), png);

        // The archive is written to the temporary root, outside the folder being zipped, so it is
        // not part of its own contents.
        File zip = new File(tmp.getRoot(), "Control-20240101-120000.zip");
        ZIPUtils.compress(temp, zip);
        File out = tmp.newFolder("import");
        ZIPUtils.unzip(zip, out);

        String[] top = out.list();
        // File.list returns names in no fixed order, so they are sorted before the comparison.
        Arrays.sort(top);
        assertArrayEquals(new String[]{"export.xml", "imagesExport"}, top);
        assertArrayEquals(xml, Files.readAllBytes(new File(out, "export.xml").toPath()));
        assertEquals(1, new File(out, "imagesExport").list().length);
        assertArrayEquals(png, Files.readAllBytes(new File(out, "imagesExport/a.png").toPath()));
    }
}
