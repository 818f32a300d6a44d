// Stand-in of the platform's designer attachment field.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field {

    public void setExtendName(String value) {
        settings.put("extendName", value);
    }
}
