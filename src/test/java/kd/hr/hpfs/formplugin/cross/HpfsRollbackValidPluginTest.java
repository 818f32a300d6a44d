/*
 * Tests the form that pairs an initiated HR transaction (uncommittedtrans) with a checked one
 * (committedtrans). A new record takes two multi-select lists and saves one row for each pair in
 * their cross product. A stored record shows single fields and saves in place. Saves are refused
 * when one id appears on both sides or when a pair already exists in the store, which starts with
 * two rows. All tests run under user "42" with bos_list as the parent page.
 */
package kd.hr.hpfs.formplugin.cross;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each test opens hpfs_rollbackvalid as a child of bos_list, so success messages and the final
 * current page belong to that parent.
 */
class HpfsRollbackValidPluginTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("cross/data.json");
        host.setting("user", "42");
        host.open("bos_list");
    }

    private List<DynamicObject> stored() {
        return host.store("hpfs_rollbackvalid");
    }

    @Test
    void newRecordShowsMultiFieldsAndRefusesTheSameTransaction() {
        host.child("hpfs_rollbackvalid", null);
        Page form = host.current();
        assertFalse(form.isVisible("uncommittedtrans"));
        assertFalse(form.isVisible("committedtrans"));
        // Transaction 4 on both sides is rejected as soon as the second list is set, and a later
        // btnsave is cancelled with the store still at 2.
        form.set("muluncommitted", Arrays.asList(1, 4)).set("mulcommitted", Arrays.asList(4));
        assertTrue(host.journal().contains("[hpfs_rollbackvalid] error: 已有发起的人事事务，请修改。"));
        form.op("btnsave");
        assertTrue(host.journal().contains("[hpfs_rollbackvalid] cancelled btnsave"));
        assertEquals(2, stored().size());
    }

    @Test
    void newRecordStoresOnePairEachOrRefusesAStoredPair() {
        host.child("hpfs_rollbackvalid", null);
        Page form = host.current();
        // The four pairs from [1,4]×[3,2] include one already stored; the whole save is refused,
        // not just that pair.
        form.set("muluncommitted", Arrays.asList(1, 4)).set("mulcommitted", Arrays.asList(3, 2));
        form.set("crossstatus", "1").set("crossnoti", "A").set("description", "说明");
        form.op("btnsave");
        assertTrue(host.journal().contains("[hpfs_rollbackvalid] error: 存在相同的发起人事事务和校验人事事务，请检查。"));
        assertEquals(2, stored().size());
        // Narrowing the initiated side to [4] leaves only new pairs, so the earlier refusal came
        // from a pair with transaction 1.
        form.set("muluncommitted", Arrays.asList(4));
        form.op("btnsave");
        // Rows are stored initiated-major in the chosen order, 4-3 then 4-2, with sequential
        // numbers 00001 and 00002.
        List<DynamicObject> added = stored().subList(2, stored().size());
        assertEquals("[4-3, 4-2]", added.stream().map(row -> row.getLong("uncommittedtrans.id") + "-"
            + row.getLong("committedtrans.id")).collect(Collectors.toList()).toString());
        assertEquals("[00001, 00002]", added.stream().map(row -> row.getString("number")).collect(Collectors.toList()).toString());
        // Every generated row gets status "C", enable "1", the current user as creator and the
        // shared header fields.
        for (DynamicObject row : added) {
            assertEquals("C", row.getString("status"));
            assertEquals("1", row.getString("enable"));
            assertEquals(42L, row.getLong("creator"));
            assertEquals("1", row.getString("crossstatus"));
            assertEquals("A", row.getString("crossnoti"));
            assertEquals("说明", row.getString("description"));
        }
        assertTrue(host.journal().contains("[bos_list] success: 保存成功"));
        assertTrue(host.journal().contains("[hpfs_rollbackvalid] closed"));
        assertEquals("bos_list", host.current().getFormId());
    }

    @Test
    void saveFromTheListRefreshesIt() {
        // When the form is opened over the hpfs_rollbackvalid list, saving refreshes it: the
        // journalled list holds every stored pk, in store order (4 after adding two pairs).
        host.list("hpfs_rollbackvalid");
        host.child("hpfs_rollbackvalid", null);
        host.current().set("muluncommitted", Arrays.asList(4)).set("mulcommitted", Arrays.asList(3, 2)).op("btnsave");
        assertEquals(4, stored().size());
        assertTrue(host.journal().contains("[hpfs_rollbackvalid] list hpfs_rollbackvalid: "
            + stored().stream().map(DynamicObject::getPkValue).collect(Collectors.toList())));
    }

    @Test
    void storedRecordSavesItselfButNotAnotherPair() {
        // Record 501 is stored row index 1 and opens without the multi-select fields.
        host.child("hpfs_rollbackvalid", 501L);
        Page form = host.current();
        assertFalse(form.isVisible("muluncommitted"));
        // Changing the initiated transaction to 1 is refused and the stored row keeps 2.
        form.set("uncommittedtrans", 1L);
        form.op("btnsave");
        assertTrue(host.journal().contains("[hpfs_rollbackvalid] cancelled btnsave"));
        assertEquals(2L, host.store("hpfs_rollbackvalid").get(1).getLong("uncommittedtrans.id"));
        // Value 4 is accepted and the row is updated in place (the count stays 2), so a record
        // does not clash with itself.
        form.set("uncommittedtrans", 4L).set("crossresult", "2");
        form.op("btnsave");
        DynamicObject saved = stored().get(1);
        assertEquals(4L, saved.getLong("uncommittedtrans.id"));
        assertEquals("2", saved.getString("crossresult"));
        assertEquals(2, stored().size());
        assertTrue(host.journal().contains("[bos_list] success: 保存成功"));
    }
}
