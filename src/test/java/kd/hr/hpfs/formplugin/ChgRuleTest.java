/*
 * Tests the change rule form and its configuration dialog against a host seeded from
 * chgrule/data.json. Choosing an action fills the strategy and one row per tactic. The
 * activeconfig operation opens the dialog with the tactic and strategy ids. The dialog draws one
 * field group per strategy entry and returns its data on do_save. Saving the rule stores config
 * rows. The tests check that a later dialog result replaces an earlier one, that core rules cannot
 * be deleted, that a refused store rolls back the save, and that a stored rule reloads its rows
 * into the dialog.
 */
package kd.hr.hpfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

class ChgRuleTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("chgrule/data.json");
    }

    /**
     * Action 4001 leads to strategy 6001, whose tactics are 2001, 2002 and 2003.
     */
    private Page newRule() {
        return host.open("hpfs_chgrule").set("chgaction", 4001L);
    }

    /**
     * Selects the rule row, runs activeconfig, and returns the dialog it opened.
     */
    private Page config(Page rule, int row) {
        rule.row("entryentity", row).op("activeconfig");
        return host.current();
    }

    private List<Long> tactics(Page rule) {
        return rule.getModel().getEntryEntity("entryentity").stream()
            .map(row -> row.getLong("tactic.id")).collect(Collectors.toList());
    }

    /**
     * Formats each stored config row of the rule as
     * tactic:chgfile:chgtype:fieldsource:valrange_tag. A null field prints as "null" through
     * string concatenation, which tells it apart from an empty string.
     */
    private List<String> configRows(Object ruleId) {
        return host.store("hpfs_chgconfigentry").stream().filter(row -> ruleId.equals(row.get("chgrule_id")))
            .map(row -> row.getLong("chgtactic.id") + ":" + row.getString("chgfile") + ":" + row.getString("chgtype")
                + ":" + row.getString("fieldsource") + ":" + row.getString("valrange_tag"))
            .collect(Collectors.toList());
    }

    private boolean logged(String line) {
        return host.journal().contains(line);
    }

    @Test
    void actionFillsStrategyAndOneRowPerTactic() {
        Page rule = newRule();
        assertEquals(6001L, rule.getModel().getDataEntity().getLong("chgstrategy.id"));
        assertEquals(Arrays.asList(2001L, 2002L, 2003L), tactics(rule));
        // an action whose category has no strategy leaves no strategy and no rows
        rule.set("chgaction", 4002L);
        // Action 4002's category has no strategy.
        assertNull(rule.getModel().getValue("chgstrategy"));
        assertTrue(tactics(rule).isEmpty());
        rule.set("chgaction", 4001L);
        // Clearing the action also clears the strategy and the rows.
        rule.set("chgaction", null);
        assertNull(rule.getModel().getValue("chgstrategy"));
        assertTrue(tactics(rule).isEmpty());
    }

    @Test
    void activeConfigOpensDialogWithParams() {
        Page dialog = config(newRule(), 0);
        assertEquals("hpfs_chgruleconfig", dialog.getFormId());
        // Both ids are passed to the dialog as strings.
        assertTrue(logged("[hpfs_chgrule] showForm hpfs_chgruleconfig Modal {\"params\":{\"chgtactic\":\"2001\",\"chgstrategy\":\"6001\"}}"));
    }

    @Test
    void dialogDrawsStrategyDefaults() {
        Page dialog = config(newRule(), 0);
        assertTrue(logged("[hpfs_chgruleconfig] items val-gender: 1=男, 2=女"));
        assertTrue(logged("[hpfs_chgruleconfig] items chgcomboheight: 0=新增, 1=修改, 2=失效"));
        assertTrue(logged("[hpfs_chgruleconfig] drawn fieldflexemail: label-email(邮箱) checkboxap-email baseentityap-email combo-email"));
        assertTrue(logged("[hpfs_chgruleconfig] drawn fieldflexgender: label-gender(性别) val-gender checkboxap-gender baseentityap-gender combo-gender"));
        assertTrue(logged("[hpfs_chgruleconfig] drawn fieldflexheight: label-height(身高) chgcomboheight checkboxap-height baseentityap-height combo-height"));
        // The strategy's default gender values are preselected and locked.
        assertEquals("1,2", dialog.getModel().getValue("val-gender"));
        assertEquals("1", dialog.getModel().getValue("chgcomboheight"));
        assertEquals(Boolean.FALSE, dialog.isEnabled("val-gender"));
        assertEquals(Boolean.TRUE, dialog.isEnabled("val-nationality"));
        assertEquals(Boolean.FALSE, dialog.isEnabled("baseentityap-email"));
        // The nationality selector is limited to the ids 5001 and 5002.
        assertEquals("[(id in [5001,5002])]", dialog.f7("val-nationality").toString());
    }

    @Test
    void dialogListsYesAndNoForABooleanValueAndDrawsAValueOnce() {
        // Parameters are set before opening the dialog directly, without a rule form.
        host.param("params", com.alibaba.fastjson.JSON.parse("{\"chgtactic\": \"2004\", \"chgstrategy\": \"6002\"}"));
        host.open("hpfs_chgruleconfig");
        assertTrue(logged("[hpfs_chgruleconfig] items val-isprimary: 1=是, 0=否"));
        // an entry with both a value range and a value draws the value alone
        assertTrue(logged("[hpfs_chgruleconfig] drawn fieldflexposition: label-position(岗位) val-position "
            + "checkboxap-position baseentityap-position combo-position"));
    }

    @Test
    void dialogOfTacticWithoutStrategyEntriesOpensAndReturnsNoFields() {
        host.param("params", com.alibaba.fastjson.JSON.parse("{\"chgtactic\": \"2002\", \"chgstrategy\": \"6002\"}"));
        Page dialog = host.open("hpfs_chgruleconfig");
        dialog.op("do_save");
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals(2002L, returned.get("tactic"));
        // A tactic without strategy entries still returns its id, with an empty field list.
        assertTrue(((List<?>) returned.get("fields")).isEmpty());
    }

    @Test
    void checkboxEnablesPickersAndEntityFillsFields() {
        Page dialog = config(newRule(), 0);
        dialog.set("checkboxap-email", true);
        // Checking the box enables the pickers of that field.
        assertEquals(Boolean.TRUE, dialog.isEnabled("combo-email"));
        // checked without an entity, the dialog still returns its data
        dialog.op("do_save");
        Map<?, ?> email = (Map<?, ?>) ((List<?>) ((Map<?, ?>) dialog.getReturnData()).get("fields")).get(0);
        assertEquals("1", email.get("checkbox"));
        // With no entity chosen, the entity source is returned as an empty string.
        assertEquals("", email.get("entitySource"));
        dialog.set("baseentityap-email", "hrpi_pernontsprop");
        // Choosing an entity lists that entity's fields in the combo.
        assertTrue(logged("[hpfs_chgruleconfig] items combo-email: id=id, gender=性别, nationality=国籍, height=身高, email=邮箱"));
        dialog.set("checkboxap-email", false);
        // Unchecking disables the pickers again.
        assertEquals(Boolean.FALSE, dialog.isEnabled("baseentityap-email"));
    }

    @Test
    void dialogReturnsDataAndSecondConfigReplacesFirst() {
        Page rule = newRule();
        Page dialog = config(rule, 0);
        dialog.set("chgcomboheight", "0");
        dialog.op("do_save");
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals(2001L, returned.get("tactic"));
        // One entry for each of the four drawn fields: email, gender, nationality and height.
        assertEquals(4, ((List<?>) returned.get("fields")).size());
        dialog.close();
        dialog = config(rule, 0);
        // The reopened dialog receives the earlier result, with change type "0", in its data.
        assertTrue(host.journal().stream().anyMatch(line -> line.contains("\"chgType\":\"0\"")));
        dialog.set("chgcomboheight", "2");
        dialog.set("val-nationality", Arrays.asList(5002L));
        dialog.op("do_save");
        dialog.close();
        rule.op("save");
        // Only the second result was saved: height has change type 2, and nationality's value
        // range holds 5002.
        assertEquals(Arrays.asList("2001:email:null::null", "2001:nationality:null::{\"p\":\"id\",\"v\":[5002],\"nests\":[],\"cp\":\"in\"}",
            "2001:gender:null::null", "2001:height:2::null"), configRows(rule.getModel().getValue("id")));
    }

    @Test
    void tacticDeleteRemovesRowButRefusesCoreRule() {
        Page rule = newRule();
        rule.row("entryentity", 1).op("tacticdel");
        assertEquals(Arrays.asList(2001L, 2003L), tactics(rule));
        rule.set("iscorerule", true, 0);
        rule.row("entryentity", 0).op("tacticdel");
        assertTrue(logged("[hpfs_chgrule] tip: 核心规则不允许删除。"));
        assertEquals(Arrays.asList(2001L, 2003L), tactics(rule));
    }

    @Test
    void saveReplacesRowsWithBareRowForTacticWithoutFields() {
        Page rule = host.open("hpfs_chgrule", 7001L);
        // Resetting the action rebuilds the tactic rows from the strategy.
        rule.set("chgaction", null).set("chgaction", 4001L);
        // Row 2 is tactic 2003, which has no fields, so it is saved as a bare row.
        config(rule, 2).op("do_save");
        host.current().close();
        rule.op("save");
        assertEquals(Arrays.asList("2001:email::email:", "2001:height:2::", "2002:email:::",
            "2003::::", "2002:email:::"), configRows(7001L));
        // After the save, the status is C both on the form and in the store.
        assertEquals("C", rule.getModel().getValue("status"));
        assertEquals("C", host.store("hpfs_chgrule").get(0).getString("status"));
    }

    @Test
    void configuredRowSurvivesTheRuleSave() {
        Page rule = host.open("hpfs_chgrule", 7001L);
        rule.op("save");
        rule.op("save");
        host.open("hpfs_chgrule", 7001L).op("save");
        // Row 7103 is saved on each of the three saves, including the one from a freshly opened
        // form.
        assertEquals(3, host.journal().stream().filter("[hpfs_chgrule] saved hpfs_chgconfigentry 7103"::equals).count());
        assertEquals("1", host.store("hpfs_chgconfigentry").stream().filter(row -> row.getLong("id") == 7103L)
            .findFirst().get().getString("isconfigured"));
    }

    @Test
    void saveErrorRollsBackRows() {
        Page rule = host.open("hpfs_chgrule", 7001L);
        host.setting("refuse", "hpfs_chgconfigentry");
        // The store's refusal reaches the caller as a KDException.
        KDException error = assertThrows(KDException.class, () -> rule.op("save"));
        assertEquals("the store refuses to save hpfs_chgconfigentry", error.getMessage());
        // The three stored rows and the rule's status A are unchanged after the failure.
        assertEquals(3, configRows(7001L).size());
        assertEquals("A", host.store("hpfs_chgrule").get(0).getString("status"));
    }

    @Test
    void storedRuleComesBackAndFillsDialogFromCache() {
        Page rule = host.open("hpfs_chgrule", 7001L);
        List<DynamicObject> custom = rule.getModel().getEntryEntity("customentryentity");
        // The stored configured row reloads into the custom entry.
        assertEquals(Arrays.asList(7103L), custom.stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2001L), tactics(rule));
        Page dialog = config(rule, 0);
        // The dialog is filled from the stored row: email checked with source email, height change
        // type 2, and no gender values.
        assertEquals(Boolean.TRUE, dialog.getModel().getValue("checkboxap-email"));
        assertEquals("email", dialog.getModel().getValue("combo-email"));
        assertEquals("2", dialog.getModel().getValue("chgcomboheight"));
        assertEquals(Boolean.TRUE, dialog.isEnabled("baseentityap-email"));
        assertEquals("", dialog.getModel().getValue("val-gender"));
        dialog.op("do_save");
        dialog.close();
        rule.op("save");
        // Saving without changes in the dialog keeps the email source and height type, and gives
        // nationality an empty value range.
        assertEquals(Arrays.asList("2001:email:null:email:null", "2001:nationality:null::{\"p\":\"id\",\"v\":[],\"nests\":[],\"cp\":\"in\"}",
            "2001:gender:null::null", "2001:height:2::null", "2002:email:::"), configRows(7001L));
    }
}
