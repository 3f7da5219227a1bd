/*
 * Holds an image as a row-major array of 16-bit pixels, with one nibble each for alpha, red, green
 * and blue, and draws all or part of it through Nokia DirectGraphics. load creates the buffer on
 * demand, either blank at the constructor's size or decoded from a resource whose header gives
 * width, height and a format code. release drops the buffer so that a later load rebuilds it. fill
 * and drawFrame write into this buffer, so load must run before them or any draw.
 */
package syvoNix;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class PixelImage {

    /**
     * load compares these codes with the third header short, and a code that matches none leaves
     * every pixel zero.
     */
    private static byte FORMAT_RAW = 1;
    private static byte FORMAT_RGB332 = 2;
    private static byte FORMAT_RESERVED = 3;
    private static byte FORMAT_PACKED12 = 4;
    private static byte FORMAT_GRAY4 = 5;
    private static byte FORMAT_PALETTE = 6;

    
    
    private String resourcePath;
    private short[] pixels;
    private boolean processAlpha;
    /**
     * Passed in the pixel-format position of DirectGraphics.drawPixels.
     */
    private int transparentValue = 4444;
    private int width;
    private int height;
    
    
    public PixelImage(String resourcePath, boolean processAlpha){
        this.processAlpha = processAlpha;
        this.resourcePath = resourcePath;
    }
    
    public PixelImage(int width, int height, boolean processAlpha) {
        this.width = width;
        this.height = height;
        this.processAlpha = processAlpha;
        this.resourcePath = null; 
        
    }

    public void fill(int red, int green, int blue, int opacity){
        // Keeps the top nibble of each 0-255 component, with opacity highest; opacity 255, red 16,
        // green 32 and blue 48 give 0xF123.
        short v = (short) ((opacity >> 4 << 12)|(red >> 4 << 8)|(green >> 4 << 4)|(blue >> 4));
        int size = width * height;
        for (int i = 0; i < size; i++) {
            pixels[i] = v;
        }
    }
    
    public void drawPixels(int x, int y, int width, int height, int atX, int atY, int manipulation, Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Skips the call when the image ends left of or above the origin, or starts at or past the
        // clip's width or height.
        if (atX + this.width >= 0 && atX < g.getClipWidth() && atY + this.height >= 0 && atY < g.getClipHeight()) {
            // Offset x + y * this.width with scan length this.width selects a width-by-height
            // block starting at column x, row y of the full image.
            dg.drawPixels(pixels, processAlpha, x + y * this.width, this.width, atX, atY, width, height, manipulation, transparentValue);
        }
    }

    public void drawAt(int atX, int atY, int manipulation, Graphics g) {
        drawPixels(0, 0, width, height, atX, atY, manipulation, g);
    }

    public short[] getPixels() {
        return pixels;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
    
    public void drawFrame(){
        int color = 0x22222255;
        // Fills with opacity 0x55 and each colour 0x22, giving 0x5222, then zeroes an outline
        // inset one pixel from the edges.
        fill(color >> 24, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        for (int i = 0; i < width-2; i++) {
            pixels[i+1 + 1 * width] = 0;
            pixels[i + 1 + (height-2) * width] = 0;
        }

        for (int i = 0; i < height-2; i++) {
            pixels[1 + (i + 1) * width] = 0;
            pixels[(width-2) + (i + 1) * width] = 0;
        }
    }
    
    public boolean isAllocated(){
        return pixels != null;
    }
    
    public void load() throws IOException{
        // An existing buffer is kept, so repeated calls do nothing until release clears it.
        if (isAllocated()) return;
        if(resourcePath == null) 
        {
            pixels = new short[width * height];
        } 
        else
        {
            InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
            DataInputStream stream = new DataInputStream(resourceStream);
            short r,g,b;

            try
            {
                // Width, height and format are read as big-endian shorts before any pixel data.
                width = stream.readShort();
                height = stream.readShort();
                short format = stream.readShort();
                pixels = new short[width * height];

                int size = width * height;

                if (format == FORMAT_RAW) {
                    for (int i = 0; i < size; i++) {
                        pixels[i] = stream.readShort();
                    }
                } else if (format == FORMAT_PACKED12) {
                    // Every three bytes hold two 12-bit colours, each made opaque; bytes 0x12,
                    // 0x34, 0x56 give 0xF123 and 0xF456.
                    for (int i = 0; i < size; i += 2) {
                        r = (short) stream.read();
                        g = (short) stream.read();
                        b = (short) stream.read();

                        pixels[i] = (short) (0xF000 | (r << 4) | (g >> 4));
                        pixels[i + 1] = (short) (0xF000 | ((g & 0xF) << 8) | b);
                    }
                } else if (format == FORMAT_RGB332) {
                    // Byte 0xFF becomes 0xFEEC, so full red and green reach 0xE and full blue 0xC.
                    for (int i = 0; i < size; i++) {
                        r = (short) stream.read();
                        // Spreads RGB332 into ARGB4444: the 3-bit red and green land in the top of
                        // their nibbles, and the 2-bit blue in the top of its nibble too.
                        pixels[i] = (short) (0xF000 | ((r & 0xE0) << 4) | ((r & 0x1C) << 3) | ((r & 0x03) << 2));
                    }
                } else if (format == FORMAT_GRAY4) {
                    for (int i = 0; i < size / 2; i++) {
                        // readByte is signed, hence the 0xF masks; the high nibble is the first
                        // pixel's grey level, copied into all three colour nibbles.
                        int aux = stream.readByte();
                        
                        r = (short) ((aux >> 4) & 0xF);
                        g = (short) (aux & 0xF);

                        pixels[i * 2] = (short) (0xF000 | (r << 8) | (r << 4) | r);
                        pixels[i * 2 + 1] = (short) (0xF000 | (g << 8) | (g << 4) | g);
                    }
                }
                // 256 packed 12-bit colours (3 bytes per pair), then one palette index per pixel
                else if (format == FORMAT_PALETTE) {
                    short[] palette = new short[256];
                    int index = 0;
                    // 128 byte triples unpack as in the packed format into 256 entries, so every
                    // unsigned byte index has an entry.
                    for(int i = 0; i < 128; i++)
                    {
                        r = (short) stream.read();
                        g = (short) stream.read();
                        b = (short) stream.read();

                        palette[i * 2] = (short) (0xF000 | (r << 4) | (g >> 4));
                        palette[i * 2 + 1] = (short) (0xF000 | ((g & 0xF) << 8) | b);
                    }

                    for (int i = 0; i < size; i++) {
                        index = stream.read();
                        pixels[i] = palette[index];
                    }

                    palette = null;
                }
            }
            finally
            {
                // Closing in finally releases the stream even if a read throws partway through.
                stream.close();
            }
        }

        
    }
    
    public void release(){
        // After this, isAllocated reports false and the next load rebuilds the buffer.
        pixels = null;
        System.gc();
    }
}
