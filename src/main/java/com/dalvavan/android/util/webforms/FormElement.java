package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.WebformNode;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.UI.UI;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One field of a webform, built from one object of the node's webform_fields. It travels with its
 * node in Intents and Bundles, so it keeps only serializable values.
 */
public abstract class FormElement implements Serializable {

    /**
     * The warning line's tag is this prefix plus the input's view id. This keeps two elements'
     * warnings apart within one parent.
     */
    private static final String WARNING_TAG = "forminputwarning";

    /**
     * Orders elements by their numeric weight, lightest first.
     */
    public static final Comparator<FormElement> webformWeightComparator = new Comparator<FormElement>() {
        @Override
        public int compare(FormElement a, FormElement b) {
            // Equal weights compare as 0, so a stable sort keeps such elements in their given
            // order.
            return Double.compare(a.weight, b.weight);
        }
    };

    protected String label;
    protected String type;
    protected String backendName;
    protected String value;
    /**
     * Stays 0 when the weight is missing or not a number.
     */
    protected double weight = 0;
    protected boolean required;
    /**
     * Id of the view holding the input, set when the view is built.
     */
    protected int widgetViewId;
    protected int mainViewId;

    /**
     * Values arrive as text ("true", "1", "2.0"), so each is parsed leniently; a missing key gives
     * an empty or zero value.
     */
    public FormElement(JSONObject jsonObject) {
        label = jsonObject.optString(WebformNode.NAME, "");
        type = jsonObject.optString(WebformNode.TYPE, "");
        backendName = jsonObject.optString(WebformNode.FORMKEY, "");
        value = jsonObject.optString(WebformNode.VALUE, "");
        required = isTrue(jsonObject.optString(WebformNode.REQUIRED, ""));
        try {
            // Double.parseDouble ignores surrounding spaces. For example, " 5 " gives 5.0, while
            // "abc" throws and leaves weight at 0.
            weight = Double.parseDouble(jsonObject.optString(WebformNode.WEIGHT, "0").trim());
        } catch (NumberFormatException e) {
        }
    }

    /**
     * "true" (any case) or a non-zero number such as "1" or "1.0".
     */
    protected static boolean isTrue(String s) {
        // For example, "TRUE", "1" and "2.5" are true; "0", "0.0", "false", "yes" and "" are
        // false.
        s = s.trim();
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public abstract View getView(Context context, View.OnClickListener onInputViewClickListener);

    public abstract boolean isValidInput(View wrapperView);

    public abstract Object getValue(View wrapperView);

    /**
     * A required element left empty shows its warning and is invalid; otherwise the warning goes.
     */
    protected boolean checkRequired(View wrapperView, boolean empty) {
        // An empty optional element is never missing, so its warning is hidden.
        boolean missing = required && empty;
        // The message is looked up only when it will be shown.
        updateInputWarning(wrapperView, missing, missing ? wrapperView.getContext().getString(R.string.webform_input_required) : null);
        return !missing;
    }

    /**
     * Called for every click in the form; an element acts only on its own views.
     */
    public void processClick(Fragment parentFragment, View targetView) {
    }

    /**
     * Called for every result the form receives; an element acts only on its own request code.
     */
    public void updateFromIntent(View wrapperView, Context context, int requestCode, Intent data) {
    }

    public void updateFromOnRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
    }

    public String getBackendname() {
        return backendName;
    }

    /**
     * The element's wrapper (its root, with a unique id) and its label, " *" when required. Inputs
     * made in code take the wrapper's context, whose theme makes them light on the main colour.
     */
    protected View inflateWrapper(Context context) {
        View parentView = View.inflate(context, R.layout.fragment_webform_input_wrapper, null);
        // The wrapper gets a fresh id each time the view is built, so an earlier mainViewId no
        // longer names it.
        getAndSetMainViewId(parentView);
        ((TextView) parentView.findViewById(R.id.label)).setText(label + (required ? " *" : ""));
        return parentView;
    }

    /**
     * Gives the element's root view a unique id, so it can be found in the whole form.
     */
    public int getAndSetMainViewId(View mainView) {
        // A new id on every call. Ids given earlier are not reused.
        mainViewId = UI.generateViewId();
        mainView.setId(mainViewId);
        return mainViewId;
    }

    /**
     * Shows the message in a warning line right under the element's input view, or hides that
     * line. The line is made on first show and found again by its tag.
     */
    public void updateInputWarning(View wrapperView, boolean show, String message) {
        View widget = wrapperView.findViewById(widgetViewId);
        // Does nothing when the input is not under this wrapper, or has no ViewGroup parent to
        // hold the warning line.
        if (widget == null || !(widget.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) widget.getParent();
        String tag = WARNING_TAG + widgetViewId;
        TextView warning = (TextView) parent.findViewWithTag(tag);
        if (warning == null) {
            // Hiding a warning that was never made needs no view.
            if (!show) {
                return;
            }
            warning = new TextView(wrapperView.getContext());
            warning.setTag(tag);
            warning.setTextColor(0xFFFFE082);
            // Inserted right after the input, so it sits directly under it in its parent.
            parent.addView(warning, parent.indexOfChild(widget) + 1);
        }
        warning.setText(message);
        warning.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
