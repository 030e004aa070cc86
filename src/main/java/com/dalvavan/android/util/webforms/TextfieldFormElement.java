/*
 * Shows a one-line text input filled with the field's value. getView sets widgetViewId, and
 * getValue and isValidInput use it to find the input again inside the wrapper.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

/**
 * A one-line text field; its value is the text typed.
 */
public class TextfieldFormElement extends FormElement {

    public TextfieldFormElement(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public View getView(Context context, View.OnClickListener onInputViewClickListener) {
        View parentView = inflateWrapper(context);
        // Takes the wrapper's themed context, so the input uses the wrapper's styling.
        context = parentView.getContext();
        EditText editText = UI.getEditText(context);
        widgetViewId = UI.generateViewId();
        editText.setId(widgetViewId);
        editText.setText(value);
        ((ViewGroup) parentView.findViewById(R.id.inputwrapper)).addView(editText);
        return parentView;
    }

    @Override
    public boolean isValidInput(View wrapperView) {
        // Text of only spaces counts as empty, so a required field with "   " is invalid.
        return checkRequired(wrapperView, Strings.isEmpty(getValue(wrapperView).trim()));
    }

    @Override
    public String getValue(View wrapperView) {
        EditText editText = wrapperView.findViewById(widgetViewId);
        // Falls back to the value from the JSON when the input is not inside wrapperView.
        return editText == null ? value : editText.getText().toString();
    }
}
