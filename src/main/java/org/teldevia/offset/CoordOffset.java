/*
 * Shifts a longitude/latitude in degrees by a per-cell dx, dy pair found in an offset table file,
 * after dividing that pair by SCALE. A single shared instance wraps either a MemoryOffsetTable,
 * which holds every grid block in memory, or a FileOffsetTable, which reads blocks from the file
 * on demand. getInstance creates the instance and destroy frees it.
 */
package org.teldevia.offset;

import java.util.Random;

public class CoordOffset {
	private MemoryOffsetTable memoryTable = null;
	private FileOffsetTable fileTable = null;
	/**
	 * Set once in the constructor; exactly one of memoryTable and fileTable is non-null, matching
	 * this flag.
	 */
	private boolean inMemory = false;
	private static CoordOffset instance = null;
	private static Object lock = new Object();

	private CoordOffset(String path) {
		this(path, true);
	}

	private CoordOffset(String path, boolean inMemory) {
		this.inMemory = inMemory;
		if (this.inMemory) {
			memoryTable = new MemoryOffsetTable(path);
		} else {
			fileTable = new FileOffsetTable(path);
		}
	}

	public static synchronized CoordOffset getInstance(String path) {
		return getInstance(path, true);
	}

	/**
	 * Only the first call after start or after destroy uses path and inMemory; later calls return
	 * the existing instance and ignore both arguments.
	 */
	public static synchronized CoordOffset getInstance(String path,
			boolean inMemory) {
		if (instance == null) {
			instance = new CoordOffset(path, inMemory);
		}
		return instance;
	}

	/**
	 * Only the memory table holds data to release; the next getInstance then builds a new instance
	 * from its own arguments.
	 */
	public static synchronized void destroy() {
		if (instance != null) {
			if (instance.memoryTable != null) {
				instance.memoryTable.release();
			}
			instance = null;
		}
	}

	/**
	 * 纠偏转换
	 * 
	 * @return 0 表示成功, -1 表示未找到偏移量
	 */
	public int offsetCoord(double wgsLon, double wgsLat, double[] output) {
		short[] d = new short[2];
		short dx = 0;
		short dy = 0;
		boolean found = (inMemory ? memoryTable.lookup(wgsLon, wgsLat, d)
				: fileTable.lookup(wgsLon, wgsLat, d));
		if (found) {
			dx = d[0];
			dy = d[1];
			// Offsets are in units of 1/SCALE degree: with SCALE 3,600,000, a dx of 3600 adds
			// 0.001 degree of longitude. On a miss, output is left unchanged and -1 is returned.
			double offsetLon = wgsLon + (dx * 1.0 / FileOffsetTable.SCALE);
			double offsetLat = wgsLat + (dy * 1.0 / FileOffsetTable.SCALE);
			output[0] = offsetLon;
			output[1] = offsetLat;
			return 0;
		}
		return -1;
	}

	public int offsetCoord(Lonlat input, Lonlat output) {
		double wgsLon = input.getLon();
		double wgsLat = input.getLat();
		short[] d = new short[2];
		short dx = 0;
		short dy = 0;
		boolean found = (inMemory ? memoryTable.lookup(wgsLon, wgsLat, d)
				: fileTable.lookup(wgsLon, wgsLat, d));
		if (found) {
			dx = d[0];
			dy = d[1];
			double offsetLon = wgsLon + (dx * 1.0 / FileOffsetTable.SCALE);
			double offsetLat = wgsLat + (dy * 1.0 / FileOffsetTable.SCALE);
			output.setLon(offsetLon);
			output.setLat(offsetLat);
			return 0;
		}
		return -1;
	}

	/**
	 * 测试代码
	 */
	public static void main(String[] argv) {
		// 使用外存文件检索
		 CoordOffset coordinfo = CoordOffset.getInstance(
		 argv.length > 0 ? argv[0] : "data/packfile.dat",
		 false);
		Lonlat ll = new Lonlat();
		double wgsLon = 100.22087; double wgsLat = 26.86858;
		ll.setLon(wgsLon);
		ll.setLat(wgsLat);
		Lonlat offsetLl = new Lonlat();
		coordinfo.offsetCoord(ll, offsetLl);
		System.out.println("output coord(" + offsetLl.getLon() + ","
				+ offsetLl.getLat() + ")");

		Random r = new Random();
		// 随机测试10次
		for (int i = 0; i < 10; i++) {
			int x = r.nextInt(10);
			int y = r.nextInt(10);

			Lonlat tmpLl = new Lonlat();
			tmpLl.setLon(ll.getLon() + x);
			tmpLl.setLat(ll.getLat() + y);

			long begin = System.nanoTime();
			coordinfo.offsetCoord(tmpLl, offsetLl);
			long end = System.nanoTime();
			System.out.println("spare (" + ((end - begin) / 1000000.0)
					+ "ms)");
		}
	}
}
