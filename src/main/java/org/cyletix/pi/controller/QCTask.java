/*
 * Runs an LD-based quality check for one chromosome of one reference genotype file, as a Callable
 * that returns a status message. It reads SNPs and genotypes from a VCF or PLINK panel using
 * snpMap and builds a genotype-based LD matrix. It then runs PValueImputer.fastQCByR2 over the
 * SNPs in position order and appends the filtered SNPs to the caller's snpList. Listeners are
 * fired before the matrix data is released.
 */
package org.cyletix.pi.controller;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cyletix.pi.entity.GenotypeBasedLDMapSparseMatrix;
import org.cyletix.pi.entity.GenotypeFile;
import org.cyletix.pi.entity.HaplotypeDataset;
import org.cyletix.pi.entity.Options;
import org.cyletix.pi.entity.PlinkDataset;
import org.cyletix.pi.entity.SNP;
import org.cyletix.pi.entity.SNPOrderComparator;
import org.cyletix.pi.entity.SNPPositionComparator;

public class QCTask extends Task implements Callable {
	int fileIndex = 0;
	String chromosome;
	Options options;
	Map snpMap;
	/**
	 * The caller owns this list; call only adds to it.
	 */
	List snpList;	
	BufferedWriter writer;

	public QCTask(int fileIndex, String chromosome, Options options,
			Map snpMap, List snpList, BufferedWriter writer) {
		this.chromosome = chromosome;
		this.options = options;
		this.snpMap = snpMap;
		this.snpList = snpList;		
		this.fileIndex = fileIndex;
		this.writer = writer;
	}

	@Override
	public String call() throws Exception {
		boolean withVariance = false;
		// A varianceFilter below 1 turns on the variance check in the final filter, and a value of
		// 1 or more turns it off.
		if (options.varianceFilter < 1) withVariance = true;
		GenotypeQC genotypeQC = new GenotypeQC();
		List genotypeList = new ArrayList();
		List snpListTmp = new ArrayList();
		HaplotypeDataset hapDataset = new HaplotypeDataset();
		GenotypeFile gfile = (GenotypeFile)options.genotypeFileList.get(fileIndex);
		PValueImputer valueImputer = new PValueImputer();
		boolean phased;
		int totalCount = 0; 
		if (gfile.getDataType().equals("--vcf")) {
			String vcfFilename = gfile.getFilePath();

			// The chromosome replaces '_CHROM_' in the path, so 'ref_CHROM_.vcf.gz' with '7' gives
			// 'ref7.vcf.gz'. A missing file returns a message instead of throwing.
			vcfFilename = vcfFilename.replaceAll("_CHROM_", chromosome);
			File vcfFile = new File(vcfFilename);
			if (!vcfFile.exists()){
				return "The file "+vcfFile.getCanonicalPath()+" does not exist!";
			}
			
			phased = hapDataset.readSNPMapHapVCFFileByPositions(vcfFile, chromosome, snpMap, snpListTmp, genotypeList, false, writer, options.mafThreshold);

		} else if (gfile.getDataType().equals("--plink")) {
			// The PLINK path is a prefix, and .fam, .bim and .bed are appended to it.
			PlinkDataset pd = new PlinkDataset(gfile.getFilePath()+".fam", gfile.getFilePath()+".bim", gfile.getFilePath()+".bed");
			int numSNPs = pd.readSNPsinPlinkBinaryMapFileBySPositions(snpListTmp, chromosome, snpMap, false, writer);
			if (numSNPs <= 0) {
				return "No SNPs in the reference panel on chromosome " + chromosome;
			}
			// Genotypes are read against snpListTmp in SNPOrderComparator order; the list is
			// sorted again by position before QC.
			Collections.sort(snpListTmp, new SNPOrderComparator());			
			pd.readPlinkBinaryGenotypeinPedigreeFile(genotypeList, snpListTmp);
			phased = false;
   			// For PLINK the MAF filter runs here, while for VCF the threshold is passed into the
   			// reader.
   			if (options.mafThreshold > 0) {
   				String summary = genotypeQC.removeByMAF(snpListTmp, genotypeList, options.mafThreshold);
   				System.out.println("On chromosome "+chromosome +", " + summary);
   			}			
		}  else {
			String msg = "No data to account for LD on chromosome " + chromosome;
			throw new Exception(msg);
		}
		
		GenotypeBasedLDMapSparseMatrix matrix = new GenotypeBasedLDMapSparseMatrix(genotypeList, phased);
		matrix.setIsPhased(phased);
		genotypeList.clear();
		Collections.sort(snpListTmp, new SNPPositionComparator());
		
		// Timing starts here, so the reported seconds cover fastQCByR2 and the steps after it, cut
		// by integer division; for example, 2500 ms prints 2.
		long start = System.currentTimeMillis();
		int counter = valueImputer.fastQCByR2(matrix, snpListTmp, options.windowSize, options.weakCorrelationThreshold, options.windowLen, chromosome);
		// keep SNPs with a p-value and, when filtering by variance, a test statistic within the variance limit
		for (Iterator itr = snpListTmp.iterator(); itr.hasNext();) {
			SNP snp = (SNP)itr.next();
			if (Double.isNaN(snp.getpValue())) continue;
			if (withVariance) {
				if (Double.isNaN(snp.getTestStat())) continue;
				// With varianceFilter 0.8, a SNP whose getVar() is 0.9 is dropped and one at 0.8
				// is kept.
				if (snp.getVar() > options.varianceFilter) continue;
			}
			snpList.add(snp);
		}
		snpListTmp.clear();
		// Listeners are notified before the LD data is released and the message is built.
		fireTaskComplete();
		matrix.releaseLDData();
		matrix = null;
		System.gc();
 
		StringBuilder sb = new StringBuilder();
		sb.append(counter).append(" p-values are impuated for QC ");
		sb.append(" on chromosome ").append(chromosome).append(". Elapsed time: ").append((System.currentTimeMillis() - start)/ 1000).append(" seconds.\n");
		return sb.toString();
		
	}

}
