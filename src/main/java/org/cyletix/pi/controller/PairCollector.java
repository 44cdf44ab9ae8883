package org.cyletix.pi.controller;

import cern.colt.function.IntIntProcedure;

import java.util.List;

import org.cyletix.pi.entity.IntIntPair;

// collects every visited index pair, stored as (column, row)
class PairCollector implements IntIntProcedure {
	/**
	 * Pairs are appended to the caller's list, which is never cleared here. Repeated traversals
	 * accumulate.
	 */
	List pairs = null;
	final GenotypeQC genotypeQC;
	public PairCollector(GenotypeQC genotypeQC, List pairs) {
    	this.genotypeQC = genotypeQC;
    	this.pairs = pairs;
    }
	
    @Override
    public boolean apply(int row, int column) {
        // collect 
        pairs.add(new IntIntPair(column, row)); 
        // continue traversal
        return true;
    }
}
