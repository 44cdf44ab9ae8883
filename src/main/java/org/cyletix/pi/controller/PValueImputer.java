/*
 * Fills in missing association p-values and checks observed ones by conditioning each SNP on
 * nearby SNPs in linkage disequilibrium (LD). Every pass walks the list in order and looks at
 * neighbours on both sides within an index window and a physical distance. It keeps those whose r2
 * with the target, read from the LDSparseMatrix by each SNP's order, meets a cutoff, and records
 * their clamped statistics. The target always sits at index 0 of the parallel index and statistic
 * lists. removeRedundantItems prunes near-duplicate columns before the shared ConditionNormal
 * runs. The stage-2 passes read the variance stored on each SNP by earlier work, such as the 0.001
 * set in fastImputeByR2.
 */
package org.cyletix.pi.controller;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyletix.pi.entity.LDSparseMatrix;
import org.cyletix.pi.entity.SNP;

public class PValueImputer {
    /**
     * One conditioner is shared by every pass; each call hands it a pruned LD matrix, the matching
     * statistics and the target SNP.
     */
    ConditionNormal normalConditioner = new ConditionNormal();

	/**
	 * Imputes SNPs whose p-value is NaN and returns how many were handled; SNPs with no usable LD
	 * partner are not counted. Lists of zero or one SNP return 0 because there are no neighbours.
	 * The scans assume snps is sorted by physical position, since each stops at the first
	 * neighbour beyond regionLen.
	 */
	public int fastImputeByR2(LDSparseMatrix ld, List<SNP> snps, int windowSize, double r2Cutoff, int regionLen, String logPrefix) {
		int len = snps.size();
		if (len == 0) {
			return 0;
		} else if (len == 1) {
			return 0;
		}
		
		// There are two pairs of parallel lists: the general set (r2 >= r2Cutoff) and the
		// near-perfect set (r2 >= 0.99). Both are reused across SNPs and cleared at the end of
		// each iteration.
		IntArrayList conditionIndicesList = new IntArrayList();
		DoubleArrayList conditionTestStatList = new DoubleArrayList();
		IntArrayList conditionIndicesListMost = new IntArrayList();
		DoubleArrayList conditionTestStatListMost = new DoubleArrayList();
		
        int pos;
        int i;
        int total;
        double bestCor, r2;
        double mt;
        double bestP;
        DoubleMatrix2D r;

        total = 0;

        /**
         * Maximum number of neighbours in near-perfect LD collected for conditioning
         */
        int maxIndep = 3;
        // The right scan continues only while the near-perfect list holds at most 6 entries,
        // target included.
        int maxTotal = maxIndep * 2;

        bestCor = 1D;
        bestP = 0;
        // The left scan adds while the general list holds at most windowSize entries, so it takes
        // at most windowSize+1 neighbours. The right scan admits while the size is at most
        // 2*windowSize+1.
        int wsx2 = windowSize * 2 + 1;
        int sinceCleaned = 0;
        for (i = 0; i < len; i++) {
            SNP s = snps.get(i);
            // Only missing p-values are imputed; SNPs with an observed value are skipped and not
            // counted.
            if (!Double.isNaN(s.getpValue())) {
                continue;
            }
            /**
             * Initialize best correlation coefficient
             */
            bestCor = 0.0;
            bestP = 1.0;

            pos = i - 1;
            // The left scan goes nearest first. Neighbours with a NaN p-value or one at or above
            // 0.99 are passed over without using window space, but the distance limit still ends
            // the scan.
            while (pos >= 0 && conditionTestStatList.size() <= windowSize && s.getPhysicalPosition() - snps.get(pos).getPhysicalPosition() <= regionLen) {
                if (Double.isNaN(snps.get(pos).getpValue())) {
                    pos--;
                	continue;
                } else if (snps.get(pos).getpValue() >= 0.99) {
                	pos--;
                	continue;
                }

                r2 = ld.getLDAt(s.order, snps.get(pos).order);
                if (r2 >= r2Cutoff) {
                    conditionIndicesList.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    // Statistics at or below -40 are floored to -40; a NaN statistic passes
                    // through because the comparison is false.
                    if (mt <= -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatList.add(mt);
                }
                // A strict comparison keeps the first of tied neighbours. Since the left side is
                // scanned first and nearest first, the nearest left neighbour wins ties.
                if (bestCor < r2) {
                    bestCor = r2;
                    bestP = snps.get(pos).getpValue();
                }
                
                if (r2 >= 0.99) {
                    conditionIndicesListMost.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt <= -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatListMost.add(mt);
                }
                
                pos--;
                
                // The left scan stops once four neighbours at r2 >= 0.99 have been found.
                if (conditionTestStatListMost.size() > maxIndep) {
                	break;
                }
            }
            conditionIndicesList.add(s.order);
            // Appending the target and then reversing puts it at index 0: left finds [n1, n2],
            // which becomes [n1, n2, s] and then [s, n2, n1]. The right neighbours are then
            // appended nearest first. Index and statistic lists are reversed in lockstep, so row k
            // of the LD submatrix matches statistic k.
            conditionIndicesList.reverse();
            
            mt = s.getTestStat();
			if (mt <= -40.0) {
				mt = -40.0;
			}
            conditionTestStatList.add(mt);
            conditionTestStatList.reverse();
            
            conditionIndicesListMost.add(s.order);
            conditionIndicesListMost.reverse();
            
			if (mt <= -40.0) {
				mt = -40.0;
			}
			conditionTestStatListMost.add(mt);
			conditionTestStatListMost.reverse();
			
            // The near-perfect list now includes the target, so the break below fires after fewer
            // right neighbours.
            pos = i + 1;
            while (pos < len && (conditionTestStatList.size() <= wsx2) && snps.get(pos).getPhysicalPosition() - s.getPhysicalPosition() <= regionLen && conditionTestStatListMost.size() <= maxTotal) {
                if (Double.isNaN(snps.get(pos).getpValue())) {
                    pos++;
                    continue;
                } else if (snps.get(pos).getpValue() >= 0.99) {
                	pos++;
                	continue;
                }

                r2 = ld.getLDAt(s.order, snps.get(pos).order);
                if (r2 >= r2Cutoff) {
                    conditionIndicesList.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt <= -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatList.add(mt);
                }
                if (r2 >= 0.99) {
                    conditionIndicesListMost.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt <= -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatListMost.add(mt);
                }
                if (bestCor < r2) {
                    bestCor = r2;
                    bestP = snps.get(pos).getpValue();
                }
                pos++;
                if (conditionTestStatListMost.size() > maxIndep) {
                	break;
                }
            }

            // The counter includes SNPs later skipped for lack of partners. Every 30000 of them,
            // releaseLDData is called and counting restarts.
            sinceCleaned++;
            if (sinceCleaned > 30000) {
                ld.releaseLDData();
                sinceCleaned = 0;
            }
            // Only the target was collected, so there is nothing to condition on. All four lists
            // are cleared so the next SNP starts empty.
            if (conditionIndicesList.size() == 1) { //if a locus doesn't have any SNPs in LD, which will lead to an error
                conditionIndicesListMost.clear();
                conditionTestStatListMost.clear();
                conditionIndicesList.clear();
                conditionTestStatList.clear();
                continue;
            }

            // With a near-perfect proxy, its p-value is copied directly. For example, bestCor
            // 0.995 with a neighbour p of 0.002 gives an imputed p of 0.002 and a variance of
            // 0.001, with no conditioning.
            if (bestCor > 0.99) {
            	s.setImputePValue(bestP);
                s.setVar(0.001F);
            } else {
	            // More than three near-perfect entries, target included, means conditioning uses
	            // that small set; otherwise it uses the general set. Pruning never drops index 0,
	            // so the target survives.
	            if (conditionTestStatListMost.size() > maxIndep) {
	            	r = removeRedundantItems(ld.subDenseLDMatrix(conditionIndicesListMost), 0.99, conditionTestStatListMost);
		            normalConditioner.conditionP(r, conditionTestStatListMost, 1, s, bestCor, bestP, true);
	            } else {
		            r = removeRedundantItems(ld.subDenseLDMatrix(conditionIndicesList), 0.99, conditionTestStatList);
		            normalConditioner.conditionP(r, conditionTestStatList, 1, s, bestCor, bestP, true);
	            }
            }
            conditionIndicesList.clear();
            conditionIndicesListMost.clear();
            conditionTestStatList.clear();
            conditionTestStatListMost.clear();
            total++;
        }
        return total;
	}

    /**
     * Greedily drops columns correlated at |r| >= corCutoff with an earlier kept column, and
     * rewrites testStatList in place to match. Example with cutoff 0.99: r01 = 0.995, r12 = 0.995,
     * r02 = 0.98. Column 1 is removed by 0. Column 1 cannot then remove 2, so 0 and 2 remain.
     * Column 0 is never removed. The matrix is read as square using its column count.
     */
    public static DoubleMatrix2D removeRedundantItems(DoubleMatrix2D ld, double corCutoff, DoubleArrayList testStatList) {
        int total = ld.columns();
        int i, j;
        i = 0;
        Set<Integer> removeSet = new HashSet<Integer>();
        double d;
        while (i < total) {
            for (j = i + 1; j < total; j++) {
                d = Math.abs(ld.getQuick(i, j));
                // A column already removed cannot remove later ones, and a removed column is not
                // added twice.
                if (d >= corCutoff && !removeSet.contains(j) && !removeSet.contains(i)) {
                    removeSet.add(j);
                }
            }
            i++;
        }

        if (removeSet.size() > 0) {
            total = total - removeSet.size();
            IntArrayList conditionIndicesList = new IntArrayList(total);
            DoubleArrayList conditionTestStatList = new DoubleArrayList();
            // The statistics are copied aside and the caller's list is cleared, so the caller sees
            // only the surviving entries, in the same order as the new matrix rows.
            conditionTestStatList.addAllOf(testStatList);
            testStatList.clear();
            for (i = 0; i < ld.columns(); i++) {
            	if (!removeSet.contains(i)) {
            		conditionIndicesList.add(i);
            		testStatList.add(conditionTestStatList.getQuick(i));
            	}
            }
            // The rebuilt matrix has 1 on the diagonal whatever the input diagonal held, and
            // mirrors each upper-triangle value to keep it symmetric.
            DoubleMatrix2D r = new DenseDoubleMatrix2D(total, total);

            for (i = 0; i < total; i++) {
                r.setQuick(i, i, 1);
                for (j = i + 1; j < total; j++) {
                    d = ld.getQuick(conditionIndicesList.getQuick(i), conditionIndicesList.getQuick(j));
                    r.setQuick(i, j, d);
                    r.setQuick(j, i, d);
                }
            }
            return r;
        } else {
            // When nothing is removed, a copy of ld is returned and testStatList is left
            // untouched.
            return ld.copy();
        }
    }

    
    /**
     * Runs the same neighbour collection over SNPs with an observed p-value and passes false to
     * conditionP instead of true. It differs in three ways: maxIndep is 2, the right scan has no
     * early break, and there is no near-perfect shortcut. It returns the number of SNPs
     * conditioned.
     */
    public int fastQCByR2(LDSparseMatrix ld, List<SNP> snps, int windowSize, double r2Cutoff, int regionLen, String logPrefix) {
		int len = snps.size();
		if (len == 0) {
			return 0;
		} else if (len == 1) {
			return 0;
		}
		
		IntArrayList conditionIndicesList = new IntArrayList();
		DoubleArrayList conditionTestStatList = new DoubleArrayList();
		IntArrayList conditionIndicesListMost = new IntArrayList();
		DoubleArrayList conditionTestStatListMost = new DoubleArrayList();
		
        int pos;
        int i;
        int total;
        double bestCor, r2;
        double mt;
        double bestP;
        DoubleMatrix2D r;

        total = 0;

        /**
         * Maximum number of neighbours in near-perfect LD collected for conditioning
         */
        int maxIndep = 2;
        int maxTotal = maxIndep * 2;

        bestCor = 1D;
        bestP = 0;
        int wsx2 = windowSize * 2 + 1;
        int sinceCleaned = 0;
        for (i = 0; i < len; i++) {
            SNP s = snps.get(i);
            // Only observed p-values are checked here; missing ones are left for the imputation
            // passes.
            if (Double.isNaN(s.getpValue())) {
            	continue;
            }
            /**
             * Initialize best correlation coefficient
             */
            bestCor = 0.0;
            bestP = 1.0;

            pos = i - 1;
            while (pos >= 0 && conditionTestStatList.size() <= windowSize && s.getPhysicalPosition() - snps.get(pos).getPhysicalPosition() <= regionLen) {
                if (Double.isNaN(snps.get(pos).getpValue())) {
                    pos--;
                	continue;
                } else if (snps.get(pos).getpValue() >= 0.99) {
                	pos--;
                	continue;
                }

                r2 = ld.getLDAt(s.order, snps.get(pos).order);
                if (r2 >= r2Cutoff) {
                    conditionIndicesList.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt < -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatList.add(mt);
                }
                if (bestCor < r2) {
                    bestCor = r2;
                    bestP = snps.get(pos).getpValue();
                }
                
                if (r2 >= 0.99) {
                    conditionIndicesListMost.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt <= -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatListMost.add(mt);
                }
                
                pos--;
                
                // The left scan stops once three neighbours at r2 >= 0.99 have been found.
                if (conditionTestStatListMost.size() > maxIndep) {
                	break;
                }
            }
            conditionIndicesList.add(s.order);
            conditionIndicesList.reverse();
            
            mt = s.getTestStat();
			if (mt < -40.0) {
				mt = -40.0;
			}
            conditionTestStatList.add(mt);
            conditionTestStatList.reverse();
            
            conditionIndicesListMost.add(s.order);
            conditionIndicesListMost.reverse();
            
			if (mt <= -40.0) {
				mt = -40.0;
			}
			conditionTestStatListMost.add(mt);
			conditionTestStatListMost.reverse();
			
            pos = i + 1;
            // The only bound on the near-perfect list here is this condition, which admits while
            // it holds at most 4 entries.
            while (pos < len && (conditionTestStatList.size() <= wsx2) && snps.get(pos).getPhysicalPosition() - s.getPhysicalPosition() <= regionLen && conditionTestStatListMost.size() <= maxTotal) {
                if (Double.isNaN(snps.get(pos).getpValue())) {
                    pos++;
                    continue;
                } else if (snps.get(pos).getpValue() >= 0.99) {
                	pos++;
                	continue;
                }

                r2 = ld.getLDAt(s.order, snps.get(pos).order);
                if (r2 >= r2Cutoff) {
                    conditionIndicesList.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt < -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatList.add(mt);
                }
                if (r2 >= 0.99) {
                    conditionIndicesListMost.add(snps.get(pos).order);
                    mt = snps.get(pos).getTestStat();
                    if (mt < -40.0) {
                    	mt = -40.0;
                    }
                    conditionTestStatListMost.add(mt);
                }
                if (bestCor < r2) {
                    bestCor = r2;
                    bestP = snps.get(pos).getpValue();
                }
                pos++;
            }
            
            sinceCleaned++;
            // This skip comes before the release check, so releaseLDData runs only after a
            // conditioned SNP, although the counter grows for every observed SNP reaching this
            // point.
            if (conditionIndicesList.size() == 1) { //if a locus doesn't have any SNPs in LD, which will lead to an error
                conditionIndicesListMost.clear();
                conditionTestStatListMost.clear();
                conditionIndicesList.clear();
                conditionTestStatList.clear();
                continue;
            }

            // More than two near-perfect entries, target included, selects the small set;
            // otherwise the general set is used.
            if (conditionTestStatListMost.size() > maxIndep) {
            	r = removeRedundantItems(ld.subDenseLDMatrix(conditionIndicesListMost), 0.99, conditionTestStatListMost);
	            normalConditioner.conditionP(r, conditionTestStatListMost, 1, s, bestCor, bestP, false);
            } else {
	            r = removeRedundantItems(ld.subDenseLDMatrix(conditionIndicesList), 0.99, conditionTestStatList);
	            normalConditioner.conditionP(r, conditionTestStatList, 1, s, bestCor, bestP, false);
            }
            if (sinceCleaned > 30000) {
                ld.releaseLDData();
                sinceCleaned = 0;
        	}
            conditionIndicesList.clear();
            conditionIndicesListMost.clear();
            conditionTestStatList.clear();
            conditionTestStatListMost.clear();
            total++;
        }
        return total;
	}
	

	/**
	 * Visits SNPs with an observed p-value and no variance and widens the search until more than
	 * five entries, target included, are found. It counts those with at least one partner at r2 >=
	 * 0.4. The windowSize, r2Cutoff and regionLen arguments are not read.
	 */
	public int fastQCStage2ByR2(LDSparseMatrix ld, List<SNP> snps, int windowSize, double r2Cutoff, int regionLen, String logPrefix) {
		int len = snps.size();
		if (len == 0) {
			return 0;
		} else if (len == 1) {
			return 0;
		}
		
		IntArrayList conditionIndicesList = new IntArrayList();
		DoubleArrayList conditionTestStatList = new DoubleArrayList();
		
        int pos;
        int i;
        int total;
        double r2;
        double mt;

        total = 0;

        double bestVar = 0.3;
        double minLd = 0.4;
        int roundLimit = 2;
        for (i = 0; i < len; i++) {
            SNP s = snps.get(i);
            // only SNPs with an observed p-value and no variance yet
            if (Double.isNaN(s.getpValue()) || !Double.isNaN(s.getVar())) {
				continue;
			}
			
			int round = 0;
			int windowSize2 = 15;
			int regionLen2 = 2000000;
			// round starts at 0 and the check uses <= 2, so at most three rounds run. Windows
			// double from 15 to 30, 60 and 120 positions, and region lengths to 4, 8 and 16
			// million. Each round clears the lists, so only the last round's neighbours remain.
			while(conditionIndicesList.size() <= 5 && round <= roundLimit) {
				round++;
				conditionIndicesList.clear();
				conditionTestStatList.clear();
				windowSize2 = windowSize2 + windowSize2;
				regionLen2 = regionLen2 + regionLen2;
				
	            pos = i - 1;
				while (pos >= 0 && i - pos <= windowSize2 && s.getPhysicalPosition() - snps.get(pos).getPhysicalPosition() <= regionLen2) {
					// Neighbours with a missing p-value are kept only if they have a test
					// statistic and their variance is not above 0.3. A NaN variance passes because
					// the comparison is false. Observed neighbours are always considered.
					if (Double.isNaN(snps.get(pos).getpValue())) {
						if (Double.isNaN(snps.get(pos).getTestStat())) {
							pos--;
							continue;
						} else {
							if (snps.get(pos).getVar() > bestVar) {
								pos--;
								continue;
							}
						}
					}
					r2 = ld.getLDAt(s.order, snps.get(pos).order);
					if (r2 >= minLd) {
						// Neighbours without a p-value contribute their test statistic; observed
						// neighbours contribute their p-value.
						if (Double.isNaN(snps.get(pos).getpValue())) {
							conditionIndicesList.add(snps.get(pos).order);
							mt = snps.get(pos).getTestStat();
							if (mt < -40.0) {
								mt = -40.0;
							}
							conditionTestStatList.add(mt);
						} else { 
							conditionIndicesList.add(snps.get(pos).order);
							mt = snps.get(pos).getpValue();
							if (mt < -40.0) {
								mt = -40.0;
							}
							conditionTestStatList.add(mt);
						}
					}
					pos--;
				}
				conditionIndicesList.add(s.order);
				conditionIndicesList.reverse();
				
				// The target's own entry is its p-value, which the entry filter guarantees is
				// present.
				mt = s.getpValue();
				if (mt < -40.0) {
					mt = -40.0;
				}
	            conditionTestStatList.add(mt);
	            conditionTestStatList.reverse();

	            pos = i + 1;
	            while (pos < len && (pos - i <= windowSize2) && snps.get(pos).getPhysicalPosition() - s.getPhysicalPosition() <= regionLen2) {
	                if (Double.isNaN(snps.get(pos).getpValue())) {
						if (Double.isNaN(snps.get(pos).getTestStat())) {
							pos++;
							continue;
						} else {
							if (snps.get(pos).getVar() > bestVar) {
								pos++;
								continue;
							}
						}
	                }
	
					r2 = ld.getLDAt(s.order, snps.get(pos).order);
					if (r2 >= minLd) {
						if (Double.isNaN(snps.get(pos).getpValue())) {
							conditionIndicesList.add(snps.get(pos).order);
							mt = snps.get(pos).getTestStat();
							if (mt < -40.0) {
								mt = -40.0;
							}
							conditionTestStatList.add(mt);
						} else { 
							conditionIndicesList.add(snps.get(pos).order);
							mt = snps.get(pos).getpValue();
							if (mt < -40.0) {
								mt = -40.0;
							}
							conditionTestStatList.add(mt);
						}
					}
	                pos++;
	            }
			}
			
           // With no partner at r2 >= 0.4 after the last round, the lists are cleared and the SNP
           // is not counted.
           if (conditionIndicesList.size() == 1) { //if a locus doesn't have any SNPs in LD, which will lead to an error
                conditionIndicesList.clear();
                conditionTestStatList.clear();
                continue;
           }
           ld.subDenseLDMatrix(conditionIndicesList);
           conditionIndicesList.clear();
           conditionTestStatList.clear();
           
            total++;
        }
        return total;
	}


	/**
	 * Re-imputes SNPs whose p-value is missing and whose variance is NaN or above 0.5. It uses
	 * only neighbours at r2 >= 0.75, widening the window until more than five entries are found.
	 * Pruned entries go to conditionP2, and the return value counts the SNPs conditioned.
	 */
	public int fastImputeStage2ByR2(LDSparseMatrix ld, List<SNP> snps, int windowSize, double r2Cutoff, int regionLen, String logPrefix) {
		int len = snps.size();
		if (len == 0) {
			return 0;
		} else if (len == 1) {
			return 0;
		}
		
		IntArrayList conditionIndicesList = new IntArrayList();
		DoubleArrayList conditionTestStatList = new DoubleArrayList();
		
        int pos;
        int i;
        int total;
        double r2;
        double mt;
        DoubleMatrix2D r;

        total = 0;

        double minVar = 0.1;
        double minLd = 0.75;
        int windowSizeAdding = 200;
        int regionWindow = 2000000;
        int rounds = 5;
        for (i = 0; i < len; i++) {
            SNP s = snps.get(i);

            // only missing SNPs that are not yet imputed with a small variance
            if (!(Double.isNaN(s.getpValue()) && (Double.isNaN(s.getVar()) || !(s.getVar() <= 0.5D)))) {
            	continue;
            }
            
			int round = 0;
			int windowSize2 = 0;
			// The regionLen argument is overwritten here and regrown from zero for each SNP.
			regionLen = 0;
			conditionIndicesList.clear();
			conditionTestStatList.clear();
			
			// With rounds = 5 and round starting at 0, up to six rounds run. Windows grow by 200
			// positions to 1200, and regions by 2 million to 12 million bases, until the target
			// plus five neighbours are found.
			while(conditionIndicesList.size() <= 5 && round <= rounds) {
				round++;
				conditionIndicesList.clear();
				conditionTestStatList.clear();
				windowSize2 = windowSize2 + windowSizeAdding;
				regionLen = regionLen + regionWindow;
				
				conditionIndicesList.clear();
				conditionTestStatList.clear();
	            pos = i - 1;
				while (pos >= 0 && i - pos <= windowSize2 && s.getPhysicalPosition() - snps.get(pos).getPhysicalPosition() <= regionLen) {
					// A neighbour without a p-value is kept only if it has a test statistic and
					// its variance is not above 0.1; a NaN variance passes the check. Observed
					// neighbours at p >= 0.99 are skipped.
					if (Double.isNaN(snps.get(pos).getpValue())) {
						if (Double.isNaN(snps.get(pos).getTestStat())) {
							pos--;
							continue;
						} else {
							if (snps.get(pos).getVar() > minVar) {
								pos--;
								continue;
							}
						}
					} else if (snps.get(pos).getpValue() >= 0.99) {
						pos--;	
						continue;
					}
					r2 = ld.getLDAt(s.order, snps.get(pos).order);
					if (r2 >= minLd) {
						conditionIndicesList.add(snps.get(pos).order);
						mt = snps.get(pos).getTestStat();
						if (mt < -40.0) {
							mt = -40.0;
						}
						conditionTestStatList.add(mt);
					}
					pos--;
				}
				conditionIndicesList.add(s.order);
				conditionIndicesList.reverse();
				
				// The target's entry comes from its p-value, which is NaN for every SNP passing
				// the filter above; the clamp leaves NaN unchanged.
				mt = s.getpValue();
				if (mt < -40.0) {
					mt = -40.0;
				}
	            conditionTestStatList.add(mt);
	            conditionTestStatList.reverse();

	            pos = i + 1;
	            while (pos < len && (pos - i <= windowSize2) && snps.get(pos).getPhysicalPosition() - s.getPhysicalPosition() <= regionLen) {
	                if (Double.isNaN(snps.get(pos).getpValue())) {
						if (Double.isNaN(snps.get(pos).getTestStat())) {
							pos++;
							continue;
						} else {
							if (snps.get(pos).getVar() > minVar) {
								pos++;
								continue;
							}
						}
	                } else if (snps.get(pos).getpValue() >= 0.99) {
	                	pos++;
	                	continue;
	                }
	
					r2 = ld.getLDAt(s.order, snps.get(pos).order);
					if (r2 >= minLd) {
						conditionIndicesList.add(snps.get(pos).order);
						mt = snps.get(pos).getTestStat();
						if (mt < -40.0) {
							mt = -40.0;
						}
						conditionTestStatList.add(mt);
					}
	                pos++;
	            }
			}
			
           if (conditionIndicesList.size() == 1) { //if a locus doesn't have any SNPs in LD, which will lead to an error
                conditionIndicesList.clear();
                conditionTestStatList.clear();
                continue;
           }
           
           // Pruning at 0.99 keeps the target at index 0 and shrinks the statistic list to match
           // the matrix handed to conditionP2.
           r = removeRedundantItems(ld.subDenseLDMatrix(conditionIndicesList), 0.99, conditionTestStatList);

           normalConditioner.conditionP2(r, conditionTestStatList, 1, s);
            
            // Only SNPs that reached conditionP2 are counted.
            total++;
        }
        return total;
	}

}
