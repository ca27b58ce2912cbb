/*
 * Shows a past order read-only: header fields (company, notes, email flag) from getPastOrder, and
 * its lines from getPastOrderLines in a ListView through MainAdapter. populateArrayList fills the
 * shared list and adds the net, tax and gross amounts into float totals, which are written to the
 * summary views with two decimals. The notes field, the email checkbox and every quantity picker
 * are disabled, and both Cancel and Back just finish the activity. An order with no lines shows a
 * non-cancelable no-data dialog that closes the activity on OK.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.sfa.datadefs.PastOrder;
import com.lorrorio.ui.NumberPicker;

import java.util.ArrayList;
import java.util.Locale;

public class PastOrderActivity extends CompanionActivity {

	/**
	 * Intent key for the order number; if it is absent, null is passed on to both database
	 * lookups.
	 */
	public static String ORDER_NUMBER = "order_number";

	
	private DBAdapter mDb;
	private Resources mRes;
	private String mOrderNumber;
	private boolean mChanges;
	private boolean mSentVisit;

	private ListView mList; //lista w layoucie
	private MainAdapter mAdapter ; //adapter dla listy
	private ArrayList<PastDocumentLine> mArrayList;
	
	//company 
	private LinearLayout mDistributorRow;
	private TextView mDistributorTV;
	private EditText mNotesET;
	private CheckBox mEmailCB;
	//summary 
	private TextView mOrderTVTotalNet;
	private TextView mOrderTVTotalTax;
	private TextView mOrderTVTotalGross;
	private float mTotalNet;
	private float mTotalTax;
	private float mTotalGross;
	private PastOrder mOrderHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mRes = getResources();

		((TextView)findViewById(R.id.headerBarTVScreenName)).setText(R.string.order);

		mSentVisit = true;
		
		mDb = App.getInstance().getDb();

		mOrderNumber = getIntent().hasExtra(ORDER_NUMBER) ? getIntent().getStringExtra (ORDER_NUMBER) : null;

		// The header is dereferenced straight away, so getPastOrder must return a non-null object
		// for this order number.
		mOrderHeader = mDb.getPastOrder(mOrderNumber);
		//company inputs
		mDistributorRow = (LinearLayout)findViewById(R.id.orderDistributorRow);

		mDistributorTV = (TextView)findViewById(R.id.orderTVDistributor);
		mDistributorTV.setText(mOrderHeader.order_company);

		mNotesET = (EditText)findViewById(R.id.orderETNotes);
		mNotesET.setText(mOrderHeader.order_notes);
		mNotesET.setEnabled(false);
		
		mEmailCB = (CheckBox)findViewById(R.id.orderCBEmail);
		boolean is_email = mOrderHeader.order_email;
		mEmailCB.setChecked(is_email);
		mEmailCB.setEnabled(false);
		
		//summary inputs
		mOrderTVTotalNet = (TextView)findViewById(R.id.orderTVTotalNet);
		mOrderTVTotalTax = (TextView)findViewById(R.id.orderTVTotalTax);
		mOrderTVTotalGross = (TextView)findViewById(R.id.orderTVTotalGross);
		// populateArrayList writes the total views, so it must run after those three views are
		// looked up.
		mArrayList =  new ArrayList<PastDocumentLine>();
		
		populateArrayList();
		mList = (ListView)findViewById(R.id.orderListView);
		mAdapter = new MainAdapter(this, mArrayList);
		mList.setAdapter(mAdapter);

		//Cancel button
		((Button)findViewById(R.id.orderBTCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Cancel goes through onBackPressed, which only finishes the activity.
				onBackPressed();	
			}
		});
	}
	
	@Override
	public void onDestroy()
    {
		super.onDestroy();	    
	}

	@Override
	public int getContentView() {	return R.layout.activity_past_order; }

	@Override
	public void onBackPressed() {
		finish();

	}
		
	private void populateArrayList() {
		
		mArrayList.clear();
		// Totals are reset so that a repeated call does not add onto earlier sums.
		mTotalGross = 0;
		mTotalTax = 0;
		mTotalNet = 0;
		
		PastDocumentLine[] oldOrders = mDb.getPastOrderLines(mOrderNumber);
		
		// On an empty result the method returns before setting the total views, so they keep their
		// layout text.
		if (oldOrders.length <= 0) {
			noDataDialog();
			return;
		}
		
		for(PastDocumentLine oline : oldOrders)
		{
			// Lines are added without a null check, and both netto_discount and brutto_discount
			// are read, so neither the line nor these fields may be null.
			mArrayList.add(oline);
			float netto = oline.netto_discount.floatValue();
			float brutto = oline.brutto_discount.floatValue();
			mTotalNet += netto;
			// Tax per line is gross minus net; for example, net 100.00 and gross 123.00 add 23.00.
			// Summing in float can leave small binary errors that the %.2f formatting below hides.
			mTotalTax += brutto - netto;
			mTotalGross += brutto;
		}
		
		// Locale.US fixes the decimal separator to a dot, whatever the device locale is.
		mOrderTVTotalNet.setText(String.format(Locale.US, "%.2f", mTotalNet));
		mOrderTVTotalTax.setText(String.format(Locale.US, "%.2f", mTotalTax));
		mOrderTVTotalGross.setText(String.format(Locale.US, "%.2f", mTotalGross));
	}
	
	private void dataError(String errorMsg) {
	    
		if (errorMsg != null && errorMsg.length() > 0)
			mDb.logErr("Okno zamówienia: " + errorMsg);
		
		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(mRes.getString(R.string.data_error_contact_admin))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	        	   finish();
	           }
	       })
	       .create().show();
	}

	private void noDataDialog() {
		
		mDb.logErr("Okno zamówienia: brak produktów");
		new AlertDialog.Builder(PastOrderActivity.this)
		.setCancelable(false)
		.setMessage(mRes.getString(R.string.no_data))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	        	   finish();
	           }
	       })
	       .create().show();
	}

	
	/**list adapter for order lines list
	 */
	private class MainAdapter extends BaseAdapter {
		/**
		 * The same list object the activity fills in populateArrayList.
		 */
		private final ArrayList<PastDocumentLine> mItems;
		private final LayoutInflater mInflater;
		
		public MainAdapter(final Context context, final ArrayList<PastDocumentLine> items) {
			super();
			mItems = items;
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mItems.size();
		}

		@Override
		public PastDocumentLine getItem(int position)
		{
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			final PastDocumentLine item = getItem(position);
			return item.product_id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final PastDocumentLine item = getItem(position);
			final ViewHolder holder;
			// Views are inflated once per row and cached in a ViewHolder stored as the tag, so
			// recycled rows skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_order, null);

				holder.productName = (TextView) convertView.findViewById(R.id.ordersItemTVProductName);
				holder.tax = (TextView) convertView.findViewById(R.id.ordersItemTVTax);
				holder.basePrice = (TextView) convertView.findViewById(R.id.ordersItemTVPrice);
				holder.netValue = (TextView) convertView.findViewById(R.id.ordersItemTVNetAmount);
				holder.taxValue = (TextView) convertView.findViewById(R.id.ordersItemTVTaxAmount);
				holder.grossValue = (TextView) convertView.findViewById(R.id.ordersItemTVGrossAmount);				
				holder.unit = (TextView) convertView.findViewById(R.id.ordersItemTVUnit);			
				holder.qtyNP = (NumberPicker) convertView.findViewById(R.id.ordersItemNPQuantity);
				
				convertView.setTag(holder);
				holder.productName.setLongClickable(true);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.productName.setText(item.product_name);
			holder.tax.setText(item.vat_rate + "%");
			// %.2f formats the BigDecimal amounts half-up to two places; for example, 12.345
			// becomes "12.35".
			holder.basePrice.setText(String.format(Locale.US, "%.2f", item.discount_price));
			holder.netValue.setText(String.format(Locale.US, "%.2f", item.netto_discount));
			// Row tax is computed exactly in BigDecimal as gross minus net before formatting; for
			// example, 123.00 − 100.00 shows 23.00.
			holder.taxValue.setText(String.format(Locale.US, "%.2f", item.brutto_discount.subtract(item.netto_discount)));
			holder.grossValue.setText(String.format(Locale.US, "%.2f", item.brutto_discount));
			holder.unit.setText(item.unit_name);
			
			holder.productName.setTag(Integer.valueOf(item.product_id));
			// This tag holds the list position, while the product-name tag holds the product id.
			holder.qtyNP.setTag(Integer.valueOf(position));
			holder.qtyNP.setValue(item.qty);
			holder.qtyNP.requestEditTextFocus(false);
			// The picker is disabled on every bind, so recycled rows can never become editable.
			holder.qtyNP.setEnabled(false);
			
			return convertView;
		}
		
		private class ViewHolder {
			public TextView productName;
			public TextView unit;
			public NumberPicker qtyNP;
			public TextView tax;
			public TextView basePrice;
			public TextView netValue;
			public TextView taxValue;
			public TextView grossValue;
		}
	}	
}
