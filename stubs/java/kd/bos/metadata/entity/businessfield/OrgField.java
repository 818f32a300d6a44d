// Stand-in of the platform's designer organization field.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
