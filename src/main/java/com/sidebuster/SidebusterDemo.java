/*
 * Shows a two-tab Swing window. The first tab holds fields for the class path and the two model
 * file names, plus a Start button; the second tab holds a read-only log. Code on another thread
 * can poll isDetectionStarted, which the button sets before switching to the log tab. That code
 * then reads the field values and reports progress through log.
 */
package com.sidebuster;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/*
 * The main window. The first tab takes the class path of the compiled GWT application and the
 * model files and starts detection; the next tab shows the log.
 */
public class SidebusterDemo extends JFrame {

	JTabbedPane tabs = new JTabbedPane();
	JTextField classPath = new JTextField(40);
	JTextField taintSourceFile = new JTextField("taintSource.xml", 40);
	JTextField behaviorModelFile = new JTextField("userBehavior.xml", 40);
	JTextArea log = new JTextArea(25, 80);
	
	// read by MyMain's thread
	volatile boolean detectionStarted = false;

	public SidebusterDemo() {
		super("Sidebuster");
		
		JPanel fields = new JPanel(new GridLayout(0, 2));
		fields.add(new JLabel("Class path (war/WEB-INF/classes)"));
		fields.add(classPath);
		fields.add(new JLabel("Taint source file"));
		fields.add(taintSourceFile);
		fields.add(new JLabel("Behavior model file"));
		fields.add(behaviorModelFile);
		
		JButton start = new JButton("Start");
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This runs on the event thread; the flag is volatile, so a thread polling
				// isDetectionStarted sees the change.
				detectionStarted = true;
				selectTab(1);
			}
		});
		
		JPanel detection = new JPanel(new BorderLayout());
		detection.add(fields, BorderLayout.NORTH);
		detection.add(start, BorderLayout.SOUTH);
		
		log.setEditable(false);
		tabs.addTab("Detection", detection);
		tabs.addTab("Log", new JScrollPane(log));
		
		getContentPane().add(tabs);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}
	
	/**
	 * Queues the switch on the Swing event thread, so any thread may call this; index 0 is the
	 * Detection tab and index 1 is the Log tab.
	 */
	public void selectTab(final int index) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(index);
			}
		});
	}
	
	public boolean isDetectionStarted() {
		return detectionStarted;
	}
	
	/**
	 * Each message becomes one line of the read-only area; the append is queued on the event
	 * thread, so worker threads may call this.
	 */
	public void log(final String s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log.append(s + "\n");
			}
		});
	}
	
	public String getClassPath() {
		return classPath.getText();
	}
	
	public String getTaintSourceFile() {
		return taintSourceFile.getText();
	}
	
	public String getBehaviorModelFile() {
		return behaviorModelFile.getText();
	}
}
