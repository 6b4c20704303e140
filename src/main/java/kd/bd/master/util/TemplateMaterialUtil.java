/*
 * Builds the SQL and parameter rows that write formal material numbers back to release bill
 * entries from an entry-id-to-number map.
 */
package kd.bd.master.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 模版物料：回写物料发放单分录正式物料编码
 */
public class TemplateMaterialUtil {

    /**
     * 回写物料发放单分录正式物料编码的SQL，参数依次为正式物料编码、分录id。
     *
     * @return SQL
     */
    public static String getAppmaterialsEntryDataSql() {
        return "UPDATE t_bd_materialreleasebill_billentry SET fformalmaterialnumber = ? WHERE fentryid = ?";
    }

    /**
     * 回写SQL的参数，每个分录一行。
     *
     * @param numberMap 分录id -> 正式物料编码
     * @return 参数行：正式物料编码、分录id
     */
    public static List<Object[]> getUpdateCondition(Map<String, String> numberMap) {
        List<Object[]> params = new ArrayList<>(numberMap.size());
        for (Map.Entry<String, String> entry : numberMap.entrySet()) {
            // Values are swapped to match the placeholders: number first, then entry id, and the
            // entry id stays as text.
            params.add(new Object[]{entry.getValue(), entry.getKey()});
        }
        return params;
    }
}
