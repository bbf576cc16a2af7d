// Replacement of the cn.cerc web framework's class of the same name: a list source of a page, giving
// the items (value to caption) of the fields bound to it; the page hands it messages (1 the request,
// 3 the handle, 600 the data set that its data source read) and it tells its binders when its items
// change (300).
package cn.cerc.ui.ssr.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class VuiCustomMapValue {
    protected final Binders binders = new Binders();

    /** 各选项：值到标题 */
    public abstract Map<String, String> items();

    public void onMessage(Object sender, int msgType, Object msgData, String targetId) {
    }

    /** 绑定 binder：本数据源的消息转给它 */
    public VuiCustomMapValue bind(IBinder binder) {
        binders.add(binder);
        return this;
    }

    public interface IBinder {
        void onMessage(Object sender, int msgType, Object msgData, String targetId);
    }

    public static class Binders {
        private final List<IBinder> items = new ArrayList<>();

        public void add(IBinder binder) {
            items.add(binder);
        }

        public void sendMessage(Object sender, int msgType, Object msgData, String targetId) {
            for (IBinder binder : items)
                binder.onMessage(sender, msgType, msgData, targetId);
        }
    }
}
