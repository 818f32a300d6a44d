// Stand-in of the platform's user edit.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
