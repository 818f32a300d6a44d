// Stand-in of the platform's bill status of a shown form.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
