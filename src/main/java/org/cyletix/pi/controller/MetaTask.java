/*
 * For one chromosome, reads each study's p-values and, unless noimpute is set, imputes missing
 * ones against a genotype reference. It then merges the studies by physical position and combines
 * them with a sample-size-weighted z-score meta-analysis, plus a Q heterogeneity statistic and I².
 * When all studies share a genotype file, imputation runs once through ImputeBySameGenotype.
 * Otherwise it runs as one ImputeTask per study on a fixed pool of threadCount threads. Each
 * combined MetaSNPs is appended to the shared metaResults list, and the method returns a summary
 * string.
 */
package org.cyletix.pi.controller;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Probability;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.cyletix.pi.entity.MetaSNPs;
import org.cyletix.pi.entity.Options;
import org.cyletix.pi.entity.SNP;
import org.cyletix.util.math.StatTest;

public class MetaTask extends Task implements Callable {
	int threadCount = 1;
	int initialFlag = 0;
	String chromosome;
	Options options;
	List metaResults;
	BufferedWriter writer;
	int chromosomeNumber;

	public MetaTask(int threadCount, String chromosome, int chromosomeNumber, Options options, List metaResults,
			BufferedWriter writer) {
		this.threadCount = threadCount;
		this.chromosome = chromosome;
		this.options = options;
		this.metaResults = metaResults;
		this.writer = writer;
		this.chromosomeNumber = chromosomeNumber;
	}

	@Override
	public String call() throws Exception {
		int count = 0;
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		CompletionService taskCompletionService = new ExecutorCompletionService(executor);

		int pvalueFileCount;
		int i;
		String str = "";
		int[] region;
		double zAll, sampleSize;

		pvalueFileCount = this.options.pvalueFileNameList.size();
		List[] snpLists = new ArrayList[pvalueFileCount];

		// A missing region entry for this chromosome stops the task before any p-value file is
		// read.
		region = (int[]) this.options.regions.get(chromosome);
		if (region == null) {
			return "No specified regions!";
		}

		PValueReader pValueReader = new PValueReader(options.chromIndex, options.markerIDIndex,
				options.markerPositionIndex, this.options.missingPValueLabel);
		Map[] snpMaps = new Map[pvalueFileCount];

		// This flag stays true only if every study's map is null or empty.
		boolean emptyMapFlag = true;
		for (i = 0; i < pvalueFileCount; i++) {
			snpMaps[i] = pValueReader.readMarkerPValuesSingleTestPerColumnOneChrom(
					(String) this.options.pvalueFileNameList.get(i), (Integer) this.options.pvalueIndexList.get(i),
					this.chromosomeNumber, this.options.missingPValueLabel);
			if (snpMaps[i] != null && !snpMaps[i].isEmpty()) {
				emptyMapFlag = false;
			}
		}

		// If there are no SNPs on this chromosome, then return without further
		// analysis.
		if (emptyMapFlag) {
			return "No SNPs on chromosome " + chromosome + "!";
		}

		if (this.options.noimpute) {
			for (i = 0; i < pvalueFileCount; i++) {
				snpLists[i] = new ArrayList();
				// A study with fewer than two SNPs keeps an empty list and drops out of the merge
				// below.
				if (snpMaps[i] == null || snpMaps[i].isEmpty() || snpMaps[i].size() < 2) {
					continue;
				}
				Iterator it = snpMaps[i].values().iterator();
				while (it.hasNext()) {
					SNP s = (SNP) it.next();
					snpLists[i].add(s);
				}
			}
		} else {
			if (this.options.sameGenotypeFile) {
				// A file index of 0 makes every study use the first entry of genotypeFileList.
				ImputeBySameGenotype impute = new ImputeBySameGenotype(pvalueFileCount, 0, chromosome, this.options,
						snpMaps, snpLists, writer);
				str = impute.impute();
				System.out.println(str);
			} else {
				for (i = 0; i < pvalueFileCount; i++) {
					snpLists[i] = new ArrayList();
					// if snpList does not have enough values, then skip this
					// study file
					if (snpMaps[i] == null || snpMaps[i].isEmpty() || snpMaps[i].size() < 2) {
						continue;
					}
					// Each task fills snpLists[i] in place, so the lists are complete once all the
					// futures below have been taken.
					taskCompletionService
							.submit(new ImputeTask(i, chromosome, options, snpMaps[i], snpLists[i], writer));
					count++;
				}
				// The submitted tasks still run after shutdown, and no thread is left alive if a
				// task fails.
				executor.shutdown();
				// count equals the number of submitted tasks. take() blocks until one finishes,
				// and get() rethrows any exception that task raised.
				for (i = 0; i < count; i++) {
					Future f = taskCompletionService.take();
					str = (String) f.get();
					System.out.println(str);
				}
			}
		}

		// The map is keyed by physical position, so the same position from different studies lands
		// in one MetaSNPs, which takes its rsID from the first study seen.
		Map metaMap = new HashMap();
		for (byte index = 0; index < pvalueFileCount; index++) {
			if (snpLists[index] == null || snpLists[index].isEmpty()) {
				continue;
			}
			Iterator it = snpLists[index].iterator();
			while (it.hasNext()) {
				SNP s = (SNP) it.next();
				MetaSNPs metaS = (MetaSNPs) metaMap.get(s.getPhysicalPosition());
				if (metaS == null) {
					metaS = new MetaSNPs(s.getRsID(), s.getPhysicalPosition());
					metaMap.put(s.getPhysicalPosition(), metaS);
				}
				// An observed p-value always counts. An imputed SNP counts only when its variance
				// is known and below varianceFilter.
				if (!Double.isNaN(s.getpValue())) {
					metaS.add(index, s);
				} else if (!Double.isNaN(s.getVar()) && !(s.getVar() >= this.options.varianceFilter)) {
					metaS.add(index, s);
				}

			}
			// release memory of snpLists[index]
			snpLists[index].clear();
		}

		DoubleArrayList weight = new DoubleArrayList();
		DoubleArrayList zList = new DoubleArrayList();
		Iterator it = metaMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			double metaP, q = 0, i2_ = 0, weightedZ = 0, weightSquareSum = 0, weightSum = 0, q2 = 0;
			MetaSNPs ps = (MetaSNPs) entry.getValue();
			weight.clear();
			zList.clear();
			Iterator stI = ps.getStudySNPs().entrySet().iterator();
			while (stI.hasNext()) {
				Map.Entry entry2 = (Map.Entry) stI.next();
				SNP s = (SNP) entry2.getValue();
				// A NaN observed p-value falls back to the imputed p-value.
				if (Double.isNaN(s.getpValue())) {
					zList.add(s.getImputePValue());
				} else {
					zList.add(s.getpValue());
				}
				// The study's byte key selects its sample size, which becomes its weight.
				sampleSize = (Double) this.options.sampleSizeList.get(((Byte) entry2.getKey()).byteValue());
				weight.add(sampleSize);
			}
			// zScores rewrites zList in place, so from here on its entries are used as z-scores.
			StatTest.zScores(zList);
			count = zList.size();
			for (i = 0; i < count; i++) {
				sampleSize = weight.getQuick(i);
				weightedZ += zList.getQuick(i) * sampleSize;
				weightSquareSum += sampleSize * sampleSize;
				weightSum += sampleSize;
			}

			// Example: weights 100 and 300 with z values 1 and 2 give weightedZ 700 and
			// weightSquareSum 100000. That makes Z = 700/316.2 ≈ 2.21, and the one-sided metaP ≈
			// 0.013.
			metaP = 1 - Probability.normal(weightedZ / Math.sqrt(weightSquareSum));
			zAll = weightedZ / weightSum;
			for (i = 0; i < count; i++) {
				sampleSize = weight.getQuick(i);
				double z = zList.getQuick(i);
				// In the same example, zAll = 700/400 = 1.75, so q = 100·0.75² + 300·0.25² = 75.
				q += sampleSize * (z - zAll) * (z - zAll);
			}

			// This is the upper-tail chi-square probability of q with count - 1 degrees of
			// freedom.
			q2 = Probability.chiSquareComplemented(count - 1, q);

			// I² stays 0 unless q exceeds its degrees of freedom; in the example it is (75 -
			// 1)/75·100 ≈ 98.7.
			if (q > count - 1) {
				i2_ = (q - (count - 1)) / q * 100;
			}

			ps.setMetaPValue(metaP);
			ps.setqValue(q2);
			ps.setI2(i2_);

			metaResults.add(ps);

		}

		fireTaskComplete();
		// This is the number of distinct positions, read before the map is cleared.
		i = metaMap.keySet().size();
		metaMap.clear();
		return "" + i + " SNP on chromosome " + chromosome + " have meta-analysis p values!";
	}

}
