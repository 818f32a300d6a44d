/*
 * Edit-form logic for records that pair an uncommitted transaction with a committed one, with two
 * modes chosen by the form's open status. In add-new mode the user picks several transactions on
 * each side. Overlapping picks are rejected as soon as either list changes and again before save,
 * where any stored record for any pairing also cancels the save. After a successful save, the
 * add-new path writes one record per pairing through ChgRollbackRepository. Edit mode instead
 * checks that no other record holds the same pair and saves the single entity. Both paths then
 * notify and refresh the parent view and close this one.
 */
package kd.hr.hpfs.formplugin.cross;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.business.domain.repository.perchg.ChgRollbackRepository;
import kd.hr.hpfs.common.constants.ChgRollBackValidConstant;

/**
 * @Description 一对一单据编辑页 界面
 */
public class HpfsRollbackValidPlugin extends HRDataBaseEdit implements ChgRollBackValidConstant {

    /**
     * Header fields copied unchanged from the form onto every record generated in add-new mode.
     */
    private static final String[] ALL_FIELD_ARR = new String[]{"orgrelvalidtype", "crossstatus", "crossresult", "crossnoti", "description"};
    /**
     * Columns read back by queryDyn; callers use only the number of rows and the id of the first
     * one.
     */
    private static final String SELECT_FIELD = "id,uncommittedtrans,committedtrans,crossstatus,crossresult,crossnoti";
    private static final String BTNSAVE = "btnsave";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Add-new shows the multi-select pickers and hides the single-value fields, and any other
        // status does the reverse, so later steps read whichever pair of fields is visible.
        if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue()) {
            this.getView().setVisible(Boolean.FALSE, "uncommittedtrans", "committedtrans");
        } else {
            this.getView().setVisible(Boolean.FALSE, "muluncommitted", "mulcommitted");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "muluncommitted":
            case "mulcommitted":
                // Runs on each edit of either picker so an overlap is reported at once; the result
                // is ignored here because valid repeats the check at save time.
                validTransCross();
                break;
            default:

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case BTNSAVE:
                //保存动作前，先需要对于校验数据重复性
                valid(args);
                break;

            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Batch writing happens only after the save operation reports success, so a save cancelled
        // in valid never reaches saveBatch.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && BTNSAVE.equals(operateKey)) {
            saveBatch();
        }
    }

    /**
     * 保存前的校验
     */
    private void valid(BeforeDoOperationEventArgs args) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // In add-new mode the overlap check must pass first; then, for picks [10,20] and [30], any
        // stored record pairing 10 or 20 with 30 blocks the save.
        if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue()) {
            if (!validTransCross()) {
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection uncommittedCollection = (DynamicObjectCollection) this.getModel().getValue("muluncommitted");
            DynamicObjectCollection committedCollection = (DynamicObjectCollection) this.getModel().getValue("mulcommitted");
            List<Long> uncommittedIds = uncommittedCollection.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> committedIds = committedCollection.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
            DynamicObject[] dynArr = queryDyn(uncommittedIds, committedIds);
            if (dynArr.length != 0) {
                String errorMsg = ResManager.loadKDString("存在相同的发起人事事务和校验人事事务，请检查。", "HpfsRollbackValidPlugin_0", "hr-hpfs-formplugin");
                this.getView().showErrorNotification(errorMsg);
                args.setCancel(true);
            }
        } else {
            //修改状态下的校验
            String errorMsg = validateSingle();
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
                args.setCancel(true);
            }
        }


    }

    /**
     * 批量保存
     */
    private void saveBatch() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Add-new saves the full cross product built by formatDynList; otherwise the form's own
        // entity is saved as it stands.
        if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue()) {
            DynamicObjectCollection uncommittedCollection = (DynamicObjectCollection) this.getModel().getValue("muluncommitted");
            DynamicObjectCollection committedCollection = (DynamicObjectCollection) this.getModel().getValue("mulcommitted");
            List<DynamicObject> dynList = formatDynList(uncommittedCollection, committedCollection);
            ChgRollbackRepository.save(dynList.toArray(new DynamicObject[0]));
        } else {
            ChgRollbackRepository.save(new DynamicObject[]{this.getModel().getDataEntity()});
        }
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "CrossValidationEditPlugin_0", "hr-hpfs-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Clearing the changed flag before close keeps the freshly saved form from being treated
        // as having pending edits.
        this.getModel().setDataChanged(false);
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().invokeOperation("refresh");
        }
        this.getView().close();

    }

    /**
     * 整合记录列表
     *
     * @param uncommittedCollection 发起人事务
     * @param committedCollection   校验人事务
     * @return 最终数据列表
     */
    private List<DynamicObject> formatDynList(DynamicObjectCollection uncommittedCollection, DynamicObjectCollection committedCollection) {
        // Capacity is the product of the two sizes because one record is created per pairing: 2
        // uncommitted and 3 committed picks give 6 records.
        List<DynamicObject> dynList = new ArrayList<>(uncommittedCollection.size() * committedCollection.size());
        for (DynamicObject unCommit : uncommittedCollection) {
            for (DynamicObject commit : committedCollection) {
                DynamicObject dyn = ChgRollbackRepository.generateEmptyDynamicObject();
                dyn.set("uncommittedtrans", unCommit.getLong("fbasedataid.id"));
                dyn.set("committedtrans", commit.getLong("fbasedataid.id"));
                for (String field : ALL_FIELD_ARR) {
                    dyn.set(field, this.getModel().getValue(field));
                }
                // Each record is saved enabled, with status "C" and the current user as creator.
                // It then gets its own number from the HPFS_ROLLBACKVALID code rule, which is
                // given the already filled record.
                dyn.set("enable", "1");
                dyn.set("status", "C");
                dyn.set("creator", RequestContext.get().getCurrUserId());
                String number = CodeRuleServiceHelper.getNumber(HPFS_ROLLBACKVALID, dyn, null);
                dyn.set("number", number);
                dynList.add(dyn);
            }
        }


        return dynList;
    }

    /**
     * 根据uncommittedIds and committedIds 查询记录值
     *
     * @param uncommittedIds 发起人事务
     * @param committedIds   校验人事务
     * @return 查询记录值
     */
    private DynamicObject[] queryDyn(List<Long> uncommittedIds, List<Long> committedIds) {
        // A record matches when its uncommittedtrans is in the first list and its committedtrans
        // is in the second, so a stored record for any pairing of the two lists is found.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("uncommittedtrans", "in", uncommittedIds),
                new QFilter("committedtrans", "in", committedIds)
        };
        return ChgRollbackRepository.queryOriginalArray(SELECT_FIELD, qFilters);
    }

    /**
     * 保存前的校验 单笔处理
     *
     * @return 校验结果
     */
    private String validateSingle() {
        DynamicObject[] dyns = queryUpdDys();
        // No stored record with this pair means the edit can be saved.
        if (dyns.length == 0) {
            return "";
        }
        // Only the first match is compared; if its id differs from the record being edited, the
        // pair already belongs to another record.
        if (dyns[0].getLong("id") != (long) this.getModel().getValue("id")) {
            return ResManager.loadKDString("存在相同的发起人事事务和校验人事事务，请检查。", "HpfsRollbackValidPlugin_0", "hr-hpfs-formplugin");
        }

        return "";
    }

    /**
     * 查询本次更新数据的记录值
     */
    private DynamicObject[] queryUpdDys() {
        // Reads the single-value fields, which are the visible ones outside add-new mode.
        long unCommitId = ((DynamicObject) this.getModel().getValue("uncommittedtrans")).getLong("id");
        long commitId = ((DynamicObject) this.getModel().getValue("committedtrans")).getLong("id");
        return queryDyn(Collections.singletonList(unCommitId), Collections.singletonList(commitId));

    }

    /**
     * 校验是否有重复
     *
     * @return 校验结果
     */
    private boolean validTransCross() {
        // 获取发起人事务
        DynamicObjectCollection uncommittedCollection = (DynamicObjectCollection) this.getModel().getValue("muluncommitted");
        // An empty list on either side cannot overlap, so the check passes.
        if (uncommittedCollection.isEmpty()) {
            return true;
        }
        DynamicObjectCollection committedCollection = (DynamicObjectCollection) this.getModel().getValue("mulcommitted");
        if (committedCollection.isEmpty()) {
            return true;
        }
        List<Long> uncommittedIds = uncommittedCollection.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
        List<Long> committedIds = committedCollection.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
        // retainAll keeps only the ids chosen on both sides: [10,20] against [20,30] leaves [20],
        // so the check fails and shows an error.
        uncommittedIds.retainAll(committedIds);
        if (uncommittedIds.isEmpty()) {
            return true;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("已有发起的人事事务，请修改。", "CrossValidationEditPlugin_5", "hr-hpfs-formplugin"));
        return false;
    }


}
