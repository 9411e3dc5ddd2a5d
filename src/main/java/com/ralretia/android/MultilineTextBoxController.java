/*
 * Backs a native multi-line text box with an Android EditText created through
 * NativeViewController. Callers change the box through setters that hand view work to
 * asyncExecute. EditText listeners report text changes and focus transitions back through native
 * methods keyed by the fOwner handle, and these reports are skipped while the handle is 0. The
 * current text is mirrored in a synchronized cache, so getText answers from the caller's thread
 * without touching the view. Focus drives the soft keyboard: gaining focus opens it and notifies
 * native code, and losing focus hides it, restores immersive mode and returns focus to the GL
 * surface view.
 */
package com.ralretia.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralretia.dowfoundation.SystemUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MultilineTextBoxController extends NativeViewController {
    /**
     * Last known text, written by afterTextChanged and by setText; it stays null until one of them
     * runs.
     */
    private String fCachedText;

    public static NativeViewController newInstance(long iOwner) {
        return new MultilineTextBoxController(iOwner);
    }

    protected MultilineTextBoxController(long iOwner) {
        super(iOwner);
    }

    /**
     * The cast holds because _createView always returns an EnhancedEditText, which is an EditText.
     */
    public EditText editText() {
        return (EditText) fView;
    }

    @Override
    public View _createView(Context iContext) {
        return new EnhancedEditText(iContext, this);
    }

    /**
     * Returning false from onKeyPreIme leaves every key, including Back, to the normal IME and
     * view handling.
     */
    public boolean handleKeyBack(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void setupView() {
        super.setupView();

        EditText editText = editText();

        // Without a unit, setTextSize takes scaled pixels (sp); setupView applies this default
        // before any setFont call.
        editText.setTextSize(10f);
        setBackgroundColor(Color.rgb(255, 255, 255));
        setTextColor(Color.rgb(0, 0, 0));

        editText.setPadding(0,0,0,0);
        // The multi-line flag combined with the text class lets Enter insert a newline instead of
        // finishing input.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();

                // The cache is updated before the native callback, so a getText made from inside
                // textBoxDidChange already sees the new text.
                setCachedText(text);
                int length = text.length();

                // The length check keeps charAt from reading index -1 on empty text; a trailing
                // newline is only logged and gets no other special handling.
                if (length != 0 && text.charAt(length - 1) == '\n'){
                    Log.d("MultiLineTextBoxController", "carriage return hit");
                }

                if (fOwner != 0) {
                    textBoxDidChange(fOwner, text);
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View iView, boolean iHasFocus) {
                if (iHasFocus) {
                    openKeyboard();
                    if (fOwner != 0) {
                        textBoxDidStartEditing(fOwner);
                    }
                } else {
                    closeKeyboard();
                    if (fOwner != 0) {
                        textBoxDidEndEditing(fOwner);
                    }
                }
            }
        });

        // The Done action is added with a bitwise OR, so any IME options already set are kept.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_DONE);
    }

    private void openKeyboard() {
        sendOpenKeyboardNotification();
        InputMethodManager inputManager = (InputMethodManager) SystemUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText(), 0);
    }

    private void closeKeyboard() {
        sendCloseKeyboardNotification();
        InputMethodManager inputManager = (InputMethodManager) SystemUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText().getWindowToken(), 0);

        // After the keyboard is hidden, immersive mode is restored and focus moves to the GL
        // surface view, taking it away from the text box.
        Cocos2dxActivity.setImmersiveMode();

        Cocos2dxActivity ctx = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        Cocos2dxGLSurfaceView view = ctx.gLSurfaceView();

        view.requestFocus();
    }

    private synchronized String getCachedText() {
        return fCachedText;
    }

    private synchronized void setCachedText(String iText) {
        fCachedText = iText;
    }

    public String getText() {
        return getCachedText();
    }

    public void setText(String iText) {
        // The cache is set at once, before the queued view update runs, so getText returns the new
        // value immediately; when the EditText text changes, afterTextChanged fires as well and
        // notifies native code.
        setCachedText(iText);

        class Block implements Runnable {
            private String fText;

            Block(String iText) {
                fText = iText;
            }

            @Override
            public void run() {
                EditText editText = editText();
                editText.setText(fText);
            }
        }

        asyncExecute(new Block(iText));
    }

    /**
     * Touches the view directly, so it must run on the UI thread; setFont is the variant that
     * queues this call.
     */
    public void setFontNow(String iFontName, float iSize) {
        EditText editText = editText();
        Typeface typeface = Typeface.create(iFontName, Typeface.NORMAL);

        if (typeface != null) {
            editText.setTypeface(typeface);
        }

        // The size is in scaled pixels, as in setupView.
        editText.setTextSize(iSize);
    }

    public void setBackgroundColor(int iColor) {
        EditText editText = editText();
        editText.setBackgroundColor(iColor);
    }

    public void setTextColor(int iColor) {
        EditText editText = editText();
        editText.setTextColor(iColor);
    }

    public void setFont(String iFontName, float iSize) {
        class Block implements Runnable {
            private String fFontName;
            private float fSize;

            Block(String iFontName, float iSize) {
                fFontName = iFontName;
                fSize = iSize;
            }

            @Override
            public void run() {
                setFontNow(fFontName, fSize);
            }
        }

        asyncExecute(new Block(iFontName, iSize));
    }

    /**
     * Example: a red byte of (byte)0xC8 arrives as -56, and -56 & 0xFF gives 200, the intended
     * component.
     */
    public void setBackgroundColor(byte iRed, byte iGreen, byte iBlue, byte iAlpha) {
        // bytes are signed; mask them back to 0..255 components
        final int color = Color.argb(iAlpha & 0xFF, iRed & 0xFF, iGreen & 0xFF, iBlue & 0xFF);

        class Block implements Runnable {
            private int fColor;

            Block(int iColor) {
                fColor = iColor;
            }

            @Override
            public void run() {
                setBackgroundColor(fColor);
            }
        }

        asyncExecute(new Block(color));
    }

    public void setTextColor(byte iRed, byte iGreen, byte iBlue, byte iAlpha) {
        // bytes are signed; mask them back to 0..255 components
        final int color = Color.argb(iAlpha & 0xFF, iRed & 0xFF, iGreen & 0xFF, iBlue & 0xFF);

        class Block implements Runnable {
            private int fColor;

            Block(int iColor) {
                fColor = iColor;
            }

            @Override
            public void run() {
                setTextColor(fColor);
            }
        }

        asyncExecute(new Block(color));
    }

    /**
     * The box is made visible before focus is requested, since a hidden view cannot take focus.
     */
    public void retainFocus() {
        asyncExecute(new Runnable() {
            @Override
            public void run() {
                EditText editText = editText();
                editText.setVisibility(View.VISIBLE);
                // Gaining focus opens the keyboard; a box that already has it opens it here.
                if (editText.hasFocus()) {
                    openKeyboard();
                }
                // Requesting focus fires onFocusChange only when focus actually changes, which is
                // why the already-focused case opened the keyboard above.
                editText.requestFocus();
            }
        });
    }

    public void releaseFocus() {
        asyncExecute(new Runnable() {
            @Override
            public void run() {
                EditText editText = editText();
                // Losing focus closes the keyboard; a box without it closes it here.
                if (editText.hasFocus()) {
                    editText.clearFocus();
                } else {
                    closeKeyboard();
                }
            }
        });
    }

    /**
     * Native hooks; the keyboard notifications are static, while the editing callbacks take the
     * owner handle explicitly.
     */
    private static native void sendOpenKeyboardNotification();

    private static native void sendCloseKeyboardNotification();

    public native void textBoxDidChange(long iOwner, String iText);

    public native void textBoxDidStartEditing(long iOwner);

    public native void textBoxDidEndEditing(long iOwner);

    /**
     * An EditText that routes pre-IME key events, Back among them, to its controller's
     * handleKeyBack.
     */
    public class EnhancedEditText extends EditText {
        private MultilineTextBoxController fController;

        public EnhancedEditText(Context context, MultilineTextBoxController controller) {
            super(context);
            fController = controller;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Plain delegation; the input connection is left as the platform builds it.
            return super.onCreateInputConnection(outAttrs);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            return fController.handleKeyBack(keyCode, event);
        }
    }
}
