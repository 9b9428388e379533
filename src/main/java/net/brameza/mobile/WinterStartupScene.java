/*
 * Animates a fixed 840 by 1868 image by warping it through a bitmap mesh, where a lantern region
 * swings about a pivot and a cloth region ripples, then paints candle glows, timed twinkles, a
 * lantern halo and drifting snow on top. The constructor builds the base grid once, records only
 * the vertices with nonzero motion weights, seeds the snowflakes and builds unit-sized glint and
 * crystal paths. Each draw call rewrites just those recorded vertices in the shared vertex array
 * from the current time. All drawing happens in image coordinates, and the paints, matrix and
 * shaders are reused and changed for every shape drawn.
 */
package net.brameza.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class WinterStartupScene {
    private static final int WIDTH = 840;
    private static final int HEIGHT = 1868;
    /**
     * A 42 by 94 cell grid has 43 by 95 vertices, with cells 20 px wide and about 19.87 px tall.
     */
    private static final int MESH_COLUMNS = 42;
    private static final int MESH_ROWS = 94;

    /**
     * The twinkle timeline repeats with this period, and every twinkle peak below falls inside one
     * period.
     */
    private static final double CYCLE = 5.6;
    private static final float LANTERN_PIVOT_X = 532f;
    private static final float LANTERN_PIVOT_Y = 1162f;

    /**
     * Candle centres in image pixels, and the twinkle table below refers to them by index.
     */
    private static final int[][] CANDLES = {
            {315, 544}, {270, 604}, {345, 617}, {370, 626},
            {377, 698}, {239, 730}, {364, 797}, {228, 821},
            {170, 830}, {469, 892}, {142, 918}, {338, 946},
            {185, 1005}, {421, 1016}, {493, 1029}, {408, 1190}
    };
    /**
     * Parallel arrays where entry i gives the candle index, its peak time within the cycle and its
     * glint size.
     */
    private static final int[] TWINKLE_CANDLES = {2, 5, 6, 9, 12, 13, 15};
    private static final double[] TWINKLE_PEAKS = {0.99, 1.53, 2.04, 2.61, 3.17, 3.74, 4.31};
    private static final float[] TWINKLE_SIZES = {15f, 17f, 22f, 19f, 16f, 21f, 17f};

    private static final int GOLD_LIGHT = Color.rgb(255, 171, 74);
    private static final int IVORY_LIGHT = Color.rgb(255, 240, 204);
    private static final int SNOW_LIGHT = Color.rgb(222, 238, 255);

    /**
     * Interleaved x,y pairs in row-major order, so a vertex sits at offset 2*(row*43+column), 8170
     * floats in all.
     */
    private final float[] vertices = new float[(MESH_COLUMNS + 1) * (MESH_ROWS + 1) * 2];
    private final MeshPoint[] movingPoints;
    private final Snowflake[] snowflakes = new Snowflake[64];
    private final Paint effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix glowMatrix = new Matrix();
    private final RadialGradient goldGlow = glowShader(GOLD_LIGHT);
    private final RadialGradient ivoryGlow = glowShader(IVORY_LIGHT);
    private final RadialGradient snowGlow = glowShader(SNOW_LIGHT);
    private final Path glint = new Path();
    private final Path crystal = new Path();

    WinterStartupScene() {
        List<MeshPoint> moving = new ArrayList<>();
        int offset = 0;
        for (int row = 0; row <= MESH_ROWS; row++) {
            float y = (float) row * HEIGHT / MESH_ROWS;
            for (int column = 0; column <= MESH_COLUMNS; column++, offset += 2) {
                float x = (float) column * WIDTH / MESH_COLUMNS;
                vertices[offset] = x;
                vertices[offset + 1] = y;

                // Weights selecting the swinging lantern and the fluttering cloth regions of the image
                float lantern = smooth(468, 492, x) * (1f - smooth(554, 585, x))
                        * smooth(1157, 1184, y) * (1f - smooth(1259, 1291, y));
                // Each weight is a product of smooth ramps: it is 1 inside the plateau and fades
                // to 0 across each ramp band.
                float cloth = smooth(640, 691, x) * (1f - smooth(801, 835, x))
                        * smooth(1160, 1280, y) * (1f - smooth(1355, 1410, y));
                // Vertices outside both regions are never stored, so they keep their grid position
                // on every frame.
                if (lantern > 0f || cloth > 0f) {
                    moving.add(new MeshPoint(offset, x, y, lantern, cloth));
                }
            }
        }
        movingPoints = moving.toArray(new MeshPoint[0]);

        // The fixed seed gives the same snowflake layout on every run.
        Random random = new Random(2284);
        for (int i = 0; i < snowflakes.length; i++) {
            // Position, size and speed are unit fractions and phase is in radians from 0 to 2π.
            // Every fifth flake is near and every thirteenth is a crystal, so flake 0 is both.
            snowflakes[i] = new Snowflake(
                    random.nextFloat(),
                    random.nextFloat(),
                    random.nextFloat(),
                    random.nextFloat(),
                    6.283185f * random.nextFloat(),
                    i % 5 == 0,
                    i % 13 == 0
            );
        }

        // A four-pointed star of unit size. Its tips sit at top -1, right 0.66, bottom 0.82 and
        // left -0.66, and control points near the centre pinch the sides.
        glint.moveTo(0f, -1f);
        glint.quadTo(0.08f, -0.09f, 0.66f, 0f);
        glint.quadTo(0.08f, 0.08f, 0f, 0.82f);
        glint.quadTo(-0.08f, 0.08f, -0.66f, 0f);
        glint.quadTo(-0.08f, -0.08f, 0f, -1f);
        glint.close();
        // Six spokes at 60° steps, each with two side branches 0.28 long that start at 0.64 along
        // the spoke and are angled ±0.8 rad.
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * i / 3;
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            crystal.moveTo(0f, 0f);
            crystal.lineTo(dx, dy);
            for (int side : new int[]{-1, 1}) {
                float stemX = dx * 0.64f;
                float stemY = dy * 0.64f;
                crystal.moveTo(stemX, stemY);
                crystal.lineTo(
                        stemX + (float) Math.cos(angle + side * 0.8) * 0.28f,
                        stemY + (float) Math.sin(angle + side * 0.8) * 0.28f
                );
            }
        }
    }

    /**
     * The left, top and contain sizes place the image; the canvas is saved here and restored at
     * the end.
     */
    void draw(Canvas canvas, Bitmap image, Paint meshPaint, float left, float top,
              float containWidth, float containHeight, double time) {
        canvas.save();
        canvas.translate(left, top);
        // From here on, units are image pixels, and the clip keeps glows from spilling outside the
        // image.
        canvas.scale(containWidth / WIDTH, containHeight / HEIGHT);
        canvas.clipRect(0, 0, WIDTH, HEIGHT);

        // The swing angle in radians stays within about ±0.182 (0.155 + 0.027).
        double angle = Math.sin(2.25 * time - 0.55) * 0.155
                + Math.sin(4.5 * time + 0.74) * 0.027;
        float sinAngle = (float) Math.sin(angle);
        float cosAngle = (float) Math.cos(angle);

        for (MeshPoint point : movingPoints) {
            float lanternX = point.x - LANTERN_PIVOT_X;
            float lanternY = point.y - LANTERN_PIVOT_Y;
            // The swing is the rotated position minus the original, so the lantern weight blends
            // from still to fully rotated. For a point 100 px below the pivot at angle 0.155,
            // swingX ≈ -15.4 and swingY ≈ -1.2.
            float swingX = cosAngle * lanternX - sinAngle * lanternY - lanternX;
            float swingY = sinAngle * lanternX + cosAngle * lanternY - lanternY;
            // Two sine waves travel across x and y. Scaled by the cloth weight, they move a point
            // by up to about 13.8 px sideways and 4 px vertically.
            float fabricOne = (float) Math.sin(2.47 * time - point.y * 0.022 + point.x * 0.017);
            float fabricTwo = (float) Math.sin(3.1 * time + point.y * 0.033 - point.x * 0.024);

            vertices[point.offset] = point.x + point.lantern * swingX
                    + point.cloth * (10.6f * fabricOne + 3.2f * fabricTwo);
            vertices[point.offset + 1] = point.y + point.lantern * swingY
                    + point.cloth * (2.9f * fabricTwo + 1.1f * fabricOne);
        }

        canvas.drawBitmapMesh(image, MESH_COLUMNS, MESH_ROWS, vertices, 0, null, 0, meshPaint);
        drawLights(canvas, time, sinAngle, cosAngle);
        drawSnow(canvas, time);
        canvas.restore();
    }

    private void drawLights(Canvas canvas, double time, float sinAngle, float cosAngle) {
        for (int index = 0; index < CANDLES.length; index++) {
            // Each candle flickers at one of four rates (1.6, 2.14, 2.68 or 3.22) and is
            // phase-shifted by index so neighbours differ. Its radius ranges over 14–21 and its
            // alpha over 0.1–0.36.
            float wave = wave(time * (1.6 + (index % 4) * 0.54) + index * 2.73);
            glow(canvas, goldGlow, CANDLES[index][0], CANDLES[index][1],
                    14f + wave * 7f, 0.1f + wave * 0.26f);
        }

        double timeline = time % CYCLE;
        for (int index = 0; index < TWINKLE_CANDLES.length; index++) {
            double local = timeline - TWINKLE_PEAKS[index];
            // The pulse ramps up over the 0.29 before a peak and down over the 0.36 after it. At
            // local 0 it is 1, and at local 0.22 the falling ramp is at its midpoint, giving 0.5.
            float pulse = smooth(-0.32, -0.03, local) * (1f - smooth(0.04, 0.4, local));
            if (pulse <= 0f) {
                continue;
            }
            int[] candle = CANDLES[TWINKLE_CANDLES[index]];
            // The glint shrinks to 57% of its size at the edges of a pulse.
            float size = TWINKLE_SIZES[index] * (0.57f + pulse * 0.43f);
            glow(canvas, goldGlow, candle[0], candle[1], 34f + pulse * 10f, pulse * 0.44f);
            glow(canvas, ivoryGlow, candle[0], candle[1], 14f + pulse * 4f, pulse * 0.64f);
            drawShape(canvas, glint, candle[0], candle[1], size,
                    index % 2 == 0 ? 7f : -6f, IVORY_LIGHT, pulse * 0.8f, false);
        }

        float lanternLight = wave(time * 3.8 + 1.8);
        // The filament is the point (-4, 58) from the pivot, rotated by the swing angle, so it
        // sits at (528, 1220) at rest.
        float filamentX = LANTERN_PIVOT_X - cosAngle * 4f - sinAngle * 58f;
        float filamentY = LANTERN_PIVOT_Y - sinAngle * 4f + cosAngle * 58f;
        glow(canvas, goldGlow, filamentX, filamentY, 42f + lanternLight * 10f,
                0.12f + lanternLight * 0.23f);
        canvas.save();
        // A flattened pool of light at y 1364 follows the filament x at 0.82 strength, centring on
        // 541 at rest. The vertical scale turns the 93 px circle into an ellipse about 26 px tall.
        canvas.translate(541f + (filamentX - 528f) * 0.82f, 1364f);
        canvas.scale(1f, 0.28f);
        glow(canvas, goldGlow, 0f, 0f, 93f, 0.15f + lanternLight * 0.11f);
        canvas.restore();
    }

    private void drawSnow(Canvas canvas, double time) {
        for (Snowflake flake : snowflakes) {
            // Far flakes move at 0.45 of the speed of near ones.
            float depth = flake.near ? 1f : 0.45f;
            // Positions are unit fractions wrapped by fraction, so flakes fall, drift left with a
            // sway and re-enter from the opposite edge.
            float y = fraction(flake.y + (0.042 + flake.speed * 0.038) * time * depth);
            float x = fraction(flake.x - (0.025 + flake.speed * 0.038) * time * depth
                    + Math.sin(time * 0.76 + flake.phase) * (0.006 + depth * 0.022));
            // A flake fades in between 18% and 25% of the height and out between 79% and 87%, and
            // also fades near the side edges. Flakes outside these bands are skipped.
            float alpha = smooth(0.18, 0.25, y) * (1f - smooth(0.79, 0.87, y))
                    * smooth(0f, 0.08, x) * (1f - smooth(0.92, 1f, x))
                    * (flake.near ? 0.78f : 0.45f)
                    * (0.56f + wave(time + flake.phase) * 0.44f);
            if (alpha <= 0.01f) {
                continue;
            }

            float screenX = x * WIDTH;
            float screenY = y * HEIGHT;
            if (flake.crystal) {
                // Crystals are 7–13 px across.
                float scale = 7f + flake.size * 6f;
                glow(canvas, snowGlow, screenX, screenY, scale * 2f, alpha * 0.16f);
                drawShape(canvas, crystal, screenX, screenY, scale,
                        (float) Math.toDegrees(flake.phase + time * 0.22), SNOW_LIGHT, alpha, true);
            } else {
                // Near dots have radius 2–4.8 and far dots 0.9–2.8.
                float radius = flake.near ? 2f + flake.size * 2.8f : 0.9f + flake.size * 1.9f;
                if (flake.near) {
                    glow(canvas, snowGlow, screenX, screenY, radius * 3.4f, alpha * 0.3f);
                }
                // Style and color are set again because drawShape may have left the paint in
                // stroke style.
                effectPaint.setStyle(Paint.Style.FILL);
                effectPaint.setColor(SNOW_LIGHT);
                effectPaint.setAlpha(Math.round(alpha * 255));
                canvas.drawCircle(screenX, screenY, radius, effectPaint);
            }
        }
    }

    private void drawShape(Canvas canvas, Path shape, float cx, float cy, float scale,
                           float degrees, int color, float alpha, boolean stroke) {
        effectPaint.setColor(color);
        effectPaint.setAlpha(Math.round(alpha * 255));
        effectPaint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        // Dividing by the scale keeps strokes 1.15 image pixels wide after the canvas is scaled.
        effectPaint.setStrokeWidth(1.15f / scale);
        effectPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(degrees);
        canvas.scale(scale, scale);
        canvas.drawPath(shape, effectPaint);
        canvas.restore();
    }

    private void glow(Canvas canvas, RadialGradient shader, float cx, float cy,
                      float radius, float alpha) {
        // The shader is defined with radius 1 at the origin. The local matrix scales it to the
        // radius and moves it to the centre, and the paint alpha then dims the whole glow.
        glowMatrix.setScale(radius, radius);
        glowMatrix.postTranslate(cx, cy);
        shader.setLocalMatrix(glowMatrix);
        glowPaint.setShader(shader);
        glowPaint.setAlpha(Math.round(alpha * 255));
        canvas.drawCircle(cx, cy, radius, glowPaint);
    }

    private static RadialGradient glowShader(int color) {
        // The stops share the same RGB and fade from full alpha to 0x5c at a quarter of the
        // radius, 0x19 at 0.62 and transparent at the rim.
        int clear = color & 0x00ffffff;
        return new RadialGradient(
                0f, 0f, 1f,
                new int[]{color, 0x5c << 24 | clear, 0x19 << 24 | clear, clear},
                new float[]{0f, 0.25f, 0.62f, 1f},
                Shader.TileMode.CLAMP
        );
    }

    /**
     * Maps a sine into the range 0 to 1.
     */
    private static float wave(double value) {
        return (float) (0.5 + 0.5 * Math.sin(value));
    }

    /**
     * Returns a value in [0, 1) even for negative input, so -0.2 gives 0.8.
     */
    private static float fraction(double value) {
        return (float) (value - Math.floor(value));
    }

    /**
     * A clamped smootherstep 6t⁵−15t⁴+10t³ that gives 0 before edge0, 1 after edge1 and 0.5 at the
     * midpoint.
     */
    private static float smooth(double edge0, double edge1, double value) {
        double mix = Math.max(0, Math.min(1, (value - edge0) / (edge1 - edge0)));
        return (float) (mix * mix * mix * (mix * (6 * mix - 15) + 10));
    }

    /**
     * offset indexes the x entry in the vertex array, and y sits at offset + 1.
     */
    private record MeshPoint(int offset, float x, float y, float lantern, float cloth) {
    }

    /**
     * x and y are starting positions as fractions of the image size.
     */
    private record Snowflake(float x, float y, float size, float speed,
                             float phase, boolean near, boolean crystal) {
    }
}
