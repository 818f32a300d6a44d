// Stand-in of the platform's proxy of the client view: the view state of a control.
package kd.bos.form;

public interface IClientViewProxy {

    Object getViewState(String key);
}
