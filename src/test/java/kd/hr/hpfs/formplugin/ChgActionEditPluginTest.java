/*
 * Tests the change action form against a host seeded from chg/data.json. Saving a new action
 * creates two hbss_action records: the action itself and a withdraw action numbered with _BACK and
 * named with _撤回. The form then stores both ids, and later saves and renames update those same
 * records. A number or name clash with existing actions, including a clash of the withdraw action
 * alone, fails the save and writes neither store.
 */
package kd.hr.hpfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;

class ChgActionEditPluginTest {

    private final Host host = new Host();

    /**
     * Each call reseeds the data and opens a new action form under category 3001.
     */
    private Page newAction(String number, String name) {
        host.data("chg/data.json");
        Page page = host.open("hpfs_chgaction");
        page.set("number", number).set("name", name).set("chgcategory", 3001L);
        return page;
    }

    @Test
    void saveCreatesTheActionAndItsWithdrawActionThenUpdatesThem() {
        Page page = newAction("A01", "Hire");
        assertTrue(page.op("save").isSuccess());
        List<DynamicObject> actions = host.store("hbss_action").stream()
            .filter(a -> a.getString("number").startsWith("A01")).collect(Collectors.toList());
        // The first match is the action and the second is its withdraw action.
        assertEquals(2, actions.size());
        DynamicObject action = actions.get(0);
        DynamicObject back = actions.get(1);
        assertEquals("Hire", action.getString("name"));
        assertEquals("A01_BACK", back.getString("number"));
        assertEquals("Hire_撤回", back.getString("name"));
        for (DynamicObject a : actions) {
            assertEquals(2001L, a.getLong("actiontype_id"));
            assertEquals("C", a.getString("status"));
            assertEquals("1", a.getString("enable"));
        }
        assertEquals(action.getPkValue(), page.getModel().getDataEntity().getLong("action_id"));
        assertEquals(back.getPkValue(), page.getModel().getDataEntity().getLong("backaction_id"));

        assertTrue(page.op("save").isSuccess());
        // The seed holds two actions, so four in total means the second save updated the pair
        // instead of adding another.
        assertEquals(4, host.store("hbss_action").size());
    }

    @Test
    void aSavedActionIsRenamedInTheMessageCenter() {
        Page page = newAction("A01", "Hire");
        page.op("save");
        assertTrue(page.set("name", "Hiring").op("save").isSuccess());
        // Seeded actions come first. The rename reaches both records, and the withdraw name is
        // rebuilt from the new name.
        assertEquals("[B01:调动, C01_BACK:其他, A01:Hiring, A01_BACK:Hiring_撤回]", host.store("hbss_action").stream()
            .map(a -> a.getString("number") + ":" + a.getString("name")).collect(Collectors.toList()).toString());
    }

    @Test
    void aClashInTheMessageCenterCancelsTheSave() {
        // The name 调动 is already used by the seeded action B01.
        Page page = newAction("B02", "调动");
        assertFalse(page.op("save").isSuccess());
        assertTrue(host.journal().contains("[hpfs_chgaction] error: 编码或名称在消息协同中有重复，请修改。"));
        assertEquals(2, host.store("hbss_action").size());
        assertTrue(host.store("hpfs_chgaction").isEmpty());
    }

    @Test
    void aClashOfTheWithdrawActionWritesNothing() {
        // C01 itself is free, but its withdraw number C01_BACK is already in the seed.
        Page page = newAction("C01", "Fire");
        assertFalse(page.op("save").isSuccess());
        // Only the two seeded actions remain, and no change action was stored.
        assertEquals(2, host.store("hbss_action").size());
        assertTrue(host.store("hpfs_chgaction").isEmpty());
    }
}
