// Stand-in of the platform's administrator types.
package kd.bos.permission.model;

public enum AdminType {
    Administrator
}
