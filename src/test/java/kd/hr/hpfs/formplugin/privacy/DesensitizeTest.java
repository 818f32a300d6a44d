/*
 * Checks the privacy masking by opening pages on a Host and reading the journal lines they leave,
 * one per visible effect. setUp loads the stored records and sets one privacy rule per field under
 * the key privacy.<entity>.<field>. Each test then opens the blacklist form or the collect page
 * and asserts on lines such as "[form] field X v=..." and "[form] action updateControlMetadata
 * [...]". The param helper stores a parameter row that the next open reads.
 */
package kd.hr.hpfs.formplugin.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Privacy masking on the blacklist edit form and on an information-collection page of another app. */
class DesensitizeTest {

    /**
     * Only the start is matched (startsWith), so the metadata JSON after the field name on the
     * collect page is not checked.
     */
    private static final String PHONE_ACTION = "[hrpi_infocollect] action updateControlMetadata [\"phone\",";

    private Host host;

    @BeforeEach
    void setUp() {
        // A new Host clears the store and the journal, so no lines or rows carry over between
        // tests.
        host = new Host();
        host.data("privacy/data.json");
        // The tests expect two outcomes for a CLICKVIEW field: phone gets an inserted eye control,
        // while email gets canshowdetail true. The MASK field maincardnumber gets canshowdetail
        // false.
        host.setting("privacy.hrpi_person.phone", "CLICKVIEW");
        host.setting("privacy.hrpi_person.peremail", "CLICKVIEW");
        host.setting("privacy.hrpi_percre.number", "MASK");
    }

    private boolean has(String line) {
        // This is an exact match on a whole line, including the "[formId] " prefix that
        // Journal.add puts in front.
        return host.journal().contains(line);
    }

    private boolean masked(String field) {
        // The " v=" right after the name keeps "cardnumber" from matching the "cardnumber2" line.
        // Any asterisk in the value counts as masked.
        return host.journal().stream().anyMatch(line -> line.contains("] field " + field + " v=") && line.contains("*"));
    }

    private void param(String key, String value) {
        // The value goes into both value columns. Because the row is saved to the store, only
        // pages opened after this call see it.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_devparamconfig");
        DynamicObject param = helper.generateEmptyDynamicObject();
        param.set("businesskey", key);
        param.set("businessvalue", value);
        param.set("largebusinessvalue", value);
        helper.saveOne(param);
    }

    @Test
    void storedRecordShowsMaskedFields() {
        Page page = host.open("hpfs_blacklist", 1002L);
        // The value keeps 3 characters at each end: "+86-13900000002" has 15 characters and shows
        // as "+86" + 9 asterisks + "002". The model still holds the clear value, so only the
        // displayed field is masked.
        assertTrue(has("[hpfs_blacklist] field phone v=+86*********002"));
        assertEquals("+86-13900000002", page.getModel().getValue("phone"));
        assertTrue(has("[hpfs_blacklist] field maincardnumber v=E1*****78"));
    }

    @Test
    void clickViewGetsEyeOrRevealFlagMaskOnlyNeither() {
        host.open("hpfs_blacklist", 1002L);
        assertTrue(has("[hpfs_blacklist] inserted phone_eye into phonepanelap at 2"));
        assertTrue(has("[hpfs_blacklist] action updateControlMetadata "
            + "[\"email\",{\"item\":{\"privacy\":{\"canshowdetail\":true,\"isprivacy\":true}}}]"));
        assertTrue(has("[hpfs_blacklist] action updateControlMetadata "
            + "[\"maincardnumber\",{\"item\":{\"privacy\":{\"canshowdetail\":false,\"isprivacy\":true}}}]"));
        // Phone gets the eye icon instead of a metadata update.
        assertFalse(host.journal().stream().anyMatch(line -> line.contains("action updateControlMetadata [\"phone\"")));
    }

    @Test
    void eyeClickShowsClearValueAndHidesIcon() {
        Page page = host.open("hpfs_blacklist", 1002L);
        page.click("phone_eye");
        assertTrue(has("[hpfs_blacklist] field phone v=+86-13900000002"));
        assertTrue(has("[hpfs_blacklist] hidden phone_eye"));
    }

    @Test
    void eyeClickRefusedOnceRuleNoLongerClickView() {
        Page page = host.open("hpfs_blacklist", 1002L);
        // The rule changes after the page is open, so the click checks the rule again. Under MASK
        // the clear value is not shown, but the icon is still hidden.
        host.setting("privacy.hrpi_person.phone", "MASK");
        page.click("phone_eye");
        assertFalse(has("[hpfs_blacklist] field phone v=+86-13900000002"));
        assertTrue(has("[hpfs_blacklist] hidden phone_eye"));
    }

    @Test
    void noMaskingWhenDisabledOrNewRecord() {
        // The journal accumulates across opens, so the single assertion at the end covers all
        // three: a new record, record 1002 after parameter row 1 is deleted, and record 1002 after
        // desensitize_enable=yes is saved.
        host.open("hpfs_blacklist");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_devparamconfig");
        helper.delete(new Object[]{1L});
        host.open("hpfs_blacklist", 1002L);
        param("desensitize_enable", "yes");
        host.open("hpfs_blacklist", 1002L);
        assertFalse(host.journal().stream().anyMatch(line -> line.contains("] field ") || line.contains("] action ")));
    }

    @Test
    void collectPageMasksFieldsByPrefix() {
        host.openApp("hrpi", "hrpi_infocollect", 1L);
        // The collect page masks fields whose names share a prefix. Here 11 characters keep 2 at
        // each end, and cardnumber (18) keeps 4 at each end.
        assertTrue(has("[hrpi_infocollect] field phone v=13*******03"));
        assertTrue(host.journal().stream().anyMatch(line -> line.startsWith(PHONE_ACTION)));
        assertTrue(has("[hrpi_infocollect] field cardnumber v=1101**********0021"));
        assertTrue(has("[hrpi_infocollect] field cardnumber2 v=E7****21"));
    }

    @Test
    void filteredCollectPageMasksExactKeyOnly() {
        // With the page listed in filter_single_page_keys, only the exact key cardnumber is masked
        // and cardnumber2 is left clear.
        param("filter_single_page_keys", "hrpi_infocollect,hrpi_other");
        host.openApp("hrpi", "hrpi_infocollect", 1L);
        assertTrue(masked("cardnumber"));
        assertFalse(masked("cardnumber2"));
    }

    @Test
    void collectPageNeedsAppIdAndStoredRecord() {
        // A page opened without an app id, and a new record with a null pk, both give no field
        // lines.
        host.open("hrpi_infocollect", 1L);
        host.openApp("hrpi", "hrpi_infocollect", null);
        assertFalse(host.journal().stream().anyMatch(line -> line.contains("] field ")));
    }
}
