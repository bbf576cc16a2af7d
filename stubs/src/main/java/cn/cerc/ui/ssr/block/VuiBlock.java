// Part of the replacement of the cn.cerc web framework's server-side blocks: a line of a VuiChunk's
// card with a number of slots, each holding a block that is written for every record.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;

public abstract class VuiBlock {
    private final VuiChunk chunk;
    private final SsrBlock[] slots;
    private int[] ratio;

    protected VuiBlock(VuiChunk chunk, int slotCount) {
        this.chunk = chunk;
        this.slots = new SsrBlock[slotCount];
        chunk.addLine(this);
    }

    protected void slot(int index, ISupplierBlock block) {
        SsrBlock item = (SsrBlock) block;
        chunk.join(item);
        slots[index] = item;
    }

    /** 各格所占宽度之比 */
    public VuiBlock ratio(int... ratio) {
        this.ratio = ratio;
        return this;
    }

    public SsrBlock[] slots() {
        return slots;
    }

    /** 以当前记录输出本行 */
    public String html() {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"").append(getClass().getSimpleName()).append("\">");
        for (int i = 0; i < slots.length; i++) {
            html.append("<div class=\"slot").append(i).append("\"");
            if (ratio != null && i < ratio.length)
                html.append(" style=\"flex:").append(ratio[i]).append("\"");
            html.append(">");
            if (slots[i] != null)
                html.append(slots[i].html());
            html.append("</div>");
        }
        html.append("</div>");
        return html.toString();
    }
}
