/*
 * Shows one-off usage tips inside a host view group and remembers which ones the user has
 * dismissed. attach loads saved dismissals and the per-tip rules from shared preferences, and
 * setTipContainer names the group and the child index. scheduleTips then posts a main-thread task
 * that runs after 5 seconds and again every 20 seconds while tips remain pending, and tryShowTip's
 * result for each tip decides whether to drop it, skip it or stop. Dismissals and the maps of
 * shown views and their containers are static, so every instance sees the same tips.
 */
package com.branezo.inky_secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.helper.DismissCallback;
import com.branezo.inky_secure.helper.SwipeDismissListener;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;

public class TipManager {
	Stack<TipType> pendingTips = new Stack<>();
	Handler handler;
	private Runnable showNextTipTask = new Runnable() {
		@Override
		public void run() {
			// ALREADY_DISPLAYED tips are collected and removed only after the loop, because
			// removing them during iteration would break the iterator. CHECK_NEXT_TIP moves on to
			// the next tip, and any other result ends this run, so at most one new tip appears per
			// run.
			TipResult result = TipResult.ALREADY_DISPLAYED;
			HashSet<TipType> displayedTips = new HashSet<TipType>();
			for (final TipType tip : pendingTips) {
				result = tryShowTip(tip, tipContainer, tipIndex);
				if (result == TipResult.ALREADY_DISPLAYED) {
					displayedTips.add(tip);
					continue;
				}
				if (result == TipResult.CHECK_NEXT_TIP) {
					continue;
				}

				break;
			}

			for (TipType tip : displayedTips) {
				pendingTips.remove(tip);
			}

			// The task re-posts itself while anything is pending, so a tip on screen keeps the
			// loop alive until its dismissal turns it into ALREADY_DISPLAYED.
			if (!pendingTips.isEmpty()) {
				handler.postDelayed(this, 20000);
			}
		}
	};
	/**
	 * Dismissed tips, and inbox-only tips outside dual pane, count as finished. A container that
	 * already holds a tip yields TIP_SHOWING, and a tip within 300000 ms (5 minutes) of the last
	 * one yields TOO_SOON. Time-gated or still-deferred tips let the caller try the next tip.
	 */
	private TipResult tryShowTip (TipType tip, ViewGroup container, int index) {
		if (activity == null) {
			Log.e("showTip", "NULL Context");
			return TipResult.ERROR;
		}

		if (dismissedTips.contains(tip)) {
			return TipResult.ALREADY_DISPLAYED;
		}

		if (inboxOnlyTips.contains(tip) && !InboxPage.isDualPane()) {
			return TipResult.ALREADY_DISPLAYED;
		}
		for (ViewGroup containerView : tipContainers.values()) {
			if (containerView == container) {
				return TipResult.TIP_SHOWING;
			}
		}
		// ensure that not too many tips have been shown recently
		SharedPreferences pref = activity.getSharedPreferences (Constants.preferencesName, 0);
		long lastTipTime = pref.getLong(prefKeyPrefix + "LastTipTime", 0);
		long currentTime = GregorianCalendar.getInstance().getTimeInMillis();
		if (currentTime - lastTipTime < minTipIntervalMs) {
			return TipResult.TOO_SOON;
		}

		// For example, RATE_US carries 432000000 ms, so until five days after firstInstallTime it
		// is passed over in favour of later tips.
		if (tipIntervals.containsKey(tip) && currentTime - firstInstallTime < tipIntervals.get(tip)) {
			return TipResult.CHECK_NEXT_TIP;  // defer
		}

		// A deferred tip shows only after setTipDeferred(tip, true) has put it in
		// deferredDismissed.
		if (deferredTips.contains(tip) && !deferredDismissed.contains(tip)) {
			return TipResult.CHECK_NEXT_TIP;
		}

		// The container is registered and LastTipTime is written before the view is built, so the
		// 5 minute gap starts now even if inflation below fails.
		tipContainers.put(tip, container);
		// display the tip
		final SharedPreferences.Editor e = pref.edit();
		e.putLong(prefKeyPrefix + "LastTipTime", currentTime);
		e.apply();
		try {
			final View tipView = activity.getLayoutInflater().inflate(R.layout.info_tip_pane, container, false);
			// Strings are looked up by name: for SWIPE they are tip_SWIPE_brief, tip_SWIPE_content
			// and tip_SWIPE_extra, and getIdentifier returns 0 for a missing name.
			final String tipID = "tip_" + tip.toString();
			TextView tipBrief = (TextView) tipView.findViewById(R.id.tipBrief);
			tipBrief.setText(activity.getResources().getIdentifier(tipID + "_brief", "string", activity.getPackageName()));

			final int contentID = activity.getResources().getIdentifier(tipID + "_content", "string", activity.getPackageName());
			final int extraID = activity.getResources().getIdentifier(tipID + "_extra", "string", activity.getPackageName());

			// hide the details button if there is no content
			if (contentID == 0) {
				View detailsLink = tipView.findViewById(R.id.tipDetails);
				detailsLink.setVisibility(View.GONE);
			} else {
				tipView.findViewById(R.id.tipDetails).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putSerializable("TipType", tip);
						// RATE_US opens its dialog with the rate accept and decline labels and
						// different flags, while other tips use the OK and more labels. The extra
						// text is passed as null when its resource is missing.
						if (tip == TipType.RATE_US) {
							DialogActivity.showDialogWithSidecar(activity, null, Constants.rateUsTipRequest, activity.getString(R.string.rate_title),
									activity.getString(contentID), extraID == 0 ? null : activity.getString(extraID), activity.getString(R.string.rate_accept), activity.getString(R.string.rate_decline),
									true, false, b);

						} else {
							DialogActivity.showDialogWithSidecar(activity, null, Constants.tipDialogRequest, activity.getString(R.string.tip_default_title),
									activity.getString(contentID), extraID == 0 ? null : activity.getString(extraID), activity.getString(R.string.ok), activity.getString(R.string.tip_more),
									false, false, b);
						}
					}
				});
			}
			// add a drag listener to remove successful swipes
			tipView.setOnTouchListener(new SwipeDismissListener(tipView, tipView, new DismissCallback() {
				@Override
				public boolean canDismiss(Object token) {
					return true;
				}

				@Override
				public void onDismissed(View view, Object token) {
					dismissTipForView((View) token, activity);
				}
			}));
			// Re-attaching the view restores both map entries. On detach they are cleared only if
			// the map still holds this view, so a newer view for the same tip is kept.
			tipView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					shownTipViews.put(tip, v);
					tipContainers.put(tip, container);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					if (shownTipViews.get(tip) == v) {
						shownTipViews.remove(tip);
						tipContainers.remove(tip);
					}
				}
			});
			container.addView(tipView, index);
			shownTipViews.put(tip, tipView);
		} catch (Exception ex) {
			Log.e("showTip", ex.toString());
		}
		return TipResult.WILL_DISPLAY;
	}
	android.support.v7.app.AppCompatActivity activity;
	ViewGroup tipContainer;
	int tipIndex;

	private static HashSet<TipType> dismissedTips = new HashSet<>();

	public static String prefKeyPrefix = "INKY_TIPS_";
	private static long minTipIntervalMs = 5 * 60 * 1000; // minimum of 5 minutes between each tip
	private long firstInstallTime;
	private HashMap<TipType, Long> tipIntervals = new HashMap<>();
	private HashMap<TipType, Integer> armThresholds = new HashMap<>();
	private HashSet<TipType> deferredTips = new HashSet<>();
	private HashSet<TipType> deferredDismissed = new HashSet<>();
	private HashSet<TipType> inboxOnlyTips = new HashSet<>();
	/**
	 * Map each tip to the view showing it and to the group holding that view, and dismissTip needs
	 * both to take the view down.
	 */
	private static HashMap<TipType, View> shownTipViews = new HashMap<>();
	private static HashMap<TipType, ViewGroup> tipContainers = new HashMap<>();

	/**
	 * Clears the disable flag, the per-tip dismissed keys and the in-memory set. Arm counts,
	 * LastTipTime, FirstInstallTime and AlreadyShowedRateUs stay stored, so attach still restores
	 * RATE_US as dismissed.
	 */
	public static void resetTips(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences (Constants.preferencesName, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(prefKeyPrefix + "DisableTips", false);
		for (TipType tip : TipType.values()) {
			String prefKey = prefKeyPrefix + tip.toString();
			if (pref.contains(prefKey)) {
				editor.remove(prefKey);
			}
		}

		dismissedTips.clear();
		editor.apply();
	}

	/**
	 * With disableAll, every tip type is dismissed in memory and DisableTips is stored, and attach
	 * reads that flag to dismiss every tip except RATE_US in the next session. The given tip is
	 * then marked as well.
	 */
	public static void dismissTip(TipType tip, Context ctx, boolean disableAll) {
		if (disableAll) {
			Collections.addAll(dismissedTips, TipType.values());
			SharedPreferences pref = ctx.getSharedPreferences(Constants.preferencesName, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(prefKeyPrefix + "DisableTips", true);
			editor.apply();
		}
		markTipDismissed(ctx, tip);

		// update the last tip time, so the next tip waits a full interval after this dismissal
		SharedPreferences pref = ctx.getSharedPreferences (Constants.preferencesName, 0);
		long currentTime = GregorianCalendar.getInstance().getTimeInMillis();
		final SharedPreferences.Editor e = pref.edit();
		e.putLong(prefKeyPrefix + "LastTipTime", currentTime);
		e.apply();

		// remove the tip from the container
		if (tipContainers.containsKey(tip) && shownTipViews.containsKey(tip)) {
			tipContainers.get(tip).removeView(shownTipViews.get(tip));
			shownTipViews.remove(tip);
			tipContainers.remove(tip);
		}
	}

	/**
	 * Writes INKY_TIPS_ followed by the tip name as true. RATE_US also sets AlreadyShowedRateUs,
	 * the only flag attach uses to restore it.
	 */
	private static void markTipDismissed(Context ctx, TipType tip) {
		SharedPreferences pref = ctx.getSharedPreferences (Constants.preferencesName, 0);
		dismissedTips.add(tip);
		SharedPreferences.Editor editor = pref.edit();
		// store by tip name rather than an int
		editor.putBoolean(prefKeyPrefix + tip.toString(), true);
		if (tip == TipType.RATE_US) {
			editor.putBoolean(prefKeyPrefix + "AlreadyShowedRateUs", true);
		}

		editor.apply();
	}

	public static boolean isTipDismissed(TipType tip) {
		return dismissedTips.contains(tip);
	}

	/**
	 * Finds the tip whose shown view equals the swiped view and dismisses only that tip, so a view
	 * missing from the map changes nothing.
	 */
	static void dismissTipForView(View tipView, Context ctx) {
		for (Map.Entry<TipType, View> i : shownTipViews.entrySet()) {
			if (i.getValue().equals(tipView)) {
				dismissTip(i.getKey(), ctx, false);
				break;
			}
		}
	}

	public TipManager() {
	}

	/**
	 * Creates the main-looper handler on first use, and stopScheduling relies on it existing. Each
	 * call posts one more run of the task.
	 */
	public void scheduleTips() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}

		// begin the tip schedule after 5 seconds
		handler.postDelayed(showNextTipTask, 5000);
	}

	/**
	 * This has to run before scheduling, because tryShowTip and armTip read preferences through
	 * the activity. The rule tables are filled with put and add, so a repeat call leaves them
	 * unchanged, while the pending stack is replaced by tipsToSchedule.
	 */
	public void attach(android.support.v7.app.AppCompatActivity ctx, Stack<TipType> tipsToSchedule) {
		activity = ctx;
		SharedPreferences pref = activity.getSharedPreferences (Constants.preferencesName, 0);

		boolean disableTips = pref.getBoolean(prefKeyPrefix + "DisableTips", false);

		// restore all dismissed tips from the previous session
		for (TipType tip : TipType.values()) {
			// RATE_US is skipped here so that the global disable flag alone never hides it; it
			// comes back only through AlreadyShowedRateUs below.
			if (disableTips || pref.getBoolean(prefKeyPrefix + tip.toString(), false)) {
				if (tip == TipType.RATE_US) {
					continue;
				}
				dismissedTips.add(tip);
			}
		}

		if (pref.getBoolean(prefKeyPrefix + "AlreadyShowedRateUs", false)) {
			dismissedTips.add(TipType.RATE_US);
		}

		// lay out tips that have to be armed several times before they are dismissed
		armThresholds.put(TipType.SWIPE, 3);
		armThresholds.put(TipType.QUICK_REPLY, 2);
		armThresholds.put(TipType.GOT_IT, 2);
		armThresholds.put(TipType.MSG_CONVERSATION, 1);

		// lay out tips that need to be shown secondary to existing tips
		deferredTips.add(TipType.MSG_SMART_CARDS);
		deferredTips.add(TipType.HOME_ACCT_STATUS);
		deferredTips.add(TipType.MSG_CONVERSATION);

		inboxOnlyTips.add(TipType.DRAFTS_DOUBLE_CLICK);

		// lay out tips that wait a set time after the first install
		tipIntervals.put(TipType.RATE_US, 5L * 24 * 60 * 60 * 1000); // 5 days
		tipIntervals.put(TipType.EXTERNAL_INTENTS, 24L * 60 * 60 * 1000); // 1 day

		// determine the time at which tips started being tracked by this install
		if (pref.contains(prefKeyPrefix + "FirstInstallTime")) {
			firstInstallTime = pref.getLong(prefKeyPrefix + "FirstInstallTime", 0);
		} else {
			firstInstallTime = GregorianCalendar.getInstance().getTimeInMillis();
			final SharedPreferences.Editor e = pref.edit();
			e.putLong(prefKeyPrefix + "FirstInstallTime", firstInstallTime);
			e.apply();
		}

		pendingTips.clear();
		pendingTips.addAll(tipsToSchedule);
	}

	public void setTipContainer(ViewGroup container, int index) {
		tipContainer = container;
		tipIndex = index;
	}

	/**
	 * Adds the tip to deferredDismissed when isDeferred is true and removes it when false, and the
	 * checks make repeat calls do nothing.
	 */
	public void setTipDeferred(TipType tip, boolean isDeferred) {
		if (!isDeferred && deferredDismissed.contains(tip)) {
			deferredDismissed.remove(tip);
		} else if (isDeferred && !deferredDismissed.contains(tip)) {
			deferredDismissed.add(tip);
		}
	}

	public void stopScheduling() {
		handler.removeCallbacks(showNextTipTask);
	}

	/**
	 * Counts persist under LastArmCount_ followed by the tip name. SWIPE has threshold 3: calls
	 * one to three store counts 1 to 3, and the fourth stores 4, which exceeds 3 and dismisses it.
	 * Tips without a threshold are dismissed on the first call, and once a tip is dismissed the
	 * early return stops the counting.
	 */
	public void armTip(TipType tip) {
		// mark the tip as dismissed
		// this will mark after a certain number of acitons
		if (dismissedTips.contains(tip)) {
			return;
		}

		boolean shouldDismiss = true;
		// count the arming calls of tips that have a threshold
		if (armThresholds.containsKey(tip)) {
			int threshold = armThresholds.get(tip);
			SharedPreferences pref = activity.getSharedPreferences (Constants.preferencesName, 0);
			int count = pref.getInt(prefKeyPrefix + "LastArmCount_" + tip.toString(), 0);
			// value has to exceed the threshold
			count = count + 1;
			final SharedPreferences.Editor e = pref.edit();
			e.putInt(prefKeyPrefix + "LastArmCount_" + tip.toString(), count);
			e.apply();
			shouldDismiss = count > threshold;
		}
		if (shouldDismiss) {
			markTipDismissed(activity, tip);
		}
	}
}
