/*
 * Lets the signed-in user edit their photo, name and email, and shows the phone number read-only.
 * Fields are filled from DSAplication.getUserInfo() in onCreate. Tapping the photo opens the
 * gallery, and onActivityResult turns the picked image into a small Base64 string held in photo.
 * Save copies the form into userInfo and uploads it on a background task behind a loading dialog.
 * Only a "true" reply writes the new values to SharedPreferences and the shared
 * DSAplication.userInfo.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetor.hshome.info.UserInfo;
import com.galbetor.hshome.utils.CheckerNetWork;
import com.galbetor.hshome.utils.DialogView;
import com.galbetor.hshome.utils.FormatJsonImp;
import com.galbetor.hshome.utils.ImgUtilsImp;

/**
 * 修改资料：头像(从图库选取)、姓名、电话、邮箱，保存到门户成功后再存到本地
 */
public class CheckDateActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private static final int IMAGE_CODE = 1;
	/**
	 * Target width in pixels of the stored photo; the height is scaled by the same factor.
	 */
	private static final float PHOTO_WIDTH = 100f;
	private Button mBtBack;
	private Button mBtSave;
	private ImageView mImgPhoto;
	private EditText mEditName;
	private EditText mEditEmail;
	private TextView mTvTel;
	/**
	 * Base64 photo string sent on save; it starts as the stored photo and is replaced after each
	 * successful pick.
	 */
	private String photo;
	private UserInfo userInfo;
	private Dialog dl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkuser);
		userInfo = DSAplication.getUserInfo();
		photo = userInfo.getUserPhoto();

		mBtBack = (Button) findViewById(R.id.checkback);
		mBtSave = (Button) findViewById(R.id.editdata);
		mImgPhoto = (ImageView) findViewById(R.id.checktx);
		mEditName = (EditText) findViewById(R.id.checkname);
		mEditEmail = (EditText) findViewById(R.id.checkemail);
		mTvTel = (TextView) findViewById(R.id.checktel);
		mBtBack.setOnClickListener(this);
		mBtSave.setOnClickListener(this);
		mImgPhoto.setOnClickListener(this);

		// An empty or null stored photo leaves the layout's default image in place.
		if (photo != null && photo.length() > 0) {
			mImgPhoto.setImageBitmap(FormatJsonImp.getFormatJson().getBitmapFromByte(photo));
		}
		mEditName.setText(userInfo.getUserName());
		mEditEmail.setText(userInfo.getUserEmail());
		mTvTel.setText(userInfo.getUserTel());
	}

	@Override
	public void onClick(View v) {
		if (v == mBtBack) {
			finish();
		} else if (v == mImgPhoto) {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IMAGE_CODE);
		} else if (v == mBtSave) {
			// The form is copied into userInfo before the upload, because uploadDate sends that
			// object.
			userInfo.setUserName(mEditName.getText().toString());
			userInfo.setUserEmail(mEditEmail.getText().toString());
			userInfo.setUserPhoto(photo);
			dl = DialogView.createLoadingDialog(this, "正在保存...", R.style.loading_dialog);
			dl.show();
			// The upload runs off the UI thread; dl is dismissed in onPostExecute whatever the
			// result.
			new SaveAsync().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or one that returns no Uri changes nothing.
		if (requestCode != IMAGE_CODE || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		String path = ImgUtilsImp.getPath(this, data.getData());
		// decodeFile returns null for an unreadable path, and the current photo is then kept.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			// For a 400x300 image the scale is 100/400 = 0.25 on both axes, which gives 100x75; a
			// 50-pixel-wide image gets 2.0 and is enlarged.
			float scale = PHOTO_WIDTH / bitmap.getWidth();
			bitmap = ImgUtilsImp.getImgUtils().zoomBitmap(bitmap, scale, scale);
			photo = ImgUtilsImp.getImgUtils().getImageStr(bitmap);
			mImgPhoto.setImageBitmap(bitmap);
		}
	}

	class SaveAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return CheckerNetWork.getCheckerNetWorkIf().uploadDate(userInfo);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dl.dismiss();
			// 门户保存成功时回答"true"
			if (result != null && result.trim().equals("true")) {
				// Only name, email and photo are written locally; the phone number is never
				// editable here.
				SharedPreferences.Editor editor = DSAplication.shareUsersp.edit();
				editor.putString(DSAplication.USERNAME, userInfo.getUserName());
				editor.putString(DSAplication.USEREMAIL, userInfo.getUserEmail());
				editor.putString(DSAplication.USERPHOTO, userInfo.getUserPhoto());
				editor.commit();
				// Only name and photo are copied to the shared DSAplication.userInfo, not email.
				DSAplication.userInfo.setUserName(userInfo.getUserName());
				DSAplication.userInfo.setUserPhoto(userInfo.getUserPhoto());
				// Flag set so that other screens can see the profile changed.
				DSAplication.userInfoChanged = true;
				finish();
			} else {
				// On failure or a null reply the screen stays open with the edited values, so the
				// user can retry.
				FormatJsonImp.showTips(R.drawable.tips_error, "保存失败，请重试",
						CheckDateActivity.this);
			}
		}
	}
}
