package org.teldevia.offset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last-cell / last-grid cache of file mode: each value is 2000 * grid + 100 * row + col.
 */
public class FileOffsetTableTest {
	private void assertOffset(FileOffsetTable table, double lon, double lat, int dx) {
		short[] d = new short[2];
		assertTrue(table.lookup(lon, lat, d));
		assertEquals(dx, d[0]);
		assertEquals(-dx, d[1]);
	}

	@Test
	public void cacheFollowsCellAndGrid() {
		FileOffsetTable table = new FileOffsetTable(CoordOffsetTest.PATH);
		assertOffset(table, CoordOffsetTest.LON, CoordOffsetTest.LAT, 8705);
		// The same cell again, served from the last-cell cache.
		assertOffset(table, CoordOffsetTest.LON, CoordOffsetTest.LAT, 8705);
		// grid 4, row 1, col 1
		assertOffset(table, 100.198, 26.852, 8101);
		// grid 0, row 16, col 16
		assertOffset(table, 100.194, 26.849, 1616);
		// Back to grid 4 after grid 0 had replaced it in the cache.
		assertOffset(table, CoordOffsetTest.LON, CoordOffsetTest.LAT, 8705);
	}
}
