/*
 * Implements a loyalty-card node that shows its details, turns scanned codes into stamps, and
 * turns full cards into rewards the user can redeem. processNewStamp checks a scanned URL through
 * a fixed chain: scheme and parameters, listed location, known code, GPS fix, distance, frequency
 * rules. Only when every check passes does it write stamp rows and, for each full card, a
 * redeemable-card row, both in the SQLite tables the nested DB class defines. The view builders
 * read those tables back. getCurrentTotalStampCount caches the stamp sum in totalAmountOfStamps,
 * and processNewStamp clears that cache after saving. Redeeming sets redeemed_on on one row and
 * then rebuilds both reward lists.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Files;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type of {@link com.dalvavan.android.node.Node} that collects stamps from scanned
 * codes at participating locations and awards redeemable rewards once the
 * required number of stamps has been reached.
 */
public class LoyaltyCardNode extends Node {

    //////////////////////////////////////////////////
    // Database Keys
    //////////////////////////////////////////////////

    public final static class DB {
        /**
         * Table names used both by the DB helpers and by the queries in the outer class.
         * getPreviousStamps writes the stamps table name as a literal string, so renaming it means
         * changing that query as well.
         */
        private static final String REDEEMABLE_CARDS_TABLE_NAME = "lc_redeemable_cards_table_name";
        private static final String STAMPS_TABLE_NAME = "lc_stamps_table_name";

        /**
         * Columns of the redeemable-cards table, in the order values() returns them, which is also
         * their order in CREATE TABLE. A row whose redeemed_on is NULL or '' counts as not yet
         * redeemed. earned_on and redeemed_on hold millisecond timestamps as text.
         */
        enum LC_REDEEMED_CARDS_TABLE_KEY {
            RC_LOYALTY_CARD_ID("loyaltycard_id"),
            RC_STAMP_COUNT("stamp_count"),
            RC_EARNED_ON("earned_on"),
            RC_REDEEMED_ON("redeemed_on");

            private String key;
            private LC_REDEEMED_CARDS_TABLE_KEY(String key) { this.key = key; }
            public String getKey() { return key; }
        }

        /**
         * Columns of the stamps table. Each successful scan writes one row, with stamp_count set
         * to the scanned code's value and stamped_on set to Unix seconds.
         */
        enum LC_STAMPS_TABLE_KEY {
            STAMPS_LOCATION_NID("location_nid"),
            STAMPS_LOYALTY_CARD_NID("loyaltycard_nid"),
            STAMPS_CODE_UUID("code_uuid"),
            STAMPS_STAMP_COUNT("stamp_count"),
            STAMPS_STAMPED_ON("stamped_on");

            private String key;
            private LC_STAMPS_TABLE_KEY(String key) { this.key = key; }
            public String getKey() { return key; }
        }

        /**
         * Builds both CREATE TABLE statements in one string, with statementSeparator placed between
         * them. That lets the caller split or prefix the statements. Every column is TEXT, so
         * numbers are stored and compared as text.
         */
        public static String getCreateTableSQL(String statementSeparator) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(REDEEMABLE_CARDS_TABLE_NAME);
            sql.append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ");

            final LC_REDEEMED_CARDS_TABLE_KEY[] redeemableCardKeys = LC_REDEEMED_CARDS_TABLE_KEY.values();
            for (final LC_REDEEMED_CARDS_TABLE_KEY key : redeemableCardKeys) {
                sql.append(key.getKey());
                sql.append(" TEXT");
                sql.append(",");
            }
            // Removes the comma left after the last column. For example "..., redeemed_on TEXT,"
            // becomes "..., redeemed_on TEXT" before ");" closes the statement.
            sql.deleteCharAt(sql.length() - 1);
            sql.append(");");

            sql.append(statementSeparator);
            sql.append("CREATE TABLE ");
            sql.append(STAMPS_TABLE_NAME);
            sql.append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ");

            final LC_STAMPS_TABLE_KEY[] loyaltyCardTableKeys = LC_STAMPS_TABLE_KEY.values();
            for(final LC_STAMPS_TABLE_KEY loyaltyCardTableKey : loyaltyCardTableKeys) {
                sql.append(loyaltyCardTableKey.getKey());
                sql.append(" TEXT");
                sql.append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(");");

            return sql.toString();
        }

        /**
         * Returns statements that empty both tables but keep their schema, stamps first and then
         * redeemable cards. The caller runs them.
         */
        public static ArrayList<String> getClearTableSQL() {
            final ArrayList<String> arrayListSql = new ArrayList<String>();
            arrayListSql.add("delete from " + STAMPS_TABLE_NAME);
            arrayListSql.add("delete from " + REDEEMABLE_CARDS_TABLE_NAME);
            return arrayListSql;
        }

        /**
         * "if exists" lets this run even when the tables were never created, for example before a
         * recreate.
         */
        public static void dropLoyaltyCardTables(final SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("drop table if exists " + REDEEMABLE_CARDS_TABLE_NAME);
            sqLiteDatabase.execSQL("drop table if exists " + STAMPS_TABLE_NAME);
        }
    }

    //////////////////////////////////////////////////
    // CMS Keys
    //////////////////////////////////////////////////

    private final String LOYALTY_CODE_UUID = "loyalty_code_uuid";
    /**
     * Field names read from each JSON object in the LOYALTY_CODES value. getLoyaltyCodes also uses
     * them as the keys of the maps it builds, and processNewStamp looks codes up with them.
     */
    private final String LOYALTY_CODE_NAME = "name";
    private final String LOYALTY_CODE_VALUE = "value";

    //////////////////////////////////////////////////
    // HashMap Keys
    //////////////////////////////////////////////////

    // Keys of the result map returned by processNewStamp
    public static final String LC_HASH_KEY_RES = "hc_hash_key_res";
    /**
     * Value types in the result map: LC_HASH_KEY_RES holds an Integer scan code,
     * LC_HASH_KEY_WON_REWARD a Boolean, LC_HASH_KEY_LOCATION_NODE the matched location Node, and
     * LC_HASH_KEY_STAMPS the Integer value of the scanned code. Only the result code is set on
     * failure.
     */
    public static final String LC_HASH_KEY_WON_REWARD = "lc_hash_key_won_reward";
    public static final String LC_HASH_KEY_LOCATION_NODE = "hc_hash_key_location_node";
    public static final String LC_HASH_KEY_STAMPS = "hc_hash_key_stamps";

    //////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////

    public static final String CMS_STRING = "Loyalty Card";
    /**
     * Distance in meters used when the location node has no trigger radius or has "-1".
     */
    private final int IS_AT_LOCATION_IN_METERS_FOR_LOYALTY_CARD = 100;

    //////////////////////////////////////////////////
    // Scan Result Codes
    //////////////////////////////////////////////////

    public static final int LOYALTY_SCAN_SUCCESS = 0;

    /**
     * processNewStamp runs its checks in the same order as these numbers, from 1 to 7, and reports
     * only the first one that fails.
     */
    public static final int LOYALTY_ERROR_SCAN = 1;
    public static final int LOYALTY_ERROR_INVALID_LOCATION = 2;
    public static final int LOYALTY_ERROR_CODE_IS_FOR_ANOTHER_LOYALTY_CARD = 3;
    public static final int LOYALTY_ERROR_NO_GPS_FIX = 4;
    public static final int LOYALTY_ERROR_USER_NOT_AT_LOCATION = 5;
    public static final int LOYALTY_ERROR_STAMPING_DISABLED = 6;
    public static final int LOYALTY_ERROR_CANNOT_BE_STAMPED_FREQUENCY = 7;

    //////////////////////////////////////////////////
    // Class Variables
    //////////////////////////////////////////////////

    private Integer totalAmountOfStamps = null;

    //////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////

    public LoyaltyCardNode(final Cursor cursor) {
        super(cursor);
    }

    public LoyaltyCardNode(final String jsonRawData) {
        super(jsonRawData);
    }

    public LoyaltyCardNode(final HashMap<String, Object> mapRawData) {
        // The map form holds LOYALTY_CODES as a list, so it is re-stored as a JSON array string.
        // getLoyaltyCodes then parses it the same way for every constructor.
        super(mapRawData);

        // Any exception here, such as a missing value or a value that is not a list, is ignored,
        // and the node keeps whatever the base constructor stored for that key.
        try {
            final NodeKeys.NODE_KEY key = NodeKeys.NODE_KEY.LOYALTY_CODES;
            final ArrayList listOfLoyaltyCodes = (ArrayList)mapRawData.get(key.getKey());
            final JSONArray jArray = new JSONArray(listOfLoyaltyCodes);
            setValue(key, jArray.toString());
        } catch(Exception ex) {

        }
    }

    //////////////////////////////////////////////////
    // Functions
    //////////////////////////////////////////////////

    @Override
    public View getDetailView(final Context context, final Fragment fragment,
                              final ViewGroup vg, final View.OnClickListener callbackOnClick) {
        // Sections go into vg in this order. getAvailableRewardsView and
        // getAlreadyRedeemedRewardsView do not append anything. They look up wrapper views by id
        // inside vg, so vg must be non-null and must already hold those ids when they run.
        getDetailViewHeader(context, vg, callbackOnClick, true);
        getTitleHeader(context, vg, callbackOnClick, true);
        getSmallActionButtons(context, vg, callbackOnClick, true);
        getStaticMapView(context, vg, callbackOnClick, true);
        getBodyView(context, vg, true);
        getPriceView(context, vg, true);
        getRewardDescriptionView(context, vg, callbackOnClick, true);
        getLoyaltyCardView(context, vg, callbackOnClick, true);
        getAvailableRewardsView(context, vg, callbackOnClick, true);
        getAlreadyRedeemedRewardsView(context, vg, callbackOnClick, true);
        getParticipatingLocations(context, vg, callbackOnClick, true);
        getAudioView(context, vg, callbackOnClick, true);
        getVideoView(context, vg, callbackOnClick, true);
        getSocialButtonsView(context, callbackOnClick, vg, true);
        getTwitterView(context, callbackOnClick, vg, false);
        getMightAlsoLike(context, callbackOnClick, vg, false);
        getRawJsonView(context, vg);

        // The background is set only when a container was given. The method returns vg, null or
        // not.
        if (vg != null) {
            vg.setBackgroundColor(Color.WHITE);
        }

        return vg;
    }

    private View getRewardDescriptionView(final Context context, final ViewGroup vg,
                                          final View.OnClickListener callbackOnClick,
                                          final boolean addBottomMargin) {
        final String rewardDescriptionValue = getValue(NodeKeys.NODE_KEY.REWARD_DESCRIPTION);
        // With no reward description, nothing is added, not even the rule below.
        if (Strings.isEmpty(rewardDescriptionValue)) {
            return null;
        }

        final TextView rewardDescriptionTv = new TextView(context);
        final ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        rewardDescriptionTv.setLayoutParams(layoutParams);
        final int padding = UI.getPixelsFromResource(context, R.dimen.node_default_spacing);
        rewardDescriptionTv.setPadding(padding, padding, padding, padding);
        rewardDescriptionTv.setText(rewardDescriptionValue);

        if (vg != null) {
            vg.addView(rewardDescriptionTv);
            if (addBottomMargin) {
                vg.addView(getHorizontalRule(context));
            }
        }

        return rewardDescriptionTv;
    }

    private View getLoyaltyCardView(final Context context, final ViewGroup vg,
                                    final View.OnClickListener callbackOnClick,
                                    final boolean addBottomMargin) {
        // Inflating with a null root leaves the layout unattached, so it can be added to vg below
        // with its own params.
        final LinearLayout loyaltyCardRoot = (LinearLayout) LinearLayout.inflate(context,
                R.layout.node_loyalty_card_details, null);

        // The stamp button shares the detail view's click callback, so the callback must tell it
        // apart by view id.
        loyaltyCardRoot.findViewById(R.id.loyalty_card_stamp_button).setOnClickListener(callbackOnClick);

        final LinearLayout stampsLl = (LinearLayout) loyaltyCardRoot.findViewById(R.id.loyalty_card_stamps);
        populateEarnedStamps(context, stampsLl);

        final TextView progressTv = (TextView) loyaltyCardRoot.findViewById(R.id.loyalty_card_stamp_progress);
        populateProgressText(context, progressTv);

        final ViewGroup redemptionInstructionsVg = (ViewGroup) loyaltyCardRoot.findViewById(R.id.loyalty_card_redemption_instructions);
        final String redemptionInstructionText = getValue(NodeKeys.NODE_KEY.REDEMPTION_INSTRUCTIONS);
        if (Strings.isNotEmpty(redemptionInstructionText)) {
            redemptionInstructionsVg.addView(getTitleDataView(context, R.string.node_data_redemption_instructions, redemptionInstructionText, false, null));
        } else {
            redemptionInstructionsVg.setVisibility(View.GONE);
        }

        // Inserts a rule as child 4 of the inflated layout, so the layout must have at least four
        // direct children, or addView throws.
        loyaltyCardRoot.addView(getHorizontalRule(context), 4);

        if (vg != null) {
            vg.addView(loyaltyCardRoot);
            if (addBottomMargin) {
                vg.addView(getHorizontalRule(context));
            }
        }

        return loyaltyCardRoot;
    }

    /**
     * Shows progress on the current card only, not the lifetime total. REQUIRED_STAMPS must be a
     * positive integer string: "1" is passed as the default, a non-number fails parsing, and 0
     * fails the modulo.
     */
    public void populateProgressText(final Context context,
                                     final TextView progressTextView) {
        final int amountOfStamps = getCurrentTotalStampCount(context);
        final int requiredAmountOfStamps = Integer.parseInt(getValue(NodeKeys.NODE_KEY.REQUIRED_STAMPS, "1"));

        final int stampsOnCurrentCard;
        // Full cards have already become redeemable rows, so only the remainder is shown. With 5
        // required: a total of 12 shows 2/5, 10 shows 0/5, and 3 shows 3/5.
        if (amountOfStamps >= requiredAmountOfStamps) {
            stampsOnCurrentCard = amountOfStamps % requiredAmountOfStamps;
        } else {
            stampsOnCurrentCard = amountOfStamps;
        }
        populateProgressText(context, progressTextView, stampsOnCurrentCard, requiredAmountOfStamps);
    }


    private void populateProgressText(final Context context, final TextView progressTextView,
                                      final int currentAmountOfEarnedStamps, final int requiredAmountOfStamps) {
        // The string resource receives the earned count first and the required count second.
        progressTextView.setText(context.getString(R.string.loyalty_card_progress,
                currentAmountOfEarnedStamps, requiredAmountOfStamps));
    }

    /**
     * Draws one image per earned stamp, then one placeholder per missing stamp. The custom image
     * names are used when set, and the bundled drawables otherwise.
     */
    private void populateEarnedStamps(final Context context, final LinearLayout stampsLl,
                                      final int amountOfEarnedStamps,
                                      final int totalAmountOfNeededStamps) {
        // Clears old stamps first, so repeated calls on the same layout replace them instead of
        // stacking.
        stampsLl.removeAllViews();

        // One 50dp-square LayoutParams object is shared by every stamp image in this call.
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(UI.convertDpToPixel(context, 50.0f), UI.convertDpToPixel(context, 50.0f));
        final String imageName = getValue(NodeKeys.NODE_KEY.STAMP_IMAGE);

        final Boolean fit = false;
        for (int i = 0; i < amountOfEarnedStamps; i++) {
            final ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParams);
            if (Strings.isEmpty(imageName)) {
                imageView.setImageResource(R.drawable.loyalty_card_stamp);
            } else {
                Images.loadCmsImage(context, imageView, imageName, fit);
            }
            stampsLl.addView(imageView);
        }

        final String imageNameMissing = getValue(NodeKeys.NODE_KEY.STAMP_IMAGE_MISSING);
        // Missing count is needed minus earned. Earned 2 of 5 draws 2 stamps and 3 placeholders.
        // When earned is equal to or above needed, as in the (max, 0) call from the rewards list,
        // the loop does not run.
        for (int i = totalAmountOfNeededStamps - amountOfEarnedStamps; i > 0; i--) {
            final ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParams);
            if (Strings.isEmpty(imageNameMissing)) {
                imageView.setImageResource(R.drawable.loyalty_card_stamp_missing);
            } else {
                Images.loadCmsImage(context, imageView, imageNameMissing, fit);
            }
            stampsLl.addView(imageView);
        }
    }

    /**
     * Public entry that works out the stamps on the current card the same way populateProgressText
     * does, so the stamp row and the progress text agree.
     */
    public void populateEarnedStamps(final Context context, final LinearLayout stampsLl) {
        final int amountOfStamps = getCurrentTotalStampCount(context);
        final int requiredAmountOfStamps = Integer.parseInt(getValue(NodeKeys.NODE_KEY.REQUIRED_STAMPS, "1"));

        final int stampsOnCurrentCard;
        if (amountOfStamps >= requiredAmountOfStamps) {
            stampsOnCurrentCard = amountOfStamps % requiredAmountOfStamps;
        } else {
            stampsOnCurrentCard = amountOfStamps;
        }
        populateEarnedStamps(context, stampsLl, stampsOnCurrentCard, requiredAmountOfStamps);
    }

    /**
     * Fills the redeemable rewards wrapper inside the given view group.
     *
     * @return The redeemable rewards wrapper.
     */
    public View getAvailableRewardsView(final Context context, final ViewGroup vg,
                                        final View.OnClickListener callbackOnClick,
                                        final boolean addBottomMargin) {
        // Each entry is the earned_on millisecond string of one unredeemed card row for this node.
        final ArrayList<String> redeemableRewards = getRedeemableRewards(context);
        // The wrapper is cleared on every call, so the rebuild after a redemption replaces the
        // list instead of adding to it. With no rewards, it is left empty and still returned.
        final ViewGroup redeemableRewardsVg = (ViewGroup) vg.findViewById(R.id.redeemable_rewards_wrapper);
        redeemableRewardsVg.removeAllViews();

        if (redeemableRewards.size() == 0) {
            return redeemableRewardsVg;
        }

        redeemableRewardsVg.addView(getTitleDataView(context, context.getString(R.string.loyalty_card_available_rewards), null, false, null, null, null));

        for (final String redeemableRewardDateInMillis : redeemableRewards) {
            // Built once per reward so that the closure holds that reward's earned_on string,
            // which marks the matching row later.
            final Runnable onClickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs once the user confirms the redemption.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Marks one unredeemed row with this earned_on as redeemed now. It
                            // then rebuilds both lists from the database, so the item leaves the
                            // available list and shows up among the redeemed ones.
                            markRewardAsRedeemed(context, redeemableRewardDateInMillis, System.currentTimeMillis());
                            getAvailableRewardsView(context, vg, callbackOnClick, addBottomMargin);
                            getAlreadyRedeemedRewardsView(context, vg, callbackOnClick, addBottomMargin);

                            Analytics.logEvent(context, Analytics.EVENTS.PASSPORT_REDEEMED, getLogString());

                            final String rewardNidStr = getValue(NodeKeys.NODE_KEY.REWARD_NID);
                            // When the card links to a reward node, that node is opened. Otherwise
                            // a congratulation dialog shows the reward description and redemption
                            // instructions, joined by a blank line, with a share option.
                            if (Strings.isNotEmpty(rewardNidStr)) {
                                final int rewardNid = Integer.parseInt(rewardNidStr);
                                BaseActivity.startWithNodeId(context, rewardNid, false);
                            } else {
                                final String message = context.getString(R.string.loyalty_card_congrats);
                                final String details = getValue(NodeKeys.NODE_KEY.REWARD_DESCRIPTION, "") + "\n\n" + getValue(NodeKeys.NODE_KEY.REDEMPTION_INSTRUCTIONS, "");
                                final String shareText = context.getString(R.string.loyalty_card_redeem_share, getValue(NodeKeys.NODE_KEY.TITLE));

                                final Runnable shareRunnable = Intents.getShareTextRunnable(context, null, shareText, false);
                                DialogManager.showTwoOptionDialog(context, message, details, true, context.getString(android.R.string.ok), context.getString(R.string.share), null, shareRunnable, true);
                            }
                        }
                    };

                    // Nothing is written to the database until the dialog runs the confirmation
                    // runnable it is given.
                    DialogManager.showTwoOptionDialog(context, R.string.loyalty_card_redeem_title_question, R.string.loyalty_card_redeem, true, R.string.loyalty_card_redeem_title, android.R.string.cancel, runnable, null, true);
                }
            };

            final ViewGroup loyaltyCardItemVg = (ViewGroup) LinearLayout.inflate(context,
                    R.layout.node_loyalty_card_redeemable_reward, null);
            // The item's click goes to the shared callbackOnClick, with onClickRunnable attached
            // as the tag. This method never calls the runnable directly.
            loyaltyCardItemVg.setTag(onClickRunnable);
            loyaltyCardItemVg.setOnClickListener(callbackOnClick);

            final LinearLayout stampsLl = (LinearLayout) loyaltyCardItemVg.findViewById(R.id.stampll);
            final int maxNeededStamps = Integer.parseInt(getValue(NodeKeys.NODE_KEY.REQUIRED_STAMPS, "1"));
            // Passing (required, 0) draws every stamp as earned and no placeholders, so each
            // reward shows as a full card.
            populateEarnedStamps(context, stampsLl, maxNeededStamps, 0);

            final TextView rewardDescriptionTv = (TextView) loyaltyCardItemVg.findViewById(R.id.reward_description);
            // earned_on is a millisecond timestamp from processNewStamp, so it is parsed as a long
            // before it is formatted as a date.
            rewardDescriptionTv.setText(context.getString(R.string.loyalty_card_awarded_on,
                    Dates.getDateFromTimestamp(Long.parseLong(redeemableRewardDateInMillis))));

            redeemableRewardsVg.addView(loyaltyCardItemVg);
        }

        // The rule goes inside the wrapper, and only when at least one reward was listed.
        if (addBottomMargin) {
            redeemableRewardsVg.addView(getHorizontalRule(context));
        }

        return redeemableRewardsVg;
    }

    public View getAlreadyRedeemedRewardsView(final Context context, final ViewGroup vg,
                                              final View.OnClickListener callbackOnClick,
                                              final boolean addBottomMargin) {
        // With no redeemed rows, the method returns null without looking up or clearing the
        // wrapper.
        final ArrayList<String> alreadyRedeemedRewards = getAlreadyRedeemedRewards(context);

        if (alreadyRedeemedRewards.size() == 0) {
            return null;
        }

        final ViewGroup alreadyRedeemedRewardsVg = (ViewGroup) vg.findViewById(R.id.redeemed_rewards_wrapper);
        alreadyRedeemedRewardsVg.removeAllViews();

        alreadyRedeemedRewardsVg.addView(getTitleDataView(context, context.getString(R.string.loyalty_card_already_redeemed_rewards), null, false, null, null, null));

        for (final String redeemedOnMillis : alreadyRedeemedRewards) {
            final ViewGroup loyaltyCardItemVg = (ViewGroup) LinearLayout.inflate(context,
                    R.layout.node_loyalty_card_redeemed_reward, null);

            final String redeemedOn = context.getString(R.string.loyalty_card_redeemed_on,
                    Dates.getDateFromTimestamp(Long.parseLong(redeemedOnMillis)));
            final TextView redeemedOnTv = (TextView) loyaltyCardItemVg.findViewById(R.id.redeemed_on);
            redeemedOnTv.setText(redeemedOn);

            final ImageView stampImageView = (ImageView) loyaltyCardItemVg.findViewById(R.id.stamp_iv);
            final String stampImageUrl = getValue(NodeKeys.NODE_KEY.STAMP_IMAGE);
            if (Strings.isEmpty(stampImageUrl)) {
                stampImageView.setImageResource(R.drawable.loyalty_card_stamp);
            } else {
                Images.loadCmsImage(context, stampImageView, stampImageUrl, Boolean.FALSE);
            }

            alreadyRedeemedRewardsVg.addView(loyaltyCardItemVg);
        }

        return alreadyRedeemedRewardsVg;
    }

    private View getParticipatingLocations(final Context context, final ViewGroup vg,
                                           final View.OnClickListener callbackOnClick,
                                           final boolean addBottomMargin) {
        final String locationsUnparsed = getValue(NodeKeys.NODE_KEY.LOCATIONS, "");
        if (Strings.isEmpty(locationsUnparsed)){
            return null;
        }
        // LOCATIONS is a pipe-separated list of location nids. For example "12|34" gives ["12",
        // "34"].
        final String[] locationNids = locationsUnparsed.split("\\|");

        final ViewGroup participatingLocationsRoot = UI.getLinearLayoutVertical(context);

        if (locationNids.length > 0) {
            // The title counts every listed nid, including ones that have no cached node. With
            // "12|34" and only 12 in NodeCache, the title says 2 locations but shows one row.
            final int titleNum = locationNids.length;

            participatingLocationsRoot.addView(getTitleDataView(context,
                    context.getResources().getQuantityString(R.plurals.loyalty_card_participating_locations_num, titleNum, titleNum), null, false, null, null, null));

            for (final String nidOfLocationString : locationNids) {
                final ArrayList<Node> nodes = NodeCache.getNodesUsingNid(nidOfLocationString);
                // Nids with no cached node get no row. Clicking a row opens the first cached node
                // for that nid.
                if (nodes.size() > 0) {
                    final Runnable onClick = new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.startWithNode(context, nodes.get(0), false);
                        }
                    };

                    final View thisLocationDetails = getTitleDataView(context, "", nodes.get(0).getValue(NodeKeys.NODE_KEY.TITLE), true, callbackOnClick, onClick, null);
                    participatingLocationsRoot.addView(thisLocationDetails);
                }
            }
        }

        if (vg != null) {
            vg.addView(participatingLocationsRoot);
            if (addBottomMargin) {
                vg.addView(getHorizontalRule(context));
            }
        }

        return participatingLocationsRoot;
    }

    //////////////////////////////////////////////////
    // Database Functions
    //////////////////////////////////////////////////

    private void markRewardAsRedeemed(final Context context, final String originalDateInMillis,
                                      final long dateRedeemedInMillis) {

        // The timestamp is written as a quoted string to match the TEXT column. The earned_on
        // value is bound as a parameter.
        final StringBuilder updateSql = new StringBuilder();
        updateSql.append("UPDATE ").append(DB.REDEEMABLE_CARDS_TABLE_NAME).append(" SET ");
        updateSql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey()).append(" = '").append(dateRedeemedInMillis).append("'");
        // One scan can fill several cards with the same earned_on, so only one unredeemed row is
        // marked.
        updateSql.append(" WHERE _id = (SELECT _id FROM ").append(DB.REDEEMABLE_CARDS_TABLE_NAME).append(" WHERE ");
        updateSql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_EARNED_ON.getKey()).append(" = ? AND (");
        updateSql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey()).append(" = '' OR ");
        updateSql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey()).append(" IS NULL) LIMIT 1)");
        BarzDbAdapter.runSql(context, updateSql.toString(), new Object[]{originalDateInMillis});
    }

    /**
     * Parses LOYALTY_CODES into maps holding uuid, name and value. Each object must have all three
     * fields. A JSONException stops parsing, and codes parsed before the failure are still
     * returned. For example, if the third object has no "value", the first two come back.
     */
    private List<HashMap<String, String>> getLoyaltyCodes() {
        final ArrayList<HashMap<String, String>> loyaltyCodesList = new ArrayList<HashMap<String, String>>();
        final String loyaltyCodesUnparsed = getValue(NodeKeys.NODE_KEY.LOYALTY_CODES);
        JSONArray array;

        try {
            array = new JSONArray(loyaltyCodesUnparsed);

            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                final String loyaltyCodeUuid = obj.getString(LOYALTY_CODE_UUID);
                final String loyaltyCodeName = obj.getString(LOYALTY_CODE_NAME);
                final String loyaltyCodeValue = obj.getString(LOYALTY_CODE_VALUE);
                hashMap.put(LOYALTY_CODE_UUID, loyaltyCodeUuid);
                hashMap.put(LOYALTY_CODE_NAME, loyaltyCodeName);
                hashMap.put(LOYALTY_CODE_VALUE, loyaltyCodeValue);
                loyaltyCodesList.add(hashMap);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return loyaltyCodesList;
    }

    /**
     * Expects a URL of the form barzqr:...?c=<code uuid>&l=<location nid>. Returns a map whose
     * LC_HASH_KEY_RES is always set. The stamp and reward entries are added only on
     * LOYALTY_SCAN_SUCCESS, which is also the only path that writes to the database.
     */
    public HashMap<String, Object> processNewStamp(final Context context, final String barzUrlScanned) {
        final HashMap<String, Object> hashData = new HashMap<String, Object>();
        if (context == null || Strings.isEmpty(barzUrlScanned)) {
            hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_SCAN);
            return hashData;
        }

        final String scheme = Uri.parse(barzUrlScanned).getScheme();
        // The "c" and "l" parameters are read before the scheme check below. A code that is no
        // hierarchical URL, such as "tel:123", or one without a numeric "l" returns
        // LOYALTY_ERROR_SCAN here.
        final String codeUuid;
        final int locationNid;
        try {
            codeUuid = Uri.parse(barzUrlScanned).getQueryParameter("c");
            locationNid = Integer.parseInt(Uri.parse(barzUrlScanned).getQueryParameter("l"));
        } catch (NumberFormatException | UnsupportedOperationException e) {
            hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_SCAN);
            return hashData;
        }

        // The scheme is compared without regard to case, and the code uuid must be non-empty. The
        // l nid must appear in this card's pipe-separated LOCATIONS.
        if (!"barzqr".equalsIgnoreCase(scheme) || Strings.isEmpty(codeUuid)) {
            hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_SCAN);
        } else if (!Strings.isInPipeSeparatedString(getValue(NodeKeys.NODE_KEY.LOCATIONS), locationNid)) {
            hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_INVALID_LOCATION);
        } else {
            final List<HashMap<String, String>> codeList = getLoyaltyCodes();
            HashMap<String, String> loyaltyCodeHashMap = null;
            for (final HashMap<String, String> cmsLoyaltyCodeMap : codeList) {
                final String loyaltyCodeUuidFromMap = cmsLoyaltyCodeMap.get(LOYALTY_CODE_UUID);
                // The uuid must match exactly, case included. No match means the code belongs to
                // some other card.
                if (Strings.isNotEmpty(loyaltyCodeUuidFromMap) && loyaltyCodeUuidFromMap.equals(codeUuid)) {
                    loyaltyCodeHashMap = cmsLoyaltyCodeMap;
                    break;
                }
            }

            if (loyaltyCodeHashMap == null) {
                hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_CODE_IS_FOR_ANOTHER_LOYALTY_CARD);
            } else {
                final Location lastKnownLocation = TriggeringService.getLastKnownUserLocation();
                if (lastKnownLocation == null) {
                    hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_NO_GPS_FIX);
                } else {
                    // Having no cached node for the location is reported as not being at the
                    // location, the same as being out of range.
                    final ArrayList<Node> locationNodes = NodeCache.getNodesUsingNid(locationNid);
                    if (locationNodes == null || locationNodes.size() == 0) {
                        hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_USER_NOT_AT_LOCATION);
                    } else {
                        final String triggerRadiusString = locationNodes.get(0).getValue(NodeKeys.NODE_KEY.TRIGGER_RADIUS);
                        final int triggerRadius;

                        // A trigger radius of "-1" or an empty one falls back to 100 meters. Any
                        // other value must parse as an int.
                        if (Strings.isNotEmpty(triggerRadiusString) && !triggerRadiusString.equalsIgnoreCase(String.valueOf(-1))) {
                            triggerRadius = Integer.parseInt(triggerRadiusString);
                        } else {
                            triggerRadius = IS_AT_LOCATION_IN_METERS_FOR_LOYALTY_CARD;
                        }

                        if (!TriggeringService.triggersAt(locationNodes.get(0), lastKnownLocation, triggerRadius)) {
                            hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_USER_NOT_AT_LOCATION);
                        } else {
                            final Node locationTriggered = locationNodes.get(0);
                            final long currentDateInMillis = System.currentTimeMillis();
                            // Stamps and frequency checks use Unix seconds, while redeemable cards
                            // below get milliseconds. For example, 1700000000123 ms becomes
                            // 1700000000 s.
                            final long currentDate = currentDateInMillis / DateUtils.SECOND_IN_MILLIS;
                            // FREQUENCY is a window in seconds, and any negative value turns
                            // stamping off for this card. FREQUENCY must be a number.
                            final long frequencyConstraint = Long.valueOf(getValue(NodeKeys.NODE_KEY.FREQUENCY));

                            if (frequencyConstraint < 0) {
                                hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_STAMPING_DISABLED);
                            } else {
                                // Only this card's stamps are loaded, so every rule in
                                // userCanStampLoyaltyCard compares against stamps for this card.
                                final List<HashMap<String, String>> previousStamps = getPreviousStamps(context);
                                final boolean userCanStampLoyaltyCard = userCanStampLoyaltyCard(codeUuid,
                                        locationNid, currentDate, frequencyConstraint,
                                        previousStamps, getNodeId(), getValue(NodeKeys.NODE_KEY.FREQUENCY_PER));

                                if (!userCanStampLoyaltyCard) {
                                    hashData.put(LC_HASH_KEY_RES, LOYALTY_ERROR_CANNOT_BE_STAMPED_FREQUENCY);
                                } else {

                                    boolean wonReward = false;
                                    final int totalStampCount = getCurrentTotalStampCount(context);
                                    final int loyaltyCardStampRequirement = Integer.valueOf(getValue(NodeKeys.NODE_KEY.REQUIRED_STAMPS));
                                    final int loyaltyCodeValue = Integer.valueOf(loyaltyCodeHashMap.get(LOYALTY_CODE_VALUE));

                                    final int totalNumberOfStamps;
                                    if (totalStampCount >= loyaltyCardStampRequirement) {
                                        // Stamps left over from earlier full cards are ignored,
                                        // the same way the progress display handles them.
                                        totalNumberOfStamps = totalStampCount % loyaltyCardStampRequirement;
                                    } else {
                                        totalNumberOfStamps = totalStampCount;
                                    }

                                    // A code can fill more than one card. With 5 required, 2 on
                                    // the card and a code worth 9, the total is 11. The loop
                                    // writes two cards (11 to 6 to 1) and leaves 1, which matches
                                    // (12 + 9) % 5 once the stamp is saved.
                                    int stampsAfterScan = totalNumberOfStamps + loyaltyCodeValue;
                                    if (stampsAfterScan >= loyaltyCardStampRequirement) {
                                        while (stampsAfterScan >= loyaltyCardStampRequirement) {
                                            stampsAfterScan -= loyaltyCardStampRequirement;
                                            createRedeemableCard(context, loyaltyCardStampRequirement, currentDateInMillis);
                                        }
                                        wonReward = true;
                                    }

                                    // The whole code value is saved as a single stamp row, so
                                    // later totals and the modulo above give the leftover count on
                                    // the current card.
                                    saveStamp(context, locationNid, codeUuid, currentDate, loyaltyCodeValue);
                                    // Clears the cached sum so the next display reads the new
                                    // total from the database. Only this line clears the cache.
                                    totalAmountOfStamps = null;

                                    hashData.put(LC_HASH_KEY_RES, LOYALTY_SCAN_SUCCESS);
                                    hashData.put(LC_HASH_KEY_LOCATION_NODE, locationTriggered);
                                    hashData.put(LC_HASH_KEY_STAMPS, loyaltyCodeValue);
                                    hashData.put(LC_HASH_KEY_WON_REWARD, wonReward);
                                }
                            }
                        }
                    }
                }
            }
        }

        return hashData;
    }

    /**
     * Returns false when any earlier stamp falls inside the window and matches the scan under the
     * chosen mode. The modes match the same card, the same location, the same code, or the same
     * code or location. Any other mode value blocks nothing.
     */
    private boolean userCanStampLoyaltyCard(final String barCodeScanned, final int locationNidScanned,
                                            final long currentDateUnix, final long secondsMaxFrequency,
                                            final List<HashMap<String, String>> previousStamps, final int loyaltyCardNid,
                                            final String rewardPer) {
        for (final HashMap<String, String> stampMap : previousStamps) {
            final int loyaltyCardNidFromMap = Integer.valueOf(stampMap.get(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOYALTY_CARD_NID.getKey()));
            final long dateStampedFromMap = Long.valueOf(stampMap.get(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMPED_ON.getKey()));
            final int locationNidFromMap = Integer.valueOf(stampMap.get(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOCATION_NID.getKey()));
            final String barCodeFromMap = stampMap.get(DB.LC_STAMPS_TABLE_KEY.STAMPS_CODE_UUID.getKey());

            if ("loyalty_card".equalsIgnoreCase(rewardPer)) {
                // A stamp blocks while stamped_on + window > now. With a 3600 s window and a stamp
                // at 1000, a scan at 4000 is refused (4600 > 4000) and one at 4700 is allowed. A
                // window of 0 blocks nothing.
                if (loyaltyCardNidFromMap == loyaltyCardNid &&
                        dateStampedFromMap + secondsMaxFrequency > currentDateUnix) {
                    return false;
                }
            } else if ("location".equalsIgnoreCase(rewardPer)) {
                if (locationNidFromMap == locationNidScanned &&
                        dateStampedFromMap + secondsMaxFrequency > currentDateUnix) {
                    return false;
                }
            } else if ("qr_code".equalsIgnoreCase(rewardPer)) {
                if (barCodeScanned.equalsIgnoreCase(barCodeFromMap) &&
                        dateStampedFromMap + secondsMaxFrequency > currentDateUnix) {
                    return false;
                }
            } else if ("qr_code_location".equalsIgnoreCase(rewardPer)) {
                // Either a matching code or a matching location inside the window is enough to
                // refuse the stamp.
                if ((barCodeScanned.equalsIgnoreCase(barCodeFromMap) &&
                        dateStampedFromMap + secondsMaxFrequency > currentDateUnix) ||
                        (locationNidFromMap == locationNidScanned &&
                                dateStampedFromMap + secondsMaxFrequency > currentDateUnix)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Loads every stamp row of this card as a map of column name to string.
     * userCanStampLoyaltyCard parses those strings back into numbers.
     */
    private List<HashMap<String, String>> getPreviousStamps(final Context context) {
        final List<HashMap<String, String>> previousStampsList = new ArrayList<HashMap<String, String>>();
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM lc_stamps_table_name WHERE ");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOYALTY_CARD_NID.getKey()).append(" = ");
        sql.append(getNodeId());

        final Cursor cursor = BarzDbAdapter.runSqlForResult(context, sql.toString(), true);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final int locationNidColumn = cursor.getColumnIndex(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOCATION_NID.getKey());
                    final int loyaltyCardNidColumn = cursor.getColumnIndex(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOYALTY_CARD_NID.getKey());
                    final int codeUuidColumn = cursor.getColumnIndex(DB.LC_STAMPS_TABLE_KEY.STAMPS_CODE_UUID.getKey());
                    final int stampsCountColumn = cursor.getColumnIndex(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMP_COUNT.getKey());
                    final int stampedOnColumn = cursor.getColumnIndex(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMPED_ON.getKey());

                    final HashMap<String, String> map = new HashMap<String, String>();
                    map.put(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOCATION_NID.getKey(), cursor.getString(locationNidColumn));
                    map.put(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOYALTY_CARD_NID.getKey(), cursor.getString(loyaltyCardNidColumn));
                    map.put(DB.LC_STAMPS_TABLE_KEY.STAMPS_CODE_UUID.getKey(), cursor.getString(codeUuidColumn));
                    map.put(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMP_COUNT.getKey(), cursor.getString(stampsCountColumn));
                    map.put(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMPED_ON.getKey(), cursor.getString(stampedOnColumn));
                    previousStampsList.add(map);
                } while (cursor.moveToNext());
            }
            // The cursor is closed once all rows have been copied into maps, so the returned list
            // does not depend on it.
            cursor.close();
        }

        return previousStampsList;
    }

    private void saveStamp(final Context context, final int locationNid,
                           final String code, final long dateTimeStampUnix,
                           final int stampCount) {
        // A code worth 0 stamps leaves no row. Such a scan still returns LOYALTY_SCAN_SUCCESS, but
        // it does not count toward the frequency limits.
        if (stampCount == 0) {
            return;
        }

        final StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(DB.STAMPS_TABLE_NAME).append(" (");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOYALTY_CARD_NID.getKey()).append(", ");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOCATION_NID.getKey()).append(", ");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_CODE_UUID.getKey()).append(", ");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMPED_ON.getKey()).append(", ");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMP_COUNT.getKey()).append(") ");
        // Every value is written as a double-quoted literal into the TEXT columns. stamped_on is
        // in Unix seconds.
        sql.append("VALUES (\"");
        sql.append(getNodeId()).append("\", \"");
        sql.append(locationNid).append("\", \"");
        sql.append(code).append("\", \"");
        sql.append(dateTimeStampUnix).append("\", \"");
        sql.append(stampCount).append("\")");

        BarzDbAdapter.runSql(context, sql.toString());
    }

    /**
     * Inserts one unredeemed reward row. redeemed_on is left NULL, which the queries treat as
     * available. The numbers go into TEXT columns, where SQLite stores them as text. earned_on is
     * in milliseconds, and markRewardAsRedeemed and the reward list look rows up by it.
     */
    private void createRedeemableCard(final Context context, final int numStamps,
                                      final long dateTimeStampUnix) {
        final StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(DB.REDEEMABLE_CARDS_TABLE_NAME).append(" ( ");
        sql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_LOYALTY_CARD_ID.getKey()).append(", ");
        sql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_STAMP_COUNT.getKey()).append(", ");
        sql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_EARNED_ON.getKey());
        sql.append(") values (");
        sql.append(getNodeId()).append(", ");
        sql.append(numStamps).append(", ");
        sql.append(dateTimeStampUnix);
        sql.append(")");

        BarzDbAdapter.runSql(context, sql.toString());
    }

    private ArrayList<String> getRedeemableRewards(final Context context) {
        // The card id comes from the NODE_ID value here, not from getNodeId as in the stamp
        // queries. It must parse as an int.
        final int loyaltyCardId = Integer.parseInt(getValue(NodeKeys.NODE_KEY.NODE_ID));
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(DB.REDEEMABLE_CARDS_TABLE_NAME).append(" where ");
        sql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_LOYALTY_CARD_ID.getKey()).append(" = ");
        sql.append(loyaltyCardId).append(" AND ");
        // A NULL redeemed_on counts as not redeemed, and so does an empty one.
        sql.append("(").append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey()).append(" = '' OR ");
        sql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey()).append(" IS NULL)");

        final Cursor cursor = BarzDbAdapter.runSqlForResult(context, sql.toString(), true);
        final ArrayList<String> redeemableRewards = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final int earnedOnColumn = cursor.getColumnIndex(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_EARNED_ON.getKey());
                    redeemableRewards.add(cursor.getString(earnedOnColumn));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return redeemableRewards;
    }

    private ArrayList<String> getAlreadyRedeemedRewards(final Context context) {
        final int loyaltyCardId = Integer.parseInt(getValue(NodeKeys.NODE_KEY.NODE_ID));
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(DB.REDEEMABLE_CARDS_TABLE_NAME).append(" where ");
        sql.append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_LOYALTY_CARD_ID.getKey()).append(" = ");
        sql.append(loyaltyCardId).append(" AND ");
        // A row counts as redeemed once redeemed_on is non-NULL. The timestamp
        // markRewardAsRedeemed writes is the value listed.
        sql.append("(").append(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey()).append(" IS NOT NULL)");

        final Cursor cursor = BarzDbAdapter.runSqlForResult(context, sql.toString(), true);
        final ArrayList<String> redeemedRewards = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final int redeemedOnColumn = cursor.getColumnIndex(DB.LC_REDEEMED_CARDS_TABLE_KEY.RC_REDEEMED_ON.getKey());
                    redeemedRewards.add(cursor.getString(redeemedOnColumn));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return redeemedRewards;
    }

    /**
     * Returns the lifetime sum of stamp_count for this card, including stamps that already went
     * into full cards. The value is cached per instance after the first query, and only
     * processNewStamp resets it, so a display refresh on the same instance reuses it.
     */
    private int getCurrentTotalStampCount(final Context context) {
        if (totalAmountOfStamps != null) {
            return totalAmountOfStamps;
        }

        int totalStamps = 0;
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT SUM (").append(DB.LC_STAMPS_TABLE_KEY.STAMPS_STAMP_COUNT.getKey()).append(")");
        sql.append(" FROM ").append(DB.STAMPS_TABLE_NAME).append(" WHERE ");
        sql.append(DB.LC_STAMPS_TABLE_KEY.STAMPS_LOYALTY_CARD_NID.getKey()).append(" = ").append(getNodeId());

        final Cursor cursor = BarzDbAdapter.runSqlForResult(context, sql.toString(), true);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // SUM reads the first column of the single result row. stamp_count is TEXT, and
                // SQLite turns it into a number for the sum.
                totalStamps = cursor.getInt(0);
            }
            cursor.close();
        }

        totalAmountOfStamps = totalStamps;
        return totalAmountOfStamps;
    }

    @Override
    public void saveAllResources(final Context context) {
        // Also saves both stamp images, the earned one and the missing one, along with the base
        // node's resources.
        super.saveAllResources(context);
        Files.saveImageResource(context, getValue(NodeKeys.NODE_KEY.STAMP_IMAGE));
        Files.saveImageResource(context, getValue(NodeKeys.NODE_KEY.STAMP_IMAGE_MISSING));
    }

}
