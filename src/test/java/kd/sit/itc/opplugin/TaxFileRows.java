package kd.sit.itc.opplugin;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Reads stored tax-file rows for the TaxFile*Test classes. */
final class TaxFileRows {
    private TaxFileRows() {
    }

    static Map<String, Object> file(long id) {
        return OpCase.row("itc_taxfile", id);
    }

    /** The stored tax file with this number (the only one expected). */
    static Map<String, Object> byNumber(String number) {
        return OpCase.rows("itc_taxfile").stream().filter(r -> number.equals(r.get("number"))).findFirst().orElseThrow();
    }

    /** The values of some fields of a row, dates as yyyy-MM-dd. */
    static List<Object> values(Map<String, Object> row, String... fields) {
        return Arrays.stream(fields).map(row::get)
                .map(v -> v instanceof Date d ? new SimpleDateFormat("yyyy-MM-dd").format(d) : v).toList();
    }
}
