/*
 * Tests the change category form, with data reseeded before each test. Saving a new category
 * either creates an action type in business domain 103010 or reuses a matching one there. Saves
 * that clash with the message center, or with another category's code or name, are refused with a
 * journal message. Editing a saved category rewrites its action type in place. The last test
 * checks that a new category and action appear in the selection lists of other forms.
 */
package kd.hr.hpfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;

class ChgCategoryEditPluginTest {

    /**
     * Journal line written for each save refused because of a message-center clash.
     */
    private static final String CLASH = "[hpfs_chgcategory] error: 编码或名称在消息协同中有重复，请修改。";

    private final Host host = new Host();

    @BeforeEach
    void seed() {
        host.data("chg/data.json");
    }

    private Page newCategory(String number, String name) {
        return host.open("hpfs_chgcategory").set("number", number).set("name", name);
    }

    @Test
    void aNewCategoryCreatesItsActionType() {
        Page page = newCategory(" R ", "调整类");
        assertTrue(page.op("save").isSuccess());
        // The seed holds two action types, so a third one was created.
        assertEquals(3, host.store("hbss_actiontype").size());
        DynamicObject type = host.store("hbss_actiontype").get(2);
        assertEquals(103010L, type.getLong("businessdomain.id"));
        assertEquals("C", type.getString("status"));
        assertEquals("1", type.getString("enable"));
        assertEquals("调整类", type.getString("name"));
        // Index 2 follows the two seeded categories.
        DynamicObject saved = host.store("hpfs_chgcategory").get(2);
        assertEquals(type.getPkValue(), saved.getLong("actiontype_id"));
    }

    @Test
    void aNewCategoryReusesAMatchingActionTypeOnlyInDomain103010() {
        Page page = newCategory("T", "入职类");
        assertTrue(page.op("save").isSuccess());
        // No action type was added: the new category is linked to existing type 2001.
        assertEquals(2, host.store("hbss_actiontype").size());
        assertEquals(2001L, page.getModel().getDataEntity().getLong("actiontype_id"));

        assertFalse(newCategory("X", "外部类").op("save").isSuccess());
        assertFalse(newCategory("T", "外部类").op("save").isSuccess());
        assertFalse(newCategory("T", "新类").op("save").isSuccess());
        // Each of these three saves fails with the clash message, and none of them adds a
        // category.
        assertEquals(3, host.journal().stream().filter(CLASH::equals).count());
        assertEquals(3, host.store("hpfs_chgcategory").size());
    }

    @Test
    void anExistingCategoryRefusesAnotherCategorysCodeOrName() {
        // Opens the stored category 3001 for editing.
        Page page = host.open("hpfs_chgcategory", 3001L);
        page.set("number", "Q");
        assertFalse(page.op("save").isSuccess());
        page.set("number", "T").set("name", "离职类");
        assertFalse(page.op("save").isSuccess());
        page.set("name", "外部类");
        assertFalse(page.op("save").isSuccess());
        // The three refused saves between them leave all three messages in the journal.
        assertTrue(host.journal().contains("[hpfs_chgcategory] error: 编码已存在，请修改。"));
        assertTrue(host.journal().contains("[hpfs_chgcategory] error: 名称已存在，请修改。"));
        assertTrue(host.journal().contains(CLASH));
    }

    @Test
    void anExistingCategoryRewritesItsActionType() {
        Page page = host.open("hpfs_chgcategory", 3001L);
        page.set("name", "入职").set("description", "说明");
        assertTrue(page.op("save").isSuccess());
        // The existing action type is rewritten in place, and the count stays at two.
        DynamicObject type = host.store("hbss_actiontype").get(0);
        assertEquals("入职", type.getString("name"));
        assertEquals("说明", type.getString("description"));
        assertEquals(2, host.store("hbss_actiontype").size());
    }

    @Test
    void savedCategoryStrategyAndActionAreOfferedEnabled() {
        // Adds the seed data needed for strategies.
        host.data("chgstrategy/data.json");
        Page category = newCategory("N", "新类");
        assertTrue(category.op("save").isSuccess());
        Object categoryId = category.getModel().getDataEntity().getPkValue();
        assertTrue(host.open("hpfs_chgstrategy").set("number", "S").set("name", "新策略")
                .set("chgcategory", categoryId).set("chgtactic", 2001).op("save").isSuccess());
        Page action = host.open("hpfs_chgaction").set("number", "N01").set("name", "新动作")
                .set("chgcategory", categoryId).set("mulbillsource", Collections.singletonList("hpfs_perchgnewbill"));
        assertTrue(action.op("save").isSuccess());

        // Opens a new guide base from its list, then the category selector on that new form.
        host.list("hpfs_chgguidebase").op("addnew");
        host.current().f7("chgcategory");
        // The selector's journal line ends with a list holding only the new category id.
        assertTrue(last().endsWith(" rows [" + categoryId + "]"), last());
        host.open("hpfs_perchgnewbill").f7("affaction");
        // The action selector of a new change bill offers only the new action.
        assertTrue(last().endsWith(" rows [" + action.getModel().getDataEntity().getPkValue() + "]"), last());
    }

    private String last() {
        // Returns the most recent journal line.
        List<String> lines = host.journal();
        return lines.get(lines.size() - 1);
    }
}
