// Replacement for the image cropper library's crop screen (not served here). Declared in the app's
// manifest; its views are built in code.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the largest centred part of the source image that has the asked aspect ratio. OK writes
 * that part as a PNG file in the cache dir and returns RESULT_OK with a CropImageView.CropResult;
 * back, or a source that cannot be read, returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CropImageActivity";
    /**
     * Longest side the source is decoded at; larger images are sampled down.
     */
    private static final int MAX_SIZE = 2048;

    private Bitmap image;
    private Bitmap cut;
    private int aspectX;
    private int aspectY;
    private CropImageView cropView;
    private Button rotateButton;
    private Button flipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        try {
            image = decode(intent.getData());
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot read " + intent.getData(), e);
        }
        if (image == null) {
            finish();
            return;
        }

        CropImageView.Guidelines guidelines = (CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES);
        // A missing guidelines extra gives OFF in this stub, while the library's crop screen
        // defaults to ON_TOUCH.
        cropView = new CropImageView(this, guidelines == null ? CropImageView.Guidelines.OFF : guidelines);
        LinearLayout buttons = new LinearLayout(this);
        if (intent.getBooleanExtra(CropImage.EXTRA_ALLOW_ROTATION, true)) {
            rotateButton = addButton(buttons, "\u21bb");
        }
        if (intent.getBooleanExtra(CropImage.EXTRA_ALLOW_FLIPPING, true)) {
            flipButton = addButton(buttons, "\u21c6");
        }
        addButton(buttons, getString(android.R.string.ok));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showCut();
    }

    private Button addButton(LinearLayout bar, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == rotateButton || v == flipButton) {
            Matrix matrix = new Matrix();
            if (v == rotateButton) {
                matrix.postRotate(90);
            } else {
                matrix.postScale(-1, 1);
            }
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            showCut();
        } else {
            saveCut();
            finish();
        }
    }

    /**
     * The cut is always the centred one from centredCut, and nothing lets the user move or resize
     * it, unlike the library's crop screen, where the crop window can be dragged and resized.
     */
    private void showCut() {
        Rect r = centredCut(image.getWidth(), image.getHeight(), aspectX, aspectY);
        cut = Bitmap.createBitmap(image, r.left, r.top, r.width(), r.height());
        cropView.setImageBitmap(cut);
    }

    private void saveCut() {
        try {
            File file = File.createTempFile("cropped", ".png", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The result is always written as PNG here, while the library's crop screen writes
                // JPEG unless its output options ask for another format.
                cut.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT,
                    new CropImageView.CropResult(Uri.fromFile(file))));
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the cropped image", e);
        }
    }

    /**
     * The largest rectangle of ratio x:y centred in a width x height image; the whole image when
     * no ratio is given.
     */
    static Rect centredCut(int width, int height, int x, int y) {
        if (x <= 0 || y <= 0) {
            return new Rect(0, 0, width, height);
        }
        int w = width;
        int h = (int) ((long) width * y / x);
        if (h > height) {
            h = height;
            w = (int) ((long) height * x / y);
        }
        w = Math.max(1, w);
        h = Math.max(1, h);
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private Bitmap decode(Uri source) throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(source);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = resolver.openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
