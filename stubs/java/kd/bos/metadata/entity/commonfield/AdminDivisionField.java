// Stand-in of the platform's designer admin-division field.
package kd.bos.metadata.entity.commonfield;

public class AdminDivisionField extends Field {
}
