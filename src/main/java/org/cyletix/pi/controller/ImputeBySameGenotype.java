package org.cyletix.pi.controller;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyletix.pi.entity.GenotypeBasedLDMapSparseMatrix;
import org.cyletix.pi.entity.GenotypeFile;
import org.cyletix.pi.entity.HaplotypeDataset;
import org.cyletix.pi.entity.Options;
import org.cyletix.pi.entity.PlinkDataset;
import org.cyletix.pi.entity.SNP;
import org.cyletix.pi.entity.SNPOrderComparator;
import org.cyletix.pi.entity.SNPPositionComparator;

/**
 * Imputes p-values for several studies that share one genotype reference. The LD matrix is built
 * once from the first study with enough SNPs and reused for the other studies. impute() returns ""
 * on success or an error message.
 */
public class ImputeBySameGenotype {
	int studyCount = 0;
	int fileIndex = 0;
	String chromosome;
	Options options;
	Map[] snpMaps;
	List[] snpLists;
	BufferedWriter writer;
	List genotypes;
	GenotypeBasedLDMapSparseMatrix ldMatrix;

	public ImputeBySameGenotype(int studyCount, int fileIndex, String chromosome, Options options, Map[] snpMaps,
			List[] snpLists, BufferedWriter writer) {
		this.studyCount = studyCount;
		this.chromosome = chromosome;
		this.options = options;
		this.snpMaps = snpMaps;
		this.snpLists = snpLists;
		this.fileIndex = fileIndex;
		this.writer = writer;
		genotypes = new ArrayList();
	}

	public String impute() throws Exception {
		GenotypeQC gqMgr = new GenotypeQC();
		HaplotypeDataset hapdata = new HaplotypeDataset();
		PValueImputer pvt = new PValueImputer();

		boolean phasing = false;
		// the study whose SNPs and genotypes define the LD matrix
		int first = 0;

		for (int i = 0; i < this.studyCount; i++) {
			int markerNum = 0;
			// Every study gets a list, even when skipped, so callers see an empty list rather than
			// null.
			snpLists[i] = new ArrayList();
			// if snpList does not have enough values, then skip this study
			// file
			if (snpMaps[i] == null || snpMaps[i].isEmpty() || snpMaps[i].size() < 2) {
				continue;
			}
			long t2 = System.currentTimeMillis();

			GenotypeFile gf = (GenotypeFile) options.genotypeFileList.get(fileIndex);
			if (gf.getDataType().equals("--vcf")) {
				String file = gf.getFilePath().replaceAll("_CHROM_", chromosome);
				File genoFile = new File(file);
				if (!genoFile.exists()) {
					return "The file " + genoFile.getCanonicalPath() + " does not exist!";
				}
				// Only the first study reads the VCF; its SNPs and genotypes define the LD matrix.
				if (ldMatrix == null) {
					phasing = hapdata.readSNPMapHapVCFFileByPositions(genoFile, chromosome, snpMaps[i], snpLists[i],
							genotypes, true, writer, this.options.mafThreshold);
				} else {
					// Later studies mirror the first study's list, matched by physical position. A
					// position this study lacks gets a fresh SNP with only rsID, position and
					// order, so it can be imputed. Present SNPs take the first study's order so
					// they index the same genotype columns.
					Iterator it = snpLists[first].iterator();
					while (it.hasNext()) {
						SNP s = (SNP) it.next();
						SNP s2 = (SNP) snpMaps[i].get(s.getPhysicalPosition());
						if (s2 == null) {
							s2 = new SNP(s.getRsID(), s.getPhysicalPosition(), s.order);
						} else {
							s2.setOrder(s.order);
						}
						snpLists[i].add(s2);
					}
				}
			} else if (gf.getDataType().equals("--plink")) {
				PlinkDataset plinkData = new PlinkDataset(gf.getFilePath() + ".fam", gf.getFilePath() + ".bim",
						gf.getFilePath() + ".bed");
				if (plinkData.readSNPsinPlinkBinaryMapFileBySPositions(snpLists[i], chromosome, snpMaps[i], true,
						writer) <= 0) {
					return "No SNPs in the reference panel on chromosome " + chromosome;
				}
				// sort snpLists by SNP order.
				Collections.sort(snpLists[i], new SNPOrderComparator());
				// Every study takes the same .bim orders, so the first study's genotypes serve all.
				if (ldMatrix == null) {
					plinkData.readPlinkBinaryGenotypeinPedigreeFile(genotypes, snpLists[i]);
				}
				phasing = false;
				String str = "";
				// MAF filtering is applied to every study, with those genotypes.
				if (this.options.mafThreshold > 0) {
					str = gqMgr.removeByMAF(snpLists[i], genotypes, this.options.mafThreshold);
					System.out.println("On chromosome " + chromosome + ", " + str);
				}
			} else {
				String error2 = "No data to account for LD on chromosome " + chromosome;
				throw new Exception(error2);

			}
			// The matrix is built once, from the first study's genotypes. Sorting here comes before
			// later VCF studies copy that study's list, so the copies are already in position order.
			if (ldMatrix == null) {
				first = i;
				ldMatrix = new GenotypeBasedLDMapSparseMatrix(genotypes, phasing);
				ldMatrix.setIsPhased(phasing);
				Collections.sort(snpLists[i], new SNPPositionComparator());
			}

			// markerNum counts stage-one imputations only; the stage-two result is not added.
			markerNum += pvt.fastImputeByR2(ldMatrix, snpLists[i], options.windowSize, options.weakCorrelationThreshold,
					options.windowLen, chromosome);
			pvt.fastImputeStage2ByR2(ldMatrix, snpLists[i], options.windowSize,
					options.weakCorrelationThreshold, options.windowLen, chromosome);
			String tmp = "" + markerNum + " p-values are imputed on chromosome " + chromosome + " for study " + i
					+ ". Elapsed time: " + ((System.currentTimeMillis() - t2) / 1000) + " seconds.";

			System.out.println(tmp);
		}

		// Genotypes and LD data are released only after all studies, because every study uses the
		// same matrix.
		if (genotypes != null) {
			genotypes.clear();
		}

		if (ldMatrix != null) {
			ldMatrix.releaseLDData();
		}

		return "";
	}

}
