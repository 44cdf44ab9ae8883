/*
 * Builds the shared fixtures for the tests. alt() defines one panel of 40 haplotypes, and vcf()
 * and plink() write that same panel as a phased VCF or as PLINK binary files, so both reader paths
 * see identical genotypes. pvalues() writes the matching association input, and rows() reads a
 * result file back keyed by chromosome:marker.
 */
package org.cyletix.pi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Small reference panels and p-value files for the tests. 20 samples, 40 haplotypes; rsA, rsB and
 * rsE are in LD (r 0.9 and 0.8), and so are rsC and rsF (r 0.9); rsD is in LD with none.
 */
final class TestData {

	static final String[] IDS = { "rsA", "rsB", "rsC", "rsD", "rsE", "rsF" };

	/** whether haplotype h carries the ALT allele of variant v, at position 1000 * (v + 1) */
	static boolean alt(int v, int h) {
		switch (v) {
		case 0: return h < 20;
		// Differs from rsA only at haplotypes 0 and 39, so 38 of 40 agree; with both ALT
		// frequencies at 0.5, r = (19/40 − 0.25)/0.25 = 0.9.
		case 1: return (h < 20) ^ (h == 0 || h == 39);
		case 2: return h % 2 == 1;
		case 3: return (h / 4) % 2 == 1;
		// Flips haplotypes 1 and 38 instead. Against rsB four haplotypes then differ, giving r =
		// (18/40 − 0.25)/0.25 = 0.8.
		case 4: return (h < 20) ^ (h == 1 || h == 38);
		default: return (h % 2 == 1) ^ (h < 2);
		}
	}

	static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** A phased VCF of the six variants on the given chromosome. */
	static String vcf(String chrom) {
		StringBuilder sb = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
		for (int i = 0; i < 20; i++) {
			sb.append("\tS").append(i);
		}
		for (int v = 0; v < IDS.length; v++) {
			sb.append('\n').append(chrom).append('\t').append(1000 * (v + 1)).append('\t').append(IDS[v]).append("\tA\tG\t.\tPASS\t.\tGT");
			for (int i = 0; i < 20; i++) {
				// Sample i gets haplotypes 2i and 2i + 1, the same pairing that plink() counts.
				sb.append('\t').append(alt(v, 2 * i) ? 1 : 0).append('|').append(alt(v, 2 * i + 1) ? 1 : 0);
			}
		}
		return sb.append('\n').toString();
	}

	static void gzip(File file, String text) throws IOException {
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			out.write(text.getBytes());
		}
	}

	/** The six variants on chromosome 1 as PLINK prefix.bed, .bim and .fam (A1 = ALT). */
	static String plink(File dir, String prefix) throws IOException {
		StringBuilder bim = new StringBuilder(), fam = new StringBuilder();
		// Three header bytes come first, then five bytes per variant, since a byte holds four
		// samples and 20 samples need five.
		byte[] bed = new byte[3 + IDS.length * 5];
		bed[0] = 0x6c;
		bed[1] = 0x1b;
		bed[2] = 1;
		for (int v = 0; v < IDS.length; v++) {
			bim.append("1\t").append(IDS[v]).append("\t0\t").append(1000 * (v + 1)).append("\tG\tA\n");
			for (int i = 0; i < 20; i++) {
				int count = (alt(v, 2 * i) ? 1 : 0) + (alt(v, 2 * i + 1) ? 1 : 0);
				// With A1 = ALT as written in the .bim, two ALT alleles is homozygous A1 (code 0),
				// one is heterozygous (2) and none is homozygous A2 (3); the missing code 1 is
				// never written.
				int code = count == 2 ? 0 : count == 1 ? 2 : 3;
				// Sample i takes bits 2·(i mod 4) of byte i/4 of its variant's block, low bits
				// first; for example, sample 5 of rsB lands in bits 2–3 of byte 3 + 5 + 1 = 9.
				bed[3 + v * 5 + i / 4] |= code << (2 * (i % 4));
			}
		}
		for (int i = 0; i < 20; i++) {
			fam.append("F").append(i).append(" S").append(i).append(" 0 0 1 -9\n");
		}
		write(new File(dir, prefix + ".bim"), bim.toString());
		write(new File(dir, prefix + ".fam"), fam.toString());
		Files.write(new File(dir, prefix + ".bed").toPath(), bed);
		return new File(dir, prefix).getPath();
	}

	/** A p-value file "CHR SNP BP P"; each row is a chromosome, a variant index and a p-value. */
	static String pvalues(Object... rows) {
		StringBuilder sb = new StringBuilder("CHR\tSNP\tBP\tP\n");
		// Rows must come in triples, or the last index runs past the end of the array.
		for (int r = 0; r < rows.length; r += 3) {
			int v = (Integer) rows[r + 1];
			sb.append(rows[r]).append('\t').append(IDS[v]).append('\t').append(1000 * (v + 1)).append('\t').append(rows[r + 2]).append('\n');
		}
		return sb.toString();
	}

	/** The rows of a result file by chromosome:marker, as tab-separated columns. */
	static Map<String, String[]> rows(File result) throws IOException {
		Map<String, String[]> rows = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(result.toPath())) {
			String[] cols = line.split("\t");
			// A header line is stored too, under its own first two columns, and a later row with
			// the same key replaces an earlier one.
			rows.put(cols[0] + ":" + cols[1], cols);
		}
		return rows;
	}
}
