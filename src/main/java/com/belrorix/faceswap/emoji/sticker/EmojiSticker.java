/*
 * Measures the emoji text on each setText so BaseSticker can size, scale, hit-test and border it.
 * It draws the text horizontally centred on the origin through a centre-aligned paint.
 */
package com.belrorix.faceswap.emoji.sticker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * An emoji text drawn as a sticker.
 */
public class EmojiSticker extends BaseSticker {

    private static final float TEXT_SIZE_DP = 64.0f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private float textWidth;
    private float textHeight;

    public EmojiSticker(String text, Resources resources) {
        // 64 dp converted to pixels, so at density 3 the text is 192 px.
        textPaint.setTextSize(TEXT_SIZE_DP * resources.getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setText(text);
    }

    public void setText(String text) {
        this.text = text;
        textWidth = textPaint.measureText(text);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The height spans the font's ascent to descent, not the glyphs' own bounds, so every
        // emoji at one text size gets the same box height.
        textHeight = metrics.descent - metrics.ascent;
    }

    @Override
    protected float getContentWidth() {
        return textWidth;
    }

    @Override
    protected float getContentHeight() {
        return textHeight;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // baseline placed so the line box from ascent to descent is centred on (0, 0)
        canvas.drawText(text, 0.0f, -(metrics.ascent + metrics.descent) / 2.0f, textPaint);
    }
}
