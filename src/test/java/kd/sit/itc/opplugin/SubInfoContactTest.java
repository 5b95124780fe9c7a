/*
 * Checks the contact save plug-in's field rules by running rows on the two FILES tax files through
 * the shared run helper and reading back which rows were stored. Each assertMessages argument is
 * the message list of one input row, in row order, so an empty list marks a row that passed and
 * was saved. The first test covers the phone check under status C and its switch-off option, the
 * email format and the taxpayer number. The second walks the province, city and county chain of
 * both addresses against an admin-division table given in the case data.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.FILES;
import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Contact info checks: phone, email, address hierarchy, taxpayer number. */
class SubInfoContactTest {

    @Test
    void phoneEmailAndTaxpayerNumber() {
        // status C needs a phone; validatephone absent; a non-resident ID leaves taxpayernum alone
        var r = run("itc_taxcontact", "save", "tax.TaxContactSaveOp", """
                "data":{%s},
                "options":{"status":"C","relateFileKeyInfo":{"10":{"iit_person.credentialstype":{"id":1060},
                  "iit_person.credentialsnum":"810000199001011234"}}},
                "rows":[{"taxfile":11,"phone":""},{"taxfile":11,"phone":"13800000000","email":"a@"},
                  {"taxfile":10,"phone":"13800000000","taxpayernum":"T1"}]""".formatted(FILES));
        // Row 1 fails on its empty phone under status C, row 2 has a valid phone but fails on the
        // email "a@", and only row 3 passes.
        assertMessages(r, List.of("联系信息的手机号为空，不能进行审核操作。"), List.of("邮箱格式不正确。"), List.of());
        // Only row 3 is stored, and its taxpayernum stays T1 instead of being taken from the
        // credential number in relateFileKeyInfo.
        assertEquals(List.of("T1"), OpCase.column("itc_taxcontact", "taxpayernum"));

        // validatephone set: neither phone check runs
        r = run("itc_taxcontact", "save", "tax.TaxContactSaveOp", """
                "data":{%s},"options":{"status":"C","validatephone":"1"},
                "rows":[{"taxfile":10,"phone":""},{"taxfile":11,"phone":"123"}]""".formatted(FILES));
        // Both rows pass although one phone is empty and the other is three digits, so with
        // validatephone set neither the empty check nor the format check runs.
        assertMessages(r, List.of(), List.of());
        // Both passing rows are stored.
        assertEquals(2, OpCase.rows("itc_taxcontact").size());
    }

    /**
     * The first row is a full valid chain (province 1, city 2, county 4; province 9, city 3), and
     * each later row breaks one rule of the hierarchy.
     */
    @Test
    void addressHierarchy() {
        // 1, 9: provinces of China; 8: a foreign province; 2: city of 1 with county 4; 3: city of 9
        var r = run("itc_taxcontact", "save", "tax.TaxContactSaveOp", """
                "data":{%s,"bd_country":[{"id":1000002,"name":"X"}],"bd_admindivision":[
                  {"id":1,"level":1,"country":1000001},{"id":9,"level":1,"country":1000001},
                  {"id":8,"level":1,"country":1000002},{"id":2,"level":2,"parent":1,"country":1000001},
                  {"id":3,"level":2,"parent":9,"country":1000001},{"id":4,"level":3,"parent":2,"country":1000001},
                  {"id":5,"level":2,"parent":8,"country":1000002}]},
                "rows":[
                  {"taxfile":10,"regpermres":1,"regpermrescity":2,"regpermrescounty":4,"regpermresinfo":"a",
                   "habitres":9,"habitrescity":3,"habitresinfo":"b"},
                  {"taxfile":10,"regpermres":1},
                  {"taxfile":10,"habitresinfo":"b","habitres":9},
                  {"taxfile":10,"regpermres":1,"regpermrescity":3,"regpermresinfo":"a"},
                  {"taxfile":10,"habitres":2,"habitrescity":4,"habitresinfo":"b"},
                  {"taxfile":10,"regpermres":8,"regpermrescity":5,"regpermresinfo":"a"},
                  {"taxfile":10,"habitres":9,"habitrescity":3,"habitrescounty":4,"habitresinfo":"b"}]"""
                .formatted(FILES));
        // Row 2 has a province but no detailed address; row 3 has no habitual city; row 4's city 3
        // belongs to province 9, not 1; row 5 gives the level-2 division 2 as a province; row 6's
        // province 8 is in country 1000002; row 7's county 4 belongs to city 2, not 3.
        assertMessages(r, List.of(),
                List.of("请填写户籍所在地（详细地址）。"),
                List.of("请填写经常居住地（省）、经常居住地（市）。"),
                List.of("户籍所在地（省）与户籍所在地（市）不匹配。"),
                List.of("经常居住地（省）有误。"),
                List.of("户籍所在地（省）填写错误，请填写中国的行政区划信息。"),
                List.of("经常居住地（市）与经常居住地（区县）不匹配。"));
        // Only the first row is stored, so county 4 is the column's only value, read back as a
        // Long.
        assertEquals(List.of(4L), OpCase.column("itc_taxcontact", "regpermrescounty"));
    }
}
