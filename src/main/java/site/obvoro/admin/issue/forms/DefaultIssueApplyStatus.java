/*
 * Builds the ordered map from task-status ordinal to display name, starting from the enum constant
 * names and letting a comma-separated custom setting rename the three statuses at ordinals 3 to 5.
 * The setting is read under a per-corporation Redis lock, and falls back to the enum names when
 * the lock is not obtained or the setting has no usable value. A second method narrows that map to
 * the statuses a project enables, using flags from a remote project download.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.core.other.IBookOption;

@Component
public class DefaultIssueApplyStatus implements IBookOption {

    @Override
    public String getTitle() {
        return "任务状态设置";
    }

    /**
     * 获取任务状态名称
     */
    public static LinkedHashMap<String, String> getDefaultIssueApplyStatusMap(IHandle handle) {
        LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
        // 设置的流程状态
        String customStatus = "";
        // The lock name joins this class's simple name with the corporation number, so reads for
        // different corporations do not wait on each other.
        try (Locker lock = new Locker(DefaultIssueApplyStatus.class.getSimpleName(), handle.getCorpNo())) {
            lock.setTimeout(3000);
            // If the lock is not granted within the wait, customStatus stays empty and every
            // status keeps its enum name.
            if (lock.requestLock("获取任务状态设置", 1000))
                customStatus = Objects.requireNonNull(Application.getBean(DefaultIssueApplyStatus.class)).getValue(handle);
        }
        String[] statusArr = null;
        if (!Utils.isEmpty(customStatus))
            statusArr = customStatus.split(",");
        // Keys are ordinals as strings, inserted in enum order, so callers can look a status up
        // with Integer.toString(ordinal()).
        for (IssueApplyTotalEntity.ApplyStatusEnum item : IssueApplyTotalEntity.ApplyStatusEnum.values()) {
            int key = item.ordinal();
            String name = item.name();
            // The override applies only when the split gives exactly three parts, which map to
            // ordinals 3, 4 and 5. For "A,,C", ordinal 3 becomes "A", ordinal 4 keeps its enum
            // name because its part is empty, and ordinal 5 becomes "C". For "A,B,", Java's split
            // drops the trailing empty part, so the length is 2 and nothing is renamed.
            if (Objects.nonNull(statusArr) && statusArr.length == 3 && key > 2 && key < 6)
                name = Utils.isEmpty(statusArr[key - 3]) ? item.name() : statusArr[key - 3];
            statusMap.put(key + "", name);
        }
        return statusMap;
    }

    /**
     * 获取项目指定的任务状态
     */
    public static LinkedHashMap<String, String> getProjectStatusMap(IHandle handle, String projectCode) {
        LinkedHashMap<String, String> map = getDefaultIssueApplyStatusMap(handle);
        ServiceSign serviceSign = AdminServices.SvrIssueProject.download
                .callRemote(new CenterToken(handle), DataRow.of("code_", projectCode));
        DataSet dataOut = serviceSign.dataOut();
        // With no project row, every status is returned unfiltered.
        if (dataOut.eof()) {
            return map;
        }
        LinkedHashMap<String, String> map2 = new LinkedHashMap<>();
        for (String s : map.keySet()) {
            // Keeps a status only when the project row's status_<ordinal>_ flag is true, for
            // example status_3_ for key "3". The result keeps the default map's order and names.
            if (dataOut.getBoolean("status_" + s + "_")) {
                map2.put(s, map.get(s));
            }
        }
        return map2;
    }

}
