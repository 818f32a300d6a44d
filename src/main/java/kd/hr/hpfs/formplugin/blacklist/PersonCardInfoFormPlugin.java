/*
 * A person card popup. It fills an image and labels from custom parameters the opener passes
 * (issysperson, emppicture, name, empnumber, gender, nation), hiding empty fields and the
 * employee-only parts for outside persons. Clicking the more-detail label or icon reads the
 * employee id from the parent form, looks up that employee's current file id, and asks a remote HR
 * service for the form to open.
 */
package kd.hr.hpfs.formplugin.blacklist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class PersonCardInfoFormPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(PersonCardInfoFormPlugin.class);

    /**
     * Keys of the more-detail container and of the two clickable controls inside it.
     */
    private static final String MORE_DETAIL_FLEX= "moredetailflex";
    private static final String MORE_DETAIL_LABEL = "moredetaillabel";
    private static final String MORE_DETAIL_VECTOR = "moredetailvector";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are registered, so clicking either the text or the icon runs the same
        // branch in click.
        this.addClickListeners(MORE_DETAIL_LABEL);
        this.addClickListeners(MORE_DETAIL_VECTOR);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // issysperson must be present as a Boolean, because it is unboxed for the label text and
        // for the hiding step at the end.
        Boolean issysperson = (Boolean) customParams.get("issysperson");
        String emppicture = (String)customParams.get("emppicture");
        // 头像
        Image pictureControl = view.getControl("emppicture");
        // The picture is set only when a full URL comes back; otherwise the control keeps its
        // default image.
        String imageFullUrl = HRImageUrlUtil.getImageFullUrl(emppicture);
        if (!HRStringUtils.isEmpty(imageFullUrl)) {
            pictureControl.setUrl(imageFullUrl);
        }
        // 名字
        Label namelabel = view.getControl("namelabel");
        if (!HRObjectUtils.isEmpty(namelabel)) {
            // String.valueOf is used, so a missing value shows as the text "null".
            namelabel.setText(String.valueOf(customParams.get("name")));
        }
        // 工号
        Label numberlabel = view.getControl("numberlabel");
        if (!HRObjectUtils.isEmpty(numberlabel)) {
            numberlabel.setText(String.valueOf(customParams.get("empnumber")));
        }
        // 是否企业人员
        Label issyslabel = view.getControl("issyslabel");
        if (!HRObjectUtils.isEmpty(issyslabel)) {
            issyslabel.setText(issysperson ? ResManager.loadKDString("企业内人员","PersonCardInfoFormPlugin_0",
                    "hr-hpfs-formplugin"):ResManager.loadKDString("外部人员","PersonCardInfoFormPlugin_1",
                    "hr-hpfs-formplugin"));
        }
        // 性别
        Label genderlabel = view.getControl("genderlabel");
        if (!HRObjectUtils.isEmpty(genderlabel)) {
            // Gender is hidden when it is empty or equals the localized "未知". The text is still
            // set even when the label is hidden.
            if (HRObjectUtils.isEmpty(customParams.get("gender")) || ResManager.loadKDString("未知","PersonCardInfoFormPlugin_2",
                    "hr-hpfs-formplugin").equals(String.valueOf(customParams.get("gender")))){
                view.setVisible(false,"genderlabel");
            }
            genderlabel.setText(String.valueOf(customParams.get("gender")));
        }
        // 民族
        Label nationlabel = view.getControl("nationlabel");
        if (!HRObjectUtils.isEmpty(nationlabel)) {
            // Nation is hidden when empty, but its text is still set.
            if (HRObjectUtils.isEmpty(customParams.get("nation"))){
                view.setVisible(false,"nationlabel");
            }
            nationlabel.setText(String.valueOf(customParams.get("nation")));
        }
        // 外部人员，隐藏工号及员工更多卡片信息
        if (!issysperson){
            view.setVisible(false,"numberlabel");
            view.setVisible(false,"employeelabel");
            view.setVisible(false,MORE_DETAIL_FLEX);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (MORE_DETAIL_LABEL.equals(key) || MORE_DETAIL_VECTOR.equals(key)){
            // The employee id comes from the parent view's data, not from this popup's custom
            // parameters.
            DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            Long ermanfileId = getErmanfileId(employeeId);
            // 0 is returned for a missing or non-positive id or when no file matches, so the jump
            // is refused with a notice.
            if (0L == ermanfileId){
                this.getView().showErrorNotification(ResManager.loadKDString("人事业务档案ID为空，请检查系统中是否存在该人员。","PersonCardInfoFormPlugin_5",
                        "hr-hpfs-formplugin"));
                return;
            }
            try {
                // The service is expected to return a map with "success", "data" and "errormsg".
                // "success" is cast to Boolean, and any exception is logged and shown as a generic
                // error.
                Map<String, Object> retMap =
                        (Map<String, Object>) HRMServiceHelper.invokeHRService("hspm",
                                "IHSPMService",
                                "jumpErManFileDetail", new Object[]{ermanfileId, "htm_erfilelist"});
                if ((Boolean) retMap.get("success")) {
                    FormShowParameter formShowParameter = (FormShowParameter) retMap.get("data");
                    // checkRightAppId is set on the returned show parameter before the form opens.
                    formShowParameter.setCustomParam("checkRightAppId", "hspm");
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showErrorNotification((String)retMap.get("errormsg"));
                }
            } catch (Exception ex) {
                LOGGER.error("jumpDetailFail",ex);
                this.getView().showErrorNotification(ResManager.loadKDString("程序异常，请联系管理员。","PersonCardInfoFormPlugin_4",
                        "hr-hpfs-formplugin"));
            }

        }
    }

    /**
     * 获取人事业务档案ID
     */
    public static Long getErmanfileId(Long employId) {
        // Matches files for the employee with filetype 1050 and iscurrentversion "1". When several
        // match, the first one's id is returned; when none match, 0.
        if (employId != null && employId > 0L) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");
            QFilter qFilter = new QFilter("employee", "=", employId);
            //加上filetype的过滤
            qFilter.and(new QFilter("filetype", "=", 1050L));
            qFilter.and(new QFilter("iscurrentversion", "=", "1"));
            DynamicObject[] ermanFiles = hrBaseServiceHelper.query(qFilter.toArray());
            if (ermanFiles.length > 0) {
                LOGGER.error("employee.to.multi.ermanId={}",ermanFiles.toString());
                return ermanFiles[0].getLong("id");
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }
}
