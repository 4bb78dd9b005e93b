/*
 * Fills a ListView with one row per ClassInfo, showing the class name, a count badge and an
 * optional picture loaded through Universal Image Loader. Rows reuse their views through a
 * ViewHolder stored as each view's tag. The logged-in user's type from DSAplication decides
 * whether the row shows the subtitle or the spacer. A non-null numName forces the badge of the
 * class with that name to "1".
 */
package com.galbetor.hshome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.R;
import com.galbetor.hshome.chat.Options;
import com.galbetor.hshome.info.ClassInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ListviewAdapters extends BaseAdapter {
	public Context context;
	private LayoutInflater mInflater;
	/**
	 * Holds only the holder of the row being bound, and every getView call overwrites it.
	 */
	private ViewHolder mHolder;
	private List<ClassInfo> classInfo;
	private List<String> imgList;
	private String numName;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * imgList is read by row position, so when it is non-empty it needs an entry for every row in
	 * classInfo.
	 */
	public ListviewAdapters(Context context, List<ClassInfo> classInfo, String numName, List<String> imgList) {
		this.context = context;
		this.imgList = imgList;
		this.classInfo = classInfo;
		this.numName = numName;
		mInflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
	}

	@Override
	public int getCount() {
		return classInfo == null ? 0 : classInfo.size();
	}

	@Override
	public ClassInfo getItem(int position) {
		// Returns null for a null or empty list. Any other position outside the list throws from
		// List.get.
		return ((classInfo == null) || (classInfo.size() == 0)) ? null : classInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item, null);
			mHolder.tv_class = (TextView) convertView.findViewById(R.id.itemtext);
			mHolder.linear_class = (LinearLayout) convertView.findViewById(R.id.linear);
			mHolder.tv_num = (TextView) convertView.findViewById(R.id.numtext);
			mHolder.tv_sub = (TextView) convertView.findViewById(R.id.itemsub);
			mHolder.tv_kong = (TextView) convertView.findViewById(R.id.itemkong);
			mHolder.tv_tx = (ImageView) convertView.findViewById(R.id.item_tx);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// For type "T" the subtitle is hidden and the spacer stays. For any other type the spacer
		// is hidden and the subtitle shows the row's subName.
		if (DSAplication.getUserInfo().getUserType().equals("T")) {
			mHolder.tv_sub.setVisibility(View.GONE);
		} else {
			mHolder.tv_kong.setVisibility(View.GONE);
			mHolder.tv_sub.setText(classInfo.get(position).getSubName());
		}

		// The count must be a decimal integer string. "0" hides the badge but keeps its space,
		// "150" shows "99+", and "7" shows "7".
		if (classInfo.get(position).getNumber().equals("0")) {
			mHolder.tv_num.setText(classInfo.get(position).getNumber());
			mHolder.tv_num.setVisibility(View.INVISIBLE);
		} else if (Integer.parseInt(classInfo.get(position).getNumber()) > 99) {
			mHolder.tv_num.setText("99+");
			mHolder.tv_num.setVisibility(View.VISIBLE);
		} else {
			mHolder.tv_num.setText(classInfo.get(position).getNumber());
			mHolder.tv_num.setVisibility(View.VISIBLE);
		}

		if (numName != null) {
			// This overrides the badge chosen above, so a matching class shows "1" even when its
			// count is "0" or above 99.
			if (numName.equals(classInfo.get(position).getClassName())) {
				mHolder.tv_num.setText("1");
				mHolder.tv_num.setVisibility(View.VISIBLE);
			}
		}

		if (imgList != null) {
			if (imgList.size() > 0) {
				// The image is fetched and shown off the main thread, using the options from
				// Options.getListOptions.
				imageLoader.displayImage(imgList.get(position), mHolder.tv_tx, options);
			}
		}

		mHolder.tv_class.setText(classInfo.get(position).getClassName());

		return convertView;

	}
}
