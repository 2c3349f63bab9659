/*
 * Gathers static helpers for the app's screens: a notification builder, an image loader with a
 * disk cache, readers for "last checked" dates, background and divider helpers for views, and a
 * same-day test. Images flow from loadImage, which tries the cache file first, to
 * LoadImageFromURL, which downloads into that same file and decodes it from disk. Cache file names
 * come only from getImageFile and getFullPath, so the writer and the reader always agree on the
 * path. Each date reader returns the stored date and then overwrites it with today, so a second
 * call on the same day reads today.
 */
package com.minelin.ru;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class QutoTools {

    /**
     * Chained builder for an ongoing notification that shows the title beside an indeterminate
     * progress bar; build() checks the required fields and then picks the API-specific
     * construction.
     */
    public static class QutoNotificationBuilder {

        private static class Errors {

            private static final String EXCEPTION_NO_ICON = "ICON REQUIRED FOR NOTIFICATION";
            private static final String EXCEPTION_NO_INTENT = "INTENT REQUIRED FOR NOTIFICATION";
            private static final String EXCEPTION_NO_TITLE = "TITLE REQUIRED FOR NOTIFICATION";
        }

        private PendingIntent mIntent;
        private int mIcon;
        private String mTitle;
        private Context mCtx;

        public QutoNotificationBuilder(Context ctx) {
            this.mCtx = ctx;
        }

        /**
         * Resolves the string resource through the context at once, so the context must be usable
         * when this is called, not only at build time.
         */
        public QutoNotificationBuilder setTitle(int title) {
            this.mTitle = this.mCtx.getString(title);
            return this;
        }

        public QutoNotificationBuilder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public QutoNotificationBuilder setIcon(int id) {
            this.mIcon = id;
            return this;
        }

        public QutoNotificationBuilder setIntent(PendingIntent intent) {
            this.mIntent = intent;
            return this;
        }

        /**
         * Missing parts raise Error rather than Exception, so ordinary catch (Exception) blocks
         * will not catch them; an icon id of 0 counts as missing.
         */
        public Notification build() {

            if (this.mIcon == 0) {
                throw new Error(Errors.EXCEPTION_NO_ICON);
            }

            if (this.mIntent == null) {
                throw new Error(Errors.EXCEPTION_NO_INTENT);
            }

            if (this.mTitle == null) {
                throw new Error(Errors.EXCEPTION_NO_TITLE);
            }

            // Below API 16 the deprecated Notification constructor is used; from API 16 on,
            // Notification.Builder is used, which keeps newer calls out of older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return this.buildNotification();
            } else {
                return this.buildNotificationNewApi();
            }
        }

        private Notification buildNotification() {
            Notification notification = new Notification(mIcon, mTitle, System.currentTimeMillis());

            notification.contentIntent = mIntent;
            notification.contentView = new RemoteViews(mCtx.getApplicationContext()
                    .getPackageName(), R.layout.update_layout);
            // Max 100 with progress 0 and the indeterminate flag set makes the bar animate without
            // showing any real amount.
            notification.contentView.setProgressBar(R.id.title_progress, 100, 0, true);
            notification.contentView.setTextViewText(R.id.title_text, mTitle);

            return notification;
        }

        /**
         * Builds the same custom view as the older path, and also sets title, text, time and
         * indeterminate progress on the builder itself.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private Notification buildNotificationNewApi() {
            RemoteViews content = new RemoteViews(mCtx.getApplicationContext().getPackageName(),
                    R.layout.update_layout);
            content.setProgressBar(R.id.title_progress, 100, 0, true);
            content.setTextViewText(R.id.title_text, mTitle);
            Notification notification = new Notification.Builder(mCtx).setContentTitle(mTitle)
                    .setWhen(System.currentTimeMillis()).setSmallIcon(mIcon)
                    .setContentIntent(mIntent).setContentText(mTitle)
                    .setProgress(100, 0, true)
                    .setContent(content).build();
            return notification;
        }

    }

    /**
     * Downloads url into the cache file named by diskurl, url, isExam and format, then decodes
     * that file; each failure path returns null after logging to the crash-reporting handler. A
     * zero width and height means decode at full size; otherwise the size given in pixels sets the
     * subsampling.
     */
    private static Bitmap LoadImageFromURL(String diskurl, String url, Context context,
            boolean isExam, Bitmap.CompressFormat format, int width_px, int height_px) {
        URL newurl;
        try {
            newurl = new URL(url);
        } catch (Exception e) {
            BugSenseHandler.log(e.getMessage(), e);
            return null;
        }

        HttpURLConnection ucon;
        try {
            ucon = (HttpURLConnection)newurl.openConnection();
        } catch (Exception e) {
            BugSenseHandler.log(e.getMessage(), e);
            return null;
        }
        ucon.setDoInput(true);
        // Allows 10 s to connect and 20 s for each read; slower servers make the download fail and
        // return null.
        ucon.setConnectTimeout(10000);
        ucon.setReadTimeout(20000);
        ucon.setRequestProperty("Connection", "Keep-Alive");
        BufferedInputStream buf_stream = null;

        // Nothing is fetched while the device reports no network; the method returns null at once
        // and no cache file is touched.
        if (SplashActivity.IsConnectedToNetwork(context)) {
            // up to three attempts to open the stream
            for (int i = 0; i < 3; i++) {
                try {
                    // If all three attempts throw, buf_stream stays null, the read below throws,
                    // and control goes to the cleanup block.
                    buf_stream = new BufferedInputStream(new PatchInputStream(
                            ucon.getInputStream()), 8192);
                    break;
                } catch (Exception e) {

                }
            }

            FileOutputStream ostream = null;
            try {

                // Exam images may sit in subfolders of the cache, so parent folders are created
                // before the file.
                File file = getImageFile(diskurl, url, isExam, format);
                file.getParentFile().mkdirs();
                file.createNewFile();
                ostream = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read returns -1; a 2500-byte image takes three
                // writes of 1024, 1024 and 452 bytes.
                while ((length = buf_stream.read(buffer)) > 0) {
                    ostream.write(buffer, 0, length);
                }
                ostream.close();
                buf_stream.close();
                ucon.disconnect();
            } catch (Exception e) {

                // Removes the partly written file so that loadImage will not later find and decode
                // a truncated cache entry.
                try {
                    if (ostream != null)
                        ostream.close();
                    ucon.disconnect();
                    File file = getImageFile(diskurl, url, isExam, format);
                    file.delete();
                } catch (Exception ex) {

                }
                BugSenseHandler.log(e.getMessage(), e);
                return null;
            }
            String path = getFullPath(diskurl, url, isExam, format);
            // With no size given the whole image is decoded; otherwise a two-pass decode keeps
            // memory down.
            if (width_px == 0 && height_px == 0) {

                return BitmapFactory.decodeFile(path);

            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only outWidth and outHeight without allocating pixels; the
                // second pass decodes with the computed sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // Width wins when both are given; height is used only when the width is 0.
                if (width_px != 0)
                    options.inSampleSize = calculateInSampleSizeW(options, width_px);
                else
                    options.inSampleSize = calculateInSampleSizeH(options, height_px);

                options.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                return bitmap;
            }

        }
        else
            return null;
    }

    /**
     * Cache-first image loader: sizes in dip are converted to pixels, the cached file is decoded
     * if present, and otherwise the image is downloaded. Returns null when offline with no cache,
     * or when downloading or decoding fails.
     */
    public static Bitmap loadImage(String diskurl, String uri, Context context, boolean isExam,
            Bitmap.CompressFormat format, int width_dip, int height_dip) {

        Bitmap localBitmap = null;

        int width_px = 0, height_px = 0;

        // Both sizes 0 means a full-size decode; any nonzero size takes the subsampling path.
        if (width_dip == 0 && height_dip == 0) {

            File file = getImageFile(diskurl, uri, isExam, format);

            if (file.exists()) {

                String path = getFullPath(diskurl, uri, isExam, format);

                try {
                    // Only Error, such as OutOfMemoryError, falls through to a new download; a
                    // file that decodes to null is returned as null without refetching.
                    return BitmapFactory.decodeFile(path);
                } catch (Error e) {
                    localBitmap = null;
                }
            }

            localBitmap = LoadImageFromURL(diskurl, uri, context, isExam, format, 0, 0);
            return localBitmap;
        } else {

            File file = getImageFile(diskurl, uri, isExam, format);

            // Uses the system display metrics, so a 100 dip width at density 2.0 becomes 200 px.
            Resources r = Resources.getSystem();

            if (width_dip == 0)
                width_px = 0;
            else
                width_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_dip,
                        r.getDisplayMetrics());

            if (height_dip == 0)
                height_px = 0;
            else
                height_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        height_dip, r.getDisplayMetrics());

            if (file.exists()) {

                String path = getFullPath(diskurl, uri, isExam, format);

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);

                    if (width_px != 0)
                        options.inSampleSize = calculateInSampleSizeW(options, width_px);
                    else
                        options.inSampleSize = calculateInSampleSizeH(options, height_px);

                    options.inJustDecodeBounds = false;

                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    return bitmap;
                } catch (Error e) {
                    localBitmap = null;
                }
            }

            localBitmap = LoadImageFromURL(diskurl, uri, context, isExam, format, width_px,
                    height_px);

            return localBitmap;
        }
    }

    /**
     * Sample size is the rounded ratio of the real width to the wanted width: 1000 px wanted at
     * 300 px gives round(3.33) = 3. A result of 0 or 1 decodes at full size. A reqWidth of 0 never
     * reaches here, because callers take this path only when the width is nonzero.
     */
    private static int calculateInSampleSizeW(

    BitmapFactory.Options options, int reqWidth) {

        final int width = options.outWidth;

        int inSampleSize = Math.round((float) width / (float) reqWidth);

        return inSampleSize;
    }

    /**
     * Same rounding as the width variant but on outHeight, for example 900 px wanted at 400 px
     * gives round(2.25) = 2.
     */
    private static int calculateInSampleSizeH(

    BitmapFactory.Options options, int reqHeight) {

        final int height = options.outHeight;

        int inSampleSize = Math.round((float) height / (float) reqHeight);

        return inSampleSize;
    }

    /**
     * Returns the cache File for an image, creating the cache folder if needed. Non-exam images
     * are named by the hex of the URL's hashCode plus the format name, such as PNG or JPEG, so two
     * URLs with equal hash codes share one file.
     */
    public static File getImageFile(String diskurl, String imageUrl, boolean isExam,
            Bitmap.CompressFormat format) {
        File cacheDir = new File(diskurl);
        cacheDir.mkdirs();

        if (isExam) {
            return new File(diskurl + "/" + getExamFileName(diskurl, imageUrl, format));
        } else {
            String filename = (Integer.toHexString(imageUrl.hashCode()) + "." + format.name());
            return new File(diskurl + "/" + filename);
        }
    }

    /**
     * Builds exactly the same path as getImageFile, but as a String, because
     * BitmapFactory.decodeFile takes a path.
     */
    public static String getFullPath(String diskurl, String imageUrl, boolean isExam,
            Bitmap.CompressFormat format) {
        File cacheDir = new File(diskurl);
        cacheDir.mkdirs();

        if (isExam) {
            return diskurl + "/" + getExamFileName(diskurl, imageUrl, format);
        } else {
            String filename = (Integer.toHexString(imageUrl.hashCode()) + "." + format.name());
            return diskurl + "/" + filename;
        }
    }

    /**
     * Exam images keep their URL path as the relative file name, so a URL ending in /img/a.png is
     * stored as img/a.png under the cache folder.
     */
    private static String getExamFileName(String diskurl, String imageUrl,
            Bitmap.CompressFormat format) {
        Uri uri = Uri.parse(imageUrl);
        // Drops the leading slash of the encoded path so the name is relative to diskurl.
        String name = uri.getEncodedPath().substring(1, uri.getEncodedPath().length());
        try {
            // Both paths are made canonical and compared, so a name whose ".." parts resolve
            // outside the cache folder is not used.
            String base = new File(diskurl + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = new File(diskurl + "/" + name).getCanonicalPath();
            if (target.startsWith(prefix)) {
                return name;
            }
        } catch (IOException e) {
        }
        // Reached when the name leaves the cache folder or canonicalisation fails; the name then
        // falls back to the same hash form as non-exam images.
        return Integer.toHexString(imageUrl.hashCode()) + "." + format.name();
    }

    /**
     * Reads the brand row's last_checked text, stores today in its place, and returns the old
     * value as a Date. Returns null when the stored text cannot be parsed, and today has still
     * been written in that case.
     */
    public static Date GetBrandLastCheck(Context context, int id) throws Exception {

        SimpleDateFormat dateFormat;

        Date client_Last_Modified_Date;

        final String strDateFormatPattern = "yyyy-MM-dd";

        dateFormat = new SimpleDateFormat(strDateFormatPattern);

        String client_Last_Modified_String = "";

        // The id is an int, so it is concatenated straight into the selection.
        Cursor c = context.getContentResolver()
                .query(CatalogProvider.BRANDS, new String[] {
                    "last_checked"
                }, "_id = " + (id), null, null);

        try {
            c.moveToFirst();
            // Reads column 0, the only projected column, from the first row.
            client_Last_Modified_String = c.getString(0);
        } finally {
            c.close();
        }

        try {

            String text = client_Last_Modified_String;
            // The text is expected as year-month-day separated by hyphens; the deprecated Date
            // constructor takes year minus 1900 and a zero-based month.
            String[] dd = text.split("-");
            Date date;
            // this device model stores day and month swapped
            if (Build.MODEL.equalsIgnoreCase("HTC Wildfire S A510e")) {
                date = new Date(Integer.parseInt(dd[0]) - 1900, Integer.parseInt(dd[2]) - 1,
                        Integer.parseInt(dd[1]));
            }
            else {
                date = new Date(Integer.parseInt(dd[0]) - 1900, Integer.parseInt(dd[1]) - 1,
                        Integer.parseInt(dd[2]));
            }
            client_Last_Modified_Date = date;

        } catch (Exception e) {

            // Even when parsing fails, today is written, so the next call sees a valid value.
            ContentValues cv = new ContentValues();
            cv.put("last_checked", dateFormat.format(new Date()));
            context.getContentResolver().update(CatalogProvider.BRANDS, cv, "_id = " + (id),
                    null);
            Log.e("DATABASEERROR1", "msg", e);
            return null;
        }

        // The old value is already held in client_Last_Modified_Date before this overwrite, so the
        // caller still receives the previous check date.
        ContentValues cv = new ContentValues();
        cv.put("last_checked", dateFormat.format(new Date()));
        context.getContentResolver().update(CatalogProvider.BRANDS, cv, "_id = " + (id), null);
        Log.e("DATABASEERROR2", client_Last_Modified_Date.toString());

        return client_Last_Modified_Date;
    }

    /**
     * Reads the "modified" attribute of a settings element in the private settings XML file,
     * writes today back into the whole file, and returns the previous date. Returns null when the
     * file cannot be opened even after copying default settings, or when the stored value does not
     * parse.
     */
    public static Date GetFeedsLastCheck(Context context) throws Exception {

        Document doc;
        Node lastCheck;

        String client_Last_Modified_String = "";

        SimpleDateFormat dateFormat;

        Date client_Last_Modified_Date;

        final String strDateFormatPattern = "yyyy-MM-dd";

        dateFormat = new SimpleDateFormat(strDateFormatPattern);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder docb = dbf.newDocumentBuilder();

        InputStream is = null;

        try {
            is = context.openFileInput(context.getResources().getString(R.string.settings_file_name));
        } catch (Exception e) {
            try {

                // A missing file is recreated from the default settings once; a second failure
                // gives null.
                SplashActivity.copySettings(context);
                is = context.openFileInput(context.getResources().getString(
                        R.string.settings_file_name));

            } catch (Exception e1) {
                return null;
            }

        }

        if (is == null)
            return null;

        try {
            doc = docb.parse(is);
        } finally {
            is.close();
        }

        doc.getDocumentElement().normalize();

        // The first "app" element is the root of everything that is written back.
        Node root = doc.getElementsByTagName("app").item(0);

        // Child indices count whitespace text nodes as well as elements, so positions depend on
        // the file's layout. Text nodes return null from getAttributes, which is why index 3 is
        // tried when index 2 is not an element.
        Node settingNode = root.getChildNodes().item(2);
        if (settingNode.getAttributes() == null)
            settingNode = root.getChildNodes().item(3);

        NamedNodeMap nnm = settingNode.getAttributes();
        lastCheck = nnm.getNamedItem("modified");

        client_Last_Modified_String = lastCheck.getNodeValue();

        try {

            String text = client_Last_Modified_String;
            String[] dd = text.split("-");
            // Unlike the brand and exam readers, this date is always read in year-month-day order
            // on every model.
            Date date = new Date(Integer.parseInt(dd[0]) - 1900, Integer.parseInt(dd[1]) - 1, Integer
                    .parseInt(dd[2]));

            client_Last_Modified_Date = date;

        } catch (Exception e) {

            // The settings are saved again with today even when parsing fails, and MODE_PRIVATE
            // replaces the old file contents.
            nnm.getNamedItem("modified").setNodeValue(dateFormat.format(new Date()));

            String settingsString = SplashActivity.getStringFromNode(root);

            Log.i("settings_string", settingsString);

            byte[] buffer = settingsString.getBytes();

            FileOutputStream fout = context.openFileOutput(context.getResources().getString(
                    R.string.settings_file_name), Context.MODE_PRIVATE);

            fout.write(buffer);

            fout.close();

            return null;
        }

        // The root "app" element is written back as a string, so any other edits made to the
        // parsed tree are saved too.
        nnm.getNamedItem("modified").setNodeValue(dateFormat.format(new Date()));

        String settingsString = SplashActivity.getStringFromNode(root);

        Log.i("settings_string", settingsString);

        byte[] buffer = settingsString.getBytes();

        FileOutputStream fout = context.openFileOutput(context.getResources().getString(
                R.string.settings_file_name), Context.MODE_PRIVATE);

        fout.write(buffer);

        fout.close();

        return client_Last_Modified_Date;
    }

    /**
     * Same flow as GetFeedsLastCheck for the exam settings element, which sits at child index 1
     * with no fallback index, and here the day and month order depends on the device model.
     */
    public static Date GetExamLastCheck(Context context) throws Exception {

        Document doc;
        Node lastCheck;

        String client_Last_Modified_String = "";

        SimpleDateFormat dateFormat;

        Date client_Last_Modified_Date;

        final String strDateFormatPattern = "yyyy-MM-dd";

        dateFormat = new SimpleDateFormat(strDateFormatPattern);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder docb = dbf.newDocumentBuilder();

        InputStream is = null;

        try {
            is = context.openFileInput(context.getResources().getString(R.string.settings_file_name));
        } catch (Exception e) {
            try {

                SplashActivity.copySettings(context);
                is = context.openFileInput(context.getResources().getString(
                        R.string.settings_file_name));

            } catch (Exception e1) {
                return null;
            }

        }

        if (is == null)
            return null;

        try {
            doc = docb.parse(is);
        } finally {
            is.close();
        }

        doc.getDocumentElement().normalize();

        Node root = doc.getElementsByTagName("app").item(0);

        // No attribute check is made here, so a text node at this index makes getAttributes return
        // null and the next line throws.
        Node settingNode = root.getChildNodes().item(1);

        NamedNodeMap nnm = settingNode.getAttributes();
        lastCheck = nnm.getNamedItem("modified");

        client_Last_Modified_String = lastCheck.getNodeValue();

        try {
            String text = client_Last_Modified_String;

            String[] dd = text.split("-");
            Date date;

            // this device model stores day and month swapped
            if (!Build.MODEL.equalsIgnoreCase("HTC Wildfire S A510e"))
                date = new Date(Integer.parseInt(dd[0]) - 1900, Integer.parseInt(dd[1]) - 1,
                        Integer.parseInt(dd[2]));
            else
                date = new Date(Integer.parseInt(dd[0]) - 1900, Integer.parseInt(dd[2]) - 1,
                        Integer.parseInt(dd[1]));

            client_Last_Modified_Date = date;

        } catch (Exception e) {

            nnm.getNamedItem("modified").setNodeValue(dateFormat.format(new Date()));

            String settingsString = SplashActivity.getStringFromNode(root);

            Log.i("settings_string", settingsString);

            byte[] buffer = settingsString.getBytes();

            FileOutputStream fout = context.openFileOutput(context.getResources().getString(
                    R.string.settings_file_name), Context.MODE_PRIVATE);

            fout.write(buffer);

            fout.close();

            return null;
        }

        nnm.getNamedItem("modified").setNodeValue(dateFormat.format(new Date()));

        String settingsString = SplashActivity.getStringFromNode(root);

        Log.i("settings_string", settingsString);

        byte[] buffer = settingsString.getBytes();

        FileOutputStream fout = context.openFileOutput(context.getResources().getString(
                R.string.settings_file_name), Context.MODE_PRIVATE);

        fout.write(buffer);

        fout.close();

        return client_Last_Modified_Date;
    }

    /**
     * Wraps the connection stream so that skip(n) keeps calling the wrapped stream's skip until n
     * bytes are skipped or no progress is made.
     */
    public static class PatchInputStream extends FilterInputStream {

        public PatchInputStream(InputStream is) {
            super(is);
        }

        @Override
        public long skip(long n) throws IOException {
            long m = 0L;
            while (m < n) {
                // For example, with n = 8192 and chunks of 4096 and 4096 it returns 8192; it stops
                // early when a call returns 0.
                long _m = in.skip(n - m);
                if (_m == 0L)
                    break;
                m += _m;
            }
            return m;
        }
    }

    /**
     * Sets a view background through setBackgroundDrawable below API 16 and setBackground from API
     * 16 on.
     */
    public static void setBackgroundForView(View v, BitmapDrawable pic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(pic);
        } else {
            setBackgroundNewApi(v, pic);
        }
    }

    public static void setBackgroundForView(View v, Drawable pic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(pic);
        } else {
            setBackgroundNewApi(v, pic);
        }
    }

    /**
     * Keeping the API 16 call in its own annotated method stops lint from flagging it, while the
     * caller's version check prevents it from running on older devices.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundNewApi(View v, BitmapDrawable pic) {
        v.setBackground(pic);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundNewApi(View v, Drawable pic) {
        v.setBackground(pic);
    }

    /**
     * Returns true only when date falls on the current calendar day in the default time zone; null
     * gives false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isToday(Date date) {
        boolean result = false;

        if (date != null) {
            Date dateNow = new Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            // Both dates go through the same Calendar, one after the other, and each call resets
            // it with setTime, so reusing it is harmless.
            long dateUpdated = getUpdatedTimestamp(date, cal);
            long today = getUpdatedTimestamp(dateNow, cal);
            if (dateUpdated == today) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Maps any moment to midnight at the start of its day, so two times on the same day give equal
     * values.
     */
    private static long getUpdatedTimestamp(Date date, Calendar cal) {
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of
                                          // day !
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Draws a divider under every visible child of a RecyclerView.
     */
    public static class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Drawable divider) {
            this.mDivider = divider;
        }

        /**
         * onDrawOver paints after the children, so dividers appear on top of item content, not
         * under it.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The divider spans the parent's width between its left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child
                        .getLayoutParams();

                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height; a drawable with no intrinsic height, which reports
                // -1, ends up with bottom above top.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

}
