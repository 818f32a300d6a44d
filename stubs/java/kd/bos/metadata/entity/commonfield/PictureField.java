// Stand-in of the platform's designer picture field.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field {
}
