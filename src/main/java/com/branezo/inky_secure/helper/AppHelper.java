/*
 * Static helpers shared by the app's screens: they show dialogs, toasts and a full-screen progress
 * overlay, start InkyInterfaceService with startup or login extras, check result codes carried in
 * reply intents, and format or split mail addresses. generateAesKey produces the hex key that
 * aesTransform expects, and bytesToHex and hexToBytes convert between bytes and hex in both
 * directions. The progress overlay is one cached view held in static fields. showProgressSpinner
 * must inflate it before setProgressStatusMessage has any effect, and hideProgressSpinner detaches
 * it again. The other methods are independent utilities for bitmap tinting, raw resources, list
 * sizing, network state and platform version checks.
 */
package com.branezo.inky_secure.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.SecurityQuestionPage;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.core.ResultCode;
import com.branezo.inky_secure.msg.Message.AddressInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper
{
    /**
     * Set by showSeverityDialog before it shows anything; while it is true, later severity dialogs
     * are skipped.
     */
    static boolean dialogShowing;
    private final static int ENCRYPT_MODE = 1;
    private final static int DECRYPT_MODE = 2;
    /**
     * A 256-bit key is 32 bytes, so generateAesKey returns 64 hex characters.
     */
    private final static int AES_KEY_SIZE = 256; // ** Must be 128, 192 or 256
    /**
     * Lowercase digits, so bytesToHex output is lowercase; hexToBytes accepts either case through
     * Integer.valueOf.
     */
    private final static String HEX_DIGITS = "0123456789abcdef";
    private final static String AES_ALGORITHM = "AES";
    /**
     * Inflated once and then reused across calls and activities, so only one overlay instance
     * exists. progressMessageView is its status text view and stays null until that first
     * inflation.
     */
    private static View progressSpinnerView = null;
    private static TextView progressMessageView;

    /**
     * Maps factor 0..1 linearly onto alpha 102..255; for example, 0.5 gives (int)(255*0.7) = 178.
     * Values outside 0..1 are not clamped.
     */
    public static int toAlpha(float factor) {
        return (int) (255 * (0.4f + 0.6f * factor)); }  // Scale from 40% to 100%

    /**
     * Reinterprets the int's bits as unsigned; for example, -1 becomes 4294967295.
     */
    public static long toUnsignedLong(int ii) {
        return ii & 0x00000000FFFFFFFFL; }

    // Builds a tinted copy of the icon drawable and draws the given bitmap over it using SRC_ATOP,
    // so the bitmap only shows where the icon is not transparent.
    public static Bitmap tintBitmap(Context context, Bitmap origBitmap, int colr) {
        // The icon resource is fixed. colr replaces its colors through SRC_IN while keeping its
        // alpha, and the output bitmap takes the icon's intrinsic size, so any part of origBitmap
        // beyond that size is cut off.
        Drawable drawable = context.getResources().getDrawable(R.drawable.inky_mail_dark);
        drawable.setColorFilter(colr, PorterDuff.Mode.SRC_IN);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(origBitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * Any failure from the key generator is swallowed and yields an empty string, so callers get
     * either 64 hex characters or an empty string.
     */
    public static String generateAesKey() {
        String hexKey = "";
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(AES_ALGORITHM);
            keyGen.init(AES_KEY_SIZE, new SecureRandom());
            SecretKey generatedKey = keyGen.generateKey();
            hexKey = bytesToHex(generatedKey.getEncoded());
        } catch (Exception e) {
        }

        return hexKey;
    }

    /**
     * Reads the resource line by line and appends a newline after every line, so non-empty output
     * ends with one. A read error returns null. Closing the BufferedReader also closes the
     * underlying resource stream.
     */
    public static String readRawResource(Context context, int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();
        String line = null;
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }

        return text.toString();
    }

    /**
     * addrInfo must be non-null; a null or empty friendly name leaves the address as it is.
     */
    public static String formatAddress(@NonNull AddressInfo addrInfo) {
        return combineNameAndAddress(addrInfo.friendlyName, addrInfo.address);
    }

    private static String combineNameAndAddress(String friendlyname, String addr) {
        // Assume that this is a single address that might contain one or more commas
        // between the friendly name and address portions.
        // If it has quotes, assume it's properly formatted.
        // If it has a comma, but no quotes, add quotes around the name.
        // Put angle brackets around the address.
        if (friendlyname != null && !friendlyname.isEmpty()) {
            if (friendlyname.contains("\"") || !friendlyname.contains(",")) {
                addr = friendlyname + " <" + addr + ">";
            } else {
                addr = "\"" + friendlyname + "\" <" + addr + ">";
            }
        }

        return addr;
    }

    /**
     * Parses the hex key into raw bytes, which must be 16, 24 or 32 bytes long for AES. Encryption
     * takes the bytes of value in the platform default charset and returns hex; decryption expects
     * hex and returns text. Any exception, including a bad key length or malformed hex, yields an
     * empty string.
     */
    public static String aesTransform(String value, String hexAesKey, boolean encryptFlag) {
        String transVal = "";
        try {
            byte[] rawKey = hexToBytes(hexAesKey);
            SecretKey key = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            if (encryptFlag) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encrypted = cipher.doFinal(value.getBytes());
                transVal = bytesToHex(encrypted);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] decrypted = cipher.doFinal(hexToBytes(value));
                transVal = new String(decrypted);
                // Each double quote gains a backslash before it; for example, say "hi" becomes say
                // \"hi\". A round trip therefore returns the original text only when it held no
                // quotes.
                transVal = transVal.replaceAll("\"", "\\\\\"");   // Escape all quotes
            }
        }catch (Exception e) {
        }

        return transVal;
    }

    /**
     * Uses addrSpec as given when it is present and non-empty. Otherwise it builds the address
     * from friendlyName and address, treating missing or JSON-null fields as null.
     */
    public static String formatJsonAddress(JSONObject obj) throws JSONException {
        return !obj.isNull("addrSpec") && !obj.getString("addrSpec").isEmpty() ? obj.getString("addrSpec") :
                    combineNameAndAddress(!obj.isNull("friendlyName") ? obj.getString("friendlyName") : null,
                                    !obj.isNull("address") ? obj.getString("address") : null);
    }

    /**
     * Null becomes an empty string. Otherwise each byte becomes two lowercase hex digits; for
     * example, {0x0a, (byte)0xf3} gives 0af3.
     */
    private static String bytesToHex(final byte[] array) {
        if (array == null) {
            return "";
        }
        final StringBuffer hex = new StringBuffer(2 * array.length);
        for (int i = 0; i < array.length; i++) {
            appendHexByte(hex, array[i]);
        }

        return hex.toString();
    }

    public static void showProgressSpinner(Activity activity) {
        try {
            // Inflate once, then reuse the same view on later calls.
            if (progressSpinnerView == null) {
                progressSpinnerView = activity.getLayoutInflater().inflate(R.layout.progress_spinner, null);
                progressMessageView = (TextView) progressSpinnerView.findViewById(R.id.progress_status_message_view);
                // Starts with an empty message, which gives the text view the plain dark
                // background.
                setProgressStatusMessage(activity, "");
                progressSpinnerView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Absorb all touch events to prevent user interaction while spinner is displaying
                    }
                });
            }
            // Adds the overlay on top of the activity content and fills it. Adding fails if the
            // view still has a parent from an earlier call; the catch then logs the error and
            // detaches the view from this activity so that a later call can add it again.
            activity.addContentView(progressSpinnerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } catch (Exception ex) {
            Log.e("showProgressSpinner", ex.toString());
            hideProgressSpinner(activity);
        }
    }

    public static void showProgress(Activity activity, String msg) {
        // Order matters: showProgressSpinner creates progressMessageView on first use, and
        // setProgressStatusMessage does nothing while that view is null.
        showProgressSpinner(activity);
        setProgressStatusMessage(activity, msg);
    }

    /**
     * These overloads resolve the string resources and pass -1 as dialogId when the caller gives
     * none.
     */
    public static void showDialogRes(Activity activity, int titleStringRes, int messageStringRes) {
        showDialogTitleResType(activity, titleStringRes, activity.getString(messageStringRes), -1); }

    public static void showDialogResType(Activity activity, int titleStringRes, int messageStringRes, int dialogId) {
        showDialogTitleResType(activity, titleStringRes, activity.getString(messageStringRes), dialogId); }

    public static void showDialogTitleRes(Activity activity, int titleStringRes, String messageString) {
        showDialog(activity, activity.getString(titleStringRes), messageString, -1); }

    public static void showDialogTitleResType(Activity activity, int titleStringRes, String messageString, int dialogId) {
        showDialog(activity, activity.getString(titleStringRes), messageString, dialogId); }

    /**
     * Does nothing until the overlay has been inflated. An empty message gets a flat dark color
     * behind it, and any other message gets the toast background. A null msg throws inside the try
     * and is only logged.
     */
    public static void setProgressStatusMessage(Activity activity, String msg) {
        try {
            if (progressMessageView != null) {
                progressMessageView.setText(msg);
                if (msg.isEmpty()) {
                    progressMessageView.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.inky_primary_dark)));
                } else {
                    progressMessageView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.toast_background));
                }
            }
        } catch (Exception ex) {
            Log.e("setProgressStatusMessage", ex.toString());
        }
    }

    /**
     * Passes the title, message, dialogId and the OK string to DialogActivity; the remaining
     * arguments are fixed nulls and false flags.
     */
    public static void showDialog(Activity activity, String dialogTitle, String message, int dialogId) {
        DialogActivity.showOptionsDialog(activity, null, dialogId, dialogTitle, message, null, activity.getString(R.string.ok_button_title), null, false, false);
    }

    public static void showAlert(Activity activity, String severity, String title, String text) {
        showSeverityDialog(activity, severity, title, text, -1);
    }
    
    /**
     * Every severity branch makes the same showDialog call, so severity does not change what is
     * shown. Because of the dialogShowing guard, two alerts in a row show only the first.
     */
    public static void showSeverityDialog(Activity activity, String severity, String title, String text, int returnId) {
        if (!dialogShowing) {
            dialogShowing = true;
            if ("info".equals(severity)) {
                showDialog(activity, title, text, returnId);
            } else if ("warning".equals(severity)) {
                showDialog(activity, title, text, returnId);
            } else if ("error".equals(severity)) {
                showDialog(activity, title, text, returnId);
            } else if ("critical".equals(severity)) {
                showDialog(activity, title, text, returnId);
            } else {
                showDialog(activity, title, text, returnId);
            }
        }
    }

    /**
     * Asks InkyInterfaceService to start up by putting a STARTUP request type in the intent
     * extras.
     */
    public static void startInkyService(Context context) {
        Intent startIntent = new Intent(context, InkyInterfaceService.class);
        startIntent.putExtra("CoreRequestType", ServiceRequest.STARTUP);
        context.startService(startIntent);
    }

    /**
     * Variant without a tag: the callback receives a null tag.
     */
    public static void showConfirmDialogRes(Context context, int titleRes, int messageRes, int positiveStringRes, int negativeStringRes, ButtonCallback callback) {
        showConfirmDialog(context, context.getString(titleRes), context.getString(messageRes), positiveStringRes, negativeStringRes, null, callback);
    }

    /**
     * The tag comes back unchanged in the callback, so one callback can tell several dialogs
     * apart.
     */
    public static void showConfirmDialogResTag(Context context, int titleRes, int messageRes, int positiveStringRes, int negativeStringRes, String tag, ButtonCallback callback) {
        showConfirmDialog(context, context.getString(titleRes), context.getString(messageRes), positiveStringRes, negativeStringRes, tag, callback);
    }

    public static void showToastRes(Context context, int messageRes, boolean longFlag) {
        showToast(context, context.getString(messageRes), longFlag); }

    public static void showToast(Context context, String message, boolean longFlag) {
        // A message longer than 255 characters is cut to 255 and given three dots, 258 characters
        // in all.
        if (message.length() > 0xff)
            message = message.substring(0, 0xff) + "..."; // Length limit for toast text
        Toast toast = Toast.makeText(context, message, (longFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
        // Styles the standard toast text view, found through android.R.id.message, instead of
        // supplying a custom layout.
        TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
        messageView.setTextColor(context.getResources().getColor(R.color.inky_blue));
        messageView.setBackgroundResource(R.color.inky_primary_dark);
        messageView.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * className is sent under the UserName extra. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context, such as a service, start the page.
     */
    public static void showLoginPage(Context context, String className) {
        Intent intent = new Intent(context, SecurityQuestionPage.class);
        intent.putExtra("UserName", className);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends a LOGIN request to InkyInterfaceService with username and password as intent extras.
     */
    public static void startLoginService(Context context, String username, String password) {
        Intent startIntent = new Intent(context, InkyInterfaceService.class);
        startIntent.putExtra("CoreRequestType", ServiceRequest.LOGIN);
        startIntent.putExtra("UserName", username);
        startIntent.putExtra("Password", password);
        context.startService(startIntent);
    }

    /**
     * The callback gets tag and true for the positive button, and tag and false for the negative
     * one; closing the dialog any other way does not call it. buttonCallback must not be null by
     * the time a button is pressed.
     */
    public static void showConfirmDialog(Context context, String titleMsg, String confirmMsg, int positiveStringRes, int negativeStringRes, final String tag, final ButtonCallback buttonCallback) {
        new AlertDialog.Builder(context)
                .setTitle(titleMsg)
                .setMessage(confirmMsg)
                .setPositiveButton(positiveStringRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buttonCallback.onResult(tag, true);
                    }
                })
                .setNegativeButton(negativeStringRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buttonCallback.onResult(tag, false);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public static void setListViewHeightFromChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            Log.e("Helper::setLVHeightFromChildren", "No Adapter Available");
        } else
            try {
                int totalHeight = 0;
                // listView.getWidth() is 0 before the list has been laid out, and then every item
                // is bounded to width 0.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                for (int idx = 0; idx < listAdapter.getCount(); idx++) {
                    // Each row is built fresh with no recycled view, so the adapter creates every
                    // item once just to measure it.
                    View listItem = listAdapter.getView(idx, null, listView);
                    // Width bounded by the list, height unconstrained
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    int itemHeight = listItem.getMeasuredHeight();
                    totalHeight += itemHeight;
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                int dividerHgt = listView.getDividerHeight();
                // Adds one divider between each pair of rows; for example, 3 rows of 40px with 2px
                // dividers give 120 + 2*2 = 124px. With no rows the result is minus one divider
                // height.
                params.height = totalHeight + dividerHgt * (listAdapter.getCount() - 1);
                listView.setLayoutParams(params);
                listView.requestLayout();
            } catch (Exception ex) {
                Log.e("Helper::setLVHeightFromChildren", ex.toString());
            }
    }

    /**
     * Masking with 0x0F after the shift drops the sign extension of negative bytes. For example,
     * (byte)0xf3 is -13, -13 >> 4 is -1, and -1 & 0x0F is 15, giving f; then -13 & 0x0F is 3,
     * giving 3.
     */
    private static void appendHexByte(final StringBuffer buffer, final byte mb) {
        buffer.append(HEX_DIGITS.charAt((mb >> 4) & 0x0F)).append(HEX_DIGITS.charAt(mb & 0x0F));
    }

    /**
     * Reads the ResultCode from the Result extra. A local result, where Remote is false or absent,
     * returns true whatever its code. A remote result shows a toast or dialog for each failure
     * code except ERROR, which stays silent, and returns true only for OK. A missing code shows a
     * toast and returns false.
     */
    public static boolean isResultOk(Intent intent, Activity activity) {
        ResultCode resultCode = (ResultCode) intent.getSerializableExtra("Result");
        if (resultCode != null) {
            if (!intent.getBooleanExtra("Remote", false))
                return true; // Don't apply Remote Response filters

            Dispatcher.getLoginNeeded();
            if (resultCode == ResultCode.DENIED)
                showToastRes(activity, R.string.alert_message_access_denied, true);
            else if (resultCode == ResultCode.ERROR) {
                // Nothing is shown for errors here
            } else if (resultCode == ResultCode.TIMEOUT)
                showToast(activity, activity.getString(R.string.service_unavailable), true);
            else if (resultCode == ResultCode.UNAVAILABLE)
                showToast(activity, activity.getString(R.string.maint_unavailable), true);
            else if (resultCode == ResultCode.UNLICENSED)
                showDialogRes(activity, R.string.service_not_licensed_title, R.string.inky_service_problem);
            else if (resultCode == ResultCode.VERSION)
                showDialogRes(activity, R.string.version_mismatch_err, R.string.version_mismatch_advice);
            else if (resultCode != ResultCode.OK)
                showDialogRes(activity, R.string.unknown_exception_title, R.string.unknown_exception_message);
            if (resultCode == ResultCode.OK)
                return true;
        }
        else
            showToastRes(activity, R.string.undefined_result_code, true);

        return false;
    }
    
    /**
     * The lookahead accepts a separator only when an even number of double quotes follows it to
     * the end, so the separator lies outside quotes. For example, "Sales, East" <a@x>, b@y splits
     * into "Sales, East" <a@x> and " b@y", with the leading space kept. String.split drops
     * trailing empty pieces.
     */
    public static String[] splitAddresses(String addrStr) {
        return addrStr.split("[,;](?=([^\"]*\"[^\"]*\")*[^\"]*$)");  // Include only commas and semicolons that are outside quoted text
    }

    /**
     * Same conversion as toUnsignedLong, returned as text: -1 gives 4294967295.
     */
    public static String unsignedIntToString(int ii) {
        return Long.toString(ii & 0x00000000FFFFFFFFL); }

    /**
     * Differs from formatAddress in two ways: a whitespace-only name counts as missing, and an
     * empty address is left off rather than shown as <>. With no name, a null address is appended
     * as the text null.
     */
    public static String formatAddressForDisplay(AddressInfo addrInfo) {
        String address = "";
        if (addrInfo.friendlyName == null || addrInfo.friendlyName.trim().isEmpty()) {
            address += addrInfo.address;
        } else {
            if (!addrInfo.friendlyName.contains("\"") && addrInfo.friendlyName.contains(",")) {
                address = "\"" + addrInfo.friendlyName + "\" <" + addrInfo.address + ">";
            } else {
                address = addrInfo.friendlyName;
                if (addrInfo.address != null && !addrInfo.address.isEmpty()) {
                    address += " <" + addrInfo.address + ">";
                }
            }
        }

        return address;
    }

    /**
     * Resets the message first, so the cached view goes back to the plain background, then removes
     * the overlay from this activity's content. The view stays cached for the next
     * showProgressSpinner call.
     */
    public static void hideProgressSpinner(Activity activity) {
        try {
            if (progressSpinnerView != null) {
                if (progressMessageView != null)
                    setProgressStatusMessage(activity, "");
                ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
                int cntChildren = root.getChildCount();
                // Walks backward so that removing a child does not shift the indices still to be
                // checked.
                for (int ii = (cntChildren - 1); ii >= 0; --ii)
                    if (root.getChildAt(ii) == progressSpinnerView)
                        root.removeViewAt(ii);
            }
        } catch (Exception ex) {
            Log.e("hideProgressSpinner", ex.toString());
        }
    }

    /**
     * Each of these version checks compares the running SDK level with the named release and is
     * true on that release and later ones.
     */
    public static boolean supportsHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Requires an active network that reports itself available, connected and in the CONNECTED
     * state; with no active network the result is false.
     */
    public static boolean isNetworkConnected(Context app) {
        ConnectivityManager connMgr =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            NetworkInfo.State connState = networkInfo.getState();
            return connState == NetworkInfo.State.CONNECTED;
        }

        return false;
    }

    /**
     * Unlike isResultOk, only local results, where Remote is false or absent, are checked. There,
     * OK returns true, and every other code, including ERROR, shows a toast or dialog and returns
     * false. A remote result returns false and shows nothing, and a missing code shows a toast and
     * returns false.
     */
    public static boolean isResultStrict(Intent intent, Activity activity) {
        ResultCode resultCode = (ResultCode) intent.getSerializableExtra("Result");
        if (resultCode != null) {
            if (!intent.getBooleanExtra("Remote", false)) {
                Dispatcher.getLoginNeeded();
                if (resultCode == ResultCode.OK)
                    return true;
                else if (resultCode == ResultCode.DENIED)
                    showToastRes(activity, R.string.alert_message_access_denied, true);
                else if (resultCode == ResultCode.ERROR)
                    showDialogRes(activity, R.string.internal_error_title, R.string.internal_error_message);
                else if (resultCode == ResultCode.TIMEOUT)
                    showToast(activity, activity.getString(R.string.service_unavailable), true);
                else if (resultCode == ResultCode.UNAVAILABLE)
                    showToast(activity, activity.getString(R.string.maint_unavailable), true);
                else if (resultCode == ResultCode.UNLICENSED)
                    showDialogRes(activity, R.string.service_not_licensed_title, R.string.inky_service_problem);
                else if (resultCode == ResultCode.VERSION)
                    showDialogRes(activity, R.string.version_mismatch_err, R.string.version_mismatch_advice);
                else
                    showDialogRes(activity, R.string.unknown_exception_title, R.string.unknown_exception_message);
            }
        }
        else
            showToastRes(activity, R.string.undefined_result_code, true);

        return false;
    }
    
    /**
     * Turns each pair of hex digits into one byte and ignores an odd trailing character. For
     * example, 0af3 gives {10, -13}, because f3 is 243 and byteValue wraps it to -13. A pair that
     * is not hex throws NumberFormatException.
     */
    private static byte[] hexToBytes(String str) {
        int len = str.length()/2;
        byte[] b = new byte[len];
        String sstr;
        for (int ii=0; ii < len; ++ii) { // b.length=(str.length()/2)
            sstr = str.substring(ii*2, (ii*2)+2);
            b[ii] = Integer.valueOf(sstr,16).byteValue();
        }

        return b;
    }

    public static boolean supportsJellyBeanMr1() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean supportsHoneycombMr2() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean supportsIceCreamSandwich() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportsLollipop() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsKitKat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
}
