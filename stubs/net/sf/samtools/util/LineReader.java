/*
 * Stand-in for the samtools line reader interface (net.sf.samtools.util is not on Maven Central):
 * only the members this program calls.
 */
package net.sf.samtools.util;

public interface LineReader {

	/** The next line without its terminator, or null at the end. */
	String readLine();

	void close();
}
