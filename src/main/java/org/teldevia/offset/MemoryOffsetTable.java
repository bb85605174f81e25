/*
 * Answers the same lookups as FileOffsetTable over the same file layout, but the constructor reads
 * every grid block into a map keyed by grid key, so lookup does no I/O. Each lookup encodes the
 * point at level 7 and at the table's depth, and finds the source cell's row and column inside the
 * depth-level grid. It then decodes that cell's dx, dy from the cached block. release empties and
 * drops the map, after which lookup would throw on the null map.
 */
package org.teldevia.offset;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * 文件结构: [4 bytes depth] [4 bytes gridCount] [gridCount * 4 bytes grid编号]
 * 
 * 数据: 每个格网 cellSide * cellSide 个格子, 每个格子4个字节 (dx, dy 各2字节)
 */
public class MemoryOffsetTable {
	/**
	 * Same value as FileOffsetTable.SCALE, which CoordOffset also uses to convert this table's
	 * results, so the two must stay equal.
	 */
	public final static int SCALE = 3600*1000;

	private long depth;
	// 容表记录的格网数量
	private long gridCount = 0;
	private long[] gridKeys = null;
	private String path;
	private int cellSide;

	/**
	 * One block per grid key; a key repeated in the file keeps the block read last.
	 */
	private Map<Long, byte[]> cache = new Hashtable<Long, byte[]>(1200);

	MemoryOffsetTable(String path) {
		this.path = path;
		loadHeader();
	}

	public void release() {
		cache.clear();
		cache = null;
	}

	private void loadHeader() {
		RandomAccessFile raf = null;
		long filePos;
		try {

			long begin = System.nanoTime();
			raf = new RandomAccessFile(this.path, "r");
			this.depth = readInt(raf, 0);
			gridCount = readInt(raf, 4);
			gridKeys = readKeys(raf, 8, (int) gridCount);
			cellSide = 1;
			// 4 to the power (7 - depth), computed once here rather than on every lookup as in the
			// file table.
			for (int i = 0; i < (7 - this.depth); i++) {
				cellSide *= 4;
			}
			for (int i = 0; i < gridCount; i++) {
				// Block i starts after the (gridCount + 2) * 4 byte header; with 100 grids and
				// cellSide 64, block 1 starts at 408 + 16384 = 16792.
				filePos = (gridCount + 2) * 4 + i * 4 * cellSide
						* cellSide;
				byte[] data = readBytes(raf, filePos, cellSide * cellSide * 4);
				cache.put(gridKeys[i], data);
			}
			long end = System.nanoTime();
			System.out.println("init spare=" + ((end - begin) / 1000000.0)
					+ "ms");

		} catch (Exception ex) {
			// Any read failure, including a file shorter than its header promises, aborts
			// construction.
			throw new IllegalStateException("cannot read offset table " + path, ex);
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException ex) {
			}
		}
	}

	private byte[] getCell(long key) {
		return cache.get(key);
	}

	boolean lookup(double wgsLon, double wgsLat, short[] d) {
		GeoHashCodec srcPos = new GeoHashCodec();
		GeoHashCodec pos = new GeoHashCodec();
		int wgsLonR = (int) (wgsLon * SCALE);
		int wgsLatR = (int) (wgsLat * SCALE);
		BoundingBox extent = new BoundingBox();
		srcPos.encode(wgsLonR, wgsLatR, 7);// 7级格网
		pos.encode(wgsLonR, wgsLatR, (int) depth);
		long posKey = pos.packedValue();

		// 获取对应的table 索引
		pos.decode(extent);
		int cornerX = extent.minX + 1000;
		int cornerY = extent.minY + 1000;
		GeoHashCodec cornerPos = new GeoHashCodec();
		cornerPos.encode(cornerX, cornerY, 7);
		// Starts at -1, -1, so a result that leaves it untouched fails the check below.
		GridIndex gridIndex = new GridIndex();
		cornerPos.cellDifference(srcPos, gridIndex);
		if (gridIndex.row < 0 || gridIndex.col < 0) {
			System.out.println("babdim error!!!");
			return false;
		}
		// Row-major and 1-based: (row - 1) * cellSide + col, so row 1, col 1 is the first cell, at
		// byte 0.
		int tindex = (gridIndex.row - 1) * cellSide + gridIndex.col; // index
																		// (1,1)
																		// 对应1
		byte[] data = getCell(posKey);
		// getCell gives null when the depth-level key is not among the file's grid keys.
		if(data==null) {
			System.out.println("not found grid!");
			return false;
		}
		// Little-endian signed 16-bit dx then dy, as in FileOffsetTable.
		short dx0 = (short) (((data[(tindex - 1) * 4 + 1] & 0xff) << 8) | (data[(tindex - 1) * 4 + 0] & 0xff));
		short dy0 = (short) (((data[(tindex - 1) * 4 + 3] & 0xff) << 8) | (data[(tindex - 1) * 4 + 2] & 0xff));
		d[0] = dx0;
		d[1] = dy0;
		return true;
	}

	private byte[] readBytes(RandomAccessFile raf, long pos, int len) {
		try {
			raf.seek(pos);
			byte[] b = new byte[len];
			raf.readFully(b, 0, len);
			return (b);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private long readInt(RandomAccessFile raf, long pos) {
		long val = -1;
		byte[] b = null;
		try {
			raf.seek(pos);
			b = new byte[4];
			raf.readFully(b, 0, 4);
			val = ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16)
					| ((b[1] & 0xff) << 8) | ((b[0] & 0xff));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return (val);
	}

	private long[] readKeys(RandomAccessFile raf, long pos, int len) {
		try {
			raf.seek(pos);
			long[] keys = new long[len];
			byte[] b = new byte[4 * len];
			raf.readFully(b, 0, 4 * len);
			int j ;
			for (int i = 0; i < len; i++) {
				j = i * 4;
				keys[i] = ((b[j + 3] & 0xff) << 24)
						| ((b[j + 2] & 0xff) << 16) | ((b[j + 1] & 0xff) << 8)
						| ((b[j] & 0xff));
			}
			return (keys);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Times one fixed lookup and 100 more shifted by up to one degree per axis.
	 */
	public static void main(String[] argv) {
		MemoryOffsetTable cf = new MemoryOffsetTable(argv.length > 0 ? argv[0] : "data/packfile.dat");
		double wgsLon = 100.22087;
		double wgsLat = 26.86858;
		short[] d = new short[2];
		Random r = new Random();

		long begin = System.nanoTime();
		cf.lookup(wgsLon, wgsLat, d);
		long end = System.nanoTime();
		System.out.println("spare (" + ((end - begin) / 1000000.0)
				+ "ms ) (" + wgsLon + "," + wgsLat + ") x=" + d[0]
				+ ";" + d[1]);
		// 随机测试100次
		for (int i = 0; i < 100; i++) {
			double x = r.nextDouble();
			double y = r.nextDouble();
			begin = System.nanoTime();
			double lon = wgsLon + x;
			double lat = wgsLat + y;
			cf.lookup(lon, lat, d);
			end = System.nanoTime();
			System.out.println("spare (" + ((end - begin) / 1000000.0)
					+ "ms ) (" + lon + "," + lat + ") x=" + d[0]
					+ ";" + d[1]);
		}
	}
}
