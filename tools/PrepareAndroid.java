/*
 * Turns the AARs and project resources of an Android library into plain class files and a
 * Robolectric config. main unpacks each AAR in sorted order, copies its classes into CLASSES_DIR
 * and groups its R.txt lines by the package named in its manifest. writeR then turns each group
 * into an R.java, and every call shares one id map so a resource gets the same id in every
 * package. aapt next writes the project's own R.java and resources.ap_ into the same generated
 * folder, javac compiles all the R sources into CLASSES_DIR, and the last step writes the
 * properties file that points the tests at these outputs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step that does what the Android Gradle plugin would do for this library, so that Maven can
 * compile it and Robolectric can run it:
 * <ul>
 *   <li>unpacks each AAR's classes.jar into the class output (Maven puts no AAR on a class path);</li>
 *   <li>writes each AAR's R class from its R.txt, every resource name with one distinct id;</li>
 *   <li>compiles the project's res with aapt into R and a resource package for Robolectric.</li>
 * </ul>
 * Usage: java PrepareAndroid.java AAR_DIR CLASSES_DIR TEST_CLASSES_DIR MANIFEST RES_DIR
 * FRAMEWORK_RES_APK ANDROID_ALL_JAR BUILD_DIR
 */
public class PrepareAndroid {
    /**
     * find() takes the first package attribute in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path aarDir = Path.of(args[0]), classes = Path.of(args[1]), testClasses = Path.of(args[2]);
        Path manifest = Path.of(args[3]), res = Path.of(args[4]), build = Path.of(args[7]);
        // Both writeR and aapt's -J output write under this folder, so the later walk finds all
        // R.java files in one place.
        Path generated = build.resolve("generated-sources/r");
        Files.createDirectories(generated);
        Files.createDirectories(classes);

        // R.txt values are placeholders, so each (type, name) gets one id of its own, the same in
        // every package, above the ids that aapt gives the project's own resources.
        Map<String, Integer> ids = new LinkedHashMap<>();
        // Sorted by package name. AARs that share a package add their lines to one list, so they
        // get one R.
        Map<String, List<String>> symbolsByPackage = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> files = Files.list(aarDir)) {
            // Sorting makes the unpack order, and so which copy of a duplicate class wins, the
            // same on every run.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry classesJar = zip.getEntry("classes.jar");
                if (classesJar != null) {
                    unzip(zip.getInputStream(classesJar), classes);
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                ZipEntry aarManifest = zip.getEntry("AndroidManifest.xml");
                // An AAR without R.txt or a manifest still gives its classes but no R.
                if (rTxt == null || aarManifest == null) {
                    continue;
                }
                Matcher matcher = PACKAGE.matcher(read(zip, aarManifest));
                if (matcher.find()) {
                    symbolsByPackage.computeIfAbsent(matcher.group(1), k -> new ArrayList<>())
                        .addAll(read(zip, rTxt).lines().filter(l -> !l.isBlank()).toList());
                }
            }
        }
        List<Path> sources = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : symbolsByPackage.entrySet()) {
            // Ids are handed out in package-name order and then line order, so the same AARs give
            // the same ids on every run.
            sources.add(writeR(generated, entry.getKey(), entry.getValue(), ids));
        }

        // -m puts R.java in package folders under -J, and resources.ap_ is the package that the
        // config names below.
        run("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
            "-S", res.toString(), "-I", args[5], "-J", generated.toString(),
            "-F", build.resolve("resources.ap_").toString());
        try (Stream<Path> files = Files.walk(generated)) {
            // If aapt writes R for a package that writeR already wrote, the path is the same, so
            // the contains check keeps it from being passed to javac twice.
            files.filter(p -> p.toString().endsWith("R.java")).filter(p -> !sources.contains(p))
                .forEach(sources::add);
        }
        // The android-all jar on the class path lets the android.R.attr references in styleable
        // arrays resolve.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-cp", args[6], "-d", classes.toString()));
        sources.forEach(source -> javac.add(source.toString()));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The trailing empty string ends the file with a newline.
        Files.writeString(config, String.join("\n",
            "android_merged_manifest=" + manifest.toAbsolutePath(),
            "android_merged_resources=" + res.toAbsolutePath(),
            "android_merged_assets=" + build.resolve("assets").toAbsolutePath(),
            "android_resource_apk=" + build.resolve("resources.ap_").toAbsolutePath(),
            ""));
    }

    /** Lines are "int TYPE NAME 0x0", or "int[] styleable NAME { ... }" followed by its indices. */
    private static Path writeR(Path dir, String pkg, List<String> lines, Map<String, Integer> ids)
        throws IOException {
        // The TreeMap sorts the nested classes by type name. The LinkedHashMap keeps the styleable
        // arrays in the order they were declared.
        Map<String, StringBuilder> types = new TreeMap<>();
        Map<String, String[]> styleables = new LinkedHashMap<>();
        String[] currentArray = null;
        String currentName = null;
        for (String line : lines) {
            // A limit of 4 keeps an array literal whole in parts[3]; "int[] styleable Foo { 0x0,
            // 0x0 }" gives "{ 0x0, 0x0 }" and a count of 2, while "{ }" gives 0.
            String[] parts = line.trim().split("\\s+", 4);
            StringBuilder type = types.computeIfAbsent(parts[1], k -> new StringBuilder());
            if (parts[0].equals("int[]")) {
                currentName = parts[2];
                int count = parts[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : parts[3].split(",").length;
                currentArray = new String[count];
                styleables.put(currentName, currentArray);
            } else if (parts[1].equals("styleable")) {
                // Index lines must follow their array line, since they rely on currentName and
                // currentArray. For array Foo, "int styleable Foo_bar 1" puts attr/bar's id at
                // slot 1, and "Foo_android_text" puts android.R.attr.text there.
                int index = Integer.parseInt(parts[3]);
                type.append("    public static int ").append(parts[2]).append(" = ").append(index).append(";\n");
                String attr = parts[2].substring(currentName.length() + 1);
                currentArray[index] = attr.startsWith("android_")
                    ? "android.R.attr." + attr.substring("android_".length())
                    : hex(id(ids, "attr", attr));
            } else {
                type.append("    public static int ").append(parts[2]).append(" = ")
                    .append(hex(id(ids, parts[1], parts[2]))).append(";\n");
            }
        }
        // The arrays are written after all index fields, once every slot is filled.
        for (Map.Entry<String, String[]> styleable : styleables.entrySet()) {
            types.get("styleable").append("    public static int[] ").append(styleable.getKey())
                .append(" = { ").append(String.join(", ", styleable.getValue())).append(" };\n");
        }
        StringBuilder source = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) ->
            source.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        source.append("}\n");
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
        return file;
    }

    private static int id(Map<String, Integer> ids, String type, String name) {
        // The size is read before the new key goes in, so the first key gets 0x7f400000, the
        // second 0x7f400001, and a key seen again gets its earlier id.
        return ids.computeIfAbsent(type + "/" + name, k -> 0x7f400000 + ids.size());
    }

    private static String hex(int id) {
        // For example, 0x7f400002 prints as eight lowercase hex digits after 0x.
        return String.format("0x%08x", id);
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unzip(InputStream jar, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path out = target.resolve(entry.getName());
                // The jar's own manifest is skipped, and folders are created from each file's
                // parent instead.
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a class from a later AAR overwrite the same class from an
                // earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // inheritIO sends the tool's output to this build's console. A non-zero exit stops the
        // build with the full command line in the message.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
