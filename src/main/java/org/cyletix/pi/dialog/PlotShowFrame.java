package org.cyletix.pi.dialog;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;

public class PlotShowFrame extends javax.swing.JFrame {

	private JDocumentEditor breifTextPane = new JDocumentEditor();

	/** Creates new form PlotShowFrame */
	public PlotShowFrame() {
		javax.swing.JFrame.setDefaultLookAndFeelDecorated(true);
		initComponents();
		// Must follow initComponents, which creates jScrollPane1; the pane is read-only, so users
		// can view and copy but not edit.
		jScrollPane1.setViewportView(breifTextPane);
		breifTextPane.setEditable(false);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();

		// Closing disposes only this window rather than exiting the application.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The scroll pane starts at 796 by 573 pixels and grows with the window.
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(jScrollPane1,
				javax.swing.GroupLayout.DEFAULT_SIZE, 796, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(jScrollPane1,
				javax.swing.GroupLayout.DEFAULT_SIZE, 573, Short.MAX_VALUE));

		pack();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new PlotShowFrameLauncher());
	}

	private javax.swing.JScrollPane jScrollPane1;

	/**
	 * This method insert image(s) get from input file into the TextPane with
	 * the file name written down on above
	 * 
	 * @param imgFile
	 *            an image file
	 * @throws IOException
	 * @throws BadLocationException
	 */
	public void insertImage(File imgFile) throws IOException, BadLocationException {
		insertText("File path of the plot: " + imgFile.getCanonicalPath());
		URL picLocation = new URL("file:///" + imgFile.getCanonicalPath());
		String imgTag = "<img src=\"" + picLocation + "\"/>";
		breifTextPane.insertImageHTML(imgTag, "<br>");
		// Move the selection to the end so the following text lands below the image.
		breifTextPane.setSelectionStart(breifTextPane.getDocument().getLength());
		insertText("Ctrl-C and -V to copy and paste the plot");
	}

	/**
	 * inserts the given text into the TextPane
	 * 
	 * @param text
	 *            the text to insert
	 */
	public void insertText(String text) {
		// The text is not escaped, so any HTML in it is rendered as markup.
		breifTextPane.insertHTML("<font size=\"3\" color=\"#000000\" face=\"Courier New\">"
				+ text + "</font><br>");
		breifTextPane.setSelectionStart(breifTextPane.getDocument().getLength());
	}

}
