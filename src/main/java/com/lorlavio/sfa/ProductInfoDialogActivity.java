/*
 * Shows the details of one product in an AlertDialog and, when the caller asks for it, lets the
 * user enter a new price that is returned as the activity result. onCreate loads the product by
 * the id extra and fills in the image, price, VAT, EAN and description views, hiding groups that
 * have no data. In price-change mode the Save button calls save, which calls validate and returns
 * the price and product id with RESULT_OK only if validation passes. On invalid input the edit
 * group is coloured and the dialog stays open. A product that cannot be found goes to dataError
 * instead.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Product;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class ProductInfoDialogActivity extends CompanionActivity {
	/**
	 * Intent extra keys; the product id and modified price keys are also the keys of the result
	 * built in save.
	 */
	public static String EXTRA_PROD_ID = "prod_id";
	public static String EXTRA_CHANGE_PRICE = "change_price";
	public static String EXTRA_MODIFIED_PRICE = "modified_price";
	
	private AlertDialog mDialog;
	private EditText mPriceET;
	private View mPriceEditGroup;
	private Resources mRes;
	private Product mProd;
	private DBAdapter mDb;
	private NumberFormat numberFormat;
	private Localization mLoc;
	private int mProdId;
	private boolean mChangePrice = false;
	/**
	 * Starts as the caller's price or the base price; validate overwrites it with each value it
	 * parses, so it holds the last submitted entry.
	 */
	private Float mModifiedPrice = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		mDb = App.getInstance().getDb();
		
		// The US locale gives a dot as the decimal separator, and grouping is off, so the
		// prefilled text is in a form Float.parseFloat accepts; 1234.567 is shown as 1234.57.
		numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);
		
		mProdId = getIntent().getIntExtra(EXTRA_PROD_ID, 0);
		
		mProd = mDb.getProductForDialog(mProdId);
		if (mProd == null) {
			dataError("Produkt nie znaleziony");
			// Returning here skips building the main dialog, so mDialog stays null; dataError
			// checks for that.
			return;
		}
		if (getIntent().hasExtra(EXTRA_CHANGE_PRICE)) {
			mChangePrice = getIntent().getBooleanExtra(EXTRA_CHANGE_PRICE, false);
		}
		// When the caller sends no price, the edit field starts at the product's base price.
		mModifiedPrice = getIntent().getFloatExtra(EXTRA_MODIFIED_PRICE, mProd.base_price);
		
		final Rect displayRectangle = new Rect();
		Window window = getWindow();
		
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.activity_product_info_dialog, (ViewGroup) findViewById(R.id.productInfoDialogLayout));
		dialogView.setBackgroundColor(getResources().getColor(R.color.color_list_background));
		dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
		if (mProd.img != null && mProd.img.length() > 0 ) {
			// The extra height is added only when the product names an image, leaving room for it.
			dialogView.setMinimumHeight((int) (displayRectangle.height() * 0.7f));
		}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
										.setView(dialogView)
										.setTitle(mProd.name);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			} 
		});
		
		if (mChangePrice) {
			// the positive button's click handler is replaced in onShow so that the dialog stays open on invalid input
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { } });
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) {
	            	 finish();
	             }
	        });
		}
		
		mDialog = builder.create();
		if (mChangePrice) {
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		        @Override
		        public void onShow(DialogInterface dialog) {
			          Button b = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			          b.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {
			            	save();
			            }
			          }); 
		        }
		    });
		}
		mPriceEditGroup = (View) dialogView.findViewById(R.id.prodInfoTVPriceEditGroup);
		mPriceET = (EditText) dialogView.findViewById(R.id.prodInfoETPrice);
		
		// The image view is filled and made visible only if the file exists in the product image
		// folder.
		File f = new File(App.getAppProdImgFolder() + "/" + mProd.img);
	    if (f.exists()) {
	    	ImageView imageView = (ImageView) dialogView.findViewById(R.id.imgProduct);
	        imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
	        imageView.setVisibility(View.VISIBLE);
	    }
		
	    // A zero base price counts as no price, and both the price and VAT rows are hidden. VAT is
	    // shown as a whole number with a percent sign, e.g. 23 becomes 23%.
	    if (mProd.base_price != 0) {
			TextView label = (TextView) dialogView.findViewById(R.id.prodInfoTVPrice);
			label.setText(numberFormat.format(mProd.base_price));
			label = (TextView) dialogView.findViewById(R.id.prodInfoTVVat);
			label.setText(String.format("%d", mProd.vat) + "%");
	    } else {
	    	dialogView.findViewById(R.id.prodInfoTVPriceGroup).setVisibility(View.GONE);
			dialogView.findViewById(R.id.prodInfoTVVatGroup).setVisibility(View.GONE);
	    }
	    
	    if (mChangePrice) {
	    	mPriceEditGroup.setVisibility(View.VISIBLE);
	    	mPriceEditGroup.clearFocus();
	    	
	    	mPriceET.setText(numberFormat.format(mModifiedPrice));
	    	TextView label = (TextView) dialogView.findViewById(R.id.prodInfoTVPriceLabel);
	    	label.setText(R.string.price_base);
	    } 
	    
		if (mProd.ean != null && mProd.ean.length() > 0) {
			TextView label = (TextView) dialogView.findViewById(R.id.prodInfoTVEan);
			label.setText(mProd.ean);
		} else {
			dialogView.findViewById(R.id.prodInfoTVEanGroup).setVisibility(View.GONE);
		}
		
		if (mProd.description != null && mProd.description.length() > 0) {
			TextView label = (TextView) dialogView.findViewById(R.id.prodInfoTVDescription);
			label.setText(mProd.description);
			label.setVisibility(View.VISIBLE);
		}
		
		mDialog.show();
	}
	
	private boolean validate() {
		boolean valid = true;
		
		if (mChangePrice) {
			try {
				mModifiedPrice = Float.parseFloat(mPriceET.getText().toString());
				// Negative prices are rejected and zero is accepted; input such as 12,50 or an
				// empty field throws NumberFormatException and is rejected too.
				valid = (mModifiedPrice < 0) ? false : true;
			} catch (NumberFormatException e) {
				valid = false;
			}
			// The colour of the edit group is the only feedback; a later valid entry restores the
			// normal list background.
			if (!valid) {
				mPriceEditGroup.setBackgroundColor(getResources().getColor(R.color.color_error_background));
			} else {
				mPriceEditGroup.setBackgroundColor(getResources().getColor(R.color.color_list_background));
			}
		} 
		return valid;
	} 
	
	private void save() {
		// Reached from the Save button set in onShow, so on invalid input nothing is dismissed and
		// the user can correct the value.
		if (validate()) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_MODIFIED_PRICE, mModifiedPrice);
			intent.putExtra(EXTRA_PROD_ID, mProdId);
			setResult(RESULT_OK, intent);
			mDialog.dismiss();
			finish();
		}
	}
	
	private void dataError(String err){
	    mDb.logErr("Dialog informacji o lokalizacji: " + err);
	    new AlertDialog.Builder(this)
	    	.setCancelable(false)
			.setMessage(getResources().getString(R.string.data_error_contact_admin))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// When called from onCreate, the main dialog has not been created yet, hence
					// the null check.
					if (mDialog != null) mDialog.dismiss();
					finish();
			    }
			})
			.create().show();
	}
	
	@Override
	public int getContentView() {
		return -1;
	}
}
