// Stand-in of the platform's published parameter object of an app.
package kd.bos.entity.param;

public class ParamPublishObject {

    private final boolean actBookEnable;

    public ParamPublishObject(boolean actBookEnable) {
        this.actBookEnable = actBookEnable;
    }

    public boolean isActBookEnable() {
        return actBookEnable;
    }
}
