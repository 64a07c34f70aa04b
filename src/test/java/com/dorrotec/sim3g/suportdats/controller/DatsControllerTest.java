/*
 * Checks DatsController's static helpers on temporary folders. The helpers zip a folder, build an
 * upload name from a company jar and a login found in the logs, and prune old backups. write
 * creates any missing parent folders before it writes a UTF-8 file.
 */
package com.dorrotec.sim3g.suportdats.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** DatsController's helpers on real folders laid out as the sales app keeps them. */
public class DatsControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Parent folders are made first so that nested paths such as DATS/sub/c.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void zipFolderKeepsEveryFileEmptyOnesIncludedUnderTheFolderName() throws Exception {
        write("DATS/a_vazio.txt", "");
        write("DATS/b.txt", "dados");
        write("DATS/sub/c.txt", "mais");
        File zipFile = new File(folder.getRoot(), "dats.zip");

        // Entries are expected under the folder's own name. Files in subfolders and empty files
        // are kept, and there are no separate folder entries.
        DatsController.zipFolder(zipFile.getPath(), Arrays.asList(new File(folder.getRoot(), "DATS")));

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
            assertArrayEquals("dados".getBytes(), zip.getInputStream(zip.getEntry("DATS/b.txt")).readAllBytes());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("DATS/a_vazio.txt", "DATS/b.txt", "DATS/sub/c.txt"), names);
    }

    @Test
    public void newNameJoinsCompanyFromLibAndLoginFromLogs() throws Exception {
        write("sim3g/lib/commons.jar", "");
        // The company name is expected from the jar named sim3g.cliente., taking the text between
        // that prefix and the version.
        write("sim3g/lib/sim3g.cliente.acme-2.4.jar", "");
        // Of the two LOGIN:: lines, the expected login is the first one's text before the
        // semicolon.
        write("sim3g/dats/logs/sim3g.log", "INFO inicio\nINFO LOGIN::joao;ok\nINFO LOGIN::maria;\n");
        File dats = new File(folder.getRoot(), "sim3g/dats");

        assertEquals("acme", DatsController.getEmpresaName(dats));
        assertEquals("joao", DatsController.getLoginLogs(dats));
        assertTrue(DatsController.getNewNameFile(dats.getPath(), "dats.zip")
                .matches("acme_joao_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_dats\\.zip"));
        // A folder without logs yields an empty login rather than a failure.
        assertEquals("", DatsController.getLoginLogs(folder.getRoot()));
    }

    @Test
    public void backupLimitKeepsTheFourNewest() throws Exception {
        // Six files share the dats_ prefix, and their names sort in day order.
        for (int day = 1; day <= 6; day++) {
            write("backup/dats_2024-01-0" + day + ".zip", "x");
        }
        write("backup/outro.txt", "x");

        // Only the four names that sort last, the newest days, should remain. The file without the
        // prefix is left untouched.
        DatsController.verificaLimiteBackup(new File(folder.getRoot(), "backup").getPath(), "dats_");

        String[] left = new File(folder.getRoot(), "backup").list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"dats_2024-01-03.zip", "dats_2024-01-04.zip", "dats_2024-01-05.zip",
                "dats_2024-01-06.zip", "outro.txt"}, left);
    }
}
