package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Plays an animated GIF downloaded from a URL, looping while the view is attached. The download
 * happens in the constructor, which throws when the GIF cannot be fetched or decoded, so the
 * caller can fall back to a static image. From API 28, where Movie is deprecated, the platform's
 * animated image drawable plays it; before, Movie frames are drawn by time.
 */
public class GifView extends AppCompatImageView {

    private static final int TIMEOUT_MS = 15000;

    private final Movie movie;
    private final int cornerRadius;
    private final Path clipPath = new Path();
    private long startTime = 0;

    public GifView(Context context, AttributeSet attrs, ElementStyle style, String url) throws Exception {
        super(context, attrs);
        byte[] data = download(url);
        cornerRadius = style != null ? style.getBorderRadius() : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            movie = null;
            // A GIF of one frame decodes to a still bitmap, which is no GIF to play.
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            if (!(drawable instanceof AnimatedImageDrawable)) {
                throw new IllegalStateException("Not a playable GIF: " + url);
            }
            setImageDrawable(drawable);
            ((AnimatedImageDrawable) drawable).start();
            return;
        }
        movie = Movie.decodeByteArray(data, 0, data.length);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            throw new IllegalStateException("Not a playable GIF: " + url);
        }
        // Movie frames are drawn through the software pipeline.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Fetches the bytes on a worker thread and waits for them.
     */
    private static byte[] download(final String url) throws Exception {
        FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("GIF download failed with code " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    return out.toByteArray();
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(task, "abbi-gif-download").start();
        return task.get();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (cornerRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - startTime) % duration));

        float scaleX = (float) width / movie.width();
        float scaleY = (float) height / movie.height();
        switch (getScaleType()) {
            case FIT_XY:
                break;
            case CENTER:
                scaleX = scaleY = 1f;
                break;
            case CENTER_CROP:
                scaleX = scaleY = Math.max(scaleX, scaleY);
                break;
            default:
                scaleX = scaleY = Math.min(scaleX, scaleY);
                break;
        }
        // FIT_START keeps the frame at the top left; the other types centre it.
        float left = 0;
        float top = 0;
        if (getScaleType() != ScaleType.FIT_START) {
            left = (width - movie.width() * scaleX) / 2f;
            top = (height - movie.height() * scaleY) / 2f;
        }
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
