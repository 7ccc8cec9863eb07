/*
 * Shows the report in a read-only text area, running the analysis on a background daemon thread.
 * performAnalysisThreaded does nothing while the analysis field is set. onAnalysisDone posts the
 * result to the Swing event thread, which stores it, clears the field, enables the copy button and
 * warns if the report carries the META-INF remark. The copy button puts the last stored result on
 * the system clipboard.
 */
package mcyu;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class MCYUWindow extends JFrame {
  
  
  /**
   * Volatile because it is set by whichever thread starts a run and cleared on the Swing event
   * thread.
   */
  private volatile MCYUAnalysisThread 
    analysis = null
  ;
  
  /**
   * Passed to the thread as its directory; null makes the runner use its default lookup.
   */
  private String
    override = null
  ;
  
  private JTextArea
    log
  ;
  
  private JButton
    ctc
  ;
  
  /**
   * Starts empty so checkLog and the copy listener never see null.
   */
  private String
    results = "" //$NON-NLS-1$
  ;
  
  MCYUWindow() {
    super();
    
    // Configure window
    this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
    this.setSize(640, 480);
    this.setLocationRelativeTo(null);
    this.setTitle(MCYURunner.NAME + " " + MCYURunner.VERSION); //$NON-NLS-1$
    
    this.setLayout(new BorderLayout(4, 4));
    
    log = new JTextArea(""); //$NON-NLS-1$
    log.setFont(new Font("Courier New", Font.PLAIN, 12)); //$NON-NLS-1$
    
    log.setEditable(false);
    JScrollPane
    slog = new JScrollPane(log);
    slog.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    ctc = new JButton("Copy to clipboard"); //$NON-NLS-1$
    ctc.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        clip.setContents(new StringSelection(results), null);
      }
    });
    // Stays disabled until the first result arrives.
    ctc.setEnabled(false);
    
    this.add(slog, BorderLayout.CENTER);
    this.add(ctc, BorderLayout.PAGE_END);
  }
  
  
  public void display() {
    this.setVisible(true);
  }
  
  
  public void performAnalysisThreaded() {
    if (analysis != null) {
      return;
    }
    log.setText("Analysis in progress. Please wait..."); //$NON-NLS-1$
    
    analysis = new MCYUAnalysisThread();
    // Daemon, so the JVM can exit without waiting for the analysis.
    analysis.setDaemon(true);
    analysis.setWindow(this);
    analysis.setData(override);
    analysis.start();
  }
  
  
  /**
   * Called on the analysis thread; the work is handed to the Swing event thread. Clearing analysis
   * allows a new run.
   */
  protected void onAnalysisDone(final String result) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        log.setText(result);
        MCYUWindow.this.results = result;
        analysis = null;
        ctc.setEnabled(true);
        checkLog();
      }
    });
  }
  
  
  public void checkLog() {
    // Matches the text of the runner's remark line, so changing that line breaks this check.
    if (results.contains("META-INF is not empty")) { //$NON-NLS-1$
      JOptionPane.showMessageDialog(this, "META-INF is not empty.");
    }
  }
  
  
  /**
   * The value is read only when performAnalysisThreaded creates the thread, so it must be set
   * before that call.
   */
  public void setOverride(String overrideIn) {
    this.override = overrideIn;
  }
  
}
