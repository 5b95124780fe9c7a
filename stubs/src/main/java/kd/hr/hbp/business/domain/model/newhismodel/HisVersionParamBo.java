// Stand-in for the HR base platform: parameters of a history-model version change
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {
    private DynamicObject[] hisDyns;
    private String entityNumber;

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    // 替身只做"保存版本、立即生效"，以下两项不影响结果
    public void setEffImmediately(boolean effImmediately) {
    }

    public void setOperateType(String operateType) {
    }
}
