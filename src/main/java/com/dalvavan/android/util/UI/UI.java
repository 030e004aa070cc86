/*
 * Static helpers for building and styling Android views at runtime. A color string read from
 * preferences is parsed into an ARGB int. That app color then backs action-bar drawables, and the
 * other color helpers derive lighter or darker shades, including a checked-state color list.
 * Screen-size helpers read display metrics from an Activity and fall back to fixed numbers when
 * the context is null. Widget factories create common views with preset layout params, taking
 * padding as a dimension resource id. The only shared state is an atomic counter used to generate
 * view ids on platforms older than API 17.
 */
package com.dalvavan.android.util.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;

import java.util.concurrent.atomic.AtomicInteger;

public class UI {
    /**
     * Next id handed out by generateViewId on pre-API-17 devices; it starts at 1 and is shared
     * across threads, hence the atomic type.
     */
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);


    public static void setClickableAnimation(Context ctx, View view){
        // Resolves the theme's selectableItemBackground to a drawable resource. If the theme lacks
        // it, getResourceId yields 0 and setBackgroundResource(0) clears the background.
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        TypedArray ta = ctx.obtainStyledAttributes(attrs);
        view.setBackgroundResource(ta.getResourceId(0, 0));
        // The TypedArray must be recycled after reading so the framework can reuse it.
        ta.recycle();
    }

    /**
     * Find the first parent view (which is an instance of the View class) with
     * the specified id, above the specified view.
     *
     * @param   view    the view to use as start point.
     * @param   id      the id to search.
     * @param   depth   recursion depth.
     *
     * @return  View    the first view found, or null
     */
    public static View findInParents(View view, int id, int depth){
        // The depth argument caps how many ancestors are checked: 0 returns null at once and 1
        // checks only the direct parent. A negative depth never reaches 0, so the walk runs until
        // the root.
        if (depth==0) {
            return null;
        }

        ViewParent parent = view.getParent();
        if (parent == null) {
            return null;
        }

        // The topmost parent of a view hierarchy is not a View, so the walk ends there without a
        // match.
        if (!(parent instanceof View)) {
            return null;
        }

        View parentView = (View) parent;

        if (parentView.getId()==id){
            return parentView;
        }

        return findInParents(parentView, id, depth-1);
    }

    public static ColorDrawable getActionBarColorDrawable(){
        // A new drawable is built on every call from the current preference value.
        return new ColorDrawable(getMainAppColor());
    }

    public static ColorStateList getColorStateListFromColor(final int color){
        final int LIGHT_AMOUNT = 7;
        // With LIGHT_AMOUNT 7 the checked color is mixed 70% toward white. For example, red 100
        // becomes 100*0.3 + 0.7*255 = 208.5, truncated to 208.
        final int lighterColor = lightenColor(color, (float)LIGHT_AMOUNT/10);
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}  // checked
                },
                new int[]{
                        color,
                        lighterColor
                }
        );
    }

    public static int getMainAppColor() {
        // The key is the config entry's name. An empty or missing value falls back to dark gray,
        // but a malformed length yields 0, which is fully transparent black.
        final String mainAppColorStr = Prefs.getString(ConfigDumpService.CMS_CONFIG.APP_COLOR.beNm());
        return getColorIntFromString(mainAppColorStr, Color.DKGRAY);
    }

    public static int getColorIntFromString(String colorString, Integer defaultColor) {

        // The default is only used for empty input. Any other unparseable string either returns 0
        // or lets Integer.decode throw NumberFormatException.
        if (Strings.isEmpty(colorString)) return defaultColor;

        if (colorString.startsWith("#")) {
            colorString = colorString.substring(1);
        } else if (colorString.startsWith("0x")) {
            colorString = colorString.substring(2);
        }

        //8 len (AARRGGBB)
        //6 len (RRGGBB)
        //3 len (RGB)
        int color = 0;
        // Each channel is re-prefixed with "#" so Integer.decode reads it as hex. For example,
        // "80FF0000" gives alpha 128, red 255, green 0 and blue 0.
        if (colorString.length() == 8 ) {
            final String a = "#" + colorString.substring(0, 2);
            final String r = "#" + colorString.substring(2, 4);
            final String g = "#" + colorString.substring(4, 6);
            final String b = "#" + colorString.substring(6, 8);
            color = Color.argb(Integer.decode(a), Integer.decode(r), Integer.decode(g), Integer.decode(b));
        } else if (colorString.length() == 6 ) {
            final String r = "#" + colorString.substring(0, 2);
            final String g = "#" + colorString.substring(2, 4);
            final String b = "#" + colorString.substring(4, 6);
            color = Color.argb(0xff, Integer.decode(r), Integer.decode(g), Integer.decode(b));
        } else if (colorString.length() == 3 ) {
            // each shorthand digit is doubled (e.g. "F" -> "FF")
            final String r = "#" + colorString.substring(0, 1) + colorString.substring(0, 1);
            // For example, "F0A" expands to FF, 00 and AA, with opaque alpha.
            final String g = "#" + colorString.substring(1, 2) + colorString.substring(1, 2);
            final String b = "#" + colorString.substring(2, 3) + colorString.substring(2, 3);
            color = Color.argb(0xff, Integer.decode(r), Integer.decode(g), Integer.decode(b));
        }
        // Lengths other than 8, 6 or 3 leave color at 0.
        return color;
    }


    private static int lightenColor(int color, float amount) {
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        final int alpha = Color.alpha(color);
        // Each channel is linearly blended toward 255 by amount, so the formula equals
        // channel*(1-amount) + amount*255. Amount 0 returns the color unchanged and amount 1
        // returns white; alpha is kept.
        final float multiplyFactor = 1f - amount;
        int newr = (int)(((red * multiplyFactor)/255 + amount)*255);
        int newg = (int)(((green * multiplyFactor)/255 + amount)*255);
        int newb = (int)(((blue * multiplyFactor)/255 + amount)*255);

        return Color.argb(alpha,newr, newg, newb);
    }

    public static int darkenColor(final int color, final float amount){
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value (brightness) is scaled, so hue and saturation are kept. For example,
        // amount 0.8 turns a value of 1.0 into 0.8.
        hsv[2] *= amount;
        return Color.HSVToColor(hsv);
    }

    public static int getScreenHeight(Context context){
        // A null context gets a fixed height of 1200 instead of a measurement.
        if (context==null) return 1200;
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getScreenHeightWithActionBar(Context context){
        int actBarHeight = 120;
        // The context must be an AppCompatActivity; a null context casts to null and keeps 120. In
        // that case the result is 1200 - 120 = 1080.
        final AppCompatActivity acty = (AppCompatActivity) context;
        if (acty!=null){
            final View toolBar = acty.findViewById(R.id.toolbar);
            // getHeight reports the toolbar's laid-out height, so before the first layout pass it
            // is 0.
            actBarHeight = toolBar.getHeight();
        }
        int h = getScreenHeight(context);
        return h - actBarHeight;
    }

    public static int getScreenWidth(Context context){
        if (context==null) return 600;
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenWidthWithPadding(Context context,int num){
        // The padding dimension is truncated to int before multiplying. For example, width 1080,
        // padding 16.5px and num 2 give 1080 - 32 = 1048.
        return getScreenWidth(context) - (num*(int)context.getResources().getDimension(R.dimen.activity_padding));
    }

    public static boolean isPortrait(Context context){
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    public static int convertDpToPixel(Context ctx, int dp){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 15dp at density
        // 1.5 is 22.5 + 0.5, giving 23.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static int convertDpToPixel(Context ctx, float dp){
        // The dp value is truncated first, so 1.9dp is converted as 1dp.
        return convertDpToPixel(ctx, (int)dp);
    }

    public static int getPixelsFromResource(Context ctx, int resource){
        float px;
        try {
            px = ctx.getResources().getDimension(resource);
        } catch (Exception e){
            px = 0;
        }
        return (int) px;
    }

    public static int generateViewId() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // Compare-and-set loop: if another thread changed the counter between the get and the
            // set, it retries with the fresh value. The value returned is the one read before
            // incrementing.
            for (;;) {
                final int result = sNextGeneratedId.get();
                // keep generated IDs within 0x00FFFFFF
                int newValue = result + 1;
                // Resource ids carry a nonzero top byte, so staying at or below 0x00FFFFFF keeps
                // generated ids from colliding with them.
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    public static ViewGroup.LayoutParams getLayoutParams(){
        // Matches the parent's width and wraps content height.
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout getLinearLayoutVertical(Context context){
        return getLinearLayoutVertical(context, 0);
    }

    public static LinearLayout getLinearLayout(Context context, int padding, boolean vertical){
        final LinearLayout linLay = new LinearLayout(context);
        linLay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (vertical){
            linLay.setOrientation(LinearLayout.VERTICAL);
        }else{
            linLay.setOrientation(LinearLayout.HORIZONTAL);
        }
        // The padding argument is a dimension resource id, not a pixel count. A value of 0 or less
        // skips padding, and the same value is applied to all four sides.
        if (padding > 0) {
            final int paddingPixels = (int) context.getResources().getDimension(padding);
            linLay.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        }
        return linLay;
    }

    public static LinearLayout getLinearLayoutHorizontal(Context context, int padding){
        return getLinearLayout(context, padding, false);
    }

    public static LinearLayout getLinearLayoutVertical(Context context, int padding){
        return getLinearLayout(context, padding, true);
    }

    public static ListView getListView(Context context) {
        final ListView listView = new ListView(context);
        // Fills the parent in both directions, unlike the other factories, which wrap height.
        listView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return listView;
    }

    public static TextView getTextView(Context context, int id, int alignment, int bgcolor){
        final TextView view = new TextView(context);
        // The id is a string resource id passed to setText(int), not a view id.
        view.setText(id);
        view.setTextAlignment(alignment);
        view.setBackgroundColor(bgcolor);
        // Padding is a fixed 15dp, converted to pixels for the current density.
        int padding = convertDpToPixel(context, 15);
        view.setPadding(padding,padding,padding,padding);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public static ScrollView getScrollViewWithLinearLayout(Context context, int padding) {
        final ScrollView view = new ScrollView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The inner vertical layout has no padding of its own. Any padding is applied to the
        // ScrollView around it.
        LinearLayout lin = getLinearLayoutVertical(context);
        view.addView(lin);
        if (padding > 0) {
            final int paddingPixels = (int) context.getResources().getDimension(padding);
            view.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        }
        return view;
    }

    public static EditText getEditText(Context context) {
        final EditText view = new EditText(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public static RadioButton getRadioButton(Context context, String value, String tag) {
        final RadioButton rb = new RadioButton(context);
        rb.setText(value);
        // The tag carries the caller's identifier for this option alongside the displayed text.
        rb.setTag(tag);
        rb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rb;
    }

    public static CheckBox getCheckBox(Context context, String value, String tag) {
        final CheckBox cb = new CheckBox(context);
        cb.setText(value);
        cb.setTag(tag);
        cb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return cb;
    }

    public static RadioGroup getRadioGroup(Context context) {
        final RadioGroup rg = new RadioGroup(context);
        rg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rg;
    }

    public static void warnIfOnUiThread() {
        // ste[0] is this method, so ste[1] names the caller that is reported.
        StackTraceElement[] ste = new Throwable().getStackTrace();
        // The main thread is detected by its name, compared case-insensitively. When it matches,
        // the message is logged and a RuntimeException is thrown, so the calling method is
        // aborted.
        if (Thread.currentThread().getName().equalsIgnoreCase("main"))
        {
            L.p("Warning! Running method " + ste[1] + " on main thread!");
            throw new RuntimeException("Running method " + ste[1] +" on the main thread!");
        }
    }
}
