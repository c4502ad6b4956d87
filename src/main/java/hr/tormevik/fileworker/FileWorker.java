/*
 * Builds and reads a listing of the files in one directory, with one name#size#hash line per file
 * and the hash as SHA-256 in hex. main accepts 3, 5 or 7 arguments and copies them into option
 * variables. In write mode it lists the directory's regular files, removes names matched by the
 * comma-separated --ignore patterns and writes the sorted lines to the named file; in read mode it
 * prints the named file's trimmed lines. The ignore list is the only instance state, so
 * setFileIgnoreList must run before listingFiles for the filters to apply.
 * getDatotekaFromApplicationComponentsFile turns such lines back into Datoteka objects, and read
 * failures are printed and reported as null.
 */
package hr.tormevik.fileworker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileWorker {

    public static final String HASH_ALGORITHM_MD5 = "MD5";
    public static final String HASH_ALGORITHM_SHA1 = "SHA-1";
    public static final String HASH_ALGORITHM_SHA256 = "SHA-256";

    public static final String NAZIV_DATOTEKE_APPLICATION_COMPONENTS = "application.components2";
    public static final String SEPARATOR = "#";
    /**
     * Resolved once, when the class is initialised, to the absolute working directory of the JVM;
     * read and write mode fall back to it when no --pathto is given.
     */
    public static final String LOKACIJA_DIREKTORIJA_CURRENT = Paths.get("").toAbsolutePath().toString();

    // lista .jar, .dll itd. artefakata koje zelimo ignorirati.
    private List<String> fileIgnoreList = new ArrayList<>();

    /**
     * Feeds the file to the digest in chunks of up to 1024 bytes, so memory use does not grow with
     * file size. digest() then completes the hash and resets the digest, and each caller passes a
     * fresh instance from MessageDigest.getInstance.
     */
    private String generateHashForFile(MessageDigest digest, File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        // read returns -1 only at end of file, and only the first bytesCount bytes of the buffer
        // are valid, because the last chunk is usually shorter than 1024.
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }

        fis.close();

        byte[] bytes = digest.digest();

        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two, zero-padded. For
            // example, byte 0x0a gives 10+256=266, then "10a", then "0a"; byte -1 gives
            // 255+256=511, then "1ff", then "ff". The 32 bytes of SHA-256 thus become 64 hex
            // characters.
            sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();

    }

    /**
     * Takes only the directory's direct entries, not what lies inside subdirectories. It keeps
     * regular files and then drops names matched by the ignore list.
     */
    public List<File> listingFiles(String lokacijaDirektorija) throws IOException {
        List<File> datotekeUDirektoriju;

        // try-with-resources closes the stream, which holds an open directory handle until it is
        // closed. Files.list throws an IOException when the path is missing or is not a directory.
        try (Stream<Path> stream = Files.list(Paths.get(lokacijaDirektorija))) {
            datotekeUDirektoriju = stream.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        }

        return filterFileList(datotekeUDirektoriju);
    }

    private List<File> filterFileList(List<File> files) {
        // With no filters, the input list itself is returned rather than a copy.
        if (fileIgnoreList.isEmpty()) {
            return files;
        }

        List<File> filteredFiles = files;
        // Filters apply one after another, and each builds a new list from what the previous one
        // left, so a name is removed if any filter matches it.
        for (String filter : fileIgnoreList) {
            // Every character except '*' is taken literally, so the dot in "*.iss" matches only a
            // dot.
            String regex = Pattern.quote(filter);
            if (filter.contains("*")) {
                // '*' stands for any run of characters.
                regex = regex.replace("*", "\\E.*\\Q");
            }

            Pattern pattern = Pattern.compile(regex);
            // Compares against getName(), which is the last path element only, so a filter cannot
            // name a subpath.
            filteredFiles = filteredFiles.stream().filter(file -> !pattern.matcher(file.getName()).matches()).collect(Collectors.toList());
        }

        return filteredFiles;
    }

    public List<String> getFileIgnoreList() {
        return fileIgnoreList;
    }

    /**
     * Stores the given list itself. main passes the fixed-size list from Arrays.asList of the
     * comma-split --ignore value.
     */
    public void setFileIgnoreList(List<String> fileIgnoreList) {
        this.fileIgnoreList = fileIgnoreList;
    }

    public void createApplicationComponentsFile(String fileName, List<File> filesInDirectory) throws IOException {
        Path applicationComponentsFile = Paths.get(fileName);
        // The output path and each listed path are made absolute and normalised, so "./out.txt"
        // and "out.txt" compare equal.
        Path outputPath = applicationComponentsFile.toAbsolutePath().normalize();

        // Each line is name#length#hash, sorted by File's natural ordering of paths. A failed hash
        // shows up as the text "null" in the third field. The output file itself is left out.
        List<String> linije = filesInDirectory.stream().filter(file -> !file.toPath().toAbsolutePath().normalize().equals(outputPath)).sorted().map(file -> file.getName() + SEPARATOR + file.length() + SEPARATOR + generateHashForFile(HASH_ALGORITHM_SHA256, file)).collect(Collectors.toList());

        // Files.write with no options creates the file or truncates an existing one. It writes
        // each line in UTF-8 followed by the platform line separator, so an empty list gives an
        // empty file.
        Files.write(applicationComponentsFile, linije);
    }

    /**
     * Catching the checked exceptions here lets the stream lambda above call this method. On
     * failure the stack trace goes to standard error and null is returned.
     */
    private String generateHashForFile(String hashAlgorithm, File file) {
        String hashForFile = null;
        try {
            hashForFile = generateHashForFile(MessageDigest.getInstance(hashAlgorithm), file);
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashForFile;
    }

    private String detectJarVersion(File file) {

        return "";
    }

    /**
     * Returns every line of the file with surrounding whitespace trimmed, or null if opening or
     * reading fails; main checks for that null before printing.
     */
    protected List<String> readApplicationComponentsFile(String path) {
        Path applicationComponentsFile = Paths.get(path);

        List<String> linije = null;
        try (Stream<String> stream = Files.lines(applicationComponentsFile)) {
            linije = stream.map(String::trim).collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return linije;
    }

    /**
     * Parses each trimmed line with mapToDatoteka. An IOException gives null, but a line that
     * fails to parse throws out of this method, since only IOException is caught.
     */
    public List<Datoteka> getDatotekaFromApplicationComponentsFile(String path) {
        Path applicationComponentsFile = Paths.get(path);

        List<Datoteka> linije = null;
        try (Stream<String> stream = Files.lines(applicationComponentsFile)) {
            linije = stream.map(String::trim).map(mapToDatoteka).collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return linije;
    }

    private static Function<String, Datoteka> mapToDatoteka = (line) -> {
        // primjer linije: logger.jar#113412#123asdasdasdwqdasdfwe
        // [0] - logger.jar; [1] - 113412; [2] - 123asdasdasdwqdasdfwe
        String linijaArray[] = line.split(SEPARATOR);
        // "#" has no special meaning as a regex, so split cuts on it literally. Trailing empty
        // fields are dropped, so "a.jar#12#" yields two parts and index 2 throws
        // ArrayIndexOutOfBoundsException. The size must fit a long or parseLong throws
        // NumberFormatException.
        return new Datoteka(linijaArray[0], null, Long.parseLong(linijaArray[1]), linijaArray[2]);
    };


    public static void main(String[] args) {
        // Accepts only 3, 5 or 7 arguments: the action, --filename and its value, plus zero, one
        // or two option/value pairs. usage only prints, so it is this else branch that stops main
        // from going on.
        if (args.length != 3 && args.length != 5 && args.length != 7) {
            usage("Nedovoljno parametara.", args);
        } else {
            // OGUBLJENI PARAMETRI ZA RAZLIKOVANJE: 3, 5 I 7 - PAZITI PRI DODAVANJU
            // MOGUCE KOMBINACIJE OPCIJA:
            //      --read --filename application.components2 --ignore file1
            //          -> 0   1           2                       3   4
            //      --write --filename application.components2 --pathto C:\temp
            //          -> 0    1           2                   3       4
            //      --write --filename application.components2 --ignore file1 --pathto C:\temp
            //          -> 0    1           2                   3       4      5          6


            String arg_opcija_Akcija = args[0]; // obavezno: --read ili --write
            String arg_opcija_FileName = args[1]; // obavezno: --filename
            String arg_fileName = args[2]; // obavezno: konkretan naziv datoteke
            String arg_opcija_PathTo = "";
            String arg_putanja = "";
            String arg_opcija_Ignore = "";
            String arg_ignoreFileNames = "";

            // With five arguments, the single pair at positions 3 and 4 may be either option.
            if (args.length == 5) {
                // korisnik je naveo parametar --pathto ili --ignore
                if (args[3].equals("--pathto")) {
                    arg_opcija_PathTo = args[3];
                    arg_putanja = args[4];
                } else if (args[3].equals("--ignore")) {
                    arg_opcija_Ignore = args[3];
                    arg_ignoreFileNames = args[4];
                } else {
                    usage("Krivi parametari.", args);
                    return;
                }
            }

            if (args.length == 7) {
                // korisnik je naveo parametar --pathto i --ignore
                if (args[3].equals("--pathto")) {
                    arg_opcija_PathTo = args[3];
                    arg_putanja = args[4];
                } else if (args[3].equals("--ignore")) {
                    arg_opcija_Ignore = args[3];
                    arg_ignoreFileNames = args[4];
                } else {
                    usage("Krivi parametari.", args);
                    return;
                }

                // Each pair writes its own variables, so if the same option is given twice the
                // second value wins and the other option stays empty. For example, "--ignore a
                // --ignore b" ends with ignore "b" and no path.
                if (args[5].equals("--pathto")) {
                    arg_opcija_PathTo = args[5];
                    arg_putanja = args[6];
                } else if (args[5].equals("--ignore")) {
                    arg_opcija_Ignore = args[5];
                    arg_ignoreFileNames = args[6];
                } else {
                    usage("Krivi parametari.", args);
                    return;
                }
            }

            FileWorker fileWorker = new FileWorker();


            // Each usage call is followed by break, which leaves the switch and so ends main,
            // which then returns normally.
            switch (arg_opcija_Akcija) {
                case "--read":
                    if (arg_opcija_FileName.equals("--filename")) {
                        if (arg_fileName != null && !arg_fileName.equals("")) {
                            String pathToDirectory = LOKACIJA_DIREKTORIJA_CURRENT;
                            // In read mode, --pathto must name a path that exists; the file itself
                            // is checked below.
                            if (arg_opcija_PathTo.equals("--pathto")) {
                                if (arg_putanja == null || arg_putanja.equals("")) {
                                    usage("Potrebno je navesti absolutnu putanju direktorija do datoteke.", args);
                                    break;
                                } else if (arg_putanja != null && Files.notExists(Paths.get(arg_putanja))) {
                                    usage("Ne postoji datoteka na putanji: " + arg_putanja, args);
                                    break;
                                }

                                pathToDirectory = arg_putanja;
                            }

                            // Joined by plain string concatenation, so on Windows "C:\temp" and
                            // "list.txt" give "C:\temp\list.txt".
                            String absolutePathToFile = pathToDirectory + File.separator + arg_fileName;

                            if (arg_fileName != null && Files.notExists(Paths.get(absolutePathToFile))) {
                                usage("Ne postoji datoteka na putanji: " + absolutePathToFile, args);
                                break;
                            }

                            System.out.println("Citanje i ispis datoteke na lokaciji: " + absolutePathToFile);

                            List<String> datoteke = fileWorker.readApplicationComponentsFile(absolutePathToFile);
                            if (datoteke != null) {
                                datoteke.forEach(System.out::println);
                            }

                        } else {
                            usage("Potrebno je navesti ime datoteke u  trenutnom direktoriju.", args);
                            break;
                        }
                    } else {
                        usage("Nepoznata opcija za citanje datoteke: " + arg_opcija_FileName, args);
                        break;
                    }
                    break;
                case "--write":
                    if (arg_opcija_FileName.equals("--filename")) {
                        if (arg_fileName != null && !arg_fileName.equals("")) {
                            String pathToDirectory = LOKACIJA_DIREKTORIJA_CURRENT;
                            // Write mode does not check that the directory exists. If it does not,
                            // listingFiles throws and the IOException is printed below.
                            if (arg_opcija_PathTo.equals("--pathto")) {
                                if (arg_putanja == null || arg_putanja.equals("")) {
                                    usage("Potrebno je navesti absolutnu putanju direktorija u koji ce se zapisati datoteka.", args);
                                    break;
                                } else if (arg_putanja != null && Files.exists(Paths.get(arg_putanja))) {
                                    System.out.println("Pregazit ce se datoteka na putanji: " + arg_putanja);
                                }

                                pathToDirectory = arg_putanja;
                            }

                            if (arg_opcija_Ignore.equals("--ignore")) {
                                if (arg_ignoreFileNames == null || arg_ignoreFileNames.equals("")) {
                                    usage("Potrebno je navesti imena datoteka odvojena zarezom", args);
                                    break;
                                } else if (arg_ignoreFileNames != null) {
                                    // Split on commas with no trimming:
                                    // "file1.txt,*.iss,file3.jar" gives three filters, and a space
                                    // after a comma stays part of the next filter.
                                    fileWorker.setFileIgnoreList(Arrays.asList(arg_ignoreFileNames.split(",")));
                                }
                            }

                            String absolutePathToFile = pathToDirectory + File.separator + arg_fileName;

                            try {
                                System.out.println("Zapocinje generiranje datoteke: " + arg_fileName + " na lokaciji: " + pathToDirectory);

                                // The directory is listed before the output file is written; an
                                // existing output file in it is left out of its own listing.
                                fileWorker.createApplicationComponentsFile(absolutePathToFile, fileWorker.listingFiles(pathToDirectory));
                                System.out.println("Datoteka je generirana na lokaciji: " + absolutePathToFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            usage("Potrebno je navesti ime datoteke u  trenutnom direktoriju.", args);
                            break;
                        }
                    } else {
                        usage("Nepoznata opcija za pisanje datoteke: " + arg_opcija_FileName, args);
                        break;
                    }
                    break;
                default: {
                    usage("Nepoznata opcija: " + arg_opcija_Akcija, args);
                    break;
                }
            }
        }
    }

    // ispis parametara na primjeru
    private final static void usage(String msg, String[] arguments) {
        // Prints to standard error only and does not exit, so each caller returns or breaks on its
        // own.
        System.err.println(msg);
        System.err.println("Uneseni parametri: " + Arrays.toString(arguments));
        System.err.println("\n");
        System.err.println("Usage: ");
        System.err.println("       java -jar file-worker.jar --read --filename application.components");
        System.err.println("       java -jar file-worker.jar --write --filename application.components --pathto 'C:\\Users\\tester\\'");
        System.err.println("       java -jar file-worker.jar --write --filename application.components --ignore file1.txt,*.iss,file3.jar");
        System.err.println("       java -jar file-worker.jar --write --filename application.components --pathto 'C:\\Users\\tester\\' --ignore file1.txt,*.iss,file3.jar");
        System.err.println("Options: ");
        System.err.println("        --read \t\t\tcitanje iz datoteke");
        System.err.println("        --write \t\tzapisivanje u datoteku");
        System.err.println("\n");
        System.err.println("        --filename \t\tnaziv datoteke (ako nije naveden --pathto gleda se trenutni direktorij)");
        System.err.println("        --pathto \t\tlokacija datoteke");
        System.err.println("        --ignore \t\tlista datoteka koja se ignorira odvojena zarezom (opcionalno)");
    }
}
