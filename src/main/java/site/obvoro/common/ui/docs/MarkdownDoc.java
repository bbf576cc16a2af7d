/*
 * Converts Markdown text to HTML with one CommonMark parser and renderer per instance, reused on
 * every call.
 */
package site.obvoro.common.ui.docs;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown 文档转为 HTML
 */
public class MarkdownDoc {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public String mdToHtml(String text) {
        // Null is parsed as empty text instead of being passed to the parser.
        return renderer.render(parser.parse(text == null ? "" : text));
    }
}
