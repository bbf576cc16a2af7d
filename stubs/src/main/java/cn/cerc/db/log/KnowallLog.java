// Replacement of the cn.cerc web framework's class of the same name: the details of an error (its type and the data that
// led to it) written with a log line.
package cn.cerc.db.log;

import java.util.ArrayList;
import java.util.List;

public class KnowallLog {
    private final Throwable error;
    private final List<String> data = new ArrayList<>();

    private KnowallLog(Throwable error) {
        this.error = error;
    }

    public static KnowallLog of(Throwable error) {
        return new KnowallLog(error);
    }

    public KnowallLog add(String value) {
        data.add(value);
        return this;
    }

    @Override
    public String toString() {
        return error.getClass().getName() + " " + data;
    }
}
