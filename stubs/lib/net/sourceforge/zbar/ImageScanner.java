// Stand-in for ZBar's ImageScanner: the grey frame is decoded by ZXing (every format it reads, several codes per frame).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.data, image.width, image.height, 0, 0, image.width, image.height, false)));
        try {
            for (Result r : reader.decodeMultiple(bitmap))
                found.add(new Symbol(r.getText()));
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
