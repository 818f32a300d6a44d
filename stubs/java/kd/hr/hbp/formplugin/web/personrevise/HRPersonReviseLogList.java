// Stand-in of the HR base platform's list plug-in of the person-revise log.
package kd.hr.hbp.formplugin.web.personrevise;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRPersonReviseLogList extends HRDataBaseList {
}
