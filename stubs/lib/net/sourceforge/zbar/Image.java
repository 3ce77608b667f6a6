// Stand-in for ZBar's Image: a camera frame of one grey plane ("Y800"), scanned by ImageScanner through ZXing.
package net.sourceforge.zbar;

public class Image {
    final int width, height;
    byte[] data;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format))
            throw new UnsupportedOperationException("unsupported image format " + format);
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
