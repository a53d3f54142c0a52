/*
 * Renders every page of a local PDF file to a bitmap with PdfRenderer and adds each bitmap as an
 * ImageView to the pdfPages layout. A file that cannot be opened is logged and reported with a
 * toast instead.
 */
package com.melnobex.com.btsuccess.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of the local PDF file at the "pdfName" extra, titled by the "title" extra.
 */
public class PDFViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        setTitle(getIntent().getStringExtra("title"));

        LinearLayout pages = (LinearLayout) findViewById(R.id.pdfPages);
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(
                    new File(getIntent().getStringExtra("pdfName")), ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed right
                // after rendering, before the next one is opened.
                PdfRenderer.Page page = renderer.openPage(i);
                // The bitmap is twice the page's size in points, so a 612 by 792 page becomes a
                // 1224 by 1584 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2,
                        Bitmap.Config.ARGB_8888);
                // PdfRenderer paints only the page content, so the bitmap is filled white first.
                // Without this, pages with no background of their own would come out transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
            renderer.close();
        } catch (IOException e) {
            Log.e("PDF", "cannot open " + getIntent().getStringExtra("pdfName"), e);
            Toast.makeText(this, "Unable to open this file", Toast.LENGTH_SHORT).show();
        }
    }
}
