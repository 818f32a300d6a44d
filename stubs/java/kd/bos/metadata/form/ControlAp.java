// Stand-in of the platform's control element of a form layout.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {

    public ControlAp(JSONObject item) {
        super(item);
    }
}
