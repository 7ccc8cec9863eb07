/*
 * Runs MCYURunner and saves the report as mcyuout.txt in the working directory. If the write
 * fails, it prints the report to standard output after a wrapped error notice. Each perform call
 * creates a new runner and rereads user.dir through init.
 */
package mcyu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MCYUToFile {
  
  private MCYURunner mcyu;
  private File currentDir;
  private String result;
  
  
  public String perform() {
    return this.perform(null);
  }
  
  
  public String perform(String override) {
    this.init();
    // Null means the runner looks up its default directory itself.
    if (override == null) {
      result = mcyu.perform();
    } else {
      result = mcyu.perform(new File(override));
    }
    try {
      this.outputToFile(result);
    } catch (IOException e) {
      System.out.println("<!--"); //$NON-NLS-1$
      System.out.println("!MCYUToFile ERROR: Couldn't output results to file."); //$NON-NLS-1$ 
      e.printStackTrace();
      System.out.println("-->"); //$NON-NLS-1$
      // The notice and stack trace are fenced by "<!--" and "-->" lines before the report itself.
      this.outputToConsole(result); // if couldn't make to file
    }
    return result;
  }
  
  
  private void init() {
    this.mcyu = new MCYURunner();
    this.currentDir = new File(System.getProperty("user.dir")); //$NON-NLS-1$
  }
  
  
  private void outputToConsole(String contents) {
    System.out.println(contents);
  }
  
  
  private void outputToFile(String contents) throws IOException {
    // FileWriter replaces any existing file and writes with the platform default charset.
    FileWriter fw = new FileWriter(new File(currentDir, "mcyuout.txt")); //$NON-NLS-1$
    try {
      fw.write(contents);
    } finally {
      fw.close();
    }
  }
  
}
