// Replacement for the image cropper library (not served here): the crop preview view, with the
// nested types WallpaperChooser names.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * Shows the cut image, with a frame and rule-of-thirds lines over it when the guidelines are ON.
 */
public class CropImageView extends ImageView {

    /**
     * Only OFF and ON exist here; the library also has ON_TOUCH, which shows the lines only while
     * the crop window is being touched.
     */
    public enum Guidelines {
        OFF, ON
    }

    /**
     * What the crop screen returns: getUri() is the file Uri of the cropped image.
     */
    public static class CropResult implements Parcelable {
        /**
         * The result carries only the Uri, while the library's result also reports the crop
         * rectangle, rotation and any error.
         */
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
        }

        public static final Creator<CropResult> CREATOR = new Creator<CropResult>() {
            @Override
            public CropResult createFromParcel(Parcel in) {
                return new CropResult(in.<Uri>readParcelable(Uri.class.getClassLoader()));
            }

            @Override
            public CropResult[] newArray(int size) {
                return new CropResult[size];
            }
        };
    }

    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Guidelines guidelines;

    CropImageView(Context context, Guidelines guidelines) {
        super(context);
        this.guidelines = guidelines;
        setScaleType(ScaleType.FIT_CENTER);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.argb(170, 255, 255, 255));
        guidePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable image = getDrawable();
        if (guidelines != Guidelines.ON || image == null) {
            return;
        }
        RectF r = new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(r, guidePaint);
        for (int i = 1; i < 3; i++) {
            float x = r.left + r.width() * i / 3;
            float y = r.top + r.height() * i / 3;
            canvas.drawLine(x, r.top, x, r.bottom, guidePaint);
            canvas.drawLine(r.left, y, r.right, y, guidePaint);
        }
    }
}
