/*
 * Lazily loads and caches, per instance, the data a tax file import needs: the country row for
 * TaxFileConstants.CHINA_ID, whether the current user is a super user, the user's data permission
 * ids grouped by permission type, and the person groups whose business type is itc. Each getter
 * queries on first use and then returns the cached value, so an instance reflects the database and
 * user as they were at that first read. The three permission getters share one query through
 * getPermIds, so calling any of them loads all three types at once.
 */
package kd.sit.itc.business.taxfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;

/**
 * 个税档案导入信息：默认国家，以及当前用户的数据权限。每项在第一次读取时从数据库加载。
 */
public class TaxFileImportInfo {

    /**
     * 中国
     */

    /**
     * 个税管理业务类型
     */
    private static final String BUSINESS_TYPE_ITC = "itc";

    /**
     * Can legitimately stay null after loading, which is why a separate loaded flag exists.
     */
    private DynamicObject countryDyn;

    /**
     * Records that the country query has run, so a missing country is not looked up again on every
     * call.
     */
    private boolean countryLoaded;

    /**
     * Boxed so that null means not yet loaded, distinct from a loaded false.
     */
    private Boolean superUser;

    /**
     * 权限类型（empgroup、org、taxunit） -> 有权限的数据id
     */
    private Map<String, Set<Long>> permIds;

    private Set<Long> appEmpGroupIds;

    /**
     * 默认纳税国家（中国）
     *
     * @return 国家；数据库中没有时为null
     */
    public DynamicObject getCountryDyn() {
        if (!countryLoaded) {
            DynamicObject[] countries = new HRBaseServiceHelper("bd_country").query("id,name,number",
                    new QFilter[]{new QFilter("id", "=", TaxFileConstants.CHINA_ID)});
            countryDyn = countries.length == 0 ? null : countries[0];
            countryLoaded = true;
        }
        return countryDyn;
    }

    /**
     * 当前用户是否为超级用户
     */
    public boolean isSuperUser() {
        if (superUser == null) {
            DynamicObject[] users = new HRBaseServiceHelper("bos_user").query("id,issuperuser",
                    new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
            // A current user id with no bos_user row counts as not a super user.
            superUser = users.length > 0 && users[0].getBoolean("issuperuser");
        }
        return superUser;
    }

    /**
     * 有权限的个税人员组
     *
     * @return 人员组id；为null时不限制
     */
    public Set<Long> getEmpGroupIds() {
        // Null comes back when the user has no empgroup rows at all, because getPermIds only
        // creates keys for types it actually sees.
        return getPermIds().get("empgroup");
    }

    /**
     * 有权限的业务单元
     *
     * @return 业务单元id；为null时不限制
     */
    public Set<Long> getOrgIds() {
        return getPermIds().get("org");
    }

    /**
     * 有权限的纳税单位
     *
     * @return 纳税单位id；为null时不限制
     */
    public Set<Long> getTaxUnitIds() {
        return getPermIds().get("taxunit");
    }

    /**
     * 所属业务类型为个税管理的个税人员组
     */
    public Set<Long> getAppEmpGroupIds() {
        if (appEmpGroupIds == null) {
            DynamicObject[] groups = new HRBaseServiceHelper("hrpi_empgroup").query("id",
                    new QFilter[]{new QFilter("businesstype", "=", BUSINESS_TYPE_ITC)});
            // The set is cached even when empty, so a missing itc group does not cause the query
            // to repeat.
            appEmpGroupIds = new HashSet<>(groups.length);
            for (DynamicObject group : groups) {
                appEmpGroupIds.add(group.getLong("id"));
            }
        }
        return appEmpGroupIds;
    }

    /**
     * 当前用户的数据权限行，按权限类型分组；没有某类型的行时，该类型不在结果中
     */
    private Map<String, Set<Long>> getPermIds() {
        if (permIds == null) {
            permIds = new HashMap<>();
            DynamicObject[] perms = new HRBaseServiceHelper("perm_userdataperm").query("id,user,permtype,dataid",
                    new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
            for (DynamicObject perm : perms) {
                // Rows are bucketed by their permtype string; duplicate dataid values within one
                // type collapse in the set.
                permIds.computeIfAbsent(perm.getString("permtype"), key -> new HashSet<>()).add(perm.getLong("dataid"));
            }
        }
        return permIds;
    }
}
