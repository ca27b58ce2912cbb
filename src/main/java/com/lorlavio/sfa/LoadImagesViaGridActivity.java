/*
 * Lets the user pick any number of images from the device's external media store in a three-column
 * grid and returns their file paths. onCreate wires the buttons and the grid, then starts
 * LoadImagesFromSDCard, which queries the media store newest-first on a background thread and
 * publishes each row as a LoadedImage. onProgressUpdate passes each one to addImage on the UI
 * thread, which appends it to ImageAdapter. Tapping a cell flips that image's selection, and the
 * adapter redraws it with a red or gray background. OK collects the selected paths from the
 * adapter and returns them under PATHS_STR_ARR, or returns no extra when none are selected.
 */
package com.lorlavio.sfa;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LoadImagesViaGridActivity extends CompanionActivity implements AdapterView.OnItemClickListener {

    protected boolean shouldRequestWindowFeature = true;
    private GridView mGridView;
    private ImageAdapter mImageAdapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.registerExceptionHandler(this);

        mGridView = (GridView) findViewById(R.id.gridView);
        
        Button cancelBtn = (Button)findViewById(R.id.gridViewBTCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
        	
        });
        
        Button okBtn = (Button)findViewById(R.id.gridViewBTOK);
        okBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// getResultPaths returns null rather than an empty list, so this check covers the
				// case where nothing is selected; the result code is RESULT_OK either way, and a
				// caller tells the two cases apart by whether the PATHS extra is present.
				ArrayList<String> paths = getResultPaths();
				if (paths!=null && paths.size()>0){
					Intent okIntent = new Intent();
					// ArrayList is Serializable, so this resolves to the Serializable overload of
					// putExtra.
					okIntent.putExtra(PATHS_STR_ARR, paths);
					setResult(RESULT_OK, okIntent);
				}
				else{
					setResult(RESULT_OK);
				}
				
				finish();
			}
        	
        });
        
        
        mGridView.setNumColumns(3);
        mGridView.setClipToPadding(false);
        mGridView.setOnItemClickListener(this);

        mImageAdapter = new ImageAdapter();
        mGridView.setAdapter(mImageAdapter);

        // The spinner stays on until onPostExecute turns it off after the last row has been read.
        setProgressBarIndeterminateVisibility(true);

        loadImages();
    }

    /**
     * Walks the adapter in grid order, which is the query order, newest first; selecting cells 2
     * and 0 returns [path0, path2].
     */
    private ArrayList<String> getResultPaths() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i=0; i<mImageAdapter.getCount(); i++){
			LoadedImage li = (LoadedImage)mImageAdapter.getItem(i);
			if (li.isSelected()) {
				result.add(li.getPath());
			}
		}

		if (result.size()>0) {
			return result;
		}
		else
			return null;
	}

	private void loadImages() {
        new LoadImagesFromSDCard().execute();
    }

    /**
     * Called on the UI thread from onProgressUpdate; notifying after each add lets the grid grow
     * while the query is still running.
     */
    private void addImage(LoadedImage... value) {
        for (LoadedImage image : value) {
            mImageAdapter.addPhoto(image);
            mImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the selection in the model and redraws; getView reads isSelected on each draw, so
     * the cell's background follows the state.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	LoadedImage img = (LoadedImage)mImageAdapter.getItem(position);
    	img.setSelected(!img.isSelected());
    	mImageAdapter.notifyDataSetChanged();
    }
    
    
    
    
    @Override
	public int getContentView() {
		return R.layout.activity_load_images_grid;
	}





	/**
	 * Model for one grid cell: media-store id, file path and selection flag. Selection is kept
	 * here rather than in the view, so it survives view recycling.
	 */
	private class LoadedImage {
        LoadedImage(long id, String path) {
			setId(id);
			setPath(path);
		}

        private boolean mSelected = false;
		private String mPath;
		private long mId;
		
		public boolean isSelected() {
			return mSelected;
		}

		public void setSelected(boolean mSelected) {
			this.mSelected = mSelected;
		}

		public String getPath() {
			return mPath;
		}

		public void setPath(String mPath) {
			this.mPath = mPath;
		}

		public long getId() {
			return mId;
		}

		public void setId(long mId) {
			this.mId = mId;
		}
		
		
    }

    /**
     * Holds images in arrival order; an item's position doubles as its id.
     */
    class ImageAdapter extends BaseAdapter {
    	
        private final ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();

        private final ImageLoader imageLoader;

        public ImageAdapter() {
            imageLoader = ImageLoader.getInstance();
        }

        public void addPhoto(LoadedImage photo) {
            photos.add(photo);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LoadedImage img = photos.get(position);
            ImageView imageView;
            // Reuses a recycled cell when the grid offers one; both color branches below must run,
            // because a recycled view may still show another image's selection color.
            if (convertView == null) {
                imageView = (ImageView) getLayoutInflater().inflate(R.layout.image_photo_in_grid, null);
            } else {
                imageView = (ImageView) convertView;
            }
            
            imageLoader.displayImage("file://" + img.getPath(), imageView);
            if (img.isSelected()){
            	imageView.setBackgroundColor(Color.RED);
            }
            else{
            	imageView.setBackgroundColor(Color.GRAY);
            }

            return imageView;
        }
    }

    /**
     * Runs the query off the UI thread; each row goes through publishProgress, so adapter changes
     * happen only on the UI thread in onProgressUpdate.
     */
    class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            Uri allImagesUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            final String [] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            // Newest photos first, by DATE_TAKEN.
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN+" desc";
            Cursor imagecursor = getContentResolver().query(allImagesUri, columns, null, null, orderBy);

                     int image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                     int dataColumnIndex = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                     while (imagecursor.moveToNext()) {
                    	 long imageId = imagecursor.getLong(image_column_index);
                         String photoIdPath = imagecursor.getString(dataColumnIndex);
                            LoadedImage image = new LoadedImage(imageId, photoIdPath);
                            publishProgress(image);
                     }
                     // Closed only after every row has been published.
                     imagecursor.close();


            return null;
        }

        @Override
        public void onProgressUpdate(LoadedImage... value) {
            addImage(value);
        }

        @Override
        protected void onPostExecute(Object result) {
            setProgressBarIndeterminateVisibility(false);
        }
    }

	/**
	 * Intent extra key under which the caller reads the selected paths from an OK result.
	 */
	public static final String PATHS_STR_ARR = "PATHS";
}
