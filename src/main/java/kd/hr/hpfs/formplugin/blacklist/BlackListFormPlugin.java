/*
 * Drives the blacklist record form. afterBindData lays out the view by form status and by whether
 * the record is a system person. beforeDoOperation checks a save and records what afterDoOperation
 * needs to write an operation log. The fields sourceDy, operationType and
 * isPropertyChangedForModify carry that state from beforeDoOperation to afterDoOperation, so a
 * save's log depends on both running in that order on the same instance. An add writes a log of
 * type "1"; an edit writes type "3" with the pre-save database copy when a header field, an entry
 * row or the row count changed.
 */
package kd.hr.hpfs.formplugin.blacklist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.business.utils.BlacklistUtils;
import kd.hr.hpfs.common.constants.HPFSBlackListConstants;

public class BlackListFormPlugin extends HRDataBaseEdit {
    private final static Log LOGGER = LogFactory.getLog(BlackListFormPlugin.class);
    /**
     * Shared by all instances and bound to the hpfs_blacklist entity; used both for the empty
     * initial sourceDy and for re-reading the stored record before an edit save.
     */
    private final static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_blacklist");
    // 修改前的数据实体对象；
    private DynamicObject sourceDy = serviceHelper.generateEmptyDynamicObject();
    /**
     * Set to "addnew" or "edit" by beforeDoOperation from the form status and read by
     * afterDoOperation to choose the log type; in view status it keeps its last value.
     */
    private String operationType = "edit";
    /**
     * Reset on each bind, recomputed by beforeDoOperation in edit status, and read after a save to
     * decide whether an edit is logged.
     */
    private volatile Boolean isPropertyChangedForModify = Boolean.TRUE;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A rebinding assumes the data changed until the next edit-status operation recomputes the
        // flag.
        isPropertyChangedForModify = Boolean.TRUE;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Boolean issysperson = dataEntity.getBoolean("issysperson");
        // 查看态或系统人员时，展示人员卡片；
        if (issysperson || OperationStatus.VIEW.equals(status)) {
            this.showPersonCard(this.getView(), this.dyTransferMap(dataEntity));
            // The reason and detail are copied into separate display-only fields for the card
            // layout.
            this.getModel().setValue("toreasonview", dataEntity.getDynamicObject("toreason"));
            this.getModel().setValue("reasondetailview", dataEntity.getString("reasondetail"));
            // Without this, the setValue calls above would mark a freshly opened record as
            // changed.
            getModel().setDataChanged(false);
        }
        // 编辑规则；
        // 非系统人员，修改时，隐藏提示和人员卡片；
        if (OperationStatus.EDIT.equals(status) && !issysperson) {
            this.getView().setVisible(Boolean.FALSE, "tippanel");
            this.getView().setVisible(Boolean.FALSE, "cardpanel");
        }
        // 系统人员，所有字段不可编辑；
        if (issysperson && OperationStatus.EDIT.equals(status)) {
            // Covers the header fields and the whole certificate entry; hiding the add and delete
            // row buttons also keeps the row count fixed.
            this.getView().setEnable(Boolean.FALSE, "name", "adminororg", "phone", "email", "gender", "nation",
                    "entryentity");
            this.getView().setVisible(Boolean.FALSE, "newentryitem", "deleteentryitem");
        }
        // The title is set only when a new external person is added.
        if (OperationStatus.ADDNEW.equals(status) && !issysperson) {
            this.getView().setFormTitle(new LocaleString(
                    ResManager.loadKDString("添加外部人员", "BlackListFormPlugin_9", "hr-hpfs-formplugin")
            ));
        }
    }

    /**
     * 用于显示的数据转载为map；
     *
     * @param dy 数据库查出的dy对象；
     * @return 人员卡片展示用的map；
     */
    private Map<String, Object> dyTransferMap(DynamicObject dy) {
        // Flattens the record into plain values for the card form, reading gender and nation
        // through their reference's name so the card gets text rather than an object; the keys
        // match the ones showPersonCard copies.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("name", dy.getString("name"));
        resultMap.put("empnumber", dy.getString("empnumber"));
        resultMap.put("issysperson", dy.getBoolean("issysperson"));
        resultMap.put("gender", dy.getString("gender.name"));
        resultMap.put("nation", dy.getString("nation.name"));
        resultMap.put("emppicture", dy.getString("emppicture"));
        return resultMap;
    }

    /**
     * Copies exactly the six card keys from paramMap, so extra entries are dropped and missing
     * ones arrive as null; the card form opens embedded in the cardpanel container and always in
     * view status, whatever this form's status is.
     */
    public void showPersonCard(IFormView view, Map<String, Object> paramMap) {
        Map<String, Object> customParams = new HashMap<>(6);
        customParams.put("name", paramMap.get("name"));
        customParams.put("empnumber", paramMap.get("empnumber"));
        customParams.put("issysperson", paramMap.get("issysperson"));
        customParams.put("gender", paramMap.get("gender"));
        customParams.put("nation", paramMap.get("nation"));
        customParams.put("emppicture", paramMap.get("emppicture"));
        FormShowParameter formShowParameter =
                BlacklistUtils.showFormParam(ShowType.InContainer, "hpfs_simplecard",
                        customParams, "cardpanel");
        formShowParameter.setStatus(OperationStatus.VIEW);
        view.showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation reaching this plugin comes from a FormOperate; its
        // operate key selects which checks below apply.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Status is read once here, so in a view-status modify the edit branch below is not taken
        // in the same call, even though the modify branch changes the status afterwards.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 记录操作类型；
        if (OperationStatus.ADDNEW.equals(status)) {
            operationType = "addnew";
        }
        // 编辑时，记录原数据并判断是否有字段变更；
        if (OperationStatus.EDIT.equals(status)) {
            operationType = "edit";
            Object pkValue = dataEntity.getPkValue();
            // Reads the stored version by primary key so the log can receive it alongside the
            // values about to be saved.
            sourceDy = serviceHelper.queryOne(pkValue);
            DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Example: only the phone edited gives a changed header property and TRUE; nothing
            // edited in the header or the rows and an unchanged row count leaves FALSE, and no
            // edit log is written.
            if (!bizChangedProperties.iterator().hasNext()) {
                isPropertyChangedForModify = Boolean.FALSE;
            } else {
                isPropertyChangedForModify = Boolean.TRUE;
            }
            // 遍历单据体行
            for (DynamicObject dynamicObject : entryentity) {
                Iterable<IDataEntityProperty> entryChangedProperties
                        = dynamicObject.getDataEntityState().getBizChangedProperties();
                if (entryChangedProperties.iterator().hasNext()) {
                    isPropertyChangedForModify = Boolean.TRUE;
                }
            }
            DynamicObjectCollection oriEntryEntity = sourceDy.getDynamicObjectCollection("entryentity");
            // A removed row is no longer in entryentity to report changes, so a row count that
            // differs from the stored record also counts as a change; for example, two stored rows
            // and one on screen gives TRUE.
            if (oriEntryEntity.size() != entryentity.size()) {
                isPropertyChangedForModify = Boolean.TRUE;
            }
        }
        // 查看态点击修改时，切换为编辑态；
        if ("modify".equals(operateKey) && OperationStatus.VIEW.equals(status)) {
            // Sets edit status on the show parameter, pushes it to the client and then runs
            // refresh so the form reloads under the new status, where afterBindData applies the
            // edit rules.
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            this.getView().sendFormAction(this.getView());
            this.getView().invokeOperation("refresh");
        }
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryentity =
                    this.getModel().getEntryEntity("entryentity");
            // The entry checks and the phone check run only when there is at least one certificate
            // row; an empty entry skips all of them.
            if (!CollectionUtils.isEmpty(entryentity)) {
                List<DynamicObject> mainCardList = new ArrayList<>();
                Set<String> duplicateCardSet = new HashSet<>();
                for (DynamicObject dy : entryentity) {
                    // A row missing its type or number cancels the save; this check runs for every
                    // row even after cancellation, so several incomplete rows each raise a
                    // notification.
                    if (HRObjectUtils.isEmpty(dy.getDynamicObject("cardtype"))
                            || HRStringUtils.isEmpty(dy.getString("cardnumber"))) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("请填写完整的证件类型和证件号码。", "BlackListFormPlugin_0",
                                        "hr-hpfs-formplugin")
                        );
                        args.setCancel(true);
                    }
                    // Set.add returns false for a type name already seen, so two rows of the same
                    // card type cancel on the second one; once the save is cancelled, this check
                    // and the identity-number check are skipped for later rows.
                    if (!args.cancel && !duplicateCardSet.add(dy.getString("cardtype.name"))) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("证件类型不允许重复。", "BlackListFormPlugin_1",
                                        "hr-hpfs-formplugin")
                        );
                        args.setCancel(true);
                    }
                    // 检测主证件仅有一条；
                    boolean ismaincard = dy.getBoolean("ismaincard");
                    // Main-card rows are collected on every row regardless of cancellation, and
                    // their count is checked after the loop.
                    if (ismaincard) {
                        mainCardList.add(dy);
                    }
                    // 证件类型为身份证时，校验身份证号是否合法；
                    if (!args.cancel && HPFSBlackListConstants.CARD_TYPE_1010.equals(dy.getLong("cardtype.id"))
                            && !BlacklistUtils.validateIdentityCardNo(null, "CN01", dy.getString("cardnumber"))) {
                        // Only rows of card type 1010 are validated, using the CN01 rule; other
                        // card types get no number-format check here.
                        getView().showErrorNotification(
                                ResManager.loadKDString("身份证证件号码格式不正确，请检查。", "BlackListFormPlugin_2",
                                        "hr-hpfs-formplugin")
                        );
                        args.setCancel(true);
                    }
                }
                // Exactly one main card is required: no flagged row gives the first error and two
                // or more give the second, so three rows with two flagged cancel with the "only
                // one" message.
                if (!args.cancel && mainCardList.size() == 0) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("必须有一个主证件。", "BlackListFormPlugin_3",
                                    "hr-hpfs-formplugin")
                    );
                    args.setCancel(true);
                }
                if (!args.cancel && mainCardList.size() > 1) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("只能有一个主证件。", "BlackListFormPlugin_4",
                                    "hr-hpfs-formplugin")
                    );
                    args.setCancel(true);
                }
                //校验不通过时中断保存操作
                //检测手机号码格式是否正确；
                boolean phoneCheckResult = BlacklistUtils.validatePhoneFormate(dataEntity.getString("phone"));
                if (!phoneCheckResult) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("联系电话格式不正确，请检查。", "BlackListFormPlugin_5",
                                    "hr-hpfs-formplugin")
                    );
                    args.setCancel(true);
                }
            }
            // 新增操作时的校验；
            if (OperationStatus.ADDNEW.equals(status)) {
                // Duplicate lookups against existing blacklist entries run only for a record
                // already marked as a system person.
                Boolean issysperson = dataEntity.getBoolean("issysperson");
                if (issysperson) {
                    // 姓名和证件号码排重；
                    String name = dataEntity.getString("name");
                    String email = dataEntity.getString("email");
                    String phone = dataEntity.getString("phone");
                    // Stops at the first row whose name and certificate match an existing entry;
                    // the message shows i + 1 as a 1-based row number, so a match at i = 2 reports
                    // row 3.
                    for (int i = 0; i < entryentity.size(); i++) {
                        DynamicObject dynamicObject = entryentity.get(i);
                        long cardId = dynamicObject.getLong("cardtype.id");
                        String cardnumber = dynamicObject.getString("cardnumber");
                        List<Map<String, Object>> dyLists =
                                BlacklistUtils.queryBlackListByCardInfo(name, cardId, cardnumber);
                        if (!CollectionUtils.isEmpty(dyLists)) {
                            getView().showErrorNotification(
                                    ResManager.loadKDString(
                                            "根据您输入的姓名和第%s行的证件信息，系统识别出该人员已经在黑名单中，请确认。",
                                            "BlackListFormPlugin_6",
                                            "hr-hpfs-formplugin",
                                            i + 1
                                    )
                            );
                            args.setCancel(true);
                            break;
                        }
                    }
                    // 联系电话排重；
                    List<Map<String, Object>> phoneResultList =
                            BlacklistUtils.queryBlackListByContactNum(name, "phone", phone);
                    // The phone lookup always runs here, while the email lookup below runs only
                    // when an email was entered.
                    if (!CollectionUtils.isEmpty(phoneResultList)) {
                        getView().showErrorNotification(
                                ResManager.loadKDString(
                                        "根据您输入的姓名和电话号码，系统识别出改人员已经在黑名单中，请确认。",
                                        "BlackListFormPlugin_7",
                                        "hr-hpfs-formplugin"
                                )
                        );
                        args.setCancel(true);
                    }
                    if (HRStringUtils.isNotEmpty(email)) {
                        // 邮箱排重；
                        List<Map<String, Object>> emailResultList =
                                BlacklistUtils.queryBlackListByContactNum(name, "email", email);
                        if (!CollectionUtils.isEmpty(emailResultList)) {
                            getView().showErrorNotification(
                                    ResManager.loadKDString(
                                            "根据您输入的姓名和邮箱，系统识别出该人员已经在黑名单中，请确认。",
                                            "BlackListFormPlugin_8",
                                            "hr-hpfs-formplugin"
                                    )
                            );
                            args.setCancel(true);
                        }
                    }
                }
                // 添加默认值；
                this.getModel().setValue("datasource", "1");
                if (HRObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObject("employee"))) {
                    this.getModel().setValue("issysperson", Boolean.FALSE);
                } else {
                    this.getModel().setValue("issysperson", Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Both branches depend on operationType and isPropertyChangedForModify as set by
        // beforeDoOperation for the same save.
        if ("save".equals(operateKey) && "addnew".equals(operationType)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Type "1" is logged with only the saved entity, because an added record has no
            // earlier version.
            BlacklistUtils.saveBlacklistOperationLog("1", dataEntity, null);
        }
        if ("save".equals(operateKey)
                && "edit".equals(operationType)
                && isPropertyChangedForModify) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Type "3" passes both the saved entity and sourceDy, the copy read before saving, so
            // both versions reach the log helper.
            BlacklistUtils.saveBlacklistOperationLog(
                    "3", dataEntity, sourceDy);
        }
    }
}
