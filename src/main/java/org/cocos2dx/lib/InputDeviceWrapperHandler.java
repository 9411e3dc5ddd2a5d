/*
 * Takes key, motion and gamepad connection messages on the handler's thread and forwards each one
 * to the engine's native methods. It does this by queuing Runnables on the activity's GL thread. A
 * list of device ids already announced as connected means that the first key or motion event from
 * an unseen device also queues a connection callback ahead of the event. The activity is held
 * weakly, and once it is gone, events and connections are dropped without reaching native code.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class InputDeviceWrapperHandler extends Handler {
    public static final int HANDLER_KEY_EVENT = 1;
    public static final int HANDLER_MOTION_EVENT = 2;
    public static final int HANDLER_GAMEPAD_CONNECTION = 3;
    public static final int HANDLER_GAMEPAD_DISCONNECTION = 4;

    /**
     * Ids already announced to native code as connected, with the contains checks keeping each id
     * in the list at most once.
     */
    private Vector<Integer> mGamepadId = new Vector();

    /**
     * Held weakly so that a pending message does not keep a finished activity alive, and every
     * handler checks it for null.
     */
    private WeakReference<Cocos2dxActivity> mActivity;

    public InputDeviceWrapperHandler(Cocos2dxActivity activity) {
        mActivity = new WeakReference<Cocos2dxActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other what value are ignored.
        switch (msg.what) {
            case HANDLER_KEY_EVENT:
                handleKeyEvent(msg);
                break;
            case HANDLER_MOTION_EVENT:
                handleMotionEvent(msg);
                break;
            case HANDLER_GAMEPAD_CONNECTION:
                handleGamepadConnection(msg);
                break;
            case HANDLER_GAMEPAD_DISCONNECTION:
                handleGamepadDisconnection(msg);
                break;
        }
    }

    public void handleKeyEvent(Message msg) {
        // msg.obj must hold a KeyEvent. The event and id are final so the GL-thread Runnables can
        // capture them.
        final KeyEvent event = (KeyEvent)msg.obj;
        Cocos2dxActivity activity = mActivity.get();
        if (activity !=null) {
            final int id = event.getDeviceId();

            // For example, the first key from device 7 records 7 and queues connection(7) before
            // the key dispatch. Later keys from device 7 queue only the dispatch.
            if( !mGamepadId.contains(id) ) {
                mGamepadId.add(id);
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InputDeviceWrapper.onGameControllerConnectionNative(id);
                    }
                });
            }

            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InputDeviceWrapper.dispatchKeyEventNative(event);
                }
            });
        }
    }

    public void handleMotionEvent(Message msg) {
        // Same flow as handleKeyEvent, but msg.obj must hold a MotionEvent, which goes to the
        // generic motion dispatch.
        final MotionEvent event = (MotionEvent)msg.obj;
        Cocos2dxActivity activity = mActivity.get();
        if (activity !=null) {
            final int id = event.getDeviceId();

            if( !mGamepadId.contains(id) ) {
                mGamepadId.add(id);
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InputDeviceWrapper.onGameControllerConnectionNative(id);
                    }
                });
            }

            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InputDeviceWrapper.dispatchGenericMotionEventNative(event);
                }
            });
        }
    }

    public void handleGamepadConnection(Message msg) {
        final int id = msg.arg1;
        Cocos2dxActivity activity = mActivity.get();
        if (activity !=null) {
            // Unlike the event paths, the connection callback is queued even when the id is
            // already known. A device that sent input before its added notice is therefore
            // announced twice.
            if( !mGamepadId.contains(id) ) {
                mGamepadId.add(id);
            }
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InputDeviceWrapper.onGameControllerConnectionNative(id);
                }
            });
        }
    }

    public void handleGamepadDisconnection(Message msg) {
        final int id = msg.arg1;
        Cocos2dxActivity activity = mActivity.get();

        // The id is removed even when the activity is gone, so a device that later reconnects is
        // announced again.
        if (mGamepadId.contains(id)) {
            mGamepadId.removeElement(id);
        }

        if (activity !=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InputDeviceWrapper.onGameControllerDisconnectionNative(id);
                }
            });
        }
    }
}
