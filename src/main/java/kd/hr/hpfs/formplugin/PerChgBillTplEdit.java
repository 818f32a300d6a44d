/*
 * Narrows the basedata picker lists of a personnel change bill. The constructor fills f7SelectSet
 * with eight labour-relation and position field keys. registerListener attaches this plugin as the
 * before-select listener on each of those controls that exists on the form, and on "affaction".
 * beforeF7Select then cancels a field picker until a change action is chosen, or adds the range
 * filter that ChgStrategyService gives for that action and field. For the action picker it lists
 * only enabled actions linked to this form. Both branches first ask getBusinessValue, and any
 * result other than "0" makes some of them skip their filtering.
 */
package kd.hr.hpfs.formplugin;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ChgActionService;
import kd.hr.hpfs.business.service.ChgStrategyService;

/**
 * 变动单单据界面插件
 */
public class PerChgBillTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(PerChgBillTplEdit.class);

    /**
     * Page cache key read by getBusinessValue. Any cached value other than "0" turns off the
     * filtering of the action list and of the laborreltype and laborrelstatus lists.
     */
    protected static final String BUSINESS_VALUE = "businessvalue";

    /**
     * 劳动关系类型
     */
    private static final String FIELD_LABORREL_TYPE = "laborreltype";
    /**
     * 变动前劳动关系类型
     */
    private static final String FIELD_BEFORE_LABORREL_TYPE = "beforelaborreltype";
    /**
     * 劳动关系状态
     */
    private static final String FIELD_LABORREL_STATUS = "laborrelstatus";
    /**
     * 变动前劳动关系状态
     */
    private static final String FIELD_BEFORE_LABORREL_STATUS = "beforelaborrelstatus";
    /**
     * 人员分类
     */
    private static final String FIELD_POS_TYPE = "postype";
    /**
     * 变动前人员分类
     */
    private static final String FIELD_BEFORE_POS_TYPE = "beforepostype";
    /**
     * 任职状态
     */
    private static final String FIELD_POS_STATUS = "posstatus";
    /**
     * 变动前任职状态
     */
    private static final String FIELD_BEFORE_POS_STATUS = "beforeposstatus";

    private static final String ENTRY_B_PERSON_ENTRY = "entry_b_person";

    /**
     * Entity ids that getBusinessValue always treats as new-rule pages ("1").
     */
    private static final Set<String> SHOW_NEW_PAGE_SET = Sets.newHashSet("ide_formdesigner");

    /**
     * Per-instance set of field keys whose pickers are filtered by change action. registerListener
     * and beforeF7Select both rely on it being filled in the constructor first.
     */
    private final Set<String> f7SelectSet = new HashSet<>();

    public PerChgBillTplEdit(){
        f7SelectSet.add(FIELD_LABORREL_TYPE);
        f7SelectSet.add(FIELD_BEFORE_LABORREL_TYPE);
        f7SelectSet.add(FIELD_LABORREL_STATUS);
        f7SelectSet.add(FIELD_BEFORE_LABORREL_STATUS);
        f7SelectSet.add(FIELD_POS_TYPE);
        f7SelectSet.add(FIELD_BEFORE_POS_TYPE);
        f7SelectSet.add(FIELD_POS_STATUS);
        f7SelectSet.add(FIELD_BEFORE_POS_STATUS);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);

        // Controls missing from the current layout come back null and are skipped, so one plugin
        // can serve forms that show only some of these fields.
        for(String number : f7SelectSet){
            BasedataEdit basedataEdit = this.getControl(number);
            if (!Objects.isNull(basedataEdit)) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
        BasedataEdit chgAction = this.getControl("affaction");
        if (chgAction != null) {
            chgAction.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 设置 下拉列表
     * */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control)beforeF7SelectEvent.getSource();
        String key = control.getKey();
        if(f7SelectSet.contains(key)){
            // Only these two keys depend on the bill type. The other six keys always go through
            // the action check below.
            if (HRStringUtils.equals(FIELD_LABORREL_TYPE, key) ||
                    HRStringUtils.equals(FIELD_LABORREL_STATUS, key)) {
                String billIsnewchgaction = getBusinessValue();
                if (!HRStringUtils.equals(billIsnewchgaction, "0")) {
                    String entityId = this.getView().getEntityId();
                    LOGGER.info("{} use new isnewchgaction.", entityId);
                    return;
                }
            }

            BasedataEdit focusF7 = (BasedataEdit) beforeF7SelectEvent.getSource();

            // 获取变动操作
            Long actionId = (Long)this.getModel().getValue("affaction_id");
            // A missing action reads as null and an unset one as 0. Either case cancels the picker
            // and shows a tip, so no range can be built without an action.
            if(Objects.isNull(actionId) || actionId == 0L){
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择变动操作。",
                        "PerChgBillTplEdit_0",
                        "hr-hpfs-formplugin"));
                return;
            }
            // 变动操作可选值范围
            QFilter varRange = ChgStrategyService.getInstance().queryRuleVarRangeByAction(actionId, focusF7.getKey());
            if (varRange != null) {
                beforeF7SelectEvent.addCustomQFilter(varRange);
            }
        }

        // This branch is reached only for "affaction", because that key is not in f7SelectSet.
        if (HRStringUtils.equals(control.getKey(), "affaction")) {
            // 新规则单据不在此过滤变动操作
            String billIsnewchgaction = getBusinessValue();
            if (!HRStringUtils.equals(billIsnewchgaction, "0")) {
                String entityId = this.getView().getEntityId();
                LOGGER.info("{} use new isnewchgaction.", entityId);
                return;
            }
            // 获取变动单据
            String entityName = this.getView().getFormShowParameter().getFormId();
            // 获取单据使用的变动操作
            List<Long> actionIds = ChgActionService.getInstance().getActionIdByBill(entityName);
            // Limits the list to actions registered for this form's id that are also enabled
            // ("1"). An empty id list yields a filter that matches nothing by id.
            QFilter actionFilter = new QFilter("id", "in", actionIds);
            actionFilter.and(new QFilter("enable", "=", "1"));
            beforeF7SelectEvent.addCustomQFilter(actionFilter);
        }
    }

    /**
     * Returns "1" or "0", or the cached string. It returns the empty cached value when there is no
     * view. A computed value is not written back to the cache, so it is worked out again on each
     * call.
     */
    private String getBusinessValue() {
        // 优先取页面缓存，否则按界面是否有人员分录判断
        String billIsnewchgaction = this.getPageCache().get(BUSINESS_VALUE);

        if (HRStringUtils.isEmpty(billIsnewchgaction)) {
            IFormView view = this.getView();
            if (view != null) {
                if (SHOW_NEW_PAGE_SET.contains(view.getEntityId())) {
                    LOGGER.info("PerChgBillTplEdit#setFilter parentView getEntityId:{}", view.getEntityId());
                    billIsnewchgaction = "1";
                } else {
                    // A form that has the entry_b_person entry counts as new-rule ("1"), and one
                    // without it as old-rule ("0").
                    billIsnewchgaction = view.getControl(ENTRY_B_PERSON_ENTRY) != null ? "1" : "0";
                }
            }
        }
        return billIsnewchgaction;
    }
}
