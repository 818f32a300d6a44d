// Stand-in of the platform's big integer property.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
