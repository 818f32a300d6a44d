/*
 * Checks the application parameter console, which shows a tree of parameter pages, embeds the
 * chosen page in a container for the chosen org, and saves that page's values. open() builds a
 * fresh Host on every call, so one test can compare several setups. The permorgs setting controls
 * which orgs may save, and account book 7 is mapped to org 100001. Assertions read the showForm,
 * parameter, success, log and mq journal lines, which lines() picks out in the order they were
 * logged.
 */
package kd.hr.hpfs.formplugin.appconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

class HpfsAppParamConfigPluginTest {

    private Host host;

    /**
     * A null permOrgs leaves the setting unset, and isEnabled then returns null for save.
     */
    private Page open(String permOrgs) {
        host = new Host();
        host.data("appconfig/data.json");
        if (permOrgs != null) {
            host.setting("permorgs", permOrgs);
        }
        host.setting("acctbook.100001", "7");
        return host.open("hpfs_appparamconfig");
    }

    private List<String> lines(String part) {
        return host.journal().stream().filter(line -> line.contains(part)).collect(Collectors.toList());
    }

    @Test
    void opensOnTheUsersOrgWithTheCommonPage() {
        Page console = open("100000");
        // The console starts on org 100000 and embeds the common page with acctbookid 0 and
        // viewtype 15.
        assertEquals(100000L, console.getModel().getDataEntity().getLong("orgfield.id"));
        TreeNode root = console.<TreeView>getControl("treeviewap").getRoots().get(0);
        assertEquals("核心人力云", root.getText());
        assertEquals("[通用参数, 人事变动参数]",
            root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()).toString());
        assertTrue(host.journal().contains("[hpfs_appparamconfig] focus treeviewap common 通用参数"));
        assertEquals("[hpfs_appparamconfig] showForm hpfs_commonparam InContainer {\"paramappid\":\"hpfs\","
            + "\"acctbookid\":0,\"paramcloudid\":\"\",\"viewtype\":\"15\",\"orgid\":100000}",
            host.journal().get(host.journal().size() - 1));
        // For a permitted org, save is enabled and edit is hidden, so the page opens editable.
        assertTrue(console.isEnabled("save"));
        assertFalse(console.isVisible("edit"));
    }

    @Test
    void nodeAndOrgChoosePageAndClearedOrgComesBack() {
        Page console = open("100000");
        console.node("treeviewap", "change");
        // Index 2 counts past the showForm lines logged while the console opened.
        assertTrue(lines("showForm").get(2).contains("hpfs_chgparam"));
        // Changing the org reloads the page with that org's account book, 7.
        console.set("orgfield", 100001L);
        assertTrue(lines("showForm").get(3).contains("hpfs_chgparam InContainer {\"paramappid\":\"hpfs\","
            + "\"acctbookid\":7,\"paramcloudid\":\"\",\"viewtype\":\"15\",\"orgid\":100001}"));
        // Clearing the org restores the previous one, 100001, and embeds the page again.
        console.set("orgfield", null);
        assertEquals(100001L, console.getModel().getDataEntity().getLong("orgfield.id"));
        assertTrue(lines("showForm").get(4).endsWith("\"orgid\":100001}"));
    }

    @Test
    void saveItemFollowsThePermittedOrgs() {
        // Save is enabled when permorgs holds the current org or is "all", disabled for another
        // org, and left unset when permorgs is absent.
        assertTrue(open("100000").isEnabled("save"));
        assertFalse(open("100001").isEnabled("save"));
        assertTrue(open("all").isEnabled("save"));
        assertNull(open(null).isEnabled("save"));
        Page console = open("100000");
        console.set("orgfield", 100001L);
        // A disabled item logs that it cannot be clicked instead of saving.
        assertFalse(console.isEnabled("save"));
        console.item("toolbarap", "save");
        assertEquals("[hpfs_appparamconfig] item save cannot be clicked", host.journal().get(host.journal().size() - 1));
    }

    @Test
    void editAndSaveItemsSwitchReadOnly() {
        Page console = open("100000");
        // Clicking save switches the console to read-only: save is hidden, edit is shown and the
        // flex area is disabled; clicking edit reverses this.
        console.item("toolbarap", "save");
        assertFalse(console.isVisible("save"));
        assertTrue(console.isVisible("edit"));
        assertFalse(console.isEnabled("appparamflex"));
        console.item("toolbarap", "edit");
        assertTrue(console.isVisible("save"));
        assertFalse(console.isVisible("edit"));
        assertTrue(console.isEnabled("appparamflex"));
    }

    @Test
    void savesTheShownPageWithBooleanDefaults() {
        Page console = open("100000");
        // host.focus returns the embedded page; saving the console writes that page's values, with
        // allowbackdate defaulting to true.
        host.focus("hpfs_commonparam").set("checkblacklist", true);
        console.op("donothing_saveparam");
        assertEquals("[hpfs_appparamconfig] parameter hpfs view 15 org 100000 book 0: "
            + "{\"checkblacklist\":true,\"allowbackdate\":true}", lines("parameter").get(0));
        assertEquals(1, lines("success: 保存成功。").size());
        assertTrue(lines("log: 保存 hpfs_appparamconfig").get(0).endsWith("org 100000 user 1 client web : 保存成功。"));
        // With no region and no queue, no mq message is sent.
        assertTrue(lines("mq ").isEmpty());
        // Moving away and back reloads the common page, which now shows the saved value.
        console.node("treeviewap", "change");
        console.node("treeviewap", "common");
        assertTrue(host.focus("hpfs_commonparam").getModel().getDataEntity().getBoolean("checkblacklist"));
    }

    @Test
    void mqMessageOnlyWithRegionAndQueue() {
        Page console = open("100000");
        // A region alone sends nothing; the message to hr/q1 goes out only once the queue is set
        // as well, and it carries the org id.
        Page page = host.focus("hpfs_commonparam").set("kdsysparametermqregion", "hr");
        console.op("donothing_saveparam");
        assertTrue(lines("mq ").isEmpty());
        page.set("kdsysparametermqqueue", "q1");
        console.op("donothing_saveparam");
        assertEquals(1, lines("mq hr/q1: ").size());
        assertTrue(lines("mq hr/q1: ").get(0).contains("\"orgId\":100000"));
    }

    @Test
    void nothingSavedWithoutAShownPage() {
        // Without the fixture and with org 999, the org field stays empty, no page is embedded and
        // saving writes nothing.
        host = new Host();
        host.setting("org", "999");
        Page console = host.open("hpfs_appparamconfig");
        assertNull(console.getModel().getValue("orgfield"));
        assertTrue(lines("showForm").isEmpty());
        console.op("donothing_saveparam");
        assertTrue(lines("parameter").isEmpty());
        assertTrue(lines("success").isEmpty());
    }
}
