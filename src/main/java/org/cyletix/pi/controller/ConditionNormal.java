/*
 * Imputes a SNP's association z-score from correlated neighbours using the conditional normal
 * distribution, and stores the results on the SNP. Each of the three methods splits the
 * correlation matrix into the target block (the first columnMi rows and columns) and the neighbour
 * block, and takes the neighbour z-scores from zScores at index columnMi and above. Each computes
 * mean = C_lw·C_ww⁻¹·z_w and variance = C_ll − C_lw·C_ww⁻¹·C_lwᵀ, reading only entry (0, 0) of
 * each. Index 0 of zScores holds the target's observed z-score, which may be NaN. The methods
 * differ in how they screen the result and what they write; an IllegalArgumentException from the
 * matrix calls is printed to standard error and ends the call.
 */
package org.cyletix.pi.controller;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.random.Normal;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.stat.Probability;

import java.util.Date;

import org.cyletix.pi.entity.SNP;
import org.cyletix.util.math.StatTest;

public class ConditionNormal {

    /**
     * One Algebra instance handles inversion and products for every method.
     */
    Algebra algebra = new Algebra();
    Normal normalDist = new Normal(0, 1, new MersenneTwister(new Date()));

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        double[][] inputArray = {
            {1.000000, 0.897782, 0.886355, 0.875137},
            {0.897782, 1.000000, 0.992727, 0.970400},
            {0.886355, 0.992727, 1.000000, 0.992699},
            {0.875137, 0.970400, 0.992699, 1.000000}};
        DoubleArrayList tmp = new DoubleArrayList(new double[]{0.80, -0.12212502895749144, 0.12869372606692214, -0.06974075868817979});
        int columnMi = 1;
        int columnSize = 4;
        ConditionNormal conditionNormal = new ConditionNormal();
    }

    /**
     * Sets the SNP's imputed p-value and variance from the conditional distribution. It also sets
     * the test statistic when evaluate is true, and sets pValueProb when an observed z-score
     * exists and the variance is at most 0.4. When the variance falls outside [0, 1], or the mean
     * exceeds the largest neighbour z-score by more than 2, bestP and bestCor are stored instead.
     */
    public void conditionP(DoubleMatrix2D cMat, DoubleArrayList zScores, int columnMi, SNP snp, double bestCor, double bestP, boolean evaluate) {
        final int columnSize = cMat.columns();
        double tmp = 0, meanZ = 0;
        // Starts at -1000 so that any higher neighbour z-score replaces it; it ends as the largest
        // neighbour z-score.
        double zScoresGTMax = -1000;

        try {

            DoubleMatrix2D vector = new DenseDoubleMatrix2D(columnSize - columnMi, 1);

            for (int i = columnMi; i < columnSize; i++) {
                vector.setQuick(i - columnMi, 0, zScores.getQuick(i));
                if (vector.getQuick(i - columnMi, 0) > zScoresGTMax) {
                    zScoresGTMax = vector.getQuick(i - columnMi, 0);
                }
            }

            // With columnMi 1 and four columns, c_ll is entry (0,0), c_ww covers rows and columns
            // 1–3, and c_lw is row 0, columns 1–3. These are views into cMat, not copies.
            DoubleMatrix2D c_ll = cMat.viewPart(0, 0, columnMi, columnMi);
            DoubleMatrix2D c_ww = cMat.viewPart(columnMi, columnMi, columnSize - columnMi, columnSize - columnMi);
            DoubleMatrix2D c_lw = cMat.viewPart(0, columnMi, columnMi, columnSize - columnMi);

            // A singular neighbour block makes this call throw, and the catch below reports it.
            DoubleMatrix2D c_ww_inverse = algebra.inverse(c_ww);

            DoubleMatrix2D tmpLxW = algebra.mult(c_lw, c_ww_inverse);
            DoubleMatrix2D var = minus(c_ll, algebra.mult(tmpLxW, c_lw.viewDice()));
            // A variance outside [0, 1] falls back to bestP as the imputed p-value and to bestCor,
            // cast to float, as the variance.
            if (var.getQuick(0, 0) < 0 || var.getQuick(0, 0) > 1) {
                snp.setImputePValue(bestP);
                snp.setVar((float) bestCor);
                return;
            }
            DoubleMatrix2D mean = algebra.mult(tmpLxW, vector);
            double varNorm = Math.sqrt(var.getQuick(0, 0));
            meanZ = mean.getQuick(0, 0);

            // Falls back the same way when the mean exceeds the largest neighbour z-score by more
            // than 2. A maximum of 1.5 and a mean of 3.6 trigger it; a mean of 3.5 does not.
            if (zScoresGTMax + 2 < meanZ) {
                snp.setImputePValue(bestP);
                snp.setVar((float) bestCor);
                return;
            }

            if (evaluate) {
                snp.setTestStat((float) meanZ);
            }

            // Both branches equal Φ(−meanZ), the upper-tail probability: meanZ 1.96 gives about
            // 0.025, and meanZ −1.96 gives about 0.975.
            double pValueTest = meanZ > 0 ? Probability.normal(-meanZ) : 1 - Probability.normal(meanZ);

            snp.setImputePValue(pValueTest);
            snp.setVar((float) var.getQuick(0, 0));


            // Without an observed z-score, only the imputed values are kept.
            if (Double.isNaN(zScores.getQuick(0))) {
                return;
            }

            // pValueProb is set only when the variance is at most 0.4.
            if (var.getQuick(0, 0) > 0.4) {
                return;
            }

            //Observed Data Likelihood density:
            tmp = (zScores.getQuick(0) / varNorm) - meanZ / varNorm;
            // tmp is the observed z-score standardised by the conditional mean and standard
            // deviation, and both branches give Φ(−|tmp|), which is at most 0.5. For example,
            // observed 2, mean 1 and variance 0.25 give tmp 2 and a result of about 0.023.
            double pValueProb = tmp > 0 ? Probability.normal(-tmp) : Probability.normal(tmp);


            snp.setpValueProb(pValueProb);

        } catch (IllegalArgumentException exec) {
            String error = exec.toString() + " at matrix " + cMat.toString() + " for variants " + snp.getRsID();
            System.err.println(error);
        }

    }

    /**
     * Same computation as conditionP, except that an out-of-range variance or a too-high mean
     * returns with the SNP untouched, and no test statistic is set.
     */
    public void conditionP2(DoubleMatrix2D cMat, DoubleArrayList zScores, int columnMi, SNP snp) {
        final int columnSize = cMat.columns();
        double tmp = 0, pValueTest, meanZ = 0;
        double zScoresGTMax = -1000;

        try {

            DoubleMatrix2D vector = new DenseDoubleMatrix2D(columnSize - columnMi, 1);

            for (int i = columnMi; i < columnSize; i++) {
                vector.setQuick(i - columnMi, 0, zScores.getQuick(i));
                if (vector.getQuick(i - columnMi, 0) > zScoresGTMax) {
                    zScoresGTMax = vector.getQuick(i - columnMi, 0);
                }
            }

            DoubleMatrix2D c_ll = cMat.viewPart(0, 0, columnMi, columnMi);
            DoubleMatrix2D c_ww = cMat.viewPart(columnMi, columnMi, columnSize - columnMi, columnSize - columnMi);
            DoubleMatrix2D c_lw = cMat.viewPart(0, columnMi, columnMi, columnSize - columnMi);

            DoubleMatrix2D c_ww_inverse = algebra.inverse(c_ww);

            DoubleMatrix2D tmpLxW = algebra.mult(c_lw, c_ww_inverse);
            DoubleMatrix2D var = minus(c_ll, algebra.mult(tmpLxW, c_lw.viewDice()));
            if (var.getQuick(0, 0) < 0 || var.getQuick(0, 0) > 1) {

                return;
            }
            DoubleMatrix2D mean = algebra.mult(tmpLxW, vector);
            double varNorm = Math.sqrt(var.getQuick(0, 0));
            meanZ = mean.getQuick(0, 0);

            if (zScoresGTMax + 2 < meanZ) {
                return;
            }


            pValueTest = meanZ > 0 ? Probability.normal(-meanZ) : 1 - Probability.normal(meanZ);


            snp.setImputePValue(pValueTest);
            snp.setVar((float) var.getQuick(0, 0));

            if (Double.isNaN(zScores.getQuick(0))) {
                return;
            }

            if (var.getQuick(0, 0) > 0.4) {
                return;
            }

            //Observed Data Likelihood density:
            tmp = (zScores.getQuick(0) / varNorm) - meanZ / varNorm;
            double pValueProb = tmp > 0 ? Probability.normal(-tmp) : 1 - Probability.normal(tmp);
            // For tmp ≤ 0 the line above gives Φ(−tmp) ≥ 0.5, and this fold turns it into Φ(tmp),
            // so the result is Φ(−|tmp|) as in conditionP.
            if (pValueProb > 0.5) {
                pValueProb = 1 - pValueProb;
            }
            snp.setpValueProb(pValueProb);

        } catch (IllegalArgumentException exec) {
            String error = exec.toString() + " at matrix " + cMat.toString() + " for variants " + snp.getRsID();
            System.err.println(error);
        }

    }

    /**
     * Computes an adjusted imputed p-value and, for SNPs whose observed p-value is at most 0.05, a
     * log10 ratio of the conditional tail probability to the observed p-value. The vector length
     * comes from zScores.size() while the blocks come from the matrix width, so the two must match
     * for the product to work.
     */
    public void conditionPProb(final DoubleMatrix2D c_original, final DoubleArrayList zScores,
            final int columnMi, SNP snp, final double maf) {
        // The caller's list is turned into z-scores in place, so the caller sees the change.
        StatTest.zScores(zScores);

        final int columnSize = c_original.columns();
        double tmp = 0;
        try {
            // conditional variance
            final int l = zScores.size();
            DoubleMatrix2D vector = new DenseDoubleMatrix2D(l - columnMi, 1);

            for (int i = columnMi; i < l; i++) {
                vector.setQuick(i - columnMi, 0, zScores.getQuick(i));
            }

            DoubleMatrix2D c_ll = c_original.viewPart(0, 0, columnMi, columnMi);
            DoubleMatrix2D c_ww = c_original.viewPart(columnMi, columnMi, columnSize - columnMi, columnSize - columnMi);
            DoubleMatrix2D c_lw = c_original.viewPart(0, columnMi, columnMi, columnSize - columnMi);

            DoubleMatrix2D c_ww_inverse = algebra.inverse(c_ww);
            DoubleMatrix2D var = minus(c_ll, algebra.mult(algebra.mult(c_lw, c_ww_inverse), c_lw.viewDice()));

            // Only a negative variance is rejected here; unlike the other methods, there is no
            // upper bound.
            if (var.getQuick(0, 0) < 0) {
                return;
            }

            //mean
            DoubleMatrix2D mean = algebra.mult(algebra.mult(c_lw, c_ww_inverse), vector);

            double varNorm = Math.sqrt(var.getQuick(0, 0));

            double pValueTest = mean.getQuick(0, 0) > 0 ? Probability.normal(-mean.getQuick(0, 0)) :
                    (1 - Probability.normal(mean.getQuick(0, 0)));
            double varTmp = var.getQuick(0, 0);
            // Returns with nothing stored on the SNP when the p-value falls below maf/100; maf
            // 0.05 sets the cut at 0.0005.
            if (pValueTest < maf / 100) {
                return;
            }
            // A cubic in the variance, written in Horner form: variance 0 gives 1.0037, and
            // variance 0.5 gives about 0.585.
            double f_var = ((0.4024 * varTmp - 0.8002) * varTmp - 0.5379) * varTmp + 1.0037;
            // For variance below 0.6, the log10 of the p-value is divided by that factor: p 0.01
            // with factor 0.585 becomes 10^(−2/0.585), about 3.8e−4.
            pValueTest = varTmp < 0.6 ? Math.pow(10, Math.log10(pValueTest) / f_var) : pValueTest;

            snp.setImputePValue(pValueTest);


            // A NaN observed p-value fails this test, so only observed values up to 0.05 get
            // pValueProb.
            if (snp.getpValue() <= 0.05) {



                //Observed Data Likelihood density:
                tmp = (zScores.getQuick(0) / varNorm) - mean.getQuick(0, 0) / varNorm;
                double pValueProb = tmp > 0 ? Probability.normal(-tmp) : 1 - Probability.normal(tmp);
                double pRate = pValueProb / snp.getpValue();

                // Ratios below 1e−100, including 0 (whose log would be negative infinity), are
                // stored as −100. A tail probability of 0.01 over an observed 0.001 stores 1.
                final double pLog = pRate < 1e-100 ? -100 : Math.log10(pRate);
                snp.setpValueProb(pLog);
            }
            // The variance is stored last, so the early returns above leave the SNP's variance
            // untouched.
            snp.setVar((float) var.getQuick(0, 0));

        } catch (IllegalArgumentException exec) {
            String error = "Singular matrix " + c_original.toString() + " for variants " + snp.getRsID();
            System.err.println(error);
        }

    }

    /**
     * Element-wise sum into a new matrix shaped like a; b must be at least as large as a.
     */
    public DoubleMatrix2D plus(DoubleMatrix2D a, DoubleMatrix2D b) {
        final int rows = a.rows();

        DoubleMatrix2D c = a.like(rows, a.columns());
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < a.columns(); j++) {
                c.setQuick(i, j, a.getQuick(i, j) + b.getQuick(i, j));
            }
        }
        return c;
    }

    public DoubleMatrix2D minus(DoubleMatrix2D a, DoubleMatrix2D b) {

        final int rows = a.rows();
        // Both loops run to the row count, so the result covers every entry only when a is square,
        // as the c_ll blocks passed in are.
        DoubleMatrix2D c = a.like(rows, a.columns());
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < rows; j++) {
                c.setQuick(i, j, a.getQuick(i, j) - b.getQuick(i, j));
            }
        }
        return c;
    }
}
