/*
 * Builds a plain-text diagnostic report in the shared work buffer. The report holds version, date
 * and time, OS, Java VM properties, a recursive listing of the target directory with an MD5
 * checksum per file, and the entry names of bin/minecraft.jar. perform resets the buffer through
 * init, then writes sections that each open with an "@name" marker and close with a blank line,
 * ending with "@EOF". blank, append and line return this so writes can be chained, and every print
 * method writes through them. A missing directory, unreadable Java properties, or a missing or
 * unreadable jar prints an "!ERROR" line, and the report carries on.
 */
package mcyu;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class MCYURunner {
  
  /**
   * Replaced by init at the start of each perform; every print method assumes it is non-null.
   */
  private StringBuilder work;
  
  
  // Variables
  public static final String NAME = "MCYU"; //$NON-NLS-1$
  public static final String VERSION = "r2"; //$NON-NLS-1$
  public static final String UPDATE = "2011/11/10"; //$NON-NLS-1$
  public static final String AUTHOR = "by Author (http://author.example)"; //$NON-NLS-1$
  
  
  /**
   * Platform separator, so report lines end the way the running OS expects.
   */
  private final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
  
  /**
   * Paired with ff_notadirectory so printDirRecursive can list subdirectories and plain files as
   * two separate arrays.
   */
  private final FileFilter ff_directory = new FileFilter() {
    @Override
    public boolean accept(File file) {
      return file.isDirectory();
    }
  };
  private final FileFilter ff_notadirectory = new FileFilter() {
    @Override
    public boolean accept(File file) {
      return !file.isDirectory();
    }
  };
  
  public String perform() {
    // Takes the directory from MinecraftRefs; a null or missing result is handled by the overload
    // as an unresolved directory.
    return perform(MinecraftRefs.getMinecraftDir());
  }
  
  
  public String perform(File override) {
    // Set when the jar holds any of three META-INF entry names; it alone decides whether the
    // remarks section has a line.
    boolean
      meta_inf_fuckflag = false
    ;
    
    // Must come first, since the print methods append to work and a reused runner would otherwise
    // keep the previous report.
    this.init();
    this.printMarker("version"); //$NON-NLS-1$
    this.printVersion();
    this.printAuthor();
    this.printNewLine();
    
    this.printMarker("info"); //$NON-NLS-1$
    this.printDate();
    this.printCurrentTime();
    this.printOs();
    try {
      this.printJavaData();
    } catch (Exception e) {
      this.printErrorJavaData();
    }
    this.printNewLine();
    
    this.printMarker("minecraftdir"); //$NON-NLS-1$
    // A null or non-existent path prints the error line in place of the tree, but the jar section
    // below still runs.
    if ((override != null) && override.exists()) {
      this.printWorkingDir(override);
      this.printDirRecursive(override, 0);
    } else {
      this.printErrorMinecraftDir();
    }
    this.printNewLine();
    
    this.printMarker("minecraftjar"); //$NON-NLS-1$
    try {
      // With override null, new File(null, "bin/minecraft.jar") resolves against the working
      // directory.
      Map<String, Long> jarContents = gatherMinecraftJar(override);
      this.printArchive(jarContents);
      // Entry names are exact, case-sensitive paths inside the archive, so only these spellings
      // set the flag.
      if ((jarContents.keySet().contains("META-INF/MANIFEST.MF")) || (jarContents.keySet().contains("META-INF/MOJANG_C.DSA")) || (jarContents.keySet().contains("META-INF/MOJANG_C.SF"))) { //$NON-NLS-1$
        meta_inf_fuckflag = true;
      }
    } catch (FileNotFoundException e) {
      this.printErrorMinecraftJarFile();
    } catch (ZipException e) {
      this.printErrorMinecraftJarZip();
    }
    this.printNewLine();
    
    this.printMarker("remarks"); //$NON-NLS-1$
    if (meta_inf_fuckflag) {
      this.printMetaInf();
    }
    this.printNewLine();
    
    this.printEndOfFileSafe();
    return work.toString();
  }
  
  
  // =========================
  // Strings and strings alike
  // =========================
  
  private void printVersion() {
    this.line(NAME + " " + VERSION + " (" + UPDATE + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
  
  private void printAuthor() {
    this.line(AUTHOR);
  }
  
  private void printDate() {
    Calendar calendardate = Calendar.getInstance();
    // Uses the default time zone and a 24-hour clock, for example 2011/11/10 14:05:09.
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$
    String formalized = format.format(calendardate.getTime());
    this.append("DATE: ").line(formalized);
  }
  
  
  private void printCurrentTime() {
    Calendar calendardate = Calendar.getInstance();
    // Epoch milliseconds from a second clock reading, so it can differ slightly from DATE.
    this.append("CTIME: ").line(calendardate.getTimeInMillis()); //$NON-NLS-1$
  }
  
  
  private void printOs() {
    this.append("OS: ").line(System.getProperty("os.name")); //$NON-NLS-1$
    this.append("MCOS: ").line(MinecraftRefs.getOs()); //$NON-NLS-1$
  }
  
  
  private void printJavaData() throws Exception{
    String jver, jven, jvvmname, jvvminfo, jvvmvend;
    // Any Throwable, including Errors, is rethrown as a plain Exception, so perform's
    // catch handles it.
    try {
      // A property that is not set gives null, which StringBuilder.append writes as the text null.
      jver = System.getProperty("java.version"); //$NON-NLS-1$
      jven = System.getProperty("java.vendor"); //$NON-NLS-1$
      jvvmname = System.getProperty("java.vm.name"); //$NON-NLS-1$
      jvvminfo = System.getProperty("java.vm.info"); //$NON-NLS-1$
      jvvmvend = System.getProperty("java.vm.vendor"); //$NON-NLS-1$
      
      this.append("JAVAVERSION: ").line(jver); //$NON-NLS-1$
      this.append("JAVAVENDOR: ").line(jven); //$NON-NLS-1$
      this.append("JAVAVMNAME: ").line(jvvmname); //$NON-NLS-1$
      this.append("JAVAVMINFO: ").line(jvvminfo); //$NON-NLS-1$
      this.append("JAVAVMVENDOR: ").line(jvvmvend); //$NON-NLS-1$
    } catch (Throwable throwable) {
      throw new Exception();
    }
  }
  
  
  private void printMarker(String marker) {
    this.append("@").line(marker); //$NON-NLS-1$
  }
  
  
  private void printEndOfFileSafe() {
    this.line("@EOF"); //$NON-NLS-1$
  }

  
  private void printNewLine() {
    this.line(""); //$NON-NLS-1$
  }
  
  
  private void printMetaInf() {
    this.line(": META-INF is not empty"); //$NON-NLS-1$
  }
  
  
  private void printErrorMinecraftDir() {
    this.line("!ERROR: Couldn't resolve Minecraft directory location"); //$NON-NLS-1$
  }
  
  
  private void printErrorJavaData() {
    this.line("!ERROR: Couldn't fetch Java VM Information"); //$NON-NLS-1$
  }
  
  
  private void printErrorMinecraftJarFile() {
    this.line("!ERROR: Couldn't find minecraft.jar"); //$NON-NLS-1$
  }
  
  private void printErrorMinecraftJarZip() {
    this.line("!ERROR: Couldn't process minecraft.jar contents (archive issue)"); //$NON-NLS-1$
  }
  
  
  private void printWorkingDir(File dir) {
    this.line(dir.getAbsolutePath());
  }
  
  
  // =======================================
  // Get minecraft.jar contents as a TreeMap
  // =======================================
  private Map<String, Long> gatherMinecraftJar(File override) throws FileNotFoundException, ZipException {
    // Resolved relative to the given directory, so the jar is expected at <dir>/bin/minecraft.jar.
    return gatherArchive(new File(override, "bin/minecraft.jar")); //$NON-NLS-1$
  }
  
  private Map<String, Long> gatherArchive(File archive) throws FileNotFoundException, ZipException {
    // perform maps FileNotFoundException to the missing-jar error; any IOException while reading
    // becomes ZipException and the archive error.
    if (!archive.exists()) {
      throw new FileNotFoundException();
    }
    try {
      return archiveToMap(archive);
    } catch (IOException e) {
      throw new ZipException();
    }
  }
  private void printArchive(Map<String, Long> jarContents) {
    // The TreeMap yields names in sorted order; only names are printed, and the stored CRC values
    // are not used here.
    for (Map.Entry<String, Long> elt : jarContents.entrySet()) {
      this.append(": ").line(elt.getKey()); //$NON-NLS-1$
    }
  }
  
  
  
  
  // ==================================================
  // Get minecraft directory contents in tree structure
  // ==================================================
  private void printDirRecursive(File dir, int deepness) {
    // Precondition: dir must be a directory, otherwise IllegalArgumentException is thrown.
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException();
    }
    
    // Two spaces per depth level: at depth 2 this writes four spaces, then "+ name".
    this.blank(deepness * 2).append("+ ").line(dir.getName()); //$NON-NLS-1$
    
    File[]
      directories = dir.listFiles(ff_directory),
      afiles      = dir.listFiles(ff_notadirectory)
    ;
    // A directory that can't be listed, such as one without read permission, shows only its name.
    if ((directories == null) || (afiles == null)) {
      return;
    }
    List<File>
      directoriesAsList = Arrays.asList(directories),
      afilesAsList      = Arrays.asList(afiles)
    ;
    // Arrays.asList is backed by the array, so this sorts by File's natural path ordering;
    // directories are listed before files.
    Collections.sort(directoriesAsList);
    Collections.sort(afilesAsList);
    List<File> fileList = new ArrayList<File>(directoriesAsList);
    fileList.addAll(afilesAsList);
    
    for (File file : fileList) {
      if (file.isDirectory()) {
        printDirRecursive(file, deepness + 1);
      } else {
        // Files sit one step deeper than their directory's "+" line: at depth 1 that is four
        // spaces, then "- name".
        this.blank(deepness * 2 + 2).append("- ").append(file.getName()); //$NON-NLS-1$
        try {
          String checksum = MCYUMD5.getMD5Checksum(file);
          // The checksum follows three tabs and ends the line.
          this.append("\t\t\t : ").line(checksum); //$NON-NLS-1$
        } catch (Exception e) {
          // When hashing fails the line is still ended, with no checksum, so the next entry starts
          // on its own line.
          this.line(""); //$NON-NLS-1$
        }
      }
    }
  }
  
  
  
  
  // ==============
  // Buffer Methods
  // ==============
  private void init() {
    work = new StringBuilder();
  }
  
  
  private MCYURunner blank(int length) {
    // A zero or negative length appends nothing.
    if (length <= 0) {
      return this;
    }
    for (int i = 0; i < length; i++) {
      work.append(" "); //$NON-NLS-1$
    }
    return this;
  }
  
  
  private MCYURunner append(Object sentence) {
    work.append(sentence);
    return this;
  }
  
  
  private MCYURunner line(Object sentence) {
    this.append(sentence).append(LINE_SEPARATOR);
    return this;
  }
  
  
  // ===============
  // Mundane methods
  // ===============
  private static Map<String, Long> archiveToMap(File file) throws FileNotFoundException, IOException {
    // Only plain files are accepted; a directory at this path throws IllegalArgumentException.
    if (!file.isFile()) {
      throw new IllegalArgumentException();
    }
    TreeMap<String, Long>
      contents = new TreeMap<String, Long>();
    // Only names ending in .jar or .zip are read; any other file yields an empty map.
    if (
      file.getName().endsWith(".jar") ||  //$NON-NLS-1$
      file.getName().endsWith(".zip")  //$NON-NLS-1$
    ) { // is a ZIP file
      FileInputStream
        fileinputstream = new FileInputStream(file);
      ZipInputStream 
        zipinputstream = new ZipInputStream(fileinputstream);
      ZipEntry 
        zipentry;
      boolean
        canProcess;
      try {
        // Reads entries until getNextEntry returns null; a repeated entry name overwrites the
        // earlier value.
        do {
          zipentry = zipinputstream.getNextEntry();
          canProcess = (zipentry != null);
          if (canProcess) { // process anything
            String eltName = zipentry.getName();
            // getCrc returns -1 when the local header does not carry the CRC.
            long eltCrc = zipentry.getCrc();
            contents.put(eltName, Long.valueOf(eltCrc));
          }
        } while (canProcess);
      } finally {
        // Closes the stream, and with it the file stream, even when reading an entry throws.
        zipinputstream.close();
      }
    }
    return contents;
  }
  
  
}
