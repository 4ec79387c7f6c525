/*
 * Connects an Android GLSurfaceView render thread to native code through JNI static methods.
 * Surface creation passes the dimensions saved by setScreenWidthAndHeight to nativeInit. Each
 * frame calls nativeRender, then sleeps when the frame came sooner than the shared animation
 * interval. Input, lifecycle and text events given to the handle methods go unchanged to the
 * matching native method. A splash flag, set on surface creation and on resume, makes the first
 * frame drawn after either one call iglGLSurfaceView.hideSplashScreen once.
 */
package com.evrevel.igl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class iglRenderer implements GLSurfaceView.Renderer
{
    // ===========================================================
    // Constants
    // ===========================================================

    private final static long NANOSECONDSPERSECOND = 1000000000L;
    /**
     * Turns the remaining frame time from nanoseconds into the milliseconds that Thread.sleep
     * takes.
     */
    private final static long NANOSECONDSPERMILLISECOND = 1000000;

    /**
     * Target frame time in nanoseconds, static and so shared by every renderer; the default 1/60 s
     * truncates to 16,666,666 ns.
     */
    private static long s_AnimationInterval = (long) (1.0 / 60 * NANOSECONDSPERSECOND);

    // ===========================================================
    // Fields
    // ===========================================================

    private long m_LastTickInNanoSeconds;
    private int m_ScreenWidth;
    private int m_ScreenHeight;
    private boolean m_splashScreen;

    /**
     * Takes seconds, not frames per second: passing 1.0 / 30 stores 33,333,333 ns, and that frame
     * time then applies to all instances.
     */
    public static void setAnimationInterval(final double pAnimationInterval) {
        s_AnimationInterval = (long) (pAnimationInterval * NANOSECONDSPERSECOND);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setScreenWidthAndHeight(final int pSurfaceWidth, final int pSurfaceHeight) {
        // These must be set before onSurfaceCreated, which hands them to nativeInit; if they are
        // never set, both are passed as zero.
        this.m_ScreenWidth = pSurfaceWidth;
        this.m_ScreenHeight = pSurfaceHeight;
    }

    /**
     * Sets the start tick last, so the first frame's interval is measured from the end of native
     * initialisation.
     */
    @Override
    public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {

        // To splash screen
        m_splashScreen = true;

        // Handle native onSurfaceCreated
        nativeInit(this.m_ScreenWidth, this.m_ScreenHeight);

        // Get start tick
        this.m_LastTickInNanoSeconds = System.nanoTime();
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        /* FPS */
        long nowInNanoSeconds = System.nanoTime();
        // Time since the previous frame began; the tick is saved before that frame's sleep, so the
        // sleep is part of this value.
        long interval = nowInNanoSeconds - this.m_LastTickInNanoSeconds;

        /* Handle native draw calls. */
        iglRenderer.nativeRender();

        // This runs after nativeRender, so the splash is hidden only once a frame has been drawn,
        // and only on the first frame after creation or resume.
        if (m_splashScreen) {
            m_splashScreen = false;
            iglGLSurfaceView.hideSplashScreen();
        }

        /* FPS controlling. */
        if (interval < s_AnimationInterval) {
            // An interrupted or failed sleep only ends the wait early, and the frame finishes as
            // normal.
            try {
                // Thread.sleep expects milliseconds, and the wait is twice the time remaining. At
                // 60 fps with a 10,000,000 ns interval: (16,666,666 - 10,000,000) * 2 / 1,000,000 =
                // 13 ms, with integer division dropping the remainder.
                Thread.sleep((s_AnimationInterval - interval) * 2 / NANOSECONDSPERMILLISECOND);
            } catch (final Exception e) {
            }
        }
        // Records this frame's start, not the time after the sleep, as the base for the next
        // interval.
        this.m_LastTickInNanoSeconds = nowInNanoSeconds;
    }

    /**
     * Touch begin and end carry one pointer id and position; move and cancel below carry parallel
     * arrays indexed alike.
     */
    public void handleActionDown(final int pID, final float pX, final float pY) {
        iglRenderer.nativeTouchesBegin(pID, pX, pY);
    }

    public void handleActionUp(final int pID, final float pX, final float pY) {
        iglRenderer.nativeTouchesEnd(pID, pX, pY);
    }

    public void handleActionCancel(final int[] pIDs, final float[] pXs, final float[] pYs) {
        iglRenderer.nativeTouchesCancel(pIDs, pXs, pYs);
    }

    public void handleActionMove(final int[] pIDs, final float[] pXs, final float[] pYs) {
        iglRenderer.nativeTouchesMove(pIDs, pXs, pYs);
    }

    public void handleBackButton()
    {
        iglRenderer.nativeHandleBack();
    }

    public void handleOnPause() {
        iglRenderer.nativeOnPause();
    }

    /**
     * Arms the splash flag again, so the next frame drawn after resume hides the splash once more.
     */
    public void handleOnResume() {
        // To splash screen
        m_splashScreen = true;

        iglRenderer.nativeOnResume();
    }

    public void handleOnDestroy() {
        iglRenderer.nativeOnDestroy();
    }

    public void handleUpdateText(final String pText) {
        iglRenderer.nativeUpdateText(pText);
    }

    public void handleKeyboardClosed() {
        iglRenderer.nativeKeyboardClosed();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private static native void nativeInit(final int pSurfaceWidth, final int pSurfaceHeight);
    /**
     * 捕获返回键
     */
    private static native void nativeHandleBack();

    private static native void nativeOnPause();
    private static native void nativeOnResume();
    private static native void nativeOnDestroy();
    private static native void nativeKeyboardClosed();

    /**
     * Every native entry point is static, so its native state is shared by all renderer instances.
     */
    private static native void nativeTouchesBegin(final int pID, final float pX, final float pY);
    private static native void nativeTouchesEnd(final int pID, final float pX, final float pY);
    private static native void nativeTouchesMove(final int[] pIDs, final float[] pXs, final float[] pYs);
    private static native void nativeTouchesCancel(final int[] pIDs, final float[] pXs, final float[] pYs);
    private static native void nativeRender();
    private static native void nativeUpdateText(final String pText);

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
}
