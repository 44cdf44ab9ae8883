package org.cyletix.pi.entity;

import java.util.Comparator;

/**
 * a comparator that compare SNPs via their p-values
 */
public class AnnotSNPPValueComparator implements Comparator<AnnotSNP> {

	public int compare(AnnotSNP o1, AnnotSNP o2) {
		// Ascending, so the smallest p-value sorts first; Double.compare puts NaN last.
		return Double.compare(o1.pValue, o2.pValue);
	}

}
