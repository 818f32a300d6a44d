// Stand-in of the platform's designer user field.
package kd.bos.metadata.entity.businessfield;

public class UserField extends BasedataField {
}
