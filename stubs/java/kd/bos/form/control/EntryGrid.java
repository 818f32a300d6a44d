// Stand-in of the platform's entry grid control.
package kd.bos.form.control;

public class EntryGrid extends Control {
}
