/*
 * Builds an HTML view by appending fragments at the end of the document; the constructor's content
 * type makes the document and the editor kit HTML ones, which the casts in append rely on.
 */
package org.cyletix.pi.dialog;

import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A text pane showing HTML, to which text and images are appended.
 */
public class JDocumentEditor extends JTextPane {

	public JDocumentEditor() {
		setContentType("text/html");
	}

	/**
	 * Appends an HTML fragment at the end of the document.
	 */
	public void insertHTML(String html) {
		// Checked errors are rethrown unchecked here, whereas insertImageHTML leaves them to its
		// caller.
		try {
			append(html);
		} catch (IOException | BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends an image tag followed by the given HTML.
	 */
	public void insertImageHTML(String imgTag, String after) throws IOException, BadLocationException {
		append(imgTag + after);
	}

	private void append(String html) throws IOException, BadLocationException {
		HTMLDocument doc = (HTMLDocument) getDocument();
		((HTMLEditorKit) getEditorKit()).insertHTML(doc, doc.getLength(), html, 0, 0, null);
	}
}
