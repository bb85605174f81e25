package org.teldevia.offset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoHashCodecTest {
	@Test
	public void pointOnMidlineGoesToUpperHalf() {
		GeoHashCodec codec = new GeoHashCodec();
		// A point exactly on the split line falls into the upper half, so the decoded box starts
		// at 0 on both axes.
		codec.encode(0, 0, 1);
		BoundingBox box = new BoundingBox();
		codec.decode(box);
		assertEquals(0, box.minX);
		assertEquals(0, box.minY);
	}

	@Test
	public void encodesAtDeepestLevel() {
		GeoHashCodec codec = new GeoHashCodec();
		// Level 10 has 22 digits: 1 (upper x, upper y), then 21 times 2 (lower x, lower y).
		codec.encode(0, 0, 10);
		assertEquals((1L << 42) | 0x2aaaaaaaaaaL, codec.packedValue());
	}

	@Test
	public void cellDifferenceWithItselfIsOneByOne() {
		GeoHashCodec codec = new GeoHashCodec();
		codec.encode(360795132, 96726888, 7);
		GridIndex diff = new GridIndex();
		codec.cellDifference(codec, diff);
		// The difference counts cells inclusively, so a cell against itself spans one row and one
		// column.
		assertEquals(1, diff.row);
		assertEquals(1, diff.col);
	}

	@Test
	public void keyHoldsFirstDigitInHighestBits() {
		GeoHashCodec codec = new GeoHashCodec();
		// Level 1 has 4 digits: 3 (upper x, lower y), 1 (upper x), 0, 0.
		codec.encode(400000000, -1, 1);
		assertEquals((3 << 6) | (1 << 4), codec.packedValue());
	}
}
