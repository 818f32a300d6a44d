// Stand-in of the platform's entry grid.
package kd.bos.form.control;

public class EntryGrid extends Control {
}
