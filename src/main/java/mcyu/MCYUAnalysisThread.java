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
    String result = new MCYUToFile().perform(this.data);
    
    window.onAnalysisDone(result);
  }
  
}
