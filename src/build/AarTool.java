import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by exec-maven-plugin (java single-file source launcher, JDK 11+).
 *
 * <ol>
 *   <li>Reads the AAR lists written by maven-dependency-plugin:build-classpath (app = runtime scope,
 *       all = test scope; test-only AARs = all minus app).</li>
 *   <li>Unpacks every AAR into workDir/NAME/.</li>
 *   <li>Extracts classes.jar and libs/*.jar of app AARs into classesDir (target/classes, so javac and
 *       the tests see them, as they would be in the APK's dex) and of test-only AARs into
 *       testClassesDir (added to surefire's class path).</li>
 *   <li>Runs aapt 1: app res first, then each library res folder as an overlay; one R class for the
 *       app package and for every library package (from each AAR's AndroidManifest.xml) that has
 *       resources; writes the binary resource apk.</li>
 * </ol>
 * Arguments are key=value pairs, see the pom.
 */
public class AarTool {

  static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  public static void main(String[] args) throws Exception {
    Map<String, String> a = new LinkedHashMap<>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq < 0) throw new IllegalArgumentException("expected key=value: " + arg);
      a.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    boolean verbose = Boolean.parseBoolean(a.getOrDefault("verbose", "false"));
    Path workDir = Paths.get(req(a, "workDir"));
    Path classesDir = Paths.get(req(a, "classesDir"));
    Path testClassesDir = Paths.get(req(a, "testClassesDir"));
    Path manifest = Paths.get(req(a, "manifest"));
    Path resDir = Paths.get(req(a, "resDir"));
    Path assetsDir = Paths.get(req(a, "assetsDir"));
    Path genDir = Paths.get(req(a, "genDir"));
    Path apk = Paths.get(req(a, "apk"));
    String aapt = req(a, "aapt");
    String frameworkRes = req(a, "frameworkRes");

    List<Path> appAars = readList(Paths.get(req(a, "appAars")));
    List<Path> allAars = readList(Paths.get(req(a, "allAars")));
    Set<Path> testOnly = new LinkedHashSet<>(allAars);
    testOnly.removeAll(appAars);

    // Deterministic order (the dependency plugin's list order is not stable). Library resources are
    // overlays behind the app's res; among this dependency set no two libraries define the same
    // resource differently, so the order between libraries does not change the result.
    appAars.sort(Comparator.comparing(p -> p.getFileName().toString()));

    Files.createDirectories(workDir);
    Files.createDirectories(classesDir);
    Files.createDirectories(testClassesDir);

    List<Path> libResDirs = new ArrayList<>();
    List<Path> libAssetDirs = new ArrayList<>();
    Set<String> extraPackages = new LinkedHashSet<>();
    Set<String> usedNames = new LinkedHashSet<>();
    StringBuilder summary = new StringBuilder();

    for (Path aar : appAars) {
      Path dir = workDir.resolve(uniqueName(aar, usedNames));
      unpackAar(aar, dir);
      extractClasses(dir, classesDir);
      String pkg = readPackage(dir.resolve("AndroidManifest.xml"));
      Path res = dir.resolve("res");
      boolean hasRes = nonEmptyDir(res);
      Path rTxt = dir.resolve("R.txt");
      boolean hasRTxt = Files.isRegularFile(rTxt) && Files.size(rTxt) > 0;
      if (hasRes) {
        libResDirs.add(res);
      }
      if (nonEmptyDir(dir.resolve("assets"))) libAssetDirs.add(dir.resolve("assets"));
      if (pkg != null && (hasRes || hasRTxt)) extraPackages.add(pkg);
      summary.append("app  ").append(aar.getFileName()).append(" package=").append(pkg)
          .append(hasRes ? " res" : "").append('\n');
    }
    for (Path aar : testOnly) {
      Path dir = workDir.resolve(uniqueName(aar, usedNames));
      unpackAar(aar, dir);
      extractClasses(dir, testClassesDir);
      summary.append("test ").append(aar.getFileName()).append('\n');
    }

    String appPackage = readPackage(manifest);
    extraPackages.remove(appPackage);

    // ---- aapt 1 ----
    deleteRecursively(genDir);
    Files.createDirectories(genDir);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", frameworkRes));
    if (Files.isDirectory(resDir)) { cmd.add("-S"); cmd.add(resDir.toString()); }
    for (Path r : libResDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(assetsDir)) { cmd.add("-A"); cmd.add(assetsDir.toString()); }
    for (Path as : libAssetDirs) { cmd.add("-A"); cmd.add(as.toString()); }
    if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
    cmd.addAll(List.of("-J", genDir.toString(), "-F", apk.toString()));

    Files.write(workDir.resolve("aapt-command.txt"), List.of(String.join(" \\\n  ", cmd)));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    Files.writeString(workDir.resolve("aapt-output.txt"), out);
    summary.append("extra packages: ").append(String.join(":", extraPackages)).append('\n');
    Files.writeString(workDir.resolve("summary.txt"), summary.toString());
    if (verbose) System.out.print(summary);
    if (rc != 0) {
      System.err.println(out);
      System.err.println("aapt failed (exit " + rc + "); command in " + workDir.resolve("aapt-command.txt"));
      System.exit(rc);
    }
    if (verbose) System.out.print(out);
  }

  static String req(Map<String, String> a, String k) {
    String v = a.get(k);
    if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
    return v;
  }

  static List<Path> readList(Path f) throws IOException {
    String s = Files.readString(f).trim();
    List<Path> l = new ArrayList<>();
    if (s.isEmpty()) return l;
    for (String e : s.split(Pattern.quote(java.io.File.pathSeparator))) {
      if (!e.isBlank()) l.add(Paths.get(e.trim()));
    }
    return l;
  }

  /** groupId is not in the file name; artifactId-version is unique in practice, else suffix a number. */
  static String uniqueName(Path aar, Set<String> used) {
    String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
    String n = base;
    for (int i = 2; !used.add(n); i++) n = base + "_" + i;
    return n;
  }

  static boolean nonEmptyDir(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    try (Stream<Path> s = Files.walk(d)) {
      return s.anyMatch(Files::isRegularFile);
    }
  }

  /** Unpacks the AAR into dir unless dir holds an unpacked copy of this very file already. */
  static void unpackAar(Path aar, Path dir) throws IOException {
    Path stamp = dir.resolve(".unpacked-from");
    String id = aar.toAbsolutePath() + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis();
    if (Files.isRegularFile(stamp) && Files.readString(stamp).equals(id)) return;
    deleteRecursively(dir);
    Files.createDirectories(dir);
    try (InputStream in = Files.newInputStream(aar)) {
      unzip(in, dir, name -> true);
    }
    Files.writeString(stamp, id);
  }

  /** classes.jar and libs/*.jar of an unpacked AAR into target. */
  static void extractClasses(Path aarDir, Path target) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    Path libs = aarDir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        jars.addAll(s.filter(f -> f.toString().endsWith(".jar")).sorted().collect(Collectors.toList()));
      }
    }
    for (Path jar : jars) {
      try (InputStream in = Files.newInputStream(jar)) {
        unzip(in, target, name -> !name.equals("META-INF/MANIFEST.MF")
            && !name.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)"));
      }
    }
  }

  interface NameFilter { boolean accept(String name); }

  static void unzip(InputStream in, Path target, NameFilter filter) throws IOException {
    Path root = target.toAbsolutePath().normalize();
    try (ZipInputStream zin = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        if (!filter.accept(e.getName())) continue;
        Path out = root.resolve(e.getName()).normalize();
        if (!out.startsWith(root)) throw new IOException("zip entry outside target: " + e.getName());
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static String readPackage(Path manifest) throws IOException {
    if (!Files.isRegularFile(manifest)) return null;
    Matcher m = PACKAGE.matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static void deleteRecursively(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
