package com.ralretia.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ralretia.dowfoundation.SystemUtils;

import java.util.Vector;

// NativeViewController
// A NativeViewController is an object responsible for the creation, configuration and position of a View
public abstract class NativeViewController {
    
    // ----------------
    // Public type definitions
    // ----------------
    
    // Hold the owner
    public static class Owner {
        private long fOwner;

        Owner(long iOwner) {
            fOwner  = iOwner;
        }

        public long getOwner() {
            return fOwner;
        }
    }

    // ----------------
    // Type definitions
    // ----------------
    
    // Used to store transform data
    protected static class Transform {
        private float fRotation;
        private float fX;
        private float fY;
        private float fWidth;
        private float fHeight;

        Transform(float iRotation, float iX, float iY, float iWidth, float iHeight) {
            fRotation   = iRotation;
            fX          = iX;
            fY          = iY;
            fWidth      = iWidth;
            fHeight     = iHeight;
        }

        public float    getRotation()   { return fRotation; }
        public float    getX()          { return fX;  }
        public float    getY()          { return fY;  }
        public float    getWidth()      { return fWidth;   }
        public float    getHeight()     { return fHeight;  }

        @Override
        public boolean equals(Object iObject) {
            boolean result = (this == iObject);

            if (!result) {
                if (iObject instanceof Transform) {
                    Transform other = (Transform)iObject;

                    result = fRotation  == other.fRotation  &&
                             fX         == other.fX         &&
                             fY         == other.fY         &&
                             fWidth     == other.fWidth     &&
                             fHeight    == other.fHeight;
                }
            }

            return result;
        }
    }

    // ----------------
    // Protected members
    // ----------------

    protected long fOwner = 0;                                                  // Owner implementation
    protected View fView;                                                       // View handled by the instance
    protected Transform fCachedTransform;                                       // Current transform
    
    // ----------------
    // Private members
    // ----------------
    
    // Counter of views on screen. Used to create or destroy container
    private static int s_NbViewsOnScreen = 0;
    
    // For each instance
    private int fHandlerLockCounter = 0;                                        // Lock counter
    private Vector<Runnable> fPendingRunnables = null;                          // Pending runnable experienced during the lock
    protected boolean fCachedVisibility = false;                                // Current visibility
    private Handler fHandler;

    // Share on the whole view hierarchy
    private static ViewGroup s_ApplicationContentView;

    // This view is created once and destroyed only when the last view is removed.
    private static ViewGroup s_NativeViewsContainer;
    
    // Owner of the view that currently has the keyboard focus (0 if none)
    private static long s_NativeImplWithKeyboardFocus = 0;       

    // ----------------
    // Protected methods
    // ----------------
    
    protected NativeViewController(long iOwner) {
        // Zero means no owner; _releaseOwner resets to this value so focus lookups report no
        // owner.
        fOwner      = iOwner;
        // Bound to the main looper so every queued block runs on the UI thread, whatever thread
        // calls the public methods.
        fHandler    = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Also retags the view with a zero Owner, so a later focus change reports 0 instead of the
     * released owner. Requires fView to be non-null.
     */
    protected void _releaseOwner() {
        fOwner = 0;
        fView.setTag( new Owner(0) );
    }

    // ----------------
    // Public methods
    // ----------------
    
    public static ViewGroup getApplicationContentView() {
        return s_ApplicationContentView;
    }
    
    public static void setApplicationContentView(ViewGroup iAppContentView) {
        s_ApplicationContentView = iAppContentView;
    }
    
    // Lock the handler in order to cumulate runnables
    protected boolean isHandlerLocked() {
        return fHandlerLockCounter > 0;
    }
    
    /**
     * Nested locks are counted; runnables queued while the count is above zero are held back until
     * the matching last unlock.
     */
    protected void lockHandler() {
        ++fHandlerLockCounter;
    }

    protected void unlockHandler() {
        // Only the unlock that brings the count back to zero flushes the held runnables, posting
        // them in the order they were queued. Unlocking more often than locking drives the count
        // negative, and later calls would then never be held.
        if (--fHandlerLockCounter == 0 && fPendingRunnables != null) {
            {
                for (Runnable r: fPendingRunnables) {
                    fHandler.post(r);
                }
            }

            fPendingRunnables.clear();
            fPendingRunnables = null;
        }
    }
    
    /**
     * Every view change goes through here, so changes made before createView's block has run still
     * see fView null and do nothing.
     */
    protected void asyncExecute(Runnable iRunnable) {
        if (isHandlerLocked()) {
            if (fPendingRunnables == null) {
                fPendingRunnables = new Vector<Runnable>();
            }

            fPendingRunnables.add(iRunnable);
        }
        else {
            fHandler.post(iRunnable);
        }
    }
    
    /**
     * Abstract method : must be implemented in the concrete class
     * This is in the derived class  that a real view and configured and returned
     */
    public abstract View _createView(Context iContext);
    
    // ----------------
    // Methods executed in the queue
    // ----------------
    
    protected void setupView() {
        // Store the owner
        Owner owner = new Owner(fOwner);
        // The Owner tag is what the global focus listener reads to learn which owner holds the
        // keyboard focus.
        fView.setTag(owner);

        // Add the layout
        // !!! Always relative layout !!!
        ViewGroup.LayoutParams   params = new RelativeLayout.LayoutParams(100, 100);
        fView.setLayoutParams(params);
        // Starts hidden; only setVisible(true) shows it.
        fView.setVisibility(View.INVISIBLE);

    }
    
    public void createView() {
        asyncExecute(new Runnable() {
            public void run() {
                Context ctx = SystemUtils.getContext();
                // A null view is allowed; every later block then skips its work.
                fView = _createView(ctx);

                if (fView != null) {
                    setupView();
                }
            }
        });
    }
    
    public void addToSuperview(float iRotation, float iX, float iY, float iWidth, float iHeight) {
        final Transform transform = new Transform(iRotation, iX, iY, iWidth, iHeight);

        class Block implements Runnable {
            private Transform fTransform;

            Block(Transform iTransform) {
                fTransform  = iTransform;
            }

            public void run() {
                // A view that already has a parent is not counted again, so repeated adds keep the
                // on-screen counter right.
                if (fView != null && fView.getParent() == null) {
                    ++s_NbViewsOnScreen;      // Rough sync

                    // Create the container
                    if (s_NativeViewsContainer == null) {
                        assert s_NbViewsOnScreen == 1 : "This should be the first view to appear";
                        Context ctx = SystemUtils.getContext();
                        s_NativeViewsContainer = new RelativeLayout(ctx);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        s_NativeViewsContainer.setLayoutParams(params);

                        // Requires setApplicationContentView to have been called first, or this
                        // throws.
                        s_ApplicationContentView.addView(s_NativeViewsContainer);

                        s_NativeViewsContainer.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                            @Override
                            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                                // Focus is cleared first, so moving focus to a view without an
                                // Owner tag reports 0.
                                setNodeImplWithKeyboardFocus(0);
                                if (newFocus != null) {
                                    Object tag = newFocus.getTag();
                                    if (tag != null && tag instanceof Owner) {
                                        Owner owner = (Owner)tag;
                                        setNodeImplWithKeyboardFocus(owner.getOwner());
                                    }
                                }
                            }
                        });

                    }


                    s_NativeViewsContainer.addView(fView);

                    // As the view has just been added to the hierarchy,
                    // it is logical to update the current transform with cache
                    setTransform(fTransform);
                }
            }
        }

        asyncExecute(new Block(transform));
    }    
    
    public void removeFromSuperview() {
        asyncExecute(new Runnable() {
            public void run() {
                // Only views inside the shared container are counted down, which keeps the add and
                // remove counts matched.
                if (fView != null && s_NativeViewsContainer != null && fView.getParent() == s_NativeViewsContainer) {
                    boolean shouldDestroy = --s_NbViewsOnScreen == 0;

                    assert s_NativeViewsContainer != null : "native view container should still be here";
                    s_NativeViewsContainer.removeView(fView);

                    if (shouldDestroy) {
                        // Remove and destroy the container that must be the parent or the views
                        ViewGroup   parent = (ViewGroup)s_NativeViewsContainer.getParent();
                        // Once the count reaches zero the container is detached and dropped; the
                        // next addToSuperview builds a new one.
                        parent.removeView(s_NativeViewsContainer);
                        s_NativeViewsContainer = null;

                        setNodeImplWithKeyboardFocus(0);
                    }
                }
            }
        });
    }

    /**
     * Synchronized because callers read it from any thread, while the queued block writes it on
     * the UI thread.
     */
    protected synchronized boolean getCachedVisibility() {
        return fCachedVisibility;
    }

    protected synchronized void setCachedVisibility(boolean iVisibility) {
        fCachedVisibility = iVisibility;
    }

    // Change the visibility of the view
    // The change is queued only if it differs from the cached visibility
    public void setVisible(boolean iVisible) {
        // The cache is updated only when the block runs, so two quick calls made before it runs
        // can both queue a change; the last one queued wins.
        boolean isVisible = getCachedVisibility();
        if (isVisible != iVisible) {
            class Block implements Runnable {
                private boolean fVisible;

                public Block(boolean iVisible) {
                    fVisible = iVisible;
                }

                public void run() {
                    setCachedVisibility(fVisible);

                    if (fView != null) {
                        int flag = fVisible ? View.VISIBLE : View.INVISIBLE;
                        fView.setVisibility(flag);
                        fView.requestLayout();
                    }
                }
            }

            asyncExecute(new Block(iVisible));
        }
    }
  
    protected synchronized Transform getCachedTransform() {
        return fCachedTransform;
    }
    
    protected synchronized void setCachedTransform(Transform iTransform) {
        fCachedTransform = iTransform;
    }
    
     // Set the transform (only accessible internally => asyncExecute cannot be used)
     private void setTransform(Transform iTransform) {
        // First update the cache
        setCachedTransform(iTransform);

        if (fView != null) {
            float   rot = iTransform.getRotation();

            // On API 19 and above the rotation is forced to 0, so the software-layer branch below
            // only runs on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Should we replace the rotation by a rotationInDegrees that come with API 19
                rot = 0.0f;
            }

            // Activate or deactivate the hardware acceleration depending on angles
            if (rot != 0.0f) {
                // A non-zero rotation switches the view to a software layer; an unrotated view
                // goes back to a hardware layer.
                if (fView.isHardwareAccelerated()) {
                    fView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } else {
                if (!fView.isHardwareAccelerated() || fView.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                    fView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }

            // Set the rotation
            fView.setRotation(rot);

            // Position the view depending on top left origin
            RelativeLayout.LayoutParams    params = (RelativeLayout.LayoutParams)fView.getLayoutParams();

            // x relative to container
            params.leftMargin = (int) iTransform.getX();

            // y relative to container (depends on the quadrant)
            float   containerHeight = s_ApplicationContentView.getHeight();
            // Incoming Y has a bottom-left origin and is flipped to a top margin. Example: content
            // height 1000, y 100, height 200 gives a top margin of 700.
            float   y               = containerHeight - (iTransform.getY() + iTransform.getHeight());
            // The cast truncates toward zero, so fractional positions and sizes lose their
            // fractional part.
            params.topMargin = (int)y;

            params.width = (int)iTransform.getWidth();
            params.height = (int)iTransform.getHeight();

            fView.requestLayout();
        }
    }

    // Queue a transform change for the view
    public void setTransform(float iRotation, float iX, float iY, float iWidth, float iHeight) {
        final Transform new_transform = new Transform(iRotation, iX, iY, iWidth, iHeight);
        // Compares against the last transform actually applied. A change that is still queued is
        // not in the cache yet, so an identical call can queue it again.
        Transform   old_transform     = getCachedTransform();

        // Execute only if we have a difference
        if (!new_transform.equals(old_transform)) {
            class Block implements Runnable {
                private Transform fTransform;

                public Block(Transform iTransform) {
                    fTransform = iTransform;
                }

                public void run() {
                    setTransform(fTransform);
                }
            }

            asyncExecute( new Block(new_transform) );
        }
    }

    /**
     * Static synchronized, so reads and writes from any thread share one lock on the class.
     */
    private synchronized static void setNodeImplWithKeyboardFocus(long iImpl) {
        s_NativeImplWithKeyboardFocus = iImpl;
    }

    public synchronized static long getNodeImplWithKeyboardFocus() {
        return s_NativeImplWithKeyboardFocus;
    }
}
