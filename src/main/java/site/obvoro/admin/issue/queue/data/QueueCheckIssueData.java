/*
 * Queue message carrying the reference time the issue checks measure against; validate rejects a
 * message whose time is null and otherwise defers to the parent check.
 */
package site.obvoro.admin.issue.queue.data;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.queue.CustomMessageData;

public class QueueCheckIssueData extends CustomMessageData {

    private Datetime time;

    public Datetime getTime() {
        return time;
    }

    public void setTime(Datetime time) {
        this.time = time;
    }

    @Override
    public boolean validate() {
        if (this.time == null) {
            return false;
        }
        return super.validate();
    }
}
