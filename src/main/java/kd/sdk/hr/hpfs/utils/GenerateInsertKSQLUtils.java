/*
 * Renders the rows of InsertTableInfo tables as one INSERT statement per row, in the order the
 * tables appear in the list and then the order of their rows. It also saves text as a temporary
 * file and starts its download in a form view.
 */
package kd.sdk.hr.hpfs.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.sdk.hr.hpfs.common.InsertTableInfo;

/**
 * @Description 生成预置数据的INSERT语句并导出为文件
 */
public class GenerateInsertKSQLUtils {

    private GenerateInsertKSQLUtils() {
    }

    /**
     * 每行数据一条INSERT语句，值写为SQL字面量
     */
    public static String generateInsertKsql(List<InsertTableInfo> insertTableInfos) {
        StringBuilder sql = new StringBuilder();
        for (InsertTableInfo tableInfo : insertTableInfos) {
            for (Map<String, Object> row : tableInfo.getRows()) {
                StringBuilder values = new StringBuilder();
                // Values come from the same map as the column list below, so columns and values
                // pair up in LinkedHashMap order.
                for (Object value : row.values()) {
                    values.append(values.length() == 0 ? "" : ", ").append(toLiteral(value));
                }
                sql.append("INSERT INTO ").append(tableInfo.getTableName()).append(" (")
                        .append(String.join(", ", row.keySet())).append(") VALUES (").append(values).append(");\n");
            }
        }
        return sql.toString();
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans become quoted '1' or '0', not SQL boolean literals.
            return (Boolean) value ? "'1'" : "'0'";
        }
        // Dates are formatted with a new SimpleDateFormat on each call, in the JVM default time
        // zone. Other objects use toString.
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
                : value.toString();
        // Doubling single quotes escapes them, so O'Neil becomes 'O''Neil'.
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * 生成临时文件并下载
     */
    public static void exportFile(IFormView view, String content, String fileName) {
        // The content is encoded as UTF-8 bytes. The URL returned by the temp file cache is what
        // the view downloads.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 5000);
        view.download(url);
    }
}
