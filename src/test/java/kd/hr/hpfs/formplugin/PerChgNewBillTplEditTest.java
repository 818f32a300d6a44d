/*
 * Exercises the new person-change bill form from end to end: lookups, filling from a personnel
 * file, clearing on an action change, computed system end dates, row change types, guards on new
 * rows, retry rules, and loading stored or imported bills. Each test starts from a new Host fed
 * the shared fixture, and filled() is the usual starting point: it sets action 13 and then file
 * 81. Assertions read either the model through getModel or the journal, where the last line holds
 * the latest event and the line before it the tip shown ahead of a refusal.
 */
package kd.hr.hpfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;

class PerChgNewBillTplEditTest {

    private static final String FORM = "hpfs_perchgnewbill";

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("perchgbill/data.json");
    }

    private String last() {
        List<String> lines = host.journal();
        return lines.get(lines.size() - 1);
    }

    /**
     * Opens the form with action 13 and file 81, which loads that file's data into the base-side
     * fields and entries checked below.
     */
    private Page filled() {
        return host.open(FORM).set("affaction", 13).set("b_ermanfile", 81);
    }

    /**
     * Formats a date value as yyyy-MM-dd so that comparisons ignore the time part; a value that is
     * not a Date throws ClassCastException.
     */
    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Reads one row of the named entry from the page's model; the index is zero-based.
     */
    private static DynamicObject row(Page page, String entry, int index) {
        return page.getModel().getEntryRowEntity(entry, index);
    }

    @Test
    void lookupsFollowTheBillSourceAndTheAction() {
        Page page = host.open(FORM);
        page.f7("affaction");
        // With no action chosen, this form offers only actions 13 and 14.
        assertTrue(last().endsWith(" [13, 14]"), last());
        page.set("affaction", 13).f7("laborreltype");
        assertTrue(last().endsWith(" [101, 102]"), last());
        page.f7("laborrelstatus");
        assertTrue(last().endsWith(" [201]"), last());
        // Action 14 sets no range for the relation type, so all three rows come back with no
        // filter.
        page.set("affaction", 14).f7("laborreltype");
        assertTrue(last().endsWith(" filters [] rows [101, 102, 103]"), last());
    }

    @Test
    void fileFillsReplacesAndClearsTheBill() {
        Page page = filled();
        // File 81 fills the header values and one education row whose b_u_pid is 51.
        assertEquals(61L, page.getModel().getValue("bb_e_tid"));
        assertEquals("张三", page.getModel().getValue("b_name"));
        assertEquals("北大", row(page, "entry_b_edu", 0).getString("b_u_school"));
        assertEquals(51L, row(page, "entry_b_edu", 0).getLong("b_u_pid"));
        // Switching files replaces the rows rather than appending to them: exactly one row
        // remains, now taken from file 82.
        page.set("b_ermanfile", 82);
        assertEquals("李四", page.getModel().getValue("b_name"));
        assertEquals(1, page.getModel().getEntryRowCount("entry_b_edu"));
        assertEquals("清华", row(page, "entry_b_edu", 0).getString("b_u_school"));
        // A null file empties the filled fields and the person entry.
        page.set("b_ermanfile", null);
        assertNull(page.getModel().getValue("b_name"));
        assertEquals(0, page.getModel().getEntryRowCount("entry_b_person"));
    }

    @Test
    void changingTheActionClearsAndRefills() {
        // Values typed before the action change decide what survives: ba_e_remark is kept, while
        // b_e_empnumber is refilled from the file.
        Page page = filled().set("ba_e_remark", "kept").set("b_e_empnumber", "X");
        page.set("affaction", 14);
        // The action change clears the education entry, then refills the employee entry and the
        // name from the file.
        assertEquals(0, page.getModel().getEntryRowCount("entry_b_edu"));
        assertEquals("E61", row(page, "entry_b_employee", 0).getString("b_e_empnumber"));
        assertEquals("张三", page.getModel().getValue("b_name"));
        assertEquals("kept", page.getModel().getValue("ba_e_remark"));
    }

    @Test
    void endDateSetsTheSystemEndDate() {
        Page page = filled();
        // A base-side end date yields a system end date one day later.
        page.set("bb_e_enddate", "2024-03-31");
        assertEquals("2024-04-01", day(page.getModel().getValue("bb_e_sysenddate")));
        // With ba_e_chgtype "1", the system end date equals the end date rather than the next day.
        page.set("ba_e_chgtype", "1").set("ba_e_enddate", "2024-03-31");
        assertEquals("2024-03-31", day(page.getModel().getValue("ba_e_sysenddate")));
        // The far-future end date is copied unchanged instead of being moved to the next day.
        page.set("bb_e_enddate", "2999-12-31");
        assertEquals("2999-12-31", day(page.getModel().getValue("bb_e_sysenddate")));
        // Entry rows follow the same rule: the loaded row gets the next day, while a row added
        // through b_edu_newentry (change type "1") keeps the same day.
        page.set("b_u_enddate", "2024-03-31", 0);
        assertEquals("2024-04-01", day(row(page, "entry_b_edu", 0).get("b_u_sysenddate")));
        page.op("b_edu_newentry");
        page.set("b_u_enddate", "2024-03-31", 1);
        assertEquals("2024-03-31", day(row(page, "entry_b_edu", 1).get("b_u_sysenddate")));
    }

    @Test
    void editedRowsAreMarkedModifiedUnlessAddedOrInvalid() {
        Page page = filled();
        // Editing a loaded row sets its change type to "2"; a newly added row stays "1", and a row
        // already at "3" keeps "3".
        page.set("b_u_school", "复旦", 0);
        assertEquals("2", row(page, "entry_b_edu", 0).getString("b_u_chgtype"));
        page.op("b_edu_newentry");
        page.set("b_u_school", "浙大", 1);
        assertEquals("1", row(page, "entry_b_edu", 1).getString("b_u_chgtype"));
        // Setting "3" directly on the row entity puts the row in the state that the next edit must
        // not overwrite.
        row(page, "entry_b_edu", 0).set("b_u_chgtype", "3");
        page.set("b_u_school", "南大", 0);
        assertEquals("3", row(page, "entry_b_edu", 0).getString("b_u_chgtype"));
    }

    @Test
    void newEntryRowNeedsFileAndActionAndTakesItsSideIds() {
        Page page = host.open(FORM).set("affaction", 13);
        // With no file chosen, the new-row operation is cancelled and a tip asks for both the file
        // and the action.
        page.op("a_edu_newentry");
        assertEquals("[hpfs_perchgnewbill] cancelled a_edu_newentry", last());
        assertTrue(host.journal().contains("[hpfs_perchgnewbill] tip: 请先选择人事业务档案和变动操作。"));
        // Once both are set, the added a-side row lands after the existing row and gets change
        // type "1", a pid taken from ba_p_tid, did 71 and a new non-zero tid.
        page.set("b_ermanfile", 81).set("ba_p_tid", 59L);
        page.op("a_edu_newentry");
        DynamicObject added = row(page, "entry_a_edu", 1);
        assertEquals("1", added.getString("a_u_chgtype"));
        assertEquals(59L, added.getLong("a_u_pid"));
        assertEquals(71L, added.getLong("a_u_did"));
        assertNotEquals(0L, added.getLong("a_u_tid"));
        // A b-side row instead takes its pid (51) from the loaded file, and its business status is
        // "1".
        page.op("b_edu_newentry");
        assertEquals(51L, row(page, "entry_b_edu", 1).getLong("b_u_pid"));
        assertEquals("1", row(page, "entry_b_edu", 1).getString("b_u_businessstatus"));
    }

    @Test
    void retryIsRefusedUnlessEveryPartFailed() {
        Page page = host.open(FORM);
        // a new bill is unexecuted
        assertFalse(page.op("donothing_retry").isSuccess());
        // The tip is the second-to-last journal line, because the refusal logs one more line after
        // it.
        assertEquals("[hpfs_perchgnewbill] tip: 只有失败状态的单据可以重试。", host.journal().get(host.journal().size() - 2));
        // Statuses "0", "1" and "2" and the mixed "3,2" are all refused; only "3" on its own
        // passes.
        for (String status : new String[]{"0", "1", "2", "3,2"}) {
            assertFalse(page.set("perchgstatus", status).op("donothing_retry").isSuccess(), status);
            assertEquals("[hpfs_perchgnewbill] tip: 只有失败状态的单据可以重试。", host.journal().get(host.journal().size() - 2));
        }
        assertTrue(page.set("perchgstatus", "3").op("donothing_retry").isSuccess());
    }

    @Test
    void storedBillFindsItsFileAndImportFillsTheBill() {
        // Opening stored bill 95 resolves its file to 81 without marking the model changed;
        // importing with b_ermanfile 82 runs the same fill as a manual edit.
        Page stored = host.open(FORM, 95);
        assertEquals(81L, stored.getModel().getDataEntity().getLong("b_ermanfile.id"));
        assertFalse(stored.getModel().getDataChanged());
        Page imported = host.importData(FORM, Collections.singletonMap("b_ermanfile", 82), Collections.emptyMap());
        assertEquals("李四", imported.getModel().getValue("b_name"));
    }
}
