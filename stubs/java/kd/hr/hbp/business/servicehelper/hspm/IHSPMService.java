// Stand-in of the person file service (app hspm): the detail form of a stored person file.
package kd.hr.hbp.business.servicehelper.hspm;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public class IHSPMService {

    public Map<String, Object> jumpErManFileDetail(Long ermanfileId, String listFormId) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Store.load("hspm_ermanfile", ermanfileId) != null);
        if (!(Boolean) result.get("success")) {
            result.put("errormsg", "person file " + ermanfileId + " not found");
            return result;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hspm_ermanfile");
        parameter.setPkId(ermanfileId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("listFormId", listFormId);
        result.put("data", parameter);
        return result;
    }
}
