/*
 * Draws a full-screen startup animation: one of four scene images is fitted to the view and
 * animated every frame, with a gold brand wordmark and three pulsing loading dots drawn on top.
 * onSizeChanged computes the fitted art rectangle and the text and logo layout for each new size,
 * and onDraw reads those fields. onDraw takes elapsed seconds since construction and hands scene 3
 * to WinterStartupScene. Other scenes draw a warped bitmap mesh plus sparks in a 308 by 684.44
 * design space. The view keeps requesting frames only while visible with system animations
 * enabled; otherwise time stays at zero and a still frame is drawn.
 */
package net.brameza.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

final class StartupAnimationView extends View {
    static final int WINTER_SCENE = 3;
    /**
     * Scenes are numbered 0 to 3, so the count is one more than the highest index.
     */
    static final int SCENE_COUNT = WINTER_SCENE + 1;

    /**
     * The mesh has 32 by 64 cells, so there are 33 by 65 vertices.
     */
    private static final int MESH_COLUMNS = 32;
    private static final int MESH_ROWS = 64;
    private static final int GOLD = Color.rgb(231, 189, 116);

    private final int scene;
    private final Bitmap artwork;
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint domainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable brandMark;
    private final String brand = "ROLE-ME";
    private final String domain = ".NET";
    private final float[] domainWidths = new float[domain.length()];
    /**
     * Holds x/y pairs for 65 × 33 = 2145 vertices (4290 floats), refilled on every frame.
     */
    private final float[] vertices = new float[(MESH_ROWS + 1) * (MESH_COLUMNS + 1) * 2];
    private final int[] vertexColors = new int[vertices.length / 2];
    private final Matrix lightMatrix = new Matrix();
    private final RadialGradient sparkShader = new RadialGradient(0f, 0f, 1f,
            new int[]{Color.rgb(255, 244, 206), Color.rgb(249, 187, 83), Color.TRANSPARENT},
            new float[]{0f, 0.2f, 1f}, Shader.TileMode.CLAMP);
    /**
     * The animation clock starts at construction; uptime does not advance during deep sleep.
     */
    private final long startedAt = SystemClock.uptimeMillis();
    private final WinterStartupScene winter;

    private float artLeft;
    private float artTop;
    private float artWidth;
    private float artHeight;
    private float brandLeft;
    private float brandBaseline;
    private float domainLeft;
    private float domainTracking;

    StartupAnimationView(Context context, int scene) {
        super(context);
        this.scene = scene;
        // Scene 0 uses the books image, 1 the portal image, 3 the winter image, and any other
        // value the ink image.
        int art = scene == 0 ? R.drawable.startup_books
                : scene == 1 ? R.drawable.startup_portal
                : scene == WINTER_SCENE ? R.drawable.startup_winter
                : R.drawable.startup_ink;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the image's own pixel size without density scaling, so the layout proportions
        // come from the real bitmap size.
        options.inScaled = false;
        artwork = BitmapFactory.decodeResource(getResources(), art, options);
        // onDraw checks whether winter is null to choose between the winter path and the mesh
        // path.
        winter = scene == WINTER_SCENE ? new WinterStartupScene() : null;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setContentDescription("Role-me загружается");

        brandPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        domainPaint.setTypeface(brandPaint.getTypeface());
        brandMark = context.getDrawable(R.drawable.startup_brand_mark);
        dotsPaint.setColor(GOLD);
        linePaint.setStyle(Paint.Style.STROKE);
        lightPaint.setShader(sparkShader);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Fits the image inside the view and centres it; for example, a 308×684 image in a
        // 1080×1920 view gets scale min(3.51, 2.81) = 2.81, width 864.6 and left 107.7.
        float scale = Math.min((float) width / artwork.getWidth(), (float) height / artwork.getHeight());
        artWidth = artwork.getWidth() * scale;
        artHeight = artwork.getHeight() * scale;
        artLeft = (width - artWidth) / 2f;
        artTop = (height - artHeight) / 2f;

        // The wordmark size is 30/308 of the art width, so it stays in proportion to the artwork.
        float brandSize = artWidth * 30f / 308f;
        brandPaint.setTextSize(brandSize);
        float textWidth = brandPaint.measureText(brand);
        float logoSize = brandSize * 0.62f;
        // The row width is the text, a gap of 4% of the size, and a logo slot of 62% of the size,
        // centred over the art.
        float totalWidth = textWidth + brandSize * 0.04f + logoSize;
        brandLeft = artLeft + (artWidth - totalWidth) / 2f;
        // fontMetrics.top is negative, so subtracting it puts the top of the tallest glyph 8.2%
        // down the art.
        brandBaseline = artTop + artHeight * 0.082f
                - brandPaint.getFontMetrics().top;

        // The mark is 52% of the text size, centred inside the 62% slot, with its top 78% of the
        // size above the baseline.
        float logoLeft = brandLeft + textWidth + brandSize * 0.04f
                + (logoSize - brandSize * 0.52f) / 2f;
        float logoTop = brandBaseline - brandSize * 0.78f;
        float resolvedLogoSize = brandSize * 0.52f;
        brandMark.setBounds(Math.round(logoLeft), Math.round(logoTop),
                Math.round(logoLeft + resolvedLogoSize), Math.round(logoTop + resolvedLogoSize));

        domainPaint.setTextSize(brandSize * 0.22f);
        // Letter spacing is 6% of the domain text size and is added only between letters, so
        // ".NET" has three gaps in its total width.
        domainTracking = domainPaint.getTextSize() * 0.06f;
        domainPaint.getTextWidths(domain, domainWidths);
        float domainWidth = domainTracking * (domain.length() - 1);
        for (float charWidth : domainWidths) domainWidth += charWidth;
        // The domain text is centred horizontally under the logo slot.
        domainLeft = brandLeft + textWidth + brandSize * 0.04f
                + (logoSize - domainWidth) / 2f;
        domainPaint.setColor(Color.rgb(219, 196, 153));
        // The gradient runs in view coordinates, from one text size above the baseline down to the
        // baseline, so it must be rebuilt whenever the baseline moves.
        brandPaint.setShader(new LinearGradient(0f, brandBaseline - brandPaint.getTextSize(),
                0f, brandBaseline, new int[]{
                Color.rgb(255, 240, 207), Color.rgb(219, 181, 115), Color.rgb(184, 134, 68)},
                new float[]{0.15f, 0.65f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before API 26, animations are off when the global animator duration scale is 0; later
        // versions ask ValueAnimator directly.
        boolean animate = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Settings.Global.getFloat(
                getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
                : ValueAnimator.areAnimatorsEnabled();
        double t = animate ? (SystemClock.uptimeMillis() - startedAt) / 1000.0 : 0;

        canvas.save();
        // The portal and winter scenes are zoomed 12% around the art centre, which crops their
        // edges.
        if (scene == 1 || winter != null)
            canvas.scale(1.12f, 1.12f, artLeft + artWidth / 2f, artTop + artHeight / 2f);
        if (winter != null) {
            winter.draw(canvas, artwork, imagePaint, artLeft, artTop, artWidth, artHeight, t);
        } else {
            drawArtwork(canvas, t);
            canvas.save();
            canvas.translate(artLeft, artTop);
            // The helpers below draw in 308 by 684.44 design units, mapped onto the fitted art
            // rectangle.
            canvas.scale(artWidth / 308f, artHeight / 684.44446f);
            if (scene == 0) drawBooks(canvas, t);
            else if (scene == 1) drawPortal(canvas, t);
            else drawInk(canvas, t);
            canvas.restore();
        }
        canvas.restore();

        canvas.drawText(brand, brandLeft, brandBaseline, brandPaint);
        brandMark.draw(canvas);
        float x = domainLeft;
        // Each character is drawn on its own so the tracking can be added after its measured
        // width.
        for (int index = 0; index < domain.length(); index++) {
            canvas.drawText(domain, index, index + 1, x, brandBaseline, domainPaint);
            x += domainWidths[index] + domainTracking;
        }

        for (int index = 0; index < 3; index++) {
            // Each dot lags the previous one by 0.16 s on a 1.45 s cycle. The squared raised
            // cosine peaks at phase 0.4. It gives alpha from 0.3 to 1 and a radius from 0.9 to 1.2
            // times 1.5 design units. With animations off, pulse stays 1: full alpha and the
            // largest size.
            double phase = fraction((t - index * 0.16) / 1.45);
            float pulse = 1f;
            if (animate) {
                double wave = (Math.cos((phase - 0.4) * Math.PI * 2) + 1) / 2;
                pulse = (float) (wave * wave);
            }
            dotsPaint.setAlpha((int) ((0.3f + pulse * 0.7f) * 255f));
            canvas.drawCircle(artLeft + artWidth / 2f + (index - 1) * artWidth * 10f / 308f,
                    artTop + artHeight * 0.938f, artWidth * 1.5f / 308f * (0.9f + pulse * 0.3f),
                    dotsPaint);
        }
        // Frames are requested only while the view is shown; onWindowVisibilityChanged restarts
        // the loop.
        if (animate && getWindowVisibility() == VISIBLE && isShown()) postInvalidateOnAnimation();
    }

    private void drawArtwork(Canvas canvas, double t) {
        int index = 0;
        // Vertices are filled row by row in normalised u,v from 0 to 1, the order drawBitmapMesh
        // expects.
        for (int row = 0; row <= MESH_ROWS; row++) {
            double v = row / (double) MESH_ROWS;
            for (int column = 0; column <= MESH_COLUMNS; column++) {
                double u = column / (double) MESH_COLUMNS;
                // structure ramps up between v 0.19 and 0.28 and down between 0.78 and 0.87. side
                // grows away from the centre column. Scene 2 extends the spread to full width
                // below v 0.56–0.69, and other scenes use half of side.
                double structure = smooth(0.19, 0.28, v) * (1 - smooth(0.78, 0.87, v));
                double side = smooth(0.12, 0.33, Math.abs(u - 0.5));
                double spread = scene == 2 ? side + (1 - side) * smooth(0.56, 0.69, v) : side * 0.5;
                spread *= structure;
                double x = u, y = v;
                if (scene == 0) {
                    // Scene 0 ripples five horizontal bands at heights 0.229 + 0.073k. Each band
                    // is limited to a half-width that widens with k, with offsets up to 0.6% of
                    // height and 0.3% of width.
                    for (int sway = 0; sway < 5; sway++) {
                        double amplitude = 0.11 + sway * 0.045;
                        double height = 0.229 + sway * 0.073;
                        double window = (1 - smooth(0.016, 0.062, Math.abs(v - height)))
                                * (1 - smooth(amplitude, amplitude + 0.03, Math.abs(u - 0.5)));
                        y -= Math.sin((u - 0.5) * 14 - t * 1.9 + sway * 0.8) * 0.006 * window;
                        x -= Math.cos((v - height) * 23 - t * 1.3 + sway) * 0.003 * window;
                    }
                } else {
                    // The other scenes warp by at most 0.55% of width and 0.3% of height, scaled
                    // by spread.
                    x -= Math.sin(v * 32 - t * 1.15 + Math.sin(u * 11 + t * 0.5)) * 0.0055 * spread;
                    y -= Math.cos(u * 27 + v * 12 - t * 0.8) * 0.003 * spread;
                }
                vertices[index * 2] = artLeft + (float) x * artWidth;
                vertices[index * 2 + 1] = artTop + (float) y * artHeight;

                double move = Math.sin(v * 14 + u * 8 - t * 1.4);
                // The power of 14 keeps only sharp crests. At move 1 and spread 1, warm is 9,
                // giving rgb(255, 246, 237) on that vertex.
                int warm = (int) (Math.pow(Math.max(0, move), 14) * spread * 9);
                vertexColors[index] = Color.rgb(255, 255 - warm, 255 - warm * 2);
                index++;
            }
        }
        canvas.drawBitmapMesh(artwork, MESH_COLUMNS, MESH_ROWS, vertices, 0,
                vertexColors, 0, imagePaint);
    }

    private void drawBooks(Canvas canvas, double t) {
        // A 0.618 step spreads 64 sparks evenly in progress. Each rises from 0.69 to 0.28 of the
        // height over about 7.7 s and swings around the centre on a narrowing radius. Every ninth
        // spark is full size, and sin(angle) fades them at both ends.
        for (int index = 0; index < 64; index++) {
            double progress = fraction(index * 0.618 + t * 0.13);
            double angle = Math.PI * progress;
            double lift = 4 * angle + t * 0.7;
            double inner = 0.3 + (Math.sin(lift) + 1) * 0.5 / 2;
            double x = 154 + Math.cos(lift) * (0.32 - 0.22 * progress) * 308;
            double y = (0.69 - progress * 0.41) * 684.4444444444445;
            spark(canvas, x, y, index % 9 == 0 ? 1 : 0.45, Math.sin(angle) * inner * 0.75);
        }
    }

    private void drawPortal(Canvas canvas, double t) {
        int rays = 7;
        // Seven heads circle an ellipse centred at 0.48 of the height at 0.8 rad/s. Each trails 21
        // smaller sparks lagging 0.011 rad apiece and fading along the tail.
        for (int ray = 0; ray < rays; ray++) {
            double base = ray * Math.PI * 2 / rays + t * 0.8;
            for (int trail = 0; trail < 22; trail++) {
                double curve = base - trail * 0.011;
                double radius = 0.392 * (1 - Math.sin(curve) * 0.05);
                double x = 154 + Math.cos(curve) * radius * 308;
                double y = 0.48 * 684.4444444444445 + Math.sin(curve) * 0.269 * 684.4444444444445;
                spark(canvas, x, y, trail == 0 ? 1.45 : 0.48,
                        (1 - trail / 22.0) * 0.55 * 0.75);
            }
        }

        linePaint.setStrokeWidth(0.65f);
        // 35 short streaks move inward toward the centre as progress grows, brightest halfway
        // through their life.
        for (int index = 0; index < 35; index++) {
            double progress = fraction(index * 0.618 + t * 0.18);
            double angle = index * 2.39 + t * 0.17;
            float x = (float) (154 + Math.cos(angle) * 0.33 * 308 * (1 - progress));
            float y = (float) (0.51 * 684.4444444444445
                    + Math.sin(angle) * 0.21 * 684.4444444444445 * (1 - progress));
            linePaint.setColor(Color.argb((int) (Math.sin(progress * Math.PI) * 255 * 0.3),
                    208, 224, 251));
            canvas.drawLine(x + (float) Math.cos(angle) * 308 * 0.016f,
                    y + (float) Math.sin(angle) * (float) 684.4444444444445 * 0.01f, x, y, linePaint);
            spark(canvas, x, y, 0.6, Math.sin(progress * Math.PI) * 0.38);
        }
    }

    private void drawInk(Canvas canvas, double t) {
        linePaint.setStrokeWidth(0.5f);
        // Four drops a quarter-cycle apart fall from 0.49 to 0.735 of the height every 1/0.32 ≈
        // 3.1 s. Their ripples run 0.13 of a cycle ahead and widen while fading.
        for (int index = 0; index < 4; index++) {
            double progress = fraction(t * 0.32 + index * 0.25);
            float x = (float) (308 * (0.44 + Math.sin(index * 4.1) * 0.09));
            float y = (float) (684.4444444444445 * (0.49 + progress * 0.245));
            spark(canvas, x, y, 0.6 + progress * 0.8, Math.sin(progress * Math.PI) * 0.45 * 0.75);
            linePaint.setColor(Color.argb((int) (Math.sin(progress * Math.PI) * 255 * 0.24),
                    243, 199, 139));
            canvas.drawLine(x, y - (float) 684.4444444444445 * 0.008f, x, y, linePaint);
            double loop = fraction(t * 0.32 + index * 0.25 + 0.13);
            float rx = (float) (308 * (0.008 + 0.18 * loop));
            float ry = (float) (684.4444444444445 * (0.001 + 0.009 * loop));
            linePaint.setColor(Color.argb((int) (255 * 0.15 * (1 - loop)), 227, 162, 74));
            // Ripples sit on a fixed surface line, not under each falling drop.
            float surface = (float) 684.4444444444445 * 0.744f;
            canvas.drawOval(x - rx, surface - ry,
                    x + rx, surface + ry, linePaint);
        }
    }

    private void spark(Canvas canvas, double x, double y, double size, double alpha) {
        // The radial shader has radius 1 at the origin, so scaling by radius and moving it to x,y
        // centres the glow on the circle. The shader and matrix are shared, so they must be set
        // before each draw. Alpha is clamped to 0–1.
        float radius = (float) size * 5f;
        lightMatrix.setScale(radius, radius);
        lightMatrix.postTranslate((float) x, (float) y);
        sparkShader.setLocalMatrix(lightMatrix);
        lightPaint.setAlpha((int) (255 * Math.max(0, Math.min(1, alpha))));
        canvas.drawCircle((float) x, (float) y, radius, lightPaint);
    }

    /**
     * Returns a result in [0, 1) even for negative input; for example, -0.3 gives 0.7, which
     * happens for early dot phases.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Smoothstep: for example, smooth(0.19, 0.28, 0.235) gives amount 0.5 and result 0.5, and
     * values outside the edges give 0 or 1.
     */
    private static double smooth(double edge0, double edge1, double value) {
        double amount = Math.max(0, Math.min(1, (value - edge0) / (edge1 - edge0)));
        return amount * amount * (3 - 2 * amount);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The frame loop stops once the window is hidden, so it is restarted here when the window
        // becomes visible again.
        if (visibility == VISIBLE) invalidate();
    }
}
