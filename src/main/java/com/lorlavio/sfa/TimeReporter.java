/*
 * Handles work-time reporting from one activity: a toolbar icon, a dialog for choosing a state,
 * and sending the chosen state to the server. Clicking the icon checks the network, then GPS and
 * how fresh the last stored position is, and only then offers the states allowed after the current
 * one. reportTime can enforce being near the selected localization, then sends a position record
 * in an AsyncTask and saves the new state right away. If the server reply is bad or holds an
 * error, the saved state and the icon colour go back to the state captured before sending. The
 * work state is kept in App, and the icon, the dialogs and the rollback all read or write it
 * there.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Position;
import com.lorlavio.sfa.datadefs.PositionWork;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.lorlavio.sfa.datadefs.TimeReport;
import com.lorlavio.ui.TimeReportAdapter;
import com.lorlavio.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpException;

public class TimeReporter
{
	/**
	 * Hosts every dialog built here and supplies colour resources; runOnUiThread is called on it
	 * as well.
	 */
	private final Activity activity;
	private ImageView icon;

	/**
	 * Work state read when the icon was last refreshed. It is set only when time reporting is
	 * enabled.
	 */
	private TimeReport current;
	
	/**
	 * Handler used only by refreshLocation to post its 5-second timeout and to remove it.
	 */
	private final Handler handler = new Handler();
	
	public TimeReporter(Activity activity, ImageView icon) {
		this.activity = activity;
		this.icon = icon;
		
		refreshWorkTimeIcon();
	}
	
	/**
	 * Recolours the icon to the current state and sets its click handler, or hides the icon when
	 * time reporting is off. Called from the constructor and after each state choice.
	 */
	public void refreshWorkTimeIcon() {
		boolean timeReport = App.hasTimeReporting();

		// Without an icon the method does nothing, and the current field stays unset.
		if(icon != null) {
			if(timeReport) {
				current = App.getCurrentWorkState();
				
				icon.setVisibility(View.VISIBLE);
				icon.setColorFilter(activity.getResources().getColor(current.getColor()));
				icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The network is checked on each click rather than once, so going offline
						// after setup still blocks the dialog.
						if(!App.isOnline()) {
							new AlertDialog.Builder(activity)
							.setMessage(R.string.network_not_available)
							.setCancelable(true)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}

							})
							.show();
						} else
							showTimeReportDialog();
					}
				});
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows a progress dialog while a location is forced. It closes when the listener fires or
	 * after 5000 ms, whichever comes first.
	 */
	private void refreshLocation() {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.obtaining_location));
		progressDialog.show();
		
		App.forceGetLocation(new App.ForceLocationListener() {
			
			@Override
			public void onLocationChanged() {
				// A location that arrives in time cancels the pending timeout, so dismiss is not
				// called a second time.
				handler.removeCallbacksAndMessages(null);
				progressDialog.dismiss();
			}
		});
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, 5000);
	}
	
	/**
	 * Otwiera okno dialogowe z wyborem dopuszczalnych wartoœci (stany) pracy urz¹dzenia ale tylko jeli GPS jest w³¹czony.
	 * Jeœli nie jest w³¹czony, dialog z taosownym komunikatem.
	 */
	public void showTimeReportDialog() {
		// With GPS off, only an information dialog appears, and its OK button has no action beyond
		// closing it.
		if(!Utils.isGPSEnabled(activity)) {
			new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.time_report_dialog_gps_info))
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();
		} else { // Ostatnia pozycja nie mo¿e byæ starsza ni¿ 15 minut:

			Position position = preparePosition();
			// The timestamp is in seconds and is converted to milliseconds before comparing with
			// 15 minutes (900000 ms). A fix taken 16 minutes ago (960000 ms) brings up the
			// warning. When no position is stored, the state list is shown.
			if (position != null && (System.currentTimeMillis() - position.timestamp * 1000L) > 15 * 60 * 1000) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.time_report_dialog_gps_info2))
					.setCancelable(true)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener (){
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

				// The settings and refresh buttons are added only on API 23 and later; older
				// versions get just Cancel.
				if(Build.VERSION.SDK_INT >= 23)
					dialogBuilder.setPositiveButton(R.string.go_to_permissions, new DialogInterface.OnClickListener (){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.openAppSettings(activity);
						}
					});

				if(Build.VERSION.SDK_INT >= 23)
					dialogBuilder.setNeutralButton(R.string.history_refresh, new DialogInterface.OnClickListener (){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							refreshLocation();
						}
					});

				dialogBuilder.show();
				
			} else {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Offers only the states allowed after the current one, so for example an
						// ending state appears only once work has started.
						final List<TimeReport> list = TimeReport.getAvailableStates(App.getCurrentWorkState());
						TimeReportAdapter adapter = new TimeReportAdapter(activity, list); 

						new AlertDialog.Builder(activity)
						        .setTitle(activity.getString(R.string.time_report_dialog_title))
						        .setCancelable(true)
						        .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() { 
						        	public void onClick(DialogInterface dialog, int item) {
						        		// Sends the report, then recolours the icon from the state
						        		// that reportTime has just saved.
						        		TimeReport report = list.get(item);
						        		reportTime(report);
						        		refreshWorkTimeIcon();
						        		
						        		dialog.dismiss();
						          }
						        })
						        .show();
					}
				});
			}
		}
	}
	
	/**
	 * Tells the user that a localization must be chosen first, with the saved localization's name
	 * appended to the message.
	 */
	private void showLocalizationDialog() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.setMessage(activity.getString(R.string.alert_localization_required) + App.getSavedLocalizationName())
				.show();
			}
		});
	}
	
	private void showLocalizationDistanceDialog() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only asks for a fresh location and does not retry the report.
						App.forceGetLocation(null);
					}
				})
				.setMessage(activity.getString(R.string.alert_localization_distance) + App.getSavedLocalizationName())
				.show();
			}
		});
	}
	
	private void showLocalizationEmptyGPSDialog() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						App.forceGetLocation(null);
					}
				})
				.setMessage(activity.getString(R.string.alert_localization_empty_gps))
				.show();
			}
		});
	}
	
	/**
	 * Rejestruje czas pracy (np. START PRACY).
	 * */
	public boolean reportTime(TimeReport timeReport) {
		// Localization checks apply only when App requires them. Otherwise every report is sent.
		if(App.forceLocalization()) {
			int locId = App.getLocalizationId();
			// A localization id of 0 means none is selected, so the report is refused.
			if(locId==0) {
				showLocalizationDialog();
				return false;
			}
			
			Project p = App.getSelectedProject();
			if(p != null) {
				Localization localization = App.getInstance().getDb().getLocalization(p.id, locId);
				if(localization != null) {
					Location lastLoc = App.getLastLocation();
					Location destLoc = new Location("GPS");
					destLoc.setLatitude(localization.l_lat);
					destLoc.setLongitude(localization.l_lng);
					
					if (timeReport == TimeReport.WORK_START || timeReport == TimeReport.WORK_END) {
						// Only the work start and work end states need the distance check. A
						// localization stored at 0,0 is treated as having no coordinates.
						if (localization.l_lat == 0 && localization.l_lng == 0) {
							showLocalizationEmptyGPSDialog();
							return false;
						}
					
						// Starts at the limit, so a missing last location fails the check. At
						// 999.5 m the report goes ahead; at 1000 m it is refused.
						double distance = 1000;
						if (lastLoc != null)
							distance = lastLoc.distanceTo(destLoc);
	
						if (distance >= 1000) {	//[m]
							showLocalizationDistanceDialog();
							return false;
						}
					}
				}
			}
		}
		
		Position position = preparePosition();
		// The record combines the last stored position with the state command, user, report,
		// project and localization ids.
		PositionWork positionWork = new PositionWork(position, timeReport.getCommand(), App.getLoginUser().id, App.getReportId(), App.getSelectedProjectId(), App.getLocalizationId());
		// The request is sent in the background while the state below is saved straight away. The
		// task has already captured the earlier state for rollback.
		new SendTimeReport().execute(positionWork);
		
		// Ending a break returns the worker to the working state rather than saving the
		// end-of-break state itself.
		if(timeReport == TimeReport.BREAK_END)
			App.setCurrentWorkState(TimeReport.WORK_START);
		else
			App.setCurrentWorkState(timeReport);
		
		return true;
	}
	
	
	private Position preparePosition() {
		Position position = App.getInstance().getGpsDb().getLastPosition();
		
		return position;
	}
	
	/**
	 * Posts one PositionWork record and checks the reply on the UI thread.
	 */
	private class SendTimeReport extends AsyncTask<PositionWork, Void, String>
	{
		// Taken before the new state is saved; responseFailure puts it back.
		private final TimeReport previous = App.getCurrentWorkState();

		@Override
		protected String doInBackground(PositionWork... params) {
			PositionWork position = params[0];
			
			Gson gson = new Gson();
			// The record is sent as a one-element JSON array in a form-encoded body, with the
			// session id added only when one exists.
			String postData = "user_id=" + App.getLoginUser().id + "&data=[" + gson.toJson(position, PositionWork.class) + "]";
			
			if(App.getSessionId() != null)
				postData += "&session_id=" + App.getSessionId();
					
			String urlString = App.getUrlSet() + "?f=SaveGpsWorkBreak";
			
			HttpURLConnection urlConnection = null;
			
			try	{
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();

				// Connecting and reading may each take up to 30 seconds before an exception ends
				// the request.
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setRequestMethod("POST");
				OutputStream os = urlConnection.getOutputStream();
				
				OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
				out.write(postData);
				out.close();
				os.close();
				
				// A non-200 code is turned into an exception so that it follows the same path as
				// network failures: its message becomes the task result.
				int responseCode = urlConnection.getResponseCode();
				
				if(responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
					
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[512];
					int len;
					
					// read returns -1 at the end of the stream, which ends the loop. A read of 0
					// characters appends nothing and goes round again.
					do{
						len = reader.read(buf, 0, 512);
						if(len > 0)
							sb.append(buf, 0, len);
					} while(len >= 0);

					reader.close();
					is.close();
					
					return sb.toString();
				} else
					throw new HttpException("HTTP response code: " + responseCode);	
					
			} catch(Exception e) {
				// The result is either the body or an error message, and onPostExecute tells them
				// apart by parsing.
				return e.getMessage();
			} finally {
				if(urlConnection != null)
					urlConnection.disconnect();
			}
		}
		
		@Override
	    protected void onPostExecute(String result) {
			Gson gson = new Gson();
			ResponseContainer container;
			try {
				// A null result, which comes from an exception without a message, makes Gson
				// return null, so it counts as a failure below.
				container = gson.fromJson(result, ResponseContainer.class);
			} catch(JsonParseException e) {
				// not JSON, e.g. an exception message from doInBackground
				container = null;
			}
			
			// A reply with neither a response nor an error counts as malformed. The two checks
			// cannot both fire, because the second needs a non-null error.
			if( container == null || (container.response == null && container.error == null) )
				responseFailure(previous, "Serwer zwrocil bledna odpowiedz: " + result);
			
			if(container != null && container.error != null)
				responseFailure(previous, "Serwer zwrocil error " + container.error.code + ": " + container.error.text);
	    }
	}
	
	/**
	 * Runs on the UI thread from onPostExecute, so the icon and the dialog can be updated
	 * directly.
	 */
	private void responseFailure(TimeReport previous, String message) {
		// Failure rolls the saved state back to the one before the report and recolours the icon
		// to match.
		App.setCurrentWorkState(previous);
		if(icon != null)
			icon.setColorFilter(activity.getResources().getColor(previous.getColor()));
		
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
					dialog.dismiss();
				}
			})
			.show();
	}
}
