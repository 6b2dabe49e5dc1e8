// Stand-in for the PDF renderer view (com.github.barteksc.pdfviewer): shows the document's size as a plain placeholder.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {

        private final byte[] mBytes;

        private Configurator(byte[] bytes) {
            mBytes = bytes;
        }

        public void load() {
            // Only shows the byte count, where the library's load() renders the PDF's pages.
            setText("PDF (" + (mBytes == null ? 0 : mBytes.length) + " 字节)");
        }
    }
}
