/*
 * Serves the LDSparseMatrix view of a reference held in Individual bit vectors. Each pair of SNP
 * orders gets one Pearson correlation, computed over the samples on first use and cached under a
 * single long key. getLDAt squares it, and subDenseLDMatrix fills a symmetric block of absolute
 * values. The cache only grows until releaseLDData empties it, and setIsPhased changes only how
 * later pairs are computed.
 */
package org.cyletix.pi.entity;

import cern.colt.list.IntArrayList;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LD worked out from the genotypes of reference individuals when first asked for, and kept in a
 * map until releaseLDData. Phased genotypes are compared haplotype by haplotype, unphased ones by
 * allele counts 0 to 2; samples missing either SNP are left out.
 */
public class GenotypeBasedLDMapSparseMatrix implements LDSparseMatrix {

	private final List individuals;
	private boolean isPhased;
	private final Map<Long, Double> correlations = new HashMap<Long, Double>();

	public GenotypeBasedLDMapSparseMatrix(List individuals, boolean isPhased) {
		// the callers clear or extend their list after building the matrix
		this.individuals = new ArrayList(individuals);
		this.isPhased = isPhased;
	}

	public void setIsPhased(boolean isPhased) {
		this.isPhased = isPhased;
	}

	public double getLDAt(int order1, int order2) {
		// Squaring drops the sign of r, so a negative correlation gives the same LD as a positive
		// one.
		double r = getCorrelation(order1, order2);
		return r * r;
	}

	/**
	 * The absolute correlations, as the z-scores conditioned on them carry no sign.
	 */
	public DenseDoubleMatrix2D subDenseLDMatrix(IntArrayList orders) {
		int size = orders.size();
		DenseDoubleMatrix2D matrix = new DenseDoubleMatrix2D(size, size);
		for (int i = 0; i < size; i++) {
			matrix.setQuick(i, i, 1);
			for (int j = i + 1; j < size; j++) {
				double r = Math.abs(getCorrelation(orders.getQuick(i), orders.getQuick(j)));
				matrix.setQuick(i, j, r);
				matrix.setQuick(j, i, r);
			}
		}
		return matrix;
	}

	public void releaseLDData() {
		correlations.clear();
	}

	/**
	 * Pearson's r of the alleles of two SNPs; 0 where either is monomorphic.
	 */
	private double getCorrelation(int order1, int order2) {
		if (order1 == order2) {
			return 1;
		}
		// Both argument orders pack to one long, with the smaller order in the high 32 bits:
		// orders 5 and 3 give 3 × 2^32 + 5 = 12884901893, the same key as 3 and 5.
		Long key = order1 < order2 ? ((long) order1 << 32) | order2 : ((long) order2 << 32) | order1;
		Double cached = correlations.get(key);
		if (cached != null) {
			return cached;
		}
		double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
		for (Object o : individuals) {
			Individual.GenotypeSet g = ((Individual) o).markerGtySet;
			if (!g.existence.getQuick(order1) || !g.existence.getQuick(order2)) {
				continue;
			}
			int x1 = g.paternalChrom.getQuick(order1) ? 1 : 0, x2 = g.maternalChrom.getQuick(order1) ? 1 : 0;
			int y1 = g.paternalChrom.getQuick(order2) ? 1 : 0, y2 = g.maternalChrom.getQuick(order2) ? 1 : 0;
			// Phased samples add their two haplotypes as two observations, pairing paternal with
			// paternal and maternal with maternal.
			if (isPhased) {
				n += 2;
				sx += x1 + x2;
				sy += y1 + y2;
				// With 0/1 alleles x² equals x, so the allele sums double as the sums of squares.
				sxx += x1 + x2;
				syy += y1 + y2;
				sxy += x1 * y1 + x2 * y2;
			} else {
				int x = x1 + x2, y = y1 + y2;
				n++;
				sx += x;
				sy += y;
				sxx += x * x;
				syy += y * y;
				sxy += x * y;
			}
		}
		// r is (nΣxy − ΣxΣy) / √((nΣx² − (Σx)²)(nΣy² − (Σy)²)); phased haplotypes 1,0,1,0 at both
		// SNPs give n 4 and every sum 2, so 4 / √(4·4) = 1. An n of 0 makes both variance terms 0
		// and r 0.
		double varX = n * sxx - sx * sx, varY = n * syy - sy * sy;
		double r = varX > 0 && varY > 0 ? (n * sxy - sx * sy) / Math.sqrt(varX * varY) : 0;
		correlations.put(key, r);
		return r;
	}
}
