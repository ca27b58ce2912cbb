/*
 * Shows per-product quantities and net, tax and gross sums for the selected project, plus column
 * totals. The Sold, Not sold and Ordered checkboxes choose among store stock, sold amounts, both
 * added together, or ordered amounts. onCreate reads all four lists from the database once. After
 * that, checkbox and search events only pick one of those lists, filter it by category if a phrase
 * is set, recompute the totals and attach a new adapter. The phrase and each category are trimmed,
 * lowercased and transliterated to ASCII before substring matching.
 */
package com.lorlavio.sfa;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.SummaryLine;
import com.lorlavio.ui.SearchPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.gcardone.junidecode.Junidecode;

public class SummaryActivity extends CompanionActivity implements CompoundButton.OnCheckedChangeListener, SearchPanel.SearchPanelListener {

    private DBAdapter mDb;

    /**
     * These mirror the checkbox states after onCheckedChanged settles them, and updateViews reads
     * them to pick the visible list.
     */
    private boolean mBShowSold = false;
    private boolean mBShowNotSold = false;
    private boolean mBShowOrdered = false;
    /**
     * Overwritten by updateTotals on every refresh, so they always describe the list currently
     * shown.
     */
    private float mTotalNet;
    private float mTotalTax;
    private float mTotalGross;

    private TextView mTVTotalNet;
    private TextView mTVTotalTax;
    private TextView mTVTotalGross;
    private CheckBox mCBSold;
    private CheckBox mCBNotSold;
    private CheckBox mCBOrdered;

    private ListView mListView;
    /**
     * The store, sold and combined lists are filled in the same loop, so the same index holds the
     * same product in all three.
     */
    private ArrayList<SummaryLine> mStoreList;
    private ArrayList<SummaryLine> mSoldList;
    private ArrayList<SummaryLine> mSoldAndStoreList;
    private ArrayList<SummaryLine> mOrderList;
    private Cursor mCursor;

    /**
     * Set while onCheckedChanged unchecks boxes itself, so the listener calls those changes fire
     * return at once instead of recursing.
     */
    private boolean ignoreCheckboxEvents = false;
	private SearchPanel searchPanel;
	/**
	 * Null means no filter. Otherwise it holds the normalized form built in onSearch.
	 */
	private String searchPhrase;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
		
		mDb = App.getInstance().getDb();

		//Set title
		((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.summary);

		mTVTotalNet = (TextView) findViewById(R.id.summaryTVTotalNet);
        mTVTotalTax = (TextView) findViewById(R.id.summaryTVTotalTax);
        mTVTotalGross = (TextView) findViewById(R.id.summaryTVTotalGross);
        mCBSold = (CheckBox) findViewById(R.id.summaryCBSold);
        mCBNotSold = (CheckBox) findViewById(R.id.summaryCBNotSold);
        mCBOrdered = (CheckBox) findViewById(R.id.summaryCBOrdered);
        mCBSold.setOnCheckedChangeListener(this);
        mCBNotSold.setOnCheckedChangeListener(this);
        mCBOrdered.setOnCheckedChangeListener(this);
        
        mListView = (ListView) findViewById(R.id.summaryListView);

		searchPanel = (SearchPanel)findViewById(R.id.searchPanel);
		searchPanel.setSearchPanelListener(this);

		// The lists must exist before the populate calls, because those methods add to them rather
		// than create them.
		mSoldList = new ArrayList<SummaryLine>();
        mStoreList = new ArrayList<SummaryLine>();
        mSoldAndStoreList = new ArrayList<SummaryLine>();
        populateStoreAndSoldLists();

        mOrderList = new ArrayList<SummaryLine>();
        populateOrderList();

        ProjectOptions projectOptions = App.getSelectedProject().options;

        // setChecked fires onCheckedChanged when the state changes, which runs updateViews and
        // fills the list for the first time. The lists and listeners must therefore be ready
        // first. For example, hasOrders true and hasInvoices false selects Ordered; any other
        // combination selects Sold.
        if (projectOptions.hasOrders && !projectOptions.hasInvoices) {
        	//just orders, without invoices
        	mCBOrdered.setChecked(true);
        } else {
        	mCBSold.setChecked(true);
        }
	}
    
    @Override
	public void onDestroy() {
		if (mCursor != null)
			mCursor.close();
		mCursor = null;
		super.onDestroy();
	}


	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (ignoreCheckboxEvents)
			return;
		
		// Only checking a box enforces exclusivity. For example, with Sold checked, checking
		// Ordered clears Sold and Not sold, and the flags end as Ordered only. Unchecking just
		// re-reads the states below.
		if (isChecked) {
			ignoreCheckboxEvents = true;
	
			//If "Ordered" is checked, uncheck others except "Ordered"
            if (buttonView == mCBOrdered) {
                mCBSold.setChecked(false);
                mCBNotSold.setChecked(false);
            } else {
            	//Uncheck "Ordered" if another is checked
            	mCBOrdered.setChecked(false);
            }
			ignoreCheckboxEvents = false;
		}

		// Read after the exclusivity step, so the flags reflect the final box states rather than
		// the event alone.
		mBShowSold = mCBSold.isChecked();
		mBShowNotSold = mCBNotSold.isChecked();
		mBShowOrdered = mCBOrdered.isChecked();

		updateViews();
    }


	/**
	 * Each store row gives a stock line computed from price, quantity and VAT. A sold line comes
	 * from a separate per-product query, and a combined line is their sum. Example: price 2.50,
	 * quantity 4, VAT 23 gives net 10.00, tax 2.30, gross 12.30.
	 */
	private void populateStoreAndSoldLists() {
		SummaryLine soldLine, storeLine, summaryLine;
		
		mStoreList.clear();
		Cursor cursor = mDb.getStoreProducts(App.getSelectedProjectId());

        int idIdx = cursor.getColumnIndex("_id");
        int nameIdx = cursor.getColumnIndex("name");	
        int qtyIdx = cursor.getColumnIndex("quantity");
        int priceIdx = cursor.getColumnIndex("base_pice");
        int vatIdx = cursor.getColumnIndex("vat_rate");
        int unitIdx = cursor.getColumnIndex("unit");
        int categIdx = cursor.getColumnIndex("category");

        while (cursor.moveToNext()) {
        	int id = cursor.getInt(idIdx);
            String name = cursor.getString(nameIdx);
            String unit = cursor.getString(unitIdx);
            // A null quantity counts as zero, so the line's sums become 0.
            int qty = cursor.isNull(qtyIdx)
                    ? 0
                    : cursor.getInt(qtyIdx);
            int vat = cursor.getInt(vatIdx);
            float unit_price = cursor.getFloat(priceIdx);
            float net = unit_price * qty;
            // VAT is a whole-number percentage. Dividing by 100f keeps it fractional, since 23/100
            // in integers would be 0.
            float taxAmount = net * (vat / 100f);
            float gross = net + taxAmount;
            String categorString = cursor.getString(categIdx);

            storeLine = new SummaryLine(id, name, unit, qty, vat, unit_price, net, gross, taxAmount, categorString);
        	mStoreList.add(storeLine);

			Bundle bundle = mDb.getProductSoldSummaryData(App.getSelectedProjectId(), id);

			// Quantity
			qty = bundle.getInt("qty");
            // Net
            net = bundle.getFloat("netto");
            // Gross
            gross = bundle.getFloat("brutto");
            // Tax amount
            taxAmount = gross - net;

            soldLine = new SummaryLine(id, name, unit, qty, vat, unit_price, net, gross, taxAmount, categorString);
            mSoldList.add(soldLine);
            
            // The combined line keeps the product's unit price and VAT and adds quantities and
            // sums field by field.
            qty = storeLine.qty + soldLine.qty;
            net = storeLine.nettoSum + soldLine.nettoSum;
            gross = storeLine.bruttoSum + soldLine.bruttoSum;
            taxAmount = storeLine.taxSum + soldLine.taxSum;
            
            summaryLine = new SummaryLine(id, name, unit, qty, vat, unit_price, net, gross, taxAmount, categorString);
            mSoldAndStoreList.add(summaryLine);
        }
        
        cursor.close();
	}

	/**
	 * Builds the ordered lines with the same price times quantity and VAT formula used for stock
	 * lines.
	 */
	private void populateOrderList() {
		mOrderList.clear();
		mTotalGross = 0f;
		mTotalTax = 0f;
		mTotalNet = 0f;
		
		Cursor cursor = mDb.getOrderProducts(App.getSelectedProjectId());

        int idIdx = cursor.getColumnIndex("_id");
        int nameIdx = cursor.getColumnIndex("name");	
        int qtyIdx = cursor.getColumnIndex("quantity");
        int priceIdx = cursor.getColumnIndex("base_pice");
        int vatIdx = cursor.getColumnIndex("vat_rate");
        int unitIdx = cursor.getColumnIndex("unit");
		int categIdx = cursor.getColumnIndex("category");

		while (cursor.moveToNext()) {
        	int id = cursor.getInt(idIdx);
            String name = cursor.getString(nameIdx);
            String unit = cursor.getString(unitIdx);
        	int qty = cursor.isNull(qtyIdx)
                    ? 0
                    : cursor.getInt(qtyIdx);
        	int vat = cursor.getInt(vatIdx);
        	float unit_price = cursor.getFloat(priceIdx);
        	float net = unit_price * qty;
            float taxAmount = net * (vat / 100f);
        	float gross = net + taxAmount;
            String category = cursor.getString(categIdx);
            
        	SummaryLine line = new SummaryLine(id, name, unit, qty, vat, unit_price, net, gross, taxAmount, category);
        	mOrderList.add(line);  
        }
        
        cursor.close();
	}

	/**
	 * Ordered takes priority over the other flags. With no box checked an empty list is shown, so
	 * all totals read 0.00.
	 */
	private void updateViews() {

		List<SummaryLine> list;
        if (mBShowOrdered) {
        	list = mOrderList;
        } else if (mBShowSold && !mBShowNotSold) {
        	list = mSoldList;
        } else if (!mBShowSold && mBShowNotSold) {
        	list = mStoreList;
        } else if (mBShowSold && mBShowNotSold) {
        	list = mSoldAndStoreList;
        } else {
            list = new ArrayList<>();
        }

        // Filtering happens before the totals are computed, so the totals cover only the matching
        // lines.
        if (searchPhrase != null) {
        	list = filter(searchPhrase, list);
        }

        updateTotals(list);
		
        // A new adapter is set on every refresh, which resets the list to the chosen contents.
        mListView.setAdapter(new MainAdapter(this, list));
	}

	private void updateTotals(List<SummaryLine> list) {
		mTotalNet = 0f;
		mTotalTax = 0f;
		mTotalGross = 0f;
		
		for (SummaryLine line : list) {
			mTotalNet += line.nettoSum;
			mTotalTax += line.taxSum;
			mTotalGross += line.bruttoSum;
		}
		
		// Locale.US forces a dot decimal separator whatever the device locale, with two decimals,
		// e.g. 12.3 becomes "12.30".
		mTVTotalNet.setText(String.format(Locale.US, "%.2f", mTotalNet));
		mTVTotalTax.setText(String.format(Locale.US, "%.2f", mTotalTax));
		mTVTotalGross.setText(String.format(Locale.US, "%.2f", mTotalGross));
	}

	/**
	 * Matches the phrase as a substring of the normalized category. The phrase is expected to be
	 * normalized already by onSearch. An empty phrase returns the given list unchanged.
	 */
	private List<SummaryLine> filter(String phrase, List<SummaryLine> list) {
		if (phrase == null || (phrase != null && phrase.length() == 0)) {
			return list;
		}

		List<SummaryLine> filteredList = new ArrayList<SummaryLine>();

		for (SummaryLine item : list) {
			String category = item.category.trim().toLowerCase();
			category = Junidecode.unidecode(category);
			if (category.contains(phrase)){
				filteredList.add(item);
			}
		}

		return filteredList;
	}

	@Override
	public void onSearch(String phrase) {
		// An empty phrase is ignored, so any earlier filter stays in effect until onClear.
		if (phrase == null || (phrase != null && phrase.isEmpty())) {
			return;
		}

		// Normalized the same way filter normalizes categories, so matching ignores case,
		// surrounding spaces and accents.
		searchPhrase = phrase.trim().toLowerCase();
		searchPhrase = Junidecode.unidecode(searchPhrase);

		updateViews();
	}

	@Override
	public void onClear() {
		// Removes the filter and shows the full list chosen by the checkboxes.
		searchPhrase = null;
		updateViews();
	}


	/***************
	 ** INNER CLASS
	 */
	private class MainAdapter extends BaseAdapter {
		
		/**
		 * Holds the list passed in by updateViews and renders one row per summary line.
		 */
		private final List<SummaryLine> mItems;
		private final LayoutInflater mInflater;

	    public MainAdapter(Context context, List<SummaryLine> items) {
	        mItems = items;
	        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public SummaryLine getItem(int pos) {
			return mItems.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the product id, so rows for one product share an id across lists.
			return getItem(position).productId;
		}

		/**
		 * Caches the row's text views in the view tag so recycled rows skip the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			public TextView productName;
			public TextView tax;
			public TextView basePrice;
			public TextView netValue;
			public TextView taxValue;
			public TextView grossValue;
			public TextView qty;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			SummaryLine item = getItem(position);
			
			// A null convertView means no row is available for reuse, so one is inflated and its
			// holder is attached. Otherwise the existing holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.list_item_summary, null);
				
				holder.productName = (TextView) view.findViewById(R.id.summaryLineTVProductName);
				holder.tax = (TextView) view.findViewById(R.id.summaryLineTVTax);
				holder.basePrice = (TextView) view.findViewById(R.id.summaryLineTVPrice);
				holder.netValue = (TextView) view.findViewById(R.id.summaryLineTVNetAmount);
				holder.taxValue = (TextView) view.findViewById(R.id.summaryLineTVTaxAmount);
				holder.grossValue = (TextView) view.findViewById(R.id.summaryLineTVGrossAmount);
				holder.qty = (TextView) view.findViewById(R.id.summaryLineTVQuantity);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
				view = convertView;
			}
			holder.productName.setText(item.productName);
			// Tax is shown as the integer VAT percentage, e.g. "23%".
			holder.tax.setText(item.tax + "%");
			holder.basePrice.setText(String.format(Locale.US, "%.2f", item.unitPrice));
			holder.netValue.setText(String.format(Locale.US, "%.2f", item.nettoSum));
			holder.taxValue.setText(String.format(Locale.US, "%.2f", item.taxSum));
			holder.grossValue.setText(String.format(Locale.US, "%.2f", item.bruttoSum));
			// Quantity is shown followed by its unit, e.g. "4 kg".
			holder.qty.setText(item.qty + " " + item.unit);
			
			return view;
		}	

	}//MainAdapter

    @Override
    public int getContentView() {
        return R.layout.activity_summary;
    }
}//Activity
