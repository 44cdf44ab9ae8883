/*
 * Writes the meta-analysis results as a tab-separated table when its task completes, and collects
 * p-values along the way. For each entry in metaSNPs whose meta p-value is not NaN, taskCompleted
 * writes prefix, rsID (or "."), position, three columns per study, and then the meta p-value,
 * q-value and I2. The same pass adds each written study p-value to that study's list in
 * studyPValues and adds the meta p-value to metaPValues. All writing and all list appends happen
 * while the writer's lock is held.
 */
package org.cyletix.pi;

import cern.colt.list.DoubleArrayList;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyletix.pi.controller.TaskListener;
import org.cyletix.pi.entity.MetaSNPs;
import org.cyletix.pi.entity.SNP;

class MetaSnpWriteTask implements TaskListener {

        final BufferedWriter writer;
        final List metaSNPs;
        final String prefix;
        final int studyCount;
        /**
         * One list per study, indexed by study number. It needs at least studyCount entries, and a
         * list gains one value for each written line where that study has a SNP.
         */
        final DoubleArrayList[] studyPValues;
        final DoubleArrayList metaPValues;
        final PI pi;

        MetaSnpWriteTask(final PI pi1,
                final BufferedWriter writer1,
                final List metaSNPs1,
                final String prefix1,
                final int studyCount1,
                final DoubleArrayList[] studyPValues1,
                final DoubleArrayList metaPValues1) {
            pi = pi1;
            writer = writer1;
            metaSNPs = metaSNPs1;
            prefix = prefix1;
            studyCount = studyCount1;
            studyPValues = studyPValues1;
            metaPValues = metaPValues1;
        }

        @Override
        public void taskCompleted() throws IOException {
            // Lines from other tasks that lock the same writer cannot interleave with this batch,
            // and the list appends run under the same lock.
            synchronized (writer) {
                for (Iterator it = metaSNPs.iterator(); it.hasNext();) {
                    MetaSNPs metaSNP = (MetaSNPs) it.next();
                    // A NaN meta p-value drops the whole entry: no line is written and nothing is
                    // added to any list.
                    if (Double.isNaN(metaSNP.getMetaPvalue())) {
                        continue;
                    }
                    writer.write(prefix);
                    writer.write("\t");
                    writer.write(metaSNP.getRsID() == null ? "." : metaSNP.getRsID());
                    writer.write("\t");
                    writer.write(String.valueOf(metaSNP.getPosition()));
                    writer.write("\t");
                    final Map studySNPs = metaSNP.getStudySNPs();
                    // The key passed to get is the loop's byte index, boxed as a Byte. A study
                    // with no entry writes three dots as placeholders.
                    for (byte studyIndex = 0; studyIndex < studyCount; studyIndex++) {
                        final SNP snp = (SNP) studySNPs.get(studyIndex);
                        if (snp == null) {
                            writer.write(".");
                            writer.write("\t");
                            writer.write(".");
                            writer.write("\t");
                            writer.write(".");
                            writer.write("\t");
                        } else {
                            // An observed p-value gives type G, quality 1 and that p-value.
                            // Otherwise the line gets type I, quality 1 - variance (variance 0.25
                            // gives 0.75) and the imputed p-value, which is also the value
                            // collected for that study.
                            if(!Double.isNaN(snp.getpValue())){
                                writer.write("G");
                                writer.write("\t");
                                writer.write("1");
                                writer.write("\t");                            
                                writer.write(String.valueOf(snp.getpValue()));
                                writer.write("\t");
                                studyPValues[studyIndex].add(snp.getpValue());
                            }else{
                                writer.write("I");
                                writer.write("\t");
                                writer.write(String.valueOf(1.0 - snp.getVar()));
                                writer.write("\t");                            
                                writer.write(String.valueOf(snp.getImputePValue()));
                                writer.write("\t");
                                studyPValues[studyIndex].add(snp.getImputePValue());
                            }
                        }
                    }
                    // metaPValues gains exactly one value per written line, in line order.
                    writer.write(String.valueOf(metaSNP.getMetaPvalue()));
                    metaPValues.add(metaSNP.getMetaPvalue());
                    writer.write("\t");
                    writer.write(String.valueOf(metaSNP.getqValue()));
                    writer.write("\t");
                    writer.write(String.valueOf(metaSNP.getI2()));
                    writer.write("\n");
                }
            }
        }
    }
