// Stand-in of the platform's text edit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
