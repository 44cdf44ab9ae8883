/*
 * Drives a run. Options come from the command line or from one options file, the resource folder
 * is fixed, missing panel files are downloaded unless web checks are off, and then one of three
 * modes runs. Impute and QC read each p-value file, keep the --regions ranges, and run one task
 * per chromosome on a thread pool, with listeners writing rows to a shared writer once a task
 * completes. Meta runs one MetaTask per chromosome in turn into a single file. Impute and meta end
 * with QQ plots saved as PNGs beside the results, and shown in a window when a display exists.
 */
package org.cyletix.pi;

import cern.colt.list.DoubleArrayList;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.cyletix.pi.controller.ImputeTask;
import org.cyletix.pi.controller.MetaTask;
import org.cyletix.pi.controller.PValueReader;
import org.cyletix.pi.controller.QCTask;
import org.cyletix.pi.controller.Task;
import org.cyletix.pi.entity.Options;
import org.cyletix.pi.entity.SNP;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The start of the program: reads the options, fetches the public panels that they name, and runs
 * --impute, --qc or --meta.
 */
public class PI implements Constants {

	/**
	 * Filled by run; every mode method reads it, so run must come first.
	 */
	Options options;

	/**
	 * Any failure is reported by its message alone and ends the process with status 1, so no stack
	 * trace is printed.
	 */
	public static void main(String[] args) {
		try {
			new PI().run(args);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	void run(String[] args) throws Exception {
		options = new Options();
		// a single argument naming a file holds the options
		if (args.length == 1 && new File(args[0]).isFile()) {
			options.readOptions(args[0]);
		} else {
			options.readOptions(args);
		}
		StringBuilder buf = new StringBuilder();
		// The resource folder is taken first, so RESOURCE_PATH holds it before parseOptions runs
		// and before download, which looks for every queued file under it; without --resource the
		// default folder stays.
		options.getResourceFolder(buf);
		if (options.resourceFolder != null) {
			GlobalManager.RESOURCE_PATH = options.resourceFolder + File.separator;
		}
		options.parseOptions(buf);
		// Skipped with --no-web, and then no request is made even when the address property is
		// set.
		if (!options.noWebCheck()) {
			download();
		}
		// --impute wins over --qc in this choice, and a run with neither is treated as meta.
		if (options.pImpute) {
			impute();
		} else if (options.pQC) {
			qc();
		} else {
			meta();
		}
	}

	/**
	 * Fetches each queued panel file that is not yet under RESOURCE_PATH and unpacks a .tar in its
	 * own folder.
	 */
	private void download() throws Exception {
		// Queued paths are relative and joined to RESOURCE_PATH as they are; a file already
		// present is never fetched again, so a second run makes no requests.
		for (Object path : options.downloadList) {
			File file = new File(GlobalManager.RESOURCE_PATH + path);
			if (file.exists()) {
				continue;
			}
			String url = GlobalManager.getPanelURL();
			// With no address set, the first missing file ends the run with a message naming where
			// the file was expected and the property to set.
			if (url == null) {
				throw new Exception("No " + file.getCanonicalPath() + ": put it there, or set the panels' address with -D"
						+ GlobalManager.PANEL_URL_PROPERTY + "=<url> to download it");
			}
			file.getParentFile().mkdirs();
			System.out.println("Downloading " + url + path);
			try (InputStream in = new URL(url + path).openStream()) {
				Files.copy(in, file.toPath());
			}
			// Each regular entry of a .tar is written into the tar's own folder under its base
			// name, which drops any folders in the entry name and replaces earlier copies; the
			// .tar itself stays, so later runs do not fetch it again.
			if (file.getName().endsWith(".tar")) {
				try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(file))) {
					for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
						if (entry.isFile()) {
							File target = new File(file.getParentFile(), new File(entry.getName()).getName());
							Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes one result file, one count line and one QQ plot per p-value file; counts holds
	 * observed, imputed and --conf-filter rejections in that order, as the listeners fill them.
	 */
	private void impute() throws Exception {
		List plots = new ArrayList();
		for (int k = 0; k < options.pvalueFileNameList.size(); k++) {
			String out = resultFileName(k);
			BufferedWriter writer = new BufferedWriter(new FileWriter(out));
			writer.write("chromosome\tmarker\tposition\ttype\tquality\tp\n");
			int[] counts = new int[3];
			DoubleArrayList pValues = new DoubleArrayList();
			DoubleArrayList imputedPValues = new DoubleArrayList();
			runPerChromosome(k, writer, false, counts, pValues, imputedPValues);
			// Closed only after runPerChromosome has waited for every chromosome task, so all
			// listener writes and list additions are done before the plot is drawn.
			writer.close();
			System.out.println(counts[0] + " observed and " + counts[1] + " imputed p-values are written to " + out
					+ "; " + counts[2] + " imputed p-values are rejected by --conf-filter.");
			plots.add(qqPlot(out, new DoubleArrayList[] { pValues, imputedPValues },
					new String[] { "observed", "imputed" }));
		}
		showPlots(plots);
	}

	private void qc() throws Exception {
		for (int k = 0; k < options.pvalueFileNameList.size(); k++) {
			String out = resultFileName(k);
			BufferedWriter writer = new BufferedWriter(new FileWriter(out));
			// The QC header repeats the p-value file's own header tokens, so the added columns
			// shift with its width; with four header columns, pValueProb is column 6.
			StringTokenizer header = new StringTokenizer((String) options.headerList.get(k));
			while (header.hasMoreTokens()) {
				writer.write(header.nextToken() + "\t");
			}
			writer.write("imputed_p\tquality\tpValueProb\n");
			runPerChromosome(k, writer, true, null, null, null);
			writer.close();
			System.out.println("QC results are written to " + out);
		}
	}

	private void meta() throws Exception {
		// Meta writes one file, under the first --out name, whatever the number of studies.
		String out = (String) options.resultFileNameList.get(0);
		int studyCount = options.pvalueFileNameList.size();
		BufferedWriter writer = new BufferedWriter(new FileWriter(out));
		writer.write("chromosome\tmarker\tposition");
		// one p-value list per study, then the meta p-values
		DoubleArrayList[] pValues = new DoubleArrayList[studyCount + 1];
		String[] names = new String[studyCount + 1];
		for (int k = 0; k < studyCount; k++) {
			// With two studies the header is chromosome, marker, position, type1, quality1, p1,
			// type2, quality2, p2, meta_p, q_p, I2, so meta_p is column 9.
			writer.write("\ttype" + (k + 1) + "\tquality" + (k + 1) + "\tp" + (k + 1));
			pValues[k] = new DoubleArrayList();
			names[k] = "study " + (k + 1);
		}
		writer.write("\tmeta_p\tq_p\tI2\n");
		pValues[studyCount] = new DoubleArrayList();
		names[studyCount] = "meta";
		// Chromosomes run one after another on this thread through call(); each MetaTask gets
		// threadNum for its own work, and only chromosomes named by --regions are run.
		for (int c = 0; c < CHROM_NAMES.length; c++) {
			if (!options.regions.containsKey(CHROM_NAMES[c])) {
				continue;
			}
			List results = new ArrayList();
			MetaTask task = new MetaTask(options.threadNum, CHROM_NAMES[c], c, options, results, writer);
			task.addTaskListener(new MetaSnpWriteTask(this, writer, results, CHROM_NAMES[c], studyCount, pValues,
					pValues[studyCount]));
			System.out.println(task.call());
		}
		writer.close();
		List plots = new ArrayList();
		plots.add(qqPlot(out, pValues, names));
		showPlots(plots);
	}

	/**
	 * Runs an ImputeTask, or a QCTask, on each chromosome of p-value file k that --regions names
	 * and that has at least two SNPs in its ranges.
	 */
	private void runPerChromosome(int k, BufferedWriter writer, boolean qc, int[] counts, DoubleArrayList pValues,
			DoubleArrayList imputedPValues) throws Exception {
		// maps holds one position-keyed map per CHROM_NAMES index, so the loop below uses c for
		// both the name and the map.
		PValueReader reader = new PValueReader((String) options.pvalueFileNameList.get(k), options.chromIndex,
				options.markerIDIndex, options.markerPositionIndex, (Integer) options.pvalueIndexList.get(k),
				options.missingPValueLabel);
		List maps = reader.readMarkerPValuesSingleTestPerColumn();
		ExecutorService executor = Executors.newFixedThreadPool(options.threadNum);
		CompletionService service = new ExecutorCompletionService(executor);
		int count = 0;
		for (int c = 0; c < CHROM_NAMES.length; c++) {
			int[] region = (int[]) options.regions.get(CHROM_NAMES[c]);
			Map map = (Map) maps.get(c);
			if (region == null) {
				continue;
			}
			// Out-of-range positions are removed from the map itself, before the task sees it.
			map.keySet().removeIf(position -> !inRegion(region, (Integer) position));
			// A chromosome with fewer than two SNPs left in range is skipped and gets no rows.
			if (map.size() < 2) {
				continue;
			}
			List snps = new ArrayList();
			Task task;
			if (qc) {
				task = new QCTask(k, CHROM_NAMES[c], options, map, snps, writer);
				task.addTaskListener(new SnpInfoWriteTask(this, writer, snps));
			} else {
				task = new ImputeTask(k, CHROM_NAMES[c], options, map, snps, writer);
				// reference variants outside the ranges are left out of the result
				task.addTaskListener(() -> snps.removeIf(s -> !inRegion(region, ((SNP) s).getPhysicalPosition())));
				// Listeners run in the order added, so the summary sees only SNPs inside the
				// ranges; swapping the two would count and write the out-of-range reference
				// variants.
				task.addTaskListener(new SnpSummaryTask(this, snps, counts, imputedPValues, pValues, writer,
						CHROM_NAMES[c]));
			}
			// Every task goes to the pool at once; count records the submissions so that the loop
			// below takes exactly that many results.
			service.submit((Callable) task);
			count++;
		}
		for (int i = 0; i < count; i++) {
			// Results arrive in completion order, not chromosome order, and get() rethrows a
			// task's failure as an ExecutionException.
			System.out.println(service.take().get());
		}
		executor.shutdown();
	}

	/**
	 * Whether the position lies in one of the start,end pairs of the region; {-9,-9} stands for
	 * the whole chromosome.
	 */
	static boolean inRegion(int[] region, int position) {
		if (region[0] == -9) {
			return true;
		}
		// Pairs are inclusive at both ends: with {1500, 3500, 5500, 6500}, positions 3000 and 6500
		// are in and 4000 is out. A trailing unpaired value is never read.
		for (int i = 0; i + 1 < region.length; i += 2) {
			if (position >= region[i] && position <= region[i + 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The result file of p-value file k; files beyond the names of --out get the last name with
	 * their index appended.
	 */
	private String resultFileName(int k) {
		List names = options.resultFileNameList;
		// With --out out.txt and two p-value files, file 0 writes out.txt and file 1 writes
		// out.txt.1.
		return k < names.size() ? (String) names.get(k) : names.get(names.size() - 1) + "." + k;
	}

	/**
	 * Writes a QQ plot of the p-value lists, one series a list, as a PNG named after the result
	 * file.
	 */
	private File qqPlot(String resultFile, DoubleArrayList[] pValueLists, String[] names) throws IOException {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int i = 0; i < pValueLists.length; i++) {
			XYSeries series = new XYSeries(names[i]);
			// Sorting a copy leaves the caller's list in its order.
			DoubleArrayList sorted = pValueLists[i].copy();
			sorted.sort();
			int n = sorted.size();
			for (int j = 0; j < n; j++) {
				// Expected quantiles are (j + 0.5) / n, so four p-values sit at 0.125, 0.375,
				// 0.625 and 0.875, about x = 0.90, 0.43, 0.20 and 0.06, with the smallest p paired
				// with the largest x; a p of 0 is raised to Double.MIN_VALUE, so y stays finite,
				// near 323.3.
				series.add(-Math.log10((j + 0.5) / n), -Math.log10(Math.max(sorted.getQuick(j), Double.MIN_VALUE)));
			}
			dataset.addSeries(series);
		}
		JFreeChart chart = ChartFactory.createScatterPlot("QQ plot of " + new File(resultFile).getName(),
				"expected -log10(p)", "observed -log10(p)", dataset);
		File png = new File(resultFile + ".png");
		// 550 by 550 pixels, the size the plot test checks.
		ChartUtils.saveChartAsPNG(png, chart, 550, 550);
		return png;
	}

	private void showPlots(List plots) {
		// Without a display, as in tests or on servers, only the PNG files remain; the window is
		// built on the event thread.
		if (!GraphicsEnvironment.isHeadless()) {
			EventQueue.invokeLater(new PlotShowTask(this, (File[]) plots.toArray(new File[0])));
		}
	}
}
