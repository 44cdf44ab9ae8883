/*
 * Stand-in for the samtools plain-text line reader (net.sf.samtools.util is not on Maven Central),
 * built on java.io.
 */
package net.sf.samtools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class AsciiLineReader implements LineReader {

	private final BufferedReader reader;

	public AsciiLineReader(File file) throws IOException {
		this(new FileInputStream(file));
	}

	AsciiLineReader(InputStream in) {
		reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
	}

	public String readLine() {
		try {
			return reader.readLine();
		} catch (IOException e) {
			// A failed read surfaces as UncheckedIOException here, whereas samtools wraps it in
			// its own RuntimeIOException.
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
