/*
 * Shows a form, inside a dialog that the back key and outside taps can't close, for creating a new
 * location record or editing an existing one. The rows are built at runtime from the selected
 * project's field list. onCreate picks edit or create mode from the LOC_ID extra and collects the
 * other projects that allow new locations. It then calls createAllFields, whose insert*Group
 * helpers add one row per field while the widget and its required flag are kept in fields.
 * saveLocalization copies the widget values into the shared mLoc, checks the required fields and
 * then the postcode, tax number, email and phone formats; any failure rebuilds the form with
 * highlighting on. On success the record is written for the selected project, copied into projects
 * that already hold it, and created in any extra projects the user ticked.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.env.EnvParams;
import com.lorlavio.sfa.validator.Nip;
import com.lorlavio.ui.EditTextPostcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

/**
 * The activity shows only an empty layout; every visible control lives in mDialog, so closing the
 * form always means dismissing mDialog and calling finish.
 */
public class NewLocalizationDialogActivity extends Activity {
	/**
	 * Intent extra key for the id of the location to edit; when the extra is absent or 0, a new
	 * location is created.
	 */
	public static String LOC_ID = "loc_id";
	/**
	 * Intent extra key for a boolean that opens the form with empty required rows already
	 * highlighted, as after a save that stopped on missing data.
	 */
	public static String MARK_INVALID_DATA = "mark_invalid_data";

	/**
	 * Set by createAllFields when a project field has no Field definition in the database;
	 * onCreate then shows the data-error dialog, which ends the activity.
	 */
	private boolean mCreationError;

	/**
	 * Holds one horizontal row per built field; reloadLayoutDisplayMissingDataDialog empties and
	 * refills it after every failed save.
	 */
	private LinearLayout mInnerLayout;
	private AlertDialog mDialog;
	/**
	 * While true, the insert*Group helpers paint the background of a required row that is empty
	 * (for the tax number, also when Nip.isValid rejects it). It starts from the intent extra and
	 * is forced on by every failed save.
	 */
	private boolean mMarkInvalidData;
	/**
	 * True when a non-zero LOC_ID was passed. It lets project-disabled fields be locked, changes
	 * the title and button texts, skips the unsaved-data prompt and makes saving push the changes
	 * to other projects.
	 */
	private boolean mItIsEdit;
	private Resources mRes;
	private DBAdapter mDb;
	/**
	 * The record being edited or built. The town focus listener and town dialogs write id_city and
	 * city into it, and saveLocalization fills all other fields from the widgets before any check
	 * runs.
	 */
	private Localization mLoc;
	/**
	 * Position in mSimilarTowns picked in the single-choice list; it is reset to 0 each time that
	 * list opens.
	 */
	private int mSelectedSimilarTownIndex;

	/**
	 * Towns found by the last prefix search in displayTownDoesNotExistsDialog; useNewlySetTown
	 * reads the chosen one from here.
	 */
	private BasicEntity [] mSimilarTowns;

	/**
	 * Ids of the projects that already hold this location: read from the database in edit mode,
	 * and only the selected project for a new one. It feeds the projects label, hides those
	 * projects from the extra list and drives the edit propagation on save.
	 */
	private int [] mProjectsWithLocalization;
		
	/**
	 * Every widget stays null unless the project's field list has its code name. Most code
	 * null-checks them, but name and city are read directly because onCreate demands both.
	 */
	private EditText mETnazwa_lokalizacji;
	private Spinner mSPtyp_lokalizacji;
	private Spinner mSPkategoria_lokalizacji;	
	private Spinner mSPsiec;
	private EditText mETnumer_lokalizacji_klienta;
	private EditText mETnip;
	private EditText mETadres_ulica;
	private EditText mETadres_numer_domu;
	private EditText mETadres_nr_lok;
	private EditText mETadres_opis;
	private EditText mETadres_miasto;
	private EditTextPostcode mETPadres_kod;
	private Spinner mSPwojewodztwo;
	private Spinner mSPpowiat;
	private Spinner mSPregion;
	private Spinner mSPpodregion;
	private EditText mETosoba;
	private EditText mETtelefon;
	private EditText mETemail;
	private EditText mETnotatka;
	
	/**
	 * These cursors back the spinner adapters, so they stay open while shown and are closed in
	 * onDestroy. The subprovince and subregion cursors are also closed and replaced whenever their
	 * parent spinner changes.
	 */
	private Cursor mLocCatsCursor;
	private Cursor mLocTypesCursor;
	private Cursor mNetworksCursor;
	private Cursor mProvincesCursor;
	private Cursor mSubprovincesCursor;
	private Cursor mRegionsCursor;
	private Cursor mSubregionsCursor;
	
	/**
	 * Row labels. Each shows the field's display name, and saveLocalization reuses that text to
	 * list missing fields in its message.
	 */
	private TextView mTVnazwa_lokalizacji;
	private TextView mTVsiec;
	private TextView mTVnumer_lokalizacji_klienta;
	private TextView mTVnip;
	private TextView mTVadres_ulica;
	private TextView mTVadres_numer_domu;
	private TextView mTVadres_nr_lok;
	private TextView mTVadres_opis;
	private TextView mTVadres_miasto;
	private TextView mTVadres_kod;
	private TextView mTVosoba;
	private TextView mTVtelefon;
	private TextView mTVemail;
	private TextView mTVnotatka;
	private TextView mTVtyp_lokalizacji;
	private TextView mTVkategoria_lokalizacji;
	private TextView mTVwojewodztwo;
	private TextView mTVpowiat;
	private TextView mTVregion;
	private TextView mTVpodregion;
	
	/**
	 * Set from ProjectField.required while rows are built; saveLocalization checks only the fields
	 * flagged here. mRequired_adres_numer_domu and mRequired_adres_opis are also toggled by the
	 * no-house-number checkbox.
	 */
	private boolean mRequired_numer_lokalizacji_klienta;
	private boolean mRequired_adres_nr_lok;
	private boolean mRequired_adres_numer_domu;
	private boolean mRequired_kategoria_lokalizacji;
	private boolean mRequired_typ_lokalizacji;
	private boolean mRequired_adres_kod;
	private boolean mRequired_wojewodztwo;
	private boolean mRequired_podregion;
	private boolean mRequired_notatka;
	private boolean mRequired_adres_ulica;
	private boolean mRequired_powiat;
	private boolean mRequired_region;
	private boolean mRequired_siec;
	private boolean mRequired_nip;
	private boolean mRequired_osoba;
	private boolean mRequired_telefon;
	private boolean mRequired_email;
	private boolean mRequired_adres_opis;

	/**
	 * Shows the comma-joined names of every project the location will be saved in.
	 */
	private TextView mNewLocalizDialogTVProjects;
	
	/**
	 * An extra project offered in the multi-choice dialog, together with whether the user has
	 * ticked it.
	 */
	private class SelectableProject {
		public Project project;
		public boolean selected = false;
		
		public SelectableProject(Project p) {
			project = p;
		}
	}
	/**
	 * Projects other than the selected one that allow new locations and, in edit mode, don't hold
	 * this location yet. It is filled once in onCreate, and its order is the order of the
	 * multi-choice items and their indexes.
	 */
	final private List<SelectableProject> mAdditionalProjects = new ArrayList<SelectableProject>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a blank layout; the form itself is inflated below and shown in mDialog.
        setContentView(R.layout.activity_empty);
		App.registerExceptionHandler(this);

        mRes = getResources();
		mDb = App.getInstance().getDb();

		//Rozpoznaj, czy edytujemy starą, czy tworzymy nową lokalizację
		int loc_id = getIntent().getIntExtra(LOC_ID, 0);
		// In edit mode the record is read from the selected project; if it is not found, the error
		// dialog closes the activity and onCreate stops before building anything.
		if (loc_id != 0) {
			mLoc = mDb.getLocalization(App.getSelectedProjectId(), loc_id);
			mItIsEdit = true;
			if(mLoc == null){
				dataError("Lokalizacja " + loc_id + " nieznaleziona w projekcie " + App.getSelectedProjectId());
				return;
			}
		}
		else {
			// For a new location the optional text fields start as null and every lookup id starts
			// at 0, which insertSpinnerGroup treats as "no preselection".
			// client_localization_number starts empty instead.
			mLoc = new Localization();
			mLoc.street_no = null;
			mLoc.flat_no = null;
			mLoc.description = null;
			mLoc.zipcode = null;
			mLoc.taxno = null;
			mLoc.phone = null;
			mLoc.contact_person = null;
			mLoc.email = null;
			mLoc.id_network = 0;
			mLoc.id_localization_category = 0;
			mLoc.id_localization_type = 0;
			mLoc.client_localization_number = "";
			mLoc.id_province = 0;
			mLoc.id_subprovince = 0;
			mLoc.id_region = 0;
			mLoc.id_subregion = 0;
			mLoc.note = null;
		}

		//Czy funkcja zapisu wywołana ostatnio przerwana z powodu nie wypełnionych wymaganych pól?
		mMarkInvalidData = getIntent().getBooleanExtra(MARK_INVALID_DATA, false);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.activity_new_localization_dialog, (ViewGroup) findViewById(R.id.newLocalizDialogLayout));        
		// The dialog is made non-cancelable so it can only close through the cancel handler, the
		// add/save handler or an error dialog, each of which also finishes the activity.
		mDialog = new AlertDialog.Builder(this).setView(layout).create();
		mDialog.setCancelable(false);

		mInnerLayout = (LinearLayout) layout.findViewById(R.id.newLocalizDialogInnerLayout);

		TextView newLocalizDialogTVProjectsHeader = (TextView) layout.findViewById(R.id.newLocalizDialogTVProjectsHeader);
		mNewLocalizDialogTVProjects = (TextView) layout.findViewById(R.id.newLocalizDialogTVProjects);
		ImageView newLocalizDialogIMGProjects = (ImageView) layout.findViewById(R.id.newLocalizDialogIMGProjects);
		if (mItIsEdit) {
			// In edit mode the database reports which projects already contain this location id.
			mProjectsWithLocalization = mDb.getProjectsWithLocalization(mLoc.id, false);
		} else {
			mProjectsWithLocalization = new int [] { App.getSelectedProjectId() };
		}

		Project [] projects = App.getProjects();
		// Keys are positions in App.getProjects(), not project ids, so they can be compared with
		// getSelectedProjectIndex. HashMap does not define an iteration order, and the loop below
		// copies whatever order it gives into mAdditionalProjects.
		Map<Integer, Project> projectsWithNewLocAction = new HashMap<Integer, Project>();
		for (int pIndx = 0; pIndx < projects.length; pIndx++) {
			Project p = projects[pIndx];
			if (p.options.newLocalization) {
				projectsWithNewLocAction.put(pIndx, p);
			}
		}

		// With one or no project allowing new locations there is nothing extra to pick, so the
		// projects header, label and icon are hidden; INVISIBLE keeps their space in the layout.
		if (projectsWithNewLocAction.size() <= 1) {
			newLocalizDialogTVProjectsHeader.setVisibility(View.INVISIBLE);
			mNewLocalizDialogTVProjects.setVisibility(View.INVISIBLE);
			newLocalizDialogIMGProjects.setVisibility(View.INVISIBLE);
		}
		else {
			int selectedProject = App.getSelectedProjectIndex();
			
			lProjects:
			for (Entry<Integer, Project> projPair : projectsWithNewLocAction.entrySet()) {
				int pIndx = projPair.getKey();
				final Project p = projPair.getValue();
				
				//Nie wyświetlaj bieżącego projektu jako Dodatkowy
				if (pIndx == selectedProject) {
					continue;
				}
				
				//W trybie edycji nie wyświetlaj projektów, które już zawierają sklep o zadanym id (tzn. Edytowaną Lokalizację)
				if (mItIsEdit) {
					boolean projectAlreadyUsed = false;
					pUsedCheck:
					for (int idProj : mProjectsWithLocalization) {
						// This check compares by project id, while the skip above compares by
						// position in the project array.
						if (idProj == projects[pIndx].id) {
							projectAlreadyUsed = true;
							break pUsedCheck;
						}
					}
					if (projectAlreadyUsed) {
						continue lProjects;
					}
				}
				
				SelectableProject selP = new SelectableProject(p);
				mAdditionalProjects.add(selP);
			}
		}

		// Fills the projects label before anything is ticked: the selected project, plus, in edit
		// mode, the others that already hold the location.
		useNewlySetProjects();
		
		// Nothing extra to offer, so only the picker icon is hidden and the label stays visible.
		if (mAdditionalProjects.size() == 0) {
			newLocalizDialogIMGProjects.setVisibility(View.INVISIBLE);
		}
		
		//Anuluj
		TextView tvCancel = (TextView) layout.findViewById(R.id.newLocalizDialogTVCancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the same unsaved-data check as any other cancel.
				onCancelClicked(v);
			}
		});

		//Dodaj
		Button btAdd = (Button) layout.findViewById(R.id.newLocalizDialogBTAdd);
		btAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single entry point for both creating and saving an edit.
				saveLocalization();
			}
		});

		//Tryb edycji
		if(mItIsEdit) {
			// In edit mode the add button reads as save and the title changes; the handlers stay
			// the same.
			btAdd.setText(R.string.save);
			TextView title = (TextView) layout.findViewById(R.id.newLocalizDialogTVTitle);
			title.setText(R.string.edit_shop_upcase);
		}

		//Utworzenie zawartości okna
		createAllFields();

		//Poinformuj
		mDialog.show();
		// Checked after show so the error dialog appears above the form. dataError gets null
		// because createAllFields has already logged the missing field.
		if(mCreationError) {
			dataError(null);
		}
		// saveLocalization reads the name and city widgets without null checks, so a project
		// lacking either field gets the closing error dialog instead of a usable form.
		if(mETnazwa_lokalizacji == null || mETadres_miasto == null) {
			dataError("Brak jednego z wymaganych pól (nazwa, miasto)");
		}
	}

	@Override
	public void onDestroy() {
		// Closes each cursor that was opened; a field that was never built is still null and is
		// skipped.
		if(mLocCatsCursor != null){
			mLocCatsCursor.close();
		}
		if(mLocTypesCursor != null){
			mLocTypesCursor.close();
		}
		if(mNetworksCursor != null){
			mNetworksCursor.close();
		}
		if(mProvincesCursor != null){
			mProvincesCursor.close();
		}
		if(mSubprovincesCursor != null){
			mSubprovincesCursor.close();
		}
		if(mRegionsCursor != null){
			mRegionsCursor.close();
		}
		if(mSubregionsCursor != null){
			mSubregionsCursor.close();
		}
		// The superclass is called last, after all cursors are released.
		super.onDestroy();
	}

	/**
	 * Opens a multi-choice list over mAdditionalProjects. Each tick writes into
	 * SelectableProject.selected at once, and the only button, OK, rebuilds the label from those
	 * flags. With no extra projects, nothing happens.
	 */
	public void onProjectsClicked(View v) {
		int projectsSize = mAdditionalProjects.size();
		if (projectsSize > 0) {
			String [] items = new String [projectsSize];
			boolean [] checked = new boolean [projectsSize];
			
			for (int pIndx = 0; pIndx < projectsSize; pIndx++) {
				items[pIndx] = mAdditionalProjects.get(pIndx).project.name;
				checked[pIndx] = mAdditionalProjects.get(pIndx).selected;
			}
			
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.additionalProjects)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						useNewlySetProjects();
						dialog.dismiss();
					}
				})
				
			.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					mAdditionalProjects.get(which).selected = isChecked;
				}
			})
			.create();
			
			dialog.show();
		}
	}

	/**
	 * Only the name, the network spinner, the street and the city count as entered data, and a
	 * network at position 0 counts as unset. Text typed only into other fields closes the form
	 * without a prompt.
	 */
	private boolean areAnyUnsavedData() {
		if(mETnazwa_lokalizacji != null && mETnazwa_lokalizacji.getText().toString().length() > 0){
			return true;
		}
		if(mSPsiec != null && mSPsiec.getSelectedItemPosition() != 0){
			return true;
		}
		if(mETadres_ulica != null && mETadres_ulica.getText().toString().length() > 0){
			return true;
		}
		if(mETadres_miasto != null && mETadres_miasto.getText().toString().length() > 0){
			return true;
		}
		return false;
	}

	public void onCancelClicked(View v) {
		// Edits and untouched new forms close at once; otherwise a yes/no prompt asks first, and
		// only yes closes the form.
		if(mItIsEdit || !areAnyUnsavedData()){
			mDialog.dismiss();
			finish();
			return;
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.unsaved_changes)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// mDialog is checked because the prompt could, in principle, be shown without
					// the form.
					if(mDialog != null){
						mDialog.dismiss();
					}
					finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();

		alertDialog.show();
	}

	/**
	 * Używa tylko tych projektów, które już posiadają daną lokalizację.
	 * @return String z nazwami tych projektów
	 */
	private StringBuilder useAlreadyExistingProjects() {
		// Every appended name is followed by ", ", the last one too, and useNewlySetProjects trims
		// the final separator. The selected project always comes first, so the builder is never
		// empty.
		StringBuilder sb = new StringBuilder();
		sb.append(App.getSelectedProject().name);
		sb.append(", ");
		
		//Dla reszty projektów, w których ten sklep już występuje, oprócz aktualnego
		if (mProjectsWithLocalization.length > 0) {
			for (int i = 0; i < mProjectsWithLocalization.length; i++) {
				//Bieżący został dodany wcześniej, więc go pomijam
				if (mProjectsWithLocalization[i] != App.getSelectedProjectId()) {
					sb.append(App.getProject(mProjectsWithLocalization[i]).name);
					sb.append(", ");
				}
			}
		}
		
		return sb;
	}
	
	private void useNewlySetProjects() {
		StringBuilder sb = useAlreadyExistingProjects();
		
		// Ticked extra projects are appended after the ones that already hold the location, in
		// mAdditionalProjects order.
		for (SelectableProject p : mAdditionalProjects) {
			if (p.selected) {
				sb.append(p.project.name);
				sb.append(", ");
			}
		}
		
		// Removes the trailing ", ". The selected project's name plus separator guarantees at
		// least two characters.
		if (sb.length() > 0) {
			sb.delete(sb.length() - 2, sb.length());
		}
		
		// The label is rebuilt from scratch each time, so unticking a project drops it from the
		// label.
		mNewLocalizDialogTVProjects.setText(sb);
	}

	private void createAllFields() {
		// Rows appear in the order of the project's field list. A dependent field listed before
		// its parent (powiat before wojewodztwo, podregion before region) is logged and left out.
		for(ProjectField projectField : App.getSelectedProject().fields) {
			// Each project field needs a Field definition for its display name; without one it is
			// logged, the creation error flag is set and no row is built.
			Field field = mDb.getField(projectField.code_name);
			if(field == null) {
				mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz.: W getFields brakuje pola, które występuje w Project.fields: " + projectField.code_name);
				mCreationError = true;
				continue;
			}
			
			//Indeks wiersza opisu lokalizacji, przed którym wstawiany jest checkbox "brak numeru domu"
			Integer i = null;
			
			// Code names must match exactly; an unrecognised code name produces no row and no
			// required flag.
			if(projectField.code_name.equals("nazwa_lokalizacji")) {
				mTVnazwa_lokalizacji = new TextView(this);
				mETnazwa_lokalizacji = new EditText(this);
				// Name sets no required flag because saveLocalization always checks the name.
				mETnazwa_lokalizacji.setText(mLoc.name);
				insertLongEditTextGroup(
						mTVnazwa_lokalizacji,
						mETnazwa_lokalizacji,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
			}
			else if(projectField.code_name.equals("numer_lokalizacji_klienta")) {
				mTVnumer_lokalizacji_klienta = new TextView(this);
				mETnumer_lokalizacji_klienta = new EditText(this);
				mETnumer_lokalizacji_klienta.setText(mLoc.client_localization_number);
				// The last argument switches the field to phone-style input.
				insertLongEditTextGroup(
						mTVnumer_lokalizacji_klienta, 
						mETnumer_lokalizacji_klienta, 
						field.name, 
						projectField.required,
						projectField.disabled,
						true);
				if(projectField.required){
					mRequired_numer_lokalizacji_klienta = true;
				}
			}
			else if(projectField.code_name.equals("adres_nr_lok")) {
				mTVadres_nr_lok = new TextView(this);
				mETadres_nr_lok = new EditText(this);
				mETadres_nr_lok.setText(mLoc.flat_no);
				insertShortEditTextGroup(
						mTVadres_nr_lok,
						mETadres_nr_lok,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				if(projectField.required){
					mRequired_adres_nr_lok = true;
				}
			}
			else if(projectField.code_name.equals("adres_numer_domu")) {
				mTVadres_numer_domu = new TextView(this);
				mETadres_numer_domu = new EditText(this);
				mETadres_numer_domu.setText(mLoc.street_no);
				insertShortEditTextGroup(
						mTVadres_numer_domu,
						mETadres_numer_domu,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				if(projectField.required){
					mRequired_adres_numer_domu = true;
				}
			}
			else if(projectField.code_name.equals("opis_lokalizacji")) {
				mTVadres_opis = new TextView(this);
				mETadres_opis = new EditText(this);
				mETadres_opis.setText(mLoc.description);
				// Only the description row keeps its child index; the checkbox step at the end of
				// the loop uses it to insert the no-house-number row right above the description.
				i = insertLongEditTextGroup(
						mTVadres_opis,
						mETadres_opis,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				// Assigned directly, not only when true, because the no-house-number checkbox also
				// rewrites this flag.
				mRequired_adres_opis = projectField.required;
			}
			else if(projectField.code_name.equals("kategoria_lokalizacji")) {
				mTVkategoria_lokalizacji = new TextView(this);
				mSPkategoria_lokalizacji = new Spinner(this);
				mLocCatsCursor = mDb.getLocCatsCursor();
				insertSpinnerGroup(
						mTVkategoria_lokalizacji,
						mSPkategoria_lokalizacji,
						mLocCatsCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_localization_category);
				if(projectField.required){
					mRequired_kategoria_lokalizacji = true;
				}
			}
			else if(projectField.code_name.equals("typ_lokalizacji")) {
				mTVtyp_lokalizacji = new TextView(this);
				mSPtyp_lokalizacji = new Spinner(this);
				// Location types are scoped by the project's client, not by project.
				mLocTypesCursor = mDb.getLocalizationTypesCursor(App.getSelectedProject().id_client);
				insertSpinnerGroup(
						mTVtyp_lokalizacji,
						mSPtyp_lokalizacji,
						mLocTypesCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_localization_type);
				if(projectField.required){
					mRequired_typ_lokalizacji = true;
				}
			}
			else if(projectField.code_name.equals("siec")) {
				mTVsiec = new TextView(this);
				mSPsiec = new Spinner(this);
				// Networks are scoped by project id, unlike types and regions.
				mNetworksCursor = mDb.getNetworksCursor(App.getSelectedProjectId());
				insertSpinnerGroup(
						mTVsiec,
						mSPsiec,
						mNetworksCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_network);
				if(projectField.required){
					mRequired_siec = true;
				}
			}
			else if(projectField.code_name.equals("notatka")) {
				mTVnotatka = new TextView(this);
				mETnotatka = new EditText(this);
				mETnotatka.setText(mLoc.note);
				insertLongEditTextGroup(
						mTVnotatka,
						mETnotatka,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				if(projectField.required){
					mRequired_notatka = true;
				}
			}
			else if(projectField.code_name.equals("adres_kod")) {
				mTVadres_kod = new TextView(this);
				mETPadres_kod = new EditTextPostcode(this);
				mETPadres_kod.setText(mLoc.zipcode);
				insertShortEditTextGroup(
						mTVadres_kod, 
						mETPadres_kod, 
						field.name,
						projectField.required,
						projectField.disabled);
				if(projectField.required){
					mRequired_adres_kod = true;
				}
			}
			else if(projectField.code_name.equals("wojewodztwo")) {
				mTVwojewodztwo = new TextView(this);
				mSPwojewodztwo = new Spinner(this);
				mProvincesCursor = mDb.getProvincesCursor();
				insertSpinnerGroup(
						mTVwojewodztwo,
						mSPwojewodztwo,
						mProvincesCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_province);
				if(projectField.required){
					mRequired_wojewodztwo = true;
				}
				
				//Przy wyborze województwa trzeba przeładować powiaty
				OnItemSelectedListener listener = new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
						// Nothing to reload when the project has no powiat row, or it has not been
						// built yet.
						if(mSPpowiat == null){
							return;
						}
						// Read before the adapter is replaced, because setting a new adapter
						// resets the selection.
						int subprovinceId = (int) mSPpowiat.getSelectedItemId();
						//Dostań pozycję powiatu pod "subprovinceId" i ustaw ją jako wybraną
						if(mSubprovincesCursor != null){
							mSubprovincesCursor.close();
						}
						// id is the province's row id from the cursor, not its position in the
						// list.
						mSubprovincesCursor = mDb.getSubprovincesCursor((int)id);
						SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
								NewLocalizationDialogActivity.this, 
								android.R.layout.simple_spinner_item,
								mSubprovincesCursor,
								new String [] { "name" },
								new int [] { android.R.id.text1 }
								);
						spinnerAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
						mSPpowiat.setAdapter(spinnerAdapter);
						// An id of 0 means nothing was selected before, so the new list keeps its
						// default first position.
						if(subprovinceId == 0){
							return;
						}
						int elementsCount = spinnerAdapter.getCount();
						for(int i = 0; i < elementsCount; i++){
							long item_id = spinnerAdapter.getItemId(i);
							if(item_id == subprovinceId){
								mSPpowiat.setSelection(i);
								break;
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}				
				};
				
				mSPwojewodztwo.setOnItemSelectedListener(listener);
			}
			else if(projectField.code_name.equals("powiat")) {
				// The subprovince list depends on the selected province, so the province spinner
				// must already exist and have items.
				if(mSPwojewodztwo == null || mSPwojewodztwo.getCount() <= 0){
					mDb.logErr("Formatka tworzenia nowej lokalizacji: wywołanie pola 'powiat' przed 'wojewodztwo' (jak wypelnic liste??)");
					continue;
				}

				int provinceId = (int) mSPwojewodztwo.getSelectedItemId();
				// Only a positive province id loads subprovinces; otherwise the current
				// mSubprovincesCursor is passed on, and a null cursor leaves the spinner with no
				// adapter until a province is picked.
				if(provinceId > 0){
					mSubprovincesCursor = mDb.getSubprovincesCursor(provinceId);
				}
				mTVpowiat = new TextView(this);
				mSPpowiat = new Spinner(this);
				insertSpinnerGroup(
						mTVpowiat,
						mSPpowiat,
						mSubprovincesCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_subprovince);
				if(projectField.required){
					mRequired_powiat = true;
				}
			}
			else if(projectField.code_name.equals("region")) {
				mTVregion = new TextView(this);
				mSPregion = new Spinner(this);
				mRegionsCursor = mDb.getRegionsCursor(App.getSelectedProject().id_client);
				insertSpinnerGroup(
						mTVregion,
						mSPregion,
						mRegionsCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_region);
				if(projectField.required){
					mRequired_region = true;
				}
				
				//Przy wyborze regionu trzeba przeładować podregiony
				OnItemSelectedListener listener = new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
						if(mSPpodregion == null){
							return;
						}
						if(mSubregionsCursor != null){
							mSubregionsCursor.close();
						}
						// Subregions are looked up by the project's client and the region's row
						// id.
						mSubregionsCursor = mDb.getSubregionsCursor(App.getSelectedProject().id_client, (int)id);
						SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
								NewLocalizationDialogActivity.this, 
								android.R.layout.simple_spinner_item,
								mSubregionsCursor,
								new String [] { "name" },
								new int [] { android.R.id.text1 }
								);
						spinnerAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
						mSPpodregion.setAdapter(spinnerAdapter);
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}				
				};
				
				mSPregion.setOnItemSelectedListener(listener);
			}
			else if(projectField.code_name.equals("adres_ulica")) {
				mTVadres_ulica = new TextView(this);
				mETadres_ulica = new EditText(this);
				mETadres_ulica.setText(mLoc.street);
				insertLongEditTextGroup(
						mTVadres_ulica,
						mETadres_ulica,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				if(projectField.required){
					mRequired_adres_ulica = true;
				}
			}
			else if(projectField.code_name.equals("podregion")) {
				//Spinner regionów musi być utworzony wcześniej, by wypełnić listę podregionów
				if(mSPregion == null || mSPregion.getCount() <= 0){
					mDb.logErr("Formatka tworzenia nowej lokalizacji: wywołanie pola 'podregion' przed 'region' (jak wypelnic liste??)");
					continue;
				}

				int regionId = (int) mSPregion.getSelectedItemId();
				// Same rule as powiat: only a positive region id loads a cursor up front.
				if(regionId > 0){
					mSubregionsCursor = mDb.getSubregionsCursor(App.getSelectedProject().id_client, regionId);
				}
				mTVpodregion = new TextView(this);
				mSPpodregion = new Spinner(this);
				insertSpinnerGroup(
						mTVpodregion,
						mSPpodregion,
						mSubregionsCursor,
						field.name,
						projectField.required,
						projectField.disabled,
						mLoc.id_subregion);
				if(projectField.required){
					mRequired_podregion = true;
				}
			}
			else if(projectField.code_name.equals("nip")) {
				mTVnip = new TextView(this);
				mETnip = new EditText(this);
				// The numeric keyboard and a digits-only key listener keep the field to digits.
				mETnip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				mETnip.setKeyListener(DigitsKeyListener.getInstance());
				mETnip.setText(mLoc.taxno);

				boolean invalidNip = false;
				// Only in highlighting mode, and only for a required field, is the stored value
				// checked. mLoc.taxno holds the last entered text because saveLocalization copies
				// it before validating, so a non-empty but invalid entry is highlighted too.
				if(projectField.required && mMarkInvalidData){
						invalidNip = !Nip.isValid(mLoc.taxno);
				}
				insertLongEditTextGroup(
						mTVnip,
						mETnip,
						field.name,
						projectField.required,
						projectField.disabled,
						false,
						invalidNip);
				if(projectField.required){
					mRequired_nip = true;
				}
			}
			else if(projectField.code_name.equals("adres_miasto")) {
				mTVadres_miasto = new TextView(this);
				mETadres_miasto = new EditText(this);
				BasicEntity town;
				// An id_city of 0 means no town yet; otherwise the town's name is loaded into the
				// field. No required flag is set because saveLocalization always checks the city.
				if(mLoc.id_city != 0) {
					town = mDb.getTown(Integer.valueOf(mLoc.id_city));
					mETadres_miasto.setText(town.name);
				}
				// On focus loss the text is trimmed and written back. A town found by name sets
				// mLoc.id_city and mLoc.city; an unknown non-empty name opens the similar-towns
				// dialog; empty text leaves mLoc unchanged.
				OnFocusChangeListener focusListener = new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							return;
						}
						//Onlost focus
						EditText et = (EditText) v;
						String town_name = et.getText().toString().trim();
						et.setText(town_name);
						if(town_name.length() <= 0){
							return;
						}
						BasicEntity t = mDb.getTown(town_name);
						if(t != null){
							mLoc.id_city = t.id;
							mLoc.city = t.name;
							return;
						}
						displayTownDoesNotExistsDialog(town_name);
					}
				};
				mETadres_miasto.setOnFocusChangeListener(focusListener);
				insertLongEditTextGroup(
						mTVadres_miasto,
						mETadres_miasto,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
			}
			else if(projectField.code_name.equals("osoba_kontaktowa")) {
				mTVosoba = new TextView(this);
				mETosoba = new EditText(this);
				mETosoba.setText(mLoc.contact_person);
				insertLongEditTextGroup(
						mTVosoba,
						mETosoba,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				if(projectField.required){
					mRequired_osoba = true;
				}
			}
			else if(projectField.code_name.equals("telefon")) {
				mTVtelefon = new TextView(this);
				mETtelefon = new EditText(this);
				// Non-digits are stripped before display, e.g. a stored 600-100-200 shows as
				// 600100200, which then meets the nine-digit check in checkPhoneFormat.
				if(mLoc.phone != null) {
					String phone = mLoc.phone.replaceAll("[^\\d]","");
					mETtelefon.setText(phone);
				}
				insertShortEditTextGroup(
						mTVtelefon,
						mETtelefon,
						field.name,
						projectField.required,
						projectField.disabled,
						true);
				if(projectField.required){
					mRequired_telefon = true;
				}
			}
			else if(projectField.code_name.equals("email")) {
				mTVemail = new TextView(this);
				mETemail = new EditText(this);
				mETemail.setText(mLoc.email);
				insertLongEditTextGroup(
						mTVemail,
						mETemail,
						field.name,
						projectField.required,
						projectField.disabled,
						false);
				if(projectField.required){
					mRequired_email = true;
				}
			}

			// Runs after each field. It adds the checkbox only in the iteration that built the
			// description row, and only if the house number was already made required; if the
			// description comes before the house number in the field list, no checkbox is added.
			if(mRequired_adres_numer_domu && i != null){
				insertStreetNoCheckboxGroup(i.intValue());
			}
		}
	}

	/**
	 * Looks up towns by the first three characters, or the whole name if it is shorter: "Abcdef"
	 * searches with "Abc", while "Ab" searches with "Ab".
	 */
	private void displayTownDoesNotExistsDialog(String town_name) {
		String townSubstring;
		if(town_name.length() > 3){
			townSubstring = town_name.substring(0, 3);
		}
		else {
			townSubstring = town_name;
		}
		mSimilarTowns = mDb.getTownsLike(townSubstring);
		// With no similar town, yes adds the typed name through saveEnteredTown and no clears the
		// city field.
		if(mSimilarTowns.length <= 0){
			//Jeśli miasta o podanej nazwie nie ma i nie ma żadnego po nazwie podobnego do niej, zapytaj, czy dodać
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(mRes.getString(R.string.town_not_found) + " " + town_name + ". " + mRes.getString(R.string.add_town))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveEnteredTown();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mETadres_miasto.setText(null);
						dialog.dismiss();
					}
				})
				.create();
			alertDialog.show();
			return;
		}

		// Preselects the first entry, so pressing select without touching the list takes
		// mSimilarTowns[0].
		mSelectedSimilarTownIndex = 0;
		String [] similarTownsNames = new String[mSimilarTowns.length];
		for(int i = 0; i < mSimilarTowns.length; i++){
			similarTownsNames[i] = mSimilarTowns[i].name; 
		}

		//Miasta o podanej nazwie nie ma, ale jest co najmniej jedno miasto po podanej nazwie podobne do niej, zapytaj czy wybrać z listy lub dodać
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(mRes.getString(R.string.town_not_found) + " " + town_name + ". " + mRes.getString(R.string.select_town) + " " + town_name + ".")
			.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					useNewlySetTown();
					dialog.dismiss();
				}
			})
			.setNeutralButton(R.string.create_new, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveEnteredTown();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.repeat, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mETadres_miasto.requestFocus();
					dialog.dismiss();
				}
			})
			.setSingleChoiceItems(similarTownsNames, mSelectedSimilarTownIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedSimilarTownIndex = which;
				}
			})
			.create();
		alertDialog.show();
		return;
	}

	/**
	 * Copies the chosen town's id and name into mLoc and the field, so the field text now names an
	 * existing town and the next save finds it by name.
	 */
	private void useNewlySetTown() {
		mLoc.id_city = mSimilarTowns[mSelectedSimilarTownIndex].id;
		mLoc.city = mSimilarTowns[mSelectedSimilarTownIndex].name;
		mETadres_miasto.setText(mSimilarTowns[mSelectedSimilarTownIndex].name);
	}
	
	private void saveEnteredTown() {
		// The town is created with id 0 from the current field text, and any exception is only
		// printed. No id is stored in mLoc here; saving resolves the town by name later.
		BasicEntity town = new BasicEntity(0, mETadres_miasto.getText().toString(), true);
		try {
			mDb.createTown(town);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Zwraca indeks utworzonego dziecka mInnerLayout.
	 */
	private int insertLongEditTextGroup(TextView v, EditText et, String name, boolean required, boolean disabled, boolean numberOnly){
		// Shorthand for the full version with invalidData false.
		return insertLongEditTextGroup(v, et, name, required, disabled, numberOnly, false);
	}

	private int insertLongEditTextGroup(TextView v, EditText et, String name, boolean required, boolean disabled, boolean numberOnly, boolean invalidData){
		// Builds a row with a label at weight 25 and an edit text at weight 75, appends it to
		// mInnerLayout and returns the row's child index.
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams groupLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(groupLinearLayoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		v.setLayoutParams(layoutParams25);

		v.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		v.setText(name);
		if(required){
			v.setTypeface(null, Typeface.BOLD);
			v.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
			// The row is highlighted when it is empty, or when the caller flagged it as invalid,
			// but only while highlighting mode is on.
			if(mMarkInvalidData && (et.getText().toString().length() == 0 || invalidData)){
				layout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
			}
		}

		// Name, city, street, note and description keep wrap-content height so they grow with
		// their text; other long fields get the fixed form height. The check compares references,
		// so callers assign the field before calling.
		if(et != mETnazwa_lokalizacji && et != mETadres_miasto && et != mETadres_ulica && et != mETnotatka && et != mETadres_opis){
			LinearLayout.LayoutParams layoutParams75 = new LinearLayout.LayoutParams(
					0,
					(int) getResources().getDimension(R.dimen.form_field_height),
					(float) 75);
			et.setLayoutParams(layoutParams75);
		}
		else{
			LinearLayout.LayoutParams layoutParams75 = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					(float) 75);
			et.setLayoutParams(layoutParams75);
		}

		//Dezaktywacja (edycja, pole wyłączone i wypełnione lub niewymagane)
		if(mItIsEdit && disabled && (!required || et.getText().toString().length() != 0)){
			et.setEnabled(false);
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
		}
		
		//Tryb wprowadzania numerów telefonicznych
		if(numberOnly) {
			// numberOnly selects the phone input type, so characters a phone keypad offers are
			// allowed as well as digits.
			et.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		layout.addView(v);
		layout.addView(et);

		mInnerLayout.addView(layout);

		
		// Index of the row just appended, because addView without an index appends at the end.
		return mInnerLayout.getChildCount() - 1;
	}

	/**
	 * Short row: label 25, empty spacer 25, edit text 50. The total weight is 100 like the long
	 * rows, so the short box fills the right half of the row.
	 */
	private void insertShortEditTextGroup(TextView v, EditText et, String name, boolean required, boolean disabled, boolean checkNumberField){
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams groupLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(groupLinearLayoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		v.setLayoutParams(layoutParams25);
		
		v.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		v.setText(name);
		if(required){
			v.setTypeface(null, Typeface.BOLD);
			v.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
			if(mMarkInvalidData && et.getText().toString().length() == 0){
				layout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
			}
		}

		// Blank view that only takes up width so the short box starts at mid-row.
		View sp = new View(this);
		LinearLayout.LayoutParams layoutParams25x = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		sp.setLayoutParams(layoutParams25x);

		LinearLayout.LayoutParams layoutParams75 = new LinearLayout.LayoutParams(
				0,
				(int) getResources().getDimension(R.dimen.form_field_height),
				(float) 50);
		et.setLayoutParams(layoutParams75);

		//Dezaktywacja (edycja, pole wyłączone i wypełnione lub niewymagane)
		if(mItIsEdit && disabled && (!required || et.getText().toString().length() != 0)){
			et.setEnabled(false);
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
		}
		
		// Same meaning as numberOnly in the long rows: phone-style input.
		if(checkNumberField) {
			et.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		layout.addView(v);
		layout.addView(sp);
		layout.addView(et);

		mInnerLayout.addView(layout);
	}

	/**
	 * Variant for the postcode widget, whose getText returns a String directly; it has no
	 * input-type option.
	 */
	private void insertShortEditTextGroup(TextView v, EditTextPostcode et, String name, boolean required, boolean disabled){
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams groupLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(groupLinearLayoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		v.setLayoutParams(layoutParams25);
		
		v.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		v.setText(name);
		if(required){
			v.setTypeface(null, Typeface.BOLD);
			v.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
			if(mMarkInvalidData && et.getText().length() == 0){
				layout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
			}
		}

		View sp = new View(this);
		LinearLayout.LayoutParams layoutParams25x = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		sp.setLayoutParams(layoutParams25x);

		LinearLayout.LayoutParams layoutParams75 = new LinearLayout.LayoutParams(
				0,
				(int) getResources().getDimension(R.dimen.form_field_height),
				(float) 50);
		et.setLayoutParams(layoutParams75);

		//Dezaktywacja (edycja, pole wyłączone i wypełnione lub niewymagane)
		if(mItIsEdit && disabled && (!required || et.getText().length() != 0)){
			et.setEnabled(false);
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
		}

		layout.addView(v);
		layout.addView(sp);
		layout.addView(et);

		mInnerLayout.addView(layout);
	}

	/**
	 * Builds a label plus spinner row. The spinner is bound to the cursor's name column, and the
	 * row whose id equals selectedElementId is selected.
	 */
	private void insertSpinnerGroup(TextView v, Spinner sp, Cursor cur, String name, boolean required, boolean disabled, int selectedElementId){
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams groupLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(groupLinearLayoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		v.setLayoutParams(layoutParams25);
		
		v.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		v.setText(name);


		LinearLayout.LayoutParams layoutParams75 = new LinearLayout.LayoutParams(
				0,
				(int) getResources().getDimension(R.dimen.form_spinner_height),
				(float) 75);
		sp.setLayoutParams(layoutParams75);


		// A null cursor leaves the spinner without an adapter, e.g. powiat when no province is
		// chosen yet.
		if(cur != null){
			SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
					this, 
					android.R.layout.simple_spinner_item,
					cur,
					new String [] { "name" },
					new int [] { android.R.id.text1 }
					);
			spinnerAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
			sp.setAdapter(spinnerAdapter);
			// Scans the rows for one whose id equals selectedElementId; 0, or an id missing from
			// the cursor, leaves the default first position.
			if(selectedElementId != 0){
				int elementsCount = spinnerAdapter.getCount();
				for(int i = 0; i < elementsCount; i++){
					long item_id = spinnerAdapter.getItemId(i);
					if(item_id == selectedElementId){
						sp.setSelection(i);
						break;
					}
				}
			}
		}

		if(required){
			v.setTypeface(null, Typeface.BOLD);
			v.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
			// A position of 0, or -1 when there is no adapter or no items, counts as nothing
			// chosen.
			if(mMarkInvalidData && sp.getSelectedItemPosition() <= 0){
				layout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
			}
		}
		
		// The same locking rule as the text rows, where "empty" means position 0. Unlike the text
		// rows, the spinner is explicitly re-enabled otherwise.
		if(mItIsEdit && disabled && (!required || sp.getSelectedItemPosition() != 0)){
			sp.setEnabled(false);
			sp.setFocusable(false);
			sp.setFocusableInTouchMode(false);
		}
		else {
			sp.setEnabled(true);
			sp.setFocusable(true);
			sp.setFocusableInTouchMode(true);
		} 

		layout.addView(v);
		layout.addView(sp);

		mInnerLayout.addView(layout);
	}

	/**
	 * Inserts the checkbox row at insertIndex, directly above the description. Ticking it makes
	 * the house number optional and disabled and the description required; unticking reverses
	 * both.
	 */
	private void insertStreetNoCheckboxGroup(int insertIndex){
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams groupLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(groupLinearLayoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		TextView v = new TextView(this);
		v.setText(R.string.no_street_number);
		v.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 25);
		v.setLayoutParams(layoutParams25);

		CheckBox cb = new CheckBox(this);
		cb.setText(R.string.use_description_instead);
		cb.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
		LinearLayout.LayoutParams layoutParams75 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(float) 75);
		cb.setLayoutParams(layoutParams75);

		layout.addView(v);
		layout.addView(cb);

		// Inserted at the index rather than appended, which shifts the description row and every
		// row after it down by one.
		mInnerLayout.addView(layout, insertIndex);
		
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			private void setTVrequiredStyle(TextView v, boolean required) {
				if(required){
					v.setTypeface(null, Typeface.BOLD);
					v.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
				}
				else {
					v.setTypeface(null, Typeface.NORMAL);
					v.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
				}
			}
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The required flags are switched together, so exactly one of house number and
				// description is required while the box decides.
				mRequired_adres_numer_domu = !isChecked;
				mETadres_numer_domu.setEnabled(!isChecked);
				setTVrequiredStyle(mTVadres_numer_domu, !isChecked);
				// The flat-number field may not exist in the project, hence the null checks.
				if(mETadres_nr_lok != null){
					mETadres_nr_lok.setEnabled(!isChecked);
				}
				mRequired_adres_opis = isChecked;
				setTVrequiredStyle(mTVadres_opis, isChecked);
				// Ticking clears any typed house and flat numbers so they are not saved next to
				// the description.
				if(isChecked){
					mETadres_numer_domu.setText("");
					if(mETadres_nr_lok != null){
						mETadres_nr_lok.setText("");
					}
				}
			}
		});

		// Preselects the box when the record has a description but no house number. setChecked
		// runs after the listener is attached so that its effects on flags and fields apply.
		if(mETadres_numer_domu.getText().length() == 0 && mETadres_opis.getText().length() > 0){
			cb.setChecked(true); 
		}
	}

	/**
	 * Logs the message when one is given, then shows a non-cancelable message whose OK closes the
	 * form and finishes the activity; every data error ends the activity.
	 */
	private void dataError(String debug_info) {
		if(debug_info != null){
			mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz.: " + debug_info);
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).setCancelable(false)
			.setMessage(mRes.getString(R.string.data_error_contact_admin))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(mDialog != null){
						mDialog.dismiss();
					}
					finish();
				}
			})
			.create();
		alertDialog.show();
	}

	/**
	 * Turns highlighting on, drops every row and rebuilds from the project fields. The rebuild
	 * reads the initial values from mLoc, which saveLocalization has already filled, so the
	 * entries reappear with empty required rows marked.
	 */
	private void reloadLayoutDisplayMissingDataDialog(String missingData) {
		mMarkInvalidData = true;
		mInnerLayout.removeAllViews();
		createAllFields();
		AlertDialog alert = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setMessage(mRes.getString(R.string.please_enter) + " " + missingData)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		alert.show();
	}

	private boolean checkPostcodeFormat() {
		// A missing or empty postcode passes here; whether it is required is checked earlier in
		// saveLocalization.
		if(mETPadres_kod == null || mETPadres_kod.getText().length() <= 0){
			return true;
		}

		String kod = mETPadres_kod.getText();
		// Requires exactly six characters: two that parse as an int, a "-", then three that parse.
		// E.g. "12-345" passes, "12345" fails on length and "1a-345" fails parsing.
		if(kod.length() != 6){
			reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.postcode_format));
			return false;
		}
		String prefix = kod.substring(0, 2);
		String separatorOrDigit = kod.substring(2, 3);
		String postfix = kod.substring(3);

		try{
			@SuppressWarnings("unused")
			int prefixValue = Integer.parseInt(prefix);
			@SuppressWarnings("unused")
			int postfixValue= Integer.parseInt(postfix);
		}
		catch(NumberFormatException e) {
			reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.postcode_format));
			return false;
		}

		if(separatorOrDigit.equals("-")){
			return true;
		}
		else {
			reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.postcode_format));
			return false;
		}
	}

	private boolean checkTaxNoFormat() {
		if(mETnip == null || mETnip.getText().toString().length() <= 0){
			return true;
		}

		String taxNo = mETnip.getText().toString();
		// EnvParams.SKIP_NIP_VALIDATION turns off the Nip.isValid check, so any non-empty digits
		// pass.
		boolean taxNoIsValid = EnvParams.SKIP_NIP_VALIDATION || Nip.isValid(taxNo);
		if(!taxNoIsValid){
			reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.nip_format));
			return false;
		} else {
			return true;
		}
	}

	private boolean checkEmailFormat() {
		if(mETemail == null || mETemail.getText().toString().length() <= 0){
			return true;
		}

		String email = mETemail.getText().toString();
		//Wszelkie formy (np. "a@firma.example;   b@firma.example,  c@firma.example") do
		//postaci a@firma.example, b@firma.example, c@firma.example
		email = email.replace(",", ";");
		email = email.replace(" ", "");
		String[] emailsTab = email.split(";");
		String fixedEmailsString = "";
		for (String oneEmail : emailsTab) {
			if(oneEmail.length() <= 0){
				continue;
			}
			//Jeśli e-mail nie pasuje do wzorca, zgłoś błąd
			if(!Patterns.EMAIL_ADDRESS.matcher(oneEmail).matches()){
				reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.email_format));
				return false;
			}
			fixedEmailsString += oneEmail + ", ";
		}

		//Odetnij zbędny przecinek i spację
		if(fixedEmailsString.contains(", ")){
			fixedEmailsString = fixedEmailsString.substring(0, fixedEmailsString.length() - 2);
			mETemail.setText(fixedEmailsString);
			mLoc.email = fixedEmailsString;
		}

		return true;
	}

	private boolean checkPhoneFormat() {
		if(mETtelefon == null || mETtelefon.getText().toString().length() <= 0){
			return true;
		}

		String phone = mETtelefon.getText().toString();
		// Exactly nine digits and nothing else: "600100200" passes, while "0600100200" and "600
		// 100 200" fail.
		Pattern pattern = Pattern.compile("^(\\d{9})$");
		if(pattern.matcher(phone).matches()){
			return true;
		}
		reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.phone_format));
		return false;
	}

	private void saveLocalization() {
		// Order matters here: widget values go into mLoc first so a rebuilt form shows them again.
		// Then an unknown town, missing required fields and each format check can stop the save,
		// and only after all of them is the database written.
		mLoc.name = mETnazwa_lokalizacji.getText().toString();
		mLoc.id_client = App.getSelectedProject().id_client;
		
		//Wybrana/podpowiedziana miejscowość
		String town_name = mETadres_miasto.getText().toString();
		BasicEntity town = mDb.getTown(town_name);
		// A typed city must match an existing town. Otherwise saving stops and the user is asked
		// to pick a similar town or create one; a later save repeats this lookup. An empty city is
		// left to the required-field check below.
		if(town != null){
			mLoc.id_city = town.id;
		}
		else if(town_name.length() > 0) {
			displayTownDoesNotExistsDialog(mETadres_miasto.getText().toString());
			return;
		}
		if(mETadres_ulica != null) {
			mLoc.street = mETadres_ulica.getText().toString();
		}
		if(mETadres_numer_domu != null) {
			mLoc.street_no = mETadres_numer_domu.getText().toString();
		}
		if(mETadres_nr_lok != null) {
			mLoc.flat_no = mETadres_nr_lok.getText().toString();
		}
		if(mETadres_opis != null) {
			mLoc.description = mETadres_opis.getText().toString();
		}
		if(mETPadres_kod != null) {
			mLoc.zipcode = mETPadres_kod.getText();
		}
		if(mETnip != null) {
			mLoc.taxno = mETnip.getText().toString();
		}
		if(mETtelefon != null) {
			mLoc.phone = mETtelefon.getText().toString();
		}
		if(mETosoba != null) {
			mLoc.contact_person = mETosoba.getText().toString();
		}
		if(mETemail != null) {
			mLoc.email = mETemail.getText().toString();
		}
		if(mSPsiec != null){
			// getSelectedItemId returns the cursor row id, not the position. On an empty spinner
			// it returns AdapterView.INVALID_ROW_ID, Long.MIN_VALUE, whose int cast is 0, the same
			// as "none".
			mLoc.id_network = (int) mSPsiec.getSelectedItemId();
		}
		if (mSPkategoria_lokalizacji != null){
			mLoc.id_localization_category = (int) mSPkategoria_lokalizacji.getSelectedItemId();
		}
		if(mSPtyp_lokalizacji != null){
			mLoc.id_localization_type = (int) mSPtyp_lokalizacji.getSelectedItemId();
		}
		if(mETnumer_lokalizacji_klienta != null) {
			mLoc.client_localization_number = mETnumer_lokalizacji_klienta.getText().toString();
		}
		if(mSPwojewodztwo != null){
			mLoc.id_province = (int) mSPwojewodztwo.getSelectedItemId();
		}
		if(mSPpowiat != null) {
			mLoc.id_subprovince = (int) mSPpowiat.getSelectedItemId();
		}
		if(mSPregion != null){
			mLoc.id_region = (int) mSPregion.getSelectedItemId();
		}
		if(mSPpodregion != null){
			mLoc.id_subregion = (int) mSPpodregion.getSelectedItemId();
		}
		if(mETnotatka != null){
			mLoc.note = mETnotatka.getText().toString();
		}

		// Each empty required field appends its label and ", ". Name and city are always required,
		// whatever the project says.
		StringBuilder errorStringBuilder = new StringBuilder();
		if(mETnazwa_lokalizacji.getText().toString().length() == 0){
			errorStringBuilder.append(mTVnazwa_lokalizacji.getText()).append(", ");
		}
		if(mETadres_miasto.getText().toString().length() == 0){
			errorStringBuilder.append(mTVadres_miasto.getText()).append(", ");
		}
		if(mRequired_adres_ulica && mETadres_ulica.getText().toString().length() == 0){
			errorStringBuilder.append(mTVadres_ulica.getText()).append(", ");
		}
		if(mRequired_nip && mETnip.getText().toString().length() == 0){
			errorStringBuilder.append(mTVnip.getText()).append(", ");
		}
		// Spinners count as unset at position 0.
		if(mRequired_siec && mSPsiec.getSelectedItemPosition() == 0){
			errorStringBuilder.append(mTVsiec.getText()).append(", ");
		}
		if(mRequired_powiat && mSPpowiat.getSelectedItemPosition() == 0) {
			errorStringBuilder.append(mTVpowiat.getText()).append(", ");
		}
		if(mRequired_region && mSPregion.getSelectedItemPosition() == 0) {
			errorStringBuilder.append(mTVregion.getText()).append(", ");
		}
		if(mRequired_numer_lokalizacji_klienta &&
				mETnumer_lokalizacji_klienta.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVnumer_lokalizacji_klienta.getText()).append(", ");
		}
		if(mRequired_typ_lokalizacji &&
				mSPtyp_lokalizacji.getSelectedItemPosition() == 0)
		{
			errorStringBuilder.append(mTVtyp_lokalizacji.getText()).append(", ");
		}
		if(mRequired_kategoria_lokalizacji &&
				mSPkategoria_lokalizacji.getSelectedItemPosition() == 0)
		{
			errorStringBuilder.append(mTVkategoria_lokalizacji.getText()).append(", ");
		}
		if(mRequired_adres_numer_domu &&
				mETadres_numer_domu.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVadres_numer_domu.getText()).append(", ");
		}
		if(mRequired_adres_nr_lok &&
				mETadres_nr_lok.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVadres_nr_lok.getText()).append(", ");
		}
		if(mRequired_adres_opis &&
				mETadres_opis.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVadres_opis.getText()).append(", ");
		}
		if(mRequired_adres_kod &&
				mETPadres_kod.getText().length() == 0)
		{
			errorStringBuilder.append(mTVadres_kod.getText()).append(", ");
		}
		if(mRequired_wojewodztwo &&
				mSPwojewodztwo.getSelectedItemPosition() == 0)
		{
			errorStringBuilder.append(mTVwojewodztwo.getText()).append(", ");
		}
		if(mRequired_podregion &&
				mSPpodregion.getSelectedItemPosition() == 0)
		{
			errorStringBuilder.append(mTVpodregion.getText()).append(", ");
		}
		if(mRequired_notatka &&
				mETnotatka.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVnotatka.getText()).append(", ");
		}
		if(mRequired_telefon &&
				mETtelefon.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVtelefon.getText()).append(", ");
		}
		if(mRequired_email &&
				mETemail.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVemail.getText()).append(", ");
		}
		if(mRequired_osoba &&
				mETosoba.getText().toString().length() == 0)
		{
			errorStringBuilder.append(mTVosoba.getText()).append(", ");
		}

		// With labels A and B missing, the message becomes "A, B - " followed by the
		// necessary_data string and a period.
		if(errorStringBuilder.length() > 0){
			//Usuń przecinek i spację
			errorStringBuilder.delete(errorStringBuilder.length() - 2, errorStringBuilder.length());
			errorStringBuilder.append(" - ").append(mRes.getString(R.string.necessary_data)).append(".");
			reloadLayoutDisplayMissingDataDialog(errorStringBuilder.toString());
			return;
		}

		// The format checks rebuild the form themselves when they fail. The failing field in the
		// new form is then re-enabled so it can be corrected even if edit mode locked it as
		// disabled.
		if(!checkPostcodeFormat()){
			if(mETPadres_kod != null) {
				mETPadres_kod.setEnabled(true);
				mETPadres_kod.setFocusable(true);
				mETPadres_kod.setFocusableInTouchMode(true);
			}
			return;
		}

		if(!checkTaxNoFormat()){
			if(mETnip != null) {
				mETnip.setEnabled(true);
				mETnip.setFocusable(true);
				mETnip.setFocusableInTouchMode(true);
			}
			return;
		}

		// On success this check may rewrite mLoc.email into its normalised comma-joined form.
		if(!checkEmailFormat()){
			if(mETemail != null) {
				mETemail.setEnabled(true);
				mETemail.setFocusable(true);
				mETemail.setFocusableInTouchMode(true);
			}
			return;
		}

		if(!checkPhoneFormat()){
			if(mETtelefon != null) {
				mETtelefon.setEnabled(true);
				mETtelefon.setFocusable(true);
				mETtelefon.setFocusableInTouchMode(true);
			}
			return;
		}

		
		int localization_id = 0;
		try {
			// Writes mLoc for the selected project and its client. Any exception goes to
			// dataError, which ends the activity without touching other projects.
			localization_id = mDb.createUpdateLocalization(App.getSelectedProjectId(), App.getSelectedProject().id_client, mLoc);
		}catch(Exception e) {
			dataError(e.getMessage());
			return;
		}

		// The id returned for the selected project is kept in mLoc for the writes to other
		// projects below.
		mLoc.id = localization_id;
		
		//W trybie edycji zaktualizuj dane sklepu w pozostałych projektach, które go już zawierają
		if (mItIsEdit) {
			for (int idProj : mProjectsWithLocalization) {
				if (idProj == App.getSelectedProjectId()) {
					continue;
				}
				
				//Najpierw pobierz obecne dane sklepu, by nie psuć im informacji
				//specyficznych dla danego projektu
				Localization locAlreadyInProj = mDb.getLocalization(idProj, mLoc.id);
				
				// Only shared fields are copied. Fields not listed, such as id_localization_type,
				// id_region, id_subregion and client_localization_number, keep that project's own
				// values.
				locAlreadyInProj.id_client = mLoc.id_client;
				locAlreadyInProj.name = mLoc.name;
				locAlreadyInProj.id_city = mLoc.id_city;
				locAlreadyInProj.street = mLoc.street;
				locAlreadyInProj.street_no = mLoc.street_no;
				locAlreadyInProj.flat_no = mLoc.flat_no;
				locAlreadyInProj.description = mLoc.description;
				locAlreadyInProj.zipcode = mLoc.zipcode;
				locAlreadyInProj.taxno = mLoc.taxno;
				locAlreadyInProj.phone = mLoc.phone;
				locAlreadyInProj.contact_person = mLoc.contact_person;
				locAlreadyInProj.email = mLoc.email;
				locAlreadyInProj.id_network = mLoc.id_network;
				locAlreadyInProj.id_localization_category = mLoc.id_localization_category;
				locAlreadyInProj.id_province = mLoc.id_province;
				locAlreadyInProj.id_subprovince = mLoc.id_subprovince;
				locAlreadyInProj.inv_name = mLoc.inv_name;
				locAlreadyInProj.inv_street = mLoc.inv_street;
				locAlreadyInProj.inv_street_no = mLoc.inv_street_no;
				locAlreadyInProj.inv_flat_no = mLoc.inv_flat_no;
				locAlreadyInProj.inv_zipcode = mLoc.inv_zipcode;
				locAlreadyInProj.inv_city = mLoc.inv_city;
				locAlreadyInProj.note = mLoc.note;
				
				try {
					// Written under the project id stored in the fetched record. A failure is only
					// logged, so the remaining projects and the rest of the save still go ahead.
					mDb.updateLocalization(locAlreadyInProj.id_proj, locAlreadyInProj);
				} catch (Exception e) {
					mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz. w dodatkowym projekcie " +
								locAlreadyInProj.id_proj + " nie powiodło się: " + e.getMessage());
				}
			}
		}
		
		// Each ticked extra project gets mLoc written for it. Ids that the target's client (or,
		// for networks, the target project) does not know are zeroed for that write and restored
		// afterwards, keeping mLoc intact for the next project.
		for (SelectableProject sProject : mAdditionalProjects) {
			if (!sProject.selected) {
				continue;
			} else {
				int oldIdRegion         = mLoc.id_region;
				int oldIdSubregion      = mLoc.id_subregion;
				int oldIdLocType        = mLoc.id_localization_type;
				int oldIdNetwork        = mLoc.id_network;
				Project ownProject = sProject.project;
				// E.g. region 5 unknown to the target client is written as 0 and put back to 5
				// before the next project.
				if (mLoc.id_region != 0 && !mDb.regionExists(ownProject.id_client, mLoc.id_region)) {
					mLoc.id_region = 0;
				}
				// The subregion is checked only while the region id is still non-zero after the
				// check above.
				if (mLoc.id_region != 0 && mLoc.id_subregion != 0 && !mDb.subregionExists(ownProject.id_client, mLoc.id_region, mLoc.id_subregion)) {
					mLoc.id_subregion = 0;
				}
				if (mLoc.id_localization_type != 0 && !mDb.localizationTypeExists(ownProject.id_client, mLoc.id_localization_type)) {
					mLoc.id_localization_type = 0;
				}
				if (mLoc.id_network != 0 && !mDb.networkExists(ownProject.id, mLoc.id_network)) {
					mLoc.id_network = 0;
				}
				
				try {
					mDb.createUpdateLocalization(
							ownProject.id,
							ownProject.id_client,
							mLoc);
				}
				catch (Exception e) {
					// A failed extra-project write is only logged; the ids are still restored
					// below.
					mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz. w dodatkowym projekcie " +
								ownProject.id + " nie powiodło się: " + e.getMessage());
				}
				mLoc.id_region = oldIdRegion;
				mLoc.id_subregion = oldIdSubregion;
				mLoc.id_localization_type = oldIdLocType;
				mLoc.id_network = oldIdNetwork;
			}
		}

		if (mItIsEdit) {
			if (mAdditionalProjects != null && mAdditionalProjects.size() == 0) {
				// Shown only in edit mode when no extra projects were offered at all, whatever was
				// ticked; the duration argument 1 equals Toast.LENGTH_LONG.
				Toast.makeText(this, R.string.shop_data_changed_in_projects, 1).show();
			}
		}
		
		// An edit reports RESULT_OK only for a non-zero id. A new location instead opens
		// VisitActivity with the new id under "loc_id".
		if(mItIsEdit){
			if(localization_id != 0) {
				setResult(Activity.RESULT_OK);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
		}
		else {
			Intent intent = new Intent(this, VisitActivity.class);
			intent.putExtra("loc_id", localization_id); 
			startActivity(intent);
		}

		//Zwróć id lokalizacji tylko jeśli:
		//-lokalizacja nie jest edytowana
		//-użytkownikowi przysługuje priorytet lokalizacji (localization_priority)
		if(localization_id < 0 && !mItIsEdit && App.getLoginUser().localization_priority) {
			Intent i = new Intent();
			i.putExtra("loc_id", localization_id);
			setResult(Activity.RESULT_OK, i);
		}
		
		// The dialog is dismissed before finish so its window does not outlive the activity.
		mDialog.dismiss();
		finish();
	}
}
