// Stand-in for the host platform: the code rule service
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    boolean checkNumber(DynamicObject obj, String number, CodeRuleInfo rule);
}
