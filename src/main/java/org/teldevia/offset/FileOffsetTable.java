/*
 * Answers offset lookups by reading a table file on demand. The file holds a little-endian header
 * of depth, grid count and grid keys, then one block per grid of cellSide by cellSide cells, four
 * bytes each. lookup scales degrees to integers and encodes the point at level 7 and at the
 * table's depth. It finds the depth-level key among the header keys, reads that grid's block and
 * picks the level-7 cell inside it. The last block and the last cell's dx, dy stay in fields, so
 * repeated points, or points in the same grid, skip file reads.
 */
package org.teldevia.offset;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Random;

/**
 * 文件结构: [4 bytes depth] [4 bytes gridCount] [gridCount * 4 bytes grid编号]
 * 
 * 数据: 每个格网 cellSide * cellSide 个格子, 每个格子4个字节 (dx, dy 各2字节)
 */
public class FileOffsetTable {
	/**
	 * Integer units per degree: 3600 * 1000, so one unit is a thousandth of an arcsecond.
	 */
	public final static int SCALE = 3600*1000;

	private long depth;
	// 容表记录的格网数量
	private long gridCount = 0;
	private long[] gridKeys = null;
	private String path;
	/**
	 * Keys of the last level-7 cell and level-depth grid read; they decide whether
	 * cachedDx/cachedDy or data can be reused. -1 is no key, as no cell is read yet.
	 */
	private long lastCellKey = -1;
private long lastGridKey = -1;
	private short cachedDx;
	private short cachedDy;
	private byte[] data = null;

	FileOffsetTable(String path) {
		this.path = path;
		loadHeader();
	}

	private void loadHeader() {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(this.path, "r");
			this.depth = readInt(raf, 0);
			gridCount = readInt(raf, 4);
			gridKeys = readKeys(raf, 8, (int) gridCount);
		} catch (Exception ex) {
			throw new IllegalStateException("cannot read offset table " + path, ex);
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException ex) {
			}
		}
	}

	boolean lookup(double wgsLon, double wgsLat, short[] d) {
		short dx = 0;
		short dy = 0;
		if (gridCount == 0) {
			loadHeader();
		}
		GeoHashCodec srcPos = new GeoHashCodec();
		GeoHashCodec pos = new GeoHashCodec();
		// Truncates toward zero; for example, 100.22087 degrees becomes 360795132.
		int wgsLonR = (int) (wgsLon * SCALE);
		int wgsLatR = (int) (wgsLat * SCALE);
		BoundingBox extent = new BoundingBox();
		srcPos.encode(wgsLonR, wgsLatR, 7);// 7级格网
		pos.encode(wgsLonR, wgsLatR, (int) depth);
		// srcPosKey names the level-7 cell and posKey the depth-level grid. Below, a cell equal to
		// lastCellKey reuses cachedDx/cachedDy, a new grid is read from the file, and the last
		// branch handles a new cell in the grid already held in data.
		long srcPosKey = srcPos.packedValue();
		long posKey = pos.packedValue();
		int cellSide = 1; // 每边的网格数
		// cellSide is 4 to the power (7 - depth): depth 4 gives 64, so a block holds 4096 cells
		// and 16384 bytes; depth 7 or more gives 1.
		for (int i = 0; i < 7 - depth; i++) {
			cellSide *= 4;
		}
		// data
		if (srcPosKey == lastCellKey) {
			dx = cachedDx;
			dy = cachedDy;
		} else if (posKey != lastGridKey) {
		// 获取对应的table 索引
		pos.decode(extent);
		// A point 1000 units inside the grid's min corner is encoded at level 7. cellDifference
		// against srcPos then gives the source cell's row and column, and the -1 preset makes a
		// result left untouched fail the check.
		int cornerX = extent.minX + 1000;
		int cornerY = extent.minY + 1000;
		GeoHashCodec cornerPos = new GeoHashCodec();
		cornerPos.encode(cornerX, cornerY, 7);
		GridIndex gridIndex = new GridIndex();
		gridIndex.set(-1, -1);
		cornerPos.cellDifference(srcPos, gridIndex);
		if (gridIndex.row < 0 || gridIndex.col < 0) {
			System.out.println("babdim error!!!");
			return false;
		}
		// Row-major index starting at 1: row 2, col 3 with cellSide 64 gives 67, whose four bytes
		// start at (67 - 1) * 4 = 264.
		int tindex = (gridIndex.row - 1) * cellSide + gridIndex.col; // index
																			// (1,1)
																			// 对应1
		int gridKeyIndex = -1;
		// If posKey is absent or its block cannot be read, the cache keeps the last cell and grid.
		for (int i = 0; i < gridCount; i++) {
			if (gridKeys[i] == posKey) {
				gridKeyIndex = i;
				break;
			}
		}
		if (gridKeyIndex < 0) {
			System.out.println("not found grid!");
			return false;
		}
		// Skips the (gridCount + 2) * 4 byte header, then whole blocks: with 100 grids, key index
		// 5 and cellSide 64, that is 408 + 5 * 16384 = 82328.
		long filePos = (gridCount + 2) * 4 + gridKeyIndex * 4 * cellSide
				* cellSide;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(this.path, "r");
			this.data = this.readBytes(raf, filePos, cellSide
					* cellSide * 4);

				// Each cell stores dx then dy as little-endian signed 16-bit values; bytes 0x18,
				// 0xFC give 0xFC18, which the short cast turns into -1000.
				dx = (short) (((data[(tindex - 1) * 4 + 1] & 0xff) << 8) | (data[(tindex - 1) * 4 + 0] & 0xff));
				this.cachedDx = dx;
				dy = (short) (((data[(tindex - 1) * 4 + 3] & 0xff) << 8) | (data[(tindex - 1) * 4 + 2] & 0xff));
				this.cachedDy = dy;
				lastGridKey = posKey;
				lastCellKey = srcPosKey;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException ex1) {
			}
		}
		} else {
			// data already holds this grid, so only the cell key moves and lastGridKey stays.
			lastCellKey = srcPosKey;
			pos.decode(extent);
			int cornerX = extent.minX + 1000;
			int cornerY = extent.minY + 1000;
			GeoHashCodec cornerPos = new GeoHashCodec();
			cornerPos.encode(cornerX, cornerY, 7);
			GridIndex gridIndex = new GridIndex();
			gridIndex.set(-1, -1);
			cornerPos.cellDifference(srcPos, gridIndex);
			if (gridIndex.row < 0 || gridIndex.col < 0) {
				System.out.println("babdim error!!!");
				return false;
			}
			int tindex = (gridIndex.row - 1) * cellSide + gridIndex.col; // index
			dx = (short) (((data[(tindex - 1) * 4 + 1] & 0xff) << 8) | (data[(tindex - 1) * 4 + 0] & 0xff));
			this.cachedDx = dx;
			dy = (short) (((data[(tindex - 1) * 4 + 3] & 0xff) << 8) | (data[(tindex - 1) * 4 + 2] & 0xff));
			this.cachedDy = dy;
		}
		d[0] = dx; 
		d[1] = dy; 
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

	/**
	 * The OR is evaluated as an int, so a top byte of 0x80 or more yields a negative long after
	 * widening.
	 */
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

	/**
	 * Reads all len keys in one readFully call and decodes each as a little-endian int, with the
	 * same sign widening as readInt.
	 */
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
	 * Times one lookup at a fixed point and ten more shifted by up to one degree per axis.
	 */
	public static void main(String[] argv) {
		FileOffsetTable cf = new FileOffsetTable(argv.length > 0 ? argv[0] : "data/packfile.dat");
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
		// 随机测试10次
		for(int i=0;i<10;i++){
		 double lon = wgsLon + r.nextDouble();
		 double lat = wgsLat + r.nextDouble();
		begin = System.nanoTime();
		cf.lookup(lon, lat, d);
		end = System.nanoTime();
		System.out.println("spare (" + ((end - begin) / 1000000.0)
				+ "ms ) (" + lon + "," + lat + ") x=" + d[0]
				+ ";" + d[1]);
		}
	}
}
