/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument) under Robolectric, the
 * app's host here, where its native side does not run. This shadow gives the document a handle
 * and each page a canvas that Robolectric knows, keeps the text drawn on every page, and writes
 * that text out, page by page, as plain text in place of the PDF. robolectric.properties
 * registers it for the start command and the tests alike.
 */
package br.com.torlavex.ctarec.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument realDocument;

    private final List<List<String>> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height,
            int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        List<String> text = new ArrayList<>();
        if (page != null && page.getCanvas() != null) {
            ShadowCanvas canvas = Shadow.extract(page.getCanvas());
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                text.add(canvas.getDrawnTextEvent(i).text);
            }
        }
        reflector(PdfDocumentReflector.class, realDocument).finishPage(page);
        pages.add(text);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) {
        PrintStream writer = new PrintStream(out, false, StandardCharsets.UTF_8);
        for (int i = 0; i < pages.size(); i++) {
            writer.println("--- page " + (i + 1) + " ---");
            for (String line : pages.get(i)) {
                writer.println(line);
            }
        }
        writer.flush();
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
