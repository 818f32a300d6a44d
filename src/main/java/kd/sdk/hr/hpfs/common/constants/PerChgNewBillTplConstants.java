package kd.sdk.hr.hpfs.common.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 异动新单据常量
 */
public interface PerChgNewBillTplConstants {

    // 变动前三人模型分录（人员、员工、任职）
    List<String> BEFORE_THREE_PERSON = Arrays.asList("entry_b_person", "entry_b_employee", "entry_b_depemp");

    // 三人模型分录，变动前后依次排列
    List<String> THREE_PERSON_ORDERS = Arrays.asList("entry_b_person", "entry_b_employee", "entry_b_depemp",
            "entry_a_person", "entry_a_employee", "entry_a_depemp");

    // 基本信息字段
    List<String> BILL_FIELDS = Arrays.asList("b_name", "b_empnumber", "laborreltype", "laborrelstatus");
}
