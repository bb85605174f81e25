/*
 * Declares an empty public class with no fields or methods.
 */
package org.teldevia.offset;

public class OffsetReserved {
}
