/*
 * Shadows PdfRenderer for Robolectric: the constructor reads the whole descriptor and counts page
 * objects, and openPage hands out pages shaped by ShadowPage.
 */
package com.melnobex.com.btsuccess.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for android.graphics.pdf.PdfRenderer, which is native and unimplemented under
 * Robolectric (a renderer is not rebuilt here). It counts the file's page objects and hands out
 * letter-sized pages that draw nothing. Listed in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    @RealObject private PdfRenderer mRealRenderer;
    private int mPageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        Matcher pages = PAGE.matcher(new String(data.toByteArray(), StandardCharsets.ISO_8859_1));
        while (pages.find()) {
            mPageCount++;
        }
        if (mPageCount == 0) {
            throw new IOException("not a PDF document");
        }
    }

    @Implementation
    protected int getPageCount() {
        return mPageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform class, which rejects an out-of-range index, this builds a page for
        // any index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
