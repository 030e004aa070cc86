/*
 * Builds a choice field from "key|Label" lines and shows it as radio buttons, or as check boxes
 * when several may be chosen. The constructor parses the keys and labels, and getView gives each
 * button its key, checking the ones named in the field's value. isValidInput and getValue both
 * read the checked buttons through widgetViewId, so getView must run before they can see anything.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A choice among the items of the field's select object: radio buttons, or check boxes when
 * several may be chosen. Its value is the chosen key, or a JsonArray of keys when multiple.
 */
public class SelectFormElement extends FormElement {
    /**
     * JSON keys of the field object: the item lines and the flag that allows several choices.
     */
    public static final String JSON_SELECT_ITEMS = "items"
        , JSON_SELECT_OPTRAND = "optrand"
        , JSON_SELECT_MULTIPLE = "multiple";

    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private final boolean multiple;

    /**
     * Items come one per line as "key|Label"; a line without "|" is both key and label.
     */
    public SelectFormElement(JSONObject jsonObject) {
        super(jsonObject);
        // Uses the same lenient parse as required, so "1", "true" or "2.0" allow several choices.
        multiple = isTrue(jsonObject.optString(JSON_SELECT_MULTIPLE, ""));
        for (String line : jsonObject.optString(JSON_SELECT_ITEMS, "").split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // For the line "s|Small" the key is "s" and the label is "Small". Only the first "|"
            // splits the line, so "a|b|c" gives key "a" and label "b|c".
            int bar = line.indexOf('|');
            keys.add(bar < 0 ? line : line.substring(0, bar).trim());
            labels.add(bar < 0 ? line : line.substring(bar + 1).trim());
        }
    }

    @Override
    public View getView(Context context, View.OnClickListener onInputViewClickListener) {
        View parentView = inflateWrapper(context);
        // Buttons take the wrapper's themed context rather than the caller's.
        context = parentView.getContext();
        // A RadioGroup lets only one button be checked at a time, while a vertical layout of check
        // boxes has no such limit.
        ViewGroup group = multiple ? UI.getLinearLayoutVertical(context) : UI.getRadioGroup(context);
        widgetViewId = UI.generateViewId();
        group.setId(widgetViewId);
        // The field's value preselects its keys ("a" or "a,b").
        List<String> preselected = Arrays.asList(value.split(","));
        for (int i = 0; i < keys.size(); i++) {
            CompoundButton button = multiple
                    ? UI.getCheckBox(context, labels.get(i), keys.get(i))
                    : UI.getRadioButton(context, labels.get(i), keys.get(i));
            group.addView(button);
            button.setChecked(preselected.contains(keys.get(i)));
        }
        ((ViewGroup) parentView.findViewById(R.id.inputwrapper)).addView(group);
        return parentView;
    }

    /**
     * Collects, in display order, the tags of the checked buttons in the group. It returns an
     * empty list when the group is not inside wrapperView.
     */
    private ArrayList<String> getSelectedKeys(View wrapperView) {
        ArrayList<String> selected = new ArrayList<>();
        ViewGroup group = wrapperView.findViewById(widgetViewId);
        if (group != null) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof CompoundButton && ((CompoundButton) child).isChecked()) {
                    selected.add(child.getTag().toString());
                }
            }
        }
        return selected;
    }

    @Override
    public boolean isValidInput(View wrapperView) {
        // With nothing checked, a required field shows its warning and is invalid.
        return checkRequired(wrapperView, getSelectedKeys(wrapperView).isEmpty());
    }

    @Override
    public Object getValue(View wrapperView) {
        ArrayList<String> selected = getSelectedKeys(wrapperView);
        // A multiple choice always returns a JsonArray, which is empty when nothing is checked.
        if (multiple) {
            JsonArray array = new JsonArray();
            for (String key : selected) {
                array.add(key);
            }
            return array;
        }
        // A single choice returns the first checked key, or "" when none is checked.
        return selected.isEmpty() ? "" : selected.get(0);
    }
}
