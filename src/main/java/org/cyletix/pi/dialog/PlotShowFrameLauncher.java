/*
 * Run through EventQueue.invokeLater by PlotShowFrame.main, it builds and shows a new frame.
 */
package org.cyletix.pi.dialog;

final class PlotShowFrameLauncher implements Runnable {
	public void run() {
		new PlotShowFrame().setVisible(true);
	}
}
