// Stand-in of the platform's designer integer field.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
}
