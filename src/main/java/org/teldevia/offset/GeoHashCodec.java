/*
 * Maps integer coordinates to quadtree-style hash digits and back: encode halves the world box
 * once per digit and stores the digits in the hash buffer, and decode replays those digits to
 * rebuild the cell's bounds. The methods that move or compare cells decode the current hash, work
 * on the resulting box, and re-encode at the same precision, so encode must run before any of
 * them. The precision set by encode picks the hash length from hashLengths. The world box is
 * static and setMode rewrites it, so a mode change affects every instance.
 */
package org.teldevia.offset;

public class GeoHashCodec {
  private static int MAX_HASH_LENGTH = 22;
  public static final int MODE_GEOGRAPHIC = 1;
  public static final int MODE_MERCATOR = 0;

  private static final int MAX_LEVELS = 10;

  private int mode = MODE_GEOGRAPHIC;

  private int scaleY = UNITS_PER_DEGREE;
  private int scaleX = UNITS_PER_DEGREE;

  /**
   * Hash length for each precision level, indexed by precision - 1.
   */
  private int hashLengths[] = {4, 6, 8, 10, 12, 14, 16, 18, 20, 22};

  private int levelCount = MAX_LEVELS;

  private int cellScales[] = {12, 10, 8, 6, 4, 2, 0, 0, 0, 0};
  private static int UNITS_PER_DEGREE = 3600000;
  /**
   * In geographic mode the box spans plus or minus 180 by plus or minus 90 degrees in these units,
   * that is 648000000 by 324000000 each way.
   */
  private static BoundingBox WORLD_BOUNDS = new BoundingBox(-180 * UNITS_PER_DEGREE,
      -90 * UNITS_PER_DEGREE, 180 * UNITS_PER_DEGREE, 90 * UNITS_PER_DEGREE);
  /**
   * A 1-based level, set by encode and used to pick the hash length.
   */
  private int precision;
  // One slot more than the longest hash, for the terminator that encode writes.
  private int hash[] = new int[MAX_HASH_LENGTH + 1];

  int scaleAt(int level) {
    // Level 0 and levels at or past levelCount give 0, so cellScales[0] is never returned here.
    if (level <= 0 || level >= levelCount) {
      return 0;
    }
    return cellScales[level];
  }

  void setMode(int mode) {
    if (this.mode == mode) {
      return;
    }

    this.mode = mode;
    if (mode == MODE_MERCATOR) {
      scaleY = 50;
      scaleX = 50;
      WORLD_BOUNDS.maxX = 20037508 * scaleY;
      WORLD_BOUNDS.maxY = 10018754 * scaleX;
      WORLD_BOUNDS.minX = -20037508 * scaleY;
      WORLD_BOUNDS.minY = -10018754 * scaleX;
    } else {
      scaleY = UNITS_PER_DEGREE;
      scaleX = UNITS_PER_DEGREE;
      WORLD_BOUNDS.maxX = 180 * scaleY;
      WORLD_BOUNDS.maxY = 90 * scaleX;
      WORLD_BOUNDS.minX = -180 * scaleY;
      WORLD_BOUNDS.minY = -90 * scaleX;
    }
  }

  void configure(int[] hashLengths, int levelCount, int mode) {
    // Exactly MAX_LEVELS entries are copied, so the caller's array needs at least ten.
    for (int i = 0; i < MAX_LEVELS; i++) {
      this.hashLengths[i] = hashLengths[i];
    }

    this.levelCount = levelCount;

    if (this.mode != mode) {
      setMode(mode);
    }
  }

  int hashLengthAt(int level) {
    // Levels are 1-based here. The index is clamped to the range 0 to levelCount - 1.
    level--;
    if (level < 0) {
      level = 0;
    }
    if (level >= levelCount) {
      level = levelCount - 1;
    }
    return hashLengths[level];
  }

  GeoHashCodec() {
    precision = 1;
  }

  GeoHashCodec(int[] hashLengths, int levelCount, int mode) {
    precision = 1;
    configure(hashLengths, levelCount, mode);
  }

  int cellScale() {
    // Precision stays 1 until encode sets it.
    return cellScales[precision - 1];
  }

  // Each hash digit is '0' plus a quadrant: bit 0 set for the upper x half,
  // bit 1 set for the lower y half.
  void encode(int x, int y, int precision) {
    this.precision = precision;

    int i, bit;
    // pMax must not exceed MAX_HASH_LENGTH, or the terminator write falls outside the buffer.
    int pMax = hashLengths[this.precision - 1];
    int midx, midy, yh, yl, xh, xl;

    xl = WORLD_BOUNDS.minX;
    xh = WORLD_BOUNDS.maxX;
    yl = WORLD_BOUNDS.minY;
    yh = WORLD_BOUNDS.maxY;

    for (i = 1; i <= pMax; i++) {
      midx = (xl + xh) >> 1;
      midy = (yl + yh) >> 1;

      // With geographic bounds the first split is at 0: x = 0, y = 0 gives digit '1', while x =
      // -1, y = -1 gives bit 0 | 2, digit '2'.
      if (x >= midx) {
        bit = 1;
        xl = midx;
      } else {
        bit = 0;
        xh = midx;
      }

      if (y >= midy) {
        bit |= 0;
        yl = midy;
      } else {
        bit |= 2;
        yh = midy;
      }

      hash[i - 1] = '0' + bit;
    }

    // After the loop i is pMax + 1, so the terminator lands at index pMax.
    hash[i - 1] = 0;
  }

  void decode(BoundingBox bounds) {
    int hashLength = hashLengths[this.precision - 1];

    int pxl = WORLD_BOUNDS.minX, pxh = WORLD_BOUNDS.maxX;
    int pyl = WORLD_BOUNDS.minY, pyh = WORLD_BOUNDS.maxY;

    // Replaying the digits over the same world box that encode split yields the cell that holds
    // the encoded point, as long as the mode has not changed in between.
    for (int i = 0; i < hashLength; i++) {
      int h = hash[i] - '0';
      int pdivx = (pxl + pxh) >> 1, pdivy = (pyl + pyh) >> 1;

      if ((h & 1) != 0) {
        pxl = pdivx;
      } else {
        pxh = pdivx;
      }
      if ((h & 2) != 0) {
        pyh = pdivy;
      } else {
        pyl = pdivy;
      }
    }

    bounds.minX = pxl;
    bounds.minY = pyl;
    bounds.maxX = pxh;
    bounds.maxY = pyh;
  }

  /**
   * Counts the cells from the lower cell's minimum to the other cell's center, inclusive, in this
   * cell's size. Example: the same cell gives an offset of width / 2, which divides to 0, plus 1
   * is 1; the right-hand neighbour gives 1.5 widths, so 2.
   */
  GridIndex cellDifference(GeoHashCodec other) {
    GridIndex gridSize = new GridIndex();
    BoundingBox thisbb = new BoundingBox();
    decode(thisbb);
    BoundingBox otherbb = new BoundingBox();
    other.decode(otherbb);

    int width = thisbb.width();
    int height = thisbb.height();

    if (otherbb.minX >= thisbb.minX) {
      gridSize.col = ((otherbb.maxX + otherbb.minX >> 1) - thisbb.minX) / width;
    } else {
      gridSize.col = ((thisbb.maxX + thisbb.minX >> 1) - otherbb.minX) / width;
    }

    if (otherbb.minY >= thisbb.minY) {
      gridSize.row = ((otherbb.maxY + otherbb.minY >> 1) - thisbb.minY) / height;
    } else {
      gridSize.row = ((thisbb.maxY + thisbb.minY >> 1) - otherbb.minY) / height;
    }

    gridSize.col++;
    gridSize.row++;
    return gridSize;
  }

  /**
   * Wraps x around the world and clamps y to stay at least scaleX inside the top and bottom edges.
   * Example: from the easternmost cell with dx = 1, newMinX equals maxX and wraps back to minX. It
   * always returns true.
   */
  boolean shiftWithWrap(int dx, int dy) {
    BoundingBox bounds = new BoundingBox();
    decode(bounds);

    int width = bounds.width();
    int height = bounds.height();

    int newMinX = bounds.minX + dx * width;
    int newMinY = bounds.minY + dy * height;

    if (newMinX >= WORLD_BOUNDS.maxX) {
      newMinX -= WORLD_BOUNDS.width();
    }
    if (newMinX < WORLD_BOUNDS.minX) {
      newMinX += WORLD_BOUNDS.width();
    }

    if (newMinY >= WORLD_BOUNDS.maxY - scaleX) {
      newMinY = WORLD_BOUNDS.maxY - scaleX;
    }

    if (newMinY <= WORLD_BOUNDS.minY + scaleX) {
      newMinY = WORLD_BOUNDS.minY + scaleX;
    }

    // Encoding the center rather than the corner keeps the point off a split line, so decode gives
    // back the intended cell.
    encode(newMinX + (width >> 1), newMinY + (height >> 1), getPrecision());
    return true;
  }

	public int getPrecision() {
		return precision;
	}

  int getHashLength() {
    return hashLengths[precision - 1];
  }

  /**
   * Same move as shiftWithWrap but without wrap or clamp, so a point past the world box lands in
   * the nearest edge cell.
   */
  void shiftCell(int dx, int dy) {
    BoundingBox bounds = new BoundingBox();
    decode(bounds);
    int cellMinX = bounds.minX + dx * bounds.width();
    int cellMinY = bounds.minY + dy * bounds.height();
    encode(cellMinX + (bounds.width() >> 1), cellMinY + (bounds.height() >> 1),
        precision);
  }

  boolean cellDifference(GeoHashCodec other, GridIndex diff) {
    BoundingBox thisbb = new BoundingBox();
    decode(thisbb);
    BoundingBox otherbb = new BoundingBox();
    other.decode(otherbb);

    // Rounded distance between the two cells' minimum corners, in cells, plus 1. Example: 2.6
    // widths rounds to 3, giving 4.
    diff.col = (int) ((float) Math.abs(otherbb.minX - thisbb.minX) / thisbb.width() + 0.5);
    diff.row = (int) ((float) Math.abs(otherbb.minY - thisbb.minY) / thisbb.height() + 0.5);
    diff.col++;
    diff.row++;
    return true;
  }

  // Packs two bits per hash digit, first digit in the highest bits.
  long packedValue() {
    long value = 0;
    int plen = hashLengths[precision - 1];
    for (int i = 0; i < plen; i++) {
      // Example: digits '1','2' with plen 2 give 1 << 2 | 2 = 6.
      value |= ((long) hash[i] - '0') << ((plen - i - 1) << 1);
    }

    return value;
  }
}
