/*
 * Sorts SNPs by ascending order; Integer.compare avoids the overflow that subtracting ints can
 * give.
 */
package org.cyletix.pi.entity;

import java.util.Comparator;

/**
 * a comparator that sorts SNPs by their orders in the genotype data
 */
public class SNPOrderComparator implements Comparator<SNP> {

	public int compare(SNP o1, SNP o2) {
		return Integer.compare(o1.order, o2.order);
	}

}
