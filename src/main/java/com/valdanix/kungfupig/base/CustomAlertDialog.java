/*
 * Builds the app's popup dialogs through static factories. Each makeNoTitleAlertDialog overload
 * fills in a default title or resolves string resources, then hands off to createDialog or
 * createDialog2. Those inflate a popup layout through the Activity's inflater, wire its buttons
 * and return a non-cancelable Dialog in the transparent theme. A caller's click listener finds the
 * Dialog as its clicked view's tag and must dismiss it itself. List pickers come either as a
 * Dialog over popup_list or as an AlertDialog.Builder, both using menu_select_item rows. Every
 * factory that returns a Dialog casts its context to Activity, so it must be given one.
 */
package com.valdanix.kungfupig.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdanix.kungfupig.ImageUtils;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;

/**
 * Instances put popup_old on screen as soon as they are constructed; the static factories below
 * never create instances of this class and return plain Dialog objects instead.
 */
public class CustomAlertDialog extends AlertDialog {
	public static final String TAG = "CustomAlertDialog";

	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_MM = TYPE_PHOTO + 1;
	public static final int TYPE_TO_TIME = TYPE_MM + 1;
	public static final int TYPE_DURING_TIME = TYPE_TO_TIME + 1;
	
	/**
	 * Instance layout handed to setContentView by init; it is already assigned when init runs
	 * because field initializers execute right after super() returns.
	 */
	int LAYOUT_RES_ID = R.layout.popup_old;
	
	
	Context context;
	
	protected static View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
	};

	public CustomAlertDialog(Context context) {
		super(context);
		init();
	}
	
	protected CustomAlertDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		
		init();
	}
	
	/**
	 * Called from both constructors after the AlertDialog superclass is set up, so the content
	 * view replaces whatever the base dialog would show.
	 */
	private void init() {
		setContentView(LAYOUT_RES_ID);
	}
	
	/**
	 * One-button message popup titled with the app name; the message is set as plain text, unlike
	 * the two-button forms which parse HTML.
	 */
	protected static Dialog createDialog(final Context context, final String message, View.OnClickListener okListener) {
		final Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View contentView = ((Activity)context).getLayoutInflater().inflate(R.layout.popup_old, null);
		// If inflation gives null, the dialog is returned with no content view at all.
		if(contentView != null){
			dialog.setContentView(contentView);
			// The back key cannot close this popup, so its OK button is the way out.
			dialog.setCancelable(false);
			
				TextView textTitle = (TextView)contentView.findViewById(R.id.txt_title);
				textTitle.setText(context.getString(R.string.app_name));
				TextView textMessage = (TextView)contentView.findViewById(R.id.txt_message);
				textMessage.setText(message);
				
				if(okListener != null) {
					contentView.findViewById(R.id.btn_ok).setOnClickListener(okListener);
					// With the dialog as the button's tag, the caller's listener can reach it
					// through v.getTag() and dismiss it; with a null listener the branch below
					// dismisses on click instead.
					contentView.findViewById(R.id.btn_ok).setTag(dialog);
				} else {
					contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
		}
		
		return dialog;
	}
	
	/**
	 * Two-button popup: the message goes through Html.fromHtml so markup is rendered, btn_ok is
	 * hidden and btn_yes and btn_no show the given labels. No default dismiss is installed here,
	 * so the supplied listeners must close the dialog using the tag on the clicked button.
	 */
	protected static Dialog createDialog(final Context context, String title ,final String message, String positiveMsg, View.OnClickListener okListener, String negativeMsg, View.OnClickListener cancelListener) {
		final Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View contentView = ((Activity)context).getLayoutInflater().inflate(R.layout.popup_old, null);
		if(contentView != null){
			dialog.setContentView(contentView);
			dialog.setCancelable(false);
			
				TextView textTitle = (TextView)contentView.findViewById(R.id.txt_title);
				textTitle.setText(title);
				TextView textMessage = (TextView)contentView.findViewById(R.id.txt_message);
				textMessage.setText(Html.fromHtml(message));

				// Hides the single OK button that popup_old also contains, leaving only the yes/no
				// pair visible.
				contentView.findViewById(R.id.btn_ok).setVisibility(View.GONE);
				
				contentView.findViewById(R.id.btn_yes).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.btn_yes).setOnClickListener(okListener);
				contentView.findViewById(R.id.btn_yes).setTag(dialog);
				((TextView)contentView.findViewById(R.id.txt_yes)).setText(positiveMsg);
				
				contentView.findViewById(R.id.btn_no).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.btn_no).setOnClickListener(cancelListener);
				contentView.findViewById(R.id.btn_no).setTag(dialog);
				((TextView)contentView.findViewById(R.id.txt_no)).setText(negativeMsg);
		}
		return dialog;
	}
	
	/**
	 * Same two-button wiring as createDialog, but on the popup layout, which additionally shows
	 * name, time, condition and power texts and the user's profile picture from PersonalSetting.
	 */
	protected static Dialog createDialog2(final Context context, String title ,final String message, 
			final String name, final String time, final String cond, final String power,
			String positiveMsg, View.OnClickListener okListener, String negativeMsg, View.OnClickListener cancelListener) {
		final Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View contentView = ((Activity)context).getLayoutInflater().inflate(R.layout.popup, null);
		if(contentView != null){
			dialog.setContentView(contentView);
			dialog.setCancelable(false);
			
			TextView textTitle = (TextView)contentView.findViewById(R.id.txt_title);
			textTitle.setText(title);
			TextView textMessage = (TextView)contentView.findViewById(R.id.txt_message);
			textMessage.setText(Html.fromHtml(message));
			
			contentView.findViewById(R.id.btn_ok).setVisibility(View.GONE);
			
			contentView.findViewById(R.id.btn_yes).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.btn_yes).setOnClickListener(okListener);
			contentView.findViewById(R.id.btn_yes).setTag(dialog);
			((TextView)contentView.findViewById(R.id.txt_yes)).setText(positiveMsg);
			
			contentView.findViewById(R.id.btn_no).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.btn_no).setOnClickListener(cancelListener);
			contentView.findViewById(R.id.btn_no).setTag(dialog);
			((TextView)contentView.findViewById(R.id.txt_no)).setText(negativeMsg);
			
			((TextView)contentView.findViewById(R.id.txt_name)).setText(name);
			((TextView)contentView.findViewById(R.id.txt_time)).setText(time);
			((TextView)contentView.findViewById(R.id.txt_condition)).setText(cond);
			((TextView)contentView.findViewById(R.id.txt_power)).setText(power);
			ImageView profileView = (ImageView) contentView.findViewById(R.id.img_profile);
			String profilePath = PersonalSetting.getInstance(context).getProfile();
			// When the inflated layout has no img_profile view, the picture step is skipped.
			if(profileView != null){
				// A stored profile path loads that file's bitmap cropped to fill the view; a null
				// or empty path shows the camera icon scaled to fit inside instead.
				if(profilePath != null && profilePath.length() != 0){
					ImageUtils.getFileBitmap(profilePath, profileView);
					profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}else{
					profileView.setImageResource(R.drawable.icon_camera02);
					profileView.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				}
			}
			
		}
		return dialog;
	}
	
	/**
	 * Passes a null listener, so the OK button just dismisses the popup.
	 */
	public static Dialog makeNoTitleAlertDialog(final Context context, final String message) {
		return createDialog(context, message, null);
	}
	
	public static Dialog makeNoTitleAlertDialog(final Context context, final String message, View.OnClickListener okListener) {
		return createDialog(context, message, okListener);
	}
	
	/**
	 * A null or empty title falls back to the app name. Note the listeners come after both labels
	 * here, while createDialog takes each label next to its listener.
	 */
	public static Dialog makeNoTitleAlertDialog(final Context context, String title, String message, String positiveMsg, String negativeMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		if(title == null || title.length() == 0) title = context.getString(R.string.app_name);
		return createDialog(context, title, message, positiveMsg, okListener, negativeMsg, cancelListener);
	}
	
	/**
	 * Always titled with the app name; createDialog2 builds this profile-card variant.
	 */
	public static Dialog makeNoTitleAlertDialog(final Context context, String message, 
			String name, String time, String cond, String power,
			String positiveMsg, String negativeMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		String title = context.getResources().getString(R.string.app_name);
		return createDialog2(context, title, message, name, time, cond, power, positiveMsg, okListener, negativeMsg, cancelListener);
	}
	
	/**
	 * Resource-ID variant: each int, title included, is resolved with getString and must name an
	 * existing string resource; no title fallback applies here.
	 */
	public static Dialog makeNoTitleAlertDialog(Context context, int title, int message, int positiveMsg, int negativeMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		
		return createDialog(context, context.getResources().getString(title), context.getResources().getString(message), context.getResources().getString(positiveMsg), okListener, context.getResources().getString(negativeMsg), cancelListener);
	}
	
	/**
	 * Returns a cancelable list Dialog; the ListView carries the dialog as its tag so the item
	 * listener can close it through parent.getTag().
	 */
	public static Dialog makeCustomListDialog(Context context, String titleName, String[] array, AdapterView.OnItemClickListener listener) {
		Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View contentView = ((Activity)context).getLayoutInflater().inflate(R.layout.popup_list, null);
		if(contentView != null){
			dialog.setContentView(contentView);
			TextView textTitle = (TextView)contentView.findViewById(R.id.txt_title);
			textTitle.setText(titleName);
			ListView listView = (ListView)contentView.findViewById(R.id.list_items);
			listView.setAdapter(getStringArrayAdapter(context, array));
			listView.setOnItemClickListener(listener);
			listView.setTag(dialog);
		}
		return dialog;
		
	}
	
	/**
	 * Returns the builder unshown so callers can still add buttons before show(); the title is set
	 * only when non-empty, and the item listener receives the clicked row index.
	 */
	public static AlertDialog.Builder makeCustomListDialog(Context context, String titleName, String[] array, DialogInterface.OnClickListener itemListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.custom_alert);
		if(titleName != null && titleName.length() > 0)
			builder.setTitle(titleName);
		builder.setAdapter(getStringArrayAdapter(context, array), itemListener);
		return builder;
	}
	
	/**
	 * Shared by both list factories so their rows use the same menu_select_item layout.
	 */
	private static ArrayAdapter<String> getStringArrayAdapter(Context context, String[] array) {
		return new ArrayAdapter<String>(context, R.layout.menu_select_item, array);
	}
}
