// Replacement of the cn.cerc web framework's class of the same name: builds HTML text.
package cn.cerc.mis.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public HtmlWriter print(String text, Object... args) {
        builder.append(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    public HtmlWriter println(String text, Object... args) {
        print(text, args);
        builder.append("\n");
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
