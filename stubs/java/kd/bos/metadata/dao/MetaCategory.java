// Stand-in of the platform's metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
