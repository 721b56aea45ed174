/*
 * Checks WaveformFile against small text files in a per-test temporary folder, with the helper
 * binaries taken from a relative stubs directory that is set once before any test. Each data line
 * starts with a step number, and the tests pin down four behaviours: merge joins files in list
 * order, getEncoder reads the step of the last line, clipFile keeps lines by position, and
 * rejected input gives -1.
 */
package com.selrevex.gt20.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveformFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final WaveformFile waveform = new WaveformFile();

	@BeforeClass
	public static void loadBinaries() {
		WaveformFile.setBinDir(new File("stubs").getAbsolutePath());
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Writes each argument as one line and returns the file's full path, so the result can be
	 * passed straight to the method under test.
	 */
	private String write(String name, String... lines) throws IOException {
		return Files.write(Paths.get(path(name)), Arrays.asList(lines)).toString();
	}

	private static List<String> read(String path) throws IOException {
		return Files.readAllLines(Paths.get(path));
	}

	private static ArrayList<String> list(String... files) {
		return new ArrayList<String>(Arrays.asList(files));
	}

	@Test
	public void mergeJoinsFilesInOrderAndReturnsFinishEncoder() throws IOException {
		// The expected 3 is the step of "3 c", the last line of the merged output.
		assertEquals(3, waveform.merge(list(write("a.dat", "1 a", "2 b"), write("b.dat", "3 c")), path("all.dat")));
		assertEquals(Arrays.asList("1 a", "2 b", "3 c"), read(path("all.dat")));
	}

	@Test
	public void getEncoderReadsLastStep() throws IOException {
		assertEquals(12, waveform.getEncoder(write("a.dat", "10 1 -2", "12 3 4")));
	}

	@Test
	public void clipFileKeepsStepsBeginToEnd() throws IOException {
		// With begin 1 and end 3, only the second and third lines are kept, so positions count
		// from 0, begin is included and end is not; 12 is the step of "12 c", the last line kept.
		assertEquals(12, waveform.clipFile(write("a.dat", "10 a", "11 b", "12 c", "13 d"), path("clip.dat"), 1, 3));
		assertEquals(Arrays.asList("11 b", "12 c"), read(path("clip.dat")));
	}

	@Test
	public void rejectedSourcesReturnNegativeAndWriteNothing() throws IOException {
		String dat = write("a.dat", "1 a");
		String dst = path("out.dat");
		assertEquals(-1, waveform.merge(list(dat, path("missing.dat")), dst));
		assertEquals(-1, waveform.merge(list(dat, write("b.std", "2 b")), dst));
		// A list with only one file is rejected in the same way as a missing source or a source
		// without the .dat extension.
		assertEquals(-1, waveform.merge(list(dat), dst));
		assertEquals(-1, waveform.clipFile(path("missing.dat"), dst, 0, 1));
		assertFalse(new File(dst).exists());
	}

	@Test
	public void unRarFileExtractsRecording() throws Exception {
		// The space in the directory name checks that the extraction still works when the path
		// contains a space.
		String dir = path("out dir");
		assertTrue(waveform.unRarFile("src/test/resources/sample.std", dir));
		assertEquals(Arrays.asList("10 3 -2", "11 4 -1", "12 5 0"), read(dir + "/part1.dat"));
		assertEquals(Arrays.asList("13 6 1", "14 7 2", "15 8 3"), read(dir + "/part2.dat"));
		assertFalse(waveform.unRarFile(path("missing.std"), dir));
	}
}
