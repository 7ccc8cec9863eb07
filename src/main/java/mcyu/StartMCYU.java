/*
 * Command-line entry that writes the report, using the first argument as directory.
 */
package mcyu;

public class StartMCYU {
  
  public static void main(String[] args) {
    if (args.length > 0) {
      new MCYUToFile().perform(args[0]);
    } else {
      new MCYUToFile().perform();
    }
  }
  
}
