// Replacement of the cn.cerc web framework's class of the same name: a line of a VuiChunk's card with 1 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk, 1);
    }

    public VuiBlock1101 slot0(ISupplierBlock block) {
        slot(0, block);
        return this;
    }
}
