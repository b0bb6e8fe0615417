/*
 * Holds the result of a notch probe: a flag plus the notch's bounding rect, which is never null.
 */
package com.tencent.ysdk.shell.libware.device.notch;

import android.graphics.Rect;

@SuppressWarnings("unused")
public class NotchInfo {

    /**
     * 是否是刘海屏
     */
    private boolean mHasNotch;

    /**
     * 刘海尺寸
     */
    private Rect mRect;

    /**
     * No notch: the flag stays false and the rect is empty, with all sides 0.
     */
    public NotchInfo() {
        this.mRect = new Rect();
    }

    /**
     * Copies the four sides into its own rect, so later edits to the argument do not show here; a
     * null rect leaves hasNotch false.
     */
    public NotchInfo(Rect rect) {
        this.mRect = new Rect();

        if (rect == null) {
            return;
        }
        this.mHasNotch = true;
        this.mRect.left = rect.left;
        this.mRect.top = rect.top;
        this.mRect.right = rect.right;
        this.mRect.bottom = rect.bottom;
    }

    /**
     * Returns the internal rect itself, so a caller editing it changes this object.
     */
    public Rect getRect() {
        return mRect;
    }

    public boolean hasNotch() {
        return mHasNotch;
    }

    public void setHasNotch(boolean hasNotch) {
        mHasNotch = hasNotch;
    }

    @Override
    public String toString() {
        return "NotchInfo{" +
                "mHasNotch=" + mHasNotch +
                ", mRect=" + mRect +
                '}';
    }
}
