// Stand-in of the platform's client view proxy: the client's view state of a control.
package kd.bos.form;

public interface IClientViewProxy {

    Object getViewState(String key);

    void setFieldProperty(String key, String property, Object value);
}
