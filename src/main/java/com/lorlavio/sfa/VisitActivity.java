/*
 * Runs the screen for one visit to a location within the currently selected project. onCreate
 * reads the location id and an optional report id from the intent, loads the location, project and
 * existing visit report through DBAdapter, and builds read-only shop rows, date and hour pickers,
 * embedded form fragments, section buttons and lists of documents, orders and history. Each
 * section opens a child activity for a result, and onActivityResult records which sections saved
 * data and their validity. saveVisit later copies all this state into a VisitReport, optionally
 * validates it, writes forms and report, and may ask for an end GPS position before closing.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.PastDocument;
import com.lorlavio.sfa.datadefs.PastOrder;
import com.lorlavio.sfa.datadefs.PositionVisitStart;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.lorlavio.sfa.datadefs.TimeReport;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.env.EnvParams;
import com.lorlavio.sfa.form.Form;
import com.lorlavio.sfa.form.FormActivity;
import com.lorlavio.sfa.form.FormFragment;
import com.lorlavio.sfa.form.FormLoader;
import com.lorlavio.sfa.form.FormWriter;
import com.lorlavio.sfa.form.ProductSummaryDialog;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.order.OrderActivity;
import com.lorlavio.sfa.validator.Nip;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpException;

/**
 * Activity that ties a location to one visit report and its sections. Most state lives in fields
 * that onCreate fills from the database and the intent, that onActivityResult updates as child
 * screens return, and that saveVisit finally writes into the VisitReport row. The
 * shared-preference keys written here, the per-report start-position flag and the open-visit
 * markers, are read back by onResume, saveVisit and finish, so their key formats must stay in step
 * across those methods.
 */
@SuppressWarnings("deprecation")
public class VisitActivity extends CompanionFragmentActivity {
	
	public static final String TAG = "VisitActivity";

	public static final String REPORT_TO_CORRECT = "report_to_correct";
	/**
	 * Selectors passed to deleteGratisPosWz; any other value reaches that method's error branch.
	 */
	public static final int WZ_TYPE_GRATIS = 1;
	public static final int WZ_TYPE_POS = 2;
	/**
	 * Intent extra carrying mSentVisit to DocumentActivity, so a document of an already sent visit
	 * is opened with the same read-only status as this screen.
	 */
	public static final String SENT_VISIT = "sent_visit";
	
	/**
	 * Each child launch uses one of these codes and onActivityResult dispatches on it, so the
	 * values must stay distinct. REQUEST_START_POSITION equals the literal 12 used by onResume and
	 * by the last branch of onActivityResult.
	 */
	public static final int REQUEST_CODE_EDIT_SHOP = 1;
	public static final int REQUEST_CODE_QUESTIONAIRE = 2;
	public static final int REQUEST_CODE_ORDER = 5;
	public static final int REQUEST_CODE_PRODUCTS = 6;
	public static final int REQUEST_CODE_POS = 7;
	public static final int REQUEST_CODE_GRATIS = 8;
	public static final int REQUEST_CODE_PHOTOS = 4;
	public static final int REQUEST_CODE_NEW_DOCUMENT = 9;
	public static final int REQUEST_CODE_HISTORY_SYNC = 10;
	public static final int REQUEST_END_POSITION = 11;
	public static final int REQUEST_START_POSITION = 12;
	/**
	 * Result extras read from the form activities: the list position to reopen at next time, and
	 * whether the section's data passed that screen's validation.
	 */
	public static final String LISTVIEW_POS = "listview_pos";
	public static final String DATA_VALIDATED = "data_validated";
	/**
	 * Incoming extras: an explicit report to open, and a flag telling this screen the caller did
	 * not expect a planned visit, which triggers an informational dialog when the report is in
	 * fact planned.
	 */
	public static final String REPORT_ID = "report_id";
	public static final String IT_IS_NOT_PLANNED_VISIT = "it_is_not_planned_visit";
	/**
	 * Saved-instance keys; the four validity keys may hold null, which is restored as null because
	 * containsKey is still true.
	 */
	public static final String STATE_BUNDLE_VISIT_CALENDAR = "visit_calendar";
	public static final String STATE_BUNDLE_CREATION_CALENDAR = "creation_calendar";
	/**
	 * Required intent extra; the default 0 is treated as missing and logged.
	 */
	public static final String LOC_ID = "loc_id";
	public static final String STATE_BUNDLE_QUESTIONARE_VALID = "questionare_valid";
	public static final String STATE_BUNDLE_PRODUCTS_VALID = "products_valid";
	public static final String STATE_BUNDLE_GRATISES_VALID = "gratises_valid";
	public static final String STATE_BUNDLE_POSS_VALID = "poss_valid";
	/**
	 * Tags used when the two form fragments are committed and when onCreate looks them up in a
	 * saved bundle.
	 */
	public static final String FRAGMENT_FORM = "fragment_form";
	public static final String FRAGMENT_LOC_CLOSED_FORM = "fragment_loc_closed_form";
	
	private DBAdapter mDb;
	private Project mProj;
	private Localization mLoc;
	/**
	 * Report held between finishingSaving and the REQUEST_END_POSITION result; the end-position
	 * branch only acts when it is non-null.
	 */
	private VisitReport mSavedVisit;
	private int mLocId;
	/**
	 * Set when any child section saved data during this session; picks the wording of the
	 * confirmation dialogs in onBackPressed.
	 */
	private boolean mRelativeDataChanged;
	/**
	 * True once the report exists with a status other than planned, or after a successful
	 * saveVisit. Controls the summary button, whether adding a document first saves the visit, and
	 * whether cancelling deletes data saved this session.
	 */
	private boolean mSaved;
	/**
	 * True when the loaded report has sent status; every child screen is opened read-only and
	 * editing controls are disabled.
	 */
	private boolean mSentVisit;
	/**
	 * Any user change this session; when set and the visit is not sent, leaving asks for
	 * confirmation.
	 */
	private boolean mChanges;
	/**
	 * Per-section flags of data saved this session; deleteSavedData removes only the sections
	 * whose flag is set.
	 */
	private boolean mSavedQuestionaire;
	private boolean mSavedOrders;
	private boolean mSavedProducts;
	private boolean mSavedPos;
	private boolean mSavedGratis;
	private boolean mSavedPhotos;
	private boolean mSavedDocuments;
	/**
	 * Set by createAllShopFields when a project field has no Field definition in the database;
	 * onCreate then shows the data-error dialog.
	 */
	private boolean mCreationError;
	/**
	 * Computed once by determineTabsAvailability; createAllButtons uses them to create section
	 * buttons and validate uses them to decide which sections must be complete.
	 */
	boolean questionaireTabAvailable;
	boolean productsTabAvailable;
	boolean gratisTabAvailable;
	boolean posTabAvailable;
	boolean photosTabAvailable;

	private Resources mRes;

	/**
	 * WZ state for gratis and POS items: the numeric sequence, the full formatted number and the
	 * print count. Loaded from the report, changed by the WZ handlers and written back by
	 * saveVisit and handleGratisWzSave or handlePosWzSave.
	 */
	private int visitPosWzNumber;
	private String visitPosWzNumberFull;
	private int visitPosWzPrintCount;
	private int visitGratisWzNumber;
	private String visitGratisWzNumberFull;
	private int visitGratisWzPrintCount;

	private LinearLayout mInnerLayout;
	private EditText mETnazwa_lokalizacji;
	private EditText mETnumer_lokalizacji_klienta;
	private EditText mETadres_numer_domu;
	private EditText mETopis;
	private EditText mETkategoria_lokalizacji;
	private EditText mETtyp_lokalizacji;
	private EditText mETsiec;
	private EditText mETnotatka;
	private EditText mETwojewodztwo;
	private EditText mETregion;
	private EditText mETadres_ulica;
	private EditText mETnip;
	private EditText mETadres_miasto;
	private EditText mETtelefon;
	private EditText mETemail;
	private EditText mETosoba;
	private EditText mVisitETStartHour;
	private EditText mVisitETEndHour;
	private TextView mTVnazwa_lokalizacji;
	private TextView mTVnumer_lokalizacji_klienta;
	private TextView mTVadres_numer_domu;
	private TextView mTVopis;
	private TextView mTVkategoria_lokalizacji;
	private TextView mTVtyp_lokalizacji;
	private TextView mTVsiec;
	private TextView mTVnotatka;
	private TextView mTVwojewodztwo;
	private TextView mTVregion;
	private TextView mTVadres_ulica;
	private TextView mTVnip;
	private TextView mTVemail;
	private TextView mTVadres_miasto;
	private TextView mTVtelefon;
	private TextView mTVosoba;
	private EditText mVisitETVisitDate;
	private EditText mVisitETFillingDate;
	private LinearLayout mVisitInnerQuestionsLayout;
	private LinearLayout mVisitOrdersGroupInnerLay;
	/**
	 * Visit date, editable through the date picker, and the date the report was filled; both are
	 * restored from saved state or taken from the report when its stored value is positive.
	 */
	private GregorianCalendar mVisitDateCalendar;
	private GregorianCalendar mCreationDateCalendar;
	private LinearLayout visitPromosLayout;
	private LinearLayout mVisitLLStartHour;
	private LinearLayout mVisitLLEndHour;
	/**
	 * Set only after the user agreed to give a start position and it was handed to
	 * SendStartPosition; reset if the server rejects it, so onResume asks again.
	 */
	private boolean mStartPositionProvided = false;
	/**
	 * Id of a linked project and its section names; when a section is listed here, opening it
	 * switches to the linked project instead.
	 */
	private int mConnectedProject;
	private String mConnectedSections[] = null;
	/**
	 * Project fields for start and end hours; null means the hour row stays hidden and validate
	 * skips it.
	 */
	private ProjectField mStartHourField = null;
	private ProjectField mEndHourField = null;
	private LinearLayout mVisitOrdersGroup;
	private View visitDividerAfterPromosView;
	/**
	 * Whether a closed-location question exists for this location; when true the closed-location
	 * fragment is created and validated.
	 */
	private boolean mHasClosedLocQuestion;
	/**
	 * Last list position per section, sent back to FormActivity as extra_list_position so each
	 * section reopens where the user left it.
	 */
	private int questionarePos = 0, productsPos = 0, gratisesPos = 0, possPos = 0;
	/**
	 * Tri-state validity per section: null means no verdict yet and is not treated as failing,
	 * while FALSE makes validate list that section as incomplete.
	 */
	private Boolean questionareValid = null, productsValid = null, gratisesValid = null, possValid = null;
	private LinearLayout mVisitDocumentsGroupInnerLay;
	private LinearLayout mVisitDocumentsGroup;
	private ScrollView mVisitScrollView;
	private LinearLayout mVisitPastOrdersGroupInnerLay;
	private LinearLayout mVisitPastDocumentsGroupInnerLay;
	private LinearLayout mVisitHistoryGroup;
	private TextView mRefreshHistoryTV;
	private Button btSummary;
	private final boolean mAllowWorkingCopy = false;
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChanges = true;
		}
	};
	private final View.OnClickListener mETClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChanges = true;
		}
	};
	/**
	 * Drives the time-report icon in the header bar.
	 */
	private TimeReporter timeReporter;
	/**
	 * Arrays backing the rendered document and order rows; each row's tag is an index into them,
	 * so they must be refreshed together with the views.
	 */
	private Document[] mDocs;
	private Order[] mOrders;
	/**
	 * Body of the photo question that still lacks a photo, appended to the message shown by
	 * showFirstPhotoAlert.
	 */
	private String photoQuestion;
	/**
	 * Last known location captured at creation; saveStartGpsPosition copies it into the report on
	 * the first save.
	 */
	private Location locationSavedOnActivityCreate;
	/**
	 * Report found at creation, or null for a visit not yet in the database; many views and the
	 * validation rules branch on its is_geo and validated values.
	 */
	private VisitReport mLoadedVisit;
	/**
	 * Positive when the loaded report is one to correct; it changes the header and makes the tab
	 * and unanswered-question checks use the report id instead of 0.
	 */
	int needUpdate;
	/**
	 * Report id passed to every form and photo screen. It is the loaded report's id, or one less
	 * than the smallest visit id in the database when no report exists yet.
	 */
	int idReport;
	FormFragment formLocFragment;
	FormFragment formLocClosedFragment;
	
	/**
	 * Keeps the first ItemGroup for each EAN in input order and drops every other element type.
	 * For groups with EANs A, B, A the result holds the first A and B. A null EAN is stored in the
	 * HashSet like any value, so only the first group with a null EAN is kept.
	 */
	private static List<Element> distinctByEans(List<Element> els) {

		Set<String> addedEans = new HashSet();
		List<Element> takenDocs = new ArrayList<Element>();

		for (Element et : els) {
			if (et.getType() == Element.TYPE_ITEM_GROUP) {
				ItemGroup ig = (ItemGroup)et;
				if (!addedEans.contains(ig.getEan())) {
					takenDocs.add(et);
					addedEans.add(ig.getEan());
				}
			}
		}

		return takenDocs;
	}

	/**
	 * A non-empty full number means a WZ number has been assigned; listDocuments shows a row for
	 * it and the WZ handler keeps it instead of assigning a new one.
	 */
	private boolean hasGratisWzPrinted(){
		return visitGratisWzNumberFull != null && visitGratisWzNumberFull.length()>0;
	}
	
	private boolean hasPosWzPrinted(){
		return visitPosWzNumberFull != null && visitPosWzNumberFull.length()>0;
	}
	/**
	 * Setup order matters: saved validity flags are restored first and then overwritten by the
	 * loaded report, and determineTabsAvailability runs only after idReport and needUpdate are
	 * known, because it queries with them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.registerExceptionHandler(this);
		// These restored values are replaced below whenever a visit report was loaded, so they
		// only survive for a visit not yet stored.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_BUNDLE_QUESTIONARE_VALID)) {
				questionareValid = (Boolean) savedInstanceState.getSerializable(STATE_BUNDLE_QUESTIONARE_VALID);
			}
			if (savedInstanceState.containsKey(STATE_BUNDLE_PRODUCTS_VALID)) {
				productsValid = (Boolean) savedInstanceState.getSerializable(STATE_BUNDLE_PRODUCTS_VALID);
			}
			if (savedInstanceState.containsKey(STATE_BUNDLE_GRATISES_VALID)) {
				gratisesValid = (Boolean) savedInstanceState.getSerializable(STATE_BUNDLE_GRATISES_VALID);
			}
			if (savedInstanceState.containsKey(STATE_BUNDLE_POSS_VALID)) {
				possValid = (Boolean) savedInstanceState.getSerializable(STATE_BUNDLE_POSS_VALID);
			}
		}
		ImageView imgTimeRep = (ImageView) findViewById(R.id.headerBarIMGTimeReport);
		timeReporter = new TimeReporter(this, imgTimeRep);
		mVisitScrollView = (ScrollView) findViewById(R.id.visitScrollView);
		mInnerLayout = (LinearLayout) findViewById(R.id.visitInnerLayout);
		mVisitDocumentsGroup = (LinearLayout) findViewById(R.id.visitDocumentsGroup);
		mVisitDocumentsGroupInnerLay = (LinearLayout) findViewById(R.id.visitDocumentsGroupInnerLay);
		mVisitHistoryGroup = (LinearLayout) findViewById(R.id.visitHistoryGroup);
		mVisitPastDocumentsGroupInnerLay = (LinearLayout) findViewById(R.id.visitPastDocumentsGroupInnerLay);
		mVisitPastOrdersGroupInnerLay = (LinearLayout) findViewById(R.id.visitPastOrdersGroupInnerLay);
		mRefreshHistoryTV = (TextView) findViewById(R.id.visitTVRefreshHistory);
		mVisitOrdersGroup = (LinearLayout) findViewById(R.id.visitOrdersGroup);
		mVisitOrdersGroupInnerLay = (LinearLayout) findViewById(R.id.visitOrdersGroupInnerLay);
		mRes = getResources();
		visitPromosLayout = (LinearLayout) findViewById(R.id.visitPromosLayout);
		visitDividerAfterPromosView = findViewById(R.id.dividerBelowPromos);
		TextView headerTV = (TextView) findViewById(R.id.headerBarTVScreenName);
		headerTV.setText(R.string.visit);
		// Missing extra yields 0, which is logged as an error and ends the activity.
		mLocId = getIntent().getIntExtra(LOC_ID, 0);

		mDb = App.getInstance().getDb();
		if (mLocId == 0) {
			mDb.logErr("Okno wizyty bez parametru - id lokalizacji!!");
			finish();
		}

		// Location is looked up in the selected project; when absent, the data-error dialog is
		// shown and the rest of setup is skipped by returning.
		mLoc = mDb.getLocalization(App.getSelectedProjectId(), mLocId);
		if (mLoc == null) {
			dataError("Lokalizacja " + mLocId + " nieznaleziona w projekcie " + App.getSelectedProjectId());
			return;
		}
		mProj = mDb.getProject(App.getSelectedProjectId());
		// Sections come from a semicolon list, so "order;invoice" becomes two entries, later
		// matched by substring with contains.
		if (mProj != null && mProj.options.connected_project > 0) {
			mConnectedProject = mProj.options.connected_project;
			mConnectedSections = mProj.options.conncted_sections_str.split(";");
		}
		
		int reportId = getIntent().getIntExtra(REPORT_ID, 0);
		
		// Default is the location's normal visit report; an explicit REPORT_ID replaces it with
		// that report, even when that lookup returns null.
		VisitReport visitReport = mDb.getNormalVisitReport(App.getSelectedProjectId(), mLocId);
		if(reportId != 0){
			visitReport = mDb.getVisitReport(App.getSelectedProjectId(), mLocId, reportId);
		}
		Log.e("REPORT", App.getSelectedProjectId() + " " + mLocId + " " + reportId );
		Context context = App.getInstance();
		// Preferences mark which visit is open. The per-project-and-location timestamp is written
		// only when no positive value exists, so reopening keeps the earliest open time, which
		// saveVisit uses to move creat_date back.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		mCreationDateCalendar = new GregorianCalendar();
		editor.putInt("VISIT_OPEN_LOC_ID", mLocId);
		long creatTime = mCreationDateCalendar.getTimeInMillis();
		if(pref.getLong("VISIT_OPEN_" + App.getSelectedProjectId() + "_" + mLocId, 0) <= 0){
			editor.putLong("VISIT_OPEN_" + App.getSelectedProjectId() + "_" + mLocId, creatTime);
			Log.e("ad", "save first Time " + creatTime);
		}
		if(reportId != 0){
			editor.putInt("VISIT_OPEN_REPORT_ID", reportId);
		}
		editor.commit();
		
		if(visitReport != null){
			mLoadedVisit = visitReport;
			idReport = visitReport.id_report;
		}else{
			// No report yet: a fresh id one below the current minimum, for example -4 when
			// getMinimalVisitId returns -3.
			idReport = mDb.getMinimalVisitId() - 1;
		}

		// Restores WZ numbering, list positions and validity from the stored report so the visit
		// resumes where it was left.
		if(mLoadedVisit != null){
			visitGratisWzNumberFull = mLoadedVisit.no_wz_gratis_full;
			visitGratisWzNumber = mLoadedVisit.no_wz_gratis;
			visitGratisWzPrintCount = mLoadedVisit.wz_gratis_print_count;
			visitPosWzNumberFull = mLoadedVisit.no_wz_pos_full;
			visitPosWzNumber = mLoadedVisit.no_wz_pos;
			visitPosWzPrintCount = mLoadedVisit.wz_pos_print_count;

			questionarePos = mLoadedVisit.recent_pos_questionare;
			productsPos = mLoadedVisit.recent_pos_products;
			gratisesPos = mLoadedVisit.recent_pos_gratises;
			possPos = mLoadedVisit.recent_pos_poss;

			questionareValid = mLoadedVisit.validated_questionare;
			productsValid = mLoadedVisit.validated_products;
			gratisesValid = mLoadedVisit.validated_gratises;
			possValid = mLoadedVisit.validated_poss;
			needUpdate = mLoadedVisit.need_update;
			// A report to correct gets a distinct header text and colour.
			if(needUpdate > 0){
				idReport = mLoadedVisit.id_report;
				headerTV.setText(R.string.visit_to_correct);
				RelativeLayout visitHeader = (RelativeLayout) findViewById(R.id.visitHeader);
				visitHeader.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));
			}
		}

		// Must follow the assignments of idReport and needUpdate above, because it passes the
		// report number into its count queries.
		determineTabsAvailability();

		// Both calendars come from saved state or start at now, and are then replaced by the
		// report's dates when those are positive.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_BUNDLE_VISIT_CALENDAR)) 
			mVisitDateCalendar = (GregorianCalendar) savedInstanceState.getSerializable(STATE_BUNDLE_VISIT_CALENDAR);
		else 
			mVisitDateCalendar =  new GregorianCalendar();

		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_BUNDLE_CREATION_CALENDAR)) 
			mCreationDateCalendar = (GregorianCalendar) savedInstanceState.getSerializable(STATE_BUNDLE_CREATION_CALENDAR);
		else 
			mCreationDateCalendar =  new GregorianCalendar();

		if (visitReport != null) {
			
			// Any status other than planned means the visit was already saved at least once.
			if (visitReport.status != VisitReport.STATUS_PLANNED)
				mSaved = true;
			
			if (visitReport.visit_date > 0L)
				mVisitDateCalendar.setTimeInMillis(visitReport.visit_date);
			
			if (visitReport.creat_date > 0L)
				mCreationDateCalendar.setTimeInMillis(visitReport.creat_date);
		}

		// Network id is only passed for network projects; otherwise null.
		Integer network = null;
		if (App.getSelectedProject().options.networkProject)
			network = mLoc.id_network;
		
		mHasClosedLocQuestion = mDb.hasClosedShopQuestion(App.getSelectedProjectId(), mLocId, network);

		// Captures the start position now rather than at save time, so the report reflects where
		// the visit was opened.
		setupStartingGpsPosition();
		
		// Informational only; the visit still opens normally after the dialog.
		if (getIntent().getBooleanExtra(IT_IS_NOT_PLANNED_VISIT, false) && visitReport != null && visitReport.status == VisitReport.STATUS_PLANNED)
			new AlertDialog.Builder(this).setCancelable(true).setMessage(mRes.getString(R.string.planned_visit)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();

		if (visitReport != null && visitReport.status == VisitReport.STATUS_SENT)
			mSentVisit = true;

		// Field rows, dates and hours are built before the checks below, which depend on fields
		// these calls set.
		createAllShopFields();

		fillDates();

		initHours();

		// A missing Field definition or a missing name, city or street row both lead to the error
		// dialog, whose OK closes the screen.
		if (mCreationError)
			dataError("blad powyzszy");

		if (mETnazwa_lokalizacji == null || mETadres_miasto == null || mETadres_ulica == null)
			dataError("Brak jednego z wymaganych p\u00f3l (nazwa, miasto lub ulica)");

		// The location-questions fragment is reused from saved state when present, otherwise
		// created with arguments for this location and committed into its placeholder; it is
		// read-only for sent visits.
		if (App.getSelectedProject().options.hasLocalizationQuestions) {
			
			formLocFragment = null;
			FragmentManager fm = getSupportFragmentManager();
			if (savedInstanceState != null) {
				formLocFragment = (FormFragment) fm.getFragment(savedInstanceState, FRAGMENT_FORM);
			} 
			if (formLocFragment == null) {
				formLocFragment = new FormFragment();
				Bundle args = new Bundle();
				args.putInt("extra_id_project", App.getSelectedProjectId());
				args.putInt("extra_id_localization", mLocId);
				args.putBoolean("extra_read_only", mSentVisit);
				args.putInt("extra_data_type", 2);
				args.putInt("extra_list_position", 0);
				args.putInt("extra_layout", 2);
				formLocFragment.setArguments(args);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.locFormFragmentPlaceholder, formLocFragment, FRAGMENT_FORM);
				ft.commit();
			}
			View shopQuestionsDividerView = findViewById(R.id.dividerBelowLocQuestions);
			shopQuestionsDividerView.setVisibility(View.VISIBLE);
		}
		// Same pattern for the closed-location form, which additionally receives the report id.
		if (mHasClosedLocQuestion) {
			formLocClosedFragment = null;
			FragmentManager fm = getSupportFragmentManager();
			if (savedInstanceState != null) {
				formLocClosedFragment = (FormFragment) fm.getFragment(savedInstanceState, FRAGMENT_LOC_CLOSED_FORM);
			}
			if (formLocClosedFragment == null) {
				View shopClosedQuestionsDividerView = findViewById(R.id.dividerBelowLocClosedQuestions);
				shopClosedQuestionsDividerView.setVisibility(View.VISIBLE);
				formLocClosedFragment = new FormFragment();
				Bundle args = new Bundle();
				args.putInt("extra_id_project", App.getSelectedProjectId());
				args.putInt("extra_id_localization", mLocId);
				args.putInt("extra_id_report", idReport);
				args.putBoolean("extra_read_only", mSentVisit);
				args.putInt("extra_data_type", 6);
				args.putInt("extra_list_position", 0);
				args.putInt("extra_layout", 2);
				formLocClosedFragment.setArguments(args);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.locClosedFragmentPlaceholder, formLocClosedFragment, FRAGMENT_LOC_CLOSED_FORM);
				ft.commit();
			}
		}
		// Documents are hidden when the project has none or the visit is geo, but shown again when
		// the linked project lists a section containing "invoice"; entries of one character or
		// less are skipped.
		if (!App.getSelectedProject().options.hasDocuments() || (mLoadedVisit != null && 1 == mLoadedVisit.is_geo)  ) {
			mVisitDocumentsGroup.setVisibility(View.GONE);
			if(mConnectedProject > 0 ){
				for(String section : mConnectedSections){
					if(section != null && section.length() > 1){
						if(section.contains("invoice")){
							mVisitDocumentsGroup.setVisibility(View.VISIBLE);
							break;	
						}
					}
				}
			}
		}
		
		// History visibility depends on project options and the location's sync state, so it is
		// set here and again after a history sync.
		updateHistoryGroupView();
		// Orders follow the same rule as documents, with the linked section matched by "order".
		if (!App.getSelectedProject().options.hasOrders || (mLoadedVisit != null && 1 == mLoadedVisit.is_geo)) {
			mVisitOrdersGroup.setVisibility(View.GONE);
			if(mConnectedProject > 0 ){
				for(String section : mConnectedSections){
					if(section != null && section.length() > 1){
						if(section.contains("order")){
							mVisitOrdersGroup.setVisibility(View.VISIBLE);
							break;	
						}
					}
				}
			}
		}

		// Saves without validation and without closing, then goes to the home screen while this
		// activity stays in the task.
		Button hideButton = (Button) findViewById(R.id.visitBTHide);
		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveVisit(false, false);
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}});

		// Full save: validation on, and the screen closes when saving finishes.
		Button saveButton = (Button) findViewById(R.id.visitBTSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveVisit(true, true);
			}});

		// Visibility is set in onResume from mSaved and isSummaryEnabled.
		btSummary = (Button) findViewById(R.id.visitBTSummary);
		btSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ProductSummaryDialog(VisitActivity.this, mLocId, idReport).show(false, null);
			}});
		// Sent visits keep the screen for viewing only: saving, editing the shop and adding
		// documents are disabled or hidden.
		if(mSentVisit){
			saveButton.setEnabled(false);
			ImageView imageEdit = (ImageView) findViewById(R.id.visitIMGEdit);
			TextView viewEdit = (TextView) findViewById(R.id.visitTVEdit);
			imageEdit.setEnabled(false);
			imageEdit.setClickable(false);
			viewEdit.setEnabled(false);
			viewEdit.setClickable(false);
		
			ImageView imageDoc = (ImageView) findViewById(R.id.visitIMGAddDocument);
			imageDoc.setVisibility(View.GONE);
			TextView viewDoc = (TextView) findViewById(R.id.visitTVAddDocument);
			viewDoc.setVisibility(View.GONE);
		}
		
		Button cancelButton = (Button) findViewById(R.id.visitBTCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});

		// Printing is offered only for a report that already existed when the screen opened; a new
		// visit gets a print prompt from saveVisit instead.
		if (mProj.options.print_report && mLoadedVisit != null) {
			Button printButton = (Button) findViewById(R.id.visitBTPrint);
			printButton.setVisibility(View.VISIBLE);
			printButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {printReportAudit(mLoadedVisit);
				}});
		}
		// Geo visits show a label and, in createAllButtons, get no section buttons.
		if(mLoadedVisit != null && 1 == mLoadedVisit.is_geo){
			((TextView)(findViewById(R.id.geoVisitTV))).setVisibility(View.VISIBLE);
		}

		createAllButtons();

		// jezeli na wejsciu brak danych typu adres etc. to wywolaj od razu onEditShopClicked
		if (anyMissingLocalizationRequiredFields())
			onEditShopClicked(null);

		// zjechac na sam szczyt ekranu
		Handler h = new Handler(Looper.getMainLooper());
		// Posted to the main looper so the scroll runs after the layout pass; called directly here
		// it would run before the views are measured.
		h.post(new Runnable() {
			@Override
			public void run() {
				mVisitScrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	/**
	 * Stored once; a later position change does not alter the start position saved with the
	 * report.
	 */
	private void setupStartingGpsPosition() {
		locationSavedOnActivityCreate = App.getLastLocation();
	}

	/**
	 * Null-safe: no project or options means disabled; otherwise the option must be on and at
	 * least one summary section configured.
	 */
	private boolean isSummaryEnabled() {
		Project project = App.getSelectedProject();
		ProjectOptions options = project != null ? project.options : null;
		return options != null && options.products_summary && !options.getProductsSummarySections().isEmpty();
	}

	/**
	 * Title is joined into the format string, so "Items" with 2 and 5 gives "Items 2/5" followed
	 * by a newline.
	 */
	private String createSummaryRow(String title, int count, int avail) {
		return String.format(Locale.getDefault(), title + " %d/%d\n", count, avail);
	}

	/**
	 * Builds a route query from the street, number and city to the last known coordinates. The
	 * multi-argument URI constructor quotes illegal characters and toASCIIString encodes non-ASCII
	 * ones. With no known location nothing happens, and a URISyntaxException is swallowed.
	 */
	private void showGpsRouteToLocalization() {
		Location gpsPos = App.getLastLocation();
		final String saddrTag = "saddr";
		final String daddrTag = "daddr";
		if(gpsPos!=null){
			String finalURL = daddrTag + "=" + mLoc.street + " " + mLoc.street_no + "," + mLoc.city +",Poland"+ "&"+saddrTag+"=" +gpsPos.getLatitude()+","+gpsPos.getLongitude();
			final URI uri;
			try {
				uri = new URI("http", null, "maps.google.com", 80, "/maps", finalURL, null);
				String uriStr = uri.toASCIIString();
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
				startActivity(intent);
			} catch (URISyntaxException e) {
				return;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override 
	protected void onStart ()	{
		super.onStart();
	}

	/**
	 * Runs on every return from a child screen, so the summary button, document rows and order
	 * rows always reflect the latest database state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (btSummary != null)
			btSummary.setVisibility(mSaved && isSummaryEnabled() ? View.VISIBLE : View.GONE);
		if (App.getSelectedProject().options.hasDocuments()) {
			listDocuments();
		}

		if (App.getSelectedProject().options.hasOrders) {
			listOrders();
		}

		boolean positionSaved = false;
		// The per-report flag written by saveVisit means the start position was already delivered
		// for this report, so the prompt below is skipped.
		if(mLoadedVisit != null){
			SharedPreferences prefGPSPosition = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
			positionSaved = prefGPSPosition.getBoolean(App.getSelectedProjectId() + "_" + mLocId + "_" + mLoadedVisit.id_report, false);
		}
		// In location mode 3 the visit cannot proceed without a start position: answering no
		// closes the screen, and the prompt repeats on each resume until one is provided.
		if (App.getSelectedProject().options.forcedVisitLocation == 3 && !App.getDisableForceLoc() && !mStartPositionProvided && !positionSaved) {
			new AlertDialog.Builder(this).setCancelable(false).setMessage(mRes.getString(R.string.visit_start_gps)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(VisitActivity.this, LocationServiceActivity.class);
					intent.putExtra("wait_for_position", true);
					intent.putExtra("dont_show_counter", true);
					// Request code 12 is REQUEST_START_POSITION and is handled by the last branch
					// of onActivityResult.
					startActivityForResult(intent, 12);
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).create().show();
		}
		// Runs after the start-position prompt is shown, and itself requires
		// mStartPositionProvided in location mode 3.
		checkFirstPhotoNeeded();
	}

	/**
	 * Clears the open-visit markers on any exit path; the first-open timestamp key is left in
	 * place.
	 */
	@Override
	public void finish() {
		super.finish();
		Context context = App.getInstance();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("VISIT_OPEN_LOC_ID");
		editor.remove("VISIT_OPEN_REPORT_ID");
		editor.commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mVisitDateCalendar != null && mCreationDateCalendar != null) {
			outState.putSerializable(STATE_BUNDLE_VISIT_CALENDAR, mVisitDateCalendar);
			outState.putSerializable(STATE_BUNDLE_CREATION_CALENDAR, mCreationDateCalendar);
		}
		outState.putSerializable(STATE_BUNDLE_QUESTIONARE_VALID, questionareValid);
		outState.putSerializable(STATE_BUNDLE_PRODUCTS_VALID, productsValid);
		outState.putSerializable(STATE_BUNDLE_GRATISES_VALID, gratisesValid);
		outState.putSerializable(STATE_BUNDLE_POSS_VALID, possValid);
	}

	/**
	 * With documents saved this session, an unsaved visit asks whether to delete all data saved
	 * this session, while a saved visit only confirms leaving. Without documents, changes on a
	 * visit that is not sent ask for confirmation and delete session data only when the visit was
	 * never saved. Otherwise the screen simply closes.
	 */
	@Override
	public void onBackPressed() {
		if (mSavedDocuments)
			if (!mSaved)
				new AlertDialog.Builder(this).setCancelable(false).setMessage(mRelativeDataChanged ? R.string.cancel_visit_delete_docs_and_relative : R.string.cancel_visit_delete_saved_docs).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteSavedData();
						finish();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			else
				new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.unsaved_changes_documents_saved).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

		else if (mChanges && !mSentVisit)
			new AlertDialog.Builder(this).setCancelable(false).setMessage((mSaved && mRelativeDataChanged) ? R.string.unsaved_changes_others_saved : R.string.unsaved_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (!mSaved) {
						deleteSavedData();
					}
					finish();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		else
			finish();
	}

	/**
	 * A null view means the call came from code because required shop data is missing, so the
	 * editor is asked to mark the invalid fields.
	 */
	public void onEditShopClicked(View view) {
		Intent i = new Intent(this, NewLocalizationDialogActivity.class);
		i.putExtra(NewLocalizationDialogActivity.LOC_ID, mLocId);
		if (view == null)
			i.putExtra(NewLocalizationDialogActivity.MARK_INVALID_DATA, true);
		startActivityForResult(i, REQUEST_CODE_EDIT_SHOP);
	}

	/**
	 * A document needs a stored visit, so an unsaved visit is first saved without validation, and
	 * the document screen opens only if that save succeeded.
	 */
	public void onCreateDocumentClicked(View view) {
		if (!mSaved) {
			new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.adding_doc_save_visit).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(saveVisit(false, false)){
						callCreationOfDocument();
					}
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
		else{
			callCreationOfDocument();
		}
	}
	
	/**
	 * A linked invoice section diverts to the linked project; otherwise DocumentActivity gets the
	 * visit date and the read-only flag.
	 */
	private void callCreationOfDocument(){
		if(checkConnectedSection("invoice")){
			showConnectedProjectAlert();
			return;
		}
		Intent i = new Intent(this, DocumentActivity.class);
		i.putExtra(LOC_ID, mLocId);
		i.putExtra("date", mVisitDateCalendar.getTimeInMillis());
		i.putExtra(SENT_VISIT, mSentVisit);
		startActivityForResult(i, REQUEST_CODE_NEW_DOCUMENT);
	}
	
	/**
	 * The photo check applies when the project forces a first photo and either the location mode
	 * is below 3, or it is mode 3 with forcing active and a start position already given.
	 */
	private void checkFirstPhotoNeeded(){
		if(App.getSelectedProject().options.forceFirstPhoto && (App.getSelectedProject().options.forcedVisitLocation < 3 || (App.getSelectedProject().options.forcedVisitLocation == 3 && !App.getDisableForceLoc() && mStartPositionProvided) )){
			if(checkIsFirstPhotoAdded()){
				showFirstPhotoAlert();
			}
		}
	}
	
	
	/**
	 * Returns true when a required photo is missing, despite the name. Walks the flattened form in
	 * order and treats questions of type code 6 as QuestionPhoto. A top-level one decides at once;
	 * a dependent one decides only if its parent question has an answer, otherwise the walk
	 * continues. The body of a photo question with no photos is saved for the alert. No form data
	 * yields false.
	 */
	private boolean checkIsFirstPhotoAdded(){
		FormLoader formLoader = new FormLoader(
				App.getSelectedProjectId(),
				mLocId, true, idReport);
		Form form;
		List<Element> elements;
		try {
			form = formLoader.loadFormFromDb(1);
			elements = form.getFlattenedElements(null);
			for (Element element : elements) {
				if (element.getType() == Element.TYPE_QUESTION) {
					Question q = (Question) element;
					if(q.getQuestionType() == 6){
						if(q.getDependantTopId() == null){
							QuestionPhoto questionPhoto = (QuestionPhoto)q;
							if(questionPhoto.getPhotosCount()<1){
								photoQuestion = q.getBody();
								return true;
							}else{
								return false;
							}
						}else{
							if (getDependantTopQuestionStatus(q.getDependantTopId())){
								QuestionPhoto questionPhoto = (QuestionPhoto)q;
								if(questionPhoto.getPhotosCount()<1){
									photoQuestion = q.getBody();
									return true;
								}else{
									return false;
								}
							}
						}
					}
				}
			}
		} catch (FormLoader.NoDataException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reloads the form from the database and returns true only when the question with this id has
	 * a non-null answer; a missing question or missing form data gives false. The caller only
	 * passes non-null ids.
	 */
	private boolean getDependantTopQuestionStatus(Integer dependantTopId){
		FormLoader loader = new FormLoader(
				App.getSelectedProjectId(),
				mLocId, true, idReport);
		try {
			Form form = loader.loadFormFromDb(1);
			List<Element> elements = form.getFlattenedElements(null);
			for (Element element : elements) {
				if (element.getType() == Element.TYPE_QUESTION) {
					Question q = (Question) element;
					if(q.getId() == dependantTopId.intValue()){
						Object answer = q.getAnswer();
						return (answer == null) ? false: true;
					}
				}
			}
		} catch (FormLoader.NoDataException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The photo is mandatory: yes opens the form at the saved position, and no closes the visit.
	 */
	private void showFirstPhotoAlert() {
		new AlertDialog.Builder(this).setCancelable(false).setMessage(mRes.getString(R.string.first_photo_needed) + " " + photoQuestion).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(VisitActivity.this, FormActivity.class);
				intent.putExtra("extra_id_project", App.getSelectedProjectId());
				intent.putExtra("extra_id_localization", mLoc.id);
				intent.putExtra("extra_id_report", idReport);
				intent.putExtra("extra_read_only", mSentVisit);
				intent.putExtra("extra_list_position", questionarePos);
				intent.putExtra("extra_data_type", 1);
				startActivityForResult(intent, REQUEST_CODE_QUESTIONAIRE);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).create().show();
	}
	
	public void onCreateOrderClicked(View pView) {
		callCreationOfOrder();
	}

	/**
	 * A linked order section diverts to the linked project; otherwise the order screen opens for
	 * this location.
	 */
	private void callCreationOfOrder(){
		if(checkConnectedSection("order")){
			showConnectedProjectAlert();
			return;
		}
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra(OrderActivity.EXTRA_PROJECT_ID, App.getSelectedProjectId());
		intent.putExtra(OrderActivity.EXTRA_LOCALIZATION_ID, mLoc.id);
		intent.putExtra(OrderActivity.EXTRA_READ_ONLY, mSentVisit);
		startActivityForResult(intent, REQUEST_CODE_ORDER);
	}
	
	
	/**
	 * Each branch updates the session flags that saveVisit, onBackPressed and deleteSavedData rely
	 * on; most only react to RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		if (requestCode == REQUEST_CODE_EDIT_SHOP) {
			if (resultCode == RESULT_OK) {
				// Views are cleared before rebuilding, otherwise every edit would append a second
				// set of shop rows.
				mLoc = mDb.getLocalization(App.getSelectedProjectId(), mLocId);
				mInnerLayout.removeAllViews();
				createAllShopFields();
			} else
				if (anyMissingLocalizationRequiredFields()) {
					new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.you_must_enter_shop_data).setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onEditShopClicked(null);
						}
					}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create().show();
				}
		} else if (requestCode == REQUEST_CODE_QUESTIONAIRE) {
			if (resultCode == RESULT_OK) {
				mChanges = true;
				mRelativeDataChanged = true;
				mSavedQuestionaire = true;
				// DATA_VALIDATED defaults to true when the child sent no verdict.
				questionarePos = resultData.getIntExtra(LISTVIEW_POS, 0);
				questionareValid = resultData.getBooleanExtra(DATA_VALIDATED, true);
			}
		} else if (requestCode == REQUEST_CODE_ORDER) {
			// Re-listed regardless of result, since the order screen may have changed data before
			// cancelling.
			listOrders();

			if (resultCode == RESULT_OK) {
				// Posted so the scroll happens after the rebuilt order rows are laid out.
				mVisitScrollView.post(new Runnable() {
					@Override
					public void run() {
						mVisitScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				mChanges = true;
				mRelativeDataChanged = true;
				mSavedOrders = true;
				mDb.log(LogEntry.TYPE_ORDER_SAVED, "p." + App.getSelectedProjectId() + ", l." + mLocId);
			} else {
				mDb.log(LogEntry.TYPE_ORDER_CANCELED, "p." + App.getSelectedProjectId() + ", l." + mLocId);
			}
		} else if (requestCode == REQUEST_CODE_PRODUCTS) {
			if (resultCode == RESULT_OK) {
				mChanges = true;
				mRelativeDataChanged = true;
				mSavedProducts = true;
				productsPos = resultData.getIntExtra(LISTVIEW_POS, 0);
				productsValid = resultData.getBooleanExtra(DATA_VALIDATED, true);
			}
		} else if (requestCode == REQUEST_CODE_POS) {
			if (resultCode == RESULT_OK) {
				mChanges = true;
				mRelativeDataChanged = true;
				mSavedPos = true;
				possPos = resultData.getIntExtra(LISTVIEW_POS, 0);
				possValid = resultData.getBooleanExtra(DATA_VALIDATED, true);
				// With POS WZ enabled, each saved POS section reassigns or clears the POS WZ
				// number and may start printing.
				if (App.getSelectedProject().options.posWZ) {
					handlePosWzSave();
				}
			}
		} else if (requestCode == REQUEST_CODE_GRATIS) {
			if (resultCode == RESULT_OK) {
				mChanges = true;
				mRelativeDataChanged = true;
				mSavedGratis = true;
				gratisesPos = resultData.getIntExtra(LISTVIEW_POS, 0);
				gratisesValid = resultData.getBooleanExtra(DATA_VALIDATED, true);
				if (App.getSelectedProject().options.gratisWZ) {
					handleGratisWzSave();
				}
			}
		} else if (requestCode == REQUEST_CODE_PHOTOS) {
			if (resultCode == RESULT_OK) {
				mChanges = true;
				mRelativeDataChanged = true;
				mSavedPhotos = true;
			}
		} else if (requestCode == REQUEST_CODE_NEW_DOCUMENT) {
			// Re-listed whatever the result; on success the location is reloaded because adding an
			// invoice can store a tax number.
			listDocuments();
			if (resultCode == RESULT_OK){
				mSavedDocuments = true;
				Localization loc = mLoc = mDb.getLocalization(App.getSelectedProjectId(), mLocId);
				if (mETnip != null)
					mETnip.setText(loc.taxno);	// gdy dodawanie faktury i brak NIP-u to w tym miejscu jest odczyt aktualnego NIP-u
			}
		} else if (requestCode == REQUEST_CODE_HISTORY_SYNC) {
			// Reload, since the sync changes history_synced, which decides what
			// updateHistoryGroupView shows.
			mLoc = mDb.getLocalization(App.getSelectedProjectId(), mLocId);
			updateHistoryGroupView();
		} else if (requestCode == REQUEST_END_POSITION) {

			// Acts only while a report awaits its end position and the child reported the cancel
			// flag. Either way the report is marked validated; a given position is stored, a
			// cancel sets no_gps_msg to 1. The report is then persisted and the screen closes with
			// RESULT_OK.
			if (mSavedVisit != null && resultData != null && resultData.hasExtra("cancelled_by_user")) {
				mSavedVisit.validated = true;
				if (!resultData.getBooleanExtra("cancelled_by_user", false)) {

					Location gpsPos = resultData.getParcelableExtra("location");
					saveEndGpsPosition(mSavedVisit, gpsPos);
					mSavedVisit.no_gps_msg = 0;
				}
				else {
					mSavedVisit.no_gps_msg = 1;
				}
				mDb.insertUpdateVisitReport(mSavedVisit);
				setResult(RESULT_OK);
				finish();
			}
		} else if(requestCode == 12 && resultData != null){
			if (!resultData.getBooleanExtra("cancelled_by_user", false)) {
				Location gpsPos = resultData.getParcelableExtra("location");
				mStartPositionProvided = true;
				new SendStartPosition().execute(gpsPos);
			}else{
				finish();
			}
		}
	}

	/**
	 * Assigns or clears the gratis WZ number after the gratis section was saved. With any gratis
	 * quantity the next number is the last used plus one, or the configured starting number plus
	 * one when none was used. It is formatted as WZG/<no_ph>/<year mod 100>/<two-digit
	 * month>/<three-digit number>, so no_ph 7, month 3, last number 41 gives a number ending
	 * "/03/042".
	 */
	private void handleGratisWzSave() {
		boolean anyGratisQty = mDb.hasAnyGratisQty(App.getSelectedProjectId(), mLocId);
		VisitReport visitReport = null;
		if (idReport == 0) {
			visitReport = mDb.getNormalVisitReport(App.getSelectedProjectId(), mLocId);
		} else {
			visitReport = mDb.getVisitReport(App.getSelectedProjectId(), mLocId, idReport);
		}
		Integer visitId = null;
		if (anyGratisQty) {
			if(visitReport != null){
				visitId = visitReport.id_report;
			}
			// visitId stays null when no report exists, and that null is what the lookup receives.
			int gratisWzNo = mDb.getLastGratisWzNo(visitId);
			if (gratisWzNo==0)
				gratisWzNo = App.getLoginUser().no_gratis_wz;		// pierwsza drukowana w projekcie GratisWZ bierze numer bezpośrednio z konfiguracji
			++gratisWzNo;
			String gratisWzNoFull = "WZG/" + App.getLoginUser().no_ph + "/" + (mVisitDateCalendar.get(GregorianCalendar.YEAR) % 100) + "/" + String.format("%02d",(mVisitDateCalendar.get(GregorianCalendar.MONTH) + 1)) + "/" + String.format("%03d",gratisWzNo);
			// An already assigned number is kept, so reprinting after later edits reuses it; only
			// the print count grows.
			if (!hasGratisWzPrinted()) {
				visitGratisWzNumberFull = gratisWzNoFull;
				visitGratisWzNumber = gratisWzNo;
			}

			printGratisWz();
		}
		else{
			// With no quantities the number is cleared, which removes the WZ row from
			// listDocuments.
			visitGratisWzNumber = 0;
			visitGratisWzNumberFull = null;
			visitGratisWzPrintCount++;
			
		}
		// Only a stored visit is updated directly; an unsaved one gets these values from
		// saveVisit.
		if (mSaved) {
			visitReport.no_wz_gratis = visitGratisWzNumber;
			visitReport.no_wz_gratis_full = visitGratisWzNumberFull;
			visitReport.wz_gratis_print_count = visitGratisWzPrintCount;
			mDb.updateVisitWzNumbers(visitReport);
		}
	}

	/**
	 * The print count grows before the print screen starts, so it counts print attempts, not
	 * confirmed prints.
	 */
	private void printGratisWz() {
		visitGratisWzPrintCount++;

		Intent intent = new Intent(this, PrintDocViaBluetoothActivity.class);
		intent.putExtra("doc_type", 3);
		intent.putExtra("doc_no", visitGratisWzNumber);
		intent.putExtra("doc_no_full", visitGratisWzNumberFull);
		intent.putExtra("LOCATION_ID", mLocId);
		// The network id is added only when the location has one.
		if (mLoc.id_network != 0)
			intent.putExtra("LOCATION_NETWORK_ID", mLoc.id_network);
		startActivity(intent);
	}

	/**
	 * Same flow as handleGratisWzSave, using POS quantities, the WZP prefix, the POS starting
	 * number and the POS counters.
	 */
	private void handlePosWzSave() {
		boolean anyPosQty = mDb.hasAnyPosQty(App.getSelectedProjectId(), mLocId);
		VisitReport visitReport = null;
		if (idReport == 0) {
			visitReport = mDb.getNormalVisitReport(App.getSelectedProjectId(), mLocId);
		} else {
			visitReport = mDb.getVisitReport(App.getSelectedProjectId(), mLocId, idReport);
		}
		Integer visitId = null;
		if (anyPosQty) {
			if(visitReport != null){
				visitId = visitReport.id_report;
			}
			int posWzNo = mDb.getLastPosWzNo(visitId);
			if (posWzNo==0)
				posWzNo = App.getLoginUser().no_pos_wz;		// pierwsza drukowana w projekcie PosWZ bierze numer bezpośrednio z konfiguracji
			++posWzNo;
			String posWzNoFull = "WZP/" + App.getLoginUser().no_ph + "/" + (mVisitDateCalendar.get(GregorianCalendar.YEAR) % 100) + "/" + String.format("%02d",(mVisitDateCalendar.get(GregorianCalendar.MONTH) + 1)) + "/" + String.format("%03d",posWzNo);
			if (!hasPosWzPrinted()) {
				visitPosWzNumberFull = posWzNoFull;
				visitPosWzNumber = posWzNo;
			}

			printPosWz();
		}
		else{
			visitPosWzNumber = 0;
			visitPosWzNumberFull = null;
			visitPosWzPrintCount++;
			
		}
		if (mSaved) {
			visitReport.no_wz_pos = visitPosWzNumber;
			visitReport.no_wz_pos_full = visitPosWzNumberFull;
			visitReport.wz_pos_print_count = visitPosWzPrintCount;
			mDb.updateVisitWzNumbers(visitReport);
		}
	}

	/**
	 * Same as printGratisWz with the POS number and its own document type.
	 */
	private void printPosWz() {
		visitPosWzPrintCount++;

		Intent intent = new Intent(this, PrintDocViaBluetoothActivity.class);
		intent.putExtra("doc_type", 4);
		intent.putExtra("doc_no", visitPosWzNumber);
		intent.putExtra("doc_no_full", visitPosWzNumberFull);
		intent.putExtra("LOCATION_ID", mLocId);
		if (mLoc.id_network != 0)
			intent.putExtra("LOCATION_NETWORK_ID", mLoc.id_network);
		startActivity(intent);
	}

	/**
	 * Returns true at the first required project field whose location value is empty, zero or
	 * invalid. The house number counts as present when either street_no or description is filled.
	 * The tax number fails when null, or when it fails Nip validation unless EnvParams skips that
	 * check. Field codes not listed here never count as missing.
	 */
	private boolean anyMissingLocalizationRequiredFields() {
		boolean retValue = false;

		for (ProjectField pf : App.getSelectedProject().fields) {
			if (!pf.required)
				continue;
			if (pf.code_name.equals("nazwa_lokalizacji")) {
				if (mLoc.name == null || mLoc.name.length() == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("numer_lokalizacji_klienta")) {
				// Only the empty string counts as missing here, not null.
				if (mLoc.client_localization_number.equals("")) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("adres_nr_lok")) {
				if (mLoc.flat_no == null || mLoc.flat_no.length() == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("adres_numer_domu")) {
				if ((mLoc.street_no == null || mLoc.street_no.length() == 0) && (mLoc.description == null || mLoc.description.length() == 0)) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("kategoria_lokalizacji")) {
				if (mLoc.id_localization_category == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("typ_lokalizacji")) {
				if (mLoc.id_localization_type == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("siec")) {
				if (mLoc.id_network == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("notatka")) {
				if (mLoc.note == null || mLoc.note.length() == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("adres_kod")) {
				if (mLoc.zipcode == null || mLoc.zipcode.length() == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("wojewodztwo")) {
				if (mLoc.id_province == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("region")) {
				if (mLoc.id_region == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("adres_ulica")) {
				if (mLoc.street == null || mLoc.street.length() == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("powiat")) {
				if (mLoc.id_subprovince == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("podregion")) {
				if (mLoc.id_subregion == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("nip")) {
				if (mLoc.taxno == null || (!EnvParams.SKIP_NIP_VALIDATION && !Nip.isValid(mLoc.taxno))) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("adres_miasto")) {
				if (mLoc.id_city == 0) {
					retValue = true;

					break;}
			} else if (pf.code_name.equals("telefon")) {
				if (mLoc.phone == null || mLoc.phone.length() == 0) {
					retValue = true;

					break;}
			}
		}

		return retValue;
	}

	/**
	 * Dates are shown in the default locale's date format. Picking a visit date keeps the
	 * calendar's hour and minute, and mChanges is set when the picker opens, whether or not a date
	 * is chosen. Labels take the Field names when those are non-empty.
	 */
	private void fillDates() {
		mVisitETVisitDate = (EditText) findViewById(R.id.visitETVisitDate);

		java.text.DateFormat dateFormat  = DateFormat.getDateInstance();
		String formattedDateStr = dateFormat.format(mVisitDateCalendar.getTime());
		mVisitETVisitDate.setText(formattedDateStr);

		mVisitETVisitDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new DatePickerDialog(VisitActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						int hour = mVisitDateCalendar.get(GregorianCalendar.HOUR_OF_DAY);
						int min = mVisitDateCalendar.get(GregorianCalendar.MINUTE);
						mVisitDateCalendar.set(year, monthOfYear, dayOfMonth, hour, min);
						java.text.DateFormat dateFormat  = DateFormat.getDateInstance();
						String formattedDateStr = dateFormat.format(mVisitDateCalendar.getTime());
						mVisitETVisitDate.setText(formattedDateStr);
					}
				}, mVisitDateCalendar.get(GregorianCalendar.YEAR), mVisitDateCalendar.get(GregorianCalendar.MONTH), mVisitDateCalendar.get(GregorianCalendar.DAY_OF_MONTH)).show();
				mChanges = true;
			}
		});

		mVisitETFillingDate = (EditText) findViewById(R.id.visitETFillingDate);
		dateFormat  = DateFormat.getDateInstance();
		formattedDateStr = dateFormat.format(mCreationDateCalendar.getTime());
		mVisitETFillingDate.setText(formattedDateStr);

		mVisitETStartHour = (EditText) findViewById(R.id.visitETStartHour);
		mVisitETEndHour = (EditText) findViewById(R.id.visitETEndHour);
		mVisitLLStartHour = (LinearLayout) findViewById(R.id.visitLLStartHour);
		mVisitLLEndHour = (LinearLayout) findViewById(R.id.visitLLEndHour);

		TextView tvDate = (TextView) findViewById(R.id.visitTVVisitDate);
		String visitDateName = mDb.getField("data_ankiety").name;
		if (visitDateName != null && visitDateName.length() > 0) {
			tvDate.setText(visitDateName);
		}
		tvDate = (TextView) findViewById(R.id.visitTVFillingDate);
		String fillingDateName = mDb.getField("data_wypelnienia_ankiety").name;
		if (fillingDateName != null && fillingDateName.length() > 0) {
			tvDate.setText(fillingDateName);
		}
	}

	/**
	 * Finds the hour fields by code name; if a code appears twice the last wins. Hours are stored
	 * as HH:mm text: the picker starts from the field's text when set, else from the visit
	 * calendar, and writes zero-padded values, so 9 and 5 become "09:05".
	 */
	private void initHours(){

		for (ProjectField pf : App.getSelectedProject().fields) {
			if(pf.code_name.equals("godzina_rozpoczecia")){
				mStartHourField = pf;
			}else if(pf.code_name.equals("godzina_zakonczenia")){
				mEndHourField = pf;
			}
		}
		View.OnClickListener hourClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText editText = (EditText) view;
				int hour = mVisitDateCalendar.get(GregorianCalendar.HOUR_OF_DAY);
				int min = mVisitDateCalendar.get(GregorianCalendar.MINUTE);
				String hourStr = editText.getText().toString();
				if(!hourStr.equals("")){
					String[] hourAr = hourStr.split(":");
					// Assumes the text is in the H:M form the picker writes; anything else fails
					// to parse.
					hour = Integer.parseInt(hourAr[0]);
					min = Integer.parseInt(hourAr[1]);
				}
				TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
						String newHour = String.format("%02d", hourOfDay) + ":"+ String.format("%02d", minute);
						editText.setText(newHour);
					}
				};

				TimePickerDialog timePickerDialog = new TimePickerDialog(VisitActivity.this, listener, hour,min, true);
				timePickerDialog.show();
			}
		};

		// Hour rows appear only for configured fields; disabled fields cannot be edited and
		// required ones get a bold highlighted label.
		if(mStartHourField != null){
			mVisitLLStartHour.setVisibility(View.VISIBLE);

			mVisitETStartHour.setOnClickListener(hourClick);
			mVisitETStartHour.setEnabled(!mStartHourField.disabled);
			TextView tvDate = (TextView) findViewById(R.id.visitTVStartHour);
			String visitDateName = mDb.getField("godzina_rozpoczecia").name;
			if (visitDateName != null && visitDateName.length() > 0) {
				tvDate.setText(visitDateName);
			}
			if(mStartHourField.required){
				tvDate.setTypeface(null, Typeface.BOLD);
				tvDate.setTextColor(mRes.getColor(R.color.color_visit_required_text));
			}
			if(mLoadedVisit != null && mLoadedVisit.start_hour != null){
				mVisitETStartHour.setText(mLoadedVisit.start_hour);
			}
		}

		if(mEndHourField != null){
			mVisitLLEndHour.setVisibility(View.VISIBLE);
			mVisitETEndHour.setOnClickListener(hourClick);
			mVisitETEndHour.setEnabled(!mEndHourField.disabled);
			TextView tvDate = (TextView) findViewById(R.id.visitTVEndHour);
			String visitDateName = mDb.getField("godzina_zakonczenia").name;
			if (visitDateName != null && visitDateName.length() > 0) {
				tvDate.setText(visitDateName);
			}
			if(mEndHourField.required){
				tvDate.setTypeface(null, Typeface.BOLD);
				tvDate.setTextColor(mRes.getColor(R.color.color_visit_required_text));
			}
			if(mLoadedVisit != null && mLoadedVisit.end_hour != null){
				mVisitETEndHour.setText(mLoadedVisit.end_hour);
			}
		}
	}

	private Button createButton(int textResId) {
		Button button = new Button(this);
		button.setText(textResId);

		return button;
	}

	private Button createButton(String text) {
		Button button = new Button(this);
		button.setText(text);

		return button;
	}

	/**
	 * The questionnaire is blocked while work-time reporting is geo-forced and no work period is
	 * running, meaning state NONE or WORK_END.
	 */
	private void callQuestionaire() {
		if(checkConnectedSection("report")){
			showConnectedProjectAlert();
			return;
		}
		if (mProj.options.work_time_reporting && mProj.options.work_time_geo_forced && 
				(App.getCurrentWorkState() == TimeReport.NONE || App.getCurrentWorkState() == TimeReport.WORK_END) ) {
			displayDialog(getString(R.string.alert_start_work));
			return;
		}

		Intent intent = new Intent(this, FormActivity.class);
		intent.putExtra("extra_id_project", App.getSelectedProjectId());
		intent.putExtra("extra_id_localization", mLoc.id);
		intent.putExtra("extra_id_report", idReport);
		intent.putExtra("extra_read_only", mSentVisit);
		intent.putExtra("extra_list_position", questionarePos);
		intent.putExtra("extra_data_type", 1);
		startActivityForResult(intent, REQUEST_CODE_QUESTIONAIRE);
	}

	/**
	 * Product, gratis and POS sections each check their linked section first, then open
	 * FormActivity with their own data type, saved list position and request code.
	 */
	private void callProducts() {
		if(checkConnectedSection("products")){
			showConnectedProjectAlert();
			return;
		}
		Intent intent = new Intent(this, FormActivity.class);
		intent.putExtra("extra_id_project", App.getSelectedProjectId());
		intent.putExtra("extra_id_localization", mLoc.id);
		intent.putExtra("extra_id_report", idReport);
		intent.putExtra("extra_read_only", mSentVisit);
		intent.putExtra("extra_list_position", productsPos);
		intent.putExtra("extra_data_type", 3);
		startActivityForResult(intent, REQUEST_CODE_PRODUCTS);
	}

	private void callGratises() {
		if(checkConnectedSection("gratis")){
			showConnectedProjectAlert();
			return;
		}
		Intent intent = new Intent(this, FormActivity.class);
		intent.putExtra("extra_id_project", App.getSelectedProjectId());
		intent.putExtra("extra_id_localization", mLoc.id);
		intent.putExtra("extra_id_report", idReport);
		intent.putExtra("extra_read_only", mSentVisit);
		intent.putExtra("extra_list_position", gratisesPos);
		intent.putExtra("extra_data_type", 4);
		startActivityForResult(intent, REQUEST_CODE_GRATIS);
	}

	private void callPos() {
		if(checkConnectedSection("pos")){
			showConnectedProjectAlert();
			return;
		}
		Intent intent = new Intent(this, FormActivity.class);
		intent.putExtra("extra_id_project", App.getSelectedProjectId());
		intent.putExtra("extra_id_localization", mLoc.id);
		intent.putExtra("extra_id_report", idReport);
		intent.putExtra("extra_read_only", mSentVisit);
		intent.putExtra("extra_list_position", possPos);
		intent.putExtra("extra_data_type", 5);
		startActivityForResult(intent, REQUEST_CODE_POS);
	}

	/**
	 * Photos have no linked-project check; the empty collection string is passed as given.
	 */
	private void callPhotos() {
		Intent intent = new Intent(this, Photos2Activity.class);
		intent.putExtra("extra_id_project", App.getSelectedProjectId());
		intent.putExtra("extra_id_localization", mLoc.id);
		intent.putExtra("extra_id_report", idReport);
		intent.putExtra("extra_collection", "");
		intent.putExtra("extra_read_only", mSentVisit);
		startActivityForResult(intent, REQUEST_CODE_PHOTOS);
	}


	/**
	 * Substring match, so "order" also matches an entry "orders"; entries of one character or less
	 * are ignored.
	 */
	private boolean checkConnectedSection(String section){
		if(mConnectedProject > 0 ){
			for(String se : mConnectedSections){
				if(se != null && se.length() > 1){
					if(se.contains(section)){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Yes saves the visit with validation but without closing. On success it switches the selected
	 * project, flags projects for update, returns must_quit to the caller, finishes, and starts a
	 * fresh visit screen for the same location and report under the linked project. A failed
	 * validation keeps the user here.
	 */
	private void showConnectedProjectAlert(){
		new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.open_connected_project).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(saveVisit(false, true)){

					App.setSelectedProject(mConnectedProject);
					Context context = App.getInstance();
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("PROJECTS_NEED_UPDATE", true);
					editor.commit();

					Intent intent = new Intent();
					intent.putExtra("must_quit", true);
					setResult(RESULT_OK, intent);
					finish();

					Intent intentVisit = new Intent(VisitActivity.this, VisitActivity.class);
					intentVisit.putExtra(VisitActivity.LOC_ID, mLocId);
					intentVisit.putExtra(VisitActivity.IT_IS_NOT_PLANNED_VISIT, true);
					intentVisit.putExtra(VisitActivity.REPORT_ID, idReport);
					startActivity(intentVisit); 
				}
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Geo visits get no section buttons. Each section gets a button when available, or when the
	 * linked project lists it, in which case the button diverts there. Photos have no linked
	 * alternative.
	 */
	private void createAllButtons() {
		Project proj = App.getSelectedProject();

		ArrayList<Button> buttons = new ArrayList<Button>();

		// Reused below as the loop index.
		int i = 1;

		if(mLoadedVisit == null || mLoadedVisit.is_geo == 0){
			if (questionaireTabAvailable) {
				Button button = createButton(R.string.bt_questionaire);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callQuestionaire();
					}
				});
				buttons.add(button);
			}
			else if(mConnectedProject > 0 ){
				for(String se : mConnectedSections){
					if(se != null && se.length() > 1){
						if(se.contains("report")){
							Button button = createButton(R.string.bt_questionaire);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									callQuestionaire();
								}
							});
							buttons.add(button);
							break;
						}
					}
				}
			}

			if (productsTabAvailable) {
				Button button = createButton(App.getSelectedProject().options.productsName);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callProducts();
					}
				});
				buttons.add(button);
			}
			else if(mConnectedProject > 0 ){
				for(String se : mConnectedSections){
					if(se != null && se.length() > 1){
						if(se.contains("products")){
							Button button = createButton(App.getSelectedProject().options.productsName);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									callProducts();
								}
							});
							buttons.add(button);
							break;
						}
					}
				}
			}
			if (gratisTabAvailable) {
				Button button = createButton(R.string.bt_gratises);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callGratises();
					}
				});
				buttons.add(button);
			}
			else if(mConnectedProject > 0 ){
				for(String se : mConnectedSections){
					if(se != null && se.length() > 1){
						if(se.contains("gratis")){
							Button button = createButton(R.string.bt_gratises);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									callGratises();
								}
							});
							buttons.add(button);
							break;
						}
					}
				}
			}
			if (posTabAvailable) {
				Button button = createButton(R.string.bt_pos);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callPos();
					}
				});
				buttons.add(button);
			}
			else if(mConnectedProject > 0 ){
				for(String se : mConnectedSections){
					if(se != null && se.length() > 1){
						if(se.contains("pos")){
							Button button = createButton(R.string.bt_pos);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									callPos();
								}
							});
							buttons.add(button);
							break;
						}
					}
				}
			}
			if (photosTabAvailable) {
				Button button = createButton(R.string.bt_photos);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callPhotos();
					}
				});
				buttons.add(button);
			}
		}

		LinearLayout buttonLayout1 = (LinearLayout) findViewById(R.id.visitButtonGroup1);
		LinearLayout buttonLayout2 = (LinearLayout) findViewById(R.id.visitButtonGroup2);
		int maxButInRow = 0;

		// liczba przyciskow w pierwszym rzedzie, reszta trafia do drugiego
		if (buttons.size() <= 3)
			maxButInRow = buttons.size();
		else if (buttons.size() == 7)
			maxButInRow = 3;
		else if (buttons.size() == 6 && !proj.options.hasPhotos)
			maxButInRow = 3;
		else
			maxButInRow = buttons.size() / 2;

		for (i = 1; i <= buttons.size(); ++i) {
			Button button = buttons.get(i - 1);
			if (i <= maxButInRow) {
				// Integer weight 100 / n per row, for example 33 for three buttons, keeps buttons
				// in a row equal in width.
				button.setLayoutParams(new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.form_field_height), 100 / maxButInRow));
				buttonLayout1.addView(button);
			} else {
				button.setLayoutParams(new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.form_field_height), 100 / (buttons.size() - maxButInRow)));
				buttonLayout2.addView(button);
			}
		}
	}

	/**
	 * Walks the project's fields in order and appends a label and read-only value row for each
	 * known code, so the screen follows the project's field order. Unknown codes are ignored; a
	 * code without a Field definition is logged and sets mCreationError. Promotions are appended
	 * last.
	 */
	private void createAllShopFields() {
		for (ProjectField pf : App.getSelectedProject().fields) {
			Field f = mDb.getField(pf.code_name);

			if (f == null) {
				mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz.: W getFields brakuje pola, kt\u00f3re wyst\u0119puje w Project.fields: " +  pf.code_name);
				mCreationError = true;

			} else {
				if (pf.code_name.equals("nazwa_lokalizacji")) {
					mTVnazwa_lokalizacji = new TextView(this);
					mETnazwa_lokalizacji = new EditText(this);
					mETnazwa_lokalizacji.setText(mLoc.name);

					insertLongEditTextGroup(mTVnazwa_lokalizacji, mETnazwa_lokalizacji, f.name, pf.required);
				} 
				else if (pf.code_name.equals("numer_lokalizacji_klienta")) {
					mTVnumer_lokalizacji_klienta = new TextView(this);
					mETnumer_lokalizacji_klienta = new EditText(this);
					mETnumer_lokalizacji_klienta.setText(mLoc.client_localization_number);

					insertLongEditTextGroup(mTVnumer_lokalizacji_klienta, mETnumer_lokalizacji_klienta, f.name, pf.required);
				}
				else if (pf.code_name.equals("adres_numer_domu")) {
					mTVadres_numer_domu = new TextView(this);
					mETadres_numer_domu = new EditText(this);
					if (mLoc.street_no != null)
						mETadres_numer_domu.setText(mLoc.street_no + ((mLoc.flat_no==null || mLoc.flat_no.length()==0) ? "" : "  /  " + mLoc.flat_no));

					insertShortEditTextGroup(mTVadres_numer_domu, mETadres_numer_domu, f.name, pf.required);
				}
				else if (pf.code_name.equals("opis_lokalizacji")) {
					mTVopis = new TextView(this);
					mETopis = new EditText(this);
					mETopis.setText(mLoc.description);

					insertLongEditTextGroup(mTVopis, mETopis, f.name, pf.required);
				}
				else if (pf.code_name.equals("kategoria_lokalizacji")) {
					mTVkategoria_lokalizacji = new TextView(this);
					mETkategoria_lokalizacji = new EditText(this);
					mETkategoria_lokalizacji.setText(mLoc.localization_category);

					insertLongEditTextGroup(mTVkategoria_lokalizacji, mETkategoria_lokalizacji, f.name, pf.required);
				}
				else if (pf.code_name.equals("typ_lokalizacji")) {
					mTVtyp_lokalizacji = new TextView(this);
					mETtyp_lokalizacji = new EditText(this);
					mETtyp_lokalizacji.setText(mLoc.localization_type);

					insertLongEditTextGroup(mTVtyp_lokalizacji, mETtyp_lokalizacji, f.name, pf.required);
				}
				else if (pf.code_name.equals("siec")) {
					mTVsiec = new TextView(this);
					mETsiec = new EditText(this);
					mETsiec.setText(mLoc.network);

					insertLongEditTextGroup(mTVsiec, mETsiec, f.name, pf.required);
				}
				else if (pf.code_name.equals("notatka")) {
					mTVnotatka = new TextView(this);
					mETnotatka = new EditText(this);
					mETnotatka.setText(mLoc.note);

					insertLongEditTextGroup(mTVnotatka, mETnotatka, f.name, pf.required);
				}
				else if (pf.code_name.equals("wojewodztwo")) {
					mTVwojewodztwo = new TextView(this);
					mETwojewodztwo = new EditText(this);
					if (mLoc.province != null)
						mETwojewodztwo.setText(mLoc.province + ((mLoc.subprovince==null || mLoc.subprovince.length()==0) ? "" : " pow. " + mLoc.subprovince));

					insertLongEditTextGroup(mTVwojewodztwo, mETwojewodztwo, f.name, pf.required);
				}
				else if (pf.code_name.equals("region")) {
					mTVregion = new TextView(this);
					mETregion = new EditText(this);
					if (mLoc.region != null)
						mETregion.setText(mLoc.region + ((mLoc.subregion==null || mLoc.subregion.length()==0) ? "" : " " + mLoc.subregion));

					insertLongEditTextGroup(mTVregion, mETregion, f.name, pf.required);
				}
				else if (pf.code_name.equals("adres_ulica")) {
					mTVadres_ulica = new TextView(this);
					mETadres_ulica = new EditText(this);
					mETadres_ulica.setText(mLoc.street);

					insertLongEditTextGroup(mTVadres_ulica, mETadres_ulica, f.name, pf.required);
				}
				else if (pf.code_name.equals("nip")) {
					mTVnip = new TextView(this);
					mETnip = new EditText(this);
					mETnip.setText(mLoc.taxno);

					insertLongEditTextGroup(mTVnip, mETnip, f.name, pf.required);
				}
				else if (pf.code_name.equals("adres_miasto")) {
					mTVadres_miasto = new TextView(this);
					mETadres_miasto = new EditText(this);
					// Zip code is prefixed with a space only when present; otherwise just the
					// city.
					mETadres_miasto.setText(((mLoc.zipcode==null || mLoc.zipcode.length()==0) ? "" : mLoc.zipcode + " ") + mLoc.city);

					insertLongEditTextGroup(mTVadres_miasto, mETadres_miasto, f.name, pf.required);
				}
				else if (pf.code_name.equals("telefon")) {
					mTVtelefon = new TextView(this);
					mETtelefon = new EditText(this);
					mETtelefon.setText(mLoc.phone);

					insertShortEditTextGroup(mTVtelefon, mETtelefon, f.name, pf.required);
				}
				else if (pf.code_name.equals("email")) {
					mTVemail = new TextView(this);
					mETemail = new EditText(this);
					mETemail.setText(mLoc.email);

					insertLongEditTextGroup(mTVemail, mETemail, f.name, pf.required);
				}
				else if (pf.code_name.equals("osoba_kontaktowa")) {
					mTVosoba = new TextView(this);
					mETosoba = new EditText(this);
					mETosoba.setText(mLoc.contact_person);

					insertLongEditTextGroup(mTVosoba, mETosoba, f.name, pf.required);
				}
			}
		}

		insertPromoGroup();
	}

	/**
	 * The first row is a bold caption, added only when at least one promotion exists, followed by
	 * one boxed row per promo_text. The divider below is shown only when rows were added.
	 */
	private void insertPromoGroup(){
		ArrayList<String> promoTextArray = new ArrayList<String>();
		Cursor promos = mDb.getPromos(App.getSelectedProjectId(), mLoc.id_network);
		if(promos.moveToFirst()){
			promoTextArray.add(getString(R.string.promo_caption_in_visit));
			do{
				promoTextArray.add(promos.getString(promos.getColumnIndex("promo_text")));
			}while(promos.moveToNext());
		}

		for(int i = 0; i < promoTextArray.size(); i++){
			LinearLayout promosLinear = new LinearLayout(this);
			promosLinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			promosLinear.setOrientation(LinearLayout.HORIZONTAL);
			promosLinear.setGravity(Gravity.CENTER_VERTICAL);
			TextView tvPromo = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 40);
			params.setMargins(6,6,6,6);
			tvPromo.setLayoutParams(params);
			tvPromo.setPadding(12,8,12,8);
			tvPromo.setTextSize(16);
			tvPromo.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
			String promoText = promoTextArray.get(i);
			tvPromo.setText(promoText);
			promosLinear.addView(tvPromo);
			if(i == 0 ){
				tvPromo.setTypeface(null, Typeface.BOLD);
				tvPromo.setPadding(2, 16, 2, 16);
				tvPromo.setBackgroundColor(Color.TRANSPARENT);
			}else{
				tvPromo.setBackgroundDrawable(getResources().getDrawable(R.drawable.promo_box));
			}


			visitPromosLayout.addView(promosLinear);
		}

		if(promoTextArray.size() > 0){
			visitDividerAfterPromosView.setVisibility(View.VISIBLE);
		}else{
			visitDividerAfterPromosView.setVisibility(View.GONE);
		}
	}

	/**
	 * Row of left text, weight 60, right text, weight 30, then a delete icon or an empty spacer of
	 * the same width so rows align. Both texts use the left listener. The row's tag holds the
	 * position that click handlers read from the parent view to index the backing array.
	 */
	private LinearLayout createDocumentLineLayout(String lText, String rText, View.OnClickListener listenerLeft, View.OnClickListener listenerRight, int position){
		LinearLayout documentsLine = new LinearLayout(this);
		LinearLayout.LayoutParams layLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.form_field_height));
		layLine.setMargins(0, (int) getResources().getDimension(R.dimen.five_dip), 0, 0);
		documentsLine.setLayoutParams(layLine);
		documentsLine.setOrientation(LinearLayout.HORIZONTAL);

		TextView lineText = new TextView(this);
		LinearLayout.LayoutParams layWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 60);
		lineText.setLayoutParams(layWidth);
		lineText.setGravity(Gravity.CENTER_VERTICAL);
		lineText.setPadding((int) getResources().getDimension(R.dimen.five_dip) * 2, 0, 0,0);
		lineText.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		lineText.setBackgroundColor(mRes.getColor(R.color.color_main_list_group_background));
		lineText.setText(lText);
		lineText.setClickable(true);
		lineText.setOnClickListener(listenerLeft);

		documentsLine.addView(lineText);

		TextView rightText = new TextView(this);
		layWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 30);
		rightText.setLayoutParams(layWidth);
		rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		rightText.setPadding(0, 0, (int) getResources().getDimension(R.dimen.five_dip) * 2,0);
		rightText.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		rightText.setBackgroundColor(mRes.getColor(R.color.color_main_list_group_background));
		rightText.setText(rText);
		rightText.setClickable(true);
		rightText.setOnClickListener(listenerLeft);

		documentsLine.addView(rightText);
		if(listenerRight != null){
			ImageView imgDelete = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.form_field_height),(int)getResources().getDimension(R.dimen.form_field_height));
			params.gravity = Gravity.RIGHT;
			imgDelete.setLayoutParams(params);
			Drawable deleteImg = mRes.getDrawable(R.drawable.delete);
			imgDelete.setImageDrawable(deleteImg);
			imgDelete.setScaleType(ImageView.ScaleType.FIT_XY);
			imgDelete.setOnClickListener(listenerRight);
			documentsLine.addView(imgDelete);
		}else{
			View dummyView= new View(this);
			dummyView.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.form_field_height), 0));
			documentsLine.addView(dummyView);
		}

		documentsLine.setTag(position);
		return documentsLine;
	}

	/**
	 * Rebuilds the rows from the database each time. Delete is offered only when the visit is not
	 * sent and the document carries the last number of its type, so only the newest document of
	 * each type can be deleted. Gratis and POS WZ rows follow with positions after the documents.
	 */
	private void listDocuments(){
		mDocs = mDb.getDocuments(App.getSelectedProjectId(), mLocId);

		mVisitDocumentsGroupInnerLay.removeAllViews();
		int docPos = 0;
		for(Document doc : mDocs){
			View.OnClickListener deleteDoc = null;
			if(!mSentVisit){
				if(doc.number == mDb.getLastDocNo(doc.receipt)){
					deleteDoc = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag set in createDocumentLineLayout must be an Integer matching
							// an index in mDocs.
							int pos = (Integer)((View)v.getParent()).getTag();
							tryDeleteDocument(pos);
						}
					};
				}
			}

			View.OnClickListener editDoc = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)((View)v.getParent()).getTag();
					editDocument(pos);
				}
			};

			LinearLayout documentsLine = createDocumentLineLayout(doc.numberFull, 
					doc.grossAmount + "PLN", editDoc, deleteDoc, docPos);
			mVisitDocumentsGroupInnerLay.addView(documentsLine);
			docPos++;
		}
		View.OnClickListener deleteGratis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteGratisPosWz(WZ_TYPE_GRATIS);
			}
		};
		// WZ rows open their section on click and delete through deleteGratisPosWz instead of
		// using the tag.
		if(hasGratisWzPrinted()){
			LinearLayout documentsLine = createDocumentLineLayout(visitGratisWzNumberFull, 
					"", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callGratises();
				}
			}, deleteGratis, docPos);
			mVisitDocumentsGroupInnerLay.addView(documentsLine);
			docPos++;
		}
		
		View.OnClickListener deletePos = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteGratisPosWz(WZ_TYPE_POS);
			}
		};
		
		if(hasPosWzPrinted()){
			LinearLayout documentsLine = createDocumentLineLayout(visitPosWzNumberFull, 
					"", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callPos();
				}
			}, deletePos, docPos);
			mVisitDocumentsGroupInnerLay.addView(documentsLine);
		}
	}
	
	/**
	 * Indexes mDocs, so it relies on the array matching the rows currently shown.
	 */
	private void editDocument(int pos){
		Intent i = new Intent(this, DocumentActivity.class);
		i.putExtra(LOC_ID, mLocId);
		i.putExtra("document_type", mDocs[pos].receipt);
		i.putExtra("doc_no", mDocs[pos].number);
		i.putExtra(SENT_VISIT, mSentVisit);
		startActivityForResult(i, REQUEST_CODE_NEW_DOCUMENT);
	}

	private void tryDeleteDocument(final int pPos) {

		// Status 1 selects the warning for a printed document.
		new AlertDialog.Builder(this).setCancelable(true).setMessage(mDocs[pPos].status==1? R.string.are_you_sure_delete_doc_printed : R.string.are_you_sure_delete_doc).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				deleteDocument(pPos);

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	private void deleteDocument(int pPos) {

		// A return of 1 means one document removed; anything else is reported and logged with its
		// type and number. The list is rebuilt either way.
		if (mDb.deleteDocument(mDocs[pPos].receipt, mDocs[pPos].number) == 1) {
			displayDialog(mRes.getString(R.string.document_deleted));
		} else {
			displayDialog(mRes.getString(R.string.problem_deleting_document));
			mDb.logErr(mRes.getString(R.string.problem_deleting_document)
					+ ((mDocs[pPos].receipt == 1) ? ". Paragon " : ". Faktura/WZ ")
					+ " nr. " + mDocs[pPos].number);
		}
		listDocuments();
	}

	/**
	 * Deleting the entered quantities makes the WZ handler find none, which clears the number so
	 * the rebuilt list drops the row.
	 */
	private void deleteGratisPosWz(final int wzType) {

		new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.are_you_sure_delete_doc)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (wzType == WZ_TYPE_GRATIS){
					mDb.deleteGratisEnteredQties(App.getSelectedProjectId(), mLocId);
					handleGratisWzSave();
					mChanges = true;
					listDocuments();
					displayDialog(mRes.getString(R.string.document_deleted));
				}
				else if (wzType == WZ_TYPE_POS){
					mDb.deletePosEnteredQties(App.getSelectedProjectId(), mLocId);
					handlePosWzSave();
					mChanges = true;
					listDocuments();
					displayDialog(mRes.getString(R.string.document_deleted));
				}
				else{
					displayDialog(mRes.getString(R.string.problem_deleting_document));
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * History shows only when payment history is enabled, the location exists beyond this app and
	 * the project has documents or orders. The header names sales, orders or both. An unsynced
	 * location shows a download action and no rows.
	 */
	public void updateHistoryGroupView() {
		ProjectOptions ppo = App.getSelectedProject().options;
		boolean hasDocuments = ppo.hasDocuments();
		boolean hasOrders = ppo.hasOrders;

		boolean visibility = ppo.paymentsHistory & !mLoc.existsOnlyInApp()
				& (hasDocuments | hasOrders);

		if (!visibility) {
			mVisitHistoryGroup.setVisibility(View.GONE);
			return;
		}
		mVisitHistoryGroup.setVisibility(View.VISIBLE);

		TextView historyUpcase = (TextView) findViewById(R.id.visitTVHistory);
		if (hasDocuments && !hasOrders)
			historyUpcase.setText(R.string.history_sales_upcase);
		else if (!hasDocuments && hasOrders)
			historyUpcase.setText(R.string.history_orders_upcase);
		else
			historyUpcase.setText(R.string.history_upcase);

		if (!mLoc.history_synced)
			mRefreshHistoryTV.setText(R.string.history_download);
		else {
			mRefreshHistoryTV.setText(R.string.history_refresh);
			listPastItems();
		}
	}

	/**
	 * Position restarts at 0 for orders, so each tag indexes pastOrders rather than continuing
	 * after the documents.
	 */
	private void listPastItems(){
		final PastDocument[] pastDocs = mDb.getPastDocuments(App.getSelectedProjectId(), mLocId);
		final PastOrder[] pastOrders = mDb.getPastOrders(App.getSelectedProjectId(), mLocId);
		mVisitPastDocumentsGroupInnerLay.removeAllViews();
		int docPos = 0;
		for(PastDocument doc : pastDocs){
			View.OnClickListener documentDetail = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)((View)v.getParent()).getTag();
					PastDocument document = pastDocs[pos];
					viewPastDocument(document.receipt, document.number_full);
				}
			};

			LinearLayout documentsLine = createPastDocumentLineLayout(doc.number_full, 
					doc.gross_amount + "PLN", documentDetail, docPos);
			mVisitPastDocumentsGroupInnerLay.addView(documentsLine);
			docPos++;
		}
		mVisitPastOrdersGroupInnerLay.removeAllViews();
		docPos = 0;
		for(final PastOrder order : pastOrders){
			View.OnClickListener orderDetail = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)((View)v.getParent()).getTag();
					PastOrder orderI = pastOrders[pos];
					viewPastOrder(orderI.order_number);
				}
			};
			// Order dates are shown as day-month-year with a four-digit year.
			java.text.DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			String dateMsg = formatter.format(new Date(order.order_date));
			LinearLayout documentsLine = createOrderLineLayout(order.order_company, 
					dateMsg, orderDetail, null, docPos);
			mVisitPastDocumentsGroupInnerLay.addView(documentsLine);
			docPos++;
		}
	}

	private void viewPastDocument(int pReceipt, String pDocumentNo)
	{
		Intent intent = new Intent(this, PastDocumentActivity.class);
		intent.putExtra("receipt", pReceipt);
		intent.putExtra("full_number", pDocumentNo);
		startActivity(intent);

	}

	private void viewPastOrder(String pNumber) {
		Intent intent = new Intent(this, PastOrderActivity.class);
		intent.putExtra(PastOrderActivity.ORDER_NUMBER, pNumber);
		startActivity(intent);
	}

	/**
	 * Same row as createDocumentLineLayout without a delete action; the spacer keeps alignment
	 * with rows that have one.
	 */
	private LinearLayout createPastDocumentLineLayout(String lText, String rText, View.OnClickListener listenerLeft, int position){
		LinearLayout documentsLine = new LinearLayout(this);
		LinearLayout.LayoutParams layLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.form_field_height));
		layLine.setMargins(0, (int) getResources().getDimension(R.dimen.five_dip), 0, 0);
		documentsLine.setLayoutParams(layLine);
		documentsLine.setOrientation(LinearLayout.HORIZONTAL);

		TextView lineText = new TextView(this);
		LinearLayout.LayoutParams layWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 60);
		lineText.setLayoutParams(layWidth);
		lineText.setGravity(Gravity.CENTER_VERTICAL);
		lineText.setPadding((int) getResources().getDimension(R.dimen.five_dip) * 2, 0, 0,0);
		lineText.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		lineText.setBackgroundColor(mRes.getColor(R.color.color_main_list_group_background));
		lineText.setText(lText);
		lineText.setClickable(true);
		lineText.setOnClickListener(listenerLeft);
		documentsLine.addView(lineText);

		TextView rightText = new TextView(this);
		layWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 30);
		rightText.setLayoutParams(layWidth);
		rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		rightText.setPadding(0, 0, (int) getResources().getDimension(R.dimen.five_dip) * 2,0);
		rightText.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		rightText.setBackgroundColor(mRes.getColor(R.color.color_main_list_group_background));
		rightText.setText(rText);
		rightText.setClickable(true);
		rightText.setOnClickListener(listenerLeft);
		documentsLine.addView(rightText);
		
		View dummyView= new View(this);
		dummyView.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.form_field_height), 0));
		documentsLine.addView(dummyView);

		documentsLine.setTag(position);
		return documentsLine;
	}

	public void callHistorySync() {

		Intent i = new Intent(VisitActivity.this, HistorySyncActivity.class);
		i.putExtra("id_proj", App.getSelectedProjectId());
		i.putExtra("id_loc", mLocId);
		startActivityForResult(i, REQUEST_CODE_HISTORY_SYNC);
	}

	public void onHistoryRefreshClicked(View v) {
		callHistorySync();
	}

	/**
	 * Right text is optional and not clickable here, unlike document rows.
	 */
	private LinearLayout createOrderLineLayout(String lText, String rText, View.OnClickListener listenerLeft, View.OnClickListener listenerRight, int position){
		LinearLayout documentsLine = new LinearLayout(this);
		LinearLayout.LayoutParams layLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.form_field_height));
		layLine.setMargins(0, (int) getResources().getDimension(R.dimen.five_dip), 0, 0);
		documentsLine.setLayoutParams(layLine);
		documentsLine.setOrientation(LinearLayout.HORIZONTAL);

		TextView lineText = new TextView(this);
		LinearLayout.LayoutParams layWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 60);
		lineText.setLayoutParams(layWidth);
		lineText.setGravity(Gravity.CENTER_VERTICAL);
		lineText.setPadding((int) getResources().getDimension(R.dimen.five_dip) * 2, 0, 0,0);
		lineText.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		lineText.setBackgroundColor(mRes.getColor(R.color.color_main_list_group_background));
		lineText.setText(lText);
		lineText.setClickable(true);
		lineText.setOnClickListener(listenerLeft);
		documentsLine.addView(lineText);

		if(rText != null){
			TextView rightText = new TextView(this);
			layWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 30);
			rightText.setLayoutParams(layWidth);
			rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			rightText.setPadding(0, 0, (int) getResources().getDimension(R.dimen.five_dip) * 2,0);
			rightText.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
			rightText.setBackgroundColor(mRes.getColor(R.color.color_main_list_group_background));
			rightText.setText(rText);
			documentsLine.addView(rightText);
		}

		if(listenerRight != null){
			ImageView imgDelete = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.form_field_height),(int)getResources().getDimension(R.dimen.form_field_height));
			params.gravity = Gravity.RIGHT;
			imgDelete.setLayoutParams(params);
			Drawable deleteImg = mRes.getDrawable(R.drawable.delete);
			imgDelete.setImageDrawable(deleteImg);
			imgDelete.setScaleType(ImageView.ScaleType.FIT_XY);
			imgDelete.setOnClickListener(listenerRight);
			documentsLine.addView(imgDelete);
		}else{
			View dummyView= new View(this);
			dummyView.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.form_field_height), 0));
			documentsLine.addView(dummyView);
		}

		documentsLine.setTag(position);
		return documentsLine;
	}

	/**
	 * Every order can be deleted while the visit is not sent. Orders without a distributor, id 0,
	 * get a fixed label.
	 */
	private void listOrders(){
		mOrders = mDb.getVisitOrders(App.getSelectedProjectId(), mLocId);

		mVisitOrdersGroupInnerLay.removeAllViews();
		int docPos = 0;
		for(Order doc : mOrders){
			View.OnClickListener deleteOrder = null;
			if(!mSentVisit){
				deleteOrder = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer)((View)v.getParent()).getTag();
						tryDeleteOrder(pos);
					}
				};
			}

			View.OnClickListener editOrder = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)((View)v.getParent()).getTag();
					editOrder(pos);
				}
			};

			LinearLayout documentsLine = createOrderLineLayout(doc.distributorId != 0 ? doc.distributorName : getString(R.string.order_wo_distributor), 
					null, editOrder, deleteOrder, docPos);
			mVisitOrdersGroupInnerLay.addView(documentsLine);
			docPos++;
		}
	}

	private void editOrder(int pos){
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra(OrderActivity.EXTRA_PROJECT_ID, App.getSelectedProjectId());
		intent.putExtra(OrderActivity.EXTRA_LOCALIZATION_ID, mLoc.id);
		intent.putExtra(OrderActivity.EXTRA_READ_ONLY, mSentVisit);
		intent.putExtra(OrderActivity.EXTRA_ORDER_ID, mOrders[pos].orderId);
		startActivityForResult(intent, REQUEST_CODE_ORDER);
	}

	private void tryDeleteOrder(final int pPos) {

		new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.are_you_sure_delete_order).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				deleteOrder(pPos);

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Deletes without checking a result, then rebuilds the rows.
	 */
	private void deleteOrder(int pPos){
		Order order = mOrders[pPos];
		mDb.deleteOrder(order.orderId);
		listOrders();
	}

	/**
	 * Label weight 25 and value weight 75. The value is disabled and not focusable, because shop
	 * data is edited only through the location editor.
	 */
	private void insertLongEditTextGroup(TextView pTextView, EditText pEditText, String pFieldName, boolean pMandatory) {
		LinearLayout mLLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLayout.setLayoutParams(lp);
		mLLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLLayout.setGravity(Gravity.CENTER_VERTICAL);

		pTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));
		pTextView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		pTextView.setText(pFieldName);

		if (pMandatory) {
			pTextView.setTypeface(null, Typeface.BOLD);
			pTextView.setTextColor(mRes.getColor(R.color.color_visit_required_text));
		}

		pEditText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 75));
		pEditText.setEnabled(false);
		pEditText.setFocusable(false);
		pEditText.setFocusableInTouchMode(false);

		mLLayout.addView(pTextView);
		mLLayout.addView(pEditText);

		mInnerLayout.addView(mLLayout);

	}

	/**
	 * Label 25, empty spacer 25, value 50 at the fixed field height, for short values such as
	 * house number and phone.
	 */
	private void insertShortEditTextGroup(TextView pTextView, EditText pEditText, String pFieldName, boolean pMandatory) {
		LinearLayout mLLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLayout.setLayoutParams(lp);
		mLLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLLayout.setGravity(Gravity.CENTER_VERTICAL);

		pTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));
		pTextView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		pTextView.setText(pFieldName);

		if (pMandatory) {
			pTextView.setTypeface(null, Typeface.BOLD);
			pTextView.setTextColor(mRes.getColor(R.color.color_visit_required_text));
		}

		View dummyView= new View(this);
		dummyView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));

		pEditText.setLayoutParams(new LinearLayout.LayoutParams(0, (int)getResources().getDimension(R.dimen.form_field_height), 50));
		pEditText.setEnabled(false);
		pEditText.setFocusable(false);
		pEditText.setFocusableInTouchMode(false);

		mLLayout.addView(pTextView);
		mLLayout.addView(dummyView);
		mLLayout.addView(pEditText);

		mInnerLayout.addView(mLLayout);
	}

	/**
	 * Logs only non-empty text. The dialog cannot be cancelled and OK closes the screen, so every
	 * caller effectively ends the visit.
	 */
	private void dataError(String pText) {

		if (pText != null && pText.length() > 0)
			mDb.logErr("Okno wizyty: " + pText);

		new AlertDialog.Builder(this).setCancelable(false).setMessage(mRes.getString(R.string.data_error_contact_admin)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).create().show();

	}

	private void displayDialog(String messageText) {

		new AlertDialog.Builder(this).setCancelable(false).setMessage(messageText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Its only button closes the dialog and keeps the user on the screen to complete the listed
	 * sections.
	 */
	private void displayNotValidatedDialog(String messageText) {

		new AlertDialog.Builder(this).setCancelable(false).setMessage(messageText)
		.setPositiveButton(R.string.back_to_survey, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Returns false and persists nothing when validation fails or a write throws. Otherwise it
	 * loads or creates the report, copies all screen state into it, writes both forms and the
	 * report, then hands closing to finishingSaving, possibly after a print prompt.
	 */
	private boolean saveVisit(boolean pExit, boolean pValidate) {

		// Negative location ids belong to locations created in this app; they are marked as used.
		if (mLocId < 0)
			mDb.setNewLocalizationUsed(mLocId, true);

		boolean newVisit = false;

		VisitReport visitReport = null;
		if(idReport == 0){
			visitReport = mDb.getNormalVisitReport(App.getSelectedProjectId(), mLocId);
		}
		else{
			visitReport = mDb.getVisitReport(App.getSelectedProjectId(), mLocId, idReport);
		}

		// A new report gets the next free negative id and done status, dated from the two
		// calendars.
		if (visitReport == null) {
			newVisit = true;
			int minVisitId = mDb.getMinimalVisitId() - 1;
			visitReport = new VisitReport(App.getSelectedProjectId(), mLocId, minVisitId, VisitReport.STATUS_DONE, mVisitDateCalendar.getTimeInMillis(), mCreationDateCalendar.getTimeInMillis());
		}
		else {
			// Planned or lower statuses become done with a fresh creation date and count as a new
			// visit.
			if (visitReport.status <= VisitReport.STATUS_PLANNED) {
				visitReport.status = VisitReport.STATUS_DONE;
				visitReport.creat_date = mCreationDateCalendar.getTimeInMillis();
				newVisit = true;
			}
			visitReport.visit_date = mVisitDateCalendar.getTimeInMillis();
		}

		// A new visit flags kilometre data for sending when any project has kilometres enabled.
		if (newVisit && mDb.hasAnyProjectKilometersEnabled()) {
			App.setShouldSendKm(true);
		}

		Context context = App.getInstance();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long readTime = pref.getLong("VISIT_OPEN_" + App.getSelectedProjectId() + "_" + mLocId, 0);
		Log.e("ta", "time read " + readTime + " visit " + visitReport.creat_date);

		// Moves creat_date back to the first-open time when that is earlier, for example 1000
		// instead of 5000.
		if(readTime > 0 && readTime < visitReport.creat_date){
			visitReport.creat_date = readTime;
		}
		Log.e("ta", "time read " + readTime + " visit " + visitReport.creat_date);


		// The start date and start position are set only once, on the first save.
		if(visitReport.start_date == 0){
			visitReport.start_date = visitReport.creat_date;
			saveStartGpsPosition(visitReport);
		}

		visitReport.wz_gratis_print_count = visitGratisWzPrintCount;
		visitReport.no_wz_gratis = visitGratisWzNumber;
		visitReport.no_wz_gratis_full = visitGratisWzNumberFull;

		visitReport.wz_pos_print_count = visitPosWzPrintCount;
		visitReport.no_wz_pos = visitPosWzNumber;
		visitReport.no_wz_pos_full = visitPosWzNumberFull;

		visitReport.recent_pos_questionare = questionarePos;
		visitReport.recent_pos_products = productsPos;
		visitReport.recent_pos_gratises = gratisesPos;
		visitReport.recent_pos_poss = possPos;

		visitReport.validated_questionare = questionareValid;
		visitReport.validated_products = productsValid;
		visitReport.validated_gratises = gratisesValid;
		visitReport.validated_poss = possValid;

		// A failed validation returns before anything is written. On success the edit time is set,
		// the end time and end position only once, and validated becomes true; saving without
		// validation always stores validated false.
		if (pValidate) {
			if (!validate(visitReport))
				return false;
			visitReport.edit_date = new GregorianCalendar().getTimeInMillis();
			if (visitReport.end_date == 0){
				visitReport.end_date = new GregorianCalendar().getTimeInMillis();
				saveEndGpsPosition(visitReport, null);
			}

			visitReport.validated = true;
		}
		else
			visitReport.validated = false;

		try {

			// Form write failures show the data-error dialog, which closes the screen, and abort
			// the save.
			if (formLocFragment != null) {
				Form form = formLocFragment.getForm();
				if (form != null) {
					FormWriter localizationFormWritter = new FormWriter(
							App.getSelectedProjectId(), mLocId);
					localizationFormWritter.writeForm(form, 2);
				}
			}

		} catch (Exception ex) {
			dataError("");

			return false;
		}
		try {
			if (mHasClosedLocQuestion) {
				Form form = formLocClosedFragment.getForm();
				FormWriter shopClosedFormWritter = new FormWriter(
						App.getSelectedProjectId(), mLocId);
				shopClosedFormWritter.writeForm(form, 1);
			}
		} catch (Exception ex) {
			dataError("");
			return false;
		}
		// Report write failure is logged with project, location and report ids and aborts the
		// save.
		try {
			mDb.insertUpdateVisitReport(visitReport);
		} catch (Exception ex) {
			dataError("Zapis wizyty (proj.:" + App.getSelectedProjectId() + " lokaliz.: " + mLocId + " wizyta: " + visitReport.id_report);

			return false;
		}

		mDb.log(LogEntry.TYPE_VISIT_SAVED, "p." + App.getSelectedProjectId() + ", l." + mLocId + " - " + mLoc.name);

		// First save of a new visit with printing enabled asks whether to print. finishingSaving
		// then runs from the dialog, after this method has already returned true.
		if (App.getSelectedProject().options.print_report && mLoadedVisit == null) {
			final VisitReport visitReportToPrint = visitReport;
			new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.report_audit_print_question).setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					printReportAudit(visitReportToPrint);

					finishingSaving(visitReportToPrint, pExit);
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finishingSaving(visitReportToPrint, pExit);
				}
			}).create().show();
		} else
			finishingSaving(visitReport, pExit);
		
		// Records that the start position was delivered for this report, which stops onResume from
		// asking again.
		if(App.getSelectedProject().options.forcedVisitLocation == 3 && !App.getDisableForceLoc() && mStartPositionProvided){
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(App.getSelectedProjectId() + "_" + mLocId + "_" + visitReport.id_report, true);
			edit.commit();
		}
		mSaved = true;

		return true;
	}

	/**
	 * Acts only when exiting. When location forcing is on through EnvParams or a mode above 1 and
	 * is not disabled, the visit was not validated before, and the end latitude or longitude is
	 * exactly 0.0, the report is stored unvalidated and an end position is requested. Its result
	 * branch then validates, stores and closes.
	 */
	private void finishingSaving(VisitReport visitReport, boolean pExit) {
		if (pExit == true) {
			int forcedLoc = App.getSelectedProject().options.forcedVisitLocation;

			if ((EnvParams.FORCED_VISIT_LOCATION || App.getSelectedProject().options.forcedVisitLocation>1) && !App.getDisableForceLoc()
					&& ((mLoadedVisit == null || mLoadedVisit.validated == false)  && ((0.0 == visitReport.end_lat) ||
							(0.0 == visitReport.end_lon)))) {

				visitReport.validated = false;
				mDb.insertUpdateVisitReport(visitReport);
				Intent intent = new Intent(this, LocationServiceActivity.class);
				intent.putExtra("wait_for_position", true);
				startActivityForResult(intent, REQUEST_END_POSITION);
				mSavedVisit = visitReport;
				return;
			}
			setResult(RESULT_OK);
			finish();
		}

	}

	/**
	 * Posts the start position to the server off the main thread. The background step returns the
	 * response body or an exception message, and onPostExecute parses it to decide whether the
	 * position counts as delivered.
	 */
	private class SendStartPosition extends AsyncTask<Location, Void, String> {

		ProgressDialog dialog;

		@Override
		protected String doInBackground(Location... pPosition) {

			Location position = pPosition[0];
			PositionVisitStart positionSaved = new PositionVisitStart();
			positionSaved.pos_lat = "" + position.getLatitude();
			positionSaved.pos_lon = "" + position.getLongitude();
			// Milliseconds become whole seconds, so 5500 ms becomes 5.
			positionSaved.timestamp = (int) ((position.getTime())/1000l);
			// Counts as GPS only when the provider name is "gps".
			positionSaved.from_gps = position.getProvider().equals("gps");
			positionSaved.pos_acc = position.getAccuracy();
			positionSaved.user_id = App.getLoginUser().id;
			positionSaved.id_proj = App.getSelectedProjectId();
			positionSaved.id_loc = mLocId;
			// The report id is computed when sending, one below the current minimum.
			positionSaved.id_report = mDb.getMinimalVisitId()-1;

			Gson gson = new Gson();

			// Request body with user id, a one-element JSON array and the session id when one
			// exists.
			String requestData = "user_id=" + App.getLoginUser().id
					+ "&data=[" + gson.toJson(positionSaved, PositionVisitStart.class) + "]";
			
			if(App.getSessionId() != null){
				requestData += "&session_id=" + App.getSessionId();
			}

			HttpURLConnection connection = null;

			String url = App.getUrlSet() + "?f=SaveGpsCheck";

			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				// Connect and read each time out after 30 seconds.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");

				OutputStream output = connection.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(output, StandardCharsets.UTF_8);
				osw.write(requestData);
				osw.close();
				output.close();


				int response = connection.getResponseCode();
				// A non-200 status throws and is caught below, so its message becomes the result
				// and then fails parsing as JSON.
				if (response != HttpURLConnection.HTTP_OK) {
					throw new HttpException("HTTP response code: " + response);
				}

				InputStream input = connection.getInputStream();
				Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
				StringBuilder sb = new StringBuilder();
				char tmp[] = new char[512];
				int length;

				// Reads 512 characters at a time until read returns -1.
				do {
					length = reader.read(tmp, 0, 512);
					if (length > 0)
						sb.append(tmp, 0, length);
				} while (length >= 0);

				String result = sb.toString();
				reader.close();
				input.close();

				return result;

			} catch (Exception e) {

				// The message becomes the result text; a null message parses to a null container,
				// which leads to the invalid-response dialog.
				return e.getMessage();

			} finally {

				if (connection != null )
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String pRsult) {

			dialog.dismiss();

			Gson gson = new Gson();
			ResponseContainer responseContainer = null;
			try {
				responseContainer = gson.fromJson(pRsult, ResponseContainer.class);
			} catch (JsonParseException e) {
				responseContainer = null;
			}

			// An unparsable or empty response, or a server error, shows a dialog and clears
			// mStartPositionProvided so onResume asks again; only a response without an error
			// keeps the flag set.
			if (responseContainer == null ||
					(responseContainer.response==null && responseContainer.error==null)) {
				new AlertDialog.Builder(VisitActivity.this).setMessage("Serwer zwrocil bledna odpowiedz: " + pRsult).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				mStartPositionProvided = false;

			}
			
			if(responseContainer != null && responseContainer.error != null){
				mStartPositionProvided = false;
				new AlertDialog.Builder(VisitActivity.this).setMessage("Serwer zwrocil error " + responseContainer.error.code + ": " + responseContainer.error.text).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled and is dismissed in onPostExecute.
			dialog = ProgressDialog.show(VisitActivity.this, getResources().getString(R.string.data_sending), getResources().getString(R.string.please_wait), true);
			dialog.setCancelable(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
	/**
	 * Prints the audit for the given report through the Bluetooth print screen.
	 */
	private void printReportAudit(VisitReport pVisitReport) {
		Intent intent = new Intent(this, PrintDocViaBluetoothActivity.class);
		intent.putExtra("doc_type", 5);
		intent.putExtra("doc_no", "REPORT-AUDIT");
		intent.putExtra("LOCATION_ID", mLocId);
		intent.putExtra("REPORT_ID", pVisitReport.id_report);
		startActivity(intent);
	}

	/**
	 * Returns true when the visit may be saved as validated. Hours are copied into the report as
	 * they are, empty becoming null, even when validation fails. When the closed-location question
	 * is answered yes, only that form is checked; otherwise the location form. Missing data there
	 * stops validation before the section checks. Sections are checked only for non-geo visits at
	 * open locations.
	 */
	private boolean validate(VisitReport pVisitReport) {

		boolean fNeedDataMissed = false;

		if (mStartHourField != null) {
			String startHour = mVisitETStartHour.getText().toString();
			if(startHour.equals(""))
				startHour = null;

			pVisitReport.start_hour = startHour;
			// Background is reset first so a row fixed since the last attempt loses its highlight.
			mVisitLLStartHour.setBackgroundColor(mRes.getColor(R.color.color_visit_background));
			if (startHour == null && mStartHourField.required) {
				fNeedDataMissed = true;
				mVisitLLStartHour.setBackgroundColor(mRes.getColor(R.color.color_visit_required_background));
			}
		}
		if (mEndHourField != null) {
			String endHour = mVisitETEndHour.getText().toString();
			if(endHour.equals(""))
				endHour = null;

			pVisitReport.end_hour = endHour;

			mVisitLLEndHour.setBackgroundColor(mRes.getColor(R.color.color_visit_background));
			if (endHour == null && mEndHourField.required) {
				fNeedDataMissed = true;
				mVisitLLEndHour.setBackgroundColor(mRes.getColor(R.color.color_visit_required_background));
			}
		}

		pVisitReport.id_project_pattern = App.getSelectedProject().options.projectPattern;

		boolean shopIsClosed = false;
		if (mHasClosedLocQuestion) {
			DBAdapter.ClosedShopQuestionInfo shopClosedQuestionInfo =
					mDb.getClosedShopQuestionId(App.getSelectedProjectId(), mLocId);
			QuestionBoolean shopClosedQuestion = (QuestionBoolean) formLocClosedFragment
					.getForm()
					.findQuestionById(shopClosedQuestionInfo.idClosedShopQuestion);
			Boolean result = shopClosedQuestion.getAnswer();
			shopIsClosed = result!=null && result.booleanValue();
		}
		if (shopIsClosed) {
			fNeedDataMissed = !formLocClosedFragment.getForm().isValid() || fNeedDataMissed;
			formLocClosedFragment.highlightInvalidData();
		}
		else if (formLocFragment!=null && formLocFragment.getForm()!=null) {
			fNeedDataMissed = !formLocFragment.getForm().isValid() || fNeedDataMissed;
			formLocFragment.highlightInvalidData();
		}

		if (fNeedDataMissed) {
			displayDialog(mRes.getString(R.string.enter_marked_data));

			return false;
		}

		fNeedDataMissed = false;

		// sekcje sprawdzane tylko dla wizyty niegeo przy otwartej lokalizacji
		boolean geoVisit = mLoadedVisit != null && mLoadedVisit.is_geo == 1;
		if (!geoVisit && !shopIsClosed) {

			StringBuilder strBuilder = new StringBuilder();

			Integer networkId = null;
			if (App.getSelectedProject().options.networkProject) {
				if (mLoc.id_network!=0)
					networkId = mLoc.id_network;
			}

			boolean questionaireUnevidenced = false;
			boolean productsUnevidenced = false;
			boolean posUnecidenced = false;
			boolean gratisesUnevidenced = false;

			if (mDb.getQuestionareQuestionsCount(App.getSelectedProjectId(), mLocId, 0)>0)
				questionaireUnevidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 4, networkId);

			productsUnevidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 1, networkId);
			posUnecidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 3, networkId);
			gratisesUnevidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 2, networkId);
			
			// Outside correction mode the unanswered checks are repeated with report 0, replacing
			// the values above.
			if(needUpdate == 0){
				if (mDb.getQuestionareQuestionsCount(App.getSelectedProjectId(), mLocId, 0)>0)
					questionaireUnevidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 0, 4, networkId, false);
				productsUnevidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 0, 1, networkId, false);
				posUnecidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 0, 3, networkId, false);
				gratisesUnevidenced = mDb.unansweredQuestionsExist(App.getSelectedProjectId(), mLocId, 0, 2, networkId, false);
			}
			
			// A section fails when available and either unanswered or explicitly marked invalid; a
			// null verdict alone does not fail it.
			if (questionaireTabAvailable && (questionaireUnevidenced || isFalse(questionareValid))){
				fNeedDataMissed = true;
				strBuilder.append(mRes.getString(R.string.e_questionaire)).append(", ");
			}
			if (productsTabAvailable &&
					(productsUnevidenced || isFalse(productsValid))) {
				fNeedDataMissed = true;
				strBuilder.append(App.getSelectedProject().options.productsName).append(", ");
			}
			if (posTabAvailable && (posUnecidenced || isFalse(possValid))){
				fNeedDataMissed = true;
				strBuilder.append(mRes.getString(R.string.e_pos)).append(", ");
			}
			if (gratisTabAvailable && (gratisesUnevidenced || isFalse(gratisesValid))){
				fNeedDataMissed = true;
				strBuilder.append(mRes.getString(R.string.e_gratises)).append(", ");
			}
			
			int minPhotos = App.getSelectedProject().options.minPhotos;
			// Photos fail when fewer than minPhotos exist for this report, for example two of
			// three.
			if (photosTabAvailable && minPhotos > 0) {
				Cursor c = mDb.getPhotos(App.getSelectedProjectId(), mLocId, "", idReport);
				int photosAmount = c.getCount();
				c.close();

				if (photosAmount<minPhotos) {
					fNeedDataMissed = true;
					strBuilder.append(mRes.getString(R.string.e_photos)).append(", ");
				}
			}

			if (strBuilder.length()!=0) {

				// Strips the trailing ", ", so "A, B, " becomes "A, B".
				strBuilder.delete(strBuilder.length()-2, strBuilder.length());

				displayNotValidatedDialog(String.format(mRes.getString(R.string.missing_data_in_sections_fill_in_section), strBuilder.toString()));
			}
		}

		return !fNeedDataMissed;
	}

	/**
	 * Null and TRUE give false; only an explicit FALSE gives true.
	 */
	private boolean isFalse(Boolean boolExtracted) {
		if (boolExtracted == null)
			return false;

		return boolExtracted==false;
	}

	/**
	 * Uses the location captured in onCreate; nothing is written when none was known. Any non-null
	 * provider other than "network" counts as GPS.
	 */
	private void saveStartGpsPosition(VisitReport pVisitReport) {
		if (locationSavedOnActivityCreate != null) {

			pVisitReport.start_lat = locationSavedOnActivityCreate.getLatitude();
			pVisitReport.start_lon = locationSavedOnActivityCreate.getLongitude();
			pVisitReport.start_acc = locationSavedOnActivityCreate.getAccuracy();
			pVisitReport.start_timestamp = (locationSavedOnActivityCreate.getTime())/1000l;

			String provider = locationSavedOnActivityCreate.getProvider();
			pVisitReport.start_from_gps = provider!=null && !provider.equals("network");
		}
	}

	/**
	 * Falls back to the last known location. When none exists the end coordinates stay 0.0, which
	 * finishingSaving treats as missing.
	 */
	private void saveEndGpsPosition(VisitReport pVisitReport, Location pLocation) {

		if (pLocation == null)
			pLocation = App.getLastLocation();

		if (pLocation != null) {

			pVisitReport.end_lat = pLocation.getLatitude();
			pVisitReport.end_lon = pLocation.getLongitude();
			pVisitReport.end_acc = pLocation.getAccuracy();
			pVisitReport.end_timestamp = (pLocation.getTime())/1000l;

			String provider = pLocation.getProvider();
			pVisitReport.end_from_gps = provider!=null && !provider.equals("network");
		}
	}

	/**
	 * Deletes by project and location only for sections whose data was saved this session.
	 */
	private void deleteSavedData() {
		if (mSavedQuestionaire)
			mDb.deleteGeneralAnswers(App.getSelectedProjectId(), mLoc.id);
		if (mSavedOrders)
			mDb.deleteOrders(App.getSelectedProjectId(), mLoc.id);
		if (mSavedProducts)
			mDb.deleteProductAnswers(App.getSelectedProjectId(), mLoc.id);
		if (mSavedGratis)
			mDb.deleteGratisAnswers(App.getSelectedProjectId(), mLoc.id);
		if (mSavedPos)
			mDb.deletePosAnswers(App.getSelectedProjectId(), mLoc.id);
		if (mSavedPhotos)
			mDb.deletePhotos(App.getSelectedProjectId(), mLoc.id);
		if (mSavedDocuments)
			mDb.deleteDocuments(App.getSelectedProjectId(), mLoc.id);
	}

	/**
	 * Counts use idReport only for a report to correct, and 0 otherwise. Products need items,
	 * product questions enabled and, when orders or invoices exist, product questions in the
	 * database. Gratis and POS each need a non-empty list and initial answers. Photos follow the
	 * project option.
	 */
	private void determineTabsAvailability() {
		Project proj = App.getSelectedProject();
		Localization loc = mLoc;
		int questionnaireQc = 0;

		int numReport = idReport;
		
		if(needUpdate == 0){
			numReport = 0;
		}
		
		// questionnaire
		if (proj.options.hasGeneralQuestions)
			questionnaireQc = mDb.getQuestionareQuestionsCount(App.getSelectedProjectId(), loc.id, numReport);
		else
			questionnaireQc = 0;
		questionaireTabAvailable = questionnaireQc > 0;
		// products
		Integer networkId = (proj.options.networkProject && mLoc.id_network!=0) ? mLoc.id_network : null;
		int productsCount = mDb.getProductsCount(App.getSelectedProjectId(), mLoc.id, networkId, numReport);
		boolean hasProducts = proj.options.products.hasItems ? productsCount>0 : false;
		boolean hasQuestions = proj.options.products.hasQuestions;
		boolean hasOrders = proj.options.hasOrders | proj.options.hasInvoices;
		boolean productQuestions = mDb.productQuestionsExist(App.getSelectedProjectId());
		productsTabAvailable = hasProducts && hasQuestions && (hasOrders ? productQuestions : true);
		// gratis
		Cursor c = mDb.getGratisList(proj, loc, numReport);
		int availableGratises = c.getCount();
		c.close();
		c = mDb.getQuestionsWithInitialAnswers(proj, loc, (byte) 2, numReport);
		int productsInitAnswersGratis = c.getCount();
		c.close();
		gratisTabAvailable = availableGratises>0 && productsInitAnswersGratis>0;
		// pos
		c = mDb.getPosList(proj, loc, numReport);
		int availableWyposazenie = c.getCount();
		c.close();
		c = mDb.getQuestionsWithInitialAnswers(proj, loc, (byte) 3, numReport);
		int productsInitAnswersPos = c.getCount();
		c.close();
		posTabAvailable = availableWyposazenie>0 && productsInitAnswersPos>0;

		photosTabAvailable = proj.options.hasPhotos;
	}
	
	/**
	 * Supplies the visit screen layout resource.
	 */
	@Override
	public int getContentView() {
		return R.layout.activity_visit;
	}


}
