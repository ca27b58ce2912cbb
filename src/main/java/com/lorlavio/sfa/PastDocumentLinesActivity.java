/*
 * Shows a read-only list of the lines of one past document, chosen by a full document number and a
 * document type taken from the launching intent. onCreate checks that both extras exist, fills
 * mDocLinesArrayList through populateArrayList, and then binds that same list to the ListView
 * through MainAdapter. The filter panel, the net/gross summary and the bottom buttons are hidden.
 * A missing extra or an empty result shows a non-cancelable dialog that logs the problem and
 * closes the activity on OK.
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
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.ui.SearchPanel;
import com.lorrorio.ui.NumberPicker;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PastDocumentLinesActivity extends CompanionActivity {
	/**
	 * Keys of the two intent extras; the caller must supply both, or onCreate ends in dataError.
	 */
	public static final String EXTRA_DOCUMENT_FULL_NUMBER = "document_full_number";
	public static final String EXTRA_DOCUMENT_TYPE = "document_type";

	private DBAdapter mDb;
	private Resources mRes;
	private boolean mChanges;
	
	//lista pozycji dokumentu
	private ArrayList<PastDocumentLine> mDocLinesArrayList = null;
	private String mDocFullNo;
	private MainAdapter mAdapter ; //adapter dla listy
	private ListView mList; //lista w layoucie
	/**
	 * Document type passed as the first argument to getPastDocumentLines; the -1 default applies
	 * only when the extra exists but is not an int, since a missing extra is rejected earlier.
	 */
	private int mReceipt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mRes = getResources();
		mDb = App.getInstance().getDb();
		((TextView)findViewById(R.id.headerBarTVScreenName)).setText(R.string.document_lines);
		// Returning right after dataError skips all list and adapter setup; the dialog's OK button
		// then finishes the activity.
		if (!getIntent().hasExtra(EXTRA_DOCUMENT_FULL_NUMBER))
		{
			dataError("brak parametru - nr dokumentu!!");
			return;
		}
		
		mDocFullNo = getIntent().getStringExtra(EXTRA_DOCUMENT_FULL_NUMBER);
		
		if (!getIntent().hasExtra(EXTRA_DOCUMENT_TYPE))
		{
			dataError("brak parametru - document type!");
			return;
		}
		
		mReceipt = getIntent().getIntExtra(EXTRA_DOCUMENT_TYPE, -1);
		
		SearchPanel searchPanel = (SearchPanel)findViewById(R.id.documentLinesFilter);
		mDocLinesArrayList =  new ArrayList<PastDocumentLine>();

		// Runs before the adapter exists; on an empty result it shows noDataDialog, but onCreate
		// still goes on and binds an empty list, which stays on screen until OK is pressed.
		populateArrayList();
		mList = (ListView)findViewById(R.id.documentLinesListView);
		mAdapter = new MainAdapter(this, mDocLinesArrayList);
		mList.setAdapter(mAdapter);

		searchPanel.setVisibility(View.GONE);
		findViewById(R.id.documentLinesNetGrossLayout).setVisibility(View.GONE);
		findViewById(R.id.documentLinesBottomButtons).setVisibility(View.GONE);
	}
	
	
	@Override
	public int getContentView() {	return R.layout.activity_document_lines; }

	@Override
	public void onBackPressed() {
		finish();

	}
		
	private void populateArrayList() {
		
		// Clearing first keeps a repeated call from duplicating lines.
		mDocLinesArrayList.clear();
		PastDocumentLine[] plines = mDb.getPastDocumentLines(mReceipt, mDocFullNo);
		
		if (plines.length <= 0) {
			noDataDialog();
			return;
		}
		
		for(PastDocumentLine pline : plines)
		{
			// Null entries are skipped, so the adapter count can be smaller than the returned
			// array length.
			if (pline != null)
				mDocLinesArrayList.add(pline);
		}
	}
	
	/**
	 * The message is logged, with a window prefix, only when it is non-null and non-empty; the
	 * user always sees the same generic resource text instead of errorMsg.
	 */
	private void dataError(String errorMsg) {
	    
		if (errorMsg != null && errorMsg.length() > 0)
			mDb.logErr("Okno linii dokumentu: " + errorMsg);
		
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
		
		mDb.logErr("Okno linii dokumentu: brak linii");
		new AlertDialog.Builder(PastDocumentLinesActivity.this)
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

	/**
	 * Unlike the other two dialogs, OK only dismisses this one and leaves the activity open.
	 */
	private void displayDialog(String txt)
	{
		new AlertDialog.Builder(PastDocumentLinesActivity.this)
		.setCancelable(false)
		.setMessage(txt)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	       })
	       .create().show();
	}
	
	
	public void onDiscountClick (View v)
	{


	}

	/**list adapter for PastDocumentLine list
	 */
	private class MainAdapter extends BaseAdapter {
		/**
		 * The same list object the activity fills, so the adapter sees whatever populateArrayList
		 * put there.
		 */
		private final ArrayList<PastDocumentLine> mItems;
		private final LayoutInflater mInflater;
		
		public MainAdapter(final Context context, final ArrayList<PastDocumentLine> items) {
			super();
			mItems = items;
			// The inflater comes from the enclosing activity, not from the context argument.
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
			// Row ids are product ids, so two lines for the same product report the same id.
			final PastDocumentLine visit = getItem(position);
			return visit.product_id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final PastDocumentLine line = getItem(position);
			final ViewHolder holder;
			// A new row is inflated and its views are cached in a ViewHolder stored as the view
			// tag; recycled rows reuse that holder and skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_document, null);

				holder.productName = (TextView) convertView.findViewById(R.id.documentLineTVProductName);
				holder.tax = (TextView) convertView.findViewById(R.id.documentLineTVTax);
				holder.basePrice = (TextView) convertView.findViewById(R.id.documentLineTVPrice);
				holder.netValue = (TextView) convertView.findViewById(R.id.documentLineTVNetAmount);
				holder.taxValue = (TextView) convertView.findViewById(R.id.documentLineTVTaxAmount);
				holder.grossValue = (TextView) convertView.findViewById(R.id.documentLineTVGrossAmount);				
				holder.unit = (TextView) convertView.findViewById(R.id.documentLineTVUnit);			
				holder.qtyNP = (NumberPicker) convertView.findViewById(R.id.documentLineNPQuantity);
				// Quantity editing is switched off once at inflation, and recycled rows keep that
				// state.
				holder.qtyNP.setEnabled(false);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Tax is derived as gross minus net, rounded half-up to 2 places; for example, 123.00
			// − 100.004 = 22.996, which shows as 23.00. The other amounts use BigDecimal.toString,
			// so they show the scale they were stored with.
			BigDecimal tax = line.brutto_discount.subtract(line.netto_discount);
			tax = tax.setScale(2, BigDecimal.ROUND_HALF_UP);
			holder.productName.setText(line.product_name);
			holder.productName.setTag(Integer.valueOf(line.product_id));
			
			holder.tax.setText(line.vat_rate + "%");
			holder.tax.setTag(Integer.valueOf(line.product_id));
			
			holder.basePrice.setText(line.discount_price.toString());
			holder.basePrice.setTag(Integer.valueOf(line.product_id));
			
			holder.netValue.setText(line.netto_discount.toString());
			
			holder.taxValue.setText(tax.toString());
			
			holder.grossValue.setText(line.brutto_discount.toString());
			

			holder.unit.setText(line.unit_name);
			// This tag holds the list position, while the text-view tags hold the product id.
			holder.qtyNP.setTag(Integer.valueOf(position));
			holder.qtyNP.setValue(line.qty);
			holder.qtyNP.requestEditTextFocus(false);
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
		
		/**
		 * Linear search over the activity's list; it returns the first line with that product id,
		 * or null if none matches.
		 */
		private PastDocumentLine getLineByProduct(int productId)
		{
			for (PastDocumentLine i : mDocLinesArrayList)
				if (i.product_id == productId)
					return i;
			
			return null;
		}

	}	
}
