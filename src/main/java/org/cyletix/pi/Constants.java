/*
 * Chromosome names in the index order that the per-chromosome loops and lists share; PI implements
 * the interface to use them unqualified.
 */
package org.cyletix.pi;

/**
 * Names shared by the readers. CHROM_NAMES is indexed as PValueReader indexes chromosomes:
 * "1" to "22" at 0 to 21, then X, Y, XY, MT, and "0" at index 26.
 */
public interface Constants {

	String[] CHROM_NAMES = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
			"16", "17", "18", "19", "20", "21", "22", "X", "Y", "XY", "MT", "0" };
}
