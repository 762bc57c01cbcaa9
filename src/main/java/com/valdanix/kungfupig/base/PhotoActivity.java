/*
 * Lets a screen get a picture from the camera or the gallery, optionally passes it through a crop
 * activity, and hands the result to the applyImage hooks that subclasses override. A menu dialog
 * stores the crop size and calls selectedPhotoMenu. That starts the camera or the picker with a
 * request code chosen by the crop flag, and onActivityResult routes each result by that code.
 * mImageCaptureUri is shared state: it is set before the camera or cropper is launched, kept in
 * the saved instance state, and read again when the crop result arrives. Static helpers compute
 * scale ratios, sample sizes and EXIF rotation degrees.
 */
package com.valdanix.kungfupig.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdanix.kungfupig.ImageUtils;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.db.KungfuModel;

import java.io.File;

public class PhotoActivity extends CustomAnimation {

	public PhotoActivity(int titleRes, SlidingMenu.CanvasTransformer behindTransformer, SlidingMenu.CanvasTransformer aboveTransformer) {
		super(titleRes, behindTransformer, aboveTransformer);
	}

	public PhotoActivity(int titleRes, SlidingMenu.CanvasTransformer transformer) {
		super(titleRes, transformer);
	}

	/**
	 * Request codes that onActivityResult switches on; results with any other code, or with a
	 * result other than RESULT_OK, are only passed to super. REQ_NEW_CROP_FROM is public so other
	 * code can start an activity whose result carries a file path in the "image" extra.
	 */
	private final int REQ_GET_PHOTO = 3;
	private final int REQ_GET_PHOTO_CROP = 4;
	private final int REQ_TAKE_PICTURE = 5;
	private final int REQ_TAKE_PICTURE_CROP = 6;
	private static final int REQ_FEATHER = 8;
	private final int REQ_CROP_FROM = 7;
	public static final int REQ_NEW_CROP_FROM = 9;
	
	/**
	 * Crop output size, also used as the crop aspect ratio; set by the menu methods before any
	 * picture is requested.
	 */
	public int mCropWidth;
	public int mCropHeight;
	
	/**
	 * File URI that the camera and the crop activity write into; the crop result handler reads its
	 * path.
	 */
	Uri mImageCaptureUri;
	
	/**
	 * Stored as a string so that a result arriving after the activity is recreated still knows
	 * which file was written.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(mImageCaptureUri != null ) {
			outState.putString("captureUri", mImageCaptureUri.toString());
			Log.i("couple", "save - mImageCaptureUri:" + mImageCaptureUri);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A missing key gives null, which leaves the field unchanged.
		String capturalUri = savedInstanceState.getString("captureUri");
		if(capturalUri != null) {
			mImageCaptureUri = Uri.parse(capturalUri);
			Log.i("couple", "restore - mImageCaptureUri:" + mImageCaptureUri);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("couple", "onActivityResult:" + requestCode + "," + resultCode);
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_GET_PHOTO:
				// Gallery pick without crop: reads the file path and orientation of the first
				// matching MediaStore row, then closes the cursor.
				Uri selectedImage = data.getData();
				if(selectedImage != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION}; 
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if(cursor != null) {
						if(cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							int orientationColumnIndex = cursor.getColumnIndex(filePathColumn[1]);

							String picturePath = cursor.getString(columnIndex);
							String orientation = cursor.getString(orientationColumnIndex);
						}
						cursor.close();
					}
				}
				break;
			case REQ_GET_PHOTO_CROP:
				selectedImage = data.getData();
				
				if(selectedImage != null) {
					// A fresh destination file is made before the crop activity starts, because
					// the crop result handler reads this URI.
					mImageCaptureUri = Uri.fromFile(new File(KungfuModel.createPhotoPath(this)));
					
					if(mImageCaptureUri != null) {
						Intent intent = new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(selectedImage, "image/*");
						// Aspect equals the output size, so the crop box keeps that shape; for
						// example 200 by 200 gives a 1:1 box.
						intent.putExtra("outputX", mCropWidth);
						intent.putExtra("outputY", mCropHeight);
						intent.putExtra("aspectX", mCropWidth);
						intent.putExtra("aspectY", mCropHeight);
						intent.putExtra("scale", true);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						startActivityForResult(intent, REQ_CROP_FROM);
					}
				} else {
					Toast.makeText(this, "not found", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case REQ_TAKE_PICTURE:		// 카메라에서 촬영
				Log.i("couple", "REQ_TAKE_PICTURE:" + mImageCaptureUri);
				if(mImageCaptureUri != null) {
				}
				break;
			case REQ_TAKE_PICTURE_CROP:		// 카메라에서 촬영
				
				// Camera crops always use the square profile_size dimension, overwriting the size
				// given to the menu method.
				mCropWidth = getResources().getDimensionPixelSize(R.dimen.profile_size);
				mCropHeight = getResources().getDimensionPixelSize(R.dimen.profile_size);
				
				if(mImageCaptureUri != null) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");
					intent.putExtra("outputX", mCropWidth);
					intent.putExtra("outputY", mCropHeight);
					intent.putExtra("aspectX", mCropWidth);
					intent.putExtra("aspectY", mCropHeight);
					intent.putExtra("scale", true);
					// "output" is the same key string as MediaStore.EXTRA_OUTPUT, so the crop
					// writes over the captured file in place.
					intent.putExtra("output", mImageCaptureUri);
					startActivityForResult(intent, REQ_CROP_FROM);
				} else {
					Log.i("couple", "PICK_FROM_CAMERA error");
				}
				
				break;
			case REQ_CROP_FROM:				
				// A crop activity may write only to the output file and return no intent.
				Bundle extras = data != null ? data.getExtras() : null;

				// A "data" bitmap in the extras is first written as JPEG to the capture path and
				// then passed as a bitmap; without one, the cropped file's path is passed instead.
				if (extras != null) {
					if(mImageCaptureUri == null) {
					}
					Bitmap photo = extras.getParcelable("data");
					if(photo != null) {
						ImageUtils.storeJPGImage(photo, mImageCaptureUri.getPath());
						applyImage(photo);
					} else {
						applyImage(mImageCaptureUri.getPath());
					}
						
				} else {
					applyImage(mImageCaptureUri.getPath());
				}
				
				break;
			case REQ_FEATHER:
				// The returned URI's path is handed on as a file path.
				applyImage(data.getData().getPath());
				break;
			case REQ_NEW_CROP_FROM:
				
				if(data != null) {
					// A missing extra gives null, which applyImage ignores.
					String path = data.getStringExtra("image");
					applyImage(path);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Base version only logs and returns early on a null or empty path; subclasses override it to
	 * use the image.
	 */
	protected void applyImage(String image) {
		Log.i("couple", "applyImage:" + image);
		if(image == null || image.length() <= 0) {
			return;
		}
	}

	/**
	 * Hook for a bitmap returned inside the crop result; it does nothing here.
	 */
	protected void applyImage(Bitmap bitmap) {
	}
	
	public void createPhotoMenuList(String title, final boolean bCrop, int width, int height) {
		// Stored now because the crop branches of onActivityResult read them later; the clicked
		// index goes to selectedPhotoMenu.
		mCropWidth = width;
		mCropHeight = height;
		CustomAlertDialog.makeCustomListDialog(PhotoActivity.this, getResources().getString(R.string.profile), getResources().getStringArray(R.array.photo_list), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPhotoMenu(which, bCrop);
			}
		}).show();
	}
	
	/**
	 * 사진 선택 메뉴 다이얼로그
	 */
	
	public void createPhotoMenuList2(final boolean bCrop, int width, int height) {
		mCropWidth = width;
		mCropHeight = height;
		CustomAlertDialog.makeCustomListDialog(this, getString(R.string.app_name), 
				getResources().getStringArray(R.array.photo_list2), 
				new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is read from the list's tag and dismissed before the chosen action
				// starts.
				Dialog tDlg = (Dialog) parent.getTag();
				
				if(tDlg != null)
					tDlg.dismiss();
					
				selectedPhotoMenu(position, bCrop);
			}
		}).show();
	}
	
	
	/**
	 * Indexes follow the order of the photo list arrays; index 2 and any other index do nothing.
	 */
	protected void selectedPhotoMenu(int which, boolean bCrop) {
		switch (which) {
		case 0: //Camera
			doTakePhotoAction(bCrop);
			break;
		case 1: //Gallery
			doTakeAlbumAction(bCrop);
			break;
		case 2:
			
			break;
		}
	}
	
	/**
	 * 카메라에서 사진촬영
	 */
	private void doTakePhotoAction(boolean bCrop) 
	{		
		// Each capture gets a new file path, set before launch so the result handler and the saved
		// state can find it.
		mImageCaptureUri = Uri.fromFile(new File(KungfuModel.createPhotoPath(this)));
	   
		//카메라 호출
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri); 
		// 1024*1024 = 1,048,576 bytes.
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024*1024);
		// The crop flag picks the request code, which decides whether the result is cropped.
		startActivityForResult(intent, bCrop ? REQ_TAKE_PICTURE_CROP : REQ_TAKE_PICTURE);
	}
	
	/**
	 * 앨범에서 이미지 가져오기
	 */
	private void doTakeAlbumAction(boolean bCrop) 
	{
		// 앨범 호출
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");  
		// As with the camera, the crop flag selects the request code.
		startActivityForResult(intent, bCrop ? REQ_GET_PHOTO_CROP : REQ_GET_PHOTO);
	}
	
	/*
	 * Returns the bitmap scaled down to fit the screen size and rotated by the given degree.
	 */
	public static Bitmap scaleBitmp(Context c, Bitmap bitmap, int degree) {
		
		// Scales, then rotates. For example, a 2000x1000 bitmap on a 1080x1920 screen gives height
		// ratio 1.92 and width ratio 0.54, so the ratio is 0.54 and the result is 1080x540; a 90
		// degree turn then gives 540x1080. A null bitmap returns null.
		Bitmap resultBitmap = null;
		
		if ( bitmap == null ) {
			resultBitmap = null;
		} else {
			final int width = bitmap.getWidth();
		    final int height = bitmap.getHeight();
		    final Point size = Utils.getScreenSize(c);
		    
		    final float ratio = calculateInRatio(width, height, size.x, size.y);
	
		    Log.i("photo", "src : " + width + "," + height);
		    Log.i("photo", "desc : " + size.x + "," + size.y);
		    Log.i("photo", "ratio:" + ratio);
		    
		    Matrix matrix = new Matrix();
		    matrix.postScale(ratio, ratio);
		    matrix.postRotate(degree);
		
		    // Filtering is on (the last argument), so scaled pixels are smoothed rather than
		    // sampled.
		    resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		    
		return resultBitmap;
	}

	/**
	 * Any other EXIF value, including flips and undefined, maps to 0 degrees.
	 */
	public static int exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Returns a ratio of at most 1.0, so images are never scaled up. The smaller ratio keeps both
	 * sides within the bounds; for 4000x3000 into 1000x1000, the ratios are 0.333 and 0.25, so
	 * 0.25 gives 1000x750.
	 */
	public static float calculateInRatio(int rawWidth, int rawHeight, int reqWidth, int reqHeight) {
		float inRatio = 1.0f;
		if(rawHeight > reqHeight || rawWidth > reqWidth) {
	        float heightRatio = (float)reqHeight/(float)rawHeight;
	        float widthRatio = (float)reqWidth/(float)rawWidth;
	        inRatio = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
		
		return inRatio;
	}
	
	/**
	 * Whole-number sample size for decoding. For example, 4000x3000 with 1000x1000 requested gives
	 * round(3.0)=3 and round(4.0)=4, so 3, and the decoded size is about 1333x1000. An image
	 * already within both bounds gives 1.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {

	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);

	        // Use the smaller of the two rounded ratios.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }

	    return inSampleSize;
	}
}
