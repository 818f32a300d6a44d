/*
 * Drives the edit form of a personnel change bill: it reacts to field changes, lookups,
 * operations, loads and imports by clearing, filling and recomputing main-bill fields and entry_
 * entry rows, and hands most data loading to PerChgNewBillUtils. beforeBindData caches the keys of
 * extension controls in the page cache, and clearMainField later reads them through getExtField so
 * extension values survive a reset. propertyChanged sends each changed field to one handler: a new
 * change action or personnel file clears entries and reloads data, end dates recompute system end
 * dates, and other entry edits mark the row as modified. A _newentry operation needs a file and an
 * action on the bill, and each new row is marked add-new and given task and three-person ids.
 * Lookups are filtered by the selected change action unless the cached business value marks old
 * data.
 */
package kd.hr.hpfs.formplugin;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.common.bean.ChgActionMappedBean;
import kd.sdk.hr.common.helper.HpfsMetaDataServiceHelper;
import kd.sdk.hr.hpfs.business.mservice.helper.HPFSNewChgHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.common.constants.PerChgNewBillTplConstants;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

/**
 * @Description 异动新单据
 */
public class PerChgNewBillTplEdit extends AbstractBillPlugIn implements PerChgNewBillTplConstants, BeforeF7SelectListener {

    // 系统日志
    private static final Log LOGGER = LogFactory.getLog(PerChgNewBillTplEdit.class);

    // 参数传递使用业务用途,0：老数据；1:新数据
    protected static final String BUSINESS_VALUE = "businessvalue";


    // 人员类型
    private static final String FIELD_LABORREL_TYPE = "laborreltype";

    // 用工关系状态
    private static final String FIELD_LABORREL_STATUS = "laborrelstatus";

    // 使用的F7
    private final Set<String> f7SelectSet = new HashSet<>();
    /**
     * Reads the form's runtime metadata, caches the keys of extension controls for later resets,
     * and shows or hides two panels depending on whether their containers hold any visible
     * control.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 处理后续需要获取标准字段所需要数据
        getModel().getDataEntityType();

        // The form id is looked up by the view's entity number, and readRuntimeMeta returns its
        // runtime metadata; any result other than FormMetadata skips every step below.
        String id = MetadataDao.getIdByNumber(getView().getEntityId(), MetaCategory.Form);
        AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        if (abstractMetadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) abstractMetadata;
            List<ControlAp<?>> items = formMetadata.getItems();

            if (CollectionUtils.isNotEmpty(items)) {
                // Only controls flagged as extensions are kept, and the set is stored as JSON
                // under extField for getExtField. If the form has no items, nothing is cached and
                // getExtField falls back to an empty set.
                Set<String> extSet = items.stream()
                        .filter(AbstractElement::isExt)
                        .map(AbstractElement::getKey).collect(Collectors.toSet());
                getView().getPageCache().put("extField", SerializationUtils.toJsonString(extSet));
            }

            // The item under this key is used only when it is a container; the n_extinfo_fields
            // panel is shown when at least one child control is not marked invisible, and hidden
            // otherwise, so an empty panel never appears.
            if (formMetadata.getItem("FNbzgJR332H0GgVACi") instanceof ContainerAp) {
                ContainerAp<Container> extinfoFieldsContainer = (ContainerAp<Container>) formMetadata.getItem("FNbzgJR332H0GgVACi");
                List<ControlAp<?>> visibleItems = extinfoFieldsContainer.getItems().stream().filter(data -> !data.isInvisible()).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(visibleItems)) {
                    getView().setVisible(true, "n_extinfo_fields");
                } else {
                    getView().setVisible(false, "n_extinfo_fields");
                }
            }
            // Same rule for the n_extinfo panel, driven by the children of the second container
            // key.
            if (formMetadata.getItem("Hfc3G2IeNkbv0Q81Sp") instanceof ContainerAp) {
                ContainerAp<Container> extinfoContainer = (ContainerAp<Container>) formMetadata.getItem("Hfc3G2IeNkbv0Q81Sp");
                List<ControlAp<?>> visibleExtItems = extinfoContainer.getItems().stream().filter(data -> !data.isInvisible()).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(visibleExtItems)) {
                    getView().setVisible(true, "n_extinfo");
                } else {
                    getView().setVisible(false, "n_extinfo");
                }
            }
        }
    }

    /**
     * Fills the lookup key set at construction, before registerListener runs, so each of these
     * three base-data controls gets this plugin as its before-F7 listener.
     */
    public PerChgNewBillTplEdit() {
        f7SelectSet.add("affaction");
        f7SelectSet.add(FIELD_LABORREL_TYPE);
        f7SelectSet.add(FIELD_LABORREL_STATUS);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A key whose control is absent from the form is skipped, so the plugin also works on bill
        // forms that lack some of these fields.
        for (String number : f7SelectSet) {
            BasedataEdit basedataEdit = this.getControl(number);
            if (Objects.nonNull(basedataEdit)) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
        // 添加当前视图人事业务档案字段监听
        BasedataEdit bErmanfileControl = this.getControl("b_ermanfile");
        // b_ermanfile is registered here and is not part of f7SelectSet; beforeF7Select still runs
        // for it but only sets the business-value parameter, because its name matches none of the
        // filter branches.
        if (Objects.nonNull(bErmanfileControl)) {
            bErmanfileControl.addBeforeF7SelectListener(this);
        }

    }


    /**
     * Routes a field change to its handler by field name; a field without its own handler goes to
     * changeDefault, which marks entry rows as modified.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // An event without change data is ignored. Every handler that reads the change set uses
        // only its first ChangeData, so a change to several rows is seen through its first row.
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // 旧值和新值一样时，不处理
        if (Objects.nonNull(changeSet[0].getNewValue()) && changeSet[0].getNewValue().equals(changeSet[0].getOldValue())) {
            return;
        }
        // Handlers are built as lambdas so only the one that matches fieldName runs; the four
        // end-date keys cover the bb_ and ba_ groups of the e and d sections on the main bill.
        Map<String, Runnable> params = Maps.newHashMapWithExpectedSize(1);
        params.put("b_ermanfile", () -> changeErManFile(changeSet));
        params.put("b_effectivedate", this::changeEffectiveDate);
        params.put("affaction", () -> changeAffaction(changeSet));
        // 主表设置系统结束日期
        params.put("bb_e_enddate", () -> mainBillSetSysEndDate(args));
        params.put("ba_e_enddate", () -> mainBillSetSysEndDate(args));

        params.put("bb_d_enddate", () -> mainBillSetSysEndDate(args));
        params.put("ba_d_enddate", () -> mainBillSetSysEndDate(args));


        // Example: a change to bb_e_enddate runs mainBillSetSysEndDate, while a change to any
        // unmapped field, such as one inside an entry_ entry, falls through to changeDefault.
        params.getOrDefault(fieldName, () -> changeDefault(args)).run();
    }

    /**
     * 主表设置系统结束日期
     *
     * @param args 监听事件参数
     */
    private void mainBillSetSysEndDate(PropertyChangedArgs args) {
        // Derives the main bill's system end date from the edited end date and the change mode of
        // its section, and writes it into the matching _sysenddate field.
        ChangeData[] changeSet = args.getChangeSet();
        // An end date that stays empty is ignored here; a cleared one clears the system end date.
        if (Objects.isNull(changeSet[0].getNewValue()) && Objects.isNull(changeSet[0].getOldValue())) {
            return;
        }
        String fieldName = args.getProperty().getName();
        // Example: bb_e_enddate maps to bb_e_sysenddate; if the bill type has no such property,
        // nothing is written.
        String sysEndDate = fieldName.replace("_enddate", "_sysenddate");
        DynamicObject mainBillDy = getModel().getDataEntity();
        if (!mainBillDy.getDynamicObjectType().getProperties().containsKey(sysEndDate)) {
            return;
        }
        // The date is read back from the data entity rather than from the change set, so it is the
        // value already stored by the change.
        Date endDate = mainBillDy.getDate(fieldName);
        // The change-mode field name comes from cutting the sysenddate key at its last underscore:
        // bb_e_sysenddate gives bb_e, then bb_e_chgtype. If that field is absent the mode stays
        // empty, and getSysEndDate treats it like any mode other than add-new.
        String chgType = sysEndDate.substring(0, sysEndDate.lastIndexOf('_')) + "_chgtype";
        String chgTypeValue = "";
        if (mainBillDy.getDynamicObjectType().getProperties().containsKey(chgType)) {
            chgTypeValue = mainBillDy.getString(chgType);
        }
        // The value is set on the entity directly rather than through the model, so the control is
        // refreshed explicitly.
        mainBillDy.set(sysEndDate, this.getSysEndDate(chgTypeValue, endDate));

        getView().updateView(sysEndDate);
    }

    /**
     * 发生业务变更时，更新变动模式为”修改“
     *
     * @param args 监听事件参数
     */
    private void changeDefault(PropertyChangedArgs args) {
        // Marks the edited entry row as modified and, for an end-date edit, recomputes that row's
        // system end date.
        String fieldName = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        int entryCurrentRowIndex = changeData.getRowIndex();
        // Only changes whose row entity type name starts with entry_ are handled. Edits to a
        // _chgtype field are left as entered and do not reset the mode.
        String entryId = changeData.getDataEntity().getDynamicObjectType().getName();
        if (!entryId.startsWith("entry_") || fieldName.endsWith("_chgtype")) {
            return;
        }
        // setChgType returns true only when the row or its _chgtype field is missing, and then
        // nothing else happens. A row in add-new or invalid mode keeps its mode but still gets its
        // system end date and a refresh.
        if (this.setChgType(entryCurrentRowIndex, entryId, ChgModeEnum.MODIFY)) {
            return;
        }
        // Only end-date edits recompute the system end date, and only on the same row.
        if (fieldName.endsWith("_enddate")) {
            this.setSysEndDate(entryCurrentRowIndex, entryId, fieldName);
        }

        // The whole entry is refreshed because the mode and the system end date were set on the
        // row entity rather than through the model.
        getView().updateView(entryId);
    }

    /**
     * 设置系统结束日期
     *
     * @param entryCurrentRowIndex 当前行index
     * @param entryId              页签
     * @param fieldName            结束日期字段
     */
    private void setSysEndDate(int entryCurrentRowIndex, String entryId, String fieldName) {
        // 设置系统结束日期
        DynamicObject entryEntityDy = getModel().getEntryRowEntity(entryId, entryCurrentRowIndex);
        // A row index with no row entity leaves the entry unchanged.
        if (Objects.isNull(entryEntityDy)) {
            return;
        }
        DataEntityPropertyCollection entryEntityProperties = entryEntityDy.getDataEntityType().getProperties();
        // The first property ending in _sysenddate is the target, and an entry without one is left
        // as it is.
        List<String> sysEndDates = entryEntityProperties.stream()
                .filter(data -> data.getName().endsWith("_sysenddate")).map(IMetadata::getName)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sysEndDates)) {
            return;
        }
        String sysEndDate = sysEndDates.get(0);
        Date endDate = entryEntityDy.getDate(fieldName);

        List<String> chgTypes = entryEntityProperties.stream()
                .filter(data -> data.getName().endsWith("_chgtype")).map(IMetadata::getName)
                .collect(Collectors.toList());

        // The value of the row's first _chgtype property decides, through getSysEndDate, whether
        // the end date is copied or shifted.
        String chgType = chgTypes.get(0);
        String chgTypeValue = entryEntityDy.getString(chgType);

        entryEntityDy.set(sysEndDate, this.getSysEndDate(chgTypeValue, endDate));
    }

    /**
     * 设置系统结束日期
     *
     * @param chgTypeValue 变动模式
     * @param endDate      结束日期
     * @return 系统结束日期
     */
    private Date getSysEndDate(String chgTypeValue, Date endDate) {
        // A missing end date gives a null system end date, which clears any earlier value.
        if (Objects.isNull(endDate)) {
            return null;
        }
        // Rows in add-new mode keep the end date as entered.
        if (ChgModeEnum.ADD_NEW.getChgMode().equals(chgTypeValue)) {
            return endDate;
        }
        // Every other mode stores the day after the end date, unless it equals the platform's
        // maximum end date, which is kept as it is so no day is added past it. Example: in modify
        // mode an end date of day N gives a system end date of day N+1.
        if (endDate.getTime() != HRBaseUtils.getMaxEndDate().getTime()) {
            return HRDateTimeUtils.addDay(endDate, 1L);
        }
        return endDate;
    }


    /**
     * 设置变动模式
     *
     * @param entryCurrentRowIndex 当前行index
     * @param entryId              页签
     * @param chgModeEnum          枚举（修改、新增）
     */
    private boolean setChgType(int entryCurrentRowIndex, String entryId, ChgModeEnum chgModeEnum) {
        // 设置变动模式为”修改“,在新增时进行调用时，将”变动模式“修改为“添加”
        DynamicObject entryEntityDy = getModel().getEntryRowEntity(entryId, entryCurrentRowIndex);
        // Returns true when the row does not exist or has no _chgtype field, which tells the
        // caller to stop. Every other path returns false, whether or not the mode was changed.
        if (Objects.isNull(entryEntityDy)) {
            return true;
        }
        DataEntityPropertyCollection entryEntityProperties = entryEntityDy.getDataEntityType().getProperties();
        List<String> chgTypes = entryEntityProperties.stream()
                .filter(data -> data.getName().endsWith("_chgtype")).map(IMetadata::getName)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(chgTypes)) {
            return true;
        }
        // Only the row's first _chgtype property is used.
        String chgType = chgTypes.get(0);
        // 变动枚举为”修改“模式时，变动模式为”新增“、”失效“模式时标记
        if(ChgModeEnum.MODIFY.equals(chgModeEnum) &&
                (ChgModeEnum.ADD_NEW.getChgMode().equals(entryEntityDy.get(chgType)) ||
                        ChgModeEnum.INVALID.getChgMode().equals(entryEntityDy.get(chgType)))){
            return false;
        }
        // The stored value is the enum's mode code, the same code compared above and in
        // getSysEndDate.
        entryEntityDy.set(chgType, chgModeEnum.getChgMode());
        return false;
    }

    /**
     * 功能描述 业务变动时，清楚当基础信息
     *
     * @param changeSet 监听事件参数
     */
    private void changeAffaction(ChangeData[] changeSet) {
        // The new action is read from the change set, and every entry_ entry is cleared first
        // whatever the new value is, including when the action is cleared.
        DynamicObject affactionNewDy = (DynamicObject) changeSet[0].getNewValue();
        DynamicObject mainBillDy = getModel().getDataEntity();
        // 清空人员变动页面
        clearEntity(mainBillDy, false);
        if (Objects.nonNull(affactionNewDy)) {
            // For an action flagged isnewchgaction, the main fields are cleared too. If the bill
            // still holds a personnel file after that, its data is loaded again for the new action
            // as a first selection with no previous file.
            if (affactionNewDy.getBoolean("isnewchgaction")) {
                // 清空基本信息内容
                clearMainField(mainBillDy);
                DynamicObject erManFileDy = mainBillDy.getDynamicObject("b_ermanfile");
                if (Objects.nonNull(erManFileDy)) {
                    this.changeErManFile(erManFileDy, null);
                }
            }
        }

    }

    /**
     * 清空人员变动页面
     *
     * @param mainBillDy     主表
     * @param clearMainField 是否清空基础信息
     */
    private void clearEntity(DynamicObject mainBillDy, boolean clearMainField) {
        // 清空人员变动页面
        DataEntityPropertyCollection properties = mainBillDy.getDataEntityType().getProperties();
        // Entry keys come from PerChgNewBillUtils.getEntryList with the entry_ prefix, and each
        // entry is emptied through the model's deleteEntryData.
        List<String> entryList = PerChgNewBillUtils.getEntryList(properties, "entry_");

        entryList.forEach(data -> getModel().deleteEntryData(data));

        // The flag lets the action handler keep the main fields, while removing the personnel file
        // clears both entries and main fields.
        if (!clearMainField) {
            return;
        }
        // 清空基本信息内容
        clearMainField(mainBillDy);
    }

    /**
     * 清空基本信息内容
     *
     * @param mainBillDy 主表
     */
    private void clearMainField(DynamicObject mainBillDy) {
        DataEntityPropertyCollection properties = mainBillDy.getDataEntityType().getProperties();
        // Targets every main-bill property starting with bb_ or ba_, plus the names in BILL_FIELDS
        // from the constants interface.
        List<String> fields = properties.stream().filter(data -> data.getName().startsWith("bb_") || data.getName().startsWith("ba_"))
                .map(IMetadata::getName).collect(Collectors.toList());
        fields.addAll(BILL_FIELDS);
        // Extension fields are skipped so values on controls added by extensions survive the
        // reset.
        Set<String> extSet = getExtField(mainBillDy);

        for (String field : fields) {
            if (extSet.contains(field)) {
                continue;
            }
            // Names from BILL_FIELDS that this bill type lacks are skipped, so only declared
            // properties are set.
            if (!properties.containsKey(field)) {
                continue;
            }
            // The value is cleared on the entity and, when a view exists, again through the model
            // with a refresh so the control shows the empty value. Without a view, only the entity
            // changes.
            mainBillDy.set(field, null);

            if (Objects.nonNull(getView())) {
                getView().getModel().setValue(field, null);
                getView().updateView(field);
            }
        }


    }

    /**
     * 获取扩展字段
     *
     * @param mainBillDy 主表
     * @return 扩展字段
     */
    private Set<String> getExtField(DynamicObject mainBillDy) {
        // Without a view, the extension keys are read straight from the runtime metadata of the
        // bill type; with a view, they come from the extField cache filled in beforeBindData. In
        // both cases an empty set is returned when nothing is found.
        Set<String> extSet = new HashSet<>(16);
        if (Objects.isNull(this.getView())) {
            // 操作初始化
            String name = mainBillDy.getDataEntityType().getName();
            String id = MetadataDao.getIdByNumber(name, MetaCategory.Form);
            AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            if (abstractMetadata instanceof FormMetadata) {
                FormMetadata formMetadata = (FormMetadata) abstractMetadata;
                List<ControlAp<?>> items = formMetadata.getItems();

                if (CollectionUtils.isNotEmpty(items)) {
                    extSet = items.stream()
                            .filter(AbstractElement::isExt)
                            .map(AbstractElement::getKey).collect(Collectors.toSet());
                }
            }

        } else {
            String extField = getView().getPageCache().get("extField");
            if (HRStringUtils.isNotEmpty(extField)) {
                extSet = SerializationUtils.fromJsonString(extField, Set.class);
            }
        }
        return extSet;
    }

    // 选择人事业务档案时，需要判断当前已选的人员是否适用该业务范围
    private boolean ermanfileChange(DynamicObject affactionNewDy, DynamicObject mainBillDy) {
        // Returns false when no personnel file with a positive id is selected, so no check is
        // made.
        DynamicObject bErmanfileDy = mainBillDy.getDynamicObject("b_ermanfile");
        if (Objects.isNull(bErmanfileDy) || bErmanfileDy.getLong("id") <= 0) {
            return false;
        }
        // 人员id
        long ermanfileId = bErmanfileDy.getLong("id");
        // 人员
        DynamicObject ermanfileDy = HRBaseDaoFactory.getInstance("hspm_ermanfile")
                .queryOriginalOne("employee.laborreltype,employee.laborrelstatus",
                        new QFilter[]{new QFilter("id", "=", ermanfileId)});

        // 人员类型
        long laborreltypeId = ermanfileDy.getLong("employee.laborreltype");
        // 用工关系状态
        long laborrelstatusId = ermanfileDy.getLong("employee.laborrelstatus");
        // 人员类型表单
        DynamicObjectCollection mulpersonlaborreltypeDyColl = affactionNewDy.getDynamicObjectCollection("mulpersonlaborreltype");

        // Each allowed set is built from the fbasedataid_id of the action's multi-select base-data
        // rows.
        Set<Long> laborreltypeIdSet = mulpersonlaborreltypeDyColl.stream().map(mulpersonlaborreltypeDy -> mulpersonlaborreltypeDy.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());

        DynamicObjectCollection mulpersonlaborrelstatusDyColl = affactionNewDy.getDynamicObjectCollection("mulpersonlaborrelstatus");

        Set<Long> laborrelstatusIdSet = mulpersonlaborrelstatusDyColl.stream().map(mulpersonlaborrelstatusDy -> mulpersonlaborrelstatusDy.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());

        // 人员类型不在选择的范围内
        boolean laborreltypeFlag = !laborreltypeIdSet.isEmpty() && !laborreltypeIdSet.contains(laborreltypeId);

        // An empty allowed set means no restriction for that attribute; otherwise the employee's
        // value must be in it. Example: with allowed types {A, B} and employee type C the flag is
        // set, a tip is shown, and true is returned.
        boolean laborrelstatusFlag = !laborrelstatusIdSet.isEmpty() && !laborrelstatusIdSet.contains(laborrelstatusId);
        if (laborreltypeFlag || laborrelstatusFlag) {
            getView().showTipNotification(ResManager.loadKDString("已选人员变动操作不适用。",
                    "PerChgNewBillTplEdit_1", "hr-hpfs-formplugin")
            );
            return true;
        }
        return false;
    }

    // 处理后续操作，执行的默认操作
    // 人员异动，默认执行“添加”
    private void setAfterPersonChgType(DynamicObject mainBillDy) {
        // Applies the default change mode through PerChgNewBillUtils, to the entry_a_person entry
        // only.
        PerChgNewBillUtils.setChgTypeDefaultValue(mainBillDy, Collections.singletonList("entry_a_person"), getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key decides which of two checks applies. Both cancel the operation with a
        // tip rather than throwing.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject mainBillDy = this.getModel().getDataEntity();

        // Any operation whose key ends with _newentry needs both a personnel file and a change
        // action, because afterDoOperation fills the new row using them.
        if (operateKey.endsWith("_newentry")
                && (Objects.isNull(mainBillDy.get("b_ermanfile"))
                || Objects.isNull(mainBillDy.get("affaction")))) {

            getView().showTipNotification(ResManager.loadKDString("请先选择人事业务档案和变动操作。",
                    "PerChgNewBillTplEdit_2", "hr-hpfs-formplugin")
            );
            args.setCancel(true);
        }

        // perchgstatus holds comma-separated status codes. A retry is refused if any code is
        // unexecuted, in progress or success, so only bills whose codes all fall outside those
        // three can retry. Example: one success code among other codes cancels the retry.
        if (operateKey.equals("donothing_retry")) {
            String status = mainBillDy.getString("perchgstatus");
            String[] split = status.split(",");
            if (Arrays.stream(split)
                    .anyMatch(arg ->
                            HRStringUtils.equals(arg, PerChgStatusEnum.UNEXECUTED.getCode())
                                    || HRStringUtils.equals(arg, PerChgStatusEnum.PROGRESS.getCode())
                                    || HRStringUtils.equals(arg, PerChgStatusEnum.SUCCESS.getCode())
                    )) {

                getView().showTipNotification(ResManager.loadKDString("只有失败状态的单据可以重试。",
                        "PerChgNewBillTplEdit_3", "hr-hpfs-formplugin")
                );
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        // After a _newentry operation, the entry key is taken from the operation's entryId
        // parameter, and the entry's current row is treated as the new row.
        if (operateKey.endsWith("_newentry")) {
            String entryId = (String) ((NewEntry) args.getSource()).getParameter().get("entryId");
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryId);

            // The new row is marked add-new. A true result means the entry has no row or no
            // _chgtype field, and setup stops there.
            if (this.setChgType(entryCurrentRowIndex, entryId, ChgModeEnum.ADD_NEW)) {
                return;
            }

            DynamicObject mainBillDy = getModel().getDataEntity();
            // Task and three-person ids are filled next. A true result means the entry lacks one
            // of the _pid, _eid, _did or _tid fields, which skips the status and date defaults
            // below.
            if(this.setThreePersonId(entryId, entryCurrentRowIndex,mainBillDy)){
                return;
            }
            // 设置业务状态字段默认值
            PerChgNewBillUtils.setBusinessStatusByChgType(mainBillDy, null, getView());
            // 设置生效日期
            PerChgNewBillUtils.setEffectiveDateByChgType(mainBillDy, null, getView());
            // The entry is refreshed because the ids and the mode were written on the row entity
            // directly.
            getView().updateView(entryId);
        }
    }

    /**
     * 新增分录行时，设置任务id及三人模型id
     *
     * @param entryId              页签
     * @param entryCurrentRowIndex 当前行index
     * @param mainBillDy           主表
     * @return 分录缺少所需字段时返回true
     */
    private boolean setThreePersonId(String entryId, int entryCurrentRowIndex,DynamicObject mainBillDy) {
        // Ids come from PerChgNewBillUtils.getThreePersonId as a map keyed by main-bill tid field
        // names, and a missing key defaults to 0.
        Map<String,Long> threePersonId = PerChgNewBillUtils.getThreePersonId(mainBillDy, getView());
        long pid;
        long eid;
        long did;


        // Entries whose key starts with entry_b_ take the bb_ ids, and every other entry takes the
        // ba_ ids. Example: an entry_b_ entry reads bb_p_tid, bb_e_tid and bb_d_tid.
        if (entryId.startsWith("entry_b_")) {
            pid = threePersonId.getOrDefault("bb_p_tid",0L);
            eid = threePersonId.getOrDefault("bb_e_tid",0L);
            did = threePersonId.getOrDefault("bb_d_tid",0L);
        } else {
            pid = threePersonId.getOrDefault("ba_p_tid",0L);
            eid = threePersonId.getOrDefault("ba_e_tid",0L);
            did = threePersonId.getOrDefault("ba_d_tid",0L);
        }


        DynamicObject entryEntityDy = getModel().getEntryRowEntity(entryId, entryCurrentRowIndex);
        // The target field of each kind is the row's first property with that suffix. All four
        // kinds must exist, or the method returns true without writing anything.
        List<String> pidList = entryEntityDy.getDynamicObjectType().getProperties().stream().filter(data -> data.getName().endsWith("_pid"))
                .map(IMetadata::getName).collect(Collectors.toList());
        List<String> eidList = entryEntityDy.getDynamicObjectType().getProperties().stream().filter(data -> data.getName().endsWith("_eid"))
                .map(IMetadata::getName).collect(Collectors.toList());
        List<String> didList = entryEntityDy.getDynamicObjectType().getProperties().stream().filter(data -> data.getName().endsWith("_did"))
                .map(IMetadata::getName).collect(Collectors.toList());
        List<String> tidList = entryEntityDy.getDynamicObjectType().getProperties().stream().filter(data -> data.getName().endsWith("_tid"))
                .map(IMetadata::getName).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pidList) || CollectionUtils.isEmpty(eidList)
                || CollectionUtils.isEmpty(didList) || CollectionUtils.isEmpty(tidList)) {
            return true;
        }


        // 任务id
        HRPageCache hrPageCache = new HRPageCache(this.getView());
        // The target entity for the task id is looked up first in the page cache under the entry
        // key, then in the change-action mapping. When neither has it, the _tid field keeps its
        // value but the person ids are still written.
        String entityName = hrPageCache.get(entryId, String.class);
        if (StringUtils.isBlank(entityName)) {
            Map<String, String> sourceEntryAndTargetEntry = this.getTargetEntityBySourceEntry(mainBillDy);
            entityName = sourceEntryAndTargetEntry.getOrDefault(entryId, "");
        }
        if (StringUtils.isNotBlank(entityName)) {
            // ORM generates a new long id for the mapped target entity, and it is stored as the
            // row's task id.
            long id = ORM.create().genLongId(entityName);
            entryEntityDy.set(tidList.get(0), id);
        }
        entryEntityDy.set(pidList.get(0), pid);
        entryEntityDy.set(eidList.get(0), eid);
        entryEntityDy.set(didList.get(0), did);
        return false;
    }

    /**
     * 功能描述 获取分录与目标实体的对应关系，用于生成任务id
     *
     * @param mainBillDy 主表
     * @return 源分录与目标实体编码的映射
     */
    private Map<String, String> getTargetEntityBySourceEntry(DynamicObject mainBillDy) {
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        // Returns an empty map when the bill has no change action.
        long chgActionId = mainBillDy.getLong("affaction.id");
        if (chgActionId == 0L) {
            return resultMap;
        }
        // Mappings are queried for this single action. A null bean, a failed bean, or a mapping
        // with no qualifying rows ends the loop and returns what was collected so far; a bean
        // without mapped data is skipped.
        List<ChgActionMappedBean> chgActionMappedBeans = HPFSNewChgHelper.queryMapped(Collections.singleton(chgActionId));
        for (ChgActionMappedBean chgActionMappedBean : chgActionMappedBeans) {
            if (Objects.isNull(chgActionMappedBean)) {
                return resultMap;
            }
            LOGGER.info("###PerChgNewBillUtil.setExtUtilsEntryInfoByMappedInfo-chgActionMappedBean {}", chgActionMappedBean.toString());

            if (!chgActionMappedBean.isSuccess()) {
                String errMsg = chgActionMappedBean.getErrMsg();
                LOGGER.warn("###PerChgNewBillUtil.setExtUtilsEntryInfoByMappedInfo-errMsg {}", errMsg);
                return resultMap;
            }
            DynamicObject mappedDy = chgActionMappedBean.getMappedDy();
            if (Objects.isNull(mappedDy)) {
                LOGGER.warn("###PerChgNewBillUtil.setExtUtilsEntryInfoByMappedInfo-mappedDy is null");
                continue;
            }
            LOGGER.info("###PerChgNewBillUtil.setExtUtilsEntryInfoByMappedInfo-mappedDy {}", mappedDy);
            DynamicObjectCollection entryEntityDys = mappedDy.getDynamicObjectCollection("entryentity");
            String name = mainBillDy.getDynamicObjectType().getName();
            // A row qualifies when its source entity is the bill type or one of its parents, its
            // pairtype text contains the comma-delimited code 2, and its source entry starts with
            // entry_ and is not in THREE_PERSON_ORDERS.
            Set<String> allParentAndSelfEntityNames = HpfsMetaDataServiceHelper.getAllParentAndSelfEntityName(name, null);
            List<DynamicObject> entryEntityDyList = entryEntityDys.stream().filter(data -> (allParentAndSelfEntityNames.contains(data.getString("sourceentity.number")))
                    && data.getString("pairtype").contains(",2,") && data.getString("sourceentry").startsWith("entry_")
                            && !THREE_PERSON_ORDERS.contains(data.getString("sourceentry")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entryEntityDyList)) {
                LOGGER.warn("###PerChgNewBillUtil.setExtUtilsEntryInfoByMappedInfo-entryEntityDyList is null");
                return resultMap;
            }
            // Each qualifying row maps its source entry key to its target entity number; a later
            // row with the same source entry replaces the earlier one.
            for (DynamicObject entryEntityDy : entryEntityDyList) {
                String sourceEntry = entryEntityDy.getString("sourceentry");
                String targetEntity = entryEntityDy.getString("targetentity.number");
                resultMap.put(sourceEntry, targetEntity);
            }
        }
        return resultMap;
    }

    private void changeEffectiveDate() {
        // Recomputes the effective dates from the change modes whenever b_effectivedate changes.
        DynamicObject mainBillDy = getModel().getDataEntity();
        PerChgNewBillUtils.setEffectiveDateByChgType(mainBillDy, null, getView());
    }


    /**
     * @Description 设置“人员变动”页签（b_）的值
     */
    private void setExtUtilsEntryData() {
        DynamicObject mainBillDy = getModel().getDataEntity();

        // 人事业务档案为空，三个人字段不为空情况
        if (Objects.isNull(mainBillDy.get("b_ermanfile")) && !PerChgNewBillUtils.threePersonIsEmpty(getView(), mainBillDy)) {
            // 三人模型字段（bb_）
            // 基础字段（b_）
            PerChgNewBillUtils.setBillFieldByEntryField(mainBillDy, getView());
            // 人事业务档案id
            long mid = getManFileByDepEmpIds();
            // A found personnel file is written both through the model and on the entity. Zero
            // means none was found, and the field stays empty.
            if (mid != 0L) {
                getModel().setValue("b_ermanfile", mid);
                mainBillDy.set("b_ermanfile", mid);
            }
        }
        // Entry data is then filled by PerChgNewBillUtils whether or not a file was found.
        PerChgNewBillUtils.setExtUtilsEntryData(mainBillDy, getView());


    }

    private long getManFileByDepEmpIds() {
        LOGGER.info("###PerChgNewBillTplEdit.getManFileByDepEmpIds-start");
        // The bb_d_tid value may come back as Long or Integer. Any other type, including null,
        // leaves the id at 0, and no query runs.
        Object didObj = getModel().getValue("bb_d_tid");
        LOGGER.info("###PerChgNewBillTplEdit.getManFileByDepEmpIds-did {}", didObj);
        long did = 0L;
        if (didObj instanceof Long) {
            did = (Long) didObj;
        } else if (didObj instanceof Integer) {
            did = ((Integer) didObj).longValue();
        }

        long mid = 0L;
        if (did != 0L) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_ermanfile");

            // Personnel files are matched by this depemp id and limited by the repository filters
            // for current version, data status and effective business status. The first hit's id
            // is returned, or 0 when none match.
            QFilter qFilter = new QFilter("depemp.id", "in", did);
            DynamicObject[] dys = helper.query("id", new QFilter[]{
                    qFilter, RepositoryUtils.isCurrentVersion(),
                    RepositoryUtils.isDataStatus(),
                    RepositoryUtils.isBusinessStatusEffect()
            });
            if (Objects.nonNull(dys) && dys.length != 0) {
                mid = dys[0].getLong("id");
            }

        }
        LOGGER.info("###PerChgNewBillTplEdit.getManFileByDepEmpIds-end mid {}", mid);
        return mid;
    }


    /**
     * 人事业务档案字段值变更
     *
     * @param changeSet 变更数据
     */
    private void changeErManFile(ChangeData[] changeSet) {
        DynamicObject erManFileDy = (DynamicObject) changeSet[0].getNewValue();
        DynamicObject mainBillDy = getModel().getDataEntity();
        DynamicObject affactionNewDy = mainBillDy.getDynamicObject("affaction");
        // Only change actions flagged isnewchgaction react to a file change; with any other action
        // the selection is kept and no data is loaded.
        if (Objects.nonNull(affactionNewDy) && affactionNewDy.getBoolean("isnewchgaction")) {

            // 重新选择人事业务档案
            if (!Objects.isNull(changeSet[0].getOldValue())) {
                // 更换为其他人事业务档案时
                if (Objects.nonNull(erManFileDy)) {
                    // Replacing one file with another passes the previous file to the helper,
                    // while clearing the file removes all entries and main fields.
                    this.changeErManFile(erManFileDy, changeSet[0].getOldValue());
                } else {
                    this.clearEntity(mainBillDy, true);
                }
                return;
            }
            // A first selection, with no previous file, loads data for the new file only; a null
            // new value also reaches the helper here.
            this.changeErManFile(erManFileDy, null);

        }
    }

    /**
     * 人事业务档案变更触发事件
     *
     * @param erManFileDy    新人事业务档案
     * @param oldErManFileDy 原人事业务档案
     */
    private void changeErManFile(DynamicObject erManFileDy, Object oldErManFileDy) {
        DynamicObject mainBillDy = getModel().getDataEntity();
        // All loading is delegated to PerChgNewBillUtils.changeErManFile with the current bill and
        // view.
        PerChgNewBillUtils.changeErManFile(mainBillDy, getView(), erManFileDy, oldErManFileDy);

    }

    /**
     * 功能描述 三人分录是否都为空
     *
     * @return boolean
     */
    private boolean threePersonIsEmpty() {
        // True only when three of the entries named in BEFORE_THREE_PERSON are empty.
        List<String> threePersons = BEFORE_THREE_PERSON.stream()
                .filter(data -> getModel().getEntryEntity(data).isEmpty()).collect(Collectors.toList());
        return threePersons.size() == 3;
    }

    @Override
    public void afterLoadData(EventObject args) {
        // 设置基础新字段值
        DynamicObject mainBillDy = getModel().getDataEntity();
        // Main-bill fields are filled from the entry data after each load. If no personnel file is
        // set but the three-person entries hold data, a file is looked up from the depemp id in
        // bb_d_tid and set.
        PerChgNewBillUtils.setBillFieldByEntryField(mainBillDy, getView());
        // 人事业务档案为空，三个人字段不为空情况
        if (Objects.isNull(mainBillDy.get("b_ermanfile")) && !PerChgNewBillUtils.threePersonIsEmpty(getView(), mainBillDy)) {
            // 三人模型字段（bb_）
            // 基础字段（b_）
            PerChgNewBillUtils.setBillFieldByEntryField(mainBillDy, getView());
            // 人事业务档案id
            long mid = getManFileByDepEmpIds();
            if (mid != 0L) {
                getModel().setValue("b_ermanfile", mid);
                mainBillDy.set("b_ermanfile", mid);
            }
        }
        // These automatic fills mark the freshly loaded bill as changed, so the flag is reset and
        // the loaded bill counts as unchanged.
        if (getModel().getDataChanged()) {
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String entityId = this.getView().getEntityId();
        String name = beforeF7SelectEvent.getProperty().getName();


        // Every lookup gets the business-value flag as a custom parameter. A cached value of 0
        // marks old data and stops here with no filter.
        String billIsnewchgaction = this.getBusinessValue();
        beforeF7SelectEvent.getFormShowParameter().setCustomParam(BUSINESS_VALUE, billIsnewchgaction);
        // 老数据不做处理
        if (HRStringUtils.equals(billIsnewchgaction, "0")) {
            LOGGER.info("{} use old isnewchgaction.", entityId);
            return;
        }

        // The action lookup lists only enabled actions whose bill sources include the current form
        // entity.
        if (HRStringUtils.equals(name, "affaction")) {
            QFilter qFilter = new QFilter("mulbillsource.fbasedataid", "=", entityId);
            qFilter.and(new QFilter("enable", "=", "1"));
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        } else if (HRStringUtils.equals(name, FIELD_LABORREL_TYPE)) {

            DynamicObject affactionDy = getModel().getDataEntity().getDynamicObject("affaction");

            // The labor relation type lookup is limited to the ids the selected action allows, and
            // only for actions flagged isnewchgaction; an empty allowed list adds no filter.
            if (Objects.nonNull(affactionDy) && affactionDy.getBoolean("isnewchgaction")) {
                // 人员类型表单
                DynamicObjectCollection mulemplaborreltypeDyColl = affactionDy.getDynamicObjectCollection("mulemplaborreltype");


                List<Long> laborreltypeIdList = mulemplaborreltypeDyColl.stream().map(mulemplaborreltypeDy -> mulemplaborreltypeDy.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());

                if (!laborreltypeIdList.isEmpty()) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", laborreltypeIdList));
                }
            }

        } else if (HRStringUtils.equals(name, FIELD_LABORREL_STATUS)) {
            DynamicObject affactionDy = getModel().getDataEntity().getDynamicObject("affaction");

            // Same rule for labor relation status, using the action's mulemplaborrelstatus list.
            if (Objects.nonNull(affactionDy) && affactionDy.getBoolean("isnewchgaction")) {
                // 用工关系状态表单
                DynamicObjectCollection mulemplaborrelstatusDyColl = affactionDy.getDynamicObjectCollection("mulemplaborrelstatus");

                List<Long> laborrelstatusIdList = mulemplaborrelstatusDyColl.stream().map(mulemplaborrelstatusDy -> mulemplaborrelstatusDy.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());
                if (!laborrelstatusIdList.isEmpty()) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", laborrelstatusIdList));
                }
            }
        }

    }

    private String getBusinessValue() {

        // Reads the flag from the page cache; when it is absent or empty, 1 is stored and
        // returned, so a page that never set the flag is treated as new data.
        String billIsnewchgaction = this.getPageCache().get(BUSINESS_VALUE);
        if (HRStringUtils.isEmpty(billIsnewchgaction)) {
            billIsnewchgaction = "1";
            this.getPageCache().put(BUSINESS_VALUE, billIsnewchgaction);
        }

        return billIsnewchgaction;
    }

    @Override
    public void afterImportData(ImportDataEventArgs args) {
        super.afterImportData(args);
        DynamicObject dy = this.getModel().getDataEntity();
        // b_ermanfile
        Object fileOption = args.getOption().get("b_ermanfile");
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        if (Objects.isNull(fileOption) && properties.containsKey("partperson")) {
            this.setFileData(dy, "partperson");

        } else if (Objects.isNull(fileOption) && properties.containsKey("ermanfile")) {
            this.setFileData(dy, "ermanfile");
        } else if (fileOption instanceof String && properties.containsKey((String) fileOption)) {
            this.setFileData(dy, (String) fileOption);
        } else if (properties.containsKey("b_ermanfile")) {
            DynamicObject billFileDy = dy.getDynamicObject("b_ermanfile");
            if (billFileDy != null) {
                this.changeErManFile(billFileDy, null);
            }
        }

    }

    private void setFileData(DynamicObject dy, String file) {
        // Copies the chosen file into b_ermanfile and loads its data as a first selection; a null
        // value leaves the bill as it is.
        DynamicObject billFileDy = dy.getDynamicObject(file);
        if (billFileDy != null) {
            // 人事业务档案信息
            dy.set("b_ermanfile", billFileDy);

            this.changeErManFile(billFileDy, null);
        }
    }

}
