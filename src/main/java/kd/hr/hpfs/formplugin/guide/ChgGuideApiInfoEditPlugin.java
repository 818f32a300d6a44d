/*
 * When the form is created, reads the "apiinfo" custom parameter passed by the opener, formats it
 * as indented JSON with ChgFormattedJsonUtils and shows the text in the codeeditap code editor.
 */
package kd.hr.hpfs.formplugin.guide;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.formplugin.util.ChgFormattedJsonUtils;

/**
 * @Description 接口信息编辑插件
 */
public class ChgGuideApiInfoEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String apiInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("apiinfo");
        CodeEdit codeEditAp = this.getView().getControl("codeeditap");
        codeEditAp.setText(ChgFormattedJsonUtils.formatPrettyJson(apiInfoStr));
    }
}
