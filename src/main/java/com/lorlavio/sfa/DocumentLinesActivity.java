/*
 * Shows the lines of one sales document, either an existing document being edited or a new one
 * still in the temporary tables, and lets the user set a quantity per product before saving.
 * onCreate reads the intent extras, loads the lines from a cursor into DocumentLine objects,
 * builds a DiscountSelector from the project's discount tiers, picks a tier from the lines' base
 * total and prices every line at that percent. MainAdapter shows the lines, and each quantity
 * change runs refreshLine, which recomputes the line, may switch tier and reprices all lines, then
 * refreshes the totals. save checks the quantities, writes the lines and returns the discount
 * percent to the caller.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.ui.SearchPanel;
import com.lorlavio.util.discount.DiscountSelector;
import com.lorlavio.util.discount.MultipleDiscountTypesException;
import com.lorrorio.ui.NumberPicker;
import com.lorrorio.ui.OnNumberChangeListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

public class DocumentLinesActivity extends CompanionActivity {
	
	/**
	 * The first four extras are required, and onCreate stops at the first one missing with a data
	 * error dialog. EXTRA_DISCOUNT_PERCENT is optional and defaults to 0.
	 */
	public static final String EXTRA_DOCUMENT_NUMBER = "document_number";
	public static final String EXTRA_DOCUMENT_TYPE = "document_type";
	public static final String EXTRA_DISABLE_SAVE = "disable_save";
	public static final String EXTRA_IT_IS_EDIT = "it_is_edit";
	public static final String EXTRA_DISCOUNT_PERCENT = "discount_percent";
	
	/**
	 * These request codes tell the two dialog results apart in onActivityResult.
	 */
	public static final int REQUEST_PRODUCT_INFO_DIALOG = 1;
	public static final int REQUEST_DISCOUNT_DIALOG = 2;
	
	/**
	 * These totals hold what the header last showed: populateArrayList sets them from the stored
	 * line values, and updateHeader then sets them from the recalculated lines. save compares a
	 * fresh sum against them.
	 */
	private BigDecimal mTotalNet;
	private BigDecimal mTotalTax;
	private BigDecimal mTotalGross;
	private BigDecimal mDiscountPercentBigDec;
	/**
	 * Document type. The value 1 makes the discount tier use gross bases and computes gross line
	 * values per unit, while any other value uses net bases.
	 */
	private int mReceipt = 0;
	private int mDocNo = 0;
	/**
	 * Whole-number discount percent. mDiscountPercentBigDec holds the same value as a fraction,
	 * and setCurrentDiscountPercent keeps the two in step.
	 */
	private int mDiscountPercent;
	private Rabat mCurrentDiscount;
	private DiscountSelector mDiscounts;
	private ArrayList<DocumentLine> mDocLinesArrayList = null;
	/**
	 * Product ids matched by the search panel, or null when no filter is active, in which case the
	 * adapter shows every line.
	 */
	private ArrayList<Integer> mVisibleItems;
	private ListView mList;
	private MainAdapter mAdapter;
	private TextView mDocumentLinesTVTotalNet;
	private TextView mDocumentLinesTVTotalTax;
	private TextView mDocumentLinesTVTotalGross;
	private TextView mDocumentLinesTVDiscount;
	private DBAdapter mDb;
	private Resources mRes;
	private boolean mDisableEditAndSave;
	/**
	 * Set when any quantity picker is clicked, and read only by onBackPressed to decide whether to
	 * ask before leaving.
	 */
	private boolean mChanges;
	private boolean mItIsEdit;
	/**
	 * One-shot flag: the first save whose fresh totals differ from the header only warns, and the
	 * next save goes on.
	 */
	private boolean mQuantitiesChecked;
	private BigDecimal mTotalBase;

	
	public DocumentLinesActivity(){
		mTotalNet = null;
		mTotalGross = null;
		mDiscountPercentBigDec = null;
		mDiscountPercent = 0;
		mQuantitiesChecked = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		mRes = getResources();
		mDb = App.getInstance().getDb();
		
		TextView txtScreenName = (TextView)findViewById(R.id.headerBarTVScreenName); 
		txtScreenName.setText(R.string.document_lines);
		
		// Each missing extra returns before any view or list is set up. The dialog closes the
		// screen when the user confirms it.
		if(this.getIntent().hasExtra(EXTRA_DOCUMENT_NUMBER) == false){
			dataError("brak parametru - nr dokumentu!!");
			return;
		}
		// The -1 fallback is never used, since the extra was just found present.
		mDocNo = this.getIntent().getIntExtra(EXTRA_DOCUMENT_NUMBER, -1);
		
		if(this.getIntent().hasExtra(EXTRA_DOCUMENT_TYPE) == false){
			dataError("brak parametru - document type!");
			return;
		}
		mReceipt = this.getIntent().getIntExtra(EXTRA_DOCUMENT_TYPE, -1);
		
		if(this.getIntent().hasExtra(EXTRA_DISABLE_SAVE) == false){
			dataError("brak parametru - disable_save!");
			return;
		}
		mDisableEditAndSave = this.getIntent().getBooleanExtra(EXTRA_DISABLE_SAVE, true);

		if(this.getIntent().hasExtra(EXTRA_IT_IS_EDIT) == false){
			dataError("brak parametru - it_is_edit!");
			return;
		}
		mItIsEdit = this.getIntent().getBooleanExtra(EXTRA_IT_IS_EDIT, false);

		mDocumentLinesTVTotalNet = (TextView)findViewById(R.id.documentLinesTVTotalNet);
		mDocumentLinesTVTotalTax = (TextView)findViewById(R.id.documentLinesTVTotalTax);
		mDocumentLinesTVTotalGross = (TextView)findViewById(R.id.documentLinesTVTotalGross);
		mDocumentLinesTVDiscount = (TextView)findViewById(R.id.documentLinesTVDiscount);
		
		SearchPanel searchPanel = (SearchPanel)findViewById(R.id.documentLinesFilter);
		searchPanel.setSearchPanelListener(searchListener);
		
		mDocLinesArrayList = new ArrayList<DocumentLine>();

		// Lines must be loaded before recalculateDiscount, which picks the tier from their summed
		// base values.
		populateArrayList();
		
		Rabat[] discounts = mDb.getDiscounts(App.getSelectedProjectId());
		try {
			mDiscounts = new DiscountSelector(discounts);
		} catch (MultipleDiscountTypesException e) {
			displayDialog(R.string.warning_discounts_disabled);
			mDiscounts = new DiscountSelector(new Rabat[]{});
		}
		
		// The passed percent is applied before the tier is chosen from the loaded lines, so a type 1
		// tier percent replaces it on screen and on the lines alike.
		setCurrentDiscountPercent( getIntent().getIntExtra(EXTRA_DISCOUNT_PERCENT, 0));
		recalculateDiscount();

		// The header is drawn only after the lines were repriced, so it shows discounted totals
		// rather than the stored ones populateArrayList put on screen.
		updateHeader();

		mList = (ListView)findViewById(R.id.documentLinesListView);
		// The adapter holds this same list object, so later edits to the lines show up on the next
		// redraw without rebuilding it.
		mAdapter = new MainAdapter(mDocLinesArrayList);
		mList.setAdapter(mAdapter);
		
		Button btnSave = (Button)findViewById(R.id.documentLinesBTSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// In read-only mode, getView also disables every quantity picker.
		if(mDisableEditAndSave){
			btnSave.setEnabled(false);
		}

		Button btnCancel = (Button)findViewById(R.id.documentLinesBTCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		
	}
	
	@Override
	public void onBackPressed() {
		// "Yes" discards the edits and closes with RESULT_CANCELED. "No" only closes the dialog
		// and keeps the screen open.
		if(mChanges){
			new AlertDialog.Builder(this).setMessage(R.string.unsaved_changes).setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
		}
		else{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Rebuilds the line list from the database and shows the stored totals. Edit mode reads the
	 * document's saved lines and new documents read the temporary lines. The totals start at zero
	 * with scale 2, so even an empty sum displays as 0.00.
	 */
	private void populateArrayList(){
		Cursor cursor;
		int columnIndex;
		
		mDocLinesArrayList.clear();

		mTotalNet = new BigDecimal(0);
		mTotalNet = mTotalNet.setScale(2, BigDecimal.ROUND_HALF_UP); 
		
		mTotalTax = new BigDecimal(0);
		mTotalTax = mTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		mTotalGross = new BigDecimal(0);
		mTotalGross = mTotalGross.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		if(mItIsEdit){
			cursor = mDb.getDocumentLines(mReceipt, mDocNo, App.getSelectedProjectId());
		}
		else{
			cursor = mDb.getDocumentLinesTemp(App.getSelectedProjectId());
		}
		
		// With no rows, the no-data dialog closes the screen on OK, and the total fields are left
		// as they were.
		if(cursor.getCount() <= 0){
			cursor.close();
			noDataDialog();
			return;
		}

		{
			String productName;
			int productId, vatRate, quantity, availableQuantity, unitId;
			String unitName;
			BigDecimal nettoDiscountBigDec, bruttoDiscountBigDec, nettoBaseBigDec, bruttoBaseBigDec, docLineBasePriceBigDec, discountPriceBigDec, baseValue;
		
			columnIndex = cursor.getColumnIndex("_id");
			int indexProductName = cursor.getColumnIndex("name");
			int indexBaseValue = cursor.getColumnIndex("base_pice");
			int indexVatRate = cursor.getColumnIndex("vat_rate");
			int indexUnitId = cursor.getColumnIndex("unit_id");
			int indexUnitName = cursor.getColumnIndex("unit_name");
			int indexQuantity = cursor.getColumnIndex("quantity");
			int indexNettoDiscount = cursor.getColumnIndex("netto_discount");
			int indexBruttoDiscount = cursor.getColumnIndex("brutto_discount");
			int indexNettoBase = cursor.getColumnIndex("netto_base");
			int indexBruttoBase = cursor.getColumnIndex("brutto_base");
			int indexDocLineBasePrice = cursor.getColumnIndex("doc_line_base_price");
			int indexDiscountPrice = cursor.getColumnIndex("discount_price");
			
			if(cursor.moveToFirst()){
				do{
					productId = cursor.getInt(columnIndex);
					productName = cursor.getString(indexProductName);
					// The base price comes from a string column and is rounded half-up to cents,
					// so a stored 12.345 becomes 12.35.
					baseValue = new BigDecimal(cursor.getString(indexBaseValue));
					baseValue = baseValue.setScale(2, BigDecimal.ROUND_HALF_UP); 
					vatRate = cursor.getInt(indexVatRate);
					unitId = cursor.getInt(indexUnitId);
					unitName = cursor.getString(indexUnitName);
					// Quantity and all six money values are reset for each row, so a value from
					// the previous row can never carry over.
					quantity = 0;
					nettoDiscountBigDec = bruttoDiscountBigDec = nettoBaseBigDec = bruttoBaseBigDec = docLineBasePriceBigDec = discountPriceBigDec = null;
					
					try{
						quantity = cursor.getInt(indexQuantity);
						// Stored money values are read only for rows with a positive quantity.
						// Rows with zero keep all six values null and fall into the shorter
						// constructor below.
						if(quantity > 0){
							nettoDiscountBigDec = new BigDecimal(cursor.getString(indexNettoDiscount));
							nettoDiscountBigDec = nettoDiscountBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
							bruttoDiscountBigDec = new BigDecimal(cursor.getString(indexBruttoDiscount));
							bruttoDiscountBigDec = bruttoDiscountBigDec.setScale(2, BigDecimal.ROUND_HALF_UP); 
							nettoBaseBigDec = new BigDecimal(cursor.getString(indexNettoBase));
							nettoBaseBigDec = nettoBaseBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
							bruttoBaseBigDec = new BigDecimal(cursor.getString(indexBruttoBase));
							bruttoBaseBigDec = bruttoBaseBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
							docLineBasePriceBigDec = new BigDecimal(cursor.getString(indexDocLineBasePrice));
							docLineBasePriceBigDec = docLineBasePriceBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
							discountPriceBigDec = new BigDecimal(cursor.getString(indexDiscountPrice));
							discountPriceBigDec = discountPriceBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
						}
					}
					catch(Exception e){
						// unreadable line values: the line starts over with no quantity
						quantity = 0;
					}
					
					// Edit mode asks for the plain available stock, while a new document asks for
					// the figure that includes the temporary lines.
					if(mItIsEdit){
						availableQuantity = mDb.getProductAvailableQty(App.getSelectedProjectId(), productId);
					}
					else{
						availableQuantity = mDb.getProductAvailableQtyWithTemp(App.getSelectedProjectId(), productId);
					}

					// A negative stock figure is logged and treated as zero, so a line's ceiling
					// never drops below its own quantity.
					if(availableQuantity < 0){
						mDb.logErr("Linie dokumentu: ilość dostepna produktu "+productId+" < 0! projekt"+App.getSelectedProjectId());
						availableQuantity = 0;
					}
					
					final DocumentLine mDocLinData;
					
					// If any stored value is missing, the line is built from the catalogue base
					// price and VAT rate only. Its ceiling is the available stock plus its own
					// quantity, so a line holding 3 with 5 reported available may go up to 8.
					if(nettoDiscountBigDec == null || bruttoDiscountBigDec == null || nettoBaseBigDec == null || bruttoBaseBigDec == null || docLineBasePriceBigDec == null || 
							discountPriceBigDec == null){
						mDocLinData = new DocumentLine(mReceipt, mDocNo, productId, productName, unitId, unitName, 
								App.getSelectedProjectId(), quantity, availableQuantity+quantity, baseValue, vatRate);
					}
					else{
						mDocLinData = new DocumentLine(mReceipt, mDocNo, productId, productName, unitId, unitName, 
								App.getSelectedProjectId(), quantity, availableQuantity+quantity,
								docLineBasePriceBigDec, discountPriceBigDec, nettoBaseBigDec, nettoDiscountBigDec,
								bruttoBaseBigDec, bruttoDiscountBigDec, vatRate);
						// Tax is re-derived as gross minus net after every row rather than summed,
						// so net 10.00 and gross 12.30 give 2.30.
						mTotalNet = mTotalNet.add(nettoDiscountBigDec);
						mTotalGross = mTotalGross.add(bruttoDiscountBigDec);
						mTotalTax = mTotalGross.subtract(mTotalNet);
					}
					mDocLinesArrayList.add(mDocLinData);

				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		mDocumentLinesTVTotalNet.setText(mTotalNet.toString());
		mDocumentLinesTVTotalTax.setText(mTotalTax.toString());
		mDocumentLinesTVTotalGross.setText(mTotalGross.toString());
		
	}

	/**
	 * Validates in a fixed order, and each failing step returns with a dialog before anything is
	 * written: error flags are cleared, at least one quantity must be positive, every quantity
	 * must fit its ceiling, and the totals are checked once against the header. Only then does it
	 * write the lines and return.
	 */
	private void save(){
		Iterator<DocumentLine> it;
		for(it = mDocLinesArrayList.iterator(); it.hasNext();) {
			// Flags from the previous attempt are cleared so that only this pass's over-stock
			// lines get highlighted.
			it.next().error = false;
		}
		
		{
			boolean anyQtyNotZero = false;
			for(it = mDocLinesArrayList.iterator(); it.hasNext();) {
				if(it.next().qty > 0){
					anyQtyNotZero = true;
					break;
				}
			}
			
			if(anyQtyNotZero == false){
				displayDialog(mRes.getString(R.string.enter_document_line_product));
				return;
			}
		}
		
		{
			boolean error = false;
			for(DocumentLine l : mDocLinesArrayList) {
				// An over-stock line is marked and its quantity is cut to the ceiling, so a second
				// save press sends valid quantities.
				if(l.qty > l.availableQty){
					l.error = true;
					l.qty = l.availableQty;
					error = true;
				}
			}
			if(error){
				displayDialog(mRes.getString(R.string.wrong_qties));
				// A fresh adapter makes the list rebind every row, which paints the error
				// background and shows the clamped picker values.
				mAdapter = new MainAdapter(mDocLinesArrayList);
				mList.setAdapter(mAdapter);
				return;
			}

		}
		
		{
			// These sums stay unscaled, which is fine because compareTo ignores scale, so 2.3 and
			// 2.30 compare equal.
			BigDecimal totalNet = new BigDecimal(0), totalTax = new BigDecimal(0), totalGross = new BigDecimal(0);
			for(DocumentLine l : mDocLinesArrayList) {
				if(l.qty > 0){
					totalNet = totalNet.add(l.nettoDiscount);
					totalTax = totalTax.add(l.vatAmount);
					totalGross = totalGross.add(l.bruttoDiscount);
				}
			}
			if(mQuantitiesChecked == false && (totalNet.compareTo(mTotalNet) != 0 || totalTax.compareTo(mTotalTax) != 0 || totalGross.compareTo(mTotalGross) != 0)){
				displayDialog(mRes.getString(R.string.please_check_quantities));
				mQuantitiesChecked = true;
				return;
			}
		}

		// Edit mode writes the document's own lines and a new document writes the temporary lines.
		// Any exception ends in the data error dialog, which logs nothing for an empty message and
		// closes the screen.
		try{
			if(mItIsEdit){
				mDb.insertUpdateDocumentLines(mReceipt, mDocNo, mDocLinesArrayList);
			}
			else{
				mDb.insertUpdateDocumentLinesTemp(mDocLinesArrayList);
			}
		}
		catch(Exception e){
			dataError("");
			return;
		}
		
		Intent result = new Intent();
		// The caller receives the final whole-number percent under "discount_rate".
		result.putExtra("discount_rate", mDiscountPercent);
		setResult(RESULT_OK, result);
		finish();
	}
	
	/**
	 * Logs only a non-empty message, then shows a dialog that cannot be cancelled and finishes the
	 * activity on OK.
	 */
	private void dataError(String msg){
		if(msg != null && msg.length() > 0){
			mDb.logErr("Okno linii dokumentu: "+msg);
		}
		
		new AlertDialog.Builder(this).setCancelable(false)
		.setMessage(mRes.getString(R.string.data_error_contact_admin))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		})
		.create().show();
	}
	
	/**
	 * Logs the empty document, and the only way out of the dialog closes the screen.
	 */
	private void noDataDialog(){
		mDb.logErr("Okno linii dokumentu: brak linii");
		new AlertDialog.Builder(this).setCancelable(false)
		.setMessage(mRes.getString(R.string.no_data))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		})
		.create().show();
	}
	
	/**
	 * Informational dialog: OK only closes it, and the screen stays open.
	 */
	private void displayDialog(String message){
		new AlertDialog.Builder(this).setCancelable(false)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create().show();
	}
	
	private void displayDialog(int messageId){
		displayDialog(mRes.getString(messageId));
	}
	
	/**
	 * Converts the whole percent to a two-place fraction through a float string, so 15 gives
	 * "0.15" and then 0.15. Zero is stored as a plain BigDecimal 0, which leaves prices unchanged
	 * in (1 - fraction) × price.
	 */
	private void setCurrentDiscountPercent(int value){
		mDiscountPercent = value;
		if(mDiscountPercent != 0){
			mDiscountPercentBigDec = new BigDecimal(Float.toString(((float)mDiscountPercent)/100));
			mDiscountPercentBigDec = mDiscountPercentBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		else{
			mDiscountPercentBigDec = new BigDecimal(0);
		}
	}
	
	private void setDiscountEditIconVisible(boolean visible){
		View v = findViewById(R.id.discountIMGEdit);
		// The edit icon appears only for an editable tier on a screen that is not read-only.
		if(visible && mDisableEditAndSave == false){
			v.setVisibility(View.VISIBLE);
		}
		else{
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sums the base of every line with a positive quantity (gross when mReceipt is 1, net
	 * otherwise) and asks the selector for the tier. If the same tier object comes back, nothing
	 * changes. Losing a tier resets the percent to 0. A type 1 tier forces its own percent. A type
	 * 2 tier keeps the current percent unless it exceeds the tier's cap. Returns true only when
	 * the percent may have changed, and in that case reprices all lines without redrawing the
	 * list.
	 */
	private boolean recalculateDiscount(){
		boolean result = false;
		Rabat discount;

		mTotalBase = new BigDecimal(0);
		
		if(mReceipt == 1){
			for(DocumentLine line : mDocLinesArrayList) {
				if(line.qty > 0){
					mTotalBase = mTotalBase.add(line.bruttoBase);
				}
			}
		}
		else{
			for(DocumentLine line : mDocLinesArrayList) {
				if(line.qty > 0){
					mTotalBase = mTotalBase.add(line.nettoBase);
				}
			}
		}

		discount = mDiscounts.findDiscount(mTotalBase);
		Rabat previousDiscount = mCurrentDiscount;
		if(discount != previousDiscount){
			result = true;
			mCurrentDiscount = discount;
			if(mCurrentDiscount == null){
				// The warning appears only when an editable tier with a percent above zero is
				// lost.
				if(previousDiscount != null && previousDiscount.r_type == 2 && mDiscountPercent > 0){
					displayDialog(R.string.warning_discount_wrong_total);
				}
				setDiscountEditIconVisible(false);
				setCurrentDiscountPercent(0);
			}
			else if(mCurrentDiscount.r_type == 1){
				setDiscountEditIconVisible(false);
				// The cast to int drops any fractional part of the tier percent.
				setCurrentDiscountPercent((int)mCurrentDiscount.percent);
			}
			else if(mCurrentDiscount.r_type == 2){
				setDiscountEditIconVisible(true);
				// With a cap of 10, a current 12 is warned and lowered to 10, while a current 5
				// stays and needs no repricing, so the result is false.
				if(mDiscountPercent > (int)mCurrentDiscount.percent){
					displayDialog(R.string.warning_discount_wrong_total);
					setCurrentDiscountPercent((int)mCurrentDiscount.percent);
				}
				else{
					result = false;
				}
			}
			else{
				result = false;
			}
		}
		if(result){
			// The list is not redrawn here, because refreshLine redraws the visible rows itself
			// after this call.
			recalculateLines(false);
		}
		return result;
	}
	
	/**
	 * Reprices every line at the current percent. With a base price of 10.00 and a fraction of
	 * 0.15, discountPrice is 0.85 × 10.00 = 8.50, and 3 units give a net of 25.50. Lines with zero
	 * quantity get only the new unit price, and their stored net, gross and VAT are skipped by
	 * every total.
	 */
	private void recalculateLines(boolean updateList){
		
		BigDecimal nettoBigDec = DocumentLine.one;
		
		for(DocumentLine line : mDocLinesArrayList) {
			
			line.discountPrice = nettoBigDec.subtract(mDiscountPercentBigDec).multiply(line.basePrice);
			line.discountPrice = line.discountPrice.setScale(2, BigDecimal.ROUND_HALF_UP);

			if(line.qty > 0){
				BigDecimal qtyBigDec = new BigDecimal(line.qty);
				qtyBigDec = qtyBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
				
				line.nettoDiscount = qtyBigDec.multiply(line.discountPrice);
				line.nettoDiscount = line.nettoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);

				// For type 1 the quantity multiplies the per-unit gross, otherwise VAT is applied
				// to the line net. Rounding happens only once at the end in both cases.
				if(mReceipt == 1){
					line.bruttoDiscount = qtyBigDec.multiply(
							(nettoBigDec.add(line.vat)).multiply(line.discountPrice));
				}
				else{
					line.bruttoDiscount = (nettoBigDec.add(line.vat)).multiply(line.nettoDiscount);
				}
				line.bruttoDiscount = line.bruttoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);

				// VAT is derived as gross minus net, so the three line values always add up
				// exactly at two places.
				line.vatAmount = line.bruttoDiscount.subtract(line.nettoDiscount);
				line.vatAmount = line.vatAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
			}
		}
		
		if(updateList){
			mAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Recomputes the three totals from lines with a positive quantity and rounds them to cents.
	 * Its results also become the reference that save compares against.
	 */
	private void updateHeader(){
		mTotalNet = new BigDecimal(0);
		mTotalTax = new BigDecimal(0);
		mTotalGross = new BigDecimal(0);

		for(DocumentLine line : mDocLinesArrayList) {
			if(line.qty > 0){
				mTotalNet = mTotalNet.add(line.nettoDiscount);
				mTotalTax = mTotalTax.add(line.vatAmount);
				mTotalGross = mTotalGross.add(line.bruttoDiscount);
			}
		}
		
		mTotalNet = mTotalNet.setScale(2, BigDecimal.ROUND_HALF_UP);
		mTotalTax = mTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP);
		mTotalGross = mTotalGross.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		mDocumentLinesTVTotalNet.setText(mTotalNet.toString());
		mDocumentLinesTVTotalTax.setText(mTotalTax.toString());
		mDocumentLinesTVTotalGross.setText(mTotalGross.toString());
		mDocumentLinesTVDiscount.setText(mDiscountPercent+"%");
	}
	
	public void onDiscountClick(View v){
		// The dialog opens only for an editable tier on an editable screen. It receives the tier
		// and the current percent, and its result comes back in onActivityResult.
		if(mCurrentDiscount != null && mCurrentDiscount.r_type == 2 && mDisableEditAndSave == false){
			Intent intent = new Intent(this, DiscountDialogActivity.class);
			intent.putExtra(DiscountDialogActivity.EXTRA_DISCOUNT, mCurrentDiscount);
			intent.putExtra(DiscountDialogActivity.EXTRA_PERCENT, mDiscountPercent);
			startActivityForResult(intent, REQUEST_DISCOUNT_DIALOG);
		}
	}
	
	/**
	 * Linear scan that returns the first line with the product id, or null if none matches.
	 */
	private DocumentLine getLineByProduct(int productId){
		for(DocumentLine line : mDocLinesArrayList) {
			if(line.productId == productId){
				return line;
			}
		}
		return null;
	}
	
	/**
	 * Only the first matching line changes. refreshLine then recomputes its values and the totals,
	 * and may switch the discount tier.
	 */
	private void setProductBasePrice(int productId, BigDecimal basePrice){
		for(DocumentLine line : mDocLinesArrayList) {
			if(line.productId == productId){
				line.basePrice = basePrice;
				mAdapter.refreshLine(line);
				break;
			}
		}
	}
	
	private final View.OnClickListener mClickListener =
    		new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		mChanges = true;
		}
    };
	
	/**
	 * The pressed view's tag is the product id that getView stored. A price change is offered only
	 * when the screen is editable, the project allows changing sell prices and the product has
	 * stock, and only then is a result requested. Returning false leaves the long click
	 * unconsumed.
	 */
	private final View.OnLongClickListener onHeaderLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			DocumentLine line;
			boolean changeSellPrices, existsInStock, canChangePrice;
			
			int productId = (Integer)v.getTag();
			line = getLineByProduct(productId);
			changeSellPrices = App.getSelectedProject().options.changeSellPrices;
			existsInStock = (mDb.getProductAvailableQty(App.getSelectedProjectId(), productId) > 0);
			
			canChangePrice = mDisableEditAndSave == false && changeSellPrices && existsInStock;
			
			Intent intent = new Intent(DocumentLinesActivity.this, ProductInfoDialogActivity.class);
			intent.putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, productId);
    		intent.putExtra(ProductInfoDialogActivity.EXTRA_CHANGE_PRICE, canChangePrice);
    		// The current base price travels as a float, so it loses BigDecimal precision on the
    		// way.
    		intent.putExtra(ProductInfoDialogActivity.EXTRA_MODIFIED_PRICE, line.basePrice.floatValue());
    		
    		if(canChangePrice == false){
    			startActivity(intent);
    		}
    		else{
    			startActivityForResult(intent, REQUEST_PRODUCT_INFO_DIALOG);
    		}
			
			return false;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PRODUCT_INFO_DIALOG && resultCode == RESULT_OK) {
			int productId = data.getIntExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, 0);
			float modifiedPrice = data.getFloatExtra(ProductInfoDialogActivity.EXTRA_MODIFIED_PRICE, 0);

			// new BigDecimal(float) keeps the float's exact binary value, which can sit slightly
			// off a value such as 12.35, and the rounding to cents brings it back to 12.35.
			BigDecimal newPrice = new BigDecimal(modifiedPrice);
			newPrice = newPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
			setProductBasePrice(productId, newPrice);
		}
		// A chosen percent reprices all lines and the header but does not rerun the tier choice.
		if (requestCode == REQUEST_DISCOUNT_DIALOG && resultCode == RESULT_OK) {
			int newDiscount = data.getIntExtra(DiscountDialogActivity.EXTRA_PERCENT, 0);
			setCurrentDiscountPercent(newDiscount);
			
			recalculateLines(true);
			updateHeader();
		}
		
	}

	/**
	 * Serves either every line or only the filtered product ids, and receives each quantity
	 * picker's changes.
	 */
	private class MainAdapter extends BaseAdapter implements OnNumberChangeListener{

		private final ArrayList<DocumentLine> mItems;
		private final LayoutInflater mInflater;
		private final SparseIntArray prodId2pos = new SparseIntArray();

		public MainAdapter(ArrayList<DocumentLine> items) {
			mItems = items;
			int i = 0;
			for(DocumentLine line : items) {
				prodId2pos.put(line.productId, i);
				++i;
			}

			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// With a filter active, the count is the number of matched ids, even if some of them
			// have no line in the list.
			if(mVisibleItems == null){
				return mItems.size();
			}
			else{
				return mVisibleItems.size();
			}
		}

		public DocumentLine getItem(int position) {
			if(mVisibleItems == null){
				return mItems.get(position);
			}
			else{
				// Maps a filtered position to its product id and then searches the lines. It
				// returns null if that id has no line.
				int productId = mVisibleItems.get(position);
				for(DocumentLine line : mItems) {
					if(line.productId == productId){
						return line;
					}
				}
				return null;
			}
		}

		public long getItemId(int position) {
			if(mVisibleItems == null){
				return getItem(position).productId;
			}
			else{
				return mVisibleItems.get(position);
			}
		}

		/**
		 * Reuses row views through ViewHolder, and listeners are attached only when a row is first
		 * inflated. Each bind sets the error background, the texts and the product-id tags for
		 * long clicks, plus the picker's ceiling, value and enabled state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			DocumentLine item = getItem(position);

			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_item_document, null);
				holder = new ViewHolder();
				holder.productName = (TextView)view.findViewById(R.id.documentLineTVProductName);
				holder.tax = (TextView)view.findViewById(R.id.documentLineTVTax);
				holder.basePrice = (TextView)view.findViewById(R.id.documentLineTVPrice);
				holder.netValue = (TextView)view.findViewById(R.id.documentLineTVNetAmount);
				holder.taxValue = (TextView)view.findViewById(R.id.documentLineTVTaxAmount);
				holder.grossValue = (TextView)view.findViewById(R.id.documentLineTVGrossAmount);
				holder.unit = (TextView)view.findViewById(R.id.documentLineTVUnit);
				holder.qtyNP = (NumberPicker)view.findViewById(R.id.documentLineNPQuantity);
				holder.qtyNP.setOnNumberChangeListener(this);
				holder.qtyNP.setOnClickListener(mClickListener);
				view.setTag(holder);
				
				holder.productName.setLongClickable(true);
				holder.productName.setOnLongClickListener(onHeaderLongClickListener);
				holder.tax.setLongClickable(true);
				holder.tax.setOnLongClickListener(onHeaderLongClickListener);
				holder.basePrice.setLongClickable(true);
				holder.basePrice.setOnLongClickListener(onHeaderLongClickListener);
			}
			else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}

			if(item.error){
				view.setBackgroundColor(mRes.getColor(R.color.color_required_background));
			}
			else{
				view.setBackgroundColor(mRes.getColor(R.color.color_list_background));
			}
			holder.productName.setText(item.name);
			
			// This runs a database lookup on every bind to append a non-empty EAN to the product
			// name.
			Product product = mDb.getProductForDialog(item.productId);
			if(product != null && product.ean != null && product.ean.length() > 0){
				holder.productName.setText(item.name+" | "+product.ean);
			}
			
			holder.productName.setTag(item.productId);
			holder.tax.setText(item.vatRate+"%");
			holder.tax.setTag(item.productId);
			holder.basePrice.setText(item.discountPrice.toString());
			holder.basePrice.setTag(item.productId);
			holder.netValue.setText(item.nettoDiscount.toString());
			holder.taxValue.setText(item.vatAmount.toString());
			holder.grossValue.setText(item.bruttoDiscount.toString());
			holder.unit.setText(item.unitName);
			
			// The row position, not the product id, is stored as the picker's tag, and getItem
			// resolves positions through the active filter.
			holder.qtyNP.setTag(position);
			holder.qtyNP.setAbsoluteMaximum(item.availableQty);
			holder.qtyNP.setValue(item.qty);
			holder.qtyNP.requestEditTextFocus(false);
			// The picker is disabled on read-only screens and for products with no units
			// available.
			holder.qtyNP.setEnabled(mDisableEditAndSave || item.availableQty == 0 ? false : true);

			return view;
		}
		
		private class ViewHolder {
			public TextView productName;
			public TextView tax;
			public TextView basePrice;
			public TextView netValue;
			public TextView taxValue;
			public TextView grossValue;
			public TextView unit;
			public NumberPicker qtyNP;
		}

		/**
		 * Recomputes the line's base values from its quantity and catalogue price: 4 units at 2.50
		 * give a net base of 10.00, and with a VAT fraction of 0.23 a gross base of 12.30. If the
		 * tier changed, all lines were already repriced, so only the visible rows need redrawing.
		 * Otherwise only this line is repriced at the current percent. A zero quantity yields 0.00
		 * values.
		 */
		private void refreshLine(DocumentLine item){
			BigDecimal qtyBigDec = new BigDecimal(item.qty);
			qtyBigDec = qtyBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal one = DocumentLine.one;
			
			item.nettoBase = qtyBigDec.multiply(item.basePrice);
			item.nettoBase = item.nettoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
			
			if(mReceipt == 1){
				item.bruttoBase = qtyBigDec.multiply(
						(one.add(item.vat)).multiply(item.basePrice));
			}
			else{
				item.bruttoBase = (one.add(item.vat)).multiply(item.nettoBase);
			}
			item.bruttoBase = item.bruttoBase.setScale(2, BigDecimal.ROUND_HALF_UP);

			if(recalculateDiscount()){
				updateVisibleLines();
			}
			else{
				item.discountPrice = one.subtract(mDiscountPercentBigDec).multiply(item.basePrice);
				item.discountPrice = item.discountPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
				

				item.nettoDiscount = qtyBigDec.multiply(item.discountPrice);
				item.nettoDiscount = item.nettoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);

				if(mReceipt == 1){
					item.bruttoDiscount = qtyBigDec.multiply(
							(one.add(item.vat)).multiply(item.discountPrice));
				}
				else{
					item.bruttoDiscount = (one.add(item.vat)).multiply(item.nettoDiscount);
				}
				item.bruttoDiscount = item.bruttoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
				
				item.vatAmount = item.bruttoDiscount.subtract(item.nettoDiscount);
				item.vatAmount = item.vatAmount.setScale(2, BigDecimal.ROUND_HALF_UP);

				updateVisibleLines();
			}
			
			updateHeader();
		}
		
		@Override
		public void onNumberChanged(View view, int position, int number) {
			DocumentLine item = getItem(position);
			// The new quantity is stored before refreshLine, since the tier choice and the totals
			// both read it.
			item.qty = number;
			refreshLine(item);
		}
		
		/**
		 * Only the rows currently on screen get new texts. Rows scrolled out of view pick up the
		 * new values when getView binds them again. The header view count is subtracted so that
		 * index i maps to the right line.
		 */
		private void updateVisibleLines(){
			{
				int first = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
				int count = mList.getChildCount();
				for(int i=0; i<count; ++i) {
					DocumentLine item = getItem(first+i);
					View v = mList.getChildAt(i);
					ViewHolder holder = (ViewHolder)v.getTag();
					holder.basePrice.setText(item.discountPrice.toString());
					holder.netValue.setText(item.nettoDiscount.toString());
					holder.taxValue.setText(item.vatAmount.toString());
					holder.grossValue.setText(item.bruttoDiscount.toString());
				}
			}
		}
	}
	
	/**
	 * The database decides which lines match. Its _id column carries the product ids that the
	 * adapter compares against line.productId. A new document passes null for the document type
	 * and number.
	 */
	private final SearchPanel.SearchPanelListener searchListener = new SearchPanel.SearchPanelListener() {
		
		@Override
		public void onSearch(String filter) {
			Cursor cursor;
			ArrayList<Integer> visibleItems = new ArrayList<Integer>();
			int idColumn;
			
			if(mItIsEdit){
				cursor = mDb.getDocumentLinesFiltered(mReceipt, mDocNo, App.getSelectedProjectId(), filter);
			}
			else{
				cursor = mDb.getDocumentLinesFiltered(null, null, App.getSelectedProjectId(), filter);
			}
			idColumn = cursor.getColumnIndex("_id");
			
			while(cursor.moveToNext()){
				visibleItems.add(cursor.getInt(idColumn));
			}
			cursor.close();
			mVisibleItems = visibleItems;
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onClear() {
			// Clearing the filter makes the adapter serve the full list again.
			mVisibleItems = null;
			mAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
    public int getContentView() {
        return R.layout.activity_document_lines;
    }
	
}
