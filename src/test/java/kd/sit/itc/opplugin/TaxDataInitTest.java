/*
 * Checks the init operation of the tax data basic plug-in on three stored rows, only two of which
 * are selected. It asserts that the selected rows get all four status fields set to "0" while
 * status and the unselected row stay as stored.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Init puts every guide step of the chosen rows back to "0". */
class TaxDataInitTest {

    @Test
    void init() {
        // Row 2's preparestatus 2 is reset like the 1s, and row 1's status C does not block init.
        var r = run("itc_taxdatabasic", "init", "taxdata.TaxDataInitOp", """
                "type":"save","data":{"itc_taxdatabasic":[
                  {"id":1,"status":"C","bizstatus":"1","preparestatus":"1","calstatus":"1","declarestatus":"1"},
                  {"id":2,"bizstatus":"1","preparestatus":"2","calstatus":"1","declarestatus":"1"},
                  {"id":3,"bizstatus":"1","preparestatus":"1","calstatus":"1","declarestatus":"1"}]},
                "rows":[{"id":1},{"id":2}]""");
        assertMessages(r, List.of(), List.of());
        for (long id : new long[]{1, 2}) {
            Map<String, Object> row = OpCase.row("itc_taxdatabasic", id);
            assertEquals(List.of("0", "0", "0", "0"), List.of(row.get("bizstatus"), row.get("preparestatus"),
                    row.get("calstatus"), row.get("declarestatus")));
        }
        // status is not one of the four steps and stays C.
        assertEquals("C", OpCase.row("itc_taxdatabasic", 1).get("status"));
        // Row 3 was not selected, so its calstatus stays 1.
        assertEquals("1", OpCase.row("itc_taxdatabasic", 3).get("calstatus"));
    }
}
