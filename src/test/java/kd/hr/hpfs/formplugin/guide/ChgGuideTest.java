/*
 * Tests the change-guide list (hpfs_chgguidebase) and steps 1 and 2 of its wizard
 * (hpfs_chgguideconfig), loaded from chgguide.json. wizard() opens either a new guide or the
 * selected ones through modify, and step2() fills step 1 and moves on. Step 1 validates carrier,
 * bill source, category and name. Step 2 lists tactics before and after the rule and keeps added
 * or excluded ids in the page cache. The list also duplicates guides and exports one selected
 * guide, with every record it references, as SQL files that read() loads from the download path in
 * the journal.
 */
package kd.hr.hpfs.formplugin.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ChgGuideTest {

    private Host host;
    private ListView list;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("guide/chgguide.json");
        list = host.list("hpfs_chgguidebase");
    }

    private boolean logged(String line) {
        return host.journal().contains(line);
    }

    /**
     * With no ids it runs addnew; otherwise it selects the ids and runs modify. Either way the
     * wizard is the resulting current page.
     */
    private Page wizard(Object... selected) {
        if (selected.length == 0) {
            list.op("addnew");
        } else {
            list.select(selected);
            list.op("modify");
        }
        return host.current();
    }

    private Page step2() {
        Page page = wizard();
        page.set("carrier", "1").set("billsource", "hpfs_transferbill").set("chgcategory", 501).set("name", "新调动");
        page.op("step1to2");
        return page;
    }

    @Test
    void addnewOpensNewWizardAndListRefreshesOnOne() {
        Page page = wizard();
        assertEquals("hpfs_chgguideconfig", page.getFormId());
        assertEquals("新增事务变动配置", page.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.ADDNEW, page.getStatus());
        // Returning "1" and closing makes the list refresh, giving two list lines counting the
        // initial load.
        page.returnDataToParent("1");
        page.close();
        assertEquals(2, host.journal().stream().filter(l -> l.startsWith("[hpfs_chgguidebase] list ")).count());
    }

    @Test
    void modifyViewAndDuplicateOpenTheFocusedGuide() {
        // Modify opens the wizard with the guide's rule id 901 and its name in the caption. The
        // list's own modify is journalled as cancelled because the wizard replaces it.
        Page page = wizard(1101L);
        Map<String, Object> params = page.getFormShowParameter().getCustomParam("params");
        assertEquals(901, params.get("chgRuleId"));
        assertEquals("事务变动配置-调动指引", page.getFormShowParameter().getCaption());
        assertEquals("调动指引", page.getModel().getDataEntity().getString("name"));
        assertTrue(logged("[hpfs_chgguidebase] cancelled modify"));
        page.close();
        list.select(1102L);
        list.op("view");
        assertEquals(OperationStatus.VIEW, host.current().getStatus());
        host.current().close();
        list.select(1101L);
        // Duplicate marks isDuplicate "1", clears the name and locks the category.
        list.op("duplicate");
        page = host.current();
        assertEquals("1", ((Map<?, ?>) page.getFormShowParameter().getCustomParam("params")).get("isDuplicate"));
        assertNull(page.getModel().getDataEntity().getString("name"));
        assertFalse(page.isEnabled("chgcategory"));
    }

    @Test
    void listRefusesBatchCopyAndExport() {
        // With two rows, duplicate is refused with an error and cancelled, while export only gives
        // a tip; the list stays current.
        list.select(1101L, 1102L);
        list.op("duplicate");
        list.op("onekeyexport");
        assertTrue(logged("[hpfs_chgguidebase] error: 不支持批量复制，请重新选择数据。"));
        assertTrue(logged("[hpfs_chgguidebase] cancelled duplicate"));
        assertTrue(logged("[hpfs_chgguidebase] tip: 不支持批量导出预置数据，请重新选择。"));
        assertEquals(list, host.current());
    }

    @Test
    void exportWritesTheSelectedGuideAndItsRecords() throws Exception {
        list.select(1101L);
        list.op("onekeyexport");
        String hpfs = read("hpfs_"), hbss = read("hbss_");
        assertTrue(hpfs.contains("INSERT INTO hpfs_chgguidebase (id, number, name"));
        // The guide row is written with its referenced ids, followed by nested entry rows such as
        // the plugin parameter limit=5.
        assertTrue(hpfs.contains("VALUES (1101, 'G001', '调动指引', '1', 'hpfs_transferbill', 501, 401, 1001, 901, '0', 0, '', '', 0);"));
        assertTrue(hpfs.contains("INSERT INTO hpfs_chgguidebase_entryentity_subentryentity (id, parentid, param, value) VALUES (1121, 1111, 'limit', '5');"));
        // Each referenced record (plugin, tactics, action, rule, rule entries, event and category
        // rows) must be present; guide 1102 must not be.
        for (String row : new String[]{"hpfs_chgplugin (id", "(801", "(401", "(1001", "(901", "(922", "(601", "(603", "(701", "(501"}) {
            assertTrue(hpfs.contains(row), row);
        }
        assertFalse(hpfs.contains("(1102"));
        assertTrue(hbss.contains("INSERT INTO hbss_action (id") && hbss.contains("(301,") && hbss.contains("(201,"));
    }

    @Test
    void exportSkipsAnEmptyReference() throws Exception {
        // Clearing chgevent on guide 1102 and saving it makes the export skip that reference, so
        // row 401 is not written while rule 901 still is.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgguidebase");
        DynamicObject guide = helper.loadSingle(1102L);
        guide.set("chgevent", null);
        helper.saveOne(guide);
        list.select(1102L);
        list.op("onekeyexport");
        String hpfs = read("hpfs_");
        assertTrue(hpfs.contains("(1102, 'G002', '预置调动'") && hpfs.contains("(901"));
        assertFalse(hpfs.contains("(401"));
    }

    /**
     * Finds the first journal line for a download under target/downloads/ with the given prefix
     * and reads that file as UTF-8. get() throws if no such download was journalled.
     */
    private String read(String route) throws Exception {
        String line = host.journal().stream().filter(l -> l.contains("download target/downloads/" + route))
            .findFirst().get();
        return new String(Files.readAllBytes(Paths.get(line.substring(line.indexOf("target/")))), StandardCharsets.UTF_8);
    }

    @Test
    void stepOneLookupsCarrierAndPlugin() {
        // The bill-source lookup offers only hpfs_transferbill and the category lookup only 501;
        // carrier "2" hides the bill source.
        Page page = wizard();
        page.f7("billsource");
        page.f7("chgcategory");
        assertTrue(host.journal().stream().anyMatch(l -> l.startsWith("[hpfs_chgguideconfig] f7 billsource") && l.endsWith(" rows [hpfs_transferbill]")));
        assertTrue(host.journal().stream().anyMatch(l -> l.startsWith("[hpfs_chgguideconfig] f7 chgcategory") && l.endsWith(" rows [501]")));
        page.set("carrier", "2");
        assertFalse(page.isVisible("billsource"));
        page.set("carrier", "1");
        assertTrue(page.isVisible("billsource"));
        page.row("entryentity", 0);
        // Plugin 802 in row 0 locks isinterrupted and caches an empty parameter list under its
        // number P02; the next plugin lookup offers only 801.
        page.set("plugin", 802, 0);
        assertTrue(logged("[hpfs_chgguideconfig] locked isinterrupted row 0"));
        assertEquals("{\"P02\":[]}", page.getPageCache().get("pluginParam"));
        page.f7("plugin");
        assertTrue(host.journal().get(host.journal().size() - 1).endsWith(" rows [801]"));
    }

    @Test
    void stepOneValidatesAllProblemsInOneError() {
        // An empty step 1 reports all three missing fields in one error.
        Page page = wizard();
        page.op("step1to2");
        assertTrue(logged("[hpfs_chgguideconfig] error: 人事业务单据不能为空。人事业务类型不能为空。方案名称不能为空。"));
        page.set("carrier", "2").set("chgcategory", 501).set("name", "调动指引");
        // Carrier "2" needs no bill source; the name is then checked against existing guides and,
        // under a different name, against message-collaboration actions.
        page.op("step1to3");
        assertTrue(logged("[hpfs_chgguideconfig] error: 方案名称已存在，请修改。"));
        page.set("name", "离职指引");
        page.op("step1to2");
        assertTrue(logged("[hpfs_chgguideconfig] error: 方案名称在消息协同中有重复，请修改。"));
        page.set("name", "新调动");
        // A unique name passes, step 3 shows the category label and embeds the tactic tree.
        page.op("step1to3");
        assertTrue(page.isVisible("step3body"));
        assertTrue(logged("[hpfs_chgguideconfig] label step2category text: 调动"));
        assertTrue(host.journal().stream().anyMatch(l -> l.startsWith("[hpfs_chgguideconfig] showForm hpfs_chgguidelefttree InContainer")));
    }

    @Test
    void stepTwoShowsAddsAndDeletesTactics() {
        Page page = step2();
        assertTrue(logged("[hpfs_chgguideconfig] billlist billtacticbefore: [number=T01 ismust=1]"));
        assertTrue(logged("[hpfs_chgguideconfig] billlist billtacticafter: [number=T02 ismust=0]"));
        // The add-tactic lookup offers only 603, which is then appended after T02.
        page.op("addtactic");
        ListView lookup = (ListView) host.current();
        assertTrue(logged("[hpfs_chgtactic] list hpfs_chgtactic: [603]"));
        lookup.select(603L);
        lookup.op("btnok");
        assertTrue(logged("[hpfs_chgguideconfig] billlist billtacticafter: [number=T02 ismust=0, number=T03 ismust=1]"));
        // Deleting the added tactic empties addTacticIds. Deleting stored T01 records it in
        // strategyTacticExcludeIds and hides the now empty before area.
        page.select("billtacticafter", 603L);
        page.click("deltacticafter");
        assertEquals("[]", page.getPageCache().get("addTacticIds"));
        page.select("billtacticbefore", 601L);
        page.click("deltacticbefore");
        assertEquals("[\"601\"]", page.getPageCache().get("strategyTacticExcludeIds"));
        assertTrue(logged("[hpfs_chgguideconfig] billlist billtacticbefore: []"));
        assertFalse(page.isVisible("flexbefore"));
        assertTrue(page.isVisible("flexafter"));
    }

    @Test
    void storedGuideShowsItsRuleTacticsAndApiInfo() {
        // A stored guide lists its rule's tactic T03, and its API info includes action id 1001
        // plus placeholder values for the API.
        Page page = wizard(1101L);
        page.op("step1to2");
        assertTrue(logged("[hpfs_chgguideconfig] billlist billtacticafter: [number=T03 ismust=1]"));
        page.op("apiinfo");
        List<String> lines = host.journal();
        String code = lines.get(lines.size() - 1);
        assertTrue(code.startsWith("[hpfs_chgguideapiinfo] code codeeditap text: {\n\t\"chgActionId\":1001,"));
        assertTrue(code.contains("\"orgId\":\"value from api\""));
    }

    @Test
    void newGuideShowsApiInfo() {
        // A new guide's API info starts with cmpEmpId and has no action id.
        wizard().op("apiinfo");
        List<String> lines = host.journal();
        assertTrue(lines.get(lines.size() - 1).startsWith("[hpfs_chgguideapiinfo] code codeeditap text: {\n\t\"cmpEmpId\""));
        assertFalse(lines.get(lines.size() - 1).contains("chgActionId"));
    }

    @Test
    void pluginParametersGoToTheChildAndBack() {
        // Guide 1101's parameter child shows the stored value 5; btnok returns to the wizard and
        // caches the edited value under plugin P01.
        Page page = wizard(1101L);
        page.op("pluginparam");
        Page child = host.current();
        assertEquals("5", child.getModel().getValue("paramvalue", 0));
        child.set("paramvalue", "9", 0);
        child.op("btnok");
        assertEquals(page, host.current());
        assertEquals("{\"P01\":[{\"paramvalue\":\"9\",\"paramnumber\":\"limit\"}]}",
            page.getPageCache().get("pluginParam"));
        // A new wizard whose row 0 has no plugin refuses to open the parameter child.
        page = wizard();
        page.row("entryentity", 0);
        page.op("pluginparam");
        assertTrue(logged("[hpfs_chgguideconfig] error: 请选择插件再填写插件参数配置。"));
    }

    @Test
    void leavingAChangedWizardAsks() {
        // A changed wizard asks before closing and stays current until answered; Yes closes it
        // with no return data.
        Page page = wizard();
        page.set("name", "新调动");
        page.close();
        assertTrue(logged("[hpfs_chgguideconfig] confirm: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 [直接退出, 返回编辑]"));
        assertEquals(page, host.current());
        page.answer(MessageBoxResult.Yes);
        assertEquals(list, host.current());
        assertNull(page.getReturnData());
    }
}
