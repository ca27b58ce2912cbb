/*
 * Edits the quantities of an OrderLines order and returns it to the caller when saved. The order
 * comes from saved state when present, otherwise from the launching intent, and a ListView shows
 * the subset that passes the quantity checkbox and search text. Each quantity change reprices its
 * line, then recalculateDiscount sums the order's base value, picks a discount from
 * DiscountSelector and applies its percent to all lines before totals and visible rows are
 * redrawn. A type 2 discount is editable through a dialog activity whose result sets the percent,
 * and read-only mode disables editing and shows only nonzero lines.
 */
package com.lorlavio.sfa.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.CompanionActivity;
import com.lorlavio.sfa.DiscountDialogActivity;
import com.lorlavio.sfa.ProductInfoDialogActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.ui.SearchPanel;
import com.lorlavio.util.discount.DiscountSelector;
import com.lorlavio.util.discount.MultipleDiscountTypesException;
import com.lorrorio.ui.NumberPicker;
import com.lorrorio.ui.OnNumberChangeListener;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class OrderLinesActivity extends CompanionActivity {
	public static final String TAG = "OrderLinesActivity";
	public static final String EXTRA_DISCOUNT_PERCENT = "discount_percent";
	
	public static String EXTRA_LINES = "extra_lines";
	public static String RESULT_LINES = "result_lines";
	public static String STATE_LINES = "state_lines";
	public static String EXTRA_READ_ONLY = "extra_read_only";

	private OrderLines lines;
	private Resources res;
	private DBAdapter mDb;
	private MainAdapter adapter;
	private ListView listView;
	private TextView mOrderTVTotalNet;
	private TextView mOrderTVTotalGross;
	private TextView mOrderTVTotalTax;
	private TextView mOrderTVTotalDiscount;
	private DiscountSelector mDiscounts;
	private BigDecimal mDiscountPercentBigDec = null;
	private int mDiscountPercent = 0;
	private Rabat mCurrentDiscount;
	private BigDecimal mTotalBase;
	/**
	 * Snapshot from lines.getLines; adapter positions index into this list, which only refreshList
	 * rebuilds.
	 */
	private List<OrderLine> visibleLines;
	private boolean qtyFilter = false;
	private String searchStr = null;
	private boolean readOnly;
	public static final int REQUEST_DISCOUNT_DIALOG = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.registerExceptionHandler(this);
		res = getResources();
		mDb = App.getInstance().getDb();
		Intent intent = getIntent();

		// Read-only mode forces the nonzero-quantity filter, and the checkbox is ticked further
		// down to match.
		readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);
		if (readOnly) {
			qtyFilter = true;
		}
		
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_LINES)) {
			lines = (OrderLines) savedInstanceState
					.getSerializable(STATE_LINES);
		} else {
			lines = (OrderLines) intent.getSerializableExtra(EXTRA_LINES);
		}

		TextView toptext = (TextView) findViewById(R.id.headerBarTVScreenName);
		toptext.setText(R.string.order);

		listView = (ListView) findViewById(R.id.orderListView);
		// Must be filled before the adapter is attached, since getCount reads it.
		visibleLines = lines.getLines(qtyFilter, searchStr);
		adapter = new MainAdapter(this);
		listView.setAdapter(adapter);

		SearchPanel searchPanel = (SearchPanel) findViewById(R.id.orderFilter);
		searchPanel.setSearchPanelListener(searchListener);

		CheckBox cb = (CheckBox) findViewById(R.id.orderCBFilter);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				qtyFilter = isChecked;
				refreshList();
			}
		});
		// Ticking the box fires the listener, which calls refreshList; that works here because the
		// adapter is already attached.
		if (qtyFilter) {
			cb.setChecked(qtyFilter);
		}
		/*
		 * Set up discounting machinery.
		 */
		Rabat[] discounts = mDb.getDiscounts(App.getSelectedProjectId());
		// When the discounts mix types, a warning is shown and a selector over an empty array is
		// used instead, so the rest of the screen still has a selector to query.
		try {
			mDiscounts = new DiscountSelector(discounts);
		} catch (MultipleDiscountTypesException e) {
			displayDialog(R.string.warning_discounts_disabled);
			mDiscounts = new DiscountSelector(new Rabat[0]);
		}

		mOrderTVTotalNet = (TextView) findViewById(R.id.orderTVTotalNet);
		mOrderTVTotalTax = (TextView) findViewById(R.id.orderTVTotalTax);
		mOrderTVTotalGross = (TextView) findViewById(R.id.orderTVTotalGross);
		mOrderTVTotalDiscount = (TextView) findViewById(R.id.orderTVTotalDiscount);

		/*
		 * Apply the discount percent passed in by the caller, or the one kept
		 * in a restored instance, before the discount is recalculated for the
		 * current lines.
		 */
		int startPercent = getIntent().getIntExtra(EXTRA_DISCOUNT_PERCENT, 0);
		// A restored percent takes priority over the one passed in the intent.
		if (savedInstanceState != null) {
			startPercent = savedInstanceState.getInt(EXTRA_DISCOUNT_PERCENT, startPercent);
		}
		// This runs before recalculateDiscount, so a fixed discount or a cap set there replaces
		// the starting percent on screen and on the lines alike.
		setCurrentDiscountPercent(startPercent);
		recalculateDiscount();
		
		refreshTotals();

		Button ibSave = (Button) findViewById(R.id.orderBTSave);
		ibSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		if (readOnly) {
			ibSave.setEnabled(false);
		}

		Button ibCancel = (Button) findViewById(R.id.orderBTCancel);
		ibCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	/**
	 * Locale.US keeps a dot as the decimal separator, giving, for example, "12.50" whatever the
	 * device locale.
	 */
	private void refreshTotals() {
		OrderLines.Totals totals = lines.getTotals();
		mOrderTVTotalNet.setText(String.format(Locale.US, "%.2f",
				totals.netValue));
		mOrderTVTotalTax.setText(String.format(Locale.US, "%.2f",
				totals.taxValue));
		mOrderTVTotalGross.setText(String.format(Locale.US, "%.2f",
				totals.grossValue));
		mOrderTVTotalDiscount.setText(mDiscountPercent + "%");

	}

	@Override
	public void onBackPressed() {
		// In editable mode leaving needs confirmation, and no result is set, so the caller gets
		// the default cancelled result and its order stays as it was.
		if (!readOnly) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.unsaved_changes)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			finish();
		}
	}

	/**
	 * The whole OrderLines, including repriced lines and their discount, goes back to the caller
	 * under RESULT_LINES.
	 */
	private void save() {
		Intent data = new Intent();
		data.putExtra(RESULT_LINES, lines);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Lines and the current percent are kept, so a recreated screen restores both before
		// recalculateDiscount checks the percent again.
		if (lines != null) {
			state.putSerializable(STATE_LINES, lines);
		}
		state.putInt(EXTRA_DISCOUNT_PERCENT, mDiscountPercent);
		super.onSaveInstanceState(state);
	}

	private final SearchPanel.SearchPanelListener searchListener = new SearchPanel.SearchPanelListener() {

		@Override
		public void onSearch(String searchString) {
			searchStr = searchString;
			refreshList();
		}

		@Override
		public void onClear() {
			// A null search string turns off text filtering in getLines.
			searchStr = null;
			refreshList();
		}

	};

	/**
	 * The percent is turned into a fraction through Float.toString and rounded to two places, e.g.
	 * 15 gives 0.15, so the float's binary expansion never reaches the BigDecimal.
	 */
	private void setCurrentDiscountPercent(int percent) {
		mDiscountPercent = percent;
		if (percent != 0) {
			BigDecimal discountPercent = new BigDecimal(
					Float.toString(mDiscountPercent / 100f));
			mDiscountPercentBigDec = discountPercent.setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			mDiscountPercentBigDec = new BigDecimal(0);
		}
	}

	private void setDiscountEditIconVisible(boolean visible) {
		View imgEdit = findViewById(R.id.discountIMGEdit);
		// The edit icon stays hidden in read-only mode even when the discount would allow editing.
		if (visible && !readOnly) {
			imgEdit.setVisibility(View.VISIBLE);
		} else {
			imgEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a type 2 discount opens the editor, which gets the discount and the current percent;
	 * its answer is handled in onActivityResult under REQUEST_DISCOUNT_DIALOG.
	 */
	public void onDiscountClick(View v) {
		if (mCurrentDiscount != null && mCurrentDiscount.r_type == 2
				&& !readOnly) {
			Intent intent = new Intent(OrderLinesActivity.this,
					DiscountDialogActivity.class);
			intent.putExtra(DiscountDialogActivity.EXTRA_DISCOUNT,
					mCurrentDiscount);
			intent.putExtra(DiscountDialogActivity.EXTRA_PERCENT,
					mDiscountPercent);
			startActivityForResult(intent, REQUEST_DISCOUNT_DIALOG);
		}
	}

	/**
	 * Recalculates the discount for the order and triggers recalculation of
	 * prices.
	 * 
	 * @return A boolean, true if discount state was mutated, false
	 *         otherwise.
	 */
	private boolean recalculateDiscount() {
		// The base total sums qty × orginalPrice over lines with a positive quantity, each product
		// rounded half-up to two places, e.g. qty 3 at 2.5 gives 7.50; lines with zero quantity
		// add nothing.
		mTotalBase = new BigDecimal(0);
		for (OrderLine line : lines.getLines(false, null)) {
			if (line.qty > 0) {
				float basePrice = line.orginalPrice;
				BigDecimal temp = new BigDecimal(line.qty).setScale(2,
						BigDecimal.ROUND_HALF_UP);
				BigDecimal basePriceBigDec = new BigDecimal(basePrice);
				temp = temp.multiply(basePriceBigDec).setScale(2, BigDecimal.ROUND_HALF_UP);
				mTotalBase = mTotalBase.add(temp);
			}
		}
		// The selector picks a discount from the base total, and the previous one is kept so the
		// no-discount branch can tell whether a user-set percent is being dropped.
		Rabat newDiscount = mDiscounts.findDiscount(mTotalBase);
		Rabat oldDiscount = mCurrentDiscount;
		mCurrentDiscount = newDiscount;

		if (mCurrentDiscount != null) {
			// Type 1 is fixed: its percent replaces any current percent on screen and on every
			// line, and the edit icon is hidden.
			if (mCurrentDiscount.r_type == 1) {
				setDiscountEditIconVisible(false);
				setCurrentDiscountPercent((int) mCurrentDiscount.percent);
				lines.setDiscount((int) mCurrentDiscount.percent);
				refreshTotals();
				return true;
			} else if (mCurrentDiscount.r_type == 2) {
				setDiscountEditIconVisible(true);
				// Type 2 lets the user choose a percent up to the discount's own percent, and a
				// larger one is clamped with a warning, e.g. current 10 against a cap of 7 becomes
				// 7. Within the cap, the current percent stays and lines are left as they are.
				if (mDiscountPercent > (int) mCurrentDiscount.percent) {
					displayDialog(R.string.warning_discount_wrong_total);
					setCurrentDiscountPercent((int) mCurrentDiscount.percent);
					lines.setDiscount((int) mCurrentDiscount.percent);
					refreshTotals();
					return true;
				}
			}
		} else {
			// A warning is shown only when a user-chosen type 2 percent above zero is lost because
			// the total no longer qualifies; in every case the percent and all lines drop to zero.
			if (oldDiscount != null && oldDiscount.r_type == 2
					&& mDiscountPercent > 0) {
				displayDialog(R.string.warning_discount_wrong_total);
			}
			setDiscountEditIconVisible(false);
			setCurrentDiscountPercent(0);
			lines.setDiscount(0);
			refreshTotals();
			return true;
		}
		// Reached for a type 2 discount within its cap, or for any other discount type.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		// The percent chosen in the discount dialog is applied to every line, and
		// notifyDataSetChanged redraws all rows with their new prices.
		if (requestCode == REQUEST_DISCOUNT_DIALOG
				&& responseCode == RESULT_OK) {
			int discount = data.getIntExtra(
					DiscountDialogActivity.EXTRA_PERCENT, 0);

			setCurrentDiscountPercent(discount);
			lines.setDiscount(discount);
			refreshTotals();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The dialog can't be cancelled by back or an outside tap; only its OK button closes it.
	 */
	private void displayDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void displayDialog(int message) {
		displayDialog(res.getString(message));
	}

	/**
	 * The filtered snapshot is rebuilt before notifying, because the adapter reads only
	 * visibleLines.
	 */
	private void refreshList() {
		visibleLines = lines.getLines(qtyFilter, searchStr);
		adapter.notifyDataSetChanged();
	}

	private final View.OnLongClickListener onHeaderLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// The tag is the product id set on the name view in getView.
			int productId = (Integer) v.getTag();

			Intent intent = new Intent(OrderLinesActivity.this,
					ProductInfoDialogActivity.class);
			intent.putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, productId);
			startActivity(intent);
			return true;
		}
	};

	private class MainAdapter extends BaseAdapter implements
			OnNumberChangeListener {
		private final LayoutInflater mInflater;

		public MainAdapter(Context context) {
			mInflater = (LayoutInflater) OrderLinesActivity.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return visibleLines.size();
		}

		@Override
		public OrderLine getItem(int position) {
			return visibleLines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are product ids rather than positions.
			OrderLine prod = getItem(position);
			return prod.productId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrderLine line = getItem(position);
			ViewHolder holder;
			View view;
			// The holder and the number listener are set up only when a row is inflated, and
			// recycled rows reuse them through the view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.list_item_order, null);
				holder.productName = (TextView) view
						.findViewById(R.id.ordersItemTVProductName);
				holder.tax = (TextView) view.findViewById(R.id.ordersItemTVTax);
				holder.basePrice = (TextView) view
						.findViewById(R.id.ordersItemTVPrice);
				holder.netValue = (TextView) view
						.findViewById(R.id.ordersItemTVNetAmount);
				holder.taxValue = (TextView) view
						.findViewById(R.id.ordersItemTVTaxAmount);
				holder.grossValue = (TextView) view
						.findViewById(R.id.ordersItemTVGrossAmount);
				holder.unit = (TextView) view.findViewById(R.id.ordersItemTVUnit);
				holder.qtyNP = (NumberPicker) view
						.findViewById(R.id.ordersItemNPQuantity);
				holder.qtyNP.setOnNumberChangeListener(this);

				view.setTag(holder);

				holder.productName.setLongClickable(true);
				holder.productName.setOnLongClickListener(onHeaderLongClickListener);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			holder.productName.setText(line.name);
			
			// When an EAN is present it replaces the plain name with "name | EAN".
			if(line.ean != null && line.ean.length() > 0) {
				holder.productName.setText(line.name + " | " + line.ean);
			}
			holder.tax.setText((int)line.tax + "%");
			holder.basePrice.setText(String.format(Locale.US, "%.2f", line.basePrice));
			holder.netValue.setText(String.format(Locale.US, "%.2f", line.netValue));
			holder.taxValue.setText(String.format(Locale.US, "%.2f", line.taxValue));
			holder.grossValue.setText(String.format(Locale.US, "%.2f", line.grossValue));
			holder.unit.setText(line.unit);
			
			holder.productName.setTag(line.productId);
			// The picker's tag is the row position, which onNumberChanged uses as an index into
			// visibleLines.
			holder.qtyNP.setTag(position);
			holder.qtyNP.setValue(line.qty);
			holder.qtyNP.requestEditTextFocus(false);
			// Marked lines get a different name background, set on every bind so recycled rows
			// don't keep the previous line's colour.
			if(!line.marked) {
				holder.productName.setBackgroundColor(getResources().getColor(R.color.color_list_background));
			} else {
				holder.productName.setBackgroundColor(getResources().getColor(R.color.color_marked_background));
			}
			if(readOnly) {
				holder.qtyNP.setEnabled(false);
			}
			
			return view;
		}

		@Override
		public void onNumberChanged(View view, int tag, int newValue) {
			// The tag is the position from getView, and a negative value is clamped to zero before
			// setQty reprices the line.
			final OrderLine line = getItem(tag);
			if(newValue < 0) newValue = 0;
			
			line.setQty(newValue);
			
			// The changed row's own value views are found through the picker's parent, and the
			// null checks skip any view that isn't there.
			LinearLayout parent = (LinearLayout)view.getParent();
			TextView netValue = (TextView) parent.findViewById(R.id.ordersItemTVNetAmount);
			TextView taxValue = (TextView) parent.findViewById(R.id.ordersItemTVTaxAmount);
			TextView grossValue = (TextView) parent.findViewById(R.id.ordersItemTVGrossAmount);
			
			if(netValue != null) {
				netValue.setText(String.format(Locale.US, "%.2f", line.netValue));
			}
			if(taxValue != null) {
				taxValue.setText(String.format(Locale.US, "%.2f", line.taxValue));
			}
			if(grossValue != null) {
				grossValue.setText(String.format(Locale.US, "%.2f", line.grossValue));
			}
			
			// A quantity change can move the base total across a discount threshold and reprice
			// every line, so totals and all visible rows are redrawn after this row.
			recalculateDiscount();
			refreshTotals();
			updateVisibleLines();
		}
		
		private void updateVisibleLines() {
			// Adapter positions of on-screen rows are the first visible position minus header
			// count plus the child index, e.g. first visible 5 with no headers maps children 0..3
			// to items 5..8.
			int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
			int count = listView.getChildCount();
			
			for(int i = 0; i < count; ++i) {
				OrderLine prod = getItem(first + i);
				ViewHolder holder = (ViewHolder)listView.getChildAt(i).getTag();
				// Only the price fields are rewritten, so the quantity pickers are left alone,
				// unlike notifyDataSetChanged, which rebinds every row through getView.
				holder.basePrice.setText(String.format(Locale.US, "%.2f", prod.basePrice));
				holder.netValue.setText(String.format(Locale.US, "%.2f", prod.netValue));
				holder.taxValue.setText(String.format(Locale.US, "%.2f", prod.taxValue));
				holder.grossValue.setText(String.format(Locale.US, "%.2f", prod.grossValue));
			}

		}

		/**
		 * Caches a row's views so getView avoids repeated findViewById calls on recycled rows.
		 */
		private class ViewHolder {
			public TextView productName, tax, basePrice, netValue, taxValue, grossValue, unit;
			public NumberPicker qtyNP;
		}
	}

	@Override
	public int getContentView() {
		return R.layout.activity_order_lines;
	}
}
