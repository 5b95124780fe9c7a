// Stand-in for the host platform: arguments of onPreparePropertys (the stand-in loads whole rows, so the keys are only collected)
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
