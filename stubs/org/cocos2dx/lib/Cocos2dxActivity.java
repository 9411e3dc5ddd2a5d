// Stand-in for cocos2d-x's Cocos2dxActivity (the engine is not here): no native library is loaded
// and no renderer runs; the "GL thread" is the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        FrameLayout frameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        frameLayout.addView(mGLSurfaceView);
        setContentView(frameLayout);
        setImmersiveMode();
    }

    public static Context getContext() {
        return sContext;
    }

    // Hides the system bars over the game.
    public static void setImmersiveMode() {
        if (sContext != null) {
            sContext.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void runOnGLThread(Runnable pRunnable) {
        mGLHandler.post(pRunnable);
    }

    public Cocos2dxGLSurfaceView gLSurfaceView() {
        return mGLSurfaceView;
    }
}
