/*
 * Runs the whole tool on its own thread with command-line arguments and drives its window as a
 * user would. The test waits until the analysis publishes the window and checks that nothing
 * happens before Start. It then fills in the class path, clicks Start and checks the log for the
 * reported RPC call, the branch condition and the timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnefen.soot.analysis.RpcDataFlowAnalysis;
import com.sidebuster.SidebusterDemo;

import fixture.Support;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MyMainTest {

	@Test(timeout = 300000)
	public void windowWaitsForStartThenDetectsExample() throws Exception {
		// the README's arguments
		final String[] args = ("-pp -allow-phantom-refs -keep-line-number -src-prec class -f n -p jb use-original-names:true -ire -cp "
				+ Support.gwtUser() + " -d sootOutput -process-dir anything").split(" ");
		Thread main = new Thread() {
			public void run() {
				MyMain.main(args);
			}
		};
		main.start();
		// Polls every 100 ms until the window exists; the 300-second timeout ends the test if it
		// never appears.
		while (RpcDataFlowAnalysis.demo == null)
			Thread.sleep(100);
		final SidebusterDemo demo = RpcDataFlowAnalysis.demo;
		Thread.sleep(1000);

		assertEquals("", Support.log(demo));
		assertTrue(demo.isVisible());
		assertEquals(0, Support.find(demo, JTabbedPane.class).get(0).getSelectedIndex());
		assertTrue(main.isAlive());

		Support.find(demo, JTextField.class).get(0).setText(Support.EXAMPLE);
		// The click runs on the event thread, as Swing requires, and this call returns only after
		// the handler has set the start flag.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Support.find(demo, JButton.class).get(0).doClick();
			}
		});
		// join returns once detection over the example has finished.
		main.join();

		String log = Support.log(demo);
		assertEquals(1, Support.find(demo, JTabbedPane.class).get(0).getSelectedIndex());
		assertTrue(log, log.startsWith("Start detection phase on "));
		assertTrue(log, log.contains("\n" + Support.EXAMPLE + "\ntaintSource.xml\nuserBehavior.xml\n"));
		assertTrue(log, log.contains("Find a tainted RPC call: void greetServer(java.lang.String,com.google.gwt.user.client.rpc.AsyncCallback)\n"
				+ "      with tainted arguments:  argument 0 : text\n"));
		assertTrue(log, log.contains("Find a tainted branch condition!!!\n    condition expr is: $stack4 >= 4\n"));
		assertTrue(log, log.contains("Analysis has taken 0 min. "));
		assertFalse(log, log.contains("Exception"));
	}
}
