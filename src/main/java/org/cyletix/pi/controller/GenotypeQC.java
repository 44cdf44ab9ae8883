/*
 * Screens SNP genotypes by minor allele frequency and exports per-individual allele counts as
 * text. Every method reads the same per-individual bit sets (existence, paternalChrom,
 * maternalChrom) at a SNP's order position. Set bits count as one allele and clear bits as the
 * other, and individuals whose existence bit is clear are skipped. The two removeByMAF overloads
 * empty the caller's collection and refill it with the SNPs that pass. The two export methods
 * write a header of SNP and individual counts, followed by one line per SNP with one count per
 * individual.
 */
package org.cyletix.pi.controller;

import cern.colt.map.OpenIntIntHashMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cyletix.pi.entity.Individual;
import org.cyletix.pi.entity.IntIntPair;
import org.cyletix.pi.entity.SNP;

public class GenotypeQC {

    public GenotypeQC() {
    }
    
    

    

    /**
     * Filters the caller's list in place: its contents are copied aside, the list is cleared, and
     * passing SNPs are re-added in their original order. Returns a summary message, not the
     * removed SNPs.
     */
    public String removeByMAF(
            final List snps, final List individuals, 
            final double maf) {
        List remainingSNPs = new ArrayList();
        remainingSNPs.addAll(snps);
        snps.clear();
        double minorFreq = 0;
        int removedSNPNum = 0;
        int snpNum = remainingSNPs.size();
        int indNum = individuals.size();
        for (int ii = 0; ii < snpNum; ii++) {
            final SNP snp = (SNP) remainingSNPs.get(ii);
            int order = snp.order;
            int step = 1, cnt0 = 0, cnt1 = 0;
            for (int j = 0; j < indNum; j++) {
                final Individual ind = (Individual) individuals.get(j);
                // Each genotyped individual adds two alleles; a set bit counts toward cnt1 and a
                // clear bit toward cnt0.
                if (ind.markerGtySet.existence.getQuick(order)) {
                    if (ind.markerGtySet.paternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }
                    if (ind.markerGtySet.maternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }

                }
            }
            // This is the frequency of the clear-bit allele, folded to at most 0.5: cnt0 30 and
            // cnt1 70 give 0.3, while cnt0 80 and cnt1 20 give 0.2. With no genotyped individual
            // the result is 0/0, which is NaN; NaN fails both comparisons, so the SNP is kept.
            minorFreq = ((double) cnt0) / (cnt1 + cnt0);
            if (minorFreq > 0.5) {
                minorFreq = 1 - minorFreq;
            }
            // Only a frequency strictly below maf removes the SNP; a frequency equal to maf
            // passes.
            if (minorFreq < maf) {
                removedSNPNum++;
            } else {
                snps.add(snp);
            }
        }
        return snps.size() + " SNPs (out of " + snpNum + ") pass the fliter with minimal MAF over " + maf;
    } 
    /**
     * Writes ref.<prefix>.txt in the working directory, replacing any existing file. Each SNP line
     * holds prefix, position, rsID and both alleles, then one value per individual: the number of
     * set-bit alleles (0, 1 or 2). An individual without a genotype also writes 0.
     */
    public void exportDistReferenceFormat(List snps, List individuals, String prefix) throws IOException{
        int snpNum = snps.size();
        int indNum = individuals.size();
        try (BufferedWriter bw=new BufferedWriter(new FileWriter("ref."+prefix+".txt"))) {
	bw.write(snpNum+" "+indNum+"\n");             
        for (int ii = 0; ii < snpNum; ii++) {
            final SNP snp = (SNP) snps.get(ii);
            int order = snp.order;
            bw.write(prefix+" "+snp.getPhysicalPosition()+" "+snp.getRsID()+" "+snp.getRefAllle()+" "+snp.getAltAllle());
            for (int j = 0; j < indNum; j++) {
                final Individual ind = (Individual) individuals.get(j);
                // The counters restart for each individual, so each value is that individual's
                // count alone.
                int cnt0=0,cnt1=0;
                if (ind.markerGtySet.existence.getQuick(order)) {
                    if (ind.markerGtySet.paternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }
                    if (ind.markerGtySet.maternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }

                }
                bw.write(" "+cnt1);
            }
            bw.write("\n");
        }
        }
        System.out.println(snpNum+" SNPs of "+indNum+" subjects have been writen.");
    }  
    /**
     * Writes the same file name as exportDistReferenceFormat, so calling both leaves only the
     * later output. Alleles are written as the fixed labels A and G, and each value counts
     * clear-bit alleles: both bits set gives 0 here but 2 in the other export, and a missing
     * genotype still gives 0.
     */
    public void exportLdpacInputFormat(List snps, List individuals, String prefix) throws IOException{
        int snpNum = snps.size();
        int indNum = individuals.size();
        try (BufferedWriter bw=new BufferedWriter(new FileWriter("ref."+prefix+".txt"))) {
	bw.write(snpNum+" "+indNum+"\n");             
        for (int ii = 0; ii < snpNum; ii++) {
            final SNP snp = (SNP) snps.get(ii);
            int order = snp.order;
            bw.write(prefix+" "+snp.getPhysicalPosition()+" "+snp.getRsID()+" A"+" G");
            for (int j = 0; j < indNum; j++) {
                final Individual ind = (Individual) individuals.get(j);
                int cnt0=0,cnt1=0;
                if (ind.markerGtySet.existence.getQuick(order)) {
                    if (ind.markerGtySet.paternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }
                    if (ind.markerGtySet.maternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }

                }
                bw.write(" "+cnt0);
            }
            bw.write("\n");
        }
        }
        System.out.println(snpNum+" SNPs of "+indNum+" subjects have been writen.");
    }  
    // Rebuilds the id map with only the entries whose minor allele frequency reaches maf
    public String removeByMAF(final OpenIntIntHashMap ids, final List individuals, final double maf) {
        final StringBuilder removed = new StringBuilder();
        final List oldIds = new ArrayList();        
        // The collected entries are read back as IntIntPair: index1 is the genotype position and
        // index2 is the key put back into the map.
        ids.forEachPair(new PairCollector(this,oldIds));
        // The caller's map is emptied here, and when the method returns it holds only the passing
        // entries.
        ids.clear();
        double maf0 = 0;
        int removedNum = 0;
        int snpNum = oldIds.size();
        int sampleNum = individuals.size();
        for (int ii = 0; ii < snpNum; ii++) {
            final IntIntPair snp = (IntIntPair) oldIds.get(ii);
            int order = snp.index1;            
            int cnt0 = 0, cnt1 = 0;
            for (int j = 0; j < sampleNum; j++) {
                final Individual ind = (Individual) individuals.get(j);
                if (ind.markerGtySet.existence.getQuick(order)) {
                    if (ind.markerGtySet.paternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }
                    if (ind.markerGtySet.maternalChrom.getQuick(order)) {
                        cnt1++;
                    } else {
                        cnt0++;
                    }

                }
            }
            // Same folded frequency as the list overload; a key with no genotyped individual gives
            // NaN and is kept.
            maf0 = ((double) cnt0) / (cnt1 + cnt0);
            if (maf0 > 0.5) {
                maf0 = 1 - maf0;
            }
            if (maf0 < maf) {
                // Removed keys are gathered, space-separated, for the returned message.
                removed.append(snp.index2).append(" ");
                removedNum = removedNum + 1;
            } else {
                ids.put(snp.index2, order);
            }
        }
        System.out.println(ids.size() + " SNPs (out of " + snpNum + ") pass the fliter with minimal MAF over " + maf);
        // An empty string means no key was removed.
        if (removed.length() > 0) {
            return removedNum + " SNP are excluded due to no genotypes:\n" + removed.toString();
        }
        return "";
    }

}
