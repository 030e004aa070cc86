/*
 * Checks webform elements built by Reflection.getFormElement from JSON fields: their order by
 * weight, and how a required textfield validates. An element's view is first added to a
 * LinearLayout, because isValidInput and getValue take that layout, and the test finds the warning
 * and the input inside it by tag and id.
 */
package com.dalvavan.android.util.webforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Reflection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormElementTest {

    private Activity activity;

    @Before
    public void setUp() {
        Host.resetStatics(RuntimeEnvironment.getApplication());
        // A real activity is needed for the elements to build their views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The weight also names the field: weight "10" gives name "F10" and form_key "f10", which
     * getBackendname returns; items gives select fields their options.
     */
    private static FormElement field(String type, String weight, String required) throws Exception {
        return Reflection.getFormElement(type, new JSONObject("{name:'F" + weight + "',type:'" + type + "',weight:'" + weight
                + "',form_key:'f" + weight + "',required:'" + required + "',value:'',items:'a|A\\nb|B',multiple:'0',optrand:'0'}"));
    }

    @Test
    public void elementsAreOrderedByNumericWeight() throws Exception {
        List<FormElement> elements = new ArrayList<>();
        elements.add(field("textfield", "10", "0"));
        // "2.0" lands between -1 and 10, so weights compare as numbers; as text, "10" would come
        // before "2.0".
        elements.add(field("select", "2.0", "0"));
        elements.add(field("textfield", "-1", "0"));
        Collections.sort(elements, FormElement.webformWeightComparator);
        assertEquals("f-1", elements.get(0).getBackendname());
        assertEquals("f2.0", elements.get(1).getBackendname());
        assertEquals("f10", elements.get(2).getBackendname());
    }

    @Test
    public void anEmptyRequiredFieldShowsItsWarningUntilFilledIn() throws Exception {
        // Required is given as "true" here, while "0" in the next test means optional.
        FormElement element = field("textfield", "1", "true");
        LinearLayout form = new LinearLayout(activity);
        View view = element.getView(activity, null);
        form.addView(view);

        assertFalse(element.isValidInput(form));
        // The warning is tagged "forminputwarning" plus the element's widgetViewId.
        TextView warning = (TextView) form.findViewWithTag("forminputwarning" + element.widgetViewId);
        assertEquals(activity.getString(R.string.webform_input_required), warning.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());

        ((EditText) form.findViewById(element.widgetViewId)).setText("Ana");
        assertTrue(element.isValidInput(form));
        // Valid input hides the warning again, as GONE rather than INVISIBLE.
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals("Ana", element.getValue(form));
    }

    @Test
    public void anOptionalFieldMayStayEmpty() throws Exception {
        FormElement element = field("textfield", "1", "0");
        LinearLayout form = new LinearLayout(activity);
        form.addView(element.getView(activity, null));
        assertTrue(element.isValidInput(form));
    }
}
