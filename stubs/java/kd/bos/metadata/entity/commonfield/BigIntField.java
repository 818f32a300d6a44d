// Stand-in of the platform's designer big-integer field.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
}
