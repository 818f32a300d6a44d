// Stand-in of the platform's designer date-time field.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends DateField {
}
