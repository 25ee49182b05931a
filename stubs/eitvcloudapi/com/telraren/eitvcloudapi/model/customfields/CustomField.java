// Replacement of the absent API client library com.telraren.eitvcloudapi: CustomField.
package com.telraren.eitvcloudapi.model.customfields;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.telraren.eitvcloudapi.model.Property;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class CustomField implements Serializable {
    public String id, field_type, parent_id, property_id, userInputValue;
    public boolean required;
    public MultiLanguageText name;
    public LinkedList<MultiValueCustomField> multi_values_list;

    /** Adds to the container one "name: value" line per field that has a value among the properties. */
    public static void buildCustomFields(Context context, List<Property> properties, CustomFieldsList fields,
            ViewGroup container, String language, int textColor) {
        container.removeAllViews();
        for (CustomField field : fields.customFieldsList) {
            for (Property property : properties) {
                if (field.id.equals(property.custom_field_id) && property.value != null && !property.value.isEmpty()) {
                    TextView line = new TextView(context);
                    line.setText(getFieldNameByLanguage(field, language) + ": " + field.displayValue(property.value, language));
                    line.setTextColor(textColor);
                    container.addView(line);
                }
            }
        }
    }

    /** A stored value as shown: choice fields keep 1-based positions ("2", or "|1||3|" for check boxes). */
    private String displayValue(String value, String language) {
        if (!"radio_button".equals(field_type) && !"combo_box".equals(field_type) && !"check_box".equals(field_type)) {
            return value;
        }
        StringBuilder text = new StringBuilder();
        for (String position : value.split("\\|")) {
            if (!position.isEmpty() && Integer.parseInt(position) <= multi_values_list.size()) {
                text.append(text.length() == 0 ? "" : ", ")
                        .append(getFieldValueByLanguage(multi_values_list.get(Integer.parseInt(position) - 1), language));
            }
        }
        return text.toString();
    }

    public static String getFieldNameByLanguage(CustomField field, String language) {
        return byLanguage(field.name, language);
    }

    public static String getFieldValueByLanguage(MultiValueCustomField value, String language) {
        return byLanguage(value.value, language);
    }

    /** The text in the language ("pt", "pt-BR", ...), else the first one given. */
    private static String byLanguage(MultiLanguageText text, String language) {
        String lang = language == null ? "" : language.toLowerCase();
        String chosen = lang.startsWith("pt") ? text.pt : lang.startsWith("es") ? text.es : lang.startsWith("de") ? text.de : text.en;
        for (String other : new String[]{chosen, text.en, text.pt, text.es, text.de}) {
            if (other != null && !other.isEmpty()) {
                return other;
            }
        }
        return "";
    }
}
