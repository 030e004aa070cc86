/*
 * Checks how Reflection turns names into instances: fragments and nodes from a display name or
 * type, falling back to BaseFragment and Node, and webform elements from a field type, with null
 * for an unknown type. Each test first calls Host.resetStatics with the application.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvavan.android.Host;
import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.fragment.LoyaltyCardFragment;
import com.dalvavan.android.fragment.SearchFragment;
import com.dalvavan.android.fragment.WebformMapFragment;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.GameNode;
import com.dalvavan.android.node.LoyaltyCardNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.TeamNode;
import com.dalvavan.android.util.webforms.SelectFormElement;
import com.dalvavan.android.util.webforms.TextfieldFormElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    @Before
    public void setUp() {
        Host.resetStatics(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fragmentsAreFoundByTheNamingRuleAndFallBackToBaseFragment() {
        // "SEARCH" and "Search" give the same class, so case does not matter; "Webform Map" gives
        // WebformMapFragment, so the words are joined into one class name.
        assertEquals(SearchFragment.class, Reflection.getFragment("SEARCH").getClass());
        assertEquals(SearchFragment.class, Reflection.getFragment("Search").getClass());
        assertEquals(WebformMapFragment.class, Reflection.getFragment("Webform Map").getClass());
        assertEquals(LoyaltyCardFragment.class, Reflection.getFragment("Loyalty Card").getClass());
        // A null name and a name with no matching class both give a plain BaseFragment rather than
        // null or an exception.
        assertEquals(BaseFragment.class, Reflection.getFragment(null).getClass());
        assertEquals(BaseFragment.class, Reflection.getFragment("Custom Page").getClass());
        // A class that exists but is no fragment.
        assertEquals(BaseFragment.class, Reflection.getFragment("Base Activity").getClass());
    }

    @Test
    public void nodesAreBuiltByTheirTypeAndFallBackToNode() {
        HashMap<String, String> data = new HashMap<>();
        data.put("nid", "12");
        data.put("type", "team");
        // With the map as first argument, the type is read from its "type" key, "team" here.
        assertEquals(TeamNode.class, Reflection.getNode(data, data).getClass());
        // The built node keeps the map's values, so NODE_ID reads back "12".
        assertEquals("12", Reflection.getNode(data, data).getValue(com.dalvavan.android.node.NodeKeys.NODE_KEY.NODE_ID));
        assertEquals(GameNode.class, Reflection.getNode("game", data).getClass());
        assertEquals(LoyaltyCardNode.class, Reflection.getNode("Loyalty Card", data).getClass());
        assertEquals(CategoryNode.class, Reflection.getNode("category", data).getClass());
        assertEquals(Node.class, Reflection.getNode("Custom Page", data).getClass());
        // The cast picks the String overload; a null type gives a plain Node.
        assertEquals(Node.class, Reflection.getNode((String) null, data).getClass());
    }

    @Test
    public void formElementsAreBuiltForKnownFieldTypesOnly() throws Exception {
        JSONObject field = new JSONObject("{name:'Name',type:'textfield',weight:'1',form_key:'name',required:'1',value:''}");
        assertEquals(TextfieldFormElement.class, Reflection.getFormElement("textfield", field).getClass());
        // The same field, whose own "type" is textfield, gives a SelectFormElement here, so the
        // class follows the first argument, not the field's type.
        assertEquals(SelectFormElement.class, Reflection.getFormElement("select", field).getClass());
        // Unlike fragments and nodes, an unknown field type gives null, not a base element.
        assertNull(Reflection.getFormElement("markup", field));
    }
}
