/*
 * Reads reference genotypes for one study's SNPs on one chromosome from a VCF file or a PLINK
 * binary set, builds a genotype-based LD matrix from them, and imputes p-values into the caller's
 * snpList in two stages. The readers fill snpList, so the caller sees the imputed SNPs in that
 * same list after call() returns. A missing VCF file or an empty PLINK result comes back as a
 * message string. An unknown genotype data type throws instead.
 */
package org.cyletix.pi.controller;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cyletix.pi.entity.GenotypeBasedLDMapSparseMatrix;
import org.cyletix.pi.entity.GenotypeFile;
import org.cyletix.pi.entity.HaplotypeDataset;
import org.cyletix.pi.entity.Options;
import org.cyletix.pi.entity.PlinkDataset;
import org.cyletix.pi.entity.SNPOrderComparator;
import org.cyletix.pi.entity.SNPPositionComparator;

public class ImputeTask extends Task implements Callable {
	int fileIndex = 0;
	String chromosome;
	Options options;
	Map snpMap;
	List snpList;
	BufferedWriter writer;

	public ImputeTask(int fileIndex, String chromosome, Options options, Map snpMap, List snpList,
			BufferedWriter writer) {
		this.chromosome = chromosome;
		this.options = options;
		this.snpMap = snpMap;
		this.snpList = snpList;
		this.fileIndex = fileIndex;
		this.writer = writer;
	}

	@Override
	public String call() throws Exception {

		GenotypeQC gqMgr = new GenotypeQC();
		List genotypes = new ArrayList();
		HaplotypeDataset hapdata = new HaplotypeDataset();
		GenotypeFile gf = (GenotypeFile) options.genotypeFileList.get(fileIndex);
		GenotypeBasedLDMapSparseMatrix ldData;
		PValueImputer pvt = new PValueImputer();

		boolean phasing;

		int markerNum = 0;
		if (gf.getDataType().equals("--vcf")) {
			// The placeholder "_CHROM_" in the configured path is replaced by the chromosome, so
			// one path pattern serves a set of per-chromosome VCF files.
			String file = gf.getFilePath().replaceAll("_CHROM_", chromosome);
			File genoFile = new File(file);
			if (!genoFile.exists()) {
				return "The file " + genoFile.getCanonicalPath() + " does not exist!";
			}

			// The VCF reader reports whether its haplotypes are phased, and that flag goes on to
			// the LD matrix.
			phasing = hapdata.readSNPMapHapVCFFileByPositions(genoFile, chromosome, snpMap, snpList, genotypes,
					true, writer, this.options.mafThreshold);

		} else if (gf.getDataType().equals("--plink")) {
			PlinkDataset plinkData = new PlinkDataset(gf.getFilePath() + ".fam", gf.getFilePath() + ".bim",
					gf.getFilePath() + ".bed");
			markerNum = plinkData.readSNPsinPlinkBinaryMapFileBySPositions(snpList, chromosome, snpMap, true, writer);
			if (markerNum <= 0) {
				return "No SNPs in the reference panel on chromosome " + chromosome;
			}
			// sort snpList by SNP order.
			Collections.sort(snpList, new SNPOrderComparator());
			// Genotypes are read against the list while it is sorted by SNP order. The list is
			// re-sorted by position only after the LD matrix is built.
			plinkData.readPlinkBinaryGenotypeinPedigreeFile(genotypes, snpList);
			phasing = false;
			String str = "";
			if (this.options.mafThreshold > 0) {
				str = gqMgr.removeByMAF(snpList, genotypes, this.options.mafThreshold);
				System.out.println("On chromosome " + chromosome + ", " + str);

			}
		} else {
			String error = "No data to account for LD on chromosome " + chromosome;
			throw new Exception(error);
		}

		ldData = new GenotypeBasedLDMapSparseMatrix(genotypes, phasing);
		genotypes.clear();
		// Both imputation stages receive the list in physical-position order.
		Collections.sort(snpList, new SNPPositionComparator());

		long t2 = System.currentTimeMillis();
		int count = pvt.fastImputeByR2(ldData, snpList, options.windowSize, options.weakCorrelationThreshold,
				options.windowLen, chromosome);

		markerNum = pvt.fastImputeStage2ByR2(ldData, snpList, options.windowSize, options.weakCorrelationThreshold,
				options.windowLen, chromosome);

		// Only the successful path reaches this call; the early returns and the thrown exception
		// skip it.
		fireTaskComplete();
		// The reported count comes from the first stage only. The elapsed time covers only the two
		// imputation stages, not the genotype reading.
		return "" + count + " p-values  are imputed  on chromosome " + chromosome + ". Elapsed time: "
				+ ((System.currentTimeMillis() - t2) / 1000) + " seconds.";
	}

}
