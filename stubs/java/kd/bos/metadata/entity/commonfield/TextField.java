// Stand-in of the platform's designer text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
