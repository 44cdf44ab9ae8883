/*
 * Exercises the reference-panel readers against tiny hand-written inputs: the VCF reader, with and
 * without keeping variants that are not in the map, the PLINK .bim/.bed readers, and the LD matrix
 * built from the individuals that the VCF reader fills. Each test writes its files into a
 * temporary folder and passes a position-keyed map of observed SNPs. It then checks which SNPs
 * come back, the order numbers they get and the genotype bits stored for each individual.
 */
package org.cyletix.pi.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReferenceReadersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File vcf(String... rows) throws Exception {
		File f = tmp.newFile("ref.vcf");
		// The header names six samples, s0 to s5, so every row must carry six genotype columns.
		Files.write(f.toPath(), ("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\ts0\ts1\ts2\ts3\ts4\ts5\n"
				+ String.join("\n", rows) + "\n").getBytes());
		return f;
	}

	@Test
	public void ldOverHaplotypesAndAlleleCountsLeavesOutMissing() throws Exception {
		List individuals = new ArrayList();
		Map snpMap = new HashMap();
		List snps = new ArrayList();
		assertTrue(new HaplotypeDataset().readSNPMapHapVCFFileByPositions(vcf(
				"1\t100\tr1\tA\tG\t.\t.\t.\tGT\t1|1\t1|0\t0|0\t0|0\t1|0\t0|1",
				"1\t200\tr2\tA\tG\t.\t.\t.\tGT:DP\t1|1:3\t1|0:3\t0|0:3\t0|1:3\t./.:0\t0|0:3"), "1", snpMap, snps, individuals, true, null, 0));
		// over 10 haplotypes r = 14/24; over 5 allele counts r = 9/14
		assertEquals(14.0 * 14 / 576, new GenotypeBasedLDMapSparseMatrix(individuals, true).getLDAt(0, 1), 1e-9);
		GenotypeBasedLDMapSparseMatrix unphased = new GenotypeBasedLDMapSparseMatrix(individuals, false);
		assertEquals(81.0 / 196, unphased.getLDAt(1, 0), 1e-9);
		// subDenseLDMatrix holds r itself, not its square.
		assertEquals(9.0 / 14, unphased.subDenseLDMatrix(new cern.colt.list.IntArrayList(new int[] { 0, 1 })).get(0, 1), 1e-9);
	}

	@Test
	public void vcfReaderTakesMapPositionsAndReferenceVariantsAboveMaf() throws Exception {
		File f = vcf("chr1\t100\tr1\tA\tG\t.\t.\t.\tGT\t0/0\t0/0\t0/0\t0/0\t0/0\t0/1",
				"chr1\t200\tr2\tA\tG\t.\t.\t.\tGT\t0/1\t0/0\t0/0\t0/0\t0/0\t0/1",
				"chr1\t300\tr3\tA\tG,T\t.\t.\t.\tGT\t0/1\t0/0\t0/0\t0/0\t0/0\t0/2",
				"chr2\t400\tr4\tA\tG\t.\t.\t.\tGT\t0/1\t0/0\t0/0\t0/0\t0/0\t0/1",
				"chr1\t500\tr5\tC\tT\t.\t.\t.\tGT\t0/1\t1/1\t0/0\t0/0\t0/0\t0/1");
		Map snpMap = new HashMap();
		SNP observed = new SNP("rs5", 500, 0.01);
		snpMap.put(500, observed);
		snpMap.put(100, new SNP("rs1", 100, 0.5));
		List snps = new ArrayList();
		List individuals = new ArrayList();
		// r1 (MAF 1/12) is under the threshold, r3 has two ALT alleles, r4 is on chromosome 2
		assertFalse(new HaplotypeDataset().readSNPMapHapVCFFileByPositions(f, "1", snpMap, snps, individuals, true, null, 0.1));
		assertEquals(2, snps.size());
		// r2 is not in the map, so it gets a new SNP with order 0 and a NaN p-value.
		assertEquals("r2 0 NaN", ((SNP) snps.get(0)).getRsID() + " " + ((SNP) snps.get(0)).order + " " + ((SNP) snps.get(0)).getpValue());
		// A mapped position reuses the map's own SNP object, which takes order 1 and the REF and
		// ALT from the VCF.
		assertSame(observed, snps.get(1));
		assertEquals("1 C T", observed.order + " " + observed.getRefAllle() + " " + observed.getAltAllle());
		assertEquals(6, individuals.size());
		Individual.GenotypeSet s1 = ((Individual) individuals.get(1)).markerGtySet;
		// s1 is 1/1 at r5, so all three bit sets are on at order 1.
		assertTrue(s1.existence.get(1) && s1.paternalChrom.get(1) && s1.maternalChrom.get(1));

		snps.clear();
		// With the sixth argument false, only r5 remains because r2 is not in the map, so observed
		// is renumbered to order 0.
		new HaplotypeDataset().readSNPMapHapVCFFileByPositions(f, "chr1", snpMap, snps, new ArrayList(), false, null, 0.1);
		assertEquals(1, snps.size());
		assertEquals(0, observed.order);
	}

	@Test
	public void plinkReaderTakesChromosomeRowsAndTheirGenotypes() throws Exception {
		Files.write(tmp.newFile("r.bim").toPath(), "1 a 0 100 G A\n2 b 0 150 G A\n1 c 0 200 T C\n1 d 0 300 T C\n".getBytes());
		Files.write(tmp.newFile("r.fam").toPath(), "f s0 0 0 1 -9\nf s1 0 0 1 -9\nf s2 0 0 1 -9\nf s3 0 0 1 -9\nf s4 0 0 1 -9\n".getBytes());
		// one byte for four samples, then one for the fifth: 00 A1/A1, 01 missing, 10 A1/A2, 11 A2/A2
		Files.write(tmp.newFile("r.bed").toPath(), new byte[] { 0x6c, 0x1b, 1, (byte) 0xE4, 0, 0, 0, 0, 0, (byte) 0x1B, 3 });
		String prefix = new File(tmp.getRoot(), "r").getPath();
		PlinkDataset plink = new PlinkDataset(prefix + ".fam", prefix + ".bim", prefix + ".bed");
		Map snpMap = new HashMap();
		SNP observed = new SNP("rs4", 300, 0.01);
		snpMap.put(300, observed);
		List snps = new ArrayList();
		// Rows a, c and d are on chromosome 1. d's position is in the map, so the map's SNP takes
		// d's place with order 2 and keeps its own rsID.
		assertEquals(3, plink.readSNPsinPlinkBinaryMapFileBySPositions(snps, "1", snpMap, true, null));
		assertEquals("a c rs4 2", ((SNP) snps.get(0)).getRsID() + " " + ((SNP) snps.get(1)).getRsID() + " " + observed.getRsID() + " " + observed.order);
		List individuals = new ArrayList();
		// Genotypes are located by .bim row, so b's two bytes are passed over even though b was
		// not kept, and d is read from the last two bytes.
		plink.readPlinkBinaryGenotypeinPedigreeFile(individuals, snps);
		assertEquals(5, individuals.size());
		StringBuilder genotypes = new StringBuilder();
		for (Object o : individuals) {
			Individual.GenotypeSet g = ((Individual) o).markerGtySet;
			for (int order = 0; order < 3; order += 2) {
				// Prints the number of set paternal and maternal bits, which counts A1 alleles:
				// for a, 0xE4 read from the low end gives s0 00 → 2, s1 01 → missing, s2 10 → 1
				// and s3 11 → 0.
				genotypes.append(!g.existence.get(order) ? "." : (g.paternalChrom.get(order) ? 1 : 0) + (g.maternalChrom.get(order) ? 1 : 0)).append(' ');
			}
		}
		// samples in turn, a then d; the bits are read from the low end of each byte
		assertEquals("2 0 . 1 1 . 0 2 2 0 ", genotypes.toString());
	}
}
