package mcyu;

public class MCYUAnalysisThread extends Thread {
  
  MCYUWindow window;
  
  // Thread fields
  String data;
  
  
  public void setData(String dataIn) {
    this.data = dataIn;
  }
  
  
  public void setWindow(MCYUWindow windowIn) {
    this.window = windowIn;
  }
  
  
  @Override
  public void run() {
    // Without a window nothing runs, not even the file output. Null data selects the default
    // directory.
    if (window == null) {
      return;
    }
    // A run that throws still ends with an empty report, so the window can start the next one.
    String result = ""; //$NON-NLS-1$
    try {
      result = new MCYUToFile().perform(this.data);
    } finally {
      window.onAnalysisDone(result);
    }
  }
  
}
