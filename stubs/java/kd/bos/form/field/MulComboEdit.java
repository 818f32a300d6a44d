// Stand-in of the platform's multi-select combo edit.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
