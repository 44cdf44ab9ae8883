/*
 * Immutable pair of a genotype reference path and its type string, both returned exactly as the
 * constructor got them.
 */
package org.cyletix.pi.entity;

/**
 * A genotype reference file: its path, and its type, "--vcf" or "--plink" (a path prefix of
 * .bed, .bim and .fam files). _CHROM_ in the path stands for the chromosome name.
 */
public class GenotypeFile {

	private final String filePath;
	private final String dataType;

	public GenotypeFile(String filePath, String dataType) {
		this.filePath = filePath;
		this.dataType = dataType;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDataType() {
		return dataType;
	}
}
