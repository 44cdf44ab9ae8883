/*
 * Holds one sample's genotypes as three parallel bit vectors indexed by SNP order, written by the
 * VCF and PLINK readers through setGenotype and read by the LD matrix. The two allele bits carry
 * no meaning where existence is clear.
 */
package org.cyletix.pi.entity;

import cern.colt.bitvector.BitVector;

/**
 * One sample of a genotype reference. Its genotypes are bits indexed by SNP order.
 */
public class Individual {

	public final GenotypeSet markerGtySet = new GenotypeSet();

	public static class GenotypeSet {
		/** set where the genotype is present */
		public final BitVector existence = new BitVector(64);
		/** set where the allele is ALT in a VCF, A1 in PLINK */
		public final BitVector paternalChrom = new BitVector(64);
		public final BitVector maternalChrom = new BitVector(64);
	}

	/**
	 * Stores the genotype of the SNP of the given order, growing the bit vectors as needed.
	 */
	void setGenotype(int order, boolean present, boolean paternal, boolean maternal) {
		GenotypeSet g = markerGtySet;
		// Growth at least doubles the size: from 64, order 64 gives 128 and order 300 gives 301,
		// and all three vectors always keep the same size.
		if (order >= g.existence.size()) {
			int size = Math.max(order + 1, g.existence.size() * 2);
			g.existence.setSize(size);
			g.paternalChrom.setSize(size);
			g.maternalChrom.setSize(size);
		}
		g.existence.putQuick(order, present);
		g.paternalChrom.putQuick(order, paternal);
		g.maternalChrom.putQuick(order, maternal);
	}
}
