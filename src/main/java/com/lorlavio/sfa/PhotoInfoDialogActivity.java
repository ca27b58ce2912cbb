/*
 * Shows one photo with an editable description inside an AlertDialog and returns the edited text
 * to the caller. onCreate reads the path, description, position and lock flag from the intent
 * extras and sizes the dialog from the visible window frame. It then loads the image from the
 * local file and forces the soft keyboard open when the dialog appears. Cancelling the dialog and
 * closing the keyboard both go through save, which strips emoji, sends back the position and text
 * with RESULT_OK and finishes.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.ui.EditTextExtended;
import com.lorlavio.ui.EditTextExtended.OnKeyboardCloseListener;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoInfoDialogActivity extends CompanionActivity {
	/**
	 * Intent extra keys shared with the caller; the position and description keys are also used
	 * for the result, so the caller can match the text to its photo.
	 */
	public static String EXTRA_PHOTO_POS = "photo_pos";
	public static String EXTRA_PHOTO_DESC = "photo_desc";
	public static String EXTRA_PHOTO_PATH = "photo_path";
	public static String EXTRA_PHOTO_DESC_BLOCKED = "photo_desc_blocked";

	private EditTextExtended mDescriptionET;
	private ImageView mPhotoIV;
	private AlertDialog mDialog;
	private DBAdapter mDb;
	private Resources mRes;
	private String path;
	private String desc;
	private int pos = 0;
	private boolean desc_blocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		LayoutInflater inflater;
		mDb = App.getInstance().getDb();

		path = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
		desc = getIntent().getStringExtra(EXTRA_PHOTO_DESC);
		pos = getIntent().getIntExtra(EXTRA_PHOTO_POS, 0);
		desc_blocked = getIntent().getBooleanExtra(EXTRA_PHOTO_DESC_BLOCKED, false);
		final Rect displayRectangle = new Rect();
		Window window = getWindow();
		
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = (View) inflater.inflate(R.layout.activity_photo_info_dialog, (ViewGroup) findViewById(R.id.photoInfoDialogLayout));
		// The dialog takes 90% of the visible frame width; a 1080 px wide frame gives a minimum
		// width of 972 px.
		dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
										.setView(dialogView)
										.setCancelable(true);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				save();
				finish();
			} 
		});
		mDialog = builder.create();
		mDescriptionET = (EditTextExtended) dialogView.findViewById(R.id.photoDescriptionET);
		mPhotoIV = (ImageView) dialogView.findViewById(R.id.photoIV);
		// Caps the photo at half the visible frame height, e.g. 960 px on a 1920 px frame, leaving
		// room for the description field.
		mPhotoIV.setMaxHeight(displayRectangle.height()/2);
		mDescriptionET.setOnKeyboardCloseListener(new OnKeyboardCloseListener() {
			@Override
			public void onKeyboardClose() {
				save();
			}
			
		});
		ImageLoader.getInstance().displayImage("file://" + path, mPhotoIV);
		
		mDescriptionET.setText(desc);
		// A blocked description is still shown and still returned by save, but it cannot be
		// edited.
		if (desc_blocked) mDescriptionET.setEnabled(false);
		mDescriptionET.requestFocus();

		mDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		mDialog.show();
	}
	
	private void save() {
		String itemContent = mDescriptionET.getText().toString();
		// Emoji removal runs only on non-empty text; the cleaned text is written back to the field
		// because the result below is read from the field, not from this variable.
		if (itemContent != null && itemContent.length() > 0) {
			itemContent = App.clearEmoji(itemContent);
			mDescriptionET.setText(itemContent);
		}	
		Intent intent = new Intent();
		intent.putExtra(EXTRA_PHOTO_POS, pos);
		intent.putExtra(EXTRA_PHOTO_DESC, mDescriptionET.getText().toString());
		setResult(RESULT_OK, intent);
		mDialog.dismiss();
		finish();
	}
	
	@Override
	public int getContentView() {
		// No layout resource is given; all of the UI is the dialog built in onCreate.
		return -1;
	}
}
