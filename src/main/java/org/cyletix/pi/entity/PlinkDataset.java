/*
 * Reads a PLINK reference in two calls that must run in this order on the same object. The first
 * walks the .bim file, picks the SNPs, and records in bimRows the .bim row of each new order. The
 * second counts the .fam lines as samples, then uses those rows to seek each SNP's block in the
 * .bed file and fill one Individual per sample. Chromosome names and alleles go through the same
 * helpers as the VCF reader.
 */
package org.cyletix.pi.entity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.samtools.util.AsciiLineReader;
import net.sf.samtools.util.LineReader;

/**
 * Reads a PLINK binary reference: the .fam samples, the .bim variants and the SNP-major .bed
 * genotypes.
 */
public class PlinkDataset {

	private final String famFile;
	private final String bimFile;
	private final String bedFile;
	/**
	 * the .bim row of each SNP order taken
	 */
	private final Map<Integer, Integer> bimRows = new HashMap<Integer, Integer>();

	public PlinkDataset(String famFile, String bimFile, String bedFile) {
		this.famFile = famFile;
		this.bimFile = bimFile;
		this.bedFile = bedFile;
	}

	/**
	 * Takes the .bim variants on chrom at a position of snpMap, and, when addReferenceVariants is
	 * set, the others as new SNPs, each with the next order. The writer is not used. Returns how
	 * many SNPs were added to snpList.
	 */
	public int readSNPsinPlinkBinaryMapFileBySPositions(List snpList, String chrom, Map snpMap,
			boolean addReferenceVariants, BufferedWriter writer) throws Exception {
		LineReader reader = new AsciiLineReader(new File(bimFile));
		String chromName = HaplotypeDataset.chromName(chrom);
		Set<Integer> taken = new HashSet<Integer>();
		int row = 0, order = 0;
		String line;
		// row counts every .bim line, other chromosomes included, because the .bed holds a block
		// for every row.
		for (; (line = reader.readLine()) != null; row++) {
			String[] cols = line.trim().split("\\s+");
			String c = HaplotypeDataset.chromName(cols[0]);
			if (!c.equals(chromName)) {
				continue;
			}
			int position = Integer.parseInt(cols[3]);
			SNP snp = (SNP) snpMap.get(position);
			// A repeated position keeps only its first row.
			if ((snp == null && !addReferenceVariants) || !taken.add(position)) {
				continue;
			}
			// A1, column 5, becomes the A allele and A2 the B allele.
			snp = HaplotypeDataset.takeSNP(snp, cols[1], position, order, cols[4], cols[5]);
			bimRows.put(order, row);
			snpList.add(snp);
			order++;
		}
		reader.close();
		return order;
	}

	/**
	 * Adds one Individual per .fam row, holding the genotypes of the SNPs in snpList, which the
	 * previous call took.
	 */
	public void readPlinkBinaryGenotypeinPedigreeFile(List individuals, List snpList) throws Exception {
		LineReader reader = new AsciiLineReader(new File(famFile));
		int count = 0;
		while (reader.readLine() != null) {
			count++;
		}
		reader.close();
		Individual[] samples = new Individual[count];
		for (int i = 0; i < count; i++) {
			samples[i] = new Individual();
			individuals.add(samples[i]);
		}
		// Each .bed block holds ceil(samples / 4) bytes: 5 samples give (5 + 3) / 4 = 2.
		byte[] bytes = new byte[(count + 3) / 4];
		RandomAccessFile bed = new RandomAccessFile(bedFile, "r");
		for (Object o : snpList) {
			SNP snp = (SNP) o;
			// three magic bytes, then one block of bytes per .bim row
			bed.seek(3 + (long) bimRows.get(snp.order) * bytes.length);
			bed.readFully(bytes);
			for (int i = 0; i < count; i++) {
				// two bits per sample: 00 A1/A1, 01 missing, 10 A1/A2, 11 A2/A2
				int code = (bytes[i / 4] >> (2 * (i % 4))) & 3;
				samples[i].setGenotype(snp.order, code != 1, code == 0 || code == 2, code == 0);
			}
		}
		bed.close();
	}
}
