/*
 * Adds to AnnotSNP the per-SNP results of imputation and QC, the source line of the p-value file,
 * and REF/ALT views of the A and B alleles. The order-taking constructor is for reference-only
 * variants, whose observed p-value is NaN; takeSNP in HaplotypeDataset picks between it and an
 * existing SNP.
 */
package org.cyletix.pi.entity;

/**
 * A SNP of a p-value file or of a genotype reference, with the values that imputation and QC
 * compute for it. Computed values start as NaN.
 */
public class SNP extends AnnotSNP {

	private double imputePValue = Double.NaN;
	private float var = Float.NaN;
	private float testStat = Float.NaN;
	private double pValueProb = Double.NaN;
	/**
	 * the line of the p-value file that the SNP was read from
	 */
	private String origInfo;

	public SNP(String rsID, int physicalPosition, double pValue) {
		super(rsID, 0, physicalPosition, pValue);
	}

	/**
	 * A reference variant without an observed p-value.
	 */
	public SNP(String rsID, int physicalPosition, int order) {
		this(rsID, physicalPosition, Double.NaN);
		this.order = order;
	}

	public String getRsID() {
		return RSID;
	}

	public double getImputePValue() {
		return imputePValue;
	}

	public void setImputePValue(double imputePValue) {
		this.imputePValue = imputePValue;
	}

	public float getVar() {
		return var;
	}

	public void setVar(float var) {
		this.var = var;
	}

	public float getTestStat() {
		return testStat;
	}

	public void setTestStat(float testStat) {
		this.testStat = testStat;
	}

	public double getpValueProb() {
		return pValueProb;
	}

	public void setpValueProb(double pValueProb) {
		this.pValueProb = pValueProb;
	}

	public String getOrigInfo() {
		return origInfo;
	}

	public void setOrigInfo(String origInfo) {
		this.origInfo = origInfo;
	}

	/**
	 * The A allele, which takeSNP sets from the VCF REF or the PLINK A1 column.
	 */
	public char getRefAllle() {
		return getAAllele();
	}

	public char getAltAllle() {
		return getBAllele();
	}
}
