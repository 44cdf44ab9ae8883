/*
 * Reads a whitespace-separated GWAS result file, which may be plain, .gz or .zip, and turns each
 * data row into a SNP keyed by base-pair position and grouped by chromosome. The column indices
 * given to a constructor decide which token is the chromosome, SNP name, position and p-value.
 * Each read stores the first line as the header. readMarkerPValuesSingleTestPerColumn fills one
 * map per chromosome from pValueFilePath, while readMarkerPValuesSingleTestPerColumnOneChrom reads
 * a named file and keeps one chromosome. Both print a summary to standard output and rethrow
 * number-parsing errors with the row number and text.
 */
package org.cyletix.pi.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.samtools.util.AsciiLineReader;
import net.sf.samtools.util.CompressedFileReader;
import net.sf.samtools.util.LineReader;

import org.cyletix.pi.Constants;
import org.cyletix.pi.entity.SNP;
import org.cyletix.util.math.StatTest;

public class PValueReader implements Constants{
	String pValueFilePath;
	int chromColumn;
	int snpNameColumn;
	int positionColumn;
	int pValueColumn;
	/**
	 * setReferenceGenomeVersion is the only place in this class that writes this field or
	 * referenceGenomeVersionSet.
	 */
	String referenceGenomeVersion = "hg18>hg18";
	boolean referenceGenomeVersionSet = false;
	/**
	 * Each read overwrites this with the file's first line, replacing any value given to
	 * setHeadLine.
	 */
	String headLine = null;
	/**
	 * A token equal to this in the p-value column gives a NaN p-value instead of a parse error.
	 */
	String naValue; 

	public String getHeadLine() {
		return headLine;
	}

	public void setHeadLine(String headLine) {
		this.headLine = headLine;
	}

	public void setReferenceGenomeVersion(String referenceGenomeVersion) {
		this.referenceGenomeVersion = referenceGenomeVersion;
		referenceGenomeVersionSet = true;
	}

	public PValueReader(String pValueFilePath, int chromColumn,
			int snpNameColumn, int positionColumn, int pValueColumn, String naValue) {
		super();
		this.pValueFilePath = pValueFilePath;
		this.chromColumn = chromColumn;
		this.snpNameColumn = snpNameColumn;
		this.positionColumn = positionColumn;
		this.pValueColumn = pValueColumn;
		this.naValue = naValue;
	}

	/**
	 * Leaves pValueFilePath null and pValueColumn at 0, which suits
	 * readMarkerPValuesSingleTestPerColumnOneChrom because it takes the file and the p-value
	 * column as arguments.
	 */
	public PValueReader(int chromColumn,
			int snpNameColumn, int positionColumn, String naValue) {
		super();
		this.chromColumn = chromColumn;
		this.snpNameColumn = snpNameColumn;
		this.positionColumn = positionColumn;
		this.naValue = naValue;
	}
	
	/**
	 * Returns one HashMap per CHROM_NAMES entry, indexed by the chromosome index computed below,
	 * each mapping position to SNP. It needs pValueFilePath, which only the first constructor
	 * sets.
	 */
	public List readMarkerPValuesSingleTestPerColumn() throws Exception{
		List markerPValueMapList = new ArrayList();
		for (int i = 0; i < CHROM_NAMES.length; i++)
			markerPValueMapList.add(new HashMap());
		
		StringBuilder sb = new StringBuilder();
		String line = null;
		String snpName = null;
		
		StringBuilder token = new StringBuilder();
		int nonRSSNP = 0;

		// indexSize is the largest of the four column indices, so tokenizing stops once every
		// needed column is read; columns 0, 1, 2 and 7 give indexSize 7, so a row needs at least
		// eight tokens to count.
		int indexSize = chromColumn > snpNameColumn ? chromColumn : snpNameColumn;
		indexSize = indexSize > pValueColumn ? indexSize : pValueColumn ;
		indexSize = indexSize > positionColumn ? indexSize : positionColumn ;

		double pValue = 0d;
		long lineCounter = 0;
		File pValueFile = new File(pValueFilePath);
		LineReader lineReader;
		// The .zip and .gz branches both use CompressedFileReader, any other existing file is read
		// as plain text, and a missing path throws before anything is opened.
		if (pValueFile.exists() && (pValueFile.getName().endsWith(".zip"))){
			lineReader = new CompressedFileReader(pValueFile);
		} else if (pValueFile.exists() && (pValueFile.getName().endsWith(".gz"))){
			lineReader = new CompressedFileReader(pValueFile);
		} else if (pValueFile.exists()){
			lineReader = new AsciiLineReader(pValueFile);
		} else 
			throw new Exception("No pvalue file: " + pValueFile.getCanonicalPath());		
		
		int position = 0;
		int lineIgnored = 0;
		try {
			// The header is consumed and counted here, so lineCounter equals the 1-based file row
			// in later messages.
			if( (headLine = lineReader.readLine()) != null)
				lineCounter++;
			int chrNumInt = -1;
			boolean ignoreRow;
			while ((line = lineReader.readLine())!= null) {
				lineCounter++;
				ignoreRow = true;
				StringTokenizer line_tokenizer = new StringTokenizer(line.trim());
				for (int colIdx = 0; colIdx <= indexSize && line_tokenizer.hasMoreTokens() ; colIdx ++) {
					token.delete(0, token.length());
					token.append(line_tokenizer.nextToken().trim());
					String wordStr = token.toString();
					if (colIdx == chromColumn){
						// A '.' chromosome ends the row before indexSize is reached, so the row is
						// counted as ignored.
						if (wordStr.equals(".")) {
							token.delete(0, token.length());
							break;
						} else {
							// Names map to a 0-based list index: '1' gives 0, 'X' gives 22, 'MT'
							// gives 25, and '0' gives -1, which is moved to 26. Any other
							// non-numeric name throws NumberFormatException.
							if (wordStr.equals("X")) wordStr = "23";
							else if (wordStr.equals("Y")) wordStr = "24";
							else if (wordStr.equals("XY")) wordStr = "25";
							else if (wordStr.equals("MT")) wordStr = "26";																			
							chrNumInt = Integer.valueOf(wordStr) - 1;
							if (chrNumInt == -1) chrNumInt = 26;
						}
					}else if (colIdx == snpNameColumn){
						snpName = wordStr;
						// A name not starting with 'rs' keeps its text with 'nonrs' appended, so
						// 'chr1:1000' becomes 'chr1:1000nonrs'.
						if (!snpName.startsWith("rs")) { 
							nonRSSNP++;
							token.append("nonrs");
							snpName = token.toString();
						}						
					} else if (colIdx == pValueColumn) {
						if (wordStr.equals(naValue)) pValue = Double.NaN;
						else pValue = Double.valueOf(wordStr);
					} else if (colIdx == positionColumn) {
						position = Integer.parseInt(wordStr);
					}
					// the row is complete once the last needed column has been read
					if (colIdx == indexSize)
						ignoreRow = false;
				}
				// ignoreRow stays true for rows with fewer than indexSize + 1 tokens and for rows
				// cut short above.
				if (ignoreRow) {
					lineIgnored++;
					continue;
				}
				// only the first marker at a position is kept
				if (((HashMap)markerPValueMapList.get(chrNumInt)).containsKey(position)) {
					// A later row at an already stored position is only reported, and the stored
					// SNP stays as it is.
					sb.append("Duplicated marker positions ").append(snpName).append(" in the result file at row ").append(lineCounter).append(" (ignored)!\n");
				} else {
					SNP snp = new SNP(snpName, position, pValue);
					// The test statistic is derived from the p-value.
					snp.setTestStat((float)StatTest.zScoreOneSided(pValue));
					snp.setOrigInfo(line);
					((HashMap)markerPValueMapList.get(chrNumInt)).put(position, snp);
				}
			}
		}catch (NumberFormatException ex) {
			// Any malformed number ends the whole read: the reader is closed and a plain Exception
			// carries the row number and the line text.
			String msg = ex.toString() +" when parsing at line " + lineCounter + ": " + line;
			lineReader.close();
			throw new Exception(msg);
		}

		lineReader.close();
		// The per-chromosome counts and the ignored-row count are printed in one block together
		// with any duplicate messages gathered above.
		for (int i = 0; i < CHROM_NAMES.length; i++) {
			sb.append(((HashMap)markerPValueMapList.get(i)).size()).append(" SNPs on chromosmome ").append(CHROM_NAMES[i]).append('\n');					
		}
		if (lineIgnored > 0)
			sb.append(lineIgnored).append(" lines are ignroed!!");
		System.out.println(sb);
		sb.delete(0, sb.length());
       
		return markerPValueMapList;
	}
	
	/**
	 * Parses like readMarkerPValuesSingleTestPerColumn but reads the given file and keeps only
	 * rows whose chromosome index equals chromNumInt, with the same 0-based numbering, for example
	 * 22 for X. It writes pValueColumn into the field, so later calls on this reader use it. The
	 * naValue argument takes the place of the field.
	 */
	public Map readMarkerPValuesSingleTestPerColumnOneChrom(String pValueFileName, int pValueColumn, int chromNumInt, String naValue) throws Exception{
		Map<Integer, SNP> markerPValueMap = new HashMap();
        this.pValueColumn = pValueColumn;
		
		StringBuilder sb = new StringBuilder();
		String line = null;
		String snpName = null;
		
		StringBuilder token = new StringBuilder();
		int nonRSSNP = 0;

		int indexSize = chromColumn > snpNameColumn ? chromColumn : snpNameColumn;
		indexSize = indexSize > pValueColumn ? indexSize : pValueColumn ;
		indexSize = indexSize > positionColumn ? indexSize : positionColumn ;

		double pValue = 0d;
		long lineCounter = 0;
		File pValueFile = new File(pValueFileName);
		LineReader lineReader;
		if (pValueFile.exists() && (pValueFile.getName().endsWith(".zip"))){
			lineReader = new CompressedFileReader(pValueFile);
		} else if (pValueFile.exists() && (pValueFile.getName().endsWith(".gz"))){
			lineReader = new CompressedFileReader(pValueFile);
		} else if (pValueFile.exists()){
			lineReader = new AsciiLineReader(pValueFile);
		} else 
			throw new Exception("No pvalue file: " + pValueFile.getCanonicalPath());		
		
		int position = 0;
		int lineIgnored = 0;
		try {
			if( (headLine = lineReader.readLine()) != null)
				lineCounter++;
			boolean ignoreRow;
			while ((line = lineReader.readLine())!= null) {
				lineCounter++;
				ignoreRow = true;
				StringTokenizer line_tokenizer = new StringTokenizer(line.trim());
				for (int colIdx = 0; colIdx <= indexSize && line_tokenizer.hasMoreTokens() ; colIdx ++) {
					token.delete(0, token.length());
					token.append(line_tokenizer.nextToken().trim());
					String wordStr = token.toString();
					if (colIdx == chromColumn){
						if (wordStr.equals(".")) {
							token.delete(0, token.length());
							break;
						} else {
							if (wordStr.equals("X")) wordStr = "23";
							else if (wordStr.equals("Y")) wordStr = "24";
							else if (wordStr.equals("XY")) wordStr = "25";
							else if (wordStr.equals("MT")) wordStr = "26";																			
							// Columns to the left of the chromosome column are parsed before this
							// check runs, so a malformed value there throws even on a row that
							// would be skipped.
							int chrNumInt = Integer.valueOf(wordStr) - 1;
							if (chrNumInt == -1) chrNumInt = 26;
							// rows on other chromosomes are skipped
							if (chrNumInt != chromNumInt) {
								break;
							}
						}
					}else if (colIdx == snpNameColumn){
						snpName = wordStr;
						if (!snpName.startsWith("rs")) { 
							nonRSSNP++;
							token.append("nonrs");
							snpName = token.toString();
						}						
					} else if (colIdx == pValueColumn) {
						if (wordStr.equals(naValue)) pValue = Double.NaN;
						else pValue = Double.valueOf(wordStr);
					} else if (colIdx == positionColumn) {
						position = Integer.parseInt(wordStr);
					}
					// the row is complete once the last needed column has been read
					if (colIdx == indexSize)
						ignoreRow = false;
				}
				if (ignoreRow) {
					lineIgnored++;
					continue;
				}
				// only the first marker at a position is kept
				if (markerPValueMap.containsKey(position)) {
					// Unlike the whole-genome reader, this message names the file.
					sb.append("Duplicated marker positions ").append(snpName).append(" in the result file ").append(pValueFileName).append(" at row ").append(lineCounter).append(" (ignored)!\n");
				} else {
					SNP snp = new SNP(snpName, position, pValue);
					snp.setTestStat((float)StatTest.zScoreOneSided(pValue));
					snp.setOrigInfo(line);
					markerPValueMap.put(position, snp);
				}
			}
		}catch (NumberFormatException ex) {
			String msg = ex.toString() +" when parsing at line " + lineCounter + ": " + line;
			lineReader.close();
			throw new Exception(msg);
		}

		lineReader.close();
			// Only stored SNPs are counted here. Rows skipped for another chromosome add to
			// lineIgnored, which this method does not report.
			sb.append(markerPValueMap.size()).append(" SNPs on chromosmome ").append(CHROM_NAMES[chromNumInt]).append(" in ").append(pValueFileName);					
			if (nonRSSNP > 0)
				sb.append(nonRSSNP).append(" SNPs starting with non \"rs\", will be put on the non-gene region!");
			System.out.println(sb);
			sb.delete(0, sb.length());
       
		return markerPValueMap;
	}
}
