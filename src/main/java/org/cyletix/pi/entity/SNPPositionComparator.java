/*
 * Sorts SNPs by ascending physical position; Integer.compare means no subtraction can overflow.
 */
package org.cyletix.pi.entity;

import java.util.Comparator;

/**
 * a comparator that sorts SNPs by their physical positions
 */
public class SNPPositionComparator implements Comparator<SNP> {

	public int compare(SNP o1, SNP o2) {
		return Integer.compare(o1.physicalPosition, o2.physicalPosition);
	}

}
