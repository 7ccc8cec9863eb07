/*
 * Runs the console entry point StartMCYU.main, and MCYURunner.perform directly, against game
 * directories built on disk, and checks the text report written to mcyuout.txt in user.dir. Before
 * each test, user.dir, user.home and os.name are saved and user.dir is pointed at a fresh out
 * folder. After each test all three are restored, since several tests change them and
 * MinecraftRefs reads them at every call. gameDir is shared with MCYUWindowTest. Reports are
 * checked in pieces with assertInOrder against lines built with the platform line separator.
 */
package mcyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartMCYUTest {
  
  /**
   * Every property a test here may change; restoreProperties sets each one back.
   */
  private static final String[] KEYS = {"user.dir", "user.home", "os.name"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  
  /**
   * Saved values, at the same indexes as KEYS.
   */
  private final String[] saved = new String[KEYS.length];
  
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  
  private File out;
  
  
  @Before
  public void pointWorkingDirAtTemp() throws IOException {
    for (int i = 0; i < KEYS.length; i++) {
      this.saved[i] = System.getProperty(KEYS[i]);
    }
    this.out = this.temp.newFolder("out"); //$NON-NLS-1$
    System.setProperty("user.dir", this.out.getPath()); //$NON-NLS-1$
  }
  
  
  @After
  public void restoreProperties() {
    for (int i = 0; i < KEYS.length; i++) {
      System.setProperty(KEYS[i], this.saved[i]);
    }
  }
  
  
  /** A game directory with a nested folder and bin/minecraft.jar holding the given entries. */
  static File gameDir(File parent, String... jarEntries) throws IOException {
    // options.txt and b.txt get fixed contents, so their checksums in the report are fixed. Each
    // jar entry holds its own name as UTF-8, and the entries keep the order given.
    File dir = new File(parent, "game"); //$NON-NLS-1$
    write(new File(dir, "options.txt"), "hello".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
    write(new File(dir, "mods/extra/b.txt"), new byte[0]); //$NON-NLS-1$
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // The jar is built in memory and written in one go; with no entries it is still a valid, empty
    // archive.
    ZipOutputStream zip = new ZipOutputStream(jar);
    for (String name : jarEntries) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(name.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    zip.close();
    write(new File(dir, "bin/minecraft.jar"), jar.toByteArray()); //$NON-NLS-1$
    return dir;
  }
  
  
  private static void write(File file, byte[] bytes) throws IOException {
    // mkdirs creates parents such as mods/extra. Its result is ignored, so a directory that
    // already exists is fine.
    file.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(file);
    fos.write(bytes);
    fos.close();
  }
  
  
  private String runConsole(String... args) throws IOException {
    // main writes its report under user.dir, which the @Before method points at out.
    StartMCYU.main(args);
    return new String(Files.readAllBytes(new File(this.out, "mcyuout.txt").toPath()), StandardCharsets.UTF_8); //$NON-NLS-1$
  }
  
  
  private static String lines(String... lines) {
    // A separator follows the last line too, so on Unix lines("a", "b") gives "a\nb\n".
    return String.join(System.lineSeparator(), lines) + System.lineSeparator();
  }
  
  
  private static void assertInOrder(String report, String... parts) {
    // Each part is searched from the end of the previous match, so order is enforced but gaps are
    // allowed. For report "abc" with parts "b", "a", the search for "a" starts at 2 and fails.
    int from = 0;
    for (String part : parts) {
      int at = report.indexOf(part, from);
      assertTrue("missing in order: " + part + "\n" + report, at >= 0); //$NON-NLS-1$ //$NON-NLS-2$
      from = at + part.length();
    }
  }
  
  
  @Test
  public void consoleReportHoldsTreeChecksumsJarAndRemark() throws IOException {
    File dir = gameDir(this.temp.getRoot(), "META-INF/MANIFEST.MF", "net/Game.class"); //$NON-NLS-1$ //$NON-NLS-2$
    String report = runConsole(dir.getPath());
    
    // Directories show as "+ ", files as "- " with three tabs, " : " and the checksum, indented
    // two spaces per level. The checksum of minecraft.jar is left open because the zip stores
    // entry times. The remark appears because one entry is under META-INF.
    assertInOrder(report, lines("@version", "MCYU r2 (2011/11/10)"), "@info", "MCOS: ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      lines("@minecraftdir", dir.getAbsolutePath(), "+ game", "  + bin"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "    - minecraft.jar\t\t\t : ", //$NON-NLS-1$
      lines("", "  + mods", "    + extra", "      - b.txt\t\t\t : d41d8cd98f00b204e9800998ecf8427e", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "  - options.txt\t\t\t : 5d41402abc4b2a76b9719d911017c592", "", //$NON-NLS-1$ //$NON-NLS-2$
        "@minecraftjar", ": META-INF/MANIFEST.MF", ": net/Game.class", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "@remarks", ": META-INF is not empty", "", "@EOF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
  
  
  @Test
  public void noRemarkForJarWithoutMetaInf() throws IOException {
    File dir = gameDir(this.temp.getRoot(), "net/Game.class"); //$NON-NLS-1$
    String report = runConsole(dir.getPath());
    // Without a META-INF entry the @remarks section is empty; endsWith checks the whole tail
    // exactly.
    assertTrue(report.endsWith(lines("@minecraftjar", ": net/Game.class", "", "@remarks", "", "@EOF"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  }
  
  
  @Test
  public void withoutArgumentReadsTheOsDefaultDirectory() throws IOException {
    // With os.name Linux and user.home at the temp root, getMinecraftDir names temp/.minecraft.
    // Renaming the built directory to that name lets main run with no argument.
    System.setProperty("os.name", "Linux"); //$NON-NLS-1$ //$NON-NLS-2$
    System.setProperty("user.home", this.temp.getRoot().getPath()); //$NON-NLS-1$
    File dir = gameDir(this.temp.getRoot(), "a.txt"); //$NON-NLS-1$
    assertTrue(dir.renameTo(new File(this.temp.getRoot(), ".minecraft"))); //$NON-NLS-1$
    String report = runConsole();
    assertInOrder(report, lines("MCOS: linux"), //$NON-NLS-1$
      lines("@minecraftdir", new File(this.temp.getRoot(), ".minecraft").getAbsolutePath(), "+ .minecraft"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      lines("@minecraftjar", ": a.txt")); //$NON-NLS-1$ //$NON-NLS-2$
    
    // Same home directory: the mac path and the fallback for an unmatched name are checked
    // directly, without a report.
    System.setProperty("os.name", "Mac OS X"); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(new File(this.temp.getRoot(), "Library/Application Support/minecraft"), MinecraftRefs.getMinecraftDir()); //$NON-NLS-1$
    System.setProperty("os.name", "Haiku"); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(new File(this.temp.getRoot(), "minecraft"), MinecraftRefs.getMinecraftDir()); //$NON-NLS-1$
  }
  
  
  @Test
  public void osNameMapsToEnumOS2() {
    String[][] cases = {
      {"Windows 10", "windows"}, {"Mac OS X", "macos"}, {"SunOS", "solaris"}, {"Solaris", "solaris"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
      {"Linux", "linux"}, {"Unix", "linux"}, {"FreeBSD", "unknown"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    };
    for (String[] c : cases) {
      System.setProperty("os.name", c[0]); //$NON-NLS-1$
      // c[0] is the failure message, so a failure names the os.name that broke. The enum's
      // toString is compared against its constant name.
      assertEquals(c[0], c[1], MinecraftRefs.getOs().toString());
    }
  }
  
  
  @Test
  public void missingDirectoryGivesErrorLines() throws IOException {
    // For a path that doesn't exist, both sections print !ERROR lines, the remarks stay empty and
    // the report still ends with @EOF.
    String report = runConsole(new File(this.temp.getRoot(), "none").getPath()); //$NON-NLS-1$
    assertInOrder(report, lines("@minecraftdir", "!ERROR: Couldn't resolve Minecraft directory location", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "@minecraftjar", "!ERROR: Couldn't find minecraft.jar", "", "@remarks", "", "@EOF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  }
  
  
  @Test
  public void unlistableDirectoryShowsItsNameAndTheReportGoesOn() throws IOException {
    // listFiles answers null, as it does for a directory without read permission (root reads all).
    File dir = new File(gameDir(this.temp.getRoot(), "net/Game.class").getPath()) { //$NON-NLS-1$
      @Override
      public File[] listFiles(FileFilter filter) {
        return null;
      }
    };
    // perform takes the File itself, so the overriding subclass reaches the directory walk. Its
    // return value is the report text.
    String report = new MCYURunner().perform(dir);
    // The directory's own line is printed with no children under it, and the jar section still
    // follows.
    assertInOrder(report, lines("+ game", "", "@minecraftjar", ": net/Game.class", "", "@remarks", "", "@EOF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
  }
  
  
  @Test
  public void damagedJarGivesArchiveErrorLine() throws IOException {
    File dir = this.temp.newFolder("damaged"); //$NON-NLS-1$
    // The fixed seed makes the noise, and so the cut archive, the same on every run.
    byte[] noise = new byte[10000];
    new Random(1).nextBytes(noise);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(jar);
    zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF")); //$NON-NLS-1$
    zip.write(noise);
    zip.close();
    // Random bytes barely compress, so 500 bytes keeps the entry header but loses the rest of the
    // data and the archive's end. The report must then show the archive error line.
    write(new File(dir, "bin/minecraft.jar"), Arrays.copyOf(jar.toByteArray(), 500)); //$NON-NLS-1$
    String report = runConsole(dir.getPath());
    assertInOrder(report, lines("@minecraftjar", "!ERROR: Couldn't process minecraft.jar contents (archive issue)", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "@remarks", "", "@EOF")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
  
  
  @Test
  public void unwritableWorkingDirSendsReportToConsole() throws IOException {
    // A plain file as user.dir makes writing mcyuout.txt fail.
    System.setProperty("user.dir", this.temp.newFile("plain").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
    PrintStream console = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // System.out is put back in finally, so a throwing main doesn't leave it captured for other
    // tests.
    System.setOut(new PrintStream(captured, true));
    try {
      StartMCYU.main(new String[] {new File(this.temp.getRoot(), "none").getPath()}); //$NON-NLS-1$
    } finally {
      System.setOut(console);
    }
    String printed = captured.toString();
    // The write error is printed as a comment block ahead of the report, which follows on the
    // console.
    assertTrue(printed, printed.startsWith(lines("<!--", "!MCYUToFile ERROR: Couldn't output results to file.", "-->", "@version"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    assertTrue(printed.contains("@EOF")); //$NON-NLS-1$
    // Nothing may reach the out folder that the @Before method set up.
    assertFalse(new File(this.out, "mcyuout.txt").exists()); //$NON-NLS-1$
  }
  
}
