/*
 * Represents one sports game and builds its list row, grid cell and detail screen, including a
 * period-by-period score table. The home and visiting TeamNode objects are looked up in NodeCache
 * by this node's team id values and held in team1 and team2. populateViewGroupWithGameInfo clears
 * both fields, so code that reads them afterward must first refill them through
 * populateRelatedNodes or getTeamNode. A displayed score is the direct score value when present,
 * otherwise the sum of the pipe-delimited period entries. Whether a game is ongoing, past or
 * upcoming depends on its start and end times compared with the current clock.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class GameNode extends Node {
	public static final String TYPE_STRING = "game";
	public static final String GAME_PERIOD_DELIMITER = "|";
	
	/**
	 * Home team, filled lazily from NodeCache; null until populateRelatedNodes runs and again
	 * after populateViewGroupWithGameInfo clears it.
	 */
	private TeamNode team1;
	private TeamNode team2;
	
	public GameNode(Cursor cursor) {
		super(cursor);
	}
	
	public GameNode(String json) {
		super(json);
	}

	public GameNode(HashMap<String, Object> params) {
		super(params);
	}
	
	/**
	 * The team ids are read from this node's own values, so teams can only be resolved once the
	 * base class has finished loading them.
	 */
	@Override
	protected void afterNodeCreated() {
		super.afterNodeCreated();
		populateRelatedNodes();
	}

	private void populateRelatedNodes() {
		// Only an empty slot is filled, so repeated calls are cheap. When the cache has no node
		// for the id, an empty TeamNode is used so later getValue and getAcronym calls still have
		// an object; otherwise the first cached match is taken and cast to TeamNode.
		if(team1 == null) {
			ArrayList<Node> nodes = NodeCache.getNodesUsingNid(getValue(NODE_KEY.HOME_TEAM));
			if(nodes.size() == 0) {
				team1 = new TeamNode(new HashMap<String, Object>());
			} else {
				team1 = (TeamNode) nodes.get(0);
			}
		}
		if(team2 == null) {
			ArrayList<Node> nodes = NodeCache.getNodesUsingNid(getValue(NODE_KEY.VISITING_TEAM));
			if(nodes.size() == 0) {
				team2 = new TeamNode(new HashMap<String, Object>());
			} else {
				team2 = (TeamNode) nodes.get(0);
			}
		}
	}

	@Override
	protected View getDetailViewHeader(Context context, ViewGroup container, OnClickListener onClickListener, boolean addHR) {
		populateRelatedNodes();
		LinearLayout view = (LinearLayout) LinearLayout.inflate(context, R.layout.node_game_detailview_top, null);
		populateViewGroupWithGameInfo(context, view);
		
		// These getTeamNode calls refill team1 and team2, which populateViewGroupWithGameInfo just
		// set to null; the team1 and team2 reads below depend on this order.
		final Runnable team1Runnable = getTeamNode(1).doWhenSelected(context);
		final Runnable team2Runnable = getTeamNode(2).doWhenSelected(context);
		
		TextView team1TextView = (TextView) view.findViewById(R.id.team1_name);
		TextView team2TextView = (TextView) view.findViewById(R.id.team2_name);
		
		//Changes the team name color to its team color, if it has one. 
		String team1PrimaryColor = team1.getValue(NODE_KEY.PRIMARY_COLOR);
		// Team names keep the layout's default color unless the team defines a primary color,
		// which is parsed with black as the fallback.
		if(Strings.isNotEmpty(team1PrimaryColor)) {
			team1TextView.setTextColor(UI.getColorIntFromString(team1PrimaryColor, Color.BLACK));
		}
		String team2PrimaryColor = team2.getValue(NODE_KEY.PRIMARY_COLOR);
		if(Strings.isNotEmpty(team2PrimaryColor)) {
			team2TextView.setTextColor(UI.getColorIntFromString(team2PrimaryColor, Color.BLACK));
		}
		
		TextView team1ScoreTextView = (TextView) view.findViewById(R.id.team1_score);
		TextView team2ScoreTextView = (TextView) view.findViewById(R.id.team2_score);
		TextView gamePeriodTextView = (TextView) view.findViewById(R.id.game_period);
		TextView gameAtTextView = (TextView) view.findViewById(R.id.team_at_symbol);
		
		// Scores, period and the at symbol are forced to dark gray so they stay neutral next to
		// the team-colored names.
		team1ScoreTextView.setTextColor(Color.DKGRAY);
		team2ScoreTextView.setTextColor(Color.DKGRAY);
		gamePeriodTextView.setTextColor(Color.DKGRAY);
		gameAtTextView.setTextColor(Color.DKGRAY);
		TextView dateTextView = (TextView) view.findViewById(R.id.game_date);
		
		// Image and name share the team's Runnable as their tag and the same listener, so a click
		// on either carries the same team action, and the two teams are told apart by tag.
		view.findViewById(R.id.team1_image).setTag(team1Runnable);
		team1TextView.setTag(team1Runnable);
		view.findViewById(R.id.team1_image).setOnClickListener(onClickListener);
		team1TextView.setOnClickListener(onClickListener);
		
		view.findViewById(R.id.team2_image).setTag(team2Runnable);
		team2TextView.setTag(team2Runnable);
		view.findViewById(R.id.team2_image).setOnClickListener(onClickListener);
		team2TextView.setOnClickListener(onClickListener);
		
		//Set up the favorite button
		final ViewGroup favoriteHolder = (ViewGroup)view.findViewById(R.id.favoriteframelayout); 
		// When the star is hidden the holder is set to GONE, so it takes no space in the header.
		if(shouldShowFavoriteStar()) {
			Favorites.setupFavoriteButton(context, this, favoriteHolder, onClickListener);
		} else {
			favoriteHolder.setVisibility(View.GONE);
		}
		
		// With a null container the header is only built and returned; the optional horizontal
		// rule is added only after a view has been attached.
		if(container != null) {
			container.addView(view);
			if(addHR) {
				container.addView(getHorizontalRule(context));
			}
		}
		return view;
	}
	
	@Override
	public View getDetailView(Context context, Fragment fragment, ViewGroup container, OnClickListener onClickListener)
	{	
		// Sections are appended to the container in this order, and only the earlier ones request
		// a trailing horizontal rule. getDetailViewHeader must run before getGamePeriodInfo,
		// because the score table reads team1 and team2 directly and relies on the header having
		// refilled them.
		getDetailViewHeader(context, container, onClickListener, true);
		getGamePeriodInfo(context, container, onClickListener, true);
		getStaticMapView(context, container, onClickListener, true);
		getBodyView(context, container, true);
		getPriceView(context, container, true);
		getAudioView(context, container, onClickListener, true);
		getVideoView(context, container, onClickListener, true);
		getSocialButtonsView(context, onClickListener, container, true);
		getTwitterView(context, onClickListener, container, false);
		getMightAlsoLike(context, onClickListener, container, false);

		if(container != null) {
			container.setBackgroundColor(Color.WHITE);
		}
		// The container is returned as passed in, so a null container gives a null result.
		return container;
	}
	
	
	/**
	 * Builds a three-row table: period numbers, one team's periods and the other team's periods.
	 * Each row starts with a label or logo cell, then one cell per period, then a total cell, with
	 * 1dp vertical rules between columns.
	 */
	protected View getGamePeriodInfo(Context context, final ViewGroup container, OnClickListener onClickListener, boolean addHR) {
		//build game overview table		
		int homeTeamFirst = Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_TEAM_FIRST.beNm(), 1);

		LinearLayout view = (LinearLayout)LinearLayout.inflate(context, R.layout.node_game_score, null);
		TableRow rowInn = (TableRow)view.findViewById(R.id.game_overview_row_innings);
		final TableRow rowTeam1, rowTeam2;
		// With the preference at its default of 1, or any positive value, the home data goes into
		// the layout row with the team2 id and the visiting data into the team1 row; zero or a
		// negative value keeps the ids as named.
		if(homeTeamFirst > 0){
			rowTeam1 = (TableRow)view.findViewById(R.id.game_overview_row_team2);
			rowTeam2 = (TableRow)view.findViewById(R.id.game_overview_row_team1);
		}else {
			rowTeam1 = (TableRow)view.findViewById(R.id.game_overview_row_team1);
			rowTeam2 = (TableRow)view.findViewById(R.id.game_overview_row_team2);
		}
		LinearLayout lineLayout1 = (LinearLayout)view.findViewById(R.id.game_overview_row_line_1);
		LinearLayout lineLayout2 = (LinearLayout)view.findViewById(R.id.game_overview_row_line_2);
		LinearLayout lineLayout3 = (LinearLayout)view.findViewById(R.id.game_overview_row_line_3);
		
		lineLayout1.setBackgroundColor(UI.getMainAppColor());
		lineLayout2.setBackgroundColor(UI.getMainAppColor());
		lineLayout3.setBackgroundColor(UI.getMainAppColor());
		
		// Width 0 with weight 1 gives every text and image cell an equal share of the row.
		TableRow.LayoutParams periodCellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams imageCellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams paramsV = new TableRow.LayoutParams(UI.convertDpToPixel(context, 1), TableRow.LayoutParams.MATCH_PARENT);
		
		//column 0 is empty
		createOverviewCell(context, "", rowInn, cellParams, "", "");// 1st row
		
		//team1 acronym or image
		String team1Name = team1.getAcronym();
		String team1Image = team1.getMainImage();
		
		// A team logo takes precedence over the acronym; the acronym cell is drawn only when no
		// main image exists, using the team's primary color as text and its secondary color as
		// shadow.
		if(Strings.isEmpty(team1Image)) {
			createOverviewCell(context, team1Name, rowTeam1, cellParams, team1.getValue(NODE_KEY.PRIMARY_COLOR), team1.getValue(NODE_KEY.SECONDARY_COLOR));
		} else {
			createOverviewCellWithImage(context, team1Image, rowTeam1, imageCellParams);
		}
		
		//team2 acronym or image
		String team2Name = team2.getAcronym();
		String team2Image = team2.getMainImage();
		if(Strings.isEmpty(team2Image)) {
			createOverviewCell(context, team2Name, rowTeam2, cellParams, team2.getValue(NODE_KEY.PRIMARY_COLOR), team2.getValue(NODE_KEY.SECONDARY_COLOR));
		} else {
			createOverviewCellWithImage(context, team2Image, rowTeam2, imageCellParams);
		}
		
		// A rule is added to all three rows at once after each column so the columns stay aligned
		// across rows.
		addVrCell(context, rowInn, paramsV);
		addVrCell(context, rowTeam1, paramsV);
		addVrCell(context, rowTeam2, paramsV);
		
		//inning/period score columns
		int minimumPeriods = 1;
		// The starting value of 1 is replaced only when the node supplies a non-empty minimum.
		String minimumPeriodsString = getValue(NODE_KEY.MINIMUM_PERIODS, 2);
		if(Strings.isNotEmpty(minimumPeriodsString)) {
			minimumPeriods = Integer.valueOf(minimumPeriodsString);
		}
		int homeTotal = 0, visitorTotal = 0;
		// Any exception while splitting or building period columns stops adding columns and is
		// logged; the totals keep whatever was summed so far, and the total column is still added
		// below.
		try {
			String[] homeInnings = new String[0];
			if(Strings.isNotEmpty(getValue(NODE_KEY.HOME_PERIODS))) {
				homeInnings = getValue(NODE_KEY.HOME_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
			}
			String[] visitingInnings = new String[0];
			if(Strings.isNotEmpty(getValue(NODE_KEY.VISITING_PERIODS))) {
				visitingInnings = getValue(NODE_KEY.VISITING_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
			}
			
		    //Dynamic elements
			int periodCount = Math.max(Math.max(homeInnings.length, visitingInnings.length), minimumPeriods);
			//inning numbers
			for(int k=0; k < periodCount; ++k) {
				createOverviewCell(context, String.valueOf(k+1), rowInn, periodCellParams, Color.LTGRAY, "");
				
				if(homeInnings.length > k) {
					//home team score innings
					homeTotal += getPeriodRuns(homeInnings[k]);
					createOverviewCell(context, homeInnings[k], rowTeam1, periodCellParams, Color.DKGRAY, "");
				} else {
					createOverviewCell(context, "-", rowTeam1, periodCellParams, Color.DKGRAY, "");
				}
				if(visitingInnings.length > k) {
					//visitor innings
					visitorTotal += getPeriodRuns(visitingInnings[k]);
					createOverviewCell(context, visitingInnings[k], rowTeam2, periodCellParams, Color.DKGRAY, "");	
				} else {
					createOverviewCell(context, "-", rowTeam2, periodCellParams, Color.DKGRAY, "");
				}
				
				addVrCell(context, rowInn, paramsV);
				addVrCell(context, rowTeam1, paramsV);
				addVrCell(context, rowTeam2, paramsV);
				
			}
		} catch (Exception e) {
			L.p(e.getMessage());
			e.printStackTrace();
		}
		
	    //Last column "total" and the total score
		if(isOngoingGame()){
			createOverviewCell(context, context.getString(R.string.sports_total_label), rowInn, cellParams, Color.LTGRAY, "",true);
			
			if(Strings.isEmpty(getValue(NODE_KEY.HOME_SCORE))) {
				createOverviewCell(context, String.valueOf(homeTotal), rowTeam1, cellParams, Color.DKGRAY, "");
			}else {
				createOverviewCell(context, getValue(NODE_KEY.HOME_SCORE), rowTeam1, cellParams, Color.DKGRAY, "");
			}
			
			if(Strings.isEmpty(getValue(NODE_KEY.VISITING_SCORE))) {
				createOverviewCell(context, String.valueOf(visitorTotal), rowTeam2, cellParams, Color.DKGRAY, "");
			}else {
				createOverviewCell(context, getValue(NODE_KEY.VISITING_SCORE), rowTeam2, cellParams, Color.DKGRAY, "");
			}
				
		}else{
			createOverviewCell(context, context.getString(R.string.sports_final_label), rowInn, cellParams, Color.LTGRAY, "",true);
			
			if(Strings.isEmpty(getValue(NODE_KEY.HOME_SCORE))) {
				createOverviewCell(context, String.valueOf(homeTotal), rowTeam1, cellParams, Color.DKGRAY, "");
			}else {
				createOverviewCell(context, getValue(NODE_KEY.HOME_SCORE), rowTeam1, cellParams, Color.DKGRAY, "");
			}
			
			if(Strings.isEmpty(getValue(NODE_KEY.VISITING_SCORE))) {
				createOverviewCell(context, String.valueOf(visitorTotal), rowTeam2, cellParams, Color.DKGRAY, "");
			}else {
				createOverviewCell(context, getValue(NODE_KEY.VISITING_SCORE), rowTeam2, cellParams, Color.DKGRAY, "");
			}
			
		}
		
		if(container != null) {
			container.addView(view);
			if(addHR) {
				container.addView(getHorizontalRule(context));
			}
		}
		return view;
	}	
	
	@Override
	public ViewGroup getListViewView(Context context) {
		populateRelatedNodes();
		// Children are painted white over a main-app-color background, so any space between them
		// shows that color.
		LinearLayout view = (LinearLayout) LinearLayout.inflate(context, R.layout.node_game_listview, null);
		view.setBackgroundColor(UI.getMainAppColor());
		final int childrenCount = view.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			view.getChildAt(i).setBackgroundColor(Color.WHITE);
		}
		populateViewGroupWithGameInfo(context, view);
		// The tag carries this game's selection Runnable from doWhenSelected.
		view.setTag(doWhenSelected(context));
		return view;
	}
	

	@Override
	public ViewGroup getGridView(Context context, boolean isHalfWidth) {
		return getListViewView(context);
	}
	
	private void populateViewGroupWithGameInfo(Context context, ViewGroup view) {
		TextView dateTextView = (TextView) view.findViewById(R.id.game_date);
		ImageView team1ImageView = (ImageView) view.findViewById(R.id.team1_image);
		TextView team1TextView = (TextView) view.findViewById(R.id.team1_name);
		ImageView team2ImageView = (ImageView) view.findViewById(R.id.team2_image);
		TextView team2TextView = (TextView) view.findViewById(R.id.team2_name);
		TextView gamePeriodTextView = (TextView) view.findViewById(R.id.game_period);
		TextView team1ScoreTextView = (TextView) view.findViewById(R.id.team1_score);
		TextView team2ScoreTextView = (TextView) view.findViewById(R.id.team2_score);
		TextView atSymbolTextView = (TextView) view.findViewById(R.id.team_at_symbol);
		// Cleared so the next getTeamNode or populateRelatedNodes call looks the teams up again in
		// NodeCache.
		team1 = null;
		team2 = null;
		
		// The row shows names and images from the game's own fields, not from the TeamNode
		// objects.
		dateTextView.setText(Dates.getUserFriendlyStartDate(context, getValue(NODE_KEY.ONE_TIME_START)));
		team1TextView.setText(getValue(NODE_KEY.HOME_TEAM_NAME));
		team2TextView.setText(getValue(NODE_KEY.VISITING_TEAM_NAME));
		
		String imageUrl1 = getValue(NODE_KEY.HOME_TEAM_IMAGE);
		String imageUrl2 = getValue(NODE_KEY.VISITING_TEAM_IMAGE);
		// INVISIBLE rather than GONE keeps the image's space, so the layout does not shift when a
		// team has no image.
		if(Strings.isEmpty(imageUrl1)) {
			team1ImageView.setVisibility(View.INVISIBLE);
		} else {
			Images.loadCmsImage(context, team1ImageView, imageUrl1, null, false, true);
		}
		if(Strings.isEmpty(imageUrl2)) {
			team2ImageView.setVisibility(View.INVISIBLE);
		} else {
			Images.loadCmsImage(context, team2ImageView, imageUrl2, null, false, true);
		}
		
		team1ScoreTextView.setText(getTeamScore(1));
		team2ScoreTextView.setText(getTeamScore(2));
		
		String periodText = "";
		boolean isNow = isOngoingGame();
		String[] home = new String[0];
		if(Strings.isEmpty(getValue(NODE_KEY.HOME_PERIODS))) {
			home = new String[0];
		} else {
			home = getValue(NODE_KEY.HOME_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
		}
		String[] visitor = new String[0];
		if(Strings.isEmpty(getValue(NODE_KEY.VISITING_PERIODS))) {
			visitor = new String[0];
		} else {
			visitor = getValue(NODE_KEY.VISITING_PERIODS).split(Pattern.quote(GAME_PERIOD_DELIMITER));
		}
		// During a game the label is the ordinal of the longer period list; home "1|0|2" and
		// visiting "0|1" give Strings.ordinal(3). A finished game shows the final label, and an
		// upcoming one hides the label but keeps its space.
		int maxPeriodsDisplayed = Math.max(home.length, visitor.length);
		if(isNow) {
			periodText = Strings.ordinal(maxPeriodsDisplayed);
			gamePeriodTextView.setText(periodText);
		} else if(isPastGame()) {
			gamePeriodTextView.setText(R.string.sports_final_label);
		} else {
			gamePeriodTextView.setVisibility(View.INVISIBLE);
		}
	}
	

	/**
	 * Team 1 reads the home values; any other number reads the visiting values. Returns "0" when
	 * there is neither a direct score nor any period data.
	 */
	protected String getTeamScore(int teamNumber) {
		String direct = null;
		if(teamNumber == 1) {
			direct = getValue(NODE_KEY.HOME_SCORE);
		} else {
			direct = getValue(NODE_KEY.VISITING_SCORE);
		}
		if(Strings.isNotEmpty(direct)) {
			return direct;
		} else {
			String innings;
			if(teamNumber == 1) {
				innings = getValue(NODE_KEY.HOME_PERIODS);
			} else {
				innings = getValue(NODE_KEY.VISITING_PERIODS);
			}
			if(Strings.isEmpty(innings)) {
				return "0";
			} else {
				String[] runs = innings.split(Pattern.quote(GAME_PERIOD_DELIMITER));
				int sum = 0;
				for(String run : runs) {
					// A blank or non-numeric entry counts as 0. For example, "1|0|2" returns "3".
					sum += getPeriodRuns(run); 
				}
				return String.valueOf(sum);
			}
		}
	}

	/**
	 * Integer.valueOf throws NumberFormatException for null, blank, spaced or non-numeric text,
	 * and each of these counts as 0 runs.
	 */
	private static int getPeriodRuns(String run) {
		try {
			return Integer.valueOf(run);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * These overloads pass null colors, which match neither the String nor the Integer branch, so
	 * the cell keeps the default text color and gets no shadow.
	 */
	private void createOverviewCell(Context context, String title, TableRow row, TableRow.LayoutParams params){
		createOverviewCell(context, title, row, params, null, null, false);
	}
	private void createOverviewCell(Context context, String title, TableRow row, TableRow.LayoutParams params,	boolean isTotalColumn)
	{
		createOverviewCell(context, title, row, params, null, null, isTotalColumn);
	}
	
	private void createOverviewCell(Context context, String title, TableRow row, TableRow.LayoutParams params, Object textColor, Object shadowColor)
	{
		createOverviewCell(context, title, row, params, textColor, shadowColor, false);
	}
	
	private void createOverviewCell(Context context, String title, TableRow row, TableRow.LayoutParams params, Object textColor,
			Object shadowColor, boolean isTotalColumn) {
		TextView textView = new TextView(context);
		textView.setText(title);
		// A color string without a leading "#" has one added, so "FF0000" becomes "#FF0000";
		// Color.parseColor throws IllegalArgumentException for text it cannot parse. Bold for the
		// total column is applied only on this String-color path, not when the color is an
		// Integer.
		if(textColor instanceof String) {
			String textColorString = (String)textColor;
			if(Strings.isNotEmpty(textColorString)) {
				textView.setTextColor(Color.parseColor(textColorString.startsWith("#") ? textColorString : (("#")+textColor)));
				if(isTotalColumn) {
					textView.setTypeface(Typeface.DEFAULT_BOLD);
				}
			}
		} else if(textColor instanceof Integer) {
			textView.setTextColor(((Integer)textColor).intValue());
		}
		if(shadowColor instanceof String) {
			String shadowColorString = (String)shadowColor;
			if(Strings.isNotEmpty(shadowColorString)) {
				// Shadow uses radius 2, offset 2 pixels left and 2 down.
				textView.setShadowLayer(2, -2, 2, Color.parseColor(shadowColorString.startsWith("#") ? shadowColorString : (("#")+shadowColor)));
			}
		} else if(shadowColor instanceof Integer) {
			textView.setShadowLayer(2, -2, 2, (Integer)shadowColor);
		}
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(5, 5, 0, 5);
		textView.setLayoutParams(params);
		
		row.addView(textView);
	}
	/**
	 * A centered 20dp square image inside a weighted cell; the image load is started after the
	 * cell is already in the row.
	 */
	private void createOverviewCellWithImage(Context context, String imageURL, TableRow row, TableRow.LayoutParams params) {
		//Create a layout
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);
		
		//Create and add image view
		ImageView image = new ImageView(context);
		image.setLayoutParams(new LinearLayout.LayoutParams(UI.convertDpToPixel(context, 20), UI.convertDpToPixel(context, 20)));
		layout.addView(image);
		
		row.addView(layout);
		
		Images.loadCmsImage(context, image, imageURL, null, false, true);
	}
	
	/**
	 * Draws a vertical rule, its size set by the params given (1dp wide and full row height in
	 * this class), in the main app color.
	 */
	protected void addVrCell(Context context, TableRow row, TableRow.LayoutParams params)
	{
		LinearLayout vr = new LinearLayout(context);
		vr.setLayoutParams(params);
		vr.setBackgroundColor(UI.getMainAppColor());
		row.addView(vr);
		
	}

	/**
	 * Refills the team fields first, so it returns a non-null team for 1 or 2 even after
	 * populateViewGroupWithGameInfo cleared them; any other number returns null.
	 */
	public TeamNode getTeamNode(int teamNumber) {
		populateRelatedNodes();
		if(teamNumber == 1) {
			return team1;
		} else if(teamNumber == 2) {
			return team2;
		}
		return null;
	}
	
	/**
	 * True only when both times parse, start is strictly before now and now strictly before end,
	 * and neither a winner nor a home score is set; a recorded score therefore marks the game as
	 * not ongoing even inside its time window.
	 */
	public boolean isOngoingGame()
	{
		boolean isNow = false;
		
		Date startDate = Dates.getDateFromDateTime(getValue(NODE_KEY.ONE_TIME_START));
		Date endDate = Dates.getDateFromDateTime(getValue(NODE_KEY.ONE_TIME_END));
		Date nowDate = new Date(System.currentTimeMillis());
		
		if(startDate != null && endDate != null) {
			if(startDate.before(nowDate) && nowDate.before(endDate))
			{
				if(Strings.isEmpty(getValue(NODE_KEY.WINNER)) && Strings.isEmpty(getValue(NODE_KEY.HOME_SCORE)))
				{
					isNow = true;
				}
			}
		}

		return isNow;
	}
	
	/**
	 * Only a parsed end time strictly before now counts as past; an end equal to now or later is
	 * not past. A missing or unparseable end time returns true.
	 */
	public boolean isPastGame()
	{
		boolean isPast = true;
		Date endDate = Dates.getDateFromDateTime(getValue(NODE_KEY.ONE_TIME_END));
		
		Date nowDate = new Date(System.currentTimeMillis());
		
		if(endDate == null)
		{
			//A game without an end time counts as a past game.
			isPast = true;
		}
		else
		{
			if(nowDate.after(endDate))
			{
				isPast = true;
			}
			else
			{
				isPast = false;
			}
		}
		
		return isPast;
	}
	
	@Override
	public boolean requiresItsOwnRowInListviews() {
		return true;
	}
}
