/*
 * Builds the app's alert dialogs. These include error and info dialogs that close, finish or go
 * back from the calling activity, and allow/deny and OK prompts that report back through
 * IDialogCallback. There is also a message listing which cart actions a scheme permits, and a
 * camera or gallery picker. Most dialogs appear only when the activity is non-null and not
 * finishing. Most cannot be cancelled, so the button is the only way out.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtil {
	/**
	 * Pressing Close on this non-cancellable dialog finishes the activity.
	 */
	public static void showErrorDialog(final Activity activity, String title, String message) {
		if (activity != null && !activity.isFinishing()) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title)
					.setMessage(message)
					.setPositiveButton("Close", (dialog, which) -> {
						activity.finish();
					}).show();
		}
	}

	/**
	 * Uses the same guard and non-cancellable dialog, but the caller chooses the button text and
	 * what the click does.
	 */
	public static void showErrorDialog(final Activity activity, String title, String message, String btnText, DialogInterface.OnClickListener onClickListener) {
		if (activity != null && !activity.isFinishing()) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title)
					.setMessage(message)
					.setPositiveButton(btnText, onClickListener).show();
		}
	}

	/**
	 * Has no null or finishing check, and pressing Close calls onBackPressed instead of finish.
	 */
	public static void showErrorDialogAndPressBack(final Activity activity, String title, String message) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Close", (dialog, which) -> {
					activity.onBackPressed();
				}).show();
	}

	/**
	 * Pressing Close only dismisses the dialog; the activity stays open.
	 */
	public static void showDialog(final Activity activity, String title, String message) {
		if (activity != null && !activity.isFinishing()) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title)
					.setMessage(message)
					.setPositiveButton("Close", (dialog, which) -> {
					}).show();
		}
	}
	/**
	 * The context is cast to Activity below, so it must be one. ALLOW dismisses the dialog and
	 * passes an empty first argument plus the message to the callback. DENY only dismisses and
	 * never calls back.
	 */
	@SuppressWarnings("deprecation")

	public static void disclosureDialogOKWithCallback(Context context, String title, final String message, final IDialogCallback dialogCallback) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(message)) {
			builder.setTitle(title);
		}
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("ALLOW", (dialog, id) -> {
					dialog.dismiss();
					dialogCallback.dialogResponse("", message);
				})
				.setNegativeButton("DENY", (dialog, id) -> {
					dialog.dismiss();
				});
		android.app.AlertDialog alert = builder.create();
		// The button colours are set after show, because the buttons exist only once the dialog
		// has been shown.
		if (!((Activity) context).isFinishing()) {
			alert.show();
			alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
			alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
		}
	}

	/**
	 * Has a single OK button; pressing it dismisses the dialog and calls back with an empty first
	 * argument and the message. The context is cast to Activity.
	 */
	public static void dialogOKWithCallback(Context context, String title, final String message, final IDialogCallback dialogCallback) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(message)) {
			builder.setTitle(title);
		}
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						dialog.dismiss();
						dialogCallback.dialogResponse("", message);
					});
		android.app.AlertDialog alert = builder.create();
		if (!((Activity) context).isFinishing()) {
			alert.show();
			alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
			alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
		}
	}

	/**
	 * Has no guard for a finishing activity; pressing Close finishes it.
	 */
	public static void showNoInternetConnectionDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("No internet connection!!")
				.setMessage("This application requires internet access. Please connect to the internet and try again.")
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	/**
	 * Builds the list of allowed actions from the scheme's Y flags and picks the title from
	 * actionType: S for SIP, R for redemption, W for switch, and any other code for lumpsum.
	 * Example: PURCHASE_ALLOWED Y, SIP_ALLOWED Y, the others N, and actionType R give the title
	 * "Redemption not allowed" and the message "Only Lumpsum Purchase,SIP Purchase is allowed for
	 * scheme : " followed by the scheme name. If a flag or the name is missing, getString throws
	 * JSONException before any dialog appears.
	 */
	public static void showCartActionNotAllowedDialog(final Activity activity, JSONObject schemeJson, String actionType) throws JSONException {
		String dialogTitle = "Lumpsum Purchase not allowed";
		List<String> allowedActions = new ArrayList<>();
		if ("Y".equalsIgnoreCase(schemeJson.getString("PURCHASE_ALLOWED"))) {
			allowedActions.add("Lumpsum Purchase");
		}
		if ("Y".equalsIgnoreCase(schemeJson.getString("SIP_ALLOWED"))) {
			allowedActions.add("SIP Purchase");
		}
		if ("Y".equalsIgnoreCase(schemeJson.getString("REDEMPTION_ALLOWED"))) {
			allowedActions.add("Redemption");
		}
		if ("Y".equalsIgnoreCase(schemeJson.getString("SWITCH_ALLOWED"))) {
			allowedActions.add("Switch");
		}

		if ("S".equalsIgnoreCase(actionType)) {
			dialogTitle = "SIP Purchase not allowed";
		} else if ("R".equalsIgnoreCase(actionType)) {
			dialogTitle = "Redemption not allowed";
		} else if ("W".equalsIgnoreCase(actionType)) {
			dialogTitle = "Switch not allowed";
		}
		String message;
		if (!allowedActions.isEmpty()) {
			message = "Only " + TextUtils.join(",", allowedActions) + " is allowed for scheme : \n";
		} else {
			message = "No Operations allowed on scheme : \n";
		}
		message += schemeJson.getString("SCHEME_NAME");
		new android.app.AlertDialog.Builder(activity)
				.setTitle(dialogTitle)
				.setMessage(message)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	/**
	 * The title argument is never displayed; it is handed back to the callback together with
	 * "Camera" for item 0 or "Gallery" for item 1.
	 */
	public static void dialogTakePhoto(Context context, String title, final IDialogCallback dialogCallback) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setTitle("Select an option");
		// add a list
		String[] options = {"Camera", "Gallery"};
		builder.setItems(options, (dialog, which) -> {
			switch (which) {
				case 0: // camera
					dialogCallback.dialogResponse("Camera", title);
					break;
				case 1: // gallery
					dialogCallback.dialogResponse("Gallery", title);
					break;
			}
		});

		// create and show the alert dialog
		android.app.AlertDialog dialog = builder.create();
		dialog.show();

	}

}
