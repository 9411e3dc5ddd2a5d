package org.cocos2dx.lib.InputManagerCompat;

import android.hardware.input.InputManager;

/**
 * Only a namespace for the listener type below.
 */
public interface InputManagerCompat {
    // The same calls as Android's own listener, so that one can be registered with InputManager.
    interface InputDeviceListener extends InputManager.InputDeviceListener {
    }
}
