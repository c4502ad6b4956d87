/*
 * Tests drive FileWorker end to end through main with command-line flags, running it against files
 * in a per-test temporary folder and capturing what it prints. In write mode each kept top-level
 * regular file should become a line of name, size and hash joined by '#', sorted by name. In read
 * mode the file's lines should be echoed, trimmed, after a header. Bad input should send a message
 * and usage text to stderr. The last test parses a written file back into Datoteka entries.
 */
package hr.tormevik.fileworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWorkerTest {

    /**
     * Expected hex hashes. SHA256_ABC goes with files holding the three bytes "abc", and
     * SHA256_EMPTY goes with zero-length files.
     */
    private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    private static final String SHA256_EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the tests share no
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the output of the most recent run only, so each assertion must come after the run it
     * checks and before the next one.
     */
    private String out;
    private String err;

    // pokrece main kao korisnik i hvata standardni izlaz i standardnu gresku
    private void run(String... args) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        // Autoflush makes sure printed text reaches the buffers before they are read below.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            FileWorker.main(args);
        } finally {
            // Restoring in finally keeps an exception from main from leaving the streams
            // redirected for later tests.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        out = o.toString();
        err = e.toString();
    }

    /**
     * Every named file gets the same three bytes, so its expected size is 3 and its hash is
     * SHA256_ABC.
     */
    private File folderWith(String... names) throws IOException {
        File dir = tmp.newFolder();
        for (String name : names) {
            Files.write(new File(dir, name).toPath(), "abc".getBytes());
        }
        return dir;
    }

    private List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void writeListsSortedRegularFilesWithSizeAndHash() throws IOException {
        File dir = folderWith("b.txt");
        // The empty a.txt should give size 0 and SHA256_EMPTY. inner.txt sits inside subdirectory
        // c and must not be listed.
        Files.write(new File(dir, "a.txt").toPath(), new byte[0]);
        File sub = new File(dir, "c");
        sub.mkdir();
        Files.write(new File(sub, "inner.txt").toPath(), "abc".getBytes());

        run("--write", "--filename", "app.components", "--pathto", dir.getPath());
        // ponovno pisanje u isti direktorij ne smije navesti samu izlaznu datoteku
        run("--write", "--filename", "app.components", "--pathto", dir.getPath());

        // a.txt comes first even though b.txt was created first, which shows the listing is
        // sorted.
        assertEquals(Arrays.asList("a.txt#0#" + SHA256_EMPTY, "b.txt#3#" + SHA256_ABC),
                lines(new File(dir, "app.components")));
        assertTrue(out.contains("Datoteka je generirana na lokaciji: " + dir.getPath() + File.separator + "app.components"));
    }

    @Test
    public void writeDropsExactNamesAndWildcardPatterns() throws IOException {
        // "file1" is removed as an exact name while "file1.txt" stays, so matching is not by
        // prefix. The pattern "*.iss" drops setup.iss.
        File dir = folderWith("file1", "file1.txt", "setup.iss", "keep.jar");

        run("--write", "--filename", "app.components", "--pathto", dir.getPath(), "--ignore", "file1,*.iss");

        assertEquals(Arrays.asList("file1.txt#3#" + SHA256_ABC, "keep.jar#3#" + SHA256_ABC),
                lines(new File(dir, "app.components")));
    }

    @Test
    public void readPrintsHeaderAndTrimmedLines() throws IOException {
        File dir = tmp.newFolder();
        File file = new File(dir, "app.components");
        // Leading spaces, trailing spaces and a tab must all be stripped in the printed output.
        Files.write(file.toPath(), Arrays.asList("  x.jar#3#abc  ", "\ty.jar#4#def"));

        run("--read", "--filename", "app.components", "--pathto", dir.getPath());

        String nl = System.lineSeparator();
        // Exact equality also proves nothing else is printed besides the header and the lines.
        assertEquals("Citanje i ispis datoteke na lokaciji: " + file.getPath() + nl
                + "x.jar#3#abc" + nl + "y.jar#4#def" + nl, out);
    }

    @Test
    public void mistakesPrintMessageAndUsage() throws IOException {
        // "--filename" has no value after it.
        run("--read", "--filename");
        assertTrue(err.startsWith("Nedovoljno parametara."));
        assertTrue(err.contains("Usage:"));

        File dir = tmp.newFolder();
        run("--read", "--filename", "missing.components", "--pathto", dir.getPath());
        assertTrue(err.startsWith("Ne postoji datoteka na putanji: " + dir.getPath() + File.separator + "missing.components"));
        assertEquals("", out);

        // An unknown flag must stop the run before any output file is created.
        run("--write", "--filename", "bad.components", "--pathto", dir.getPath(), "--foo", "bar");
        assertTrue(err.startsWith("Krivi parametari."));
        assertFalse(new File(dir, "bad.components").exists());

        // The directory does not exist, so no success message may appear.
        run("--write", "--filename", "app.components", "--pathto", new File(dir, "nema").getPath());
        assertFalse(out.contains("Datoteka je generirana"));
    }

    @Test
    public void parsedEntriesEqualWrittenFiles() throws IOException {
        File dir = folderWith("a.jar", "b.dll");
        run("--write", "--filename", "app.components", "--pathto", dir.getPath());

        List<Datoteka> entries = new FileWorker().getDatotekaFromApplicationComponentsFile(
                new File(dir, "app.components").getPath());

        // The comparison relies on Datoteka.equals, and the second field is expected to be null
        // for parsed entries.
        assertEquals(Arrays.asList(new Datoteka("a.jar", null, 3L, SHA256_ABC),
                new Datoteka("b.dll", null, 3L, SHA256_ABC)), entries);
    }
}
