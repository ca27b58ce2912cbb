/*
 * Acts as the process-wide application object: onCreate stores itself in a static instance,
 * restores the logged-in user, session, printer and project selection from default
 * SharedPreferences, prepares storage folders and configures the shared ImageLoader. Nearly every
 * static helper reads or writes through that instance, so none may run before onCreate has set it.
 * Setters write a preference key and, for cached values such as the user, session id, km flag and
 * printer address, also update a field so getters skip the lookup. Locations from the GPS and
 * network providers go through updateWithNewLocation into the GPS database. While work is being
 * reported, each location is also checked against the saved localization, which can raise a
 * distance notification. An activity counter records a forced-sync flag whenever the last started
 * activity stops.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.GpsDBAdapter;
import com.lorlavio.sfa.datadefs.Company;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.Position;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.TimeReport;
import com.lorlavio.sfa.env.EnvParams;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nullwire.trace.ExceptionHandler;
import com.nullwire.trace.G;
import com.vdurmont.emoji.EmojiParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class App extends Application {
	/**
	 * Set at the start of onCreate; every static method below dereferences it, so calling them
	 * earlier throws a NullPointerException.
	 */
	private static App instance;

	private DBAdapter dbAdapter;
	private GpsDBAdapter gpsDbAdapter;

	private LocationManager mLocationManager;
	/**
	 * True only after both provider registrations in turnLocationCheckingOn succeeded;
	 * isSendingTurnedOff reports its inverse.
	 */
	private boolean locationCollectingOn;
	/**
	 * Newest stored fix; read and replaced only while holding the lock on instance, so the
	 * compare-then-store in updateWithNewLocation is atomic.
	 */
	private Location mLastLocation;

	/**
	 * Minimum time between periodic updates in milliseconds, passed as the minTime argument of
	 * requestLocationUpdates.
	 */
	private static final int LOCATION_UPDATES_FREQ = 300000;// 1000 * 60 * 5 (5 minutes)
	/**
	 * A minimum distance of zero means updates are limited by time alone, not by movement.
	 */
	private static final int LOCATION_UPDATES_DISTANCE = 0;

	public static final String COMPANY_LOGO_FILENAME = "company_logo.png";
	public static final String COMPANY_LOGO_PCX_FILENAME = "company_logo.pcx";

	/**
	 * Loaded from the database in onCreate; null after clearProjects, which getSelectedProject and
	 * setSelectedProject tolerate but forceLocalization, setForceSyncNextDay and getProject do
	 * not.
	 */
	private Project[] mProjects;
	/**
	 * Position in mProjects, not a project id; the id of the selected project is what gets
	 * persisted under PREF_SELECTED_PROJ_ID.
	 */
	private int mSelectedProjectIndex;

	public static final String PREF_USER_ID = "pref_user_id";
	public static final String PREF_USER_NAME = "pref_user_name";
	public static final String PREF_USER_SURNAME = "pref_user_surname";
	public static final String PREF_USER_PH = "pref_user_ph";
	public static final String PREF_USER_NO_INVOICE = "pref_user_no_invoice";
	public static final String PREF_USER_NO_BILL = "pref_user_no_bill";
	public static final String PREF_USER_NO_WZ = "pref_user_no_wz";
	public static final String PREF_USER_NO_GRATIS_WZ = "pref_user_no_wz_gratis";
	public static final String PREF_USER_NO_POS_WZ = "pref_user_no_wz_pos";
	public static final String PREF_USER_DATE_INVOICE = "pref_user_date_invoice";
	public static final String PREF_USER_DATE_BILL = "pref_user_date_bill";
	public static final String PREF_USER_TIMESTAMP = "pref_user_timestamp";
	public static final String PREF_HELPDESK_EMAIL = "pref_user_helpdesk_email";
	public static final String PREF_HELPDESK_PHONE = "pref_user_helpdesk_phone";
	public static final String PREF_LOCALIZATION_PRIORITY = "pref_localization_priority";
	public static final String PREF_LOCALIZATION_VIEW_MODE = "pref_localization_view_mode";
	public static final String PREF_REPORT_ID = "PREF_REPORT_ID";
	public static final String PREF_LOCALIZATION_ID = "PREF_LOCALIZATION_ID";
	public static final String PREF_LOCALIZATION_NAME = "PREF_LOCALIZATION_NAME";
	public static final String PREF_LOCALIZATION_PROJECT_NAME = "PREF_LOCALIZATION_PROJECT_NAME";

	public static final String PREF_COMPANY_NAME = "pref_company_name";
	public static final String PREF_COMPANY_STREET = "pref_company_street";
	public static final String PREF_COMPANY_POSTCODE = "pref_company_postcode";
	public static final String PREF_COMPANY_TOWN = "pref_company_town";
	public static final String PREF_COMPANY_TAXNO = "pref_company_taxno";
	public static final String PREF_COMPANY_REGNO = "pref_company_regno";
	public static final String PREF_COMPANY_PHONE = "pref_company_phone";
	public static final String PREF_COMPANY_WWW = "pref_company_www";
	public static final String PREF_COMPANY_EMAIL = "pref_company_email";
	public static final String PREF_COMPANY_BANKACC = "pref_company_bankacc";
	public static final String PREF_CURRENT_WORK_STATE = "pref_current_work_state";

	public static final String PREF_RECENT_LOGIN = "pref_recent_login";
	public static final String PREF_SESSION_ID = "pref_session_id";
	public static final String PREF_MIN_LOC_ID = "pref_min_loc_id";
	public static final String PREF_SELECTED_PROJ_ID = "pref_selected_proj_id";
	public static final String PREF_PRINTER_MAC_ADDR = "pref_printer_MAC_addr";
	public static final String PREF_PRINTER_HAS_FONTS = "pref_printer_has_fonts";
	public static final String PREF_DISABLE_FORCE_LOC = "pref_disable_force_loc";
	public static final String PREF_ENABLE_CAMERA_TITL = "pref_enable_camera_tilt";
	public static final String PREF_COMPANY_FLAVOUR_FIRST_START = "pref_comp_flav_first_start";
	public static final String PREF_DISABLE_SSL = "pref_disable_ssl";
	public static final String PREF_SEND_UNCOMPRESSED_PHOTOS = "pref_send_uncompressed_photos";
	public static final String PREF_SHOULD_SEND_KM = "pref_should_send_km";
	public static final String PREF_SHOULD_SEND_START_KM = "pref_should_send_start_km";
	public static final String PREF_SEND_START_KM_DAY = "pref_send_start_km_day";
	private LoginUser mUser;
	/**
	 * In-memory copy of PREF_SESSION_ID, loaded in onCreate and kept in step by setSessionId.
	 */
	private String mSessionId = null;
	/**
	 * Cached copy of PREF_SHOULD_SEND_KM; shouldSendKm reads only this field, so the preference
	 * must be changed through setShouldSendKm.
	 */
	private boolean mShouldSendKm = false;

	public static final String IMG_CACHE_FOLDER = "image_cache";
	public static final String IMG_FOLDER = "products_images";

	/**
	 * deleteAllUserCreatedFiles removes only files in the app folder whose names start with this
	 * prefix.
	 */
	public static String APP_CREATED_FILES_PREFIX = "Companion_";

	/**
	 * Falls back to the external storage root when the per-package folder cannot be created, so
	 * the product-image and cache folders may end up there too.
	 */
	private String mAppFolder;

	private String mAppInstallFolder;

	/**
	 * Held only in memory and never persisted, so it reads false after every process start until
	 * companyLogoIsSet is called.
	 */
	private boolean mCompanyLogoIsSet;

	private String mPrinterMACAddr;

	private boolean mPrinterHasFonts;

	/**
	 * Callback for forceGetLocation, fired after a forced fix has been stored, or at once when no
	 * provider is enabled.
	 */
	interface ForceLocationListener {

		public void onLocationChanged();

	}

	/**
	 * Returns true when at least one loaded project has work_time_localization_forced set;
	 * requires mProjects to be non-null.
	 */
	public static boolean forceLocalization() {
		for (int i = 0, prCnt = instance.mProjects.length; i < prCnt; ++i) {
			if (instance.mProjects[i].options.work_time_localization_forced)
				return true;
		}

		return false;
	}

	/**
	 * Stores whether any project forces logout and the time of the call; forceSync later compares
	 * that time to the current day. Called by AppLifecycleTracker when no activity is started any
	 * more.
	 */
	public static void setForceSyncNextDay() {
		boolean forceSync = false;

		for (int i = 0, prCnt = instance.mProjects.length; i < prCnt; ++i) {
			if (instance.mProjects[i].options.work_time_logout_forced) {
				forceSync = true;
				break;
			}
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);

		// Two separate editors are applied, so the flag and the timestamp are written as two
		// independent asynchronous commits.
		pref.edit().putBoolean("forceSyncNextDay", forceSync).apply();
		pref.edit().putLong("forceSyncTimestamp", System.currentTimeMillis()).apply();
	}

	/**
	 * True only when the stored flag is set and the stored timestamp falls on a day other than
	 * today, so a flag written this evening triggers a sync from the next day on.
	 */
	public static boolean forceSync() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		boolean forceSync = pref.getBoolean("forceSyncNextDay", false);

		// A missing timestamp defaults to now, which DateUtils.isToday accepts, so without a
		// stored timestamp this returns false.
		if (!DateUtils.isToday(pref.getLong("forceSyncTimestamp", System.currentTimeMillis())) && forceSync) {
			return true;
		}

		return false;
	}

	/**
	 * Resets the flag and stamps the current time, so forceSync stays false at least until the
	 * flag is set again.
	 */
	public static void clearForceSync() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		pref.edit().putBoolean("forceSyncNextDay", false).apply();
		pref.edit().putLong("forceSyncTimestamp", System.currentTimeMillis()).apply();
	}

	public static App getInstance() {
		return instance;
	}

	public static String getSessionId() {
		return instance.mSessionId;
	}

	/**
	 * Uses commit, so the session id is on disk before the field is updated and the method
	 * returns.
	 */
	public static void setSessionId(String sessionId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_SESSION_ID, sessionId);
		edit.commit();

		instance.mSessionId = sessionId;
	}

	public static String getMainUrl() {
		String mainUrlString = EnvParams.MAIN_URL;
		if (getDisableSsl())
			mainUrlString = mainUrlString.replace("https://", "http://");
		return mainUrlString;
	}

	public static String getUrlGet() {
		return getMainUrl() + "/api/get.php";
	}

	public static String getUrlSet() {
		return getMainUrl() + "/api/set.php";
	}

	public static boolean shouldSendKm() {
		return instance.mShouldSendKm;
	}

	/**
	 * Writes the preference first and then the cached field that shouldSendKm reads.
	 */
	public static void setShouldSendKm(boolean shouldSend) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_SHOULD_SEND_KM, shouldSend);
		edit.commit();
		instance.mShouldSendKm = shouldSend;
	}

	/**
	 * Unlike shouldSendKm, this reads the preference on every call and has no cached field.
	 */
	public static boolean shouldSendStartKm() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getBoolean(PREF_SHOULD_SEND_START_KM, false);
	}

	public static void setSendStartKm(boolean shouldSend) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_SHOULD_SEND_START_KM, shouldSend);
		edit.commit();
	}

	/**
	 * Returns false when no day was saved; otherwise compares the saved string with the current
	 * date formatted the same way.
	 */
	public static boolean isSendStartKmDay() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);

		String savedStartKmDay = pref.getString(PREF_SEND_START_KM_DAY, null);

		if (savedStartKmDay == null)
			return false;

		// The pattern "dy" is day-of-month digits followed by year digits, matching what
		// setSendStartKmDay writes.
		String currentDay = new SimpleDateFormat("dy").format(new Date());

		return (savedStartKmDay != null && savedStartKmDay.equals(currentDay));
	}

	/**
	 * Records the current date in the same "dy" form that isSendStartKmDay compares against.
	 */
	public static void setSendStartKmDay() {
		String currentDay = new SimpleDateFormat("dy").format(new Date());

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();

		edit.putString(PREF_SEND_START_KM_DAY, currentDay);
		edit.commit();
	}

	public static boolean getSendUncompressedPhotos() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getBoolean(PREF_SEND_UNCOMPRESSED_PHOTOS, false);
	}

	public static void setSendUncompressedPhotos(boolean shouldSend) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_SEND_UNCOMPRESSED_PHOTOS, shouldSend);
		edit.commit();
	}

	public static boolean getDisableForceLoc() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getBoolean(PREF_DISABLE_FORCE_LOC, false);
	}

	public static void setDisableForceLoc(boolean disableForceLoc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_DISABLE_FORCE_LOC, disableForceLoc);
		edit.commit();
	}

	public static boolean getDisableSsl() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getBoolean(PREF_DISABLE_SSL, false);
	}

	public static void setDisableSsl(boolean disableSSL) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_DISABLE_SSL, disableSSL);
		edit.commit();
	}

	public static boolean getCameraTilt() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getBoolean(PREF_ENABLE_CAMERA_TITL, false);
	}

	public static void setCameraTilt(boolean enableCameraTilt) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_ENABLE_CAMERA_TITL, enableCameraTilt);
		edit.commit();
	}

	/**
	 * Defaults to true, so a fresh install reports a first start until
	 * setCompFlavFirstStart(false) is called.
	 */
	public static boolean getCompFlavFirstStart() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		return prefs.getBoolean(PREF_COMPANY_FLAVOUR_FIRST_START, true);
	}

	public static void setCompFlavFirstStart(boolean firstStart) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_COMPANY_FLAVOUR_FIRST_START, firstStart);
		edit.commit();
	}

	public static Project[] getProjects() {
		return instance.mProjects;
	}

	/**
	 * Resets the index to 0 and then treats 0 as a project id: the stored selection is updated
	 * only if some project has id 0, otherwise index 0 stays selected without being persisted.
	 */
	public static void setProjects(Project[] projects) {
		instance.mProjects = projects;
		instance.mSelectedProjectIndex = 0;

		setSelectedProject(0);
	}

	/**
	 * Returns null when the list was cleared or the index no longer fits; for an empty array index
	 * 0 is already out of range.
	 */
	public static Project getSelectedProject() {
		if (instance.mProjects == null)
			return null;

		if (instance.mSelectedProjectIndex >= instance.mProjects.length)
			return null;

		return instance.mProjects[instance.mSelectedProjectIndex];
	}

	/**
	 * Takes a project id, not an index; searches mProjects and selects the first match, leaving
	 * the current selection untouched when no project has that id or the list is null or empty.
	 */
	public static void setSelectedProject(int projectId) {
		if (instance.mProjects == null)
			return;

		if (instance.mProjects.length <= 0)
			return;

		for (int i = 0; i < instance.mProjects.length; ++i) {
			if (instance.mProjects[i].id == projectId) {
				setSelectedProjectIndex(i);
				break;
			}
		}
	}

	/**
	 * Null when no project is selected, so callers must check before reading options.
	 */
	public static ProjectOptions getSelectedProjectOptions() {
		return getSelectedProject() != null ? getSelectedProject().options : null;
	}

	/**
	 * Returns 0 when no project is selected, the same value used as the preference default.
	 */
	public static int getSelectedProjectId() {
		final Project selectedProject = getSelectedProject();
		return selectedProject != null ? selectedProject.id : 0;
	}

	public static int getSelectedProjectIndex() {
		return instance.mSelectedProjectIndex;
	}

	/**
	 * Ignores the call when the list is null or empty, or the index is at or past its end;
	 * otherwise selects the project and commits its id, so the choice survives a restart.
	 */
	public static void setSelectedProjectIndex(int index) {
		if (instance.mProjects == null)
			return;

		if (instance.mProjects.length <= 0)
			return;

		if (index >= instance.mProjects.length)
			return;

		instance.mSelectedProjectIndex = index;

		// Safe to dereference below because the checks above guarantee the index points into a
		// non-empty array.
		Project selectedProj = getSelectedProject();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PREF_SELECTED_PROJ_ID, selectedProj.id);
		edit.commit();
	}

	/**
	 * Linear search by id returning the first match or null; requires mProjects to be non-null.
	 */
	public static Project getProject(int projectId) {
		for (int i = 0, size = instance.mProjects.length; i < size; ++i) {
			if (instance.mProjects[i].id == projectId) {
				return instance.mProjects[i];
			}
		}

		return null;
	}

	/**
	 * setSelectedProject returns at once on the null list, so mSelectedProjectIndex keeps its
	 * value, but getSelectedProject now yields null.
	 */
	public static void clearProjects() {
		instance.mProjects = null;
		setSelectedProject(0);
	}

	/**
	 * Returns 0 when nothing was stored.
	 */
	public static int getMinimalLocalizationId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getInt(PREF_MIN_LOC_ID, 0);
	}

	public static void setMinimalLocalizationId(int minLocId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PREF_MIN_LOC_ID, minLocId);
		edit.commit();
	}

	/**
	 * Resets the stored user, invoice counters, dates and company data to defaults in one commit,
	 * then blanks the same fields on the in-memory user.
	 */
	public static void clearUser() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		SharedPreferences.Editor edit = pref.edit();

		edit.putInt(App.PREF_USER_ID, 0);
		edit.putString(App.PREF_USER_NAME, null);
		edit.putString(App.PREF_USER_SURNAME, null);
		edit.putString(App.PREF_USER_PH, null);
		edit.putInt(App.PREF_USER_NO_INVOICE, 0);
		edit.putInt(App.PREF_USER_NO_BILL, 0);
		edit.putInt(App.PREF_USER_NO_WZ, 0);
		edit.putInt(App.PREF_USER_NO_GRATIS_WZ, 0);
		edit.putInt(App.PREF_USER_NO_POS_WZ, 0);
		edit.putString(App.PREF_USER_DATE_INVOICE, null);
		edit.putString(App.PREF_USER_DATE_BILL, null);
		edit.putLong(App.PREF_USER_TIMESTAMP, 0);

		edit.putBoolean(App.PREF_LOCALIZATION_PRIORITY, false);
		edit.putInt(App.PREF_LOCALIZATION_VIEW_MODE, 0);

		edit.putString(App.PREF_COMPANY_NAME, null);
		edit.putString(App.PREF_COMPANY_STREET, null);
		edit.putString(App.PREF_COMPANY_POSTCODE, null);
		edit.putString(App.PREF_COMPANY_TOWN, null);
		edit.putString(App.PREF_COMPANY_TAXNO, null);
		edit.putString(App.PREF_COMPANY_REGNO, null);
		edit.putString(App.PREF_COMPANY_PHONE, null);
		edit.putString(App.PREF_COMPANY_WWW, null);
		edit.putString(App.PREF_COMPANY_EMAIL, null);
		edit.putString(App.PREF_COMPANY_BANKACC, null);

		edit.commit();

		// Guards the case where no user object exists yet, so the field writes below cannot throw.
		if (instance.mUser == null)
			instance.mUser = new LoginUser();

		instance.mUser.id = 0;
		instance.mUser.name = null;
		instance.mUser.surname = null;
		instance.mUser.no_ph = null;
		instance.mUser.no_invoice = 0;
		instance.mUser.no_wz = 0;
		instance.mUser.no_bill = 0;
		instance.mUser.no_pos_wz = 0;
		instance.mUser.no_gratis_wz = 0;
		instance.mUser.date_invoice = null;
		instance.mUser.date_bill = null;
		instance.mUser.timestamp = 0;

		// A fresh Company with default fields replaces the invoice data, so getCompany returns a
		// non-null object after logout.
		instance.mUser.invoice_data = new Company();
	}

	/**
	 * Deletes every preference whose key contains "VISIT_OPEN", whatever prefix or suffix it has.
	 */
	public static void clearAllSharedVisitsOpenTime() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();

		// getAll returns a map that is iterated while removals go through the editor, so the loop
		// does not alter the map it walks; nothing changes until commit.
		Map<String, ?> allEntries = pref.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			if (entry.getKey().contains("VISIT_OPEN")) {
				edit.remove(entry.getKey());

				App.logE("sd", "DELETE: " + entry.getKey());
			}
		}

		edit.commit();
	}

	public static LoginUser getLoginUser() {
		return instance.mUser;
	}

	/**
	 * Persists all user fields, helpdesk contacts and localization settings, then swaps the
	 * in-memory reference so getLoginUser returns the passed object itself.
	 */
	public static void setUser(LoginUser user) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();

		edit.putInt(App.PREF_USER_ID, user.id);
		edit.putString(App.PREF_USER_NAME, user.name);
		edit.putString(App.PREF_USER_SURNAME, user.surname);
		edit.putString(App.PREF_USER_PH, user.no_ph);
		edit.putInt(App.PREF_USER_NO_INVOICE, user.no_invoice);
		edit.putInt(App.PREF_USER_NO_WZ, user.no_wz);
		edit.putInt(App.PREF_USER_NO_GRATIS_WZ, user.no_gratis_wz);
		edit.putInt(App.PREF_USER_NO_POS_WZ, user.no_pos_wz);
		edit.putInt(App.PREF_USER_NO_BILL, user.no_bill);
		edit.putString(App.PREF_USER_DATE_INVOICE, user.date_invoice);
		edit.putString(App.PREF_USER_DATE_BILL, user.date_bill);
		edit.putLong(App.PREF_USER_TIMESTAMP, user.timestamp);

		edit.putString(App.PREF_HELPDESK_EMAIL, user.helpdesk_email);
		edit.putString(App.PREF_HELPDESK_PHONE, user.helpdesk_phone);

		edit.putBoolean(App.PREF_LOCALIZATION_PRIORITY, user.localization_priority);
		edit.putInt(App.PREF_LOCALIZATION_VIEW_MODE, user.localization_view_mode);

		// When invoice_data is null the company keys are not touched, so the previously stored
		// company values remain on disk.
		if (user.invoice_data != null) {
			edit.putString(App.PREF_COMPANY_NAME, user.invoice_data.nazwa);
			edit.putString(App.PREF_COMPANY_STREET, user.invoice_data.ulica);
			edit.putString(App.PREF_COMPANY_POSTCODE, user.invoice_data.kod);
			edit.putString(App.PREF_COMPANY_TOWN, user.invoice_data.miasto);
			edit.putString(App.PREF_COMPANY_TAXNO, user.invoice_data.nip);
			edit.putString(App.PREF_COMPANY_REGNO, user.invoice_data.regon);
			edit.putString(App.PREF_COMPANY_PHONE, user.invoice_data.telefon);
			edit.putString(App.PREF_COMPANY_WWW, user.invoice_data.www);
			edit.putString(App.PREF_COMPANY_EMAIL, user.invoice_data.email);
			edit.putString(App.PREF_COMPANY_BANKACC, user.invoice_data.konto);
		}

		edit.commit();

		// The field is assigned after commit, so the in-memory user changes only once the
		// preferences are saved.
		instance.mUser = user;
	}

	public static String getRecentlyUsedLogin() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		return pref.getString(PREF_RECENT_LOGIN, null);
	}

	public static void setRecentlyUsedLogin(String login) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_RECENT_LOGIN, login);
		edit.commit();
	}

	/**
	 * Deletes only the top-level entries of the app folder whose names start with
	 * APP_CREATED_FILES_PREFIX; listFiles yields null for a missing folder, which the check below
	 * handles.
	 */
	public static void deleteAllUserCreatedFiles() {
		File appFolder = new File(getAppFolder());
		File[] appFiles = appFolder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(APP_CREATED_FILES_PREFIX);
			}
		});
		// A directory matching the prefix is removed only if it is empty, because File.delete
		// fails on non-empty directories.
		if (appFiles != null) {
			for (File appFile : appFiles) {
				appFile.delete();
			}
		}
	}

	public static String getAppFolder() {
		return instance.mAppFolder;
	}

	public static String getAppInstallFolder() {
		return instance.mAppInstallFolder;
	}

	/**
	 * Built from mAppFolder, so it follows the fallback location chosen in onCreate.
	 */
	public static String getAppProdImgFolder() {
		return instance.mAppFolder + "/" + IMG_FOLDER;
	}

	public static String getAppImageCacheFolder() {
		return instance.mAppFolder + "/" + IMG_CACHE_FOLDER;
	}

	public static void companyLogoIsSet(boolean isSet) {
		instance.mCompanyLogoIsSet = isSet;
	}

	public static boolean isCompanyLogoSet() {
		return instance.mCompanyLogoIsSet;
	}

	public static String getPrinterMACAddr() {
		return instance.mPrinterMACAddr;
	}

	/**
	 * Updates the field and the preference together; the printer fonts flag is left unchanged.
	 */
	public static void setPrinterMACAddr(String MACAddr) {
		instance.mPrinterMACAddr = MACAddr;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PREF_PRINTER_MAC_ADDR, MACAddr);
		edit.commit();
	}

	/**
	 * Forgets both the printer address and its fonts flag in memory and in preferences.
	 */
	public static void clearPrinter() {
		instance.mPrinterMACAddr = null;
		instance.mPrinterHasFonts = false;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PREF_PRINTER_MAC_ADDR, null);
		edit.putBoolean(PREF_PRINTER_HAS_FONTS, false);
		edit.commit();
	}

	/**
	 * Requires mUser, which onCreate always creates, and returns its invoice_data object directly.
	 */
	public static Company getCompany() {
		return instance.mUser.invoice_data;
	}

	/**
	 * Reports true until turnLocationCheckingOn has fully succeeded and again after
	 * turnLocationCheckingOff.
	 */
	public static boolean isSendingTurnedOff() {
		return !instance.locationCollectingOn;
	}

	/**
	 * Registers the shared mLocationListener with both the GPS and network providers at a 5-minute
	 * interval.
	 */
	public static void turnLocationCheckingOn() {
		logE("Location", "start");
		try {
			instance.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					LOCATION_UPDATES_FREQ, LOCATION_UPDATES_DISTANCE, instance.mLocationListener);
			instance.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					LOCATION_UPDATES_FREQ, LOCATION_UPDATES_DISTANCE, instance.mLocationListener);

			// Reached only when both registrations succeeded; if either throws (for example a
			// SecurityException without location permission), the exception is swallowed and the
			// flag keeps its old value.
			instance.locationCollectingOn = true;
		} catch (final Exception e) {
		}
	}

	/**
	 * Unregisters the shared listener from every provider at once and clears the collecting flag.
	 */
	public static void turnLocationCheckingOff() {
		logE("Location", "end");
		instance.mLocationManager.removeUpdates(instance.mLocationListener);

		instance.locationCollectingOn = false;
	}

	/**
	 * Requests one immediate fix, preferring fine accuracy when GPS is enabled and coarse accuracy
	 * when only the network provider is; each fix goes through updateWithNewLocation before the
	 * callback runs.
	 */
	public static void forceGetLocation(final ForceLocationListener forceLocationListener) {
		LocationManager locationManager = instance.mLocationManager;
		logE("forceGetLocation", "forceGetLocation");
		boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		Criteria criteria = new Criteria();
		// Provider state is sampled once at the call, so a provider enabled later in the request
		// is not reconsidered.
		if (gps_enabled) { // GPS prio
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			// A null looper makes the single update arrive on the calling thread's Looper, so this
			// must be called from a thread that has one, such as the main thread.
			locationManager.requestSingleUpdate(criteria, new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					instance.updateWithNewLocation(location);
					if (forceLocationListener != null)
						forceLocationListener.onLocationChanged();
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			}, null);
		} else if (network_enabled) {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);

			locationManager.requestSingleUpdate(criteria, new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					instance.updateWithNewLocation(location);
					if (forceLocationListener != null)
						forceLocationListener.onLocationChanged();
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			}, null);
		} else if (forceLocationListener != null) {
			// With both providers disabled, the callback runs at once with no new location stored,
			// so callers see the last known fix, if any.
			forceLocationListener.onLocationChanged();
		}
	}

	/**
	 * True when the active network is connected or still connecting; no active network yields
	 * false.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Registers the crash reporter with the exceptions URL, which carries client, login, memory,
	 * device and Android details in its query string.
	 */
	public static void registerExceptionHandler(Activity activity) {
		ExceptionHandler.register(activity, getExceptionsUrl());
	}

	/**
	 * Writes a local stack-trace file and then posts the same debug text to the exceptions URL;
	 * each step swallows its own failures, so a failed write does not stop the upload.
	 */
	public static void sendDebugData(Context mContext, String debug_info) {
		// save as file
		try {
			// A random suffix below 99999 keeps repeated reports from the same app version in
			// separate files.
			Random rand = new Random();
			int n = rand.nextInt(99999);
			String fileName = G.APP_VERSION + "-" + n;

			// The file starts with the Android version and phone model lines, followed by the raw
			// debug text.
			BufferedWriter bw = new BufferedWriter(new FileWriter(G.FILES_PATH + "/" + fileName + ".stacktrace"));
			bw.write(G.ANDROID_VERSION + "\n");
			bw.write(G.PHONE_MODEL + "\n");
			bw.write(debug_info);
			bw.flush();
			bw.close();
		} catch (Exception e) {
		}

		// send to server
		try {
			// The HTTP request runs synchronously on the calling thread; on the main thread it
			// throws, and the catch below hides that failure.
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(getExceptionsUrl());

			String version = "";
			String packageName = "";

			if (packageInfo != null) {
				version = packageInfo.versionName;
				packageName = packageInfo.packageName;
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("package_name", packageName));
			parameters.add(new BasicNameValuePair("package_version", version));
			// The stacktrace field is sent empty; the payload travels in the debug field.
			parameters.add(new BasicNameValuePair("stacktrace", ""));
			parameters.add(new BasicNameValuePair("debug", debug_info));

			// The parameters are form-encoded as UTF-8, so any characters in the debug text
			// survive the post.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			// We don't care for the return value
			httpClient.execute(httpPost);
		} catch (Exception e) {
		}

	}

	/**
	 * Builds the crash URL with URL-encoded query values; if encoding were unsupported the raw
	 * strings would be used.
	 */
	private static String getExceptionsUrl() {
		String version = EnvParams.CLIENT_STR;
		String login = getRecentlyUsedLogin();
		// Gives the login parameter a fixed placeholder before anyone has logged in.
		if (login == null)
			login = "unknown_login";
		String memory = getDebugMemoryString();
		String device = getDebugDeviceString();
		String android = Build.VERSION.RELEASE + " | " + System.getProperty("os.version") + " | "
				+ Build.VERSION.INCREMENTAL;

		try {
			version = URLEncoder.encode(version, "utf-8");
			login = URLEncoder.encode(login, "utf-8");
			memory = URLEncoder.encode(memory, "utf-8");
			device = URLEncoder.encode(device, "utf-8");
			android = URLEncoder.encode(android, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Example: client "c", login "a b" produces "...?version=c&login=a+b&memory=...", since
		// URLEncoder turns spaces into plus signs.
		return EnvParams.CRASH_URL + "?" + "version=" + version + "&login=" + login + "&memory="
				+ memory + "&device=" + device + "&android=" + android;
	}

	/**
	 * Runs once per process before any activity; its order matters because later steps call static
	 * helpers that need instance, the database and restored preferences.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first: setProjects, getDb and every static helper below read instance.
		instance = this;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		DBAdapter dbAdapter = getDb();

		// Projects are loaded before the saved selection is applied, because setSelectedProject
		// searches this array.
		setProjects(dbAdapter.getProjects());
		// The stored id is read after setProjects, which writes PREF_SELECTED_PROJ_ID only when
		// some project has id 0; an unknown id leaves index 0 selected.
		setSelectedProject(prefs.getInt(PREF_SELECTED_PROJ_ID, 0));

		dbAdapter.deleteOldLogEntries();

		// Per-package folder on external storage; created if missing, with the storage root used
		// when mkdirs fails.
		mAppFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName();
		File folder = new File(mAppFolder);
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdirs();
		}
		// success stays true when the folder already exists, so the fallback applies only after a
		// failed mkdirs.
		if (!success) {
			mAppFolder = "" + Environment.getExternalStorageDirectory();
		}

		// Internal app data directory, separate from the external app folder above.
		mAppInstallFolder = this.getApplicationInfo().dataDir;

		File imgFolder = new File(mAppFolder + "/" + IMG_FOLDER);
		if (!imgFolder.exists()) {
			imgFolder.mkdirs();
		}

		// Rebuilds the user from preferences written by setUser, using 0 or null where keys are
		// missing, such as after clearUser.
		mUser = new LoginUser();

		mUser.id = prefs.getInt(App.PREF_USER_ID, 0);
		mUser.name = prefs.getString(App.PREF_USER_NAME, null);
		mUser.surname = prefs.getString(App.PREF_USER_SURNAME, null);
		mUser.no_ph = prefs.getString(App.PREF_USER_PH, null);
		mUser.no_invoice = prefs.getInt(App.PREF_USER_NO_INVOICE, 0);
		mUser.no_wz = prefs.getInt(App.PREF_USER_NO_WZ, 0);
		mUser.no_pos_wz = prefs.getInt(App.PREF_USER_NO_POS_WZ, 0);
		mUser.no_gratis_wz = prefs.getInt(App.PREF_USER_NO_GRATIS_WZ, 0);
		mUser.no_bill = prefs.getInt(App.PREF_USER_NO_BILL, 0);
		mUser.date_invoice = prefs.getString(App.PREF_USER_DATE_INVOICE, null);
		mUser.date_bill = prefs.getString(App.PREF_USER_DATE_BILL, null);
		mUser.timestamp = prefs.getLong(App.PREF_USER_TIMESTAMP, 0);

		mUser.helpdesk_email = prefs.getString(App.PREF_HELPDESK_EMAIL, null);
		mUser.helpdesk_phone = prefs.getString(App.PREF_HELPDESK_PHONE, null);

		mUser.localization_priority = prefs.getBoolean(App.PREF_LOCALIZATION_PRIORITY, false);
		mUser.localization_view_mode = prefs.getInt(App.PREF_LOCALIZATION_VIEW_MODE, 0);

		// Restores the cached session id and printer settings so their getters work without
		// touching preferences.
		mSessionId = prefs.getString(PREF_SESSION_ID, null);

		mPrinterMACAddr = prefs.getString(PREF_PRINTER_MAC_ADDR, null);
		mPrinterHasFonts = prefs.getBoolean(PREF_PRINTER_HAS_FONTS, false);

		// Company data is rebuilt from the same keys setUser writes, so getCompany never returns
		// null after startup.
		mUser.invoice_data = new Company();
		mUser.invoice_data.nazwa = prefs.getString(App.PREF_COMPANY_NAME, null);
		mUser.invoice_data.ulica = prefs.getString(App.PREF_COMPANY_STREET, null);
		mUser.invoice_data.kod = prefs.getString(App.PREF_COMPANY_POSTCODE, null);
		mUser.invoice_data.miasto = prefs.getString(App.PREF_COMPANY_TOWN, null);
		mUser.invoice_data.nip = prefs.getString(App.PREF_COMPANY_TAXNO, null);
		mUser.invoice_data.regon = prefs.getString(App.PREF_COMPANY_REGNO, null);
		mUser.invoice_data.telefon = prefs.getString(App.PREF_COMPANY_PHONE, null);
		mUser.invoice_data.www = prefs.getString(App.PREF_COMPANY_WWW, null);
		mUser.invoice_data.email = prefs.getString(App.PREF_COMPANY_EMAIL, null);
		mUser.invoice_data.konto = prefs.getString(App.PREF_COMPANY_BANKACC, null);

		// Restores the cached km flag that shouldSendKm returns.
		mShouldSendKm = prefs.getBoolean(PREF_SHOULD_SEND_KM, false);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		{ // init ImageLoader
			// The cache directory follows mAppFolder, so it also moves to the storage root under
			// the fallback.
			File cacheDir = new File(getAppImageCacheFolder());
			LruDiskCache discCache = null;
			try {
				// A 30 MB cap: 30 * 1024 * 1024 = 31,457,280 bytes; if the cache cannot be
				// created, disk caching is disabled instead of failing startup.
				discCache = new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), 30 * 1024 * 1024);
			} catch (IOException e) {
				discCache = null;
			}
			DisplayImageOptions.Builder defaultOptionsBuilder = new DisplayImageOptions.Builder().cacheInMemory(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.displayer(new FadeInBitmapDisplayer(250, true, true, false)).considerExifParams(true)
					.showImageOnLoading(R.drawable.image_placeholder);
			// Disk caching is switched on in the display options only when a disk cache exists.
			if (discCache != null)
				defaultOptionsBuilder = defaultOptionsBuilder.cacheOnDisk(true);
			DisplayImageOptions defaultOptions = defaultOptionsBuilder.build();

			// LIFO order loads the most recently requested images first, with a quarter of the app
			// memory for the memory cache and three loader threads.
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
					.tasksProcessingOrder(QueueProcessingType.LIFO).memoryCacheSizePercentage(25).threadPoolSize(3);
			// The disk cache is attached to the configuration only when creating it succeeded,
			// matching the cacheOnDisk choice above.
			if (discCache != null)
				configBuilder = configBuilder.diskCache(discCache);
			ImageLoaderConfiguration config = configBuilder.build();
			ImageLoader.getInstance().init(config);
		}

		// Registered last, once everything the tracker may trigger through setForceSyncNextDay is
		// ready.
		registerActivityLifecycleCallbacks(new AppLifecycleTracker());
	}

	/**
	 * Counts activities between onStart and onStop; when the count returns to zero the app has no
	 * started activity and the forced-sync state is recorded.
	 */
	private static class AppLifecycleTracker implements ActivityLifecycleCallbacks {

		/**
		 * Example: A starts (1), B starts (2), A stops (1), B stops (0), which triggers
		 * setForceSyncNextDay; a screen rotation starts the new instance before stopping the old,
		 * so it does not reach zero.
		 */
		private int count = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			count++;
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Decremented on every stop, paired with the increment in onActivityStarted.
			count--;
			if (count == 0) {
				App.setForceSyncNextDay();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/**
	 * Requests a garbage collection, then returns max heap minus used heap in bytes, not
	 * megabytes.
	 */
	public static long getAvailableMemory() {
		System.gc();
		long maxHeapSizeMB = Runtime.getRuntime().maxMemory();
		// Used heap is allocated minus free; example: max 256 MiB, total 100 MiB, free 40 MiB
		// gives 60 MiB used and 196 MiB available.
		long realSizeMB = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return maxHeapSizeMB - realSizeMB;
	}

	/**
	 * Logs heap figures in MiB (divided by 1048576) with up to two decimal places.
	 */
	public static void logCurrentMemory() {
		DecimalFormat df = new DecimalFormat("#.##");
		double max = Runtime.getRuntime().maxMemory() / 1048576d;
		double free = Runtime.getRuntime().freeMemory() / 1048576d;
		double total = Runtime.getRuntime().totalMemory() / 1048576d;
		Log.d("bogus", "--current mem--");
		Log.d("bogus", "max: " + df.format(max));
		Log.d("bogus", "free: " + df.format(free));
		Log.d("bogus", "total: " + df.format(total));
		Log.d("bogus", "used: " + df.format(total - free));
	}

	/**
	 * Only the maximum heap goes into the crash URL, formatted as MiB with up to two decimals.
	 */
	private static String getDebugMemoryString() {
		DecimalFormat df = new DecimalFormat("#.##");
		double max = Runtime.getRuntime().maxMemory() / 1048576d;
		return "max memory: " + df.format(max);
	}

	/**
	 * Joins manufacturer, product and model with spaces for the crash URL.
	 */
	private static String getDebugDeviceString() {
		return android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT + " " + android.os.Build.MODEL;
	}

	public static boolean isMockSettingsON(Context context) {
		// returns true if mock location enabled, false if not enabled.
		String allowMock = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		// A missing setting or "0" counts as disabled; any other value counts as enabled.
		if (allowMock == null || allowMock.equals("0"))
			return false;
		else
			return true;
	}

	/**
	 * Returns the package names of other installed apps that request the mock-location permission;
	 * the app's own package is skipped.
	 */
	public static ArrayList<String> areThereMockPermissionApps(Context context) {

		ArrayList<String> names = new ArrayList<String>();

		PackageManager pm = context.getPackageManager();
		// GET_META_DATA lists the apps; the permissions come from a second per-package lookup
		// below.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo applicationInfo : packages) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
						PackageManager.GET_PERMISSIONS);

				// Get Permissions
				String[] requestedPermissions = packageInfo.requestedPermissions;

				if (requestedPermissions != null) {
					for (int i = 0; i < requestedPermissions.length; i++) {
						// Permission names are compared exactly, and the own-package check
						// excludes this app even though it may request the same permission.
						if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
								&& !applicationInfo.packageName.equals(context.getPackageName())) {
							String name = applicationInfo.packageName;
							names.add(name);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A package removed between the listing and this lookup is skipped and the scan
				// continues.
				logE("tag", "Got exception " + e.getMessage());
			}
		}
		return names;

	}

	/**
	 * Null and empty strings come back unchanged, and if the parser throws the original string is
	 * returned.
	 */
	public static String clearEmoji(String str) {
		if (str != null && str.length() > 0) {
			try {
				str = EmojiParser.removeAllEmojis(str);
			} catch (Exception ex) {
			}
		}
		return str;
	}

	/**
	 * VIBRATE A PHONE IF THE DEVICE HAS VIBRATION FEATURE
	 */
	public static void vibrate(Context context, int time) {
		// time is the vibration length in milliseconds; a missing vibrator service is skipped and
		// any exception is only printed.
		try {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				v.vibrate(time);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no report id was stored.
	 */
	public static int getReportId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		return pref.getInt(PREF_REPORT_ID, 0);
	}

	public static void setReportId(int reportId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		SharedPreferences.Editor edit = pref.edit();

		edit.putInt(PREF_REPORT_ID, reportId);

		// apply writes asynchronously, but the in-memory preferences already hold the new id for
		// the next getReportId.
		edit.apply();
	}

	/**
	 * Returns 0 when no localization id was stored.
	 */
	static public int getLocalizationId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		return pref.getInt(PREF_LOCALIZATION_ID, 0);
	}

	/**
	 * Stores the localization id and, when the database knows that localization, also its name and
	 * the project name that getSavedLocalizationName shows.
	 */
	static public void setLocalizationId(int projectId, int localizationId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		SharedPreferences.Editor edit = pref.edit();

		if (localizationId == 0)
			App.logE("LocalizationId", "CLEARED");

		// The project is dereferenced only when the localization is found, so a found localization
		// requires its project to exist too.
		Project project = App.getInstance().getDb().getProject(projectId);
		Localization localization = App.getInstance().getDb().getLocalization(projectId, localizationId);

		if (localization != null) {
			edit.putString(PREF_LOCALIZATION_NAME, localization.name);
			edit.putString(PREF_LOCALIZATION_PROJECT_NAME, project.name);
		} else {
			// When the localization is unknown, the stale names are removed so
			// getSavedLocalizationName returns an empty string.
			edit.remove(PREF_LOCALIZATION_NAME);
			edit.remove(PREF_LOCALIZATION_PROJECT_NAME);
		}

		// The id is stored in both branches, even when its names are removed.
		edit.putInt(PREF_LOCALIZATION_ID, localizationId);
		edit.apply();
	}

	/**
	 * Returns an empty string when no name is stored; otherwise two lines, each starting with a
	 * newline, so the result can be appended to other text.
	 */
	public static String getSavedLocalizationName() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);

		String locName = pref.getString(PREF_LOCALIZATION_NAME, null);
		String projName = pref.getString(PREF_LOCALIZATION_PROJECT_NAME, null);

		// Example: project "P" and localization "L" give "\n<project label> P\n<localization
		// label> L", with labels taken from string resources.
		return locName != null ? "\n" + App.getInstance().getString(R.string.localization_project_name) + " "
				+ projName + "\n" + App.getInstance().getString(R.string.localization_name) + " " + locName : "";
	}

	/**
	 * Unlike forceLocalization, tolerates a missing instance or project list and returns false
	 * then.
	 */
	public static boolean hasTimeReporting() {

		if (instance != null && instance.mProjects != null) {
			for (Project project : instance.mProjects) {
				if (project.options.work_time_reporting) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A missing key means no state has been set, so NONE is returned without decoding.
	 */
	public static TimeReport getCurrentWorkState() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		if (pref.contains(App.PREF_CURRENT_WORK_STATE)) {
			int state = pref.getInt(App.PREF_CURRENT_WORK_STATE, -1);
			// The stored int is the ordinal written by setCurrentWorkState, so reordering
			// TimeReport constants changes what stored values mean.
			return TimeReport.valueOf(state);
		} else {
			return TimeReport.NONE;
		}
	}

	/**
	 * Entering WORK_START first requests a one-shot location with no callback, then persists the
	 * state as its ordinal.
	 */
	public static void setCurrentWorkState(TimeReport state) {
		if (state == TimeReport.WORK_START) {
			App.forceGetLocation(null);
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.instance);
		SharedPreferences.Editor edit = pref.edit();

		edit.putInt(PREF_CURRENT_WORK_STATE, state.ordinal());

		edit.apply();
	}

	/**
	 * Shared listener registered by turnLocationCheckingOn; the same object must be passed to
	 * removeUpdates, which is why it is a single final field.
	 */
	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			logE("onStatusChanged", provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			logE("onProviderEnabled", provider);
			// Re-registers with both providers so the newly enabled one starts delivering updates.
			locProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			logE("onProviderDisabled", provider);
			// Drops the last location if it came from the provider that was just disabled.
			locProviderDisabled(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			logE("onLocationChanged", location.getLatitude() + ", " + location.getLongitude());
			updateWithNewLocation(location);
			// The distance check runs after the fix is stored, using the location just received
			// even when updateWithNewLocation rejected it as older.
			checkDistance(location);
		}

	};

	/**
	 * Warns when the device is far from the saved localization, but only while some project forces
	 * localization, a work state is set and a project is selected.
	 */
	private void checkDistance(Location location) {
		Project project = getSelectedProject();

		if (!App.forceLocalization() || getCurrentWorkState() == TimeReport.NONE || project == null)
			return;

		// Uses the localization id saved by setLocalizationId; no matching localization means
		// nothing to compare against.
		Localization loc = getInstance().getDb().getLocalization(project.id, App.getLocalizationId());

		if (loc == null)
			return;

		// The provider name given here does not affect distanceTo, which uses only the
		// coordinates.
		Location locToCheck = new Location("GPS");
		locToCheck.setLatitude(loc.l_lat);
		locToCheck.setLongitude(loc.l_lng);

		// 1000 m or more triggers the alert; example: 1200 m posts a notification, 800 m does
		// nothing.
		if (location.distanceTo(locToCheck) >= 1000.0f) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
					.setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.alert_localization_distance) + getSavedLocalizationName())
					.setStyle(new NotificationCompat.BigTextStyle()).setAutoCancel(true);

			// Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses one
			// PendingIntent for every alert.
			PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pi);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The fixed id 30031 makes a new alert replace the previous one instead of adding
			// another.
			if (mNotificationManager != null)
				mNotificationManager.notify(30031, mBuilder.build());

		}
	}

	/**
	 * Locks on instance, the same monitor used by updateWithNewLocation and locProviderDisabled,
	 * so readers never see a half-finished update.
	 */
	public static Location getLastLocation() {
		synchronized (instance) {
			return instance.mLastLocation;
		}
	}

	/**
	 * Has no lock of its own; in this class it is only called inside blocks synchronized on
	 * instance.
	 */
	private static void setLastLocation(Location lastLocation) {
		instance.mLastLocation = lastLocation;
	}

	/**
	 * Ignores null, stores the first location received, and afterwards keeps only fixes strictly
	 * newer than the last one by getTime.
	 */
	public void updateWithNewLocation(Location location) {
		if (location == null) {
			return;
		}
		logE("SAVE NEW LOCATION", location.getLatitude() + ", " + location.getLongitude());
		synchronized (App.instance) {
			// Marks the fix as GPS-sourced only when its provider name equals GPS_PROVIDER;
			// network and other providers count as false.
			Boolean from_gps = false;
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				from_gps = true;
			}
			if (App.instance.mLastLocation != null) {
				// An equal timestamp is rejected; example: last fix at 1000 ms and a new one at
				// 1000 ms leaves the database unchanged.
				if (location.getTime() > App.instance.mLastLocation.getTime()) {
					saveLocation(location, from_gps);
					App.setLastLocation(location);

					logE("SAVE NEW LOCATION", "SUCCESS");
				}
			} else {
				// With no previous fix, such as at startup or after the provider was disabled, any
				// location is accepted.
				saveLocation(location, from_gps);
				App.setLastLocation(location);

				logE("SAVE NEW LOCATION", "SUCCESS");
			}
		}
	}

	/**
	 * Clearing the last fix lets the next fix from any provider be stored even if its timestamp is
	 * older.
	 */
	private void locProviderDisabled(String provider) {
		synchronized (App.instance) {
			if (mLastLocation != null && mLastLocation.getProvider().equals(provider)) {
				App.setLastLocation(null);
			}
		}
	}

	/**
	 * Removing and re-adding the updates resubscribes both providers, so the one just enabled
	 * starts delivering updates.
	 */
	private void locProviderEnabled(String provider) {
		turnLocationCheckingOff();
		turnLocationCheckingOn();
	}

	/**
	 * Converts a fix into a Position row and inserts it into the GPS database, opened lazily by
	 * getGpsDb.
	 */
	private void saveLocation(Location location, boolean from_gps) {
		Position pos = new Position();

		pos.pos_lat = location.getLatitude() + "";
		pos.pos_lon = location.getLongitude() + "";
		// Milliseconds are truncated to whole seconds in an int; example: 12,345,678 ms becomes
		// 12,345.
		pos.timestamp = (int) (location.getTime() / 1000);
		pos.from_gps = from_gps;
		pos.pos_acc = location.getAccuracy();

		// get gps db:
		GpsDBAdapter gpsDB = App.getInstance().getGpsDb();
		gpsDB.insertPosition(pos);
	}

	/**
	 * Opens the database once, on first use, and clears it when its integrity check fails; later
	 * calls reuse the same adapter.
	 */
	public DBAdapter getDb() {
		if (dbAdapter == null) {
			dbAdapter = new DBAdapter(this);
			dbAdapter.open();
			// A failed check wipes the data instead of leaving the app with a database it cannot
			// use.
			if (!dbAdapter.checkIntegrity()) {
				dbAdapter.clearDatabase();
			}
		}

		return dbAdapter;
	}

	/**
	 * Opens the GPS database once, on first use, and returns the same adapter afterwards.
	 */
	public GpsDBAdapter getGpsDb() {
		if (gpsDbAdapter == null) {
			gpsDbAdapter = new GpsDBAdapter(this);
			gpsDbAdapter.open();
		}

		return gpsDbAdapter;
	}

	public void removeImageFromCache(String uri) {
		String imgUri = "file://" + uri;
		ImageLoader imageLoader = ImageLoader.getInstance();
		MemoryCacheUtils.removeFromCache(imgUri, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(imgUri, imageLoader.getDiskCache());
	}

	public static void logE(String tag, String msg) {
	}

}
