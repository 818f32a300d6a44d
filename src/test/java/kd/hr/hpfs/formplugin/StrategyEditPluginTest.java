/*
 * Tests the change-strategy form, where each tab of the listboxap list holds one tactic and its
 * entry rows of fields, and a config dialog sets a limit on a single field. strategy() is the
 * common setup: it picks tactic 2001 and adds one entry row per field name. stored() reads the
 * saved hpfs_affstrategyentry rows as tactic:value strings. The tests follow one path: choosing a
 * tactic, then switching, adding and deleting tabs, then opening the config dialog and taking back
 * its values, then saving a row for every entry row of every tab, and finally reopening the saved
 * strategy with its tabs rebuilt.
 */
package kd.hr.hpfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;

class StrategyEditPluginTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("chgstrategy/data.json");
    }

    /** A new strategy on tactic 2001 (employment history, stage 0) with the given entry fields. */
    private Page strategy(String... fields) {
        Page page = host.open("hpfs_chgstrategy");
        page.set("chgtactic", 2001L);
        for (String field : fields) {
            // Each field gets a new row first, because set with a row index writes into a row that
            // already exists.
            int row = page.getModel().createNewEntryRow("entryentity");
            page.set("field", field, row);
        }
        return page;
    }

    /**
     * Searches the whole journal, so a match may come from any earlier step of the test.
     */
    private boolean logged(String line) {
        return host.journal().contains(line);
    }

    /**
     * Maps each stored row to tactic id, colon, field value, in store order; the save test
     * compares these as ordered lists.
     */
    private List<String> stored(String fields) {
        return host.store("hpfs_affstrategyentry").stream().map(row -> row.getLong("chgtactic") + ":"
                + row.getString(fields)).collect(Collectors.toList());
    }

    @Test
    void newStrategyFillsObjectAndStageFromTacticAndFiltersTheLookup() {
        Page page = host.open("hpfs_chgstrategy");
        // A new strategy starts with a single tab, and the flow-type field stays hidden until a
        // tactic is picked.
        assertTrue(logged("[hpfs_chgstrategy] listbox listboxap items 1:变动活动1"));
        assertFalse(page.isVisible("taticflowtype"));
        page.set("chgtactic", 2001L);
        // Picking tactic 2001 copies its object and stage into the header and shows taticflowtype;
        // the journal line before the last one lists the tactic's fields.
        assertEquals("hrpi_empposorgrel", ((DynamicObject) page.getModel().getValue("chgobject")).getPkValue());
        assertEquals("0", page.getModel().getValue("applicablestage"));
        assertTrue(page.isVisible("taticflowtype"));
        assertTrue(host.journal().get(host.journal().size() - 2).contains("postype=任职类型"));
        page.f7("chgtactic");
        // The tactic lookup is filtered by both the current object number and the current stage.
        assertTrue(logged("[hpfs_chgstrategy] f7 chgtactic filters "
                + "[(chgobject.number = \"hrpi_empposorgrel\"), (applicablestage = \"0\")] rows [2001]"));
        // changing the stage, then the object, clears the tactic; another object hides the flow type
        page.set("applicablestage", "1");
        assertNull(page.getModel().getValue("chgtactic"));
        page.set("chgtactic", 2003L);
        page.set("chgobject", "hrpi_person");
        assertNull(page.getModel().getValue("chgtactic"));
        assertFalse(page.isVisible("taticflowtype"));
    }

    @Test
    void tabsKeepTheirValuesAndTheLastOneStays() {
        Page page = strategy("postype");
        // clicking the active tab keeps what was just entered on it
        page.tab("listboxap", "1");
        assertEquals(2001L, ((DynamicObject) page.getModel().getValue("chgtactic")).getPkValue());
        assertEquals("postype", page.getModel().getValue("field", 0));
        // btnnew adds tab 2, makes it the active tab and starts it blank, with no tactic and no
        // rows.
        page.click("btnnew");
        assertTrue(logged("[hpfs_chgstrategy] listbox listboxap active 2"));
        assertNull(page.getModel().getValue("chgtactic"));
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));
        page.set("chgtactic", 2002L);
        // Switching back restores tab 1's tactic and rows, so each tab keeps its own values.
        page.tab("listboxap", "1");
        assertEquals(2001L, ((DynamicObject) page.getModel().getValue("chgtactic")).getPkValue());
        assertEquals("postype", page.getModel().getValue("field", 0));
        page.tab("listboxap", "2");
        assertEquals(2002L, ((DynamicObject) page.getModel().getValue("chgtactic")).getPkValue());
        // Deleting tab 2 leaves one tab showing tab 1's values; deleting again is refused with a
        // tip, because the last tab must stay.
        page.click("btndel");
        assertTrue(logged("[hpfs_chgstrategy] listbox listboxap items 1:变动活动1"));
        assertEquals(2001L, ((DynamicObject) page.getModel().getValue("chgtactic")).getPkValue());
        page.click("btndel");
        assertTrue(logged("[hpfs_chgstrategy] tip: 最后一个菜单，不允许删除。"));
    }

    @Test
    void configDialogReturnsTheFieldSettings() {
        Page page = strategy("postype", "isprimary", "position");
        // The selected row decides which field the dialog configures.
        page.row("entryentity", 0);
        page.op("config_strategy");
        // The dialog opens modally, with a JSON param that carries the tactic name, the field's
        // caption, its combo items and its property class.
        assertTrue(logged("[hpfs_chgstrategy] showForm hpfs_chgstrategyconfig Modal {\"param\":\"{\\\"chgtactic\\\":"
                + "\\\"调岗\\\",\\\"field\\\":\\\"任职类型\\\",\\\"combo\\\":[{\\\"name\\\":\\\"任职\\\",\\\"value\\\":\\\"1\\\"},"
                + "{\\\"name\\\":\\\"兼职\\\",\\\"value\\\":\\\"2\\\"}],\\\"class\\\":\\\"ComboProp\\\"}\"}"));
        // host.current() returns the topmost page, which here is the dialog.
        Page dialog = host.current();
        assertEquals("任职类型", dialog.getModel().getValue("field"));
        dialog.set("limittype", "0");
        dialog.set("val", "2");
        dialog.op("confirm");
        // After confirm, the dialog closes and focus returns to the strategy page.
        assertEquals(page, host.current());
        page.op("save");
        // substring(5) strips the five-character "2001:" prefix, leaving limittype 0 and val 2
        // from the saved row.
        assertEquals("0:2", stored("limittype").get(0).substring(5) + ":" + stored("val").get(0).substring(5));
        // a boolean field offers yes/no, a basedata field its entity; settings come back prefilled
        page.row("entryentity", 1);
        page.op("config_strategy");
        assertTrue(logged("[hpfs_chgstrategyconfig] items val: 1=是, 0=否"));
        host.current().op("confirm");
        page.row("entryentity", 2);
        page.op("config_strategy");
        assertEquals("hbpm_positionhr", host.current().getModel().getValue("baseentity"));
        host.current().op("confirm");
        // Reopening row 0 shows the val saved by the first confirm.
        page.row("entryentity", 0);
        page.op("config_strategy");
        assertEquals("2", host.current().getModel().getValue("val"));
    }

    @Test
    void multiBasedataFieldOffersItsEntity() {
        // A multi-basedata field such as workplaces also opens the config dialog, with
        // hbpm_positionhr as its entity.
        Page page = strategy("workplaces");
        page.row("entryentity", 0);
        page.op("config_strategy");
        assertEquals("hpfs_chgstrategyconfig", host.current().getFormShowParameter().getFormId());
        assertEquals("hbpm_positionhr", host.current().getModel().getValue("baseentity"));
    }

    @Test
    void configNeedsAFieldAndATactic() {
        // An empty field name is refused first. Changing the object to hrpi_person then clears the
        // tactic, so the next attempt is refused for the missing tactic and the dialog never
        // opens.
        Page page = strategy("");
        page.row("entryentity", 0);
        page.op("config_strategy");
        assertTrue(logged("[hpfs_chgstrategy] tip: 请先选择字段。"));
        page.set("field", "postype", 0);
        page.set("chgobject", "hrpi_person");
        page.set("field", "gender", 0);
        page.op("config_strategy");
        assertTrue(logged("[hpfs_chgstrategy] tip: 请填写变动活动。"));
        assertEquals(page, host.current());
    }

    @Test
    void saveNeedsATacticOnEveryTab() {
        Page page = strategy("postype");
        // Tab 2 is left without a tactic, so save is cancelled and nothing is stored, even though
        // tab 1 is complete.
        page.click("btnnew");
        page.op("save");
        assertTrue(logged("[hpfs_chgstrategy] tip: 请填写变动活动。"));
        assertTrue(logged("[hpfs_chgstrategy] cancelled save"));
        assertTrue(host.store("hpfs_affstrategyentry").isEmpty());
    }

    @Test
    void saveWritesOneRowPerEntryRowOfEveryTabAndReusesIds() {
        Page page = strategy("postype", "position");
        // taticflowtype 1010 on tab 1 replaces row 1's own flowtype 9 when the strategy is saved.
        page.set("taticflowtype", "1010");
        page.set("flowtype", "9", 1);
        page.click("btnnew");
        page.set("chgtactic", 2002L);
        // iscorerule is set on tab 2 only, and each stored row carries the value of its own tab.
        page.set("iscorerule", true);
        page.op("save");
        assertEquals("C", page.getModel().getValue("status"));
        // Tab 2 has no entry rows yet still writes one row, with an empty field, which makes three
        // rows in all.
        assertEquals("[2001:postype, 2001:position, 2002:]", stored("chgfile").toString());
        // the employment-history tab's flow type replaces the rows' own
        assertEquals("[2001:1010, 2001:1010, 2002:]", stored("flowtype").toString());
        assertEquals("[2001:false, 2001:false, 2002:true]", stored("iscorerule").toString());
        List<String> ids = stored("id");
        // Saving again keeps the ids of tab 1's rows and the count at three, so existing rows are
        // updated rather than duplicated.
        page.op("save");
        assertEquals(ids.subList(0, 2), stored("id").subList(0, 2));
        assertEquals(3, host.store("hpfs_affstrategyentry").size());
    }

    @Test
    void storedStrategyOpensOneTabPerTacticByIndex() {
        Page page = strategy("postype");
        page.row("entryentity", 0);
        page.op("config_strategy");
        host.current().set("val", "1");
        host.current().op("confirm");
        page.click("btnnew");
        page.set("chgtactic", 2002L);
        page.op("save");
        // The reopened form shows tactic 2002 on its first tab, while tactic 2001's fields and
        // dialog settings are found on tab 2.
        Page stored = host.open("hpfs_chgstrategy", page.getModel().getValue("id"));
        assertTrue(logged("[hpfs_chgstrategy] listbox listboxap items 1:改名, 2:调岗"));
        assertEquals(2002L, ((DynamicObject) stored.getModel().getValue("chgtactic")).getPkValue());
        stored.tab("listboxap", "2");
        assertEquals("postype", stored.getModel().getValue("field", 0));
        stored.row("entryentity", 0);
        stored.op("config_strategy");
        assertEquals("1", host.current().getModel().getValue("val"));
    }
}
