/*
 * Shows the image list passed in the intent as a grid of thumbnails and, when one is tapped,
 * replaces the screen with a full-size gallery of the same list opened at that image. Both views
 * read the images field, which onCreate fills once, through one inner adapter whose flag picks the
 * cell layout or the full-screen layout. While the gallery is shown, the window title follows the
 * selected image.
 */
package com.wellario.seattleclouds.mosaic;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "mosaicimages" extra as a grid of the app's images; tapping one shows it large, in a gallery
 * of them all.
 */
public class MosaicActivity extends Activity {
	private List<ImgMetadata> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives null, and the empty list keeps getCount at zero, so the grid shows
		// nothing and no tap can reach showImage.
		images = getIntent().getParcelableArrayListExtra("mosaicimages");
		if (images == null) {
			images = new ArrayList<ImgMetadata>();
		}

		setContentView(R.layout.mosaicgrid);
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new ImageAdapter(false));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImage(position);
			}
		});
	}

	private void showImage(int position) {
		// Swaps the whole content view, so the grid is no longer shown; position is the grid's
		// index into the same list, so it is valid for the gallery.
		setContentView(R.layout.mosaicimage);
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(true));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setTitle(images.get(position).title);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		gallery.setSelection(position);
		// Set directly as well, so the title matches the tapped image without relying on the
		// selection listener.
		setTitle(images.get(position).title);
	}

	private class ImageAdapter extends BaseAdapter {
		private final boolean large;

		ImageAdapter(boolean large) {
			this.large = large;
		}

		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(MosaicActivity.this);
			imageView.setImageDrawable(App.getScaledDrawable(images.get(position).filename));
			imageView.setContentDescription(images.get(position).caption);
			if (large) {
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Reads the theme's gallery item background; 0 is used when the theme has none,
				// and the array is recycled right after use.
				TypedArray attrs = obtainStyledAttributes(R.styleable.Gallery);
				imageView.setBackgroundResource(attrs.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0));
				attrs.recycle();
			} else {
				// 100 density-independent pixels converted to physical pixels; for example, a
				// density of 1.5 gives rows 150 pixels tall, and each cell is as wide as its
				// column.
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			return imageView;
		}
	}
}
