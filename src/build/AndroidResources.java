/*
 * Prepares Android resources and library classes before compilation, all in one pass driven by
 * main. It reads the two AAR lists, unpacks the jars of every main AAR into target/classes and its
 * res/ into target/aar-res/<name>, and unpacks the jars of test-only AARs into
 * target/test-classes. Library res folders are edited in place by rewrite, which shares the static
 * enumAttrs set with collectAttrs, so the app's res must be scanned before any library is
 * rewritten. aapt then gets the app res and each non-empty library res, and writes the R sources
 * and resources.ap_. Last, main writes the properties file that points tests at the manifest, the
 * apk and the assets.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (exec-maven-plugin):
 * unpacks the classes of the resolved AARs into the output folders, merges their res/ folders
 * (rewritten where Debian's aapt v1 cannot read them) with the app's, runs aapt to generate the
 * R classes and the resources apk, and writes the test_config.properties that Robolectric reads.
 *
 * Arguments: basedir, main AAR list file, test AAR list file (both from dependency:build-classpath).
 */
public class AndroidResources {

    /**
     * Passed to aapt with -I, so references to android: resources resolve against this apk.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Seeds the --extra-packages list, so aapt writes an R class in each of these packages as well
     * as in those read from the AAR manifests.
     */
    private static final String[] APP_EXTRA_PACKAGES = {
            "com.lge.push", "br.ufc.great.termsandconditionslib", "br.com.quadevo.mdm.libs.android"};

    /**
     * Takes the first package attribute found anywhere in the manifest text, not only one on the
     * manifest tag.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches a reference to a framework attr that carries a format on either side of its name.
     * rewrite keeps only group 2, so <attr format="string" name="android:text"/> becomes <attr
     * name="android:text"/>.
     */
    private static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("<attr\\s+(format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(\\s+format=\"[^\"]*\")?");
    /**
     * Matches a declared attr that has a body. Group 1 is a name without a colon, and the
     * lookbehind skips self-closing tags. DOTALL lets group 2 span lines up to the first </attr>.
     */
    private static final Pattern ATTR_WITH_VALUES =
            Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"([^\":]+)\"[^>]*?(?<!/)>(.*?)</attr>", Pattern.DOTALL);
    private static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    /**
     * Accepts either attribute order of an id item; in each match exactly one of groups 1 and 2 is
     * set.
     */
    private static final Pattern ID_DECL = Pattern.compile("<item\\s+(?:name=\"([^\"]+)\"\\s+type=\"id\"|type=\"id\"\\s+name=\"([^\"]+)\")");

    /**
     * Names of enum or flag attrs already defined with values. It is filled first from the app's
     * res and then from each rewritten library in turn, so a later library that defines one of
     * these again has its values dropped.
     */
    private static final Set<String> enumAttrs = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<Path> mainAars = readList(Paths.get(args[1]));
        List<Path> testAars = readList(Paths.get(args[2]));
        // Leaves only the test-only AARs, so a library on both lists is unpacked once, into
        // target/classes.
        testAars.removeAll(mainAars);

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path aarRes = target.resolve("aar-res");
        // Clears res copied by a previous build, so a library dropped from the list leaves no res
        // behind for aapt.
        deleteTree(aarRes);

        Set<String> packages = new LinkedHashSet<>(List.of(APP_EXTRA_PACKAGES));
        List<Path> resDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            resDirs.add(appRes);
            // Must run before any rewrite, so the app's own enum and flag attrs win over library
            // copies of the same name.
            collectAttrs(appRes);
        }
        for (Path aar : mainAars) {
            // One folder per AAR: foo.aar unpacks its res to target/aar-res/foo/res.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarRes.resolve(name);
            String pkg = unpack(aar, classes, out);
            if (pkg != null) {
                packages.add(pkg);
            }
            Path res = out.resolve("res");
            // A res holding only empty folders is left out of the aapt command.
            if (Files.isDirectory(res) && hasFiles(res)) {
                rewrite(res);
                resDirs.add(res);
            }
        }
        for (Path aar : testAars) {
            // A null res target copies no resources, and the returned package is ignored; test
            // AARs add classes only.
            unpack(aar, testClasses, null);
        }

        Path rDir = Files.createDirectories(target.resolve("generated-sources/r"));
        Path apk = target.resolve("resources.ap_");
        // -f overwrites an existing apk and -m creates the package folders under the -J folder.
        // --auto-add-overlay adds resources that appear only in a later -S folder.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-J", rDir.toString(), "-F", apk.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // App res comes first, then the libraries in the order of the main list.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // This package is left out of the R packages; it is the one written as
        // android_custom_package below.
        packages.remove("com.lge.advertisementwidget");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's messages to the build log. A non-zero exit fails the build before
        // the properties file is written.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"))
                .resolve("test_config.properties");
        // The assets path is written even when src/main/assets does not exist and no -A was
        // passed.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.lge.advertisementwidget\n");
    }

    private static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        // A missing or blank list file yields an empty list.
        String text = Files.exists(file) ? Files.readString(file).trim() : "";
        // Entries are split on the platform path separator, as in a classpath: "a.aar:b.aar" on
        // Linux gives two paths. Empty pieces, such as the one in "a.aar::b.aar", are skipped.
        for (String entry : text.split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) {
                list.add(Paths.get(entry));
            }
        }
        return list;
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir and res/ into resOut; returns the AAR's package. */
    private static String unpack(Path aar, Path classesDir, Path resOut) throws IOException {
        String pkg = null;
        // Makes one pass over the archive stream, and each matching entry is consumed where it is
        // met.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The nested jar is read straight from the AAR stream. A class from a later
                    // jar overwrites an earlier one with the same path.
                    unjar(zip, classesDir);
                } else if (resOut != null && name.startsWith("res/")) {
                    Path file = resOut.resolve(name);
                    Files.createDirectories(file.getParent());
                    // Copies only this entry, because ZipInputStream reports end of stream at the
                    // end of the current entry.
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    // Read from the manifest text. It is null when there is no manifest or no
                    // package attribute, which keeps the AAR out of --extra-packages.
                    pkg = m.find() ? m.group(1) : null;
                }
            }
        }
        return pkg;
    }

    private static void unjar(InputStream in, Path classesDir) throws IOException {
        // Not closed here: closing it would also close the AAR stream that unpack goes on reading.
        ZipInputStream jar = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = jar.getNextEntry()) != null) {
            String name = entry.getName();
            // Jar metadata and module descriptors are skipped, so no library's META-INF or
            // module-info lands in the classes folder.
            if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                continue;
            }
            Path file = classesDir.resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void collectAttrs(Path res) throws IOException {
        for (Path file : valuesFiles(res)) {
            String text = Files.readString(file);
            Matcher m = ATTR_WITH_VALUES.matcher(text);
            while (m.find()) {
                // Records only attrs whose body has an enum or flag child; plain format attrs are
                // not recorded.
                if (m.group(2).contains("<enum") || m.group(2).contains("<flag")) {
                    enumAttrs.add(m.group(1));
                }
            }
        }
    }

    /** Rewrites one library's res/ so that aapt v1 accepts it beside the others. */
    private static void rewrite(Path res) throws IOException {
        // declared and used collect ids across all of this library's xml files. enumsHere holds
        // the library's new enum attrs until the walk ends, so a second definition inside the same
        // library is not stripped.
        Set<String> declared = new LinkedHashSet<>();
        Set<String> used = new LinkedHashSet<>();
        Set<String> enumsHere = new LinkedHashSet<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(file);
                String original = text;
                // Values folders are recognised by name, so values-v21 and values-de count as
                // well.
                boolean values = file.getParent().getFileName().toString().startsWith("values");
                if (values) {
                    // Turns each <id name="x"/> into <item type="id" name="x"/>, which ID_DECL
                    // then counts as declared.
                    text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll("<attr $2");
                    StringBuilder out = new StringBuilder();
                    Matcher m = ATTR_WITH_VALUES.matcher(text);
                    while (m.find()) {
                        String attr = m.group(1);
                        boolean isEnum = m.group(2).contains("<enum") || m.group(2).contains("<flag");
                        String replacement = m.group();
                        // An attr already defined with values becomes a bare reference: <attr
                        // name="mode"><enum .../></attr> turns into <attr name="mode"/>.
                        if (isEnum && enumAttrs.contains(attr)) {
                            replacement = "<attr name=\"" + attr + "\"/>";
                        } else if (isEnum) {
                            enumsHere.add(attr);
                        }
                        // quoteReplacement keeps any $ or backslash in the matched text literal.
                        m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                    }
                    m.appendTail(out);
                    text = out.toString();
                    // Runs on the rewritten text, so converted <id> tags are counted.
                    Matcher ids = ID_DECL.matcher(text);
                    while (ids.find()) {
                        declared.add(ids.group(1) != null ? ids.group(1) : ids.group(2));
                    }
                }
                // References are taken from every xml file, layouts included.
                Matcher refs = ID_REF.matcher(text);
                while (refs.find()) {
                    used.add(refs.group(1));
                }
                // Only changed files are written back.
                if (!text.equals(original)) {
                    Files.writeString(file, text);
                }
            }
        }
        enumAttrs.addAll(enumsHere);
        // What remains are ids this library uses but does not declare in its own values; ids
        // declared by the app or by other libraries are not subtracted. For example, a layout
        // using @+id/title with no id item for title gets one in values/aapt_declared_ids.xml.
        used.removeAll(declared);
        if (!used.isEmpty()) {
            StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : used) {
                ids.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            }
            ids.append("</resources>\n");
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/aapt_declared_ids.xml"), ids.toString());
        }
    }

    /**
     * Returns the values xml files under res, chosen by the name of their parent folder.
     */
    private static List<Path> valuesFiles(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            return files.filter(p -> p.toString().endsWith(".xml")
                    && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList());
        }
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Returns true at the first regular file found at any depth.
            return files.anyMatch(Files::isRegularFile);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse path order puts every child before its parent (a/b/c.xml, then a/b, then a),
            // so each folder is empty when it is deleted.
            for (Path p : files.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
