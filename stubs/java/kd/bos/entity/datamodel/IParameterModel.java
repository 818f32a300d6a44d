// Stand-in of the platform's model of a parameter page: whose parameters it shows.
package kd.bos.entity.datamodel;

public interface IParameterModel extends IDataModel {

    String getParamCloudId();

    String getParamAppId();

    String getViewType();

    Long getOrgId();

    long getAcctBookId();
}
