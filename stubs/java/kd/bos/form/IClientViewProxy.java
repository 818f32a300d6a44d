// Stand-in of the platform's client view proxy: the client state of a control (e.g. the selected row).
package kd.bos.form;

public interface IClientViewProxy {

    Object getViewState(String key);
}
