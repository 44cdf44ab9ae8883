/*
 * Runs PI end to end on small generated inputs in a temporary folder and checks the written
 * tables. The tests cover imputation from VCF, PLINK and downloaded panels, QC flags,
 * meta-analysis with and without imputation, options files, regions, option errors and the
 * download rules. Helpers build files through TestData, call run directly so failures arrive as
 * exceptions rather than an exit, and read results back as rows keyed by their first two columns
 * joined with a colon, header included. Tests that serve panels set the global address property
 * and clear it again.
 */
package org.cyletix.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.jet.stat.Probability;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PITest {

	/**
	 * A fresh folder for each test, so names such as p.txt and out.txt can repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** rsA with a small p, rsC, rsD and rsF observed; rsB and rsE, in LD with rsA, left out */
	static final Object[] OBSERVED = { 1, 0, "1e-10", 1, 2, "0.5", 1, 3, "0.3", 1, 5, "0.45" };

	File file(String name, String text) throws Exception {
		return TestData.write(tmp.newFile(name), text);
	}

	/**
	 * The output path must be the last argument, since that file is read back; run is called
	 * instead of main so that errors reach the test.
	 */
	Map<String, String[]> run(String... args) throws Exception {
		new PI().run(args);
		return TestData.rows(new File(args[args.length - 1]));
	}

	String out() {
		return new File(tmp.getRoot(), "out.txt").getPath();
	}

	/**
	 * In the impute table, columns 3, 4 and 5 are type, quality and p.
	 */
	static void assertImputed(String[] row) {
		assertEquals("I", row[3]);
		assertTrue(Double.parseDouble(row[4]) > 0.5);
		assertTrue(Double.parseDouble(row[5]) < 1e-6);
	}

	@Test
	public void imputeWithVcfPerChromosome() throws Exception {
		file("ref.chr1.vcf", TestData.vcf("1"));
		file("ref.chr2.vcf", TestData.vcf("chr2"));
		// pvalues takes triples of chromosome, SNP index and p-value; chromosome 1 gets the four
		// SNPs of OBSERVED, and chromosome 2 gets rsA and rsD.
		File p = file("p.txt", TestData.pvalues(1, 0, "1e-10", 1, 2, "0.5", 1, 3, "0.3", 1, 5, "0.45", 2, 0, "1e-10", 2, 3, "0.3"));
		// ref.chr_CHROM_.vcf stands for both per-chromosome files; chromosome 2's file names its
		// chromosome chr2, which chromName strips.
		Map<String, String[]> rows = run("--impute", "--pfile", p.getPath(), "--gfile",
				new File(tmp.getRoot(), "ref.chr_CHROM_.vcf").getPath() + "::vcf", "--nt", "2", "--out", out());
		assertEquals("G", rows.get("1:rsA")[3]);
		assertEquals(1e-10, Double.parseDouble(rows.get("1:rsA")[5]), 0);
		assertImputed(rows.get("1:rsB"));
		assertImputed(rows.get("1:rsE"));
		assertImputed(rows.get("2:rsB"));
		// the header, six SNPs on chromosome 1, and on 2 rsA, rsD and the imputed rsB and rsE
		assertEquals(1 + 6 + 4, rows.size());
	}

	@Test
	public void imputeWithPlink() throws Exception {
		String prefix = TestData.plink(tmp.getRoot(), "ref");
		File p = file("p.txt", TestData.pvalues(OBSERVED));
		Map<String, String[]> rows = run("--impute", "--pfile", p.getPath(), "--gfile", prefix + "::plink", "--out", out());
		assertEquals("G", rows.get("1:rsF")[3]);
		assertImputed(rows.get("1:rsB"));
		assertImputed(rows.get("1:rsE"));
	}

	@Test
	public void imputeWritesQQPlot() throws Exception {
		file("ref.vcf", TestData.vcf("1"));
		File p = file("p.txt", TestData.pvalues(OBSERVED));
		run("--impute", "--pfile", p.getPath(), "--gfile", new File(tmp.getRoot(), "ref.vcf") + "::vcf", "--out", out());
		// qqPlot names the PNG after the result file.
		BufferedImage image = ImageIO.read(new File(out() + ".png"));
		assertEquals(550, image.getWidth());
		assertEquals(550, image.getHeight());
		// Samples a 110 by 110 grid of pixels 5 apart; more than 100 differing from the corner
		// shows that the chart was drawn and is not blank.
		int first = image.getRGB(0, 0), differing = 0;
		for (int x = 0; x < 550; x += 5) {
			for (int y = 0; y < 550; y += 5) {
				differing += image.getRGB(x, y) != first ? 1 : 0;
			}
		}
		assertTrue(differing > 100);
	}

	@Test
	public void qcFlagsPValueAtOddsWithNeighbours() throws Exception {
		file("ref.vcf", TestData.vcf("1"));
		// rsE is in LD with rsA and rsB, which have small p-values, but has a large one
		File p = file("p.txt", TestData.pvalues(1, 0, "1e-10", 1, 1, "1e-9", 1, 2, "0.5", 1, 3, "0.3", 1, 4, "0.6", 1, 5, "0.45"));
		Map<String, String[]> rows = run("--qc", "--pfile", p.getPath(), "--gfile", new File(tmp.getRoot(), "ref.vcf") + "::vcf", "--out", out());
		// With a four-column p-value file, the QC header puts pValueProb at column 6, after
		// imputed_p and quality.
		assertEquals("pValueProb", rows.get("CHR:SNP")[6]);
		double outlier = Double.parseDouble(rows.get("1:rsE")[6]);
		assertTrue(outlier < 1e-6);
		assertTrue(Double.parseDouble(rows.get("1:rsC")[6]) > 0.1);
		assertTrue(Double.parseDouble(rows.get("1:rsF")[6]) > 0.1);
	}

	@Test
	public void metaWithoutImputationWeightsStudies() throws Exception {
		File p1 = file("p1.txt", TestData.pvalues(1, 0, "0.01", 1, 2, "0.5", 1, 5, "0.45"));
		File p2 = file("p2.txt", TestData.pvalues(1, 0, "0.01", 1, 2, "0.4"));
		// 1000 cases and 1000 controls weigh as much as 2000 samples
		Map<String, String[]> rows = run("--meta", "--noimpute", "--pfile", p1 + "," + p2, "--gfile", "ref.vcf::vcf,ref.vcf::vcf",
				"--size", "1000:1000,2000", "--out", out());
		String[] a = rows.get("1:rsA");
		double z = -Probability.normalInverse(0.01);
		// The expected value combines the two equal z-scores as (z + z) / √2 = z√2, about 3.29, so
		// meta_p is near 5e-4; identical studies give q_p 1 and I2 0 in columns 10 and 11.
		assertEquals(1 - Probability.normal(z * Math.sqrt(2)), Double.parseDouble(a[9]), 1e-9);
		assertEquals(1.0, Double.parseDouble(a[10]), 1e-9);
		assertEquals(0.0, Double.parseDouble(a[11]), 1e-9);
		// rsF, in study 1 only, keeps its p-value
		String[] f = rows.get("1:rsF");
		// Study 1's type and p, and study 2's type, which is '.' where rsF is absent; column 9
		// then keeps study 1's p-value.
		assertEquals("G 0.45 .", f[3] + " " + f[5] + " " + f[6]);
		assertEquals(0.45, Double.parseDouble(f[9]), 1e-9);
	}

	/** rsB, observed in study 1 only, is imputed for study 2 from rsA */
	void assertMetaImputes(String gfile2) throws Exception {
		File p1 = file("p1.txt", TestData.pvalues(1, 0, "1e-10", 1, 1, "1e-9", 1, 2, "0.5", 1, 3, "0.3"));
		File p2 = file("p2.txt", TestData.pvalues(1, 0, "1e-8", 1, 2, "0.4", 1, 3, "0.2"));
		String ref = file("ref.vcf", TestData.vcf("1")).getPath();
		Map<String, String[]> rows = run("--meta", "--pfile", p1 + "," + p2, "--gfile", ref + "::vcf," + gfile2, "--out", out());
		String[] b = rows.get("1:rsB");
		// Column 3 is study 1's type, 6 study 2's type, 8 study 2's p and 9 meta_p.
		assertEquals("G I", b[3] + " " + b[6]);
		assertTrue(Double.parseDouble(b[8]) < 1e-6);
		assertTrue(Double.parseDouble(b[9]) < 1e-8);
	}

	@Test
	public void metaImputesFromSharedGenotypeFile() throws Exception {
		assertMetaImputes(new File(tmp.getRoot(), "ref.vcf") + "::vcf");
		// study 1 lacks chromosome 2, where study 2 is still imputed from the shared reference
		file("ref.chr1.vcf", TestData.vcf("1"));
		file("ref.chr2.vcf", TestData.vcf("2"));
		File p1 = file("p3.txt", TestData.pvalues(OBSERVED));
		File p2 = file("p4.txt", TestData.pvalues(2, 0, "1e-10", 2, 2, "0.5", 2, 3, "0.3", 2, 5, "0.45"));
		String ref = new File(tmp.getRoot(), "ref.chr_CHROM_.vcf") + "::vcf";
		String[] b = run("--meta", "--pfile", p1 + "," + p2, "--gfile", ref + "," + ref, "--out", out()).get("2:rsB");
		// Study 1 has no chromosome 2 rows, so its type there is '.'.
		assertEquals(". I", b[3] + " " + b[6]);
		assertTrue(Double.parseDouble(b[8]) < 1e-6);
	}

	@Test
	public void metaImputesFromGenotypeFilePerStudy() throws Exception {
		assertMetaImputes(TestData.plink(tmp.getRoot(), "ref2") + "::plink");
	}

	@Test
	public void optionsFromFileGiveSameResult() throws Exception {
		file("ref.vcf", TestData.vcf("1"));
		File p = file("p.txt", TestData.pvalues(OBSERVED));
		// The options file holds a // comment and line breaks; the second run strips the comment
		// and splits on whitespace, and both outputs must match byte for byte.
		String options = "--impute // the command\n--pfile " + p + "\n--gfile " + new File(tmp.getRoot(), "ref.vcf") + "::vcf --out ";
		new PI().run(new String[] { file("options.txt", options + out() + "1").getPath() });
		Map<String, String[]> rows = run((options + out()).replace("// the command", "").split("\\s+"));
		assertEquals(new String(Files.readAllBytes(new File(out()).toPath())),
				new String(Files.readAllBytes(new File(out() + "1").toPath())));
		// The header and the six chromosome 1 SNPs.
		assertEquals(7, rows.size());
	}

	@Test
	public void regionsLimitTheResult() throws Exception {
		file("ref.vcf", TestData.vcf("1"));
		File p = file("p.txt", TestData.pvalues(OBSERVED));
		Map<String, String[]> rows = run("--impute", "--pfile", p.getPath(), "--gfile", new File(tmp.getRoot(), "ref.vcf") + "::vcf",
				"--regions", "chr1:1500-3500,chr1:5500-6500", "--out", out());
		// rsB and rsE are left without their neighbour rsA
		assertEquals("[1:rsC, 1:rsF, chromosome:marker]", new TreeSet<String>(rows.keySet()).toString());
	}

	@Test
	public void wrongOptionsAreReported() throws Exception {
		file("ref.vcf", TestData.vcf("1"));
		String ref = new File(tmp.getRoot(), "ref.vcf") + "::vcf";
		String p = file("p.txt", "SNP\tCHR\tBP\tP\nrsA\t1\t1000\t1e-10\nrsC\t1\t3000\t0.5\n").getPath();
		// Each case must fail with a message starting with its entry: both modes together, no
		// --pfile, a --gfile without the ::vcf type, and a p-value column name absent from the
		// header.
		String[][] wrong = { { "--impute", "--qc", "--pfile", p, "--gfile", ref }, { "--impute", "--gfile", ref },
				{ "--impute", "--pfile", p, "--gfile", "ref.vcf" }, { "--impute", "--pfile", p, "--gfile", ref, "--p-col", "PVAL" } };
		String[] messages = { "You cannot use --impute and --qc at the same time!", "No --pfile option to get input p-values",
				"--gfile option have to include file name", "No p-value name: PVAL in" };
		for (int i = 0; i < wrong.length; i++) {
			try {
				new PI().run(wrong[i]);
				fail(messages[i]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
			}
		}
		// a marker column that is the first one
		Map<String, String[]> rows = run("--impute", "--pfile", p, "--gfile", ref, "--p-col", "P", "--marker-col", "SNP",
				"--chrom-col", "CHR", "--position-col", "BP", "--out", out());
		assertEquals("G", rows.get("1:rsA")[3]);
	}

	/** Serves the folder over HTTP on 127.0.0.1 as the panels' address, counting the requests. */
	HttpServer serve(File root, AtomicInteger requests) throws Exception {
		// Port 0 lets the system pick a free port, which the property then carries; missing files
		// answer 404 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			File f = new File(root, exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
			if (f.isFile()) {
				Files.copy(f.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		System.setProperty(GlobalManager.PANEL_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	@Test
	public void panelsAreDownloadedAndUnpacked() throws Exception {
		File panels = tmp.newFolder("panels");
		File kg = new File(panels, "1kg/p3v5/EUR");
		File hapmap = new File(panels, "hapmap");
		kg.mkdirs();
		hapmap.mkdirs();
		// Files for indices 0 to 22, chromosomes 1 to 22 and X, laid out under the folders that
		// the panel name has to resolve to on the server.
		for (int c = 0; c < 23; c++) {
			TestData.gzip(new File(kg, "1kg.phase3.v5.shapeit2.eur.hg19.chr" + Constants.CHROM_NAMES[c] + ".vcf.gz"), TestData.vcf(Constants.CHROM_NAMES[c]));
		}
		File gz = tmp.newFile("hapmap3.r2.ceu.hg19.chr1.vcf.gz");
		TestData.gzip(gz, TestData.vcf("1"));
		// The hapmap panel is a single .tar holding the gzipped chromosome 1 VCF, so download must
		// unpack it.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(hapmap, "hapmap3.r2.ceu.hg19.tar")))) {
			tar.putArchiveEntry(new TarArchiveEntry(gz, gz.getName()));
			Files.copy(gz.toPath(), tar);
			tar.closeArchiveEntry();
		}
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = serve(panels, requests);
		try {
			File p = file("p.txt", TestData.pvalues(OBSERVED));
			// Two p-value files, one panel each; the second result goes to out.txt.1.
			String[] args = { "--impute", "--pfile", p + "," + p, "--gfile", "1kg.phase3.v5.eur.hg19::vcf,hapmap3.r2.ceu.hg19::vcf",
					"--resource", tmp.newFolder("resource").getPath(), "--out", out() };
			assertImputed(run(args).get("1:rsB"));
			assertImputed(TestData.rows(new File(out() + ".1")).get("1:rsB"));
			// 23 chromosome files plus the one .tar; the rerun adds none because every file is now
			// in the resource folder.
			assertEquals(24, requests.get());
			run(args);
			assertEquals(24, requests.get());
		} finally {
			server.stop(0);
			// Cleared so that later tests see no address.
			System.clearProperty(GlobalManager.PANEL_URL_PROPERTY);
		}
	}

	@Test
	public void noWebRequestsNothing() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = serve(tmp.newFolder("panels"), requests);
		String[] args = { "--impute", "--no-web", "--pfile", file("p.txt", TestData.pvalues(OBSERVED)).getPath(), "--gfile",
				"1kg.phase3.v5.eur.hg19::vcf", "--resource", tmp.newFolder("resource").getPath(), "--out", out() };
		try {
			// With --no-web the server, though running, gets no request.
			run(args);
			assertEquals(0, requests.get());
		} finally {
			server.stop(0);
			System.clearProperty(GlobalManager.PANEL_URL_PROPERTY);
		}
		// without --no-web and with no address, a missing panel file stops the run
		args[1] = "--impute";
		try {
			run(args);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(GlobalManager.PANEL_URL_PROPERTY));
		}
		// the phase 1 panel of all populations lies beside the others
		args[5] = "1kg.phase1.v3.all.hg19::vcf";
		try {
			run(args);
			fail();
		} catch (Exception e) {
			// download's message holds the canonical path of the missing file, which ends with the
			// panel's path under the resource folder.
			assertTrue(e.getMessage(), e.getMessage().contains("/1kg/p1v3/ALL/1kg.phase1.v3.shapeit2.all.hg19.chr1.vcf.gz"));
		}
	}
}
