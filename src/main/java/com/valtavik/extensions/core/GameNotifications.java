/*
 * Shows game events as a toast built from a custom two-text layout.
 * showAchievementUnlockedNotification takes its title from a localized string resource and hands
 * off to showGameNotification. That method inflates the layout, fills in the title and
 * description, and places the toast using the given gravity and offsets.
 */
package com.valtavik.extensions.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.extensions.R;

public class GameNotifications {

	/**
	 * @param: Context,
	 * 		   String: description
	 * @return: void
	 * @function: shows an achievement unlocked notification
	 */
	public static void showAchievementUnlockedNotification(Context context, String description, int gravity, int Xoffset, int Yoffset, int duration) {
		showGameNotification(context, context.getResources().getString(R.string.achievement_unlocked), description, gravity, Xoffset, Yoffset, duration);
		return;
	}

	/**
	 * @param: Context,
	 * 		   String: title
	 * 		   String: description
	 * @return: void
	 * @function: shows a custom notification
	 */
	public static void showGameNotification(Context context, String title, String description, int gravity, int Xoffset, int Yoffset, int duration) {
		// The text is empty because the inflated layout replaces the default view at setView; from
		// this call only the context and duration are used.
		Toast toast = Toast.makeText(context, "", duration);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent view; the layout has to contain both the title and description
		// TextViews, or findViewById returns null.
		View layout = inflater.inflate(R.layout.toast_notification, null);

		TextView header = (TextView) layout.findViewById(R.id.toast_notification_title);
		header.setText(title);

		TextView detail = (TextView) layout.findViewById(R.id.toast_notification_desc);
		detail.setText(description);

		toast.setView(layout);
		toast.setGravity(gravity, Xoffset, Yoffset);
		toast.show();
		return;
	}
}
