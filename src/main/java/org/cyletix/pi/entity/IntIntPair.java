/*
 * Two public, mutable ints, with no equality or hashing beyond Object's.
 */
package org.cyletix.pi.entity;

/**
 * A pair of int values.
 */
public class IntIntPair {

	public int index1;
	public int index2;

	public IntIntPair(int index1, int index2) {
		this.index1 = index1;
		this.index2 = index2;
	}
}
