// Stand-in of the platform's designer date field.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field {
}
