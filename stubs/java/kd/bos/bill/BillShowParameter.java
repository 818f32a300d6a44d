// Stand-in of the platform's parameters of a shown bill form.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
