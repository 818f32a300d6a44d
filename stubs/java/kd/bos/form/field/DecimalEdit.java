// Stand-in of the platform's decimal edit.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
