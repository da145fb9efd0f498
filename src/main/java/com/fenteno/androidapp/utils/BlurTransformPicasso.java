package com.fenteno.androidapp.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs a cover, used for adult covers shown to users who are not
 * adults. The image is scaled down, blurred with three box-blur passes (close to a Gaussian blur)
 * in plain Java, and scaled back to its size, so the result fits the same view.
 */
public class BlurTransformPicasso implements Transformation {

    /**
     * The blur works on a copy this many times smaller: faster, and the blur spreads further.
     */
    private static final int SAMPLING = 4;

    /**
     * Blur radius in dp of the full-size image.
     */
    private static final int RADIUS_DP = 12;

    private static final int PASSES = 3;

    private final int radius;

    /**
     * The context only gives the screen density, so the blur looks alike on every screen.
     */
    public BlurTransformPicasso(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        this.radius = Math.max(1, Math.round(RADIUS_DP * density / SAMPLING));
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int smallWidth = Math.max(1, width / SAMPLING);
        int smallHeight = Math.max(1, height / SAMPLING);

        Bitmap small = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, true);
        int[] pixels = new int[smallWidth * smallHeight];
        small.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
        if (small != source) {
            small.recycle();
        }

        int[] buffer = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            boxBlurHorizontal(pixels, buffer, smallWidth, smallHeight, radius);
            boxBlurVertical(buffer, pixels, smallWidth, smallHeight, radius);
        }

        Bitmap blurred = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);

        Bitmap result = Bitmap.createScaledBitmap(blurred, width, height, true);
        if (result != blurred) {
            blurred.recycle();
        }
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "blur(radius=" + radius + ",sampling=" + SAMPLING + ")";
    }

    /**
     * Each pixel of out becomes the mean of the pixels within r of it on its row in in; pixels
     * past the edges repeat the edge pixel.
     */
    private static void boxBlurHorizontal(int[] in, int[] out, int w, int h, int r) {
        int window = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[row + clamp(i, w)];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[row + x] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
                int pOut = in[row + clamp(x - r, w)];
                int pIn = in[row + clamp(x + r + 1, w)];
                sa += (pIn >>> 24) - (pOut >>> 24);
                sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                sb += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    /**
     * The same as boxBlurHorizontal, along each column.
     */
    private static void boxBlurVertical(int[] in, int[] out, int w, int h, int r) {
        int window = 2 * r + 1;
        for (int x = 0; x < w; x++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[clamp(i, h) * w + x];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
                int pOut = in[clamp(y - r, h) * w + x];
                int pIn = in[clamp(y + r + 1, h) * w + x];
                sa += (pIn >>> 24) - (pOut >>> 24);
                sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                sb += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}
