/*
 * Lists the messages stored in the local database with subject, content, username and a confirmed
 * state, and lets the user open each one in a dialog. reloadData copies every cursor row into
 * SimpleMessage objects for the list adapter but keeps the cursor open, and a click moves that
 * cursor to the clicked position to build the dialog. Closing the dialog marks the message as
 * shown; confirming marks it as confirmed and reloads the whole list. The cursor is closed before
 * each reload and when the activity is destroyed.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.env.EnvParams;

import java.util.ArrayList;

public class MessagesActivity extends CompanionActivity {

	/**
	 * Database access taken from the application instance in onCreate.
	 */
	private DBAdapter mDb;

	private Resources mRes;

	ListView mMessagesListView;

	/**
	 * Kept open after loading because item clicks and the message dialog read from it by row
	 * position.
	 */
	private Cursor mCursorMessages;
	
	/**
	 * The rows copied from the cursor; the same list object is cleared and refilled on each reload
	 * and passed to the adapter.
	 */
	private final ArrayList<SimpleMessage> simpleMessages = new ArrayList<SimpleMessage>();
	
	/**
	 * Plain copy of one message row; confirmed holds the um_confirm value, and anything above 0
	 * counts as confirmed.
	 */
	private class SimpleMessage{
		public int confirmed;
		public int id_messenger;
		public String content;
		public String username;
		public String subject;
	}
	
	/**
	 * List adapter over the copied rows; row ids are the message ids instead of positions.
	 */
	public class MessagesAdapter extends BaseAdapter {
	    public ArrayList<SimpleMessage> dataset;

	    @Override
	    public  void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	    }

	    public  MessagesAdapter(ArrayList<SimpleMessage> dataset) {
	        this.dataset = dataset;
	    }

	    @Override
	    public int getCount() {
	        return dataset.size();
	    }

	    @Override
	    public SimpleMessage getItem(int position) {
	        return dataset.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return getItem(position).id_messenger;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	// A new row is inflated only when no recycled view is given; the ViewHolder stored as
	    	// the tag avoids looking up the child views again.
	    	if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_message, parent, false);
				holder = new ViewHolder();
				holder.textViewSubject = (TextView) convertView
						.findViewById(R.id.subject);
				holder.textViewContent = (TextView) convertView
						.findViewById(R.id.content);
				holder.textViewDate = (TextView) convertView
						.findViewById(R.id.date);
				holder.textViewState = (TextView) convertView
						.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SimpleMessage message = getItem(position);
			holder.textViewSubject.setText(message.subject);
			holder.textViewContent.setText(message.content);
			// The view with id date shows the username; a null or empty username clears it so a
			// recycled row does not keep old text.
			if (message.username != null && message.username.length() > 0) {
				holder.textViewDate.setText(message.username);
			} else {
				holder.textViewDate.setText("");
			}
			// Any positive um_confirm shows the confirmed label in green, and zero or a negative
			// value shows the unconfirmed label in red.
			if (message.confirmed > 0) {
				holder.textViewState.setText("POTWIERDZONY");
				holder.textViewState
						.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
			} else {
				holder.textViewState.setText("NIEPOTWIERDZONY");
				holder.textViewState
						.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			}
			return convertView;
	    }
	    class ViewHolder {
			public TextView textViewSubject;
			public TextView textViewContent;
			public TextView textViewDate;
			public TextView textViewState;
		}

	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		App.registerExceptionHandler(this);
		mRes = getResources();
		// In the development environment the included header bar gets a different background
		// colour.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.include);
		if (EnvParams.IS_DEV) {
			rl.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));
		}
		mDb = App.getInstance().getDb();
		TextView title = (TextView) findViewById(R.id.headerBarTVScreenName);
		title.setText(R.string.message_page);
		mMessagesListView = (ListView) this.findViewById(R.id.messagesListView);
		reloadData();
	}
	
	/**
	 * Rebuilds the list from scratch, so it is safe to call again after a message changes.
	 */
	public void reloadData() {
		simpleMessages.clear();
		// The previous cursor is closed before it is replaced, so repeated reloads do not leave
		// cursors open.
		if (mCursorMessages != null) mCursorMessages.close();
		mCursorMessages =  mDb.getAllMessagesCursor();
		while (mCursorMessages.moveToNext()) {
			SimpleMessage smv = new SimpleMessage();
			smv.id_messenger = mCursorMessages.getInt(mCursorMessages
					.getColumnIndex("id_messenger"));
			smv.subject = mCursorMessages.getString(mCursorMessages
					.getColumnIndex("um_subject"));
			smv.content = mCursorMessages.getString(mCursorMessages
					.getColumnIndex("um_content"));
			smv.confirmed = mCursorMessages.getInt(mCursorMessages
					.getColumnIndex("um_confirm"));
			smv.username = mCursorMessages.getString(mCursorMessages
					.getColumnIndex("um_username"));
			// Rows are added in cursor order, so list position N matches cursor row N; the click
			// handler relies on this.
			simpleMessages.add(smv);
		}
		// A new adapter is created and set on every reload instead of notifying the old one.
		MessagesAdapter mMessagesAdapter = new MessagesAdapter(simpleMessages);
		mMessagesListView.setAdapter(mMessagesAdapter);
		mMessagesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Moves the shared cursor to the clicked row; showMessage reads from the
						// current row, so it must be called after this.
						mCursorMessages.moveToPosition(position);
						showMessage(mCursorMessages);
					}

				});
	}
	
	private void showMessage(final Cursor cursor) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
		DialogInterface.OnClickListener readListener=new  DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) dialog.dismiss();
				// The cursor position is checked again when the button is pressed, because the
				// dialog reads the shared cursor when it is clicked, not when it was opened.
				if(cursor.getPosition() >= 0){
					int idIdx = cursor.getColumnIndex("id_messenger");
					int msgId = cursor.getInt(idIdx);
					// Marking as shown is best effort: a database error is ignored and the dialog
					// still closes.
					try{ mDb.setMessageShown(msgId); }
					catch(Exception e){} // Do nothing
				}
			}
		};
		DialogInterface.OnClickListener onConfirmListener=new  DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) dialog.dismiss();
				if(cursor.getPosition() >= 0){
					int idIdx = cursor.getColumnIndex("id_messenger");
					int msgId = cursor.getInt(idIdx);
					try{ mDb.setMessageConfirm(msgId); }
					catch(Exception e){}
				}
				// Reload runs after the database update, so the row shows as confirmed; it also
				// closes the cursor this dialog was using.
				reloadData();
			}
		};
		builder
				.setCancelable(true)
				.setNegativeButton("Zamknij\n",readListener);
		
		// The confirm button is added only while um_confirm is below 1, so an already confirmed
		// message offers only the close button.
		int confirmed = cursor.getInt(cursor.getColumnIndex("um_confirm"));
		if(confirmed < 1) builder.setPositiveButton("Potwierdzam przeczytanie",onConfirmListener);
				
		
		builder.setTitle(cursor.getString(cursor.getColumnIndex("um_subject")));
		builder.setMessage(cursor.getString(cursor.getColumnIndex("um_content")));
		
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Closes the cursor that reloadData kept open for clicks.
		if (mCursorMessages != null) mCursorMessages.close();
		super.onDestroy();
	}

	@Override
	public int getContentView() {
		return R.layout.activity_messages;
	}
		
}
