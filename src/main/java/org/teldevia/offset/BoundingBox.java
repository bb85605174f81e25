/*
 * Holds an integer rectangle as min and max X and Y. The offset tables fill one by passing an
 * empty box to a decode call, then read its minX and minY.
 */
package org.teldevia.offset;

public class BoundingBox {

	public int maxX, maxY;
	public int minX, minY;

	BoundingBox() {
	}

	BoundingBox(int up_min_x, int up_min_y, int down_max_x, int down_max_y) {
		minX = up_min_x;
		minY = up_min_y;
		maxX = down_max_x;
		maxY = down_max_y;
	}

	/**
	 * Plain difference with no ordering check, so it goes negative when maxY is below minY.
	 */
	int height() {
		return (maxY - minY);
	}

	int width() {
		return (maxX - minX);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + maxX;
		result = prime * result + minX;
		result = prime * result + maxY;
		result = prime * result + minY;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BoundingBox other = (BoundingBox) obj;
		if (maxX != other.maxX)
			return false;
		if (minX != other.minX)
			return false;
		if (maxY != other.maxY)
			return false;
		if (minY != other.minY)
			return false;
		return true;
	}

}
