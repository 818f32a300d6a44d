// Stand-in of the platform's multi-select combo property: the value is ",a,b," text.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
