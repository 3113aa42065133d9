/*
 * Lets a Unity activity capture soft-keyboard text through a native EditText, and adds a few
 * device helpers for mail intents, music volume and dp/px conversion. OpenKeyboard stores the look
 * settings, registers a layout listener once, and posts createEditText to the UI thread, which
 * builds a bottom-anchored dialog holding the field and asks for the keyboard. On every layout the
 * listener compares the decor view's height with its visible frame, and when it sees the keyboard
 * close it dismisses the dialog. setDialog doubles as the open flag for creation and for the text
 * accessors, while wasOpened and bActive record the last detected keyboard state.
 */
package com.dorvora.sunscoolplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class KeybP {
	int idLay;
	private Dialog setDialog;
	EditText setEditText;
	/**
	 * When true, the edit strip is one pixel tall and nearly transparent, and the height getters
	 * leave editText_Height_px out of their results.
	 */
	boolean hideInput = false;
	boolean isListener = false;
	String setStrText = "";
	int editText_Height_px = 0;
	int editText_sizeFont_dp = 30;
	boolean bActive = false;
	int editTextColorF = 0xFF000000;
	int editTextColorB = 0xFFffffff;
	public UnityPlayerActivity unityActivity;
	private boolean wasOpened = false;
	/**
	 * Status left by the last run of setStrEditText. It is returned by setText.
	 */
	private String sResSetText = "no set";
	public static boolean isForeground = false;

	public KeybP(UnityPlayerActivity UnityPlayerActivity) {
		unityActivity = UnityPlayerActivity;
	}

	public boolean isActive() {
		return bActive;
	}

	/**
	 * Returns an empty string while no dialog exists. Otherwise it rebuilds the text char by char,
	 * so "a©b" comes back as "ab", and an emoji loses both of its surrogate chars.
	 */
	public String getText() {
		if (setDialog != null) {
			String in = setEditText.getText().toString();
			String outSTR = "";
			// drop surrogate halves and other symbols (emoji)
			for (int i = 0; i < in.length(); i++)
			{
				char c = in.charAt(i);
				int typeChar = Character.getType(c);
				if (typeChar != Character.SURROGATE & typeChar != Character.OTHER_SYMBOL) {
					outSTR = outSTR + c;
				}
			}
			return outSTR;
		}
		return "";
	}

	private Runnable setStrEditText = new Runnable() {
		@Override
		public void run() {
			if (setEditText != null) {
				setEditText.setText(setStrText);
				// Puts the cursor after the new text.
				setEditText.setSelection(setStrText.length());
				sResSetText = "ok";
			}
			else
				sResSetText = "setEditText == null";
		}
	};

	/**
	 * runOnUiThread runs the task at once on the UI thread but only queues it from any other
	 * thread. In that case the returned status is the one left by an earlier run, which is "no
	 * set" before any run.
	 */
	public String setText(String setStrT) {
		try {
			if (setDialog != null) {
				setStrText = setStrT;
				unityActivity.runOnUiThread(setStrEditText);
				return sResSetText;
			}
			else
				return "setDialog == null";
		} catch (NullPointerException e) {
			return e.toString();
		} catch (ClassCastException e) {
			return e.toString();
		} catch (IllegalStateException e) {
			return e.toString();
		} catch (IllegalThreadStateException  e) {
			return e.toString();
		} catch (SecurityException e) {
			return e.toString();
		} catch (TypeNotPresentException  e) {
			return e.toString();
		} catch (UnsupportedOperationException e) {
			return e.toString();
		} catch (Exception  e) {
			return e.toString() + " ?error";
		}
	}

	/**
	 * Height of the visible frame minus the input strip, for example 1200 - 100 = 1100. Returns -2
	 * if there is no decor view.
	 */
	public int getViewHeight() {
		View rootView = unityActivity.getWindow().getDecorView();
		if (rootView == null)
			return -2;

		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		if (hideInput)
			return r.height();
		return r.height() - editText_Height_px;
	}

	/**
	 * Decor height minus visible height plus the strip, for example 2000 - 1200 + 100 = 900 px
	 * covered by keyboard and strip.
	 */
	public int getKeyboardHeight() {
		View rootView = unityActivity.getWindow().getDecorView();
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = rootView.getHeight();
		if (hideInput)
			return screenHeight - r.height();
		return screenHeight - r.height() + editText_Height_px;
	}

	private Runnable createEditText = new Runnable() {
		@Override
		public void run() {
			View rootView = unityActivity.getWindow().getDecorView();
			// A run queued by an earlier OpenKeyboard may already have shown the dialog.
			if (rootView == null || setDialog != null)
				return;

			Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);
			int h = editText_Height_px;
			// Keeps a one-pixel field so it can still hold focus and receive input while
			// effectively hidden.
			if (hideInput) h = 1;

			final LinearLayout linearLayout = new LinearLayout(unityActivity);

			// This one params object is used by both the layout and the EditText, so the margins
			// set below apply to both. The width is two pixels narrower than the visible frame.
			LinearLayout.LayoutParams linlaHeaderParams = new LinearLayout.LayoutParams(r.width()-2, h, Gravity.BOTTOM);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setLayoutParams(linlaHeaderParams);
			EditText edit = new EditText(unityActivity);

			if (hideInput)
				changeInputType(edit, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
			else
				changeInputType(edit, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

			// The value is applied as raw pixels, not scaled by density.
			edit.setTextSize(TypedValue.COMPLEX_UNIT_PX , editText_sizeFont_dp);

			edit.setTextColor(editTextColorF);
			edit.setBackgroundColor(editTextColorB);
			edit.setHint("");
			linlaHeaderParams.setMargins(1, 1, 1, 1);
			edit.setGravity(Gravity.TOP);
			edit.setLayoutParams(linlaHeaderParams);
			setEditText = edit;
			linearLayout.addView(setEditText);

			Dialog keyboardDialog = new Dialog(unityActivity);

			keyboardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = keyboardDialog.getWindow();

			// Not-touch-modal lets touches outside the dialog reach the Unity window, and clearing
			// dim-behind leaves the game undimmed.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			window.setGravity(Gravity.BOTTOM);
			ColorDrawable colorDrawable = new ColorDrawable();
			if (hideInput)
				colorDrawable.setAlpha(10);
			else
				colorDrawable.setAlpha(255);
			window.setBackgroundDrawable(colorDrawable);

			keyboardDialog.setContentView(linearLayout);

			setEditText.setFocusableInTouchMode(true);

			// The always-visible soft input mode is requested only when the field actually took
			// focus.
			boolean isFocus = setEditText.requestFocus();
			if (isFocus) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

			keyboardDialog.show();
			// Stored only after show(). From then on, the checks in OpenKeyboard and at the top of
			// this runnable block a second dialog.
			SetDialog(keyboardDialog);
		}
  	};

	/**
	 * The dismiss listener does nothing, so a dialog closed by the system leaves setDialog set
	 * until hideDialog runs.
	 */
	private void SetDialog(Dialog d) {
		setDialog = d;
		setDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
	}

	/**
	 * getUriForFile needs a FileProvider declared with the authority packageName +
	 * ".fileprovider". It throws IllegalArgumentException for paths outside that provider's
	 * configured roots.
	 */
	private void ShareMy(String path) {
		FileProvider.getUriForFile(unityActivity.getApplicationContext(),
				unityActivity.getPackageName() + ".fileprovider", new File(path));
	}

	/**
	 * True when at least one activity resolves ACTION_SEND for the given MIME type.
	 */
	public boolean isMailClientPresent(String s) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(s);

		PackageManager packageManager = unityActivity.getApplicationContext().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,0);

		if (list.size() == 0){
			return false;
		}
		else {
			return true;
		}
	}

	public void SendEmail(String emailAddres, String subject, String email) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddres});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email);

		unityActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Copies in 2048-byte chunks until read returns 0 or -1. Failures are shown in an alert and
	 * logged, not rethrown, and both streams are closed here, so the caller must not reuse the
	 * input.
	 */
	private void copyInputStreamToFile( InputStream in, File file ) {
		OutputStream out = null;

		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[2048];
			int len;
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
		} catch (Exception e) {
			ShowAlert("copyInputStreamToFile", e.toString());
			e.printStackTrace();
		}
		finally {
			// Ensure that the streams are closed even if there's an exception.
			try {
				if ( out != null ) {
					out.close();
				}

				in.close();
			}
			catch ( IOException e ) {
				ShowAlert("copyInputStreamToFile", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs the message under the title as its tag, then shows a dialog that can only be closed
	 * with its single button.
	 */
	private void ShowAlert(String title, String message) {
		Log.d(title, message);
		AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Registered at most once through isListener and never removed, so it fires on every layout
	 * pass of the decor view.
	 */
	private boolean AddIsKeybShownOnGlobalLayoutListener() {
		View rootView = unityActivity.getWindow().getDecorView();
		if (rootView == null)
			return false;

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				isKeyboardShown(unityActivity.getWindow().getDecorView());
			}
		});

		return true;
	}

	/**
	 * The threshold is 148 dp converted to pixels, for example 296 px at density 2.0. With a decor
	 * height of 2000 and a visible height of 1500, the difference of 500 counts as shown. Only
	 * changes against wasOpened reach KeybVisibilityChanged, and the debug string is returned
	 * either way.
	 */
	private String isKeyboardShown(View rootView) {
		final int defaultKeyboardHeightDP = 100;
        final int estimatedKeyboardDP = defaultKeyboardHeightDP + 48;

        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);

		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardDP, dm);

        int heightDiff = rootView.getHeight() - (rect.bottom - rect.top);

        boolean isShown = heightDiff >= estimatedKeyboardHeight;
		if (isShown == wasOpened) {
			Log.d("Keyboard state", "Ignoring global layout change...");
			return "heightDiff=" + heightDiff + "  estimatedKeyboardHeight=" + estimatedKeyboardHeight + "  isShown=" + isShown + "  wasOpened=" + wasOpened;
		}

		wasOpened = isShown;
		KeybVisibilityChanged(isShown);
		return "heightDiff=" + heightDiff + "  estimatedKeyboardHeight=" + estimatedKeyboardHeight + "  isShown=" + isShown + "  wasOpened=" + wasOpened;
	}

	/**
	 * bActive becomes true only once the listener sees the keyboard open, not when the dialog is
	 * created.
	 */
	private void KeybVisibilityChanged(boolean isShow) {
		if (isShow == false) {
			hideDialog();
		}
		else {
			bActive = true;
		}
	}

	/**
	 * Runs the same check as the listener, so it can also dismiss the dialog or set bActive.
	 */
	public String GetKeybHeightDefault() {
		return isKeyboardShown(unityActivity.getWindow().getDecorView());
	}

	/**
	 * The settings are stored before the runnable is posted and are read when it runs on the UI
	 * thread. If a dialog already exists they apply only to the next one, and "ok" means the
	 * dialog was requested, not that it is showing.
	 */
	public String OpenKeyboard(boolean _hideinput, int editText_colorF, int editText_colorB, int editText_Height_px, int editText_sizeFont_dp)
	{
		try {
			hideInput = _hideinput;
			editTextColorF = editText_colorF;
			editTextColorB = editText_colorB;
			this.editText_Height_px = editText_Height_px;
			this.editText_sizeFont_dp = editText_sizeFont_dp;
			if (!isListener)
				isListener = AddIsKeybShownOnGlobalLayoutListener();

			if (setDialog == null)
				unityActivity.runOnUiThread(createEditText);

		} catch (NullPointerException e) {
			return e.toString();
		} catch (ClassCastException e) {
			return e.toString();
		} catch (IllegalStateException e) {
			return e.toString();
		} catch (IllegalThreadStateException  e) {
			return e.toString();
		} catch (SecurityException e) {
			return e.toString();
		} catch (TypeNotPresentException  e) {
			return e.toString();
		} catch (UnsupportedOperationException e) {
			return e.toString();
		} catch (Exception  e) {
			return e.toString() + " ?error";
		}

		return "ok";
	}

	public int hideKeyboard () {
		hideDialog();
		// Resetting wasOpened makes the next detected keyboard opening count as a change again.
		wasOpened = false;
		return 0;
	}

	public float getMusicVolume() {
		AudioManager audioManager = (AudioManager) unityActivity.getSystemService(Context.AUDIO_SERVICE);
		// Returns a ratio from 0 to 1, for example 7 / 15 ≈ 0.467.
		return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void hideDialog () {
		bActive = false;
		if (setDialog != null) {
			setDialog.dismiss();
			setDialog = null;
		}
	}

	public int dpToPx(int dipValue) {
		DisplayMetrics metrics = unityActivity.getWindow().getDecorView().getResources().getDisplayMetrics();
		// Scales by the physical horizontal dpi over 160, not by the logical density. For example,
		// at xdpi 320 the factor is 2, so 10 dp becomes 20 px; pxToDp divides by the same factor.
		return Math.round(dipValue * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public int pxToDp(int pxValue) {
		DisplayMetrics metrics = unityActivity.getWindow().getDecorView().getResources().getDisplayMetrics();
		return Math.round(pxValue / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * An inputType of 0 keeps the field's current type. IME_FLAG_NO_FULLSCREEN keeps the keyboard
	 * from taking over the screen in landscape, and restartInput makes a running keyboard pick up
	 * the new options.
	 */
	private void changeInputTypeAndImeOptions(EditText editText, int inputType, int extraImeOptions) {
		if (inputType == 0) {
			inputType = editText.getInputType();
		}
		editText.setImeOptions(extraImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		editText.setInputType(inputType);
		InputMethodManager imm = (InputMethodManager) unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.restartInput(editText);
		}
	}

	private void changeInputType(EditText editText, int inputType) {
		if (inputType == 0) {
			inputType = editText.getInputType();
		}
		editText.setInputType(inputType);
		InputMethodManager imm = (InputMethodManager) unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.restartInput(editText);
		}
	}

	/**
	 * Uses the focused view, or a fresh unattached View when none has focus, and always returns 1.
	 */
	private int showSoftKeyboard() {
		View view = unityActivity.getCurrentFocus();
		if (view == null) {
			view = new View(unityActivity);
		}
		InputMethodManager imm = (InputMethodManager) unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		return 1;
	}
}
