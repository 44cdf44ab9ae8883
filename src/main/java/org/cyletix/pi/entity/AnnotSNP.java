/*
 * Holds one SNP record: its RS identifier, chromosome, physical position, probe set ID, two allele
 * characters, a p-value and an order value, all read and written through plain accessors. The
 * package's comparators sort these records by pValue or probeSetID, reading both fields directly
 * rather than through getters.
 */
package org.cyletix.pi.entity;

import java.io.Serializable;

/**
 * A class representing SNP data
 */
public class AnnotSNP implements Serializable {

	protected String RSID;
	protected int chromosomeNum;
	protected int physicalPosition;
	public int probeSetID;
	/**
	 * 'X' stays as the allele value when the four-argument or no-argument constructor is used.
	 */
	private char aAllele = 'X';
	private char bAllele = 'X';
	protected double pValue;
	/**
	 * No constructor sets this, so it stays 0 until setOrder is called.
	 */
	public int order;

	public AnnotSNP(String RSID, int chromosomeNum, int physicalPosition, int probeSetID,
			double pValue, char aAllele, char bAllele) {
		this.RSID = RSID;
		this.chromosomeNum = chromosomeNum;
		this.physicalPosition = physicalPosition;
		this.probeSetID = probeSetID;
		this.aAllele = aAllele;
		this.bAllele = bAllele;
		this.pValue = pValue;
	}

	/**
	 * This leaves probeSetID and order at 0 and both alleles at 'X'.
	 */
	public AnnotSNP(String RSID, int chromosomeNum, int physicalPosition, double pValue) {
		this.RSID = RSID;
		this.chromosomeNum = chromosomeNum;
		this.physicalPosition = physicalPosition;
		this.pValue = pValue;
	}

	public AnnotSNP() {

	}

	public String getRSID() {
		return RSID;
	}

	public void setRSID(String RSID) {
		this.RSID = RSID;
	}

	public int getChromosomeNum() {
		return chromosomeNum;
	}

	public void setChromosomeNum(int chromosomeNum) {
		this.chromosomeNum = chromosomeNum;
	}

	public int getPhysicalPosition() {
		return physicalPosition;
	}

	public void setPhysicalPosition(int physicalPosition) {
		this.physicalPosition = physicalPosition;
	}

	public char getaAllele() {
		return aAllele;
	}

	public void setaAllele(char aAllele) {
		this.aAllele = aAllele;
	}

	public char getbAllele() {
		return bAllele;
	}

	public void setbAllele(char bAllele) {
		this.bAllele = bAllele;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public double getpValue() {
		return pValue;
	}

	public void setpValue(double pValue) {
		this.pValue = pValue;
	}

	/**
	 * getBAllele reads the same field as getbAllele, and the same holds for the A-allele
	 * accessors.
	 */
	public char getBAllele() {
		return bAllele;
	}

	public void setBAllele(char allele) {
		bAllele = allele;
	}

	public char getAAllele() {
		return aAllele;
	}

	public void setAAllele(char allele) {
		aAllele = allele;
	}

	public int getProbeSetID() {
		return probeSetID;
	}

	public void setProbeSetID(int probeSetID) {
		this.probeSetID = probeSetID;
	}

}
