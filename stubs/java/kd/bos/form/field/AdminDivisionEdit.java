// Stand-in of the platform's admin-division edit.
package kd.bos.form.field;

public class AdminDivisionEdit extends FieldEdit {
}
