package org.cyletix.pi.entity;

import cern.colt.list.IntArrayList;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

/**
 * Linkage disequilibrium between the SNPs of one chromosome, addressed by SNP order.
 */
public interface LDSparseMatrix {

	/**
	 * r² between the SNPs of the two orders.
	 */
	double getLDAt(int order1, int order2);

	/**
	 * The correlations among the SNPs of the given orders, in that order, with 1 on the diagonal.
	 */
	DenseDoubleMatrix2D subDenseLDMatrix(IntArrayList orders);

	/**
	 * Drops the LD values worked out so far.
	 */
	void releaseLDData();
}
