package com.km.funnycaricaturemaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * My creations: the saved pictures of Constant.CARICATURE as thumbnails, newest first. A tap
 * opens the picture in FullImageActivity.
 */
public class GalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private GridView mGridView;
	private final ArrayList<FileItem> mItems = new ArrayList<FileItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gallery);
		mGridView = (GridView) findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(this);
	}

	/**
	 * The folder is read again each time the screen shows, so a deleted picture is gone.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mItems.clear();
		// listFiles returns null when the folder does not exist or can't be read; the grid is then
		// simply empty.
		File[] files = new File(Constant.CARICATURE).listFiles();
		if (files != null) {
			for (File file : files) {
				// The name is lower-cased first so "PIC.JPG" matches too; a ".jpeg" name does not.
				if (file.getName().toLowerCase().endsWith(".jpg")) {
					mItems.add(new FileItem(file.getAbsolutePath(), new Date(file.lastModified())));
				}
			}
		}
		// The list is sorted before the adapter is set, so grid position and list index agree,
		// which onItemClick relies on.
		Collections.sort(mItems, new SortComparator());
		// A new adapter on each resume makes the grid draw from the rebuilt list.
		mGridView.setAdapter(new ThumbnailAdapter());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, FullImageActivity.class);
		intent.putExtra("url", mItems.get(position).getPath());
		intent.putExtra("position", position);
		startActivity(intent);
	}

	public static class FileItem {

		private final String path;
		private final Date modifiedDate;

		public FileItem(String path, Date modifiedDate) {
			this.path = path;
			this.modifiedDate = modifiedDate;
		}

		public String getPath() {
			return path;
		}

		public Date getModifiedDate() {
			return modifiedDate;
		}
	}

	private class ThumbnailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public FileItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			// A recycled convertView already has its size and scale type, so only a new view sets
			// them.
			if (imageView == null) {
				imageView = new ImageView(GalleryActivity.this);
				// Each cell is as wide as the screen divided by the column count, e.g. 720 px over
				// 3 columns gives 240 x 240 cells.
				int size = getResources().getDisplayMetrics().widthPixels / mGridView.getNumColumns();
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			imageLoader.displayImage("file://" + getItem(position).getPath(), imageView);
			return imageView;
		}
	}
}
