/*
 * Sorts a batch of SNPs into observed, imputed and rejected, updates the tallies and p-value
 * lists, then writes one line per kept SNP. A SNP with neither p-value is ignored. An imputed SNP
 * whose variance exceeds pi.options.varianceFilter is only counted. The rest are counted,
 * collected and written in input order, and the batch list is cleared at the end.
 */
package org.cyletix.pi;

import cern.colt.list.DoubleArrayList;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyletix.pi.controller.TaskListener;
import org.cyletix.pi.entity.SNP;

class SnpSummaryTask implements TaskListener {

    final List snps;
    /**
     * counts[0] tallies observed SNPs, counts[1] imputed SNPs that are kept, and counts[2] imputed
     * SNPs dropped by variance, so the array needs at least three slots.
     */
    final int[] counts;
    final DoubleArrayList imputedPValues;
    final DoubleArrayList pValues;
    final BufferedWriter writer;
    final String prefix;
    final PI pi;

    SnpSummaryTask(final PI pi1,
            final List snps1, final int[] counts1,
            final DoubleArrayList imputedPValues1,
            final DoubleArrayList pValues1,
            final BufferedWriter writer1, final String prefix1) {
        pi = pi1;
        snps = snps1;
        counts = counts1;
        imputedPValues = imputedPValues1;
        pValues = pValues1;
        writer = writer1;
        prefix = prefix1;
    }

    @Override
    public void taskCompleted() throws IOException {
        final List printedSNPs = new ArrayList();
        // Several batches share this writer, the counts and the p-value lists, so the lock keeps
        // the tallies right and each batch's lines together as one block.
        synchronized (writer) {
        for (Iterator it = snps.iterator(); it.hasNext();) {
            SNP s = (SNP) it.next();
            // A SNP with no p-value of either kind is neither counted nor written.
            if (Double.isNaN(s.getpValue()) && Double.isNaN(s.getImputePValue())) {
                continue;
            }
            if (Double.isNaN(s.getpValue())) {
                // The test is strict: with a filter of 0.5, variance 0.5 is kept and 0.51 is
                // dropped.
                if (s.getVar() > pi.options.varianceFilter) {
                    counts[2]++;
                    continue;
                }
                double pValue = s.getImputePValue();
                counts[1]++;
                imputedPValues.add(pValue);
            } else {
                double pValue = s.getpValue();
                pValues.add(pValue);
                counts[0]++;
            }
            // Writing is deferred to a second pass over the kept SNPs, in the same order.
            printedSNPs.add(s);
        }
            for (Iterator it = printedSNPs.iterator(); it.hasNext();) {
                SNP s = (SNP) it.next();
                writer.write(prefix);
                writer.write("\t");
                writer.write(s.getRsID() == null ? "." : s.getRsID());
                writer.write("\t");
                writer.write(String.valueOf(s.getPhysicalPosition()));
                writer.write("\t");
                // An observed p-value writes type G, quality 1 and that p-value. Otherwise the
                // line is type I, with 1 - variance as quality (variance 0.2 gives 0.8) and the
                // imputed p-value.
                if (!Double.isNaN(s.getpValue())) {
                    writer.write("G");
                    writer.write("\t");
                    writer.write("1");
                    writer.write("\t");
                    writer.write(String.valueOf(s.getpValue()));
                } else {
                    writer.write("I");
                    writer.write("\t");
                    writer.write(String.valueOf(1.0 - s.getVar()));
                    writer.write("\t");
                    writer.write(String.valueOf(s.getImputePValue()));
                }
                writer.write("\n");
            }
            // Leaves the caller's batch list empty once its lines are written.
            snps.clear();
        }
    }
}
