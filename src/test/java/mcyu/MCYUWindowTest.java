/*
 * Drives the MCYUWindow GUI end to end. Each test builds a game directory with
 * StartMCYUTest.gameDir, opens the window on the event thread, points it at that directory with
 * setOverride and starts performAnalysisThreaded. The helpers then poll until the copy button is
 * enabled, no MCYUAnalysisThread is alive, or a dialog shows. Before each test, user.dir is
 * redirected to the temporary folder so mcyuout.txt lands there. Afterwards user.dir is restored
 * and every window is disposed.
 */
package mcyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display: the README's test command runs it under xvfb-run.
 */
public class MCYUWindowTest {
  
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  
  /**
   * Holds user.dir as it was before the test so closeWindows can put it back for later tests in
   * the same JVM.
   */
  private String userDir;
  
  private MCYUWindow window;
  
  
  @Before
  public void pointWorkingDirAtTemp() {
    this.userDir = System.getProperty("user.dir"); //$NON-NLS-1$
    System.setProperty("user.dir", this.temp.getRoot().getPath()); //$NON-NLS-1$
  }
  
  
  @After
  public void closeWindows() {
    System.setProperty("user.dir", this.userDir); //$NON-NLS-1$
    // Disposing every window, dialogs included, stops a leftover from one test being picked up by
    // openDialog in the next.
    for (Window w : Window.getWindows()) {
      w.dispose();
    }
  }
  
  
  /** Starts the window on a game directory as StartMCYUWindow does; the button waits for the report. */
  private String start(String... jarEntries) throws Exception {
    String dir = StartMCYUTest.gameDir(this.temp.newFolder(), jarEntries).getPath();
    // invokeAndWait blocks until the window exists and is shown, so the field is set before the
    // lines below use it.
    SwingUtilities.invokeAndWait(() -> {
      this.window = new MCYUWindow();
      this.window.display();
    });
    // The button must start disabled, because the tests treat it becoming enabled as the sign that
    // a report is ready.
    assertFalse(copyButton().isEnabled());
    this.window.setOverride(dir);
    this.window.performAnalysisThreaded();
    return dir;
  }
  
  
  /** The button stands after the text area, not among the scroll bars' arrow buttons. */
  private JButton copyButton() {
    return (JButton) this.window.getContentPane().getComponent(1);
  }
  
  
  /**
   * Depth-first search in component order; it returns the first match and answers null when
   * nothing matches.
   */
  private static <T extends Component> T find(Container root, Class<T> type) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
  
  
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 200 times at 50 ms, about ten seconds, then checks once more, so a condition
    // that turns true on the last sleep still passes.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue("timed out", condition.getAsBoolean()); //$NON-NLS-1$
  }
  
  
  private static boolean analysisRunning() {
    // Checks every thread the JVM reports, so a thread left by an earlier run in the same test
    // also counts as running.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if ((t instanceof MCYUAnalysisThread) && t.isAlive()) {
        return true;
      }
    }
    return false;
  }
  
  
  private static JDialog openDialog() {
    for (Window w : Window.getWindows()) {
      // Only a showing JDialog counts, so a dialog that has been disposed or hidden is skipped.
      if ((w instanceof JDialog) && w.isShowing()) {
        return (JDialog) w;
      }
    }
    return null;
  }
  
  
  @Test
  public void showsReportAndCopiesItToClipboard() throws Exception {
    // The clipboard is emptied first so the last assertion can't pass on text left by an earlier
    // copy.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null); //$NON-NLS-1$
    start("net/Game.class"); //$NON-NLS-1$
    JButton copy = copyButton();
    JTextArea log = find(this.window.getContentPane(), JTextArea.class);
    // The test waits for both the button and the thread so that the report file is complete before
    // it is read below.
    waitFor(() -> copy.isEnabled() && !analysisRunning());
    String report = new String(Files.readAllBytes(new File(this.temp.getRoot(), "mcyuout.txt").toPath()), StandardCharsets.UTF_8); //$NON-NLS-1$
    assertTrue(report.contains(": net/Game.class")); //$NON-NLS-1$
    assertEquals(report, log.getText());
    // A jar without META-INF must not bring up a dialog.
    assertEquals(null, openDialog());
    
    SwingUtilities.invokeAndWait(copy::doClick);
    assertEquals(report, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
  }
  
  
  @Test
  public void failedRunLetsTheNextOneStart() throws Exception {
    String dir = start("net/Game.class"); //$NON-NLS-1$
    JTextArea log = find(this.window.getContentPane(), JTextArea.class);
    waitFor(() -> copyButton().isEnabled() && !analysisRunning());
    // A plain file in place of the directory makes the analysis throw.
    this.window.setOverride(this.temp.newFile("plain").getPath()); //$NON-NLS-1$
    this.window.performAnalysisThreaded();
    waitFor(() -> !analysisRunning());
    // The failed run must leave the text area empty. It is read on the event thread to see the
    // current Swing state.
    SwingUtilities.invokeAndWait(() -> assertEquals("", log.getText())); //$NON-NLS-1$
    this.window.setOverride(dir);
    this.window.performAnalysisThreaded();
    // The third run must produce a report again, which shows the failed run didn't block later
    // ones.
    waitFor(() -> log.getText().contains(": net/Game.class")); //$NON-NLS-1$
  }
  
  
  @Test
  public void metaInfJarOpensDialog() throws Exception {
    // A META-INF entry raises the remark, which the window shows as a dialog that the test waits
    // for and then closes.
    start("META-INF/MANIFEST.MF"); //$NON-NLS-1$
    waitFor(() -> openDialog() != null);
    JDialog dialog = openDialog();
    JLabel message = find(dialog.getContentPane(), JLabel.class);
    assertNotNull(message);
    assertEquals("META-INF is not empty.", message.getText()); //$NON-NLS-1$
    SwingUtilities.invokeAndWait(dialog::dispose);
    // After the dialog closes the analysis finishes, and waiting here keeps its thread from
    // outliving the test.
    waitFor(() -> !analysisRunning());
  }
  
}
