// Part of the replacement of the cn.cerc web framework's server-side blocks: the blocks of a form in
// order, found by their names; read from a template file, each block of the file starts with a line
// ${define name}.
package cn.cerc.ui.ssr.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SsrTemplate {
    private final List<SsrBlock> blocks = new ArrayList<>();

    public SsrTemplate() {
    }

    public SsrTemplate(Class<?> clazz, String id) {
        String name = null;
        StringBuilder text = new StringBuilder();
        for (String line : SsrBlock.loadResource(clazz, id).split("\n", -1)) {
            String trim = line.trim();
            if (trim.startsWith("${define ") && trim.endsWith("}")) {
                if (name != null)
                    add(new SsrBlock(name, text.toString()));
                name = trim.substring(9, trim.length() - 1).trim();
                text.setLength(0);
            } else if (name != null)
                text.append(line).append("\n");
        }
        if (name != null)
            add(new SsrBlock(name, text.toString()));
    }

    public void add(SsrBlock block) {
        blocks.add(block);
    }

    public List<SsrBlock> blocks() {
        return blocks;
    }

    public Optional<ISupplierBlock> get(String id) {
        return blocks.stream().filter(block -> id.equals(block.id())).map(block -> (ISupplierBlock) block).findFirst();
    }
}
