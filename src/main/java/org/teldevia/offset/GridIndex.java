/*
 * Mutable row and column pair; both start at -1 until set or copied.
 */
package org.teldevia.offset;

public class GridIndex{
public int row = -1;
public int col = -1;
GridIndex(){}
GridIndex(GridIndex index){
row = index.row;
col = index.col;
}

void set(int r, int c){
row=r;col=c;
}
}
