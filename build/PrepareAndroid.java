/*
 * Prepares an Android build under Maven before compilation. main reads the two AAR lists that an
 * earlier step wrote into target/. It unpacks each AAR into its own numbered folder with unzip,
 * then merges that AAR's jars into the class output with copyClasses. It gathers the resource
 * folders and the manifest packages of the compile AARs and passes them to one aapt run. Last, it
 * writes the properties file that points Robolectric at the manifest and the resource package.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin before compiling: Maven puts no AAR on a classpath, so this
 * unzips every AAR that dependency:build-classpath listed, copies its classes into target/classes
 * (test-only AARs into target/test-classes), runs aapt once over the app's and the AARs' resources
 * to make R and the resource package, and writes Robolectric's test_config.properties.
 * Usage: java build/PrepareAndroid.java BASEDIR FRAMEWORK_RES_APK
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // Made absolute so every path derived from it, including those handed to aapt and written
        // into the properties, is absolute.
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        List<String> compileAars = readList(target.resolve("aar-compile.txt"));
        List<String> testAars = new ArrayList<>(readList(target.resolve("aar-test.txt")));
        // An AAR on both lists is handled only as a compile AAR, so it is unpacked once. For
        // example, compile [a, b] and test [b, c] leave the test list as [c].
        testAars.removeAll(compileAars);

        Path unpacked = target.resolve("aars");
        List<String> resDirs = new ArrayList<>();
        // A TreeSet drops duplicate packages and keeps them sorted, so the aapt arguments are the
        // same on every run.
        Set<String> packages = new TreeSet<>();
        // The counter is shared by both loops, so each AAR gets its own folder. Two compile AARs
        // and one test AAR unpack to aars/0, aars/1 and aars/2.
        int n = 0;
        for (String aar : compileAars) {
            Path dir = unpacked.resolve(Integer.toString(n++));
            unzip(Paths.get(aar), dir);
            copyClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // A res folder that holds only empty subfolders counts as having no resources and gets
            // no -S.
            boolean hasRes = Files.isDirectory(res) && Files.walk(res).anyMatch(Files::isRegularFile);
            Path rTxt = dir.resolve("R.txt");
            boolean hasRTxt = Files.isRegularFile(rTxt) && Files.size(rTxt) > 0;
            if (hasRes) {
                resDirs.add(res.toString());
            }
            // An AAR with a non-empty R.txt but no resource files still adds its package, so aapt
            // writes an R class for that package.
            if (hasRes || hasRTxt) {
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (String aar : testAars) {
            Path dir = unpacked.resolve(Integer.toString(n++));
            unzip(Paths.get(aar), dir);
            // The resources of test-only AARs are not given to aapt; only their classes are
            // copied.
            copyClasses(dir, target.resolve("test-classes"));
        }

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m creates package folders under the -J output. --auto-add-overlay lets the later -S
        // folders add resources that the first folder lacks. The app's own res comes first, and
        // aapt gives the leftmost -S folder precedence on a name clash.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // The packages are joined with colons, e.g. "a.b:c.d".
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output into the build log. Any non-zero exit stops the build.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // The file goes under test-classes so it sits on the test classpath at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", "com.zenvatia.whatsfake");
        try (OutputStream out = Files.newOutputStream(config)) {
            props.store(out, null);
        }
    }

    /**
     * The file holds one classpath string. It is split on the platform path separator, and blank
     * entries are dropped, so "a.aar:b.aar\n" gives [a.aar, b.aar]. A missing file gives an empty
     * list.
     */
    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        if (Files.exists(file)) {
            for (String entry : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!entry.isBlank()) {
                    list.add(entry.trim());
                }
            }
        }
        return list;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as "../x", is skipped. Directory
                // entries are skipped because each file creates its own parents.
                if (!out.startsWith(dir) || e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) {
                s.forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (!Files.exists(jar)) {
                continue;
            }
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    Path out = classes.resolve(e.getName()).normalize();
                    if (!out.startsWith(classes)) {
                        continue;
                    }
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Uses a regex over the raw text, not an XML parse, so the first package="..." anywhere in
        // the file wins. A manifest without one aborts the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }
}
