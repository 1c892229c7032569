/*
 * Holds an RGB triple and packs colours into opaque ARGB ints, including a linear blend between
 * two colours at a fractional position.
 */
package com.solneria;

public class RGBColour {
    public int r;
    public int g;
    public int b;

    public RGBColour(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public static int colourToInt(int r, int g, int b) {
        // Alpha is forced to 0xff and each channel is masked to 8 bits, so out-of-range input
        // wraps; (25, 102, 127) gives 0xff19667f.
        return 0xff000000 | ((r << 16) & 0xff0000) | ((g << 8) & 0x00ff00) | (b & 0x0000ff);
    }

    public int fadeTo(RGBColour end, float position) {
        int aR = 0;
        int aG = 0;
        int aB = 0;
        // Both branches compute start + (end − start) × position; r going from 200 to 100 at 0.5
        // gives 200 − 50 = 150, and the int cast truncates.
        if(end.r > this.r) {
            aR = (int)(this.r + (end.r - this.r)*position);
        } else {
            aR = (int)(this.r - (this.r - end.r)*position);
        }

        if(end.g > this.g) {
            aG = (int)(this.g + (end.g - this.g)*position);
        } else {
            aG = (int)(this.g - (this.g - end.g)*position);
        }

        if(end.b > this.b) {
            aB = (int)(this.b + (end.b - this.b)*position);
        } else {
            aB = (int)(this.b - (this.b - end.b)*position);
        }

        return colourToInt(aR, aG, aB);
    }

    public int toInt() {
        return colourToInt(r, g, b);
    }
}
