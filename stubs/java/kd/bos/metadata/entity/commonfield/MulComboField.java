// Stand-in of the platform's designer multi-select combo field.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
