// Stand-in of the platform's date-time property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
