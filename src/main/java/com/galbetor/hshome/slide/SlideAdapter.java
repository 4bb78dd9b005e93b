/*
 * Shows ListInfo entries as message rows with a name, short date, count badge, content, full date
 * and id. Row views are reused through a ViewHolder kept in each view's tag, and a row whose id is
 * "000000" is bound as blank text with no badge.
 */
package com.galbetor.hshome.slide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galbetor.hshome.R;
import com.galbetor.hshome.adapter.ViewHolder;
import com.galbetor.hshome.info.ListInfo;

import java.util.List;

public class SlideAdapter extends BaseAdapter {
	public Context context;
	private LayoutInflater mInflater;
	/**
	 * Holds the holder of the row being bound, and each getView call overwrites it.
	 */
	private ViewHolder vHolder;
	private List<ListInfo> listInfo;

	public SlideAdapter(Context context, List<ListInfo> listInfo) {
		this.context = context;
		this.listInfo = listInfo;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// listInfo must not be null, or this throws.
		return listInfo.size();
	}

	@Override
	public Object getItem(int position) {
		// No item or stable id is exposed, so callers must read data from listInfo or from the
		// row's views.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_list, null);
			vHolder = new ViewHolder();
			vHolder.msg_name = (TextView) convertView.findViewById(R.id.list_name);
			vHolder.msg_num = (TextView) convertView.findViewById(R.id.list_num);
			vHolder.msg_date = (TextView) convertView.findViewById(R.id.list_date);
			vHolder.msg_content = (TextView) convertView.findViewById(R.id.list_content);
			vHolder.msg_id = (TextView) convertView.findViewById(R.id.list_id);
			vHolder.msg_time = (TextView) convertView.findViewById(R.id.list_time);
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		// Rows with id "000000" are left blank, also on a recycled view.
		if (!listInfo.get(position).getListId().equals("000000")) {
			vHolder.msg_name.setText(listInfo.get(position).getListName());
			// Cuts the first 5 and last 3 characters of the full date shown below, so "yyyy-MM-dd
			// HH:mm:ss" appears as "MM-dd HH:mm".
			vHolder.msg_date.setText(listInfo.get(position).getListDate().substring(5, listInfo.get(position).getListDate().length() - 3));
			int num = listInfo.get(position).getListCount();
			// The badge is shown only for a non-zero count.
			if (num != 0) {
				vHolder.msg_num.setText(num + "");
				vHolder.msg_num.setVisibility(View.VISIBLE);
			} else {
				vHolder.msg_num.setVisibility(View.GONE);
			}
			vHolder.msg_time.setText(listInfo.get(position).getListDate());
			vHolder.msg_content.setText(listInfo.get(position).getListContent());
			
			// The id is written into the row as text, so it stays with the view.
			vHolder.msg_id.setText(listInfo.get(position).getListId());
		} else {
			vHolder.msg_name.setText("");
			vHolder.msg_date.setText("");
			// Every field is reset here because a recycled view may still hold another row's
			// values.
			vHolder.msg_num.setVisibility(View.GONE);
			vHolder.msg_time.setText("");
			vHolder.msg_content.setText("");
			vHolder.msg_id.setText("");
		}
		System.out.println(listInfo);
		return convertView;
	}

}
