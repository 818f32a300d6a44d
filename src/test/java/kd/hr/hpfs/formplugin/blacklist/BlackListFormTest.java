/*
 * Runs the blacklist form against a fixture that holds two listed people, and checks saving,
 * validation, duplicate detection, change logs and the card for a system person. newPerson() fills
 * a new external entry and passes the certificate rows as parsed JSON built by card(). Results are
 * read from the stored hpfs_blacklist and hpfs_blacklistlog rows and from the error and cancelled
 * lines of the journal.
 */
package kd.hr.hpfs.formplugin.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;

/** The blacklist edit form and its person card. */
class BlackListFormTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("blacklist/data.json");
    }

    private boolean has(String line) {
        return host.journal().contains(line);
    }

    /**
     * Builds one certificate row as JSON text; for example, card(1020, "E1", true) gives cardtype
     * 1020, cardnumber "E1" and ismaincard true.
     */
    private static String card(long type, String number, boolean main) {
        return "{\"cardtype\":" + type + ",\"cardnumber\":\"" + number + "\",\"ismaincard\":" + main + "}";
    }

    private Page newPerson(String phone, String cards) {
        Page page = host.open("hpfs_blacklist");
        page.set("name", "钱七").set("phone", phone).set("entryentity", com.alibaba.fastjson.JSON.parse(cards));
        return page;
    }

    @Test
    void addsAnExternalPersonWithAnAddLog() {
        // Adding a person sets the add title, stores datasource "1" and writes a log with
        // operation "1" that points at the saved record; a later edit writes operation "3" with
        // the new data in afterdata.
        Page page = newPerson("+86-13700000003", "[" + card(1010, "11010519491231002X", true) + "]");
        assertTrue(has("[hpfs_blacklist] title 添加外部人员"));
        page.op("save");
        DynamicObject saved = host.store("hpfs_blacklist").stream()
            .filter(dy -> "钱七".equals(dy.getString("name"))).findFirst().get();
        assertEquals("1", saved.getString("datasource"));
        List<DynamicObject> logs = host.store("hpfs_blacklistlog");
        DynamicObject log = logs.get(logs.size() - 1);
        assertEquals("1", log.getString("operation"));
        assertEquals(saved.getPkValue(), log.get("blacklist"));
        page.set("email", "q7@example.com").op("save");
        logs = host.store("hpfs_blacklistlog");
        assertEquals("3", logs.get(logs.size() - 1).getString("operation"));
        assertTrue(logs.get(logs.size() - 1).getString("afterdata").contains("q7@example.com"));
    }

    @Test
    void refusesBadCertificatesAndPhone() {
        // Each case breaks one rule: a missing number, a repeated type, an ID number in the wrong
        // format, no main card, or two main cards.
        String[][] cases = {
            {"[" + card(1010, "", true) + "]", "请填写完整的证件类型和证件号码。"},
            {"[" + card(1020, "E1", true) + "," + card(1020, "E2", false) + "]", "证件类型不允许重复。"},
            {"[" + card(1010, "110105194912310021", true) + "]", "身份证证件号码格式不正确，请检查。"},
            {"[" + card(1020, "E1", false) + "]", "必须有一个主证件。"},
            {"[" + card(1020, "E1", true) + "," + card(1010, "11010519491231002X", true) + "]", "只能有一个主证件。"},
        };
        for (String[] c : cases) {
            newPerson("+86-13700000003", c[0]).op("save");
            assertTrue(has("[hpfs_blacklist] error: " + c[1]), c[1]);
        }
        // A short phone number is refused too, which makes six cancelled saves, and the store
        // still holds only its two fixture rows.
        newPerson("+86-1370", "[" + card(1020, "E1", true) + "]").op("save");
        assertTrue(has("[hpfs_blacklist] error: 联系电话格式不正确，请检查。"));
        assertEquals(6, host.journal().stream().filter(l -> l.equals("[hpfs_blacklist] cancelled save")).count());
        assertEquals(2, host.store("hpfs_blacklist").size());
    }

    @Test
    void refusesANewSystemPersonAlreadyListed() {
        Page page = host.open("hpfs_blacklist");
        // The listed person is matched three ways, by name with certificate, by phone and by
        // email, and every match is reported; the certificate message names row 2 because the
        // matching card is second.
        page.set("issysperson", true).set("name", "张三").set("phone", "+86-13800000001").set("email", "zs@example.com")
            .set("entryentity", com.alibaba.fastjson.JSON.parse("[" + card(1020, "P9", false) + ","
                + card(1010, "440304199001011233", true) + "]"));
        page.op("save");
        assertTrue(has("[hpfs_blacklist] error: 根据您输入的姓名和第2行的证件信息，系统识别出该人员已经在黑名单中，请确认。"));
        assertTrue(has("[hpfs_blacklist] error: 根据您输入的姓名和电话号码，系统识别出改人员已经在黑名单中，请确认。"));
        assertTrue(has("[hpfs_blacklist] error: 根据您输入的姓名和邮箱，系统识别出该人员已经在黑名单中，请确认。"));
        assertTrue(has("[hpfs_blacklist] cancelled save"));
    }

    @Test
    void logsAnUpdateOnlyWhenChanged() {
        Page page = host.open("hpfs_blacklist", 1002L);
        // Record 1002 opens with the card panel hidden.
        assertEquals(Boolean.FALSE, page.isVisible("cardpanel"));
        // Saving with no change adds no log, so the fixture's two logs remain; a phone change then
        // adds an update log with the old number in beforedata.
        page.op("save");
        assertEquals(2, host.store("hpfs_blacklistlog").size());
        page.set("phone", "+86-13900000009").op("save");
        List<DynamicObject> logs = host.store("hpfs_blacklistlog");
        assertEquals(3, logs.size());
        assertEquals("3", logs.get(2).getString("operation"));
        assertTrue(logs.get(2).getString("beforedata").contains("+86-13900000002"));
    }

    @Test
    void systemPersonShowsCardLocksFieldsAndOpensPersonFile() {
        host.open("hpfs_blacklist", 1001L);
        // Opening system person 1001 embeds the simple card with the person's details, labels the
        // person as internal, and locks the fields copied from the file.
        assertTrue(has("[hpfs_blacklist] showForm hpfs_simplecard InContainer {\"empnumber\":\"E001\",\"gender\":\"男\","
            + "\"nation\":\"汉族\",\"emppicture\":\"img/501.png\",\"name\":\"张三\",\"issysperson\":true}"));
        assertTrue(has("[hpfs_simplecard] label issyslabel text: 企业内人员"));
        assertTrue(has("[hpfs_blacklist] locked name,adminororg,phone,email,gender,nation,entryentity"));
        // The card's more-details link opens personnel file 901.
        host.find("hpfs_simplecard").click("moredetailvector");
        assertEquals("hspm_ermanfile", host.current().getFormId());
        assertEquals(901L, host.current().getModel().getDataEntity().getPkValue());
    }

    @Test
    void reasonViewCopiesAreNotStored() {
        Page page = host.open("hpfs_blacklist", 1001L);
        // reasondetailview mirrors reasondetail for display; on save only reasondetail is stored,
        // while the view copy is saved empty and toreasonview as null.
        assertEquals("泄密", page.getModel().getValue("reasondetailview"));
        page.set("reasondetail", "泄密2").op("save");
        DynamicObject stored = host.store("hpfs_blacklist").get(0);
        assertEquals("泄密2", stored.getString("reasondetail"));
        assertNull(stored.get("toreasonview"));
        assertEquals("", stored.get("reasondetailview"));
    }
}
