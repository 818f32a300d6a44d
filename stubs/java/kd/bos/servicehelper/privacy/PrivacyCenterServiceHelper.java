// Stand-in of the platform's privacy service: whether a field has a masking rule, and its masked
// value (the middle half of the text replaced by "*"; plain text under PLAINTEXT).
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;

public class PrivacyCenterServiceHelper {

    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene, DynamicObject data) {
        return PrivacyCenterUtils.getDesensitizeStrategy(property, scene, data) != null;
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
                                             DynamicObject data, Object value) {
        if (value == null || "PLAINTEXT".equals(PrivacyCenterUtils.getDesensitizeStrategy(property, scene, data))) {
            return value;
        }
        // The language is ignored and every strategy masks alike, unlike the platform.
        String text = String.valueOf(value);
        int keep = text.length() / 4;
        StringBuilder masked = new StringBuilder(text.substring(0, keep));
        for (int i = keep; i < text.length() - keep; i++) {
            masked.append('*');
        }
        return masked.append(text.substring(text.length() - keep)).toString();
    }
}
