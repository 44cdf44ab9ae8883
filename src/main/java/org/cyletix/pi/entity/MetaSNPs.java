/*
 * Holds one marker's meta-analysis record: its ID and chromosome position, a map from a study's
 * byte code to that study's SNP, and the combined p-value, q value and i2 that callers fill in
 * later. The combined p-value starts as NaN and the study map starts empty until add or
 * setStudySNPs supplies entries.
 */
package org.cyletix.pi.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Describing metaSNPs' Pvalue for final result output
 * 
 */
public class MetaSNPs{
		protected String rsID;   
		private int position;  // position on chromosome
		protected Map studySNPs;
		protected double metaPValue;
		private double qValue;
		private double i2;
	  
		/*
		 * Storing the SNP Pvalue in each study for current rsID.
		 */
		public MetaSNPs(String rsID, int position){
			this.rsID = rsID;
			studySNPs = new HashMap (5);
		    // NaN marks a marker whose combined p-value has not been set yet.
		    metaPValue = Double.NaN;		     
		    this.position = position;
		}
		
		
		public Map getStudySNPs() {
			return studySNPs;
		}


		public void setStudySNPs(Map studySNPs) {
			this.studySNPs = studySNPs;
		}


		public int getPosition() {
			return position;
		}

 
		public void setPosition(int position) {
			this.position = position;
		}


		/**
		 * The byte is boxed as a Byte key, so adding a second SNP for the same study replaces the
		 * first.
		 */
		public void add(byte study, SNP snp){
			this.studySNPs.put(study, snp);
		}
		
	    public String getRsID(){
	    	return this.rsID;
	    }
		
		/**
		 * The Double is unboxed on assignment, so passing null throws NullPointerException.
		 */
		public void setMetaPValue(Double pValue) {
			this.metaPValue = pValue;
		}
		
		public double getMetaPvalue() {
			return metaPValue;
		}
		
		public double getqValue() {
			return qValue;
		}


		public double getI2() {
			return i2;
		}


		public void setqValue(double qValue) {
			this.qValue = qValue;
		}


		public void setI2(double i2) {
			this.i2 = i2;
		}
	    
}
