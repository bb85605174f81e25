/*
 * Checks CoordOffset on the sample table in both memory and file modes. A point in the table gets
 * OFFSET added to its longitude and subtracted from its latitude, through both the array form and
 * the Lonlat form of offsetCoord. A point outside it returns -1 and leaves the output untouched. A
 * missing or unreadable table makes getInstance throw IllegalStateException, and tearDown calls
 * destroy so each test starts without an instance.
 */
package org.teldevia.offset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs of CoordOffset on the sample table. (100.22087, 26.86858) lies in grid 4 (the centre),
 * row 7, col 5, so dx = 2000 * 4 + 100 * 7 + 5 = 8705 and dy = -8705.
 */
public class CoordOffsetTest {
	static final String PATH = "data/packfile.dat";
	static final double LON = 100.22087;
	static final double LAT = 26.86858;
	/**
	 * Table values are in units of 1/3600000 degree, so 8705 gives about 0.00241806 degrees.
	 */
	static final double OFFSET = 8705 / 3600000.0;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		CoordOffset.destroy();
	}

	/**
	 * Both overloads must return 0 and agree to within 1e-9 on the same corrected point.
	 */
	private void assertCorrects(CoordOffset coord) {
		double[] output = new double[2];
		assertEquals(0, coord.offsetCoord(LON, LAT, output));
		assertEquals(LON + OFFSET, output[0], 1e-9);
		assertEquals(LAT - OFFSET, output[1], 1e-9);
		Lonlat input = new Lonlat();
		input.setLon(LON);
		input.setLat(LAT);
		Lonlat result = new Lonlat();
		assertEquals(0, coord.offsetCoord(input, result));
		assertEquals(LON + OFFSET, result.getLon(), 1e-9);
		assertEquals(LAT - OFFSET, result.getLat(), 1e-9);
	}

	/**
	 * The output is preset to 1 and 2, so any write on a miss would show.
	 */
	private void assertMissLeavesOutput(CoordOffset coord, double lon, double lat) {
		double[] output = { 1, 2 };
		assertEquals(-1, coord.offsetCoord(lon, lat, output));
		assertEquals(1, output[0], 0);
		assertEquals(2, output[1], 0);
	}

	@Test
	public void correctsInMemory() {
		assertCorrects(CoordOffset.getInstance(PATH));
	}

	@Test
	public void correctsFromFile() {
		assertCorrects(CoordOffset.getInstance(PATH, false));
	}

	@Test
	public void gridNotInTableGivesMinusOne() {
		assertMissLeavesOutput(CoordOffset.getInstance(PATH), 10, 10);
	}

	@Test
	public void gridNotInTableGivesMinusOneFromFile() {
		CoordOffset coord = CoordOffset.getInstance(PATH, false);
		// the cell of key 0, at (-180, 90), before any cell is read
		assertMissLeavesOutput(coord, -179.999, 89.999);
		// Hits and misses alternate here, so a cell or grid kept from one lookup must not change
		// the next result.
		assertCorrects(coord);
		assertMissLeavesOutput(coord, 10, 10);
		assertMissLeavesOutput(coord, 10, 10);
		// another cell of the missed grid
		assertMissLeavesOutput(coord, 10.01, 10.01);
		assertCorrects(coord);
	}

	private void assertRefused(String path, boolean inMemory) {
		try {
			CoordOffset.getInstance(path, inMemory);
			// Reached only when getInstance returns instead of throwing, and the path names the
			// failing case.
			fail(path);
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void unreadableTableIsRefused() throws IOException {
		File truncated = folder.newFile();
		// the header and grid 0's block; grid 4's block is cut off
		Files.write(truncated.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get(PATH)), 2000));
		// File mode still opens the cut table and simply misses grid 4, while memory mode refuses
		// the same file below.
		assertMissLeavesOutput(CoordOffset.getInstance(truncated.getPath(), false), LON, LAT);
		CoordOffset.destroy();
		assertRefused(truncated.getPath(), true);
		assertRefused("data/missing.dat", true);
		assertRefused("data/missing.dat", false);
	}

	@Test
	public void destroyLetsNextGetInstanceBuildAnew() {
		CoordOffset first = CoordOffset.getInstance(PATH);
		CoordOffset.destroy();
		CoordOffset second = CoordOffset.getInstance(PATH, false);
		assertNotSame(first, second);
		assertCorrects(second);
	}
}
