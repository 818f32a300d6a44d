/*
 * Drives the blacklist list page through a test host loaded from blacklist/data.json and checks
 * each outcome two ways: by exact lines the host appends to its journal, and by the rows it keeps
 * in each entity store. Every test starts from the list that setUp opens with user "7". It then
 * selects rows, runs operations, follows links or opens dialogs, and whatever page is
 * host.current() is the one driven next. The fixture holds two blacklist rows and two log rows, so
 * a store size of 2 means nothing was written. Settings such as "refuse", "refusedelete" and
 * "permorgs" are switched mid-test to make the host refuse saves or limit organisations.
 */
package kd.hr.hpfs.formplugin.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.ListPage;
import host.Page;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;

/** The blacklist list, its dialogs, the log list and the import. */
class BlackListListTest {

    /**
     * A new Host is built in setUp, so the journal, settings and stores start afresh for every
     * test.
     */
    private Host host;
    /**
     * Tests return to this page after a dialog closes, and compare it with host.current() to prove
     * the dialog is gone.
     */
    private ListPage list;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("blacklist/data.json");
        host.setting("user", "7");
        list = host.list("hpfs_blacklist");
    }

    /**
     * The match is against a whole journal line, not a prefix, so the message text, including its
     * punctuation, must match exactly.
     */
    private boolean has(String line) {
        return host.journal().contains(line);
    }

    @Test
    void refusesModifyOfSeveralRows() {
        // Modify accepts one row only; with two selected, the list both shows the error and
        // journals that the operation was cancelled.
        list.select(1001L, 1002L).op("modify");
        assertTrue(has("[hpfs_blacklist] error: 仅支持单个数据修改。"));
        assertTrue(has("[hpfs_blacklist] cancelled modify"));
    }

    @Test
    void nameLinkOpensViewStateAndModifySwitchesToEdit() {
        // Index 1 is the row whose card carries an empty employee number and issysperson false, so
        // the more-detail area is hidden and clicking its label reports a missing archive id.
        list.link("name", 1);
        Page page = host.current();
        assertEquals(OperationStatus.VIEW, page.getFormShowParameter().getStatus());
        assertTrue(has("[hpfs_blacklist] showForm hpfs_simplecard InContainer {\"empnumber\":\"\",\"emppicture\":\"\",\"name\":\"赵六\",\"issysperson\":false}"));
        assertTrue(has("[hpfs_simplecard] hidden moredetailflex"));
        host.find("hpfs_simplecard").click("moredetaillabel");
        assertTrue(has("[hpfs_simplecard] error: 人事业务档案ID为空，请检查系统中是否存在该人员。"));
        // Modify on the card page itself turns the VIEW status into EDIT without reopening the
        // page.
        page.op("modify");
        assertEquals(OperationStatus.EDIT, page.getFormShowParameter().getStatus());
        assertTrue(has("[hpfs_blacklist] status EDIT"));
    }

    @Test
    void nameLinkDoesNotLastBeyondItsOpen() {
        // After the page opened by the link is closed, a two-row modify is still refused and a
        // one-row modify still opens in EDIT, so the link leaves no state behind.
        list.link("name", 1);
        host.current().close();
        list.select(1001L, 1002L).op("modify");
        assertTrue(has("[hpfs_blacklist] cancelled modify"));
        list.select(1002L).op("modify");
        assertEquals(OperationStatus.EDIT, host.current().getFormShowParameter().getStatus());
    }

    @Test
    void modifyOfASystemPersonRefreshesWithItsEditLocks() {
        // Row 0 is a system person; its modify refreshes the page.
        list.link("name", 0);
        host.current().op("modify");
        List<String> lines = host.journal();
        // Only lines after the last nation-label line are searched, so the locks and hidden
        // buttons must come from the refresh after modify. If that line is absent, lastIndexOf
        // gives -1 and subList throws.
        List<String> after = lines.subList(lines.lastIndexOf("[hpfs_simplecard] label nationlabel text: 汉族"), lines.size());
        assertTrue(after.contains("[hpfs_blacklist] locked name,adminororg,phone,email,gender,nation,entryentity"));
        assertTrue(after.contains("[hpfs_blacklist] hidden newentryitem,deleteentryitem"));
    }

    @Test
    void logListShowsViewlogOnUpdateRows() {
        // The log list opens as bos_list in a new tab with form hpfs_blacklistlog; only the
        // operation 3 row shows a viewlog value, while the operation 1 row shows none.
        list.op("showlog");
        assertTrue(has("[hpfs_blacklist] showForm bos_list MainNewTabPage {}"));
        assertEquals("hpfs_blacklistlog", host.current().getFormId());
        assertTrue(has("[hpfs_blacklistlog] row 2001 name=赵六 operation=1"));
        assertTrue(has("[hpfs_blacklistlog] row 2002 name=赵六 operation=3 viewlog=3"));
    }

    @Test
    void removesRecordsWithReasonLogs() {
        // The remove dialog counts the selection in its tip; tippanel is never set here (null),
        // whereas for user "nobody" it is set to FALSE.
        list.select(1001L, 1002L).op("rmblacklist");
        Page dialog = host.current();
        assertTrue(has("[hpfs_rmblacklist] label tiplabel text: 你已选中2人，请填写移除原因。"));
        assertNull(dialog.isVisible("tippanel"));
        // Confirming with reason 2 deletes both rows and writes one log per row: logs go from 2 to
        // 4, and index 3 carries operation "2" and the reason id.
        dialog.set("rmreason", 2L).op("rmconfirm");
        assertEquals(0, host.store("hpfs_blacklist").size());
        List<DynamicObject> logs = host.store("hpfs_blacklistlog");
        assertEquals(4, logs.size());
        assertEquals("2", logs.get(3).getString("operation"));
        assertEquals(2L, logs.get(3).getLong("reason.id"));
        assertTrue(has("[hpfs_rmblacklist] returnData \"rmconfirm\""));
        assertTrue(has("[hpfs_blacklist] success: 移除成功。"));
        assertEquals(list, host.current());
    }

    @Test
    void removeShowsLogFailureAndStillCloses() {
        // For user "nobody" writing the removal log fails; the error is shown, yet the dialog
        // closes and the log store stays at 2.
        host.setting("user", "nobody");
        list.select(1002L).op("rmblacklist");
        assertEquals(Boolean.FALSE, host.current().isVisible("tippanel"));
        host.current().op("rmconfirm");
        assertTrue(has("[hpfs_rmblacklist] error: fail to remove person for log exe"));
        assertTrue(has("[hpfs_rmblacklist] closed"));
        assertEquals(2, host.store("hpfs_blacklistlog").size());
    }

    @Test
    void failedRemoveKeepsDialogOpenWithoutSuccess() {
        list.select(1002L).op("rmblacklist");
        // The delete refusal is switched on only after the dialog is open, so the failure comes
        // from the confirm step, which leaves the dialog current and writes no log.
        host.setting("refusedelete", "hpfs_blacklist");
        host.current().set("rmreason", 2L).op("rmconfirm");
        assertTrue(has("[hpfs_rmblacklist] error: 移除黑名单失败。"));
        assertFalse(has("[hpfs_blacklist] success: 移除成功。"));
        assertEquals("hpfs_rmblacklist", host.current().getFormId());
        assertEquals(2, host.store("hpfs_blacklistlog").size());
    }

    @Test
    void addsEmployeesNotYetListed() {
        list.op("addsysperson");
        // Employee 801 is already listed and 802 is not: the error names the listed person while
        // 802 is still added as the third row, with employee 602, its organisation and its
        // certificate entry, and log operation "1".
        host.current().set("sysperson", new Object[]{801L, 802L}).set("toreason", 1L).op("addconfirm");
        assertTrue(has("[hpfs_addsysperson] error: 以下人员已存在黑名单中：[张三]，请重新选择。"));
        DynamicObject added = host.store("hpfs_blacklist").get(2);
        assertEquals("李四", added.getString("name"));
        assertEquals(602L, added.getLong("employee.id"));
        assertTrue(added.getBoolean("issysperson"));
        assertEquals("销售部", added.getString("adminororg"));
        assertEquals("11010519491231002X", added.getDynamicObjectCollection("entryentity").get(0).getString("cardnumber"));
        assertEquals("1", host.store("hpfs_blacklistlog").get(2).getString("operation"));
        assertTrue(has("[hpfs_blacklist] success: 保存成功。"));
    }

    @Test
    void closedDialogLeavesNoIdsForALaterAdd() {
        // The first dialog closes without confirming; the second add of the same 802 yields
        // exactly 3 rows, so no ids from the closed dialog are reused.
        list.op("addsysperson");
        host.current().set("sysperson", new Object[]{802L}).op("close");
        list.op("addsysperson");
        host.current().set("sysperson", new Object[]{802L}).set("toreason", 1L).op("addconfirm");
        assertEquals(3, host.store("hpfs_blacklist").size());
    }

    @Test
    void failedAddKeepsDialogOpenWithoutSuccess() {
        list.op("addsysperson");
        // With saves refused, the add fails: the dialog stays current, no success is shown and the
        // store stays at 2.
        host.setting("refuse", "hpfs_blacklist");
        host.current().set("sysperson", new Object[]{802L}).set("toreason", 1L).op("addconfirm");
        assertTrue(has("[hpfs_addsysperson] error: 加入黑名单失败。"));
        assertFalse(has("[hpfs_blacklist] success: 保存成功。"));
        assertEquals("hpfs_addsysperson", host.current().getFormId());
        assertEquals(2, host.store("hpfs_blacklist").size());
    }

    @Test
    void refusesWhenAllEmployeesAreListed() {
        list.op("addsysperson");
        // Every chosen employee is already listed, so addconfirm is cancelled before any reason is
        // needed and the dialog stays open.
        host.current().set("sysperson", new Object[]{801L}).op("addconfirm");
        assertTrue(has("[hpfs_addsysperson] error: 所选人员都已存在黑名单系统中，请重新选择。"));
        assertTrue(has("[hpfs_addsysperson] cancelled addconfirm"));
        assertEquals("hpfs_addsysperson", host.current().getFormId());
    }

    @Test
    void employeeLookupLimitedToPermittedOrgs() {
        // With permorgs 200 the employee lookup filters on affiliateadminorg.id in [200] and sets
        // bizQFilterKey. The lookup is fetched again after switching to "all", which then has no
        // filter, so the filter is built each time f7() is called.
        host.setting("permorgs", "200");
        list.op("addsysperson");
        ListShowParameter f7 = ((BasedataEdit) host.current().getControl("sysperson")).f7();
        assertEquals("[(affiliateadminorg.id in [200])]", f7.getListFilterParameter().getQFilters().toString());
        assertTrue(f7.getCustomParams().containsKey("bizQFilterKey"));
        host.setting("permorgs", "all");
        f7 = ((BasedataEdit) host.current().getControl("sysperson")).f7();
        assertTrue(f7.getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void importsExternalPersons() {
        // importData returns the number of imported rows: 1, because row 2 is refused for a
        // repeated certificate type. The imported row is the third in the store, marked datasource
        // "1", its first card flagged main, and its pk is the blacklist value of the newest log.
        assertEquals(1, host.importData("hpfs_blacklist", "src/test/resources/blacklist/import.json"));
        assertTrue(has("[hpfs_blacklist import] row 2 refused: 证件类型不允许重复。"));
        DynamicObject row = host.store("hpfs_blacklist").get(2);
        assertEquals("+86-13600000008", row.getString("phone"));
        assertEquals("1", row.getString("datasource"));
        assertTrue(row.getDynamicObjectCollection("entryentity").get(0).getBoolean("ismaincard"));
        assertEquals("G7654321", row.getDynamicObjectCollection("entryentity").get(1).getString("cardnumber"));
        List<DynamicObject> logs = host.store("hpfs_blacklistlog");
        assertEquals(row.getPkValue(), logs.get(logs.size() - 1).get("blacklist"));
    }
}
