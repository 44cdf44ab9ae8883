/*
 * Turns one VCF into the SNP list and the per-sample Individuals that LD is computed from. The
 * file is read once: the #CHROM header line creates the samples, then each variant line on the
 * wanted chromosome is filtered, its genotypes are parsed, and a kept line is written into every
 * sample at the next order. chromName and takeSNP are shared with PlinkDataset, so both readers
 * match chromosomes and set orders and alleles the same way.
 */
package org.cyletix.pi.entity;

import java.io.BufferedWriter;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.samtools.util.AsciiLineReader;
import net.sf.samtools.util.CompressedFileReader;
import net.sf.samtools.util.LineReader;

/**
 * Reads reference haplotypes from a VCF file, plain or .gz.
 */
public class HaplotypeDataset {

	/**
	 * Takes the biallelic variants on chrom whose minor allele frequency is at least maf: those at
	 * a position of snpMap, and, when addReferenceVariants is set, the others as new SNPs. Each
	 * taken SNP gets the next order and goes into snpList; each sample becomes an Individual.
	 * The writer is not used. Returns whether the genotypes are phased.
	 */
	public boolean readSNPMapHapVCFFileByPositions(File vcf, String chrom, Map snpMap, List snpList,
			List individuals, boolean addReferenceVariants, BufferedWriter writer, double maf) throws Exception {
		LineReader reader = vcf.getName().endsWith(".gz") ? new CompressedFileReader(vcf) : new AsciiLineReader(vcf);
		String chromName = chromName(chrom);
		Individual[] samples = new Individual[0];
		Set<Integer> taken = new HashSet<Integer>();
		// Starts true and turns false for good at the first unphased call, so one '/' genotype
		// makes the whole file count as unphased.
		boolean phased = true;
		int order = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("##")) {
				continue;
			}
			String[] cols = line.split("\t");
			if (line.startsWith("#")) {
				samples = new Individual[cols.length - 9];
				for (int i = 0; i < samples.length; i++) {
					samples[i] = new Individual();
					individuals.add(samples[i]);
				}
				continue;
			}
			String c = chromName(cols[0]);
			// Chromosomes match with or without a chr prefix on either side, and multi-allelic
			// lines, with a comma in ALT, are skipped.
			if (!c.equals(chromName) || cols[4].indexOf(',') >= 0) {
				continue;
			}
			int position = Integer.parseInt(cols[1]);
			SNP snp = (SNP) snpMap.get(position);
			// Only the first line at a position that also passes the frequency filter is kept.
			if ((snp == null && !addReferenceVariants) || taken.contains(position)) {
				continue;
			}
			// genotypes as alleles 0 (REF), 1 (ALT) or -1 (missing), two per sample
			int[] alleles = new int[samples.length * 2];
			int alt = 0, present = 0;
			for (int i = 0; i < samples.length; i++) {
				String gt = cols[9 + i];
				int end = gt.indexOf(':');
				gt = end < 0 ? gt : gt.substring(0, end);
				if (gt.length() > 1 && gt.charAt(1) == '/' && gt.charAt(0) != '.') {
					phased = false;
				}
				alleles[2 * i] = gt.charAt(0) == '.' ? -1 : gt.charAt(0) - '0';
				// A genotype shorter than three characters counts its first allele twice, so a
				// haploid "1" gives 1 and 1.
				alleles[2 * i + 1] = gt.length() > 2 ? (gt.charAt(2) == '.' ? -1 : gt.charAt(2) - '0') : alleles[2 * i];
				if (alleles[2 * i] >= 0 && alleles[2 * i + 1] >= 0) {
					present += 2;
					alt += alleles[2 * i] + alleles[2 * i + 1];
				}
			}
			double freq = (double) alt / present;
			// With no called alleles freq is 0/0, which is NaN, and the negated test rejects it; 3
			// ALT alleles of 8 give 0.375, kept for any maf up to 0.375, and a monomorphic site
			// has minor frequency 0.
			if (!(Math.min(freq, 1 - freq) >= maf)) {
				continue;
			}
			taken.add(position);
			// order counts kept lines from 0 within this call, and an observed SNP's earlier order
			// is overwritten with it.
			snp = takeSNP(snp, cols[2], position, order, cols[3], cols[4]);
			for (int i = 0; i < samples.length; i++) {
				samples[i].setGenotype(order, alleles[2 * i] >= 0 && alleles[2 * i + 1] >= 0, alleles[2 * i] == 1,
						alleles[2 * i + 1] == 1);
			}
			snpList.add(snp);
			order++;
		}
		reader.close();
		return phased;
	}

	/**
	 * The chromosome name without a "chr" prefix.
	 */
	static String chromName(String chrom) {
		return chrom.startsWith("chr") ? chrom.substring(3) : chrom;
	}

	/**
	 * The SNP of the p-value file at a reference variant, or a new one for a variant that the file
	 * lacks, given the order and the alleles of the variant.
	 */
	static SNP takeSNP(SNP observed, String rsID, int position, int order, String ref, String alt) {
		// Only the first character of REF and of ALT is kept.
		SNP snp = observed == null ? new SNP(rsID, position, order) : observed;
		snp.setOrder(order);
		snp.setAAllele(ref.charAt(0));
		snp.setBAllele(alt.charAt(0));
		return snp;
	}
}
