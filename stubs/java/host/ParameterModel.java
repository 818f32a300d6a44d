// Host: the model of a parameter page: whose parameters it shows comes from the page's custom
// parameters, and it starts with the values saved for them.
package host;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.form.FormShowParameter;
import kd.bos.param.ParameterReader;

public class ParameterModel extends Model implements IParameterModel {

    private final FormShowParameter parameter;

    ParameterModel(Page page, MainEntityType type) {
        super(page, type);
        this.parameter = page.getFormShowParameter();
        String saved = ParameterReader.loadSystemParameter(getParamCloudId(), getParamAppId(), getViewType(),
            getOrgId(), getAcctBookId());
        if (saved != null) {
            JSON.parseObject(saved).forEach((name, value) -> {
                if (type.getProperties().containsKey(name)) {
                    getDataEntity().set(name, value);
                }
            });
        }
    }

    @Override
    public String getParamCloudId() {
        return parameter.getCustomParam("paramcloudid");
    }

    @Override
    public String getParamAppId() {
        return parameter.getCustomParam("paramappid");
    }

    @Override
    public String getViewType() {
        return parameter.getCustomParam("viewtype");
    }

    @Override
    public Long getOrgId() {
        return number("orgid");
    }

    @Override
    public long getAcctBookId() {
        return number("acctbookid");
    }

    private Long number(String key) {
        Map<String, Object> params = parameter.getCustomParams();
        return params.get(key) == null ? 0L : ((Number) params.get(key)).longValue();
    }
}
