package org.cyletix.pi.entity;

import java.util.Comparator;

/**
 * a comparator that compare SNPs via their probe set IDs
 */
public class AnnotSNPProbeSetComparator implements Comparator<AnnotSNP> {

	public int compare(AnnotSNP o1, AnnotSNP o2) {
		// Ascending by probe set ID; the sign of the difference gives the order.
		return o1.probeSetID - o2.probeSetID;
	}

}
