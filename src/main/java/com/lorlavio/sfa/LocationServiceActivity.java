/*
 * Checks that location and connectivity are available, sends the user to the system settings when
 * they are not, and can wait for one position fix that it returns as the activity result. onCreate
 * reads the intent flags, and onResume checks provider and network state again each time the
 * screen comes back from settings. waitForPosition starts a progress dialog, a listener on the
 * network and GPS providers and, unless the counter is hidden, a one-second countdown handler. The
 * location listener, the dialog buttons and the cancel path share locationManager,
 * locationListener and timerHandler, and each of them removes the updates before finishing.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Button;

import java.util.List;

// Pusty ekran do uzyskania danych lokalizacyjnych
public class LocationServiceActivity extends CompanionActivity {
	/**
	 * Intent extra keys: the last three are read from the starting intent, while the location and
	 * cancelled flag are written into the result intent.
	 */
	public final static String EXTRA_LOCATION = "location";
	public final static String EXTRA_CANCELLED_BY_USER = "cancelled_by_user";
	public final static String EXTRA_DONT_SHOW_COUNTER = "dont_show_counter";
	public final static String EXTRA_FORCE_LOCATION_SETTING = "force_lccation_setting";
	public final static String EXTRA_WAIT_FOR_POSITION = "wait_for_position";
	
	private LocationManager locationManager;
	/**
	 * Start value of the countdown; with one tick per second the skip button becomes usable after
	 * about 180 seconds.
	 */
	private final int positionWaitingTime = 180; // Czas oczekiwania na lokalizacje w sekundach
	/**
	 * Set when waiting starts, so that a later onResume does not open a second dialog and register
	 * the listener again.
	 */
	private boolean waitingForPosition = false;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	private boolean wifiEnabled = false;
	private boolean mobileEnabled = false;
	/**
	 * When true, the dialog gets a working Cancel button and no countdown, and timerHandler stays
	 * null.
	 */
	private boolean dontShowCounter = false;
	private LocationListener locationListener;
	/**
	 * When true, the screen stays open after the user is sent to location settings, so onResume
	 * can check again on return.
	 */
	private boolean forceLocationSetting = true;
	private boolean shouldWaitForPosition = true;
	/**
	 * Created only in the countdown mode; every use is null-checked because it stays null when
	 * dontShowCounter is set.
	 */
	private Handler timerHandler;
	private ConnectivityManager connectManager;

	/**
	 * Message codes for timerHandler: a tick updates the countdown and schedules the next one, and
	 * a cancel drops pending ticks.
	 */
	public final static int TIMER_TICK = 1;
	public final static int TIMER_CANCEL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
		connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// All three flags default to false when the caller does not pass them.
		forceLocationSetting = getIntent().getBooleanExtra(EXTRA_FORCE_LOCATION_SETTING, false);
		shouldWaitForPosition = getIntent().getBooleanExtra(EXTRA_WAIT_FOR_POSITION, false);
		dontShowCounter = getIntent().getBooleanExtra(EXTRA_DONT_SHOW_COUNTER, false);

		// Waiting needs the screen to survive the trip to settings, so it forces the setting flag
		// on; otherwise opening settings would finish the activity before any fix arrives.
		if(shouldWaitForPosition) forceLocationSetting = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both status checks run on every resume, so changes the user made in the settings screen
		// are picked up.
		updateLocationStatus();
		updateInternetStatus();
		
		// A Wi-Fi or mobile connection that is only connecting already counts as internet here.
		boolean internetEnabled = mobileEnabled || wifiEnabled;

		if(!networkEnabled) showLocationInfoDialog(); // Wlacz sposob uzyskania lokalizacji
		else if(shouldWaitForPosition){ // Musimy czekac na lokalizacje
			// With network location on but neither GPS nor any connection, the user is told and
			// the screen finishes when they press OK.
			if(!gpsEnabled && !internetEnabled) showInternetInfoDialog(); // Potrzebny jest internet lub GPS
			else if(!waitingForPosition) waitForPosition(); // Jesli nie czekamy, to czekaj
		}
		else finish(); // Nie czekamy, nic nie rob
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes explicitly after the default back handling and returns no result data.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and pending countdown ticks so neither calls back into a finished
		// activity.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
		if (timerHandler != null)
			timerHandler.removeMessages(TIMER_TICK);
		super.onDestroy();
	}
	
	@Override
	public int getContentView() {
		return -1; // Ekran bez layoutu
	}
	
	private void updateLocationStatus() {
		// Flags are reset first, so a provider check that throws leaves its flag false instead of
		// stale.
		gpsEnabled = false;
		networkEnabled = false;
		locationManager.getProviders(true);
		
		try{networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}
		catch(Exception e){}
		try{gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}
		catch(Exception e){}
	}	
	private void updateInternetStatus(){
		wifiEnabled = false;
		mobileEnabled = false;
		
		try{
			NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A missing NetworkInfo for a type counts as not connected.
			wifiEnabled = networkInfo != null && networkInfo.isConnectedOrConnecting();
			mobileEnabled = mobileInfo !=  null && mobileInfo.isConnectedOrConnecting();
		}
		catch(Exception e){
		}
	}

	// Poinformuj uzytkownika o potrzebie wlaczenia internetu lub GPS
	private void showInternetInfoDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.enable_internet_or_gps)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// Pressing OK ends the screen without setting a result.
					finish();
				}
			}).setCancelable(true);
		builder.show();
	}
	
	// Zapytaj uzytkownika o wlaczenie lokalizacji
	private void showLocationInfoDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(R.string.application_needs_location_service)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// Opens the system location source settings; when the user comes back,
					// onResume runs the checks again.
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
					// Without the force flag the screen finishes at once and the caller gets no
					// position.
					if(!forceLocationSetting) finish();
				}
			})
			.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog with back ends the screen without a result.
					finish();
				}
			});
		
		builder.show();
	}
	
	// Czekaj na okreslenie lokalizacji
	private void waitForPosition() {
		// Set before the dialog is built so a resume during the wait does not start a second wait.
		waitingForPosition = true;
		final Resources res = getResources();
		 
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.obtaining_location);
		dialog.setMessage(res.getString(R.string.please_wait));
		// The Cancel button here is active at once and returns RESULT_OK with cancelled_by_user
		// set to true and no location.
		if (dontShowCounter) {
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					res.getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Updates are removed before finishing so the listener cannot deliver
							// a position after the result is set.
							locationManager.removeUpdates(locationListener);
							dialog.dismiss();
							if (timerHandler != null)
								timerHandler.sendEmptyMessage(TIMER_CANCEL);
							Intent data = new Intent();
							data.putExtra(EXTRA_CANCELLED_BY_USER, true);

							setResult(RESULT_OK, data);

							finish();
						}
					});
		} else {
			// In countdown mode this button first does nothing and is disabled after show; the
			// timer later replaces its listener and enables it.
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					res.getString(R.string.save_visit_without_location),
					new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// empty
						}
					});
		}
		// Back-cancelling the progress dialog stops updates and the countdown and finishes without
		// setting a result.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				locationManager.removeUpdates(locationListener);
				if (timerHandler != null)
					timerHandler.sendEmptyMessage(TIMER_CANCEL);
				finish();
			}
		});
		dialog.show();
		
		// The button is only available after show, which is why disabling it comes after that
		// call.
		Button cancelButton = dialog.getButton(dialog.BUTTON_NEGATIVE);
		if (cancelButton != null && !dontShowCounter) {
			cancelButton.setEnabled(false);
		}

		// Zdefiniuj akcje na zdobycie lokalizacji
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The first fix ends the wait; the dialog is dismissed and the result is returned
				// from here.
				waitingForPosition = false;

				// Hands the new position to the application instance before returning it to the
				// caller.
				App.getInstance().updateWithNewLocation(location);

				// Removing itself keeps later fixes from calling finish again.
				locationManager.removeUpdates(this);
				dialog.dismiss();
				if (timerHandler != null)
					timerHandler.sendEmptyMessage(TIMER_CANCEL);

				Intent data = new Intent();
				data.putExtra(EXTRA_LOCATION, location);
				data.putExtra(EXTRA_CANCELLED_BY_USER, false);
				setResult(RESULT_OK, data);
				finish();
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
		};
		
		// Dobierz mozliwosci
		List<String> providers = locationManager.getAllProviders();
		// Requests go to each provider that exists on the device, enabled or not, every 5000 ms
		// and 5 m at minimum, all into the same listener.
		if(providers.indexOf(LocationManager.NETWORK_PROVIDER) >= 0) // Dobierz sieci co 5 sek i co 5 m
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
		
		if(providers.indexOf(LocationManager.GPS_PROVIDER) >= 0) { // Dobierz GPS co 5 sek i co 5 m
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
		}
		// Countdown only in the default mode; with dontShowCounter the user cancels manually.
		if (!dontShowCounter) {
			// Zdefiniuj timer
			timerHandler = new Handler() {
				// Lives in the handler, so each waitForPosition call starts again from
				// positionWaitingTime.
				private int secondsLeft = positionWaitingTime;

				@Override
				public void handleMessage(Message message) {
					if (TIMER_TICK == message.what)
						onTimerTick();
					else if (TIMER_CANCEL == message.what)
						onTimerCancel();
				}

				private void onTimerTick() {
					Button options = dialog.getButton(dialog.BUTTON_NEGATIVE);
					// The label shows the value, then it drops by one: the first tick, sent at
					// once, shows 180, and after 180 ticks it is 0, so the next tick, about 180
					// seconds in, takes the else branch.
					if (secondsLeft > 0) {
						if (options != null) {
							options.setText(res
									.getString(R.string.save_visit_without_location)
									+ " (" + secondsLeft + ")");
						}
						secondsLeft -= 1;
						// Each tick schedules the next one second later; TIMER_CANCEL removes the
						// pending one.
						sendEmptyMessageDelayed(TIMER_TICK, 1000);
					} else {
						// Once the time is up the button gets a listener that stops updates and
						// returns RESULT_OK with cancelled_by_user true and no location.
						dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,res.getString(R.string.save_visit_without_location),
								new android.content.DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										waitingForPosition = false;
										locationManager.removeUpdates(locationListener);
										dialog.dismiss();
										Intent data = new Intent();
										data.putExtra(EXTRA_CANCELLED_BY_USER,
												true);
										setResult(RESULT_OK, data);

										finish();
									}
								});
						if (options != null) {
							options.setText(res
									.getString(R.string.save_visit_without_location));
							// Enables the button that was disabled right after the dialog was
							// shown.
							options.setEnabled(true);
						}
					}
				}

				private void onTimerCancel() {
					// Removing pending ticks stops the chain, because each tick sends the next.
					removeMessages(TIMER_TICK);
				}
			};
			// The first tick is sent at once so the label shows the full count right away.
			timerHandler.sendEmptyMessage(TIMER_TICK);
		}// end timerHandler if
		
	}

}
