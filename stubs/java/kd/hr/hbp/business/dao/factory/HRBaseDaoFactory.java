// Stand-in of the HR platform's data access factory, over the host's store.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    public static HRBaseDao getInstance(String entityName) {
        return new HRBaseDao(entityName);
    }

    public static class HRBaseDao {

        private final HRBaseServiceHelper helper;

        HRBaseDao(String entityName) {
            helper = new HRBaseServiceHelper(entityName);
        }

        /** The first matching row (whole), or null. */
        public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
            // The field list is ignored here, unlike the platform.
            return helper.loadDynamicObject(filters);
        }
    }
}
