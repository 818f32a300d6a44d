// Stand-in of the platform's date-time edit.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
