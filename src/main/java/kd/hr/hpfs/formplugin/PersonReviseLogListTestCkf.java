package kd.hr.hpfs.formplugin;

import kd.hr.hbp.formplugin.web.personrevise.HRPersonReviseLogList;

/**
 * 人员更正-更正日志
 */
public class PersonReviseLogListTestCkf extends HRPersonReviseLogList {
}
