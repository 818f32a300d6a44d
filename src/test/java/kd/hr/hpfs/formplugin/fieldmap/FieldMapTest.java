/*
 * Covers four pieces: the hpfs_entityinfo picker that names its rows and writes them into its
 * parent's page cache, the field-map manager list filtered by the hpfsmenuconfig setting,
 * FieldTypeEnum labels, and the person-revise log list plugin. Every test loads fieldmap/data.json
 * into a new Host. The picker reads its target row from the "rowIndex" parameter and needs an open
 * hpfs_filemapmanager parent.
 */
package kd.hr.hpfs.formplugin.fieldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.ListPage;
import host.Page;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.formplugin.PersonReviseLogListTestCkf;

/** The entity picker, the field-map manager list, the field-type labels and the person-revise log list. */
class FieldMapTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("fieldmap/data.json");
    }

    /**
     * The match is against an exact whole journal line.
     */
    private boolean has(String line) {
        return host.journal().contains(line);
    }

    @Test
    void pickerNamesRowsAndFillsParentCache() {
        Page parent = host.open("hpfs_filemapmanager");
        // The rowIndex parameter is copied into every cache entry.
        host.param("rowIndex", "3");
        host.lookup("hpfs_entityinfo");
        // A row whose entitykey is the form id itself is named after the form, the others after
        // the field. Row 14 points at a form that does not exist, so it gets no name and is left
        // out of entityList.
        assertTrue(has("[hpfs_entityinfo] row 11 fid=hrpi_infocollect entitykey=hrpi_infocollect name=信息采集"));
        assertTrue(has("[hpfs_entityinfo] row 12 fid=hrpi_infocollect entitykey=phone name=联系电话"));
        assertTrue(has("[hpfs_entityinfo] row 13 fid=hrpi_infocollect entitykey=school name=学校"));
        assertTrue(has("[hpfs_entityinfo] row 14 fid=hpfs_nosuchform entitykey=phone"));
        assertEquals("[{\"11\":{\"entitykey\":\"hrpi_infocollect\",\"name\":\"信息采集\",\"rowIndex\":\"3\"}},"
                + "{\"12\":{\"entitykey\":\"phone\",\"name\":\"联系电话\",\"rowIndex\":\"3\"}},"
                + "{\"13\":{\"entitykey\":\"school\",\"name\":\"学校\",\"rowIndex\":\"3\"}}]",
            parent.getPageCache().get("entityList"));
    }

    @Test
    void pickerWithoutParentRefuses() {
        // With no parent the picker reports an error and decorates no rows.
        ListPage list = host.lookup("hpfs_entityinfo");
        assertTrue(has("[hpfs_entityinfo] error: 父界面不存在，请关闭子页面后刷新重试。"));
        assertFalse(host.journal().stream().anyMatch(line -> line.startsWith("[hpfs_entityinfo] row")));
        assertNull(list.getParentView());
    }

    @Test
    void emptyPickerLeavesParentCache() {
        // With all four picker rows deleted, the pick yields nothing and the parent cache keeps
        // its preset "[]".
        new HRBaseServiceHelper("hpfs_entityinfo").delete(new Object[]{11L, 12L, 13L, 14L});
        Page parent = host.open("hpfs_filemapmanager");
        parent.getPageCache().put("entityList", "[]");
        host.lookup("hpfs_entityinfo");
        assertEquals("[]", parent.getPageCache().get("entityList"));
    }

    @Test
    void managerListFollowsMenuSetting() {
        // Menu setting "1" lists only 22, "0" lists only 21, and null lists both.
        host.setting("hpfsmenuconfig", "1");
        host.list("hpfs_filemapmanager");
        host.setting("hpfsmenuconfig", "0");
        host.list("hpfs_filemapmanager");
        host.setting("hpfsmenuconfig", null);
        host.list("hpfs_filemapmanager");
        assertEquals(java.util.Arrays.asList(
                "[hpfs_filemapmanager] list hpfs_filemapmanager: [22]",
                "[hpfs_filemapmanager] list hpfs_filemapmanager: [21]",
                "[hpfs_filemapmanager] list hpfs_filemapmanager: [21, 22]"),
            host.journal().stream().filter(line -> line.contains("] list ")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void fieldTypeLabels() {
        // Property class names map to labels; an unknown class gives null instead of throwing.
        assertEquals("文本", FieldTypeEnum.getName("kd.bos.entity.property.TextProp"));
        assertEquals("多选人员", FieldTypeEnum.getName("kd.bos.ext.hr.metadata.prop.MulQueryProp"));
        assertNull(FieldTypeEnum.getName("kd.bos.entity.property.NoSuchProp"));
    }

    @Test
    void personReviseLogListOpensWithItsPlugin() {
        // The list's first plugin must be PersonReviseLogListTestCkf, and row 31 must be shown.
        ListPage list = host.list("hpfs_personreviselog");
        assertTrue(list.getPlugins().get(0) instanceof PersonReviseLogListTestCkf);
        assertTrue(has("[hpfs_personreviselog] row 31"));
    }
}
