/*
 * Represents a web form node and turns its field list into FormElement objects. Besides the Cursor
 * and JSON paths handled by Node, it can be built from a parsed API map. In that case the webform
 * fields entry is rebuilt into a JSON array string and stored like any other node value. When
 * setupThisNodesVars runs, that string is parsed back, and each item becomes a FormElement chosen
 * by its type. getDetailView then sorts the elements by weight, adds their views to the given root
 * and appends a submit and cancel bar wired to the caller's listener.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.webforms.FormElement;
import com.dalvavan.android.util.webforms.SelectFormElement;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class WebformNode extends Node{

    public static final String FORM_KEY    = "form_key";

    public static final String TYPE             = "type";
    public static final String NAME             = "name";
    public static final String WEIGHT           = "weight";
    public static final String FORMKEY          = "form_key";
    public static final String REQUIRED         = "required";
    public static final String VALUE            = "value";
    public static final String SELECT           = "select";
    public static final String GMAP             = "gmap";

    /**
     * Created in setupThisNodesVars, so it is null until that has run; getDetailView sorts it in
     * place.
     */
    private ArrayList<FormElement> allFormElements;

    public WebformNode(Cursor fromCursor) {
        super(fromCursor);
    }
    public WebformNode(String json){
        super(json);
    }
    /**
     * Only keys that NodeKeys recognises are kept, null values are dropped, and every kept value
     * is stored as its toString() form. The webform fields key is matched ignoring case and gets
     * its own conversion, because its value is a list of maps rather than a scalar.
     */
    public WebformNode(HashMap<String,Object> nodeDataFromApi){
        super();
        HashMap<String,String> nodeDataAsStringsHashMap = new HashMap<>();

        Set<Entry<String, Object>> entrySet = nodeDataFromApi.entrySet();

        for(Entry<String, Object> anEntry : entrySet){
            String keyName = anEntry.getKey();
            if(NODE_KEY.WEBFORM_FIELDS.getKey().equalsIgnoreCase(keyName)){
                manuallyParseWebformField(anEntry, nodeDataAsStringsHashMap);

            }else if(NodeKeys.keyExists(keyName)){
                Object value = anEntry.getValue();
                if(value != null){
                    String valueStr = value.toString();
                    nodeDataAsStringsHashMap.put(keyName, valueStr);
                }
            }
        }
        // The values must be in nodeData before afterNodeCreated runs.
        nodeData.putAll(nodeDataAsStringsHashMap);
        afterNodeCreated();
    }

    @Override
    public void setupThisNodesVars() {
        allFormElements = new ArrayList<>();
        populateFormElements();
    }

    private void manuallyParseWebformField(Entry<String, Object> anEntry, HashMap<String, String> nodeDataAsStringsHashMap) {
        Object value = anEntry.getValue();
        // Any value that is not an ArrayList is skipped, so no webform fields entry is stored for
        // it.
        if(value instanceof ArrayList){
            // The ArrayList gets parsed into a LinkedTreeMap, so we need special code for this situation

            String webformFields = "";
            try{
                // GSON / LinkedTreeMap
                StringBuilder mySb = new StringBuilder();
                // Every item must hold name, type, weight, form_key, required and value. Calling
                // toString() on a missing one throws, the catch below swallows it and the put
                // after the loop is skipped, so nothing is stored for the whole list.
                ArrayList<LinkedTreeMap<String,Object>> bigListOfItems = (ArrayList<LinkedTreeMap<String,Object>>) value;
                for (LinkedTreeMap<String,Object> webFormChildNodeData : bigListOfItems) {

                    // webFormChildNodeData is a list of data that looks like this
                    // [type=textfield, weight=2, name=Last Name (first name only), form_key=xx_last_name, required=true, value=]

                    String name         = webFormChildNodeData.get(WebformNode.NAME).toString();
                    String type         = webFormChildNodeData.get(WebformNode.TYPE).toString();
                    String weight       = webFormChildNodeData.get(WebformNode.WEIGHT).toString();
                    String formKey      = webFormChildNodeData.get(FORMKEY).toString();
                    String required     = webFormChildNodeData.get(WebformNode.REQUIRED).toString();
                    String myValue      = webFormChildNodeData.get(WebformNode.VALUE).toString();
                    String gmap         = "";
                    String select       = "";

                    LinkedTreeMap<String,Object> selectValue = (LinkedTreeMap<String, Object>) webFormChildNodeData.get(SELECT);
                    LinkedTreeMap<String,Object> gmapValue = (LinkedTreeMap<String, Object>) webFormChildNodeData.get(GMAP);

                    // gmap and select become optional leading members of the object, each ending
                    // in a comma so the fixed members can follow. Example: a gmap with lat 1.5 and
                    // lon 2 yields "lat:1.5,lon:2,".
                    if(gmapValue != null){
                        gmap = "lat:"+ gmapValue.get("lat") + ",";
                        gmap += "lon:"+ gmapValue.get("lon");
                    }
                    if(Strings.isNotEmpty(gmap)){
                        gmap += ",";
                    }

                    // Only the items string is escaped with JSONObject.quote; the optrand and
                    // multiple values are wrapped in single quotes as they stand.
                    if(selectValue != null){
                        select = select + SelectFormElement.JSON_SELECT_ITEMS + ":" + JSONObject.quote(selectValue.get(SelectFormElement.JSON_SELECT_ITEMS).toString()) + ",";
                        select = select + SelectFormElement.JSON_SELECT_OPTRAND + ":'" + selectValue.get(SelectFormElement.JSON_SELECT_OPTRAND) + "',";
                        select = select + SelectFormElement.JSON_SELECT_MULTIPLE + ":'" + selectValue.get(SelectFormElement.JSON_SELECT_MULTIPLE) + "'";
                    }
                    if(Strings.isNotEmpty(select)){
                        select += ",";
                    }

                    // Keys are written unquoted, which the lenient org.json parser used in
                    // populateFormElements accepts. The sample item above becomes {name:"Last Name
                    // (first name
                    // only)",type:"textfield",weight:"2",form_key:"xx_last_name",required:"true",value:""}
                    // followed by a comma.
                    mySb.append("{" + // START JSON OBJECT
                                gmap + select +
                                NAME+":" + JSONObject.quote(name) + "," +
                                TYPE+":" + JSONObject.quote(type) + "," +
                                WEIGHT+":" + JSONObject.quote(weight) + "," +
                                FORMKEY+":" + JSONObject.quote(formKey) + "," +
                                REQUIRED+":" + JSONObject.quote(required) + "," +
                                VALUE+":" + JSONObject.quote(myValue) +
                    "},");  // END JSON OBJECT.
                }

                webformFields = mySb.toString();

                if(Strings.isNotEmpty(webformFields)){
                    // Drops the comma after the last object and wraps the rest in brackets; an
                    // empty list leaves an empty string.
                    webformFields = "["+ webformFields.substring(0,webformFields.length()-1) + "]";
                }
                String key = NODE_KEY.WEBFORM_FIELDS.getKey();
                nodeDataAsStringsHashMap.put(key, webformFields);
            }catch(Exception e){
            }
        }
    }

    private void populateFormElements(){
        try{
            String valueOfWebformField = getValue(NODE_KEY.WEBFORM_FIELDS, "");
            // With no stored value the default "" fails to parse, the outer catch logs it and the
            // list stays empty.
            JSONArray myJsonArray = new JSONArray(valueOfWebformField);

            for(int i=0; i<myJsonArray.length();i++){
                try{
                    // Each array item is re-serialised and parsed into the app's JSONObject; a
                    // failure here skips only that item.
                    JSONObject myJsonObject = new JSONObject(String.valueOf(myJsonArray.get(i)));

                    // Reflection.getFormElement picks the element from the type value; a null
                    // result is dropped instead of added.
                    FormElement formElement = Reflection.getFormElement(myJsonObject.get(TYPE).toString(), myJsonObject);
                    if(formElement != null){
                        allFormElements.add(formElement);
                    }
                }catch(JSONException ex){
                    L.p("JSONException1");
                }
            }
        }catch(JSONException ex){
            L.p("JSONException2");
        }
    }

    @Override
    public View getDetailView(Context myContext, Fragment fragment, ViewGroup root, OnClickListener onClickListener) {
        // The node body is placed in root first, so the form elements follow it.
        getBodyView(myContext, root, false);

        // Sorts in place by weight, which also changes the order getAllFormElements returns
        // afterwards.
        Collections.sort(allFormElements,FormElement.webformWeightComparator);

        for(FormElement f: allFormElements){
            View myView;
            // Element views are built only when the fragment itself implements OnClickListener;
            // otherwise no element is added, yet the submit and cancel bar still is.
            if(fragment instanceof OnClickListener){
                myView = f.getView(myContext, (OnClickListener) fragment);
            }else{
                myView = null;
            }
            if(myView != null){
                root.addView(myView);
            }
        }

        // With a non-null root, inflate attaches the layout to root and returns root, so the
        // lookups below search the whole root.
        final View submitCancelLayout = ViewGroup.inflate(myContext, R.layout.fragment_webform_submitcancel, root);

        // Both buttons share one listener, which has to tell them apart by view id.
        submitCancelLayout.findViewById(R.id.submit).setOnClickListener(onClickListener);
        submitCancelLayout.findViewById(R.id.cancel).setOnClickListener(onClickListener);

        return root;
    }

    public ArrayList<FormElement> getAllFormElements() {
        return allFormElements;
    }
}
