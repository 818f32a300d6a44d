// Stand-in of the platform's designer icon field.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field {
}
