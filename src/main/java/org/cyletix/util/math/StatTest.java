/*
 * Maps p-values to upper-tail standard normal z-scores, one at a time or over a whole list in
 * place.
 */
package org.cyletix.util.math;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Probability;

/**
 * Conversions between p-values and normal z-scores.
 */
public class StatTest {

	/**
	 * The z whose upper standard normal tail is p. p is clamped into the open unit interval, so
	 * p-values of 0 and 1 give large finite z; NaN stays NaN.
	 */
	public static double zScoreOneSided(double p) {
		if (Double.isNaN(p)) {
			return Double.NaN;
		}
		p = Math.min(Math.max(p, Double.MIN_NORMAL), 1 - 1E-16);
		// Upper tail, so p 0.025 gives about 1.96, p 0.5 gives 0 and p 0.975 about −1.96.
		return -Probability.normalInverse(p);
	}

	/**
	 * Turns each p-value in the list into its one-sided z-score, in place.
	 */
	public static void zScores(DoubleArrayList pValues) {
		for (int i = 0; i < pValues.size(); i++) {
			// The list is overwritten, so the caller no longer has the p-values.
			pValues.setQuick(i, zScoreOneSided(pValues.getQuick(i)));
		}
	}
}
