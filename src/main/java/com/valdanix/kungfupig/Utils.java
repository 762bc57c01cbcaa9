/*
 * Static helpers for an Android app. They cover a bit test on a numeric group status, GPS updates
 * and reverse geocoding, date and time picker dialogs, resolving content URIs to file paths, and
 * creating, copying, moving and deleting files. They also handle a shared wake lock, screen
 * metrics, and loading asset or file images into views. The only shared state is sCpuWakeLock:
 * acquireCpuWakeLock sets it and releaseCpuLock clears it. The picker helpers store the chosen
 * value in the view's tag as a digit string (yyyyMMdd, HHmmss, or both joined into 14 digits), and
 * later calls parse that tag to seed the dialog.
 */
package com.valdanix.kungfupig;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so the helpers are called on the class without an instance.
 */
public class Utils {
    public static final String PREFIX_ASSET = "asset://";
    private static final String TAG = "Utils";
    /**
     * Because isValidPassword uses matches(), the whole input must be 8 to 20 characters long and
     * contain at least one digit and one ASCII letter; any other characters are allowed in
     * between.
     */
    private static final String PWD_PATTERN = "((?=.*\\d)(?=.*[a-zA-Z]).{8,20})";

    /**
     * A non-null value means acquireCpuWakeLock holds a lock that releaseCpuLock has not yet
     * released; the field is public and static, so every caller shares this one lock.
     */
    public static PowerManager.WakeLock sCpuWakeLock;

    /**
     * 그룹의 멤버 ID출력여부 확인 bit 연산
     *
     * @param gStatus
     * @return
     */
    public static boolean checkValidateGroup(String gStatus) {
        Log.i(TAG, "gStatus : " + gStatus);
        // gStatus must be a decimal integer string; null or non-numeric input makes parseInt throw
        // NumberFormatException.
        int i = Integer.parseInt(gStatus);
        // The mask 8 becomes the big-endian bytes {0,0,0,8}, and only the lowest byte of each
        // array is compared, so the result is true exactly when bit 3 of the status's low byte is
        // set. For example, "12" gives 12 & 8 = 8, so true; "5" gives 5 & 8 = 0, so false.
        byte mask[] = intToByteArray(0 | 8);
        byte status[] = intToByteArray(i);

        return (mask[3] & status[3]) == mask[3];
    }

    /**
     * get my location
     *
     * @param context
     * @param listener
     */
    @TargetApi(9)
    public static void getMyLocation(Context context, LocationListener listener) {
        String provider;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            // The GPS provider is always used, and updates go to the listener at most every 1000
            // ms and only after a 1000 m move, until the caller removes the listener from
            // LocationManager.
            provider = LocationManager.GPS_PROVIDER;
            if (provider == null)
                Toast.makeText(context, "\uf9e4\uc496\uc7fb\ufffd\uc4fd \ufffd\uc41e\u79fb\uc10f\uc823\u6028\ub4ed\uc604\u745c\ufffd \uf9e1\uc5a0\uc4e3 \ufffd\ub2d4 \ufffd\ubfbe\ufffd\ub4bf\ufffd\ub572\ufffd\ub58e.", Toast.LENGTH_SHORT).show();
            else
                locationManager.requestLocationUpdates(provider, 1000, 1000, listener);
        }
    }

    /**
     * get address(latitude, longitude)
     *
     * @param context
     * @param latitude
     * @param longitude
     * @return
     * @throws IOException
     */
    public static String convertAddress(Context context, Double latitude, Double longitude) throws IOException {
        String loc = "";

        // Address fields come back in the device's default locale.
        Geocoder gc = new Geocoder(context, Locale.getDefault());
        // Only one result is requested; a null or empty list returns "" before any field is read.
        List<Address> addres = gc.getFromLocation(latitude, longitude, 1);
        if (addres == null || addres.size() == 0)
            return loc;
        Address address = gc.getFromLocation(latitude, longitude, 1).get(0);
        // For addresses with country code KR, the street (thoroughfare) is returned, or the
        // feature name when there is no street; for every other country only the country name is
        // returned.
        if (address == null) {
            loc = "";
        } else if (address.getCountryCode().equalsIgnoreCase("KR")) {
            if (address.getThoroughfare() == null)
                loc = address.getFeatureName();
            else
                loc = address.getThoroughfare();
        } else {
            loc = address.getCountryName();
        }
        return loc;
    }

    /**
     * show calendar dialog
     *
     * @param dateDialog
     * @param context
     * @param editText
     * @return
     */
    public static DatePickerDialog showCalendar(DatePickerDialog dateDialog, Context context, EditText editText) {
        // A dialog passed in is only shown again, so the caller should keep the returned dialog
        // and pass it back to reuse the same picker and its listeners.
        if (dateDialog == null) {
            Calendar calendar = Calendar.getInstance();
            String strTag = (String) editText.getTag();

            // The tag is read as yyyyMMdd: characters 0-3 are the year, 4-5 the month minus one
            // (Calendar months start at zero), and 6-7 the day. Only the first eight characters
            // are used, so a 14-digit date-time tag also seeds the picker.
            if (strTag != null && strTag.length() > 7) {
                calendar.set(Integer.parseInt(strTag.substring(0, 4)), Integer.parseInt(strTag.substring(4, 6)) - 1, Integer.parseInt(strTag.substring(6, 8)));
            }
            dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The text uses the 1-based month via R.string.format_day, and the tag is
                    // rewritten as zero-padded yyyyMMdd so the next call seeds the picker from the
                    // chosen date.
                    editText.setText(context.getResources().getString(R.string.format_day, year, monthOfYear + 1, dayOfMonth));
                    editText.setTag(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Cancelling clears both the text and the tag, so a cancel also erases a date picked
            // earlier.
            dateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    editText.setText(null);
                    editText.setTag(null);
                }
            });
            dateDialog.setCancelable(true);
            dateDialog.show();
        } else {
            dateDialog.show();
        }
        return dateDialog;
    }

    /**
     * Unlike the EditText version, this one neither shows the dialog nor sets a cancel listener:
     * the caller must call show(), and cancelling leaves the text and tag unchanged.
     */
    public static DatePickerDialog showCalendar(DatePickerDialog dateDialog, Context context, TextView textView) {
        if (dateDialog == null) {
            Calendar calendar = Calendar.getInstance();
            String strTag = (String) textView.getTag();

            if (strTag != null && strTag.length() > 7) {
                calendar.set(Integer.parseInt(strTag.substring(0, 4)), Integer.parseInt(strTag.substring(4, 6)) - 1, Integer.parseInt(strTag.substring(6, 8)));
            }
            dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    textView.setText(context.getResources().getString(R.string.format_day, year, monthOfYear + 1, dayOfMonth));
                    textView.setTag(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dateDialog.setCancelable(true);
        }
        return dateDialog;
    }

    public static String modifyDate(String date) {
        // Strings of up to eight characters get six zeros appended, so a yyyyMMdd date becomes the
        // 14-digit yyyyMMddHHmmss form at midnight; null and longer strings are returned
        // unchanged.
        if (date != null && date.length() <= 8) {
            date = date + "000000";
        }
        return date;
    }

    /**
     * show timer dialog
     *
     * @param timeDialog
     * @param context
     * @param editText
     * @return
     */
    public static TimePickerDialog showTime(TimePickerDialog timeDialog, Context context, final TextView editText) {
        // A dialog passed in is only shown again; the tag is read only when a new dialog is built.
        if (timeDialog == null) {
            int mHour;
            int mMinute;
            String time = (String) editText.getTag();

            // The first four characters are read as HHmm, so the HHmmss tag written by the
            // listener below seeds the picker on the next call.
            if (time != null && time.length() >= 4) {
                mHour = Integer.parseInt(time.substring(0, 2));
                mMinute = Integer.parseInt(time.substring(2, 4));
            } else {
                Calendar calendar = Calendar.getInstance();
                // Calendar.HOUR runs from 0 to 11, so 12 is added in the afternoon to get the
                // 24-hour value the picker expects; for example, 3 PM gives 3 + 12 = 15.
                mHour = calendar.get(Calendar.HOUR);
                mMinute = calendar.get(Calendar.MINUTE);

                if (calendar.get(Calendar.AM_PM) == Calendar.PM)
                    mHour = mHour + 12;
            }
            timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    /* create time string */
                    if (hourOfDay >= 12) {
                        // The two branches pass different fixed labels to R.string.format_time and
                        // show a 12-hour clock: hour 12 stays 12, hours 13-23 become 1-11, and
                        // hour 0 becomes 12. The tag is then set to HHmmss with zero seconds, so
                        // 13:05 gives "130500".
                        editText.setText(context.getResources().getString(R.string.format_time, "\ufffd\uc0a4\ufffd\uc351", hourOfDay != 12 ? hourOfDay - 12 : 12, minute));
                    } else {
                        editText.setText(context.getResources().getString(R.string.format_time, "\ufffd\uc0a4\ufffd\uc7fe", hourOfDay != 0 ? hourOfDay : 12, minute));
                    }
                    /* set used tag */
                    editText.setTag(String.format("%02d%02d%02d", hourOfDay, minute, 0));
                }
            }, mHour, mMinute, false);
            timeDialog.setCancelable(true);
            timeDialog.show();
        } else {
            timeDialog.show();
        }
        return timeDialog;
    }

    public static void showCalendarAndTime(Context context, final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        String time = textView.getText().toString();
        int mHour;
        int mMinute;
        // The original text and tag are captured so the dismiss listener can restore them if the
        // time step does not complete.
        final String defaultDay = time;
        String dayTag = (String) textView.getTag();
        final String defaultTag = dayTag;

        // Only a full 14-digit yyyyMMddHHmmss tag seeds both the date and the time; otherwise the
        // current date and the current hour in 24-hour form are used.
        if (dayTag != null && dayTag.length() == 14) {
            calendar.set(Integer.parseInt(dayTag.substring(0, 4)), Integer.parseInt(dayTag.substring(4, 6)) - 1, Integer.parseInt(dayTag.substring(6, 8)));
            mHour = Integer.parseInt(dayTag.substring(8, 10));
            mMinute = Integer.parseInt(dayTag.substring(10, 12));
        } else {
            mMinute = calendar.get(Calendar.MINUTE);
            if (calendar.get(Calendar.AM_PM) == Calendar.PM)
                mHour = calendar.get(Calendar.HOUR) + 12;
            else
                mHour = calendar.get(Calendar.HOUR);
        }
        final int initHour = mHour;
        final int initMinute = mMinute;
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Picking a date writes the 8-digit tag right away and then opens the time picker,
                // so the tag is shorter than 14 digits until a time is chosen.
                textView.setText(context.getResources().getString(R.string.format_day, year, monthOfYear + 1, dayOfMonth));
                textView.setTag(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));

                TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        /* create time string */
                        String time;
                        if (hourOfDay >= 12) {
                            time = context.getResources().getString(R.string.format_time, "\ufffd\uc0a4\ufffd\uc351", hourOfDay != 12 ? hourOfDay - 12 : 12, minute);
                        } else {
                            time = context.getResources().getString(R.string.format_time, "\ufffd\uc0a4\ufffd\uc7fe", hourOfDay != 0 ? hourOfDay : 12, minute);
                        }
                        /* set used tag */
                        String contentString = textView.getText() + " " + time;
                        // Appending HHmmss to the 8-digit date tag makes the 14-digit form that
                        // this method and modifyDate expect, while the text gets the formatted
                        // time after a space.
                        textView.setTag(textView.getTag() + String.format("%02d%02d%02d", hourOfDay, minute, 0));
                        textView.setText(contentString);
                        textView.setSelected(true);
                    }
                }, initHour, initMinute, false);
                // When the time dialog closes without a time being set, the tag is still not 14
                // long, and the original text and tag are put back so a half-finished pick leaves
                // the view as it was.
                timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String dayTag = (String) textView.getTag();
                        if (dayTag == null || dayTag.length() != 14) {
                            textView.setText(defaultDay);
                            textView.setTag(defaultTag);
                        }
                    }
                });
                timeDialog.setCancelable(true);
                timeDialog.show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setCancelable(true);
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dateDialog.show();
    }

    public static byte[] intToByteArray(int value) {
        // ByteBuffer writes in big-endian order by default, so the most significant byte is first;
        // for example, 8 gives {0,0,0,8}.
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.putInt(value);
        buff.order(ByteOrder.BIG_ENDIAN);

        return buff.array();
    }

    public static int byteArrayToInt(byte[] bytes) {
        ByteBuffer b = ByteBuffer.allocate(4);
        byte[] arr = new byte[4];

        // The last four bytes are right-aligned into arr and any missing leading bytes are
        // zero-filled, so {1,2} becomes {0,0,1,2} and reads as 258; arrays longer than four keep
        // only their last four bytes.
        for (int i = 0; i < 4; i++)
            if (bytes.length + i < 4)
                arr[i] = 0;
            else
                arr[i] = bytes[bytes.length + i - 4];

        ByteBuffer buff = ByteBuffer.wrap(arr);
        buff.order(ByteOrder.BIG_ENDIAN);
        return buff.getInt();
    }

    public static int getExifOrientation(String path) throws IOException {
        Log.e("getExifOrientation", "getExifOrientation : " + path);
        // The ExifInterface constructor throws IOException if the file cannot be read; a missing
        // orientation tag returns ORIENTATION_NORMAL.
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return orientation;
    }

    public static String getRealPathFromURI(Uri contentUri, Context mContext) {
        String ret = null;
        // A file URI already holds the path; a content URI is queried for its MediaStore DATA
        // column, using the Activity managed-query path before Honeycomb and CursorLoader from
        // Honeycomb on.
        if (contentUri.getScheme().equals("file")) {
            ret = contentUri.getPath();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ret = oldGetRealPathFromURI(mContext, contentUri);
        } else {
            ret = newGetRealPathFromURI(mContext, contentUri);
        }
        Log.e(TAG, "ret : " + ret);
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String newGetRealPathFromURI(Context mContext, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        // loadInBackground runs the query on the calling thread; the path comes from the first
        // row's DATA column, and the cursor is closed before returning.
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    public static String oldGetRealPathFromURI(Context mContext, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};

        // mContext must be an Activity because of the cast; the managed cursor is tied to the
        // Activity's lifecycle, so it is not closed here. A null cursor returns null.
        Cursor cursor = ((Activity) mContext).managedQuery(contentUri, proj, null, null, null);
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    public static String getStringCurrentTime() {
        Calendar cal = Calendar.getInstance();

        // The result is the epoch time in milliseconds as a decimal string.
        String time = String.valueOf(cal.getTimeInMillis());
        return time;
    }

    public static boolean isGPSEanabled(Context context) {
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr != null) {
            // This reports only whether the GPS provider is enabled, not whether a fix is
            // available; with no LocationManager the method returns false.
            return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public static boolean isNetworkStatus(Context context) {
        ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmgr != null) {
            NetworkInfo netInfo = cmgr.getActiveNetworkInfo();
            if (netInfo != null) {
                // True only when an active network exists and reports itself both available and
                // connected.
                if (netInfo.isAvailable() && netInfo.isConnected())
                    return true;
            }
        }
        return false;
    }

    public static File createNewFile(String srPath) {
        String fullPath = null;
        String imagePath = null;
        int serial = 0;

        // The hh pattern gives the hour on a 12-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
        imagePath = "_" + sdf.format(new Date());

        while (true) {
            // Only a File object is returned; nothing is created on disk, so the name is free only
            // at the moment of the check.
            fullPath = srPath + '/' + imagePath + ".jpg";
            File tmpFile = new File(fullPath);
            if (!tmpFile.exists()) {
                return new File(fullPath);
            }
            // Serial digits pile up rather than replace each other: the name "_T" is tried first,
            // then "_T0", "_T01", "_T012", and so on until a name is free.
            imagePath = imagePath + serial;
            serial++;
        }
    }

    public static boolean existFile(String path) {
        boolean isExist = false;
        // A null path counts as not existing.
        if (path != null) {
            File file = new File(path);
            isExist = file.exists();
        }
        return isExist;
    }

    public static boolean existFile(ContentResolver contentResolver, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // The first column of the first row is taken as a file path. A null cursor, an empty
        // result or any exception while reading gives false, and the cursor is closed in every
        // case once it was opened.
        Cursor imagecursor = contentResolver.query(uri, projection, null, null, null);
        String tmpPath = "";
        boolean isExist = false;

        if (imagecursor != null) {
            try {
                imagecursor.moveToFirst();
                tmpPath = imagecursor.getString(0);
                isExist = new File(tmpPath).exists();
            } catch (Exception e) {
                isExist = false;
            } finally {
                imagecursor.close();
            }

        }
        return isExist;
    }

    public static Uri getTmpFilePath(Context context) {
        String sdState = Environment.getExternalStorageState();
        try {
            // A path is made only when external storage is mounted; the file name comes from
            // createNewFile inside the app's external cache directory. Any exception is printed
            // and null is returned, and null is also returned when storage is not mounted.
            if (Environment.MEDIA_MOUNTED.equals(sdState)) {
                File f = context.getExternalCacheDir();
                return Uri.fromFile(Utils.createNewFile(f.getPath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * create profile image uri
     *
     * @param context
     * @return
     */
    public static Uri createProfileImgUri(Context context) {
        // The folder is named after the app_name string under the external storage root and is
        // created if missing. The file name is fixed, so each call returns the same Uri, and a new
        // image replaces the previous one.
        File imgDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name));
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }
        File file = new File(imgDir, "profile_img.jpg");
        Uri uri = Uri.fromFile(file);
        return uri;
    }

    /**
     * return package info
     *
     * @param context
     * @param packageName
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static PackageInfo getPackageInfo(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        // Flags 0 request only basic package fields; an unknown package name throws
        // NameNotFoundException.
        return context.getPackageManager().getPackageInfo(packageName, 0);
    }

    /**
     * Prevents CPU from going to sleep.
     *
     * @param context context used to obtain the power service
     */
    public static void acquireCpuWakeLock(Context context) {
        Log.e("PushWakeLock", "Acquiring cpu wake lock");
        Log.e("PushWakeLock", "wake sCpuWakeLock = " + sCpuWakeLock);
        // Calls do not nest: while a lock is held, later calls return at once, so a single
        // releaseCpuLock ends it however many times this was called.
        if (sCpuWakeLock != null) {
            return;
        }
        // The flags keep the screen on at full brightness, turn it on when the lock is acquired,
        // and keep it lit for a short time after release. acquire() has no timeout, so the lock is
        // held until releaseCpuLock.
        sCpuWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        "push");
        sCpuWakeLock.acquire();
    }

    /**
     * Releases cpu lock.
     */
    public static void releaseCpuLock() {
        Log.e("PushWakeLock", "Releasing cpu wake lock");
        Log.e("PushWakeLock", "relase sCpuWakeLock = " + sCpuWakeLock);
        // Clearing the field lets the next acquire create a new lock; calling this with no lock
        // held does nothing.
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    public static String getCurrentTime() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

        int mHour = 0;
        // The 12-hour HOUR field plus the AM_PM flag is turned into a 24-hour hour, and the result
        // is the 14-digit yyyyMMddHHmmss form that the picker tags use.
        if (now.get(Calendar.AM_PM) == Calendar.AM) {
            mHour = now.get(Calendar.HOUR);
        } else {
            mHour = now.get(Calendar.HOUR) + 12;
        }

        return String.format("%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), mHour, now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public static int getDipToPixel(Context context, float dip) {
        int pixel = 0;

        if (context != null) {
            // context must be an Activity because of the cast, and a null context gives 0. The
            // product is truncated toward zero: density 1.5 and 15 dip gives 22.5, which becomes
            // 22.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            if (outMetrics != null && display != null) {
                display.getMetrics(outMetrics);
                pixel = (int) (outMetrics.density * dip);
            }
        }
        return pixel;
    }

    public static Point getScreenSize(Context context) {
        Point point = null;
        // context must be an Activity; the size in pixels is read from the default display's
        // metrics.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (outMetrics != null && display != null) {
            display.getMetrics(outMetrics);
            point = new Point(outMetrics.widthPixels, outMetrics.heightPixels);
        }
        return point;
    }

    public static int getIndicatorHeight(Activity activity) {
        int result = 0;
        // The system status_bar_height dimension is looked up by name; when it is not found the id
        // is 0 and the method returns 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * activity height 가져오기
     *
     * @param activity
     * @return
     */
    public static int getActivityHeight(Activity activity) {
        Rect rectgle = new Rect();
        Window window = activity.getWindow();
        // The visible display frame leaves out system bars such as the status bar, so bottom - top
        // is the height left for the activity's content.
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        Log.i(TAG, rectgle.toString());
        return rectgle.bottom - rectgle.top;
    }

    public static Bitmap getBitampInAsset(Context context, String file, int samplesize) {
        Bitmap resultBitmap = null;
        AssetManager am = context.getResources().getAssets();

        InputStream is = null;
        if (file != null && file.length() != 0) {
            try {
                is = am.open(file);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size shrinks each side by that factor; for example, 2 decodes at half
                // width and half height, a quarter of the pixels. RGB_565 uses two bytes per pixel
                // and has no alpha channel.
                options.inSampleSize = samplesize;
                options.inPurgeable = true;
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                resultBitmap = BitmapFactory.decodeStream(is, null, options);
                // If decoding returns null, this log line throws, and like any other exception
                // here that leaves resultBitmap null. A null or empty name also returns null, and
                // the stream is closed whenever it was opened.
                Log.i("utils", "getBitampInAsset" + resultBitmap.getWidth() + "," + resultBitmap.getHeight());
            } catch (Exception e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return resultBitmap;
    }

    public static Drawable getDrawableInAsset(Context context, String file) {
        Drawable draw = null;
        AssetManager am = context.getResources().getAssets();

        InputStream is = null;

        if (file != null && file.length() != 0) {
            try {
                is = am.open(file);
                if (is != null) {
                    // Drawable.createFromStream is tried first; a null result makes the log line
                    // throw, which sends control to the catch branch, and there BitmapFactory is
                    // tried on the same stream before it is closed.
                    draw = Drawable.createFromStream(is, file);
                }
                Log.i("utils", "getDrawableInAsset" + draw.getIntrinsicWidth() + "," + draw.getIntrinsicHeight());
            } catch (Exception e) {
                if (is != null) {
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    if (bmp != null)
                        draw = BitmapToDrawable(context, bmp);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            draw = null;
        }
        return draw;
    }

    public static Drawable BitmapToDrawable(Context context, Bitmap bmp) {
        // Passing the Resources lets the BitmapDrawable scale the bitmap for the screen density.
        Drawable d = new BitmapDrawable(context.getResources(), bmp);
        return d;
    }

    public static Bitmap DrawableToBitmap(Context context, Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable returns the bitmap it already holds. Other drawables are drawn at
            // their intrinsic size into a new RGB_565 bitmap, which loses any transparency; a
            // drawable reporting -1 for its intrinsic size makes createBitmap throw.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static boolean isValidPassword(String pwd) {
        // The pattern is compiled on every call, and pwd must not be null or matcher throws.
        Pattern pattern = Pattern.compile(PWD_PATTERN);
        Matcher matcher = pattern.matcher(pwd);
        return matcher.matches();
    }

    public static String getAssetName(String file) {
        String result = null;
        if (file.startsWith(PREFIX_ASSET))
            result = file.replace(PREFIX_ASSET, "");
        return result;
    }

    public static int relativePos(int srcw, int dstw, int pos) {
        int result = -1;
        // This maps a position from width srcw to width dstw using integer division that
        // truncates: pos 50, srcw 200 and dstw 100 give 25. A pos of zero or less returns -1, and
        // a srcw of 0 with a positive pos throws ArithmeticException.
        if (pos > 0)
            result = pos * dstw / srcw;
        return result;
    }

    public static boolean isLocalImage(String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return false;
        return true;
    }

    public static void checkMemory() {
        // maxMemory is the Java heap limit, while the other two values are native heap figures;
        // all three are logged in KB.
        double maxMemory = Runtime.getRuntime().maxMemory();
        double allocateMemory = Debug.getNativeHeapAllocatedSize();
        double freeMemory = Debug.getNativeHeapFreeSize();

        Log.i("Memory", "maxMemory:" + maxMemory / 1024 + "KB");
        Log.i("Memory", "allocateMemory:" + allocateMemory / 1024 + "KB");
        Log.i("Memory", "freeMemory:" + freeMemory / 1024 + "KB");
    }

    public static void deleteDirectory(String path) {
        File fileOrDirectory = new File(path);
        // Children are deleted depth-first before their parent, because File.delete fails on a
        // non-empty folder; the results of the deletes are ignored.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteDirectory(child.getPath());
            }
        }
        fileOrDirectory.delete();
    }

    public static boolean copyFolder(File src, File dest) {

        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                // mkdir creates only one level, so the parent of the top-level dest must already
                // exist; deeper levels are made by the recursion itself.
                dest.mkdir();
            }

            //list all the directory contents
            String files[] = src.list();

            // The first child that fails stops the copy and returns false, and the files already
            // copied stay in dest.
            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                //recursive copy
                if (!copyFolder(srcFile, destFile)) return false;
            }

        } else {
            //if file, then copy it
            //Use bytes stream to support all file types
            InputStream in = null;
            try {
                in = new FileInputStream(src);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return false;
            }

            // The loop reads chunks of up to 1024 bytes and writes exactly the count read,
            // stopping when read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            boolean copied = true;

            int length;
            //copy the file content in bytes
            try {
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                copied = false;
            }

            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!copied) {
                // the partial copy is removed so a failed copy leaves no file behind
                dest.delete();
                return false;
            }
            System.out.println("File copied from " + src + " to " + dest);
        }
        return true;
    }

    public static void settingTextView(Activity activity, int resView, int resText, String strText) {
        if (activity != null) {
            // When strText is null or empty, the text from the resText resource is shown instead.
            TextView txtView = (TextView) activity.findViewById(resView);
            if (txtView != null) {
                if (strText != null && strText.length() > 0) {
                    txtView.setText(strText);
                } else {
                    txtView.setText(activity.getString(resText));
                }
            }
        }
    }

    public static void settingTextView(Activity activity, View parent, int resView, int resText, String strText) {
        if (activity != null) {
            // The view is looked up under parent; activity supplies only the fallback string and
            // must not be null.
            TextView txtView = (TextView) parent.findViewById(resView);
            if (txtView != null) {
                if (strText != null && strText.length() > 0) {
                    txtView.setText(strText);
                } else {
                    txtView.setText(activity.getString(resText));
                }
            }
        }
    }

    public static void settingProfile(Activity activity, int resView, int resImage, String profile) {
        if (activity != null) {
            ImageView profileView = (ImageView) activity.findViewById(resView);
            if (profileView != null) {
                // A non-empty profile path is loaded through ImageUtils.getFileBitmap and
                // center-cropped; otherwise the resImage placeholder is shown with center-inside
                // scaling.
                if (profile != null && profile.length() != 0) {
                    ImageUtils.getFileBitmap(profile, profileView);
                    profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    profileView.setImageResource(resImage);
                    profileView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static void settingBackProfile(Activity activity, int resView, int resImage, String profile) {
        if (activity != null) {
            ImageView profileView = (ImageView) activity.findViewById(resView);
            if (profileView != null) {
                // ImageUtils.recycleImage runs before the new image is set.
                ImageUtils.recycleImage(activity, resImage, profileView);
                if (profile != null && profile.length() != 0) {
                    Bitmap bitmap = ImageUtils.getFileBitmap(profile);
                    if (bitmap != null) {
                        // The blurred copy from Blur.fastblur is shown when it is not null, and
                        // otherwise the unblurred bitmap is shown. If the file could not be
                        // decoded at all, loading falls back to the view-based
                        // ImageUtils.getFileBitmap overload.
                        Bitmap b = Blur.fastblur(activity, bitmap, 3);

                        if (b != null) {
                            profileView.setImageBitmap(b);
                        } else {
                            profileView.setImageBitmap(bitmap);
                        }
                    } else {
                        ImageUtils.getFileBitmap(profile, profileView);
                    }
                    profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Alpha is set in both branches (0.8 for a profile and 1 for the placeholder),
                    // so a reused view does not keep the value from an earlier call.
                    profileView.setAlpha(0.8f);
                } else {
                    profileView.setImageResource(resImage);
                    profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    profileView.setAlpha(1f);
                }
            }
        }
    }

    public static void settingMotionImage(Activity activity, int resView, int resImage, String motion) {
        if (activity != null) {
            ImageView imgView = (ImageView) activity.findViewById(resView);
            if (imgView != null) {
                ImageUtils.recycleImage(activity, resImage, imgView);
                if (motion != null && motion.length() != 0) {
                    // The asset is decoded at full size (sample size 1). If it fails to load, no
                    // new bitmap is set, but the scale type is still changed.
                    Bitmap bitmap = Utils.getBitampInAsset(activity, motion, 1);
                    if (bitmap != null)
                        imgView.setImageBitmap(bitmap);
                    imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    imgView.setImageBitmap(null);
                }
            }
        }
    }

    public static void settingMotionImage(Activity activity, int resView, int resImage, String motion, int samplesize) {
        if (activity != null) {
            ImageView imgView = (ImageView) activity.findViewById(resView);
            if (imgView != null) {
                ImageUtils.recycleImage(activity, resImage, imgView);
                if (motion != null && motion.length() != 0) {
                    // Same as the overload above, but with a caller-chosen sample size passed to
                    // getBitampInAsset.
                    Bitmap bitmap = Utils.getBitampInAsset(activity, motion, samplesize);
                    if (bitmap != null)
                        imgView.setImageBitmap(bitmap);
                    imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    imgView.setImageBitmap(null);
                }
            }
        }
    }

    public static void settingMotionImage(Context context, ImageView imgView, String motion, int samplesize) {
        if (imgView != null) {
            // The view is cleared before loading, so a failed asset load leaves it empty. -1 is
            // passed to recycleImage because this overload has no placeholder resource.
            ImageUtils.recycleImage(context, -1, imgView);
            imgView.setImageBitmap(null);
            if (motion != null && motion.length() != 0) {
                Bitmap bitmap = Utils.getBitampInAsset(context, motion, samplesize);
                if (bitmap != null)
                    imgView.setImageBitmap(bitmap);
                imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imgView.setImageBitmap(null);
            }
        }
    }

    public static boolean moveFile(String source, String dist) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(dist);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // If either stream failed to open, the one that did open is closed and false is returned,
        // with the source left in place.
        if (inStream == null || outStream == null) {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        FileChannel fcin, fcout = null;
        fcin = inStream.getChannel();
        fcout = outStream.getChannel();

        long size;
        boolean isMoved = true;
        try {
            size = fcin.size();
            // The data is copied with a single transferTo of the whole file size, and the channels
            // and streams are closed on success.
            fcin.transferTo(0, size, fcout);
            fcout.close();
            fcin.close();
            outStream.close();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            isMoved = false;
            try {
                inStream.close();
                outStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // The source is deleted only after a successful copy; the outcome of the delete does not
        // change the returned value.
        if (isMoved) {
            File f = new File(source);
            if (f.delete()) {
                isMoved = true;
            }
        }
        return isMoved;
    }
}
