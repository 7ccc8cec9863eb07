/*
 * Opens the window and sets the first argument as override before starting the single analysis.
 */
package mcyu;

public class StartMCYUWindow {
  
  public static void main(String[] args) {
    MCYUWindow theone = new MCYUWindow();
    theone.display();
    if (args.length > 0) {
      theone.setOverride(args[0]);
    }
    theone.performAnalysisThreaded();
  }
  
}
