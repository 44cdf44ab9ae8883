/*
 * Stand-in for the samtools compressed-file line reader (net.sf.samtools.util is not on Maven
 * Central): a .gz file, or the first entry of a .zip, read as lines through java.util.zip.
 */
package net.sf.samtools.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class CompressedFileReader extends AsciiLineReader {

	public CompressedFileReader(File file) throws IOException {
		super(file.getName().endsWith(".zip") ? firstEntry(file) : new GZIPInputStream(new FileInputStream(file)));
	}

	private static ZipInputStream firstEntry(File file) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		if (in.getNextEntry() == null) {
			in.close();
			throw new IOException("Empty zip file: " + file);
		}
		return in;
	}
}
