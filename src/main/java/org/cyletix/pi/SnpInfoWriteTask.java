/*
 * Writes one tab-separated line per SNP when its task completes. Each line holds the SNP's
 * original info fields, then the imputed p-value, the quality (1 - variance) and pValueProb, each
 * written as "." when NaN. The whole batch is written while the writer's lock is held, so lines
 * from other tasks that lock the same writer stay apart.
 */
package org.cyletix.pi;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.cyletix.pi.controller.TaskListener;
import org.cyletix.pi.entity.SNP;

class SnpInfoWriteTask implements TaskListener {

        final BufferedWriter writer;
        final List snps;
        final PI pi;

        SnpInfoWriteTask(final PI pi1, final BufferedWriter writer1, final List snps1) {
            pi = pi1;
            writer = writer1;
            snps = snps1;
        }

        @Override
        public void taskCompleted() throws IOException {
            synchronized (writer) {
                StringBuilder sub = new StringBuilder();
                for (Iterator it = snps.iterator(); it.hasNext();) {
                    SNP snp = (SNP) it.next();
                    // The default tokenizer splits on whitespace, so "rs1 100\tA" comes out as
                    // "rs1\t100\tA\t" and runs of blanks collapse into one separator.
                    StringTokenizer stk = new StringTokenizer(snp.getOrigInfo());
                    while (stk.hasMoreTokens()) {
                        sub.append(stk.nextToken()).append("\t");
                    }
                    sub.append(Double.isNaN(snp.getImputePValue()) ? "." : String.valueOf(snp.getImputePValue())).append("\t");
                    sub.append(Double.isNaN(snp.getVar()) ? "." : String.valueOf(1.0 - snp.getVar())).append("\t");
                    sub.append(Double.isNaN(snp.getpValueProb()) ? "." : String.valueOf(snp.getpValueProb())).append("\n");
                    writer.write(sub.toString());
                    // The builder is reused across SNPs, so it is emptied after each line.
                    sub.delete(0, sub.length());
                }
            }
        }
    }
