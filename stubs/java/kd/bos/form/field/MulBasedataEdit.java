// Stand-in of the platform's multi-basedata edit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
