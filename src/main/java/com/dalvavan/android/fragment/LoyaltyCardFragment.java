package com.dalvavan.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.LoyaltyCardNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

/**
 * Detail screen of a loyalty card. The stamp button scans a code with a scanner app; the scanned
 * code is checked by the card, the outcome is shown, and the card's stamps, progress and rewards
 * are drawn again.
 */
public class LoyaltyCardFragment extends BaseFragment {

	// Stored by BaseActivity when a scan result arrives while no fragment is shown.
	private static final String UNPROCESSED_QR_CODE = "UNPROCESSED_QR_CODE";

	/**
	 * The scanned text of a scanner app's result, or null when there is none.
	 */
	public static String getQrResult(int requestCode, int resultCode, Intent data) {
		// Null when the result is not the scanner's, so other activity results pass through.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		return result == null ? null : result.getContents();
	}

	@Override
	public void onClick(View vw) {
		if (vw.getId() == R.id.loyalty_card_stamp_button) {
			// The result comes back through BaseActivity.onActivityResult to this fragment.
			new IntentIntegrator(getActivity()).initiateScan();
		} else {
			super.onClick(vw);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String code = getQrResult(requestCode, resultCode, data);
		// A cancelled scan has no contents and is ignored.
		if (Strings.isNotEmpty(code)) {
			processQrCode(code);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String pendingCode = Prefs.getString(UNPROCESSED_QR_CODE);
		if (Strings.isNotEmpty(pendingCode)) {
			// Removed before processing, so a stored code is handled at most once. It is dropped
			// even when processQrCode returns early.
			Prefs.removePref(UNPROCESSED_QR_CODE);
			processQrCode(pendingCode);
		}
	}

	/**
	 * Stamps the card with the scanned code, tells the user the outcome and redraws the card.
	 */
	private void processQrCode(String code) {
		Context context = getContext();
		// With no context, or no loyalty card node, the code is dropped without a message.
		if (context == null || !(node instanceof LoyaltyCardNode)) {
			return;
		}
		LoyaltyCardNode card = (LoyaltyCardNode) node;

		int resultCode;
		// Stays null when parsing throws. Only the success case reads it, so LOYALTY_ERROR_SCAN
		// must never equal LOYALTY_SCAN_SUCCESS.
		HashMap<String, Object> result = null;
		try {
			result = card.processNewStamp(context, code);
			resultCode = (Integer) result.get(LoyaltyCardNode.LC_HASH_KEY_RES);
		} catch (NumberFormatException nfe) {
			// A code without a numeric location ("l") is not one of this app's codes.
			resultCode = LoyaltyCardNode.LOYALTY_ERROR_SCAN;
		}

		String message;
		switch (resultCode) {
			case LoyaltyCardNode.LOYALTY_SCAN_SUCCESS:
				Node location = (Node) result.get(LoyaltyCardNode.LC_HASH_KEY_LOCATION_NODE);
				int stamps = (Integer) result.get(LoyaltyCardNode.LC_HASH_KEY_STAMPS);
				// stamps is passed twice: first to choose the plural form, then as the format
				// argument.
				message = getResources().getQuantityString(R.plurals.loyalty_card_scan_success, stamps, stamps,
						location.getValue(NodeKeys.NODE_KEY.TITLE, ""));
				Analytics.logEvent(context, Analytics.EVENTS.PASSPORT_STAMPED, card.getLogString());
				// A missing or null reward flag counts as no reward.
				if (Boolean.TRUE.equals(result.get(LoyaltyCardNode.LC_HASH_KEY_WON_REWARD))) {
					message = message + "\n\n" + getString(R.string.loyalty_card_scan_card_complete);
					Analytics.logEvent(context, Analytics.EVENTS.PASSPORT_COMPLETE, card.getLogString());
				}
				break;
			case LoyaltyCardNode.LOYALTY_ERROR_INVALID_LOCATION:
				message = getString(R.string.loyalty_card_scan_error_invalid_location);
				break;
			case LoyaltyCardNode.LOYALTY_ERROR_CODE_IS_FOR_ANOTHER_LOYALTY_CARD:
				message = getString(R.string.loyalty_card_scan_error_other_card);
				break;
			case LoyaltyCardNode.LOYALTY_ERROR_NO_GPS_FIX:
				message = getString(R.string.loyalty_card_scan_error_no_gps_fix);
				break;
			case LoyaltyCardNode.LOYALTY_ERROR_USER_NOT_AT_LOCATION:
				message = getString(R.string.loyalty_card_scan_error_not_at_location);
				break;
			case LoyaltyCardNode.LOYALTY_ERROR_STAMPING_DISABLED:
				message = getString(R.string.loyalty_card_scan_error_stamping_disabled);
				break;
			case LoyaltyCardNode.LOYALTY_ERROR_CANNOT_BE_STAMPED_FREQUENCY:
				message = getString(R.string.loyalty_card_scan_error_frequency);
				break;
			// Covers LOYALTY_ERROR_SCAN and any result code not listed above.
			default:
				message = getString(R.string.loyalty_card_scan_error_scan);
				break;
		}

		// Redrawn before the dialog opens, so the card behind it already shows the new stamp.
		refreshCard(context, card);
		DialogManager.showOkDialog(context, card.getValue(NodeKeys.NODE_KEY.TITLE, ""), message, true, null, null, null, null, true, true);
	}

	/**
	 * Redraws the stamps, the progress text and the available rewards of the detail view.
	 */
	private void refreshCard(Context context, LoyaltyCardNode card) {
		View root = getView();
		if (root == null) {
			return;
		}
		LinearLayout stamps = (LinearLayout) root.findViewById(R.id.loyalty_card_stamps);
		if (stamps != null) {
			card.populateEarnedStamps(context, stamps);
		}
		TextView progress = (TextView) root.findViewById(R.id.loyalty_card_stamp_progress);
		if (progress != null) {
			card.populateProgressText(context, progress);
		}
		ViewGroup detail = (ViewGroup) root.findViewById(R.id.fragment_wrapper);
		if (detail != null && detail.findViewById(R.id.redeemable_rewards_wrapper) != null) {
			// Same container and listener as the detail view, so redeeming from the list works as before.
			card.getAvailableRewardsView(context, detail, this, true);
		}
	}
}
