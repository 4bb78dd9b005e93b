/*
 * Binds a list of ChatMsgEntity messages to chat rows. Each row's layout is chosen from the
 * message direction (getMsgType true picks the left layouts) and from the getIsImage code. The row
 * is then filled according to that code: "0" sets text, "1" loads a picture that opens
 * ShowBigImageActivity on tap, "2" shows a duration and attaches PlayerMeidaVoice, and "3" loads a
 * thumbnail and opens the file as video/mp4. AsyncLoadImage decodes picture files off the main
 * thread, downsamples them with computeSampleSize to about 40000 pixels, and keeps them in the
 * application's image cache.
 */
package com.galbetor.hshome.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.R;
import com.galbetor.hshome.ShowBigImageActivity;
import com.galbetor.hshome.adapter.ViewHolder;
import com.galbetor.hshome.photo.BitmapCache;
import com.galbetor.hshome.utils.AudioRecorder;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.ImgUtilsImp;
import com.galbetor.hshome.utils.PlayerMeidaVoice;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	public static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
	private boolean isBig = false;
	public Context ctx;
	private MediaPlayer mediaPlayer;
	private AnimationDrawable anim;
	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;
	private static double voiceValue = 0.0;
	private static boolean playState = false;
	private Bitmap bitmap;
	private AudioRecorder mr;
	private ViewHolder viewHolder;

	/**
	 * bitmap is the other party's avatar, shown rounded on incoming rows. When it is null, the
	 * layout's own image stays.
	 */
	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll, Bitmap bitmap) {
		ctx = context;
		this.coll = coll;
		this.bitmap = bitmap;
		mInflater = LayoutInflater.from(context);
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * Replaces the backing list and redraws. Later upDateMsg calls append to this new list.
	 */
	public void setMessageList(List<ChatMsgEntity> list) {
		coll = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Appends to the caller's own list object, so the list handed in must be modifiable.
	 */
	public void upDateMsg(ChatMsgEntity msg) {
		coll.add(msg);
		this.notifyDataSetChanged();
	}

	private BitmapCache cache = new BitmapCache();

	/**
	 * Sets the bitmap only if the view's tag still equals the URL in params[0]. This keeps a view
	 * that was rebound to another message from showing the old picture.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns 0 for incoming messages and 1 for outgoing ones. Both must stay below
	 * getViewTypeCount, which returns 2.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMsgEntity entity = coll.get(position);
		if (entity.getMsgType()) {
			return IMsgViewType.IMVT_COM_MSG;
		} else {
			return IMsgViewType.IMVT_TO_MSG;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Any code other than "1", "2" or "3" gets the text layouts, so every message gets a row.
	 * getIsImage must not be null.
	 */
	public View createViewByType(List<ChatMsgEntity> messages, int position) {
		ChatMsgEntity entity = messages.get(position);
		System.out.println(entity.toString());
		String type = entity.getIsImage();
		if (type.equals("0")) {
			return entity.getMsgType() ? mInflater.inflate(R.layout.chatting_item_msg_text_left, null) : mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
		} else if (type.equals("1")) {
			return entity.getMsgType() ? mInflater.inflate(R.layout.chatting_item_msg_image_left, null) : mInflater.inflate(R.layout.chatting_item_msg_image_right, null);
		} else if (type.equals("2")) {
			return entity.getMsgType() ? mInflater.inflate(R.layout.chatting_item_msg_redio_left, null) : mInflater.inflate(R.layout.chatting_item_msg_redio_right, null);
		} else if (type.equals("3")) {
			return entity.getMsgType() ? mInflater.inflate(R.layout.chatting_item_msg_video_left, null) : mInflater.inflate(R.layout.chatting_item_msg_video_right, null);
		} else {
			return entity.getMsgType() ? mInflater.inflate(R.layout.chatting_item_msg_text_left, null) : mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity entity = coll.get(position);
		boolean isComMsg = entity.getMsgType();
		View view = null;

		// A new row is inflated on every call and convertView is not used, so the ViewHolder.get
		// lookups below always run on a fresh view.
		if (true) {
			view = createViewByType(coll, position);
			if (isComMsg) {
				ImageView iv = (ImageView) view.findViewById(R.id.iv_userhead);
				if (bitmap != null) {
					iv.setImageBitmap(ImgUtilsImp.getImgUtils().getCornerBitmap(bitmap));
				}
			} else {
				ImageView iv = (ImageView) view.findViewById(R.id.iv_userright);
				// Outgoing rows show the current user's photo bytes, decoded and rounded, or a
				// default star when no photo is set.
				if (DSAplication.userInfo.getUserPhoto() == null) {
					iv.setBackgroundResource(R.drawable.findfriend_icon_star);
				} else {
					Bitmap b =  FormatJsonImp.getFormatJson().getBitmapFromByte(DSAplication.userInfo.getUserPhoto()); 
					iv.setImageBitmap(ImgUtilsImp.getImgUtils().getCornerBitmap(b));
				}
			}
		}

		TextView tvSendTime = ViewHolder.get(view, R.id.tv_sendtime);
		
		final ImageView tvImage = ViewHolder.get(view, R.id.msg_image);
		final TextView tvContent = ViewHolder.get(view, R.id.msg_text);
		final TextView recordTime = ViewHolder.get(view, R.id.record_time);
		final ImageView tvRecord = ViewHolder.get(view, R.id.msg_record);
		final LinearLayout tvLinear = ViewHolder.get(view, R.id.linya);
		final RelativeLayout tvRelati = ViewHolder.get(view, R.id.viedo);
		final TextView recordUrl = ViewHolder.get(view, R.id.record_url);
		final ImageView vidImag = ViewHolder.get(view, R.id.msg_video);

		// Drops the first 5 and last 3 characters, so a "yyyy-MM-dd HH:mm:ss" value becomes "MM-dd
		// HH:mm". The date must be at least 8 characters long.
		tvSendTime.setText(entity.getDate().substring(5, entity.getDate().length() - 3));
		final ProgressBar progress_load = ViewHolder.get(view, R.id.progress_load);
		if (entity.getIsImage().equals("1")) {
			// viewHolder is passed as params[0], but doInBackground only reads the file path in
			// params[1].
			new AsyncLoadImage(tvImage, progress_load).execute(viewHolder, entity.getImage());

			tvImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, ShowBigImageActivity.class);
					intent.putExtra("img", entity.getImage());
					ctx.startActivity(intent);
				}
			});
		} else if (entity.getIsImage().equals("2")) {
			// Voice text has the form "path--duration". For "a.amr--5", the player gets "a.amr"
			// and the label shows "5". Text without "--" throws ArrayIndexOutOfBoundsException.
			System.out.println(entity.getText().split("--")[1]);
			recordTime.setText(entity.getText().split("--")[1]);
			tvLinear.setOnClickListener(new PlayerMeidaVoice(ctx, entity.getText().split("--")[0], tvRecord));
		} else if (entity.getIsImage().equals("3")) {
			// Video text has the form "videoPath:thumbPath". A thumbnail part equal to "null"
			// skips loading, and no progress bar is passed.
			if (!entity.getText().split(":")[1].equals("null")) {
				new AsyncLoadImage(vidImag, null).execute(viewHolder, entity.getText().split(":")[1]);
			}
			tvRelati.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String type = "video/mp4";
					File file = new File(entity.getText().split(":")[0]);
					System.out.println("视频路径" + entity.getText());
					// If the video file does not exist, the tap does nothing.
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri, type);
						ctx.startActivity(intent);
					}
				}
			});
		} else if (entity.getIsImage().equals("0")) {
			System.out.println(entity.getText() + "---文字");
			tvContent.setText(entity.getText());
		}

		return view;
	}

	class AsyncLoadImage extends AsyncTask<Object, Object, HashMap<String, Object>> {
		private ImageView imageView;
		private ProgressBar pb;

		public AsyncLoadImage(ImageView imageView, ProgressBar pb) {
			this.imageView = imageView;
			this.pb = pb;
		}

		@Override
		protected HashMap<String, Object> doInBackground(Object... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String url = (String) params[1];
			System.out.println(url);
			map.put("path", url);
			Bitmap bitmap = DSAplication.getInstance().getImageCache().get(url);
			if (bitmap == null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url, opts);
				// -1 sets no minimum side, and 40000 caps the decoded pixel count. For example,
				// 2000x1500 gives 9 from computeInitialSampleSize, which rounds to 16 and yields
				// roughly 125x94.
				opts.inSampleSize = computeSampleSize(opts, -1, 40000);
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(url, opts);
				DSAplication.getInstance().getImageCache().put(url, bitmap);
			}
			map.put("bmp", bitmap);

			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> map) {
			Bitmap bitmap = (Bitmap) map.get("bmp");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setFocusable(false);
			}
			if (pb != null)
				pb.setVisibility(View.GONE);
		}

	}

	/**
	 * Makes a thumbnail of the given kind, then scales it to width x height and recycles the
	 * intermediate bitmap.
	 */
	private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = null;
		// 获取视频的缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		System.out.println("w" + bitmap.getWidth());
		System.out.println("h" + bitmap.getHeight());
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * Values up to 8 round up to a power of two, so 3 becomes 4 and 5 becomes 8. Larger values
	 * round up to a multiple of 8, so 9 becomes 16.
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that keeps w*h within maxNumOfPixels. upperBound is the
	 * largest factor that keeps both sides at least minSideLength, or 80 when there is no such
	 * limit. Passing -1 disables either limit.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 80 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/*
	 * 从路径中获取最后一段名称
	 */
	private String getName(String name) {
		// Null and paths of 5 characters or fewer give "". For example, "/a/b/c.jpg" gives
		// "c.jpg".
		if (name != null && name.length() > 5) {
			return name.substring(name.lastIndexOf("/") + 1, name.length());
		} else {
			return "";
		}
	}
}
