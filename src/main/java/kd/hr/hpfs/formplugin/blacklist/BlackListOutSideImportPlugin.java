/*
 * Prepares rows from an outside-person blacklist import before they are saved, then writes an
 * operation log for each row afterwards. Before validation it installs a custom validator. Before
 * the save it marks every row as not a system person, sets data source "1", builds the phone field
 * and turns the main and secondary card columns into rows of "entryentity". After the operation it
 * logs each row, and any exception is caught and logged so the import result is left as it stands.
 */
package kd.hr.hpfs.formplugin.blacklist;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hpfs.business.utils.BlacklistUtils;
import kd.hr.hpfs.business.validator.BlackListImportValidatorHelper;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * Used both as a list plugin and as an import plugin, so the import framework calls the three
 * hooks below in order: validator setup, then before the operation, then after it.
 */
public class BlackListOutSideImportPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(BlackListOutSideImportPlugin.class);

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // Validation for the imported rows is done by BlackListImportValidatorHelper, installed
        // under the custom validator slot.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new BlackListImportValidatorHelper());
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // The rows arrive as a generic array and are cast to DynamicObject; changes made here are
        // what the save operation persists.
        DynamicObject[] dynamicObjects = (DynamicObject[]) args.getDynamicObjects();
        Arrays.stream(dynamicObjects).forEach(dy->{
            // Each row is flagged as an outside person with data source "1". The phone field is
            // then built as locationcode-phonecode with exactly one leading plus: "86" and
            // "13800000000" give "+86-13800000000", and "+86" gives the same result.
            dy.set("issysperson",false);
            dy.set("datasource","1");
            // 组装手机号
            dy.set("phone",dy.getString("locationcode").startsWith("+")?dy.getString("locationcode")
                    + "-" + dy.getString("phonecode"):"+" + dy.getString("locationcode")
                    + "-" + dy.getString("phonecode"));
            // 组装证件信息
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            // The instanceof check guards the getDynamicObject cast, so a main card entry flagged
            // as main is added only when maincardtype holds a non-empty reference.
            if ((dy.get("maincardtype") instanceof DynamicObject) && !HRObjectUtils.isEmpty(dy.getDynamicObject("maincardtype"))){
                DynamicObject mainCardObject = entryentity.addNew();
                mainCardObject.set("cardtype",dy.getDynamicObject("maincardtype"));
                mainCardObject.set("cardnumber",dy.getString("maincardnumber"));
                mainCardObject.set("ismaincard",true);
            }
            // The secondary card is added as a non-main entry by the same test, so a row with both
            // cards gets two entries, main first.
            if ((dy.get("cardtypeimport") instanceof DynamicObject) && !HRObjectUtils.isEmpty(dy.getDynamicObject("cardtypeimport"))){
                DynamicObject cardObject = entryentity.addNew();
                cardObject.set("cardtype",dy.getDynamicObject("cardtypeimport"));
                cardObject.set("cardnumber",dy.getString("cardnumberimport"));
                cardObject.set("ismaincard",false);
            }
        });

    }

    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {
        try {
            DynamicObject[] dynamicObjects = (DynamicObject[]) args.getDynamicObjects();
            Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                // Type "1" is logged with no second object. If one log call throws, the remaining
                // rows are not logged, but the catch below keeps the import result intact.
                BlacklistUtils.saveBlacklistOperationLog("1",dynamicObject,null);
            });
        }catch (Exception ex){
            LOGGER.error("blacklist.BlackListOutSideImportPlugin.afterCallOperation:",ex);
        }

    }
}
