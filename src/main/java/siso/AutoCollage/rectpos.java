/*
 * Plain holder of four int fields, x, y, w and h.
 */
package siso.AutoCollage;

class rectpos {
    int x;

    int y;

    int w;

    int h;
}
