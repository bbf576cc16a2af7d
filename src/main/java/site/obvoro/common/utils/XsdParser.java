/*
 * DOM helpers for reading XSD nodes: stream turns any indexed node list into a Stream, childNodes
 * uses it to group a node's element children by name, and attributeName reads the name attribute.
 */
package site.obvoro.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.w3c.dom.Node;

/**
 * XSD 文档的节点读取
 */
public class XsdParser {

    /** 以 item(0..length-1) 取得的节点流 */
    public static Stream<Node> stream(int length, IntFunction<Node> item) {
        return IntStream.range(0, length).mapToObj(item);
    }

    /** 节点的 name 属性，没有时为 null */
    public static String attributeName(Node node) {
        // Only element nodes have an attribute map in the DOM; other node types, such as text,
        // return null here.
        if (node.getAttributes() == null)
            return null;
        Node name = node.getAttributes().getNamedItem("name");
        return name == null ? null : name.getNodeValue();
    }

    /** 元素子节点按节点名分组，保持文档次序 */
    public static Map<String, List<Node>> childNodes(Node node) {
        var children = node.getChildNodes();
        // Text, comment and other non-element children are dropped. LinkedHashMap keeps the keys
        // in first-seen order; for example, the children element, annotation, element give the
        // keys element and then annotation.
        return stream(children.getLength(), children::item).filter(item -> item.getNodeType() == Node.ELEMENT_NODE)
                .collect(Collectors.groupingBy(Node::getNodeName, LinkedHashMap::new, Collectors.toList()));
    }
}
