// Stand-in for the PDF renderer view (com.github.barteksc.pdfviewer): keeps the bytes and shows a plain placeholder.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PDFView extends TextView {

    private byte[] mBytes;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {

        private final byte[] mDocumentBytes;

        private Configurator(byte[] bytes) {
            mDocumentBytes = bytes;
        }

        public void load() {
            mBytes = mDocumentBytes;
            setText("PDF (" + (mBytes == null ? 0 : mBytes.length) + " 字节)");
        }
    }
}
