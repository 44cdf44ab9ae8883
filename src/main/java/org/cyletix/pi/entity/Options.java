/*
 * Turns command-line tokens, given as an array or read from an options file, into the public
 * settings the rest of the program reads. One of the readOptions methods must run first, because
 * every lookup scans optionTokens for an exact token and takes the token after it as the value.
 * parseOptions demands exactly one of --impute, --qc or --meta, plus --pfile and --gfile. It reads
 * each p-value file's first line to turn column names into indexes, echoes each accepted setting
 * into the caller's StringBuilder, and throws Exception with a message on bad input.
 */
package org.cyletix.pi.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.samtools.util.AsciiLineReader;
import net.sf.samtools.util.CompressedFileReader;
import net.sf.samtools.util.LineReader;

import org.cyletix.pi.Constants;
import org.cyletix.pi.GlobalManager;

/***************************************************************************
 * Options
 * 
 *************************************************************************** */

public class Options implements Constants {

	/**
	 * Option tokens in the order given; optionCount is their number.
	 */
	String[] optionTokens;

	int optionCount;
	
	/**
	 * Set by parseOptions to the single mode flag found; it must still be null when parsing
	 * starts, or the mode check throws.
	 */
	public String command; // impute, QC, meta
	
	/**
	 * Maps a chromosome name to an int array of start/end pairs; the pair -9,-9 stands for the
	 * whole chromosome.
	 */
	public Map regions;
	
	public List resultFileNameList;

	public  double errorRate=0.05 ;
	/**
	 * the list of input p-value files
	 */
	public List pvalueFileNameList;
	
	/**
	 * First line of each p-value file, in the same order as pvalueFileNameList.
	 */
	public List headerList;
	/**
	 * the list of genotypes data files
	 */
	public List genotypeFileList;
	
	/**
	 * the list of names of p-value columns [statistical p-value column]
	 */
	public List pvalueMarkerList;
	
	/**
	 * the list of index of p-value columns
	 */
	public List pvalueIndexList;
	

	/**
	 * sample sizes of user input p-value files
	 */
	public List sampleSizeList;
	
	/**
	 * the name of the chromosome column
	 */
	public String chromMarker;
	
	/**
	 * the code of marker name column
	 */
	public String IDMarker;
	
	/**
	 * the code of marker position column
	 */
	public String positionMarker;
	
	/**
	 * Zero-based column positions, defaulting to 0, 1 and 2; parseOptions replaces them from the
	 * header when a column name is given.
	 */
	public int chromIndex;
	
	public int markerIDIndex;
	
	public int markerPositionIndex;
	
	public double mafThreshold;

	/**
	 * user input QC summary by the command of --qc 
	 */
	public boolean pQC;
	
	/**
	 * user input imputation command by the command of --impute 
	 */
	public boolean pImpute;
	
	/**
	 * user input Meta analysis command by the command of --meta 
	 */
	public boolean pMeta;
	
	
	/**
	 * the command of --noimpute: choice to do qc or meta non-imputation for p-value  
	 */
	public boolean noimpute;
	
	/**
	 * True when every --gfile entry is the same string, path and type included.
	 */
	public boolean sameGenotypeFile;
	
	/**
	 * confidence filter for adjusting p-value signal states of SNP for association analysis  
	 */
	public double varianceFilter;
	
	/**
	 * r2 threshold to ignore weak correlation between SNPs for association analysis
	 */
	public double weakCorrelationThreshold;
	
	/**
	 * SNP window size for analysis 
	 */
	public int windowSize;
	
	/**
	 * SNP window bp length for analysis 
	 */
	public int windowLen;
	
	/**
	 * the correspondence between the public database name and their downloaded url
	 */
	public Map PUBDB_URL_MAP;
	
	/*
	 * List of URLs to download
	 */
	public List downloadList;
	
	/**
	 *    the path of pre-downloaded resources
	 */
    public String resourceFolder;
    
    /**
     *   thread number for data processing
     */
    public int threadNum;
    
    /**
     * Default text taken as a missing p-value unless --missing-p is given.
     */
    public  String missingPValueLabel; 

    /** *************************************************************************
	 * findOptionIndex
	  ************************************************************************** */
	private int findOptionIndex(String key) {
		// Returns the first position whose token equals key exactly, or -1; callers read the value
		// at index+1, so a flag that needs a value must not be the last token.
		int index = -1;
		for (int k = 0; k < optionCount; k++) {
			if (optionTokens[k].equals(key)) {
				index = k;
				break;
			}
		} // End for ()
		return index;
	} // End findOptionIndex( )

	/**
	 * *************************************************************************
	 * indexInList
	 ************************************************************************** */
	private int indexInList(List list, String item) {
		// Case-sensitive linear search over a list of Strings; returns the first matching position
		// or -1.
		int index = -1;
		int size = list.size();
		for (int k = 0; k < size; k++) {
			if (((String) list.get(k)).equals(item)) {
				index = k;
				break;
			}
		} // End for ()
		return index;
	} // End indexInList( )

	// ************************************************************************
	// Default Constructor
	// ************************************************************************
	public Options() {
		command=null;
		regions=null;
		resultFileNameList=null;
		errorRate=0.05 ;
		pvalueFileNameList=null;
		genotypeFileList=null;
		pvalueMarkerList=null;
		pvalueIndexList=null;
		sampleSizeList=null;
		chromMarker=null;
		IDMarker=null;
		positionMarker=null;
		chromIndex = 0;
		markerIDIndex=1;
		markerPositionIndex=2;
		mafThreshold = 0.03;
		pQC = false;
		pImpute=false;
		pMeta = false;
		noimpute = false;
		sameGenotypeFile = false;
		varianceFilter = 0.7;
		weakCorrelationThreshold = 0.1;
		windowSize = 10;
		windowLen = 1500000;
		// Maps a reference panel name to its path relative to the resource location; _CHROM_ is a
		// placeholder that parseOptions replaces once per chromosome.
		PUBDB_URL_MAP=new HashMap();
		PUBDB_URL_MAP.put("hapmap2.r22.ceu.hg19", "hapmap/hapmap2.r22.ceu.hg19.tar");
		PUBDB_URL_MAP.put("hapmap2.r22.chbjpt.hg19", "hapmap/hapmap2.r22.chbjpt.hg19.tar");
		PUBDB_URL_MAP.put("hapmap2.r22.yri.hg19", "hapmap/hapmap2.r22.yri.hg19.tar");
		PUBDB_URL_MAP.put("hapmap3.r2.ceu.hg19", "hapmap/hapmap3.r2.ceu.hg19.tar");
		PUBDB_URL_MAP.put("hapmap3.r2.chbjpt.hg19", "hapmap/hapmap3.r2.chbjpt.hg19.tar");
		PUBDB_URL_MAP.put("hapmap3.r2.mex.hg19", "hapmap/hapmap3.r2.mex.hg19.tar");
		PUBDB_URL_MAP.put("hapmap3.r2.tsi.hg19", "hapmap/hapmap3.r2.tsi.hg19.tar");
		PUBDB_URL_MAP.put("hapmap3.r2.yri.hg19", "hapmap/hapmap3.r2.yri.hg19.tar");
		PUBDB_URL_MAP.put("1kg.phase1.v3.asn.hg19", "1kg/p1v3/ASN/1kg.phase1.v3.shapeit2.asn.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase1.v3.eur.hg19", "1kg/p1v3/EUR/1kg.phase1.v3.shapeit2.eur.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase1.v3.afr.hg19", "1kg/p1v3/AFR/1kg.phase1.v3.shapeit2.afr.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase1.v3.amr.hg19", "1kg/p1v3/AMR/1kg.phase1.v3.shapeit2.amr.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase3.v5.eas.hg19", "1kg/p3v5/EAS/1kg.phase3.v5.shapeit2.eas.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase3.v5.sas.hg19", "1kg/p3v5/SAS/1kg.phase3.v5.shapeit2.sas.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase3.v5.eur.hg19", "1kg/p3v5/EUR/1kg.phase3.v5.shapeit2.eur.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase3.v5.afr.hg19", "1kg/p3v5/AFR/1kg.phase3.v5.shapeit2.afr.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase3.v5.amr.hg19", "1kg/p3v5/AMR/1kg.phase3.v5.shapeit2.amr.hg19.chr_CHROM_.vcf.gz");
		PUBDB_URL_MAP.put("1kg.phase1.v3.all.hg19", "1kg/p1v3/ALL/1kg.phase1.v3.shapeit2.all.hg19.chr_CHROM_.vcf.gz");
		
		downloadList = new ArrayList();
		
		resourceFolder = null;
		
		threadNum = 1;
	
		// The lists start empty so parseOptions can append to them.
		pvalueFileNameList = new ArrayList();
		headerList = new ArrayList();
		pvalueMarkerList = new ArrayList();
		pvalueIndexList = new ArrayList();
		genotypeFileList = new ArrayList();
		sampleSizeList = new ArrayList();
		resultFileNameList = new ArrayList();
		
		missingPValueLabel = "NA";
	} // End default constructor

	// ************************************************************************
	// Support functions
	// ************************************************************************
	
	public void getResourceFolder(StringBuilder buf){
		// Leaves resourceFolder null when --resource is absent.
		int index = findOptionIndex("--resource");
		if(index>=0){
		   resourceFolder = optionTokens[index+1];
		   buf.append("--resource"); buf.append(' '); buf.append(resourceFolder);buf.append('\n');
		}	
	}
	
	public boolean noWebCheck(){
		int index = findOptionIndex("--no-web");
		if(index>=0){
		   return true;
		}	
		return false;
	}

	public boolean parseOptions(StringBuilder buf) throws Exception{
		
		// A non-integer value makes Integer.parseInt throw NumberFormatException.
		int thread_index = findOptionIndex("--nt");
		if(thread_index>=0){
			threadNum = Integer.parseInt(optionTokens[thread_index+1]);
			buf.append("--nt"); buf.append(' '); buf.append(threadNum);buf.append('\n');
		}	

		// The modes are checked in the order --impute, --qc, --meta; the second one found throws,
		// since command is already set.
		int pImputeIndex = findOptionIndex("--impute");
		if(pImputeIndex>=0){
			if(command!=null){
				String msg = "You cannot use "+command+" and --impute at the same time!";
				throw new Exception(msg);
			}else{
				command = "--impute";
				buf.append("--impute"); buf.append('\n');
				pImpute=true;
			}
		}else{
			pImpute=false;
		}
	
		int qcIndex = findOptionIndex("--qc");
		if(qcIndex>=0){
			if(command!=null){
				String msg = "You cannot use "+command+" and --qc at the same time!";
				throw new Exception(msg);
			}else{
				command = "--qc";
				buf.append("--qc"); buf.append('\n');
				pQC=true;
			}
		}else{
			pQC=false;
		}
		
		int metaIndex = findOptionIndex("--meta");
		if(metaIndex>=0){
			if(command!=null){
				String msg = "You cannot use "+command+" and --meta at the same time!";
				throw new Exception(msg);
			}else{
				command = "--meta";
				buf.append("--meta"); buf.append('\n');
				pMeta=true;
			}
		}else{
			pMeta=false;
		}
		
		int noimpIndex = findOptionIndex("--noimpute");
		if(noimpIndex>=0){
			buf.append("--noimpute");buf.append('\n');
			noimpute=true;
		}else{
			noimpute=false;
		}
	
		// Reached only when none of the three modes was given.
		if(command==null)
			throw new Exception("No function command, You can specify it by  --impute or --qc or --meta !");
		
		int index = findOptionIndex("--pfile");
		if(index>=0){
			  buf.append("--pfile");buf.append(' ');buf.append(optionTokens[index+1]);buf.append('\n');
				// Names are split on commas only, so the value must contain no spaces.
				pvalueFileNameList.addAll(Arrays.asList(optionTokens[index+1].split(",")));
				/*
				 * read the header line of each pvalue file
				 */
				for(int k=0; k<pvalueFileNameList.size(); k++){
					LineReader reader=null;
					File pfile=new File((String)pvalueFileNameList.get(k));
					// Both .zip and .gz go through CompressedFileReader and any other existing
					// file is read as text; a missing file stops parsing with its canonical path.
					if(pfile.exists() && pfile.getName().endsWith(".zip")){
						reader = new CompressedFileReader(pfile);
					}else if(pfile.exists() && pfile.getName().endsWith(".gz")){
						reader = new CompressedFileReader(pfile);
					}else if (pfile.exists()) {
						reader = new AsciiLineReader(pfile);
					} else {
						throw new Exception("No pvalue file: " + pfile.getCanonicalPath());
					}
					
					// Only the header line is kept; it is used below to find columns by name.
					headerList.add(reader.readLine());
					
					reader.close();
				}

		}else{
			String msg = "No --pfile option to get input p-values";
			throw new Exception (msg);
			
		}
		
	    /*
	     * Specify the reference path or genotype file, it is required
	      */
		int genotype_index = findOptionIndex("--gfile");
		if(genotype_index>=0){
			   buf.append("--gfile");buf.append(' ');buf.append(optionTokens[genotype_index+1]);buf.append('\n');
			   String[] gfiles = optionTokens[genotype_index+1].split(",");
			   Map gfilesSet = new HashMap();
			   // Fewer genotype entries than p-value files throws; extra entries are accepted and
			   // still loaded.
			   if(gfiles.length < pvalueFileNameList.size()){
				   throw new Exception("Not enough genotpye files of --gfile option. [Each pvalue file has mapped with one genotype file]");
			   } 
			   for(int k=0; k<gfiles.length; k++){
				   if(gfiles[k].indexOf("::")<0) throw new Exception("--gfile option have to include file name and file type seperated by colon eg, --gfile path/to/file1::vcf,path/to/file2::plink");
				   // The set is keyed by the whole entry, so one key means all entries are
				   // identical.
				   gfilesSet.put(gfiles[k], (byte) 0);
				   String[] s = gfiles[k].split("::");
				   if(s[1].equals("vcf")){
					  // A vcf entry that names a known panel queues downloads. With _CHROM_, one
					  // path is queued for each of CHROM_NAMES[0..22], so 23 entries. For example,
					  // hapmap2.r22.ceu.hg19::vcf queues hapmap/hapmap2.r22.ceu.hg19.tar and loads
					  // RESOURCE_PATH + hapmap/hapmap2.r22.ceu.hg19.chr_CHROM_.vcf.gz. Unknown
					  // names are taken as local vcf paths.
					  String pub = (String) PUBDB_URL_MAP.get(s[0]);
					  if(pub!=null){
					     if(pub.indexOf("_CHROM_")>=0){
					    	 for(int m=0; m<23; m++){
					    		 downloadList.add(pub.replaceAll("_CHROM_", CHROM_NAMES[m]));
					    	 }
					     }else
					       downloadList.add(pub);
					     if(pub.startsWith("hapmap")){
						   GenotypeFile genotypefile = new GenotypeFile(GlobalManager.RESOURCE_PATH+"hapmap/"+s[0]+".chr_CHROM_.vcf.gz", "--vcf");
			   		       genotypeFileList.add(genotypefile);
			   		       }
			   		       else{
			   		    	  GenotypeFile genotypefile = new GenotypeFile(GlobalManager.RESOURCE_PATH+pub, "--vcf");
				   		      genotypeFileList.add(genotypefile); 
			   		       }
					  }else{
					     GenotypeFile genotypefile = new GenotypeFile(s[0], "--vcf");
		   		         genotypeFileList.add(genotypefile);
					  }
				   }else if(s[1].equals("plink")) {
					   GenotypeFile genotypefile = new GenotypeFile(s[0], "--plink");
	   		           genotypeFileList.add(genotypefile);
				   }else{
					   throw new Exception("--gfile option have to include file name and file type seperated by colon eg, --gfile path/to/file1::vcf,path/to/file2::plink");
				   }
			   }
			   if(gfilesSet.size()==1) sameGenotypeFile=true;
		}else{
			String msg = "No --gfile option to specify the reference genotypes!";
			throw new Exception(msg);
		}
		
		/*
		 * Specify the pvalue column, if none, then the p-value column index defaults to 3
		 */
		String header = null;
		int pvalueNameIndex = findOptionIndex("--p-col");
		// With --p-col, names are resolved to indexes in the header loop below. Without it, every
		// file uses column 3 and no column names are checked.
		if(pvalueNameIndex>=0){
			buf.append("--p-col");buf.append(' ');buf.append(optionTokens[pvalueNameIndex+1]);buf.append('\n');
			String[] pvalue_column_name = optionTokens[pvalueNameIndex+1].split(",");
            pvalueMarkerList.addAll(Arrays.asList(pvalue_column_name));
            if(pvalueMarkerList.size()!=pvalueFileNameList.size()){
            	throw new Exception("The --p-col option must have the same number of values as the p-value files!!!");
            }
		}else{
			header = "No --p-col option to get p-value column number in the p-value file";
			pvalueIndexList = new ArrayList();
			for(int k=0; k<pvalueFileNameList.size(); k++){
				pvalueIndexList.add(3);
			}
		}
		
		/*
		 * Specify the sample size, this tag works for weighting p-values by sample size
		 */
		if(command!=null && command.equals("--meta")){
			int sampleSizeIndex = findOptionIndex("--size");
			if(sampleSizeIndex>=0){
				buf.append("--size");buf.append(' ');buf.append(optionTokens[sampleSizeIndex+1]);buf.append('\n');
				// The number of --size items is not compared with the number of p-value files.
				String[] d = optionTokens[sampleSizeIndex+1].split(",");
                for(int k=0; k<d.length; k++){
                	double ss = 0;
                	if(d[k].indexOf(':')>=0){
	                	String[] e = d[k].split(":");
	                	int s1 = Integer.parseInt(e[0]);
	                	int s2 = Integer.parseInt(e[1]);
	                	ss = 4.0/(1.0/s1+1.0/s2);
                	}else{
                		ss = Integer.parseInt(d[k]);
                	}
                	sampleSizeList.add(Math.sqrt(ss));
                }
			}else{
				// Without --size, each file gets weight 1.0, which becomes 1/n after normalizing.
				header = "No --size option as sample size to weight p-value for meta analysis";
				if(findOptionIndex("--meta")>=0){
					if(sampleSizeList==null || sampleSizeList.isEmpty()){
						for(int k=0; k<pvalueFileNameList.size(); k++){
							sampleSizeList.add(1.0);
						}
					}
				}
			}
			/*
			 * normalizing sample size weights to have sum 1
			 */
			double totalWeight=0;
			// Divides each weight by their sum. For example, sizes 100 and 400 give roots 10 and
			// 20 and weights 1/3 and 2/3.
			for(int k=0;k<sampleSizeList.size(); k++){
				totalWeight = totalWeight + (Double)sampleSizeList.get(k);
			}
			for(int k=0;k<sampleSizeList.size(); k++){
				sampleSizeList.set(k, (Double)sampleSizeList.get(k)/totalWeight);
			}
		}

		/*
		 * Specify the column name of chromosome information 
		 */
		int chrom_index = findOptionIndex("--chrom-col");
		// The chromosome, marker and position names are only recorded here; they are checked
		// against headers in the loop below.
		if(chrom_index>=0){
			chromMarker = optionTokens[chrom_index+1];
			 buf.append("--chrom-col");buf.append(' ');buf.append(chromMarker);buf.append('\n');
		}else{
			header = "No --chrom-col option to get chromosome column number in the p-value file";
		}
		
		/*
		 * Specify the column name of SNP ID in the p-value file
		 */
		int marker_index = findOptionIndex("--marker-col");
		if(marker_index>=0){
			IDMarker = optionTokens[marker_index+1];
			 buf.append("--marker-col");buf.append(' ');buf.append(IDMarker);buf.append('\n');
		}else{
			header = "No --marker-col option to get marker name  in the p-value file";
		}
		
		/*
		 * Specify the column name of SNP position in the p-value file
		 */
		int posCol_index=findOptionIndex("--position-col");
		if(posCol_index>=0){
			positionMarker = optionTokens[posCol_index+1];
			 buf.append("--position-col");buf.append(' ');buf.append(positionMarker);buf.append('\n');
		}else{
			header = "No --position-col option to get marker position column number in the p-value file";
		}
		
		/*
		 * Check if the given information valid in the input p-value file 
		 */
		for(int k=0; k<pvalueMarkerList.size(); k++){
			// Runs once per --p-col name and splits the header on whitespace. It appends one
			// p-value index per file in file order. chromIndex, markerIDIndex and
			// markerPositionIndex are single values, so the last file's positions are the ones
			// kept.
			StringTokenizer tokenizer=new StringTokenizer((String)headerList.get(k));
			List names = new ArrayList();
			while(tokenizer.hasMoreTokens()){
				String column_label=tokenizer.nextToken();
				names.add(column_label);
			}
			
			String pvalue_label=(String)pvalueMarkerList.get(k);
			int pvalue_index=indexInList(names,pvalue_label);
			if(pvalue_index<0)
				throw new Exception("No p-value name: "+pvalue_label+" in"+pvalueFileNameList.get(k)+" p-value file");
			else{
				pvalueIndexList.add(pvalue_index);
			}
			
			if(chromMarker!=null){
				int chrom_index_k=indexInList(names, chromMarker);
				if(chrom_index_k<0)
					throw new Exception("No chromosome name: "+chromMarker+" in "+pvalueFileNameList.get(k)+" p-value file");
				else{
					chromIndex = chrom_index_k;
				}
			}
			
			if(IDMarker!=null){
				int marker_index_i=indexInList(names, IDMarker);
				if(marker_index_i<0)
					throw new Exception("No marker name: "+IDMarker+" in "+pvalueFileNameList.get(k)+" p-value file");
				else{
					markerIDIndex = marker_index_i;
				}
			}
			
			if(positionMarker!=null){
				int pos_index_i=indexInList(names, positionMarker);
				if(pos_index_i<0)
					throw new Exception("No position name: "+positionMarker+" in"+pvalueFileNameList.get(k)+" p-value file");
				else{
				    markerPositionIndex = pos_index_i;
				}
			}
		}
		
		
		index = findOptionIndex("--missing-p");
		if(index>=0){
			this.missingPValueLabel= optionTokens[index+1];
			  buf.append("--missing-p");buf.append(' ');buf.append(missingPValueLabel);buf.append('\n');
		}else{
			header = "No --missing-p option to get p-value column number in the p-value file";
		}
		
		// --gfile is required earlier, so the default-MAF hint is always printed when --maf is
		// absent.
		index = findOptionIndex("--maf");
		if(index>=0){
			mafThreshold = Double.parseDouble(optionTokens[index+1]);
			  buf.append("--maf");buf.append(' ');buf.append(mafThreshold);buf.append('\n');
		}else{
			if(findOptionIndex("--gfile")>=0 || findOptionIndex("--linkage-file")>=0){
				 header = "To set minimal minor allele frequencies, please set --maf x tag. The default is --maf "+this.mafThreshold+".";
				 System.out.println(header);
			}
		}
		
		index = findOptionIndex("--conf-filter");
		// The given confidence is echoed as typed but stored as its complement; 0.9 becomes 0.1.
		// The 0.7 default is used as is.
		if(index>=0){
			varianceFilter = Double.parseDouble(optionTokens[index+1]);
			buf.append("--conf-filter");buf.append(' ');buf.append(varianceFilter);buf.append('\n');
			varianceFilter = 1-varianceFilter;
		}
		
		index = findOptionIndex("--window-len");
		if(index>=0){
			// The echoed length is the full value, but half is stored by integer division: 1000000
			// becomes 500000 and 5 becomes 2. The 1500000 default is not halved.
			windowLen = Integer.parseInt(optionTokens[index+1]);
			buf.append("--window-len");buf.append(' ');buf.append(windowLen);buf.append('\n');
			windowLen = windowLen/2;
		}
		
		index = findOptionIndex("--window-size");
		if(index>=0){
			// Halved like --window-len; for example, 21 becomes 10, while the default 10 is kept
			// as is.
			windowSize = Integer.parseInt(optionTokens[index+1]);
			buf.append("--window-size");buf.append(' ');buf.append(windowSize);buf.append('\n');
			windowSize = windowSize/2;
		}
		
		index = findOptionIndex("--ignore-r2");
		if(index>=0){
			weakCorrelationThreshold = Double.parseDouble(optionTokens[index+1]);
			buf.append("--ignore-r2");buf.append(' ');buf.append(weakCorrelationThreshold);buf.append('\n');
		}
		
	   /*
		* Specify the chromosome range of processing data, the default range is whole genome
		* --regions: chr + number (:start-end)
		*/
		index = findOptionIndex("--genome");
		// --genome wins over --regions and selects the whole range of every chromosome.
		if(index>=0){
			this.regions = new HashMap();
			for(int k=0;k<CHROM_NAMES.length;k++){
				regions.put(CHROM_NAMES[k], new int[]{-9,-9});
			}
			buf.append("--genome");buf.append('\n');
		}else{
            index=findOptionIndex("--regions");
	    	// Each comma item drops its first three characters to form the key, so chr2 becomes 2.
	    	// A ranged item grows that chromosome's array by two and writes start and end into the
	    	// new slots. For example, chr2:1-5,chr2:10-20 gives {1,5,10,20}, and chr2,chr2:1-5
	    	// gives {-9,-9,1,5}. Any parse error is rethrown with the format help.
	    	if(index>=0){
				String formatHelp = "\nWrong --regions format, the correct one is like: --regions chr1,chr2:2323-34434,chr2:43455-345555";
				try{
					String s=optionTokens[index+1];
					buf.append("--regions");buf.append(' ');buf.append(s);buf.append('\n');
					String[] d =s.split(",");
					this.regions = new HashMap();
					for(int k=0; k<d.length; k++){
						d[k]=d[k].trim();
						int op = d[k].indexOf(':');
						if(op<0) {
							String chr = d[k].substring(3);
							regions.put(chr, new int[]{-9,-9});
							continue;
						}
						String chr = d[k].substring(0, d[k].indexOf(':')).substring(3);
						int[] s0= (int[]) regions.get(chr);
						int[] s1= null; 
						if(s0==null){
							 s0= new int[2];
						}else{
							s1 = new int[s0.length];
							System.arraycopy(s0, 0, s1, 0, s0.length);
							s0 = new int[s1.length+2];
							System.arraycopy(s1, 0, s0, 0, s1.length);
						}
						d[k]=d[k].substring(op+1);
						int po = d[k].indexOf("-");
						if(po>=0){
						   int start = Integer.parseInt(d[k].substring(0,po));
						   int end = Integer.parseInt(d[k].substring(po+1));
						   s0[s0.length-2] = start;
						   s0[s0.length-1] = end;
						   regions.put(chr, s0);
						}
					}
				}catch(Exception e){
					throw new Exception(e.toString()+"\n"+formatHelp);
				}
		    }else{
		    	// With neither flag, every chromosome is processed whole.
		    	this.regions = new HashMap();
				for(int k=0;k<CHROM_NAMES.length;k++){
					regions.put(CHROM_NAMES[k], new int[]{-9,-9});
				}
		    }
		}
		
		/*
		 * Specify the outfiles for saving result data
		 */
		
		int out_index = findOptionIndex("--out");
		if(out_index>=0){
			buf.append("--out");buf.append(' ');buf.append(optionTokens[out_index+1]);buf.append('\n');
			// If the comma count differs from the number of p-value files, meta and noimpute runs
			// keep the whole value as one name, and other non-impute runs throw. Matching counts,
			// and impute runs, split the value into names.
			if(Arrays.asList(optionTokens[out_index+1].split(",")).size()!=pvalueFileNameList.size() && !pImpute){
				if(pMeta){
					resultFileNameList.add(optionTokens[out_index+1]);
				}else if(noimpute){
					resultFileNameList.add(optionTokens[out_index+1]);
				}else{
					throw new Exception("No enough --out files to save result data of each pvalue file");
				}
			}else{
				resultFileNameList.addAll(Arrays.asList(optionTokens[out_index+1].split(",")));
			}
		}else{
			header = "No --out option to save result data!";
			// Without --out, results go under the single name pi.
			resultFileNameList.add("pi");
		}
		
		System.out.println("Effective settings :\n"+buf);
		return true;
    }
	
	public void readOptions(String path) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(path));
		String inputBuffer = "";

		List optionList = new ArrayList();
		// Skips blank lines and lines starting with //, cuts text after any later //, then splits
		// the rest on whitespace into tokens.
		while ((inputBuffer = br.readLine()) != null) {
			inputBuffer = inputBuffer.trim();
			if (inputBuffer.length() == 0)
				continue;
			if (inputBuffer.startsWith("//"))
				continue;
			int index = inputBuffer.indexOf("//");
			if (index >= 0) {
				inputBuffer = inputBuffer.substring(0, index);
			}

			StringTokenizer st = new StringTokenizer(inputBuffer);
			while (st.hasMoreTokens()) {
				optionList.add(st.nextToken().trim());
			}
		}

		br.close();
		optionCount = optionList.size();
		optionTokens = new String[optionCount];
		for (int k = 0; k < optionCount; k++) {
			optionTokens[k] = (String) optionList.get(k);
		}
	}
	
	public void readOptions(String[] args) {
		// Uses the command-line arguments directly as the token list, with no comment stripping.
		optionCount = args.length;
		optionTokens = new String[optionCount];
		System.arraycopy(args, 0, optionTokens, 0, optionCount);	
	}

} // End class Options
