/*
 * Checks StatTest.zScores, which overwrites each p-value in the list with its z-score: 0.5 maps to
 * 0 and 0.025 to about 1.96, while 0 and 1 stay finite.
 */
package org.cyletix.util.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.colt.list.DoubleArrayList;

import org.junit.Test;

public class StatTestTest {

	@Test
	public void zScoresAreFiniteAtZeroAndOneAndNaNStays() {
		DoubleArrayList p = new DoubleArrayList(new double[] { 0, 1, Double.NaN, 0.5, 0.025 });
		StatTest.zScores(p);
		assertTrue(p.get(0) > 30 && p.get(0) < Double.POSITIVE_INFINITY);
		assertTrue(p.get(1) < -5 && p.get(1) > Double.NEGATIVE_INFINITY);
		assertTrue(Double.isNaN(p.get(2)));
		assertEquals(0, p.get(3), 1e-9);
		assertEquals(1.959964, p.get(4), 1e-6);
	}
}
