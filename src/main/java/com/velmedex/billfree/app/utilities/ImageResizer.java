package com.velmedex.billfree.app.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes an image at a reduced sample size, scales it into a size-bounded bitmap, applies the
 * EXIF rotation and writes a quality-80 JPEG to a fixed file in the app's external Downloads
 * directory.
 */
public class ImageResizer {

    Context context;

    public ImageResizer(Context context) {
        this.context = context;
    }

    /**
     * The same file name is returned on every call, so each large resize overwrites the previous
     * one. The directory is created first if it is missing.
     */
    public String getBillfreeImagePath() {
        File imagePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!imagePath.exists())
            imagePath.mkdirs();

        return imagePath.getAbsolutePath() + "/" + "Billfree1.jpg";
    }

    /**
     * Same directory as the large image but a different file name, so the small and large outputs
     * never overwrite each other.
     */
    private String getNotifImagePath() {
        File imagePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!imagePath.exists())
            imagePath.mkdirs();

        return imagePath.getAbsolutePath() + "/" + "notif1.jpg";
    }

    /**
     * Worked example: a 2448x1836 image with a requested 1224x918 gives height and width ratios of
     * 2, so the sample size is 2. The pixel check then gives 4,494,528 / 4 = 1,123,632, which is
     * under the cap of 2,247,264, so the loop does not run.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into the memory allocated above. To
        // handle this problem we can continue to increase the inSampleSize
        // while the total pixels exceeds the target requirement by more than 2 times.
        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // The sample size grows by one, not by doubling. The decoder rounds a non-power-of-two
        // sample size down to a power of two, so the decoded image can end up larger than this
        // estimate.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Treats the string as a URI. When a provider answers, the path is taken from the MediaStore
     * DATA column of the first row. When the query returns null, no row or no DATA column, the
     * URI's own path part is used.
     * A null or empty input returns null.
     */
    private String resolveFilePath(String selectedImagePath) {
        if (!TextUtils.isEmpty(selectedImagePath)) {
            Uri filePathUri = Uri.parse(selectedImagePath);

            Cursor cursor = context.getContentResolver().query(filePathUri, null, null, null,
                    null);

            String file_path;// Link to the image
            if (cursor == null) {
                file_path = filePathUri.getPath();
            } else {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                file_path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : filePathUri.getPath();
                cursor.close();
            }
            return file_path;
        } else {
            return null;
        }
    }

    /**
     * Fits the image inside 1224 wide by 1632 tall and keeps its aspect ratio. Images already
     * inside that box keep their size. Returns the path of the written file.
     */
    public String resizeToLarge(String selectedImagePath) {

        selectedImagePath = resolveFilePath(selectedImagePath);

        // Read in the image's width and height
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // bitmap returned here is null.
        bitmapOptions.inJustDecodeBounds = true;
        Bitmap originalImage = BitmapFactory.decodeFile(selectedImagePath, bitmapOptions);

        int height, width, reqHeight, reqWidth;
        height = bitmapOptions.outHeight;
        width = bitmapOptions.outWidth;

        // maxRatio is 0.75. Narrower images are limited by height: 1000x3264 becomes 500x1632.
        // Wider ones are limited by width: 2448x1836 becomes 1224x918.
        float maxRatio = (float) 1224 / 1632, requiredRatio = (float) width / height;

        if (height > 1632 || width > 1224) {

            // scale to match the maximum height
            if (requiredRatio < maxRatio) {
                float heightRatio = (float) 1632 / height;

                reqHeight = 1632;
                // The (int) cast truncates, so the side that is not limiting rounds down.
                reqWidth = (int) (width * heightRatio);

                // scale to match the maximum width
            } else if (requiredRatio > maxRatio) {
                float widthRatio = (float) 1224 / width;

                reqHeight = (int) (height * widthRatio);
                reqWidth = 1224;

                // If required ratio = standard ratio
            } else {
                reqHeight = 1632;
                reqWidth = 1224;
            }

        } else {
            reqHeight = height;
            reqWidth = width;
        }

        // The options still hold the bounds from the first pass. The second decode reuses the same
        // object with the sample size applied.
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, reqWidth, reqHeight);
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        bitmapOptions.inTempStorage = new byte[16 * 1024];

        try {
            originalImage = BitmapFactory.decodeFile(selectedImagePath, bitmapOptions);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Create the empty bitmap with the required size
        // Bitmap that will be scaled
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // After the real decode, outWidth and outHeight hold the sampled bitmap's size, not the
        // file's. A 2448x1836 file at sample 2 decodes to 1224x918, which gives a scale of 1.0.
        float scaleX = (float) reqWidth / bitmapOptions.outWidth;
        float scaleY = (float) reqHeight / bitmapOptions.outHeight;

        float pivotX = reqWidth / 2.0f;
        float pivotY = reqHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // The scale is about the target centre, and the draw below centres the decoded bitmap on
        // that same point, so the scaled image fills the target exactly.
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(originalImage, pivotX - originalImage.getWidth() / 2, pivotY - originalImage.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        // create a matrix object
        Matrix matrix = new Matrix();

        // get image orientation from EXIF data
        ExifInterface ei = null;
        // Orientation is read from the source file. 90 and 270 swap the output's width and height.
        // Flips and undefined values leave the bitmap unrotated, and so does an IOException.
        try {
            ei = new ExifInterface(selectedImagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // rotate the Bitmap according to the EXIF data
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;

                default:
                    break;
            }

            // create new bitmap from the old one and apply rotation from above
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The rotation is baked into the pixels because the JPEG written here carries no EXIF
        // orientation.
        String path = getBillfreeImagePath();

        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Same steps as resizeToLarge, but the box is 612x816 (half in each dimension) and the output
     * goes to the notification file.
     */
    public String resizeToSmall(String selectedImagePath) {

        selectedImagePath = resolveFilePath(selectedImagePath);

        // Read in the image's width and height
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        Bitmap originalImage = BitmapFactory.decodeFile(selectedImagePath, bitmapOptions);

        int height, width, reqHeight, reqWidth;
        height = bitmapOptions.outHeight;
        width = bitmapOptions.outWidth;

        // maxRatio is again 0.75, so both sizes share the same fitting rule.
        float maxRatio = (float) 612 / 816, requiredRatio = (float) width / height;

        if (height > 816 || width > 612) {

            // scale to match the maximum height
            if (requiredRatio < maxRatio) {
                float heightRatio = (float) 816 / height;

                reqHeight = 816;
                reqWidth = (int) (width * heightRatio);

                // scale to match the maximum width
            } else if (requiredRatio > maxRatio) {
                float widthRatio = (float) 612 / width;

                reqHeight = (int) (height * widthRatio);
                reqWidth = 612;

                // If required ratio = standard ratio
            } else {
                reqHeight = 816;
                reqWidth = 612;
            }

        } else {
            reqHeight = height;
            reqWidth = width;
        }

        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, reqWidth, reqHeight);
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;
        bitmapOptions.inTempStorage = new byte[16 * 1024];

        try {
            originalImage = BitmapFactory.decodeFile(selectedImagePath, bitmapOptions);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Create the empty bitmap with the required size
        // Bitmap that will be scaled
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        float scaleX = (float) reqWidth / bitmapOptions.outWidth;
        float scaleY = (float) reqHeight / bitmapOptions.outHeight;

        float pivotX = reqWidth / 2.0f;
        float pivotY = reqHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(originalImage, pivotX - originalImage.getWidth() / 2, pivotY - originalImage.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        // create a matrix object
        Matrix matrix = new Matrix();

        // get image orientation from EXIF data
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(selectedImagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // rotate the Bitmap according to the EXIF data
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;

                default:
                    break;
            }

            // create new bitmap from the old one and apply rotation from above
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
        }

        String path = getNotifImagePath();

        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }
}
