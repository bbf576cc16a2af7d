// Replacement of the cn.cerc web framework's class of the same name: a line of a VuiChunk's card with 3 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(VuiChunk chunk) {
        super(chunk, 3);
    }

    public VuiBlock310101 slot0(ISupplierBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock310101 slot1(ISupplierBlock block) {
        slot(1, block);
        return this;
    }

    public VuiBlock310101 slot2(ISupplierBlock block) {
        slot(2, block);
        return this;
    }
}
