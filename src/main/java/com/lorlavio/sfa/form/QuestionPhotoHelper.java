/*
 * Builds the name of a photo collection from a data type, a project id and an optional
 * localization or product id. The name has the form type_project_id, so for example dataType 3,
 * project 7 and id 12 give "products_7_12".
 */
package com.lorlavio.sfa.form;

@SuppressWarnings("WeakerAccess")
public class QuestionPhotoHelper {
    public static String generateCollectionName(int idProject, Integer localizationOrProductId, int dataType) {
        // A null id becomes 0, giving names such as "questions_7_0".
        if (localizationOrProductId == null) localizationOrProductId = 0;

        String dataTypeName;
        switch (dataType) {
            case 1:
                dataTypeName = "questions";
                break;
            case 2:
                dataTypeName = "loc";
                break;
            case 3:
                dataTypeName = "products";
                break;
            case 4:
                dataTypeName = "gratis";
                break;
            case 5:
                dataTypeName = "pos";
                break;
            case 6:
                dataTypeName = "closed_loc";
                break;
            default:
                throw new RuntimeException("Ivalid dataType argument");
        }

        return dataTypeName + "_" + idProject + "_" + localizationOrProductId;
    }
}
