// Stand-in of the platform's property type of the same name.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
