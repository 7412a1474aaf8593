package com.bratelor.anandaR.rest;

import com.bratelor.anandaR.helper.JsonHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a root model whose public <name>List fields are filled from maps in a JSON-parsed base
 * object. modelBase is kept so that complete() and getObject() can look items up by key.
 */
public class ModelBuilder {
    Object modelBase;

    /**
     * Every public field of modelClass must end in "List". The base class must also have a public
     * Map field named by the part before it, or substring/getField throws. For example,
     * workitemList reads base field workitem. List order follows the map's iteration order.
     */
    private <T> T doBuild(String document, Class<?> modelBaseClass, Class<T> modelClass) throws Exception {
        //Creating root object (modelClass)
        T model = modelClass.newInstance();

        //Creating object model base
        modelBase = JsonHelper.getObjectMapper().readValue(document, modelBaseClass);

        //for each list of items in root object
        for(Field f:modelClass.getFields()){
            String fname = f.getName();
            //Lets find coresponding public field of model base first of all. it is <name> of list
            Field modelBaseField = modelBase.getClass().getField(fname.substring(0, fname.lastIndexOf("List")));
            //get a map of String (keys) and items (values)
           Map<String, Object>map = (Map)modelBaseField.get(modelBase);
            //creating a list
            List<Object> list = new ArrayList<>();
            for (Object value : map.values()) {
                //filling up child fields of value
                complete(value);
                list.add(value);
            }
            //fill root model's field with a list.
            f.set(model, list);
        }
        return model;
    }

    //calls constructor. As a first argument takes json document as a string, then document base model class and generic model class
    public static <T> T build(String document, Class<?> modelBaseClass, Class<T> model) throws Exception{
        ModelBuilder builder = new ModelBuilder();
        return builder.doBuild(document, modelBaseClass, model);
    }

    /**
     * Throws NoSuchFieldException if the base class has no public field named name. Returns null
     * when the id is not a key in that map.
     */
    public Object getObject(String workitemId, String name) throws Exception {
        //From a map of <name> we take an item by it's identifier
        Field modelBaseField = modelBase.getClass().getField(name);
        Map<String, Object>map = (Map)modelBaseField.get(modelBase);
        Object item = map.get(workitemId);
        return item;
    }

    /**
     * Resolves references recursively. A String field statusIdentifier holding "7" sets field
     * status to the entry under key "7" in the matching base map.
     */
    public void complete(Object item) throws Exception {
        //For each object public field of our item (f.e. Workitem)
        for (Field f : item.getClass().getFields()) {
            if (f.getType() == String.class && f.getName().endsWith("Identifier")) {
                //if this field is String and named ,*Identifier" we can find an object in object base by key of this string
                Object id = f.get(item);
                if (id != null) {
                    // 10 is the length of "Identifier", so statusIdentifier gives the field name
                    // status.
                    String identifier = f.get(item).toString();
                    //Getting a name of an item by removing "Identifier" part from a name of identifier (f.e. statusIdentifier pointd on status)
                    String name = f.getName().substring(0, f.getName().length() - 10);
                    //find field that points to an real object and take a name of object from this field's type
                    String camelCaseName = item.getClass().getField(name).getType().getSimpleName();
                    // The base map is chosen by the field's type, not its name. A field status of
                    // type WorkStatus reads base field workStatus.
                    StringBuilder nameWithLowerFirstLetter = new StringBuilder(camelCaseName.length());
                    nameWithLowerFirstLetter.append(camelCaseName);
                    nameWithLowerFirstLetter.setCharAt(0, Character.toLowerCase(nameWithLowerFirstLetter.charAt(0)));
                    Object obj = getObject(identifier, nameWithLowerFirstLetter.toString());
                    item.getClass().getField(name).set(item, obj);
                    // Also fills the referenced object's own identifier fields.
                    complete(obj);
                    //setting object of corresponding type into a field of an item (f.e. Workitem.status)
                }
            } else if (f.getType() == List.class && f.getName().endsWith("Identifiers")) {
                // do same with list
                List<String> identifierList = (List) f.get(item);
                if (identifierList != null) {
                    //Remove  "Identifiers" from a name of identifier list
                    String name = f.getName().substring(0, f.getName().length() - 11);
                    // 11 is the length of "Identifiers", so tagIdentifiers fills field tagList.
                    String dataListName = name + "List";
                    Field f2 = item.getClass().getField(dataListName);

                    List<Object> list = new ArrayList<>();
                    // The list is attached before it is filled, so the field is already set if a
                    // lookup below throws.
                    f2.set(item, list);

                    for (String identifier : identifierList) {
                        // Unlike the single-reference case, the map is chosen by the field name,
                        // not by the element type.
                        Object obj = getObject(identifier, name);
                        list.add(obj);
                        complete(obj);
                    }
                }
            }
        }
    }
}
